/*
 * Robolectric tests for shared files, file actions, the manual, premium and about. Before each
 * test a local HTTPS share server starts on port 443, serving a fresh temp folder; it is stopped
 * after the test. The shared-files menu (row 9, sub-row 0 for xff and 1 for csv) lists the
 * server's files, moves the map to a file's point and downloads into internal storage. File
 * actions start from a long tap in the recordings or history list; rows 0 to 3 of the action
 * dialog are rename, share, upload and delete.
 */
package com.calrelia.calrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.common.AppSettings;
import app.common.CommonUtils;
import stubs.ShareServer;

/** Shared files, file actions, manual, premium and about. */
public class ShareTest extends AppTestBase
{
    /**
     * The server lists and serves the files in this folder and writes uploads into it. A new
     * folder is made for each test.
     */
    private File kept;
    private ShareServer server;

    @Before
    public void startServer() throws Exception
    {
        kept = Files.createTempDirectory("share").toFile();
        // The app must reach the server on this port. The key store file has to exist before the
        // tests run.
        server = new ShareServer(443, kept, new File("target/share-server.p12"), "changeit");
    }

    @After
    public void stopServer()
    {
        // Frees the port so the next test's server can bind it.
        server.stop();
    }

    /**
     * The toast expected when a listing or a download fails.
     */
    private String failed()
    {
        return string(R.string.download) + " " + string(R.string.key_failed);
    }

    /**
     * The toast expected after a successful download.
     */
    private String ok()
    {
        return string(R.string.download) + " " + string(R.string.str_ok);
    }

    @Test
    public void sharedFilesListCentreAndDownload() throws Exception
    {
        // The first line is 25 bytes and the data row 15, giving the Size of 40 that the row must
        // show.
        Files.write(new File(kept, "lake.csv").toPath(), "latitude,longitude,depth\n55.5,37.25,4.5\n".getBytes());
        // 512 zero bytes: an xff file, listed only under sub-row 0.
        Files.write(new File(kept, "trip.xff").toPath(), new byte[512]);
        // The row must show this modification time as year-month-day and hours, minutes and
        // seconds.
        new File(kept, "lake.csv").setLastModified(new java.util.GregorianCalendar(2024, 0, 2, 15, 30).getTimeInMillis());
        start();

        menu(9, 1);
        // The listing arrives over the network, so the test waits until the dialog holds the list.
        waitFor(() -> dialog().findViewById(R.id.listViewPlayFiles) != null);
        ListView list = find(R.id.listViewPlayFiles);
        String row = (String) list.getItemAtPosition(0);
        // Each row is built from the server's entry: the name and the first data point, with lines
        // ending in \r\n.
        assertTrue(row, row.startsWith("File: lake.csv\r\nLatitude: 55.5\r\nLongitude: 37.25\r\nDepth: 4.5\r\n"));
        assertTrue(row, row.contains("Size: 40\r\n"));
        assertTrue(row, row.contains("2024-01-02 15:30:00"));
        // Tapping a row centres the map and puts the marker on the file's point.
        tap(list, 0);
        assertEquals(55.5, activity.googleMap.center.latitude, 1e-9);
        assertEquals(37.25, activity.googleMap.marker.longitude, 1e-9);

        longTap(list, 0);
        assertEquals("lake.csv", Dialogs.selectedFile);
        // Confirming downloads the file, and the local copy has the same 40 bytes.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ok().equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(40, new File(activity.getFilesDir(), "lake.csv").length());

        menu(9, 0);
        waitFor(() -> dialog().findViewById(R.id.listViewPlayFiles) != null);
        list = find(R.id.listViewPlayFiles);
        // The server has no point for xff files and sends zeros, so the row shows latitude 0.
        assertTrue(((String) list.getItemAtPosition(0)).startsWith("File: trip.xff\r\nLatitude: 0\r\n"));

        // Puts a canned reply with an entry holding only a depth into the private static field,
        // then rebuilds the list from it without the server.
        java.lang.reflect.Field reply = Dialogs.class.getDeclaredField("syResponse");
        reply.setAccessible(true);
        reply.set(null, "[old.xff]\r\ndp=1\r\n");
        Dialogs.showRecordsDialog(activity);
        tap(find(R.id.listViewPlayFiles), 0);
        // Tapping that entry is expected to leave the marker where the earlier tap put it.
        assertEquals(37.25, activity.googleMap.marker.longitude, 1e-9);
    }

    @Test
    public void failedListsAndDownloadsShowTheFailure() throws Exception
    {
        start();
        // The folder is empty, so the listing comes back with no body, and the app reports that as
        // a failed download.
        menu(9, 0);
        waitFor(() -> failed().equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        Files.write(new File(kept, "x.xff").toPath(), new byte[4]);
        // A name with a parent-directory part must end in the failure toast and write nothing to
        // internal storage, even though x.xff exists in the served folder.
        Dialogs.selectedFile = "../x.xff";
        Dialogs.showDownloadConfirm(activity);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> failed().equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(activity.getFilesDir(), "x.xff").exists());
    }

