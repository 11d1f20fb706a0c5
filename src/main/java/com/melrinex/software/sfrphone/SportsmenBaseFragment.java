/*
 * Shows the participant base as a list the user can search by one field or by all of them, sort by
 * a chosen field, and use to pick or edit a participant. onCreate takes a snapshot of the values
 * of StartBaseClass's participant map. onViewCreated fills firstNamesArrayList (the pool that
 * searches run over) and array_sort (the rows the adapter shows), then wires up the spinners, the
 * search field and the buttons. Each edit of the query and each new filter choice calls
 * changeZapros("filtr"), which rebuilds array_sort from the pool and sorts it; a new sort choice
 * calls changeZapros("sort"), which only re-sorts the current rows. The filter and sort indices
 * are read from StartBaseClass when an instance is built and are written back to it in
 * onDestroyView.
 */
package com.melrinex.software.sfrphone;

import static com.melrinex.software.sfrphone.classnew.StartBaseClass.tranformNumberTo;
import static com.melrinex.software.sfrphone.filesdop.Jon.logWithLineNumber;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melrinex.software.sfrphone.adapters.UniversalBaseAdapter;
import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Because adapter, zapros and the three lists are static, the static entry points obnovit and
 * displaySpeechRecognizer act on whichever instance last bound its view.
 */
public class SportsmenBaseFragment extends Fragment {

    /**
     * kolichActiv shows how many rows are on screen and kolichVsego shows the total in the base,
     * written as "из N".
     */
    private TextView kolichActiv, kolichVsego;
    private ImageView btnFiltrNo, btnClose, btnCloseStart, newSpots;
    private Spinner spFiltrPole, spSortPole;
    /**
     * Static so that displaySpeechRecognizer can write recognized text into the field;
     * onDestroyView sets it back to null.
     */
    private static EditText zapros;
    private ListView list;

    private ArrayAdapter<String> adapterfltr;
    private ArrayAdapter<String> adaptersort;
    /**
     * Static so that obnovit can reach it; it is null before the first onViewCreated and after
     * onDestroyView, which is why obnovit checks it.
     */
    private static UniversalBaseAdapter<SportsmenClass> adapter;

    /**
     * Labels for the filter spinner; changeZapros compares them as switch keys, so renaming one
     * here also means changing the matching case label. Index 0, "Везде", searches all 13 fields
     * at once.
     */
    String[] spinnerpoisk = {"Везде", "Номер", "Группа", "Фамилия", "Имя", "Команда", "Год рождения", "Разряд", "Комментарий", "Взнос", "Оплата", "Старт", "Финиш", "Результат"};
    /**
     * Sort labels are the filter labels without "Везде", so the same index means a different field
     * in the two arrays: "Номер" is index 1 in spinnerpoisk but index 0 here.
     */
    String[] spinnerpoisk1 = {"Номер", "Группа", "Фамилия", "Имя", "Команда", "Год рождения", "Разряд", "Комментарий", "Взнос", "Оплата", "Старт", "Финиш", "Результат"};
    /**
     * Used directly as an index into spinnerpoisk, so StartBaseClass must hold a value from 0 to
     * 13.
     */
    private int filtrInd = StartBaseClass.getFiltrSp();
    /**
     * Index into spinnerpoisk1, so it must lie from 0 to 12.
     */
    private int sortInd = StartBaseClass.getSortSp();
    /**
     * One-based day number: every per-day read calls get(tekDay - 1), so day 1 reads element 0 of
     * each participant's day list.
     */
    private final int tekDay = StartBaseClass.getCurrentDaySor();
    // подписи фильтра и сортировки есть сразу: восстановленный после поворота текст поиска фильтрует список до onResume
    private String filtrVjbor = spinnerpoisk[filtrInd], sortVjbor = spinnerpoisk1[sortInd];

