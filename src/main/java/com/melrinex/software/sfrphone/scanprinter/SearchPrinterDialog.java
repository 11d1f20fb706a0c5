/*
 * Builds and shows an AlertDialog that lists bonded Bluetooth devices and the devices found by a
 * discovery scan started in the constructor, each as a clickable two-line row. A BroadcastReceiver
 * registered in the constructor adds found devices and hides the progress view when discovery
 * ends. The dismiss listener cancels discovery and unregisters the receiver, however the dialog is
 * closed. A click on a row dismisses the dialog, stores the name and address through
 * StartBaseClass, and hands printer-type detection to MainActivity.taskExecutorClass along with a
 * step that passes "name\naddress" on. Cancelling calls onCancelled, which does nothing here.
 */
package com.melrinex.software.sfrphone.scanprinter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrinex.software.sfrphone.MainActivity;
import com.melrinex.software.sfrphone.R;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.HashSet;
import java.util.Set;

/**
 * Диалог выбора Bluetooth принтера: сопряженные и найденные поиском устройства. Показывается
 * сразу из конструктора. Выбор сохраняется в StartBaseClass (имя, адрес, тип принтера) и
 * передается в DivCallback строкой "имя\nадрес".
 */
public class SearchPrinterDialog {
    private static final String TAG = "SearchPrinterDialog";

    public interface DivCallback {
        void onCancelpred(String nams);
    }

    private final Activity activity;
    private final BluetoothAdapter adapter;
    private final DivCallback callback;
    private final AlertDialog dialog;
    private final LinearLayout pairedContainer, availableContainer;
    private final View progress;
    /**
     * Holds the addresses already shown in either list, so a bonded device that the scan finds
     * again is not added a second time.
     */
    private final Set<String> adresa = new HashSet<>();
    /**
     * Tracks registration so that ostanovPoiska unregisters the receiver at most once.
     */
    private boolean receiverYes = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A receiver registered without a handler runs on the main thread, so rows can be
                // added to the view here.
                if (device != null) dobavitDevice(availableContainer, device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                progress.setVisibility(View.GONE);
            }
        }
    };

    @SuppressLint("MissingPermission")
    public SearchPrinterDialog(Activity activity, BluetoothAdapter adapter, DivCallback callback) {
        this.activity = activity;
        this.adapter = adapter;
        this.callback = callback;

        View view = activity.getLayoutInflater().inflate(R.layout.search_bt_dialog_layout, null);
        View pairedBlock = view.findViewById(R.id.paired_devices);
        View divider = view.findViewById(R.id.divider);
        pairedContainer = view.findViewById(R.id.paired_devices_container);
        availableContainer = view.findViewById(R.id.available_devices_container);
        progress = view.findViewById(R.id.search_devices_progress);

        // Сопряженные устройства
        try {
            Set<BluetoothDevice> sparennye = adapter.getBondedDevices();
            if (sparennye != null) {
                for (BluetoothDevice device : sparennye) {
                    dobavitDevice(pairedContainer, device);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Нет разрешения BLUETOOTH_CONNECT: " + e.getMessage());
        }
        // Also true when reading bonded devices failed for lack of permission; in that case the
        // block and the divider are hidden.
        if (pairedContainer.getChildCount() == 0) {
            pairedBlock.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.pos_title_choose_printer_bt)
                .setView(view)
                .setNegativeButton("Отмена", (d, which) -> d.cancel())
                .create();
        // Cancel (the button or back) runs onCancelled, while dismiss() from vybor does not, so a
        // choice never also counts as a cancel.
        dialog.setOnCancelListener(d -> onCancelled());
        // Диалог закрыт любым способом: останавливаем поиск
        dialog.setOnDismissListener(d -> ostanovPoiska());

        // Поиск новых устройств
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before discovery starts so that no ACTION_FOUND from this scan is missed.
        activity.registerReceiver(receiver, filter);
        receiverYes = true;
        boolean poisk = false;
        try {
            // A scan that is already running is stopped first, so startDiscovery begins a fresh
            // one.
            if (adapter.isDiscovering()) adapter.cancelDiscovery();
            poisk = adapter.startDiscovery();
        } catch (SecurityException e) {
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Нет разрешения BLUETOOTH_SCAN: " + e.getMessage());
        }
        // If startDiscovery returns false or throws, poisk stays false and the spinner is hidden
        // at once instead of waiting for ACTION_DISCOVERY_FINISHED.
        if (!poisk) progress.setVisibility(View.GONE);

        dialog.show();
    }

    // Отмена выбора (переопределяется вызывающим)
    public void onCancelled() {
    }

    @SuppressLint("MissingPermission")
    private void dobavitDevice(LinearLayout container, BluetoothDevice device) {
        final String adres = device.getAddress();
        // Set.add returns false for an address already present, which ends the method.
        if (!adresa.add(adres)) return;
        String name = null;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Нет разрешения BLUETOOTH_CONNECT: " + e.getMessage());
        }
        // A device with no name shows its address on both lines.
        if (name == null || name.isEmpty()) name = adres;
        final String imja = name;

        TextView tv = new TextView(activity);
        tv.setText(imja + "\n" + adres);
        tv.setTextSize(16);
        float dp = activity.getResources().getDisplayMetrics().density;
        // Multiplying by density converts dp to pixels; at density 2.0 this gives 32 px on the
        // sides and 20 px on top and bottom.
        tv.setPadding((int) (16 * dp), (int) (10 * dp), (int) (16 * dp), (int) (10 * dp));
        TypedValue fon = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, fon, true);
        tv.setBackgroundResource(fon.resourceId);
        tv.setOnClickListener(v -> vybor(imja, adres));
        container.addView(tv);
    }

    // Выбран принтер: сохраняем, определяем тип (через сокет, не в UI потоке), отдаем "имя\nадрес"
    private void vybor(String imja, String adres) {
        // dismiss triggers ostanovPoiska, so discovery stops before the socket-based detection
        // runs.
        dialog.dismiss();
        StartBaseClass.setPrinterBtAdressRegistr(imja, adres);
        // Detection runs off the UI thread; the second lambda reports the choice to the callback,
        // and the third only logs the error.
        MainActivity.taskExecutorClass.execute(() -> {
                    BluetoothDevice div = adapter.getRemoteDevice(adres);
                    StartBaseClass.setPrinterType(PrinterTypeDetector.detectPrinterType(imja, div));
                },
                () -> callback.onCancelpred(imja + "\n" + adres),
                error -> Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Ошибка проверки принтера: " + error.getMessage()));
    }

    @SuppressLint("MissingPermission")
    private void ostanovPoiska() {
        try {
            adapter.cancelDiscovery();
        } catch (SecurityException e) {
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Нет разрешения BLUETOOTH_SCAN: " + e.getMessage());
        }
        if (receiverYes) {
            activity.unregisterReceiver(receiver);
            receiverYes = false;
        }
    }
}