    /** Recordings list, long tap on `name`, then file action `action`. */
    private void fileAction(String name, int action) throws Exception
    {
        // Writes a 256-byte file so it appears in the recordings list that menu(1) and btPlay
        // open.
        Files.write(new File(activity.getFilesDir(), name).toPath(), new byte[256]);
        menu(1);
        find(R.id.btPlay).performClick();
        idle();
        ListView list = find(R.id.listViewPlayFiles);
        // Long-taps every row whose text equals the name, which selects it for the action dialog.
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItemAtPosition(i)))
                longTap(list, i);
        assertEquals(name, Dialogs.selectedFile);
        // Action rows: 0 rename, 1 share, 2 upload, 3 delete.
        tapRow(action);
    }

    private void rename(String to)
    {
        ((EditText) shadowOf(dialog()).getView()).setText(to);
        // The rename dialog's view is an EditText. The new name is typed and confirmed.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void renameAndAFailedRename() throws Exception
    {
        start();
        fileAction("a.xff", 0);
        // The rename field starts with the current name.
        assertEquals("a.xff", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        rename("b.xff");
        assertTrue(new File(activity.getFilesDir(), "b.xff").exists());
        // After a rename, the list reopens showing the new name.
        assertEquals("b.xff", ((ListView) find(R.id.listViewPlayFiles)).getItemAtPosition(0));

        fileAction("c.xff", 0);
        // A name with folders that do not exist fails with the str_file_nrus toast, and the
        // original file stays.
        rename("no/such/c.xff");
        assertEquals(string(R.string.str_file_nrus), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(activity.getFilesDir(), "c.xff").exists());
    }

    @Test
    public void shareGoesThroughTheFileProvider() throws Exception
    {
        start();
        fileAction("a.xff", 1);
        // Sharing starts a chooser that wraps a send intent, which carries the file as a content
        // URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(string(R.string.shareTitle), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.calrelia.calrelia.fileprovider/files/a.xff", uri.toString());
        // Reading through the content resolver must give all 256 bytes of the file.
        assertEquals(256, activity.getContentResolver().openInputStream(uri).readAllBytes().length);
    }

    @Test
    public void uploadKeepsTheFileOnTheServer() throws Exception
    {
        start();
        CommonUtils.copyAssetToInternal("2018_07_12_10_39_12.csv", activity);
        menu(7);
        // The copied asset is the only history row. Row 2 of the action dialog uploads it.
        longTap(find(R.id.listViewPlayFiles), 0);
        tapRow(2);
        waitFor(() -> string(R.string.str_ok).equals(ShadowToast.getTextOfLatestToast()));
        // The server's copy must match the local file, compared as strings.
        assertEquals(new String(Files.readAllBytes(new File(activity.getFilesDir(), "2018_07_12_10_39_12.csv").toPath())),
                new String(Files.readAllBytes(new File(kept, "2018_07_12_10_39_12.csv").toPath())));
    }

    @Test
    public void deleteAsksThenRemovesAndReopensTheList() throws Exception
    {
        start();
        // A second file keeps the list non-empty after the delete, so it can reopen with one row.
        Files.write(new File(activity.getFilesDir(), "keep.xff").toPath(), new byte[256]);
        fileAction("a.xff", 3);
        assertEquals(string(R.string.key_deleting), title());
        // Delete first asks under key_deleting and removes nothing until the positive button is
        // pressed.
        assertTrue(new File(activity.getFilesDir(), "a.xff").exists());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(activity.getFilesDir(), "a.xff").exists());
        ListView list = find(R.id.listViewPlayFiles);
        assertEquals(1, list.getCount());
    }

    private WebView manual(String language)
    {
        AppSettings.language = language;
        // Row 10 starts ManualActivity. Building it from that intent shows which page its WebView
        // loads.
        menu(10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ManualActivity.class, intent).setup().get().findViewById(R.id.webView);
    }

    @Test
    public void manualLoadsThePageOfTheLanguage()
    {
        start();
        // An empty language and one with no page of its own both fall back to the English manual.
        assertEquals("file:///android_asset/www/calrelia_manual_en.html", shadowOf(manual("")).getLastLoadedUrl());
        assertEquals("file:///android_asset/www/calrelia_manual_de.html", shadowOf(manual("de")).getLastLoadedUrl());
        assertEquals("file:///android_asset/www/calrelia_manual_en.html", shadowOf(manual("pt")).getLastLoadedUrl());

        // The language value "buy" loads the shop page instead, with language=en in the query.
        WebView shop = manual("buy");
        assertEquals("https://shop.example/buy?language=en", shadowOf(shop).getLastLoadedUrl());
        ManualActivity.ExternalLinkClient client = (ManualActivity.ExternalLinkClient) shadowOf(shop).getWebViewClient();
        // The client returns false for an https link, so the WebView loads it itself, and true for
        // an http link, so the app takes it over.
        assertFalse(client.shouldOverrideUrlLoading(shop, "https://shop.example/cart"));
        assertTrue(client.shouldOverrideUrlLoading(shop, "http://shop.example/cart"));
    }

    @Test
    public void premiumOpensTheBuyAddressAndAboutShowsTheVersion()
    {
        start();
        AppSettings.language = "fr";
        AppSettings.deviceConnectivity = 5;
        AppSettings.bluetoothDeviceAddress = "00:11:22:33:44:55";
        menu(11);
        // The premium row opens an address whose query holds the language, the Bluetooth address
        // as the serial and a device name chosen by deviceConnectivity.
        assertEquals("http://sonar-app.example/buy?language=fr&serial=00:11:22:33:44:55&device=Erchang XA02",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        menu(12);
        // The about dialog shows the app version.
        assertEquals("3.5", ((TextView) find(R.id.appversion)).getText().toString());
    }
}
