/*
 * Checks the settings, help and purchase screens, each started from a plain host activity.
 * Settings are set through their ListPreference objects and read back with AppSettings.load. The
 * help checkboxes are checked through AppSettings flags. The purchase screen is checked through
 * its text, its Buy button and the LicensePolicy flags.
 */
package com.valvatra.WorkAudioBook.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valvatra.WorkAudioBook.AppSettings;
import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.Screens;
import com.valvatra.WorkAudioBook.UI.SettingsActivity.SettingsActivity;
import com.valvatra.WorkAudioBook.license.LicensePolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpPurchaseTest {

    @Test public void aSettingIsStoredWhereAppSettingsReadsItAndTheShortestPhraseFollowsTheLongest() {
        Activity host = Screens.host();
        SettingsActivity.start(host, 5);
        SettingsActivity screen = Screens.open(host, SettingsActivity.class);

        ((ListPreference) screen.findPreference("SubsFontSize")).setValue("24");
        ((ListPreference) screen.findPreference("HeadsetButtonActionShort")).setValue("2");
        ListPreference min = (ListPreference) screen.findPreference("MinPhraseLength");
        // A minimum of 3.5 with a maximum of 5.0 is more than half the longest. The stored minimum
        // therefore becomes 2.5, and the preference itself is rewritten to "2.5".
        min.setValue("3.5");
        ((ListPreference) screen.findPreference("MaxPhraseLength")).setValue("5.0");

        AppSettings settings = AppSettings.load(host, true);
        assertEquals(24, settings.subsFontSize);
        assertEquals(2, settings.headsetButtonActionShort);
        assertEquals(5.0, settings.maxPhraseLength, 1e-9);
        assertEquals("at most half of the longest", 2.5, settings.minPhraseLength, 1e-9);
        assertEquals("2.5", min.getValue());
        assertEquals(0.5, settings.maxLengthPhraseWeight, 1e-9);
    }

    @Test public void helpCheckboxesAreStored() {
        Activity host = Screens.host();
        // The help box must be on before anything has been changed.
        assertTrue(AppSettings.isShowHelpAtStartup(host));
        HelpShortActivity.launch(host);
        HelpShortActivity help = Screens.open(host, HelpShortActivity.class);
        CheckBox showHelp = help.findViewById(R.id.HelpShort_chkShowAtStartup);
        assertTrue(showHelp.isChecked());
        // Unchecking the box and pressing OK must store false and finish the help screen.
        showHelp.performClick();
        help.findViewById(R.id.HelpShort_btOK).performClick();
        assertFalse(AppSettings.isShowHelpAtStartup(host));
        assertTrue(help.isFinishing());

        // The what's-new flag is set first so that the checkbox click has something to clear.
        AppSettings.setShowWhatsNewAtStartup(host, true);
        HelpWhatsNewActivity.launch(host);
        HelpWhatsNewActivity news = Screens.open(host, HelpWhatsNewActivity.class);
        assertTrue(((TextView) news.findViewById(R.id.HelpWhatsNew_tv)).getText().toString().startsWith("Version: "));
        ((CheckBox) news.findViewById(R.id.HelpWhatsNew_chkShowAtStartup)).performClick();
        assertFalse(AppSettings.shouldShowWhatsNew(host));
    }

    @Test public void thePurchaseScreenShowsTheUnpaidAnswerWithBuyDisabled() {
        Activity host = Screens.host();
        PurchaseActivity.launch(host, 6);
        ActivityController<PurchaseActivity> controller = Screens.controller(host, PurchaseActivity.class);
        PurchaseActivity screen = controller.get();

        // The unpaid answer shows as this line in the price field, with Buy disabled.
        assertEquals("Purchases are not available.", ((TextView) screen.findViewById(R.id.Purchase_tvPrice)).getText().toString());
        assertFalse(screen.findViewById(R.id.Purchase_btBuy).isEnabled());
        // Clicking the disabled Buy must set neither LicensePolicy flag.
        screen.findViewById(R.id.Purchase_btBuy).performClick();
        assertFalse(LicensePolicy.pauseAdjusted);
        assertFalse(LicensePolicy.isFullVersion);

        // Recreating the activity must show the same unpaid state again.
        screen = controller.recreate().get();
        assertEquals("Purchases are not available.", ((TextView) screen.findViewById(R.id.Purchase_tvPrice)).getText().toString());
        assertFalse(screen.findViewById(R.id.Purchase_btBuy).isEnabled());
    }
}
