/*
 * Serves one device over an accepted TCP socket on a background thread. It collects bytes until
 * the line goes quiet, then either writes a reply straight back over the same socket (messages
 * under 50 characters) or hands the message to a shared pool that POSTs it to the configured
 * server URL (50 or more). The call method only starts that thread and returns this object, so the
 * caller keeps a handle for getDeviceId and setDeviceCommand while the reader thread fills in, out
 * and deviceId. Every exit from the reader closes the streams and socket and decrements
 * CommandThread.countConnections.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *
 * Thread for sending & receiving command to & from server. Each devices will
 * have single connection to the server
 *
 */
public class CommandThreadSingle implements Callable {

    Socket socket;
    // volatile, as the reader thread sets deviceId and out while other threads call
    // getDeviceId and setDeviceCommand.
    volatile String deviceId;
    private String deviceCommand;
    /**
     * in and out stay null until the reader thread started by call opens them, so
     * getOutputConnection and setDeviceCommand see null before that happens.
     */
    BufferedReader in = null;
    volatile OutputStream out = null;
    /**
     * Static, so one unbounded cached pool is shared by every connection for both log writes and
     * HTTP posts; threads are created on demand and reused when idle.
     */
    static ExecutorService httpThreadPool = Executors.newCachedThreadPool();
    public final int threadNo;

    /**
     * Only stores the socket and number; no I/O happens until call is invoked.
     */
    public CommandThreadSingle(Socket socket, int threadNo) throws Exception, Error {
        this.socket = socket;
        this.threadNo = threadNo;
    }

