package com.melrinex.software.sfrphone.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Стенд термопринтера Bluetooth для тестов под Robolectric (принтер - внешнее устройство).
 * Bluetooth-сокет принтера поверх ShadowBluetoothSocket: помнит подключенные сокеты (их байты -
 * getOutputStreamSink()), выключенный принтер не отвечает, а повторный connect() подключенного
 * сокета не проходит и рвет канал, как у BluetoothSocket на устройстве.
 */
@Implements(BluetoothSocket.class)
public class SoketPrintera extends ShadowBluetoothSocket {
    public static final List<SoketPrintera> podkljuchennye = new CopyOnWriteArrayList<>();
    public static volatile boolean vykljuchen;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (vykljuchen || isConnected()) {
            setOutputStream(new PipedOutputStream());
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        super.connect();
        podkljuchennye.add(this);
    }
}