    /**
     * Rows shown by the adapter; the code always clears and refills this same list, then calls
     * notifyDataSetChanged, instead of assigning a new list.
     */
    public static List<SportsmenClass> array_sort;
    /**
     * Pool that the filter runs over; it is refilled in full when the result listener reloads the
     * base.
     */
    public static List<SportsmenClass> firstNamesArrayList; //Спортсмены для показа
    /**
     * Scratch list for the "sort" branch of changeZapros; it is empty outside that branch.
     */
    public static List<SportsmenClass> sortL;
    /**
     * kolSportInBase is the number of participants in the map; kolSportActiv is the pool size
     * taken at the last full load, and the reset button writes it back to the counter.
     */
    private int kolSportInBase = 0, kolSportActiv = 0;
    /**
     * Participant number put into the search field on every onResume while it is non-empty.
     */
    private String mParam1 = "";
    /**
     * Caller tag: "StartFragment" or "FinishFragment" makes a tap return the number and shows
     * btnCloseStart, while null or "" enables selection by tap and editing by long tap.
     */
    private String mParam2 = "";
    InputMethodManager imm;
    private static final String TAG = "SportsmenBaseFragment";

    // Ключи параметров
    private static final String PARAM1 = "paramNumb";
    private static final String PARAM2 = "paramTag";
    /**
     * Starts at -1 so that the first selection callback counts as a change and runs changeZapros.
     */
    private int lastSelSortPosition = -1;
    private int lastSelFiltrPosition = -1;

    /**
     * Stays null when the base is empty; onViewCreated reads it only when kolSportInBase > 0.
     */
    private List<SportsmenClass> sportsmenBaseList; // Исходный список


