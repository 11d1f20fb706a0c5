/*
 * Works out which command language a Bluetooth printer speaks (ESC/POS, CPCL or TSPL) and returns
 * it as the enum constant's name. detectPrinterType first matches keywords in the device name.
 * Only when that gives UNKNOWN does it open an RFCOMM socket and hand it to detectByTestCommands,
 * which sends each probe in testCommands and judges the replies with isResponseCommand. The static
 * testCommands map is filled by detectByDeviceName, so that method must run before any probing.
 * Probing reports its choice to StartBaseClass.setPrinterType and ends with a test print, and an
 * undecided probe falls back to ESC_POS.
 */
package com.melrinex.software.sfrphone.scanprinter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.melrinex.software.sfrphone.MainActivity;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PrinterTypeDetector {
    private static final String TAG = "PrinterTypeDetector";

    /**
     * Probe bytes per protocol. Insertion order makes probing try ESC_POS, then CPCL, then TSPL.
     * detectByDeviceName refills the map on every call, and repeated puts replace the values
     * without changing that order.
     */
    static public Map<PrinterType, byte[]> testCommands = new LinkedHashMap<>();

    /**
     * Returns ESC_POS, CPCL, TSPL or NOT_CONNECTED as a string. A name match wins whenever it
     * gives anything but UNKNOWN; otherwise a live probe decides, with ESC_POS as the default. Any
     * exception outside the reflection ones, such as a failed connect, yields NOT_CONNECTED.
     */
    @SuppressLint("MissingPermission")
    public static String detectPrinterType(String name, BluetoothDevice device) {
        BluetoothSocket socket = null;
        String mode = "";
        try {

            // Besides matching the name, this call fills testCommands, which the probe below
            // reads.
            mode = detectByDeviceName(name);
            Log.d(TAG+ " " + Jon.logWithLineNumber() + ": ",
                    "Detected by device name: " + mode);
            if (mode.equals(PrinterType.UNKNOWN.toString())) {
                ActivityCompat.checkSelfPermission(MainActivity.CONTEXT, Manifest.permission.BLUETOOTH_SCAN);
                // Discovery is cancelled and given 500 ms to stop, so the connect below does not
                // run alongside a scan.
                if (MainActivity.adapterBt.isDiscovering()) {
                    MainActivity.adapterBt.cancelDiscovery();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // The name was not enough, connect and probe the printer
                try {
                    // createRfcommSocket is reached by reflection and called with the fixed
                    // channel 1. If reflection fails, the exceptions are swallowed and mode stays
                    // UNKNOWN, so the final check turns it into ESC_POS.
                    Method m = device.getClass().getMethod(
                            "createRfcommSocket", int.class);
                    socket = (BluetoothSocket) m.invoke(device, 1);
                    socket.connect();
                    mode = detectByTestCommands(socket,  device);
                    if (!mode.equals(PrinterType.UNKNOWN.toString())){
                        Log.d(TAG+ " " + Jon.logWithLineNumber() + ": ",
                                "Detected by test commands: " + mode);
                    } else {
                        mode = PrinterType.ESC_POS.toString();
                    }
                    // Returning here still runs the finally block, so the socket is closed once
                    // probing ends.
                    return mode;
                } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                    // Socket could not be created: keep the type found so far
                }
            }

        } catch (Exception e) {
            Log.e(TAG+ " " + Jon.logWithLineNumber() + ": ",
                    "Detection error: " + e.getMessage());
            // Reached by connect failures and any other runtime error; the caller gets
            // NOT_CONNECTED instead of a type.
            mode = PrinterType.NOT_CONNECTED.toString();
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG+ " " + Jon.logWithLineNumber() + ": ",
                            "Disconnect error: " + e.getMessage());
                }
            }
        }
        // Covers the path where reflection could not create the socket: mode is still UNKNOWN and
        // becomes ESC_POS.
        if (mode.equals(PrinterType.UNKNOWN.toString())) mode = PrinterType.ESC_POS.toString();
        return mode;
    }


    /**
     * Checks substrings in a fixed group order, and the first matching group wins. A made-up name
     * such as "ABC-RP58" hits the "RP" check and is ESC_POS without the later groups being looked
     * at. A null name gives UNKNOWN. A confidence is recorded, but only the type name is returned.
     */
    public static String detectByDeviceName(String deviceName) {
        PrinterDetectionResult result = new PrinterDetectionResult();
        // Refilling the shared probe map is a side effect of this call; detectByTestCommands
        // iterates this map.
        testCommands.put(PrinterType.ESC_POS, new byte[]{0x1B, 0x40});
        testCommands.put(PrinterType.CPCL,("! U1 getvar \"appl.name\"\r\n").getBytes());
        testCommands.put(PrinterType.TSPL,("SIZE 80 mm,50 mm\r\n").getBytes());
        if (deviceName == null) {
            result.type = PrinterType.UNKNOWN;
            return result.type.toString();
        }

        // Upper-casing makes every keyword check case-insensitive. For example, "tsc label"
        // becomes "TSC LABEL", misses every ESC/POS and CPCL keyword and lands on TSPL.
        result.deviceName = deviceName.toUpperCase();

        // 1. ESC/POS printers
        if (result.deviceName.contains("EPSON") ||
                result.deviceName.contains("STAR") ||
                result.deviceName.contains("CITIZEN") ||
                result.deviceName.contains("POS") ||
                result.deviceName.contains("RECEIPT") ||
                result.deviceName.contains("RP") ||
                (result.deviceName.contains("TSP") && !result.deviceName.contains("TSPL")) || // TSPL - ниже, п. 3
                result.deviceName.contains("TM")) {
            result.type = PrinterType.ESC_POS;
            result.confidence = 90;

        }
        // 2. CPCL printers (Zebra)
        else if (result.deviceName.contains("ZEBRA") ||
                result.deviceName.contains("ZP") ||
                result.deviceName.contains("ZD") ||
                result.deviceName.contains("CP")) {
            result.type = PrinterType.CPCL;
            result.confidence = 95;
        }
        // 3. TSPL printers
        else if (result.deviceName.contains("TSC") ||
                result.deviceName.contains("GODEX") ||
                result.deviceName.contains("TSPL")) {
            result.type = PrinterType.TSPL;
            result.confidence = 90;
        }
        // 4. Generic Bluetooth printers
        else if (result.deviceName.contains("BT-PRINTER") ||
                result.deviceName.contains("BLUETOOTH PRINT")) {
            // Generic names get 70, which PrinterDetectionResult.isConfident does not count as
            // confident.
            result.type = PrinterType.ESC_POS;
            result.confidence = 70;
        } else {
            result.type = PrinterType.UNKNOWN;
            result.confidence = 0;
        }

        return result.type.toString();
    }

    // Probes the connected printer with the test commands
    @SuppressLint("MissingPermission")
    public static String detectByTestCommands(BluetoothSocket socket, BluetoothDevice device) {
        // Needs an already connected socket and a filled testCommands map. Each probe is written
        // and given 100 ms, and only bytes already buffered are read, so a slow printer counts as
        // silent. The first accepted reply ends the loop and is also pushed to
        // StartBaseClass.setPrinterType.
        PrinterDetectionResult result = new PrinterDetectionResult();
        ActivityCompat.checkSelfPermission(MainActivity.CONTEXT, Manifest.permission.BLUETOOTH_CONNECT);
        // The name is used only for the model fallback and the test print. It may be null, which
        // the fallback checks for.
        String nameDevice = device.getName();
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            // isResponseCommand accepts any non-blank reply for ESC_POS, which is probed first. So
            // a printer that answers the first probe with anything but whitespace is classed
            // ESC_POS before CPCL or TSPL are tried.
            for (Map.Entry<PrinterType, byte[]> commands : testCommands.entrySet()) {
                inputStream = null;
                outputStream = null;
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            PrinterType protocol = commands.getKey();
                byte[] command = commands.getValue();
                try{
                    outputStream.write(command);
                    outputStream.flush();
                    Thread.sleep(100);
                    byte[] buffer = new byte[1024];
                    // available() reports only bytes already buffered and does not wait, which is
                    // why the sleep comes first.
                    int available = inputStream.available();
                    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", protocol.toString()+" Detection available: " + available);
                    if (available > 0) {
                        // Reads at most 1024 bytes. If 1500 are available, 1024 are read and the
                        // rest stay in the stream, where the next probe's available() will see
                        // them.
                        int bytesRead = inputStream.read(buffer, 0, Math.min(available, buffer.length));
                        if (bytesRead > 0) {
                            // Decoded with the platform default charset; only keywords and digits
                            // matter afterwards.
                            String response = new String(buffer, 0, bytesRead);
                            if (isResponseCommand(protocol, response)) {
                                result.type = protocol;
                                result.confidence = 80;
                                StartBaseClass.setPrinterType(protocol.toString());
                                break;
                            }
                        }
                    }else{
                        // Silence is followed up only for ESC_POS. A status request is sent, and
                        // any reply to it, up to 16 bytes, is enough to decide ESC_POS with
                        // confidence 95. Silent CPCL or TSPL probes just move on to the next
                        // entry.
                        if (protocol==PrinterType.ESC_POS) {
                            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", protocol.toString()+" \u041f\u044b\u0442\u0430\u0435\u043c\u0441\u044f \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043a\u043e\u043c\u0430\u043d\u0434\u044b \u0441\u0442\u0430\u0442\u0443\u0441\u0430");
                            byte[] statusCmd = {0x1B, 0x76};
                            outputStream.write(statusCmd);
                            outputStream.flush();
                            Thread.sleep(100);
                            int bytesReadStat;
                            byte[] statusResponse = new byte[16];
                            try {
                                if (inputStream.available() > 0) {
                                    bytesReadStat = inputStream.read(statusResponse);

                                    Log.e(TAG+ " " +Jon.logWithLineNumber()+": ", protocol.toString()+" Detection bytesReadStat: " + bytesReadStat);
                                    if (bytesReadStat > 0) {
                                        result.type = PrinterType.ESC_POS;
                                        result.confidence = 95;
                                        result.statusData = new String(statusResponse, 0, bytesReadStat);
                                        StartBaseClass.setPrinterType(protocol.toString());
                                        break;
                                    }

                                } else {
                                    // Printer is connected but sent no status
                                    Log.d("PrinterTypeDetector", "\u041d\u0435\u0442 \u043e\u0442\u0432\u0435\u0442\u0430 \u043e\u0442 \u043f\u0440\u0438\u043d\u0442\u0435\u0440\u0430 \u043d\u0430 \u0441\u0442\u0430\u0442\u0443\u0441\u043d\u044b\u0439 \u0437\u0430\u043f\u0440\u043e\u0441 (\u044d\u0442\u043e \u043d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e)");
                                    // When the status request also gets no reply, a device whose
                                    // name contains this model string is still taken as ESC_POS.
                                    // Other silent devices fall through to the next probe.
                                    if(nameDevice != null && nameDevice.contains("WPATP80D")) {// name-based fallback for this model
                                        result.type = PrinterType.ESC_POS;
                                        result.confidence = 80;
                                        StartBaseClass.setPrinterType(protocol.toString());
                                        break;
                                    }
                                }
                            } catch (IOException e) {
                                Log.e("PrinterTypeDetector", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0447\u0442\u0435\u043d\u0438\u044f: " + e.getMessage());
                            }

                        }
                    }
                } catch (InterruptedException | IOException e) {
                    // Command exchange failed: fall back to ESC/POS
                    result.type = PrinterType.ESC_POS;
                    // The loop continues after this, so a later probe with an accepted reply can
                    // still replace ESC_POS.
                    StartBaseClass.setPrinterType(result.type.toString());
                }
            }

            // Nothing was accepted, so the type defaults to ESC_POS and is reported the same way
            // as a detected one.
            if(result.type.toString().equals("UNKNOWN")) {
                result.type = PrinterType.ESC_POS;
                StartBaseClass.setPrinterType(result.type.toString());
            }

            Log.e(TAG+ " " + Jon.logWithLineNumber()+": ",  " \u041f\u044b\u0442\u0430\u0435\u043c\u0441\u044f \u043d\u0430\u043f\u0435\u0447\u0430\u0442\u0430\u0442\u044c ");
            // A test page is printed whatever type was chosen, using the streams from the last
            // probe round. The same feed-and-cut bytes follow the text for every type.
            byte[] textPrint = ("Hello! "+result.type.toString()+"-printer "+nameDevice).getBytes(StandardCharsets.UTF_8);
            byte[] feedCutCommand = new byte[] {
                    0x0A, 0x0A, 0x0A, // line feeds
                    0x1D, 0x56, 0x41, 0x00         // GS V A 0 - paper cut
            };
            outputStream.write(textPrint);
            outputStream.write(feedCutCommand);
            outputStream.flush();

        }catch (IOException ex){
            // Stream failure: return the type found so far
        }finally {

            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG+ " " + Jon.logWithLineNumber() + ": ",
                        "Disconnect error: " + e.getMessage());
            }
        }

        return result.type.toString();
    }

    /**
     * Trims and upper-cases the reply first. For ESC_POS the length test alone lets any non-blank
     * reply pass: "\r\n" trims to empty and fails, while "x" passes. CPCL needs one of three
     * keywords. TSPL passes on "TSC", "OK" or any digit, so "v1" is accepted. UNKNOWN and
     * NOT_CONNECTED always give false.
     */
    public static boolean isResponseCommand(PrinterType protocol, String response) {
        String resp = response.trim().toUpperCase();

        switch (protocol) {
            case ESC_POS:
                // any non-empty reply counts for ESC/POS
                return resp.contains("READY") ||
                        resp.contains("PAPER") ||
                        resp.contains("ERR") ||
                        resp.length() > 0;

            case CPCL:
                // reply to ! U1 getvar "appl.name"
                return resp.contains("ZEBRA") ||
                        resp.contains("APPLICATION") ||
                        resp.contains("VERSION");

            case TSPL:
                return resp.contains("TSC") ||
                        resp.contains("OK") ||
                        resp.matches(".*\\d+.*"); // contains digits

            default:
                return false;
        }
    }

    // Reads whatever reply the printer has already sent
    private static int checkPrinterResponse(BluetoothSocket socket) {
        // Returns how many already-buffered bytes were read, at most 1024, or 0 when nothing was
        // waiting or any exception occurred. The bytes themselves are discarded, and the input
        // stream is closed before returning.
        InputStream inputStream = null;
        try {
            inputStream = socket.getInputStream();

            if (inputStream != null) {
                byte[] buffer = new byte[1024];
                int available = inputStream.available();
                if (available > 0) {
                    return inputStream.read(buffer, 0, Math.min(available, buffer.length));
                }
            }
        } catch (Exception e) {
            // no reply: treat as nothing read
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG+ " " + Jon.logWithLineNumber() + ": ",
                        "Disconnect error: " + e.getMessage());
            }
        }

        return 0;
    }

    /**
     * UNKNOWN marks an undecided result. detectByDeviceName and detectByTestCommands can return
     * it, and detectPrinterType replaces it with ESC_POS. NOT_CONNECTED comes only from
     * detectPrinterType's general failure path.
     */
    public enum PrinterType {
        ESC_POS,
        CPCL,
        TSPL,
        UNKNOWN,
        NOT_CONNECTED
    }

    /**
     * Working record for one detection; only its type leaves the methods, as a name string.
     */
    public static class PrinterDetectionResult {
        public PrinterType type = PrinterType.UNKNOWN;
        public int confidence = 0; // confidence, 0-100
        public String deviceName = "";
        public String statusData = "";

        /**
         * Strictly above 70: the generic-name score of 70 is not confident, while 80, 90 and 95
         * are.
         */
        public boolean isConfident() {
            return confidence > 70;
        }
    }

}
