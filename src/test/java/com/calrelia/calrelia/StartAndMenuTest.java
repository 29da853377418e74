/*
 * Robolectric tests for startup and the main menu. Preferences saved before start() must be
 * applied at launch. The main menu must show 13 rows, each opening what it names. Closing the menu
 * with back must store AppSettings.
 */
package com.calrelia.calrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;


import org.junit.Test;

import app.common.AppSettings;

/** The start and the main menu. */
public class StartAndMenuTest extends AppTestBase
{
    @Test
    public void startAppliesSavedSettingsAndTheButtonOpensTheMainMenu()
    {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Written before start so the activity reads them at launch. Orientation 1 gives portrait,
        // BackgroundMode 1 gives black, and Flasher true hides the playback panel and leaves no
        // map.
        context.getSharedPreferences("calrelia", Context.MODE_PRIVATE).edit()
                .putString("Language", "de").putInt("Orientation", 1).putInt("BackgroundMode", 1)
                .putInt("SonarRange", 3).putBoolean("Flasher", true).commit();
        start();

        assertEquals("de", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(Color.BLACK, activity.backgroundColor);
        assertEquals(3, AppSettings.sonarRange);
        assertEquals(View.GONE, activity.playbackPanel.getVisibility());
        assertEquals(null, activity.googleMap);

        menu();
        ListView rows = dialog().getListView();
        // The main menu has 13 rows.
        assertEquals(13, rows.getCount());
        assertEquals(string(R.string.str_app_title), title());
    }

    @Test
    public void mapOpensAtStartWithTheSavedRange()
    {
        AppSettings.sonarRange = 2;
        // Saved before start, so the map opens at launch with range 2, a span of 300 m in degrees.
        AppSettings.saveSettings(org.robolectric.RuntimeEnvironment.getApplication());
        start();
        assertEquals(View.VISIBLE, activity.playbackPanel.getVisibility());
        assertEquals(300 / 111320.0, activity.googleMap.span, 1e-9);
    }

    @Test
    public void eachMainMenuRowOpensWhatItNames()
    {
        start();
        // Rows 10 and 11 start activities instead of dialogs, so they have no title to check (0).
        int[] titles = {R.string.str_settings_title, R.string.str_tools_view, R.string.str_tools_title,
                R.string.str_levels_title, R.string.str_view_title, R.string.str_settings,
                R.string.str_screen_timeout_title, R.string.str_history, R.string.str_app_title,
                R.string.str_app_title, 0, 0, R.string.str_app_info};
        // history needs tracks
        app.common.CommonUtils.copyAssetToInternal("2018_07_12_10_39_12.csv", activity);
        for (int row = 0; row < titles.length; row++)
        {
            menu(row);
            if (titles[row] != 0)
                assertEquals("row " + row, string(titles[row]), title());
        }
        // Robolectric returns started intents newest first: premium (row 11) before the manual
        // (row 10).
        Intent premium = shadowOf(activity).getNextStartedActivity();
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManualActivity.class.getName(), manual.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, premium.getAction());
    }

    @Test
    public void backSavesSettings()
    {
        start();
        AppSettings.noiseFilter = 42;
        menu();
        // Backing out of the menu stores the settings.
        cancel();
        // Zeroing the field makes loadSettings prove that 42 was stored, not merely kept in
        // memory.
        AppSettings.noiseFilter = 0;
        AppSettings.loadSettings(activity);
        assertEquals(42, AppSettings.noiseFilter);
        assertTrue(!dialog().isShowing());
    }
}
