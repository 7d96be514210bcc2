// Stand-in for the Bluetooth scale and label printer: plays one device on a loopback TCP port, which the
// SDK stand-in reaches through the bt.<address> setting.
//   java stubs/devices/Device.java scale PORT READING   sends READING and CR LF every 100 ms to each link
//   java stubs/devices/Device.java printer PORT FILE    appends every byte it receives to FILE
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Device {

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 5, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket link = server.accept();
                new Thread(() -> serve(link, args[0], args[2])).start();
            }
        }
    }

    static void serve(Socket link, String device, String argument) {
        try (link) {
            if (device.equals("scale")) {
                OutputStream out = link.getOutputStream();
                while (true) {
                    out.write((argument + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(100);
                }
            }
            try (FileOutputStream pages = new FileOutputStream(argument, true)) {
                link.getInputStream().transferTo(pages);
            }
        } catch (Exception closed) {
        }
    }
}
