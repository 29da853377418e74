/*
 * Robolectric tests for the sonar picture, the settings rows for range, speed and background,
 * Wi-Fi recording and playback. Demo recordings play from settings row 0, sub-row 3.
 * activity.drRecordState reads 0 while playback runs and 1 once it has stopped, and the tests wait
 * on that value. The recording test feeds frames from a local WifiSonar on the app's network port,
 * records them to an xff file, then plays the file back and checks that it restores the same
 * depth.
 */
package com.calrelia.calrelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.common.AppSettings;
import stubs.WifiSonar;

/** The settings menu, the sonar picture, recording and playback. */
public class SonarTest extends AppTestBase
{
    private String depthLabel()
    {
        // The depth readout that playback and the live link update.
        return ((TextView) activity.findViewById(R.id.tvDepth)).getText().toString();
    }

    /** Settings menu, demo recordings, row `demo`: waits for the playback to end. */
    private long playDemo(int demo)
    {
        // Settings row 0, sub-row 3, lists the demo recordings.
        menu(0, 3);
        long started = System.currentTimeMillis();
        tapRow(demo);
        // Playback has started once the row is tapped; the test then waits for it to stop.
        assertEquals(0, activity.drRecordState);
        waitFor(() -> activity.drRecordState == 1);
        // The elapsed milliseconds let the speed test compare playback lengths.
        return System.currentTimeMillis() - started;
    }

    @Test
    public void demoRecordingPlaysIntoThePicture()
    {
        start();
        // The pixel is read before playback so the test can prove the echo changed it.
        int before = activity.sonarBitmap.getPixel(255, 32);
        playDemo(0);
        assertEquals("10.0 m", depthLabel());
        // 10 m of 80 m is a quarter of the picture's height: the bottom echo
        assertNotEquals(before, activity.sonarBitmap.getPixel(255, 32));
        // Halfway down the picture the pixel keeps the background colour.
        assertEquals(activity.backgroundColor, activity.sonarBitmap.getPixel(255, 128));
        // the first demo also brings the history tracks
        assertTrue(new File(activity.getFilesDir(), "2018_07_12_14_11_24.csv").exists());

        AppSettings.lengthUnits = 1;
        playDemo(3);
        // With length units 1, the depth is shown in feet with one decimal.
        assertEquals("98.4 ft", depthLabel());
        AppSettings.verticalIndicator = false;
        playDemo(1);
        // With the vertical indicator off, the depth label stays empty.
        assertEquals("", depthLabel());
    }

    @Test
    public void fasterPlaybackSpeedEndsSooner()
    {
        start();
        menu(0, 2);
        // The speed row starts with position 2 checked. Row 0 sets speed 0.
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
        tapRow(0);
        assertEquals(0, AppSettings.playBackSpeed);
        long slow = playDemo(2);
        menu(0, 2);
        tapRow(2);
        long fast = playDemo(2);
        // Playback at speed 0 lasts at least 24 frame intervals.
        assertTrue(slow >= 24 * MainActivity.FRAME_INTERVAL);
        // Speed 2 must finish at least 400 ms sooner. The message shows both times if it does not.
        assertTrue(slow + " " + fast, fast < slow - 400);
    }

    @Test
    public void backgroundModeClearsThePicture()
    {
        start();
        playDemo(0);
        menu(0, 1);
        // Background row 1, option 2: white background. The picture is cleared to white even where
        // the echo was drawn, and drawing is not paused.
        tapRow(2);
        assertEquals(2, AppSettings.backgroundMode);
        assertEquals(Color.WHITE, activity.backgroundColor);
        assertEquals(Color.WHITE, activity.sonarBitmap.getPixel(255, 32));
        assertFalse(activity.drawingPaused);
        assertEquals(string(R.string.str_view_title), title());
    }

    @Test
    public void rangeRowFollowsSonarRangeAndTheMap()
    {
        // Set before start so the range dialog opens with it. Position 2 is checked for range 3,
        // so the row is the range minus one.
        AppSettings.sonarRange = 3;
        start();
        menu(0, 0);
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
        tapRow(3);
        assertEquals(4, AppSettings.sonarRange);
        // Range 4 gives the map a 3000 m span, expressed in degrees at 111320 m per degree.
        assertEquals(3000 / 111320.0, activity.googleMap.span, 1e-9);
    }

