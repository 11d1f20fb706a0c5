/*
 * Keeps one Bluetooth RFCOMM link to the printer at the address given to the constructor and
 * reports each state change to the caller's Handler as msg.arg1. connect() drops any earlier link,
 * shows a progress dialog and starts a PotokSvjazi worker thread. That thread opens the socket and
 * then writes queued byte arrays through PTPrint.otpravkaPorcijami. send() only queues data while
 * the state is STATE_CONNECTED. The worker reports back through podkljucheno, neUdalos and
 * poterjana, which act only while it is still the current potok, so a worker cancelled by start,
 * stop or a new connect cannot change the state afterwards. State and potok are guarded by the
 * instance lock, and the dialog is touched only on the UI thread.
 */
package com.melrinex.software.sfrphone.scanprinter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melrinex.software.sfrphone.MainActivity;
import com.melrinex.software.sfrphone.R;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bluetooth SPP клиент термопринтера для PTPrint. Каждое изменение состояния уходит в Handler
 * с msg.arg1 = новое состояние.
 */
public class BluTService {
    private static final String TAG = "BluTService";

    // UUID стандартный для SPP
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Состояния (msg.arg1)
    public static final int STATE_NONE = 0;          // остановлен
    public static final int STATE_LISTEN = 1;        // запущен, не подключен
    public static final int STATE_CONNECTING = 2;    // идет подключение
    public static final int STATE_CONNECTED = 3;     // подключен
    public static final int STATE_CONNECT_FAILED = 14; // не удалось подключиться
    public static final int STATE_CONNECT_LOST = 15;   // связь потеряна при печати

    private final Activity activity;
    private final String deviceAddress;
    private final Handler handler;
    private final BluetoothAdapter adapter;

    /**
     * Read and written under the instance lock; stopNoState changes it without sending a message.
     */
    private int mState = STATE_NONE;
    /**
     * The current worker or null; worker callbacks compare themselves with this reference, so
     * replacing or nulling it silences an old worker.
     */
    private PotokSvjazi potok = null;
    /**
     * Set and cleared only inside runOnUiThread blocks.
     */
    private ProgressDialog dialog = null;

    public BluTService(Activity activity, String deviceAddress, Handler handler) {
        this.activity = activity;
        this.deviceAddress = deviceAddress;
        this.handler = handler;
        // Prefers the adapter shared through MainActivity.adapterBt and falls back to the default
        // adapter, which is null on a device without Bluetooth; isAvailable reports that case.
        adapter = (MainActivity.adapterBt != null) ? MainActivity.adapterBt : BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Состояние " + state);
        // The message has what=0, arg1=new state and arg2=-1; for example, a failed connect sends
        // arg1=2 and then arg1=14.
        handler.obtainMessage(0, state, -1).sendToTarget();
    }

    // Запуск службы: сбрасываем прежнее соединение, ждем connect()
    public synchronized void start() {
        otmenaPotoka();
        setState(STATE_LISTEN);
    }

