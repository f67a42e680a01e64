import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandThreadTest {

    static ServerSocket server;

    @BeforeAll
    static void startServer() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            CommandThread.COMMAND_PORT = free.getLocalPort();
        }
        server = CommandThread.start();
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
        device.getOutputStream().write(message.getBytes(StandardCharsets.ISO_8859_1));
        return new String(read(device, replyLength), StandardCharsets.ISO_8859_1);
    }

    /** Waits for the asynchronous appendLog to write a line holding text to today's log. */
    static String logLine(String fileName, String text) throws Exception {
        File log = new File(System.getProperty("user.dir"), new SimpleDateFormat("dd-MM-yyyy").format(new Date())
                + "_" + CommandThread.COMMAND_PORT + "_" + fileName);
        for (int i = 0; i < 100; i++) {
            if (log.exists()) {
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1)) {
                    if (line.contains(text)) {
                        return line;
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
            CommandThread.COMMAND_REQUEST_RESPONSE = "ACK:OK";
            assertEquals("OK", send(device, "ping1", 2));
            CommandThread.COMMAND_REQUEST_RESPONSE = "ACK:";
            assertEquals("ping2", send(device, "ping2", 5));
            CommandThread.COMMAND_REQUEST_RESPONSE = "ACK";
            assertEquals("ping3", send(device, "ping3", 5));
        } finally {
            CommandThread.COMMAND_REQUEST_RESPONSE = "";
        }
    }

    @Test
    void hexHelpers() throws Exception {
        CommandThreadSingle single = new CommandThreadSingle(null, 0);
        assertEquals("4869e9", single.asciiToHex("Hi\u00e9"));
        assertEquals("41a", single.convertStringToHex("A\n"));
        assertEquals("AB", single.convertHexToString("41424"));
    }
}
