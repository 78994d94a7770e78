/*
 * Shows the short help screen and ticks a checkbox from the stored show-at-startup setting. Every
 * change of that box is written straight back to AppSettings, and OK closes the screen. Which of
 * the two sets of toolbar descriptions is visible depends on the screen size class, so the text
 * matches the toolbar layout used on that screen.
 */
package com.valvatra.WorkAudioBook.UI;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;

/** Экран Краткая инструкция. */
public final class HelpShortActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
  /**
   * It is started with startActivity, so the caller gets no result and the setting is the only
   * lasting effect.
   */
  public static void launch (Activity activity) {
    Intent intent = new Intent(activity, HelpShortActivity.class);
    activity.startActivity(intent);
  }

  protected void onCreate (Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.help_short);

    // Внешние виджеты
    {
      Button btOK = (Button) findViewById(R.id.HelpShort_btOK);
      CheckBox chkShowAtStartup = (CheckBox) findViewById(R.id.HelpShort_chkShowAtStartup);

      // The box is set before its listener is attached below, so this initial value is not written
      // back to settings.
      chkShowAtStartup.setChecked(AppSettings.isShowHelpAtStartup(this));

      // This is true only when the screen layout size is xlarge or larger, and the value does not
      // depend on orientation.
      boolean isLandscape = getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE);
      // Each label group gets VISIBLE or GONE, so only one toolbar description takes space; GONE
      // rather than INVISIBLE removes the other from the layout.
      int topToolbarIds = isLandscape ? View.VISIBLE : View.GONE;
      int bottomToolbarIds = isLandscape ? View.GONE : View.VISIBLE;
      findViewById(R.id.HelpShort_tvTopToolbar).setVisibility(topToolbarIds);
      findViewById(R.id.HelpShort_tvTopToolbar_Subs).setVisibility(topToolbarIds);
      findViewById(R.id.HelpShort_tvTopToolbar_NotesForFolder).setVisibility(topToolbarIds);
      findViewById(R.id.HelpShort_tvTopToolbar_NotesForFile).setVisibility(topToolbarIds);
      findViewById(R.id.HelpShort_tvTopToolbar_Bookmarks).setVisibility(topToolbarIds);
      findViewById(R.id.HelpShort_tvTopToolbar_Menu).setVisibility(topToolbarIds);
      findViewById(R.id.HelpShort_tvBottomToolbar).setVisibility(topToolbarIds);
      findViewById(R.id.HelpShort_tvToolbar).setVisibility(bottomToolbarIds);
      findViewById(R.id.HelpShort_tvToolbar_Mode).setVisibility(bottomToolbarIds);
      findViewById(R.id.HelpShort_tvToolbar_Bookmarks).setVisibility(bottomToolbarIds);
      findViewById(R.id.HelpShort_tvToolbar_Menu).setVisibility(bottomToolbarIds);


      // Обработчики событий
      chkShowAtStartup.setOnCheckedChangeListener(this);
      btOK.setOnClickListener(this);
    }
  }

  public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
    // The choice is saved at once on every toggle, so leaving by OK or by Back keeps it.
    AppSettings.setShowHelpAtStartup(this, isChecked);
  }

  public void onClick (View v) {
    finish();
  }
}
