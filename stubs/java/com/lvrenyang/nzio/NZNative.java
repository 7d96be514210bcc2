// Stand-in for the printer SDK's native bridge, which no registry serves: each device found goes to the
// C function at function_ptr, with the SDK's private_data as a pointer, through JNA.
package com.lvrenyang.nzio;

import com.sun.jna.Function;
import com.sun.jna.Pointer;

public class NZNative {

    public static void OnBluetoothDeviceScan(long function_ptr, long private_data, String name, String address) {
        Function.getFunction(new Pointer(function_ptr)).invokeVoid(new Object[]{name, address, new Pointer(private_data)});
    }

    public static void OnWiFiP2PDeviceScan(long function_ptr, long private_data, String name, String address, String type) {
        Function.getFunction(new Pointer(function_ptr)).invokeVoid(new Object[]{name, address, type, new Pointer(private_data)});
    }
}
