/*
 * Finds a USB printer-class device, gets permission for it, opens and claims its interface, and
 * writes raw bytes to its bulk OUT endpoint. registerUsbReceiver routes permission, attach and
 * detach broadcasts through a weakly held receiver into handleUsbIntent. findPrinter picks a
 * device and caches its interface and OUT endpoint. requestPermission then either connects at once
 * or waits for the permission broadcast. connectToDevice claims the interface and can run
 * sendGreeting, which probes the printer type and prints a test line. The fields are shared state
 * across these calls, and integer status changes go to at most one listener.
 */
package com.melrinex.software.sfrphone.scanprinter.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.melrinex.software.sfrphone.MainActivity;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;
import com.melrinex.software.sfrphone.scanprinter.PrinterTypeDetector;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UsbPrinterService {

    private final String TAG = "UsbPrinterService";

    /**
     * The same action string goes into the receiver's filter and into the PendingIntent sent with
     * the permission request, so the system's reply comes back to this receiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.melrinex.software.sfrphone.USB_PERMISSION";
    
    private Context context;
    private UsbManager usbManager;
    private UsbDevice mDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpoint;
    
    private UsbBroadcastReceiver myReceiver;

    private boolean isConnected = false;
    private boolean hasPermission = false;
    private PendingIntent mPermissionIntent;

    /**
     * Last value passed to setStatus, replayed by getStatus. The code uses 0, 1 and 2 and starts
     * at 0.
     */
    private int status;
    private UsbListener usbListener;

    /**
     * Receives each status value on whatever thread called setStatus or getStatus.
     */
    public interface UsbListener {
        void onChangedStatus(int state);
    }

    /**
     * The constructor neither registers the receiver nor searches for devices; callers must call
     * registerUsbReceiver and findPrinter themselves.
     */
    public UsbPrinterService(Context mcontext) {
        context = mcontext;
        usbManager = (UsbManager) mcontext.getSystemService(Context.USB_SERVICE);
        status = 0;
        mDevice = null;
    }
    public void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // The receiver is held only in myReceiver so that shutdown can unregister it.
        // Своя ACTION_USB_PERMISSION в фильтре: с API 33 приемник регистрируется как неэкспортируемый
        // (без флага Android 14 бросает SecurityException), ответ системы приходит от своего PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(createUsbReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(createUsbReceiver(), filter);
    }

    /**
     * Each call creates a new receiver and stores it in myReceiver, which is the reference
     * shutdown unregisters.
     */
    public UsbBroadcastReceiver createUsbReceiver() {
        myReceiver = new UsbBroadcastReceiver(this);
        return myReceiver;
    }
    public UsbBroadcastReceiver getMyReceiver() {return myReceiver;}

    private void handleUsbIntent(Intent intent) {
        String action = intent.getAction();
        // The device extra may be null, so every branch checks it before use.
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        
        if (ACTION_USB_PERMISSION.equals(action)) {
            // Only this branch locks on the service; the detach and attach branches run without
            // the lock.
            synchronized (this) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // A grant is acted on only for the remembered mDevice; a grant for any other
                    // device is ignored.
                    if (device != null && device.equals(mDevice)) {
                        connectToDevice(true);
                    }
                } else {
                    // On denial of the remembered device, the detach handler clears the connection
                    // and mDevice and reports status 1, which is then overwritten with 0. The
                    // listener therefore sees 1 and then 0.
                    Jon.static_toast_long("В разрешении для устройства отказано");
                    if (device != null && device.equals(mDevice)) {
                        handleDeviceDetached();
                    }
                    setStatus(0);
                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            if (device != null && device.equals(mDevice)) {
                handleDeviceDetached();
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // An attach event triggers a full rescan of every connected device, not a check of the
            // attached one only.
            if (device != null) {
                findPrinter();
            }
        }
    }

    public void findPrinter() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // With no devices, a toast appears only on the settings screen and status 0 is reported
        // only on the finish screen; other screens get neither.
        if (deviceList.isEmpty()) {
           Log.e("UsbPrinterService "+ Jon.logWithLineNumber() + ": ", "ACTIVFRAGMENTTAG " + MainActivity.ACTIVFRAGMENTTAG);
            if(MainActivity.ACTIVFRAGMENTTAG.equals("SettingsFragment")) { Jon.static_toast_short("USB устройства не найдены"); }
            else if(MainActivity.ACTIVFRAGMENTTAG.equals("FinishFragment")) { setStatus(0); }

            return;
        }

        // The first matching device wins. HashMap gives no defined order, so with two printers
        // attached the choice is not fixed.
        for (UsbDevice usbDevice : deviceList.values()) {
            if (isThermalPrinter(usbDevice)) {
                mDevice = usbDevice;
                requestPermission();
                break;
            }
        }
    }

    /**
     * Only interface 0 is examined. As a side effect, a printer-class interface and its first OUT
     * endpoint are cached in usbInterface and endpoint for later connect and print calls.
     */
    private boolean isThermalPrinter(UsbDevice device) {
        if (device.getInterfaceCount() == 0) return false;
        UsbInterface iface = device.getInterface(0);
        
        if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
            usbInterface = iface;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint candidate = usbInterface.getEndpoint(i);
                if (candidate.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpoint = candidate;
                    break;
                }
            }
            return endpoint != null;
        }
        return false;
    }

    private void requestPermission() {
        if (mDevice == null) return;

        // If permission is already held, the code connects and sends the greeting at once, with no
        // broadcast round trip.
        if (usbManager.hasPermission(mDevice)) {
            connectToDevice(true);
        } else {
            // Система дописывает в намерение устройство и EXTRA_PERMISSION_GRANTED, поэтому с API 31
            // PendingIntent явно изменяемый, а намерение адресовано своему пакету; раньше флаги не нужны.
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_MUTABLE;
            }
            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), flags);
            // The answer arrives later as a broadcast into handleUsbIntent, which connects on a
            // grant.
            usbManager.requestPermission(mDevice, mPermissionIntent);
        }
    }

    /**
     * pechatj set to true sends the greeting before status 2 is reported; reconnectPrinter passes
     * false so nothing is printed.
     */
    public void connectToDevice(boolean pechatj) {
        if (mDevice == null) return;

        // A new connection is opened on every call; the previous one is closed first, which also
        // releases its claimed interface.
        if (connection != null) connection.close();
        connection = usbManager.openDevice(mDevice);
        if (connection != null && usbInterface != null) {
            // The claim depends on usbInterface having been cached by isThermalPrinter. Passing
            // true lets Android force the claim by detaching any kernel driver.
            boolean claimed = connection.claimInterface(usbInterface, true);
            if (claimed) {
                isConnected = true;
                hasPermission = true;
                Jon.static_toast_long("USB устройство подключено: " + (getNamePrint() != null ? getNamePrint() : "Unknown"));
                if (pechatj) { sendGreeting(); }
                // Status 2 is reported only after a successful claim. Both failure branches leave
                // status unchanged and show only a toast.
                setStatus(2);
            } else {
                Jon.static_toast_long("Не удалось захватить интерфейс");
            }
        } else {
            Jon.static_toast_long("Не удалось открыть устройство");
        }
    }

    /**
     * Tears down the current connection and reopens the same device without a greeting; mDevice,
     * interface and endpoint are reused.
     */
    public void reconnectPrinter(){
        handlePrintError();
        connectToDevice(false);
    }

    /**
     * Unlike handleDeviceDetached, this keeps mDevice and hasPermission so a reconnect is
     * possible. Status 1 is reported only when a connection existed.
     */
    public void handlePrintError() {
        isConnected = false;
        if (connection != null) {
            try {
                connection.releaseInterface(usbInterface);
                connection.close();
            } catch (Exception e) {}
            connection = null;
            setStatus(1);
        }
    }

    /**
     * Full reset: the permission flag and mDevice are cleared, so a new findPrinter is needed, and
     * status 1 is always reported.
     */
    public void handleDeviceDetached() {
        isConnected = false;
        hasPermission = false;
        if (connection != null) {
            try {
                connection.releaseInterface(usbInterface);
                connection.close();
            } catch (Exception e) {}
            connection = null;
        }
        mDevice = null;
        Jon.static_toast_long("Принтер отключен");
        setStatus(1);
    }

    public void disconnectListen(){
        // The listener is cleared before status 0 is set, so no callback fires; the value is only
        // stored.
        usbListener = null;
        setStatus(0);
    }

    private void sendGreeting() {
        
        // Detection by device name comes first; only the result "UNKNOWN" leads to probing over
        // the wire.
        String tip = PrinterTypeDetector.detectByDeviceName(getNamePrint());
        
        if(tip.equals("UNKNOWN"))
        {            
            // Ответы принтера читаются с его IN-точки: endpoint - OUT, по нему только пишем.
            UsbEndpoint vhod = null;
            // The last IN endpoint found is kept; vhod stays null if the interface has none.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) vhod = usbInterface.getEndpoint(i);
            }
            // Each protocol's test command is tried in map order. The first recognized reply sets
            // the printer type and stops the loop.
            for (Map.Entry<PrinterTypeDetector.PrinterType, byte[]> entry : PrinterTypeDetector.testCommands.entrySet()) {
                PrinterTypeDetector.PrinterType protocol = entry.getKey();
                byte[] command = entry.getValue();
                byte[] responseBuffer = new byte[1024];
                
                try {
                    // The 5000 ms timeout applies to each transfer, so a silent device can stall
                    // each probe for several seconds. Writes use the OUT endpoint, reads the IN one.
                    int transferred = connection.bulkTransfer(endpoint, command, command.length, 5000);
                    if (transferred > 0) {

                        // Pause of 100 ms before reading so the device has time to answer.
                        Thread.sleep(100);
                        int received = connection.bulkTransfer(vhod, responseBuffer, responseBuffer.length, 5000);
                        if (received > 0) {

                            // The reply bytes are decoded with the platform default charset before
                            // being matched.
                            String response = new String(responseBuffer, 0, received);

                            if (PrinterTypeDetector.isResponseCommand(protocol, response)) {
                                tip = protocol.toString();
                                StartBaseClass.setPrinterType(tip);
                                break;
                            }
                        }
                    }
                    else if (protocol == PrinterTypeDetector.PrinterType.ESC_POS) {

                        byte[] statusCmd = {0x1B, 0x76};
                        connection.bulkTransfer(endpoint, statusCmd, statusCmd.length, 5000);
                        
                        byte[] statusResponse = new byte[16];
                        Thread.sleep(100);
                        int receiv = connection.bulkTransfer(vhod, statusResponse, statusResponse.length, 5000);
                        // Any non-empty reply here is accepted as ESC_POS without checking its
                        // content.
                        if (receiv > 0) {
                            tip = protocol.toString();
                            StartBaseClass.setPrinterType(tip);
                            break;
                        }
                    }
                } catch (Exception e) {}
            }
        } else { StartBaseClass.setPrinterType(tip);}
        // If nothing was identified, ESC_POS is assumed, so a printer type is always stored before
        // printing.
        if(tip.equals("UNKNOWN")){
            tip = PrinterTypeDetector.PrinterType.ESC_POS.toString();
            StartBaseClass.setPrinterType(tip);} 
        
        // Produces, for example, "Hello! ESC_POS Model-Maker". Only this first write shows error
        // toasts; the two writes after it are silent.
        byte[] data = ("Hello! " + tip + " " + getNamePrint()).getBytes(StandardCharsets.UTF_8);

        print(data, true);
        print(new byte[]{10, 10, 10}, false);
        print(new byte[]{0x1D, 'V', 65, 0}, false);
    }

    /**
     * Sends the whole array in one bulk transfer. A negative result or an exception tears the
     * connection down through handlePrintError (status 1). A non-negative result, even a short
     * write, counts as success.
     */
    public void print(byte[] data, boolean showMessage) {
        if (isConnected && connection != null && endpoint != null) {
            try {
                int result = connection.bulkTransfer(endpoint, data, data.length, 5000);
                if (result < 0) {
                    if(showMessage) Jon.static_toast_long("Ошибка отправки данных");
                    handlePrintError();
                }
                
            } catch (Exception e) {
                if(showMessage) Jon.static_toast_long("Ошибка: " + e.getMessage());
                handlePrintError();
            }
        } else {
            if(showMessage) Jon.static_toast_long("Принтер не подключен");
        }
    }

    /**
     * Splits data into 512-byte chunks. A failed chunk shows a toast and stops the loop, but
     * unlike print it does not tear down the connection.
     */
    public void sendData(byte[] data) {
        if (isConnected && connection != null && endpoint != null) {
            
            int USB_MAX_PACKET = 512;
            byte[] chunk;
            int offset = 0;
            
            while (offset < data.length) {
                int chunkSize = Math.min(USB_MAX_PACKET, data.length - offset);
                chunk = new byte[chunkSize];
                System.arraycopy(data, offset, chunk, 0, chunkSize);
                
                int transferred = connection.bulkTransfer(
                    endpoint, 
                    chunk, 
                    chunkSize, 
                    5000
                );
                
                if (transferred < 0) {
                    Jon.static_toast_short("Ошибка отправки на offset=" + offset);
                    break;
                }
                // offset advances by the count actually transferred, so a short write makes the
                // next chunk start where the device stopped.
                offset += transferred;
                
                int progress = (offset * 100) / data.length;

                // A 20 ms pause follows every chunk except the last.
                if (offset < data.length) {
                    try {
                        Thread.sleep(20); 
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                
                // An extra 50 ms pause follows each multiple of 2048 bytes. For 5000 bytes the
                // chunks end at 512, 1024, 1536, 2048, 2560, 3072, 3584, 4096, 4608 and 5000, so
                // the extra pause happens at 2048 and 4096.
                if (offset % (USB_MAX_PACKET * 4) == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {}
                }
            }
        } else {
            Jon.static_toast_long("Принтер не подключен");
        }
    }

    /**
     * Stores the value first, so getStatus can replay it later, then notifies any listener.
     */
    private void setStatus(int value) {
        status = value;
        if (usbListener != null) {usbListener.onChangedStatus(value);}
    }
    /**
     * Re-sends the current status; does nothing when no listener is set.
     */
    public void getStatus() {if (usbListener != null) {usbListener.onChangedStatus(status);}}
    public boolean hasPermission() { return hasPermission; }
    /**
     * Gives "product-manufacturer". A missing part becomes the text "null" through string
     * concatenation, and there is an empty string when no device is held.
     */
    public String getNamePrint() { if(mDevice!=null) return mDevice.getProductName()+"-"+mDevice.getManufacturerName(); else return "";}
    public boolean getDevice() { return (mDevice != null); }
    public boolean connectedIs() { return isConnected; }
    /**
     * Stricter than connectedIs: it also requires the connection, the device and the endpoint.
     */
    public boolean isConnection() { return (connection!=null && mDevice!=null && endpoint!=null && isConnected); }
    public UsbDeviceConnection getConnection() { return connection; }
    public boolean isListen() { return usbListener != null; }
    public UsbEndpoint getEndpoint() { return endpoint; }

    /**
     * The listener is cleared first, so no status callback fires. Unregistering a receiver that
     * was never registered throws, and that exception is swallowed.
     */
    public void shutdown() {
        usbListener = null;
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            isConnected = false;
        }
        if (myReceiver != null) { try { context.unregisterReceiver(myReceiver); } catch (Exception e) {} }
    }
    public void setStateListener(UsbListener listener) { usbListener = listener; }



    /**
     * Holds the service through a WeakReference. Once the service has been garbage-collected,
     * broadcasts are ignored. Being a static nested class, it keeps no implicit reference to the
     * service.
     */
    public static class UsbBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<UsbPrinterService> serviceRef;
        
        public UsbBroadcastReceiver(UsbPrinterService service) {
            this.serviceRef = new WeakReference<>(service);
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbPrinterService service = serviceRef.get();
            if (service != null) {
                service.handleUsbIntent(intent);
            }
        }
    }

}
