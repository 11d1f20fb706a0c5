// Заменяет связь телефона с чипом (android.nfc.tech.BasicTagTechnology, общая часть NfcV): connect/close/isConnected
// идут не в NFC-службу, а к ChipNfcV, лежащему на ридере под этим Tag. Снятый чип - IOException, как у настоящего.
package com.melrinex.software.sfrphone.stubs;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowTagTehnologija {
    @RealObject
    protected Object real;
    protected volatile boolean podkljuchen;

    /** чип под Tag этого объекта, если он еще на ридере */
    protected ChipNfcV chip() {
        Tag t = ((TagTechnology) real).getTag();
        return ChipNfcV.naRidere(t);
    }

    @Implementation
    protected void connect() throws IOException {
        // Unlike Android, the Tag is not marked connected, so a second technology object on it
        // connects too.
        if (chip() == null) throw new IOException();
        podkljuchen = true;
    }

    @Implementation
    protected void reconnect() throws IOException {
        if (!podkljuchen) throw new IllegalStateException("Technology not connected yet");
        close();
        connect();
    }

    @Implementation
    protected void close() {
        podkljuchen = false;
    }

    @Implementation
    protected boolean isConnected() {
        return podkljuchen && chip() != null;
    }
}