    @Override
    public Object call() throws Exception {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // setting timeout of 2 minutes
                    socket.setSoTimeout(2 * 60 * 1000);

                    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                    out = socket.getOutputStream();

                    // sbData holds one message. With the ISO-8859-1 reader each byte becomes one
                    // char from 0 to 255, so echoing with getBytes("ISO-8859-1") writes back
                    // exactly the bytes received.
                    StringBuffer sbData = new StringBuffer();

                    // Need a loop to  process commands from the same device repeatedly
                    while (true) {
                        // The 1.5 s pause lets a burst of bytes arrive before draining. A message
                        // counts as complete only when, after this pause and the drain, no further
                        // byte is ready; if bytes are still arriving, the wait loop below is
                        // skipped and the outer loop drains again into the same buffer.
                        Thread.sleep(1500);

                        // this will add characters to the stringbuffer as long as more are ready to be read
                        while (in.ready()) {
                            // Characters are read only while ready reports them buffered, so this
                            // drain does not block.
                            sbData.append((char) in.read());
                        }

                        // wait while no more characters are being received
                        while (!in.ready()) {

                            // Check if there is any data in the stringbuffer
                            if (sbData.length() > 0) {

                                String strData = sbData.toString();

                                /**
                                 * if the data length is less than 50 characters, it is written back over the
                                 * connection, or replaced by the configured response text if there is one
                                 */
                                if (strData.length() < 50) {
                                    // Short messages are logged twice, as text and as hex, before
                                    // any reply is written.
                                    appendLog(strData,"DataLog.txt");
                                    appendLog("Original received data from server in hex less than 50 characters : " + asciiToHex(strData),"DataLog.txt");

                                    //COMMAND_REQUEST_RESPONSE is the configured response
                                    if (CommandThread.COMMAND_REQUEST_RESPONSE.trim().length() > 0) {
                                        // Only the first ':' splits the configured value: "ACK:OK"
                                        // replies "OK", "A:B:C" replies "B:C", and "ACK:" or "ACK"
                                        // with no colon echoes the received text.
                                        if (CommandThread.COMMAND_REQUEST_RESPONSE.indexOf(":") != -1) {

                                            String command = CommandThread.COMMAND_REQUEST_RESPONSE.substring(0, CommandThread.COMMAND_REQUEST_RESPONSE.indexOf(":"));

                                            try {

                                                //gets the rest of the characters if any after ':' of the configured response
                                                String additional = CommandThread.COMMAND_REQUEST_RESPONSE.substring(CommandThread.COMMAND_REQUEST_RESPONSE.indexOf(":") + 1);

                                                if (additional.length() == 0) {
                                                    appendLog("Sent data to server in hex : " + asciiToHex(strData),"DataLog.txt");

                                                    //nothing after ':' so the received data is sent back as it is
                                                    out.write(strData.getBytes("ISO-8859-1"));
                                                    out.flush();
                                                } else {

                                                    //this sends only the characters after ':' instead of the received data
                                                    appendLog("Sent data to server in hex : " + asciiToHex(additional),"DataLog.txt");
                                                    out.write(additional.getBytes("ISO-8859-1"));
                                                    out.flush();
                                                }
                                            } catch (Exception e) {
                                                // on any failure the received data is sent back as it is
                                                appendLog("Sent data to server in hex : " + asciiToHex(strData), "DataLog.txt");
                                                out.write(strData.getBytes("ISO-8859-1"));
                                                out.flush();
                                            }
                                        } else {

                                            // no ':' in the configured response
                                            //this would send the received data back without any additional characters
                                            appendLog("Sent data to server in hex : " + asciiToHex(strData), "DataLog.txt");
                                            out.write(strData.getBytes("ISO-8859-1"));
                                            out.flush();
                                        }
                                    } else {

                                        //if no response is configured, then below block will just send the data back
                                        appendLog("Sent data to server in hex : " + asciiToHex(strData), "DataLog.txt");
                                        out.write(strData.getBytes("ISO-8859-1"));
                                        out.flush();
                                    }

                                } else {

                                    /**
                                     * If the data length is 50 or more, the DeviceId is taken from the received
                                     * data by taking the String before the first comma ','
                                     * 
                                     */
                                    appendLog(strData,"DataLog.txt");
                                    appendLog("Original received data from server in hex greater than 50 characters : " + asciiToHex(strData), "DataLog.txt");
                                    // The id is everything before the first comma, so
                                    // "123,45.6,..." gives "123". A message of 50 or more
                                    // characters without a comma makes substring throw, and the
                                    // RuntimeException handler below logs it before the connection
                                    // is closed.
                                    deviceId = strData.substring(0, strData.indexOf(","));

                                    // if the received data starts with the device Id, then the received data will be logged in
                                    //cmd-response.txt, otherwise it is logged as invalid

                                    if (deviceId != null) {
                                        if (strData.startsWith(deviceId)){
                                            System.out.println("Data Received:" + strData);
                                            appendLog("Data Received : " + strData,"cmd-response.txt");
                                        }else{
                                            appendLog("Invalid Data Received : " + strData,"cmd-response.txt");
                                        }
                                    }

                                    // The post runs on the shared pool so the reader loop does not
                                    // wait for the HTTP round trip; as a result, posts from one
                                    // device can finish in any order.
                                    // strData is effectively final, so resetting sbData
                                    // afterwards does not change the text that is posted.
                                    httpThreadPool.execute(new Runnable() {
                                        // this posts the received data along with the remote address and port to SERVERURL
                                        @Override
                                        public final void run()
                                        {
                                            String urlstring = CommandThread.SERVERURL;

                                            // This would log the posted URL
                                            appendLog("Posted Url : " + urlstring + "?data=" + strData + "&ip=" + socket.getRemoteSocketAddress().toString() + "&port=" + socket.getPort(), "DataLog.txt");
                                            // The logged URL shows raw values, while the body
                                            // actually sent has data and the remote address
                                            // form-encoded; the port is a plain int.
                                            String strResp = excutePost(urlstring, "data=" + formEncode(strData) + "&ip=" + formEncode(socket.getRemoteSocketAddress().toString()) + "&port=" + socket.getPort());
                                            // excutePost returns "Error" or "0" on failure instead
                                            // of throwing, so failures are also logged here as if
                                            // they were a response.
                                            if (strResp.length() > 0 && !strResp.equals("")) {
                                                appendLog("Response for " + strData + " :" + strResp, "Log.txt");
                                            }
                                        }
                                    });
                                }

                                // A fresh buffer starts the next message, and break leaves the
                                // wait loop so the outer loop pauses and reads again.
                                sbData = new StringBuffer();
                                break;
                            } else {
                                // ready() never reports the end of the stream, so wait on one
                                // char read ahead: -1 means the device hung up, and a device
                                // silent for 2 minutes hits the socket timeout. Either way only
                                // the cleanup in finally runs.
                                in.mark(1);
                                if (in.read() == -1) {
                                    throw new IOException("End of Stream");
                                }
                                in.reset();
                            }
                        }

                    }
                } catch (SocketTimeoutException e) {
                    // read timed out; the connection is closed below
                } catch (IOException e) {
                    // connection ended or idle too long; the connection is closed below
                } catch (RuntimeException e) {
                    // Runtime failures, such as a long message without a comma, are logged with
                    // whatever deviceId holds at that moment, then the connection is closed.
                    appendLog("Error T " + deviceId + " CTSingle:" + e.getMessage(), "ErrorLog.txt");
                    e.printStackTrace();
                } catch (Exception e) {
                    appendLog("Error T " + deviceId + " CTSingle:" + e.getMessage(), "ErrorLog.txt");
                    e.printStackTrace();
                } catch (Error e) {
                    appendLog("Error e T " + deviceId + " CTSingle:" + e.getMessage(), "ErrorLog.txt");
                    e.printStackTrace();
                } finally {
                    // finally runs on every exit, so the counter drops exactly once per reader
                    // thread and deviceId stops reporting the device. Close failures are ignored
                    // so that each later close still runs.
                    deviceId = "";
                    CommandThread.countConnections.decrementAndGet();
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {

                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {

                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }).start();

        return this;
    }

