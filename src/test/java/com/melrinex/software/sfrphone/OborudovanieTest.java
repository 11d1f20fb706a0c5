package com.melrinex.software.sfrphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.software.sfrphone.filesdop.Jon;
import com.melrinex.software.sfrphone.stubs.ChipNfcV;
import com.melrinex.software.sfrphone.stubs.ShadowNfcV;
import com.melrinex.software.sfrphone.stubs.ShadowTagTehnologija;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Экран «Оборудование»: сервисные чипы и отсчет старта, чтение чипа, ПИН, батарея, активация, разметка, ячейки. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNfcV.class, ShadowTagTehnologija.class})
public class OborudovanieTest {
    private MainActivity a;
    private final ChipNfcV chip = new ChipNfcV(205);
    private String kp;

    @Before
    public void setUp() {
        SredaTesta.novyjProcess();
        ChipNfcV.vkljuchitNfc();
        a = SredaTesta.zapusk().get();
        a.findViewById(R.id.rlist_hardware).performClick();
        SredaTesta.ustoj();
        assertFalse(a.findViewById(R.id.img_read).isEnabled());
        chip.polozhit();
        SredaTesta.ustoj();
        assertTrue(a.findViewById(R.id.img_read).isEnabled());
    }

    @After
    public void tearDown() {
        ChipNfcV.ubratVse();
    }

    private void klik(int id) {
        a.findViewById(id).performClick();
        SredaTesta.ustoj();
    }

