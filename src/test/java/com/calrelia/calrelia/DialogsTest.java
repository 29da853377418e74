/*
 * Checks that the settings dialogs reached through the main menu write AppSettings as each control
 * moves, that closing a dialog with its negative button stores the values, and that stored units,
 * orientation and language take effect when the activity starts again. Menu paths are row indexes:
 * menu(2, 0) opens main-menu row 2, then row 0 of the dialog that appears. Saved values are proved
 * by reloading AppSettings from storage after the in-memory copy has been changed.
 */
package com.calrelia.calrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import app.common.AppSettings;

/** The settings dialogs: depth, display, levels, units, orientation, screen timeout, language, router. */
public class DialogsTest extends AppTestBase
{
    private static String text(int id)
    {
        return ((TextView) find(id)).getText().toString();
    }

    private void saved(Runnable check)
    {
        // Reloading overwrites the in-memory settings with the stored ones, so the check sees only
        // what the dialog saved.
        AppSettings.loadSettings(activity);
        check.run();
    }

    @Test
    public void depthAutoAndManualInMetresAndFeet()
    {
        start();
        menu(2, 0);
        SeekBar max = find(R.id.sbDepth), upper = find(R.id.sbUpperDepth);
        // Auto depth is on by default, which keeps the manual bars disabled.
        assertFalse(max.isEnabled());
        assertEquals(80, max.getMax());
        ((CompoundButton) find(R.id.swAutoSetting)).setChecked(false);
        assertTrue(max.isEnabled() && upper.isEnabled());
        upper.setProgress(8);
        assertEquals(8, AppSettings.depthManualDepthUp);
        // Lowering the depth to 5 pulls the upper depth down from 8 to 4 and caps its bar at 4.
        max.setProgress(5);
        assertEquals(5, AppSettings.depthManualDepth);
        assertEquals(4, AppSettings.depthManualDepthUp);
        assertEquals(4, upper.getMax());
        assertEquals(string(R.string.re_schedule_depth) + " 5", text(R.id.tvDepthLabel));
        cancel();
        saved(() -> assertFalse(AppSettings.depthAuto));

        AppSettings.lengthUnits = 1;
        menu(2, 0);
        max = find(R.id.sbDepth);
        // In feet the expected figures are the metre values converted to whole numbers: 80 m gives
        // a bar of 262, the stored 5 m shows as 16, 33 ft stores 10 m and 20 ft stores 6 m.
        assertEquals(262, max.getMax());
        assertEquals(string(R.string.re_schedule_depth) + " 16", text(R.id.tvDepthLabel));
        max.setProgress(33);
        assertEquals(10, AppSettings.depthManualDepth);
        ((SeekBar) find(R.id.sbUpperDepth)).setProgress(20);
        assertEquals(6, AppSettings.depthManualDepthUp);
    }

    @Test
    public void displayWidthOffsetAndNoiseFilterOff()
    {
        start();
        menu(2, 2);
        assertEquals(string(R.string.str_sonar_filter) + " " + string(R.string.str_off), text(R.id.tvNoiseFilterLabel));
        SeekBar width = find(R.id.sbMinFishWidth);
        assertEquals(1, width.getProgress());
        // The bar position isn't the width itself: progress 1 is the default, and progress 3
        // stores a width of 5.
        width.setProgress(3);
        assertEquals(5, AppSettings.minFishWidth);
        ((SeekBar) find(R.id.sbNoiseFilter)).setProgress(30);
        assertEquals(string(R.string.str_sonar_filter) + " 30", text(R.id.tvNoiseFilterLabel));
        cancel();
        saved(() -> assertEquals(30, AppSettings.noiseFilter));
    }

