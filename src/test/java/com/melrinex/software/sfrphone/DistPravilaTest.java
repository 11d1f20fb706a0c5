/*
 * Drives the distance screen through real clicks and checks what reaches the saved base. Each test
 * loads the base with kursy(baza()) and stores the text of Baza.sfrx in bylo. After that it either
 * asserts that the file is unchanged, for rejected or no-op saves, or compares novyeStroki(bylo),
 * the lines added since that snapshot, with exact records. Editor checks, the switch to a rogaine,
 * KP field edits, Ocad replacement and a hidden KP during checking are each covered by one test.
 */
package com.melrinex.software.sfrphone;

import static com.melrinex.software.sfrphone.DistKursyTest.baza;
import static com.melrinex.software.sfrphone.DistKursyTest.jachejka;
import static com.melrinex.software.sfrphone.DistKursyTest.klik;
import static com.melrinex.software.sfrphone.DistKursyTest.kursy;
import static com.melrinex.software.sfrphone.DistKursyTest.novyeStroki;
import static com.melrinex.software.sfrphone.DistKursyTest.redaktor;
import static com.melrinex.software.sfrphone.DistKursyTest.rezultat;
import static com.melrinex.software.sfrphone.DistKursyTest.strokaRw;
import static com.melrinex.software.sfrphone.DistKursyTest.vremja;
import static com.melrinex.software.sfrphone.DistKursyTest.vvod;
import static com.melrinex.software.sfrphone.DistKursyTest.vybratKp;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melrinex.software.sfrphone.classnew.StartBaseClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Правила экрана дистанций: проверки редактора, смена вида на рогейн, поля КП, замена дистанций из Ocad, КП вне проверки. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class DistPravilaTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from a new SredaTesta process and not from
        // the state left by the previous test.
        SredaTesta.novyjProcess();
    }

    @Test
    public void redaktorBezImeniBezPunktovIBezVybrannojStroki() throws Exception {
        MainActivity a = kursy(baza());
        // The snapshot is taken after loading, so the final comparison proves that the two
        // rejected saves wrote nothing.
        String bylo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        klik(a.findViewById(R.id.rbtn_dist));
        vybratKp(a); // ничего не отмечено: одна пустая строка
        // With no row marked in the point list, the minus button only shows a toast.
        klik(redaktor(a).findViewById(R.id.imgad_btn_minus));
        assertEquals("Выберите пункт для удаления.", ShadowToast.getTextOfLatestToast());
        // Saving with one empty row and no name stops at the missing-name check.
        klik(redaktor(a).findViewById(R.id.imgad_btn_save));
        assertEquals("Введите название дистанции!", ShadowToast.getTextOfLatestToast());
        klik(redaktor(a).findViewById(R.id.imgad_btn_close));

        // In the rbtn_grozdi mode a number is entered, so saving gets past the name check and
        // fails on the empty point list instead.
        klik(a.findViewById(R.id.rbtn_grozdi));
        vybratKp(a);
        ((TextView) redaktor(a).findViewById(R.id.etad_num)).setText("306");
        klik(redaktor(a).findViewById(R.id.imgad_btn_save));
        assertEquals("Введите хотя бы один пункт.", ShadowToast.getTextOfLatestToast());
        assertEquals(bylo, SredaTesta.lokalnyjFajl("Baza.sfrx"));
    }

    @Test
    public void rogejnSmenaVidaIPravkaBezIzmenenij() throws Exception {
        MainActivity a = kursy(baza());
        String bylo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        klik(a.findViewById(R.id.rbtn_dist));
        ListView d = a.findViewById(R.id.gw_dist);
        // A long click on row 1 opens the editor for the existing second distance, not a new one.
        d.getChildAt(1).performLongClick();
        vremja();
        ((Spinner) redaktor(a).findViewById(R.id.sp_zachet)).setSelection(1);
        vremja();
        klik(redaktor(a).findViewById(R.id.imgad_btn_save));
        // One save rewrites d00001 with the name Rog_Б and appends one k record for each of its
        // KPs, 32 and 34.
        assertEquals("d00001\tRog_Б\t0\t1\t0\t1\t1800\t20\t2\t32\t700\t34\t1200\n"
                + "k00001\t32\tКП32\t300\t400\t0\t0\n"
                + "k00003\t34\tКП34\t600\t800\t0\t0\n", novyeStroki(bylo));
        assertEquals("Rog_Б Баллы", jachejka(d.getChildAt(1), R.id.tv_tables0, R.id.tv_tables3));

        // рогейн открыт и сохранен без изменений: метры КП те же, ничего не дописано
        bylo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        // Reopening the same rogaine and saving unchanged must leave the file byte for byte equal
        // to the new snapshot.
        d.getChildAt(1).performLongClick();
        vremja();
        klik(redaktor(a).findViewById(R.id.imgad_btn_save));
        assertEquals(bylo, SredaTesta.lokalnyjFajl("Baza.sfrx"));
    }

    @Test
    public void poljaKpPustyeINuliVperedi() throws Exception {
        MainActivity a = kursy(baza());
        String bylo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        // Row 0 of gw_course_kp is the first KP, 31.
        View k = strokaRw(a.getWindow().getDecorView(), R.id.gw_course_kp, 0);
        vvod(k, R.id.etkp_kpName, "");   // пустое имя - номер КП
        vvod(k, R.id.etkp_kpX, "05");    // ведущий ноль убирается
        vvod(k, R.id.etkp_kpY, "0");     // без изменений - не пишется
        vvod(k, R.id.etkp_shtraf, "");   // пустой штраф - -1, как было
        // Moves focus back to the name field before vremja(), after all four fields have been
        // typed.
        k.findViewById(R.id.etkp_kpName).requestFocus();
        vremja();
        // Two records are appended: one where the empty name became 31, then one where "05" became
        // 5. The unchanged Y and the empty penalty add no line.
        assertEquals("k00000\t31\t31\t0\t0\t0\t-1\n"
                + "k00000\t31\t31\t5\t0\t0\t-1\n", novyeStroki(bylo));
        assertEquals("31 5", jachejka(k, R.id.etkp_kpName, R.id.etkp_kpX));
    }

    @Test
    public void ocadZamenjaetDistanciiSVydelennojStroki() throws Exception {
        MainActivity a = kursy(baza());
        String bylo = SredaTesta.lokalnyjFajl("Baza.sfrx");
        klik(a.findViewById(R.id.rbtn_dist));
        ListView d = a.findViewById(R.id.gw_dist);
        // Selecting row 1 decides which distance the Ocad import replaces.
        d.performItemClick(d.getChildAt(1), 1, 1);
        klik(a.findViewById(R.id.ivcourses_ocad));
        klik(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)); // «Загрузить»
        // The single course line gives Rog_Парк, KPs 32 and 36 at 300 and 900, and a length of
        // "2.000", which is stored as 2000.
        SredaTesta.otvetit(a, SredaTesta.fajl("rog.txt", "Ж21;Rog_Парк;0;2.000;0;2;0;S1;300;32;900;36;2.000;F1\n"));
        vremja();
        // The negative button leaves the groups as they are, so only d and k records change.
        klik(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)); // группы не трогаем
        // KP 32 already exists, so only 36 is appended, as k00004 with its number as its name and
        // penalty -1.
        assertEquals("d00001\tRog_Парк\t0\t1\t0\t1\t2000\t0\t2\t32\t300\t36\t900\n"
                + "k00004\t36\t36\t0\t0\t0\t-1\n", novyeStroki(bylo));
        // The count stays 2, showing that the selected distance was replaced and not added.
        assertEquals(2, d.getAdapter().getCount());
        assertEquals("Rog_Парк Баллы", jachejka(d.getChildAt(1), R.id.tv_tables0, R.id.tv_tables3));
    }

    @Test
    public void skrytyjKpNeNuzhenPriProverke() throws Exception {
        // Competitor 101 has marks only at 31 and 33, while distance А runs 31, 34, 33.
        MainActivity a = kursy(baza()
                + "c00000\t101\t0\tИванов\tИван\t0\t1990\t0\t\t0\t300\t300\t0\t10:00:00\t10:20:00\t\t" + StartBaseClass.arrSnjat[0] + "\t0\t0\t0\t10:00:00\n"
                + "s00000\t101\t0\t0\t1\t128\t31\t1\t10:05:00\t33\t3\t10:15:00\t240\t0\t10:20:00\n"
                + "d00000\tА\t0\t1\t0\t0\t2500\t50\t3\t31\t500\t34\t1000\t33\t1500\n"); // КП 34 не взят
        // Row 3 of the KP list is KP 34; its img_kp_cours click hides it.
        klik(strokaRw(a.getWindow().getDecorView(), R.id.gw_course_kp, 3).findViewById(R.id.img_kp_cours)); // КП 34 скрыт
        klik(a.findViewById(R.id.btnfinish_proverka_all));
        // The result is the plain 10:00:00 to 10:20:00 time, so the missing KP 34 is no longer
        // required.
        assertEquals("00:20:00", rezultat("101"));
    }
}
