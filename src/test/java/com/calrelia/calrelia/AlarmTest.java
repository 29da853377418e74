/*
 * Drives the real activity through its menus and plays hand-built frames as a recording. It then
 * checks the magenta badge pixels in the bitmap and counts the tones recorded by the Robolectric
 * tone shadow. Tone counts accumulate across plays within one test, so an unchanged later count
 * shows that a switched-off alarm stayed silent. The screen test moves the main looper's clock
 * past the timeout.
 */
package com.calrelia.calrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.ToneGenerator;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import app.common.AppSettings;
import app.common.CommonUtils;

/** Fish badges, the fish and depth alarms, min fish width and the screen timeout. */
public class AlarmTest extends AppTestBase
{
    /** A frame with an 8-sample bottom from sample `bottom` and an echo over samples [from, to). */
    private static byte[] frame(int bottom, int from, int to)
    {
        // With depthLimit at its 8000 cm default, sample 64 is 20 m and 96 is 30 m; frame(64, 20,
        // 25) holds a fish centred on sample 22.
        byte[] frame = new byte[MainActivity.FRAME_SIZE];
        Arrays.fill(frame, bottom, bottom + 8, (byte) 0xff);
        Arrays.fill(frame, from, to, (byte) 0xc0);
        return frame;
    }

    /** Plays the frames as a recording, through View mode and Play, to its end. */
    private void play(byte[]... frames) throws Exception
    {
        try (FileOutputStream out = activity.openFileOutput("fish.xff", 0))
        {
            for (byte[] frame : frames)
                out.write(frame);
        }
        menu(1);
        find(R.id.btPlay).performClick();
        idle();
        tap(find(R.id.listViewPlayFiles), 0);
        // Playback sets drRecordState to 1 when its file runs out, so this waits until every frame
        // has been handled.
        waitFor(() -> activity.drRecordState == 1);
    }

    private static long tones(int type)
    {
        return ShadowToneGenerator.getPlayedTones().stream().filter(tone -> tone.type() == type).count();
    }

    private int badgePixels()
    {
        int[] pixels = new int[256 * 256];
        activity.sonarBitmap.getPixels(pixels, 0, 256, 0, 0, 256, 256);
        return (int) Arrays.stream(pixels).filter(pixel -> pixel == MainActivity.FISH_BADGE_COLOR).count();
    }

    @Test
    public void fishBadgesFollowTheSwitch() throws Exception
    {
        start();
        play(frame(64, 20, 25));
        assertEquals(MainActivity.FISH_BADGE_COLOR, activity.sonarBitmap.getPixel(255, 22));
        assertEquals(25, badgePixels());

        menu(4);
        find(R.id.swFishBadges).performClick();
        play(frame(64, 20, 25));
        // The first badge has scrolled one column left but stays whole, so the count is still 25,
        // while row 22 of the new column shows the echo instead of a badge.
        assertEquals(25, badgePixels());
        assertNotEquals(activity.backgroundColor, activity.sonarBitmap.getPixel(255, 22));
    }

    @Test
    public void fishAlarmSoundsWhenAFishComes() throws Exception
    {
        start();
        play(frame(64, 20, 25), frame(64, 20, 25), frame(64, 0, 0), frame(64, 20, 25));
        // Fish, fish, none, fish: the alarm sounds on the first frame and again after the gap.
        assertEquals(2, tones(ToneGenerator.TONE_PROP_BEEP));

        menu(3);
        find(R.id.swFishAlarm).performClick();
        play(frame(64, 0, 0), frame(64, 20, 25));
        assertEquals(2, tones(ToneGenerator.TONE_PROP_BEEP));
    }

    @Test
    public void depthAlarmSoundsEachTimeTheBottomGetsShallower() throws Exception
    {
        start();
        menu(3);
        find(R.id.swDepthAlarm).performClick();
        ((SeekBar) find(R.id.sbDepthAlarm)).setProgress(25);
        // 20 m, 20 m, 30 m, 20 m
        play(frame(64, 0, 0), frame(64, 0, 0), frame(96, 0, 0), frame(64, 0, 0));
        // The threshold set here lies between 20 m and 30 m. The first 20 m frame beeps, the
        // second does not, and the return from 30 m to 20 m beeps again.
        assertEquals(2, tones(ToneGenerator.TONE_PROP_BEEP2));

        menu(3);
        find(R.id.swDepthAlarm).performClick();
        play(frame(96, 0, 0), frame(64, 0, 0));
        assertEquals(2, tones(ToneGenerator.TONE_PROP_BEEP2));
    }

    @Test
    public void fishRuleEdgesAndMinFishWidth() throws Exception
    {
        start();
        // a run of 2 under the width of 3, and a run that reaches the bottom
        play(frame(64, 20, 22), frame(64, 40, 64));
        // The echo from 40 runs into the bottom at 64 and counts as bottom, and the 2-sample echo
        // is under the width.
        assertEquals(0, badgePixels());
        assertEquals(0, tones(ToneGenerator.TONE_PROP_BEEP));

        menu(2, 2);
        ((SeekBar) find(R.id.sbMinFishWidth)).setProgress(0);
        play(frame(64, 20, 22));
        // With the slider at 0, the same 2-sample echo now counts as a fish.
        assertEquals(25, badgePixels());
        assertEquals(1, tones(ToneGenerator.TONE_PROP_BEEP));
    }

    private void touch()
    {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void screenGoesDarkAfterTheTimeoutUntilTouched()
    {
        start();
        CommonUtils.setScreenBrightness(0.7f, activity);
        // The default timeout is 600 s: nothing changes at 599 s, and the screen goes dark one
        // second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(599));
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, activity.getWindow().getAttributes().screenBrightness, 0);
        touch();
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0);

        menu(6);
        ((SeekBar) find(R.id.sbTimeout)).setProgress(0);
        touch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0);
    }
}
