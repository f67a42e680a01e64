/*
 * Tests drive the server over real sockets: startServer binds CommandThread.start once to a free
 * port, each test opens device sockets, writes bytes and reads replies through read and send, and
 * logLine polls the dated log files that the server writes asynchronously. The settings
 * COMMAND_REQUEST_RESPONSE and SERVERURL are static and shared, so tests assign them just before
 * use. stopServer closes the listening socket, which ends the accept loop.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandThreadTest {

    static ServerSocket server;

    @BeforeAll
    static void startServer() throws IOException {
        // COMMAND_PORT must be set before start binds it; log file names also carry this port,
        // which is how logLine finds this run's logs.
        CommandThread.COMMAND_PORT = freePort();
        server = CommandThread.start();
    }

    /** A port where nothing listens once this returns. */
    static int freePort() throws IOException {
        // Port 0 lets the system choose; closing the socket frees the number, so start can bind
        // it, or the error tests can use it as a URL where nothing answers.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.close();
    }

    static Socket device() throws IOException {
        Socket device = new Socket("localhost", CommandThread.COMMAND_PORT);
        // The server waits 1.5 s before it takes a message, so replies need more than that.
        device.setSoTimeout(10000);
        return device;
    }

    static byte[] read(Socket device, int length) throws IOException {
        InputStream in = device.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Stops at length bytes or at end of stream, so a shorter array means the peer closed
        // early; a silent peer makes read throw once SO_TIMEOUT passes.
        while (got.size() < length) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            got.write(b);
        }
        return got.toByteArray();
    }

    static String send(Socket device, String message, int replyLength) throws IOException {
        // ISO-8859-1 turns each char below 256 into one byte, so a reply length in chars equals
        // its length in bytes: "ping2" is 5.
        device.getOutputStream().write(message.getBytes(StandardCharsets.ISO_8859_1));
        return new String(read(device, replyLength), StandardCharsets.ISO_8859_1);
    }

    /** Waits for the asynchronous appendLog to write a line holding text to today's log. */
    static void logLine(String fileName, String text) throws Exception {
        // The name follows dd-MM-yyyy, then the port, then fileName, each joined by an underscore,
        // inside the working directory.
        File log = new File(System.getProperty("user.dir"), new SimpleDateFormat("dd-MM-yyyy").format(new Date())
                + "_" + CommandThread.COMMAND_PORT + "_" + fileName);
        // Up to 100 tries 100 ms apart, about 10 s, rereading the whole file each time because the
        // line may be written late.
        for (int i = 0; i < 100; i++) {
            if (log.exists()) {
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1)) {
                    if (line.contains(text)) {
                        return;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no line with " + text + " in " + log);
    }

    @Test
    void shortMessageIsEchoedByteForByteAndLogged() throws Exception {
        CommandThread.COMMAND_REQUEST_RESPONSE = "";
        // Byte 0xE9 checks that a value above 127 comes back unchanged and is logged as e9, giving
        // the hex 68656c6c6fe9 for all six bytes.
        byte[] message = {'h', 'e', 'l', 'l', 'o', (byte) 0xE9};
        try (Socket device = device()) {
            device.getOutputStream().write(message);
            assertArrayEquals(message, read(device, message.length));
        }
        logLine("DataLog.txt", "less than 50 characters : 68656c6c6fe9");
        logLine("DataLog.txt", "Sent data to server in hex : 68656c6c6fe9");
    }

    @Test
    void configuredResponseReplacesOrEchoesShortMessages() throws Exception {
        try (Socket device = device()) {
            // The setting is expected to apply per message on one connection: "ACK:OK" gives the
            // text after the colon, while "ACK:" with an empty part and "ACK" with no colon both
            // give the echo.
            CommandThread.COMMAND_REQUEST_RESPONSE = "ACK:OK";
            assertEquals("OK", send(device, "ping1", 2));
            CommandThread.COMMAND_REQUEST_RESPONSE = "ACK:";
            assertEquals("ping2", send(device, "ping2", 5));
            CommandThread.COMMAND_REQUEST_RESPONSE = "ACK";
            assertEquals("ping3", send(device, "ping3", 5));
        } finally {
            // Reset in finally so that later short-message tests get the echo even when an
            // assertion here fails.
            CommandThread.COMMAND_REQUEST_RESPONSE = "";
        }
    }

    @Test
    void hexHelpers() throws Exception {
        // Only the hex helpers are called, so no socket is needed.
        CommandThreadSingle single = new CommandThreadSingle(null, 0);
        assertEquals("4869e9", single.asciiToHex("Hi\u00e9"));
        assertEquals("410a", single.convertStringToHex("A\n"));
        // "41424" has odd length, and the expected "AB" shows the trailing nibble is dropped.
        assertEquals("AB", single.convertHexToString("41424"));
    }

    @Test
    void longMessageIsPostedToServerUrlAndItsAnswerLogged() throws Exception {
        // Capacity 1 holds the single POST body, and poll waits up to 10 s for it.
        BlockingQueue<String> posts = new ArrayBlockingQueue<>(1);
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            posts.add(body);
            // The answer "stored N", with N the body length, lets the test predict the logged
            // response.
            byte[] answer = ("stored " + body.length()).getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        web.start();
        try (Socket device = device()) {
            CommandThread.SERVERURL = "http://localhost:" + web.getAddress().getPort() + "/";
            // At 52 chars and with commas, the message is long enough to be forwarded rather than
            // echoed.
            String message = "123,45.6,forwarded reading, with a space and a comma";
            device.getOutputStream().write(message.getBytes(StandardCharsets.ISO_8859_1));

            String body = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull(body);
            // The device's local address is the remote end seen by the server; each field is
            // form-encoded in ISO-8859-1, so spaces become + and commas %2C.
            String ip = device.getLocalSocketAddress().toString();
            assertEquals("data=" + URLEncoder.encode(message, "ISO-8859-1") + "&ip=" + URLEncoder.encode(ip, "ISO-8859-1")
                    + "&port=" + device.getLocalPort(), body);
            logLine("Log.txt", "Response for " + message + " :stored " + body.length());
            logLine("cmd-response.txt", "Data Received : " + message);
        } finally {
            web.stop(0);
        }
    }

    @Test
    void longMessageErrorPaths() throws Exception {
        // Nothing listens at this port, so the POST fails and the expected logged response is
        // Error.
        CommandThread.SERVERURL = "http://localhost:" + freePort() + "/";
        String unreachable = "321,nobody listens at SERVERURL for this reading here";
        try (Socket device = device()) {
            device.getOutputStream().write(unreachable.getBytes(StandardCharsets.ISO_8859_1));
            logLine("Log.txt", "Response for " + unreachable + " :Error");
        }
        // With no comma, the server is expected to close the connection, so read returns -1, and
        // to log the substring failure with end -1.
        String noComma = "a long message of fifty characters or more without any comma";
        try (Socket device = device()) {
            device.getOutputStream().write(noComma.getBytes(StandardCharsets.ISO_8859_1));
            assertEquals(-1, device.getInputStream().read());
            logLine("ErrorLog.txt", "Error T null CTSingle:begin 0, end -1, length " + noComma.length());
        }
    }

    @Test
    void consoleCommandReachesOnlyTheDeviceWithThatId() throws Exception {
        CommandThread.SERVERURL = "http://localhost:" + freePort() + "/";
        // The text before the first comma, 111 and 222, is the id each device is expected to
        // report.
        String first = "111,first device identifies itself with this reading";
        String second = "222,second device identifies itself with this reading";
        try (Socket device111 = device(); Socket device222 = device()) {
            device111.getOutputStream().write(first.getBytes(StandardCharsets.ISO_8859_1));
            device222.getOutputStream().write(second.getBytes(StandardCharsets.ISO_8859_1));
            logLine("cmd-response.txt", "Data Received : " + first);
            logLine("cmd-response.txt", "Data Received : " + second);

            // Only the part after the first space, the 9 bytes "RESET now", should reach
            // device222.
            CommandThread.sendCommand("222 RESET now");
            assertEquals("RESET now", new String(read(device222, 9), StandardCharsets.UTF_8));
            logLine("cmd-response.txt", "Command RESET now sent to device 222");

            // Id 999 matches no device; the 500 ms timeouts turn "nothing arrives" into
            // SocketTimeoutException on both sockets.
            CommandThread.sendCommand("999 RESET");
            device111.setSoTimeout(500);
            device222.setSoTimeout(500);
            assertThrows(SocketTimeoutException.class, () -> device111.getInputStream().read());
            assertThrows(SocketTimeoutException.class, () -> device222.getInputStream().read());
        }
    }
}
