package com.melrinex.software.sfrphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;
import com.melrinex.software.sfrphone.stubs.OrgeoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Настройки → онлайн Orgeo: финиши дня уходят на стенд сервера (stubs/OrgeoServer). */
@RunWith(RobolectricTestRunner.class)
public class OnlajnOrgeoTest {
    static final String SSYLKA = "http://orgeo.ru/online/sv?id=12345&sk=abcdefghij&sub=1&";
    private OrgeoServer server;

    @Before
    public void setUp() throws Exception {
        SredaTesta.novyjProcess();
        server = OrgeoServer.zapusk();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** база SredaTesta.baza(): у первого дня ссылка Orgeo, 101 финишировал в 10:25:30, 102 в 10:31:00 */
    static String bazaSFinishami() {
        String c = "\t0\t1990\t0\t\t0\t300\t300\t0\t10:00:00\t", c2 = "\t0\t1995\t0\t\t0\t200\t200\t0\t10:01:00\t";
        return SredaTesta.baza()
                .replace(Jon.setCurrent_date() + "\t\np02", Jon.setCurrent_date() + "\t" + SSYLKA + "\np02")
                .replace("Иван Иванович" + c + "\t\t\t", "Иван Иванович" + c + "10:25:30\t\t00:25:30\t")
                .replace("Анна Сергеевна" + c2 + "\t\t\t", "Анна Сергеевна" + c2 + "10:31:00\t\t00:30:00\t")
                + "s00000\t101\t0\t0\t1\t128\t241\t0\t10:00:00\t31\t1\t10:05:00\t32\t2\t10:12:00\t33\t3\t10:20:00\t240\t0\t10:25:30\n"
                + "s00001\t102\t0\t0\t1\t128\t241\t0\t10:01:00\t31\t1\t10:06:00\t32\t2\t10:15:00\t33\t3\t10:24:00\t240\t0\t10:31:00\n";
    }

    /** запуск, база, экран старта, его «ключ» - настройки */
    static MainActivity nastrojki(String baza) throws Exception {
        MainActivity a = SredaTesta.zapusk().get();
        SredaTesta.novyePechatIOnlajn();
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_test.sfrx", baza));
        a.findViewById(R.id.rlist_start).performClick();
        SredaTesta.ustoj();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // старт ставит фокус через 100 мс
        a.findViewById(R.id.tvsf_btnsettings).performClick();
        SredaTesta.ustoj();
        return a;
    }

    private static String tekst(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void otpravkaIPovtorSVremeniIzNastroek() throws Exception {
        MainActivity a = nastrojki(bazaSFinishami());
        a.findViewById(R.id.sw_orgeo).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_result_orgeo).getVisibility());
        assertEquals("Строк финиша: 2\nОтправлено на Orgeo: 0", tekst(a, R.id.txt_result_orgeo));

        ((EditText) a.findViewById(R.id.etred_time)).setText("10:00:00");
        a.findViewById(R.id.imgset_orgeo).performClick();
        SredaTesta.zhdat(() -> server.persons().size() == 2);
        SredaTesta.ustoj();
        assertEquals("POST " + SSYLKA, server.zaprosy().get(0));
        List<JsonObject> p = server.persons();
        JsonObject iv = p.get(0);   // по времени финиша
        assertEquals("c00000", iv.get("ref_id").getAsString());
        assertEquals("101", iv.get("bib").getAsString());
        assertEquals("М21", iv.get("group_name").getAsString());
        assertEquals(36000, iv.get("start").getAsInt());
        assertEquals(153000, iv.get("result_ms").getAsInt());
        assertEquals("OK", iv.get("result_status").getAsString());
        assertEquals("{\"code\":\"32\",\"time\":420}", iv.getAsJsonArray("splits").get(1).toString());
        assertEquals("c00001", p.get(1).get("ref_id").getAsString());
        assertEquals(180000, p.get(1).get("result_ms").getAsInt());
        assertEquals("200 OK: 2 persons", ShadowToast.getTextOfLatestToast());
        String otpravleno = "Строк финиша: 2\nОтправлено на Orgeo: 2\nВремя финиша последней удачной отправки данных: 10:31:00";
        assertEquals(otpravleno, tekst(a, R.id.txt_result_orgeo));

        // повтор с 10:30:00 (только 102), сервер в ошибке
        server.kod = 500;
        ((EditText) a.findViewById(R.id.etred_time)).setText("10:30:00");
        a.findViewById(R.id.txt_orgeo_all).performClick();
        SredaTesta.zhdat(() -> server.zaprosy().size() == 2);
        SredaTesta.ustoj();
        assertTrue(tekst(a, R.id.txt_result_orgeo), tekst(a, R.id.txt_result_orgeo).contains("\n500 Server error 500\n"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_err_orgeo).getVisibility());
        assertEquals("ORGEO: Исправьте ошибку и попробуйте отправить данные еще раз.", ShadowToast.getTextOfLatestToast());

        // сервер исправен: удачный повтор убирает ошибку
        server.kod = 200;
        a.findViewById(R.id.txt_orgeo_all).performClick();
        SredaTesta.zhdat(() -> server.persons().size() == 3);
        SredaTesta.ustoj();
        assertEquals("c00001", server.persons().get(2).get("ref_id").getAsString());
        assertEquals(otpravleno.replace("Orgeo: 2", "Orgeo: 3"), tekst(a, R.id.txt_result_orgeo));
        assertEquals(View.GONE, a.findViewById(R.id.txt_err_orgeo).getVisibility());
    }

