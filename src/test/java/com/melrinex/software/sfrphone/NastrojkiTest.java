/*
 * Tests the settings screen, which is reached from home through START and its key button. baza()
 * builds a three-day base with two groups, and uch() builds the competitor lines for it.
 * protokoly() opens that base plus two point tables and selects all groups. html() exports a
 * protocol and flattens the table markup so that rows can be matched as pipe-separated text. The
 * tests cover the individual, day-sum and team protocols, the per-group KP table saved to
 * Bonus_table_KPGrupp.txt, settings that survive a simulated process restart, and the screen with
 * no base loaded.
 */
package com.melrinex.software.sfrphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.software.sfrphone.classnew.StartBaseClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Настройки (СТАРТ → «ключ»): общие настройки через перезапуск, таблица бонусов и этапов, HTML-протоколы. */
@RunWith(RobolectricTestRunner.class)
public class NastrojkiTest {

    @Before
    public void setUp() {
        // Each test starts from a new SredaTesta process, so settings saved by one test are not
        // read by the next.
        SredaTesta.novyjProcess();
    }

    /** таблицы очков, бонусов и терминалы - статики, которые переживают тест */
    @After
    public void tearDown() {
        // The place-points table loaded by protokoly() is cleared here, because the fresh process
        // in setUp does not reset it.
        StartBaseClass.getTableOchki("score_table").clear();
        StartBaseClass.getTableOchki("score_table_kp").clear();
        // Holds the group KP table entered by tablicaEtapovIBonusov.
        StartBaseClass.getBonusKpInGruppMap().clear();
        // Passes false for exactly the printer text that nastrojkiSokhranjajutsjaPosleRestarta
        // ticks as a terminal.
        StartBaseClass.getSetYesTerminal("Термо\nAA:BB:CC:DD:EE:FF", false);
    }

    /** три дня, М21 и Ж21, две команды; 103 во 2-й день не бежал, в 3-й бежал только 101; отметки М21 в 1-й и 2-й дни (у 103 в 1-й день нет КП31), финиш с порядком 0 */
    static String baza() {
        // Day results used by the protocol tests: on day 1, 102 takes 00:25, 101 00:30 and 103
        // 00:40. On day 2, 101 takes 00:50 and 102 01:00, while 103 has a start but no finish.
        return "SFRX1\tКубок настроек\t3\t0\t0\t0\n"
                + "p01\tСпринт\t01.06.2026\t\np02\tКлассика\t02.06.2026\t\np03\tЛонг\t03.06.2026\t\n"
                + "g00000\tМ21\t\t\t\t\t0\t0\t\t\t\t\t\t1\n"
                + "g00001\tЖ21\t\t\t\t\t0\t0\t\t\t\t\t\t1\n"
                + "t00000\tСпартак\nt00001\tДинамо\n"
                + "k00000\t31\tКП31\t0\t0\t0\t-1\nk00001\t32\tКП32\t300\t400\t0\t-1\n"
                + "d00000\tА\t0\t1\t0\t0\t2000\t0\t2\t31\t500\t32\t1000\n"
                + "d00001\tБ\t0\t2\t0\t0\t3000\t0\t2\t31\t700\t32\t1500\n"
                + uch(0, "101", 0, "Иванов\tИван", 0, "10:00:00\t10:30:00\t\t00:30:00", "10:00:00\t10:50:00\t\t00:50:00", "10:00:00\t10:40:00\t\t00:40:00")
                + uch(1, "102", 0, "Петров\tПетр", 1, "10:01:00\t10:26:00\t\t00:25:00", "10:01:00\t11:01:00\t\t01:00:00")
                + uch(2, "103", 0, "Сидоров\tСидор", 0, "10:02:00\t10:42:00\t\t00:40:00", "10:02:00\t\t\t")
                + uch(3, "201", 1, "Козлова\tАнна", 1, "10:03:00\t10:48:00\t\t00:45:00", "10:03:00\t10:58:00\t\t00:55:00")
                + uch(4, "202", 1, "Орлова\tМария", 0, "10:04:00\t10:39:00\t\t00:35:00", "10:04:00\t11:14:00\t\t01:10:00")
                + "s00000\t101\t0\t0\t1\t128\t31\t1\t10:10:00\t32\t2\t10:20:00\t240\t0\t10:30:00\n"
                + "s00001\t102\t0\t0\t1\t128\t31\t1\t10:12:00\t32\t2\t10:20:00\t240\t0\t10:26:00\n"
                + "s00002\t103\t0\t0\t1\t128\t32\t2\t10:30:00\t240\t0\t10:42:00\n"
                + "s00003\t201\t0\t0\t1\t128\ns00004\t202\t0\t0\t1\t128\n"
                + "s00005\t101\t1\t0\t2\t128\t31\t1\t10:20:00\t32\t2\t10:30:00\t240\t0\t10:50:00\n"
                + "s00006\t102\t1\t0\t2\t128\t31\t1\t10:11:00\t32\t2\t10:41:00\t240\t0\t11:01:00\ns00007\t201\t1\t0\t2\t128\ns00008\t202\t1\t0\t2\t128\n"
                + "s00009\t101\t1\t0\t3\t128\n";
    }

