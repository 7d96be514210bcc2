/*
 * Discovers nearby classic Bluetooth devices and passes each one to native code through
 * NZNative.OnBluetoothDeviceScan. initBroadcast must run first so the receiver is registered
 * before StartScan switches the adapter on if needed and starts discovery. The receiver forwards
 * each ACTION_FOUND device with the function_ptr and private_data saved by StartScan. The scan
 * methods poll the default adapter and block the calling thread while they wait.
 */
package com.lvrenyang.nzio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;

public class NZBtDeviceEnumerator {
	private static final String TAG = "NZBtDeviceEnumerator";
	/**
	 * Stays zero until StartScan supplies a native callback; while it is zero, found devices are
	 * only logged.
	 */
	private long function_ptr = 0;
	private long private_data = 0;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice bluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				if(bluetoothDevice==null) return;
				
				String name = bluetoothDevice.getName();
				String address = bluetoothDevice.getAddress();
				
				Log.i(TAG, "onBtScan " + name + " " + address);

				// Concatenating with "" turns a null name or address into the text "null", so null
				// is never passed to native code.
				if(function_ptr!=0)
					NZNative.OnBluetoothDeviceScan(function_ptr, private_data, "" +name, "" + address);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Log.i(TAG, "BluetoothAdapter.ACTION_DISCOVERY_STARTED");
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.i(TAG, "BluetoothAdapter.ACTION_DISCOVERY_FINISHED");
			}
		}
	};

	private IntentFilter intentFilter = new IntentFilter();

	public void initBroadcast(Context context) {
		// The hasAction checks stop repeated calls from adding the same action to the shared
		// filter twice.
		if (!intentFilter.hasAction(BluetoothDevice.ACTION_FOUND))
			intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		if (!intentFilter.hasAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
			intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		if (!intentFilter.hasAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
			intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(broadcastReceiver, intentFilter);

		checkPermission(context);
	}

	public void uninitBroadcast(Context context) {
		context.unregisterReceiver(broadcastReceiver);
	}

	public boolean StartScan(long function_ptr, long private_data) {
		this.function_ptr = function_ptr;
		this.private_data = private_data;
		
		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean bRet = false;
		
		if (defaultAdapter != null) {

			// enable() is only tried when the adapter is off. If it returns false, the wait is
			// skipped and the isEnabled check below leaves bRet false.
			if (!defaultAdapter.isEnabled() && defaultAdapter.enable()) 
			{
				long start = System.currentTimeMillis();
				// Polls every 10 ms for up to 10 seconds; an interrupt is printed and polling goes
				// on.
				while (System.currentTimeMillis() - start < 10 * 1000) {
					if(defaultAdapter.isEnabled()) break;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			if(defaultAdapter.isEnabled())
			{
				bRet = defaultAdapter.startDiscovery();
				
				// The startDiscovery result is returned even if discovery is not seen within the
				// 2-second wait. That wait also ends early if the adapter turns off.
				if(bRet)
				{
					long start = System.currentTimeMillis();
					while (System.currentTimeMillis() - start < 2 * 1000) {
						if(defaultAdapter.isDiscovering() || !defaultAdapter.isEnabled()) break;
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return bRet;
	}

	/**
	 * Reports the adapter's own discovery state, so a scan started elsewhere counts too.
	 */
	public boolean IsScanning() {
		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		if (defaultAdapter != null) {
			return defaultAdapter.isDiscovering();
		} else {
			return false;
		}
	}

	public void StopScan() {
		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		if (defaultAdapter != null) {
			// With the adapter off, nothing is cancelled and the method returns at once.
			if(defaultAdapter.isEnabled())
			{
				defaultAdapter.cancelDiscovery();
				
				long start = System.currentTimeMillis();
				while (System.currentTimeMillis() - start < 2 * 1000) {
					if(!defaultAdapter.isDiscovering()) break;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Asks for the last known location from the GPS provider, or else from the network provider,
	 * and discards the result. Any exception is printed and swallowed, so it does not escape
	 * initBroadcast.
	 */
	private void checkPermission(Context context)
	{
		try{
			LocationManager locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locationManager.getProviders(true);
			if (providers.contains(LocationManager.GPS_PROVIDER)) {
				locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} 
		}catch (SecurityException e) {
			e.printStackTrace();
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
}
