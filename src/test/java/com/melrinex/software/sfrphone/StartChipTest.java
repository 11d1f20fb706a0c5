/*
 * Robolectric tests of the start screen in MainActivity, from choosing a number to writing it into
 * a ChipNfcV tag. Each test gets a new SredaTesta process and turns NFC on for ChipNfcV before the
 * activity launches. It then loads a base file, opens the start screen and picks a number in one
 * of four ways: the number grid, the calculator keys, a scanner key event or the participant
 * search list. Placing a chip then lets the test check the chip's number and blocks, the
 * StartLog.txt line and the counter in tvsf_kol. tearDown removes chips, sets programmer mode back
 * to 8 and runs the activity to destroy.
 */
package com.melrinex.software.sfrphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;
import com.melrinex.software.sfrphone.scanprinter.device.ButtonAccessibilityService;
import com.melrinex.software.sfrphone.stubs.ChipNfcV;
import com.melrinex.software.sfrphone.stubs.ShadowNfcV;
import com.melrinex.software.sfrphone.stubs.ShadowTagTehnologija;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalTime;

/** Экран «Старт»: номер (сетка минуты старта, калькулятор, сканер, поиск) записывается в чип, StartLog, удаление. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNfcV.class, ShadowTagTehnologija.class})
public class StartChipTest {
    // Kept as a field so tearDown can drive the same activity through pause, stop and destroy.
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @Before
    public void setUp() {
        // Order matters: the process is reset and NFC switched on before zapusk creates the
        // activity that a is taken from.
        SredaTesta.novyjProcess();
        ChipNfcV.vkljuchitNfc();
        c = SredaTesta.zapusk();
        a = c.get();
    }

    @After
    public void tearDown() {
        // Chips go first, then the programmer mode that kalkuljatorAdministratoraMinusOdin sets to
        // 0 goes back to 8, and only then is the activity taken down.
        ChipNfcV.ubratVse();
        StartBaseClass.setVidProgrammist(8);
        // экраны закрываются: таймер минуты старта не переживает тест
        c.pause().stop().destroy();
    }

    // Writes the given text as Baza_test.sfrx, opens it in the activity and then clicks
    // rlist_start, so the start screen is built from that base.
    private void startSBazoj(String baza) throws Exception {
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", baza));
        a.findViewById(R.id.rlist_start).performClick();
        SredaTesta.ustoj();
    }

    private String tekst(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** кнопка номера (или клавиша калькулятора) в сетке старта */
    private View knopka(String nadpis) {
        // Only the gl_calculjator layout is searched; when the grid turns into the gv_calculjator
        // GridView, the tests read items from its adapter instead.
        ViewGroup setka = a.findViewById(R.id.gl_calculjator);
        for (int i = 0; i < setka.getChildCount(); i++) {
            // Calculator keys use the same btn_startitem/txtist_nomer layout as number buttons, so
            // labels such as "Bs", "Cls" or "-1" are found this way too.
            View b = setka.getChildAt(i).findViewById(R.id.btn_startitem);
            if (((TextView) b.findViewById(R.id.txtist_nomer)).getText().toString().equals(nadpis)) return b;
        }
        // Tests also call knopka without using its result, just to assert that a label is on
        // screen; a missing label fails with this message.
        throw new AssertionError("нет кнопки " + nadpis);
    }

    private void klik(View v) {
        v.performClick();
        SredaTesta.ustoj();
    }

    /** «Фикс.» и минута старта из списка */
    private void minuta(int ind) {
        ((CheckBox) a.findViewById(R.id.chbsf_fix)).setChecked(true);
        ((Spinner) a.findViewById(R.id.spred_grupp)).setSelection(ind);
        // The Fix check box and the spinner selection take effect together once the screen has
        // settled.
        SredaTesta.ustoj();
    }

    @Test
    public void nomerIzSetkiVChipStartLogIUdalenie() throws Exception {
        startSBazoj(SredaTesta.baza());
        // Turned on before the number is chosen, so the write that follows also sets the
        // auto-start data checked in blocks 5 to 7.
        StartBaseClass.setAutoStartRegistr(true);
        minuta(0);
        klik(knopka("101"));
        assertEquals("101", tekst(R.id.etred_num));
        // Before any write the left side of the counter is empty; " /3" turns into "1 /3" once
        // number 101 is logged.
        assertEquals(" /3", tekst(R.id.tvsf_kol));

        // чип уже бегал: отметки 31 и 32; сняли его с ридера посреди записи - ничего не записано
        ChipNfcV chip = new ChipNfcV(777).otmetka(31, "09:10:00").otmetka(32, "09:20:00");
        chip.polozhit();
        chip.snjatPosle(5);
        SredaTesta.ustoj();
        chip.snjat();
        SredaTesta.ustoj();
        // An empty StartLog.txt and an unchanged counter show that an interrupted write leaves no
        // record.
        assertEquals("", SredaTesta.lokalnyjFajl("StartLog.txt"));
        assertEquals(" /3", tekst(R.id.tvsf_kol));

        // положили снова: номер, разметка, отметка автостарта, старые отметки стерты
        chip.polozhit();
        SredaTesta.ustoj();
        String log = SredaTesta.lokalnyjFajl("StartLog.txt");
        // The line must be the number, a tab, an HH:mm:ss time, a tab, the current date and a
        // newline; the dots from Jon.setCurrent_date are escaped so they match only literal dots.
        assertTrue(log, log.matches("101\t\\d\\d:\\d\\d:\\d\\d\t" + Jon.setCurrent_date().replace(".", "\\.") + "\n"));
        // Worked example: a logged time of "09:41:07" gives vremja "094107", so block 1 must read
        // "00094107" and block 5 "F1094107".
        String vremja = log.split("\t")[1].replace(":", "");
        assertEquals(101, chip.nomer());
        assertEquals("00" + vremja, chip.blok(1));
        assertEquals("05000000", chip.blok(4));
        assertEquals("F1" + vremja, chip.blok(5));
        assertEquals("00000000", chip.blok(6));
        assertEquals("00000000", chip.blok(7));
        assertEquals("1 /3", tekst(R.id.tvsf_kol));
        // The grid button for a number that has been written is shown activated; it goes back to
        // inactive once the log line is deleted below.
        assertTrue(knopka("101").isActivated());

        // строку StartLog удаляют: нажатие на строку, подтверждение
        RecyclerView spisok = a.findViewById(R.id.rvsf_zapisano);
        assertEquals(1, spisok.getAdapter().getItemCount());
        // Clicking the first row opens a confirmation AlertDialog; only its positive button
        // removes the line.
        klik(spisok.findViewHolderForAdapterPosition(0).itemView);
        Dialog d = ShadowDialog.getLatestDialog();
        klik(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("", SredaTesta.lokalnyjFajl("StartLog.txt"));
        assertEquals(0, spisok.getAdapter().getItemCount());
        assertEquals(" /3", tekst(R.id.tvsf_kol));
        assertFalse(knopka("101").isActivated());
    }

    @Test
    public void bolsheDvadcatiChetyrehVMinutuSetkaSpiskom() throws Exception {
        // Appends 22 participants numbered 104 to 125 with keys c00003 to c00024 (n - 101), each
        // starting at 10:00:00.
        StringBuilder baza = new StringBuilder(SredaTesta.baza());
        for (int n = 104; n < 126; n++) {
            baza.append(String.format("c%05d\t%d\t0\tСидоров\tПетр\t0\t1988\t0\t\t0\t300\t0\t0\t10:00:00\t\t\t\t0\t0\t0\t10:00:00\n", n - 101, n));
        }
        // The two replacements move the start times 10:01:00 and 10:02:00 to 10:00:00, so all 25
        // participants (3 + 22) share one minute.
        startSBazoj(baza.toString().replace("10:01:00", "10:00:00").replace("10:02:00", "10:00:00"));
        minuta(0);
        GridView setka = a.findViewById(R.id.gv_calculjator);
        assertEquals(View.VISIBLE, setka.getVisibility());
        // 25 entries in one minute switch the screen to the GridView; position 24 is the last one,
        // number 125.
        assertEquals(25, setka.getAdapter().getCount());
        setka.performItemClick(setka.getAdapter().getView(24, null, setka), 24, 24);
        assertEquals("125", tekst(R.id.etred_num));
        ChipNfcV chip = new ChipNfcV(5);
        chip.polozhit();
        SredaTesta.ustoj();
        assertEquals(125, chip.nomer());
        // Calling getView again builds the views fresh, so the activated state comes from the
        // adapter and not from an old view.
        assertTrue(setka.getAdapter().getView(24, null, setka).findViewById(R.id.btn_startitem).isActivated());
        assertFalse(setka.getAdapter().getView(23, null, setka).findViewById(R.id.btn_startitem).isActivated());
    }

    @Test
    public void kalkuljatorSkanerIPoisk() throws Exception {
        startSBazoj(SredaTesta.baza());
        klik(a.findViewById(R.id.btnsf_keychess));
        // Trace: "1" gives 1, "0" gives 10, "3" gives 103, "Bs" removes the last digit to give 10,
        // and "2" gives 102.
        for (String k : new String[]{"1", "0", "3", "Bs", "2"}) klik(knopka(k));
        assertEquals("102", tekst(R.id.etred_num));
        // новый чип с завода (все блоки нулевые), очистка включена
        ChipNfcV chip = new ChipNfcV();
        chip.polozhit();
        SredaTesta.ustoj();
        assertEquals(102, chip.nomer());
        assertTrue(SredaTesta.lokalnyjFajl("StartLog.txt").startsWith("102\t"));
        assertEquals("1 /3", tekst(R.id.tvsf_kol));
        chip.snjat();
        SredaTesta.ustoj();
        // Taking the chip off after a successful write clears the number field for the next
        // runner.
        assertEquals("", tekst(R.id.etred_num));

        // клавиша сканера очищает поле, номер вводит сам сканер
        ((EditText) a.findViewById(R.id.etred_num)).setText("5");
        ButtonAccessibilityService skaner = Robolectric.setupService(ButtonAccessibilityService.class);
        // A down key event from the scanner leaves the typed "5"; only the up event below clears
        // the field.
        nazhat(skaner, KeyEvent.KEYCODE_DPAD_DOWN, 20);
        assertEquals("5", tekst(R.id.etred_num));
        nazhat(skaner, KeyEvent.KEYCODE_DPAD_UP, 54);
        assertEquals("", tekst(R.id.etred_num));
        ((EditText) a.findViewById(R.id.etred_num)).setText("103");
        ChipNfcV chip2 = new ChipNfcV(5);
        chip2.polozhit();
        SredaTesta.ustoj();
        assertEquals(103, chip2.nomer());
        chip2.snjat();
        SredaTesta.ustoj();

        // поиск: участник из списка возвращает свой номер на старт
        klik(a.findViewById(R.id.tvsf_btnpoisk));
        ListView list = a.findViewById(R.id.lview_sport);
        int i = 0;
        while (!((SportsmenClass) list.getAdapter().getItem(i)).getNumber().equals("101")) i++;
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        SredaTesta.ustoj();
        assertEquals("101", tekst(R.id.etred_num));
    }

    // Builds an ACTION_DOWN KeyEvent with the given key code and scan code and calls onKeyEvent
    // through reflection, because AccessibilityService declares that method protected.
    private void nazhat(ButtonAccessibilityService s, int kod, int skanKod) {
        KeyEvent e = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, kod, 0, 0, 0, skanKod);
        ReflectionHelpers.callInstanceMethod(s, "onKeyEvent", ReflectionHelpers.ClassParameter.from(KeyEvent.class, e));
        SredaTesta.ustoj();
    }

    @Test
    public void minutaStartaIdetSChasamiPoLinijam() throws Exception {
        // минуты старта по настоящим часам программы; около полуночи ждем нового дня, чтобы они не переходили 00:00
        while (!Jon.setCurrent_date().equals(Jon.getDateStringCalendar(System.currentTimeMillis() + 75000, "dd.MM.yyyy"))) SredaTesta.pauza(1000);
        // Rounds down to the whole second and adds 8 s. Example: 12:00:03.4 gives t1 = 12:00:11,
        // so t is 12:00:11, 12:00:41 and 12:01:11.
        long t1 = (System.currentTimeMillis() / 1000 + 8) * 1000;
        String[] t = new String[3];
        for (int i = 0; i < 3; i++) t[i] = Jon.getDateStringCalendar(t1 + i * 30000L, "HH:mm:ss");
        // The three base start times 10:00, 10:01 and 10:02 are moved to these near-future times,
        // so the screen's own clock picks the minute.
        String baza = SredaTesta.baza().replace("10:00:00", t[0]).replace("10:01:00", t[1]).replace("10:02:00", t[2]);
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", baza));
        // The line count has to be set before the start screen opens, because the screen picks its
        // first minute when it opens.
        StartBaseClass.setStartLinies(2);
        a.findViewById(R.id.rlist_start).performClick();
        SredaTesta.ustoj();
        Spinner minuty = a.findViewById(R.id.spred_grupp);
        // две линии старта: на экране следующая минута после ближайшей
        assertEquals(t[1], minuty.getSelectedItem());
        knopka("102");
        // «Фикс.»: выбранная руками минута остается
        minuta(0);
        assertEquals(t[0], minuty.getSelectedItem());
        knopka("101");
        ((CheckBox) a.findViewById(R.id.chbsf_fix)).setChecked(false);
        // With Fix cleared, the spinner goes back to the minute the clock picks, t[1].
        SredaTesta.ustoj();
        assertEquals(t[1], minuty.getSelectedItem());
        // первая минута наступила - сетка переходит дальше
        SredaTesta.zhdat(() -> t[2].equals(minuty.getSelectedItem()));
        knopka("103");
    }

    @Test
    public void redaktorUchastnikaPishetNomerVChip() throws Exception {
        // The participant list is opened here without the start screen, so the chip write below
        // comes from the editor's img_num_in_chip button.
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", SredaTesta.baza()));
        klik(a.findViewById(R.id.rlist_sportsmen));
        ListView list = a.findViewById(R.id.lview_sport);
        int i = 0;
        while (!((SportsmenClass) list.getAdapter().getItem(i)).getNumber().equals("102")) i++;
        // The long-click listener is called directly with a fresh view for row i, and this opens
        // the editor for participant 102.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
        // редактор запоминает поля участника через 0,3 с после открытия
        for (int k = 0; k < 3; k++) {
            // Three 200 ms steps move the main looper on by 600 ms, past the editor's 0.3 s delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            SredaTesta.ustoj();
        }
        View vChip = a.findViewById(R.id.img_num_in_chip);
        // The chip-write button stays disabled until a chip is on the reader.
        assertFalse(vChip.isEnabled());
        ChipNfcV chip = new ChipNfcV(5).otmetka(31, "09:10:00");
        chip.polozhit();
        SredaTesta.ustoj();
        assertTrue(vChip.isEnabled());
        klik(vChip);
        assertEquals(102, chip.nomer());
        // Block 6 held mark 31; a zero block after the write shows that the old mark has been
        // wiped.
        assertEquals("00000000", chip.blok(6));
        assertTrue(SredaTesta.lokalnyjFajl("StartLog.txt").startsWith("102\t"));
    }

    @Test
    public void kalkuljatorAdministratoraMinusOdin() throws Exception {
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", SredaTesta.baza()));
        // tearDown puts the mode back to 8 after this test.
        StartBaseClass.setVidProgrammist(0); // калькулятор с клавишами +1, OK, -1
        klik(a.findViewById(R.id.rlist_start));
        klik(a.findViewById(R.id.btnsf_keychess));
        // номер становится короче, затем ниже нуля - поле пустое
        for (String k : new String[]{"1", "0", "-1"}) klik(knopka(k));
        // Trace: "1", "0" gives 10, then "-1" gives 9.
        assertEquals("9", tekst(R.id.etred_num));
        for (String k : new String[]{"Cls", "1", "-1", "-1"}) klik(knopka(k));
        // "Cls" clears the field, "1" then "-1" gives 0, and the second "-1" would go below zero,
        // so the field ends up empty.
        assertEquals("", tekst(R.id.etred_num));
    }

    private static String estafeta() {
        // Renames the event, changes the fourth header field from 0 to 1 and renumbers participant
        // 101 as 124, which the grid shows as "24.1".
        return SredaTesta.baza().replace("SFRX1\tКубок теста\t2\t0\t0\t0", "SFRX1\tЭстафета\t2\t1\t0\t0").replace("\t101\t", "\t124\t");
    }

    @Test
    public void estafetaNomerKomandyVChip() throws Exception {
        startSBazoj(estafeta());
        minuta(0);
        klik(knopka("24.1"));
        ChipNfcV chip = new ChipNfcV(5);
        chip.polozhit();
        SredaTesta.ustoj();
        // команда 24, этап 1: в чипе номер команды
        assertEquals(24, chip.nomer());
        // The log keeps the full number 124 while the chip gets 24, the part after the leading 1.
        assertTrue(SredaTesta.lokalnyjFajl("StartLog.txt").startsWith("124\t"));
    }

    @Test
    public void estafetaSledujushchijEtapPoPoslednejZapisiKomandy() throws Exception {
        while (LocalTime.now().isBefore(LocalTime.of(0, 6))) SredaTesta.pauza(1000); // записи 00:00 старше 5 минут
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", estafeta()));
        // StartLog: команда 24 ушла на этапы 1 и 2, позже команда 240 - на этап 1
        String d = "\t" + Jon.setCurrent_date() + "\n";
        // Log contents: 124 and 224 are team 24 on legs 1 and 2, and 1240 is team 240 on leg 1,
        // which must not count for team 24.
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("StartLog_etapy.txt", "124\t00:00:01" + d + "224\t00:00:02" + d + "1240\t00:00:03" + d));
        klik(a.findViewById(R.id.rlist_start));
        minuta(0);
        klik(knopka("24.1"));
        ChipNfcV chip = new ChipNfcV(5);
        chip.polozhit();
        SredaTesta.ustoj();
        assertEquals(24, chip.nomer());
        String log = SredaTesta.lokalnyjFajl("StartLog.txt");
        // Putting "\n" in front lets a match on the first line pass, and it still requires 324 at
        // the start of a line, the next leg for team 24.
        assertTrue(log, ("\n" + log).contains("\n324\t"));
    }
}
