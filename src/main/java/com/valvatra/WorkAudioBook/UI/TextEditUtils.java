/*
 * Acts on an edit field's current selection. It can look up or copy the selected text, paste with
 * space padding, grow the selection by one character or one word in either direction, select all,
 * or run a case-insensitive find. Each action reads the selection indices and the text as a plain
 * String, then writes back through setText, setSelection or selectRange. Word boundaries come from
 * the TextUtils2 space and letter searches.
 */
package com.valvatra.WorkAudioBook.UI;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.EditText;
import android.widget.Toast;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.text.Pair;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.SelectableEditText;

/**
 * Вспомогательные методы для контекстных действий над текстовыми полями.
 */
public final class TextEditUtils {
    public static void lookUpSelection(EditText textView, AppSettings settings){
        int start = textView.getSelectionStart(), end = textView.getSelectionEnd();
        // With no selection, start equals end and an empty string is passed on.
        String selection = textView.getText().toString().substring(start, end);
        DictionaryLauncher.lookUpWord((Activity)textView.getContext(), settings.dictionaryApp, selection);
    }

    public static void shareSelection(EditText textView){
        int start = textView.getSelectionStart(), end = textView.getSelectionEnd();
        String selection = textView.getText().toString().substring(start, end);
        ActivityUtils.copyToClipboard((Activity)textView.getContext(), selection);
    }

    public static void pasteClipboard(EditText textView){
        Activity context = (Activity) textView.getContext();
        // Доступ к буферу обмена
        ClipboardManager manager = ActivityUtils.getClipboardManager(context);
        // Returns without change if the clipboard has no clip, the clip has no item, or its first
        // item coerces to empty text.
        if (!manager.hasPrimaryClip()) return;
        ClipData clip = manager.getPrimaryClip();
        if (clip == null || clip.getItemCount() < 1) return;
        CharSequence clipboard = clip.getItemAt(0).coerceToText(textView.getContext());
        if (clipboard == null || clipboard.length() < 1) return;

        int selStart = textView.getSelectionStart();
        int selEnd = textView.getSelectionEnd();
        String wholeText = textView.getText().toString();
        // A space is added on a side only when a non-space character touches the pasted text
        // there. For example, pasting "b" at the caret in "ac" at index 1 gives "a b c", and the
        // new cursor is 1 + 1 + 1 + 1 = 4, just after the trailing space.
        boolean spaceBefore = selStart > 0 && !TextUtils2.isSpace(wholeText.charAt(selStart - 1));
        boolean spaceAfter = selEnd < wholeText.length() && !TextUtils2.isSpace(wholeText.charAt(selEnd));
        String newText = wholeText.substring(0, selStart) +
                (spaceBefore ? " " : "") + clipboard + (spaceAfter ? " " : "") +
                wholeText.substring(selEnd);
        textView.setText(newText);
        int newCursor = selStart + (spaceBefore ? 1 : 0) + clipboard.length() + (spaceAfter ? 1 : 0);
        int textLength = textView.getText().length();
        textView.setSelection(newCursor <= textLength ? newCursor : textLength);
    }

    public static void extendSelectionBackward(SelectableEditText textView, boolean anyChar){
        int selStart = textView.getSelectionStart();
        int selEnd = textView.getSelectionEnd();
        // With anyChar, the end moves one character left and the start stays where it is.
        if (anyChar){
            selEnd--;
            textView.selectRange(selStart, selEnd);
            return;
        }
        String wholeText = textView.getText().toString();
        // Если выделение уже обрывается на знаке пробела - не учитываем его
        int endIndex = selEnd - 1;
        // Trailing spaces are dropped first. The end moves to the last non-space index inside the
        // selection, or collapses to the start if there is none.
        if (TextUtils2.isSpace(wholeText.charAt(endIndex))) {
            selEnd = TextUtils2.lastIndexOfNonSpaceBounded(wholeText, endIndex, selStart);
            if (selEnd < 0) selEnd = selStart;
        }

        // Перемотка слова назад
        if (selEnd > selStart){
            // In each of these searches a negative result collapses the end to selStart.
            selEnd = TextUtils2.lastIndexOfSpaceBounded(wholeText, selEnd, selStart);
            if (selEnd < 0) selEnd = selStart;
        }

        // Перемотка на последний символ слова
        if (selEnd > selStart){
            int lastNonSpace = TextUtils2.lastIndexOfNonSpaceBounded(wholeText, selEnd, selStart);
            // Adding one turns the index of the last non-space character into an exclusive end, so
            // the selection stops right after that word.
            selEnd = lastNonSpace < 0 ? selStart : lastNonSpace + 1;
        }

        textView.selectRange(selStart, selEnd);
    }

    public static void extendSelectionForward(SelectableEditText textView, boolean anyChar){
        int selStart = textView.getSelectionStart();
        int selEnd = textView.getSelectionEnd();

        if (anyChar){
            textView.selectRange(selStart, selEnd + 1);
            return;
        }

        String wholeText = textView.getText().toString();
        // The start first snaps back to the beginning of the word it sits inside, which is just
        // after the previous space or index 0.
        if (selStart > 0 && !TextUtils2.isSpace(wholeText.charAt(selStart - 1))){
            int index = TextUtils2.lastIndexOfSpace(wholeText, selStart - 1);
            selStart = index < 0 ? 0 : index + 1;
        }

        boolean done = selEnd >= wholeText.length();
        // Выделение заканчивается внутри слова
        if (!done && !TextUtils2.isSpace(wholeText.charAt(selEnd))){
            // If a letter still comes before the next space, the end stops at that space. If only
            // non-letters such as a trailing comma remain, the end goes past the following spaces
            // and takes the next word as well.
            int letterIndex = TextUtils2.indexOfLetter(wholeText, selEnd);
            if (letterIndex < 0) letterIndex = wholeText.length();

            // Найти границу слова
            selEnd = TextUtils2.indexOfSpace(wholeText, selEnd + 1);
            if (selEnd < 0) {
                selEnd = wholeText.length();
                done = true;
            }
            if (letterIndex < selEnd) done = true;
        }

        // Пропустить пробелы
        if (!done && TextUtils2.isSpace(wholeText.charAt(selEnd))) {
            selEnd = TextUtils2.indexOfNonSpace(wholeText, selEnd + 1);
            if (selEnd < 0) {
                selEnd = wholeText.length();
                done = true;
            }
        }
        // Захватить следующее слово
        if (!done) {
            int wordEnd = TextUtils2.indexOfSpace(wholeText, selEnd + 1);
            selEnd = wordEnd < 0 ? wholeText.length() : wordEnd;
        }

        textView.selectRange(selStart, selEnd);
    }

    public static void selectAllText(SelectableEditText textView){
        textView.selectAll();
        textView.requestFocus();
    }

    public static void findText(SelectableEditText textView, String text, boolean findFirst){
        // Find next resumes at the current selection end, so a repeated search moves past the
        // previous hit. Find first starts at 0.
        int start = !findFirst && textView.getSelectionEnd() >= 0
                ? textView.getSelectionEnd()
                : 0;
        Pair<Integer, Integer> selection = TextUtils2.findPhraseIgnoreCase(
                textView.getText().toString(),
                start,
                text);
        // On a miss the selection is left unchanged and a toast is shown.
        if (selection == null)
            Toast.makeText(textView.getContext(), textView.getContext().getString(R.string.TextSearch_NotFound), Toast.LENGTH_LONG).show();
        else
            textView.selectRange(selection.key, selection.value);
        textView.requestFocus();
    }
}
