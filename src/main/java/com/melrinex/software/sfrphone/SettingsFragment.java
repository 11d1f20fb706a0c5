/*
 * Settings screen that edits competition options held in StartBaseClass: the competition day and
 * start line, start-register behaviour, receipt printer choice over Bluetooth or USB, uploads of
 * finish data to the Orgeo online results service, and the layout of exported result protocols.
 * onCreate takes snapshots of the general and protocol settings. onViewCreated fills the widgets
 * from them and then wires listeners that write each change straight back to StartBaseClass. The
 * close button compares a fresh general snapshot with the first one to choose how to leave the
 * screen. Uploads, file writes and printer checks run on MainActivity's task executor, with
 * showResult(0) before the work and showResult(8) in its callbacks.
 */
package com.melrinex.software.sfrphone;

import static com.melrinex.software.sfrphone.filesdop.FilesUtils.checkAndDeleteExistingFileHtml;
import static com.melrinex.software.sfrphone.filesdop.FilesUtils.openWinWithOverwriteSaveFile;
import static com.melrinex.software.sfrphone.filesdop.FilesUtils.saveTxtDocumentLocal;
import static com.melrinex.software.sfrphone.filesdop.Jon.createStringFromList;
import static com.melrinex.software.sfrphone.filesdop.Jon.getDateStringCalendar;
import static com.melrinex.software.sfrphone.filesdop.Jon.logWithLineNumber;
import static com.melrinex.software.sfrphone.filesdop.Jon.static_toast_long;
import static com.melrinex.software.sfrphone.filesdop.Jon.static_toast_short;
import static com.melrinex.software.sfrphone.filesdop.Jon.strokaTimeToLongCalendar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.software.sfrphone.adapters.AdapterListBonusKp;
import com.melrinex.software.sfrphone.classnew.DisziplinaClass;
import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.scanprinter.BluetoothPermissionHelper;
import com.melrinex.software.sfrphone.scanprinter.PrinterTypeDetector;
import com.melrinex.software.sfrphone.scanprinter.SearchPrinterDialog;
import com.melrinex.software.sfrphone.scanprinter.usb.UsbPrinterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Works only when hosted by MainActivity: onAttach keeps the activity only in that case, and many
 * handlers call mainActivity without a null check. The string passed to newInstance names the
 * screen that opened this one, and closefrgm uses it to return there.
 */
