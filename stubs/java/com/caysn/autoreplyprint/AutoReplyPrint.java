// Stand-in for the printer maker's AutoReplyPrint SDK (a native library reached through JNA), which no
// registry serves: only the members the plug-in calls, doing their work over a stand-in Bluetooth link.
// A Bluetooth port is a TCP connection to the host:port that the system property bt.<address> names;
// a printed label page goes to the device as a binary PBM image.
package com.caysn.autoreplyprint;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.jna.Callback;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AutoReplyPrint {

    public static final AutoReplyPrint INSTANCE = new AutoReplyPrint();

    public interface CP_OnPortReceivedEvent_Callback extends Callback {
        void CP_OnPortReceivedEvent(Pointer handle, Pointer buffer, int count, Pointer private_data);
    }

    /** Open ports by handle; a HashMap, so that a null handle finds nothing. */
    private static final Map<Pointer, Port> ports = Collections.synchronizedMap(new HashMap<>());

    private static class Port {
        final Socket socket;
        final List<CP_OnPortReceivedEvent_Callback> callbacks = new CopyOnWriteArrayList<>();
        volatile boolean closedByDevice;
        int pageWidth, pageHeight;
        boolean[] dots;
        boolean lastPageSent;

        Port(Socket socket) {
            this.socket = socket;
        }

        /** Hands every chunk the device sends to the callbacks registered for this port. */
        void read(Pointer handle) {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                for (int count; (count = in.read(buffer)) > 0; ) {
                    Memory data = new Memory(count);
                    data.write(0, buffer, 0, count);
                    for (CP_OnPortReceivedEvent_Callback callback : callbacks) {
                        callback.CP_OnPortReceivedEvent(handle, data, count, handle);
                    }
                }
            } catch (IOException ignored) {
            }
            closedByDevice = true;
        }
    }

    public Pointer CP_Port_OpenBtSpp(String address, int ble_disable_bonding) {
        return open(address);
    }

    public Pointer CP_Port_OpenBtBle(String address, int ble_disable_bonding) {
        return open(address);
    }

    private static Pointer open(String address) {
        String device = System.getProperty("bt." + address);
        if (device == null) {
            return Pointer.NULL;
        }
        int colon = device.lastIndexOf(':');
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(device.substring(0, colon), Integer.parseInt(device.substring(colon + 1))), 3000);
        } catch (IOException e) {
            return Pointer.NULL;
        }
        Pointer handle = new Memory(1);
        Port port = new Port(socket);
        ports.put(handle, port);
        Thread reader = new Thread(() -> port.read(handle), "bt-" + address);
        reader.setDaemon(true);
        reader.start();
        return handle;
    }

    public boolean CP_Port_IsConnectionValid(Pointer handle) {
        Port port = ports.get(handle);
        return port != null && !port.closedByDevice && !port.socket.isClosed();
    }

    public void CP_Port_AddOnPortReceivedEvent(CP_OnPortReceivedEvent_Callback callback, Pointer handle) {
        Port port = ports.get(handle);
        if (port != null) {
            port.callbacks.add(callback);
        }
    }

    public void CP_Port_RemoveOnPortReceivedEvent(CP_OnPortReceivedEvent_Callback callback) {
        synchronized (ports) {
            for (Port port : ports.values()) {
                port.callbacks.remove(callback);
            }
        }
    }

    /** Starts a white page of the given size. */
    public boolean CP_Label_PageBegin(Pointer handle, int x, int y, int width, int height, int rotation) {
        Port port = ports.get(handle);
        if (port == null) {
            return false;
        }
        port.pageWidth = width;
        port.pageHeight = height;
        port.dots = new boolean[width * height];
        return true;
    }

    public static class CP_Label_DrawImageFromData_Helper {
        /** Blackens each dot of the page whose bitmap pixel is dark. */
        public static boolean DrawImageFromBitmap(Pointer handle, int x, int y, int width, int height, Bitmap bitmap, int binaryzation_method, int compression_method) {
            Port port = ports.get(handle);
            if (port == null || port.dots == null) {
                return false;
            }
            int w = Math.min(width, bitmap.getWidth()), h = Math.min(height, bitmap.getHeight());
            for (int row = 0; row < h && y + row < port.pageHeight; row++) {
                for (int col = 0; col < w && x + col < port.pageWidth; col++) {
                    int pixel = bitmap.getPixel(col, row);
                    int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                    if (Color.alpha(pixel) >= 128 && gray < 128) {
                        port.dots[(y + row) * port.pageWidth + x + col] = true;
                    }
                }
            }
            return true;
        }
    }

    /** Sends the page copies times as a binary PBM image: rows of packed bits, 1 = black. */
    public boolean CP_Label_PagePrint(Pointer handle, int copies) {
        Port port = ports.get(handle);
        if (port == null || port.dots == null) {
            return false;
        }
        int rowBytes = (port.pageWidth + 7) / 8;
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        page.writeBytes(("P4\n" + port.pageWidth + " " + port.pageHeight + "\n").getBytes(StandardCharsets.US_ASCII));
        for (int row = 0; row < port.pageHeight; row++) {
            byte[] bits = new byte[rowBytes];
            for (int col = 0; col < port.pageWidth; col++) {
                if (port.dots[row * port.pageWidth + col]) {
                    bits[col / 8] |= 0x80 >> (col % 8);
                }
            }
            page.writeBytes(bits);
        }
        port.lastPageSent = false;
        try {
            for (int i = 0; i < copies; i++) {
                port.socket.getOutputStream().write(page.toByteArray());
            }
            port.socket.getOutputStream().flush();
            port.lastPageSent = true;
        } catch (IOException ignored) {
        }
        return port.lastPageSent;
    }

    /** True when the last page went out whole and the port is still valid. */
    public boolean CP_Pos_QueryPrintResult(Pointer handle, int timeout) {
        Port port = ports.get(handle);
        return port != null && port.lastPageSent && CP_Port_IsConnectionValid(handle);
    }
}
