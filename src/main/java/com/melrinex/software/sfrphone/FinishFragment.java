/*
 * Runs the finish screen. An NFC presence signal from the parent fragment manager starts
 * chtenieChip, which reads the chip on the background executor and passes the result to
 * razborChip. That code either goes straight to proverkaFinisha or routes through the participant
 * search first; the number chosen there comes back on the "nomer" result and is dispatched by
 * POISKREGIM. Confirmations go through MyDialog and return in onActivityResult, after which
 * finishNew or smenaNomera build a FinishDaysUchastnik and itogFinisha appends it to Baza.sfrx,
 * re-sorts and re-ranks spisokFinish, selects the row and sends the finish to requestOrgeo. VIBOR
 * is the shared selection index for the split, check, number change and printing, which renders
 * blkChek to a Bluetooth or USB printer.
 */
package com.melrinex.software.sfrphone;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melrinex.software.sfrphone.adapters.UniversalBaseAdapter;
import com.melrinex.software.sfrphone.classnew.DistantClass;
import com.melrinex.software.sfrphone.classnew.MyDialog;
import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.FilesUtils;
import com.melrinex.software.sfrphone.filesdop.Jon;
import com.melrinex.software.sfrphone.scanprinter.BitmapPrinterManager;
import com.melrinex.software.sfrphone.scanprinter.BluTService;
import com.melrinex.software.sfrphone.scanprinter.PTPrint;
import com.melrinex.software.sfrphone.scanprinter.usb.UsbPrinterService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Экран финиша: считывает чип, проверяет отметки по дистанции участника, сохраняет финиш в
 * Baza.sfrx, показывает список финишировавших и сплит выделенного, печатает сплит и отправляет
 * финиш на Orgeo.
 */
public class FinishFragment extends Fragment {
    private static final String TAG = "FinishFragment";
    /**
     * The three codes travel with MyDialog through setTargetFragment and choose the branch in
     * onActivityResult, so they must stay distinct from one another.
     */
    private static final int REQUEST_CODE_ZAMENA = 1000;   // заменить уже записанный финиш данными чипа
    private static final int REQUEST_CODE_NOCHIP = 1001;   // финиш без чипа
    private static final int REQUEST_CODE_SMENA = 1002;    // смена номера у выделенного финиша

    private ListView lviewFinish;
    private GridView gvChekKp, gvChekMesto;
    private LinearLayout blkSplit, blkChek;
    private ScrollView scrollChek;
    private TextView tvNameSor, tvNum, tvGrupp, tvFio, tvKomand, tvRezalt, tvOstatok, tvNfc, tvPechatj;
    private ImageView btnHome, btnSettings, btnPrint, btnNoChip, btnProverka, btnStartLog, btnPoisk;
    private EditText etPoisk;

    private MainActivity mainActivity;
    private Context mContext;
    private UniversalBaseAdapter<SportsmenClass> adapterFinish;
    private final List<SportsmenClass> spisokFinish = new ArrayList<>(); // финишировавшие сегодня в порядке финиша

    /**
     * The day is 1-based, and every per-day list access in this class uses DENFINISH - 1, so day 1
     * reads index 0.
     */
    private int DENFINISH = 1;        // текущий день соревнований
    /**
     * Counted once in onCreate and used only as the denominator shown in tvOstatok.
     */
    private int kolStartDay = 0;      // сколько участников стартует сегодня
    /**
     * Index into spisokFinish, with -1 meaning no selection. It is set by vibor and read by the
     * check, print and number-change paths, which all refuse to act while it is negative.
     */
    private int VIBOR = -1;           // выделенная строка списка
    /**
     * Guards chtenieChip against starting a second read while one is in flight; it is cleared in
     * both the success and the error callbacks.
     */
    private boolean funcOpen = false; // идет чтение чипа
    private boolean otvetNFC = false; // чип в зоне NFC
    /**
     * Для чего открыт поиск участника: 0 - номер в поле ввода, 1 - считанный чип, 2 - потерял чип,
     * 3 - смена номера выделенного финиша.
     */
    private int POISKREGIM = 0;
    /**
     * Holds the chip marks while the user leaves for the search screen or a replacement dialog.
     * The "nomer" listener in mode 1 and the ZAMENA result read it back.
     */
    private String LISTCHIP = "";     // отметки считанного чипа до выбора участника

    /**
     * Computed in initPrinter and checked first by every printing path, so printing stays inert
     * when it is false.
     */
    private boolean PRINTYES = false; // принтер выбран и включена автопечать
    private int tipPrinter = 0;       // 0 - Bluetooth, 1 - Usb
    private PTPrint ptPrint = null;
    private UsbPrinterService usbPrinter = null;
    /**
     * Time of the previous click on btnSettings. It is reset to 0 after a double click so that a
     * third click starts a new pair.
     */
    private long timeClickSet = 0L;   // для двойного клика по «ключу»

