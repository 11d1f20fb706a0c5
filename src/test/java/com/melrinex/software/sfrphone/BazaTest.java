/*
 * Robolectric tests that drive MainActivity through the competition-database flows: opening a
 * .sfrx file from the home screen, relaunching, exporting the database or StartLog to a folder
 * with optional clearing, loading score tables and another phone's StartLog, and the loader's
 * rules for repeated keys, short lines and a foreign version header. Each test launches the
 * activity through SredaTesta, feeds files in with SredaTesta.otkrytFajl and then checks several
 * things: the latest toast, the toolbar title, whether the home tiles are enabled, the static
 * StartBaseClass state and the local files. The export tests go through vygruzka and vybor, which
 * answer the folder picker once and then read the choice dialog as the latest dialog.
 */
package com.melrinex.software.sfrphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.FilesUtils;
import com.melrinex.software.sfrphone.filesdop.Jon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** База соревнований: открытие с домашнего экрана, повторный запуск, выгрузка и очистка, таблицы и StartLog. */
@RunWith(RobolectricTestRunner.class)
public class BazaTest {

    @Before
    public void setUp() {
        // Runs before every test; povtornyjZapuskZagruzhaetBazuINastrojki also calls it in the
        // middle of the test, between closing the first activity and launching the second.
        SredaTesta.novyjProcess();
    }

