package com.melrinex.software.sfrphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;
import com.melrinex.software.sfrphone.scanprinter.BitmapPrinterManager;
import com.melrinex.software.sfrphone.scanprinter.PTPrint;
import com.melrinex.software.sfrphone.stubs.SoketPrintera;
import com.melrinex.software.sfrphone.stubs.UsbPrinterCpcl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Принтеры: выбор в настройках (Bluetooth, USB), печать чека через PTPrint и BluTService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoketPrintera.class)
public class PrinteryTest {
    static final String MAC = "00:11:22:33:44:55", MAC2 = "66:77:88:99:AA:BB";

    @Before
    public void setUp() {
        SredaTesta.novyjProcess();
        SoketPrintera.podkljuchennye.clear();
        SoketPrintera.vykljuchen = false;
    }

    @After
    public void tearDown() {
        // статики переживают тест: принтер включен, Kassa-1 не терминал
        SoketPrintera.vykljuchen = false;
        StartBaseClass.getSetYesTerminal("Kassa-1\n" + MAC, false);
    }

    /** разрешения Bluetooth даны, адаптер включен, сопряжены Kassa-1 и RPP02 */
    static BluetoothAdapter bluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BluetoothDevice d = bt.getRemoteDevice(MAC), d2 = bt.getRemoteDevice(MAC2);
        shadowOf(d).setName("Kassa-1");
        shadowOf(d2).setName("RPP02");
        shadowOf(bt).setBondedDevices(new HashSet<>(Arrays.asList(d, d2)));
        return bt;
    }

    /** USB-принтер класса «принтер» подключен, разрешение дано */
    static void usbPrinter() {
        usbPrinter("EPSON", "TM-T20", true);
    }

    /** USB-принтер класса «принтер» подключен; razreshenie - дано ли уже разрешение */
    static UsbDevice usbPrinter(String proizvoditel, String model, boolean razreshenie) {
        UsbInterface ifc = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        ifc.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration conf = new UsbConfiguration(1, "c", 0, 50);
        conf.setInterfaces(new Parcelable[]{ifc});
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b8, 0x0e28, 0, 0, 0, proizvoditel, model, "1.0",
                new UsbConfiguration[]{conf}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String p) {
                return "1";
            }
        });
        UsbManager um = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(um).addOrUpdateUsbDevice(dev, razreshenie);
        return dev;
    }

    /** «принтер» в настройках и строка устройства в диалоге поиска */
    static void vybrat(MainActivity a, String imja) {
        a.findViewById(R.id.imgset_printer).performClick();
        SredaTesta.ustoj();
        LinearLayout sparennye = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.paired_devices_container);
        for (int i = 0; i < sparennye.getChildCount(); i++) {
            if (((TextView) sparennye.getChildAt(i)).getText().toString().startsWith(imja + "\n")) sparennye.getChildAt(i).performClick();
        }
        SredaTesta.ustoj();
    }

    /** до skolko байт, пришедших на устройство (не дольше 5 с) */
    static String prochitat(InputStream in, int skolko) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        long konec = System.currentTimeMillis() + 5000;
        while (b.size() < skolko && System.currentTimeMillis() < konec) {
            int n = in.available();
            if (n > 0) {
                byte[] buf = new byte[n];
                b.write(buf, 0, in.read(buf));
            } else SredaTesta.pauza(10);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void bluetoothPrinterVNastrojkah() throws Exception {
        bluetooth();
        MainActivity a = OnlajnOrgeoTest.nastrojki(SredaTesta.baza());
        SoketPrintera.vykljuchen = true;
        vybrat(a, "Kassa-1");
        assertEquals("Kassa-1\n" + MAC, ((TextView) a.findViewById(R.id.etset_etprint)).getText().toString());
        assertEquals("Kassa-1", StartBaseClass.getPrinterBtNameRegistr());
        assertEquals(MAC, StartBaseClass.getPrinterBtAdressRegistr());
        assertEquals(MAC, Jon.loadPrefString("printerMac", ""));
        assertEquals("NOT_CONNECTED", StartBaseClass.getPrinterType());

        // автопечать с недоступным принтером: из настроек не выпускают
        a.findViewById(R.id.chbset_auto_print).performClick();
        a.findViewById(R.id.btnset_close).performClick();
        SredaTesta.ustoj();
        assertEquals("Включите принтер или отключите автопечать!", ShadowToast.getTextOfLatestToast());
        assertEquals("SettingsFragment", MainActivity.ACTIVFRAGMENTTAG);

        // принтер включен: проверка печатает приветствие, настройки закрываются
        SoketPrintera.vykljuchen = false;
        a.findViewById(R.id.btnset_close).performClick();
        SredaTesta.ustoj();
        assertEquals("ESC_POS", StartBaseClass.getPrinterType());
        // проверка закрыла сокет: читаем все до конца
        String prishlo = new String(SoketPrintera.podkljuchennye.get(0).getOutputStreamSink().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(prishlo, prishlo.endsWith("Hello! ESC_POS-printer Kassa-1\n\n\n\u001dVA\u0000"));
        assertEquals("StartFragment", MainActivity.ACTIVFRAGMENTTAG);
    }

    @Test
    public void terminalSleduetZaVybrannymPrinterom() throws Exception {
        bluetooth();
        MainActivity a = OnlajnOrgeoTest.nastrojki(SredaTesta.baza());
        CheckBox terminal = a.findViewById(R.id.chbset_terminal);
        vybrat(a, "Kassa-1");
        terminal.performClick();
        assertEquals("Kassa-1\t" + MAC + "\n", SredaTesta.lokalnyjFajl("terminal.txt"));
        vybrat(a, "RPP02");
        assertEquals("RPP02\n" + MAC2, ((TextView) a.findViewById(R.id.etset_etprint)).getText().toString());
        assertFalse(terminal.isChecked());
        vybrat(a, "Kassa-1");
        assertTrue(terminal.isChecked());
        assertEquals("Kassa-1\t" + MAC + "\n", SredaTesta.lokalnyjFajl("terminal.txt"));
    }

    @Test
    public void usbPrinterVNastrojkah() throws Exception {
        usbPrinter();
        MainActivity a = OnlajnOrgeoTest.nastrojki(SredaTesta.baza());
        a.findViewById(R.id.sw_wifi_usb).performClick();
        a.findViewById(R.id.imgset_printer).performClick();
        SredaTesta.ustoj();
        assertEquals("TM-T20-EPSON", ((TextView) a.findViewById(R.id.etset_etprint)).getText().toString());
        assertEquals("TM-T20-EPSON", StartBaseClass.getPrinterUsbName());
        assertEquals(1, StartBaseClass.getBtUsbTipPrinter());
        assertEquals("USB устройство подключено: TM-T20-EPSON", ShadowToast.getTextOfLatestToast());
        InputStream usb = shadowOf(MainActivity.usbPrinterService.getConnection()).getOutgoingDataStream();
        assertEquals("Hello! ESC_POS TM-T20-EPSON\n\n\n\u001dVA\u0000", prochitat(usb, 34));
    }

    /** разрешение на USB-принтер дано в окне системы: ее ответ подключает принтер */
    @Test
    public void usbRazreshenieVOkneSistemy() throws Exception {
        UsbDevice dev = usbPrinter("EPSON", "TM-T20", false);
        MainActivity a = OnlajnOrgeoTest.nastrojki(SredaTesta.baza());
        a.findViewById(R.id.sw_wifi_usb).performClick();
        a.findViewById(R.id.imgset_printer).performClick();
        SredaTesta.ustoj();
        // система дописывает в PendingIntent запроса устройство и согласие
        shadowOf((UsbManager) a.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
        PendingIntent zapros = ReflectionHelpers.getField(MainActivity.usbPrinterService, "mPermissionIntent");
        zapros.send(a, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        SredaTesta.ustoj();
        assertEquals("USB устройство подключено: TM-T20-EPSON", ShadowToast.getTextOfLatestToast());
    }

    /** тип USB-принтера, не ясный по имени, узнается по его ответу на пробы */
    @Test
    @Config(shadows = UsbPrinterCpcl.class)
    public void usbPrinterCpclPoOtvetu() throws Exception {
        usbPrinter("Acme", "Label", true);
        MainActivity a = OnlajnOrgeoTest.nastrojki(SredaTesta.baza());
        a.findViewById(R.id.sw_wifi_usb).performClick();
        a.findViewById(R.id.imgset_printer).performClick();
        SredaTesta.ustoj();
        assertEquals("CPCL", StartBaseClass.getPrinterType());
    }

    /** картинка чека: на 58 мм сжимается до 384 точек целиком; CPCL и TSPL получают растр без заголовка ESC/POS */
    @Test
    public void kartinkaNa58mmICpclTspl() throws Exception {
        SredaTesta.zapusk().get();
        StartBaseClass.setPrinterType("ESC_POS");
        StartBaseClass.setPrintWidth(29);
        for (int shirina : new int[]{480, 700}) {
            // правая четверть черная: после сжатия черен последний байт строки
            Bitmap chek = Bitmap.createBitmap(shirina, 8, Bitmap.Config.ARGB_8888);
            chek.eraseColor(Color.WHITE);
            for (int x = shirina * 3 / 4; x < shirina; x++) for (int y = 0; y < 8; y++) chek.setPixel(x, y, Color.BLACK);
            byte[] data = new BitmapPrinterManager().convertBitmapByte(chek);
            assertEquals("ширина " + shirina, 48, data[4]);
            assertEquals("ширина " + shirina, (byte) 0xFF, data[8 + 47]);
        }
        StartBaseClass.setPrintWidth(48);
        Bitmap chek = Bitmap.createBitmap(576, 2, Bitmap.Config.ARGB_8888);
        chek.eraseColor(Color.WHITE);
        chek.setPixel(0, 0, Color.BLACK);
        for (String tip : new String[]{"CPCL", "TSPL"}) {
            StartBaseClass.setPrinterType(tip);
            String s = new String(new BitmapPrinterManager().convertBitmapByte(chek), StandardCharsets.ISO_8859_1);
            // сразу за командой BITMAP - 2 строки по 72 байта, первая точка черная
            assertTrue(tip, s.matches("(?s).*[ ,]\u0080\u0000{143}\n.*"));
        }
    }

    /** чек финиша: картинка -> байты ESC/POS -> PTPrint -> BluTService -> сокет принтера */
    @Test
    public void chekCherezPTPrintIBluTService() throws Exception {
        MainActivity a = SredaTesta.zapusk().get();
        SredaTesta.novyePechatIOnlajn();
        MainActivity.adapterBt = bluetooth();
        StartBaseClass.setPrinterType("ESC_POS");
        List<Integer> sostojanija = new CopyOnWriteArrayList<>();
        PTPrint pt = new PTPrint(a, MAC, false);
        pt.setState(sostojanija::add);
        SredaTesta.zhdat(() -> sostojanija.contains(3));
        SredaTesta.ustoj();
        assertEquals(Arrays.asList(1, 2, 3), sostojanija);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // «подключение к ...» закрыт

        Bitmap chek = Bitmap.createBitmap(576, 20, Bitmap.Config.ARGB_8888);
        chek.eraseColor(Color.WHITE);
        chek.setPixel(0, 0, Color.BLACK);
        byte[] data = new BitmapPrinterManager().convertBitmapByte(chek);
        pt.send(data);
        String prishlo = prochitat(SoketPrintera.podkljuchennye.get(0).getOutputStreamSink(), data.length);
        assertEquals(new String(data, StandardCharsets.ISO_8859_1), prishlo);
        // GS v 0, 72 байта в строке, 20 строк, первая точка черная
        assertEquals("\u001dv0\u0000H\u0000\u0014\u0000\u0080", prishlo.substring(0, 9));
        assertEquals(8 + 72 * 20, data.length);
        pt.disconnect();
        SredaTesta.ustoj();
        assertEquals(Arrays.asList(1, 2, 3, 0), sostojanija);

        // принтер недоступен: состояние 14 и подсказка про терминал
        SoketPrintera.vykljuchen = true;
        pt.connect();
        SredaTesta.zhdat(() -> sostojanija.contains(14));
        assertEquals("Попробуйте включить в настройках\nРабота ТЕРМИНАЛА", ShadowToast.getTextOfLatestToast());
    }

    /** терминал: каждая печать открывает свой сокет */
    @Test
    public void pechatNaTerminal() throws Exception {
        MainActivity a = SredaTesta.zapusk().get();
        SredaTesta.novyePechatIOnlajn();
        MainActivity.adapterBt = bluetooth();
        PTPrint pt = new PTPrint(a, MAC, true);
        SoketPrintera.vykljuchen = true;
        pt.send("chek".getBytes());
        SredaTesta.ustoj();
        assertEquals("Не удалось установить канал связи.", ShadowToast.getTextOfLatestToast());

        SoketPrintera.vykljuchen = false;
        ShadowToast.reset();
        pt.send("chek".getBytes());
        SredaTesta.ustoj();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("chek", prochitat(SoketPrintera.podkljuchennye.get(0).getOutputStreamSink(), 4));
    }

    /** Bluetooth выключен: отказ в разрешениях, запрошенных из настроек, объясняется */
    @Test
    public void otkazVRazreshenijahIzNastroek() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity a = OnlajnOrgeoTest.nastrojki(SredaTesta.baza());
        a.findViewById(R.id.imgset_printer).performClick();
        SredaTesta.ustoj();
        Intent vkljuchit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, vkljuchit.getAction());
        ShadowActivity.PermissionsRequest zapros = shadowOf(a).getLastRequestedPermission();
        assertTrue(Arrays.asList(zapros.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
        int[] otkaz = new int[zapros.requestedPermissions.length];
        Arrays.fill(otkaz, PackageManager.PERMISSION_DENIED);
        a.onRequestPermissionsResult(zapros.requestCode, zapros.requestedPermissions, otkaz);
        SredaTesta.ustoj();
        assertNotNull("отказ ничего не показал", ShadowDialog.getLatestDialog());
        TextView mes = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(mes.getText().toString().startsWith("Для работы с Bluetooth приложению нужны следующие разрешения"));

        // разрешения даны, Bluetooth включен: открывается поиск принтера
        bluetooth();
        shadowOf(a).receiveResult(vkljuchit, Activity.RESULT_OK, null);
        SredaTesta.ustoj();
        assertEquals(2, ((LinearLayout) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.paired_devices_container)).getChildCount());
    }
}