    @Test
    public void recordWhileALinkFeedsFramesThenPlayItBack() throws Exception
    {
        WifiSonar sonar = new WifiSonar(MainActivity.NETWORK_PORT, 20);
        try
        {
            start();
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.gateway = 0x0100007f;
            // Gives the shadowed WifiManager a DHCP gateway before the Wi-Fi link is chosen.
            shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
            menu(2, 1);
            // Row 1 under menu(2, 1) picks the Wi-Fi link. The test waits until it connects and
            // the readout shows the sonar's 20.0 m.
            tapRow(1);
            waitFor(() -> activity.drWifiConnected && depthLabel().equals("20.0 m"));

            menu(1);
            assertTrue(find(R.id.btRecord).isEnabled());
            // While the link runs, record is enabled and play is not.
            assertFalse(find(R.id.btPlay).isEnabled());
            find(R.id.btRecord).performClick();
            // Records for about half a second of incoming frames.
            long end = System.currentTimeMillis() + 500;
            waitFor(() -> System.currentTimeMillis() > end);
            menu(1);
            find(R.id.btStop).performClick();
            // Stop ends both the recording and the link.
            assertEquals(1, activity.drRecordState);
            assertFalse(activity.drWifiConnected);
        }
        finally
        {
            // Closed in finally, so the port is freed even when an assertion fails.
            sonar.close();
        }

        // Recordings are named by four digits and then five groups of two digits, separated by
        // underscores.
        String[] recordings = activity.getFilesDir().list((dir, name) -> name.matches("\\d{4}(_\\d\\d){5}\\.xff"));
        assertEquals(1, recordings.length);
        byte[] data = Files.readAllBytes(new File(activity.getFilesDir(), recordings[0]).toPath());
        // A recording holds whole 256-byte frames, at least one of them.
        assertTrue(data.length >= 256 && data.length % 256 == 0);
        assertEquals((byte) 0xff, data[64]);
        // The first and last frames must be equal.
        assertArrayEquals(Arrays.copyOfRange(data, 0, 256), Arrays.copyOfRange(data, data.length - 256, data.length));

        ((TextView) activity.findViewById(R.id.tvDepth)).setText("");
        menu(1);
        // Play is enabled again once the link has stopped.
        assertTrue(find(R.id.btPlay).isEnabled());
        find(R.id.btPlay).performClick();
        idle();
        ListView list = find(R.id.listViewPlayFiles);
        assertEquals(recordings[0], row(list, 0) instanceof TextView ? ((TextView) row(list, 0)).getText().toString() : null);
        tap(list, 0);
        // Playing the recording must bring back the 20.0 m depth. The label was cleared before, so
        // the match comes from playback.
        waitFor(() -> activity.drRecordState == 1 && depthLabel().equals("20.0 m"));
    }

    @Test
    public void recordAgainClosesTheRunningRecording()
    {
        start();
        menu(1);
        find(R.id.btRecord).performClick();
        java.io.FileOutputStream first = activity.recordStream;
        menu(1);
        find(R.id.btRecord).performClick();
        // A second record closes the running stream and opens a new one.
        assertFalse(first.getChannel().isOpen());
        assertNotEquals(first, activity.recordStream);
    }

    @Test
    public void recordingThatCannotBeReadShowsAToast() throws Exception
    {
        start();
        File broken = new File(activity.getFilesDir(), "broken.xff");
        // An empty file gives the list a row. It is deleted after the list is built, so the tap
        // plays a file that no longer exists.
        assertTrue(broken.createNewFile());
        menu(1);
        find(R.id.btPlay).performClick();
        idle();
        assertTrue(broken.delete());
        tap(find(R.id.listViewPlayFiles), 0);
        assertEquals(string(R.string.str_play_failed), ShadowToast.getTextOfLatestToast());
        // A failed playback shows str_play_failed and leaves the state at stopped.
        assertEquals(1, activity.drRecordState);
    }

    @Test
    public void playWithoutRecordingsSaysSo()
    {
        start();
        menu(1);
        find(R.id.btPlay).performClick();
        idle();
        // With no recordings, play shows no_records.
        assertEquals(string(R.string.no_records), ShadowToast.getTextOfLatestToast());
    }
}