    /**
     * The tests expect the base name plus ", день N" for the current day while a database is open,
     * and "SFRphone" once it has been cleared.
     */
    private static String zagolovok(MainActivity a) {
        return ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * True only when the sportsmen, courses and finish tiles are all enabled; the tests treat this
     * as the sign that a database is loaded and usable.
     */
    private static boolean plitkiVkl(MainActivity a) {
        return a.findViewById(R.id.rlist_sportsmen).isEnabled() && a.findViewById(R.id.rlist_courses).isEnabled()
                && a.findViewById(R.id.rlist_finish).isEnabled();
    }

    @Test
    public void otkrytieBazySDomashnegoEkrana() throws Exception {
        // Opening must save the file unchanged as local Baza.sfrx and write kluch_nomer_days.txt
        // with one tab-separated line per sportsman key, for example c00000 with 101 and 101, and
        // set statusOffOn to "baza".
        MainActivity a = SredaTesta.zapusk().get();
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", SredaTesta.baza()));

        assertEquals("Файл загружен", ShadowToast.getTextOfLatestToast());
        assertEquals("Кубок теста, день 1", zagolovok(a));
        assertTrue(plitkiVkl(a));
        assertEquals(3, StartBaseClass.getSportsmenBaseMapSize());
        assertEquals(SredaTesta.baza(), SredaTesta.lokalnyjFajl("Baza.sfrx"));
        assertEquals("c00000\t101\t101\nc00001\t102\t102\nc00002\t103\t103\n", SredaTesta.lokalnyjFajl("kluch_nomer_days.txt"));
        assertEquals("baza", Jon.loadPrefString("statusOffOn", ""));

        // не .sfrx: сообщение, ничего не читается и не сохраняется, открытая база остается в памяти и на плитках
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_kopija.csv", "SFRX1\tДругие\t1\t0\t0\t0\n"));
        // The rejected content starts with a well-formed SFRX1 header, so the refusal depends on
        // the .csv extension alone, and the base opened before stays loaded.
        assertEquals("Не верный формат файла!", ShadowToast.getTextOfLatestToast());
        assertTrue(plitkiVkl(a));
        assertNull(SredaTesta.lokalnyjFajl("Baza_kopija.csv"));
        assertEquals(SredaTesta.baza(), SredaTesta.lokalnyjFajl("Baza.sfrx"));
        assertEquals("Кубок теста", StartBaseClass.getBaseSorName());
        assertEquals(3, StartBaseClass.getSportsmenBaseMapSize());
    }

    @Test
    public void povtornyjZapuskZagruzhaetBazuINastrojki() throws Exception {
        // The controller is kept so that the first activity can be taken through pause, stop and
        // destroy before the relaunch.
        ActivityController<MainActivity> c = SredaTesta.zapusk();
        SredaTesta.otkrytFajl(c.get(), SredaTesta.fajl("Baza_test.sfrx", SredaTesta.baza()));
        // Day 2 and two start lines are changed after opening, so the title "день 2" and the
        // getters after the relaunch must show these saved values.
        StartBaseClass.setCurrentDaySor(2);
        StartBaseClass.setStartLinies(2);
        c.pause().stop().destroy();

        SredaTesta.novyjProcess();
        MainActivity a = SredaTesta.zapusk().get();
        assertEquals("Кубок теста, день 2", zagolovok(a));
        assertTrue(plitkiVkl(a));
        assertEquals(3, StartBaseClass.getSportsmenBaseMapSize());
        assertEquals(2, StartBaseClass.getCurrentDaySor());
        assertEquals(2, StartBaseClass.getStartLinies());
        assertEquals("baza", MainActivity.STATUSPROGRAMM);
    }

    /** плитка «Выгрузка»: документ (rb1 база, rb2 StartLog) и действие (флажки по порядку, действует последний), «Сохранить» */
    private static void vygruzka(MainActivity a, int dokument, int... dejstvie) {
        // btn_permis opens the export; if no folder URI is stored under selected_folder_uri yet,
        // the folder request is answered with the test provider's folder before the choice dialog
        // is used.
        a.findViewById(R.id.btn_permis).performClick();
        SredaTesta.ustoj();
        if (Jon.loadPrefString("selected_folder_uri", null) == null) SredaTesta.otvetit(a, PapkaTestProvider.papka());
        vybor(a, dokument, dejstvie);
    }

    private static void vybor(MainActivity a, int dokument, int... dejstvie) {
        // The choice dialog is taken as the latest dialog, so no other dialog may open between the
        // export click and this call.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(dokument).performClick();
        // Checkboxes are clicked in the given order, and the OK button is pressed only after all
        // of them, so a test can tick one action and then override it with another.
        for (int id : dejstvie) d.findViewById(id).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SredaTesta.ustoj();
    }

    private static String tekst(File f) throws Exception {
        // Read as UTF-8 so that Cyrillic text in the exported files compares equal to the Java
        // strings.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void vygruzkaIOchistkaBazyIStartLoga() throws Exception {
        File papka = PapkaTestProvider.sozdat();
        // The log holds one entry dated today and one dated 01.01.2000; the assertions show that
        // only today's entry counts, so 101 is marked as started while 102 and 103 are not.
        String segodnja = Jon.setCurrent_date();
        String startLog = "101\t09:59:30\t" + segodnja + "\n103\t09:00:00\t01.01.2000\n";
        // StartLog этого телефона с прошлого запуска
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "StartLog.txt").toPath(),
                startLog.getBytes(StandardCharsets.UTF_8));
        MainActivity a = SredaTesta.zapusk().get();
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", SredaTesta.baza()));

        // StartLog в базу (сначала отмечен другой флажок): 101 стартовал, 102 и 103 «н/с», их строки дописаны в Baza.sfrx
        vygruzka(a, R.id.rb2, R.id.chBox_vc, R.id.chBox_rvc);
        // chBox_rvc was ticked last, so the marking action runs instead of chBox_vc: 101 gets
        // getStartOkk true and an empty result, and 102 and 103 get "н/с".
        assertEquals("Все не стартовавшие отмечены.", ShadowToast.getTextOfLatestToast());
        assertTrue(StartBaseClass.getSportsmenPoNumInDay("101").getDaysStartList().get(0).getStartOkk());
        assertEquals("н/с", StartBaseClass.getSportsmenPoNumInDay("102").getDaysStartList().get(0).getRezultUch());
        assertEquals("н/с", StartBaseClass.getSportsmenPoNumInDay("103").getDaysStartList().get(0).getRezultUch());
        assertEquals("", StartBaseClass.getSportsmenPoNumInDay("101").getDaysStartList().get(0).getRezultUch());
        String baza = SredaTesta.lokalnyjFajl("Baza.sfrx");
        assertTrue(baza.startsWith(SredaTesta.baza()));
        // Counts "н/с" only in the part appended after the original base: with limit -1 the split
        // keeps empty trailing pieces, so the number of pieces minus one equals the number of
        // matches, 2 here for 102 and 103.
        assertEquals(2, baza.substring(SredaTesta.baza().length()).split("н/с", -1).length - 1);