    /**
     * Gets the keyboard service from MainActivity.CONTEXT rather than from the fragment, so
     * MainActivity.CONTEXT must already be set when an instance is built.
     */
    public SportsmenBaseFragment() {
        this.imm = (InputMethodManager) MainActivity.CONTEXT.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Puts both values in the arguments Bundle, where onCreate reads them back, so they survive
     * when the framework re-creates the fragment.
     */
    public static SportsmenBaseFragment newInstance(String param1_exercise_number, String param2_tag) {
        SportsmenBaseFragment fragment = new SportsmenBaseFragment();
        Bundle args = new Bundle();
        args.putString(PARAM1, param1_exercise_number);
        args.putString(PARAM2, param2_tag);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The size is checked first, so an empty base leaves sportsmenBaseList null and the
        // counters at 0.
        kolSportInBase = StartBaseClass.getSportsmenBaseMapSize();
        if (kolSportInBase > 0) {
            sportsmenBaseList = new ArrayList<>(StartBaseClass.getSportsInBaseMap().values());
        }

        // Without arguments, mParam1 and mParam2 keep their "" defaults, which the click handlers
        // treat as a call from no caller.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(PARAM1);
            mParam2 = getArguments().getString(PARAM2);
            Log.d(TAG + " " + logWithLineNumber() + ": ", "mParam2 " + mParam2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sportsmen_base, container, false);
        // Only looks up the views here; the lists, adapters and listeners are set up in
        // onViewCreated, after the view exists.
        kolichActiv = view.findViewById(R.id.tvfinish_num);
        kolichVsego = view.findViewById(R.id.tvfinish_grupp);
        btnFiltrNo = view.findViewById(R.id.tvspbase_clear);
        btnClose = view.findViewById(R.id.tvspbase_close);
        btnCloseStart = view.findViewById(R.id.btnbase_close_instart);
        spFiltrPole = view.findViewById(R.id.spspf_filtr);
        spSortPole = view.findViewById(R.id.spspf_sort);
        newSpots = view.findViewById(R.id.img_btn_redaktor);
        zapros = view.findViewById(R.id.etpf_poisk);
        list = view.findViewById(R.id.lview_sport);

        return view;
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When a new participant is saved elsewhere, the base is reloaded from the map. A
        // non-empty query reruns the filter; otherwise the full list is shown unsorted.
        getParentFragmentManager().setFragmentResultListener("newUch", getViewLifecycleOwner(), (key, bundle) -> {
            // The "data" value is read but not used; only the fact that the message arrived
            // matters.
            Log.d(TAG + " " + logWithLineNumber() + ": ", "Получили сообщение - detected-uch");
            String result = bundle.getString("data");
            // Reads the whole map again, so added and edited participants appear and
            // kolSportInBase tracks the new size.
            sportsmenBaseList = new ArrayList<>(StartBaseClass.getSportsInBaseMap().values());
            kolSportInBase = sportsmenBaseList.size();
            firstNamesArrayList.clear();
            firstNamesArrayList.addAll(sportsmenBaseList);
            // With a query present, the "filtr" pass rebuilds, sorts and counts the rows;
            // otherwise every participant is shown in map order.
            if (zapros.getText().toString().trim().length() > 0) {
                changeZapros("filtr");
            } else {
                array_sort.clear();
                array_sort.addAll(sportsmenBaseList);
                adapter.notifyDataSetChanged();
                kolSportActiv = firstNamesArrayList.size();
                kolichActiv.setText("" + kolSportActiv);
                kolichVsego.setText("из " + kolSportInBase);
            }
        });

        // New lists are made on each view creation, so a rebuilt view never shows rows left over
        // from the earlier one.
        firstNamesArrayList = new ArrayList<>();
        array_sort = new ArrayList<>();
        sortL = new ArrayList<>();
        if (kolSportInBase > 0) {
            firstNamesArrayList.addAll(sportsmenBaseList);
            kolSportActiv = firstNamesArrayList.size();
            array_sort.addAll(sportsmenBaseList);
        }

        // The counters are set before any filtering, so an empty base shows "0" and "из 0".
        kolichActiv.setText("" + kolSportActiv);
        kolichVsego.setText("из " + kolSportInBase);

        adapterfltr = new ArrayAdapter<>(getContext(), R.layout.item_spiner_poisk, spinnerpoisk);
        adapterfltr.setDropDownViewResource(R.layout.item_spiner_poisk);
        spFiltrPole.setAdapter(adapterfltr);

        adaptersort = new ArrayAdapter<>(getContext(), R.layout.item_spiner_poisk, spinnerpoisk1);
        adaptersort.setDropDownViewResource(R.layout.item_spiner_poisk);
        spSortPole.setAdapter(adaptersort);

        // The adapter receives the shared array_sort, which changeZapros later changes in place.
        adapter = new UniversalBaseAdapter<>("SportsmenBaseFragment",getContext(), array_sort, tekDay);
        list.setAdapter(adapter);

        // With an empty base the spinners and the query field are disabled, so changeZapros cannot
        // run from user input.
        spSortPole.setEnabled(kolSportInBase > 0);
        spFiltrPole.setEnabled(kolSportInBase > 0);
        zapros.setEnabled(kolSportInBase > 0);

        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputNo();
                // Returns false so the list still scrolls and handles clicks after the keyboard is
                // hidden.
                return false;
            }
        });

        list.setOnItemClickListener((parent, view1, position, id) -> {
            // The position indexes array_sort, the filtered and sorted rows, not the pool.
            String numb = array_sort.get(position).getNumber();
            // A non-empty tag other than the two screen names makes a tap do nothing.
            if (mParam2 != null && !mParam2.equals("")) {
                if (mParam2.equals("StartFragment") || mParam2.equals("FinishFragment")) {
                    Jon.fragmentStartStreaming("nomer", numb);
                    vihod();
                }
            } else {
                // Without a caller the tap only highlights the row and shows its number in a
                // toast.
                view1.setSelected(true);
                Jon.static_toast_long("выбран спортсмен с номером: " + tranformNumberTo(numb, 1));
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Editing by long tap is possible only when no caller tag is set.
                if (mParam2 == null ||
                        mParam2.equals("")) {
                    String numb = array_sort.get(position).getNumber();
                    String key = array_sort.get(position).getKluch();

                    // 1. Мгновенная визуальная реакция
                    view.setSelected(true);

                    // 2. Сохраняем текущие настройки сортировки/фильтров
                    Jon.savePrefInt("sort", sortInd);
                    Jon.savePrefInt("filtr", filtrInd);

                    // 3. Переходим в редактор спортсмена
                    ((MainActivity) getActivity()).replaceFragment(
                            SportsmenRedaktorFragment.newInstance(key, mParam2, position),
                            "SportsmenRedaktorFragment",
                            true);
                }
                // Returning true also keeps the short-tap handler from running after a long tap.
                return true; // событие полностью обработано, дальше не идёт
            }
        });

        // Закрытие по кнопке закрыть
        btnClose.setOnClickListener(v -> {
            // Hides the keyboard first, while zapros still has its window token, and only then
            // leaves the screen.
            inputNo();
            vihod();
        });


        // Закрытие по кнопке закрыть с заполнением номера в старт
        btnCloseStart.setOnClickListener(v -> {
            // Closing this way clears the number on the start screen; a call from the finish
            // screen only leaves.
            inputNo();
            if (mParam2 != null && mParam2.equals("StartFragment")) {
                Jon.fragmentStartStreaming("nomer", ""); // очищаем номер в старте
            }
            vihod();
        });

        // Кнопка сброса фильтра и сортировки
        btnFiltrNo.setOnClickListener(v -> {
            // Clearing the text runs changeZapros("filtr") through the TextWatcher; an empty query
            // matches every row, because any string starts with "".
            zapros.setText("");
            // Setting position 0 runs the spinner listeners only if their last position was not
            // already 0.
            spSortPole.setSelection(0);
            spFiltrPole.setSelection(0);
            // Writes kolSportActiv, the pool size from the last full load, as the number shown.
            kolichActiv.setText("" + kolSportActiv);
            kolichVsego.setText("из " + kolSportInBase);
            // Returns focus to the search field after the reset.
            statusEdit();
        });

        //  Кнопка добавления нового спортсмена
        newSpots.setOnClickListener(v -> {
            // An empty key and position -1 open the editor for a new participant.
            Log.e(TAG + " " + logWithLineNumber() + ": ", "Нажали newSpots!!");
            ((MainActivity) requireActivity()).replaceFragment(SportsmenRedaktorFragment.newInstance("", mParam2, -1),
                    "SportsmenRedaktorFragment", false);
        });

        // Сортируемое поле слушатели
        spSortPole.setOnTouchListener((v, event) -> {
            // Hides the keyboard when the sort spinner is touched; returning false lets the
            // spinner still open.
            inputNo();
            return false;
        });

        spSortPole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label is stored even when the position has not changed, so sortVjbor always
                // matches what the spinner shows.
                sortVjbor = spSortPole.getItemAtPosition(position).toString();
                Log.e(TAG + " " + logWithLineNumber() + ": ", "sortVjbor " + sortVjbor + " nachalo 0");
                if (position == lastSelSortPosition) {
                    Log.e(TAG + " " + logWithLineNumber() + ": ", "Вы выбрали ту же позицию сортировки: " + position);
                } else {
                    sortInd = position;
                    Log.e(TAG + " " + logWithLineNumber() + ": ", "Новая позиция сортировки: " + position);
                    // Re-sorts the rows that are already filtered, without running the search
                    // again.
                    changeZapros("sort");
                    lastSelSortPosition = position;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Фильтруемое поле слушатели
        spFiltrPole.setOnTouchListener((v, event) -> {
            // Hides the keyboard when the filter spinner is touched; returning false lets the
            // spinner still open.
            inputNo();
            return false;
        });

        spFiltrPole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen label picks which field the next "filtr" pass checks.
                filtrVjbor = spFiltrPole.getItemAtPosition(position).toString();
                if (position == lastSelFiltrPosition) {
                    Log.e(TAG + " " + logWithLineNumber() + ": ", "Вы выбрали ту же позицию фильтра: " + position);
                } else {
                    Log.e(TAG + " " + logWithLineNumber() + ": ", "Новая позиция фильтра: " + position);
                    filtrInd = position;
                    // A new field reruns the search with the current query, and the pass then
                    // sorts the result by sortVjbor.
                    changeZapros("filtr");
                    lastSelFiltrPosition = position;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Строка поиска слушатели - одно
        zapros.setOnTouchListener((v, event) -> {
            // Touching the field focuses it and asks for the keyboard; returning false keeps the
            // normal handling of the touch.
            activiZapros();
            return false;
        });

        // Строка поиска слушатели - два
        zapros.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after the edit has been applied, so changeZapros reads the new text.
                changeZapros("filtr");
            }
        });

        vidBtnClose();
    }

    private void activiZapros() {
        // Focus has to be on zapros before showSoftInput, because the keyboard opens for the view
        // that has focus.
        zapros.requestFocus();
        imm.showSoftInput(zapros, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Lets other screens pass an edited participant to the adapter, together with array_sort; it
     * does nothing while no view is bound.
     */
    public static void obnovit(int n, SportsmenClass sp) {
        if (adapter != null) {
            adapter.updateItemFromExternal(n, sp, array_sort);
        }
    }

    /**
     * Leaves through the activity's back handling, so this screen closes the same way as with the
     * Back key.
     */
    private void vihod() {
        ((MainActivity) requireActivity()).onBackPressed();
    }

    private void inputNo() {
        // imm can be null if MainActivity.CONTEXT returned no service, so the call is guarded.
        if (imm != null) {
            imm.hideSoftInputFromWindow(zapros.getWindowToken(), 0);
        }
    }

    private void statusEdit() {
        // Passes the current text length to requestFocus to bring focus back to the search field.
        int ind = zapros.length();
        zapros.requestFocus(ind);
    }

    private void vidBtnClose() { // изменяем видимость кнопки закрыть в зависимости от назначения(от чего вызвано)
        // Objects.equals treats a null mParam2 as "no caller", which shows the plain close button.
        if (Objects.equals(mParam2, "StartFragment") || Objects.equals(mParam2, "FinishFragment")) {
            btnCloseStart.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.GONE);
        } else {
            btnCloseStart.setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
        }
    }

    // Распознанный текст передаем в строку поиска
    public static void displaySpeechRecognizer(String str) {
        // Posts the text to the UI thread, because setText on a view, and the search it starts,
        // must run there.
        Jon.runOnUiThread(() -> {
            zapros.setText(str);
        });
    }


    ////  ============= Изменения в массиве спортсменов для показа =============
    private void changeZapros(String view) {
        // The query is lowercased and trimmed, so the match ignores case and outer spaces; an
        // empty query matches all rows.
        String k = zapros.getText().toString().toLowerCase().trim();
        int textlength = k.length();
        String otvet = "";
        String polefiltr = filtrVjbor;
        sortL.clear();
        if (view.equals("filtr")) {
            // Matching rows are added in pool order, so the sort below decides the order the user
            // sees.
            array_sort.clear();
            for (int i = 0; i < firstNamesArrayList.size(); i++) {

                /*********************************************************************************************
                 *
                 * Поиск по всем полям firstNamesArrayList - основному текущему массиву в array_sort - массив со всеми подходящими элементами
                 *
                 ********************************************************************************************/

                if ((polefiltr.equals("Везде"))) {
                    boolean ots = false;
                    // One value for each of the 13 labels in spinnerpoisk1, in the same order.
                    String[] otvets = new String[13];
                    otvets[0] = tranformNumberTo(firstNamesArrayList.get(i).getNumber(), 1);
                    otvets[1] = firstNamesArrayList.get(i).getGroupName();
                    otvets[2] = firstNamesArrayList.get(i).getLastname();
                    otvets[3] = firstNamesArrayList.get(i).getName();
                    otvets[4] = firstNamesArrayList.get(i).getComandsName();
                    otvets[5] = firstNamesArrayList.get(i).getGr();
                    otvets[6] = firstNamesArrayList.get(i).getSportcatName();
                    otvets[7] = firstNamesArrayList.get(i).getComment();
                    otvets[8] = firstNamesArrayList.get(i).getVznos();
                    otvets[9] = firstNamesArrayList.get(i).getOplata();
                    // Reads the current day's entry; each participant must have at least tekDay
                    // day entries.
                    otvets[10] = firstNamesArrayList.get(i).getDaysStartList().get(tekDay - 1).getStartUch();
                    otvets[11] = firstNamesArrayList.get(i).getDaysStartList().get(tekDay - 1).getFinishUch();
                    otvets[12] = firstNamesArrayList.get(i).getDaysStartList().get(tekDay - 1).getRezultUch();

                    // A row matches if any one field starts with the query; for example, "ив"
                    // matches last name "Иванов", because "иванов" starts with "ив".
                    for (int l = 0; l < otvets.length; l++) {
                        if (otvets[l].toLowerCase().trim().startsWith(k)) {
                            ots = true;
                        }
                    }

                    if (ots) {
                        array_sort.add(firstNamesArrayList.get(i));
                    }
                } else { // Поиск по одному полю
                    // Picks the single field named by the label; the cases list every label of
                    // spinnerpoisk except "Везде".
                    switch (polefiltr) {
                        case "Номер":
                            otvet = tranformNumberTo(firstNamesArrayList.get(i).getNumber(), 1);
                            break;
                        case "Группа":
                            otvet = firstNamesArrayList.get(i).getGroupName();
                            break;
                        case "Фамилия":
                            otvet = firstNamesArrayList.get(i).getLastname();
                            break;
                        case "Имя":
                            otvet = firstNamesArrayList.get(i).getName();
                            break;
                        case "Команда":
                            otvet = firstNamesArrayList.get(i).getComandsName();
                            break;
                        case "Год рождения":
                            otvet = firstNamesArrayList.get(i).getGr();
                            break;
                        case "Разряд":
                            otvet = firstNamesArrayList.get(i).getSportcatName();
                            break;
                        case "Комментарий":
                            otvet = firstNamesArrayList.get(i).getComment();
                            break;
                        case "Взнос":
                            otvet = firstNamesArrayList.get(i).getVznos();
                            break;
                        case "Оплата":
                            otvet = firstNamesArrayList.get(i).getOplata();
                            break;
                        case "Старт":
                            otvet = firstNamesArrayList.get(i).getDaysStartList().get(tekDay - 1).getStartUch();
                            break;
                        case "Финиш":
                            otvet = firstNamesArrayList.get(i).getDaysStartList().get(tekDay - 1).getFinishUch();
                            break;
                        case "Результат":
                            otvet = firstNamesArrayList.get(i).getDaysStartList().get(tekDay - 1).getRezultUch();
                            break;
                    }
                    // A field shorter than the query cannot start with it; for example, query
                    // "123" is 3 characters and field "12" is 2, so the row is skipped.
                    if (textlength <= otvet.length()) {
                        if (otvet.toLowerCase().trim().startsWith(k)) {
                            array_sort.add(firstNamesArrayList.get(i));
                        }
                    }
                }
            }

            /*********************************************************************************************
             *
             * Сортировка найденных элементов array_sort по выбранному полю
             *
             ********************************************************************************************/

            Log.e(TAG + " " + logWithLineNumber() + ": ", "sortVjbor " + sortVjbor);
            // Collections.sort is stable, so rows that compare equal keep their pool order.
            Collections.sort(array_sort, new Comparator<SportsmenClass>() {
                @Override
                public int compare(SportsmenClass s1, SportsmenClass s2) {
                    int otv = 0;
                    // sortVjbor must already hold one of the spinnerpoisk1 labels; it is set with
                    // the field and again in onResume. An unknown label leaves otv at 0 and keeps
                    // the filtered order.
                    switch (sortVjbor) {
                        case "Номер":
                            // When getVidSor() is 1, the first character is moved to the end
                            // before comparing; for example, "105" becomes "051", which is 51, and
                            // "210" becomes "102", which is 102, so 105 sorts first.
                            if (StartBaseClass.getVidSor() == 1) {
                                String kom1 = s1.getNumber().substring(1) + s1.getNumber().charAt(0);
                                String kom2 = s2.getNumber().substring(1) + s2.getNumber().charAt(0);

                                try {
                                    otv = Integer.parseInt(kom1) - Integer.parseInt(kom2);
                                } catch (NumberFormatException e) {
                                    // If a rotated number does not parse as an integer, the two
                                    // strings are compared as text.
                                    otv = kom1.compareTo(kom2);
                                }
                            } else {
                                try {
                                    // Numbers are compared as integers, so "9" sorts before "10";
                                    // a plain text comparison would put "10" first.
                                    otv = Integer.parseInt(s1.getNumber()) - Integer.parseInt(s2.getNumber());
                                } catch (NumberFormatException e) {
                                    otv = s1.getNumber().compareTo(s2.getNumber());
                                }
                            }
                            break;
                        case "Группа":
                            // String.compareTo is case-sensitive and compares by UTF-16 code, so
                            // capital letters sort before lowercase ones, in Cyrillic as well.
                            otv = s1.getGroupName().compareTo(s2.getGroupName());
                            break;
                        case "Фамилия":
                            otv = s1.getLastname().compareTo(s2.getLastname());
                            break;
                        case "Имя":
                            otv = s1.getName().compareTo(s2.getName());
                            break;
                        case "Команда":
                            otv = s1.getComandsName().compareTo(s2.getComandsName());
                            break;
                        case "Год рождения":
                            otv = s1.getGr().compareTo(s2.getGr());
                            break;
                        case "Разряд":
                            otv = s1.getSportcatName().compareTo(s2.getSportcatName());
                            break;
                        case "Комментарий":
                            otv = s1.getComment().compareTo(s2.getComment());
                            break;
                        case "Взнос":
                            otv = s1.getVznos().compareTo(s2.getVznos());
                            break;
                        case "Оплата":
                            otv = s1.getOplata().compareTo(s2.getOplata());
                            break;
                        case "Старт":
                            // Start, finish and result are compared as text for the current day.
                            otv = s1.getDaysStartList().get(tekDay - 1).getStartUch().compareTo(s2.getDaysStartList().get(tekDay - 1).getStartUch());
                            break;
                        case "Финиш":
                            otv = s1.getDaysStartList().get(tekDay - 1).getFinishUch().compareTo(s2.getDaysStartList().get(tekDay - 1).getFinishUch());
                            break;
                        case "Результат":
                            otv = s1.getDaysStartList().get(tekDay - 1).getRezultUch().compareTo(s2.getDaysStartList().get(tekDay - 1).getRezultUch());
                            break;
                    }
                    return otv;
                }
            });
        } else if (view.equals("sort")) {
            // sortL takes the filtered rows while array_sort is cleared and filled again with the
            // same rows, and the sort below then reorders array_sort.
            sortL.addAll(array_sort); //array_sort уже отфильтрована
            array_sort.clear();
            array_sort.addAll(sortL); //array_sort уже отфильтрована
            Log.e(TAG, "Запускаем сортировку по полю " + sortVjbor);

            /*********************************************************************************************
             *
             * Сортировка array_sort - ранее найденных подходящих
             *
             ********************************************************************************************/

            Collections.sort(array_sort, new Comparator<SportsmenClass>() {
                // Uses the same ordering rules as the comparator of the "filtr" branch, so both
                // paths give the same order.
                @Override
                public int compare(SportsmenClass s1, SportsmenClass s2) {
                    int otv = 0;
                    switch (sortVjbor) {
                        case "Номер":
                            if (StartBaseClass.getVidSor() == 1) {
                                String kom1 = s1.getNumber().substring(1) + s1.getNumber().charAt(0);
                                String kom2 = s2.getNumber().substring(1) + s2.getNumber().charAt(0);
                                try {
                                    otv = Integer.parseInt(kom1) - Integer.parseInt(kom2);
                                } catch (NumberFormatException e) {
                                    otv = kom1.compareTo(kom2);
                                }
                            } else {
                                try {
                                    otv = Integer.parseInt(s1.getNumber()) - Integer.parseInt(s2.getNumber());
                                } catch (NumberFormatException e) {
                                    otv = s1.getNumber().compareTo(s2.getNumber());
                                }
                            }
                            break;
                        case "Группа":
                            otv = s1.getGroupName().compareTo(s2.getGroupName());
                            break;
                        case "Фамилия":
                            otv = s1.getLastname().compareTo(s2.getLastname());
                            break;
                        case "Имя":
                            otv = s1.getName().compareTo(s2.getName());
                            break;
                        case "Команда":
                            otv = s1.getComandsName().compareTo(s2.getComandsName());
                            break;
                        case "Год рождения":
                            otv = s1.getGr().compareTo(s2.getGr());
                            break;
                        case "Разряд":
                            otv = s1.getSportcatName().compareTo(s2.getSportcatName());
                            break;
                        case "Комментарий":
                            otv = s1.getComment().compareTo(s2.getComment());
                            break;
                        case "Взнос":
                            otv = s1.getVznos().compareTo(s2.getVznos());
                            break;
                        case "Оплата":
                            otv = s1.getOplata().compareTo(s2.getOplata());
                            break;
                        case "Старт":
                            otv = s1.getDaysStartList().get(tekDay - 1).getStartUch().compareTo(s2.getDaysStartList().get(tekDay - 1).getStartUch());
                            break;
                        case "Финиш":
                            otv = s1.getDaysStartList().get(tekDay - 1).getFinishUch().compareTo(s2.getDaysStartList().get(tekDay - 1).getFinishUch());
                            break;
                        case "Результат":
                            otv = s1.getDaysStartList().get(tekDay - 1).getRezultUch().compareTo(s2.getDaysStartList().get(tekDay - 1).getRezultUch());
                            break;
                    }
                    return otv;
                }
            });
            // Emptied again so that sortL holds nothing between calls.
            sortL.clear();
        }

        // The adapter reads array_sort, which has changed in place, so notifyDataSetChanged is
        // enough to redraw the list.
        adapter.notifyDataSetChanged();
        // Shows the number of rows that matched, next to the total in the base.
        kolichActiv.setText("" + array_sort.size());
        kolichVsego.setText("из " + kolSportInBase);
    }

    @Override
    public void onResume() {
        super.onResume();
        // New participants can be added only while StartBaseClass reports that a base file exists.
        newSpots.setEnabled(StartBaseClass.getFileBaseYes());

        // The labels are set from the indices before setSelection, so any changeZapros run started
        // by the selection uses the restored field and order.
        filtrVjbor = spinnerpoisk[filtrInd];
        sortVjbor = spinnerpoisk1[sortInd];
        // The selection callbacks that follow run changeZapros, because lastSelFiltrPosition and
        // lastSelSortPosition begin at -1.
        spFiltrPole.setSelection(filtrInd);
        spSortPole.setSelection(sortInd);
        Log.e(TAG + " " + logWithLineNumber() + ": ", "onResume() позиции фильтра и сортировки: " + filtrInd + " " + sortInd);
        if (mParam1 != null && mParam1.length() > 0) {
            // Runs on every resume while mParam1 is set, so it replaces whatever query was typed,
            // and the TextWatcher then filters on that number.
            zapros.setText(tranformNumberTo(mParam1, 1)); // вставляем номер в строку поиска
        }
        // Gives the search field focus and asks for the keyboard each time the screen comes back.
        activiZapros();
    }



    @Override
    public void onDestroyView() {
        Log.e(TAG + " " + logWithLineNumber() + ": ", "Сохраняем позиции фильтра и сортировки: " + filtrInd + " " + sortInd);
        // Saves the indices to StartBaseClass, so the next instance starts with the same filter
        // and sort.
        StartBaseClass.setSortSp(sortInd);
        StartBaseClass.setFiltrSp(filtrInd);
        kolichActiv = null;
        kolichVsego = null;
        btnFiltrNo = null;
        btnClose = null;
        btnCloseStart = null;
        newSpots = null;
        zapros = null;
        // Detaches each adapter before dropping the reference, then nulls the views; nulling the
        // static adapter makes obnovit do nothing until a view is bound again.
        list.setAdapter(null);
        adapter = null;
        list = null;
        spFiltrPole.setAdapter(null);
        adapterfltr = null;
        spFiltrPole = null;
        spSortPole.setAdapter(null);
        adaptersort = null;
        spSortPole = null;
        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only logs; the restored state needs no extra handling here.
        Log.i(TAG, "onViewStateRestored ");
    }

}
