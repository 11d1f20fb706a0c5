package com.melrinex.software.sfrphone.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.StandardCharsets;

/**
 * Стенд USB-принтера CPCL (Zebra) для тестов под Robolectric: запись в OUT-точку принтер принимает
 * целиком (байты не хранятся), а чтение из IN-точки отдает его ответ - только на запрос
 * «! U1 getvar», на прочее принтер молчит (таймаут, -1).
 */
@Implements(UsbDeviceConnection.class)
public class UsbPrinterCpcl extends ShadowUsbDeviceConnection {
    private volatile String zapros = "";

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            zapros = new String(buffer, 0, length, StandardCharsets.ISO_8859_1);
            return length;
        }
        // This returns -1 at once, while a real read waits up to timeout first.
        if (!zapros.startsWith("! U1 getvar")) return -1;
        byte[] otvet = "\"ZEBRA ZQ520\"\r\n".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(otvet, 0, buffer, 0, otvet.length);
        zapros = "";
        return otvet.length;
    }
}