        // StartLog: в папку и очистить
        String imjaSL = "StartLog_" + FilesUtils.getDeviceName();
        // chBox_vc answers an ACTION_CREATE_DOCUMENT request for StartLog_<device name>.txt; the
        // new document gets the original log text, then local StartLog.txt is emptied and
        // getNumOKList becomes empty.
        vygruzka(a, R.id.rb2, R.id.chBox_vc);
        Intent zapros = SredaTesta.otvetit(a, PapkaTestProvider.novyjDokument(imjaSL + ".txt"));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, zapros.getAction());
        assertEquals(startLog, tekst(new File(papka, imjaSL + ".txt")));
        assertEquals("", SredaTesta.lokalnyjFajl("StartLog.txt"));
        assertTrue(StartBaseClass.getNumOKList().isEmpty());

        // база: в папку и очистить
        vygruzka(a, R.id.rb1, R.id.chBox_vc);
        // The exported Baza.sfrx must include the "н/с" lines appended earlier; after the export
        // the local file is emptied, FileBaseYes is false, the tiles are disabled and the title is
        // reset.
        SredaTesta.otvetit(a, PapkaTestProvider.novyjDokument("Baza"));
        assertEquals(baza, tekst(new File(papka, "Baza.sfrx")));
        assertEquals("Данные удалены!", ShadowToast.getTextOfLatestToast());
        assertEquals("", SredaTesta.lokalnyjFajl("Baza.sfrx"));
        assertFalse(StartBaseClass.getFileBaseYes());
        assertFalse(a.findViewById(R.id.rlist_sportsmen).isEnabled());
        assertFalse(a.findViewById(R.id.rlist_finish).isEnabled());
        assertEquals("SFRphone", zagolovok(a));
    }

    @Test
    public void vygruzkaBazyVDokumentProvajdera() throws Exception {
        File papka = PapkaTestProvider.sozdat();
        MainActivity a = SredaTesta.zapusk().get();
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", SredaTesta.baza()));
        String baza = SredaTesta.lokalnyjFajl("Baza.sfrx");

        // провайдер назвал созданный документ по-своему: база записана в него
        PapkaTestProvider.pristavka = "1_";
        // chBox_v exports without clearing, so the base is still open and unchanged for the second
        // export below.
        vygruzka(a, R.id.rb1, R.id.chBox_v);
        SredaTesta.otvetit(a, PapkaTestProvider.novyjDokument("Baza"));
        // The content lands in 1_Baza.sfrx, the name the provider chose, not in a file named
        // Baza.sfrx.
        assertEquals(baza, tekst(new File(papka, "1_Baza.sfrx")));

        // запись не удалась: сообщение об ошибке, база не очищена
        PapkaTestProvider.bezZapisi = true;
        // When the provider refuses to write, the export shows an error toast and skips the
        // clearing that chBox_vc would otherwise do, so Baza.sfrx and FileBaseYes stay as they
        // were.
        vygruzka(a, R.id.rb1, R.id.chBox_vc);
        SredaTesta.otvetit(a, PapkaTestProvider.novyjDokument("Baza"));
        assertEquals("Не удалось записать файл", ShadowToast.getTextOfLatestToast());
        assertEquals(baza, SredaTesta.lokalnyjFajl("Baza.sfrx"));
        assertTrue(StartBaseClass.getFileBaseYes());
    }

    @Test
    public void tablicyIStartLogSDomashnegoEkrana() throws Exception {
        MainActivity a = SredaTesta.zapusk().get();
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", SredaTesta.baza()));
        String[][] tablicy = {
                {"score_table.txt", "1\t100\n2\t95\n"},
                {"score_table_estafeta.txt", "1\t200\n"},
                {"score_table_kp.txt", "1;30\n"},
                {"Bonus_table_KPGrupp.txt", "М21\t31;F/32;F\n"}};
        // Each table is accepted by its file name, confirmed with a toast that names it, and
        // stored locally byte for byte; loading tables does not close the open base.
        for (String[] t : tablicy) {
            SredaTesta.otkrytFajl(a, SredaTesta.fajl(t[0], t[1]));
            assertEquals("Таблица " + t[0] + " загружена.", ShadowToast.getTextOfLatestToast());
            assertEquals(t[1], SredaTesta.lokalnyjFajl(t[0]));
        }
        // Tables are looked up by name without ".txt": the line "2\t95" in score_table gives place
        // 2 → 95, and score_table_kp uses ';' instead of a tab, so "1;30" gives 1 → 30.
        assertEquals(Integer.valueOf(95), StartBaseClass.getTableOchki("score_table").get(2));
        assertEquals(Integer.valueOf(200), StartBaseClass.getTableOchki("score_table_estafeta").get(1));
        assertEquals(Integer.valueOf(30), StartBaseClass.getTableOchki("score_table_kp").get(1));
        // "М21\t31;F/32;F" becomes a list of entries split on '/', each split on ';', so entry 1
        // for М21 starts with "32".
        assertEquals("32", StartBaseClass.getBonusKpInGruppMap().get("М21").get(1)[0]);
        assertTrue(plitkiVkl(a));

        // StartLog с другого телефона: сегодняшние номера в списках старта, участник отмечен
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("StartLog_drugoj.txt",
                "102\t10:01:05\t" + Jon.setCurrent_date() + "\n103\t10:02:00\t01.01.2000\n"));
        // The StartLog of another phone is merged, not loaded as a base: only today's line for 102
        // enters getNumOKList and getNumOKTimelist, 103's line from 2000 is ignored, and the base
        // keeps its 3 sportsmen.
        assertEquals("Файл загружен", ShadowToast.getTextOfLatestToast());
        assertEquals("[102]", StartBaseClass.getNumOKList().toString());
        assertEquals("[102;10:01:05]", StartBaseClass.getNumOKTimelist().toString());
        assertTrue(StartBaseClass.getSportsmenPoNumInDay("102").getDaysStartList().get(0).getStartOkk());
        assertEquals(3, StartBaseClass.getSportsmenBaseMapSize());
        assertTrue(plitkiVkl(a));
    }

    @Test
    public void pravilaZagruzki() throws Exception {
        MainActivity a = SredaTesta.zapusk().get();
        // поздняя строка с тем же ключом заменяет раннюю; строка без пустых полей в конце (split их теряет) читается
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", SredaTesta.baza()
                + "c00001\t102\t1\tПетрова\tМария Сергеевна\t0\t1995\t0\t\t0\t200\t200\t0\t10:05:00\n"
                + "d00000\tА\t0\t1\t0\t0\t3000\t50\t2\t31\t500\t33\t1500\n"
                + "g00001\tЖ21Э\n"
                + "c00003\t104\t0\tКузнецов\tОлег\t0\t2000\t0\t\t0\t300\t300\t0\t10:03:00\n"));
        // The added lines repeat c00001 and g00001 and add c00003 and d00000, so the sportsman
        // count rises by one only, to 4.
        assertEquals("Файл загружен", ShadowToast.getTextOfLatestToast());
        assertEquals(4, StartBaseClass.getSportsmenBaseMapSize());
        SportsmenClass petrova = StartBaseClass.getSportsmenPoNumInDay("102");
        // The name field "Мария Сергеевна" is read back by getName as "Мария", and group field 1
        // refers to g00001, which the later line renamed to Ж21Э.
        assertEquals("Мария", petrova.getName());
        assertEquals("Ж21Э", petrova.getGroupName());
        assertEquals("10:05:00", petrova.getDaysStartList().get(0).getStartUch());
        // In the d00000 line, 3000 is the length, 2 is the count of controls that follow, and then
        // come the pairs (31, 500) and (33, 1500), so the control list is [31, 33].
        assertEquals("[31, 33]", StartBaseClass.getDistantPoInd(0).getKpCourseSpisok().toString());
        assertEquals(3000, StartBaseClass.getDistantPoInd(0).getDlinaCourse());
        assertEquals("10:03:00", StartBaseClass.getSportsmenPoNumInDay("104").getDaysStartList().get(0).getStartUch());
        // The c00003 line stops after the first-day start time; the second day's start then reads
        // as an empty string instead of failing.
        assertEquals("", StartBaseClass.getSportsmenPoNumInDay("104").getDaysStartList().get(1).getStartUch());
        String baza = SredaTesta.lokalnyjFajl("Baza.sfrx");

        // чужая версия в первой строке: сообщение, база не загружена, Baza.sfrx прежний
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Staraja.sfrx", "SFRX0\tСтарая\t1\t0\t0\t0\n" + "t00000\tДинамо\n"));
        // The toast names Baza.sfrx even though the opened file is Staraja.sfrx; loading fails as
        // a whole, the tiles are disabled and the saved Baza.sfrx is left unchanged.
        assertEquals("Не удалось прочитать и загрузить все данные из файла Baza.sfrx", ShadowToast.getTextOfLatestToast());
        assertFalse(StartBaseClass.getFileBaseYes());
        assertFalse(a.findViewById(R.id.rlist_sportsmen).isEnabled());
        assertEquals(baza, SredaTesta.lokalnyjFajl("Baza.sfrx"));
        // и при запуске программы
        FilesUtils.saveTxtDocumentLocal(a, "Baza.sfrx", "SFRX0\tСтарая\t1\t0\t0\t0\n" + "t00000\tДинамо\n", "");
        // The same SFRX0 text is written directly into local Baza.sfrx, and zagruzkaDann, the
        // launch path, must refuse it too.
        StartBaseClass.zagruzkaDann();
        assertFalse(StartBaseClass.getFileBaseYes());
    }

    /** поворот экрана при открытом диалоге выгрузки: диалог тот же, выбор доходит до домашнего экрана */
    @Test
    public void dialogVygruzkiPoslePovorota() throws Exception {
        // Same setup as vygruzka, but done inline because the controller is needed to recreate the
        // activity while the choice dialog is open.
        PapkaTestProvider.sozdat();
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "StartLog.txt").toPath(),
                ("101\t09:59:30\t" + Jon.setCurrent_date() + "\n").getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> c = SredaTesta.zapusk();
        SredaTesta.otkrytFajl(c.get(), SredaTesta.fajl("Baza_test.sfrx", SredaTesta.baza()));
        c.get().findViewById(R.id.btn_permis).performClick();
        SredaTesta.ustoj();
        if (Jon.loadPrefString("selected_folder_uri", null) == null) SredaTesta.otvetit(c.get(), PapkaTestProvider.papka());
        // recreate rebuilds the activity; the latest dialog must still be showing, and its OK must
        // reach the new activity, which the "н/с" toast proves.
        c.recreate();
        SredaTesta.ustoj();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        vybor(c.get(), R.id.rb2, R.id.chBox_rvc);
        assertEquals("Все не стартовавшие отмечены.", ShadowToast.getTextOfLatestToast());
    }
}