    @Test
    public void serverNedostupenPovtorCherez10Sekund() throws Exception {
        MainActivity a = nastrojki(bazaSFinishami());
        a.findViewById(R.id.sw_orgeo).performClick();
        a.findViewById(R.id.imgset_orgeo).performClick();
        SredaTesta.zhdat(() -> server.persons().size() == 2);
        server.ostanov();
        a.findViewById(R.id.imgset_orgeo).performClick();
        // ждем без ustoj(): повтор спит 10 с в MainActivity.taskExecutor
        long konec = System.currentTimeMillis() + 5000;
        while (!tekst(a, R.id.txt_result_orgeo).contains("⚡") && System.currentTimeMillis() < konec) {
            shadowOf(Looper.getMainLooper()).idle();
            SredaTesta.pauza(10);
        }
        String vremja = "\nВремя финиша последней удачной отправки данных: 10:31:00";
        assertEquals("Строк финиша: 2\nОтправлено на Orgeo: 2\n⚡ Network error" + vremja, tekst(a, R.id.txt_result_orgeo));
        assertEquals(View.GONE, a.findViewById(R.id.txt_err_orgeo).getVisibility());
        assertEquals("Ошибка связи\nПовтор через 10 сек...\nосталось попыток 4", ShadowToast.getTextOfLatestToast());

        // сервер снова доступен: повтор доходит, ошибка снята
        server.snova();
        SredaTesta.zhdat(() -> server.persons().size() == 4, 20000);
        SredaTesta.ustoj();
        assertEquals("Строк финиша: 2\nОтправлено на Orgeo: 4" + vremja, tekst(a, R.id.txt_result_orgeo));
    }

    /** ссылка дня без http://: отправка с финиша не удалась, но не держит очередь - с исправленной ссылкой финиш уходит */
    @Test
    @Config(qualifiers = "h1000dp")
    public void neudachnajaOtpravkaNeOstanavlivaetSledujushchie() throws Exception {
        MainActivity a = SredaTesta.zapusk().get();
        SredaTesta.novyePechatIOnlajn();
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_fin.sfrx", FinishTest.baza().replace(SSYLKA, SSYLKA.substring(7))));
        StartBaseClass.setOrgeoYesNo(true);
        a.findViewById(R.id.rlist_finish).performClick();
        SredaTesta.ustoj();
        ListView spisok = a.findViewById(R.id.lview_finish);
        spisok.performItemClick(spisok.getChildAt(0), 0, 0);
        a.findViewById(R.id.btnfinish_proverka).performClick();
        SredaTesta.ustoj();
        assertEquals(0, server.zaprosy().size());
        StartBaseClass.getDisziplinesList().get(1).setOrgeo(SSYLKA);
        spisok.performItemClick(spisok.getChildAt(1), 1, 1);
        a.findViewById(R.id.btnfinish_proverka).performClick();
        SredaTesta.zhdat(() -> server.persons().size() == 2);
        assertEquals("c00000 c00001", server.persons().get(0).get("ref_id").getAsString() + " " + server.persons().get(1).get("ref_id").getAsString());
    }
}
