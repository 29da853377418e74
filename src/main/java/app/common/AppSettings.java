/*
 * Keeps the app's user preferences in static fields that the rest of the program reads and writes
 * directly, and mirrors them to one private SharedPreferences file. loadSettings copies stored
 * values into the fields, and saveSettings writes every field back, so callers change a field and
 * then call saveSettings to keep it. Until loadSettings runs, or for any key never saved, each
 * field holds the initial value declared here. Both methods use the same file name and one key per
 * field, and these must stay identical between them.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Declared abstract and given only static members, so it is never instantiated; every caller in
 * the process shares the same field values.
 */
public abstract class AppSettings {
    /**
     * These initial values are the first-run values: loadSettings leaves a field untouched when
     * its key is absent, so the value here lasts until a save writes the key.
     */
    public static String userAccount = "";
    public static String bluetoothDeviceName = "";
    public static String bluetoothDeviceAddress = "";
    /**
     * Stored under the key SetDemoAccessCode rather than a key matching the field name;
     * loadSettings and saveSettings both rely on that pairing.
     */
    public static boolean demoAccessCodeSet = false;
    public static String language = "";
    public static int sensitivity = 100;
    public static int palette = 0;
    public static boolean verticalIndicator = true;
    public static boolean fishWarning = true;
    public static boolean depthWarning = false;
    public static int depthWarningDepth = 10;
    public static int lengthUnits = 0;
    public static int temperatureUnits = 0;
    public static boolean depthAuto = true;
    public static int depthManualDepth = 10;
    public static int depthManualDepthUp = 0;
    public static int playBackSpeed = 2;
    public static boolean maps = true;
    public static boolean fishBadges = true;
    public static boolean flasher = false;
    public static String serialNumber = "";
    public static String accessCode = "";
    public static int minFishWidth = 3;
    public static int noiseFilter = 0;
    public static int screenTimeout = 600;
    public static boolean depthMaps = true;
    public static int depthMapsDetail = 4;
    public static int deviceConnectivity = 0;
    public static int mapType = 1;
    public static int serverTime = 0;
    public static String userIdStr = "";
    public static int sonarRange = 1;
    public static int backgroundMode = 0;
    public static int orientation = 0;

    /**
     * Opens the file saveSettings writes and, for each of the 34 keys, assigns the stored value
     * only when contains reports the key. Because of that guard the getter defaults are never
     * used, and an absent key keeps whatever the field held before the call, whether the declared
     * value or one set earlier in this run. SharedPreferences throws ClassCastException when a key
     * was stored with a different type than its getter reads, so a field's type must match the
     * type already stored under its key.
     */
    public static void loadSettings(Context context) {
        // MODE_PRIVATE limits the file to this app; the name must equal the one in saveSettings,
        // or saved values would never be read back.
        SharedPreferences settings = context.getSharedPreferences("calrelia", Context.MODE_PRIVATE);

        // Every setting follows this pattern: adding one needs a field, a guarded read here and a
        // put under the same key in saveSettings.
        if (settings.contains("Language")) {
            language = settings.getString("Language", "");
        }
        if (settings.contains("Sensitivity")) {
            sensitivity = settings.getInt("Sensitivity", 100);
        }
        if (settings.contains("Palette")) {
            palette = settings.getInt("Palette", 0);
        }
        if (settings.contains("VerticalIndicator")) {
            verticalIndicator = settings.getBoolean("VerticalIndicator", true);
        }
        if (settings.contains("FishWarning")) {
            fishWarning = settings.getBoolean("FishWarning", true);
        }
        if (settings.contains("DepthWarning")) {
            depthWarning = settings.getBoolean("DepthWarning", false);
        }
        if (settings.contains("DepthWarningDepth")) {
            depthWarningDepth = settings.getInt("DepthWarningDepth", 10);
        }
        if (settings.contains("DepthAuto")) {
            depthAuto = settings.getBoolean("DepthAuto", true);
        }
        if (settings.contains("DepthManualDepth")) {
            depthManualDepth = settings.getInt("DepthManualDepth", 10);
        }
        if (settings.contains("DepthManualDepthUp")) {
            depthManualDepthUp = settings.getInt("DepthManualDepthUp", 0);
        }
        if (settings.contains("LengthUnits")) {
            lengthUnits = settings.getInt("LengthUnits", 0);
        }
        if (settings.contains("TemperatureUnits")) {
            temperatureUnits = settings.getInt("TemperatureUnits", 0);
        }
        if (settings.contains("PlayBackSpeed")) {
            playBackSpeed = settings.getInt("PlayBackSpeed", 2);
        }
        if (settings.contains("Maps")) {
            maps = settings.getBoolean("Maps", true);
        }
        if (settings.contains("FishBadges")) {
            fishBadges = settings.getBoolean("FishBadges", true);
        }
        if (settings.contains("SerialNumber")) {
            serialNumber = settings.getString("SerialNumber", "");
        }
        if (settings.contains("AccessCode")) {
            accessCode = settings.getString("AccessCode", "");
        }
        if (settings.contains("MinFishWidth")) {
            minFishWidth = settings.getInt("MinFishWidth", 3);
        }
        if (settings.contains("NoiseFilter")) {
            noiseFilter = settings.getInt("NoiseFilter", 0);
        }
        if (settings.contains("ScreenTimeout")) {
            screenTimeout = settings.getInt("ScreenTimeout", 600);
        }
        if (settings.contains("DepthMaps")) {
            depthMaps = settings.getBoolean("DepthMaps", true);
        }
        if (settings.contains("DepthMapsDetail")) {
            depthMapsDetail = settings.getInt("DepthMapsDetail", 4);
        }
        if (settings.contains("DeviceConnectivity")) {
            deviceConnectivity = settings.getInt("DeviceConnectivity", 0);
        }
        if (settings.contains("MapType")) {
            mapType = settings.getInt("MapType", 1);
        }
        if (settings.contains("ServerTime")) {
            serverTime = settings.getInt("ServerTime", 0);
        }
        if (settings.contains("UserIdStr")) {
            userIdStr = settings.getString("UserIdStr", "");
        }
        if (settings.contains("Flasher")) {
            flasher = settings.getBoolean("Flasher", false);
        }
        if (settings.contains("UserAccount")) {
            userAccount = settings.getString("UserAccount", "");
        }
        if (settings.contains("BluetoothDeviceName")) {
            bluetoothDeviceName = settings.getString("BluetoothDeviceName", "");
        }
        if (settings.contains("BluetoothDeviceAddress")) {
            bluetoothDeviceAddress = settings.getString("BluetoothDeviceAddress", "");
        }
        if (settings.contains("SetDemoAccessCode")) {
            demoAccessCodeSet = settings.getBoolean("SetDemoAccessCode", false);
        }
        if (settings.contains("SonarRange")) {
            sonarRange = settings.getInt("SonarRange", 1);
        }
        if (settings.contains("BackgroundMode")) {
            backgroundMode = settings.getInt("BackgroundMode", 0);
        }
        if (settings.contains("Orientation")) {
            orientation = settings.getInt("Orientation", 0);
        }
    }

