/*
 * Runs the sonar screen. A worker thread reads 256-byte frames from one source at a time and hands
 * each one to onFrame. The source can be USB bulk transfers, a TCP socket to the Wi-Fi gateway, a
 * Bluetooth RFCOMM socket or a recorded file. onFrame appends the frame to any open recording and
 * finds the bottom and the fish off the main thread, then posts drawing, badges and alarms to the
 * UI thread. Starting a source first runs stopLink, which closes sockets before joining the worker
 * so blocked reads can return. The class also holds the activation check, the screen-dimming timer
 * and the map panel, whose track hexagons live in polygonCache.
 */
package com.calrelia.calrelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import app.common.AppSettings;
import app.common.CommonUtils;
import app.common.ConnectionUtils;

/**
 * The start screen: the sonar picture, the depth label and the map panel. It feeds the picture
 * from one source at a time (a device link or a recording) and records what arrives.
 */
public class MainActivity extends Activity
{
    /** Echo bytes in one frame, surface first, over 0..depthLimit/100 m. */
    static final int FRAME_SIZE = 256;
    /** Time between two frames of a recording played at 1x, in ms. */
    static final int FRAME_INTERVAL = 40;
    static final int NETWORK_PORT = 5000;
    static final int FF916_PORT = 6000;
    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    static final int FISH_BADGE_COLOR = Color.MAGENTA;

    public Bitmap sonarBitmap;
    public int backgroundColor;
    /**
     * Checked at the top of updateSonarView and of the badge part of showFish. While it is true,
     * frames are still recorded and alarms still sound, but the picture is left untouched.
     */
    public volatile boolean drawingPaused;
    /** Deepest depth shown, in cm. */
    public int depthLimit = 8000;
    /** 0 while the sonar runs, 1 once stopped. */
    public volatile int drRecordState = 1;
    /**
     * Each flag is set by its worker only after its link is up, and resetConnection clears all
     * three together.
     */
    public volatile boolean drUsbConnected, drWifiConnected, drBleConnected;
    public View playbackPanel;
    public TrackMapView googleMap;
    /**
     * Maps a track name to its hexagons. The same map object is handed to TrackMapView, which
     * draws from it directly, so entries put or removed here appear on the view's next draw.
     */
    public final HashMap<String, ArrayList<TrackMapView.DepthHexagon>> polygonCache = new HashMap<>();
    /** The map's centre and marker, kept while the map is closed. */
    private LatLng mapCenter = new LatLng(0, 0), mapMarker;

    private ImageView sonarView;
    private TextView depthLabel;
    /**
     * The loop condition of every worker job; stopConnection clears it first.
     */
    private volatile boolean running;
    private Thread worker;
    private Socket tcpSocket;
    BluetoothSocket bluetoothSocket;
    UsbDeviceConnection usbConnection;
    private UsbRequest usbRequest;
    /**
     * Guarded by this: onFrame writes under the lock from worker threads while the record and stop
     * clicks swap or close it on the UI thread.
     */
    FileOutputStream recordStream;
    private ToneGenerator toneGenerator;
    /**
     * The previous frame's alarm states, so a tone sounds only on the change into fish or into
     * shallow water, not on every frame.
     */
    private boolean lastFrameHadFish, lastFrameTooShallow;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float screenBrightness;
    private boolean screenDark;
    /**
     * Saves the current brightness before setting it to 0, so onUserInteraction can restore it.
     */
    private final Runnable darkenScreen = () ->
    {
        screenBrightness = CommonUtils.getScreenBrightness(this);
        screenDark = true;
        CommonUtils.setScreenBrightness(0f, this);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Settings load first because the locale, orientation, background mode and map switch
        // below all read them.
        AppSettings.loadSettings(this);
        if (!AppSettings.language.equals(""))
            CommonUtils.setLocale(new Locale(AppSettings.language), this);
        setRequestedOrientation(AppSettings.orientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main);

        sonarView = findViewById(R.id.ivSonar);
        depthLabel = findViewById(R.id.tvDepth);
        playbackPanel = findViewById(R.id.playbackPanel);
        sonarBitmap = Bitmap.createBitmap(FRAME_SIZE, FRAME_SIZE, Bitmap.Config.ARGB_8888);
        // sonarView must already be found because this sets its background, and backgroundColor
        // must be set before eraseColor clears the bitmap to it.
        applyBackgroundMode(AppSettings.backgroundMode);
        sonarBitmap.eraseColor(backgroundColor);
        // With null pings this only puts the blank bitmap into the view.
        updateSonarView(null, 0.0F, 0, 0);

        // The map panel is shown only when maps is on and flasher is off; otherwise the panel is
        // hidden.
        if (AppSettings.maps && !AppSettings.flasher)
            openGoogleMap();
        else
            playbackPanel.setVisibility(View.GONE);

        findViewById(R.id.btMenu).setOnClickListener(v -> Dialogs.showMainMenu(this));
        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        // Starts the first screen-timeout countdown, as if the user had just touched the screen.
        onUserInteraction();
    }

