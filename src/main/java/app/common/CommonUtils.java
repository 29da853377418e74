/*
 * Static helpers for an Android app that cover locale and screen brightness, private
 * internal-storage files, Bluetooth lookup and GATT notification setup, little-endian byte
 * conversion, byte XOR, map geometry on LatLng points, color blending and unit conversion. The
 * class is abstract, holds no state and has only static methods, so calls need no set order except
 * where one helper feeds another. The open helpers return null on FileNotFoundException, and the
 * close helpers accept null, so the two can be chained without checks; copyAssetToInternal is
 * built on that pair. shareFile resolves its file through getInternalFile and its chooser title
 * through getStringResource, and convexHull breaks collinear ties with squaredDistance.
 */
package app.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;
import com.calrelia.calrelia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public abstract class CommonUtils
{
    /**
     * Changes both the process default locale and this context's resource configuration, so later
     * getLanguageCode and getStringResource calls through these resources follow the new locale.
     */
    public static void setLocale(Locale locale, Context context)
    {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Null-safe, and an IOException from close is only printed, so the null that
     * tryOpenInternalFileInput returns on a missing file can be passed straight in.
     */
    public static void closeStream(FileInputStream stream)
    {
        if(stream == null)
            return;

        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Flush comes before close in the same try, so an IOException from flush skips the close; a
     * null stream is ignored.
     */
    public static void flushAndCloseStream(FileOutputStream stream)
    {
        if(stream == null)
            return;

        try
        {
            stream.flush();
            stream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fewer than two vertices draws nothing. For a triangle A, B, C the path is moveTo A, lineTo
     * A, B, C, then lineTo A to close it; the first lineTo A is a zero-length segment.
     */
    public static void drawPolygon(Canvas canvas, Point[] vertices, Paint paint)
    {
        if(vertices.length < 2)
        {
            return;
        }
        Path path = new Path();
        path.moveTo(vertices[0].x, vertices[0].y);

        for(Point point : vertices)
        {
            path.lineTo(point.x, point.y);
        }
        path.lineTo(vertices[0].x, vertices[0].y);
        canvas.drawPath(path, paint);
    }

    /**
     * Returns null when the device reports no Bluetooth feature, so callers must null-check before
     * using the adapter.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        if(!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
        {
            return null;
        }
        else
        {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * Returns 0f when the window has no attributes; otherwise the window's own override, which is
     * negative while the window follows the system brightness.
     */
    public static float getScreenBrightness(Activity activity)
    {
        WindowManager.LayoutParams layout = activity.getWindow().getAttributes();

        if(layout == null)
            return 0f;

        return layout.screenBrightness;
    }

    /**
     * ISO language code of the current default locale, for example "en", so it reflects the last
     * setLocale call.
     */
    public static String getLanguageCode()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Offsets are in degrees, and the vertices run east, southeast, southwest, west, northwest,
     * northeast. For center (0, 0) and extent 2 they are (0, 2), (-1, 1), (-1, -1), (0, -2), (1,
     * -1), (1, 1) as (lat, lon).
     */
    public static ArrayList createHexagon(LatLng coordinates, double extent)
    {
        ArrayList hexagonVertices = new ArrayList<LatLng>();

        hexagonVertices.add(new LatLng(coordinates.latitude, coordinates.longitude + extent));                             // vertex 1
        hexagonVertices.add(new LatLng(coordinates.latitude - (0.5 * extent), coordinates.longitude + (0.5 * extent)));    // vertex 2
        hexagonVertices.add(new LatLng(coordinates.latitude - (0.5 * extent), coordinates.longitude - (0.5 * extent)));    // vertex 3
        hexagonVertices.add(new LatLng(coordinates.latitude, coordinates.longitude - extent));                             // vertex 4
        hexagonVertices.add(new LatLng(coordinates.latitude + (0.5 * extent), coordinates.longitude - (0.5 * extent)));    // vertex 5
        hexagonVertices.add(new LatLng(coordinates.latitude + (0.5 * extent), coordinates.longitude + (0.5 * extent)));    // vertex 6

        return hexagonVertices;
    }

    /**
     * Each channel is computed as min + ratio * (max - min) on a 0..1 scale, then scaled by 255
     * and truncated. With minR 0, maxR 255 and ratio 0.5 this gives 127.5, which becomes 127. The
     * ratio is not clamped, so ratio 0 gives the min color and 1 the max color.
     */
    public static int interpolateColor(int minR, int minG, int minB, int maxR, int maxG, int maxB, float ratio)
    {
        float rf_min, gf_min, bf_min;
        double rf_max, gf_max, bf_max;

        rf_min = (float)(minR / 255.0);
        gf_min = (float)(minG / 255.0);
        bf_min = (float)(minB / 255.0);

        rf_max = maxR / 255.0;
        gf_max = maxG / 255.0;
        bf_max = maxB / 255.0;

        int tgtr, tgtg, tgtb;
        tgtr = (int)((rf_min + ratio * ((float)(rf_max - rf_min))) * 255.0);
        tgtg = (int)((gf_min + ratio * ((float)(gf_max - gf_min))) * 255.0);
        tgtb = (int)((bf_min + ratio * ((float)(bf_max - bf_min))) * 255.0);

        return Color.rgb(tgtr, tgtg, tgtb);
    }

    /**
     * Bytes come from the platform default charset and are added at shifts 0 and 8 in turn, so
     * even-index bytes land in the low byte and odd-index bytes in the next one. "AB" gives 0x41 +
     * 0x4200 = 0x4241. A third byte adds into the low byte again, so "ABC" gives 0x4284.
     */
    public static int packStringBytes(String stringToPack)
    {
        if(stringToPack.equals(""))
        {
            return 0;
        }
        int packedInt = 0;

        byte[] stringBytes = stringToPack.getBytes();
        int shiftBy = 0;
        for(byte b : stringBytes)
        {
            int byteToInt = 0xff & b;
            int shifted = byteToInt << shiftBy;
            packedInt += shifted;
            if(shiftBy == 0)
            {
                shiftBy = 8;
            }
            else
            {
                shiftBy = 0;
            }
        }

        return packedInt;
    }

    /**
     * Builds the path inside the app's private files directory; it does not create or check the
     * file.
     */
    public static File getInternalFile(String fileName, Context context)
    {
        return new File(context.getFilesDir(), fileName);
    }

    // Repeatedly halves the range, moving into the half whose weighted byte sum is larger.
    public static int findSplitPoint(byte[] sonarPings, int len)
    {
        int start = 0;
        int middle = 0;
        // Each round compares the window [start, middle) with the window step bytes higher. The
        // heavier half becomes the new start, and a tie keeps the lower half. For len 8 the rounds
        // compare 0-3 vs 4-7, then 2-byte windows, then single bytes, which leaves one index from
        // 0 to 7. len below 2 returns 0. Each byte indexes byteWeights as an unsigned value from 0
        // to 255.
        int step = len / 2;

        middle = step;
        while(step > 0)
        {
            int topSum = 0;
            int bottomSum = 0;

            for(int i = start; i < middle; i++)
            {
                bottomSum += LookupTables.byteWeights[(0xff & sonarPings[i])];
                topSum += LookupTables.byteWeights[(0xff & sonarPings[i + step])];
            }

            step /= 2;
            if(topSum > bottomSum)
            {
                start = middle;
            }

            middle = start + step;
        }

        return start;
    }

    /**
     * Reads the BSSID of the current Wi-Fi connection through the application context's
     * WifiManager.
     */
    public static String getWifiBssid(Context context)
    {
        Context appContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getBSSID();
    }

    public static void deleteInternalFile(String fileName, Context context)
    {
        // The boolean result is ignored, so a missing file is not reported.
        context.deleteFile(fileName);
    }

    public static FileInputStream openInternalFileInput(String fileName, Context context)
    {
        // Returns null when the file does not exist.
        return tryOpenInternalFileInput(fileName, context);
    }

    public static FileOutputStream openInternalFileOutput(String fileName, Context context)
    {
        // MODE_PRIVATE alone replaces any existing contents, while the append variant below adds
        // MODE_APPEND to keep them.
        return openFileOutputMode(fileName, Context.MODE_PRIVATE, context);
    }

    public static FileOutputStream openInternalFileOutputAppend(String fileName, Context context)
    {
        return openFileOutputMode(fileName, Context.MODE_PRIVATE | Context.MODE_APPEND, context);
    }

    /**
     * FileNotFoundException is printed and turned into null, which callers must check before
     * reading.
     */
    public static FileInputStream tryOpenInternalFileInput(String fileName, Context context)
    {
        FileInputStream fis = null;

        try
        {
            fis = context.openFileInput(fileName);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }

        return fis;
    }

    /**
     * The mode flags go unchanged to Context.openFileOutput, and null means the file could not be
     * opened.
     */
    public static FileOutputStream openFileOutputMode(String fileName, int mode, Context context)
    {
        FileOutputStream fos = null;

        try
        {
            fos = context.openFileOutput(fileName, mode);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }

        return fos;
    }

    public static String getStringResource(int resourceId, Context context)
    {
        // Resolves against the context's current configuration, so a string read after setLocale
        // comes in the new language.
        return context.getResources().getString(resourceId);
    }

    /**
     * Changing the LayoutParams alone does not affect the window; setAttributes applies it. This
     * affects only this window, not the system setting.
     */
    public static void setScreenBrightness(float screenBrightness, Activity activity)
    {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        if(layoutParams == null)
        {
            return;
        }
        layoutParams.screenBrightness = screenBrightness ;
        activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * The result length follows keyLen, not dataLen. With keyLen 4 and dataLen 2, bytes 0 to 3 are
     * XORed with data bytes 0, 1, 0, 1.
     */
    public static byte[] xorBytesWithOffset(byte[] data, int dataLen, byte[] key, int keyLen)
    {
        byte[] decryptedData = new byte[keyLen];
        for(int i = 0; i < keyLen; i++)
        {
            // The output has keyLen bytes, and data repeats every dataLen bytes. So dataLen must
            // be from 1 to data.length and keyLen at most key.length. A dataLen of 0 throws
            // ArithmeticException.
            decryptedData[i] = (byte)(key[i] ^ data[i % dataLen]);
        }
        return decryptedData;
    }

    public static byte[] xorBytesWithKey(byte[] data, byte[] key)
    {
        // Same as xorBytesWithOffset using whole arrays: an empty key returns an empty array, and
        // empty data with a non-empty key throws ArithmeticException from i % 0.
        byte[] decryptedData = new byte[key.length];
        for(int i = 0; i < key.length; i++)
        {
            decryptedData[i] = (byte)(key[i] ^ data[i % data.length]);
        }
        return decryptedData;
    }

    public static float bytesToFloat(byte[] bytes)
    {
        // Reads the first 4 bytes as little-endian and ignores any more. Fewer than 4 throws
        // BufferUnderflowException. This is the inverse of floatToBytes.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static int bytesToInt(byte[] bytes)
    {
        // Little-endian, so {1, 0, 0, 0} gives 1; this is the inverse of intToBytes.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static long bytesToLong(byte[] bytes)
    {
        // Needs at least 8 bytes and is the inverse of longToBytes.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    public static double celsiusToFahrenheit(double celsius)
    {
        // 100 °C gives 100 * 1.8 + 32 = 212 °F.
        return (celsius * 1.8) + 32;
    }

    /**
     * Copies an asset to an internal file of the same name, replacing any earlier copy. Returns
     * false if the asset is missing, the output cannot be opened, or the copy fails; a failed copy
     * can leave a partial file.
     */
    public static boolean copyAssetToInternal(String assetFileName, Context context)
    {
        AssetManager assetManager = context.getAssets();

        boolean success = false;
        InputStream in;

        try
        {
            in = assetManager.open(assetFileName);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }

        FileOutputStream out = null;
        try
        {
            out = openInternalFileOutput(assetFileName, context);
            if(out == null)
            {
                in.close();
                return false;
            }

            byte[] buffer = new byte[1024];
            int read;
            // Only the count actually read is written, so a final partial chunk of the 1024-byte
            // buffer adds no stale bytes.
            while((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            // This is set only after the whole asset was written. Any failure during read or write
            // leaves it false, and both streams are still closed below.
            success = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Reached after both success and a caught failure, so the output is closed either way; the
        // early return above happens before the output exists.
        flushAndCloseStream(out);

        try
        {
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return success;
    }

    public static double squaredDistance(LatLng point1, LatLng point2)
    {
        // Works in raw degrees, not meters, so the value only serves for comparing distances from
        // the same point. For (0, 0) and (3, 4) it gives 25.
        double d1 = point1.longitude - point2.longitude;
        double d2 = point1.latitude - point2.latitude;

        return (d1 * d1) + (d2 * d2);
    }

    public static double fahrenheitToCelsius(double fahrenheit)
    {
        // 212 °F gives (212 - 32) / 1.8 = 100 °C.
        return (fahrenheit - 32) / 1.8;
    }

    public static byte[] floatToBytes(float data)
    {
        // IEEE 754 bits in little-endian order, so 1.0f gives 00 00 80 3F.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(data).array();
    }

    public static double feetToMeters(double feet)
    {
        // Uses 3.2808 feet per meter, so 10 ft gives about 3.048 m.
        return feet / 3.2808;
    }

    public static BluetoothDevice findBondedDeviceByAddress(BluetoothAdapter bluetoothAdapter, String address)
    {
        // Linear scan of the bonded set with an exact, case-sensitive string match; returns the
        // first match or null. address must not be null.
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if(bondedDevices.size() == 0)
        {
            return null;
        }
        for(BluetoothDevice device : bondedDevices)
        {
            String deviceAddress = device.getAddress();
            if(address.equals(deviceAddress))
            {
                return device;
            }
        }
        return null;
    }

    public static BluetoothDevice findBondedDeviceByName(BluetoothAdapter bluetoothAdapter, String name)
    {
        // Names can repeat across devices, so the result is whichever match the set's iteration
        // order reaches first.
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if(bondedDevices.size() == 0)
        {
            return null;
        }
        for(BluetoothDevice device : bondedDevices)
        {
            String deviceName = device.getName();
            if(name.equals(deviceName))
            {
                return device;
            }
        }
        return null;
    }

    // Gift wrapping (Jarvis march) over the given LatLng points.
    public static ArrayList convexHull(ArrayList pointSet)
    {
        int count = pointSet.size();
        // Lists of three or fewer points come back as the same list object, unordered and
        // unchecked.
        if(count < 4)
        {
            return pointSet;
        }

        int pointOnHull = 0;

        // Picks the lowest latitude, taking the larger longitude on ties. That southernmost, then
        // easternmost point is always on the hull and is where the walk starts and must end.
        for(int i = 1; i < count; i++)
        {
            if((((LatLng)pointSet.get(pointOnHull)).latitude > ((LatLng)pointSet.get(i)).latitude) ||
                    (((LatLng)pointSet.get(pointOnHull)).latitude == ((LatLng)pointSet.get(i)).latitude && ((LatLng)pointSet.get(pointOnHull)).longitude < ((LatLng)pointSet.get(i)).longitude))
            {
                pointOnHull = i;
            }
        }

        int rendezvous = pointOnHull;
        int endpoint;

        ArrayList hull = new ArrayList<>();

        // Each round appends the current point, then picks the candidate with every other point to
        // its left, so the hull runs counterclockwise on the map. For (lat, lon) points A(0,0),
        // B(0,2), C(2,2), D(2,0) and E(1,1), the walk starts at B and yields B, C, D, A, leaving
        // out the interior E.
        do
        {
            hull.add((LatLng)pointSet.get(pointOnHull));
            endpoint = -1;

            for(int i = 0; i < count; i++)
            {
                // Points with the same coordinates as the current point are skipped, so duplicates
                // never become a zero-length edge.
                if((((LatLng)pointSet.get(pointOnHull)).longitude != ((LatLng)pointSet.get(i)).longitude) || (((LatLng)pointSet.get(pointOnHull)).latitude != ((LatLng)pointSet.get(i)).latitude))
                {
                    if(endpoint == -1)
                    {
                        endpoint = i;
                    }

                    // Cross product in the (longitude, latitude) plane of (i - current) and
                    // (endpoint - current). A positive value means i turns clockwise of the
                    // current endpoint and replaces it.
                    double normal = (((LatLng)pointSet.get(i)).longitude - ((LatLng)pointSet.get(pointOnHull)).longitude) * (((LatLng)pointSet.get(endpoint)).latitude - ((LatLng)pointSet.get(pointOnHull)).latitude) -
                                    (((LatLng)pointSet.get(i)).latitude - ((LatLng)pointSet.get(pointOnHull)).latitude) * (((LatLng)pointSet.get(endpoint)).longitude - ((LatLng)pointSet.get(pointOnHull)).longitude);

                    // For collinear candidates the farther one wins, so points lying in the middle
                    // of a hull edge are left out.
                    if(normal > 0.0 || (normal == 0.0 && squaredDistance((LatLng)pointSet.get(pointOnHull), (LatLng)pointSet.get(i)) > squaredDistance((LatLng)pointSet.get(pointOnHull), (LatLng)pointSet.get(endpoint))))
                    {
                        endpoint = i;
                    }
                }
            }

            pointOnHull = endpoint;
        }
        while(rendezvous != pointOnHull);

        return hull;
    }


    public static byte[] intToBytes(int data)
    {
        // 1 gives {1, 0, 0, 0}; this is the inverse of bytesToInt.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data).array();
    }

    public static String formatTimestamp(int inTimestamp, String format)
    {
        // The input is in seconds. The 1000L makes the product long, so timestamps past about 2.1
        // million seconds do not overflow int. Formatting uses the default time zone and locale.
        Date date = new Date(inTimestamp * 1000L);
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(date);
    }

    public static boolean isGpsEnabled(Context context)
    {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Reports only whether the GPS provider is switched on, not whether a fix exists.
        return locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }

    public static boolean isWifiEnabled(Context context)
    {
        Context appContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

        // A missing WifiManager is reported as disabled.
        if (wifiManager == null)
        {
            return false;
        }

        return wifiManager.isWifiEnabled();
    }

    public static byte[] longToBytes(long data)
    {
        // Eight little-endian bytes; this is the inverse of bytesToLong.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(data).array();
    }

    public static double metersToFeet(double meters)
    {
        // 1 m gives 3.2808 ft, the same factor feetToMeters divides by.
        return meters * 3.2808;
    }

    public static void shareFile(String fileName, Context context)
    {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        File file = getInternalFile(fileName, context);
        Log.d("myLog", "file: " + file);
        // getUriForFile throws IllegalArgumentException unless the file lies under a path
        // configured for this provider authority.
        Uri fileUri = FileProvider.getUriForFile(context, "com.calrelia.calrelia.fileprovider", file);

        Log.d("myLog", "uri: " + fileUri);

        ContentResolver cR = context.getContentResolver();
        String mime = cR.getType(fileUri);
        Log.d("myLog", "type: " + mime);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.setType(mime);

        PackageManager packageManager = context.getPackageManager();
        if(packageManager != null)
        {
            // Besides the read flag on the intent, each package that can handle the send gets an
            // explicit read grant on the URI, so whichever target the chooser picks can open it.
            List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList)
            {
                String packageName = resolveInfo.activityInfo.packageName;
                Log.d("myLog", "packageName: " + packageName);

                context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        context.startActivity(Intent.createChooser(shareIntent, getStringResource(R.string.shareTitle, context)));
    }

    /**
     * Returns false at the first missing piece, whether gatt, service or characteristic, or when
     * local enabling fails, and logs which one.
     */
    public static boolean setCharacteristicNotification(BluetoothGatt gatt, UUID serviceId, UUID characteristicId, boolean enabled)
    {
        if(gatt == null)
        {
            Log.d("myLog", "could not gatt");
            return false;
        }

        BluetoothGattService service = gatt.getService(serviceId);
        if(service == null)
        {
            Log.d("myLog", "could not get service");
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicId);
        if(characteristic == null)
        {
            Log.d("myLog", "could not get characteristic");
            return false;
        }
        // Enabling locally only routes incoming notifications to the callback. The descriptor
        // write below tells the remote device to send them.
        if(!gatt.setCharacteristicNotification(characteristic, enabled))
        {
            Log.d("myLog", "was not able to setCharacteristicNotification");
            return false;
        }

        List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
        // Only the client configuration descriptor (0x2902) gets the notification value. The write
        // completes asynchronously, so true reports only that the local setup succeeded and the
        // write was requested; a characteristic without that descriptor has the local setup alone.
        for(BluetoothGattDescriptor descriptor : descriptorList)
        {
            if(!descriptor.getUuid().equals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")))
                continue;
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }

        return true;
    }

    public static byte[] shortToBytes(short data)
    {
        // 0x0102 gives {0x02, 0x01}.
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(data).array();
    }

    /**
     * An interrupt ends the sleep early and is only printed; catching InterruptedException clears
     * the thread's interrupt flag.
     */
    public static void sleepQuietly(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Null, blank, padded or non-numeric input all give 0, so a failed parse looks the same as
     * "0".
     */
    public static int parseIntOrZero(String str)
    {
        int n = 0;
        try
        {
            n = Integer.parseInt(str);
        }
        catch(NumberFormatException e)
        {
            e.printStackTrace();
        }
        return n;
    }

    /**
     * Blocks until the thread ends. An interrupt returns early and is only printed, so the thread
     * may still be running.
     */
    public static void joinThread(Thread thread)
    {
        try
        {
            thread.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public static boolean isBitSet(byte data, int bitNum)
    {
        // Bit 0 is the least significant, so 0x05 has bits 0 and 2 set. The byte is sign-extended,
        // so for a negative byte, bitNum 8 to 31 also report true.
        return (data & (1 << bitNum)) != 0;
    }

    public static int sumBytesInRange(byte[] data, int start, int end)
    {
        // Sums unsigned byte values over [start, end), so {0xFF, 0x01} over 0 to 2 gives 256;
        // start >= end gives 0.
        int sum = 0;
        for(int i = start; i < end; i++)
        {
            sum += (0xff & data[i]);
        }
        return sum;
    }
}
