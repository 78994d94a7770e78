/*
 * Screen for editing the notes file that belongs to a track or to its folder. A caller launches it
 * through start, which packs the file name, folder flag and font size into the intent. onCreate
 * opens the NotesFile and either shows its text for editing or shows an error with input and
 * buttons disabled. Saving writes only when the text changed, then returns the folder flag and a
 * changed flag that the caller reads back with isForFolder and isChanged.
 */
package com.valvatra.WorkAudioBook.UI.Notes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.UI.ReadOnlyMessages;
import com.valvatra.WorkAudioBook.UI.TextEditUtils;
import com.valvatra.WorkAudioBook.model.NotesFile;
import com.valvatra.WorkAudioBook.util.ConfirmDialog;
import com.valvatra.WorkAudioBook.util.FileUtils;

public final class NotesEditActivity extends Activity implements
  View.OnClickListener
{
  private NotesFile note;
  private EditText textView;
  private Button pasteButton;
  private Button saveButton;

  /**
   * The result reaches the parent's onActivityResult under reqCode once save finishes this
   * activity.
   */
  public static void start(Activity parent, int reqCode, String trackFileName,
    boolean inParentFolder, int fontSize)
  {
    Intent intent = new Intent(parent, NotesEditActivity.class);
    intent.putExtra("FileName", trackFileName);
    intent.putExtra("IsForFolder", inParentFolder);
    intent.putExtra("TextSize", fontSize);
    parent.startActivityForResult(intent, reqCode);
  }
  
  public static boolean isForFolder(Intent intent)
  {
    // When the extra is missing, the result counts as folder notes.
    return intent.getBooleanExtra("IsForFolder", true);
  }

  public static boolean isChanged(Intent intent)
  {
    return intent.getBooleanExtra("IsChanged", false);
  }

  @Override
  protected void onCreate(Bundle savedState)
  {
    super.onCreate(savedState);

    setContentView(R.layout.notes_edit);

    pasteButton = (Button)findViewById(R.id.NotesEdit_btPaste);
    textView = (EditText)findViewById(R.id.NotesEdit_tv);
    ImageButton helpButton = (ImageButton)findViewById(
      R.id.NotesEdit_btAdvice);
    TextView titleView = (TextView)findViewById(R.id.NotesEdit_lbFileName);
    saveButton = (Button)findViewById(R.id.NotesEdit_btSave);

    /* Read parameters: file name, folder flag and font size */
    String trackFileName = getIntent().getStringExtra("FileName");
    boolean inParentFolder = getIntent().getBooleanExtra("IsForFolder", true);
    // The text size falls back to 16 dip when the caller gives none.
    int fontSize = getIntent().getIntExtra("TextSize", 16);
    
    /* Load notes text */
    note = NotesFile.open(trackFileName, inParentFolder);

    titleView.setText(FileUtils.getFileName(note.path));

    // A load error takes precedence. A new note is also shown as an error, with the read-only
    // message, so only an existing file opened without error becomes editable.
    if(note.error != null)
    {
      showText(getString(R.string.common_Error_Capital) + ": " + note.error,
        true);
    }
    else if(note.isNew)
    {
      showText(getString(R.string.common_Error_Capital) + ": " +
        ReadOnlyMessages.notesReadOnlyMessage(this), true);
    }
    else
    {
      // The font size is applied only to editable text, and error messages keep the layout's size.
      textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
      showText(note.text, false);
      // Places the cursor at the end of the loaded text.
      textView.setSelection(textView.getText().length());
    }
    
    pasteButton.setOnClickListener(this);
    helpButton.setOnClickListener(this);
    saveButton.setOnClickListener(this);
  }
  
  private void showText(CharSequence text, boolean isError)
  {
    textView.setTextColor(isError ? Color.RED : Color.BLACK);
    textView.setText(text);

    if(isError)
    {
      // TYPE_NULL stops keyboard input. Together with the disabled paste and save buttons, this
      // makes error text read-only, and nothing in this class enables them again.
      textView.setRawInputType(InputType.TYPE_NULL);
      pasteButton.setEnabled(false);
      saveButton.setEnabled(false);
    }
  }

  @Override
  public void onClick(View view)
  {
    switch(view.getId())
    {
      case R.id.NotesEdit_btAdvice:
        ConfirmDialog.showMessage(this, R.string.common_Advice,
          R.string.NotesEdit_Advice);
        break;
      case R.id.NotesEdit_btPaste:
        TextEditUtils.pasteClipboard(textView);
        break;
      case R.id.NotesEdit_btSave:
        save();
        break;
    }
  }
  
  private void save()
  {
    // note.text is replaced before save so save writes the edited text. If save throws, the old
    // text is put back so the object matches what was on disk.
    String oldText = note.text;
    note.text = textView.getText().toString();
    
    // Unchanged text skips writing but still returns RESULT_OK, with IsChanged false.
    boolean changed = !note.text.equals(oldText);
    if(changed)
    {
      try
      {
        note.save();
      }
      catch(Exception e)
      {
        note.text = oldText;
        ConfirmDialog.showMessage(this, R.string.common_Error,
          getString(R.string.common_Error_Capital) + ": " + e.getMessage());
        // After a failed save the activity stays open, so the user's edits remain in the field.
        return;
      }
    }
    
    Intent intent = new Intent();
    // Reports the opened file's inParentFolder rather than echoing the request extra.
    intent.putExtra("IsForFolder", note.inParentFolder);
    intent.putExtra("IsChanged", changed);
    setResult(Activity.RESULT_OK, intent);
    
    finish();
  }
}
