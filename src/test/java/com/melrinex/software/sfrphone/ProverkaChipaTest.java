/*
 * Checks how chip punches are verified against the course for one day. setUp clears static state,
 * starts MainActivity and opens a three-group base (ordered course with an optional control, score
 * event by virtual control 301, no course) through the home-screen Open tile. Each test then
 * builds a finish from "control time" strings with chip, runs proverkaChipa, and reads start,
 * finish and result back from StartBaseClass. The tests depend on that load order: participants
 * must exist before chip looks them up by number.
 */
package com.melrinex.software.sfrphone;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListView;

import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Проверка отметок чипа по дистанции (SportsmenClass.FinishDaysUchastnik.proverkaChipa). */
@RunWith(RobolectricTestRunner.class)
public class ProverkaChipaTest {
    /**
     * A fresh activity is launched for each test; rogejn clicks its finish list and reads its
     * checkpoint grid.
     */
    private MainActivity a;

    /**
     * М21: дистанция 31-32-34-33 (34 необязательный); Ж21: рогейн из трех взятий вирт. КП 301
     * (31 - 10 баллов, 32 - 20, 33 - 30), контрольное время 30 мин; МЖ: без дистанции
     */
    static String baza(String vid) {
        // vid becomes the fourth field of the header line; bezDistanciiIEstafeta reloads with "1"
        // for its relay case, the other tests use "0".
        return "SFRX1\tПроверка\t1\t" + vid + "\t1\t0\n"
                + "p01\tСпринт\t" + Jon.setCurrent_date() + "\t\n"
                + "g00000\tМ21\t\t\t\t\t0\t0\t0\n"
                + "g00001\tЖ21\t\t\t\t\t0\t2\t30\n"
                + "g00002\tМЖ\t\t\t\t\t0\t-1\t0\n"
                + "k00000\t31\tКП31\t0\t0\t0\t-1\nk00001\t32\tКП32\t0\t0\t0\t-1\nk00002\t33\tКП33\t0\t0\t0\t-1\n"
                + "k00003\t34\tКП34\t0\t0\t0\t0\nk00004\t301\t301\t0\t0\t0\t0\n"
                + "d00000\tА\t0\t1\t0\t0\t2500\t0\t4\t31\t500\t32\t500\t34\t500\t33\t500\n"
                + "d00001\tVCont_301\t0\t1\t0\t2\t0\t0\t3\t31\t100000\t32\t200000\t33\t300000\n"
                + "d00002\tRog_1\t0\t1\t0\t1\t0\t0\t3\t301\t0\t301\t0\t301\t0\n"
                + "c00000\t101\t0\tИванов\tИван\t0\t1990\t0\t\t0\t0\t0\t0\t10:00:00\t\t\t\t0\t0\t0\n"
                + "c00001\t102\t1\tПетрова\tАнна\t0\t1995\t0\t\t0\t0\t0\t0\t10:01:00\t\t\t\t0\t0\t0\n"
                + "c00002\t103\t2\tСидоров\tПетр\t0\t1988\t0\t\t0\t0\t0\t0\t10:02:00\t\t\t\t0\t0\t0\n"
                + "c00003\t203\t2\tСидорова\tОльга\t0\t1988\t0\t\t0\t0\t0\t0\t11:00:00\t\t\t\t0\t0\t0\n";
    }

    @Before
    public void setUp() throws Exception {
        SredaTesta.novyjProcess();
        a = SredaTesta.zapusk().get();
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_pr.sfrx", baza("0")));
    }

    /** новый финиш из отметок "КП время" (КП десятичный), результат дня */
    private static SportsmenClass.FinishDaysUchastnik chip(String num, boolean novyj, String... otmetki) {
        // Each mark is converted to the chip form: the control number in two-digit hex plus the
        // time without colons, so "31 10:05:00" becomes "1F100500" and "240 10:20:00" becomes
        // "F0102000".
        List<String> l = new ArrayList<>();
        for (String o : otmetki) {
            String[] p = o.split(" ");
            l.add(String.format("%02X", Integer.parseInt(p[0])) + p[1].replace(":", ""));
        }
        SportsmenClass s = StartBaseClass.getSportsmenPoNumInDay(num);
        // With novyj true a new finish is built from the marks joined by ";"; with false the
        // participant's first stored finish is re-checked, and it must already exist.
        SportsmenClass.FinishDaysUchastnik f = novyj ? s.new FinishDaysUchastnik(num, String.join(";", l), "") : s.getDaysFinishList().get(0);
        f.proverkaChipa(novyj);
        return f;
    }

    private static String rez(String num) {
        SportsmenClass.StartDaysUchastnik d = StartBaseClass.getSportsmenPoNumInDay(num).getDaysStartList().get(0);
        return d.getStartUch() + " " + d.getFinishUch() + " " + d.getRezultUch();
    }

