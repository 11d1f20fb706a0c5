/*
 * Sends print data to a Bluetooth printer in one of two modes fixed at construction. In service
 * mode a BluTService is created with a handler that passes each state message's arg1 to the
 * registered listener; the service is started and asked to connect at once, and send hands data to
 * it only while its state is STATE_CONNECTED. In terminal mode btService stays null, and each send
 * opens its own RFCOMM socket to the device address, writes the data in 1024-byte chunks and
 * closes the socket again.
 */
package com.melrinex.software.sfrphone.scanprinter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.melrinex.software.sfrphone.MainActivity;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class PTPrint {
    // Debugging
    private static final String TAG = "PTPrint";

    /**
     * Used for the permission checks and handed to BluTService as its context.
     */
    private final Activity activity;

    private BluTService btService = null;
    private BluetoothAdapter adapter;

    /**
     * Printer address; an empty string means no printer was chosen, which connect treats as a
     * reason to stop rather than connect.
     */
    private String device = "";

    /**
     * When true no service is created, so every method that touches btService must check this flag
     * or null first.
     */
    private boolean terminal;


    public interface SetStateChangedListener {
        void onChangedStatus(int status);
    }

    /**
     * Receives status codes from the handler and from state(); while it is null those codes are
     * dropped.
     */
    private SetStateChangedListener setStateChangedListener=null;

    public PTPrint(Activity activity, String devices, boolean terminalYes) {
        this.activity=activity;
        device=devices;
        terminal= terminalYes;
        adapter = MainActivity.adapterBt;
        if (!terminal) {
            // A Handler built without a Looper binds to the constructing thread's looper, so
            // status callbacks run on that thread.
            btService = new BluTService(activity, device, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Log.e("PTPrint "+Jon.logWithLineNumber()+": ", "setStateChangedListener != null " + (setStateChangedListener != null) + " msg.arg1 "+ msg.arg1);
                    if (setStateChangedListener != null) {
                        // STATE_CONNECT_FAILED additionally shows a hint to switch on terminal mode in
                        // settings before the status is passed on like any other.
                        if (msg.arg1 == BluTService.STATE_CONNECT_FAILED) {
                            Jon.static_toast_long("Попробуйте включить в настройках"+"\n"+"Работа ТЕРМИНАЛА");
                        }
                        // An exception thrown by the listener is swallowed so it cannot escape the
                        // handler.
                        try {
                            setStateChangedListener.onChangedStatus(msg.arg1);
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
            // The service is started before connect() asks it to open the connection.
            btService.start();
            connect();
        }else{
                if (setStateChangedListener!=null) this.setStateChangedListener.onChangedStatus(20);
        }

    }
    public boolean isAvailable(){return btService.isAvailable();}
    public boolean isEnabled(){
        if(terminal){
            // Terminal mode has no service, so the adapter is asked directly.
            return adapter.isEnabled();
        }else{
            return btService.isEnabled();
        }
    }
    public boolean isConnected(){
        if(terminal){
            // Terminal mode opens a connection per print job, so there is no lasting connection to
            // check.
            return true;
        }else{
            // Only STATE_CONNECTED counts as connected; any other state means data is not sent.
            if (btService.getState() != BluTService.STATE_CONNECTED)
                return false;
            else
                return true;
        }
    }

    public void setState(SetStateChangedListener setStateChangedListener){this.setStateChangedListener=setStateChangedListener;}

    /**
     * Lets callers push a status code through the same listener the handler uses.
     */
    public void state(int test){if (setStateChangedListener!=null)this.setStateChangedListener.onChangedStatus(test);}

    /**
     * Does nothing in terminal mode; with Bluetooth off or no printer chosen it stops the service
     * instead of connecting.
     */
    public void connect(){
        if (btService !=null) {
            if (!isEnabled()) {
                disconnect();
            } else {
                if (device.length()>0) btService.connect();
                else {
                    disconnect();
                    Jon.static_toast_short("Принтер не выбран");
                }
            }
        }
    }
    public void send(byte[] data){
        if (!terminal) {
            // In service mode data sent while not connected is silently dropped.
            if (isConnected())
                btService.send(data);
        }else{
            // Runs on the calling thread, which blocks through the connect, the writes and the
            // sleeps.
            printTerminal(data);
        }
    }
    public void disconnect(){
        if (btService !=null) btService.stop();
    }
    public void disconnectNoState(){
        // The listener is cleared first so stopping the service reports nothing through this
        // object.
        setStateChangedListener=null;
        if (btService !=null) btService.stopNoState();
    }

    /**
     * Returns a connected socket or null, never throws; channel 1 is tried first and the SPP-UUID
     * socket is the fallback.
     */
    @SuppressLint("MissingPermission")
    public BluetoothSocket connectToWPATP80D(BluetoothDevice bluetoothDevice) {
        try {
            try {
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT);
            }catch (Exception i){
                Log.e("WPATP80D", "Connection error: " + i.getMessage());
                return null;
            }
            // UUID стандартный для SPP
            UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            // Попробуем через рефлексию
            BluetoothSocket kanal1 = null;
            try {
                // createRfcommSocket(int) is not part of the public API, hence the reflective
                // lookup.
                Method m = bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
                kanal1 = (BluetoothSocket) m.invoke(bluetoothDevice, 1);
                kanal1.connect();
                return kanal1;
            } catch (Exception e) {
                // fallback стандартный; неподключенный сокет канала 1 закрываем
                if (kanal1 != null) try { kanal1.close(); } catch (IOException ignored) { }
                // Reached for any failure of the reflective path, including a connect() failure on
                // channel 1.
                BluetoothSocket socket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                return socket;
            }
        } catch (Exception e) {
            try {
                throw new IOException("Не удалось подключиться", e);
            } catch (Exception ex) {
                Log.e("WPATP80D", "Connection error: " + ex.getMessage());
            }
        }
        return null;
    }


    @SuppressLint({"LongLogTag", "MissingPermission"})
    public void printTerminal( byte[] data){
        ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN);
        // Discovery is cancelled and given 500 ms to settle before a connection is attempted.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            try { Thread.sleep(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }

        BluetoothDevice bluetoothDevice = adapter.getRemoteDevice(device);

        BluetoothSocket socket= connectToWPATP80D(bluetoothDevice);


        OutputStream out = null;

        try {
            // connectToWPATP80D уже подключил сокет (повторный connect() рвет канал), null - не подключился
            if (socket == null) {
                Jon.static_toast_short("Не удалось установить канал связи.");
                return;
            }

            out = socket.getOutputStream();
            otpravkaPorcijami(out, data);
            // Gives the last chunk time to leave before the finally block closes the stream and
            // socket.
            try { Thread.sleep(200); } catch (InterruptedException ignored) {  }
            Log.e("PTPrint "+Jon.logWithLineNumber()+": ", "Все напечатали, длина: "+data.length);

        } catch (IOException e) {
            Jon.static_toast_short("Не удалось выполнить задание печати.");
        } catch (Exception e) {
            Log.e("PTPrint "+Jon.logWithLineNumber()+": ", "Соединение для печати error: " + e.getMessage());
        } finally {
            // Stream and socket are closed in separate try blocks so a failure closing one still
            // closes the other.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("PTPrint "+Jon.logWithLineNumber()+": ", "Disconnect error: " + e.getMessage());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e("PTPrint "+Jon.logWithLineNumber()+": ", "Disconnect error: " + e.getMessage());
                }
            }
        }
    }

    // Отправка порциями по 1024 байта, сброс после каждой: 2500 байт уходят как 1024, 1024 и 452
    static void otpravkaPorcijami(OutputStream out, byte[] data) throws IOException {
        int offset = 0;
        int length = data.length;
        // Every pass raises offset by exactly what it takes from length, so offset plus length
        // always equals data.length; an empty array writes nothing.
        while (length > 0) {
            int chunk = Math.min(1024, length);
            out.write(data, offset, chunk);
            out.flush();
            offset += chunk;
            length -= chunk;
        }
    }
}