    /**
     * Writes all 34 fields in one editor, including ones never changed, so after the first save
     * every key exists and later loads no longer fall back to the declared values.
     */
    public static void saveSettings(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("calrelia", Context.MODE_PRIVATE).edit();
        editor.putString("Language", language);
        editor.putInt("Sensitivity", sensitivity);
        editor.putInt("Palette", palette);
        editor.putBoolean("VerticalIndicator", verticalIndicator);
        editor.putBoolean("FishWarning", fishWarning);
        editor.putBoolean("DepthWarning", depthWarning);
        editor.putInt("DepthWarningDepth", depthWarningDepth);
        editor.putBoolean("DepthAuto", depthAuto);
        editor.putInt("DepthManualDepth", depthManualDepth);
        editor.putInt("DepthManualDepthUp", depthManualDepthUp);
        editor.putInt("LengthUnits", lengthUnits);
        editor.putInt("TemperatureUnits", temperatureUnits);
        editor.putInt("PlayBackSpeed", playBackSpeed);
        editor.putBoolean("Maps", maps);
        editor.putBoolean("FishBadges", fishBadges);
        editor.putString("SerialNumber", serialNumber);
        editor.putString("AccessCode", accessCode);
        editor.putInt("MinFishWidth", minFishWidth);
        editor.putInt("NoiseFilter", noiseFilter);
        editor.putInt("ScreenTimeout", screenTimeout);
        editor.putBoolean("DepthMaps", depthMaps);
        editor.putInt("DepthMapsDetail", depthMapsDetail);
        editor.putInt("DeviceConnectivity", deviceConnectivity);
        editor.putInt("MapType", mapType);
        editor.putInt("ServerTime", serverTime);
        editor.putString("UserIdStr", userIdStr);
        editor.putBoolean("Flasher", flasher);
        editor.putString("UserAccount", userAccount);
        editor.putString("BluetoothDeviceName", bluetoothDeviceName);
        editor.putString("BluetoothDeviceAddress", bluetoothDeviceAddress);
        editor.putBoolean("SetDemoAccessCode", demoAccessCodeSet);
        editor.putInt("SonarRange", sonarRange);
        editor.putInt("BackgroundMode", backgroundMode);
        editor.putInt("Orientation", orientation);
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so the caller is not blocked and receives no success result.
        editor.apply();
    }
}
