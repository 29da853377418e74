/*
 * Drives each way the activity links to a sonar: USB, Wi-Fi and Bluetooth, picked from the
 * device-type list in the tools menu. Also covers the access-code dialog and the serial numbers it
 * relates to. USB and Bluetooth tests feed a synthetic 256-byte frame into the shadow connection
 * and wait for the depth label to change, because the label updates only through later posts.
 * Failures are checked through the toast they raise or the intent they start.
 */
package com.calrelia.calrelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.HashSet;

import app.common.AppSettings;

/** Device links, serials and activation. */
public class LinkTest extends AppTestBase
{
    private static byte[] frameAt(int index)
    {
        // Eight full bytes starting at index make index the frame's split point, the heaviest
        // window that findSplitPoint looks for.
        byte[] frame = new byte[256];
        for (int i = index; i < index + 8; i++)
            frame[i] = (byte) 0xff;
        return frame;
    }

    private String depthLabel()
    {
        return ((TextView) activity.findViewById(R.id.tvDepth)).getText().toString();
    }

    /** Tools, device type, row `type`. */
    private void chooseDevice(int type)
    {
        menu(2, 1);
        tapRow(type);
    }

    private BluetoothAdapter bluetooth(boolean enabled)
    {
        // The Bluetooth feature is turned on first, because without it the adapter lookup yields
        // nothing.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(enabled);
        return adapter;
    }

    @Test
    public void usbLinkReadsBulkFrames()
    {
        start();
        UsbInterface usbInterface = new UsbInterface(0, 0, "sonar", 0xff, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "sonar", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "CalreLia", "Sonar", "1",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // true marks the device as permitted for the app.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);

        chooseDevice(0);
        assertTrue(activity.drUsbConnected);
        assertEquals(0, activity.drRecordState);
        ShadowUsbDeviceConnection connection = Shadow.extract(activity.usbConnection);
        // A frame split at 16 is expected to show 5.0 m; waitFor lets the reading reach the label.
        connection.writeIncomingData(frameAt(16));
        waitFor(() -> depthLabel().equals("5.0 m"));
    }

    @Test
    public void usbWithoutADeviceSaysTheLinkFailed()
    {
        start();
        chooseDevice(0);
        assertFalse(activity.drUsbConnected);
        assertEquals(string(R.string.str_link_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiLinkThatCannotConnectSaysSo()
    {
        start();
        DhcpInfo dhcp = new DhcpInfo();
        // A DHCP gateway is set so the Wi-Fi row has an address to try; the attempt fails and its
        // toast arrives later, hence waitFor.
        dhcp.gateway = 0x0100007f;
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        chooseDevice(4);
        waitFor(() -> string(R.string.str_link_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.drWifiConnected);
    }

    @Test
    public void bluetoothDeviceListStartsTheLink() throws Exception
    {
        start();
        BluetoothAdapter adapter = bluetooth(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName("Sonar");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));

        chooseDevice(3);
        ListView list = find(R.id.listViewPlayFiles);
        // Rows show the name and the address separated by CRLF.
        assertEquals("Sonar\r\n00:11:22:33:44:55", list.getItemAtPosition(0));
        tap(list, 0);
        assertEquals("00:11:22:33:44:55", AppSettings.bluetoothDeviceAddress);
        assertEquals("Sonar", AppSettings.bluetoothDeviceName);
        // Tapping stores the device's address and name and announces the link to the sensor.
        assertEquals(string(R.string.connect_to) + " Wireless Sonar Sensor", ShadowToast.getTextOfLatestToast());

        ShadowBluetoothSocket socket = Shadow.extract(activity.bluetoothSocket);
        // The socket connects in the background, so the test waits for the flag before feeding a
        // frame; a split at 64 should read 20.0 m.
        waitFor(() -> activity.drBleConnected);
        socket.getInputStreamFeeder().write(frameAt(64));
        waitFor(() -> depthLabel().equals("20.0 m"));
        // The Bluetooth serial number is the device address.
        assertEquals("00:11:22:33:44:55", activity.getBluetoothSerialNumber());
    }

    @Test
    public void bluetoothAbsentOffOrWithoutDevices()
    {
        start();
        // Before bluetooth() sets the feature, row 2 reports Bluetooth absent.
        chooseDevice(2);
        assertEquals(string(R.string.drmsg_bluetooth_not_present), ShadowToast.getTextOfLatestToast());

        bluetooth(false);
        // With the adapter off, row 5 asks the system to enable it.
        chooseDevice(5);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        bluetooth(true);
        chooseDevice(2);
        // With Bluetooth enabled but no bonded devices, row 2 reports none.
        assertEquals(string(R.string.drmsg_no_devices), ShadowToast.getTextOfLatestToast());
    }

    /** Types a serial and a code into the access-code dialog of device type `type`, then Cancel. */
    private void enterCode(int type, String serial, String code)
    {
        AppSettings.deviceConnectivity = type;
        menu(2, 3);
        ((EditText) find(R.id.edSerialNumber)).setText(serial);
        ((EditText) find(R.id.edAccessCode)).setText(code);
        // Cancel is the step that checks and stores what was typed.
        cancel();
    }

    @Test
    public void accessCodesYouMakeAreExpired()
    {
        start();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("02:00:00:aa:bb:cc");
        shadowOf(wifi).setConnectionInfo(info);
        // The connected network's BSSID serves as the Ff916 serial number.
        assertEquals("02:00:00:aa:bb:cc", activity.getFf916SerialNumber());

        for (int type : new int[]{1, 3, 4})
        {
            // For each of these device types the same code is reported expired, and the tools list
            // stays open.
            enterCode(type, "SN-0042", "123456789");
            assertEquals(string(R.string.str_model_expired), ShadowToast.getTextOfLatestToast());
            assertEquals(string(R.string.str_tools_title), title());
        }
        // Neither check accepts the expired code.
        assertEquals(0, activity.validateActivation());
        assertFalse(activity.isActivationValid());

        // Clearing the in-memory values shows that the reload brings back what was stored, so an
        // expired code is still saved.
        AppSettings.serialNumber = "";
        AppSettings.accessCode = "";
        AppSettings.loadSettings(activity);
        assertEquals("SN-0042", AppSettings.serialNumber);
        assertEquals("123456789", AppSettings.accessCode);
        menu(2, 3);
        // Reopening the dialog fills in the stored code.
        assertEquals("123456789", ((EditText) find(R.id.edAccessCode)).getText().toString());
    }
}
