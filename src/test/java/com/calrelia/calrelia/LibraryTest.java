/*
 * Calls the app's utility classes without an activity: INI and CSV parsing, unit and byte
 * conversions, frame and map geometry, internal files and assets, Bluetooth lookups and GATT
 * notification setup, screen, Wi-Fi and GPS state, TCP, Bluetooth and HTTP transfers, settings
 * storage, and a Binder stub and proxy pair. Network tests use real loopback sockets and an
 * in-process HTTP server on free ports. Bluetooth, Wi-Fi and location state come from Robolectric
 * shadows. Empty, missing, refused and failing inputs are covered, and most are expected to yield
 * null, false, zero or an empty result rather than an exception.
 */
package com.calrelia.calrelia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.UUID;

import app.common.AppSettings;
import app.common.CommonUtils;
import app.common.ConnectionUtils;
import app.ipc.BinderStub;
import app.ipc.RemoteProxy;

/** The library calls, directly. */
public class LibraryTest extends AppTestBase
{
    /**
     * Files written through this context land in the app's internal storage, where the readers
     * look them up by name.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private void write(String name, String text) throws IOException
    {
        // Mode 0 is private mode, which replaces any earlier file of that name.
        try (FileOutputStream out = context.openFileOutput(name, 0))
        {
            out.write(text.getBytes());
        }
    }

    @Test
    public void iniSections()
    {
        // Lines before the first header are dropped, a repeated key keeps its last value, blank
        // lines are skipped, both line endings work, and only the first '=' splits a line.
        ArrayList<IniParser.Section> sections = IniParser.parseSections("lost=1\r\n[a.xff]\r\nlt=1\r\nlt=2\r\n\r\n[b]\nx=a=b\n");
        assertEquals(2, sections.size());
        assertEquals("a.xff", sections.get(0).name);
        assertEquals("2", sections.get(0).entries.get("lt"));
        assertFalse(sections.get(0).entries.containsKey("lost"));
        assertEquals("a=b", sections.get(1).entries.get("x"));
        assertTrue(IniParser.parseSections("no=section").isEmpty());
        // Brackets inside a value don't start a section.
        sections = IniParser.parseSections("[c]\ny=1]2[3");
        assertEquals("1]2[3", sections.get(0).entries.get("y"));
    }

    private static float[] point(ArrayList points, int i)
    {
        CoordinateReader.CoordinatePoint p = (CoordinateReader.CoordinatePoint) points.get(i);
        return new float[]{p.latitude, p.longitude, p.depth};
    }

    @Test
    public void coordinates() throws IOException
    {
        // The blank line is skipped, so two points come back in file order.
        write("plain.csv", "1.5,2.5,3\n\n4,5,6\n");
        assertEquals(2, CoordinateReader.readCoordinates("plain.csv", context).size());
        assertArrayEquals(new float[]{4, 5, 6}, point(CoordinateReader.readCoordinates("plain.csv", context), 1), 0);

        // With a header row the columns are taken by name, so 7,1,2 becomes latitude 1, longitude
        // 2, depth 7. Only two of the four data rows become points.
        write("ordered.csv", "Depth,Latitude,Longitude\n7,1,2\n8,3\nx,1,2\n9,1,2,extra\n");
        ArrayList points = CoordinateReader.readCoordinates("ordered.csv", context);
        assertEquals(2, points.size());
        assertArrayEquals(new float[]{1, 2, 7}, point(points, 0), 0);
        // A missing file gives an empty list, not an exception.
        assertTrue(CoordinateReader.readCoordinates("missing.csv", context).isEmpty());
    }

    @Test
    public void conversionsAndBytes()
    {
        assertEquals(212, CommonUtils.celsiusToFahrenheit(100), 1e-9);
        assertEquals(100, CommonUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(3.048, CommonUtils.feetToMeters(10), 1e-3);
        assertEquals(32.808, CommonUtils.metersToFeet(10), 1e-9);
        // Integers are packed low byte first: 0x12345678 starts with 0x78, and 0x0102 becomes {2,
        // 1}.
        assertEquals(0x12345678, CommonUtils.bytesToInt(CommonUtils.intToBytes(0x12345678)));
        assertEquals(0x78, CommonUtils.intToBytes(0x12345678)[0]);
        assertEquals(-5L, CommonUtils.bytesToLong(CommonUtils.longToBytes(-5L)));
        assertEquals(1.25f, CommonUtils.bytesToFloat(CommonUtils.floatToBytes(1.25f)), 0);
        assertArrayEquals(new byte[]{2, 1}, CommonUtils.shortToBytes((short) 0x0102));
        // 'A' is 0x41 and 'B' is 0x42, so 'AB' packs with B in the high byte; adding 'C' (0x43)
        // raises it to 0x4284, and the empty string gives 0.
        assertEquals(0x4241, CommonUtils.packStringBytes("AB"));
        assertEquals(0x4284, CommonUtils.packStringBytes("ABC"));
        assertEquals(0, CommonUtils.packStringBytes(""));
        // The result is as long as the key and the data repeats: 1^2=3, 2^3=1, then 1^2=3 again.
        assertArrayEquals(new byte[]{3, 1, 3}, CommonUtils.xorBytesWithKey(new byte[]{1, 2}, new byte[]{2, 3, 2}));
        // Only the first two bytes of each array are used, so 9 and 7 play no part.
        assertArrayEquals(new byte[]{3, 1}, CommonUtils.xorBytesWithOffset(new byte[]{1, 2, 9}, 2, new byte[]{2, 3, 7}, 2));
        assertEquals(42, CommonUtils.parseIntOrZero("42"));
        // Any text that isn't a whole number gives 0.
        assertEquals(0, CommonUtils.parseIntOrZero("4x"));
        // 5 is binary 101, so bit 2 is set and bit 1 is not.
        assertTrue(CommonUtils.isBitSet((byte) 5, 2));
        assertFalse(CommonUtils.isBitSet((byte) 5, 1));
        // Bytes count as unsigned and the end index is exclusive: indexes 1 and 2 give 255 + 1.
        assertEquals(255 + 1, CommonUtils.sumBytesInRange(new byte[]{9, (byte) 255, 1, 9}, 1, 3));
        // The timestamp is in seconds, so 86400 is exactly one day past the epoch, and the largest
        // int still formats. UTC is set so the date doesn't shift with the machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("1970-01-02 00:00", CommonUtils.formatTimestamp(86400, "yyyy-MM-dd HH:mm"));
        assertEquals("2038-01-19", CommonUtils.formatTimestamp(Integer.MAX_VALUE, "yyyy-MM-dd"));
    }

    @Test
    public void splitPointFindsTheHeaviestWindow()
    {
        byte[] frame = new byte[256];
        Arrays.fill(frame, 100, 108, (byte) 0xff);
        // Eight full bytes at 100..107 form the heaviest window, and its start is returned; an
        // all-zero frame and a one-byte frame both give 0.
        assertEquals(100, CommonUtils.findSplitPoint(frame, 256));
        assertEquals(0, CommonUtils.findSplitPoint(new byte[256], 256));
        assertEquals(0, CommonUtils.findSplitPoint(new byte[]{(byte) 0xff}, 1));
        // weight is the count of set bits, not the value
        assertEquals(1, CommonUtils.findSplitPoint(new byte[]{(byte) 0x80, 0x03}, 2));
    }

    @Test
    public void geometryAndColours()
    {
        ArrayList hexagon = CommonUtils.createHexagon(new LatLng(10, 20), 0.01);
        assertEquals(6, hexagon.size());
        // Vertices start due east of the centre at the given radius; the second lies 0.005 east
        // and 0.005 south.
        assertEquals(new LatLng(10, 20.01), hexagon.get(0));
        assertEquals(new LatLng(9.995, 20.005), hexagon.get(1));
        // The distance is squared: 25 rather than 5.
        assertEquals(25, CommonUtils.squaredDistance(new LatLng(0, 0), new LatLng(3, 4)), 1e-9);

        ArrayList points = new ArrayList<>(Arrays.asList(new LatLng(0, 0), new LatLng(0, 2), new LatLng(2, 2),
                new LatLng(2, 0), new LatLng(1, 1), new LatLng(0, 1)));
        ArrayList hull = CommonUtils.convexHull(points);
        // The interior point (1, 1) and the point (0, 1) on an edge both leave the hull, leaving
        // the four corners.
        assertEquals(4, hull.size());
        assertFalse(hull.contains(new LatLng(1, 1)));
        assertFalse(hull.contains(new LatLng(0, 1)));
        ArrayList three = new ArrayList<>(points.subList(0, 3));
        // Three points come back as the same list object, unchanged.
        assertSame(three, CommonUtils.convexHull(three));

        // Halfway from 0 to 255 gives 127, so the fraction is cut rather than rounded; a factor of
        // 0 gives the start colour.
        assertEquals(Color.rgb(127, 0, 255), CommonUtils.interpolateColor(0, 0, 255, 255, 0, 255, 0.5f));
        assertEquals(Color.rgb(10, 20, 30), CommonUtils.interpolateColor(10, 20, 30, 200, 200, 200, 0));
    }

    @Test
    public void filesAndAssets() throws IOException
    {
        // The demo asset copies at its full 6144 bytes. A missing asset gives false, and a missing
        // internal file opens as null.
        assertTrue(CommonUtils.copyAssetToInternal("CalreLia Demo.xff", context));
        assertEquals(24 * 256, CommonUtils.getInternalFile("CalreLia Demo.xff", context).length());
        assertFalse(CommonUtils.copyAssetToInternal("none.xff", context));
        assertNull(CommonUtils.openInternalFileInput("none.xff", context));

        FileOutputStream out = CommonUtils.openInternalFileOutputAppend("a.xff", context);
        out.write(1);
        CommonUtils.flushAndCloseStream(out);
        out = CommonUtils.openInternalFileOutputAppend("a.xff", context);
        out.write(2);
        CommonUtils.flushAndCloseStream(out);
        // The append opener keeps earlier bytes across opens, while the plain opener truncates the
        // file to zero length.
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(CommonUtils.getInternalFile("a.xff", context).toPath()));
        CommonUtils.flushAndCloseStream(CommonUtils.openInternalFileOutput("a.xff", context));
        assertEquals(0, CommonUtils.getInternalFile("a.xff", context).length());
        CommonUtils.deleteInternalFile("a.xff", context);
        assertFalse(CommonUtils.getInternalFile("a.xff", context).exists());
        assertEquals("Download", CommonUtils.getStringResource(R.string.download, context));
    }

    @Test
    public void bluetoothLookUpsAndNotifications()
    {
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH, false);
        // Without the Bluetooth feature no adapter is returned.
        assertNull(CommonUtils.getBluetoothAdapter(context));
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = CommonUtils.getBluetoothAdapter(context);
        // Only bonded devices are found, so the address misses until the bonded set is filled.
        assertNull(CommonUtils.findBondedDeviceByAddress(adapter, "00:11:22:33:44:55"));
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("Sonar");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        assertSame(device, CommonUtils.findBondedDeviceByAddress(adapter, "00:11:22:33:44:55"));
        assertSame(device, CommonUtils.findBondedDeviceByName(adapter, "Sonar"));
        assertNull(CommonUtils.findBondedDeviceByName(adapter, "Other"));

        UUID serviceId = UUID.randomUUID(), characteristicId = UUID.randomUUID();
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        // The call fails on a null GATT, before discovery, and for an unknown characteristic.
        assertFalse(CommonUtils.setCharacteristicNotification(null, serviceId, characteristicId, true));
        assertFalse(CommonUtils.setCharacteristicNotification(gatt, serviceId, characteristicId, true));
        BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicId, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor other = new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
        characteristic.addDescriptor(other);
        characteristic.addDescriptor(descriptor);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        gatt.discoverServices();
        assertFalse(CommonUtils.setCharacteristicNotification(gatt, serviceId, UUID.randomUUID(), true));
        // The shadow must allow notification on this characteristic and have a callback set before
        // the call that must succeed.
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(gatt).setGattCallback(new android.bluetooth.BluetoothGattCallback() {});
        assertTrue(CommonUtils.setCharacteristicNotification(gatt, serviceId, characteristicId, true));
        // Only the second descriptor receives the enable value; the first keeps none.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
        assertNull(other.getValue());
    }

    @Test
    public void brightnessWifiAndGps()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonUtils.setScreenBrightness(0.25f, activity);
        // The brightness read back equals exactly what was set.
        assertEquals(0.25f, CommonUtils.getScreenBrightness(activity), 0);

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        assertFalse(CommonUtils.isWifiEnabled(context));
        wifi.setWifiEnabled(true);
        assertTrue(CommonUtils.isWifiEnabled(context));
        // Only the GPS provider is turned off, and that alone makes the check false.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(CommonUtils.isGpsEnabled(context));
    }

    @Test
    public void tcpAndReadsWithTimeout() throws Exception
    {
        // Port 0 takes a free port, and a backlog of 1 is enough for the one connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            Socket socket = new Socket();
            assertTrue(ConnectionUtils.connectTcpSocket(socket, new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()), 1000));
            Socket peer = server.accept();
            // The peer writes before the request is sent, so the reply is already waiting; only
            // three bytes come back even though the last argument is 8.
            peer.getOutputStream().write(new byte[]{7, 8, 9});
            byte[] reply = ConnectionUtils.writeAndReadBytes(ConnectionUtils.getTcpInputStream(socket), ConnectionUtils.getTcpOutputStream(socket), new byte[]{1}, 300, 8);
            assertArrayEquals(new byte[]{7, 8, 9}, reply);
            // The single request byte reached the peer.
            assertEquals(1, peer.getInputStream().read());
            // Nothing more arrives within 50 ms, which gives null.
            assertNull(ConnectionUtils.readBytesWithTimeout(socket.getInputStream(), 50, 4));
            java.io.OutputStream out = socket.getOutputStream();
            ConnectionUtils.closeTcpSocket(socket);
            // A write to the stream of a closed socket returns false.
            assertFalse(ConnectionUtils.writeBytes(out, new byte[1]));
            peer.close();
        }
        // A timeout of 0 gives null even with four bytes ready.
        assertNull(ConnectionUtils.readBytesWithTimeout(new ByteArrayInputStream(new byte[4]), 0, 4));
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // Closing the server frees the port, so connecting to it is refused and returns false.
            closed.close();
            assertFalse(ConnectionUtils.connectTcpSocket(new Socket(), new InetSocketAddress(InetAddress.getLoopbackAddress(), closed.getLocalPort()), 1000));
        }
    }

    @Test
    public void bluetoothSockets() throws Exception
    {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = ConnectionUtils.openRfcommSocket(device, MainActivity.SERIAL_PORT_UUID);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        assertTrue(ConnectionUtils.connectBluetoothSocket(socket));
        InputStream in = ConnectionUtils.getBluetoothInputStream(socket);
        // Bytes fed into the shadow socket's input appear on the stream the utility returned.
        shadow.getInputStreamFeeder().write(new byte[]{5, 6});
        assertArrayEquals(new byte[]{5, 6}, ConnectionUtils.readBytesWithTimeout(in, 200, 2));
        ConnectionUtils.closeBluetoothSocket(socket);

        BluetoothSocket refused = ConnectionUtils.openRfcommSocket(device, MainActivity.SERIAL_PORT_UUID);
        ((ShadowBluetoothSocket) Shadow.extract(refused)).setConnectException(new IOException("refused"));
        assertFalse(ConnectionUtils.connectBluetoothSocket(refused));
    }

    @Test
    public void httpGetAndDownloadFailures() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers with the same five-byte body: status 200 for /ok and 404 otherwise.
        server.createContext("/", exchange ->
        {
            byte[] body = "a\nb\r\n".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try
        {
            // The text comes back with every line ended by CRLF, so the bare LF becomes CRLF. A
            // 404 or a bad URL gives an empty string.
            assertEquals("a\r\nb\r\n", ConnectionUtils.httpGetText(base + "/ok"));
            assertEquals("", ConnectionUtils.httpGetText(base + "/missing"));
            assertEquals("", ConnectionUtils.httpGetText("not a url"));
            assertTrue(ConnectionUtils.downloadFile(base + "/ok", "got.txt", context));
            // The download keeps the raw five bytes, with line endings unchanged.
            assertEquals(5, CommonUtils.getInternalFile("got.txt", context).length());
            assertFalse(ConnectionUtils.downloadFile(base + "/missing", "lost.txt", context));
            // Upload fails when the local file is missing or when the server answers 404.
            assertFalse(ConnectionUtils.uploadFile(base + "/ok", "none.txt", context));
            assertFalse(ConnectionUtils.uploadFile(base + "/missing", "got.txt", context));
        }
        finally
        {
            // Stopping with no delay frees the port even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void settingsSaveAndLoad()
    {
        // Saving and then reloading brings back the saved values over the changed in-memory ones.
        AppSettings.sonarRange = 4;
        AppSettings.language = "fr";
        AppSettings.saveSettings(context);
        AppSettings.sonarRange = 1;
        AppSettings.language = "";
        AppSettings.loadSettings(context);
        assertEquals(4, AppSettings.sonarRange);
        assertEquals("fr", AppSettings.language);

        // With the stored preferences cleared, loading leaves the in-memory value as it was rather
        // than resetting it.
        context.getSharedPreferences("calrelia", Context.MODE_PRIVATE).edit().clear().commit();
        AppSettings.noiseFilter = 17;
        AppSettings.loadSettings(context);
        assertEquals(17, AppSettings.noiseFilter);
    }

    private static final String DESCRIPTOR = "test.Echo";

    /** Doubles the number of a two-way call and keeps the code of a one-way call. */
    private static class EchoStub extends BinderStub
    {
        /**
         * Code of the last call that reached dispatchTransact, whether two-way or one-way.
         */
        int lastCode;

