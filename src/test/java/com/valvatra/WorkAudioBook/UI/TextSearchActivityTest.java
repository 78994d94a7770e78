/*
 * Checks the text search screen under Robolectric from start to result: the text it opens with,
 * the Find Next button's enabled state, and the result it hands back before it finishes.
 */
package com.valvatra.WorkAudioBook.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.valvatra.WorkAudioBook.R;
import com.valvatra.WorkAudioBook.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextSearchActivityTest {

    @Test public void returnsTheTrimmedCollapsedTextAndWhichSearch() {
        Activity host = Screens.host();
        TextSearchActivity.start(host, 3, "  two   words ");
        TextSearchActivity screen = Screens.open(host, TextSearchActivity.class);
        EditText text = screen.findViewById(R.id.TextSearch_tvText);
        assertEquals("two words", text.getText().toString());

        // A text of only blanks must leave Find Next disabled. The next text mixes a tab with runs
        // of spaces, and the result is expected to carry it trimmed, with each run collapsed to
        // one space.
        text.setText("   ");
        assertFalse(screen.findViewById(R.id.TextSearch_btFindNext).isEnabled());
        text.setText("  find\tme   again ");
        screen.findViewById(R.id.TextSearch_btFindNext).performClick();

        Intent result = Screens.shadow(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, Screens.shadow(screen).getResultCode());
        assertEquals("find me again", TextSearchActivity.getSearchText(result));
        assertFalse(TextSearchActivity.isFindFirst(result));
        assertTrue(screen.isFinishing());
    }
}
