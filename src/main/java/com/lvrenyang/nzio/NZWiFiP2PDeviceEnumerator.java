/*
 * Discovers Wi-Fi Direct peers and reports each one to native code through
 * NZNative.OnWiFiP2PDeviceScan. initBroadcast must run before StartScan or StopScan, because it
 * creates the WifiP2pManager and channel those calls use. StartScan only stores the native
 * callback and asks the framework to discover. Peers arrive when a PEERS_CHANGED broadcast makes
 * the receiver call requestPeers, whose listener forwards each device.
 */
package com.lvrenyang.nzio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public class NZWiFiP2PDeviceEnumerator 
{
	private static final String TAG = "WiFiP2PDeviceEnumerator";
	private long function_ptr = 0;
	private long private_data = 0;
	
	/**
	 * Stays null until initBroadcast runs; StartScan and StopScan use it without a check.
	 */
	private WifiP2pManager mManager = null;
	private WifiP2pManager.Channel mChannel = null;
    
	private WifiP2pManager.PeerListListener mPeerListListener = new WifiP2pManager.PeerListListener() {
		
		@Override
		public void onPeersAvailable(WifiP2pDeviceList peers) {
			// Each callback carries the whole current peer list, so a device already reported is
			// forwarded again whenever the list changes.
			for(WifiP2pDevice device : peers.getDeviceList())
			{
				Log.i(TAG,  device.deviceName + " " + device.deviceAddress + " " + device.primaryDeviceType);
				
				// While function_ptr is still zero, peers are only logged.
				if(function_ptr!=0)
					NZNative.OnWiFiP2PDeviceScan(function_ptr, private_data, device.deviceName, device.deviceAddress, device.primaryDeviceType);
			}
		}
	};
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			  if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				  
		            // Check to see if Wi-Fi P2P is enabled
				  int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
		            // A missing state extra reads as -1 and falls into the not-enabled branch.
		            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
		                // Wifi Direct is enabled
		            	Log.i(TAG, "Wifi P2P is enabled");
		            } else {
		                // Wi-Fi Direct is not enabled
		            	Log.i(TAG, "Wi-Fi P2P is not enabled");
		            }
		        } 
		        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
		        	if (mManager != null) 
		        		mManager.requestPeers(mChannel, mPeerListListener);
		        }
		        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
					// 连接变化不做处理
				} 
		        else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
					// 本机信息变化不做处理
				}
		}
	};
	
	private IntentFilter intentFilter = new IntentFilter();
	
	public void initBroadcast(Context context)
	{
		mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // The channel's callbacks run on the main looper. Passing null registers no listener for
        // losing the channel.
        mChannel = mManager.initialize(context, context.getMainLooper(), null);
        
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        context.registerReceiver(broadcastReceiver, intentFilter);
	}
	public void uninitBroadcast(Context context)
	{
		 // Unregistering a receiver that was never registered throws IllegalArgumentException, so
		 // this call must follow initBroadcast.
		 context.unregisterReceiver(broadcastReceiver);
	}
	
	public boolean StartScan(long function_ptr, long private_data)
	{
		this.function_ptr = function_ptr;
		this.private_data = private_data;
		
		mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
		    @Override
		    public void onSuccess() {
		        // Peers are reported later through the PEERS_CHANGED broadcast
		    	Log.i(TAG, "Start Discover Peers");
		    }

		    @Override
		    public void onFailure(int reasonCode) {
		    	Log.i(TAG, "Failed To Start Discover Peers. reasonCode:" + reasonCode );
		    }
		});
		
		// Returns true whatever happens; the outcome is only logged later by the asynchronous
		// listener.
		return true;
	}

	public void StopScan()
	{
		mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
		    @Override
		    public void onSuccess() {
		    	Log.i(TAG, "Stop Discover Peers");
		    }
		
		    @Override
		    public void onFailure(int reasonCode) {
		    	Log.i(TAG, "Failed To Stop Discover Peers. reasonCode:" + reasonCode );
		    }
		});
	}
	
	/**
	 * Always reports true, whether or not discovery is running.
	 */
	public boolean IsScanning()
	{
		return true;
	}
}
