/*
 * Sends a word to an external dictionary app chosen by a settings key. The word is first copied to
 * the clipboard. An intent is then built whose action, target component and extra name depend on
 * the key, and it is started from the given activity. A key that matches no branch falls back to a
 * generic search intent that carries the word under a "query" extra. If starting the intent
 * throws, an error dialog is shown instead.
 */
package com.valvatra.WorkAudioBook.UI;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.ConfirmDialog;

/**
 * Поиск слова во внешнем словаре.
 */
public final class DictionaryLauncher {
    /**
     * Копирует слово в буфер обмена и открывает его в выбранном внешнем словаре.
     */
    public static void lookUpWord(Activity parentActivity, String appName, String word){
        // Доступ к буферу обмена
        ActivityUtils.copyToClipboard(parentActivity, word);
        // Each branch pairs an action with the extra key it uses for the word. Branches that call
        // setComponent address one named activity directly instead of letting the system pick a
        // handler.
        Intent intent;
        // Выбор внешнего словаря
        if (appName.equals("ColorDict")){
            // ColorDict
            intent = new Intent("colordict.intent.action.SEARCH");
            intent.putExtra("EXTRA_QUERY", word);
        }
        else if (appName.equals("GoolgeTr")){
            // Google Translate
            intent = new Intent(Intent.ACTION_SEND);
            intent.setComponent(new ComponentName("com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity"));
            intent.putExtra(Intent.EXTRA_TEXT, word);
        }
        else if (appName.equals("Fora")){
            // ForaDictionary
            intent = new Intent("com.ngc.fora.action.LOOKUP");
            intent.putExtra("HEADWORD", word);
        }
        else if (appName.equals("LEO")){
            // LEO
            intent = new Intent("android.intent.action.SEARCH");
            intent.setComponent(new ComponentName("org.leo.android.dict", "org.leo.android.dict.LeoDict"));
            intent.putExtra("query", word);
        }
        else if (appName.equals("NGHS")){
            // NGHS
            intent = new Intent("nghs.intent.action.SEARCH");
            intent.putExtra("EXTRA_QUERY", word);
        }
        else if (appName.equals("Farlex")){
            // TFD Search
            intent = new Intent("android.intent.action.SEARCH");
            intent.setComponent(new ComponentName("com.tfd.mobile.TfdSearch", "com.tfd.activity.MainActivity"));
            intent.putExtra("query", word);
        }
        else if (appName.equals("WordWeb")){
            // WordWeb
            intent = new Intent("android.intent.action.SEARCH");
            intent.setComponent(new ComponentName("com.wordwebsoftware.android.wordweb", "com.wordwebsoftware.android.wordweb.activity.WordWebActivity"));
            intent.putExtra("query", word);
        }
        else if (appName.equals("Pleco")) {
            // Pleco
            intent = new Intent(Intent.ACTION_SEND);
            // This branch puts no word into the intent, so the clipboard copy made above is the
            // only place the word is placed.
            intent.setComponent(new ComponentName("com.pleco.chinesesystem", "com.pleco.chinesesystem.PlecoDocumentReaderActivity"));
        }
        else{
            // Любой словарь, обрабатывающий стандартный поиск
            intent = new Intent("android.intent.action.SEARCH");
            intent.putExtra("query", word);
        }

        // Catching Exception also covers ActivityNotFoundException, which is thrown when no
        // installed app accepts the intent. In that case a missing dictionary shows a message
        // instead of ending the activity.
        try{
            parentActivity.startActivity(intent);
        }
        catch (Exception e){
            ConfirmDialog.showMessage(parentActivity, R.string.DictionaryError_Title, R.string.DictionaryError_Message);
        }
    }
}
