// Заменяет NFC-чип участника ISO 15693 (NfcV) и ридер телефона: память из блоков по 4 байта, ответы на команды
// ISO 15693 (0x2B системная информация, 0x20/0x23 чтение одного/нескольких блоков, 0x21 запись блока), чип кладут
// на ридер (Tag уходит в ReaderCallback через ShadowNfcAdapter) и снимают. Команды программы доходят сюда
// через ShadowNfcV / ShadowTagTehnologija (тесты: @Config(shadows = {ShadowNfcV.class, ShadowTagTehnologija.class})).
package com.melrinex.software.sfrphone.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.melrinex.software.sfrphone.nfcfunc.MyNfcListener;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Чип: 80 блоков по 4 байта (как ICODE SLIX2), UID младшим байтом вперед (как его дает Tag.getId() для NfcV).
 * Значение блока в API - 8 hex-знаков в том виде, в каком его читает программа (Jon.mapHexString переворачивает
 * байты): "1F101530" - КП 31 в 10:15:30; в памяти чипа байты лежат в обратном порядке.
 */
public final class ChipNfcV {
    private static final List<ChipNfcV> NA_RIDERE = new ArrayList<>();
    private static int schetUid = 0;

    private final byte[] uid = new byte[8];
    private final byte[][] pamjat = new byte[80][4];
    private final boolean[] zashchishchen = new boolean[80];   // блоки, защищенные от чтения
    private Tag tag;                  // Tag текущего прикладывания; старые Tag после снятия мертвы
    private int ostalosKomand = -1;   // чип уходит с ридера после стольких команд (-1 - не уходит)

    /** новый чип с завода: все блоки нулевые */
    public ChipNfcV() {
        int s = ++schetUid;
        uid[0] = (byte) s;
        uid[1] = (byte) (s >> 8);
        uid[2] = 0x5A;
        uid[3] = 0x10;
        uid[4] = 0x33;
        uid[5] = 0x01;        // тип микросхемы
        uid[6] = 0x04;        // производитель NXP
        uid[7] = (byte) 0xE0;
    }

    /** чип с номером, как его размечает программа: блок 3 - номер (остаток от 200 и частное), блок 4 - "05000000" */
    public ChipNfcV(int nomer) {
        this();
        zapisat(3, String.format("%02X%02X0000", nomer % 200, nomer / 200));
        zapisat(4, "05000000");
    }

    // ---------------------------------------------------------------- память

