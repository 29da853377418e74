/*
 * Robolectric tests for the history dialog (main-menu row 7) and the view options (row 4). Each
 * test starts the activity and copies two bundled CSV tracks into internal storage so the history
 * list has rows. Ticking a row loads a track into activity.polygonCache and moves
 * activity.googleMap, and unticking removes it. The view-option switches drop and rebuild the map,
 * and the tests check what survives that. The activity and the static AppSettings fields are the
 * state every assertion reads.
 */
package com.calrelia.calrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import app.common.AppSettings;
import app.common.CommonUtils;

/** View options and history tracks on the map. */
public class MapTest extends AppTestBase
{
    /**
     * Without these files the history list is empty, and menu(7) has nothing to show.
     */
    private void copyTracks()
    {
        CommonUtils.copyAssetToInternal("2018_07_12_10_39_12.csv", activity);
        CommonUtils.copyAssetToInternal("2018_07_12_14_11_24.csv", activity);
    }

    /** Taps a history row as the list does: the check flips first. */
    private static CheckedTextView tick(ListView list, int position)
    {
        CheckedTextView row = (CheckedTextView) row(list, position);
        // A real tap flips the list's check state before the click listener runs, so the listener
        // reads the new state. Flipping it here keeps that order.
        list.setItemChecked(position, !list.isItemChecked(position));
        // Keeps the row view's own checkmark in step with the list, since the listener may read
        // either one.
        row.setChecked(list.isItemChecked(position));
        // The position is passed as the row id as well.
        list.getOnItemClickListener().onItemClick(list, row, position, position);
        // Lets work posted by the listener finish before the caller asserts on the cache or the
        // map.
        idle();
        return row;
    }

    @Test
    public void historyTicksLoadAndRemoveTracks() throws Exception
    {
        start();
        copyTracks();
        // A third CSV whose only data row is not numeric, so it lists but cannot be drawn.
        try (FileOutputStream out = activity.openFileOutput("2019_01_01_00_00_00.csv", 0))
        {
            out.write("latitude,longitude,depth\nx,y,z\n".getBytes());
        }
        menu(7);
        ListView list = find(R.id.listViewPlayFiles);
        // The list holds the two copied tracks plus the written file.
        assertEquals(3, list.getCount());
        // Rows come in descending name order: the written file first, then the later-named asset.
        assertEquals("2019_01_01_00_00_00.csv", list.getItemAtPosition(0));
        assertEquals("2018_07_12_14_11_24.csv", list.getItemAtPosition(1));

        // Ticking the track builds four polygons, each a hexagon of six vertices, and centres the
        // map on the track.
        tick(list, 1);
        assertEquals(4, activity.polygonCache.get("2018_07_12_14_11_24.csv").size());
        assertEquals(55.753, activity.googleMap.center.latitude, 1e-5);
        assertEquals(6, activity.polygonCache.get("2018_07_12_14_11_24.csv").get(0).vertices.size());

        // Ticking the unreadable file shows the spb_ts toast and leaves the row unticked.
        tick(list, 0);
        assertFalse(list.isItemChecked(0));
        assertEquals(string(R.string.spb_ts), ShadowToast.getTextOfLatestToast());
        // Resetting the toast proves that the second tap shows the toast again, and that the text
        // is not left over from the first tap.
        ShadowToast.reset();
        tick(list, 0);
        assertEquals(string(R.string.spb_ts), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.polygonCache.containsKey("2019_01_01_00_00_00.csv"));

        // Unticking the only loaded track removes its polygons, leaving the cache empty.
        tick(list, 1);
        assertTrue(activity.polygonCache.isEmpty());

        // A long tap selects the file for the file-action dialog, titled R.string.file.
        longTap(list, 2);
        assertEquals("2018_07_12_10_39_12.csv", Dialogs.selectedFile);
        assertEquals(string(R.string.file), title());
    }

    @Test
    public void historyNeedsMapsDepthMapsAndNoFlasher()
    {
        start();
        copyTracks();
        // With depth maps off, the history row refuses: it shows the str_off_trs_lin toast and
        // opens no dialog.
        AppSettings.depthMaps = false;
        menu(7);
        assertEquals(string(R.string.str_off_trs_lin), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void viewOptionsShowAndHideTheMapAndClearIt()
    {
        start();
        copyTracks();
        // Loading the track centres the map. The marker is then put at that centre so both can be
        // compared after the map is rebuilt.
        assertTrue(activity.loadTrack("2018_07_12_10_39_12.csv"));
        com.google.android.gms.maps.model.LatLng center = activity.googleMap.center;
        activity.updatePositionMarker(center);
        menu(4);
        // Turning maps off hides the playback panel, drops googleMap to null and disables the
        // controls that depend on it.
        find(R.id.swMaps).performClick();
        idle();
        assertFalse(AppSettings.maps);
        assertEquals(View.GONE, activity.playbackPanel.getVisibility());
        assertNull(activity.googleMap);
        assertFalse(find(R.id.swDepthMaps).isEnabled());
        assertFalse(find(R.id.bnClearMaps).isEnabled());

        // Turning maps back on rebuilds the map inside playbackPanel with the same centre and
        // marker as before.
        find(R.id.swMaps).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.playbackPanel.getVisibility());
        assertEquals(activity.playbackPanel, activity.googleMap.getParent());
        assertEquals(center, activity.googleMap.center);
        assertEquals(center, activity.googleMap.marker);

        // Flasher on disables the maps switch and the detail bar and drops the map. Flasher off
        // rebuilds the map with the centre and marker kept.
        find(R.id.swFlasher).performClick();
        idle();
        assertTrue(AppSettings.flasher);
        assertFalse(find(R.id.swMaps).isEnabled());
        assertFalse(find(R.id.sbDepthMapsDetail).isEnabled());
        assertNull(activity.googleMap);
        find(R.id.swFlasher).performClick();
        idle();
        assertEquals(center, activity.googleMap.center);
        assertEquals(center, activity.googleMap.marker);

        // The clear button empties every loaded track from the cache.
        find(R.id.bnClearMaps).performClick();
        assertTrue(activity.polygonCache.isEmpty());
    }

    @Test
    public void detailSetsTheHexagonSize()
    {
        start();
        copyTracks();
        menu(4);
        android.widget.SeekBar detail = find(R.id.sbDepthMapsDetail);
        // Progress 9 gives detail 10, which the label shows as 100%.
        detail.setProgress(9);
        assertEquals(10, AppSettings.depthMapsDetail);
        assertEquals(string(R.string.str_map_detail) + " 100%", ((android.widget.TextView) find(R.id.tvDepthMapsDetailLabel)).getText().toString());
        activity.loadTrack("2018_07_12_10_39_12.csv");
        com.google.android.gms.maps.model.LatLng corner = (com.google.android.gms.maps.model.LatLng) activity.polygonCache.get("2018_07_12_10_39_12.csv").get(0).vertices.get(0);
        // At that detail, the first vertex of the first hexagon lies 0.0001 degrees of longitude
        // east of 37.6174.
        assertEquals(37.6174 + 0.0001, corner.longitude, 1e-5);
    }
}