    /** Brings back the brightness that a screen timeout took, and starts the count again. */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        // Removing the pending darken first makes each interaction restart the full timeout
        // instead of queuing a second one.
        handler.removeCallbacks(darkenScreen);
        if (screenDark)
            CommonUtils.setScreenBrightness(screenBrightness, this);
        screenDark = false;
        // A timeout of 0 posts nothing, so the screen never darkens; with 600 it goes dark 600 s
        // after the last touch.
        if (AppSettings.screenTimeout > 0)
            handler.postDelayed(darkenScreen, AppSettings.screenTimeout * 1000L);
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacks(darkenScreen);
        toneGenerator.release();
        // A null view makes onStopClick skip the dialog cancel. It still closes any recording and
        // stops the link and its worker.
        onStopClick(null);
        super.onDestroy();
    }

    /* ********************************************************************************************
     * Sonar picture
     * ********************************************************************************************
     */
    public void applyBackgroundMode(int mode)
    {
        // Mode 0 gives transparent, 1 black and any other value white; quiet echoes are painted in
        // this colour.
        backgroundColor = (mode == 0) ? Color.TRANSPARENT : (mode == 1) ? Color.BLACK : Color.WHITE;
        sonarView.setBackgroundColor(backgroundColor);
    }

    /**
     * Scrolls the picture one column and draws pings[offset..offset+length) as the new column.
     * With pings null it only redraws.
     */
    public void updateSonarView(byte[] pings, float depth, int offset, int length)
    {
        if (drawingPaused)
            return;

        if (pings != null)
        {
            int width = sonarBitmap.getWidth(), height = sonarBitmap.getHeight();
            int[] pixels = new int[(width - 1) * height];
            // Copies columns 1..width-1 into 0..width-2. This moves the picture one column left
            // and frees the last column for the new ping.
            sonarBitmap.getPixels(pixels, 0, width - 1, 1, 0, width - 1, height);
            sonarBitmap.setPixels(pixels, 0, width - 1, 0, 0, width - 1, height);

            // depthLimit is in cm, so 8000 gives full = 80 m. Auto mode shows 0..full; manual mode
            // shows depthManualDepthUp..depthManualDepth.
            float full = depthLimit / 100f;
            float top = AppSettings.depthAuto ? 0 : AppSettings.depthManualDepthUp;
            float bottom = AppSettings.depthAuto ? full : AppSettings.depthManualDepth;
            for (int y = 0; y < height; y++)
            {
                // Maps row y to a sample by the depth that row shows. With full 80, manual 10..30
                // m, height 256 and length 256, row 128 shows 20 m and reads sample 20/80*256 =
                // 64. In auto mode row y reads sample y. An index past length reads as silence.
                int i = (int) ((top + (bottom - top) * y / height) / full * length);
                int echo = (i < length) ? (0xff & pings[offset + i]) : 0;
                // Echoes that are not quiet blend from (0,64,160) at 0 to (255,214,0) at 255.
                sonarBitmap.setPixel(width - 1, y, isQuiet(echo) ? backgroundColor : CommonUtils.interpolateColor(0, 64, 160, 255, 214, 0, echo / 255f));
            }

            // Shows the bottom depth to one decimal, converted to feet when lengthUnits is not 0;
            // the label is blanked when the indicator is off.
            if (AppSettings.verticalIndicator)
                depthLabel.setText(AppSettings.lengthUnits == 0 ? String.format(Locale.US, "%.1f m", depth)
                        : String.format(Locale.US, "%.1f ft", CommonUtils.metersToFeet(depth)));
            else
                depthLabel.setText("");
        }

        sonarView.setImageBitmap(sonarBitmap);
        sonarView.invalidate();
    }

    /** An echo under the noise filter is drawn as background. */
    private static boolean isQuiet(int echo)
    {
        // noiseFilter acts as a percentage of 255. With 20 the cut is 51, so echo 50 is quiet
        // (5000 < 5100) and 51 is drawn. Zero is quiet even at filter 0.
        return echo == 0 || echo * 100 < AppSettings.noiseFilter * 255;
    }

    /**
     * A fish is a run of at least minFishWidth drawn echoes above the bottom, ended by a quiet
     * sample before it; a run that reaches the bottom is the bottom.
     *
     * @return the middle sample of each fish.
     */
    private static ArrayList<Integer> findFish(byte[] frame, int bottom)
    {
        ArrayList<Integer> fish = new ArrayList<>();
        int run = 0;
        // Only samples above the bottom index are scanned. A run still open when i reaches bottom
        // is dropped, which keeps an echo touching the bottom from counting as a fish.
        for (int i = 0; i < bottom; i++)
        {
            if (!isQuiet(0xff & frame[i]))
                run++;
            else
            {
                if (run >= AppSettings.minFishWidth)
                    fish.add(i - (run + 1) / 2);
                run = 0;
            }
        }
        return fish;
    }

    /** Badges the fish in the picture's newest column, then sounds the alarms that are on. */
    private void showFish(ArrayList<Integer> fish, float depth)
    {
        if (AppSettings.fishBadges && !drawingPaused)
        {
            int width = sonarBitmap.getWidth(), height = sonarBitmap.getHeight();
            float full = depthLimit / 100f;
            float top = AppSettings.depthAuto ? 0 : AppSettings.depthManualDepthUp;
            float bottom = AppSettings.depthAuto ? full : AppSettings.depthManualDepth;
            for (int sample : fish)
            {
                // Converts the sample to metres, then to a row through the same window as
                // updateSonarView. With full 80 in auto mode, sample 22 is 6.875 m and lands on
                // row 22.
                int row = (int) ((sample * full / FRAME_SIZE - top) / (bottom - top) * height);
                // Paints a 5x5 square over the last five columns, clipped to the bitmap's rows, so
                // an unclipped badge is 25 pixels. It overwrites older columns and later scrolls
                // left with the picture.
                for (int x = width - 5; x < width; x++)
                    for (int y = Math.max(0, row - 2); y <= Math.min(height - 1, row + 2); y++)
                        sonarBitmap.setPixel(x, y, FISH_BADGE_COLOR);
            }
            sonarView.invalidate();
        }

        // Beeps only when fish appear after a frame without any; fish, fish, none, fish gives two
        // beeps.
        if (AppSettings.fishWarning && !fish.isEmpty() && !lastFrameHadFish)
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        lastFrameHadFish = !fish.isEmpty();
        // depthWarningDepth is compared with depth, which is in metres.
        boolean tooShallow = depth < AppSettings.depthWarningDepth;
        if (AppSettings.depthWarning && tooShallow && !lastFrameTooShallow)
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 300);
        // Both states update even while an alarm is switched off, so switching it on does not beep
        // for a condition the previous frame already had.
        lastFrameTooShallow = tooShallow;
    }

    /**
     * Takes one frame from any source: records it when recording, then draws it and its fish.
     */
    private void onFrame(final byte[] frame)
    {
        // Locked together with onRecordClick and onStopClick so the stream is not swapped or
        // closed in the middle of a write. A failed write is printed and the frame is still drawn.
        synchronized (this)
        {
            if (recordStream != null)
                try
                {
                    recordStream.write(frame);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
        // bottom is the sample index that findSplitPoint returns for this frame; the fish scan
        // stops there.
        final int bottom = CommonUtils.findSplitPoint(frame, FRAME_SIZE);
        // Scales that index to metres: with depthLimit 8000, bottom 64 gives 64 * 80 / 256 = 20 m.
        final float depth = bottom * (depthLimit / 100f) / FRAME_SIZE;
        final ArrayList<Integer> fish = findFish(frame, bottom);
        // Drawing is posted to the UI thread. Callers pass a clone because their own buffer is
        // reused for the next frame.
        runOnUiThread(() ->
        {
            updateSonarView(frame, depth, 0, FRAME_SIZE);
            showFish(fish, depth);
        });
    }

    /* ********************************************************************************************
     * Recording and playback
     * ********************************************************************************************
     */
    public void startPlayback()
    {
        // Stops any link or earlier playback first, because the worker and the running flag are
        // shared.
        stopLink();
        final FileInputStream in = CommonUtils.openInternalFileInput(Dialogs.drFileName1, this);
        if (in == null)
        {
            Toast.makeText(this, R.string.str_play_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        drRecordState = 0;
        startWorker(() ->
        {
            byte[] frame = new byte[FRAME_SIZE];
            try
            {
                // Ends on a stop request, at end of file or on a short read, so a partial trailing
                // frame is never drawn.
                while (running && in.read(frame) == FRAME_SIZE)
                {
                    onFrame(frame.clone());
                    // Each speed step halves the wait: 40 ms at 0, 20 ms at 1, 10 ms at 2.
                    CommonUtils.sleepQuietly(FRAME_INTERVAL >> AppSettings.playBackSpeed);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            CommonUtils.closeStream(in);
            // After a stop request stopLink resets the state itself, so only a playback that ran
            // out marks the sonar stopped here.
            if (running)
                runOnUiThread(() -> drRecordState = 1);
        });
    }

    public void onRecordClick(View view)
    {
        Dialogs.dialog.cancel();
        // Named from the current time to the second. A recording holds raw frames back to back,
        // the same form startPlayback reads.
        String name = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date()) + ".xff";
        synchronized (this)
        {
            // Closes any recording in progress before opening the new one; append mode adds to an
            // existing file of the same name.
            CommonUtils.flushAndCloseStream(recordStream);
            recordStream = CommonUtils.openInternalFileOutputAppend(name, this);
        }
    }

    public void onPlayClick(View view)
    {
        Dialogs.dialog.cancel();
        Dialogs.showXffFiles(this);
    }

    public void onStopClick(View view)
    {
        if (view != null)
            Dialogs.dialog.cancel();
        synchronized (this)
        {
            CommonUtils.flushAndCloseStream(recordStream);
            recordStream = null;
        }
        stopLink();
    }

    /* ********************************************************************************************
     * Settings menu
     * ********************************************************************************************
     */
    public void openSettingsMenu()
    {
        String[] items = {
                CommonUtils.getStringResource(R.string.str_range_title, this) + " >",
                CommonUtils.getStringResource(R.string.str_background_title, this) + " >",
                CommonUtils.getStringResource(R.string.str_play_speed, this) + " >",
                CommonUtils.getStringResource(R.string.str_demo_files, this) + " >"
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The item's position picks the dialog: 0 range, 1 background, 2 play speed, any other
        // demo files. Cancel goes back to the main menu.
        builder.setTitle(R.string.str_settings_title).setIcon(R.drawable.settings_black_24dp).setCancelable(true).setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                dialog.cancel();
                if (item == 0) Dialogs.showRangeLengthDialog(MainActivity.this);
                else if (item == 1) Dialogs.showBackgroundModeDialog(MainActivity.this);
                else if (item == 2) Dialogs.showPlaySpeedDialog(MainActivity.this);
                else Dialogs.showDemoFilesDialog(MainActivity.this);
            }
        }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                Dialogs.showMainMenu(MainActivity.this);
            }
        });
        // Kept in the shared Dialogs.dialog, which the click handlers cancel.
        Dialogs.dialog = builder.create();
        Dialogs.applyDividers();
        Dialogs.dialog.show();
    }

    /* ********************************************************************************************
     * Device links
     * ********************************************************************************************
     */
    private void startWorker(Runnable job)
    {
        // Set before the thread starts so the job's first loop check sees it. Only one worker is
        // tracked, so any earlier one must already be stopped.
        running = true;
        worker = new Thread(job);
        worker.start();
    }

    private void linkFailed()
    {
        // Posted to the UI thread because workers call this and the toast is shown from the main
        // thread.
        runOnUiThread(() -> Toast.makeText(this, R.string.str_link_failed, Toast.LENGTH_SHORT).show());
    }

    /** Reads whole frames from a stream into the picture until the link stops. */
    private void readFrames(InputStream in)
    {
        byte[] frame = new byte[FRAME_SIZE];
        int filled = 0;
        while (running)
        {
            // Asks only for the bytes still missing, so a frame never overfills. A null after the
            // 500 wait just loops back, so a stop request is still noticed.
            byte[] part = ConnectionUtils.readBytesWithTimeout(in, 500, FRAME_SIZE - filled);
            if (part == null)
                continue;
            System.arraycopy(part, 0, frame, filled, part.length);
            filled += part.length;
            // Frames are cut by byte count alone, 256 bytes each in arrival order.
            if (filled == FRAME_SIZE)
            {
                onFrame(frame.clone());
                filled = 0;
            }
        }
    }

    /** USB: the first attached device, frames by bulk reads of its first bulk input endpoint. */
    public void startDefaultConnection()
    {
        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
        UsbEndpoint input = null;
        UsbInterface usbInterface = null;
        // Only the first device in the list is tried: the break ends the loop whether or not an
        // endpoint was found.
        for (UsbDevice device : usbManager.getDeviceList().values())
        {
            // Interfaces are searched until one has a bulk IN endpoint; within that interface the
            // last such endpoint is kept.
            for (int i = 0; i < device.getInterfaceCount() && input == null; i++)
                for (int j = 0; j < device.getInterface(i).getEndpointCount(); j++)
                {
                    UsbEndpoint endpoint = device.getInterface(i).getEndpoint(j);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    {
                        input = endpoint;
                        usbInterface = device.getInterface(i);
                    }
                }
            if (input != null)
                usbConnection = usbManager.openDevice(device);
            break;
        }
        // Fails when no device was opened or when claiming the interface, with force set to detach
        // a kernel driver, fails.
        if (usbConnection == null || !usbConnection.claimInterface(usbInterface, true))
        {
            linkFailed();
            return;
        }
        // The locals keep the worker on this connection after stopConnection nulls the fields;
        // closing the request and the connection there ends the loop.
        final UsbDeviceConnection connection = usbConnection;
        final UsbRequest request = usbRequest = new UsbRequest();
        request.initialize(connection, input);
        drUsbConnected = true;
        drRecordState = 0;
        startWorker(() ->
        {
            ByteBuffer frame = ByteBuffer.allocate(FRAME_SIZE);
            // Each pass queues one read into frame and waits for it. The loop ends on a stop, a
            // failed queue or a wait that returns anything but this request.
            while (running && request.queue(frame) && connection.requestWait() == request)
            {
                // A transfer shorter than 256 bytes is dropped, and the buffer is cleared for the
                // next one.
                if (frame.position() == FRAME_SIZE)
                    onFrame(frame.array().clone());
                frame.clear();
            }
        });
    }

    /** TCP to the Wi-Fi gateway: a Wi-Fi sonar is its own access point. */
    private void startTcpConnection(final int port)
    {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The address is the DHCP gateway of the current Wi-Fi network, read as an int.
        final int gateway = wifiManager.getDhcpInfo().gateway;
        // Stored before the worker starts so stopConnection can close it and end a connect or a
        // read in progress.
        final Socket socket = tcpSocket = new Socket();
        startWorker(() ->
        {
            try
            {
                // Connecting runs on the worker because Android does not allow network I/O on the
                // main thread.
                InetAddress address = InetAddress.getByAddress(CommonUtils.intToBytes(gateway));
                if (!ConnectionUtils.connectTcpSocket(socket, new InetSocketAddress(address, port), 3000))
                {
                    linkFailed();
                    return;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                linkFailed();
                return;
            }
            drWifiConnected = true;
            drRecordState = 0;
            InputStream in = ConnectionUtils.getTcpInputStream(socket);
            if (in != null)
                readFrames(in);
        });
    }

    /**
     * The two TCP starts differ only in port, NETWORK_PORT 5000 or FF916_PORT 6000.
     */
    public void startNetworkConnection()
    {
        stopLink();
        startTcpConnection(NETWORK_PORT);
    }

    public void startFf916Connection()
    {
        stopLink();
        startTcpConnection(FF916_PORT);
    }

    /** RFCOMM to the bonded device chosen in the Bluetooth list. */
    public void startBluetooth()
    {
        stopLink();
        BluetoothAdapter adapter = CommonUtils.getBluetoothAdapter(this);
        if (adapter == null)
        {
            Toast.makeText(this, R.string.drmsg_bluetooth_not_present, Toast.LENGTH_LONG).show();
            return;
        }
        // Looks up the bonded device with the saved address. When none matches or no socket can be
        // made, a toast reports that there are no devices.
        BluetoothDevice device = CommonUtils.findBondedDeviceByAddress(adapter, AppSettings.bluetoothDeviceAddress);
        final BluetoothSocket socket = (device == null) ? null : ConnectionUtils.openRfcommSocket(device, SERIAL_PORT_UUID);
        if (socket == null)
        {
            Toast.makeText(this, R.string.drmsg_no_devices, Toast.LENGTH_LONG).show();
            return;
        }
        // Kept in the field before connecting so stopConnection can close it. The connect itself
        // blocks, so it runs on the worker.
        bluetoothSocket = socket;
        startWorker(() ->
        {
            InputStream in;
            if (!ConnectionUtils.connectBluetoothSocket(socket) || (in = ConnectionUtils.getBluetoothInputStream(socket)) == null)
            {
                linkFailed();
                return;
            }
            drBleConnected = true;
            drRecordState = 0;
            readFrames(in);
        });
    }

    public void promptEnableBluetooth()
    {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    /** Ends the running link or playback and closes what it opened. */
    public void stopConnection()
    {
        // Clearing running first and then closing sockets and USB makes blocked reads and waits
        // return, so the join below does not wait on a worker stuck in I/O.
        running = false;
        if (tcpSocket != null)
            ConnectionUtils.closeTcpSocket(tcpSocket);
        if (bluetoothSocket != null)
            ConnectionUtils.closeBluetoothSocket(bluetoothSocket);
        if (usbRequest != null)
            usbRequest.close();
        if (usbConnection != null)
            usbConnection.close();
        if (worker != null)
            CommonUtils.joinThread(worker);
        tcpSocket = null;
        usbRequest = null;
        bluetoothSocket = null;
        usbConnection = null;
        worker = null;
    }

    /**
     * stopConnection only tears down; this also clears the connected flags and sets drRecordState
     * to stopped.
     */
    private void stopLink()
    {
        stopConnection();
        resetConnection();
    }

    public void resetConnection()
    {
        drUsbConnected = false;
        drWifiConnected = false;
        drBleConnected = false;
        drRecordState = 1;
    }

    /* ********************************************************************************************
     * Serials and activation
     * ********************************************************************************************
     */
    public String getBluetoothSerialNumber()
    {
        return AppSettings.bluetoothDeviceAddress;
    }

    public String getFf916SerialNumber()
    {
        return CommonUtils.getWifiBssid(this);
    }

    /**
     * The access code, xored with the packed serial, is the expiry time in seconds.
     *
     * @return the expiry time while it is later than now, else 0.
     */
    private int decodeExpiry(String serial)
    {
        // The serial is packed to an int and split into bytes; a null serial is treated as empty.
        byte[] serialKey = CommonUtils.intToBytes(CommonUtils.packStringBytes(serial == null ? "" : serial));
        // An access code that does not parse counts as 0.
        byte[] code = CommonUtils.intToBytes(CommonUtils.parseIntOrZero(AppSettings.accessCode));
        int expiry = CommonUtils.bytesToInt(CommonUtils.xorBytesWithKey(serialKey, code));
        // An expiry at or before the current second counts as expired and returns 0, so callers
        // test for > 0.
        return (expiry > System.currentTimeMillis() / 1000) ? expiry : 0;
    }

    public int validateActivation()
    {
        // deviceConnectivity 4 checks against the Wi-Fi BSSID; any other value checks against the
        // saved Bluetooth address.
        return decodeExpiry(AppSettings.deviceConnectivity == 4 ? getFf916SerialNumber() : getBluetoothSerialNumber());
    }

    public boolean isActivationValid()
    {
        return decodeExpiry(AppSettings.serialNumber) > 0;
    }

    /* ********************************************************************************************
     * Map and tracks
     * ********************************************************************************************
     */
    public void openGoogleMap()
    {
        // Created once and then reused. A new view gets back the centre and marker that
        // closeGoogleMap saved.
        if (googleMap == null)
        {
            googleMap = new TrackMapView(this, polygonCache);
            googleMap.setViewByRange(AppSettings.sonarRange);
            googleMap.setCenter(mapCenter);
            googleMap.setMarker(mapMarker);
            ((ViewGroup) playbackPanel).addView(googleMap);
        }
        playbackPanel.setVisibility(View.VISIBLE);
    }

    public void closeGoogleMap()
    {
        if (googleMap != null)
        {
            // Saves the view's position so the next open starts there, then drops the view.
            mapCenter = googleMap.center;
            mapMarker = googleMap.marker;
            ((ViewGroup) playbackPanel).removeView(googleMap);
        }
        googleMap = null;
    }

    public void centerMapIfOffscreen(LatLng point)
    {
        if (googleMap != null && !googleMap.isOnScreen(point))
            googleMap.setCenter(point);
    }

    public void updatePositionMarker(LatLng point)
    {
        if (googleMap != null)
            googleMap.setMarker(point);
    }

    /**
     * Loads a csv track as depth hexagons, coloured from shallow to deep.
     *
     * @return false when the file holds no point.
     */
    public boolean loadTrack(String name)
    {
        ArrayList points = CoordinateReader.readCoordinates(name, this);
        if (points.size() == 0)
            return false;

        // deepest starts at 0, so negative depths never raise it.
        float deepest = 0;
        for (Object point : points)
            deepest = Math.max(deepest, ((CoordinateReader.CoordinatePoint) point).depth);

        ArrayList<TrackMapView.DepthHexagon> hexagons = new ArrayList<>();
        for (Object item : points)
        {
            CoordinateReader.CoordinatePoint point = (CoordinateReader.CoordinatePoint) item;
            TrackMapView.DepthHexagon hexagon = new TrackMapView.DepthHexagon();
            // The size argument shrinks as depthMapsDetail grows: 0.001 at 1, 0.0005 at 2.
            hexagon.vertices = CommonUtils.createHexagon(new LatLng(point.latitude, point.longitude), 0.001 / AppSettings.depthMapsDetail);
            // Shades from light blue at 0 to dark blue at the deepest point; with deepest 20 m, a
            // 5 m point gets 0.25. Negative depths clamp to the light end, and when deepest is 0
            // every hexagon is light.
            hexagon.color = CommonUtils.interpolateColor(144, 202, 249, 13, 71, 161, deepest > 0 ? Math.max(0, point.depth) / deepest : 0);
            hexagons.add(hexagon);
        }
        // Loading the same name again replaces the earlier hexagons.
        polygonCache.put(name, hexagons);

        CoordinateReader.CoordinatePoint first = (CoordinateReader.CoordinatePoint) points.get(0);
        if (googleMap != null)
            googleMap.setCenter(new LatLng(first.latitude, first.longitude));
        return true;
    }

    public void removeTrack(String name)
    {
        polygonCache.remove(name);
        if (googleMap != null)
            googleMap.invalidate();
    }

    public void onClearMapsClick(View view)
    {
        polygonCache.clear();
        if (googleMap != null)
            googleMap.invalidate();
    }
}