    @Test
    public void levelsSaveTheAlarms()
    {
        start();
        menu(3);
        SeekBar depth = find(R.id.sbDepthAlarm);
        assertFalse(depth.isEnabled());
        ((CompoundButton) find(R.id.swFishAlarm)).setChecked(false);
        ((CompoundButton) find(R.id.swDepthAlarm)).setChecked(true);
        assertTrue(depth.isEnabled());
        depth.setProgress(25);
        assertEquals("25", text(R.id.tvDepthAlarmLabel));
        cancel();
        // The reload undoes these in-memory changes only if the dialog saved the alarm switches
        // and depth.
        AppSettings.fishWarning = true;
        AppSettings.depthWarning = false;
        saved(() -> assertTrue(!AppSettings.fishWarning && AppSettings.depthWarning && AppSettings.depthWarningDepth == 25));
    }

    @Test
    public void unitsAndOrientationAreSavedAndAppliedAtTheNextStart()
    {
        start();
        menu(5, 0);
        // Choosing a unit returns to the settings list rather than closing it, as the title check
        // shows.
        tapRow(1);
        assertEquals(1, AppSettings.lengthUnits);
        assertEquals(string(R.string.str_settings), title());
        tapRow(1);
        tapRow(1);
        assertEquals(1, AppSettings.orientation);
        cancel();
        cancel();
        // Clearing the in-memory orientation makes the restart prove it is read from storage and
        // turned into a portrait request.
        AppSettings.orientation = 0;
        controller.pause().stop().destroy();
        start();
        assertEquals(1, AppSettings.lengthUnits);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void screenTimeoutStepsAndLabels()
    {
        AppSettings.screenTimeout = 45;
        start();
        menu(6);
        SeekBar bar = find(R.id.sbTimeout);
        // The stored 45 s maps to step 2 and step 4 maps to 120 s; step 0 turns the timeout off
        // and stores 0.
        assertEquals(2, bar.getProgress());
        assertEquals("Screen off after 45 s", text(R.id.tvTimeoutLabel));
        bar.setProgress(4);
        assertEquals(120, AppSettings.screenTimeout);
        assertEquals("Screen off after 2 min", text(R.id.tvTimeoutLabel));
        bar.setProgress(0);
        assertEquals("Screen off off", text(R.id.tvTimeoutLabel));
        cancel();
        saved(() -> assertEquals(0, AppSettings.screenTimeout));
    }

    @Test
    public void languageChangesAtOnceAndAtTheNextStart()
    {
        start();
        menu(8);
        tapRow(3);
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", activity.getResources().getConfiguration().locale.getLanguage());
        Locale.setDefault(Locale.US);
        // Resetting both the default locale and the setting means only the stored language can
        // bring back German at restart.
        AppSettings.language = "";
        controller.pause().stop().destroy();
        start();
        assertEquals("de", AppSettings.language);
        assertEquals("de", Locale.getDefault().getLanguage());
    }

    @Test
    public void systemLanguageRowUndoesTheLastChoice()
    {
        start();
        menu(8);
        tapRow(2);
        assertEquals("ru", activity.getResources().getConfiguration().locale.getLanguage());
        menu(8);
        // Row 0 clears the setting and returns the configuration to the default locale, which is
        // US English here.
        tapRow(0);
        assertEquals("", AppSettings.language);
        assertEquals("en", activity.getResources().getConfiguration().locale.getLanguage());
        menu(10);
        // The activity started from main-menu row 10 carries the current language in its lng
        // extra.
        assertEquals("en", shadowOf(activity).getNextStartedActivity().getStringExtra("lng"));
    }

    @Test
    public void routerOptionsOnlyForTheXa02()
    {
        start();
        menu(2);
        // With the default device type the tools list has four rows; type 5 adds a fifth row that
        // opens the router dialog.
        assertEquals(4, dialog().getListView().getCount());
        cancel();
        AppSettings.deviceConnectivity = 5;
        menu(2, 4);
        assertEquals(string(R.string.str_wifi_router_name), title());
        ((CompoundButton) find(R.id.swLightFish)).setChecked(true);
        // Cancelling the router dialog returns to the tools list instead of closing everything.
        cancel();
        assertEquals(string(R.string.str_tools_title), title());
    }
}
