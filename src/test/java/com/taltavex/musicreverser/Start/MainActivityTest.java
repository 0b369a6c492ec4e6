/*
 * Robolectric tests of the path from the launcher to the detail screen. tapFormat starts whichever
 * activity the package manager's launch intent names, taps a row and rebuilds SecondProcess from
 * the intent that the tap started. One test checks what the tapped row puts on the detail screen.
 * The other checks that the toolbar acts as the action bar and that Up leads to MainActivity.
 */
package com.taltavex.musicreverser.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.taltavex.musicreverser.Converter.SecondProcess;
import com.taltavex.musicreverser.Converter.SecondProcessTest;
import com.taltavex.musicreverser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as a launcher does, taps a format and opens the screen that the tap starts. */
    static SecondProcess tapFormat(int position) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Going through the launch intent rather than naming a class also checks that the
        // manifest's launcher entry resolves to an activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ListView list = main.findViewById(R.id.list);
        // The girls_name array must hold 17 entries, one row per name.
        assertEquals(17, list.getAdapter().getCount());
        // The position is passed as both the row position and the id; the click handler indexes
        // the names array by position.
        list.performItemClick(list.getChildAt(position), position, position);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SecondProcess.class.getName(), started.getComponent().getClassName());
        // Robolectric records started activities but does not launch them, so the recorded intent
        // is replayed into a fresh SecondProcess.
        return Robolectric.buildActivity(SecondProcess.class, started).setup().get();
    }

    @Test
    public void startListsTheFormatsAndOpensTheTappedOne() throws Exception {
        SecondProcess activity = tapFormat(1);
        // Row 1 is MP3. Its name becomes the collapsing title, the description shown is index 1 of
        // girl_desc_2, and the newest snackbar reads .mp3.
        assertEquals("MP3", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapser)).getTitle().toString());
        assertEquals(activity.getResources().getStringArray(R.array.girl_desc_2)[1],
                ((TextView) activity.findViewById(R.id.tv_desc_2)).getText().toString());
        assertEquals(".mp3", SecondProcessTest.snackbar(activity));
    }

    @Test
    public void toolbarIsTheActionBarWithTheDetailMenuAndUpGoesToTheLauncher() throws Exception {
        SecondProcess activity = tapFormat(0);
        // The menu lands in the toolbar only when the toolbar is the action bar.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The detail menu's settings item must be found on the toolbar itself.
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
        // Up navigates to the parent that the manifest declares; the system, not the app, starts it.
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
        // clickMenuItem returns true only when the home item is handled.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
    }
}
