/*
 * Lets the operator pick a starter of the current competition day, or type a number on an
 * on-screen keypad, and writes that number to an NFC chip. onCreate loads participants and the
 * written-number lists from StartBaseClass, and sborDann reads the settings. onViewCreated then
 * keeps only participants with a number and a start time today, sorts them, and wires the
 * listeners. initGrids shows the starters whose start time matches the spinner, or the keypad, and
 * poiskTime/zapuskSmena run a Timer that moves the spinner on as start times pass. A write runs in
 * the background through mainActivity.serviseNfc; readWrite then records the number, keeps the
 * last six entries in the RecyclerView and appends the line to StartLog.txt. Tapping a shown entry
 * asks, through MyDialog, whether to delete it, and onActivityResult reverses the record.
 * funcOpen, ENDTAG, ENDNUMBER and CURSOREDIT are shared by these paths, and funcOpen blocks a
 * second write while one is running.
 */
package com.melrinex.software.sfrphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.software.sfrphone.adapters.CalkGridAdapter;
import com.melrinex.software.sfrphone.adapters.ChipListsAdapter;
import com.melrinex.software.sfrphone.classnew.MyDialog;
import com.melrinex.software.sfrphone.classnew.OnItemClickListener;
import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.FilesUtils;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnItemClickListener so that ChipListsAdapter can report taps on a shown entry back to
 * onItemClicks.
 */
public class StartFragment extends Fragment  implements OnItemClickListener
{
    private static final String TAG = "StartFragment";
    /**
     * Sent with the target-fragment link in onItemClicks, so onActivityResult can tell the delete
     * dialog's answer from any other result.
     */
    private static final int REQUEST_CODE_YESNO_DIALOG_FRAGMENT = 1000;
    private TextView txtkolchip , txtclear;
    private EditText etnumb;
    private GridView gridView;
    private ImageView btnpoisk,btnsettinds,btnhome,btnkeychess ;
    private GridLayout gridLayout;
    private TableLayout table;
    private CheckBox fixis;
    private Spinner spclock; // выбор времени старта
    private ArrayAdapter<String> startadaptersp;
    private Timer timerStartMin;   // таймер старта автоматического

    /**
     * Starts empty. onViewCreated replaces it with calklist1 when VIDPROGR is 0 and with calklist0
     * otherwise.
     */
    private String[] calklist =new String [0];

    /**
     * Fifteen keys, with a row of +1, OK and -1 before the digits, so "OK" sits at index 1; vidBtn
     * highlights that cell. calklist0 has only the twelve digit, Cls and Bs keys.
     */
    private  final String [] calklist1= {"+1","OK","-1", "7" , "8" , "9", "4","5","6","1","2","3","Cls","0","Bs"};
    private final String[] calklist0 =  {"7" , "8" , "9","4","5","6","1","2","3","Cls","0","Bs"};
    private List<SportsmenClass> sportnmenBaseList = new ArrayList<>(); // полный файл всех участников с Базы Спортсменов
    private List<String> OkChipList = new ArrayList<>();  // полный список номеров чипов допущеных к прохождению
    private List<String> OkNumTimesList = new ArrayList<>(); // полный список номеров с временем прохождения

    /**
     * These lists are static, so every instance shares them and they outlive the view;
     * onViewCreated rebuilds them. firstStartArrayList holds today's sorted starters,
     * arrayStart_sort holds what the grid shows now, startSortL is scratch space, and startCalkL
     * holds the keypad keys wrapped as SportsmenClass, each using the key label as its number.
     */
    private static ArrayList<SportsmenClass> firstStartArrayList , arrayStart_sort, startSortL , startCalkL; // списка спортсменов исходный и после сортировки старта,есть допуск в поиске По группе
    private ArrayList<String> startNumSegodhjaList ; // список номеров сегоднящнего старта
    private MainActivity mainActivity;
    private ChipListsAdapter adapterRsl;
    private CalkGridAdapter mGridAdapter;
    /**
     * Holds at most six "number;time" strings, the tail of the written list. addElementsAll
     * returns this same object, so the RecyclerView adapter and this field share one list.
     */
    private List<String> myListResys6 = new ArrayList<>(6);
    private List<String> timeListSpinner = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private RecyclerView rvchipList;
    private String mesBundle,kluchBundle, tipResBundle;
    private int tipProсBundle;
    private boolean resultBundle;
    /**
     * onCreate computes this again. When true, the compact layout uses GridLayout; otherwise it
     * uses TableLayout with smaller thresholds.
     */
    private boolean buildVersNew = Build.VERSION.SDK_INT > Build.VERSION_CODES.M; // текушая версия больше 23 андроид 6
    /**
     * Offset, in spinner entries, between the time the auto-start timer fires and the entry it
     * selects; used by poiskTime and zapuskSmena.
     */
    private   int LINSTART = 1; //  количество минут для одновременного старта
    /**
     * A 1-based day number. Every access uses getDaysStartList().get(DENSTART - 1), so each
     * participant needs at least DENSTART day entries.
     */
    private   int DENSTART = 1;  // текущий день соревнований
    private boolean CLEARINGYES= true;  // флаг очистки регистрации после закрытия программы
    private boolean AUTOSTARTTIME= false;  // флаг автоматического старта
    /**
     * 1 shows the keypad (startCalkL) and 0 shows the starters filtered by time. Many branches
     * also change behaviour on this value: the timer, cursor handling and grid highlighting.
     */
    private int VIDCALK  = 0;  //сделать калькулятор видимым 1 да
    private int VIDPROGR  = 8;// 8 - старый калькулятор 0- новый
    private int POVEDENNUM  = 0 ;//номер экрана (дисциплины) выведенный в дополнительном экране по умолчанию 0 старт 1 финиш
    /**
     * True only when the participant base held at least one entry in onCreate. With no base, the
     * fragment starts in keypad mode.
     */
    private boolean PARSIBASE = false; //верность Базы

    /**
     * Mirrors the chip listener state. writeToNfc does nothing unless this is true.
     */
    private  boolean otvetNFC = false; // ответленер чипа включен в настройках
    private  boolean PROVERKA = false; //

    private boolean FIXIS =false; //Фиксированное время старта

    private int sKolUchBase= 0;//количество учасников в базе всех файлов
    private int kolLishek = 0; // сколько было номеров на старте которых нет в базе
    private int sKolBaseStartDay = 0; // сколько участников стартует сегодня
    private int styleNumber =0;
    /**
     * Base value for the +1 and -1 keys, which parse it with Integer.parseInt, so it has to hold
     * digits. Resets to "0" on Cls, on an emptied field and in onClickBtnView.
     */
    private String ENDNUMBER= ""; //выделеный номер
    /**
     * Position in myListResys6 kept from onItemClicks until the dialog answer reaches
     * onActivityResult.
     */
    private int INDDELETE = 0 ; //индекс удаляемого номера
    /**
     * Index into arrayStart_sort of the selected button, or -1 when nothing is selected. Button
     * tags are built as "index" + ENDTAG, so this also finds the view to deselect.
     */
    private int ENDTAG = -1; //индекс нажатого
    /**
     * Cursor position inside etnumb. The keypad keeps it up to date because setText would
     * otherwise lose where to insert or delete.
     */
    private int CURSOREDIT = 0;
    private int  StartMinutIndex = 0; // минута старта
    /**
     * Set just before the background write starts. It is cleared on success in readWrite and on
     * both failure paths, and while it is set btnClicksWR and writeToNfc return at once.
     */
    private boolean funcOpen = false; // идет запись чипа
    /**
     * The spinner's selected start time. initGrids keeps only starters whose trimmed start time
     * today equals it.
     */
    private String filtrVibor ="00:00:00";
    /**
     * Set when the spinner is touched and cleared when initGrids ends.
     */
    private  boolean CLICKSELECT = false; // нажали на спинер
    private int vidDisziplin = 0; //вид дисциплины

