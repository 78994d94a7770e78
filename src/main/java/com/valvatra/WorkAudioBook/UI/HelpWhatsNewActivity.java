/*
 * Shows the version label in bold underline above the what's-new text and lets the user switch
 * this screen's startup display on or off in AppSettings. OK closes the screen.
 */
package com.valvatra.WorkAudioBook.UI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.AppVersion;
import com.valvatra.WorkAudioBook.R;

/** Экран Что нового. */
public final class HelpWhatsNewActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
  public static void launch (Activity activity) {
    Intent intent = new Intent(activity, HelpWhatsNewActivity.class);
    activity.startActivity(intent);
  }

  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help_whats_new);

    // Внешние виджеты
    {
      TextView tv = (TextView) findViewById(R.id.HelpWhatsNew_tv);
      CheckBox chkShowAtStartup = (CheckBox) findViewById(R.id.HelpWhatsNew_chkShowAtStartup);
      Button btOK = (Button) findViewById(R.id.HelpWhatsNew_btOK);

      // The string resource is parsed as HTML together with the heading, so it may hold markup and
      // links.
      tv.setText(Html.fromHtml("<b><u>" + AppVersion.getVersionLabel(this) + "</u></b><br/>" + getString(R.string.Const_WhatsNewText)));
      // This is needed for links in the parsed HTML to respond to taps.
      tv.setMovementMethod(LinkMovementMethod.getInstance());
      // It is set before the listener is attached, so the initial value is not saved again.
      chkShowAtStartup.setChecked(AppSettings.shouldShowWhatsNew(this));


      // Обработчики событий
      chkShowAtStartup.setOnCheckedChangeListener(this);
      btOK.setOnClickListener(this);
    }
  }

  public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
    AppSettings.setShowWhatsNewAtStartup(this, isChecked);
  }

  public void onClick (View v) {
    finish();
  }
}