    // Подключение к адресу, заданному в конструкторе
    @SuppressLint("MissingPermission")
    public synchronized void connect() {
        otmenaPotoka();
        BluetoothDevice device;
        try {
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, so a bad
            // address fails at once with STATE_CONNECT_FAILED and starts no thread or dialog.
            device = adapter.getRemoteDevice(deviceAddress);
        } catch (IllegalArgumentException e) {
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Неверный адрес принтера: " + deviceAddress);
            setState(STATE_CONNECT_FAILED);
            return;
        }
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Нет разрешения BLUETOOTH_CONNECT: " + e.getMessage());
        }
        // If the name is missing or permission is denied, the dialog text uses the address
        // instead.
        if (name == null) name = deviceAddress;
        // The state is set while the lock is held and the worker's callbacks need that lock, so
        // the worker's CONNECTED or FAILED always arrives after CONNECTING.
        setState(STATE_CONNECTING);
        pokazDialog(name);
        potok = new PotokSvjazi(device);
        potok.start();
    }

    // Отправка данных на принтер (только при подключении)
    public void send(byte[] data) {
        PotokSvjazi p;
        synchronized (this) {
            // Data sent while connecting or after a failure is dropped without notice; the queue
            // add happens outside the lock.
            if (mState != STATE_CONNECTED) return;
            p = potok;
        }
        if (p != null) p.dobavit(data);
    }

    public synchronized void stop() {
        otmenaPotoka();
        setState(STATE_NONE);
    }

    // Остановка без отправки состояния
    public synchronized void stopNoState() {
        otmenaPotoka();
        // Unlike stop(), this sends no message to the handler.
        mState = STATE_NONE;
    }

    private void otmenaPotoka() {
        if (potok != null) {
            // Closing the socket inside otmena makes a blocking connect or write in the worker
            // throw; the worker's callback then finds potok already null and does nothing.
            potok.otmena();
            potok = null;
        }
        zakrytDialog();
    }

    private synchronized void podkljucheno(PotokSvjazi p) {
        // Ignores workers that were cancelled or replaced.
        if (p != potok) return;
        zakrytDialog();
        setState(STATE_CONNECTED);
    }

    private synchronized void neUdalos(PotokSvjazi p) {
        if (p != potok) return;
        potok = null;
        zakrytDialog();
        setState(STATE_CONNECT_FAILED);
    }

    private synchronized void poterjana(PotokSvjazi p) {
        if (p != potok) return;
        potok = null;
        // The dialog was already closed when the link connected, so only the state changes.
        setState(STATE_CONNECT_LOST);
    }

    // Диалог "подключение к ...", через 5 сек его можно скрыть кликом по экрану
    private void pokazDialog(final String name) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) return;
            // Replaces a dialog left over from an earlier connect.
            if (dialog != null) dialog.dismiss();
            final ProgressDialog d = new ProgressDialog(activity);
            d.setTitle(R.string.pos_title_connecting_to1);
            d.setMessage(activity.getString(R.string.pos_title_connecting_to).trim() + " " + name);
            d.setCancelable(false);
            d.setCanceledOnTouchOutside(false);
            d.show();
            dialog = d;
            // The timer captures d rather than the field, so it still acts on this dialog even if
            // a later connect has replaced it.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                d.setCancelable(true);
                d.setCanceledOnTouchOutside(true);
            }, 5000);
        });
    }

    private void zakrytDialog() {
        activity.runOnUiThread(() -> {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Диалог не закрыт: " + e.getMessage());
                }
                dialog = null;
            }
        });
    }

    /**
     * Подключается к принтеру, затем передает данные из очереди в сокет, пока его не отменят.
     */
    private class PotokSvjazi extends Thread {
        private final BluetoothDevice device;
        /**
         * An unbounded queue, filled from send() on the callers' threads and drained only by this
         * thread.
         */
        private final LinkedBlockingQueue<byte[]> ochered = new LinkedBlockingQueue<>();
        private volatile BluetoothSocket socket = null;
        /**
         * Volatile because otmena sets it from another thread.
         */
        private volatile boolean otmenen = false;

        PotokSvjazi(BluetoothDevice device) {
            this.device = device;
            // Daemon, so a worker blocked on the queue does not keep the JVM alive.
            setDaemon(true);
        }

        void dobavit(byte[] data) {
            ochered.add(data);
        }

        @Override
        public void run() {
            // работа вынесена в отдельный метод: Jon.logWithLineNumber берет 4-й элемент стека
            rabota();
        }

        @SuppressLint("MissingPermission")
        private void rabota() {
            // Поиск устройств замедляет подключение, отменяем его
            try {
                if (adapter.isDiscovering()) adapter.cancelDiscovery();
            } catch (SecurityException e) {
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Нет разрешения BLUETOOTH_SCAN: " + e.getMessage());
            }
            OutputStream out;
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Handles a cancel that arrived before the socket field was set, when otmena had
                // nothing to close.
                if (otmenen) {
                    zakrytSocket();
                    return;
                }
                socket.connect();
                out = socket.getOutputStream();
            } catch (IOException | SecurityException e) {
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Не удалось подключиться: " + e.getMessage());
                zakrytSocket();
                neUdalos(this);
                return;
            }
            // Reached only after connect succeeded and the output stream was obtained.
            podkljucheno(this);
            try {
                while (true) {
                    byte[] data = ochered.take();
                    // otmena queues an empty array to wake take(); this check stops that array,
                    // and anything queued after the cancel, from being written.
                    if (otmenen) break;
                    PTPrint.otpravkaPorcijami(out, data);
                }
            } catch (InterruptedException e) {
                // остановлен
            } catch (IOException e) {
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Связь с принтером потеряна: " + e.getMessage());
                poterjana(this);
            }
            // Runs after a cancel, an interrupt or a write failure alike.
            zakrytSocket();
        }

        void otmena() {
            otmenen = true;
            ochered.add(new byte[0]); // будим ожидание очереди
            zakrytSocket();
        }

        private void zakrytSocket() {
            // Copied to a local so that the null check and the close act on the same socket while
            // another thread may set the field.
            BluetoothSocket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Disconnect error: " + e.getMessage());
                }
            }
        }
    }
}