    /** блок n в виде программы, 8 hex-знаков */
    public synchronized String blok(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 3; i >= 0; i--) sb.append(String.format("%02X", pamjat[n][i]));
        return sb.toString();
    }

    /** записать блок n (8 hex-знаков в виде программы) */
    public synchronized ChipNfcV zapisat(int n, String znachenie) {
        for (int i = 0; i < 4; i++) {
            pamjat[n][3 - i] = (byte) Integer.parseInt(znachenie.substring(i * 2, i * 2 + 2), 16);
        }
        return this;
    }

    /** номер из блока 3: первый байт + второй * 200 */
    public int nomer() {
        String b = blok(3);
        return Integer.parseInt(b.substring(0, 2), 16) + Integer.parseInt(b.substring(2, 4), 16) * 200;
    }

    /** отметка станции: следующий блок после последнего (блок 4), "KKHHMMSS"; блок 4 получает новый последний блок */
    public synchronized ChipNfcV otmetka(int kp, String vremja) {
        int posled = Math.max(Integer.parseInt(blok(4).substring(0, 2), 16), 5);
        zapisat(posled + 1, String.format("%02X", kp) + vremja.replace(":", ""));
        return zapisat(4, String.format("%02X000000", posled + 1));
    }

    /** защитить блок n от чтения: чтение, задевающее его, получает ошибку */
    public synchronized ChipNfcV zashchitit(int n) {
        zashchishchen[n] = true;
        return this;
    }

    /** отметка старта в блоке 5, как ее пишет автостарт: "F1HHMMSS" */
    public ChipNfcV start(String vremja) {
        return zapisat(5, "F1" + vremja.replace(":", ""));
    }

    // ---------------------------------------------------------------- ридер

    /** NFC телефона есть и включен; вызвать до запуска MainActivity */
    public static void vkljuchitNfc() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(adapter()).setEnabled(true);
    }

    private static NfcAdapter adapter() {
        return NfcAdapter.getDefaultAdapter((Context) RuntimeEnvironment.getApplication());
    }

    /** положить чип на ридер: программа получает Tag в режиме чтения (в отдельном потоке, как от системы) */
    public void polozhit() {
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        Tag t = Tag.createMockTag(uid.clone(), new int[]{TagTechnology.NFC_V}, new Bundle[]{extras}, 0L);
        synchronized (this) {
            tag = t;
            ostalosKomand = -1;
        }
        synchronized (NA_RIDERE) {
            if (!NA_RIDERE.contains(this)) NA_RIDERE.add(this);
        }
        Thread sistema = new Thread(() -> shadowOf(adapter()).dispatchTagDiscovered(t));
        sistema.start();
        try {
            sistema.join(10000);
        } catch (InterruptedException ignored) {
        }
    }

    /** снять чип с ридера и дождаться, пока программа заметит потерю */
    public void snjat() {
        synchronized (this) {
            tag = null;
        }
        synchronized (NA_RIDERE) {
            NA_RIDERE.remove(this);
        }
        zhdatPoteri();
    }

    /** чип уйдет с ридера после n следующих команд (рука дрогнула посреди записи) */
    public synchronized void snjatPosle(int n) {
        ostalosKomand = n;
    }

    /** снять все чипы (для @After: потоки проверки программы останавливаются) */
    public static void ubratVse() {
        synchronized (NA_RIDERE) {
            for (ChipNfcV c : NA_RIDERE) {
                synchronized (c) {
                    c.tag = null;
                }
            }
            NA_RIDERE.clear();
        }
        zhdatPoteri();
    }

    /** программа проверяет чип раз в 300 мс: ждем, пока она увидит, что чипа нет */
    private static void zhdatPoteri() {
        long konec = System.currentTimeMillis() + 5000;
        while ((MyNfcListener.tag_listen || MyNfcListener.nfc_read) && System.currentTimeMillis() < konec) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** чип, который сейчас лежит на ридере под этим Tag, или null (снят, Tag старый) */
    static ChipNfcV naRidere(Tag t) {
        synchronized (NA_RIDERE) {
            for (ChipNfcV c : NA_RIDERE) {
                synchronized (c) {
                    if (c.tag == t) return c;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- ISO 15693

    /** ответ чипа на кадр команды; null - чип молчит (чужой UID) или ушел с ридера посреди обмена */
    synchronized byte[] otvet(byte[] cmd) {
        if (tag == null) return null;
        if (ostalosKomand == 0) {
            tag = null;
            return null;
        }
        if (ostalosKomand > 0) ostalosKomand--;
        int flagi = cmd[0] & 0xFF;
        int kod = cmd[1] & 0xFF;
        int p = 2;
        // Only the address flag is read here; the select flag and the other request flags are
        // ignored, so an unaddressed command always reaches this chip.
        if ((flagi & 0x20) != 0) {   // адресная команда: UID, младший байт первым
            if (cmd.length < 10 || !Arrays.equals(Arrays.copyOfRange(cmd, 2, 10), uid)) return null;
            p = 10;
        }
        boolean opcija = (flagi & 0x40) != 0;   // при чтении перед данными блока идет байт защиты блока
        int n = pamjat.length;
        switch (kod) {
            case 0x2B: {   // системная информация
                byte[] o = new byte[15];
                o[1] = 0x0F;
                System.arraycopy(uid, 0, o, 2, 8);
                o[12] = (byte) (n - 1);
                o[13] = 3;
                o[14] = 0x01;
                return o;
            }
            case 0x20:     // чтение одного блока
            case 0x23: {   // чтение нескольких блоков
                if (cmd.length < p + (kod == 0x23 ? 2 : 1)) return new byte[]{1, 0x0F};
                int pervyj = cmd[p] & 0xFF;
                int kol = kod == 0x23 ? (cmd[p + 1] & 0xFF) + 1 : 1;
                if (pervyj + kol > n) return new byte[]{1, 0x10};   // блок недоступен
                for (int i = 0; i < kol; i++) if (zashchishchen[pervyj + i]) return new byte[]{1, 0x15};   // блок защищен
                int shag = opcija ? 5 : 4;
                byte[] o = new byte[1 + kol * shag];
                for (int i = 0; i < kol; i++) {
                    System.arraycopy(pamjat[pervyj + i], 0, o, 1 + i * shag + (opcija ? 1 : 0), 4);
                }
                return o;
            }
            case 0x21: {   // запись одного блока
                if (cmd.length != p + 5) return new byte[]{1, 0x0F};
                int b = cmd[p] & 0xFF;
                if (b >= n) return new byte[]{1, 0x10};
                System.arraycopy(cmd, p + 1, pamjat[b], 0, 4);
                return new byte[]{0};
            }
            // Inventory also lands here and gets the not-supported error, although a real ISO
            // 15693 tag must answer it.
            default:       // команда не поддерживается
                return new byte[]{1, 0x01};
        }
    }
}
