/*
 * A dialog-sized activity for editing a search phrase and choosing whether to find its first or
 * next occurrence. A caller opens it through start with the initial text. When the result comes
 * back, the caller reads the phrase and the mode through getSearchText and isFindFirst, which use
 * the same "Text" and "FindFirst" keys the activity writes. The initial text is trimmed, its
 * spaces are collapsed, and it is cut to 100 characters. Both buttons stay disabled while the
 * trimmed input is empty.
 */
package com.valvatra.WorkAudioBook.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.text.TextUtils2;
import com.valvatra.WorkAudioBook.util.ActivityUtils;

public class TextSearchActivity extends Activity implements TextWatcher, View.OnClickListener {
    private EditText textInput;
    private Button findFirstButton;
    private Button findNextButton;

    public static void start(Activity parent, int requestCode, String text){
        Intent intent = new Intent(parent, TextSearchActivity.class);
        intent.putExtra("Text", text);
        parent.startActivityForResult(intent, requestCode);
    }

    public static String getSearchText(Intent data){
        return data.getStringExtra("Text");
    }

    public static boolean isFindFirst(Intent data){
        // Defaults to true, so an intent without the flag is read as find first.
        return data.getBooleanExtra("FindFirst", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_search);
        ActivityUtils.setDialogSize(this, 800, 230);

        textInput =       (EditText)findViewById(R.id.TextSearch_tvText);
        findFirstButton = (Button) findViewById(R.id.TextSearch_btFindFirst);
        findNextButton =  (Button) findViewById(R.id.TextSearch_btFindNext);

        String text = getIntent().getStringExtra("Text");
        text = TextUtils2.trimAndCollapseSpaces(text);
        if (text.length() > 100)
            text = text.substring(0, 100);
        textInput.setText(text);
        textInput.setSelection(textInput.length());
        // This runs before the watcher is attached, so the initial button state is set directly
        // and not through afterTextChanged.
        updateButtons();

        textInput.addTextChangedListener(this);
        findFirstButton.setOnClickListener(this);
        findNextButton.setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateButtons();
    }

    private void updateButtons() {
        String text = textInput.getText().toString();
        text = TextUtils2.trimAndCollapseSpaces(text);
        boolean textEntered = text.length() > 0;
        findFirstButton.setEnabled(textEntered);
        findNextButton.setEnabled(textEntered);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.TextSearch_btFindFirst:
                finishWithResult(true);
                break;
            case R.id.TextSearch_btFindNext:
                finishWithResult(false);
                break;
        }
    }

    private void finishWithResult(boolean findFirst) {
        String text = textInput.getText().toString();
        // The phrase is normalized the same way as in updateButtons, so a result is only produced
        // for text that had enabled the buttons.
        text = TextUtils2.trimAndCollapseSpaces(text);
        Intent data = new Intent();
        data.putExtra("Text", text);
        data.putExtra("FindFirst", findFirst);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