        EchoStub()
        {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags)
        {
            lastCode = code;
            // The reply is written only when a parcel is given, so calls without one still return
            // true.
            if (reply != null)
            {
                reply.writeNoException();
                reply.writeInt(2 * data.readInt());
            }
            return true;
        }
    }

    private static class EchoProxy extends RemoteProxy
    {
        EchoProxy(IBinder remote, String descriptor)
        {
            super(remote, descriptor);
        }

        void twoWay(int code, int value) throws RemoteException
        {
            // The proxy's descriptor travels with the request, and the stub rejects a mismatch
            // before dispatch, as binderStubAndProxy shows.
            Parcel request = obtainRequest();
            request.writeInt(value);
            transactChecked(code, request);
        }

        void oneWay(int code) throws RemoteException
        {
            transactOneway(code, obtainRequest());
        }
    }

    @Test
    public void binderStubAndProxy() throws Exception
    {
        EchoStub stub = new EchoStub();
        // A matching descriptor returns the stub itself.
        assertSame(stub, stub.queryLocalInterface(DESCRIPTOR));
        EchoProxy proxy = new EchoProxy(stub, DESCRIPTOR);
        proxy.twoWay(3, 21);
        assertEquals(3, stub.lastCode);
        proxy.oneWay(7);
        assertEquals(7, stub.lastCode);

        // Resetting the code lets the catch prove the rejected call never reached
        // dispatchTransact.
        stub.lastCode = 0;
        try
        {
            new EchoProxy(stub, "other.Echo").twoWay(5, 1);
            throw new AssertionError("a wrong token was accepted");
        }
        catch (SecurityException expected)
        {
            assertEquals(0, stub.lastCode);
        }
    }
}
