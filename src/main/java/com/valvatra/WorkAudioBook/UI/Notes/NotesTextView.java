/*
 * Read-only text view that shows a NotesFile on the main screen. It keeps the scroll position
 * across hiding and note switches and drives a toolbar of selection actions. bindToolbars must run
 * before setActive(true), and applySettings before any touch, because long-press handling reads
 * settings. A long press selects the word under the finger or, when select-by-letters is on, a
 * range dragged along the line where the press began. The scroll value passed to setNote is
 * applied on the first layout, and it is recomputed as the first visible character offset when the
 * view is hidden.
 */
package com.valvatra.WorkAudioBook.UI.Notes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.UI.ReadOnlyMessages;
import com.valvatra.WorkAudioBook.UI.TextEditUtils;
import com.valvatra.WorkAudioBook.UI.Toolbar.ToolbarButton;
import com.valvatra.WorkAudioBook.UI.Toolbar.ToolbarView;
import com.valvatra.WorkAudioBook.model.NotesFile;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.util.ChoiceCallback;
import com.valvatra.WorkAudioBook.util.ConfirmDialog;
import com.valvatra.WorkAudioBook.util.SelectableEditText;
import com.valvatra.WorkAudioBook.util.TextViewUtils;

public final class NotesTextView extends SelectableEditText implements
  View.OnClickListener, View.OnLongClickListener, ChoiceCallback
{
  /** References to toolbars for showing actions on selected or found text */
  private ToolbarView topToolbar, bottomToolbar;
  private ToolbarButton translateButton, copyButton, editButton;
  private ToolbarButton selectLessButton, selectMoreButton, selectAllButton;
  private ToolbarButton searchButton;
  /**
   * While inactive, onClick ignores toolbar clicks and updateToolbar leaves the buttons alone.
   */
  private boolean active;
  
  private AppSettings settings;
  /** Text and associated info */
  private NotesFile note;
  /** Saved scroll position */
  private int savedScroll;
  /** Whether saved scroll position was restored for the note */
  private boolean restored;
  /** Touch-down coordinates and scroll for long press selection */
  private int downX, downY, downScroll;
  /** Coordinates and scroll at the latest touch event */
  private int touchX, touchY, scrollY;
  /** Text set by setOverrideText(); cleared when selection changes */
  private String overrideText;
  private boolean longPressed;

  public NotesTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setup();
  }
  
  private void setup()
  {
    /* Read-only text; scrolling movement method is not set on API 14 and 15 */
    setRawInputType(InputType.TYPE_NULL);
    if((Build.VERSION.SDK_INT != 14) && (Build.VERSION.SDK_INT != 15))
    {
      setMovementMethod(ScrollingMovementMethod.getInstance());
    }
    setOnLongClickListener(this);
  }
  
  public void bindToolbars(Activity parent)
  {
    topToolbar = (ToolbarView)parent.findViewById(R.id.MainActivity_topToolbar);
    bottomToolbar = (ToolbarView)parent.findViewById(
      R.id.MainActivity_bottomToolbar);
    
    translateButton = (ToolbarButton)parent.findViewById(
      R.id.MainActivity_btAction_Translate);
    copyButton = (ToolbarButton)parent.findViewById(
      R.id.MainActivity_btAction_CopyToClipboard);
    editButton = (ToolbarButton)parent.findViewById(
      R.id.MainActivity_btAction_Edit);
    selectLessButton = (ToolbarButton)parent.findViewById(
      R.id.MainActivity_btAction_SelectLess);
    selectMoreButton = (ToolbarButton)parent.findViewById(
      R.id.MainActivity_btAction_SelectMore);
    selectAllButton = (ToolbarButton)parent.findViewById(
      R.id.MainActivity_btAction_SelectAll);
    searchButton = (ToolbarButton)parent.findViewById(
      R.id.MainActivity_btAction_Search);
  }
  
  public void setActive(boolean active)
  {
    // Only the change to active assigns listeners and refreshes the toolbar. editButton and
    // searchButton get no listener here and are only enabled or disabled by updateToolbar.
    if(this.active == active) return;
    this.active = active;
    
    if(!this.active) return;
    
    translateButton.clickListener = this;
    copyButton.clickListener = this;
    selectLessButton.clickListener = this;
    selectMoreButton.clickListener = this;
    selectAllButton.clickListener = this;

    updateToolbar();
    requestFocus();
  }
  
  public void applySettings(AppSettings settings)
  {
    // The font size is applied on every call, even when the same settings object is passed again.
    setTextSize(TypedValue.COMPLEX_UNIT_DIP, settings.notesFontSize);
    if(this.settings == settings) return;

    this.settings = settings;
  }

  public void setNote(NotesFile file, int scroll)
  {
    // Passing the note already shown does nothing, so its scroll and override text are kept.
    if(note == file) return;
    
    note = file;
    // The reset makes onLayout scroll once for the new note. Only a note with non-empty text keeps
    // the given scroll, while error and placeholder text start at the top.
    savedScroll = 0;
    restored = false;
    overrideText = null;
    
    if(note == null)
    {
      setTextWithColor("", Color.BLACK);
    }
    else if(note.error != null)
    {
      setTextWithColor(getResources().getString(R.string.common_Error_Capital) +
        ": " + note.error, Color.RED);
    }
    else if(note.text.length() == 0)
    {
      /* Build appropriate messages for empty/read only file */
      String text = getResources().getString(note.inParentFolder ?
        R.string.Main_notesControl_EmptyFolderNotes :
        R.string.Main_notesControl_EmptyFileNotes);
      /* Use faded text color */
      setTextWithColor(
        note.isNew ? text + "\n" + ReadOnlyMessages.notesReadOnlyMessage(
          getContext()) : text + "\n" + getResources().getString(
            R.string.Main_notesControl_PressEdit),
        0xFFA0A0A0);
    }
    else
    {
      savedScroll = scroll;
      setTextWithColor(note.text, Color.BLACK);
    }
    
    updateToolbar();
  }
  
  @Override
  public void clearSelection()
  {
    super.clearSelection();
    updateToolbar();
  }
  
  public String getSelectedText()
  {
    // Returns "" for no note, an error, an empty note or an empty selection, so placeholder or
    // error text is never copied or looked up.
    return ((note != null) && (note.error == null) &&
      (note.text.length() > 0) && (getSelectionStart() != getSelectionEnd())) ?
      (getText().toString().substring(getSelectionStart(),
        getSelectionEnd())) : "";
  }
  
  public String getCopyText()
  {
    // Override text takes priority over the selection until the selection next changes.
    return overrideText == null ? getSelectedText() : overrideText;
  }
  
  public int computeScrollPosition()
  {
    // Once the restore has happened and the view is visible, the first visible character offset is
    // measured, and a negative result becomes 0. Otherwise the stored value is returned, so a
    // scroll not yet applied is not lost.
    if(restored && (getVisibility() == VISIBLE))
    {
      int charPos = TextViewUtils.getFirstVisibleCharOffset(this);
      return charPos < 0 ? 0 : charPos;
    }
    else
    {
      return savedScroll;
    }
  }
  
  @Override
  public void setVisibility(int visibility)
  {
    /* Save scroll position when the view gets hidden */
    if((note != null) && (note.error == null) &&
       (getVisibility() == View.VISIBLE) && (visibility != View.VISIBLE))
    {
      // This runs before super.setVisibility because computeScrollPosition measures only while the
      // view is still VISIBLE.
      savedScroll = computeScrollPosition();
    }
	
    super.setVisibility(visibility);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right,
    int bottom)
  {
    super.onLayout(changed, left, top, right, bottom);
    // The restored flag limits this to the first layout after setNote, so later layouts keep the
    // user's own scroll.
    if((note != null) && !restored)
    {
      TextViewUtils.scrollToLine(this, savedScroll);
      restored = true;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // The latest position and scroll are stored for selectWordOrRange, which onLongClick may call
    // outside this handler.
    touchX = (int)event.getX();
    touchY = (int)event.getY();
    scrollY = getScrollY();

    /* Take focus on touch */
    if(!isFocused()) requestFocusFromTouch();

    switch(event.getActionMasked())
    {
      case MotionEvent.ACTION_DOWN:
        downX = touchX;
        downY = touchY;
        downScroll = scrollY;
        // Each new touch clears the flag, so letter ranges follow the finger only after a long
        // press within the same gesture.
        longPressed = false;
        break;
      case MotionEvent.ACTION_MOVE:
        if(isSelectingByLongPress()) selectWordOrRange();
        break;
      case MotionEvent.ACTION_UP:
        if(isSelectingByLongPress()) selectWordOrRange();
        break;
    }

    return super.onTouchEvent(event);
  }
  
  @Override
  public boolean onLongClick(View view)
  {
    longPressed = true;
    // longPressed was just set, so this condition holds in both modes. In word mode the word is
    // selected, and in letter mode the single character at the press point is. Returning true
    // consumes the long click.
    if(!settings.notesSelectByLetters || isSelectingByLongPress())
    {
      selectWordOrRange();
    }
    return true;
  }

  @Override
  protected void onSelectionChanged(int selStart, int selEnd)
  {
    super.onSelectionChanged(selStart, selEnd);
    // Any selection change, including one made by code, drops the override text.
    overrideText = null;
  }
  
  private boolean isSelectingByLongPress()
  {
    /* Set of letters is selected by long press, and moving finger around */
    return settings.notesSelectByLetters && longPressed;
  }

  private void selectWordOrRange()
  {
    if((note == null) || (note.error != null)) return;
    String text = note.text;
    if(text.length() == 0) return;

    // Both offsets use downY and downScroll, so the range follows the finger horizontally along
    // the line where the press began. For example, down at offset 10 and finger at 14 gives 10 to
    // 15, and finger at 7 gives 7 to 11.
    if(settings.notesSelectByLetters)
    {
      /* Select text as a range of letters */
      int start = TextViewUtils.getCharOffsetAtPoint(this, downX, downY, 0,
        downScroll);
      if(start < 0) return;

      int end = TextViewUtils.getCharOffsetAtPoint(this, touchX, downY, 0,
        downScroll);
      if(end < 0) return;

      if(start <= end)
        /* Selection must extend to the next character */
        setSelection(start, end + 1);
      else
        setSelection(end, start + 1);
    }
    else
    {
      int pos = TextViewUtils.getCharOffsetAtPoint(this, touchX, touchY, 0,
        scrollY);

      if(pos < 0) return;

      // For a touch inside "day" in "good day", start lands one past the space, and end becomes
      // the text length because no non-letter follows.
      if(TextUtils2.isLetterOrMark(text.charAt(pos)))
      {
        int start = TextUtils2.lastIndexOfNonLetter(text, pos) + 1;
        int end = TextUtils2.indexOfNonLetter(text, pos + 1);
        if(end < 0) end = text.length();
        setSelection(start, end);
      }
      else
      {
        /* Select the word before the position, if any */
        int k = TextUtils2.lastIndexOfLetter(text, pos);
        if(k >= 0)
        {
          int start = TextUtils2.lastIndexOfNonLetter(text, k) + 1;
          int end = k + 1;
          setSelection(start, end);
        }
      }
    }
    
    updateToolbar();
  }

  @Override
  public void onClick(View view)
  {
    // Toolbar clicks are ignored unless this view is active.
    if(!active) return;

    switch(view.getId())
    {
      case R.id.MainActivity_btAction_CopyToClipboard:
        TextEditUtils.shareSelection(this);
        break;
      case R.id.MainActivity_btAction_SelectAll:
        // Select all goes through a confirmation dialog, and onAction performs it only when the
        // positive button is pressed.
        showSelectAllWarning();
        break;
      case R.id.MainActivity_btAction_SelectLess:
        TextEditUtils.extendSelectionBackward(this,
          settings.notesSelectByLetters);
        updateToolbar();
        break;
      case R.id.MainActivity_btAction_SelectMore:
        TextEditUtils.extendSelectionForward(this, settings.notesSelectByLetters);
        updateToolbar();
        break;
      case R.id.MainActivity_btAction_Translate:
        TextEditUtils.lookUpSelection(this, settings);
        break;
    }
  }
  
  @Override
  public void onAction(int actionId, int button)
  {
    // The id matches the positive button registered in showSelectAllWarning, and the cancel button
    // has no callback.
    if(actionId == R.id.MainActivity_Notes_SelectAll_btOK)
    {
      selectAllText();
    }
  }
  
  private void showSelectAllWarning()
  {
    /* Ask for confirmation before selecting all text */
    ConfirmDialog dialog = new ConfirmDialog(getContext(),
      R.string.common_Warning, R.string.Main_notesControl_SelectAll_Warn);
    dialog.setPositiveButton(R.id.MainActivity_Notes_SelectAll_btOK,
      R.string.common_Yes, this);
    dialog.setNegativeButton(0, R.string.common_Cancel, null);
    dialog.show();
  }

  private void selectAllText()
  {
    TextEditUtils.selectAllText(this);
    updateToolbar();
  }

  public void setOverrideText(String text, boolean askLock)
  {
    // The text is stored before findText runs and becomes what getCopyText returns.
    overrideText = text;
    TextEditUtils.findText(this, text, askLock);
    updateToolbar();
  }
  
  private void setTextWithColor(CharSequence text, int color)
  {
    // Resetting scroll before the new text makes each note start at the top until onLayout applies
    // the stored scroll.
    scrollTo(0, 0);
    setTextColor(color);
    setText(text);
  }

  private void updateToolbar()
  {
    if(!active) return;
    
    // Edit needs only an error-free note, even an empty one, while the other actions need text.
    // For example, a selection covering 0 to textLength disables both select more and select all.
    boolean hasText = (note != null) && (note.error == null) &&
      (note.text.length() > 0);
    boolean hasValidFile = (note != null) && (note.error == null);
    int start = getSelectionStart(), end = getSelectionEnd();
    int textLength = getText().length();

    translateButton.setEnabled(hasText && (start != end));
    copyButton.setEnabled(hasText && (start != end));
    editButton.setEnabled(hasValidFile);
    selectLessButton.setEnabled(hasText && (start != end));
    selectMoreButton.setEnabled(hasText && (start != end) && (end < textLength));
    selectAllButton.setEnabled(hasText && ((start > 0) || (end < textLength)));
    searchButton.setEnabled(hasText);
    
    // Each toolbar refreshes its more button after the button states change, when that toolbar was
    // found.
    if(topToolbar != null) topToolbar.updateMoreButton();
    if(bottomToolbar != null) bottomToolbar.updateMoreButton();
  }
}