    private static String poPorjadku(SportsmenClass.FinishDaysUchastnik f) {
        StringBuilder sb = new StringBuilder();
        // Prints each mark as its split label, a slash and the second time value in seconds; in
        // distancija 31 at 10:05 after the 10:00 start gives 300, and 45 at 10:07 gives 120.
        for (SportsmenClass.OtmetkaKp k : f.getOtmetkaKPList()) sb.append(k.getSplitStr()).append("/").append(k.getTimesLong()[1] / 1000).append(" ");
        return sb.toString().trim();
    }

    @Test
    public void distancija() {
        // по порядку, необязательный 34 не взят; лишняя отметка 45 не сбивает сплит 32
        SportsmenClass.FinishDaysUchastnik f = chip("101", true, "31 10:05:00", "45 10:07:00", "32 10:10:00", "33 10:15:00", "240 10:20:00");
        assertEquals("10:00:00 10:20:00 00:20:00", rez("101"));
        // 33 is labelled 4 because 34, third on the course, is optional and not taken; the extra
        // 45 and the finish code 240 carry no position.
        assertEquals("1-31/300 -45/120 2-32/300 4-33/300 -240/300", poPorjadku(f));
        // пропущен 32 - снят; порядок 32, 31, 33 - тоже
        chip("101", true, "31 10:05:00", "33 10:15:00", "240 10:20:00");
        assertEquals("10:00:00 10:20:00 cнят", rez("101"));
        chip("101", true, "32 10:05:00", "31 10:10:00", "33 10:15:00", "240 10:20:00");
        assertEquals("10:00:00 10:20:00 cнят", rez("101"));
        // отметка старта заменяет время старта; финиш после полуночи
        chip("101", true, "241 23:55:00", "31 23:58:00", "32 00:01:00", "33 00:05:00", "240 00:10:00");
        // Mark 241 replaces the 10:00:00 start with 23:55:00, and the finish at 00:10 after
        // midnight still yields 15 minutes.
        assertEquals("23:55:00 00:10:00 00:15:00", rez("101"));
        // судейское снятие «(...)» перепроверка сохраняет, новый чип заменяет
        StartBaseClass.getSportsmenPoNumInDay("101").getDaysStartList().get(0).setRezultUch(StartBaseClass.arrSnjat[1]);
        chip("101", false);
        assertEquals("23:55:00 00:10:00 cнят (запр.)", rez("101"));
    }

    @Test
    public void rogejn() {
        // Ж21 trace: start 10:01, finish 10:35 gives 34 minutes; 31 is worth 10 points and 33
        // worth 30, so 40 points; 4 minutes over the 30-minute limit gives a penalty of 4.
        chip("102", true, "31 10:05:00", "33 10:20:00", "240 10:35:00");
        SportsmenClass.StartDaysUchastnik d = StartBaseClass.getSportsmenPoNumInDay("102").getDaysStartList().get(0);
        // 10 + 30 баллов; 34 мин при контрольном времени 30 - штраф 4
        assertEquals("00:34:00 40 4", d.getRezultUch() + " " + d.getBallUch() + " " + d.getShtrafUch());
        // сплит на экране финиша: баллы взятого КП
        a.findViewById(R.id.rlist_finish).performClick();
        SredaTesta.ustoj();
        ListView spisok = a.findViewById(R.id.lview_finish);
        spisok.performItemClick(spisok.getChildAt(0), 0, 0);
        // Grid row 1, column 6 holds the points of the first control taken, 31, which is worth 10.
        assertEquals("10", ((String[]) ((GridView) a.findViewById(R.id.gv_chek_kp)).getAdapter().getItem(1))[6]);
    }

    @Test
    public void bezDistanciiIEstafeta() throws Exception {
        // у группы нет дистанции: отметки без проверки, после перезагрузки базы они на месте
        SportsmenClass.FinishDaysUchastnik f = chip("103", true, "31 10:05:00", "240 10:20:00");
        // МЖ has no course, so marks are not checked: 10:02 to 10:20 gives 18 minutes.
        assertEquals("10:02:00 10:20:00 00:18:00", rez("103"));
        String stroka = f.getStrfinish();
        // The finish line from getStrfinish is appended to the base text and reloaded, which shows
        // the marks survive a round trip through the file.
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_pr.sfrx", baza("1") + stroka + "\n"));
        f = StartBaseClass.getSportsmenPoNumInDay("103").getDaysFinishList().get(0);
        assertEquals("1F100500;F0102000", f.getListChip());
        // эстафета: финиш этапа 1 команды 03 - старт этапа 2, его строка для записи в базу
        String sled = f.proverkaChipa(false);
        assertEquals("10:20:00", StartBaseClass.getSportsmenPoNumInDay("203").getDaysStartList().get(0).getStartUch());
        assertEquals(StartBaseClass.getSportsmenPoNumInDay("203").getStrokaUshastnik(), sled);
    }
}
