// Заменяет android.nfc.tech.NfcV: transceive отдает кадр команды ISO 15693 чипу ChipNfcV и возвращает его ответ.
// Снятый с ридера чип - TagLostException, молчащий чип (чужой UID) - IOException, без connect() - IllegalStateException.
package com.melrinex.software.sfrphone.stubs;

import android.nfc.TagLostException;
import android.nfc.tech.NfcV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(NfcV.class)
public class ShadowNfcV extends ShadowTagTehnologija {

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!podkljuchen) throw new IllegalStateException("Call connect() first!");
        ChipNfcV chip = chip();
        if (chip == null) throw new TagLostException("Tag was lost.");
        byte[] otvet = chip.otvet(data);
        if (otvet != null) return otvet;
        if (chip() == null) throw new TagLostException("Tag was lost.");
        throw new IOException("Transceive failed");
    }

    @Implementation
    protected int getMaxTransceiveLength() {
        // This is fixed at 253, while the real NfcV asks the NFC service.
        return 253;
    }
}