    /**
     * Takes no arguments; the day and the list are read from StartBaseClass in onCreate and
     * onViewCreated.
     */
    public static FinishFragment newInstance() {
        FinishFragment fragment = new FinishFragment();
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be MainActivity: mainActivity and mContext are only assigned in that case,
        // and most handlers dereference mainActivity.
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
            mContext = context;
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Same assignment as the Context overload, for the older Activity callback; both write the
        // same fields.
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            mContext = activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate()");
        // The counting loop below assumes that every participant's start list has at least
        // DENFINISH entries.
        DENFINISH = StartBaseClass.getCurrentDaySor();
        // считаем стартующих сегодня, как на странице «СТАРТ»
        for (SportsmenClass s : StartBaseClass.getSportsInBaseMap().values()) {
            String st = s.getDaysStartList().get(DENFINISH - 1).getStartUch().trim();
            // A start time counts when it is non-blank and not "00:00:00"; for example "10:15:00"
            // counts, while "" and "00:00:00" do not.
            if (!st.equals("") && !st.equals("00:00:00")) kolStartDay++;
        }
        // Static marker that this fragment is the active screen.
        MainActivity.ACTIVFRAGMENTTAG = "FinishFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView()");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_finish, container, false);
        lviewFinish = view.findViewById(R.id.lview_finish);
        gvChekKp = view.findViewById(R.id.gv_chek_kp);
        gvChekMesto = view.findViewById(R.id.gv_chek_mesto);
        blkSplit = view.findViewById(R.id.blk_fin_split);
        blkChek = view.findViewById(R.id.blkfinish_chek);
        scrollChek = view.findViewById(R.id.blkfinish_finscrol);
        tvNameSor = view.findViewById(R.id.tvfinish_namesor);
        tvNum = view.findViewById(R.id.tvfinish_num);
        tvGrupp = view.findViewById(R.id.tvfinish_grupp);
        tvFio = view.findViewById(R.id.tvfinish_fio);
        tvKomand = view.findViewById(R.id.tvfinish_komand);
        tvRezalt = view.findViewById(R.id.tvfinish_rezalt);
        tvOstatok = view.findViewById(R.id.tvfinish_ostatok);
        tvNfc = view.findViewById(R.id.tvfinish_nfc);
        tvPechatj = view.findViewById(R.id.tvfinish_pechatj_chek);
        btnHome = view.findViewById(R.id.tvfinish_close);
        btnSettings = view.findViewById(R.id.btnfinish_print_bt_set);
        btnPrint = view.findViewById(R.id.btnfinish_print_bt);
        btnNoChip = view.findViewById(R.id.btnfinish_no_chip);
        btnProverka = view.findViewById(R.id.btnfinish_proverka);
        btnStartLog = view.findViewById(R.id.btnfinish_startlog);
        btnPoisk = view.findViewById(R.id.btnfin_poisk);
        etPoisk = view.findViewById(R.id.etfin_poisk);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // чип в зоне NFC - читаем
        getParentFragmentManager().setFragmentResultListener("chip", getViewLifecycleOwner(), (k, b) -> {
            Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "Получили сообщение - detected-chip");
            // A true "data" flag means a chip is in the field. tvNfc is enabled only while no chip
            // is present, and a read starts only on true.
            otvetNFC = b.getBoolean("data");
            tvNfc.setEnabled(!otvetNFC); // зеленый - чип в зоне NFC
            if (otvetNFC) chtenieChip();
        });
        // номер участника, выбранный на странице «УЧАСТНИКИ»
        getParentFragmentManager().setFragmentResultListener("nomer", getViewLifecycleOwner(), (k, b) -> {
            String num = b.getString("data");
            Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "Выбран участник " + num + " режим " + POISKREGIM);
            // The mode is copied and reset before dispatch, so a later result with no search
            // pending falls into the default field-fill branch.
            int regim = POISKREGIM;
            POISKREGIM = 0;
            // An empty or missing number ends here with the mode already reset to 0.
            if (num == null || num.length() == 0) return;
            if (regim == 1) {
                proverkaFinisha(num, LISTCHIP);
            } else if (regim == 2) {
                dialogFinish(REQUEST_CODE_NOCHIP, num);
            } else if (regim == 3) {
                dialogFinish(REQUEST_CODE_SMENA, num);
            } else {
                // Mode 0 only fills the input field with the display form of the number; no finish
                // is written.
                etPoisk.setText(StartBaseClass.tranformNumberTo(num, 1));
            }
        });

        tvNameSor.setText(StartBaseClass.getBaseSorName());
        // The list is rebuilt below, so any earlier selection index would point into stale data.
        VIBOR = -1;
        sborSpiska();
        // The adapter is built after sborSpiska so it starts with today's sorted list; later
        // changes reach it through notifyDataSetChanged in obnovitSpisok.
        adapterFinish = new UniversalBaseAdapter<>("FinishFragment", mContext, spisokFinish, DENFINISH);
        lviewFinish.setAdapter(adapterFinish);
        setOstatok();

        lviewFinish.setOnItemClickListener((parent, v, position, id) -> vibor(position));
        // строки переиспользуются - выделение ставим заново после каждой раскладки списка
        lviewFinish.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
                // onScroll also fires on layout, so re-marking the recycled child views here keeps
                // the highlight on the selected row and off reused rows.
                pokazVibor();
            }
        });
        lviewFinish.setOnItemLongClickListener((parent, v, position, id) -> {
            // The row is selected first because dialogFinish and smenaNomera use VIBOR as the
            // finish being moved.
            vibor(position);
            String num = nomerIzPolja();
            if (num.length() > 0) {
                dialogFinish(REQUEST_CODE_SMENA, num);
            } else {
                otkrytPoisk(3, null);
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });

        btnHome.setOnClickListener(v -> mainActivity.onBackPressed());
        btnPoisk.setOnClickListener(v -> {
            String num = nomerIzPolja();
            // The search opens pre-filled with the typed number, or unfiltered when the field is
            // blank.
            otkrytPoisk(0, num.length() > 0 ? num : null);
        });
        btnNoChip.setOnClickListener(v -> {
            String num = nomerIzPolja();
            // With a number typed, the no-chip confirmation opens at once; otherwise the search
            // runs in mode 2 and its result opens the same dialog.
            if (num.length() > 0) {
                dialogFinish(REQUEST_CODE_NOCHIP, num);
            } else {
                otkrytPoisk(2, null);
            }
        });
        btnProverka.setOnClickListener(v -> proverkaVibor());
        btnStartLog.setOnClickListener(v -> {
            try {
                mGetStartLog.launch("*/*");
            } catch (ActivityNotFoundException e) {
                Jon.static_toast_long(Jon.gsRes(R.string.need_external_fm));
            }
        });
        btnPrint.setOnClickListener(v -> {
            if (VIBOR >= 0) printChek();
            else Jon.static_toast_short("Выделите строку участника");
        });
        tvPechatj.setOnClickListener(v -> svjazPrinter());
        // один клик - настройки, двойной - прервать повторную отправку на Orgeo
        btnSettings.setOnClickListener(v -> {
            long t = Jon.msSys();
            // A second click within the double-tap timeout cancels the pending settings opening.
            // For example, with a 300 ms timeout, clicks at 1000 and 1200 ms give 200 < 300, which
            // counts as a double click.
            if (t - timeClickSet < ViewConfiguration.getDoubleTapTimeout()) {
                v.removeCallbacks(otkrytNastrojki);
                timeClickSet = 0L;
                MainActivity.requestOrgeo.setShethik(1);
                Jon.static_toast_long("Повторная отправка на Orgeo прервана.\nНе отправленные данные уйдут со следующим финишем.");
            } else {
                timeClickSet = t;
                // The first click only schedules settings, so that a second click inside the
                // timeout can still remove the runnable.
                v.postDelayed(otkrytNastrojki, ViewConfiguration.getDoubleTapTimeout());
            }
        });

        // Runs after the views are bound because it sets btnPrint and tvPechatj.
        initPrinter();
    }

    /**
     * Kept as one instance so the click handler and onDestroyView can remove exactly this posted
     * callback.
     */
    private final Runnable otkrytNastrojki = () ->
            mainActivity.replaceFragment(SettingsFragment.newInstance("FinishFragment"), "SettingsFragment", false);

    /**
     * Номер из поля ввода в виде для базы, пустая строка если поле пустое.
     */
    private String nomerIzPolja() {
        // Trimmed input; a blank field yields "", which every caller treats as "no number typed".
        String txt = etPoisk.getText().toString().trim();
        if (txt.length() == 0) return "";
        return StartBaseClass.tranformNumberEnd(txt, true);
    }

    private void otkrytPoisk(int regim, String param) {
        // The mode is stored before switching screens so the "nomer" listener knows what the
        // returned number is for; the back stack flag lets the user return here.
        POISKREGIM = regim;
        mainActivity.replaceFragment(SportsmenBaseFragment.newInstance(param, "FinishFragment"), "SportsmenBaseFragment", true);
    }

    // ====================== ЧТЕНИЕ ЧИПА ======================

    private void chtenieChip() {
        // Ignores a chip signal while a read is already running.
        if (funcOpen) return;
        funcOpen = true;
        // showResult(0) before the task and showResult(8) in each callback bracket the background
        // read.
        mainActivity.showResult(0);
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Начинаем чтение чипа");
        // zadanie runs on the executor. The result callback treats null, "" and "tex" as a failed
        // read and anything else as chip data.
        MainActivity.taskExecutorClass.execute(
                () -> mainActivity.serviseNfc.zadanie(4, 0, "", 0L),
                result -> {
                    funcOpen = false;
                    if (result == null || result.equals("") || result.equals("tex")) {
                        mainActivity.showResult(8);
                    } else {
                        // The tone plays only after parsing has been handed off, so a failed read
                        // stays silent.
                        razborChip(result);
                        mainActivity.playTone();
                    }
                },
                error -> {
                    funcOpen = false;
                    mainActivity.showResult(8);
                });
    }

    /**
     * Блок 3 - номер, блок 4 - служебный, блок 5 - отметка старта (если не нулевой), с блока 6 -
     * отметки до первого пустого. Отметки собираются через ";" как ждет FinishDaysUchastnik.
     */
    private void razborChip(String kluch) {
        // Iteration follows the map's insertion order, and the loop relies on that order to stop
        // at the first empty mark block.
        LinkedHashMap<Integer, String> bloki = new LinkedHashMap<>(StartBaseClass.getLinkedBase(kluch));
        String num = "0";
        StringBuilder sb = new StringBuilder();
        for (Integer key : bloki.keySet()) {
            String b = bloki.get(key);
            // Blocks 0 to 2 and block 4 add nothing to the number or the marks.
            if (key < 3 || key == 4) continue;
            if (key == 3) {
                // Only the first four hex characters are used: a low byte plus a high byte times
                // 200. For example, "0502…" gives 5 + 2 * 200 = 405.
                num = String.valueOf(Jon.HexStringToInt(b.substring(0, 2)) + Jon.HexStringToInt(b.substring(2, 4)) * 200);
                continue;
            }
            // Example: block 5 = "00000000", 6 = A, 7 = B, 8 = "00000000", 9 = C gives "A;B".
            // Block 5 is skipped, and the first empty block after it ends the marks.
            if (b.equals("00000000")) {
                if (key == 5) continue;
                break;
            }
            if (sb.length() > 0) sb.append(";");
            sb.append(b);
        }
        String listchip = sb.toString();
        // номер в чипе записан в экранном виде (эстафета), в базе - в своем
        if (!num.equals("0")) num = StartBaseClass.tranformNumberEnd(num, false);
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Номер чипа " + num + " отметки " + listchip);
        // Known only when the number maps to a participant on today's day.
        boolean estVBaze = !num.equals("0") && StartBaseClass.getKluchUchPoNumSegodnja(num) != null;
        if (!estVBaze && !num.equals("0")) Jon.static_toast_short("Номера " + num + " нет в базе");
        // An unknown number, or the always-search setting equal to 1, parks the marks in LISTCHIP
        // and opens the search. The search is pre-filled unless the number is "0".
        if (!estVBaze || StartBaseClass.getPoiskVsegda() == 1) {
            LISTCHIP = listchip;
            otkrytPoisk(1, num.equals("0") ? null : num);
        } else {
            proverkaFinisha(num, listchip);
        }
    }

    /**
     * Если у номера сегодня финиш уже есть - спрашиваем о замене, иначе записываем.
     */
    private void proverkaFinisha(String num, String listchip) {
        SportsmenClass sp = sportsmenPoNomeru(num);
        // sportsmenPoNomeru has already shown a toast for an unknown number, so the method returns
        // silently here.
        if (sp == null) return;
        if (sp.getDaysFinishList().get(DENFINISH - 1) != null) {
            // Set again here because the direct path from razborChip reaches this method without
            // storing the marks.
            LISTCHIP = listchip;
            dialogFinish(REQUEST_CODE_ZAMENA, num);
        } else {
            finishNew(sp, num, listchip);
        }
    }

    private SportsmenClass sportsmenPoNomeru(String num) {
        String kl = StartBaseClass.getKluchUchPoNumSegodnja(num);
        SportsmenClass sp = (kl == null) ? null : StartBaseClass.getSportsPoKluchInBaseMap(kl);
        if (sp == null) Jon.static_toast_long("Участника с номером " + StartBaseClass.tranformNumberTo(num, 1) + " нет в базе");
        return sp;
    }

    /**
     * Новый финиш участника за сегодня (list пустой - финиш без чипа). Ключ старого финиша дня
     * сохраняется, чтобы в базе строка финиша заменилась.
     */
    private void finishNew(SportsmenClass sp, String num, String list) {
        SportsmenClass.FinishDaysUchastnik star = sp.getDaysFinishList().get(DENFINISH - 1);
        // The key of today's previous finish is reused so the new line replaces it; a first finish
        // of the day gets "".
        String kluchF = (star != null) ? star.getKluchF() : "";
        SportsmenClass.FinishDaysUchastnik fin = sp.new FinishDaysUchastnik(num, list, kluchF);
        // The string returned by proverkaChipa is saved as an extra line only when it is
        // non-empty.
        String estafeta = fin.proverkaChipa(true);
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Финиш " + num + ": " + fin.getStrfinish());
        itogFinisha(sp, fin, estafeta, "");
        if (StartBaseClass.getPrintAuto()) pechatjAuto();
    }

    /**
     * Сохранение в базу (дописываем строку участника и финиша, как в редакторе участника),
     * обновление списка, сплит и отправка на Orgeo.
     */
    private void itogFinisha(SportsmenClass sp, SportsmenClass.FinishDaysUchastnik fin, String estafeta, String dopStroki) {
        // Example for a first finish: participant line + "\n" + finish line + "\n", plus the
        // proverkaChipa text and a newline when it is non-empty. dopStroki, when given, comes
        // first.
        String tekst = dopStroki + sp.getStrokaUshastnik() + "\n" + fin.getStrfinish() + "\n"
                + (estafeta.length() > 0 ? estafeta + "\n" : "");
        // The append runs on the executor and is not awaited; list, selection and sending continue
        // at once on the UI thread.
        MainActivity.taskExecutorClass.execute(() -> {
            FilesUtils.saveTxtDocumentLocal(mContext, "Baza.sfrx", tekst, "append");
        });
        // The contains check keeps a replaced or rechecked finish from adding a second row.
        if (!spisokFinish.contains(sp)) spisokFinish.add(sp);
        obnovitSpisok();
        // The index is looked up after obnovitSpisok has re-sorted the list, so the selection
        // lands on this participant's new position.
        vibor(spisokFinish.indexOf(sp));
        lviewFinish.smoothScrollToPosition(VIBOR);
        orgeoOtpravka(fin);
    }

    private void orgeoOtpravka(SportsmenClass.FinishDaysUchastnik fin) {
        // Nothing is sent unless the setting is on.
        if (StartBaseClass.getOrgeoYesNo()) {
            MainActivity.requestOrgeo.init(); // ссылка текущего дня: день могли сменить в настройках
            MainActivity.requestOrgeo.sendData(fin.getOrgeoMapDay(true));
        }
    }

    // ====================== ДИАЛОГИ ======================

    private void dialogFinish(int kod, String num) {
        // Dialog texts use the display form of the number, while the dialog carries the base form.
        String n = StartBaseClass.tranformNumberTo(num, 1);
        String txt;
        if (kod == REQUEST_CODE_ZAMENA) {
            txt = "У номера " + n + " уже есть финиш.\nЗаменить его данными чипа?";
        } else if (kod == REQUEST_CODE_NOCHIP) {
            txt = "Записать финиш без чипа участнику с номером " + n + "?";
            // For a no-chip finish, the user is also warned when today's finish already exists and
            // will be replaced.
            String kl = StartBaseClass.getKluchUchPoNumSegodnja(num);
            SportsmenClass sp = (kl == null) ? null : StartBaseClass.getSportsPoKluchInBaseMap(kl);
            if (sp != null && sp.getDaysFinishList().get(DENFINISH - 1) != null) txt += "\nЗаписанный финиш будет заменен.";
        } else {
            // A number change needs a selected row; without one the method returns and no dialog
            // opens.
            if (VIBOR < 0) return;
            txt = "Сменить номер финиша " + StartBaseClass.tranformNumberTo(spisokFinish.get(VIBOR).getNumber(), 1) + " на " + n + "?";
        }
        // The base-form number goes in as the dialog's value, and onActivityResult reads it back
        // from the "key1" extra.
        MyDialog dialog = new MyDialog(MainActivity.CONTEXT, txt, new String[]{num}, false);
        // The request code set here selects the branch once the result reaches onActivityResult.
        dialog.setTargetFragment(this, kod);
        dialog.show(getFragmentManager(), "Dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with data acts; cancel shows a toast, and any other result code is
        // ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String num = data.getStringExtra("key1");
            // The participant is resolved again from the returned number; an unknown number shows
            // a toast and stops.
            SportsmenClass sp = sportsmenPoNomeru(num);
            if (sp == null) return;
            if (requestCode == REQUEST_CODE_ZAMENA) {
                finishNew(sp, num, LISTCHIP);
            } else if (requestCode == REQUEST_CODE_NOCHIP) {
                // The typed number has been used, so the field is cleared to avoid reusing it for
                // the next finish.
                etPoisk.setText("");
                finishNew(sp, num, "");
            } else if (requestCode == REQUEST_CODE_SMENA) {
                etPoisk.setText("");
                smenaNomera(sp, num);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Jon.static_toast_long("Ничего не выбрано");
        }
    }

    /**
     * Финиш выделенной строки переходит к участнику с номером num: его финишем становятся те же
     * отметки и время финиша под тем же ключом финиша, у прежнего участника финиш дня убирается.
     * Номера участников не меняются, поэтому карты номер-ключ и kluch_nomer_days.txt остаются
     * прежними.
     */
    private void smenaNomera(SportsmenClass nov, String num) {
        if (VIBOR < 0) return;
        SportsmenClass star = spisokFinish.get(VIBOR);
        // Moving a finish onto the same participant does nothing, and a target that already has
        // today's finish is refused rather than overwritten.
        if (nov == star) return;
        if (nov.getDaysFinishList().get(DENFINISH - 1) != null) {
            Jon.static_toast_long("У номера " + StartBaseClass.tranformNumberTo(num, 1) + " уже есть финиш.");
            return;
        }
        SportsmenClass.FinishDaysUchastnik finStar = star.getDaysFinishList().get(DENFINISH - 1);
        SportsmenClass.StartDaysUchastnik denStar = star.getDaysStartList().get(DENFINISH - 1);
        // The finish time moves to the new participant's day record, so sorting, ranking and the
        // split use it.
        nov.getDaysStartList().get(DENFINISH - 1).setFinishUch(denStar.getFinishUch());
        SportsmenClass.FinishDaysUchastnik fin = nov.new FinishDaysUchastnik(num, finStar.getListChip(), finStar.getKluchF());
        // у прежнего участника финиша сегодня нет
        star.setDaysFinishListOne(null, DENFINISH - 1);
        denStar.setFinishUch("");
        denStar.setBonusUch("");
        denStar.setRezultUch("");
        denStar.setBallUch("0");
        denStar.setShtrafUch("0");
        denStar.setMestoVlente("");
        // Removed before itogFinisha adds the new participant, so the list never holds both for
        // one finish.
        spisokFinish.remove(star);
        String estafeta = fin.proverkaChipa(false);
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Финиш " + star.getNumber() + " передан номеру " + num);
        // The previous participant's updated line is written before the new participant's lines,
        // so the base records the cleared day as well.
        itogFinisha(nov, fin, estafeta, star.getStrokaUshastnik() + "\n");
        if (StartBaseClass.getPrintAuto()) pechatjAuto();
    }

    // ====================== ПРОВЕРКА ======================

    private void proverkaVibor() {
        // The check, like printing and number change, needs a selected row.
        if (VIBOR < 0) {
            Jon.static_toast_short("Выделите строку участника");
            return;
        }
        SportsmenClass sp = spisokFinish.get(VIBOR);
        SportsmenClass.FinishDaysUchastnik fin = sp.getDaysFinishList().get(DENFINISH - 1);
        // Rechecks the stored finish with proverkaChipa(false), then saves, reselects, sends and
        // optionally prints again through the same path as a new finish.
        String estafeta = fin.proverkaChipa(false);
        itogFinisha(sp, fin, estafeta, "");
        if (StartBaseClass.getPrintAuto()) pechatjAuto();
    }

    // ====================== StartLog ======================

    public final ActivityResultLauncher<String> mGetStartLog = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::fileStartLog
    );

    public void fileStartLog(Uri uri) {
        if (uri == null) return;
        // имя файла из пути, как на домашней странице
        String path = FilesUtils.getPath(uri);
        // The name is the last path segment. A null path gives "", which then fails the StartLog
        // prefix check.
        String name = path == null ? "" : path.substring(path.lastIndexOf("/") + 1);
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Чтение файла  " + name);
        if (!name.startsWith("StartLog")) {
            Jon.static_toast_long("В начале названия файла фраза StartLog – обязательна!");
            return;
        }
        InputStream inputStream;
        // Opening the stream happens on the UI thread so that a failure can show a toast and
        // return before any background work starts.
        try {
            inputStream = MainActivity.CONTEXT.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            Jon.static_toast_long("Не удалось открыть файл " + name);
            return;
        }
        mainActivity.showResult(0);
        MainActivity.taskExecutorClass.execute(
                () -> {
                    // Reads the file and then applies it with startLogReadInBase on the executor;
                    // its boolean result picks the toast. True also refreshes the list.
                    FilesUtils.readFiles(inputStream, "StartLog", uri, 1, true);
                    inputStream.close();
                    return StartBaseClass.startLogReadInBase(StartBaseClass.getNumOKList());
                },
                result -> {
                    mainActivity.showResult(8);
                    if (result) {
                        Jon.static_toast_long("Все не стартовавшие отмечены.");
                        obnovitSpisok();
                    } else {
                        Jon.static_toast_long("Не получилось считать данные и внести в базу.");
                    }
                },
                error -> {
                    mainActivity.showResult(8);
                    Jon.static_toast_long("Не получилось считать данные и внести в базу.");
                });
    }

    // ====================== СПИСОК И СПЛИТ ======================

    private void sborSpiska() {
        spisokFinish.clear();
        // Rebuilt from today's finish map, keeping only participants whose day-finish entry is
        // non-null.
        for (String kl : StartBaseClass.getCurrentDayNumKluchFinishMap().keySet()) {
            SportsmenClass sp = StartBaseClass.getSportsPoKluchInBaseMap(kl);
            if (sp != null && sp.getDaysFinishList().get(DENFINISH - 1) != null) spisokFinish.add(sp);
        }
        sortFinish();
        raschetMest();
    }

    private void sortFinish() {
        // в порядке прохождения финиша
        Collections.sort(spisokFinish, (a, b) -> Long.compare(
                Jon.strokaTimeToLongRezult(a.getDaysStartList().get(DENFINISH - 1).getFinishUch()),
                Jon.strokaTimeToLongRezult(b.getDaysStartList().get(DENFINISH - 1).getFinishUch())));
    }

    private void obnovitSpisok() {
        sortFinish();
        raschetMest();
        // Sorting and ranking happen before notifyDataSetChanged, so the adapter redraws with
        // final order and places.
        adapterFinish.notifyDataSetChanged();
        setOstatok();
    }

    private void setOstatok() {
        // Example: 12 finishers out of 40 starters shows "12/40".
        tvOstatok.setText(spisokFinish.size() + "/" + kolStartDay);
    }

    /**
     * Места в группах: результат со временем получает место, баллы на рогейне важнее времени.
     */
    private void raschetMest() {
        // Distinct group indexes, in the order they first appear in the finish list.
        List<Integer> gruppy = new ArrayList<>();
        for (SportsmenClass s : spisokFinish) {
            if (!gruppy.contains(s.getGroupInd())) gruppy.add(s.getGroupInd());
        }
        for (int g : gruppy) {
            List<SportsmenClass> gr = spisokGruppy(g);
            int mesto = 0;
            long predRez = -1;
            int predBall = -1;
            for (int i = 0; i < gr.size(); i++) {
                SportsmenClass.StartDaysUchastnik d = gr.get(i).getDaysStartList().get(DENFINISH - 1);
                if (d.getRezultUch().contains(":")) {
                    // одинаковый результат - одинаковое место
                    if (d.getRezultUchLongRang() != predRez || ball(d) != predBall) mesto = i + 1;
                    predRez = d.getRezultUchLongRang();
                    predBall = ball(d);
                    d.setMestoVlente(String.valueOf(mesto));
                } else {
                    // A result without ":" has no time, so it gets no place but still occupies a
                    // position in i.
                    d.setMestoVlente("");
                }
            }
        }
    }

    /**
     * Финишировавшие группы g по порядку мест.
     */
    private List<SportsmenClass> spisokGruppy(int g) {
        List<SportsmenClass> gr = new ArrayList<>();
        for (SportsmenClass s : spisokFinish) {
            if (s.getGroupInd() == g) gr.add(s);
        }
        // A group ranks as rogaine when today's distance type for it is 1.
        boolean rogein = StartBaseClass.getTipDistGruppTekDay(g) == 1;
        Collections.sort(gr, (a, b) -> {
            SportsmenClass.StartDaysUchastnik da = a.getDaysStartList().get(DENFINISH - 1);
            SportsmenClass.StartDaysUchastnik db = b.getDaysStartList().get(DENFINISH - 1);
            // On rogaine, more points rank first regardless of time; for example, 50 points in
            // 1:10:00 ranks ahead of 40 points in 0:55:00. Ties fall back to the rank value.
            if (rogein && ball(da) != ball(db)) return Integer.compare(ball(db), ball(da));
            return Long.compare(rang(da), rang(db));
        });
        return gr;
    }

    private int ball(SportsmenClass.StartDaysUchastnik d) {
        // An empty value counts as 0 points; any other text goes through Integer.parseInt.
        return d.getBallUch().length() > 0 ? Integer.parseInt(d.getBallUch()) : 0;
    }

    private long rang(SportsmenClass.StartDaysUchastnik d) {
        // пустой результат - в конец
        return d.getRezultUchLongRang() > 0 ? d.getRezultUchLongRang() : Long.MAX_VALUE;
    }

    private void vibor(int position) {
        VIBOR = position;
        // A negative position only clears the selection; the split and highlights stay as they
        // were.
        if (position < 0) return;
        pokazVibor();
        // Shows the split for the row at this index.
        pokazSplit(spisokFinish.get(position));
    }

    private void pokazVibor() {
        int first = lviewFinish.getFirstVisiblePosition();
        for (int i = 0; i < lviewFinish.getChildCount(); i++) {
            // Child i is list position first + i, so only the visible rows are marked; rows
            // scrolled in later are handled by onScroll.
            lviewFinish.getChildAt(i).setSelected(first + i == VIBOR);
        }
    }

    /**
     * Сплит выделенного участника: шапка, отметки (chekKp) и результаты его группы (chekMesto).
     * Строка отметки: №, КП, перегон, время от старта, метры, ошибка, баллы (на рогейне адаптер
     * вместо времени от старта показывает баллы).
     */
    private void pokazSplit(SportsmenClass sp) {
        SportsmenClass.FinishDaysUchastnik fin = sp.getDaysFinishList().get(DENFINISH - 1);
        SportsmenClass.StartDaysUchastnik den = sp.getDaysStartList().get(DENFINISH - 1);
        // The split layout follows the finish's own distance type, not the group setting used in
        // ranking.
        boolean rogein = fin.getTipDist() == 1;
        tvNum.setText("№ " + StartBaseClass.tranformNumberTo(sp.getNumber(), 1));
        tvGrupp.setText(sp.getGroupName());
        tvFio.setText(sp.getLastname() + " " + sp.getName());
        tvKomand.setText(sp.getComandsName());
        tvRezalt.setText(Jon.gsRes(R.string.str_rezalt) + " " + (rogein ? den.getBallUch() + " " : "") + den.getRezultUch());

        List<String[]> otmetki = new ArrayList<>();
        // The header row appears only when a distance index is set and the distance exists. The
        // length comes from the finish when positive, otherwise from the course.
        if (fin.getIndDist() >= 0) {
            DistantClass dist = StartBaseClass.getDistantPoInd(fin.getIndDist());
            int dlina = fin.getDlinaDist() > 0 ? fin.getDlinaDist() : (dist != null ? dist.getDlinaCourse() : 0);
            if (dist != null) otmetki.add(new String[]{"", dist.getNameCourse() + "  " + dlina + " м", "", "", "", "", ""});
        }
        for (SportsmenClass.OtmetkaKp kp : fin.getOtmetkaKPList()) {
            int n = kp.getNomerKp();
            long[] t = kp.getTimesLong();
            // A mark with order number 0 that is neither 240 (start) nor 241 (finish) is an extra
            // point. It shows as "-", and gets "+" in the error column only when a distance is
            // assigned.
            boolean lishn = kp.getNomerPP() == 0 && n != 240 && n != 241;
            String nom = (n == 241) ? "С" : (n == 240) ? "Ф" : (lishn ? "-" : String.valueOf(kp.getNomerPP()));
            String imja = (n == 241) ? "Старт" : (n == 240) ? "Финиш" : kp.getNameKp();
            otmetki.add(new String[]{nom, imja,
                    Jon.getFormatStringRezultLong(t[1], "mm:ss"),
                    Jon.getFormatStringRezultLong(t[0], "HH:mm:ss"),
                    kp.getMetrDoKp() > 0 ? String.valueOf(kp.getMetrDoKp()) : "",
                    (lishn && fin.getIndDist() >= 0) ? "+" : "",
                    kp.getBall() / 10000 != 0 ? String.valueOf(kp.getBall() / 10000) : ""}); // код КП: баллы * 10000 + время
        }
        // A finish without marks shows one placeholder row, so the grid is never empty.
        if (fin.getOtmetkaKPList().size() == 0) otmetki.add(new String[]{"", "Финиш без чипа", "", "", "", "", ""});
        // The last argument is 1 for rogaine, which makes the adapter show points instead of time
        // from start.
        gvChekKp.setAdapter(new UniversalBaseAdapter<>("FinishFragment", mContext, otmetki, DENFINISH, "chekKp", rogein ? 1 : 0));
        vysotaGrid(gvChekKp);

        List<String[]> mesta = new ArrayList<>();
        // Rows come in place order from spisokGruppy, reusing the places set in raschetMest.
        for (SportsmenClass s : spisokGruppy(sp.getGroupInd())) {
            SportsmenClass.StartDaysUchastnik d = s.getDaysStartList().get(DENFINISH - 1);
            mesta.add(new String[]{d.getMestoVlente(),
                    StartBaseClass.tranformNumberTo(s.getNumber(), 1) + " " + s.getLastname() + " " + s.getName(),
                    (rogein ? d.getBallUch() + " " : "") + d.getRezultUch()});
        }
        gvChekMesto.setAdapter(new UniversalBaseAdapter<>("FinishFragment", mContext, mesta, DENFINISH, "chekMesto", 0));
        vysotaGrid(gvChekMesto);

        blkSplit.setVisibility(View.VISIBLE);
        // Each new selection starts the split from the top.
        scrollChek.scrollTo(0, 0);
    }

    /**
     * Сетка внутри прокрутки показывает все строки: высота = сумма высот строк. Так же весь чек
     * попадает в картинку для печати.
     */
    private void vysotaGrid(GridView gv) {
        ListAdapter ad = gv.getAdapter();
        // The width is capped at the screen and the height is unspecified, so each row reports its
        // natural height when measured without a parent.
        int w = View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
        int h = 0;
        for (int i = 0; i < ad.getCount(); i++) {
            View item = ad.getView(i, null, gv);
            item.measure(w, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            h += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams lp = gv.getLayoutParams();
        // Padding is added so the last row is not clipped once the grid is sized to the sum of its
        // rows.
        lp.height = h + gv.getPaddingTop() + gv.getPaddingBottom();
        gv.setLayoutParams(lp);
    }

    // ====================== ПЕЧАТЬ ======================

    /**
     * Принтер выбран и автопечать включена - подключаемся: Bluetooth через PTPrint (терминал -
     * без опроса связи), Usb через MainActivity.usbPrinterService.
     */
    private void initPrinter() {
        // PRINTYES needs auto print on and, for Bluetooth, a registered address of at least 17
        // characters; for USB it needs a non-empty device name.
        tipPrinter = StartBaseClass.getBtUsbTipPrinter();
        PRINTYES = StartBaseClass.getPrintAuto() && (tipPrinter == 0
                ? StartBaseClass.getPrinterBtAdressRegistr().length() >= 17
                : StartBaseClass.getPrinterUsbName().length() > 0);
        // Manual printing is enabled only under the same condition as auto print.
        btnPrint.setEnabled(PRINTYES);
        if (!PRINTYES) {
            tvPechatj.setText(R.string.str_no_print_chek);
            return;
        }
        if (tipPrinter == 0) {
            // The default adapter is cached in MainActivity; null means the device has no
            // Bluetooth, and status 0 shows the no-connection text.
            if (MainActivity.adapterBt == null) MainActivity.adapterBt = BluetoothAdapter.getDefaultAdapter();
            if (MainActivity.adapterBt == null) {
                statusPrinter(0);
                return;
            }
            mainActivity.checkAndRequestBTPermissions();
            mainActivity.initBluetooth();
            // Terminal mode is looked up by the registered name and address joined with "\n".
            boolean terminal = StartBaseClass.getStatusTerminal(StartBaseClass.getPrinterBtNameRegistr() + "\n" + StartBaseClass.getPrinterBtAdressRegistr());
            ptPrint = new PTPrint(mainActivity, StartBaseClass.getPrinterBtAdressRegistr(), terminal);
            ptPrint.setState(this::statusPrinter);
            if (terminal) ptPrint.state(20); // статус терминала ушел из конструктора до слушателя
        } else {
            // One USB service is kept in MainActivity and its receiver is registered once; this
            // fragment only attaches its listener.
            if (MainActivity.usbPrinterService == null) {
                MainActivity.usbPrinterService = new UsbPrinterService(MainActivity.CONTEXT);
                MainActivity.usbPrinterService.registerUsbReceiver();
            }
            usbPrinter = MainActivity.usbPrinterService;
            usbPrinter.setStateListener(this::statusPrinter);
            // An open connection is asked for status; otherwise the printer is searched for.
            if (usbPrinter.isConnection()) usbPrinter.getStatus();
            else usbPrinter.findPrinter();
        }
    }

    /**
     * Состояние связи с принтером в шапке; без связи - «👈» для повторного подключения.
     */
    private void statusPrinter(int status) {
        // Callbacks may come from printer threads, so text updates are posted. The null check
        // covers a post that runs after onDestroyView.
        Jon.runOnUiThread(() -> {
            if (tvPechatj == null) return;
            String txt;
            if (tipPrinter == 0) {
                // Bluetooth uses the service state constants plus 20 for terminal mode; the USB
                // branch treats only status 2 as connected.
                if (status == BluTService.STATE_CONNECTED) txt = "Принтер подключен";
                else if (status == BluTService.STATE_CONNECTING) txt = "Подключение к принтеру...";
                else if (status == 20) txt = "Печать на терминал";
                else txt = "Нет связи с принтером \ud83d\udc48";
            } else {
                if (status == 2) txt = "Принтер Usb подключен";
                else txt = "Нет связи с принтером Usb \ud83d\udc48";
            }
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Статус принтера " + status);
            tvPechatj.setText(txt);
        });
    }

    private void svjazPrinter() {
        // A tap on the status line reconnects only when printing is configured. Bluetooth without
        // a PTPrint reruns the whole setup.
        if (!PRINTYES) return;
        if (tipPrinter == 0) {
            if (ptPrint != null) ptPrint.connect();
            else initPrinter();
        } else if (usbPrinter != null) {
            // A known device is reconnected directly; otherwise a new search starts.
            if (usbPrinter.getDevice()) usbPrinter.reconnectPrinter();
            else usbPrinter.findPrinter();
        }
    }

    private void pechatjAuto() {
        // печатаем после того, как сплит разложен на экране
        if (PRINTYES) blkChek.postDelayed(this::printChek, 300);
    }

    /**
     * Чек (blkfinish_chek) рисуется в картинку ширины принтера, переводится в байты и уходит на
     * принтер в фоне.
     */
    private void printChek() {
        // A zero size means the check has not been laid out yet, so nothing is drawn or sent.
        if (!PRINTYES || blkChek == null || blkChek.getWidth() == 0 || blkChek.getHeight() == 0) return;
        // Only Bluetooth is checked for a connection here; USB data goes straight to sendData.
        if (tipPrinter == 0 && (ptPrint == null || !ptPrint.isConnected())) {
            Jon.static_toast_short("Нет связи с принтером");
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(blkChek.getWidth(), blkChek.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // The bitmap starts transparent, so a white fill gives the printer a white background
        // behind the drawn views.
        canvas.drawColor(Color.WHITE);
        blkChek.draw(canvas);
        BitmapPrinterManager manager = new BitmapPrinterManager();
        int w = BitmapPrinterManager.printerWidthPx;
        // The aspect ratio is kept with integer math, multiplying before dividing. For example, a
        // 720x1500 view at a 384 px width becomes 384x800.
        Bitmap chek = Bitmap.createScaledBitmap(bmp, w, bmp.getHeight() * w / bmp.getWidth(), true);
        // Local copies let the background task keep its printer even if onDestroyView nulls the
        // fields before it runs.
        PTPrint bt = ptPrint;
        UsbPrinterService usb = usbPrinter;
        int tip = tipPrinter;
        MainActivity.taskExecutorClass.execute(() -> {
            // The byte conversion and sending run on the executor, away from the UI thread.
            byte[] data = manager.convertBitmapByte(chek);
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Печатаем чек, байт " + data.length);
            if (tip == 0) bt.send(data);
            else usb.sendData(data);
        });
    }

    // ====================== ЖИЗНЕННЫЙ ЦИКЛ ======================

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume() ");
        // The NFC indicator is read from serviseNfc directly instead of waiting for the next chip
        // result.
        otvetNFC = mainActivity.serviseNfc.getlistenerChip();
        tvNfc.setEnabled(!otvetNFC);
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView() ");
        // Removes a pending settings opening so it cannot replace fragments after the view is
        // gone.
        btnSettings.removeCallbacks(otkrytNastrojki);
        // The Bluetooth link is closed without a state callback. For USB only this listener is
        // detached, and the shared service stays in MainActivity.
        if (ptPrint != null) ptPrint.disconnectNoState();
        ptPrint = null;
        if (usbPrinter != null) usbPrinter.disconnectListen();
        usbPrinter = null;
        // Adapters and view references are released with the view; onCreateView binds them again
        // if the fragment returns.
        lviewFinish.setAdapter(null);
        adapterFinish = null;
        lviewFinish = null;
        gvChekKp.setAdapter(null);
        gvChekKp = null;
        gvChekMesto.setAdapter(null);
        gvChekMesto = null;
        blkSplit = null;
        blkChek = null;
        scrollChek = null;
        tvNameSor = null;
        tvNum = null;
        tvGrupp = null;
        tvFio = null;
        tvKomand = null;
        tvRezalt = null;
        tvOstatok = null;
        tvNfc = null;
        tvPechatj = null;
        btnHome = null;
        btnSettings = null;
        btnPrint = null;
        btnNoChip = null;
        btnProverka = null;
        btnStartLog = null;
        btnPoisk = null;
        etPoisk = null;
        super.onDestroyView();
    }
}
