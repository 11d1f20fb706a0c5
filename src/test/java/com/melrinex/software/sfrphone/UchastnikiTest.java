/*
 * Robolectric tests of the toolbar's help and voice search, the participant list and the
 * participant editor in MainActivity. Every test starts a new SredaTesta process and then launches
 * its own activity, mostly with the five-person base from baza(). List state is read through
 * static helpers: ekran finds a fragment's view by tag, nomera and kolichestvo turn the list and
 * its counter into strings, and podozhdat also runs the editor's delayed tasks. Editor saves are
 * checked in the local files Baza.sfrx and kluch_nomer_days.txt and in StartBaseClass lookups. The
 * lines an edit adds or rewrites are compared field by field with those in baza().
 */
package com.melrinex.software.sfrphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Тулбар (справка, голосовой поиск), список участников (фильтр, сортировка, поиск, выбор номера), редактор участника. */
@RunWith(RobolectricTestRunner.class)
public class UchastnikiTest {

    /** один день: три группы, две команды, пять участников; 101 и 102 финишировали, у 102 строка финиша; строка 103 короткая */
    static String baza() {
        // The day line takes today's date from Jon.setCurrent_date. In the c lines the third field
        // is the group index and the sixth the team index, so 102 (1, 1) is in Ж21 with Динамо, as
        // the list test expects.
        return "SFRX1\tКубок участников\t1\t0\t0\t0\n"
                + "p01\tСпринт\t" + Jon.setCurrent_date() + "\t\n"
                + "g00000\tМ21\t\t\t\t\t300\t-1\t0\n"
                + "g00001\tЖ21\t\t\t\t\t200\t-1\t0\n"
                + "g00002\tМ50\t\t\t\t\t150\t-1\t0\n"
                + "t00000\tСпартак\n"
                + "t00001\tДинамо\n"
                + "c00000\t101\t0\tИванов\tИван Иванович\t0\t1990\t0\t\t0\t300\t300\t0\t10:00:00\t10:30:00\t\t00:30:00\t0\t0\t0\n"
                + "c00001\t102\t1\tПетрова\tАнна Сергеевна\t1\t1995\t0\t\t0\t200\t200\t0\t10:01:00\t10:41:30\t\t00:40:30\t0\t0\t0\n"
                + "c00002\t103\t0\tСидоров\tПетр\t-1\t1988\t0\t\t0\t300\t0\t0\t10:02:00\n"
                + "c00003\t104\t2\tАнтонов\tОлег\t1\t1970\t0\tветеран\t0\t150\t150\t0\t10:03:00\t\t\t\t0\t0\t0\n"
                + "c00004\t105\t1\tБелова\tОльга\t0\t2001\t0\t\t0\t200\t0\t0\t10:04:00\t\t\t\t0\t0\t0\n"
                + "s00000\t102\t-1\t0\t1\t128\n";
    }

    @Before
    public void setUp() {
        // There is no shared activity field, because povorotSPoiskom needs the controller itself
        // for recreate.
        SredaTesta.novyjProcess();
    }

    private static MainActivity sBazoj() throws Exception {
        // The toast check below fails the test right away if the base was not loaded.
        MainActivity a = SredaTesta.zapusk().get();
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_uch.sfrx", baza()));
        assertEquals("Файл загружен", ShadowToast.getTextOfLatestToast());
        return a;
    }

