/*
 * Robolectric tests for the courses screen on a tall screen configuration. They cover the list of
 * controls, the day's distances and virtual controls, editing controls and distances, creating
 * distances and virtual controls from the control grid, importing OCAD text with assignment to
 * groups, and rechecking all finishes after a distance changes. Each test loads the two-day
 * database from baza(), with extra lines where needed, through kursy, which opens the file and
 * then the courses tile. Every change is appended to local Baza.sfrx as a full new line, and
 * novyeStroki returns only that appended part. The screen updates through postDelayed, so clicks
 * go through klik, which calls vremja to advance the main looper.
 */
package com.melrinex.software.sfrphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Экран дистанций: КП, дистанции и виртуальные КП дня, правка, новые, импорт Ocad, перепроверка финишей. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class DistKursyTest {

    /** два дня; в первом дне дистанции А и Б, виртуальный КП 301, во втором - Ночная и 302 */
    static String baza() {
        // Both day lines carry today's date. The fourth field of each d line is the day, so А, Б
        // and VCont_301 belong to day 1 and Ночная and VCont_302 to day 2; the screen shows only
        // day 1. k00000 to k00003 are controls 31 to 34.
        return "SFRX1\tКубок дистанций\t2\t0\t0\t0\n"
                + "p01\tСпринт\t" + Jon.setCurrent_date() + "\t\n"
                + "p02\tКлассика\t" + Jon.setCurrent_date() + "\t\n"
                + "g00000\tМ21\t\t\t\t\t300\t0\t0\t\t\t\t\t3\n"
                + "g00001\tЖ21\t\t\t\t\t200\t1\t0\t\t\t\t\t-1\n"
                + "t00000\tСпартак\n"
                + "k00000\t31\tКП31\t0\t0\t0\t-1\n"
                + "k00001\t32\tКП32\t300\t400\t0\t-1\n"
                + "k00002\t33\tКП33\t600\t0\t0\t-1\n"
                + "k00003\t34\tКП34\t600\t800\t0\t-1\n"
                + "d00000\tА\t0\t1\t0\t0\t2500\t50\t3\t31\t500\t32\t1000\t33\t1500\n"
                + "d00001\tБ\t0\t1\t0\t0\t1800\t20\t2\t32\t700\t34\t1200\n"
                + "d00002\tVCont_301\t0\t1\t0\t2\t0\t0\t2\t33\t10005\t34\t20010\n"
                + "d00003\tНочная\t0\t2\t0\t0\t3000\t0\t1\t31\t900\n"
                + "d00004\tVCont_302\t0\t2\t0\t2\t0\t0\t1\t31\t10000\n";
    }

    @Before
    public void setUp() {
        // Runs before every test; pravkaKpDopisyvaetsjaIChitaetsjaZanovo calls it again to reload
        // the base from the saved file.
        SredaTesta.novyjProcess();
    }

    /** экран обновляется через postDelayed: двигаем часы главного потока */
    static void vremja() {
        // Two passes of 300 ms of main-looper time, each followed by SredaTesta.ustoj, so a
        // delayed update that posts further delayed work also gets to run.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            SredaTesta.ustoj();
        }
    }

    static MainActivity kursy(String tekst) throws Exception {
        MainActivity a = SredaTesta.zapusk().get();
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", tekst));
        // The courses tile opens on the controls tab; tests switch to distances or virtual
        // controls with rbtn_dist or rbtn_grozdi.
        a.findViewById(R.id.rlist_courses).performClick();
        vremja();
        return a;
    }

    static void klik(View v) {
        v.performClick();
        vremja();
    }

    /** тексты полей строки через пробел */
    static String jachejka(View stroka, int... id) {
        StringBuilder sb = new StringBuilder();
        // A separator is added only when sb already holds text, so the result has no leading
        // space; an empty field still adds one space.
        for (int i : id) sb.append(sb.length() > 0 ? " " : "").append(((TextView) stroka.findViewById(i)).getText());
        return sb.toString();
    }

    static View strokaRw(View koren, int idRw, int poz) {
        // findViewHolderForAdapterPosition returns only rows that are already laid out; the
        // w480dp-h1400dp qualifier keeps the rows used here on screen.
        return ((RecyclerView) koren.findViewById(idRw)).findViewHolderForAdapterPosition(poz).itemView;
    }

    /** вид открытого редактора дистанции */
    static View redaktor(MainActivity a) {
        // Uses the fragment tag "CoursesNewFragment"; after a save the fragment is gone and
        // findFragmentByTag returns null.
        return a.getSupportFragmentManager().findFragmentByTag("CoursesNewFragment").getView();
    }

    static void vvod(View stroka, int id, String tekst) {
        // Focus is taken before the text changes because the screen writes a field when it loses
        // focus; tests then move focus elsewhere or click a button to commit the last field.
        TextView t = stroka.findViewById(id);
        t.requestFocus();
        t.setText(tekst);
    }

    /** отметки в сетке выбора КП (номера 10..99) и OK */
    static void vybratKp(MainActivity a, int... nomera) {
        // The grid starts at control number 10, so control n sits at adapter position n - 10.
        klik(a.findViewById(R.id.btnfinish_new_course));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView g = d.findViewById(R.id.gridView);
        for (int n : nomera) {
            // Scrolling to the item first makes its row exist; the child index is counted from the
            // first visible position, not from the adapter start.
            g.setSelection(n - 10);
            vremja();
            ((CheckBox) g.getChildAt(n - 10 - g.getFirstVisiblePosition()).findViewById(R.id.checkBox)).setChecked(true);
        }
        klik(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    static String novyeStroki(String bylo) throws Exception {
        String stalo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        // The original text must stay as the prefix, so an edit only appends lines and never
        // rewrites earlier ones.
        assertTrue(stalo.startsWith(bylo));
        return stalo.substring(bylo.length());
    }

    @Test
    public void kpDistanciiIVirtualnyeTekushegoDnja() throws Exception {
        MainActivity a = kursy(baza());
        RecyclerView kp = a.findViewById(R.id.gw_course_kp);
        // All four controls are listed; row 1 is control 32, with X 300, Y 400 and -1 in the last
        // field.
        assertEquals(4, kp.getAdapter().getItemCount());
        View k = strokaRw(a.getWindow().getDecorView(), R.id.gw_course_kp, 1);
        assertEquals("32 КП32 300 400 -1", jachejka(k, R.id.txt_kp1, R.id.etkp_kpName, R.id.etkp_kpX, R.id.etkp_kpY, R.id.etkp_shtraf));

        klik(a.findViewById(R.id.rbtn_dist));
        ListView d = a.findViewById(R.id.gw_dist);
        assertEquals(View.VISIBLE, a.findViewById(R.id.hscroll_dist).getVisibility());
        // Only the day-1 ordinary distances А and Б are shown; VCont_301 appears on the virtual
        // tab and the day-2 distances are hidden.
        assertEquals(2, d.getAdapter().getCount());
        assertEquals("А 1 Время 2500 0 3", jachejka(d.getChildAt(0), R.id.tv_tables0, R.id.tv_tables2, R.id.tv_tables3, R.id.tv_tables4, R.id.tv_tables5, R.id.tv_tables6));
        assertEquals("Б", jachejka(d.getChildAt(1), R.id.tv_tables0));

        klik(a.findViewById(R.id.rbtn_grozdi));
        ListView v = a.findViewById(R.id.gw_virt);
        // Only VCont_301 belongs to day 1; its row shows number 301, count 2, controls 33,34 and
        // values 10005,20010 joined by commas.
        assertEquals(1, v.getAdapter().getCount());
        View s = v.getChildAt(0);
        assertEquals("301 2 33,34 10005,20010", jachejka(s, R.id.tv_tables7, R.id.tv_tables8, R.id.tv_tables9, R.id.tv_tables10));
    }

    @Test
    public void pravkaKpDopisyvaetsjaIChitaetsjaZanovo() throws Exception {
        MainActivity a = kursy(baza());
        String bylo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        View k = strokaRw(a.getWindow().getDecorView(), R.id.gw_course_kp, 1);
        // Clicking the row's image changes the sixth field from 0 to 2, which is the first
        // appended line below.
        klik(k.findViewById(R.id.img_kp_cours));
        vvod(k, R.id.etkp_kpName, "Родник");
        vvod(k, R.id.etkp_kpX, "0350");
        vvod(k, R.id.etkp_kpY, "450");
        vvod(k, R.id.etkp_shtraf, "30");
        // Moving focus back to the name field commits the penalty edit; each committed field
        // appends a full k00001 line, and "0350" is stored as 350.
        k.findViewById(R.id.etkp_kpName).requestFocus();
        vremja();
        assertEquals("k00001\t32\tКП32\t300\t400\t2\t-1\n"
                + "k00001\t32\tРодник\t300\t400\t2\t-1\n"
                + "k00001\t32\tРодник\t350\t400\t2\t-1\n"
                + "k00001\t32\tРодник\t350\t450\t2\t-1\n"
                + "k00001\t32\tРодник\t350\t450\t2\t30\n", novyeStroki(bylo));

        SredaTesta.novyjProcess();
        SredaTesta.zapusk();
        // After the restart only the last k00001 line is in effect, since a later line with the
        // same key replaces the earlier ones.
        assertEquals("k00001\t32\tРодник\t350\t450\t2\t30", StartBaseClass.getPunktKPMap().get(32).getKPStroka());
    }

    @Test
    public void pravkaDistanciiSrjadamiDobavlenOdinUbranDrugoj() throws Exception {
        MainActivity a = kursy(baza());
        String bylo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        klik(a.findViewById(R.id.rbtn_dist));
        ListView d = a.findViewById(R.id.gw_dist);
        // A long click on a distance row opens CoursesNewFragment with that distance loaded for
        // editing.
        d.getChildAt(0).performLongClick();
        vremja();
        View r = redaktor(a);
        assertEquals("А", ((TextView) r.findViewById(R.id.etad_name)).getText().toString());
        klik(strokaRw(r, R.id.lw_dist_new, 1).findViewById(R.id.txtcn_0)); // выделяем 32
        klik(r.findViewById(R.id.imgad_btn_plus));                           // новая строка после неё
        View nov = strokaRw(r, R.id.lw_dist_new, 2);
        vvod(nov, R.id.etadcn_1, "35");
        vvod(nov, R.id.etadcn_2, "1200");
        klik(strokaRw(r, R.id.lw_dist_new, 0).findViewById(R.id.txtcn_0)); // выделяем 31
        // The minus button removes the selected row 31; the plus button earlier added an empty row
        // after the selected row 32.
        klik(r.findViewById(R.id.imgad_btn_minus));
        ((TextView) r.findViewById(R.id.etad_name)).setText("А2");
        klik(r.findViewById(R.id.imgad_btn_save));

        // Only the control list changes: 32, then the new 35 at 1200, then 33, with length 2500
        // kept; control 35 is unknown, so it gets a new k00004 line named "35" with zero
        // coordinates.
        assertEquals("d00000\tА2\t0\t1\t0\t0\t2500\t50\t3\t32\t1000\t35\t1200\t33\t1500\n"
                + "k00004\t35\t35\t0\t0\t0\t-1\n", novyeStroki(bylo));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("CoursesNewFragment"));
        assertEquals("А2", jachejka(d.getChildAt(0), R.id.tv_tables0));
    }

    /** штраф из одного минуса - как пустой (-1); импорт не .txt - сообщение и заставка снята; поле пустой строки держит фокус; число КП после правки */
    @Test
    public void nevernyjVvodFokusIChisloKp() throws Exception {
        MainActivity a = kursy(baza());
        String bylo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        View k = strokaRw(a.getWindow().getDecorView(), R.id.gw_course_kp, 1);
        vvod(k, R.id.etkp_shtraf, "-");
        k.findViewById(R.id.etkp_kpName).requestFocus();
        vremja();
        // A penalty of only "-" is stored as -1, the value the control already had, so nothing is
        // appended.
        assertEquals(-1, StartBaseClass.getPunktKPMap().get(32).getShtraf());
        assertEquals("", novyeStroki(bylo));

        klik(a.findViewById(R.id.ivcourses_ocad));
        SredaTesta.otvetit(a, SredaTesta.fajl("kursy.csv", "Ж21;Лес;0;3.200;40;3;0;S1;500;31;1.200;35;3.200;F1\n"));
        vremja();
        assertEquals("Не верный формат файла!", ShadowToast.getTextOfLatestToast());
        // The import accepts only .txt; after rejecting the .csv the progress bar pbConnect must
        // be hidden again.
        assertEquals(View.GONE, a.findViewById(R.id.pbConnect).getVisibility());

        klik(a.findViewById(R.id.rbtn_dist));
        // With nothing ticked the editor opens with one empty row; the distance field of that row
        // must keep focus after the delayed updates.
        vybratKp(a); // ничего не отмечено: одна пустая строка
        View pole = strokaRw(redaktor(a), R.id.lw_dist_new, 0).findViewById(R.id.etadcn_2);
        pole.requestFocus();
        vremja();
        assertTrue(pole.hasFocus());
        klik(redaktor(a).findViewById(R.id.imgad_btn_close));

        // в дистанции А было 3 КП, стало 4
        ((ListView) a.findViewById(R.id.gw_dist)).getChildAt(0).performLongClick();
        // Plus with no row selected adds a row at the end, position 3 of the three-control
        // distance А; after saving, getMaxKolKpInDistAll becomes 4.
        vremja();
        View r = redaktor(a);
        klik(r.findViewById(R.id.imgad_btn_plus));
        vvod(strokaRw(r, R.id.lw_dist_new, 3), R.id.etadcn_1, "35");
        klik(r.findViewById(R.id.imgad_btn_save));
        assertEquals(4, StartBaseClass.getMaxKolKpInDistAll());
    }

    @Test
    public void novajaDistanciyaIzSetkiKp() throws Exception {
        MainActivity a = kursy(baza());
        String bylo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        // The new-course button is disabled on the controls tab and becomes usable after switching
        // to distances.
        assertFalse(a.findViewById(R.id.btnfinish_new_course).isEnabled());
        klik(a.findViewById(R.id.rbtn_dist));
        vybratKp(a, 31, 33, 36);
        View r = redaktor(a);
        RecyclerView rw = r.findViewById(R.id.lw_dist_new);
        // Each ticked control becomes one editor row in grid order, so 33 is in row 1.
        assertEquals(3, rw.getAdapter().getItemCount());
        assertEquals("33", jachejka(strokaRw(r, R.id.lw_dist_new, 1), R.id.etadcn_1));
        ((TextView) r.findViewById(R.id.etad_name)).setText("Новая");
        klik(r.findViewById(R.id.imgad_btn_save));

        // The new distance gets key d00005, length 0 and 0 for each control; control 36 is not in
        // the base, so k00004 is added for it.
        assertEquals("d00005\tНовая\t0\t1\t0\t0\t0\t0\t3\t31\t0\t33\t0\t36\t0\n"
                + "k00004\t36\t36\t0\t0\t0\t-1\n", novyeStroki(bylo));
        ListView d = a.findViewById(R.id.gw_dist);
        assertEquals(3, d.getAdapter().getCount());
        assertEquals("Новая", jachejka(d.getChildAt(2), R.id.tv_tables0));
    }

    @Test
    public void virtualnyjKpNovyjIPravka() throws Exception {
        MainActivity a = kursy(baza());
        String bylo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        klik(a.findViewById(R.id.rbtn_grozdi));
        vybratKp(a, 31, 32);
        View r = redaktor(a);
        // The name field is hidden for a virtual control; it is given a number in etad_num
        // instead.
        assertEquals(View.GONE, r.findViewById(R.id.ll_etname).getVisibility());
        ((TextView) r.findViewById(R.id.etad_num)).setText("305");
        vvod(strokaRw(r, R.id.lw_dist_new, 0), R.id.etadcn_4, "15");
        klik(r.findViewById(R.id.imgad_btn_save));
        ListView v = a.findViewById(R.id.gw_virt);
        assertEquals(2, v.getAdapter().getCount());
        // оба отмеченных КП, и последний тоже
        assertEquals("305 31,32 30015,30000", jachejka(v.getChildAt(1), R.id.tv_tables7, R.id.tv_tables9, R.id.tv_tables10));

        // правка 301: очки/время за КП 33 становятся 1 и 7
        v.getChildAt(0).performLongClick();
        // The long click opens the existing VCont_301 in the editor, with 301 in the number field.
        vremja();
        r = redaktor(a);
        assertEquals("301", ((TextView) r.findViewById(R.id.etad_num)).getText().toString());
        vvod(strokaRw(r, R.id.lw_dist_new, 0), R.id.etadcn_4, "7");
        klik(r.findViewById(R.id.imgad_btn_save));
        // The new virtual control is saved as VCont_305 together with a control line k00004 for
        // 305; typing 7 for control 33 turns 10005 into 10007, and the edited distance is appended
        // again under its key d00002.
        assertEquals("d00005\tVCont_305\t0\t1\t0\t2\t0\t0\t2\t31\t30015\t32\t30000\n"
                + "k00004\t305\t305\t0\t0\t0\t0\n"
                + "d00002\tVCont_301\t0\t1\t0\t2\t0\t0\t2\t33\t10007\t34\t20010\n", novyeStroki(bylo));
        assertEquals("10007,20010", jachejka(v.getChildAt(0), R.id.tv_tables10));
        // таблица очков виртуального КП, по которой считается рогейн
        assertEquals(Integer.valueOf(10007), StartBaseClass.getListKpBonusShtrafVirt(301).get(33));
    }

    @Test
    public void importOcadIPrisvoenieGruppam() throws Exception {
        MainActivity a = kursy(baza());
        String bylo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        klik(a.findViewById(R.id.ivcourses_ocad));
        // Lines are split on ';'. Lengths in km become metres, for example 3.200 → 3200, and only
        // the controls between S1 and F1 become rows, so Лес gets 31 and 35 and the finish is not
        // listed.
        SredaTesta.otvetit(a, SredaTesta.fajl("kursy.txt", "Ж21;Лес;0;3.200;40;3;0;S1;500;31;1.200;35;3.200;F1\n"
                + "Мастера;Горы;0;4.100;90;2;100;S1;600;33;4.100;F1\n"));
        vremja();
        assertEquals("Загружено новых дистанций 2", ShadowToast.getTextOfLatestToast());
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView gruppy = najti(dlg.getWindow().getDecorView(), ListView.class);
        // The assignment dialog lists the groups of the base: М21 keeps its current distance А,
        // and Ж21 is offered Лес because the OCAD line is for Ж21.
        assertEquals("М21", jachejka(gruppy.getChildAt(0), R.id.text_grupp));
        Spinner m21 = gruppy.getChildAt(0).findViewById(R.id.distant_spinner);
        Spinner zh21 = gruppy.getChildAt(1).findViewById(R.id.distant_spinner);
        assertEquals("А", m21.getSelectedItem());
        assertEquals("Лес", zh21.getSelectedItem()); // предложена по группе из Ocad
        // The spinner lists an empty entry first, then the day-1 distances followed by the two new
        // ones, so index 4 is Горы.
        m21.setSelection(4); // "", А, Б, Лес, Горы
        vremja();
        klik(dlg.getButton(DialogInterface.BUTTON_POSITIVE));

        // The two distances and the new control 35 are appended, and both groups are rewritten
        // with their distance field set to the new indices, 6 for М21 and 5 for Ж21, plus extra
        // empty trailing fields.
        assertEquals("d00005\tЛес\t0\t1\t0\t0\t3200\t40\t2\t31\t500\t35\t1200\n"
                + "k00004\t35\t35\t0\t0\t0\t-1\n"
                + "d00006\tГоры\t0\t1\t0\t0\t4100\t90\t1\t33\t700\n"
                + "g00000\tМ21\t\t\t\t\t300\t6\t0\t\t\t\t\t3\t\t\t\t\t\n"
                + "g00001\tЖ21\t\t\t\t\t200\t5\t0\t\t\t\t\t-1\t\t\t\t\t\n", novyeStroki(bylo));
        klik(a.findViewById(R.id.rbtn_dist));
        assertEquals(4, ((ListView) a.findViewById(R.id.gw_dist)).getAdapter().getCount());
    }

    @Test
    public void proverkaVsehFinishejPosleSmenyDistancii() throws Exception {
        // Results are taken from StartBaseClass.arrSnjat, so the test does not depend on their
        // text; 102 and 103 start with the results at indices 2 and 1.
        String kv = StartBaseClass.arrSnjat[2], zapr = StartBaseClass.arrSnjat[1];
        // 101 punched 31, 32 and 33, but distance А is redefined below as 31, 34, 33; a later
        // d00000 line replaces the earlier one.
        MainActivity a = kursy(baza()
                + "c00000\t101\t0\tИванов\tИван\t0\t1990\t0\t\t0\t300\t300\t0\t10:00:00\t10:20:00\t\t00:20:00\t0\t0\t0\t10:00:00\n"
                + "c00001\t102\t1\tПетрова\tАнна\t0\t1995\t0\t\t0\t200\t200\t0\t10:01:00\t10:31:00\t\t" + kv + "\t0\t0\t0\t10:01:00\n"
                + "c00002\t103\t0\tСидоров\tПетр\t0\t1988\t0\t\t0\t300\t0\t0\t10:02:00\t10:12:00\t\t" + zapr + "\t0\t0\t0\t10:02:00\n"
                + "s00000\t101\t0\t0\t1\t128\t31\t1\t10:05:00\t32\t2\t10:10:00\t33\t3\t10:15:00\t240\t0\t10:20:00\n"
                + "s00001\t102\t1\t0\t1\t128\t32\t1\t10:11:00\t240\t0\t10:31:00\n"
                + "s00002\t103\t0\t0\t1\t128\t31\t1\t10:05:00\t240\t0\t10:12:00\n"
                + "d00000\tА\t0\t1\t0\t0\t2500\t50\t3\t31\t500\t34\t1000\t33\t1500\n"); // 32 заменен на 34
        String bylo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        klik(a.findViewById(R.id.btnfinish_proverka_all));
        String[] nov = novyeStroki(bylo).split("\n");
        assertEquals(2, nov.length); // дописаны только строки участника 101 и его финиша
        // Only 101 is re-evaluated to arrSnjat[0]; the message argument prints the actual line if
        // the prefix does not match.
        assertTrue(nov[0], nov[0].startsWith("c00000\t101\t0\tИванов\tИван \t0\t1990\t0\t\t0\t300\t300\t0\t10:00:00\t10:20:00\t\t"
                + StartBaseClass.arrSnjat[0] + "\t0\t0\t0\t10:00:00"));
        // In 101's finish line, the middle field for control 32 changes from 2 to 0 because 32 is
        // no longer on the distance; every other field stays the same.
        assertEquals("s00000\t101\t0\t0\t1\t128\t31\t1\t10:05:00\t32\t0\t10:10:00\t33\t3\t10:15:00\t240\t0\t10:20:00", nov[1]);
        assertEquals(StartBaseClass.arrSnjat[0], rezultat("101"));
        // 102 and 103 keep their preset results and no lines are appended for them.
        assertEquals(kv, rezultat("102"));
        assertEquals(zapr, rezultat("103"));
    }

    static String rezultat(String nomer) {
        return StartBaseClass.getSportsmenPoNumInDay(nomer).getDaysStartList().get(0).getRezultUch();
    }

    static <T extends View> T najti(View v, Class<T> klass) {
        // Depth-first search from v: returns v itself if it matches, otherwise the first match
        // among its descendants in child order, or null if there is none.
        if (klass.isInstance(v)) return klass.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = najti(g.getChildAt(i), klass);
                if (t != null) return t;
            }
        }
        return null;
    }
}