    /** строка участника: по дню старт, финиш, бонус, результат; балл, штраф, очки - 0 */
    private static String uch(int k, String n, int g, String fio, int t, String... dni) {
        // Gives a fixed 13-field prefix, and each day string then adds "\t" + day + "\t0\t0\t0".
        // For example, k=3 gives key c00003; k must be a single digit for the key to keep five
        // digits.
        StringBuilder s = new StringBuilder("c0000" + k + "\t" + n + "\t" + g + "\t" + fio + "\t" + t + "\t1990\t0\t\t0\t0\t0\t0");
        for (String den : dni) s.append("\t").append(den).append("\t0\t0\t0");
        return s.append("\n").toString();
    }

    private static void pauza() {
        // idleFor advances the main looper clock by one second of simulated time, so posts delayed
        // by up to a second run before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** домашний экран → СТАРТ → «ключ» */
    private static void nastrojki(MainActivity a) {
        a.findViewById(R.id.rlist_start).performClick();
        // Each click is followed by ustoj() and a one-second pause, so the fragment change has
        // finished before its views are looked up.
        SredaTesta.ustoj();
        pauza();
        a.findViewById(R.id.tvsf_btnsettings).performClick();
        SredaTesta.ustoj();
        pauza();
    }

    /** база и таблицы очков (за место, бонусов) через плитку «Открыть», затем vseGruppy */
    private static MainActivity protokoly() throws Exception {
        MainActivity a = SredaTesta.zapusk().get();
        // The base must be open before the score tables, which are read as the place-to-points
        // pairs 1→100, 2→80, 3→60.
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", baza()));
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("score_table.txt", "1\t100\n2\t80\n3\t60\n"));
        assertEquals("Таблица score_table.txt загружена.", ShadowToast.getTextOfLatestToast());
        // Loaded as 1→10 and 2→5; these values show up as the bonus points in
        // tablicaEtapovIBonusov.
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("score_table_kp.txt", "1\t10\n2\t5\n"));
        vseGruppy(a);
        return a;
    }

    /** настройки, блок протоколов, все группы */
    static void vseGruppy(MainActivity a) {
        nastrojki(a);
        a.findViewById(R.id.txt_protokols).performClick();
        a.findViewById(R.id.setbtn_tabl_grupp).performClick();
        // Ticks the "all groups" box, so protocols include both М21 and Ж21.
        a.findViewById(R.id.setchb_grupp_vse).performClick();
    }

    /** «протокол html», документ выбран в диалоге «Создать»; строки таблиц без разметки ячеек */
    static String html(MainActivity a) throws Exception {
        a.findViewById(R.id.imgset_html).performClick();
        SredaTesta.ustoj();
        // A temp file is handed back through otvetit as the document picked in the "Создать"
        // dialog; the export writes to it.
        File f = File.createTempFile("protokol", ".html");
        SredaTesta.otvetit(a, Uri.fromFile(f));
        assertEquals("Файл записан", ShadowToast.getTextOfLatestToast());
        // Each "<td><nobr>" or "<td class = 'cr'><nobr>" becomes "|", and "</td>" and opening
        // "<tr…>" tags are dropped. A row therefore reads "|1|102|…|100</tr>", with "</tr>"
        // marking the end of the row.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                .replaceAll("<td( class = 'cr')?><nobr>", "|").replaceAll("</td>|<tr[^>]*>", "");
    }

    @Test
    public void lichnyjProtokolZaDenSOchkami() throws Exception {
        MainActivity a = protokoly();
        // Turns on the points column: 102 gets 100 for first place, 101 at +5:00 gets 80, and 103
        // at +15:00 gets 60.
        a.findViewById(R.id.chbset_ochki).performClick();
        String h = html(a);
        assertTrue(h, h.contains("<h1>Кубок настроек.    Спринт,    01.06.2026."));
        // Groups come out in their code order, М21 before Ж21.
        assertTrue(h.indexOf("<h2>М21</h2>") < h.indexOf("<h2>Ж21</h2>"));
        assertTrue(h, h.contains("|1|102|Петров Петр|1990|б.р.|Динамо|00:25:00|1||100</tr>\n"
                + "|2|101|Иванов Иван|1990|б.р.|Спартак|00:30:00|2|+5:00|80</tr>\n"
                + "|3|103|Сидоров Сидор|1990|б.р.|Спартак|00:40:00|3|+15:00|60</tr>"));
        assertTrue(h, h.contains("|1|202|Орлова Мария|1990|б.р.|Спартак|00:35:00|1||100</tr>\n"
                + "|2|201|Козлова Анна|1990|б.р.|Динамо|00:45:00|2|+10:00|80</tr>"));
        // очки дня дописаны в базу строкой участника
        assertTrue(SredaTesta.lokalnyjFajl("Baza.sfrx").contains("c00001\t102\t0\tПетров\tПетр \t1\t1990\t0\t\t0\t0\t0\t0\t10:01:00\t10:26:00\t\t00:25:00\t0\t0\t100\t"));
    }

    @Test
    public void protokolPoSummeDnejIKomandnyj() throws Exception {
        MainActivity a = protokoly();
        // очки включены раньше суммы: сумма по времени (выбрана по умолчанию) считается временем
        a.findViewById(R.id.chbset_ochki).performClick();
        // The time sum is chosen by default; points were switched on first, before the sum box.
        a.findViewById(R.id.setchb_summ).performClick();
        LinearLayout dni = a.findViewById(R.id.ll_checkBoxContainer);
        // One checkbox for each of the three days in the header.
        assertEquals(3, dni.getChildCount());
        // A click toggles a box, so only unchecked boxes among the first two are clicked; this
        // leaves days 1 and 2 selected.
        for (int i = 0; i < 2; i++) if (!((CheckBox) dni.getChildAt(i)).isChecked()) dni.getChildAt(i).performClick();
        String h = html(a);
        // первый протокол: 103 без результата 2-го дня не занимает чужое место дня
        assertTrue(h, h.contains("|1|101|Иванов Иван|1990|б.р.|Спартак|00:30:00 (2)|00:50:00 (1)|01:20:00|1|</tr>\n"
                + "|2|102|Петров Петр|1990|б.р.|Динамо|00:25:00 (1)|01:00:00 (2)|01:25:00|2|+5:00</tr>\n"
                + "|3|103|Сидоров Сидор|1990|б.р.|Спартак|00:40:00 (3)|н/с|x||</tr>"));
        // In points mode, 101 gets 80+100=180 and 102 gets 100+80=180, so both are placed 1. 103
        // has only 60, so it is placed 3, with -120.
        a.findViewById(R.id.rbset_summ_ochki).performClick();
        h = html(a);
        assertTrue(h, h.contains("|1|101|Иванов Иван|1990|б.р.|Спартак|00:30:00 (2) [80]|00:50:00 (1) [100]|180|1|</tr>\n"
                + "|2|102|Петров Петр|1990|б.р.|Динамо|00:25:00 (1) [100]|01:00:00 (2) [80]|180|1|</tr>\n"
                + "|3|103|Сидоров Сидор|1990|б.р.|Спартак|00:40:00 (3) [60]|н/с|60|3|-120</tr>"));
        // сумма 2-го и 3-го дней: даты столбцов этих дней
        dni.getChildAt(0).performClick();
        dni.getChildAt(2).performClick();
        h = html(a);
        assertTrue(h, h.contains("<th>02.06.2026 </th><th>03.06.2026 </th><th>Сумма </th>"));
        assertTrue(h, h.contains("|1|101|Иванов Иван|1990|б.р.|Спартак|00:50:00 (1) [100]|00:40:00 (1) [100]|200|1|</tr>"));
        // сумма очков трех дней
        dni.getChildAt(0).performClick();
        h = html(a);
        assertTrue(h, h.contains("|1|101|Иванов Иван|1990|б.р.|Спартак|00:30:00 (2) [80]|00:50:00 (1) [100]|00:40:00 (1) [100]|280|1|</tr>"));
        // команды текущего дня по группам: два лучших результата
        a.findViewById(R.id.rbset_prot_komand).performClick();
        ((EditText) a.findViewById(R.id.setethw_kolich)).setText("2");
        // With two results counted per team, Спартак gets 80+60=140 from 101 and 103. Динамо has
        // only 102 in М21, so its total is 100.
        h = html(a);
        assertTrue(h, h.contains("Командные результаты."));
        assertTrue(h, h.contains("|1|Спартак|101<br>103|Иванов Иван<br>Сидоров Сидор|1990<br>1990|б.р.<br>б.р.|00:30:00 (80)<br>00:40:00 (60)|140|1|</tr>\n"
                + "|2|Динамо|102|Петров Петр|1990|б.р.|00:25:00 (100)|100|2|-</tr>"));
    }

    @Test
    public void tablicaEtapovIBonusov() throws Exception {
        MainActivity a = protokoly();
        // блок бонусов виден после 7 нажатий на «Дни»
        for (int i = 0; i < 7; i++) a.findViewById(R.id.txtset_days).performClick();
        // The tourist table stores the editor's lines joined with "/": "1;Подъем\n2;Спуск" becomes
        // "М21\t1;Подъем/2;Спуск".
        a.findViewById(R.id.setchb_turist).performClick();
        vvodTablicy(a, "1;Подъем\n2;Спуск");
        assertEquals("М21\t1;Подъем/2;Спуск\n", SredaTesta.lokalnyjFajl("Bonus_table_KPGrupp.txt"));
        // недописанная строка не сохраняется, остальные сохраняются
        vvodTablicy(a, "1;Подъем\n3");
        assertEquals("М21\t1;Подъем\n", SredaTesta.lokalnyjFajl("Bonus_table_KPGrupp.txt"));

        // Switches from the tourist table to the KP bonus table; the text "1;F/2;F" is stored as
        // entered.
        a.findViewById(R.id.setchb_turist).performClick();
        a.findViewById(R.id.setchb_bonuskp).performClick();
        vvodTablicy(a, "1;F/2;F");
        assertEquals("М21\t1;F/2;F\n", SredaTesta.lokalnyjFajl("Bonus_table_KPGrupp.txt"));
        // 1-й день: бонус на 1-м КП дистанции (31) и на финише, сплиты: 101 10:00/10:00, 102 11:00/6:00, 103 -/12:00 (без отметки на КП31 - вне бонуса #1)
        String h = html(a);
        assertTrue(h, h.contains("<th>#1</th><th>БонусКП</th><th>#F</th><th>БонусF</th>"));
        // Each bonus rank maps through the 1→10, 2→5 table. On #1, 101 at 10:00 gets 10 and 102 at
        // 11:00 gets 5. On F, 102 at 6:00 gets 10 and 101 at 10:00 gets 5.
        assertTrue(h, h.contains("|1|102|Петров Петр|1990|б.р.|Динамо|00:25:00|1||100|00:11:00 (2)|5|00:06:00 (1)|10</tr>\n"
                + "|2|101|Иванов Иван|1990|б.р.|Спартак|00:30:00|2|+5:00|80|00:10:00 (1)|10|00:10:00 (2)|5</tr>\n"
                + "|3|103|Сидоров Сидор|1990|б.р.|Спартак|00:40:00|3|+15:00|60|||00:12:00 (3)|</tr>"));
        // сумма времен 1-го и 2-го дней с бонусами; 103 во 2-й день без отметок
        a.findViewById(R.id.setchb_summ).performClick();
        LinearLayout dni = a.findViewById(R.id.ll_checkBoxContainer);
        for (int i = 0; i < 2; i++) if (!((CheckBox) dni.getChildAt(i)).isChecked()) dni.getChildAt(i).performClick();
        // The expected rows are the same as the plain time sum in protokolPoSummeDnejIKomandnyj,
        // so the bonus table does not change the day sum.
        h = html(a);
        assertTrue(h, h.contains("|1|101|Иванов Иван|1990|б.р.|Спартак|00:30:00 (2)|00:50:00 (1)|01:20:00|1|</tr>\n"
                + "|2|102|Петров Петр|1990|б.р.|Динамо|00:25:00 (1)|01:00:00 (2)|01:25:00|2|+5:00</tr>\n"
                + "|3|103|Сидоров Сидор|1990|б.р.|Спартак|00:40:00 (3)|н/с|x||</tr>"));
    }

    /** «КП в гр.»: редактор по группам, текст для М21, «Сохранить» */
    private static void vvodTablicy(MainActivity a, String tekst) {
        // The same button opens the editor and, when clicked again at the end, saves it.
        a.findViewById(R.id.setbtn_tabl_kp_open).performClick();
        pauza();
        RecyclerView spisok = a.findViewById(R.id.setlview_kpgrupp);
        // The list has one row per group; row 0 is М21, as the saved file line shows.
        assertEquals(2, spisok.getChildCount());
        ((EditText) spisok.getChildAt(0).findViewById(R.id.etlist_kp)).setText(tekst);
        a.findViewById(R.id.setbtn_tabl_kp_open).performClick();
    }

    @Test
    public void nastrojkiSokhranjajutsjaPosleRestarta() throws Exception {
        ActivityController<MainActivity> c = SredaTesta.zapusk();
        MainActivity a = c.get();
        // Sets up new printing and online state before the base is opened.
        SredaTesta.novyePechatIOnlajn();
        // код группы Ж21 - 2, не ее место в списке
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", baza().replace("g00001\tЖ21", "g00002\tЖ21")
                .replace("c00003\t201\t1\t", "c00003\t201\t2\t").replace("c00004\t202\t1\t", "c00004\t202\t2\t")));
        nastrojki(a);
        // автопечать без выбранного принтера не включается
        a.findViewById(R.id.chbset_auto_print).performClick();
        SredaTesta.ustoj();
        assertEquals("Сначала выберите принтер.", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) a.findViewById(R.id.chbset_auto_print)).isChecked());
        assertFalse(StartBaseClass.getPrintAuto());
        a.findViewById(R.id.txt_protokols).performClick();
        a.findViewById(R.id.setbtn_tabl_grupp).performClick();
        ((LinearLayout) a.findViewById(R.id.ll_cBox_grupp)).getChildAt(1).performClick();
        a.findViewById(R.id.setbtn_tabl_grupp).performClick();
        ((Spinner) a.findViewById(R.id.spset_days)).setSelection(1);
        ((Spinner) a.findViewById(R.id.spset_linies)).setSelection(2);
        pauza();
        a.findViewById(R.id.chbset_clear).performClick();
        a.findViewById(R.id.chbset_auto_clear).performClick();
        a.findViewById(R.id.rbset_action_2).performClick();
        a.findViewById(R.id.rbset_poisk_0).performClick();
        a.findViewById(R.id.sw_wprint).performClick();
        EditText printer = a.findViewById(R.id.etset_etprint);
        printer.requestFocus();
        // Printer text has name and address on separate lines; terminal.txt stores them separated
        // by a tab.
        printer.setText("Термо\nAA:BB:CC:DD:EE:FF");
        printer.clearFocus();
        a.findViewById(R.id.chbset_terminal).performClick();
        assertEquals("Термо\tAA:BB:CC:DD:EE:FF\n", SredaTesta.lokalnyjFajl("terminal.txt"));
        a.findViewById(R.id.btnset_close).performClick();
        SredaTesta.ustoj();
        // Closing settings returns to StartFragment.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("StartFragment"));
        pauza();
        // снова в настройках: выбрана та же группа
        a.findViewById(R.id.tvsf_btnsettings).performClick();
        SredaTesta.ustoj();
        LinearLayout gruppy = a.findViewById(R.id.ll_cBox_grupp);
        assertFalse(((CheckBox) gruppy.getChildAt(0)).isChecked());
        // Position 1 is restored as ticked even though Ж21's code is 2.
        assertTrue(((CheckBox) gruppy.getChildAt(1)).isChecked());
        // The activity is fully torn down before the new process, so nothing from the first
        // instance remains alive.
        c.pause().stop().destroy();

        SredaTesta.novyjProcess();
        // A new process and launch, so every value checked below must have been read back from
        // storage.
        a = SredaTesta.zapusk().get();
        nastrojki(a);
        assertEquals(1, ((Spinner) a.findViewById(R.id.spset_days)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) a.findViewById(R.id.spset_linies)).getSelectedItemPosition());
        assertFalse(((CheckBox) a.findViewById(R.id.chbset_clear)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.chbset_auto_clear)).isChecked());
        assertTrue(((CompoundButton) a.findViewById(R.id.rbset_action_2)).isChecked());
        assertTrue(((CompoundButton) a.findViewById(R.id.rbset_poisk_0)).isChecked());
        assertTrue(((CompoundButton) a.findViewById(R.id.sw_wprint)).isChecked());
        assertEquals("Термо\nAA:BB:CC:DD:EE:FF", ((EditText) a.findViewById(R.id.etset_etprint)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.chbset_terminal)).isChecked());
    }

    @Test
    public void nastrojkiBezBazy() {
        MainActivity a = SredaTesta.zapusk().get();
        nastrojki(a);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("SettingsFragment"));
        // With no base there are no day checkboxes, and the lines spinner is disabled.
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.ll_checkBoxContainer)).getChildCount());
        assertFalse(a.findViewById(R.id.spset_linies).isEnabled());
        // Closing still leads back to StartFragment when no base is open.
        a.findViewById(R.id.btnset_close).performClick();
        SredaTesta.ustoj();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("StartFragment"));
    }
}
