/*
 * Lets the user pick a character encoding for a text file while previewing how its start reads in
 * that encoding. launch passes the file and current encoding as extras, and onCreate fills a
 * spinner with the supported charsets and preselects one. Each selection re-reads the preview. OK
 * returns the file name and chosen encoding under the same extra keys, which getFileName and
 * getEncoding read back from the result intent.
 */
package com.valvatra.WorkAudioBook.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.text.Pair;
import com.valvatra.WorkAudioBook.util.ActivityUtils;
import com.valvatra.WorkAudioBook.util.FileUtils;
import com.valvatra.WorkAudioBook.util.SupportedCharsets;

import java.io.File;

/** Активити дает выбрать пользователю кодировку для выбранного текстового файла. */
public final class TextEncodingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
  public static void launch (Activity activity, int requestCode, String fileName, String encoding) {
    Intent intent = new Intent(activity, TextEncodingActivity.class);
    intent.putExtra(EXTRA_FILE_NAME, fileName);
    intent.putExtra(EXTRA_ENCODING, encoding);
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * This works on both the launch intent and the result intent, as both use the same key.
   */
  public static String getFileName (Intent intent) {
    return intent.getStringExtra(EXTRA_FILE_NAME);
  }

  public static String getEncoding (Intent intent) {
    return intent.getStringExtra(EXTRA_ENCODING);
  }

  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.text_encoding);
    ActivityUtils.setDialogSize(this, 800, 800);

    // Внешние виджеты
    {
      TextView tvFile = (TextView) findViewById(R.id.TextEncoding_tvFile);
      encodingSpinner = (Spinner) findViewById(R.id.TextEncoding_cbEncoding);
      previewView = (TextView) findViewById(R.id.TextEncoding_tvPreview);
      Button btOK = (Button) findViewById(R.id.TextEncoding_btOK);


      // Параметры
      {
        fileName = getIntent().getStringExtra(EXTRA_FILE_NAME);
        String currentEncoding = getIntent().getStringExtra(EXTRA_ENCODING);

        // key holds the charset names used for reading and for the result, and value holds the
        // labels shown; both arrays are indexed by the same spinner position.
        Pair<String[], String[]> charsets = SupportedCharsets.getSupportedCharsets(this);
        encodings = charsets.key;
        tvFile.setText(FileUtils.normalizeSdcardPath(fileName));

        ArrayAdapter<String> adapterEncodings =
                   new ArrayAdapter<String>(this,
                                            android.R.layout.simple_spinner_item,
                                            charsets.value);
        adapterEncodings.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        encodingSpinner.setAdapter(adapterEncodings);

        // Если мы получили кодировку, с которой файл считывался
        int iSelected = -1;
        for (int i = 0; i < encodings.length; ++i) {
          if (encodings[i].equals(currentEncoding)) {
            iSelected = i;
            break;
          }
        }

        // Иначе рекомендуем UTF-8
        if (iSelected == -1) {
          for (int i = 0; i < encodings.length; ++i) {
            if (encodings[i].equals("UTF-8")) {
              iSelected = i;
              break;
            }
          }
        }

        encodingSpinner.setSelection(iSelected);
      }


      // Чтобы можно было скроллить
      {
        previewView.setMovementMethod(new ScrollingMovementMethod());
      }


      // Обработчики событий
      encodingSpinner.setOnItemSelectedListener(this);
      btOK.setOnClickListener(this);
    }
  }

  public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
    // Maps the spinner position back to the charset name through the parallel array.
    showPreview(encodings[position]);
  }

  public void onNothingSelected (AdapterView<?> parent) { }

  private void showPreview (String encoding) {
    // Читаем начало файла
    String text;
    try {
      text = FileUtils.readTextFile(fileName, encoding, 6000);
      // NUL characters become spaces, so the preview shows them as blanks.
      text = text.replace('\0', ' ');

      // Если файл больше, чем это число
      if ((new File(fileName)).length() > 6000) {
        text += "\n\n...";
      }
    } catch (Exception exc) {
      // Any exception from reading is shown in the preview instead of closing the screen.
      text = getString(R.string.common_Error_Capital) + ": " + exc.getClass() + ", " + exc.getMessage();
    }

    // Resets scrolling so each new preview starts at the top.
    previewView.scrollTo(0, 0);
    previewView.setText(text);
  }

  public void onClick (View v) {
    // Выбранная кодировка
    int selected = encodingSpinner.getSelectedItemPosition();
    // With no selection OK does nothing and the screen stays open.
    if (selected < 0) { return; }

    // Отправляем наверх результат
    Intent outputParams = new Intent();
    outputParams.putExtra(EXTRA_FILE_NAME, fileName);
    outputParams.putExtra(EXTRA_ENCODING, encodings[selected]);
    // RESULT_OK is set only here; leaving by Back returns no extras.
    setResult(RESULT_OK, outputParams);
    finish();
  }



  private String fileName;
  private String[] encodings;

  private Spinner encodingSpinner;
  private TextView previewView;

  private static final String EXTRA_FILE_NAME = "FileName";
  private static final String EXTRA_ENCODING = "Encoding";
}