    public static StartFragment newInstance() {
        StartFragment fragment = new StartFragment();
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Keeps the host activity and its context only when the host is a MainActivity. Later
        // calls on mainActivity rely on this.
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
            mContext = context;

        }
    }
    private Context mContext;
    // === ЖИЗНЕННЫЙ ЦИКЛ ФРАГМЕНТА ===
    @Override
    public void onAttach(@NonNull Activity activity) {
        // Older attach callback, which sets the same two fields as the Context version.
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            mContext = activity;

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate()");
        // Above API 23 (Android 6) the GridLayout path is used.
        buildVersNew = (Build.VERSION.SDK_INT > Build.VERSION_CODES.M); //>23
        sKolUchBase = StartBaseClass.getSportsmenBaseMapSize();
        OkChipList = StartBaseClass.getNumOKList();
        OkNumTimesList = StartBaseClass.getNumOKTimelist();
        styleNumber = StartBaseClass.getStyleNumber();
        vidDisziplin =StartBaseClass.getVidSor();
        // Fills the shown list with the last six written entries. With eight entries, for example,
        // h runs 6..1 and copies indices 2..7 in order.
        myListResys6 = addElementsAll(OkNumTimesList);

        // Соберем всех участников базы в список
        if (sKolUchBase >0)
        {//в базу
            // Copies every base participant into a flat list. onViewCreated filters it to today's
            // starters.
            sportnmenBaseList.addAll(StartBaseClass.getSportsInBaseMap().values());
        }

        // An empty or missing base turns PARSIBASE off, which makes sborDann choose the keypad and
        // a single "00:00:00" spinner entry.
        PARSIBASE = (sKolUchBase <= 0) ? false:true;
        Log.e (TAG,"Build.VERSION.SDK_INT "+ Build.VERSION.SDK_INT );
        MainActivity.ACTIVFRAGMENTTAG = "StartFragment";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView()");
        // Each view reference below is stored in a field and released again in onDestroyView.
        View view = inflater.inflate(R.layout.fragment_start, container, false);
        // --- Инициализация View ---
        gridView = view.findViewById(R.id.gv_calculjator);
        gridLayout = view.findViewById(R.id.gl_calculjator);
        table = view.findViewById(R.id.tbl_grid);
        txtkolchip = view.findViewById(R.id.tvsf_kol);
        rvchipList = view.findViewById(R.id.rvsf_zapisano);
        etnumb = view.findViewById(R.id.etred_num);
        // The system keyboard does not open when the field gets focus, so text comes only from the
        // grid, the keypad or the fragment results.
        etnumb.setShowSoftInputOnFocus(false);
        txtclear = view.findViewById(R.id.tvsf_textclear);
        btnpoisk = view.findViewById(R.id.tvsf_btnpoisk);
        btnsettinds = view.findViewById(R.id.tvsf_btnsettings);
        btnhome = view.findViewById(R.id.tvsf_btnhome);
        btnkeychess = view.findViewById(R.id.btnsf_keychess);
        spclock = view.findViewById(R.id.spred_grupp);
        fixis = view.findViewById(R.id.chbsf_fix);
        // --- Расчет и подготовка данных ---
        sborDann();
        return view;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Подписываемся на события сканера и NFC
        getParentFragmentManager().setFragmentResultListener("scaner", getViewLifecycleOwner(), (k, b) ->
        {
            if (b.getString("data").equals("OK"))
            {
                //Проверяем готов ли калькулятор принемать новый номер.
                status_NUMBER("");
            }
        });

        // A "chip" result switches NFC write mode on or off. vidBtn then either writes the number
        // already shown or clears the field.
        getParentFragmentManager().setFragmentResultListener("chip", getViewLifecycleOwner(), (key, bundle) ->
        {
            Log.d (TAG + " " + Jon.logWithLineNumber()+": ", "Получили сообщение - detected-chip");
            otvetNFC = bundle.getBoolean ("data");
            vidBtn(otvetNFC);
        });
        // 1. Прием от Печатника для навигации
        getParentFragmentManager().setFragmentResultListener("nomer", getViewLifecycleOwner(), (k, b) ->
        {
            ENDNUMBER = b.getString("data");
            Log.d(TAG + " " + Jon.logWithLineNumber()+": ", "Поиск спортсмена " + ENDNUMBER);
           status_NUMBER(ENDNUMBER);
        });
        // Counters and lists are rebuilt each time a view is created, because the static lists can
        // still hold data from an earlier view.
        kolLishek = 0; // сколько было номеров на старте которых нет в базе
        sKolBaseStartDay = 0; // сколько номеров на сегоняшний день старта
        startNumSegodhjaList = new ArrayList<>();// список номеров сегоднящнего старта
        //--------------------- расчитываем базу старта -------------------------------------
        firstStartArrayList = new ArrayList<>();
        arrayStart_sort = new ArrayList<>();
        startSortL = new ArrayList<>();
        startCalkL = new ArrayList<>();

       firstStartArrayList.addAll(sportnmenBaseList); // расчитываем стартовавших только сегодня участников

        startSortL.clear();// очистим
        //   находим участников текущего дня старта и заполним базу стартующих и заполним список номеров стартующих
        //  т.е проверим в базе допущеных участников в ида времени старта и номера
      calklist = VIDPROGR == 0 ? calklist1 : calklist0;//определяем калькулятор для сборки

        //заполняем калькулятор в 1 массив
        for (String s : calklist) startCalkL.add(new SportsmenClass(s, s, "00:00:00"));
        if (firstStartArrayList.size() > 0)
        {// если в базе есть участники
            int k;
            for (int j = 0; j < firstStartArrayList.size(); j++)
            {
                k = j;
                // Participants with number "0", an empty number, or a start time of "" or
                // "00:00:00" today are skipped. A participant with number "12" starting at
                // "09:15:00" is counted and listed.
                String start = firstStartArrayList.get(k).getDaysStartList().get(DENSTART - 1).getStartUch();  //время старта участника сегодня
                String nums = firstStartArrayList.get(k).getNumber().toLowerCase().trim();
                if (!nums.equals("0") && !nums.equals("") && !start.equals("00:00:00") && !start.equals(""))
                {  //номера нет или время старта игнорируется
                    startSortL.add(firstStartArrayList.get(k));//добавляем в список стартовых номеров
                    startNumSegodhjaList.add(firstStartArrayList.get(k).getNumber().toLowerCase().trim());// добавляем в список сравнения
                    sKolBaseStartDay++;// считаем стартеров на сегоднящний день
                }
            }
            // From here on firstStartArrayList holds only today's starters.
            firstStartArrayList.clear();//очистим список стартеров на сегодняшний день
            firstStartArrayList.addAll(startSortL);
            startSortL.clear();
            // сортировка по номеру
            if (vidDisziplin == 1 && styleNumber == 0) {
                // In discipline 1 with styleNumber 0, numbers carry a leading counter character,
                // so only the rest is compared: "2005" (5) sorts before "1023" (23). Every
                // compared part must parse as an int.
                Collections.sort(firstStartArrayList, (f, s) -> Integer.parseInt(f.getNumber().substring(1)) - Integer.parseInt(s.getNumber().substring(1)));
            }
                else {
                // Otherwise the whole number is compared as an int, so "9" sorts before "10".
                Collections.sort(firstStartArrayList, (f, s) -> Integer.parseInt(f.getNumber()) - Integer.parseInt(s.getNumber()));
            }
            arrayStart_sort.addAll(firstStartArrayList);   // копируем в список для сортировки по номеру
            startSortL.addAll(firstStartArrayList);// копируем в список для сортировки имени или группы
        }

        // The spinner shows the list filled by sborDann.
        startadaptersp = new ArrayAdapter<>(getContext(), R.layout.item_spiner_time, timeListSpinner);//layout_spin
        startadaptersp.setDropDownViewResource(R.layout.item_spiner_time);
        spclock.setAdapter(startadaptersp);

        layoutManager = new LinearLayoutManager(getContext());
        rvchipList.setLayoutManager(layoutManager);
        // The "startlog" mode and this fragment as listener make taps on an entry go to
        // onItemClicks.
        adapterRsl = new ChipListsAdapter(getContext(), myListResys6,"startlog",this);
        rvchipList.setAdapter(adapterRsl);
        // Counts the extra numbers once here. readWrite increments the counter after that.
        getKolL();  // посчитать количество ошибочных номеров
        // Scrolls to the newest entry and also refreshes the counter text.
        scrolEnd();

        // Without a base the keypad is built at once. With a base, the grid is built by the
        // spinner selection listener, which first sets filtrVibor.
        if (!PARSIBASE) initGrids(); //добавляем в грид все доступные чипы из  списка
      //-----------------------------------слушатели --------------------

        btnpoisk.setOnClickListener(this::onClickBtnView); // поиск номера в базе
        btnsettinds.setOnClickListener(this::onClickBtnView);
        btnhome.setOnClickListener(this::onClickBtnView);

        btnkeychess.setOnClickListener(v -> {
            // Switches between keypad and starter grid. The auto-start timer is cancelled here,
            // and initGrids restarts it only when the starter grid is back and the time is not
            // fixed.
            VIDCALK = VIDCALK == 0 ? 1 : 0; // переключаем калькулятор или сетку
            if (timerStartMin != null) timerStartMin.cancel();
            initGrids();
        });

        fixis.setOnCheckedChangeListener((compoundButton, isChecked) ->
        {
            onClickBtnView(compoundButton);
        });

        // Only records the touch. Returning false leaves the spinner's own touch handling intact.
        spclock.setOnTouchListener((view12, motionEvent) ->
        {
            CLICKSELECT = true;
            return false;
        });

        // запускаем сменой таймера старта
        spclock.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                filtrVibor = spclock.getItemAtPosition(selectedItemPosition).toString();  // выбранное время старта
                // When the time is fixed by hand the running timer is stopped, so it cannot
                // override the operator's choice.
                if (PARSIBASE && FIXIS && timerStartMin != null) timerStartMin.cancel();  //отменяем таймер старта если включили руками
                initGrids();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        /**
         * GridView.
         */
        gridView.setOnTouchListener(new View.OnTouchListener() {
            long startClickTime;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean clitd = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startClickTime = Jon.msSys();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    long clickDuration = Jon.msSys() - startClickTime;
                    if (clickDuration > ViewConfiguration.getTapTimeout() * 2) {
                        // долгое нажатие поглощаем
                        clitd = true;
                    }
                }
                return clitd;
            }
        });

        gridView.setOnItemClickListener((AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) ->
        {
            // In starter mode, a second tap on the selected item deselects it and clears the
            // field. In keypad mode the same key can be pressed again and again.
            if (selectedItemPosition == ENDTAG && VIDCALK == 0)
            {
                ENDTAG = -1;
                etnumb.setText("");
                itemSelected.setSelected(false);
            } else
            {
                itemSelected.setPressed(false);
                itemSelected.setSelected(true);
                ENDTAG = selectedItemPosition;
                btnClicksWR(ENDTAG);
            }
        });

        /**
         * ЭДИТ ТЕКСТ.
         */
        //Убираем автоматический запуск редактирования
        etnumb.setOnTouchListener((v , motionEvent) -> {
            //сохранить положение курсора
           int cursor = CURSOREDIT = etnumb.getSelectionEnd();
           etnumb.setSelection(cursor);
            inputNo();
            return false;
        });

        etnumb.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence txt, int i, int i1, int i2) {
                // Four characters or fewer use size 32 and five or more use 28, so a five-digit
                // number still fits.
                if (txt.length() < 5 ) {
                    etnumb.setTextSize(32); // установите размер шрифта в зависимости от длины текста
                } else {
                    etnumb.setTextSize(28);
                }
                // In starter mode the field only ever holds a whole number, so the cursor goes to
                // the end. In keypad mode it stays where clickCalkPole put it.
                if (PARSIBASE && VIDCALK == 0) {
                    // курсор в конец текста
                    CURSOREDIT = txt.length();
                    etnumb.setSelection(CURSOREDIT);

                }
            }
            @Override
            public void afterTextChanged(Editable edi) {
                // Any text change in write mode tries a write. writeToNfc ignores empty text and
                // runs only one write at a time, so Cls or a change during a write does not start
                // a second one.
                if (otvetNFC ){
                    writeToNfc();
                }
            }
        });

    }

    /**
     * установка разрешение-ввода и фокуса на etnumber.
     */
    private void vidBtn(boolean otvet) {

        Log.e(TAG + " " + Jon.logWithLineNumber()+": ","ответ nfc " + otvet);
            if (otvet) { //при установке фокуса если NFC true - режим записи
                etnumb.setSelected(otvet);
                //если у нас есть номер - пишем чип
                if (etnumb.getText().length() > 0 )
                {
                    writeToNfc();
                }
            } else { // если NFC false - режим редактирования
                mainActivity.showResult(8);
                if (etnumb.isActivated()) {
                    etnumb.setText("");
                    CURSOREDIT = 0;
                }
                etnumb.setSelected(otvet);
                etnumb.setActivated(otvet);
            }
            // In keypad mode with the fifteen-key layout, the "OK" key at index 1 lights up while
            // write mode is on.
            if (VIDCALK == 1 && VIDPROGR == 0) {// в режиме 1 калькулятора выделяем цифры ОК
                if (buildVersNew) {
                    // In GridLayout each key is a CardView child in list order, so child 1 is the
                    // "OK" card. The TableLayout branch finds the same key by its "index1" tag.
                    gridLayout.getChildAt(1).setActivated(otvet);
                } else {
                    table.findViewWithTag("index1").setActivated(otvet);
                }
            }

    }

    /**
     * Clears the shared list and refills it with the last six items of list, or with all of them
     * when there are six or fewer.
     */
    private List<String> addElementsAll(List<String> list) {// Количество последних 6 записей списка на экране
        myListResys6.clear();
        int siz = list.size();
        if (siz > 6) {
            for (int h = 6; h > 0; h--) {
                myListResys6.add(list.get(siz - h));
            }
        } else {
            myListResys6.addAll(list);
        }
        return myListResys6;
    }

    /**
     * A sliding window: once six entries are shown, the oldest is dropped before the new one is
     * appended.
     */
    private void addElement(String newElement) {// Добавление нового элемента с последующим сдвигом
        // Удаляем первый элемент
        if (myListResys6.size() >= 6) {
            myListResys6.remove(0);
        }
        myListResys6.add(newElement);
    }

    /**
     * Rebuilds the visible buttons from the current mode and time filter. Lists of fewer than 25
     * (above API 23) or 20 and fewer (otherwise) go into the hand-built grid, and longer lists
     * into the GridView. The keypad always uses the hand-built grid. In auto mode the start-time
     * timer is then restarted.
     */
    private void initGrids() {
        //Проверим количество participantov
        // если их количество меньше преддельных для button то показать текст
            arrayStart_sort.clear();
            startSortL.clear();
        if (VIDCALK == 1) { // заполняем калькулятор startCalkL
            arrayStart_sort.addAll(startCalkL);
        } else { //если не калькулятор фильтруем по времени
            for (int i = 0; i < firstStartArrayList.size(); i++) {
                // Compares trimmed, lower-cased start times. With filtrVibor "09:15:00", only
                // starters whose time today is "09:15:00" are shown.
                String otvet = firstStartArrayList.get(i).getDaysStartList().get(DENSTART - 1).getStartUch().trim();// узнаем время старта участника сегодня
                if (otvet.toLowerCase().trim().equals(filtrVibor.trim()))
                { //если равно Запустим его в список
                    startSortL.add(firstStartArrayList.get(i)); // добавим его в новый список
                }
            }
            arrayStart_sort.addAll(startSortL); // присвоим основному списку
        }
        int kolvo = arrayStart_sort.size(); // сколько участников попало под фильтр
        // Example: 30 starters above API 23 use the GridView, 22 starters above API 23 use
        // GridLayout, and 22 starters on API 23 or lower use the GridView.
        if ((buildVersNew && kolvo < 25) || (!buildVersNew && kolvo < 21)||VIDCALK == 1) {
            gridView.setVisibility(View.GONE);
            if (buildVersNew) {
                gridLayout.setVisibility(View.VISIBLE);
                table.setVisibility(View.GONE);
            } else {
                gridLayout.setVisibility(View.GONE);
                table.setVisibility(View.VISIBLE);
            }
            gridLsozdan();

        } else {// грид
            gridLayout.setVisibility(View.GONE);
            table.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            //добавляем в grid все доступные чипы из listsearchpoller
            mGridAdapter = new CalkGridAdapter(getContext(), arrayStart_sort);
            gridView.setAdapter(mGridAdapter);
        }
        etnumb.setActivated(false); // убираем поле редактирование
        etnumb.setSelected(otvetNFC);
        etnumb.requestFocus(CURSOREDIT);
        inputNo();// убираем экранное клавиатуру
        CLICKSELECT = false;

        try {
            if (PARSIBASE && VIDCALK == 0 && !FIXIS) {
                poiskTime();
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sizes the hand-built grid from the button count: x rows, y columns, and res, the text size
     * used on the older path. Above API 23, 12 keypad keys give 5x3 and 19 starters give 6x4. On
     * older APIs each count has its own shape; 12 gives 4x3 and 16 gives 4x4.
     */
    public void gridLsozdan() {
        int x = 5; // x строки
        int y = 3; // y колонки
        int res =40;//коофициент расчета текста в зависимости от размеров кнопок с 1 по 20 = 50 - 20
        int j = arrayStart_sort.size();
        // Расчитываем размеры сетки по количеству кнопок
        if (buildVersNew) {
            if (j > 18) {
                res = 16;
                x = 6;
                y = 4;
            } else if (j > 15) {
                res = 20;
                x = 6;
                y = 3;
            } else if (j < 11) {
                res = 40;
                x = 5;
                y = 2;
            } else {
                res = 40;
                x = 5;
                y = 3;
            }
        } else {
            if (j == 1) {
                res = 60;
                x = 1;
                y = 1;
            } else if (j == 2) {
                res = 55;
                x = 1;
                y = 2;
            } else if (j == 3 || j == 4) {
                res = 52;
                x = 2;
                y = 2;
            } else if (j == 5 || j == 6) {
                res = 50;
                x = 3;
                y = 2;
            } else if (j == 7 || j == 8) {
                res = 40;
                x = 4;
                y = 2;
            } else if (j == 9 || j == 10) {
                res = 30;
                x = 5;
                y = 2;
            } else if (j == 11 || j == 12) {
                res = 34;
                x = 4;
                y = 3;
            } else if (j == 13 || j == 14 || j == 15) {
                res = 28;
                x = 5;
                y = 3;
            } else if (j == 16) {
                res = 26;
                x = 4;
                y = 4;
            } else if (j == 17 || j == 18 || j == 19 || j == 20) {
                res = 24;
                x = 5;
                y = 4;
            }
        }

        if (buildVersNew) {
            // удаляем все имеющиеся вью
            while (gridLayout.getChildCount() > 0) {
                View view = gridLayout.getChildAt(0);
                gridLayout.removeView(view);
            }
            gridLayout.setColumnCount(y);
            gridLayout.setRowCount(x);
            // Each card has width and height 0 and weight 1 in both directions, so all cells share
            // the space evenly whatever the screen size.
            for (int i = 0; i < arrayStart_sort.size(); i++) {
                GridLayout.LayoutParams lay = new GridLayout.LayoutParams();
                CardView cardNew = new CardView(mContext);
                lay.height = 0;
                lay.width = 0;
                lay.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                lay.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                lay.setMargins(5, 5, 5, 5);

                cardNew.setLayoutParams(lay);
                gridLayout.addView(cardNew);
                View BtnLayout = sozdanieBloka(i, res);
                cardNew.addView(BtnLayout);
            }
        } else {
            // удаляем все  вью
            while (table.getChildCount() > 0) {
                View view = table.getChildAt(0);
                table.removeView(view);
            }
            table.setStretchAllColumns(true);
            table.getHeight();
            // Runs over every cell, empty ones included, so it equals r * y + l and matches the
            // list index of the button in that cell.
            int xLayout = 0;
            if (j > 0) {
                for (int r = 0; r < x; r++) {
                    TableRow tableRow = new TableRow(mContext);
                    TableRow.LayoutParams lay = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.MATCH_PARENT, 1);
                    // цикл для создания кнопок в строке
                    for (int l = 0; l < y; l++) {
                        CardView cardNew = new CardView(mContext);
                        // Cells are sized from the table's measured size minus the 10 px of
                        // margins each cell takes. A 1000 px high table with 5 rows gives (1000 -
                        // 50) / 5 = 190 px per row.
                        int h = (table.getHeight() - x * 10) / x;
                        lay.height = h ;
                        lay.width = (table.getWidth() - y * 10) / y;
                        lay.setMargins(5, 5, 5, 5);
                        cardNew.setLayoutParams(lay);
                        tableRow.addView(cardNew);
                        // добавляем кнопку
                        if (r * y + (l + 1) <= arrayStart_sort.size()) {
                            View BtnLayout = sozdanieBloka(xLayout, res);
                            cardNew.addView(BtnLayout);
                        }
                        xLayout++;
                    }
                    // Добавляем строку в таблицу
                    table.addView(tableRow);
                }
            }
        }
    }// конец создания сетки Grid Layaut

    /**
     * Builds one button for list index i. The tag "index" + i lets other code find the button
     * later, and the item layout depends on whether the starter grid is in use with a base.
     */
    private View sozdanieBloka(int i,int res)
    {
        View customview ;
        if (VIDCALK == 0 && PARSIBASE )  { // Если не включен калькулятор и разрешена проерка
            customview = getLayoutInflater().inflate(R.layout.item_start, null);
        }
        else {customview = getLayoutInflater().inflate(R.layout.item_startcalk, null); // с номерами
        }
        // добавляем кнопку
        LinearLayout rlview =  customview.findViewById(R.id.btn_startitem);
        rlview.setTag("index" + i);
        TextView textview1 = customview.findViewById(R.id.txtist_nomer);
        TextView textview2 = customview.findViewById(R.id.txtist_grour);
        String nn;
        String txtimja ="";
        if (!buildVersNew && i >= arrayStart_sort.size())
        {
            textview1.setText("");
        } else {
            nn = arrayStart_sort.get(i).getNumber();
            if (VIDCALK == 1){
                textview1.setText(nn);
            }else
            textview1.setText(StartBaseClass.tranformNumberTo(nn, 0 ));
            // The second line shows group, last name and first name of the starter.
            txtimja = arrayStart_sort.get(i).getGroupName() + " " + arrayStart_sort.get(i).getLastname() + " " + arrayStart_sort.get(i).getName();
        }

        if (VIDCALK == 0) { // группы
            if (!buildVersNew) textview1.setTextSize(res);
            if (!buildVersNew && arrayStart_sort.size() > 6){
                textview2.setPadding(0,0,0,1);
            }
            textview2.setText(txtimja);
            textview2.setVisibility(View.VISIBLE);
            if (buildVersNew || (!buildVersNew && i < arrayStart_sort.size()))
            {
                // Buttons of starters already marked OK today are drawn activated, so written
                // starters stay highlighted after a rebuild.
                rlview.setActivated(arrayStart_sort.get(i).getDaysStartList().get(DENSTART - 1).getStartOkk() == true);
                textview1.setActivated(arrayStart_sort.get(i).getDaysStartList().get(DENSTART - 1).getStartOkk() == true);
                textview2.setActivated(arrayStart_sort.get(i).getDaysStartList().get(DENSTART - 1).getStartOkk() == true);

            }
        } else
          {    // для калькулятора
            textview2.setVisibility(View.GONE);
            if (!buildVersNew)
            {// одиночные
                textview1.setPadding(0,0,0,5);
                textview1.setTextSize(36);
                if ( VIDPROGR != 0)  textview1.setTextSize(50);
            }
        }
        rlview.setOnClickListener(v -> {
            // A second tap on the selected button in starter mode clears the selection and the
            // field.
            if (v.isSelected() && VIDCALK == 0) {
                ENDTAG = -1;
                etnumb.setText("");
                v.setSelected(false);
            } else {
                View vis;
                // Finds the previously selected button by its tag and deselects it, so only one
                // button looks selected.
                if (ENDTAG != -1) {
                    String tag = "index" + ENDTAG;
                    if (buildVersNew) {
                        vis = gridLayout.findViewWithTag(tag);
                    } else {
                        vis = table.findViewWithTag(tag);
                    }
                    if (vis != null) {
                        vis.setSelected(false);
                    }
                }
                v.setSelected(true);
                ENDTAG = i;
                btnClicksWR(ENDTAG);
            }
        });
        return customview;
    }

    /**
     * Reads the day, line count and mode settings from StartBaseClass. With a base the spinner
     * gets all start times plus a trailing "" entry; poiskTime and zapuskSmena stop before that
     * last index, so it never becomes a timer target.
     */
    @SuppressLint("SetTextI18n")
    private void sborDann() {// заполняем спиннер
        DENSTART = StartBaseClass.getCurrentDaySor();
        LINSTART = StartBaseClass.getStartLinies();
        timeListSpinner.clear();
        if (PARSIBASE) {
            timeListSpinner = StartBaseClass.getStartTimesList(); //заполняем времема старта
            timeListSpinner.add("");
        }
        else timeListSpinner.add("00:00:00");
        CLEARINGYES = StartBaseClass.getClearRegistr();//очистка файлов при выходе из регистрации
        AUTOSTARTTIME = StartBaseClass.getAutoStartRegistr(); //автостарт включен
        VIDPROGR = StartBaseClass.getVidProgrammist();//0 -новый калькулятор
        // Opens in keypad mode when there is no base, and in starter mode when there is one.
        VIDCALK = (!PARSIBASE)  ? 1:0; // если нет базы по умолчанию калькулятор
        POVEDENNUM = StartBaseClass.getActionNumRegistr();
    }

    /**
     * Counts each number in the list returned by Jon.unicumStr(OkChipList) that is not one of
     * today's starters. The counter is not reset here, so this relies on onViewCreated setting it
     * to 0 first.
     */
    private void getKolL() {// определяем количество ошибочных номеров
        List <String> sp = Jon.unicumStr(OkChipList);
        ListIterator<String> mIterator = sp.listIterator();
        // проверяем каждый добавленный номер
        while (mIterator.hasNext()) {
            String y = mIterator.next();
            if (!startNumSegodhjaList.contains(y)) kolLishek++; // не пренадлежит базе стартовавших
        }

    }

    private void scrolEnd() {
        // Опускаем список на последний элемент
        adapterRsl.notifyDataSetChanged();
        // Scrolls to the last shown entry. With an empty list the position works out as -1.
        layoutManager.scrollToPositionWithOffset(Math.max(myListResys6.size(), 0)-1, 0);
        setKolNumOk();
    }

    /**
     * Shows "(extra)written /today". With 2 extra numbers, 15 written starters and 40 starters
     * today the text is "(2)15 /40". With no extras and none written it is " /40". Text longer
     * than 10 characters drops to size 12.
     */
    private void setKolNumOk() { //расчет чипов записанных
        int vsego = 0; //
        int k = OkChipList.size();// получим количество записаных
        if (k > 0) {// СРЕДИ СТАРТУЮЩИХ
            List<String> sp = Jon.unicumStr(OkChipList);
            ListIterator<String> mIterator = sp.listIterator();
            // проверяем каждый добавленный номер
            while (mIterator.hasNext()) {
                String y = mIterator.next();
                if (startNumSegodhjaList.contains(y)) vsego++; // пренадлежит базе стартовавших
            }// получаем количество OK пренадлежащих базе
        }
        // 1 - Проверяем если в базе должно быть ошибочных номеров
        String lishek = (kolLishek> 0)? "("+kolLishek+")" :"";
        // формат: (ошибочные)записанные /стартующих сегодня
        String srk = (vsego > 0 ) ? lishek + vsego : lishek ;
        srk= srk+"";
        srk = (sKolBaseStartDay > 0)  ? srk+" /"+sKolBaseStartDay : srk;
        txtkolchip.setText(srk);
        if (srk.length() > 10){
            txtkolchip.setTextSize(12);
        } else {
            txtkolchip.setTextSize(14);
        }
    }

    // ====================== ЛОГИКА УМНОГО КАЛЬКУЛЯТОРА ======================

    private void status_NUMBER(String numb) {
        String run = StartBaseClass.tranformNumberTo(numb, 0);
        etnumb.setText(run);
        CURSOREDIT = numb.length();
        etnumb.requestFocus(CURSOREDIT);
    }

    /**
     * Maps a button index to an action. In starter mode with a base, the number goes into the
     * field (which can start a write); otherwise the key label goes to clickCalkPole. An index
     * past the end gives an empty label.
     */
    private void btnClicksWR(int ind) {
        if (funcOpen) return;
        String txtcalks = "";
        if (ind >= 0 && arrayStart_sort.size() > 0) {


            if (ind < arrayStart_sort.size()) txtcalks = arrayStart_sort.get(ind).getNumber();
            if (PARSIBASE && VIDCALK == 0) {
                etnumb.setText(StartBaseClass.tranformNumberTo(txtcalks, 0));
            } else {

                clickCalkPole(txtcalks);
            }
        }
    }

    /**
     * слушатель View включаем и отключаем EDTTEXT.
     */
    public void onClickBtnView(View v) {
        // таймер старта
        if (timerStartMin != null ) timerStartMin.cancel();
        // Any of these buttons makes +1 and -1 start again from 0.
        ENDNUMBER = "0";
        switch (v.getId()) {
            case R.id.chbsf_fix: {
                // FIXIS follows the check box. Unchecking it in starter mode with a base restarts
                // the timer from the current time at once.
                FIXIS  = false;
                if (fixis.isChecked()) { //зафиксировали время старта
                    FIXIS  = true ;}
                //Запускаем не по таймеру
                if (PARSIBASE && VIDCALK == 0 && !FIXIS)
                {
                    try {
                        poiskTime();
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
            } break;
            case R.id.tvsf_btnhome: mainActivity.onBackPressed(); break; //Home
            case R.id.tvsf_btnpoisk: // Поиск номера
                if (StartBaseClass.getFileBaseYes())
                {
                    String param = null;
                    // The search screen gets the field content converted by tranformNumberEnd(…,
                    // true), or null when the field is empty.
                    if (etnumb.length() > 0)  param =StartBaseClass.tranformNumberEnd(etnumb.getText().toString().trim(), true);
                    mainActivity.replaceFragment(SportsmenBaseFragment.newInstance(param,"StartFragment"),"SportsmenBaseFragment",true);
                }
                break;
            case R.id.tvsf_btnsettings: mainActivity.replaceFragment(SettingsFragment.newInstance("StartFragment"), "SettingsFragment", false); break; //настройки
            default: break;
        }
    }
    //Нажатие на кнопку калькулятора
 private void clickCalkPole(String txtc) {
        String str = etnumb.getText().toString().trim();
        switch (txtc) {
            case "Bs": {
                final StringBuilder st = new StringBuilder(str);
                // A focused field uses its real cursor; otherwise editing acts on the end of the
                // text. "123" with the cursor at 2 becomes "13", with the cursor at 1.
                if (etnumb.isFocused()){
                    CURSOREDIT = etnumb.getSelectionEnd();
                } else { CURSOREDIT = str.length();};
                int k = CURSOREDIT; // удаляем символ перед курсором
                if (k > 0) {
                    st.deleteCharAt(k - 1);
                    etnumb.setText(st.toString());
                    CURSOREDIT -= 1;
                }
                // An emptied field leaves ENDNUMBER at "0", so it can still be parsed by +1 and
                // -1.
                ENDNUMBER = (st.length() > 0 ) ? st.toString() : "0" ;

            } break;
            case "Cls": str = "";// очистить строку
                etnumb.setText(str);
                CURSOREDIT = 0;
                ENDNUMBER = "0";
                break;
            case "OK": writeToNfc(); break;
            case "-1": { //не больше нуля 0

                // Steps down from ENDNUMBER and stops at an empty field: "1" gives "0", and "0"
                // gives an empty field with ENDNUMBER "0".
                int y = Integer.parseInt(ENDNUMBER);
                y = y - 1;
                if (y < 0 ) {
                    str = "";
                    ENDNUMBER = "0";
                }
                else {str = y + "";
                    ENDNUMBER =str;
                }

                etnumb.setText(str);
                CURSOREDIT = Math.min(CURSOREDIT, str.length()); // номер стал короче - курсор в его конце
            } break;
            case "+1":{
                // Steps up from ENDNUMBER, for example "41" to "42". There is no length limit on
                // this path.
                int y = Integer.parseInt(ENDNUMBER);
                y = y + 1;
                str = y + "";
                etnumb.setText(str);
                ENDNUMBER =str;} break;
            case "0":
            case "1":
            case "2":
            case "3":
            case "4":
            case "5":
            case "6":
            case "7":
            case "8":
            case "9": {
                // At most five characters are accepted. A sixth digit is ignored, but the
                // unchanged text is still set again.
                if (str.length() < 5) {
                    if (etnumb.isFocused()) {
                        CURSOREDIT = etnumb.getSelectionEnd();
                        // "12" with the cursor at 1 and key "5" gives "152", with the cursor at 2.
                        str = str.substring(0, CURSOREDIT) + txtc + str.substring(CURSOREDIT);
                        ++CURSOREDIT;
                    } else {
                        str = str + txtc;
                        CURSOREDIT = str.length();
                    }
                }
                etnumb.setText(str);
                ENDNUMBER =str;
            }break;
            default: break;
        }
        // Puts the cursor back after setText, which the TextWatcher moves only in starter mode.
        etnumb.setSelection(CURSOREDIT);
        inputNo();// убираем экранное клавиатуру
    }

    /**
     * Запись чипа начало и рестарты.
     */
    private void writeToNfc() {
        String txts =  etnumb.getText().toString().trim();
        if (!funcOpen && !txts.equals("") && otvetNFC )
        {

            // The time is taken before the write, and this value goes into the log, the entry list
            // and the chip.
            long tims = System.currentTimeMillis();
            mainActivity.showResult(0);
            funcOpen = true;
            Log.e (TAG + " " + Jon.logWithLineNumber()+": ", "Начинаем запись чипа! "+ txts);
            Jon.threadSleep(100);
            // Block 5 is used unless clearing or auto-start is on; in that case the block count is
            // read from the chip first and passed to the write.
            int konez = 5;// ячейка записи старта
            if (CLEARINGYES || AUTOSTARTTIME) {// если нужно сделать очистку
                konez = mainActivity.serviseNfc.getKolBlok(); //читаем ТАБЛИЦУ ЯЧЕЙКИ УЧАСТНИКА чтоб найти пустую
                Log.e (TAG + " " + Jon.logWithLineNumber()+": ", "Нужна очистка. Сначала читаем чип "+konez);
            }
            int finalKonez = konez;
            MainActivity.taskExecutorClass.execute(
                    () -> mainActivity.serviseNfc.zapisNum(13, finalKonez, txts, tims), result ->
                    // Success handler
                    {
                        // An empty result string counts as a failed write. The progress state is
                        // removed and writes are allowed again.
                        if (result.length() == 0) { //  микросхема не отвечает
                            mainActivity.showResult(8);
                            funcOpen = false;// cигнал о  чтении
                        } else {// все хорошо
                            readWrite(txts, finalKonez, tims, result);
                        }
                    },
                    (Exception error) -> { // Error handler
                        mainActivity.showResult(8);
                        funcOpen = false;// cигнал о  чтении
                    }
            );
            Log.e (TAG + " " + Jon.logWithLineNumber()+": ", "Закончили присвоение начало-конец-rw ");
        }
    }

    /**
     * Records a successful write of num: builds the stored number, counts it as an extra if
     * needed, adds it to the StartBaseClass lists and the shown window, marks the starter OK,
     * appends the log line, and resets selection and write state.
     */
    private void readWrite(String num, int blok, long time, String kluch){
        // Marking the field activated lets vidBtn(false) clear this number when write mode is
        // switched off.
        etnumb.setActivated(true); // убираем запрет на перетаскивание форса
        etnumb.setSelected(false);//убираем показывать зеленый фон
        String taims =  Jon.getDateStringCalendar(time,"HH:mm:ss");//taims nfc
        Log.e (TAG + " " + Jon.logWithLineNumber()+": ", "записали ячейки с 1 по "+ blok);
        String sn;

        if (vidDisziplin == 1)
        {
            sn = StartBaseClass.tranformNumberEnd(num,  false);
            if (styleNumber == 0) {
                // Searches from the newest entry back and stops at the first one with the same
                // number after the prefix. Last entry "1045;10:00:00" and a new write at 10:07:00
                // differ by 420000 ms, so the number becomes "2045"; at 10:03:00 it stays "1045".
                for (int i = OkNumTimesList.size() -1; i >= 0 ; i--) {
                    String[] str = OkNumTimesList.get(i).split(";");
                    // Prefixed numbers: the first character is a counter. If the latest record
                    // of the same number (without prefix) was written more than 5 minutes
                    // (300000 ms) before, its next prefix digit is used, e.g. "1" becomes "2".
                    if (str[0].substring(1).equals(sn.substring(1))){
                        if (Jon.strokaTimeToLongRezult(taims) - Jon.strokaTimeToLongRezult(str[1]) > (60000 *5)){
                            sn = (Integer.parseInt(String.valueOf(str[0].charAt(0))) + 1) + sn.substring(1);
                        }
                        break; // решает последняя запись этой команды
                    }
                }
            }
        } else {
            sn =num;
        }
        // Tab-separated number, time and date. onActivityResult builds a line of the same shape to
        // remove an entry.
        String logText = sn+"\t"+taims+"\t"+Jon.getDateStringCalendar(time,"dd.MM.yyyy")+"\n";
       //для подсчета сколько участников - есть ли такой
        if (!startNumSegodhjaList.contains(sn) && !OkChipList.contains(sn)){
            kolLishek = kolLishek + 1;
        }
        StartBaseClass.setNumOKTimelistOne(sn+";"+taims);// добавляем в список номеров и времени
        addElement(sn+";"+taims);
        StartBaseClass.setNumOKListOne(sn);//добавляем в список NUMOKList
        if (PARSIBASE) {// если есть база меняем статус	OK на true
            smenaOkSportsmen(sn, true);
        }

        // The file is appended in the background. The lists have already changed on the calling
        // thread.
        MainActivity.taskExecutorClass.execute(() -> {
            FilesUtils.appendLocalFileWriter(mContext, "StartLog.txt", logText, true);
        });
        funcOpen = false;// cигнал о  чтении
        mainActivity.showResult(8);
        // +1 and -1 continue from the raw number just written. ENDTAG -1 means no grid button is
        // selected.
        ENDNUMBER = num;
        ENDTAG = -1;
        scrolEnd();
        mainActivity.playTone();
        Log.e (TAG + " " + Jon.logWithLineNumber()+": ", "Закончили цыкл ");
    }

    /**
     * The position refers to the six-entry window. It is kept in INDDELETE until the dialog
     * answers. In discipline 1 the dialog shows the number converted with tranformNumberTo(…, 1).
     */
    @Override
    public void onItemClicks(int position) {
        // Нажали на запись в списке - спрашиваем об удалении номера

        String clickedItem = myListResys6.get(position);
        INDDELETE = position;
        String[] NamesArray = {String.valueOf(position)};
        String[] arr = clickedItem.split(";");
        String n = arr[0];
        if (StartBaseClass.getVidSor() == 1) n = StartBaseClass.tranformNumberTo(arr[0], 1);
        MyDialog dialog = new MyDialog(MainActivity.CONTEXT, Jon.gsRes(R.string.nomer_delete) + n + " " + Jon.gsRes(R.string.nomer_delete2), NamesArray, false);
        // Устанавливаем целевой фрагмент для получения результата
        dialog.setTargetFragment(this, REQUEST_CODE_YESNO_DIALOG_FRAGMENT);
        dialog.show(getFragmentManager(), "Dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed answer that carries data deletes. A cancel just shows a toast.
        if (requestCode == REQUEST_CODE_YESNO_DIALOG_FRAGMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // После подтверждения удаления:
                // 1 удалить из листа для показа
                // 2 удалить из списков номеров и времени
                // 3 удалить из файла
                if (data != null) {
                    mainActivity.showResult(0);
                    // Списки и кнопки сетки меняются в главном потоке, в фоне только правка файла
                    String[] arr = myListResys6.get(INDDELETE).split(";");
                    String udalitj = arr[0] + "\t" + arr[1] + "\t" + StartBaseClass.getCurrent_date(); // строка для корректировки
                    myListResys6.remove(INDDELETE);
                    // The window is the tail of the full lists, so a window position maps back to
                    // a full-list index. With 10 records and position 2, the window holds 5 after
                    // the removal, and 10 - 1 - (5 - 2) = 6 is the record removed.
                    StartBaseClass.removeNumOKListOne(OkChipList.size() - 1 - (myListResys6.size() - INDDELETE));
                    StartBaseClass.removeNumOKTimelistOne(OkNumTimesList.size() - 1 - (myListResys6.size() - INDDELETE));
                    String nn = arr[0];// тот который удалили
                    // The base OK flag is cleared only when no other write of the same number is
                    // left.
                    if (!OkChipList.contains(nn)) {// если его больше нет в списке   меняем в базе
                        smenaOkSportsmen(nn, false);//метод меняет в базе trie на false
                    }
                    // The file is edited in the background. The list and counter refresh only when
                    // it finishes, on success and on error alike.
                    MainActivity.taskExecutorClass.execute(
                            () -> FilesUtils.removeLastOccurrenceOfLine(getContext(), "StartLog.txt", udalitj, ""),
                            result -> {
                                // список и счетчик обновляются, когда удаление закончено
                                scrolEnd();
                                if (result) {
                                    mainActivity.showResult(8);
                                } else {
                                    handleError("");
                                }
                            },
                            error -> {
                                scrolEnd();
                                handleError(String.valueOf(error));
                            }
                    );
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Jon.static_toast_long("Ничего не выбрано");
            }
        }
    }

    /**
     * Logs, shows a toast and removes the progress state. The message text is always the same,
     * whatever is passed in.
     */
    public void handleError(String n) {
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Ничего не получилось:( ");
        Jon.static_toast_long("Не удалось удалить номер из списка");
        mainActivity.showResult(8);
    }

    /**
     * Sets today's OK flag of the starter with number n in the base, then redraws that starter's
     * button in starter mode. GridView cells are redrawn; in the hand-built grid, the touchable
     * view whose number text matches is found and given activated = ok with the selection cleared.
     */
    private void smenaOkSportsmen(String n , boolean ok)
    {//заходим в карту ищем спортсмена и меняем в базе информацию в зависимости ок или нет
        String kl = StartBaseClass.getKluchUchPoNumSegodnja(n);// текущий день сорвенования
        SportsmenClass ss = StartBaseClass.getSportsInBaseMap().get(kl);
        if (ss != null)
        {
            ss.getDaysStartList().get(DENSTART - 1).setStarOkk(ok);
            if (VIDCALK == 0) {                                                // если включен калькулятор не нужны изменения по времени в гриде
                if (gridView.getVisibility() == View.VISIBLE)  { gridView.invalidateViews();}
                if (gridLayout.getVisibility() == View.VISIBLE || table.getVisibility() == View.VISIBLE){
                    List<View> views;
                    List<View> je1 = new ArrayList<>();
                    if (buildVersNew) {
                        views = gridLayout.getTouchables();
                    } else {
                        views = table.getTouchables();
                    }
                    // Stops at the first view whose number text matches; each view checked before
                    // it logs a not-found line.
                    for (View vs : views) { // перебрали все вью
                        TextView txtv = vs.findViewById(R.id.txtist_nomer);
                        if (txtv.getText().toString().equals(StartBaseClass.tranformNumberTo(n, 0))){ // у которого номер n
                            if (!ok) {
                                vs.setActivated(ok);
                                vs.setSelected(ok);
                            } else {
                                vs.setSelected(!ok);
                                vs.setActivated(ok);
                            }
                            return; // вышли
                        } else {
                            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Элемент с тегом  и номером " + n + " не найден.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the first spinner time, up to the entry before the trailing "", that is later than now
     * plus 200 ms. It then selects the entry LINSTART - 1 after it and starts the timer. Times
     * 09:00, 09:01, 09:02 at 09:00:30 give index 1, and with LINSTART 2 the spinner moves to 2. If
     * all times are past, the index becomes the last one.
     */
    private void poiskTime() throws ParseException { // находим индекс таймера старта по системному времени
        if (PARSIBASE && VIDCALK == 0 && !FIXIS) {
            int d;
            for (d = 0; d < timeListSpinner.size() - 1; d++) {// ищем время которое чуть больше
                StartMinutIndex = d;
                long lt = Jon.strokaTimeToLongCalendar(timeListSpinner.get(d));
                long ltc = Jon.msSys() + 200;
                if (lt > ltc) {
                    break;
                } else if (d == timeListSpinner.size() - 2 && lt < ltc) {
                    StartMinutIndex = d + 1;
                }
            }
            //// теперь запскаем ручной Таймер конца + линии
            int y = (StartMinutIndex + LINSTART - 1);
            // The target is capped at the last spinner index, so a large LINSTART cannot run past
            // the list.
            if (y > timeListSpinner.size() - 1) y = timeListSpinner.size() - 1;
            Log.e (TAG + " " + Jon.logWithLineNumber()+": ", "Вычислили StartMinutIndex - " + StartMinutIndex +" LiniesStart - " + LINSTART+" время "+ timeListSpinner.get(d));
                // заходим в таймер старта если нет ручной старт
                // проверяем если это не последнеее время то включаем старт
                if (y >= 0 && y < timeListSpinner.size()) {
                    if (spclock.getSelectedItemPosition() != y && VIDCALK == 0) { //если выбрана другаяя
                        spclock.setSelection(y);// СМЕНА ПОЗИЦИИ ВРЕМЕНИ
                    }
                    zapuskSmena(y);
                }
            }
    }

    /**
     * Schedules one Timer run at the time of entry d - LINSTART + 1 (at least entry 0), which then
     * selects entry d + 1. With LINSTART 2 and d 2, it fires at entry 1's time and selects 3.
     * Nothing is scheduled for the last real index or beyond, which ends the chain.
     */
    private void zapuskSmena(int d) { // запуск таймера смены времени старта
        if (d >= timeListSpinner.size() - 1) return;
        StartMinutIndex = d;
        // Only one timer runs at a time. Each new schedule cancels the previous one.
        if (timerStartMin != null) timerStartMin.cancel();
        int linSt = 0;
        linSt = Math.max(StartMinutIndex - LINSTART + 1, 0);
        String newTime = timeListSpinner.get(linSt);
        long celSek =   Jon.strokaTimeToLongCalendar(newTime);
        Date startTime = new Date(celSek);// таймер старта
        Log.e (TAG + " " + Jon.logWithLineNumber()+": ",  startTime + "--запускаем таймер");
        timerStartMin = new Timer();
        timerStartMin.schedule(new StrartMinytTask(newTime,StartMinutIndex+ 1 ), startTime);

    }
    /**
     * Settings can change on the settings screen, so they are read again every time the fragment
     * resumes. Auto-start disables the clear label and takes priority over the clear text.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume() ");
        CLEARINGYES = StartBaseClass.getClearRegistr();//очистка файлов при выходе из регистрации
        AUTOSTARTTIME = StartBaseClass.getAutoStartRegistr();
        txtclear.setEnabled(!AUTOSTARTTIME); // если включен аьтостарт запрещаем очистку
        otvetNFC =  mainActivity.serviseNfc.getlistenerChip();
        vidBtn(otvetNFC);
            if (AUTOSTARTTIME) {// если включен автоматический запуск
                txtclear.setText(R.string.autostart_activna);
            } else if (CLEARINGYES) {
                txtclear.setText(R.string.clear_activna);
            } else {
                txtclear.setText(R.string.clear_noactivn);
            }
            // убираем блокировку фокуса EditTExt
            etnumb.postDelayed(() -> {
                etnumb.requestFocus(); // Возвращаем фокус на EditText
                inputNo();// убираем экранное клавиатуру
                etnumb.setShowSoftInputOnFocus(false);// убираем поле экранного ввода
            }, 100);

    }
    /**
     * Hides the system keyboard from the field's window. Needs the fragment to be attached,
     * because it uses requireContext.
     */
    private void inputNo() {
        // скрываем виртуальную клавиатуру
        Log.e(TAG, "inputNo() ");
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etnumb.getWindowToken(), 0);
        }
    }
    @Override
    public void onDestroyView() {
        Log.i(TAG + " 1099", "onDestroyView() ");
        // Cancelling the timer here keeps a pending task from posting to the spinner after it is
        // set to null below. The static starter lists are not cleared.
        if (timerStartMin != null) timerStartMin.cancel();
        txtkolchip = null;txtclear = null;etnumb= null;fixis = null;btnpoisk = null;
        btnsettinds= null;btnhome = null;btnkeychess = null;spclock.setAdapter(null);startadaptersp =null;
        spclock = null;rvchipList.setAdapter(null);rvchipList.setLayoutManager(null);rvchipList.setItemAnimator(null);
        rvchipList.addOnScrollListener(null);adapterRsl = null;layoutManager = null;rvchipList = null;
        gridView.setAdapter(null);mGridAdapter = null;gridView = null;
        // Очистить все представления в таблице
        if (table != null) {  table.removeAllViews();   table = null;   }
        // Очистить все представления в сетке
        if (gridLayout != null) gridLayout.removeAllViews();   gridLayout = null;
        super.onDestroyView();
    }
     @Override
     public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
         super.onViewStateRestored(savedInstanceState);
         Log.i(TAG + " 1105", "onViewStateRestored() ");
     }


     /**
      * One auto-start step. It runs on the Timer thread and passes the UI work to the main thread
      * with spclock.post. oldDatabase is only logged; ind is the spinner entry to select.
      */
     public class StrartMinytTask extends TimerTask {
         private final String oldDatabase;
         private final int ind;
         public StrartMinytTask(String oldDatabase,int ind){
             this.oldDatabase = oldDatabase;
             this.ind = ind;
         }
         @Override
         public void run() {
             spclock.post(new Runnable() {
                 @Override
                 public void run() {
                     // The step is skipped in keypad mode, which also stops the chain of timers.
                     // Otherwise it selects ind and schedules the next step.
                     if (VIDCALK == 0) {
                         spclock.setSelection(ind);
                         zapuskSmena(ind);
                     }
                 }
             });
             Log.e (TAG + " " + Jon.logWithLineNumber()+": ", "запущено потоков "+Thread.activeCount());
             Log.e (TAG + " " + Jon.logWithLineNumber()+": ", "Меняем время "+ind+" старта на " + oldDatabase+". Новый индекс --");

             // Cancels this task after it has run once.
             cancel();
         }
     }

}
