// Stand-in for the part of Android's Wi-Fi Direct service that Robolectric's ShadowWifiP2pManager
// leaves out: peer discovery. Starting and stopping it report success to the listener, and
// requestPeers hands the listener the peers set on this stand-in. Compiled only with the tests.
package com.lvrenyang.nzio;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pDiscovery extends ShadowWifiP2pManager {

    private final ArrayList<WifiP2pDevice> peers = new ArrayList<>();

    public void setPeers(WifiP2pDevice... devices) {
        peers.clear();
        peers.addAll(Arrays.asList(devices));
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        // Answers at once with the set peers. Android answers later, on the channel's looper.
        listener.onPeersAvailable(new WifiP2pDeviceList(peers));
    }
}