    /** вид экрана по тегу: у экранов финиша и участников есть одинаковые id */
    private static View ekran(MainActivity a, String tag) {
        // Returns null from findFragmentByTag, and so throws, when no fragment has that tag;
        // requireView throws when the fragment has no view yet.
        return a.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    /** ждем и отложенные задачи редактора (выбор результата 100 мс, снимок полей 200 мс) */
    private static void podozhdat() {
        // Settling before and after the 300 ms advance runs the work posted by the click, then the
        // delayed tasks, then whatever they post.
        SredaTesta.ustoj();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        SredaTesta.ustoj();
    }

    private static String kolichestvo(View e) {
        // Joins the two counter texts with a space; the tests compare the result to strings such
        // as "5 из 5" or "1 из 5".
        return ((TextView) e.findViewById(R.id.tvfinish_num)).getText() + " " + ((TextView) e.findViewById(R.id.tvfinish_grupp)).getText();
    }

    private static String nomera(View e) {
        ListView l = e.findViewById(R.id.lview_sport);
        StringBuilder sb = new StringBuilder();
        // Numbers are collected in adapter order, so both filtering and sorting show up in the
        // string; an empty list gives "".
        for (int i = 0; i < l.getAdapter().getCount(); i++) sb.append(((SportsmenClass) l.getAdapter().getItem(i)).getNumber()).append(" ");
        return sb.toString().trim();
    }

    private static void iskat(View e, String tekst) {
        ((EditText) e.findViewById(R.id.etpf_poisk)).setText(tekst);
        SredaTesta.ustoj();
    }

    private static String tekst(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Casts the most recent dialog; every dialog these tests open is an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void spravkaIGolosovojPoisk() throws Exception {
        MainActivity a = sBazoj();
        View spravka = a.findViewById(R.id.spravka);
        // Help is inactive on the home screen and only turns active once the participant list is
        // open.
        assertFalse(spravka.isActivated());

        a.findViewById(R.id.rlist_sportsmen).performClick();
        SredaTesta.ustoj();
        assertTrue(spravka.isActivated());
        spravka.performClick();
        // Element 0 is the expected dialog title and element 1 the message for the
        // SportsmenBaseFragment page.
        String[] info = Jon.getInfoTxt("SportsmenBaseFragment");
        AlertDialog d = dialog();
        assertEquals(info[0], tekst(d.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        assertEquals(info[1], tekst(d.getWindow().getDecorView(), android.R.id.message));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SredaTesta.ustoj();
        assertEquals("Закрыть", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button, labelled "Закрыть", closes the help dialog.
        assertFalse(d.isShowing());

        // в редакторе своя справка, после закрытия редактора - снова справка участников
        a.findViewById(R.id.img_btn_redaktor).performClick();
        podozhdat();
        spravka.performClick();
        assertEquals("Страница «РЕДАКТОР УЧАСТНИКА»", tekst(dialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        dialog().dismiss();
        a.findViewById(R.id.img_btn_close).performClick();
        SredaTesta.ustoj();
        // Closing the editor makes the list screen the active fragment again, and its help is
        // active once more.
        assertTrue(spravka.isActivated());
        assertEquals("SportsmenBaseFragment", MainActivity.ACTIVFRAGMENTTAG);

        // микрофон только в режиме программиста (так его включает скрытый счетчик настроек)
        View mikrofon = a.findViewById(R.id.speechrequest);
        assertEquals(View.GONE, mikrofon.getVisibility());
        StartBaseClass.setVidProgrammist(0);
        // activateToolbar runs again after the mode changes, and only then does the microphone
        // become visible.
        a.activateToolbar(true);
        assertEquals(View.VISIBLE, mikrofon.getVisibility());
        mikrofon.performClick();
        Intent zapros = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, zapros.getAction());
        // The recognizer returns two results; the first one, "Белова", goes into the search field.
        shadowOf(a).receiveResult(zapros, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Белова", "Белов"))));
        SredaTesta.ustoj();
        View e = ekran(a, "SportsmenBaseFragment");
        assertEquals("Белова", tekst(e, R.id.etpf_poisk));
        assertEquals("105", nomera(e));
        assertEquals("1 из 5", kolichestvo(e));
    }

    @Test
    public void spisokUchastnikovIVyborNomera() throws Exception {
        MainActivity a = sBazoj();
        a.findViewById(R.id.rlist_sportsmen).performClick();
        SredaTesta.ustoj();
        View e = ekran(a, "SportsmenBaseFragment");
        assertEquals("5 из 5", kolichestvo(e));
        assertEquals("101 102 103 104 105", nomera(e));
        ListView l = e.findViewById(R.id.lview_sport);
        // Row 1 is participant 102, because the list starts in base order.
        View stroka = l.getChildAt(1);
        assertEquals("102", tekst(stroka, R.id.tvisprt_list_nomer));
        // The name column shows the surname and only the first word of the given names: "Анна
        // Сергеевна" becomes "Анна".
        assertEquals("Петрова Анна", tekst(stroka, R.id.tvisprt_list_fio));
        assertEquals("Динамо", tekst(stroka, R.id.tvisprt_list_komanda));
        assertEquals("10:41:30", tekst(stroka, R.id.tvisprt_list_timefinish));

        // «Везде»: начало любого поля (фамилия Петрова, имя Петр)
        iskat(e, "пет");
        // Lower-case "пет" matches the start of surname Петрова (102) and of name Петр (103), so
        // the search ignores case.
        assertEquals("102 103", nomera(e));
        assertEquals("2 из 5", kolichestvo(e));
        // фильтр по группе, сортировка по фамилии
        ((Spinner) e.findViewById(R.id.spspf_filtr)).setSelection(2);
        iskat(e, "Ж");
        // With filter entry 2 chosen, "Ж" leaves 102 and 105, the two participants with group
        // index 1.
        assertEquals("102 105", nomera(e));
        ((Spinner) e.findViewById(R.id.spspf_sort)).setSelection(2);
        SredaTesta.ustoj();
        // Sort entry 2 puts Белова before Петрова, which reverses their base order.
        assertEquals("105 102", nomera(e));
        // сброс
        e.findViewById(R.id.tvspbase_clear).performClick();
        SredaTesta.ustoj();
        assertEquals("", tekst(e, R.id.etpf_poisk));
        // The clear button also resets the group filter to entry 0, and the full list comes back.
        assertEquals(0, ((Spinner) e.findViewById(R.id.spspf_filtr)).getSelectedItemPosition());
        assertEquals("101 102 103 104 105", nomera(e));
        assertEquals("5 из 5", kolichestvo(e));
        // клик с домашнего экрана только показывает номер
        l.performItemClick(l.getChildAt(0), 0, 0);
        SredaTesta.ustoj();
        // From the home list a click only shows a toast, and the active fragment stays the list.
        assertEquals("выбран спортсмен с номером: 101", ShadowToast.getTextOfLatestToast());
        assertEquals("SportsmenBaseFragment", MainActivity.ACTIVFRAGMENTTAG);
        e.findViewById(R.id.tvspbase_close).performClick();
        SredaTesta.ustoj();

        // со старта: выбранный номер возвращается в поле номера старта
        a.findViewById(R.id.rlist_start).performClick();
        podozhdat();
        a.findViewById(R.id.tvsf_btnpoisk).performClick();
        SredaTesta.ustoj();
        e = ekran(a, "SportsmenBaseFragment");
        // Opened from the start screen, the list shows btnbase_close_instart in place of its usual
        // close button.
        assertEquals(View.VISIBLE, e.findViewById(R.id.btnbase_close_instart).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.tvspbase_close).getVisibility());
        iskat(e, "Бел");
        l = e.findViewById(R.id.lview_sport);
        l.performItemClick(l.getChildAt(0), 0, 0);
        podozhdat();
        assertEquals("StartFragment", MainActivity.ACTIVFRAGMENTTAG);
        // Choosing Белова returns the app to StartFragment with her number, 105, in the number
        // field.
        assertEquals("105", tekst(ekran(a, "StartFragment"), R.id.etred_num));
        a.findViewById(R.id.tvsf_btnhome).performClick();
        SredaTesta.ustoj();

        // с финиша: номер возвращается в поле поиска финиша
        a.findViewById(R.id.rlist_finish).performClick();
        SredaTesta.ustoj();
        ekran(a, "FinishFragment").findViewById(R.id.btnfin_poisk).performClick();
        SredaTesta.ustoj();
        e = ekran(a, "SportsmenBaseFragment");
        iskat(e, "104");
        l = e.findViewById(R.id.lview_sport);
        l.performItemClick(l.getChildAt(0), 0, 0);
        SredaTesta.ustoj();
        assertEquals("FinishFragment", MainActivity.ACTIVFRAGMENTTAG);
        // Opened from the finish screen, the chosen number goes into the finish search field
        // etfin_poisk.
        assertEquals("104", tekst(ekran(a, "FinishFragment"), R.id.etfin_poisk));
    }

    @Test
    public void redaktorNovyjIIzmenennyjUchastnik() throws Exception {
        MainActivity a = sBazoj();
        a.findViewById(R.id.rlist_sportsmen).performClick();
        SredaTesta.ustoj();

        // новый участник: следующий свободный номер, дата рождения, «=» для оплаты, новая группа и команда
        a.findViewById(R.id.img_btn_redaktor).performClick();
        podozhdat();
        View r = ekran(a, "SportsmenRedaktorFragment");
        // A new participant gets the next free number, 106, one above the highest in the base
        // (105).
        assertEquals("106", tekst(r, R.id.etred_num));
        ((EditText) r.findViewById(R.id.etred_famali)).setText("Новиков");
        ((EditText) r.findViewById(R.id.etred_name)).setText("Илья");
        EditText gr = r.findViewById(R.id.etred_gr);
        gr.requestFocus();
        gr.setText("060874");
        r.findViewById(R.id.etred_koment).requestFocus();
        // "060874" is turned into "06.08.1974" only when focus moves to another field, which is
        // why the comment field asks for focus first.
        assertEquals("06.08.1974", gr.getText().toString());
        ((EditText) r.findViewById(R.id.etred_vznos)).setText("250");
        // The equals button copies the fee from etred_vznos into etred_oplata.
        r.findViewById(R.id.img_btn_ravno).performClick();
        assertEquals("250", tekst(r, R.id.etred_oplata));
        r.findViewById(R.id.img_btn_plus_grupp).performClick();
        ((EditText) dialog().findViewById(R.id.etUserInput)).setText("Ж50");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new group and team take keys g00003 and t00002, the next ones after the base's
        // g00002 and t00001.
        SredaTesta.ustoj();
        r.findViewById(R.id.img_btn_plus_komand).performClick();
        ((EditText) dialog().findViewById(R.id.etUserInput)).setText("Зенит");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SredaTesta.ustoj();
        assertEquals("Ж50", ((Spinner) r.findViewById(R.id.spred_grupp)).getSelectedItem());
        assertEquals("Зенит", ((Spinner) r.findViewById(R.id.spred_komand)).getSelectedItem());
        r.findViewById(R.id.img_btn_save).performClick();
        podozhdat();
        // второе сохранение того же нового участника правит его, а не добавляет еще одного
        ((EditText) r.findViewById(R.id.etred_name)).setText("Илья Петрович");
        r.findViewById(R.id.img_btn_save).performClick();
        podozhdat();
        String b = SredaTesta.lokalnyjFajl("Baza.sfrx");
        // The base text must stay the same at the start; the new group, team and two c00005 lines
        // are added after it. Both saves add a line for the same key, and the first keeps the
        // trailing space after "Илья".
        assertTrue(b, b.startsWith(baza() + "g00003\tЖ50\t\t\t\t\t0\t-1\t0\t\t\t\t\nt00002\tЗенит\n"
                + "c00005\t106\t3\tНовиков\tИлья \t2\t06.08.1974\t0\t\t0\t250\t250\t0\t\t\t\t\t0\t0\t0\n"
                + "c00005\t106\t3\tНовиков\tИлья Петрович\t2\t06.08.1974\t0\t\t0\t250\t250\t0\t\t\t\t\t"));
        // Six rather than seven entries show that the second line replaced key c00005 in the map
        // and did not add a participant.
        assertEquals(6, StartBaseClass.getSportsmenBaseMapSize());
        r.findViewById(R.id.img_btn_close).performClick();
        SredaTesta.ustoj();
        View e = ekran(a, "SportsmenBaseFragment");
        assertEquals("6 из 6", kolichestvo(e));

        // правка финишировавшего: новый номер, строка финиша с новым номером, kluch_nomer_days.txt
        iskat(e, "Петрова");
        ListView l = e.findViewById(R.id.lview_sport);
        l.getChildAt(0).performLongClick();
        podozhdat();
        r = ekran(a, "SportsmenRedaktorFragment");
        assertEquals("Петрова", tekst(r, R.id.etred_famali));
        ((EditText) r.findViewById(R.id.etred_famali)).setText("Петрова-Ильина");
        ((EditText) r.findViewById(R.id.etred_num)).setText("120");
        r.findViewById(R.id.img_btn_save).performClick();
        podozhdat();
        b = SredaTesta.lokalnyjFajl("Baza.sfrx");
        // The changed line keeps key c00001 and the old start and finish times, with the new
        // number and surname.
        assertTrue(b, b.contains("\nc00001\t120\t1\tПетрова-Ильина\tАнна Сергеевна\t1\t1995\t0\t\t0\t200\t200\t0\t10:01:00\t10:41:30\t"));
        // The finish line s00000 is written again with 120 in place of 102, as the last line of
        // the file.
        assertTrue(b, b.endsWith("\ns00000\t120\t-1\t0\t1\t128\t\n"));
        assertTrue(SredaTesta.lokalnyjFajl("kluch_nomer_days.txt").contains("c00001\t120\n"));
        // kluch_nomer_days.txt pairs the key with the new number, so looking up 120 for today now
        // finds c00001.
        assertEquals("c00001", StartBaseClass.getKluchUchPoNumSegodnja("120"));
        r.findViewById(R.id.img_btn_close).performClick();
        SredaTesta.ustoj();
        // The open list shows the new number and surname without another search once the editor is
        // closed.
        assertEquals("120", tekst(l.getChildAt(0), R.id.tvisprt_list_nomer));
        assertEquals("Петрова-Ильина Анна", tekst(l.getChildAt(0), R.id.tvisprt_list_fio));
    }

    @Test
    public void redaktorSoobshenijaIRezerv() throws Exception {
        MainActivity a = sBazoj();
        a.findViewById(R.id.rlist_sportsmen).performClick();
        SredaTesta.ustoj();
        View e = ekran(a, "SportsmenBaseFragment");
        ListView l = e.findViewById(R.id.lview_sport);

        // номер 0 при старте и финише, занятый номер - сообщения, строка не пишется
        iskat(e, "101");
        l.getChildAt(0).performLongClick();
        podozhdat();
        View r = ekran(a, "SportsmenRedaktorFragment");
        EditText num = r.findViewById(R.id.etred_num);
        num.setText("0");
        r.findViewById(R.id.img_btn_save).performClick();
        SredaTesta.ustoj();
        // Number 0 is refused for a participant with a finish, and a toast says why.
        assertEquals("Есть финиш, номер не может быть 0.", ShadowToast.getTextOfLatestToast());
        num.setText("102");
        r.findViewById(R.id.img_btn_save).performClick();
        podozhdat();
        assertEquals("Этот номер уже есть в базе!\nВведите другой номер.", ShadowToast.getTextOfLatestToast());
        // Number 102 is taken, so a toast appears and the field goes back to 101.
        assertEquals("101", num.getText().toString());
        // пустое название группы - отмена, существующее - сообщение
        r.findViewById(R.id.img_btn_plus_grupp).performClick();
        // Pressing OK with an empty name closes the dialog without adding a group.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        r.findViewById(R.id.img_btn_plus_grupp).performClick();
        ((EditText) dialog().findViewById(R.id.etUserInput)).setText("М21");
        // Typing an existing name shows the warning in the dialog title at once, before OK is
        // pressed.
        assertEquals("Такая группа уже существует в базе!", tekst(dialog().getWindow().getDecorView(), R.id.tv_zagolovok));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SredaTesta.ustoj();
        assertEquals("Группа с таким названием уже есть в базе!\nВведите другое название.", ShadowToast.getTextOfLatestToast());
        SredaTesta.ustoj();
        // Baza.sfrx must still equal the base exactly, so none of the refused actions wrote to it.
        assertEquals(baza(), SredaTesta.lokalnyjFajl("Baza.sfrx"));
        r.findViewById(R.id.img_btn_close).performClick();
        SredaTesta.ustoj();

        // короткая строка базы (103): правка сохраняется; пустой номер - следующий свободный
        iskat(e, "103");
        l.getChildAt(0).performLongClick();
        podozhdat();
        r = ekran(a, "SportsmenRedaktorFragment");
        ((EditText) r.findViewById(R.id.etred_num)).setText("");
        r.findViewById(R.id.img_btn_save).performClick();
        podozhdat();
        assertEquals("106", tekst(r, R.id.etred_num));
        String b = SredaTesta.lokalnyjFajl("Baza.sfrx");
        // The short line for 103 is written again with its missing fields added as empty ones,
        // under the new number 106.
        assertTrue(b, b.endsWith("\nc00002\t106\t0\tСидоров\tПетр \t0\t1988\t0\t\t0\t300\t0\t0\t10:02:00\t\t\t\t\t\t\n"));
        assertEquals("c00002", StartBaseClass.getKluchUchPoNumSegodnja("106"));
        // The old number no longer maps to any key, so the lookup for 103 returns null.
        assertEquals(null, StartBaseClass.getKluchUchPoNumSegodnja("103"));
        assertTrue(SredaTesta.lokalnyjFajl("kluch_nomer_days.txt").contains("c00002\t106\n"));
        r.findViewById(R.id.img_btn_close).performClick();
        SredaTesta.ustoj();

        // резерв: место 104 остается за номером и стартом, данные участника стерты, команда РЕЗЕРВ, взнос группы
        iskat(e, "104");
        l.getChildAt(0).performLongClick();
        podozhdat();
        r = ekran(a, "SportsmenRedaktorFragment");
        r.findViewById(R.id.img_btn_rezerv).performClick();
        podozhdat();
        assertEquals("РЕЗЕРВ", ((Spinner) r.findViewById(R.id.spred_komand)).getSelectedItem());
        assertEquals("", tekst(r, R.id.etred_famali));
        b = SredaTesta.lokalnyjFajl("Baza.sfrx");
        // The new line keeps the number, group index 2, the 150 and the start 10:03:00. Surname,
        // birth year, comment and the second 150 are cleared, and team index 2 is the new РЕЗЕРВ
        // team t00002.
        assertTrue(b, b.endsWith("\nt00002\tРЕЗЕРВ\nc00003\t104\t2\t\t \t2\t\t0\t\t0\t150\t\t0\t10:03:00\t\t\t\t0\t0\t0\n"));
    }

    /** рогейн: 702 с 0 баллов после правки в редакторе сохраняет 0, протокол группы пишется */
    @Test
    public void redaktorNolBallovRogejna() throws Exception {
        // Rogaine base: one control point 31, one course line and two participants; the eighteenth
        // field, 10 for 701 and 0 for 702, is what the editor shows as etred_ball.
        MainActivity a = SredaTesta.zapusk().get();
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_rog.sfrx", "SFRX1\tКубок рогейна\t1\t0\t0\t0\n"
                + "p01\tРогейн\t" + Jon.setCurrent_date() + "\t\ng00000\tМЖ\t\t\t\t\t0\t0\t0\nt00000\tСпартак\n"
                + "k00000\t31\tКП31\t0\t0\t0\t-1\nd00000\tRog_1\t0\t1\t0\t1\t0\t0\t1\t31\t10\n"
                + "c00000\t701\t0\tОрлов\tИгорь\t0\t1990\t0\t\t0\t0\t0\t0\t10:00:00\t10:40:00\t\t00:40:00\t10\t0\t0\n"
                + "c00001\t702\t0\tЗайцев\tОлег\t0\t1991\t0\t\t0\t0\t0\t0\t10:01:00\t10:49:30\t\t00:48:30\t0\t0\t0\n"));
        a.findViewById(R.id.rlist_sportsmen).performClick();
        SredaTesta.ustoj();
        View e = ekran(a, "SportsmenBaseFragment");
        iskat(e, "702");
        ((ListView) e.findViewById(R.id.lview_sport)).getChildAt(0).performLongClick();
        podozhdat();
        View r = ekran(a, "SportsmenRedaktorFragment");
        assertEquals("0", tekst(r, R.id.etred_ball));
        ((EditText) r.findViewById(R.id.etred_name)).setText("Павел");
        r.findViewById(R.id.img_btn_save).performClick();
        podozhdat();
        String b = SredaTesta.lokalnyjFajl("Baza.sfrx");
        // Only the name changes; the 0 in the score field is written back as 0.
        assertTrue(b, b.endsWith("\nc00001\t702\t0\tЗайцев\tПавел \t0\t1991\t0\t\t0\t0\t0\t0\t10:01:00\t10:49:30\t\t00:48:30\t0\t0\t0\n"));
        r.findViewById(R.id.img_btn_close).performClick();
        SredaTesta.ustoj();
        e.findViewById(R.id.tvspbase_close).performClick();
        SredaTesta.ustoj();
        // The group protocol is built through NastrojkiTest helpers, and it must list 702 under
        // the new name.
        NastrojkiTest.vseGruppy(a);
        String h = NastrojkiTest.html(a);
        assertTrue(h, h.contains("|2|702|Зайцев Павел|"));
    }

    /** второй день: новый финиш без выбора результата дает новый результат; резерв хранит старт каждого дня; закрытие сразу после сохранения */
    @Test
    public void redaktorVtorojDenRezultatIRezerv() throws Exception {
        MainActivity a = SredaTesta.zapusk().get();
        SredaTesta.otkrytFajl(a, SredaTesta.fajl("Baza_2dnja.sfrx", "SFRX1\tДва дня\t2\t0\t0\t0\n"
                + "p01\tСпринт\t" + Jon.setCurrent_date() + "\t\np02\tКлассика\t" + Jon.setCurrent_date() + "\t\n"
                + "g00000\tМ21\t\t\t\t\t300\t-1\t0\t\t\t\t\t-1\nt00000\tСпартак\n"
                + "c00000\t101\t0\tИванов\tИван\t0\t1990\t0\t\t0\t300\t300\t0\t10:00:00\t10:30:00\t\t00:30:00\t0\t0\t0"
                + "\t11:00:00\t11:40:00\t\t00:40:00\t0\t0\t0\n"));
        // Day 2 is selected before the editor opens, so the editor works on the second group of
        // start and finish fields.
        StartBaseClass.setCurrentDaySor(2);
        a.findViewById(R.id.rlist_sportsmen).performClick();
        SredaTesta.ustoj();
        ((ListView) ekran(a, "SportsmenBaseFragment").findViewById(R.id.lview_sport)).getChildAt(0).performLongClick();
        podozhdat();
        View r = ekran(a, "SportsmenRedaktorFragment");
        ((EditText) r.findViewById(R.id.etred_finish)).setText("11:50:00");
        r.findViewById(R.id.img_btn_save).performClick();
        podozhdat();
        String b = SredaTesta.lokalnyjFajl("Baza.sfrx");
        // The result is worked out again from the new finish: 11:50:00 minus the 11:00:00 start
        // gives 00:50:00, and day 1's fields stay the same.
        assertTrue(b, b.endsWith("\t0\t0\t0\t11:00:00\t11:50:00\t\t00:50:00\t0\t0\t0\n"));
        r.findViewById(R.id.img_btn_rezerv).performClick();
        SredaTesta.ustoj();
        // The editor is closed right after the reserve click; the settle step that follows must
        // still leave the reserve saved.
        r.findViewById(R.id.img_btn_close).performClick();
        podozhdat();
        b = SredaTesta.lokalnyjFajl("Baza.sfrx");
        // After the reserve, each day keeps only its start, 10:00:00 and 11:00:00, and both
        // finishes and results are cleared.
        assertTrue(b, b.endsWith("\t0\t10:00:00\t\t\t\t0\t0\t0\t11:00:00\t\t\t\t0\t0\t0\n"));
        assertEquals("SportsmenBaseFragment", MainActivity.ACTIVFRAGMENTTAG);
    }

    /** поворот экрана с текстом в строке поиска: список снова отфильтрован */
    @Test
    public void povorotSPoiskom() throws Exception {
        // The controller is kept here because recreate, unlike the other tests' single launch,
        // needs it.
        org.robolectric.android.controller.ActivityController<MainActivity> c = SredaTesta.zapusk();
        SredaTesta.otkrytFajl(c.get(), SredaTesta.fajl("Baza_uch.sfrx", baza()));
        c.get().findViewById(R.id.rlist_sportsmen).performClick();
        SredaTesta.ustoj();
        iskat(ekran(c.get(), "SportsmenBaseFragment"), "Бел");
        c.recreate();
        SredaTesta.ustoj();
        // recreate builds a new activity, so the fragment is looked up again through c.get() and
        // not through the old view.
        View e = ekran(c.get(), "SportsmenBaseFragment");
        assertEquals("Бел", tekst(e, R.id.etpf_poisk));
        // The search text is restored and the list is filtered again, so only Белова (105)
        // remains.
        assertEquals("105", nomera(e));
    }
}
