/*
 * Drives the module's JavaScript methods through a callback that captures the "res" object, then
 * checks its code and status. Each fake device is a loopback ServerSocket whose host:port is
 * published in the system property bt.<address>, so connecting by that address reaches it. A scale
 * fake keeps writing one fixed reading line, and a printer fake is read back as PBM pages. The
 * tests expect code 1001 before any link, 1002 once a link is lost, 2001 for an unreadable weight
 * and 2002 for a failed print.
 */
package com.belnelin.uniplugin.bleprintweight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * The four JavaScript calls, with the printer and the scale played by loopback sockets that the
 * bt.&lt;address&gt; settings name.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePrintWeightModuleTest {

    /**
     * JUnit builds a new test instance for each test method, so each test starts with a fresh
     * module.
     */
    private final BlePrintWeightModule module = new BlePrintWeightModule();
    /**
     * Every fake device opened in a test, so closeDevices can shut each one afterwards.
     */
    private final List<ServerSocket> devices = new ArrayList<>();

    @After
    public void closeDevices() throws IOException {
        for (ServerSocket device : devices) {
            device.close();
        }
    }

    private ServerSocket device(String address) throws IOException {
        // Port 0 lets the system pick a free port, and the backlog of 5 queues connections that
        // nobody has accepted yet.
        ServerSocket device = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        System.setProperty("bt." + address, device.getInetAddress().getHostAddress() + ":" + device.getLocalPort());
        devices.add(device);
        return device;
    }

    /** A scale that sends its reading and CR LF every 100 ms until the link closes. */
    private void scale(String address, String reading) throws IOException {
        ServerSocket device = device(address);
        // The loop ends only when a write throws, for example after the module closes the link or
        // closeDevices shuts the server, and that exception is swallowed.
        Thread sender = new Thread(() -> {
            try (Socket link = device.accept(); OutputStream out = link.getOutputStream()) {
                while (true) {
                    out.write((reading + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so the endless loop cannot keep the JVM alive.
        sender.setDaemon(true);
        sender.start();
    }

    /** Calls a module method as uni-app does and returns the "res" object it answers with. */
    private static JSONObject call(BiConsumer<JSONObject, JSCallback> method, String params) {
        // A one-element array lets the anonymous callback hand back its result. The method returns
        // null if the module has not invoked the callback by the time it returns.
        JSONObject[] answer = new JSONObject[1];
        method.accept(JSON.parseObject(params), new JSCallback() {
            @Override
            public void invoke(Object data) {
                // Expects the data to be a JSONObject that wraps the answer under "res".
                answer[0] = ((JSONObject) data).getJSONObject("res");
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        });
        return answer[0];
    }

    private static void assertAnswer(int code, boolean status, JSONObject res) {
        // The whole answer is the failure message, so a mismatch shows every field.
        assertEquals(res.toJSONString(), code, res.getIntValue("code"));
        assertEquals(res.toJSONString(), status, res.getBooleanValue("status"));
    }

    @Test
    public void bleConn() throws IOException {
        // The printer fake never accepts, but the connect still succeeds because the backlog
        // completes it.
        device("00:11:22:33:44:01");
        scale("00:11:22:33:44:02", "+ 1.25000.000kg");
        // With no bleType the address is taken as the printer; checkBleConn with bleType 'print'
        // later relies on this.
        assertAnswer(1000, true, call(module::bleConn, "{bleAddress:'00:11:22:33:44:01'}"));
        assertAnswer(1000, true, call(module::bleConn, "{bleAddress:'00:11:22:33:44:02',bleType:'weight'}"));

        // No bt property exists for this address, so the connect fails. The expected answer is
        // code 1000 with status false, and the message names the address in brackets.
        JSONObject res = call(module::bleConn, "{bleAddress:'00:11:22:33:44:99'}");
        assertAnswer(1000, false, res);
        assertTrue(res.getString("msg"), res.getString("msg").contains("[00:11:22:33:44:99]"));
    }

    @Test
    public void checkBleConn() throws Exception {
        // Before any bleConn, the check answers 1001.
        assertAnswer(1001, false, call(module::checkBleConn, "{}"));
        ServerSocket printer = device("00:11:22:33:44:01");
        call(module::bleConn, "{bleAddress:'00:11:22:33:44:01'}");
        assertAnswer(1000, true, call(module::checkBleConn, "{bleType:'print'}"));

        // The test accepts the pending link and closes it at once, which plays a printer that
        // drops the connection.
        printer.accept().close();
        JSONObject res = call(module::checkBleConn, "{}");
        // The drop is noticed asynchronously, so the test polls up to 50 times, 100 ms apart
        // (about 5 s), while the code is still 1000.
        for (int i = 0; i < 50 && res.getIntValue("code") == 1000; i++) {
            Thread.sleep(100);
            res = call(module::checkBleConn, "{}");
        }
        assertAnswer(1002, false, res);
    }

    @Test
    public void readWeight() throws IOException {
        // With no scale connected, readWeight answers 1001.
        assertAnswer(1001, false, call(module::readWeight, "{}"));

        scale("00:11:22:33:44:02", "+ 1.25000.000kg");
        call(module::bleConn, "{bleAddress:'00:11:22:33:44:02',bleType:'weight'}");
        // From the line "+ 1.25000.000kg", the answer must carry sign "+", jz "1.250", pz "0.000"
        // and unit "kg" as strings.
        JSONObject res = call(module::readWeight, "{}");
        assertAnswer(1000, true, res);
        assertEquals("+", res.getString("sign"));
        assertEquals("1.250", res.getString("jz"));
        assertEquals("0.000", res.getString("pz"));
        assertEquals("kg", res.getString("unit"));

        // The X makes the reading unparsable. Connecting again with type weight moves readWeight
        // to this second scale, which must answer 2001.
        scale("00:11:22:33:44:03", "+ 1.2X000.000kg");
        call(module::bleConn, "{bleAddress:'00:11:22:33:44:03',bleType:'weight'}");
        assertAnswer(2001, false, call(module::readWeight, "{}"));
    }

    @Test
    public void printLabel() throws Exception {
        assertAnswer(1001, false, call(module::printLabel, "{}"));

        ServerSocket printer = device("00:11:22:33:44:01");
        call(module::bleConn, "{bleAddress:'00:11:22:33:44:01'}");
        // The test accepts after bleConn so it holds the printer side of the link and can read the
        // pages sent to it.
        Socket link = printer.accept();
        DataInputStream in = new DataInputStream(link.getInputStream());

        // Empty params print the test receipt, a page 384 dots wide and 400 high.
        assertAnswer(1000, true, call(module::printLabel, "{}"));
        assertPage(in, 384, 400);

        StringBuilder rows = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            // Builds six rows such as {name:'纸板1',weight:'1.5kg',je:'1.00'}, in the lenient JSON
            // form (unquoted keys, single quotes) that fastjson parses.
            rows.append(i > 1 ? "," : "").append("{name:'纸板").append(i).append("',weight:'").append(i).append(".5kg',je:'").append(i).append(".00'}");
        }
        assertAnswer(1000, true, call(module::printLabel, "{isTest:false,hh:'1-101',prints:[" + rows + "]}"));
        // Six rows make this page 460 dots high, against 400 for the test page.
        assertPage(in, 384, 460);

        // A real receipt with no prints fails with 2002.
        assertAnswer(2002, false, call(module::printLabel, "{isTest:false,hh:'1-101'}"));

        // After the link closes, the test waits until the check stops answering 1000. Only then
        // must a print fail with 2002.
        link.close();
        for (int i = 0; i < 50 && call(module::checkBleConn, "{}").getIntValue("code") == 1000; i++) {
            Thread.sleep(100);
        }
        assertAnswer(2002, false, call(module::printLabel, "{}"));
    }

    /** Reads one PBM page from the printer's link and checks its size and that it has black dots. */
    private static void assertPage(DataInputStream in, int width, int height) throws IOException {
        // The text header of a binary PBM (P4): magic, then width and height.
        byte[] header = ("P4\n" + width + " " + height + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] received = new byte[header.length];
        in.readFully(received);
        assertEquals(new String(header, StandardCharsets.US_ASCII), new String(received, StandardCharsets.US_ASCII));
        // Rows are packed 8 dots to a byte and rounded up. At width 384 that is 48 bytes a row, so
        // 19200 bytes for 400 rows.
        byte[] bits = new byte[(width + 7) / 8 * height];
        in.readFully(bits);
        int black = 0;
        for (byte b : bits) {
            // The mask stops sign extension, which would make a negative byte count 32 bits.
            black += Integer.bitCount(b & 0xff);
        }
        assertTrue(black > 0);
        // The page must be neither blank nor solid black.
        assertFalse(black == width * height);
    }
}