public class SettingsFragment extends Fragment {
    private static final String TAG = "SettingsFragment";
    private MainActivity mainActivity; // Для взаимодействия с активностью
    private Context mContext;
    private InputMethodManager imm;
    private static final String ARG_PARAM1 = "paramFragment";
    /**
     * Request code passed to startActivityForResult in vklBT and matched again in onActivityResult
     * to learn whether the user turned Bluetooth on.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Matched in onActivityResult for the save-location result of the HTML export; that branch
     * also reads FILENAMESAVE, so the name built by the HTML button must stay unchanged until the
     * result arrives.
     */
    private static final int REQUEST_CODE_CREATE_FILE = 1001; // Уникальный код для запроса
    private RecyclerView lvspisok;
    private RecyclerView.Adapter adapter;   //(КП).адаптер для списка
    private RecyclerView.LayoutManager layoutManager;
    /**
     * PARSIBASE is true when a base file is loaded; the print, Orgeo and protocol blocks open only
     * then. ADMIN mirrors developer mode 0. PRINTSET turns true after a successful Bluetooth
     * printer check, and the close button then skips the check.
     */
    private boolean PARSIBASE = false, ADMIN = false, BTprinterPref = false, terminal = false, PRINTSET = false;
    /**
     * PRINTNAMEandADRES holds the committed printer text, "name\naddress" in Bluetooth mode or the
     * device name in USB mode. PRINTNAMESTAR holds the candidate typed into the printer field
     * until the field loses focus. FILENAMESAVE is the export name built from FILENAME.
     */
    private String FILENAME = "Протокол результатов", FILENAMESAVE = "", adresOrg = "", eRRor = "", nPrint = "", printAdress = "",
            PRINTNAMEandADRES = "", PRINTNAMESTAR = "";
    /**
     * Indexed by BtUsbTip, so mode 0 shows the Bluetooth prompt and mode 1 the USB prompt whenever
     * no printer is chosen.
     */
    private String[] TIPPRINTER = {"Выберите принтер Bluetooth",
            "Выберите принтер Usb"
    };
    private String mParam = "";
    private CheckBox chOchki, chSumma, chClear, chAutoClear, chGruppAll, chTurist,
            chAutoPrint, chBonusKp, chGruppUchet, chTerminal;
    private TextView tv58, tv80, txtmessageName, txtday, txtRezKomand, txtHtml, txtResOrg, txtOrgeoAll, txtMess,
            txtBth, txtUsb,
            txtSetPrint, txtSetProtokol, txtSetOrgeo, txtErrOrgeo; //Текст ответа о регистрации на сервер
    private Spinner spDays, spLinies;   //Линии времени и дни соревнований
    private RadioButton crossOutNum, deleteNum, poiskvs0, poiskvs1, summa0, summa1,
            tipProtL, tipProtK, tipProtE;
    private RadioGroup rgActionNum, rgPoisk, rgTipProtokol, rgTipSumm;
    private SwitchCompat swicorgeo, swWprint, swUsbBth; // Вкл выкл orgeo
    private RelativeLayout blokBonusDop, rlSetOrgeo, rlSetPrint, rlSetProtokol;
    private LinearLayout llSumDni, llGrupp, llTopUch; // Сумма лучших дней и список групп
    private ImageView btnClose, btnGlaz, btnHtml, btnOrgeo, setPrinter; // Номера Дней, вкл выкл панель, кнопка скрыть, Orgeo.online
    private EditText namePrint, kolUchProtokol, urlOrgeo, timeOrgeofin;
    private ScrollView scrollView;
    private FrameLayout url;
    private Button openTable, openGrupp;
    private ProgressDialog dialog;
    private ArrayAdapter<String> dayadapter;    //Адаптер для выбора дней
    /**
     * Snapshots taken once in onCreate. PAKETSETTINGS is compared with a fresh paketS() at close
     * to tell whether general settings changed during this visit.
     */
    private List<Object> PAKETSETTINGS, PAKETPROTOKOL;
    /**
     * shetAdm counts taps on the days label for the developer-mode switch. tekDay is the 1-based
     * competition day, so per-day lists are indexed with tekDay - 1.
     */
    private int shetAdm = 0, tekDay = 1, kolDays = 1, BtUsbTip = 0;//0-блютуз, 1-USB
    private List<String> listDays;
    /**
     * time is the finish time of the last successful Orgeo upload and is shown as HH:mm:ss.
     * timeStart is parsed from the time field; the upload skips finishes earlier than it.
     */
    private long time = 0, timeStart = 0;
    /**
     * Keys as the code reads them: 0 competition kind (0 individual or team, 1 relay), 1 protocol
     * type (0 individual, 1 team, 2 relay), 2 sum on, 3 sum by time (0) or points (1), 4 show
     * points, 5 selected day ids, 6 top participant count, 7 bonus, 8 stages, 9 group counting, 10
     * selected group ids.
     */
    private Map<Integer, Object> setProtokol = new HashMap<>();
    /**
     * Set only by the USB branch of connectBT, so it stays null until a USB search runs; every use
     * checks for null first.
     */
    private UsbPrinterService UsbService = null;

/**
 * The androidx super call also invokes the Activity overload below, so both overloads store the
 * same MainActivity. A host of any other type leaves mainActivity and mContext null.
 */
@Override
public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    if (context instanceof MainActivity) {
        mainActivity = (MainActivity) context;
        mContext = context;
    }
}
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            mContext = activity;
        }
    }

    /**
     * param1 is later compared with "StartFragment" and "FinishFragment" in closefrgm. Any other
     * value means no replacement screen is opened when the settings changed.
     */
    public static SettingsFragment newInstance(String param1) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads every value the widgets need, once, before the view exists. The snapshots taken here
     * are the baseline for the comparison made on close.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam = getArguments().getString(ARG_PARAM1);
        }
        imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // paketProtkl on the next lines reads this map, so the map must be fetched before the
        // protocol snapshot is taken.
        setProtokol = StartBaseClass.getMapParamProtokol();
        PAKETSETTINGS = paketS();
        PAKETPROTOKOL = paketProtkl();
        shetAdm = 0;
        PARSIBASE = StartBaseClass.getFileBaseYes();
        // Developer mode 0 counts as admin. The days label tap handler flips this flag together
        // with the stored mode.
        ADMIN = StartBaseClass.getVidProgrammist() == 0;
        tekDay = StartBaseClass.getCurrentDaySor();
        kolDays = StartBaseClass.getKolDaysSor();
        BtUsbTip = StartBaseClass.getBtUsbTipPrinter();
        nPrint = StartBaseClass.getPrinterBtNameRegistr();
        printAdress = StartBaseClass.getPrinterBtAdressRegistr();
        listDays = new ArrayList<>();
        if (PARSIBASE) {
            // Reads the Orgeo link of the discipline stored under the current 1-based day. This
            // runs only when a base file exists, because without one the discipline list is not
            // read.
            adresOrg = StartBaseClass.getDisziplinesList().get(StartBaseClass.getCurrentDaySor()).getOrgeo();
            // Spinner entries are day numbers as text: with kolDays 3 the list is "1","2","3", so
            // spinner position p stands for day p + 1. Without a base file the only entry is "1".
            for (int i = 0; i < kolDays; i++) {
                listDays.add(String.valueOf(i + 1));
            }
            time = StartBaseClass.getTimeOrgeofinish();
        } else {
            listDays.add("1");
        }

    }

    /**
     * Only inflates the layout and looks up views. All state and listeners are applied in
     * onViewCreated, after every field here is assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        Log.e(TAG + " " + logWithLineNumber() + ": ", "onCreateView() " + PRINTNAMEandADRES);

        scrollView = view.findViewById(R.id.scrl_view);
        layoutManager = new LinearLayoutManager(mContext);
        txtday = view.findViewById(R.id.txtset_days);// Дни соревнований
        spDays = view.findViewById(R.id.spset_days); //Выбранный день расстановки
        spLinies = view.findViewById(R.id.spset_linies);
        chClear = view.findViewById(R.id.chbset_clear);
        chAutoClear = view.findViewById(R.id.chbset_auto_clear);
        rgActionNum = view.findViewById(R.id.grchbset_action);
        crossOutNum = view.findViewById(R.id.rbset_action_1);
        deleteNum = view.findViewById(R.id.rbset_action_2);
        rgPoisk = view.findViewById(R.id.grchbset_poisk);
        poiskvs0 = view.findViewById(R.id.rbset_poisk_0);
        poiskvs1 = view.findViewById(R.id.rbset_poisk_1);
        txtSetPrint = view.findViewById(R.id.txt_grupp_print);
        rlSetPrint = view.findViewById(R.id.grupp_print);
        txtmessageName = view.findViewById(R.id.txtset_print_bt);
        namePrint = view.findViewById(R.id.etset_etprint);
        chAutoPrint = view.findViewById(R.id.chbset_auto_print);
        chTerminal = view.findViewById(R.id.chbset_terminal);
        swWprint = view.findViewById(R.id.sw_wprint);
        tv80 = view.findViewById(R.id.txt_80);
        tv58 = view.findViewById(R.id.txt_58);
        setPrinter = view.findViewById(R.id.imgset_printer);
        swUsbBth = view.findViewById(R.id.sw_wifi_usb);
        txtUsb = view.findViewById(R.id.txt_usb);
        txtBth = view.findViewById(R.id.txt_wifi);
        txtSetOrgeo = view.findViewById(R.id.txt_grupp_orgeo);
        rlSetOrgeo = view.findViewById(R.id.grupp_orgeo);
        swicorgeo = view.findViewById(R.id.sw_orgeo);
        txtErrOrgeo = view.findViewById(R.id.txt_err_orgeo);
        btnGlaz = view.findViewById(R.id.imgset_ssorgeo);
        txtResOrg = view.findViewById(R.id.txt_result_orgeo);
        url = view.findViewById(R.id.frmred_et_urlorgeo);
        urlOrgeo = view.findViewById(R.id.etred_urlorgeo);
        timeOrgeofin = view.findViewById(R.id.etred_time);
        btnOrgeo = view.findViewById(R.id.imgset_orgeo);
        txtOrgeoAll = view.findViewById(R.id.txt_orgeo_all);
        btnHtml = view.findViewById(R.id.imgset_html);
        txtHtml = view.findViewById(R.id.txt_html);
        chOchki = view.findViewById(R.id.chbset_ochki);
        txtSetProtokol = view.findViewById(R.id.txt_protokols);
        rlSetProtokol = view.findViewById(R.id.rl_protokols);
        rgTipProtokol = view.findViewById(R.id.grchbset_tipprotokol);
        tipProtL = view.findViewById(R.id.rbset_prot_lich);
        tipProtK = view.findViewById(R.id.rbset_prot_komand);
        tipProtE = view.findViewById(R.id.rbset_prot_estafeta);
        chSumma = view.findViewById(R.id.setchb_summ);
        rgTipSumm = view.findViewById(R.id.grrbset_summ);
        summa0 = view.findViewById(R.id.rbset_summ_time);
        summa1 = view.findViewById(R.id.rbset_summ_ochki);
        llTopUch = view.findViewById(R.id.ll_topuch);
        kolUchProtokol = view.findViewById(R.id.setethw_kolich);
        chGruppUchet = view.findViewById(R.id.setchb_grupp);
        txtRezKomand = view.findViewById(R.id.setlbl_tv22);
        llSumDni = view.findViewById(R.id.ll_checkBoxContainer);
        chGruppAll = view.findViewById(R.id.setchb_grupp_vse);
        llGrupp = view.findViewById(R.id.ll_cBox_grupp);
        openGrupp = view.findViewById(R.id.setbtn_tabl_grupp);
        blokBonusDop = view.findViewById(R.id.rl_admin_dop);
        chBonusKp = view.findViewById(R.id.setchb_bonuskp);
        openTable = view.findViewById(R.id.setbtn_tabl_kp_open);
        chTurist = view.findViewById(R.id.setchb_turist);
        txtMess = view.findViewById(R.id.textView15); // создаем поле для отображения текста
        lvspisok = view.findViewById(R.id.setlview_kpgrupp); // Список для события
        btnClose = view.findViewById(R.id.btnset_close);
        return view;
    }

    /**
     * Applies saved state to the widgets first and attaches the change listeners afterwards, so
     * restoring values does not write them back. Handlers attached later still call setChecked on
     * other widgets, which fires those widgets' listeners in a chain.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e(TAG + " " + logWithLineNumber() + ": ", "onViewCreated() ");
        // Слушатель изменений для локального результата (Progress)
        getParentFragmentManager().setFragmentResultListener("orgeo", getViewLifecycleOwner(), (key, bundle) -> {
            int plus = bundle.getInt("data");
            if (plus > 0) {
                eRRor = "";
                StartBaseClass.setShetOrgeo(plus);
                setTextFinishOrgeo();
            }
        });
        // Слушатель для времени отправки
        getParentFragmentManager().setFragmentResultListener("orgeotime", getViewLifecycleOwner(), (key, bundle) -> {
            time = bundle.getLong("data");
            Log.e(TAG + " " + logWithLineNumber() + ": ", "Получили time " + time);
            if (time > 0) {
                StartBaseClass.setTimeOrgeofinish(time);
                setTextFinishOrgeo();
            }
        });
        // Слушатель для результата отправки ошибок
        getParentFragmentManager().setFragmentResultListener("orgeoerror", getViewLifecycleOwner(), (key, bundle) -> {
            String plus = bundle.getString("data");
            if (!eRRor.equals(plus)) {
                eRRor = plus;
                setTextFinishOrgeo();
            }
        });
        // Устанавливаем фиксированный размер для списка
        lvspisok.setHasFixedSize(true);
        lvspisok.setLayoutManager(layoutManager);                   // Менеджер распределения элементов внутри списка
        // Устанавливаем анимацию для элементов в списка
        lvspisok.setItemAnimator(new DefaultItemAnimator());
        // Spinner rows and dropdown rows share one item layout. The list is the day numbers
        // prepared in onCreate.
        dayadapter = new ArrayAdapter<String>(getContext(), R.layout.item_spiner_time, listDays);
        // Определяем разметку для использования при выборе элемента
        dayadapter.setDropDownViewResource(R.layout.item_spiner_time);
        // Применяем адаптер к элементу spinner
        spDays.setAdapter(dayadapter);
        // Without a base file the start-line spinner is disabled and neither spinner gets a saved
        // selection.
        spLinies.setEnabled(PARSIBASE);
        if (PARSIBASE) {
            // Stored day and line are 1-based, while spinner positions start at 0. For example,
            // saved day 2 selects position 1.
            spDays.setSelection(((int) PAKETSETTINGS.get(0)) - 1);
            spLinies.setSelection(((int) PAKETSETTINGS.get(1)) - 1);
        }
        // PAKETSETTINGS follows the order of paketS: 2 clear register, 3 auto start register, 4
        // number action (0 cross out, otherwise delete), 5 search mode (0 with button, otherwise
        // always).
        chClear.setChecked((boolean) PAKETSETTINGS.get(2));
        chAutoClear.setChecked((boolean) PAKETSETTINGS.get(3));
        crossOutNum.setChecked((int) PAKETSETTINGS.get(4) == 0);
        deleteNum.setChecked((int) PAKETSETTINGS.get(4) != 0);
        poiskvs0.setChecked((int) PAKETSETTINGS.get(5) == 0);
        poiskvs1.setChecked((int) PAKETSETTINGS.get(5) != 0);
        // vidBlokaPrint restores the paper width, mode switch and printer name.
        // vidBlokaProtokol(true) then also restores the protocol radio choices from setProtokol.
        vidBlokaPrint();
        vidBlokaProtokol(true);
        swicorgeo.setChecked(StartBaseClass.getOrgeoYesNo());
        btnGlaz.setEnabled(swicorgeo.isChecked());
        setTextFinishOrgeo();
        urlOrgeo.setText(adresOrg);
        // Fills the time field with the first start time and parses it into timeStart, so an
        // upload made without editing the field still filters finishes from that time on.
        if (PARSIBASE && StartBaseClass.getStartTimesList().size() > 0) {
            timeOrgeofin.setText(StartBaseClass.getStartTimesList().get(0));
            timeStart = strokaTimeToLongCalendar(timeOrgeofin.getText().toString());
        }
        // The status text is shown only while Orgeo sending is switched on. The same rule is kept
        // by the switch's listener.
        if (swicorgeo.isChecked()) {
            txtResOrg.setVisibility(View.VISIBLE);
        } else txtResOrg.setVisibility(View.GONE);
        // Протоколы
        chOchki.setChecked((boolean) setProtokol.get(4));
        kolUchProtokol.setText(String.valueOf((int) setProtokol.get(6)));
        llGrupp.setVisibility(View.GONE);   // Список групп скрыт
        chGruppAll.setVisibility(View.INVISIBLE);
        chBonusKp.setChecked((boolean) setProtokol.get(7));
        chTurist.setChecked((boolean) setProtokol.get(8));
        // createDynamicCheckBoxesDni reads chSumma, which vidBlokaProtokol(true) set above.
        // Because of that order, saved day selections are restored only when summing is on.
        vidBlokaBonus();
        createDynamicCheckBoxesDni();
        createDynamicChBoxesGrupp();
        // Runs last, so every settings block starts collapsed whatever the restoring code above
        // made visible.
        vidBlokovSett();

        // Интерфейс программиста
        txtday.setOnClickListener(v -> {
            shetAdm++;
            Log.e(TAG + " " + logWithLineNumber() + ": ", "schet " + shetAdm);
            if (shetAdm == 2 && ADMIN) {
                StartBaseClass.setVidProgrammist(8);
                ADMIN = false;
            } else if (shetAdm == 7 && !ADMIN) {
                StartBaseClass.setVidProgrammist(0);
                ADMIN = true;
                shetAdm = 0;
            }
            mainActivity.activateToolbar(!ADMIN);
            // vidBlokaBonus passes the stored mode as a visibility value: 0 equals View.VISIBLE
            // and 8 equals View.GONE, so the extra bonus block shows only in mode 0.
            vidBlokaBonus();
        });
        // Выбор дней соревнований по слушателю
        spDays.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (PARSIBASE) {
                    StartBaseClass.setCurrentDaySor(position + 1); // Записываем день соревнований
                    tekDay = StartBaseClass.getCurrentDaySor();
                    adresOrg = StartBaseClass.getDisziplinesList().get(tekDay).getOrgeo();
                    mainActivity.activateToolbar(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Выбор линии старта  по слушателю
        spLinies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Записываем линию времени
                StartBaseClass.setStartLinies(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Стереть регистр по слушателю
        chClear.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Each handler first calls clearEditTextFocus, so a pending edit in the printer or URL
            // field is committed by its focus listener before this change is stored.
            clearEditTextFocus(view);
            StartBaseClass.setClearRegistr(isChecked); // Записываем регистр
        });
        // Автоматическое включение регистра стартов при старте по слушателю
        chAutoClear.setOnCheckedChangeListener((buttonView, isChecked) -> {
            clearEditTextFocus(view);
            StartBaseClass.setAutoStartRegistr(isChecked); // Записываем автоматически
        });
        // Действие с номером по радиокнопке
        rgActionNum.setOnCheckedChangeListener((group, checkedId) -> {
            clearEditTextFocus(view);
            switch (checkedId) {
                case R.id.rbset_action_1:
                    StartBaseClass.setActionNumRegistr(0);
                    break;
                case R.id.rbset_action_2:
                    StartBaseClass.setActionNumRegistr(1);
                    break;
            }
        });
        // Выбираем включен поиск всегда или с переключателем по слушателю
        rgPoisk.setOnCheckedChangeListener((group, checkedId) -> {
            clearEditTextFocus(view);
            switch (checkedId) {
                case R.id.rbset_poisk_0:                     // проверка нажатой радиокнопки
                    StartBaseClass.setPoiskVsegda(0); // Записываем в настройки поиск с кнопкой
                    break;
                case R.id.rbset_poisk_1:
                    StartBaseClass.setPoiskVsegda(1); // Записываем в настройки поиск всегда
                    break;
            }
        });
        // группа Печать нажатие на заголовок
        txtSetPrint.setOnClickListener(v -> {
            clearEditTextFocus(view);
            if (rlSetPrint.getVisibility() == View.VISIBLE) {
                rlSetPrint.setVisibility(View.GONE);
            } else if (StartBaseClass.getFileBaseYes()) {
                rlSetPrint.setVisibility(View.VISIBLE);
            }
        });
        // включением автоматической печати протоколов по слушателю
        chAutoPrint.setOnCheckedChangeListener((buttonView, isChecked) -> {
            clearEditTextFocus(view);
            // The Bluetooth check fails only when both name and address are empty. A failed check
            // on ticking unticks the box; the nested change stores false and this call stops.
            if (isChecked && (BtUsbTip == 0 && StartBaseClass.getPrinterBtNameRegistr().equals("")
                    && StartBaseClass.getPrinterBtAdressRegistr().equals("")
                    || BtUsbTip == 1 && StartBaseClass.getPrinterUsbName().equals(""))) {
                static_toast_short("Сначала выберите принтер.");
                chAutoPrint.setChecked(false);
                return;
            }
            StartBaseClass.setPrintAuto(isChecked);
        });
        // Ширина бумаги
        swWprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clearEditTextFocus(view);
                int wpr = 48;
                if (isChecked) {
                    wpr = 29;
                }
                tv58.setEnabled(isChecked);
                tv80.setEnabled(!isChecked);
                StartBaseClass.setPrintWidth(wpr);
            }

        });
        // Слушатель для кнопки настроек печати
        setPrinter.setOnClickListener(v -> {
            clearEditTextFocus(view);
            connectBT();
        });
        // Слушатель изменения текста в поле
        namePrint.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String x = namePrint.getText().toString().trim();
                if (!PRINTNAMEandADRES.equals(x)) {
                    if (BtUsbTip == 0) {
                        String[] xx = x.split("\n");
                        // For example, "Printer\n00:11:22:33:44:55" splits into two parts with a
                        // 17-character second part and becomes the candidate. A single line gives
                        // one part and an empty candidate.
                        if (xx.length == 2 && xx[1].length() >= 17) {
                            PRINTNAMESTAR = x;
                        } else {
                            PRINTNAMESTAR = "";
                        }
                    } else {
                        PRINTNAMESTAR = x;
                    }
                }
            }
        });
        // Слушатель на изменения в поле ввода
        namePrint.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Log.e(TAG + " " + logWithLineNumber() + ": ", "onFocusChange  mParam: " + mParam);
                    if (!PRINTNAMEandADRES.equals(PRINTNAMESTAR)) {
                        if (BtUsbTip == 0) {
                            String[] xx = PRINTNAMESTAR.split("\n");
                            if (xx.length == 2) {
                                // The first line goes in as the name and the second as the
                                // address, the same order setNamePrint joins them in.
                                StartBaseClass.setPrinterBtAdressRegistr(xx[0], xx[1]);
                                PRINTNAMEandADRES = PRINTNAMESTAR;
                                // Loads the terminal flag saved for this printer, which fires the
                                // terminal checkbox listener and writes the same flag back.
                                chTerminal.setChecked(StartBaseClass.getStatusTerminal(PRINTNAMEandADRES));
                            } else {
                                PRINTNAMEandADRES = "";
                                StartBaseClass.setPrinterBtAdressRegistr("", "");
                            }
                        } else {
                            PRINTNAMEandADRES = PRINTNAMESTAR;
                            StartBaseClass.setPrinterUSBname(PRINTNAMEandADRES);
                        }
                    }
                    // The candidate is reset after every blur, committed or not, so a later blur
                    // compares against an empty string unless new text was typed.
                    PRINTNAMESTAR = "";
                }
            }
        });
        // Слушатель изменения по кнопке терминал
        chTerminal.setOnCheckedChangeListener((buttonView, isChecked) -> {
            clearEditTextFocus(view);
            if (BtUsbTip == 0) {
                StartBaseClass.getSetYesTerminal(PRINTNAMEandADRES, isChecked);
            }
        });
        // Слушатель изменения usb или bluetooth
        swUsbBth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clearEditTextFocus(view);
                BtUsbTip = 0;
                if (!isChecked) {
                    if (UsbService != null && UsbService.isConnection()) {
                        UsbService.handlePrintError();
                    }
                } else {
                    BtUsbTip = 1;
                }
                StartBaseClass.setPrinterUSBname("");
                txtBth.setEnabled(BtUsbTip == 0);
                txtUsb.setEnabled(BtUsbTip == 1);
                StartBaseClass.setBtUsbContaktPrinter(BtUsbTip);
                setNamePrintEdit();
            }
        });

        // Слушатель для заголовка Orgeo
        txtSetOrgeo.setOnClickListener(v -> {
            clearEditTextFocus(view);
            if (rlSetOrgeo.getVisibility() == View.VISIBLE) {
                rlSetOrgeo.setVisibility(View.GONE);
            } else if (StartBaseClass.getFileBaseYes()) {
                rlSetOrgeo.setVisibility(View.VISIBLE);
            }
        });
        // Слушатель на изменения в поле времени
        timeOrgeofin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String x = timeOrgeofin.getText().toString().trim();
                if (x.length() == 8) {
                    timeStart = strokaTimeToLongCalendar(x);
                }
            }
        });
        // Слушатель управления Orgeo
        swicorgeo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clearEditTextFocus(view);
                if (isChecked) {
                    if (adresOrg.length() == 0 || !adresOrg.startsWith("http://orgeo.ru/online/sv?id")) {
                        static_toast_long("Неверно указана ссылка на Orgeo.online");
                    }
                    setTextFinishOrgeo();
                    txtResOrg.setVisibility(View.VISIBLE);
                } else {
                    txtResOrg.setVisibility(View.GONE);
                    txtErrOrgeo.setVisibility(View.GONE);
                    MainActivity.requestOrgeo.setShethik(1);
                    if (MainActivity.requestOrgeo.getStatusError()) {
                        MainActivity.requestOrgeo.setStatusError(false);
                        MainActivity.requestOrgeo.clearPending();
                    }
                }
                // A disabled eye button also collapses the URL frame and resets the button to
                // inactive, so the frame never stays open while sending is off.
                btnGlaz.setEnabled(isChecked);
                if (!btnGlaz.isEnabled()) {
                    url.setVisibility(View.GONE);
                    btnGlaz.setActivated(false);
                }
                StartBaseClass.setOrgeoYesNo(isChecked);
                Log.e(TAG + " " + logWithLineNumber() + ": ", "OrgeoYesNo " + isChecked);
            }
        });
        // Слушатель для кнопки показать url
        btnGlaz.setOnClickListener(v -> {
            clearEditTextFocus(view);
            if (btnGlaz.isActivated()) {
                if (urlOrgeo.isFocused()) {
                    urlOrgeo.clearFocus();
                }
                url.setVisibility(View.GONE);
                btnGlaz.setActivated(false);
            } else {
                url.setVisibility(View.VISIBLE);
                btnGlaz.setActivated(true);
            }
        });
        // Слушатель введенного текста url
        urlOrgeo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Проверка правильности введенной ссылки
                String x = urlOrgeo.getText().toString().trim();
                if (!(x.startsWith("http://orgeo.ru/online/sv?id=") && x.length() >= 50)) {
                    urlOrgeo.setTextColor(Color.RED);
                } else urlOrgeo.setTextColor(Color.BLACK);
            }
        });
        // Слушатель на изменения в поле ввода url
        urlOrgeo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String x = urlOrgeo.getText().toString().trim();
                if (!hasFocus) {
                    if (x.length() < 50 && !x.startsWith("http://orgeo.ru/online/sv?id=")) {
                        static_toast_long("Ссылка указана не верно");
                    } else {
                        if (!adresOrg.equals(x)) {
                            adresOrg = x;
                            StartBaseClass.getDisziplinesList().get(StartBaseClass.getCurrentDaySor())
                                    .setOrgeo(adresOrg);
                            String disz = StartBaseClass.getDisziplinesList().get(StartBaseClass.getCurrentDaySor()).getStroka();
                            // Если ссылка пустая, отключить отправку
                            if (adresOrg.length() == 0) {
                                swicorgeo.setChecked(false);
                                StartBaseClass.setOrgeoYesNo(false);
                            }
                            // Записать данные о дисциплине в файл базы
                            if (disz.length() > 0) {
                                MainActivity.taskExecutorClass.execute(() ->
                                        saveTxtDocumentLocal(getContext(), "Baza.sfrx", disz + "\n", "append"));
                            }
                        }
                    }

                } else {
                    // The cursor is placed after a 50 ms delay so that it lands after the setText
                    // above. Index length - 1 puts it before the last character; for a
                    // 40-character link the cursor goes to index 39.
                    if (x.length() == 0) {
                        x = "http://orgeo.ru/online/sv?id=0&sk=0&sub=0&";
                    }
                    urlOrgeo.setText(x);
                    String finalX = x;
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            urlOrgeo.setSelection(finalX.length() - 1);
                        }
                    }, 50);
                }
            }
        });
        // Слушатель для кнопки Orgeo
        btnOrgeo.setOnClickListener(v -> {
            clearEditTextFocus(view);
            if (timeOrgeofin.isFocused()) {
                timeOrgeofin.clearFocus();
            }
            if (adresOrg.length() < 50 || !adresOrg.startsWith("http://orgeo.ru/online/sv?id=") || !adresOrg.contains("&sk=") || !adresOrg.contains("&sub=")) {
                static_toast_long("Неверно указана ссылка на Orgeo.online");
                return;
            }
            if (!StartBaseClass.getOrgeoYesNo()) {
                return;
            }
            // Shows the progress view before the background task; both the result and the error
            // callback hide it again with showResult(8).
            mainActivity.showResult(0);
            MainActivity.taskExecutorClass.execute(() -> {
                // Resets the request object and drops any pending data, so each press sends a
                // complete, fresh list.
                MainActivity.requestOrgeo.init();
                if (MainActivity.requestOrgeo.getStatusError()) {
                    MainActivity.requestOrgeo.setStatusError(false);
                }
                MainActivity.requestOrgeo.clearPending();
                Map<String, List<String>> numkluchi = StartBaseClass.getCurrentDayNumKluchFinishMap();
                List<String> listkluch = new ArrayList<>(numkluchi.keySet());    // Получаем все ключи
                Log.e(TAG + " " + logWithLineNumber() + ": ", "количество номеров сегодня " + listkluch.size());
                int i = 0, y = 0;
                Map<String, Long> spMap = new HashMap<>();
                // Keeps a participant only when the current day has a finish record, that record
                // gives a non-empty Orgeo map, and the finish time is not before timeStart. y
                // counts every key scanned and is used nowhere else here.
                for (String kluch : listkluch) {
                    // Перебираем финиши по ключу
                    SportsmenClass sports = StartBaseClass.getSportsPoKluchInBaseMap(kluch);
                    SportsmenClass.FinishDaysUchastnik finishS =
                            sports.getDaysFinishList().get(tekDay - 1);
                    // The finish time comes from the participant's start list for the day, not
                    // from the finish record read just above.
                    long finishtime = strokaTimeToLongCalendar(sports.getDaysStartList().get(tekDay - 1).getFinishUch());
                    // A day with no finish record has no map and is skipped below.
                    Map<String, Object> objectMap = finishS != null ? finishS.getOrgeoMapDay(true) : null;
                    y++;
                    if (finishS != null && objectMap.size() > 0 && finishtime >= timeStart) {
                        spMap.put(kluch, finishtime);
                    }

                }
                // Отсортируем список по времени
                List<Map.Entry<String, Long>> entryList = new ArrayList<>(spMap.entrySet());
                // Sends the oldest finishes first. The map gives no order, so participants with
                // equal times may go in any order.
                Collections.sort(entryList, new Comparator<Map.Entry<String, Long>>() {
                    @Override
                    public int compare(Map.Entry<String, Long> entry1, Map.Entry<String, Long> entry2) {
                        return entry1.getValue().compareTo(entry2.getValue());  // Сравниваем по значению
                    }
                });
                // Rows go out in batches. A batch is sent each time the running count i reaches a
                // multiple of 300, and once more for the last entry. With 650 entries three
                // batches go out: 300, 300 and 50 rows. The queue is cleared after each send.
                LinkedList<Map<String, Object>> Queue = new LinkedList<Map<String, Object> >();
                for (Map.Entry<String, Long> entry : entryList) {
                    SportsmenClass sports = StartBaseClass.getSportsPoKluchInBaseMap(entry.getKey());
                    Map<String, Object> objectMap = sports.getDaysFinishList().get(tekDay - 1).getOrgeoMapDay(false);
                    Queue.add(objectMap);
                    i++;
                    Log.e(TAG + " " + logWithLineNumber() + ": ", i + " добавили: " + objectMap.get("bib") + " time " + entry.getValue());
                    if (i > 0 && (i % 300 == 0 || i == entryList.size())) {
                        MainActivity.requestOrgeo.sendDataAlllist(Queue);
                        Queue.clear();
                    }
                }
                // With nothing to send only a toast is shown. The returned count reaches the
                // result callback, which only hides the progress view.
                if (i == 0) {
                    static_toast_short("Нет данных для отправки.");
                }
                return i;
            }, result -> mainActivity.showResult(8), error -> mainActivity.showResult(8));
        });
        // Слушатель для заголовка Отправить на OrgeoAll
        txtOrgeoAll.setOnClickListener(v -> {
            btnOrgeo.callOnClick();
        });
        // Слушатель для кнопки HTML
        btnHtml.setOnClickListener(v -> {
            clearEditTextFocus(view);
            FILENAMESAVE = FILENAME;
            // Stores the day and group checkbox selections first, so the group check below and the
            // export both see the current ticks.
            StartBaseClass.setSettingsProtokol(5, saveCheckBoxStates(llSumDni));
            StartBaseClass.setSettingsProtokol(10, saveCheckBoxStates(llGrupp));

            // An empty group selection string means nothing is ticked, and the export stops with a
            // toast.
            if (((String) setProtokol.get(10)).length() == 0) {
                static_toast_short("Не выбрано ни одной группы!");
                return;
            }
            if ((int) setProtokol.get(1) == 1) {
                FILENAMESAVE += " команд";                                     //Добавляем в название файла
            }
            if ((boolean) setProtokol.get(2)) {                                  // Есть сумма
                FILENAMESAVE += ". Сумма ";
                if ((int) setProtokol.get(3) == 0) {   //Если выбрано именно по времени
                    FILENAMESAVE += "времен.";                            //Дописываем в имени
                } else {                                                        // иначе по очках
                    FILENAMESAVE += "очков.";                                       //Дописываем в имени
                }
            } else {
                FILENAMESAVE += ". " + (tekDay) + "день.";                       //Дописываем в имени
            }
            if ((boolean) setProtokol.get(7)) {// Есть бонус
                FILENAMESAVE += "С бонусами.";
            }
            // Showing points needs a loaded points table: "score_table" for competition kind 0 and
            // "score_table_estafeta" when kind is 1. An empty table stops the export and names the
            // file to load.
            if ((boolean) setProtokol.get(4)) {     // Есть очки
                String nameTable = "score_table";
                if ((int) setProtokol.get(0) == 1) { // Если эстафета
                    nameTable = "score_table_estafeta";
                }
                Map<Integer, Integer> mapOchki = StartBaseClass.getTableOchki(nameTable);
                Log.e(TAG + " " + logWithLineNumber() + ": ", " таблица " + nameTable + " " + mapOchki.size());
                if (mapOchki.size() == 0) {
                    static_toast_long("Нет таблицы очков.\nЗагрузите на домашней странице файл с названием\n" + nameTable + ".txt");
                    return;
                }
            }

            // Opens the save-location window on the executor, passing this fragment. A
            // REQUEST_CODE_CREATE_FILE result is then handled in onActivityResult with the
            // FILENAMESAVE built above.
            MainActivity.taskExecutorClass.execute(() -> {
                openWinWithOverwriteSaveFile(FILENAMESAVE, this);
            });
            Log.e(TAG + " " + logWithLineNumber() + ": ", "FILENAMESAVE " + FILENAMESAVE);

        });
        // Слушатель для заголовка HTML
        txtHtml.setOnClickListener(v -> {
            btnHtml.callOnClick();
        });
        // Слушатель для кнопки Показывать очки
        chOchki.setOnCheckedChangeListener((buttonView, isChecked) -> {
            clearEditTextFocus(view);
            StartBaseClass.setSettingsProtokol(4, isChecked);
            if (chSumma.isChecked()) {
                summa0.setChecked(!isChecked);
                summa1.setChecked(isChecked);
            }
        });
        // Слушатель для заголовка Протоколы
        txtSetProtokol.setOnClickListener(v -> {
            clearEditTextFocus(view);
            if (rlSetProtokol.getVisibility() == View.VISIBLE) {
                rlSetProtokol.setVisibility(View.GONE);
            } else {
                if (PARSIBASE) {
                    rlSetProtokol.setVisibility(View.VISIBLE);
                }
                scrollProtokol();
            }
            Log.e(TAG + " " + logWithLineNumber() + ": ", "FILENAME " + FILENAME + " setProtokol.get(1) " + setProtokol.get(1));
        });
        // Слушатель для радиогруппы выбора вида протокола
        rgTipProtokol.setOnCheckedChangeListener((group, checkedId) -> {
            clearEditTextFocus(view);
            int chek = 0;
            switch (checkedId) {
                case R.id.rbset_prot_lich:
                    chek = 0;
                    break;
                case R.id.rbset_prot_komand:
                    chek = 1;
                    break;
                case R.id.rbset_prot_estafeta:
                    chek = 2;
                    break;
            }
            if (StartBaseClass.getVidSor() == 1) {
                StartBaseClass.setSettingsProtokol(1, 2);   // Если в настройках эстафета, то ставить на эстафету
            } else
                StartBaseClass.setSettingsProtokol(1, chek);
            vidBlokaProtokol(true);
        });
        // Слушатель для переключателя разрешения суммировать результаты
        chSumma.setOnCheckedChangeListener((buttonView, isChecked) -> {
            clearEditTextFocus(view);
            StartBaseClass.setSettingsProtokol(2, isChecked);
            vidBlokaProtokol(false);
        });
        // Слушатель для радиогруппы выбора вида суммы
        rgTipSumm.setOnCheckedChangeListener((group, checkedId) -> {
            clearEditTextFocus(view);
            int chek = 0;
            switch (checkedId) {
                case R.id.rbset_summ_time:
                    chek = 0;
                    chOchki.setChecked(false);
                    if (chGruppUchet.isChecked()) {
                        chGruppUchet.setChecked(false);
                    }
                    break;
                case R.id.rbset_summ_ochki:
                    chek = 1;
                    chOchki.setChecked(true);
                    break;
            }
            Log.d(TAG + " " + logWithLineNumber() + ": ", "Сменили chSumma");
            StartBaseClass.setSettingsProtokol(3, chek);
        });
        // Слушатель изменения количества участников в протоколе
        kolUchProtokol.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0 && s.toString().startsWith("0")) {
                    kolUchProtokol.setText(s.toString().substring(1));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String st = kolUchProtokol.getText().toString().trim();
                if (st.length() == 0) {
                    st = "0";
                }
                StartBaseClass.setSettingsProtokol(6, Integer.parseInt(st));
                if (!st.equals("0")) {
                    chSumma.setChecked(true);
                }
            }
        });
        // Слушатель для переключателя учета групп
        chGruppUchet.setOnCheckedChangeListener((buttonView, isChecked) -> {
            clearEditTextFocus(view);
            StartBaseClass.setSettingsProtokol(9, isChecked);
            if (isChecked) {
                summa1.setChecked(true);
                chSumma.setChecked(true);
            }
        });
        // Слушатель для чекбокса Выбрать весь список
        chGruppAll.setOnCheckedChangeListener((buttonView, isChecked) -> {
            clearEditTextFocus(view);
            new ArrayList<>();
            for (int i = 0; i < llGrupp.getChildCount(); i++) {
                View child = llGrupp.getChildAt(i);
                if (child instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) child;
                    checkBox.setChecked(isChecked);
                }
            }
            StartBaseClass.setSettingsProtokol(10, saveCheckBoxStates(llGrupp));
        });
        // Слушатель для кнопки Открыть список групп
        openGrupp.setOnClickListener(v -> {
            clearEditTextFocus(view);
            if (llGrupp.getVisibility() == View.VISIBLE) {
                StartBaseClass.setSettingsProtokol(10, saveCheckBoxStates(llGrupp));
                llGrupp.setVisibility(View.GONE);
                chGruppAll.setVisibility(View.INVISIBLE);
            } else {
                llGrupp.setVisibility(View.VISIBLE);
                chGruppAll.setVisibility(View.VISIBLE);
                scrollProtokol();
            }

        });
        // Слушатель для кнопки Включить Бонус
        chBonusKp.setOnCheckedChangeListener((buttonView, isChecked) -> {
            clearEditTextFocus(view);
            StartBaseClass.setSettingsProtokol(7, isChecked);
            openTable.setEnabled(isChecked);
            if (!chOchki.isChecked() && isChecked) {
                chOchki.setChecked(true);
            }
        });
        // Слушатель для чекбокса этапов
        chTurist.setOnCheckedChangeListener((buttonView, isChecked) -> {
            clearEditTextFocus(view);
            StartBaseClass.setSettingsProtokol(8, isChecked);
            openTable.setEnabled(isChecked);
        });
        // Слушатель для кнопки Открыть файл с бонусами на каждое КП
        openTable.setOnClickListener(v -> {
            clearEditTextFocus(view);
            if (openTable.isActivated()) {    // Если кнопка активирована (красная)
                openTable.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
                openTable.setText("КП в гр.");
                openTable.setActivated(false);
                lvspisok.setVisibility(View.GONE);
                txtMess.setText("");
                String text = "";
                // Получение списка
                Map<String, List<String[]>> mapKP = new LinkedHashMap<>();
                if (chBonusKp.isChecked() || chTurist.isChecked()) {   // этапы хранятся в той же таблице
                    mapKP = StartBaseClass.getBonusKpInGruppMap();
                }
                // Обрабатываем список для записи в файл
                for (String key : mapKP.keySet()) {
                    if (mapKP.get(key).size() > 0) {
                        String ch = "/";
                        text += key + "\t" + createStringFromList(mapKP.get(key), ch) + "\n"; // Номер группы[номер КП/номер КП/номер КП]разделитель/]
                    }
                }
                if (text.length() > 0) {
                    String nameDoc = "Bonus_table_KPGrupp.txt";
                    Log.e(TAG + " " + logWithLineNumber() + ": ", "Записываем " + text + " в файл " + nameDoc);
                    // Записываем в файл nameDoc
                    saveTxtDocumentLocal(mContext, nameDoc, text, "");
                }
            } else { // Если не активен (серый)
                String az = (chBonusKp.isChecked() ? "Введите номера бонусных КП через точку с запятой(;), разделяя " +
                        "каждый новый день косой линией (/)" : "Введите номер КП и низвание этапа через точку с запятой(;)," +
                        " отделяя каждый новый этап переводом строки");
                txtMess.setText(az);
                lvspisok.setVisibility(View.VISIBLE);
                alertShowDialog(); // Вывод диалога
            }

        });
        //Обработчик Button Close
        btnClose.setOnClickListener(v -> {
            clearEditTextFocus(view);
            if (BtUsbTip == 0) {
                if (UsbService != null && UsbService.connectedIs()) {
                    UsbService.shutdown();
                }
            } else if (BtUsbTip == 1) {
                ActivityCompat.checkSelfPermission(MainActivity.CONTEXT,
                        Manifest.permission.BLUETOOTH_SCAN);
                if (MainActivity.adapterBt != null) MainActivity.adapterBt.cancelDiscovery();
            }
            Log.e(TAG + " " + logWithLineNumber() + ": ", "PAKETSETTINGS == " + PAKETSETTINGS.equals(paketS()) + "\n" + PAKETSETTINGS + "\n" + paketS());
            Log.e(TAG + " " + logWithLineNumber() + ": ", "PAKETPROTOKOL == " + PAKETPROTOKOL.equals(paketProtkl()) + "\n" + PAKETPROTOKOL + "\n" + paketProtkl());
            // Auto print without a committed printer is unticked here. That fires its listener and
            // stores false, which can make the settings differ from the snapshot and change the
            // way out.
            if (PRINTNAMEandADRES.equals("") && chAutoPrint.isChecked()) {
                chAutoPrint.setChecked(false);
            }
            {
                // true means the general settings match the opening snapshot. With Bluetooth auto
                // print on and no verified printer, the printer is checked on the executor first.
                // The screen closes only if the check succeeds; otherwise a toast asks to switch
                // the printer on or turn auto print off.
                boolean smena = checkAndSaveData();
                if (BtUsbTip == 0 && !PRINTNAMEandADRES.equals("") && chAutoPrint.isChecked() && !PRINTSET) {
                    mainActivity.showResult(0); // показать заставку
                    MainActivity.taskExecutorClass.execute(() ->
                                    svjazPechati(),
                            result -> {
                                mainActivity.showResult(8);
                                if (StartBaseClass.getStatusTerminal(PRINTNAMEandADRES)) {
                                    chTerminal.setChecked(true);
                                }
                                if (result) {
                                    closefrgm(smena);
                                } else
                                    static_toast_long("Включите принтер или отключите автопечать!");
                            }, error -> mainActivity.showResult(8));
                } else {
                    closefrgm(smena);
                }
            }

        });
    }

    /**
     * Unchanged settings just go back. Changed settings open a fresh StartFragment or
     * FinishFragment, chosen by the name given to newInstance, so that screen is rebuilt with the
     * new values.
     */
    private void closefrgm(boolean smena) {
        if (!smena) {
            if (mParam.equals("StartFragment")) {
                mainActivity.replaceFragment(StartFragment.newInstance(), "StartFragment", false);
            } else if (mParam.equals("FinishFragment")) {
                mainActivity.replaceFragment(FinishFragment.newInstance(), "FinishFragment", false);
            }
        } else {
            mainActivity.onBackPressed();
        }
    }

    /**
     * Posted with a 50 ms delay so the layout change that triggered it has been applied before
     * positions are read. The target puts the export button 300 px below the top. For example,
     * scroll 400 and button at window Y 900 give 1000; a negative target is clamped to 0.
     */
    private void scrollProtokol() {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                // Получаем позицию btnHtml относительно всего окна
                btnHtml.getLocationInWindow(location);
                int imageViewScreenY = location[1];
                // Расчет целевой позиции с учетом прокрутки
                int scrolY = scrollView.getScrollY();
                int targetScrollY = scrolY + imageViewScreenY - 300; // 300px отступ сверху
                Log.e(TAG + " " + logWithLineNumber() + ": ", "targetScrollY " + targetScrollY);
                // Плавная прокрутка
                scrollView.smoothScrollTo(0, Math.max(0, targetScrollY));
            }
        }, 50);
    }

    /**
     * метод перевода фокуса с изменяющих настройки EditText
     */
    private void clearEditTextFocus(View view) {
        // Clearing focus runs the focus listeners of the printer and URL fields, which is where
        // their text gets stored. The count field has already stored each change through its
        // watcher.
        if (namePrint.isFocused()) {
            namePrint.clearFocus();
        }
        if (urlOrgeo.isFocused()) {
            urlOrgeo.clearFocus();
        }
        if (kolUchProtokol.isFocused()) {
            kolUchProtokol.clearFocus();
        }
        if (view != null) {
            inputNo(view);
        }
    }

    /**
     * Fourteen general settings in a fixed order: day, start line, clear register, auto start
     * register, number action, search mode, auto print, paper width, printer mode, USB name,
     * Bluetooth name, Bluetooth address, developer mode and terminal flag. The restore step in
     * onViewCreated and the equality check at close both rely on this order.
     */
    private List<Object> paketS() {
        List<Object> p = new LinkedList<>();
        p.add(StartBaseClass.getCurrentDaySor());
        p.add(StartBaseClass.getStartLinies());
        p.add(StartBaseClass.getClearRegistr());
        p.add(StartBaseClass.getAutoStartRegistr());
        p.add(StartBaseClass.getActionNumRegistr());
        p.add(StartBaseClass.getPoiskVsegda());
        // Принтер
        p.add(StartBaseClass.getPrintAuto());
        p.add(StartBaseClass.getPrintWidth());
        p.add(StartBaseClass.getBtUsbTipPrinter());
        p.add(StartBaseClass.getPrinterUsbName());
        p.add(StartBaseClass.getPrinterBtNameRegistr());
        p.add(StartBaseClass.getPrinterBtAdressRegistr());
        p.add(StartBaseClass.getVidProgrammist());
        p.add(StartBaseClass.getYesTerminal());
        return p;
    }

    /**
     * Copies the protocol map keys 0 to 10 in order. Each cast unboxes its value, so a missing key
     * or a value of another type throws here.
     */
    private List<Object> paketProtkl() {
        List<Object> p = new LinkedList<>();
        p.add((int) setProtokol.get(0));
        p.add((int) setProtokol.get(1));
        p.add((boolean) setProtokol.get(2));
        p.add((int) setProtokol.get(3));
        p.add((boolean) setProtokol.get(4));
        p.add((String) setProtokol.get(5));
        p.add((int) setProtokol.get(6));
        p.add((boolean) setProtokol.get(7));
        p.add((boolean) setProtokol.get(8));
        p.add((boolean) setProtokol.get(9));
        p.add((String) setProtokol.get(10));
        return p;
    }

    /**
     * метод изменения состояния группы Orgeo c количеством стартов и финишей
     */
    private void setTextFinishOrgeo() {
        String txt = "";
        if (PARSIBASE) {
            Map<String, List<String>> numkluchi = StartBaseClass.getCurrentDayNumKluchFinishMap();
            List<String> listkluch = new ArrayList<>(numkluchi.keySet());    // Получаем все ключи
            int fin = 0;
            for (String num : listkluch) {
                SportsmenClass sports = StartBaseClass.getSportsPoKluchInBaseMap(num);
                SportsmenClass.FinishDaysUchastnik finishS =
                        sports.getDaysFinishList().get(tekDay - 1);
                if (finishS != null) fin++;
            }

            eRRor = StartBaseClass.getErrOrgeo();
            txt = "Строк финиша: " + fin +
                    "\nОтправлено на Orgeo: " + StartBaseClass.getshetOrgeo() +
                    (eRRor.length() > 0 ? ("\n" + eRRor) : "") +
                    ((StartBaseClass.getshetOrgeo() > 0 && time > 0)
                            ? "\nВремя финиша последней удачной отправки данных: " + getDateStringCalendar(time, "HH:mm:ss") : "");
        }
        txtResOrg.setText(txt);
        try {
            // The error label shows only for a non-empty error whose first character code differs
            // from 9889.
            if (eRRor.length() > 0 && eRRor.charAt(0) != 9889) {
                txtErrOrgeo.setVisibility(View.VISIBLE);
            } else {
                txtErrOrgeo.setVisibility(View.GONE);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * A Bluetooth printer counts as chosen only when the name is non-empty and the address is at
     * least 17 characters long. For example, "P" and "00:11:22:33:44:55" give
     * "P\n00:11:22:33:44:55", while an empty name gives "". USB mode takes the stored name as it
     * is.
     */
    private void setNamePrint() {
        if (BtUsbTip == 0) {
            String n = StartBaseClass.getPrinterBtNameRegistr();
            String a = StartBaseClass.getPrinterBtAdressRegistr();
            PRINTNAMEandADRES = (n.length() > 0 && a.length() >= 17) ? n + "\n" + a : "";
        } else {
            PRINTNAMEandADRES = StartBaseClass.getPrinterUsbName();
        }
    }

    /**
     * The setText here fires the field's watcher with text equal to the committed value, so the
     * candidate is left alone. Focus is cleared without a view, so the keyboard is not touched.
     * The terminal tick is reloaded for the printer now shown.
     */
    private void setNamePrintEdit() {
        setNamePrint();
        namePrint.setText(PRINTNAMEandADRES);
        clearEditTextFocus(null);
        if (PRINTNAMEandADRES.length() > 0) {
            txtmessageName.setText("Выбран принтер:");
        } else {
            txtmessageName.setText(TIPPRINTER[BtUsbTip]);
        }
        chTerminal.setChecked(StartBaseClass.getStatusTerminal(PRINTNAMEandADRES));
    }

    /**
     * Without a base file the print and Orgeo blocks are hidden. The protocol block is hidden in
     * every case.
     */
    private void vidBlokovSett() {
        if (!PARSIBASE) {
            rlSetPrint.setVisibility(View.GONE);
            rlSetOrgeo.setVisibility(View.GONE);
        }
        rlSetProtokol.setVisibility(View.GONE);
    }

    /**
     * The table button is usable while bonus or stages is ticked.
     */
    private void vidBlokaBonus() {
        openTable.setEnabled(chBonusKp.isChecked() || chTurist.isChecked());
        blokBonusDop.setVisibility(StartBaseClass.getVidProgrammist());
    }

    /**
     * Интерфейс виден - невиден и активен - неактивен
     *
     * @param smena был вход со сменой линии
     */
    private void vidBlokaProtokol(boolean smena) {
        // The team radio is enabled only for competition kind 0 and the relay radio only for kind
        // 1. Kind 0 shows the individual or team options. Any other kind forces a relay protocol
        // and stores the matching defaults.
        tipProtK.setEnabled(setProtokol.get(0).equals(0));
        tipProtE.setEnabled(setProtokol.get(0).equals(1));
        if (setProtokol.get(0).equals(0)) {             // Выбрана личная или комманда
            tipProtL.setEnabled(true);
            rgTipSumm.setVisibility(View.VISIBLE);
            chSumma.setVisibility(View.VISIBLE);
            if (setProtokol.get(1).equals(0)) {         // Выбрана личная
                txtRezKomand.setVisibility(View.GONE);
                llTopUch.setVisibility(View.GONE);
                // An individual protocol can be summed only over more than one competition day.
                // With a single day, summing is disabled and, on a full restore, unticked.
                chSumma.setEnabled(StartBaseClass.getKolDaysSor() > 1);
                rgTipSumm.setEnabled(StartBaseClass.getKolDaysSor() > 1);
                if (smena) {
                    tipProtL.setChecked(true);
                    if (StartBaseClass.getKolDaysSor() > 1) {
                        chSumma.setChecked((boolean) setProtokol.get(2));
                        summa0.setChecked((int) setProtokol.get(3) == 0);
                        summa1.setChecked((int) setProtokol.get(3) == 1);
                    } else {
                        chSumma.setChecked(false);
                    }
                }
            } else {                                    // Выбрана комманда
                llTopUch.setVisibility(View.VISIBLE);
                txtRezKomand.setVisibility(View.VISIBLE);
                // A team protocol is always summed, so summing is enabled and ticked, and the
                // top-count row and team label are shown.
                chSumma.setEnabled(true);
                chSumma.setChecked(true);
                if (smena) {
                    tipProtK.setChecked(true);
                    chGruppUchet.setChecked((boolean) setProtokol.get(9));
                    summa0.setChecked((int) setProtokol.get(3) == 0);
                    summa1.setChecked((int) setProtokol.get(3) == 1);
                }
            }
            // The day checkboxes show for bonus, or for an individual protocol that is summed.
            if (chBonusKp.isChecked() || (tipProtL.isChecked() && chSumma.isChecked())) {
                llSumDni.setVisibility(View.VISIBLE);
            } else {
                llSumDni.setVisibility(View.GONE);
            }
        } else {                                        // Если выбрана эстафета
            // Relay forces type 2, no summing, no bonus, no stages and no group counting, and
            // stores these values. The day selection becomes only the current day's 0-based id,
            // for example "1" on day 2.
            tipProtE.setChecked(true);
            tipProtL.setEnabled(false);
            summa0.setChecked(false);
            summa1.setChecked(false);
            chSumma.setChecked(false);
            chSumma.setEnabled(false);
            rgTipSumm.setVisibility(View.INVISIBLE);
            chBonusKp.setChecked(false);
            chTurist.setChecked(false);
            StartBaseClass.setSettingsProtokol(1, 2);
            StartBaseClass.setSettingsProtokol(2, false);
            StartBaseClass.setSettingsProtokol(5, String.valueOf(tekDay - 1));
            StartBaseClass.setSettingsProtokol(7, false);
            StartBaseClass.setSettingsProtokol(8, false);
            StartBaseClass.setSettingsProtokol(9, false);
            llSumDni.setVisibility(View.GONE);
            llTopUch.setVisibility(View.GONE);
            txtRezKomand.setVisibility(View.GONE);
        }
        // The sum-type radios are usable only while summing is on; this runs for every branch
        // above.
        summa1.setEnabled(chSumma.isChecked());
        summa0.setEnabled(chSumma.isChecked());
    }

    /**
     * Width 29 enables the 58 label and turns the switch on; any other width enables the 80 label.
     * The mode labels, switch and prompt follow BtUsbTip, and setNamePrintEdit loads the printer
     * text for that mode.
     */
    private void vidBlokaPrint() {
        int wPrint = StartBaseClass.getPrintWidth();
        tv58.setEnabled(wPrint == 29);
        tv80.setEnabled(wPrint != 29);
        swWprint.setChecked(wPrint == 29);
        chAutoPrint.setChecked(StartBaseClass.getPrintAuto());
        txtBth.setEnabled(BtUsbTip == 0);
        txtUsb.setEnabled(BtUsbTip == 1);
        swUsbBth.setChecked(BtUsbTip != 0);
        txtmessageName.setText(TIPPRINTER[BtUsbTip]);
        chTerminal.setChecked((BtUsbTip == 0 && terminal));
        setNamePrintEdit();
    }

    /**
     * метод динамического создания чекбоксов дней соревнований
     */
    private void createDynamicCheckBoxesDni() {
        // Disciplines are sorted by their index, and one box is made for each day up to the
        // smaller of the day count and the list size. Box ids are 0-based day indexes, the form
        // kept in protocol key 5.
        llSumDni.removeAllViews();
        List<DisziplinaClass> lD = new ArrayList<>(StartBaseClass.getDisziplinesList().values());
        Collections.sort(lD, new Comparator<DisziplinaClass>() {
            @Override
            public int compare(DisziplinaClass o1, DisziplinaClass o2) {
                return Integer.compare(o1.getInd(), o2.getInd());
            }
        });
        // Создаем CheckBox для каждого элемента списка (без базы дисциплин нет)
        for (int i = 0; i < Math.min(kolDays, lD.size()); i++) {
            CheckBox checkBox = new CheckBox(mContext);
            checkBox.setText((i + 1) + " д.(" + lD.get(i).getNameDisziplina() + ", " + lD.get(i).getDates());
            checkBox.setId(i);
            // Восстанавливаем состояние, если оно было сохранено
            if (chSumma.isChecked() && Arrays.asList(((String) setProtokol.get(5)).split("/")).contains(String.valueOf(i))) { // проверка на наличие в списке
                checkBox.setChecked(true);
            }
            // Установим можно выбрать или нельзя по количеству участников
            checkBox.setEnabled((StartBaseClass.getKluchFinishAllDaysList().get(i).size() > 0)); //"Дни" Включен
            // Добавляем CheckBox в LinearLayout с параметрами расположения
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 8, 0, 8); // отступы
            checkBox.setLayoutParams(params);
            llSumDni.addView(checkBox);
        }
    }

    /**
     * метод Заполнения списка групп
     */
    private void createDynamicChBoxesGrupp() {
        // Rebuilt from the group list every time, so this method can be called again without
        // duplicating boxes.
        llGrupp.removeAllViews();
        List<String[]> gruppList = new LinkedList<>(StartBaseClass.getNameGruppList());
        List<String> selectGr = Arrays.asList(((String) setProtokol.get(10)).split("/"));
        // Создаем CheckBox для каждого элемента списка
        for (int i = 0; i < gruppList.size(); i++) {
            CheckBox checkBox = new CheckBox(mContext);
            checkBox.setText(gruppList.get(i)[1]);
            // The id is the number after the first character of the group code plus 1000. For
            // example, a code whose text after its first character is 12 gives id 1012. These ids
            // are what protocol key 10 stores and what the restore check below compares.
            checkBox.setId(Integer.parseInt(gruppList.get(i)[0].substring(1)) + 1000);
            // Restoring compares the saved ids against the id set just above.
            if (selectGr.contains(String.valueOf(checkBox.getId()))) {
                checkBox.setChecked(true);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 8, 0, 8); // отступы

            checkBox.setLayoutParams(params);
            llGrupp.addView(checkBox);
        }
    }

    /**
     * метод скрытия клавиатуры при нажатии на кнопку
     */
    private void inputNo(View v) {
        // Uses the window token of the given view; the null check in clearEditTextFocus keeps this
        // from being called without a view.
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * метод записи состояния чекбоксов
     */
    private String saveCheckBoxStates(LinearLayout ll) {
        // Collects the ids of ticked boxes in child order and joins them with "/". For example,
        // ticked ids 0 and 2 give "0/2", and no ticks gives "".
        List<String> selectedIds = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++) {
            View child = ll.getChildAt(i);
            if (child instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) child;
                if (checkBox.isChecked()) {
                    selectedIds.add(String.valueOf(checkBox.getId()));
                }
            }
        }
        // Используем "/" для разделения ID
        String states = selectedIds.size() > 0 ? String.join("/", selectedIds) : "";
        Log.e(TAG + " " + logWithLineNumber() + ": ", "setSettingsProtokol(\u0425, states) " + states);
        return states;
    }

    /**
     * метод проверки и записи данных из настроек и протоколов
     */
    private boolean checkAndSaveData() {
        // Сохранение состояния чекбоксов в настройки
        // Обновляем список выбранных значений
        StartBaseClass.setSettingsProtokol(5, saveCheckBoxStates(llSumDni));
        StartBaseClass.setSettingsProtokol(10, saveCheckBoxStates(llGrupp));

        // Runs before the snapshot comparison, but the Orgeo switch is not one of the compared
        // entries, so this alone does not change the result.
        if (adresOrg.length() == 0 || !adresOrg.startsWith("http://orgeo.ru/online/sv?id=")) {
            StartBaseClass.setOrgeoYesNo(false);
        }
        List<Object> newPaket = paketS();
        paketProtkl();
        if (!PAKETSETTINGS.equals(newPaket)) {
            String mes = "PAKET";
            Log.e(TAG + " " + logWithLineNumber() + ": ", "Выход " + mes);
            return false;
        }
        return true;
    }

    /**
     * Feeds the group list to the per-group editor, in stage mode "etap" when stages are ticked.
     * The button turns red and activated either way, but its text changes to "Сохранить" only when
     * groups exist.
     */
    private void alertShowDialog() {
        String et = "";
        List<String[]> gruppList = new LinkedList<>(StartBaseClass.getNameGruppList());
        if (chTurist.isChecked()) {
            et = "etap";
        }
        adapter = new AdapterListBonusKp(gruppList, et);
        lvspisok.setAdapter(adapter); // Установка адаптера
        adapter.notifyDataSetChanged(); // Обновление данных
        if (gruppList.size() > 0) {
            openTable.setText("Сохранить");
        }
        openTable.setTextColor(ContextCompat.getColor(requireContext(), R.color.common_red));
        openTable.setActivated(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the user turns Bluetooth on, the printer search is started again. If the user
        // refuses, auto print is unticked, which also stores false through its listener.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // Пользователь включил Bluetooth
                Log.d(TAG + " " + logWithLineNumber() + ": ", "Разрешение включено");
                connectBT();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Пользователь отказался от включения
                Log.d(TAG + " " + logWithLineNumber() + ": ", "Разрешение отменено");
                chAutoPrint.setChecked(false);
            }
        }
        // Обработка результата запроса
        else if (requestCode == REQUEST_CODE_CREATE_FILE) {
            // Only a confirmed pick with data is handled. The file is written under FILENAMESAVE
            // to the chosen location, and the progress view is hidden in both outcomes.
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Пользователь выбрал, куда сохранить файл
                mainActivity.showResult(0); // показать заставку
                Uri folderUri = data.getData();
                if (checkAndDeleteExistingFileHtml(folderUri, data, FILENAMESAVE)) {
                    mainActivity.showResult(8);
                    static_toast_long("Файл записан");
                } else {
                    mainActivity.showResult(8);
                    static_toast_long("Не удалось записать файл");
                }
            }
        }
    }

    /**
     * Creates the shared adapter once, in MainActivity's static field. Permissions are requested
     * when missing, but the caller continues without waiting for an answer.
     */
    private void initBluetooth() {
        if (MainActivity.adapterBt == null) {
            MainActivity.adapterBt = BluetoothAdapter.getDefaultAdapter();
        }
        if (!BluetoothPermissionHelper.checkBluetoothPermissions(mainActivity)) {
            // Запрашиваем разрешения Bluetooth
            BluetoothPermissionHelper.checkPermissions(mainActivity);
        }
    }

    /**
     * Runs on the executor from the close button. It detects the printer type for the stored
     * address and stores it. A result other than "NOT_CONNECTED" sets PRINTSET and returns true;
     * Bluetooth switched off or no adapter returns false.
     */
    private boolean svjazPechati() {
        initBluetooth();
        BluetoothAdapter adapterBt = MainActivity.adapterBt;
        if (adapterBt != null && adapterBt.isEnabled()) {
            BluetoothDevice div = adapterBt.getRemoteDevice(StartBaseClass.getPrinterBtAdressRegistr());
            String tip = PrinterTypeDetector.detectPrinterType(StartBaseClass.getPrinterBtNameRegistr(), div);
            StartBaseClass.setPrinterType(tip);
            if (tip.equals("NOT_CONNECTED")) {
                return false;
            } else {
                PRINTSET = true;
                return true;
            }
        } else return false;
    }

    @SuppressLint("MissingPermission")
    private void connectBT() {
        // In Bluetooth mode the search dialog opens only with an adapter that is switched on.
        // Otherwise vklBT asks for permissions and for Bluetooth to be enabled, and the result
        // comes back to onActivityResult.
        nPrint = "";
        if (BtUsbTip == 0) {
            Log.e(TAG + " " + logWithLineNumber() + ": ", "Проверяем разрешения");

            initBluetooth();
            // Проверка включения bluetooth
            Log.e(TAG + " " + logWithLineNumber() + ": ", "Попытка подключения");
            BluetoothAdapter adapterBt = MainActivity.adapterBt;
            if (adapterBt != null && adapterBt.isEnabled()) {
                // The callback receives the chosen printer text and makes it the committed value
                // and the field text. PRINTSET is derived from the printer type already stored, so
                // a printer marked "NOT_CONNECTED" is checked again on close.
                new SearchPrinterDialog(MainActivity.myACTIVITY, adapterBt, new SearchPrinterDialog.DivCallback() {
                    @Override
                    public void onCancelpred(String nams) {
                        namePrint.setText(nams);
                        String PRINTNAMEAdr = StartBaseClass.getPrinterBtAdressRegistr();
                        PRINTNAMEandADRES = nams;
                        chTerminal.setChecked(StartBaseClass.getStatusTerminal(nams));
                        PRINTSET = !StartBaseClass.getPrinterType().equals("NOT_CONNECTED");
                        Log.e(TAG + " " + logWithLineNumber() + ": ", " adres " + PRINTNAMEAdr);
                    }
                }) {
                    @Override
                    public void onCancelled() {
                    }
                };

            } else {
                vklBT();
            }
        } else {                                                        //USB
            // In USB mode a new service is created in MainActivity, and the one returned by
            // getUsbService is used to register the receiver and search. A found name is stored
            // and shown at once; an empty name leaves the field unchanged.
            MainActivity.usbPrinterService = new UsbPrinterService(MainActivity.CONTEXT);
            UsbService = mainActivity.getUsbService(); // Получаем usbService из mainActivity
            UsbService.registerUsbReceiver();
            UsbService.findPrinter();
            String strnamePrint = UsbService.getNamePrint();
            if (strnamePrint.length() > 0) {
                StartBaseClass.setPrinterUSBname(strnamePrint);
                setNamePrintEdit();
            }
        }
    }

    /**
     * Requests all four Bluetooth permissions and, at the same time, launches the system prompt to
     * turn Bluetooth on, without waiting for the permission answer.
     */
    private void vklBT() {
        // Запрос разрешений Bluetooth
        ActivityCompat.requestPermissions(requireActivity(), new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
        }, BluetoothPermissionHelper.REQUEST_BLUETOOTH_PERMISSIONS);
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG + " " + logWithLineNumber() + ": ", "onResume() " + PRINTNAMEandADRES);
    }

    /**
     * Drops references to views and adapters so the destroyed layout is not kept alive by this
     * fragment. The dynamic checkbox layouts are emptied and the spinner and list are detached
     * from their adapters before their fields are nulled.
     */
    @Override
    public void onDestroyView() {
        crossOutNum = null;
        deleteNum = null;
        poiskvs0 = null;
        poiskvs1 = null;
        summa0 = null;
        summa1 = null;
        tipProtL = null;
        tipProtK = null;
        tipProtE = null;
        rgActionNum = null;
        rgPoisk = null;
        rgTipProtokol = null;
        rgTipSumm = null;
        chClear = null;
        chAutoClear = null;
        chAutoPrint = null;
        chOchki = null;
        chSumma = null;
        chBonusKp = null;
        chTurist = null;
        chGruppUchet = null;
        chGruppAll = null;
        openTable = null;
        openGrupp = null;
        txtday = null;
        txtmessageName = null;
        txtMess = null;
        txtSetProtokol = null;
        tv80 = null;
        tv58 = null;
        txtRezKomand = null;
        txtHtml = null;
        txtOrgeoAll = null;
        namePrint = null;
        kolUchProtokol = null;
        setPrinter = null;
        btnClose = null;
        btnOrgeo = null;
        btnHtml = null;
        swicorgeo = null;
        swWprint = null;
        blokBonusDop = null;
        spLinies = null;
        rlSetProtokol = null;
        llTopUch = null;
        llSumDni.removeAllViews();
        llSumDni = null;
        llGrupp.removeAllViews();
        llGrupp = null;
        swUsbBth = null;
        txtUsb = null;
        txtBth = null;
        txtResOrg = null;
        urlOrgeo = null;
        url = null;
        spDays.setAdapter(null);
        dayadapter = null;
        spDays = null;
        lvspisok.setAdapter(null);
        lvspisok.setLayoutManager(null);
        lvspisok.setItemAnimator(null);
        lvspisok.addOnScrollListener(null);
        adapter = null;
        layoutManager = null;
        lvspisok = null;
        scrollView = null;
        super.onDestroyView();
    }

    /**
     * Shows the message as a long toast and hides the progress view with showResult(8); fName is
     * not read.
     */
    private void handleErrorSave(String fName, String mes) {
        static_toast_long(mes);
        mainActivity.showResult(8);
    }

}
