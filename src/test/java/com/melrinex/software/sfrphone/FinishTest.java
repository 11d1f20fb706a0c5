package com.melrinex.software.sfrphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;
import com.melrinex.software.sfrphone.stubs.ChipNfcV;
import com.melrinex.software.sfrphone.stubs.OrgeoServer;
import com.melrinex.software.sfrphone.stubs.ShadowNfcV;
import com.melrinex.software.sfrphone.stubs.SoketPrintera;
import com.melrinex.software.sfrphone.stubs.ShadowTagTehnologija;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/** Экран финиша: чип, список и сплит, смена номера, потерял чип, проверка, StartLog, печать, Orgeo, настройки и домой. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = {ShadowNfcV.class, ShadowTagTehnologija.class, SoketPrintera.class})
public class FinishTest {
    private MainActivity a;

    /** один день, дистанция 31-32-33; у 101 финиш с чипом, у 102 финиш без чипа, 103 без финиша */
    static String baza() {
        return "SFRX1\tКубок финиша\t1\t0\t0\t0\n"
                + "p01\tСпринт\t" + Jon.setCurrent_date() + "\t" + OnlajnOrgeoTest.SSYLKA + "\n"
                + "g00000\tМ21\t\t\t\t\t300\t0\t\n"
                + "t00000\tСпартак\n"
                + "k00000\t31\tКП31\t0\t0\t0\t-1\nk00001\t32\tКП32\t300\t400\t0\t-1\nk00002\t33\tКП33\t600\t0\t0\t-1\n"
                + "d00000\tА\t0\t1\t0\t0\t2500\t50\t3\t31\t500\t32\t1000\t33\t1500\n"
                + "c00000\t101\t0\tИванов\tИван\t0\t1990\t0\t\t0\t300\t300\t0\t10:00:00\t10:20:00\t0\t00:20:00\t0\t0\t0\n"
                + "c00001\t102\t0\tПетров\tПетр\t0\t1995\t0\t\t0\t200\t200\t0\t10:01:00\t10:31:00\t0\t00:30:00\t0\t0\t0\n"
                + "c00002\t103\t0\tСидоров\tПетр\t-1\t1988\t0\t\t0\t300\t0\t0\t10:02:00\t\t\t\t0\t0\t0\n"
                + "s00000\t101\t0\t0\t1\t128\t31\t1\t10:05:00\t32\t2\t10:10:00\t33\t3\t10:15:00\t240\t0\t10:20:00\n"
                + "s00001\t102\t-1\t0\t1\t128\n";
    }

    @Before
    public void setUp() throws Exception {
        SredaTesta.novyjProcess();
        ChipNfcV.vkljuchitNfc();
        a = SredaTesta.zapusk().get();
        SredaTesta.novyePechatIOnlajn();
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_fin.sfrx", baza()));
    }

    private void finish() {
        a.findViewById(R.id.rlist_finish).performClick();
        SredaTesta.ustoj();
    }

    @After
    public void tearDown() {
        ChipNfcV.ubratVse();
    }

    private ListView spisok() {
        return a.findViewById(R.id.lview_finish);
    }

    private String stroka(int i) {
        return ((TextView) spisok().getChildAt(i).findViewById(R.id.tvfin_list_nomer)).getText() + " "
                + ((TextView) spisok().getChildAt(i).findViewById(R.id.tvfin_list_rez)).getText() + " "
                + ((TextView) spisok().getChildAt(i).findViewById(R.id.tvfin_list_mesto)).getText();
    }

    private String tekst(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void da() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SredaTesta.ustoj();
    }

    private String hvostBazy() throws Exception {
        String b = SredaTesta.lokalnyjFajl("Baza.sfrx");
        return b.substring(b.indexOf("s00001\t102\t-1\t0\t1\t128\n") + 22);
    }

    private void chip(ChipNfcV c) {
        c.polozhit();
        SredaTesta.ustoj();
        c.snjat();
        SredaTesta.ustoj();
    }

    @Test
    public void chipProverjaetsjaIZapisyvaetsja() throws Exception {
        finish();
        // по умолчанию поиск открывается всегда; выбранный номер получает финиш
        chip(new ChipNfcV(103).otmetka(31, "10:05:00").otmetka(32, "10:10:00").otmetka(33, "10:15:00").otmetka(240, "10:20:00"));
        assertEquals("SportsmenBaseFragment", MainActivity.ACTIVFRAGMENTTAG);
        assertEquals("103", tekst(R.id.etpf_poisk));
        ListView uch = a.findViewById(R.id.lview_sport);
        uch.performItemClick(uch.getChildAt(0), 0, 0);
        SredaTesta.ustoj();
        // порядок финиша, места по результату
        assertEquals("101 00:20:00 2", stroka(0));
        assertEquals("103 00:18:00 1", stroka(1));
        assertEquals("3/3", tekst(R.id.tvfinish_ostatok));
        assertEquals("№ 103", tekst(R.id.tvfinish_num));
        assertEquals("c00002\t103\t0\tСидоров\tПетр \t-1\t1988\t0\t\t0\t300\t0\t0\t10:02:00\t10:20:00\t\t00:18:00\t0\t0\t0\n"
                + "s00002\t103\t0\t0\t1\t128\t31\t1\t10:05:00\t32\t2\t10:10:00\t33\t3\t10:15:00\t240\t0\t10:20:00\n", hvostBazy());
        assertEquals("103", StartBaseClass.getKluchStrFinishBaseMap().get("s00002")[1]);
        // поиск по кнопке: номер из чипа, у 102 финиш уже есть - замена; пропущен КП 32
        StartBaseClass.setPoiskVsegda(0);
        chip(new ChipNfcV(102).otmetka(31, "10:05:00").otmetka(33, "10:15:00").otmetka(240, "10:25:00"));
        da();
        assertEquals("102 cнят ", stroka(2));
        assertEquals("Результат cнят", tekst(R.id.tvfinish_rezalt));
        // чип без номера - поиск участника
        chip(new ChipNfcV(0).otmetka(31, "10:05:00"));
        assertEquals("SportsmenBaseFragment", MainActivity.ACTIVFRAGMENTTAG);
    }

    @Test
    public void chipSZashchishchennymBlokomNeZavisaet() {
        finish();
        // блок 7 (вторая отметка) не читается: чтение кончается отказом, пока чип еще на ридере
        ChipNfcV c = new ChipNfcV(103).otmetka(31, "10:05:00").otmetka(32, "10:10:00").zashchitit(7);
        c.polozhit();
        SredaTesta.ustoj();
        assertEquals(View.GONE, a.findViewById(R.id.pbConnect).getVisibility());
        assertEquals("FinishFragment", MainActivity.ACTIVFRAGMENTTAG);
        c.snjat();
    }

    @Test
    public void spisokSplitISmenaNomera() throws Exception {
        finish();
        assertEquals("2/3", tekst(R.id.tvfinish_ostatok));
        assertEquals("101 00:20:00 1", stroka(0));
        assertEquals("102 00:30:00 2", stroka(1));
        // клик - сплит в нижней части
        spisok().performItemClick(spisok().getChildAt(0), 0, 0);
        assertEquals("№ 101", tekst(R.id.tvfinish_num));
        assertEquals("Результат 00:20:00", tekst(R.id.tvfinish_rezalt));
        GridView kp = a.findViewById(R.id.gv_chek_kp);
        assertEquals(5, kp.getAdapter().getCount());
        assertEquals("2 КП32 5:00 00:10:00", String.join(" ", Arrays.copyOf((String[]) kp.getAdapter().getItem(2), 4)));
        // длинное нажатие - поиск участника, выбранный 103 получает этот финиш
        spisok().getChildAt(0).performLongClick();
        SredaTesta.ustoj();
        assertEquals("SportsmenBaseFragment", MainActivity.ACTIVFRAGMENTTAG);
        ((TextView) a.findViewById(R.id.etpf_poisk)).setText("103");
        SredaTesta.ustoj();
        ListView uch = a.findViewById(R.id.lview_sport);
        uch.performItemClick(uch.getChildAt(0), 0, 0);
        SredaTesta.ustoj();
        da();
        assertEquals("102 00:30:00 2", stroka(1));
        assertEquals("103 00:18:00 1", stroka(0));
        assertEquals("№ 103", tekst(R.id.tvfinish_num));
        assertEquals("c00000\t101\t0\tИванов\tИван \t0\t1990\t0\t\t0\t300\t300\t0\t10:00:00\t\t\t\t0\t0\t0\n"
                + "c00002\t103\t0\tСидоров\tПетр \t-1\t1988\t0\t\t0\t300\t0\t0\t10:02:00\t10:20:00\t\t00:18:00\t0\t0\t0\n"
                + "s00000\t103\t0\t0\t1\t128\t31\t1\t10:05:00\t32\t2\t10:10:00\t33\t3\t10:15:00\t240\t0\t10:20:00\n", hvostBazy());
    }

    @Test
    public void finishBezChipa() throws Exception {
        finish();
        ((TextView) a.findViewById(R.id.etfin_poisk)).setText("103");
        a.findViewById(R.id.btnfinish_no_chip).performClick();
        SredaTesta.ustoj();
        da();
        assertEquals("3/3", tekst(R.id.tvfinish_ostatok));
        assertEquals("№ 103", tekst(R.id.tvfinish_num));
        // финиш - текущее время, результат от старта 10:02:00
        String finish = StartBaseClass.getSportsmenPoNumInDay("103").getDaysStartList().get(0).getFinishUch();
        long rez = (Jon.strokaTimeToLongRezult(finish) - Jon.strokaTimeToLongRezult("10:02:00") + 86400000L) % 86400000L;
        String rezultat = Jon.getFormatStringRezultLong(rez, "HH:mm:ss");
        assertEquals("Результат " + rezultat, tekst(R.id.tvfinish_rezalt));
        assertTrue(hvostBazy(), hvostBazy().endsWith("\t10:02:00\t" + finish + "\t\t" + rezultat + "\t0\t0\t0\ns00002\t103\t0\t0\t1\t128\t\n"));
    }

    @Test
    public void proverkaFinishaBezChipa() throws Exception {
        finish();
        // перепроверка не меняет время финиша без отметок
        spisok().performItemClick(spisok().getChildAt(1), 1, 1);
        a.findViewById(R.id.btnfinish_proverka).performClick();
        SredaTesta.ustoj();
        assertEquals("Результат 00:30:00", tekst(R.id.tvfinish_rezalt));
        assertEquals("102 00:30:00 2", stroka(1));
        assertTrue(hvostBazy(), hvostBazy().startsWith("c00001\t102\t0\tПетров\tПетр \t0\t1995\t0\t\t0\t200\t200\t0\t10:01:00\t10:31:00\t"));
    }

    @Test
    public void startLogOtmechaetNeStartovavshih() throws Exception {
        finish();
        String den = "\t09:59:00\t" + Jon.setCurrent_date() + "\n";
        a.findViewById(R.id.btnfinish_startlog).performClick();
        SredaTesta.otvetit(a, SredaTesta.fajl("Start.txt", "101" + den));
        assertEquals("В начале названия файла фраза StartLog – обязательна!", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btnfinish_startlog).performClick();
        SredaTesta.otvetit(a, SredaTesta.fajl("StartLog_2.txt", "101" + den));
        assertEquals("Все не стартовавшие отмечены.", ShadowToast.getTextOfLatestToast());
        assertEquals("н/с", StartBaseClass.getSportsmenPoNumInDay("103").getDaysStartList().get(0).getRezultUch());
        assertTrue(hvostBazy(), hvostBazy().startsWith("c00002\t103\t0\tСидоров\tПетр \t-1\t1988\t0\t\t0\t300\t0\t0\t10:02:00\t\t\tн/с\t"));
    }

    /** автопечать на Bluetooth-принтер: состояние связи, чек финиша без чипа, печать кнопкой, переподключение */
    @Test
    public void pechatBluetooth() throws Exception {
        SoketPrintera.podkljuchennye.clear();
        PrinteryTest.bluetooth();
        StartBaseClass.setPrinterBtAdressRegistr("Kassa-1", PrinteryTest.MAC);
        StartBaseClass.setPrinterType("ESC_POS");
        StartBaseClass.setPrintAuto(true);
        finish();
        SredaTesta.zhdat(() -> tekst(R.id.tvfinish_pechatj_chek).equals("Принтер подключен"));
        ((TextView) a.findViewById(R.id.etfin_poisk)).setText("103");
        a.findViewById(R.id.btnfinish_no_chip).performClick();
        SredaTesta.ustoj();
        da();
        // чек уходит через 300 мс: растр GS v 0 шириной 72 байта (576 точек) и высотой h
        java.io.InputStream sokety = SoketPrintera.podkljuchennye.get(0).getOutputStreamSink();
        ByteArrayOutputStream prinjato = prinimat(sokety);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SredaTesta.zhdat(() -> prinjato.size() > 8 && prinjato.size() == 8 + 72 * vysota(prinjato.toByteArray()));
        assertEquals("\u001dv0\u0000H\u0000", prinjato.toString(StandardCharsets.ISO_8859_1).substring(0, 6));
        // принтер пропал: печать кнопкой не проходит, 👈 подключает снова, печать кнопкой
        sokety.close();
        a.findViewById(R.id.btnfinish_print_bt).performClick();
        SredaTesta.zhdat(() -> tekst(R.id.tvfinish_pechatj_chek).equals("Нет связи с принтером \ud83d\udc48"));
        // Robolectric отдает один сокет на все подключения; закрытый не подключить - принтеру новый сокет
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        a.findViewById(R.id.tvfinish_pechatj_chek).performClick();
        SredaTesta.zhdat(() -> tekst(R.id.tvfinish_pechatj_chek).equals("Принтер подключен"));
        ByteArrayOutputStream snova = prinimat(SoketPrintera.podkljuchennye.get(1).getOutputStreamSink());
        a.findViewById(R.id.btnfinish_print_bt).performClick();
        SredaTesta.zhdat(() -> snova.size() == prinjato.size());
    }

    /** автопечать на USB-принтер: состояние связи и чек финиша без чипа после приветствия принтера */
    @Test
    public void pechatUsb() throws Exception {
        PrinteryTest.usbPrinter();
        StartBaseClass.setBtUsbContaktPrinter(1);
        StartBaseClass.setPrinterUSBname("TM-T20-EPSON");
        StartBaseClass.setPrintAuto(true);
        finish();
        assertEquals("Принтер Usb подключен", tekst(R.id.tvfinish_pechatj_chek));
        ByteArrayOutputStream prinjato = prinimat(shadowOf(MainActivity.usbPrinterService.getConnection()).getOutgoingDataStream());
        ((TextView) a.findViewById(R.id.etfin_poisk)).setText("103");
        a.findViewById(R.id.btnfinish_no_chip).performClick();
        SredaTesta.ustoj();
        da();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SredaTesta.zhdat(() -> prinjato.size() > 42 && prinjato.size() == 42 + 72 * vysota(Arrays.copyOfRange(prinjato.toByteArray(), 34, 42)));
        assertEquals("\u001dv0\u0000H\u0000", prinjato.toString(StandardCharsets.ISO_8859_1).substring(34, 40));
    }

    /** байты, пришедшие на принтер (чтение в своем потоке, чтобы пишущий не ждал) */
    private static ByteArrayOutputStream prinimat(java.io.InputStream in) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Thread t = new Thread(() -> {
            try {
                in.transferTo(b);
            } catch (java.io.IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        return b;
    }

    private static int vysota(byte[] b) {
        return (b[6] & 0xFF) + (b[7] & 0xFF) * 256;
    }

    /** онлайн: финиш уходит на Orgeo; двойной клик по «ключу» прерывает повторы, неотправленное уходит со следующим */
    @Test
    public void onlajnOrgeo() throws Exception {
        try (OrgeoServer server = OrgeoServer.zapusk()) {
            StartBaseClass.setOrgeoYesNo(true);
            finish();
            spisok().performItemClick(spisok().getChildAt(0), 0, 0);
            a.findViewById(R.id.btnfinish_proverka).performClick();
            SredaTesta.zhdat(() -> server.persons().size() == 1);
            JsonObject iv = server.persons().get(0);
            assertEquals("c00000 101 120000 OK 3", iv.get("ref_id").getAsString() + " " + iv.get("bib").getAsString() + " "
                    + iv.get("result_ms") + " " + iv.get("result_status").getAsString() + " " + iv.getAsJsonArray("splits").size());
            server.ostanov();
            spisok().performItemClick(spisok().getChildAt(1), 1, 1);
            a.findViewById(R.id.btnfinish_proverka).performClick();
            zhdatToast("Ошибка связи\nПовтор через 10 сек...\nосталось попыток 4");
            a.findViewById(R.id.btnfinish_print_bt_set).performClick();
            a.findViewById(R.id.btnfinish_print_bt_set).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Повторная отправка на Orgeo прервана.\nНе отправленные данные уйдут со следующим финишем.", ShadowToast.getTextOfLatestToast());
            // повтор через 10 с последний; настройки двойной клик не открыл
            zhdatToast("Использован лимит повторов\n\nПопробуйте отправить позже.");
            assertEquals("FinishFragment", MainActivity.ACTIVFRAGMENTTAG);
            server.snova();
            spisok().performItemClick(spisok().getChildAt(0), 0, 0);
            a.findViewById(R.id.btnfinish_proverka).performClick();
            SredaTesta.zhdat(() -> server.persons().size() == 3);
            assertEquals("c00001 c00000", server.persons().get(1).get("ref_id").getAsString() + " " + server.persons().get(2).get("ref_id").getAsString());
        }
    }

    /** главный поток, пока фоновая отправка спит до повтора (ustoj ждал бы ее) */
    private static void zhdatToast(String tekst) {
        long konec = System.currentTimeMillis() + 15000;
        while (!tekst.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < konec) {
            shadowOf(Looper.getMainLooper()).idle();
            SredaTesta.pauza(10);
        }
        assertEquals(tekst, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nastrojkiIDomoj() {
        finish();
        a.findViewById(R.id.btnfinish_print_bt_set).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SredaTesta.ustoj();
        assertEquals("SettingsFragment", MainActivity.ACTIVFRAGMENTTAG);
        a.findViewById(R.id.rbset_poisk_0).performClick();
        a.findViewById(R.id.btnset_close).performClick();
        SredaTesta.ustoj();
        assertEquals(0, StartBaseClass.getPoiskVsegda());
        assertEquals("FinishFragment", MainActivity.ACTIVFRAGMENTTAG);
        assertEquals("101 00:20:00 1", stroka(0));
        a.findViewById(R.id.tvfinish_close).performClick();
        SredaTesta.ustoj();
        assertTrue(a.findViewById(R.id.rlist_finish).isShown());
    }
}
