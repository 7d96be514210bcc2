/*
 * Checks that the Bluetooth and Wi-Fi Direct enumerators pass each device they discover to a
 * native function. JNA callbacks play that function: the test passes the callback's function
 * pointer and a private_data number to StartScan, and the callback appends one line to found. The
 * assertions compare that line exactly: name, address, type (Wi-Fi only) and private_data.
 * Broadcasts are delivered by idling the main looper, and a ShadowWifiP2pDiscovery supplies the
 * Wi-Fi peers.
 */
package com.lvrenyang.nzio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.sun.jna.Callback;
import com.sun.jna.CallbackReference;
import com.sun.jna.Pointer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's native side is played by JNA callbacks whose function pointers go to StartScan.
 */
@RunWith(RobolectricTestRunner.class)
public class NZDeviceEnumeratorTest {

    /**
     * Its parameters follow the order in which NZNative.OnBluetoothDeviceScan passes its
     * arguments: name, address, then private_data.
     */
    public interface OnBluetoothDevice extends Callback {
        void invoke(String name, String address, Pointer private_data);
    }

    /**
     * Its parameters match NZNative.OnWiFiP2PDeviceScan, with the device type before private_data.
     */
    public interface OnWiFiP2PDevice extends Callback {
        void invoke(String name, String address, String type, Pointer private_data);
    }

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * One line for each device that reaches a callback, shared by both tests through this
     * instance.
     */
    private final List<String> found = new ArrayList<>();

    /**
     * Under Robolectric, sendBroadcast only queues the intent. Idling the main looper delivers it
     * before the next assertion.
     */
    private void broadcast(Intent intent) {
        application.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothDeviceFoundAfterStartScanReachesNativeSide() {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Pointer.nativeValue turns private_data back into a number, so 42 appears in the recorded
        // line.
        OnBluetoothDevice callback = (name, address, data) -> found.add(name + " " + address + " " + Pointer.nativeValue(data));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");
        shadowOf(device).setName("Label printer");
        Intent deviceFound = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        NZBtDeviceEnumerator enumerator = new NZBtDeviceEnumerator();
        enumerator.initBroadcast(application);

        broadcast(deviceFound);
        // Before StartScan nothing is forwarded, even though the receiver is registered.
        assertEquals(List.of(), found);

        // The local variable keeps the JNA callback reachable. JNA can free the native stub of a
        // callback once nothing references it.
        assertTrue(enumerator.StartScan(Pointer.nativeValue(CallbackReference.getFunctionPointer(callback)), 42));
        broadcast(deviceFound);
        assertEquals(List.of("Label printer 00:11:22:33:44:01 42"), found);
    }

    @Test
    @Config(shadows = ShadowWifiP2pDiscovery.class)
    public void wifiP2pPeersReachNativeSide() {
        OnWiFiP2PDevice callback = (name, address, type, data) -> found.add(name + " " + address + " " + type + " " + Pointer.nativeValue(data));
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Label printer";
        peer.deviceAddress = "02:11:22:33:44:01";
        // This value is expected back as the type argument.
        peer.primaryDeviceType = "3-0050F204-1";
        // Gets the shadow of the manager that the application hands out, so the peers set here are
        // the ones requestPeers reports.
        ShadowWifiP2pDiscovery discovery = Shadow.extract(application.getSystemService(Context.WIFI_P2P_SERVICE));
        discovery.setPeers(peer);
        NZWiFiP2PDeviceEnumerator enumerator = new NZWiFiP2PDeviceEnumerator();
        enumerator.initBroadcast(application);

        assertTrue(enumerator.StartScan(Pointer.nativeValue(CallbackReference.getFunctionPointer(callback)), 7));
        // A peers-changed broadcast must reach the callback with the peer's fields and
        // private_data 7.
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        assertEquals(List.of("Label printer 02:11:22:33:44:01 3-0050F204-1 7"), found);
    }
}