    /**
     * Function to write log to a file The log file is generated on current
     * folder, name prefixed with day-month-year, the command port and file name passed
     *
     */
    public static void appendLog(String strMsg, String fileName) {
        // Writing is handed to the shared pool, so callers never block on disk and the method
        // returns before the line is written; lines from concurrent calls may reach the file in
        // any order.
        httpThreadPool.execute(new Runnable() {
            @Override
            public final void run() {
                BufferedWriter bufferedWriter = null;
                FileWriter fileWriter = null;

                String dateFormat = "dd-MM-yyyy HH:mm:ss";
                // A new SimpleDateFormat is built per task because that class is not thread-safe
                // and these tasks run concurrently.
                SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormat);//dd-MM-yyyy HH:mm:ss
                Date now = Calendar.getInstance().getTime();
                String strDate = sdfDate.format(now);
                File log = null;
                try {
                    if (strDate.length() > 10) {
                        // The first ten characters are the dd-MM-yyyy part, giving one file per
                        // day, port and log name in the working directory, such as
                        // dd-MM-yyyy_<port>_DataLog.txt.
                        log = new File(System.getProperty("user.dir") + File.separator + strDate.substring(0, 10) + "_" + CommandThread.COMMAND_PORT + "_" + fileName);
                    } else {
                        log = new File(System.getProperty("user.dir") + File.separator + CommandThread.COMMAND_PORT + "_" + fileName);
                    }
                    // if file doesnt exists, then create it
                    if (!log.exists()) {
                        try {
                            log.createNewFile();
                        } catch (Exception e) {
                            // If the file cannot be created, the message is dropped without any
                            // report.
                            return;
                        }
                    }

                    //true = append file
                    fileWriter = new FileWriter(log, true);
                    bufferedWriter = new BufferedWriter(fileWriter);

                    bufferedWriter.append(strDate + " " + strMsg);
                    bufferedWriter.newLine();

                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                } finally {
                    // Closing the BufferedWriter flushes the appended line; the FileWriter is
                    // closed separately for the case where the wrapper was never created.
                    if (bufferedWriter != null) {
                        try {
                            bufferedWriter.close();
                        } catch (Exception e) {
                        }
                    }
                    if (fileWriter != null) {
                        try {
                            fileWriter.close();
                        } catch (Exception e) {
                        }
                    }

                }
            }
        });
    }

    //Getter method to return the device Id from the received data.
    public String getDeviceId() {
        // Null before the first long message arrives, and an empty string once the connection has
        // ended.
        return deviceId;
    }

    // method to get output Stram
    public OutputStream getOutputConnection() {
        return out;
    }

    /**
     * Writes the command as UTF-8 bytes straight to the device socket on the caller's thread,
     * unlike the reader's ISO-8859-1 echo; null or empty commands are ignored. If out is not yet
     * opened or the socket is closed, the exception is only printed and logged, and the command is
     * not retried.
     */
    public void setDeviceCommand(String command) {
        deviceCommand = command;
        try {
            if (deviceCommand != null) {
                if (!deviceCommand.equals("")) {
                    out.write(deviceCommand.getBytes("UTF-8"));
                    System.out.println("Command " + deviceCommand + " sent to device " + deviceId);
                    appendLog("Command " + deviceCommand + " sent to device " + deviceId, "cmd-response.txt");
                    // Cleared only after a successful write; after a failure the field keeps the
                    // unsent command.
                    deviceCommand = "";
                }
            }
        } catch (Exception e) {
            System.out.println("Error sending command to " + deviceId + ":" + e.getMessage());
            appendLog("ERROR setDeviceCommand() " + e, "cmd-response.txt");
        }
    }

    /**
     * Sending post data to Server and recieving response
     *
     */
    public static String excutePost(String targetURL, String urlParameters) {
        // result starts as "Error" and is replaced only once the body has been read, so every
        // failure returns "Error". RuntimeException and Error are logged, while other exceptions,
        // such as connection or HTTP failures raised by getInputStream, return quietly.
        URL url;
        HttpURLConnection connection = null;

        InputStream in = null;
        OutputStream out = null;
        DataOutputStream wr = null;
        String result = "Error";

        try {
            //Create connection
            url = new URL(targetURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is counted with the default charset, while writeBytes sends the low
            // byte of each char; the two agree because the parameters are form-encoded and
            // therefore ASCII.
            connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            //Send request
            out = connection.getOutputStream();
            wr = new DataOutputStream(out);
            wr.writeBytes(urlParameters);
            wr.flush();
            // Closing the request writer ends the upload before getInputStream waits for the
            // reply.
            wr.close();

            //get the response
            in = connection.getInputStream();
            result = generateString(in);
            return result;

        } catch (RuntimeException e) {
            appendLog("CTSingle ExecutePost Error: " + e.getMessage(), "ErrorLog.txt");
            return result;
        } catch (Exception e) {
            return result;
        } catch (Error e) {
            appendLog("CTSingle ExecutePost Error e: " + e.getMessage(), "ErrorLog.txt");
            return result;
        } finally {
            //close the streams
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {

                }
            }

            //disconnect the connection
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String formEncode(String value) {
        try {
            // Every Java platform must support ISO-8859-1, so the checked exception is not
            // expected; it is rethrown unchecked rather than returning null. For example, "a b,c"
            // encodes to "a+b%2Cc".
            return URLEncoder.encode(value, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Generation of string from inputstream
     *
     */
    private static String generateString(InputStream stream) {
        try {
            // Reads the body one byte at a time and turns each byte into one char, so a multibyte
            // UTF-8 reply arrives as several chars; a read failure returns "0".
            StringBuffer buffer = new StringBuffer();
            int i;

            while ((i = stream.read()) != -1) {
                buffer.append((char) i);
            }
            return String.valueOf(buffer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "0";
        } catch (Exception ioe) {
            ioe.printStackTrace();
            return "0";
        } catch (Error e) {
            e.printStackTrace();
            return "0";
        }
    }

    public String convertStringToHex(String str) {
        char[] chars = str.toCharArray();

        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            // Two digits per char, so "A\n" gives "410a" and convertHexToString reads it back.
            hex.append(String.format("%02x", (int) chars[i]));
        }

        return hex.toString();
    }

    public String convertHexToString(String hex) {

        // Reads the input two hex digits at a time. An odd trailing digit is ignored because the
        // loop stops at length - 1, so "414" gives "A", and a non-hex pair makes parseInt throw
        // NumberFormatException to the caller.
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char) decimal);
            temp.append(decimal);
        }
        // Prints the decimal codes run together with no separator, so "4142" prints "6566".
        System.out.println("Decimal : " + temp.toString());
        return sb.toString();
    }

    public String asciiToHex(String asciiValue) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < asciiValue.length(); i++) {
            // Same two-digit per-char encoding as convertStringToHex, and the one used in the log
            // lines above; for example, "Hi" gives "4869".
            sb.append(String.format("%02x", (int) asciiValue.charAt(i)));
        }
        return sb.toString();
    }
}