    private String tekst(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String bufer() {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Сервисная команда. Отсчет показывается, только если ответ пришел меньше чем за 1 с (до старта станции
     * остается не меньше 3 с); на медленной машине команду повторяем, как повторил бы судья.
     */
    private Fragment programmirovat(int knopka) {
        for (int i = 0; ; i++) {
            kp = tekst(R.id.ethw_0);
            long t0 = System.currentTimeMillis();
            klik(knopka);
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
            if (f instanceof TaimerstartFragment || System.currentTimeMillis() - t0 < 1000 || i == 4) return f;
        }
    }

    @Test
    public void servisnyeChipyIOtschetStarta() {
        ((EditText) a.findViewById(R.id.ethw_0)).setText("31");
        ((CheckBox) a.findViewById(R.id.chbhw_1)).setChecked(true);
        int[] knopki = {R.id.img_clear, R.id.img_start, R.id.img_finish, R.id.img_kp};
        String[] imena = {"Очистка", "Старт", "Финиш"};
        String[] kody = {"F3", "F1", "F0"};
        for (int i = 0; i < 4; i++) {
            assertTrue(programmirovat(knopki[i]) instanceof TaimerstartFragment);
            assertEquals(i < 3 ? imena[i] : "КП " + kp, tekst(R.id.tvName_taimer));
            // станция стартует через 4 с после команды: это время и на экране, и в блоке 5 (код станции КП - ее номер в hex)
            String kod = i < 3 ? kody[i] : Jon.IntToHexDuble(Integer.parseInt(kp));
            assertEquals(kod + tekst(R.id.tvTime_taimer).replace(":", ""), chip.blok(5));
            assertEquals("00010000", chip.blok(4));
            assertEquals("00250000", chip.blok(6));
            if (i < 3) a.onBackPressed();
        }
        // "+1": после записи станции КП в поле следующий номер
        assertEquals(String.valueOf(Integer.parseInt(kp) + 1), tekst(R.id.ethw_0));

        // часы прислали время - отсчет 3, 2, 1, 0, и экран закрывается сам
        List<String> otschet = new ArrayList<>();
        ((TextView) a.findViewById(R.id.tvNum_taimer)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int s, int c, int p) {}
            public void onTextChanged(CharSequence t, int s, int b, int c) {}
            public void afterTextChanged(Editable e) {
                otschet.add(e.toString());
            }
        });
        Bundle b = new Bundle();
        b.putString("data", Jon.getDateStringCalendar(System.currentTimeMillis(), "HH:mm:ss"));
        MainActivity.fm.setFragmentResult("startTiming", b);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList("3", "2", "1", "0"), otschet);
        SredaTesta.ustoj();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view) instanceof HardwareFragment);
    }

    @Test
    public void chtenieChipaOtmetkiINomer() {
        chip.start("10:00:00").otmetka(31, "10:15:30").otmetka(240, "10:30:00");
        klik(R.id.img_read);
        assertEquals("205", tekst(R.id.tv_chip_number));
        RecyclerView rv = a.findViewById(R.id.rv_numbers);
        assertEquals(3, rv.getAdapter().getItemCount());
        klik(R.id.btnChipList_copy);
        // 241 (F1) - отметка старта, 240 (F0) - финиша
        assertEquals("Start;10:00:00\n31;10:15:30\nFinish;10:30:00", bufer());

        // весь чип по длинному нажатию: номер ячейки в hex и ее содержимое
        klik(R.id.btnChipList_close);
        a.findViewById(R.id.img_read).performLongClick();
        SredaTesta.ustoj();
        assertEquals("Длинное нажатие!", ShadowToast.getTextOfLatestToast());
        rv = a.findViewById(R.id.rv_numbers);
        assertEquals(80, rv.getAdapter().getItemCount());
        klik(R.id.btnChipList_copy);
        assertTrue(bufer(), bufer().contains("\n03;05010000\n04;07000000\n05;F1100000\n06;1F101530\n07;F0103000\n08;00000000\n"));
    }

    @Test
    public void pinBatareyaAktivaciyaRazmetkaIYachejki() {
        ((EditText) a.findViewById(R.id.ethw_1)).setText("1234");
        klik(R.id.img_pinon);
        assertEquals("01091234", chip.blok(4));
        // чип с сервисной командой в блоке 4 - технический, отметки не читаются
        klik(R.id.img_read);
        assertEquals("технический чип", ShadowToast.getTextOfLatestToast());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("ChipInitFragment"));
        klik(R.id.img_pinoff);
        assertEquals("02091234", chip.blok(4));
        klik(R.id.img_batt);
        assertEquals("05050505", chip.blok(4));
        ((Spinner) a.findViewById(R.id.sphw_0)).setSelection(3);
        klik(R.id.img_activon);
        assertEquals("05020000", chip.blok(4));
        klik(R.id.img_activoff);
        assertEquals("03030303", chip.blok(4));

        // разметка: номер в блоке 3, блок 4 "05000000", старые отметки стерты; "+1" - следующий номер
        chip.zapisat(4, "07000000").otmetka(31, "10:15:30");
        ((EditText) a.findViewById(R.id.et_formatedit)).setText("1234");
        ((CheckBox) a.findViewById(R.id.chb_formatedit)).setChecked(true);
        klik(R.id.img_format);
        assertEquals(1234, chip.nomer());
        assertEquals("05000000", chip.blok(4));
        assertEquals("00000000", chip.blok(8));
        assertEquals("1235", tekst(R.id.et_formatedit));
        // номер от 40000 сворачивается, как при записи чипа на старте: 51200 пишется как 11200 (блок 3 - 8 знаков)
        ((EditText) a.findViewById(R.id.et_formatedit)).setText("51200");
        klik(R.id.img_format);
        assertEquals(11200, chip.nomer());
        assertEquals("51201", tekst(R.id.et_formatedit));

        // ячейка: номер в hex, как его показывает экран
        ((EditText) a.findViewById(R.id.ethw_5)).setText("1A");
        ((EditText) a.findViewById(R.id.ethw_6)).setText("12345678");
        klik(R.id.btnhw_12);
        assertEquals("12345678", chip.blok(26));
        assertEquals("1A", tekst(R.id.ethw_3));
        ((EditText) a.findViewById(R.id.ethw_4)).setText("");
        chip.zapisat(26, "0A0B0C0D");
        klik(R.id.btnhw_11);
        assertEquals("0A0B0C0D", tekst(R.id.ethw_4));
        // номер ячейки не помещается в int: отказ, а следующая команда идет
        ((EditText) a.findViewById(R.id.ethw_3)).setText("123456789");
        klik(R.id.btnhw_11);
        assertEquals("Неверный номер ячейки!", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.ethw_3)).setText("1A");
        ((EditText) a.findViewById(R.id.ethw_4)).setText("");
        klik(R.id.btnhw_11);
        assertEquals("0A0B0C0D", tekst(R.id.ethw_4));

        // ушли домой, пока команда идет: ее ответ приходит без экрана
        a.findViewById(R.id.img_batt).performClick();
        a.onBackPressed();
        SredaTesta.ustoj();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view) instanceof HomeFragment);
    }
}
