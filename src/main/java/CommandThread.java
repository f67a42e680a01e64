/*
 * The program's start. It loads the settings that every CommandThreadSingle reads, listens on
 * COMMAND_PORT and gives each accepted device socket its own CommandThreadSingle, keeping the
 * handle that call returns so that a command can later reach the device by its id.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CommandThread {

    // Settings read by CommandThreadSingle; main fills them from config.properties.
    public static int COMMAND_PORT;
    public static String SERVERURL;
    public static String COMMAND_REQUEST_RESPONSE = "";

    // Open device connections: raised on accept, lowered by each reader thread when it ends.
    public static final AtomicInteger countConnections = new AtomicInteger();

    /**
     * Handles returned by call, oldest first. A copy-on-write list, so the accept thread can add
     * while another thread walks it.
     */
    static final List<CommandThreadSingle> devices = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream file = new FileInputStream("config.properties")) {
            settings.load(file);
        }
        COMMAND_PORT = Integer.parseInt(settings.getProperty("COMMAND_PORT").trim());
        SERVERURL = settings.getProperty("SERVERURL");
        COMMAND_REQUEST_RESPONSE = settings.getProperty("COMMAND_REQUEST_RESPONSE", "");

        start();
        System.out.println("Listening on port " + COMMAND_PORT);

        // Each console line is a command for one device. At the end of input main returns, but
        // the accept thread keeps the server running.
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            sendCommand(line);
        }
    }

    /**
     * Sends a console line "<deviceId> <command>", split at its first space, to the newest device
     * that has identified itself with that id; a device that reconnects leaves its older handles
     * behind, and those no longer report the id once their connection has ended.
     */
    static void sendCommand(String line) {
        int space = line.indexOf(' ');
        String deviceId = space < 0 ? line : line.substring(0, space);
        String command = space < 0 ? "" : line.substring(space + 1);
        for (int i = devices.size() - 1; i >= 0; i--) {
            CommandThreadSingle device = devices.get(i);
            if (deviceId.equals(device.getDeviceId())) {
                device.setDeviceCommand(command);
                return;
            }
        }
        System.out.println("No connected device has id " + deviceId);
    }

    /**
     * Listens on COMMAND_PORT and accepts devices on a thread of its own, so the caller goes on
     * once the port is open. The accept thread is not a daemon: it keeps the program running.
     */
    static ServerSocket start() throws IOException {
        final ServerSocket server = new ServerSocket(COMMAND_PORT);
        new Thread(new Runnable() {
            @Override
            public final void run() {
                int threadNo = 0;
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        countConnections.incrementAndGet();
                        threadNo++;
                        devices.add((CommandThreadSingle) new CommandThreadSingle(socket, threadNo).call());
                    } catch (Exception e) {
                        // A closed server socket ends the loop; any other failure loses only
                        // that one connection.
                        if (!server.isClosed()) {
                            CommandThreadSingle.appendLog("Error accepting connection:" + e.getMessage(), "ErrorLog.txt");
                        }
                    }
                }
            }
        }).start();
        return server;
    }
}
