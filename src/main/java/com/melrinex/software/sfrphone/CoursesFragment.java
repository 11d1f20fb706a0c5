/*
 * Shows the course data of the current competition day in three switchable views: the sorted
 * control points, the day's course details and the day's virtual courses built from control
 * points. Lists are created in onCreate, their adapters are attached 50 ms after the view exists,
 * and sborDannDist then refills them from StartBaseClass using a string of digit keys, with obn
 * recording which lists still need a redraw. A picked text file is read on the executor, merged
 * into the course base, and followed by a dialog that assigns the day's courses to runner groups
 * and appends changed group rows to Baza.sfrx. The plus button collects control point numbers 10
 * to 99 in a checkbox grid and opens CoursesNewFragment with them.
 */
package com.melrinex.software.sfrphone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.software.sfrphone.adapters.CheckBoxGridAdapter;
import com.melrinex.software.sfrphone.adapters.CoursesAdapter;
import com.melrinex.software.sfrphone.adapters.UniversalBaseAdapter;
import com.melrinex.software.sfrphone.classnew.DistantClass;
import com.melrinex.software.sfrphone.classnew.PunktKPClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.FilesUtils;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Фрагмент списка дистанций
 */


public class CoursesFragment extends Fragment {

    private static final int REQUEST_CODE_YESNO_DIALOG_FRAGMENT = 1000;
    private final static String TAG = "CoursesFragment";
    private LinearLayoutManager layoutManagerKp;
    private List<PunktKPClass> kpSpisokList;     // данные для прорисовки кп
    private List<DistantClass> distantsList;     // данные для прорисовки детали дистанции
    private List<DistantClass> virtualDList;      // данные для прорисовки дистанции из списка контрольных точек
    private CoursesAdapter courseAdapter; // берет данные из kpSpisokList и рисует кп
    private RecyclerView rwKp;    // контрольные точки
    private ListView lwDist;   //список кп дистанции
    private ListView lwVirt;   //список виртуальной дистанции
    private LinearLayout kpll; // вьюха с кп
    private HorizontalScrollView hscrlDist, hscrlVirt; //скролл с данными дистанции и Списков
    private RadioButton rbtnKp, rbtnD, rbtnV; // переключатели данных
    private TextView poleKp, poleD, poleV;//подложка для подчеркивания включенной кнопки
    private ImageView imgHomeBtn, imgOcadBtn, imgProverka, imgPlus;//кнопки домой и оцад,, проверки, добавления дистанции
    private GridView gridView;    // сетка выбора кп
    private CheckBoxGridAdapter adapter = null;
    private List<Integer[]> checkedStates; // выьбор кп
    /**
     * Day number compared with each course's getDayCourse, and used as the offset into group rows
     * as tekDay*6+1 when saving course assignments.
     */
    private int tekDay = 1;
    /**
     * Global course index of the last long-clicked row; only logged before the editor fragment is
     * opened.
     */
    private int indDist = -1;
    /**
     * VIDD is 0 while the details view was last chosen and 2 for the virtual view, and is passed
     * to the adapters and to CoursesNewFragment; POSind is the selected row of whichever list is
     * visible, -1 for none, and is reset to -1 on every mode switch.
     */
    private int VIDD = 0, POSind = -1;
    /**
     * Each digit present means that list still needs a redraw; every key handler removes all
     * occurrences of its digit once it has refreshed the adapter.
     */
    private String obn = ""; //строка для проверки ключа обновления 0-дистанции 1-кп 2-виртуальная;
    private Context mContext;
    private Map<String,String> dataAlert;    // данные дистанций группам
    private UniversalBaseAdapter adapterDist;   // берет данные из distantsList и рисует ListView
    private UniversalBaseAdapter adapterVirt; // берет данные из virtualDList и рисует виртуальную дистанцию ListView

    private MainActivity mainActivity;

   //*********************************************************************************************

    public CoursesFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; all state comes from StartBaseClass when the fragment is created.
     */
    public static CoursesFragment newInstance() {
        CoursesFragment fragment = new CoursesFragment();
        return fragment;
    }

    /**
     * Both fields are set only when the host is MainActivity; any other host leaves them null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
            this.mContext = context;
         }
    }

    /**
     * Sets the same two fields as the Context overload, so it makes no difference which of the two
     * callbacks assigns them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            this.mainActivity = (MainActivity) activity;
            this.mContext = activity;
        }
    }
    /**
     * The lists are created here rather than with the view, so they outlive onDestroyView and a
     * recreated view rebinds the same list objects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tekDay = StartBaseClass.getCurrentDaySor();
        // список кп для сетки из списка всех кп
        Collection<PunktKPClass> col = StartBaseClass.getPunktKPMap().values();
        kpSpisokList = new ArrayList<>(col);
        // Ascending by control point number through subtraction; for example numbers 45, 12 and 31
        // become 12, 31, 45.
        Collections.sort(kpSpisokList, (o1, o2) -> o1.getNumKP() - o2.getNumKP());
        // переменная для дистанции по номеру пунктов
        distantsList = new LinkedList<>();
        virtualDList = new LinkedList<>();
    }

    /**
     * Only inflates the layout and looks up views; adapters, data and listeners are attached in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // создаем вью
        View v = inflater.inflate(R.layout.fragment_courses, container, false);
        // назначение полей
        rwKp = v.findViewById(R.id.gw_course_kp); // recyclervew блок кп
        lwDist = v.findViewById(R.id.gw_dist); // ListView блок детали дистанции
        lwVirt = v.findViewById(R.id.gw_virt); //ListView блок виртуальней дистанции
        kpll = v.findViewById(R.id.ll_kp_blok); // вьюха с кп
        hscrlDist = v.findViewById(R.id.hscroll_dist); // скролл дистанции
        hscrlVirt = v.findViewById(R.id.hscroll_virt); // скролл вриртуального списка кп
        rbtnKp = v.findViewById(R.id.rbtn_kp);      // радио кнопка кп
        rbtnD = v.findViewById(R.id.rbtn_dist);
        rbtnV = v.findViewById(R.id.rbtn_grozdi);
        poleKp = v.findViewById(R.id.txtcours_kp);  // подчеркиваем полоской поля кнопок выбора вида
        poleD = v.findViewById(R.id.txtcours_dist);
        poleV = v.findViewById(R.id.txtcours_grozdi);
        imgHomeBtn = v.findViewById(R.id.ivcourses_home);   //назад
        imgOcadBtn = v.findViewById(R.id.ivcourses_ocad);   //импорт из оцад
        imgProverka = v.findViewById(R.id.btnfinish_proverka_all);   //проверка
        imgPlus = v.findViewById(R.id.btnfinish_new_course);   //редактировать / добавить дистанцию отметками кп

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        // The listener is tied to the view lifecycle, so results sent under the key "obnov" are
        // delivered only while this view exists.
        super.onViewCreated(v, savedInstanceState);
        // слушатель данных с других фрагментов
        getParentFragmentManager().setFragmentResultListener("obnov", getViewLifecycleOwner(),
                (key,bundle) -> {
                    // obn is replaced, not merged, so keys still pending from an earlier message
                    // are dropped; for example "02" reloads the details and the virtual list.
                    obn = bundle.getString("data");//"0", 1, "2"
                    sborDannDist(obn);
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "получили номер для обновления " + obn);
        });

        // показываем заслонку, пока данные загружаются
        mainActivity.showResult(0);

// назначаем данные и видимость
        v.postDelayed(() -> {
                    // The adapters must exist before sborDannDist("02") below, because its
                    // branches call notifyDataSetChanged on them.
                    layoutManagerKp = new LinearLayoutManager(getContext()); //общий класс устанавливает линейный макет
                    rwKp.setLayoutManager(layoutManagerKp);
                            courseAdapter = new CoursesAdapter(getContext(), kpSpisokList);
                                    rwKp.setAdapter(courseAdapter);
                    // Both adapters receive VIDD's value at this moment, 0, since an int is passed
                    // by value; later mode switches do not reach them.
                    adapterDist = new UniversalBaseAdapter("CoursesFragment", mContext, distantsList, tekDay, "dist",VIDD);
                        lwDist.setAdapter(adapterDist);
                    adapterVirt = new UniversalBaseAdapter("CoursesFragment", mContext, virtualDList, tekDay, "virt",VIDD);
                        lwVirt.setAdapter(adapterVirt);

            // The KP view is the starting mode, matching the visibility set a few lines below.
            rbtnKp.setChecked(true);
            // The KP list is not reloaded here because onCreate already filled it; digit order
            // does not matter since each branch tests with contains.
            sborDannDist("02"); // заполняем данными дистанции и виртуальные дистанции
            hscrlDist.setVisibility(View.GONE);
            hscrlVirt.setVisibility(View.GONE);
            kpll.setVisibility(View.VISIBLE);
            // Adding a course makes sense only in the details or virtual view, so the button stays
            // disabled in KP mode.
            imgPlus.setEnabled(false); // кнопка рисования сетки кп дистанции неактивная

// слушатели нажатий в строках
            // КЛИК по строке дистанции - выделение или снятие выделения
            lwDist.setOnItemClickListener((parent, itemClicked, position, id) -> {
                // A second tap on the selected row clears the selection; for example tapping row 3
                // sets POSind to 3 and tapping it again sets it back to -1.
                if (POSind == position) {
                    adapterDist.setActivPos(-1);
                    itemClicked.setSelected(false);
                    POSind = -1;
                }else{
                    adapterDist.setActivPos(position);
                    itemClicked.setSelected(true);
                    POSind = position;}
            });
            // долгий КЛИК - редактирование дистанции по кп
            lwDist.setOnItemLongClickListener((adapterView, view, i, l) -> {
                // The editor receives the row's global course index, the current VIDD and an empty
                // control point string.
                indDist = distantsList.get(i).getGlobalIndCourse();
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "выбрана дистанция с индексом" + indDist);
                ((MainActivity) requireActivity()).replaceFragment(CoursesNewFragment.newInstance(indDist,VIDD,""), "CoursesNewFragment", true);
                return false;
            });

             //************** список виртуальная дистанция
            // КЛИК по строке дистанции - выделение или снятие выделения
            lwVirt.setOnItemClickListener((parent, itemClicked, position, id) -> {
                // Shares POSind with the details list; this is consistent only because switching
                // modes resets POSind.
                if (POSind == position) {
                    adapterVirt.setActivPos(-1);
                    itemClicked.setSelected(false);
                    POSind = -1;
                }else{
                    adapterVirt.setActivPos(position);
                    itemClicked.setSelected(true);
                    POSind = position;}
            });
            // долгий КЛИК - редактирование виртуальной дистанции по номеру
            lwVirt.setOnItemLongClickListener((adapterView, view, i, l) -> {
                // indDist holds the global index for logging, while the editor itself is opened
                // with the row's virtual number.
                indDist = virtualDList.get(i).getGlobalIndCourse();
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "выбрана вирт дистанция с индексом" + indDist);
                ((MainActivity) requireActivity()).replaceFragment(CoursesNewFragment.newInstance(virtualDList.get(i).getNomerVirtualKP(),VIDD,""), "CoursesNewFragment", true);
                return false;
            });
                //******************слушатели переключения режима отображения
            // слушатель переключения на кп
            rbtnKp.setOnClickListener(V -> {
                // VIDD is left unchanged, so after visiting KP mode it still holds 0 or 2 from the
                // previous mode, which the import and the plus dialog then use.
                hscrlDist.setVisibility(View.GONE);
                hscrlVirt.setVisibility(View.GONE);
                kpll.setVisibility(View.VISIBLE);
                imgPlus.setEnabled(false);
                // sborDannDist never removes "1", so after a KP reload this is the only place that
                // clears that key.
                if (obn.contains("1")){
                    courseAdapter.notifyDataSetChanged();
                    obn = obn.replace("1","");
                }
                POSind = -1;
            });
            // слушатель переключения на Детали
            rbtnD.setOnClickListener(V -> {
                kpll.setVisibility(View.GONE);
                hscrlDist.setVisibility(View.VISIBLE);
                hscrlVirt.setVisibility(View.GONE);
                imgPlus.setEnabled(true);
                // Marks the details list as the target for imports, row selection and new courses.
                VIDD = 0;
                // The key is present only if the list was not already refreshed by sborDannDist
                // after the last update message.
                if (obn.contains("0")){
                    adapterDist.notifyDataSetChanged();
                    obn = obn.replace("0","");
                }
                POSind = -1;
            });
            // слушатель переключения на Виртуальный Список из контрольных точек
            rbtnV.setOnClickListener(V -> {
                kpll.setVisibility(View.GONE);
                hscrlVirt.setVisibility(View.VISIBLE);
                hscrlDist.setVisibility(View.GONE);
                imgPlus.setEnabled(true);
                if (obn.contains("2")) {
                    adapterVirt.notifyDataSetChanged();
                    obn = obn.replace("2","");
                }
                // Set after the refresh; VIDD 2 makes imports and the plus dialog work on virtual
                // courses.
                VIDD = 2;
                POSind = -1;
            });
                //***********************слушалки кнопок
                // слушатель кнопки назад(инфо результаты)
            imgHomeBtn.setOnClickListener(V -> ((MainActivity) requireActivity()).onBackPressed());
                // слушатель кнопки проверки вообще всего
            imgProverka.setOnClickListener(v1 -> zapuskProverka());
                // слушатель кнопки импорта из оцад
            imgOcadBtn.setOnClickListener(v1 -> zaprosPosIzmenenie());
            // слушатель редактора дистанции
            imgPlus.setOnClickListener(view1 -> {
                // Shows the overlay; it is hidden again by numberKpSelectionDialog once the dialog
                // is on screen.
                mainActivity.showResult(0);
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Запускаем рунаблле");
                Thread thread = new Thread(() ->{
                    // A fresh list of 90 pairs, number and flag, from 10 to 99; for example the
                    // first entry is [10, 0] and the last [99, 0].
                    checkedStates = new ArrayList<>();
                    // Заполняем массив значениями 01 0-не выбран 1-выбран, uncheckes по умолчанию
                    for (int i = 10; i <= 99; i++) {
                        checkedStates.add(new Integer[]{i, 0});
                    }
                });
                // A daemon thread does not keep the process alive, though join below waits for it
                // anyway.
                thread.setDaemon(true);
                thread.start();
                try {
                    // Waiting here guarantees the list is complete before the dialog adapter reads
                    // it.
                    thread.join();
                } catch (InterruptedException e) {
                    // On interruption the dialog still opens, with whatever pairs were added so
                    // far.
                    System.out.println("str CoursesFragment " + com.melrinex.software.sfrphone.filesdop.Jon.logWithLineNumber() + ":  Interrupted");
                }
                // запускаме диалог с выбором кп
                    numberKpSelectionDialog(VIDD);

            });
        }, 50);
    }

    // создаец сетку выбора кп для составления дистанции
    private void numberKpSelectionDialog(int vid) {
        // The vid argument only chooses the prompt text; the OK handler reads the VIDD field
        // instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_number_selection, null);

        gridView = dialogView.findViewById(R.id.gridView);
        // Создаем адаптер для сетки с чекбоксами
        adapter = new CheckBoxGridAdapter(mainActivity, checkedStates);
        gridView.setAdapter(adapter);
        // With four columns the 90 numbers fill 23 rows, the last one holding two cells.
        gridView.setNumColumns(4);
        String txt;

        if (vid == 2) {
            txt = ("Отметьте пункты, которые стоят на местности");
        }else{
            txt = "Отметьте пункты, которые есть в дистанции";
        }
        builder.setView(dialogView)
                .setMessage(txt)
                .setPositiveButton("OK", (dialog, id) -> {
                    // Every pair with flag 1 contributes its number; for example flags on 31 and
                    // 45 give "31,45", and no flags give an empty string with index -1 meaning a
                    // new course.
                    if (checkedStates.size()>0){
                        List<String> arrvirt = new ArrayList<String>();
                        for (Integer i[]: checkedStates){
                            if (i[1]==1) {
                                arrvirt.add(String.valueOf(i[0]));
                            }
                        }
                        // тут передавать цифры через запятую с выбранными кп!
                        ((MainActivity) requireActivity()).replaceFragment(CoursesNewFragment.newInstance(-1,VIDD, String.join(",", arrvirt)), "CoursesNewFragment", true);
                        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Выбраны " + checkedStates.toString()); // for debug
                        // The list is emptied after use; the next plus click builds it again from
                        // scratch.
                        checkedStates.clear();
                    }
                    dialog.dismiss();
                })
                .setNegativeButton("Отмена", (dialog, id) -> {
                    checkedStates.clear();
                    dialog.dismiss(); // User cancelled the dialog.
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Hides the overlay shown by the plus button handler.
        mainActivity.showResult(8);
    }

// общий сбор данных по дистанциям из списков класса
    // tip - строка из ключей: 0 - дистанции, 1 - кп, 2 - виртуальные дистанции
    private void sborDannDist(String tip){
        // Each digit in tip selects one list to clear and rebuild: "1" the control points, "0" the
        // day's course details, "2" the day's virtual courses; for example "012" rebuilds all
        // three, while an empty string rebuilds none but still hides the overlay.
        MainActivity.taskExecutorClass.executeDelayed(() -> {
            // готовим данные кп
            if (tip.contains("1")) {
                // Cleared and refilled in place, so the adapter created in onViewCreated keeps
                // pointing at the same list.
                kpSpisokList.clear();
                kpSpisokList.addAll(StartBaseClass.getPunktKPMap().values());
                Collections.sort(kpSpisokList, (o1, o2) -> o1.getNumKP() - o2.getNumKP());
                courseAdapter.notifyDataSetChanged();
                Log.e(TAG + " " + com.melrinex.software.sfrphone.filesdop.Jon.logWithLineNumber() + ": ", "kpSpisokList " +kpSpisokList.size());
            }
            // готовим данные список деталей
            if (tip.contains("0")) {
                distantsList.clear();
                for (DistantClass dd : StartBaseClass.getBaseCourseMap().values()) {// (1)все существующие дистанции по дням
                    // Only courses of tekDay are kept; courses of other days stay in
                    // StartBaseClass but are not shown.
                    if (dd.getDayCourse() == tekDay) {
                        distantsList.add(dd); // (2) дистанции текущего дня
                    }
                }
                // Ascending by global index; for example indexes 5, 2 and 9 become 2, 5, 9.
                Collections.sort(distantsList, (o1, o2) -> o1.getGlobalIndCourse() - o2.getGlobalIndCourse());
                adapterDist.notifyDataSetChanged();
                // Removes the key because this list was just redrawn; "1" is not removed by the KP
                // branch.
                obn = obn.replace("0","");

            }
            // данные виртуальной дистанции
            if (tip.contains("2")) {
                virtualDList.clear();
                // Same day filter as the details branch, but over the virtual course map.
                for (DistantClass dd : StartBaseClass.getVirtualKpCouseMap().values()) {// (1)все существующие дистанции по дням
                    if (dd.getDayCourse() == tekDay) {
                        virtualDList.add(dd); // (2) дистанции текущего дня
                    }
                }
                Collections.sort(virtualDList, new Comparator<DistantClass>() {
                    @Override
                    public int compare(DistantClass o1, DistantClass o2) {
                        // Boxed values are compared with compareTo, so the order is ascending by
                        // virtual number without subtraction.
                        Integer num1 = o1.getNomerVirtualKP();
                        Integer num2 = o2.getNomerVirtualKP();
                        return num1.compareTo(num2); // Сравнение по возрастанию
                    }
                });
                adapterVirt.notifyDataSetChanged();
                // Removes the key so the virtual view's button does not redraw the list a second
                // time.
                obn = obn.replace("2","");
            }
            // Hides the overlay whichever lists were rebuilt.
            mainActivity.showResult(8);
            Log.e(TAG + " " + com.melrinex.software.sfrphone.filesdop.Jon.logWithLineNumber() + ": ", "Создали дистанции " + virtualDList.size() +" - " + distantsList.size());
        },100);
    }

   // проверка на активность выбранного поля - можно загружать с оцад данные чтобы переписать файл или просто загрузить
    private void zaprosPosIzmenenie() {
        // VIDD only takes the values 0 and 2 in this class, so the test amounts to no row being
        // selected; from KP mode POSind is always -1 after the switch.
        if ((VIDD == 0 && POSind == -1)||(VIDD == 2 && POSind == -1)) {
            //если сработала кнопка когда не выбрано в списке не факт что поиск будет с 1 кп это оставлю на совести программеров
            openDocument();
        } else { //если выбрано в списке то надо предупредить что изменения начнутся с отмеченной позиции и предложить снять выделение
            try {
            // Confirming opens the file picker; the selected row later becomes the starting index
            // passed to setBaseCourseMapOcad. Exceptions while showing the dialog are only logged.
            new androidx.appcompat.app.AlertDialog.Builder(mContext)
                    .setMessage("Вы хотите заменить дистанции, начиная с выделенной строки?\n" +
                            "Если НЕТ, снимите выделение перед загрузкой файла.")
                    .setPositiveButton("Загрузить", (dialogInterface, i) -> openDocument()).setNegativeButton("Отмена", (dialogInterface, i) -> dialogInterface.dismiss())
                    .show();
            } catch (Exception e) {
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Ошибка показа диалога");
            }
        }
    }

    /**
     * Does nothing unless StartBaseClass reports that a base file exists; any MIME type is
     * offered, and the name is checked for ".txt" after picking.
     */
    void openDocument() { // вызов файлового менеджера
        if (!StartBaseClass.getFileBaseYes()) return;
        try {
            // A failure to launch a picker is reported with a toast asking for an external file
            // manager.
            mGetContent.launch("*/*");
        } catch (Exception exception) {
            Jon.static_toast_long(Jon.gsRes(R.string.need_external_fm));
        }
    }


    /**
     * Receives the picker result; the GetContent contract delivers null when the user cancels,
     * which ends here without showing the overlay.
     */
    private void fileSelectedOpen(Uri uri) {
        if (uri == null) {
            return;
        }
        mainActivity.showResult(0);

        // An empty path ends here; the loading overlay from the line above is hidden again, as the
        // result or error callback of the read does.
        String absolutePath = FilesUtils.getPath(uri);
        if (absolutePath.length() == 0) {
            mainActivity.showResult(8);
            return;
        }

        // Takes the text after the last slash; for example "/storage/docs/courses.txt" gives
        // "courses.txt", and a path without a slash is used whole.
        String Fname = absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Чтение файла " + Fname);
        // Only files whose name ends in ".txt" are read; any other pick gets a message and the
        // overlay is hidden.
        if (!Fname.endsWith(".txt")) {
            // The suffix test is case sensitive, so a name ending in ".TXT" is rejected.
            handleErrorRead(Fname, "Не верный формат файла!");
            return;
        }
        ContentResolver contentResolver;
        InputStream inputStream;
        try {
            contentResolver = mContext.getContentResolver();
            // openInputStream throws FileNotFoundException when the content cannot be opened,
            // which the catch below reports.
            inputStream = contentResolver.openInputStream(uri);
            // The stream is opened here on the calling thread but read on the executor. It is
            // closed in the success callback and in the error callback.
            MainActivity.taskExecutorClass.execute(() -> FilesUtils.readFiles(inputStream, "course", uri,1,true),
                    result -> {
                        // An empty result means nothing was read; only the overlay is hidden and
                        // the stream closed.
                        if (result.length() > 0){
                            Log.d(TAG + " " + Jon.logWithLineNumber() + " Дистанции: ", result);
                            int ind = -1;
                            // Because switching modes resets POSind, a selected row always belongs
                            // to the list of the current VIDD; -1 means no starting row.
                            if (VIDD == 0){
                                if (POSind >= 0){
                                    ind = distantsList.get(POSind).getGlobalIndCourse();
                                }
                            }
                            else if (VIDD == 2){
                                if (POSind >= 0){
                                    ind = virtualDList.get(POSind).getGlobalIndCourse();
                                }
                            }
                            // Returns how many new courses were loaded; the count drives both the
                            // toast and the group dialog.
                            int kolD = StartBaseClass.setBaseCourseMapOcad(result, ind);
                            if (kolD > 0) {
                                // The dialog reloads the lists with "012" when it is saved or
                                // cancelled, since tip is positive here.
                                alertShowDialogGrupp(kolD); /* приписываем дистанции группам*/
                                Jon.static_toast_long("Загружено новых дистанций " + kolD);
                            } else Jon.static_toast_long("Новых дистанций не найдено");
                        }
                        // The overlay is hidden even while the group dialog is still open.
                        mainActivity.showResult(8);
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            // A failure to close is rethrown unchecked here, while the error
                            // callback below ignores it.
                            throw new RuntimeException(e);
                        }
                    },
                    error -> {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                        // The error's string form is shown as the toast text.
                        handleErrorRead(Fname, String.valueOf(error));
                    });
        } catch (FileNotFoundException e) {
            // файл не открылся: сообщение и заставка снимается
            handleErrorRead(Fname, String.valueOf(e));
        }
    }
    // возврат ошибки в длай основной активности
    public void handleErrorRead(String nameFiles,String message) {
        // Logs a fixed message, shows the given text as a toast and hides the overlay; used for a
        // wrong suffix, a failed open and a failed read.
        Log.e(TAG + " " + com.melrinex.software.sfrphone.filesdop.Jon.logWithLineNumber() + ": ", "Ничего не получилось:( ");
        com.melrinex.software.sfrphone.filesdop.Jon.static_toast_long(message);
        mainActivity.showResult(8);
    }
   // диалог приписки дистанции группе бегунов
    private void alertShowDialogGrupp(int tip) {
        // tip is the count of newly loaded courses; when positive, both buttons rebuild all three
        // lists afterwards.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Присвоение дистанций группам");
        // Maps each group name to its assigned course name; spinner choices write into this map
        // and Save reads it back.
        dataAlert = StartBaseClass.getBaseCourseMapPoGrupp();
        LayoutInflater inflater = getLayoutInflater();
        List<String> listdist = new LinkedList<>();//Все дистанции дня
        // The empty first entry lets a group have no course, and position 0 means no preselection.
        listdist.add(""); //для дефолтной пустоты
        for (DistantClass d: StartBaseClass.getBaseCourseMap().values()) {
            if (d.getDayCourse() == tekDay) {
                listdist.add(d.getNameCourse());
            }
        } // список всех дистанций дня
        ListView listView = new ListView(mContext);
        List<String> gruppList = new ArrayList<>(dataAlert.keySet()); //список имен групп

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.item_dialog_spinner, gruppList) {
            @Override
            public View getView(int position,  View convertView, @NonNull ViewGroup parent) {
                // A fresh row is inflated on every call, so each spinner and its listener are
                // rebuilt whenever the row is redrawn.
                View currentRow = inflater.inflate(R.layout.item_dialog_spinner, null);
                LinearLayout stroka = currentRow.findViewById(R.id.stroka_list_dialog);
                TextView tvText = currentRow.findViewById(R.id.text_grupp);
                String name = gruppList.get(position);
                tvText.setText(name);

                Spinner spinner = currentRow.findViewById(R.id.distant_spinner);
                int index = 0;
                if (dataAlert.get(name) != null){
                    // indexOf gives -1 when the stored name is not among the day's courses, and 0
                    // for the empty entry; both leave the spinner at its first item.
                    index = listdist.indexOf(dataAlert.get(name));
                }
                // Создаем адаптер для спиннера дистанций
                ArrayAdapter<String> spAdapter = new ArrayAdapter<>(getContext(), R.layout.item_spiner_time, listdist);
                spAdapter.setDropDownViewResource(R.layout.item_spiner_time);
                spinner.setAdapter(spAdapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {// подключаем слушатель нажатий в списке
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // The key is the row's group name, the same string taken from gruppList
                        // for that row.
                        dataAlert.put(tvText.getText().toString(), listdist.get(arg2));
                        Log.e(TAG + " " + com.melrinex.software.sfrphone.filesdop.Jon.logWithLineNumber() + ": ", tvText.getText().toString() + " Присвоена дист. " + listdist.get(arg2));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        // ничего не выбрано
                    }
                });

                if (index > 0){
                    spinner.setSelection(index);
                }else {
                    currentRow.setTag("");
                }
                return currentRow;
            }
        };
        listView.setAdapter(adapter);
        builder.setView(listView);

        // Only groups whose course index for the day changes are written; their rows are collected
        // as tab-joined lines.
        builder.setPositiveButton("Сохранить", (dialog, which) -> {
            mainActivity.showResult(0);
            String stroka = "";
            for (int i = 0; i < StartBaseClass.getNameGruppList().size(); i++) {
                String[] grupp = StartBaseClass.getNameGruppList().get(i);
                // Each group row keeps six fields per day, and the course index sits at
                // tekDay*6+1; for example day 2 reads element 13.
                int indDist = Integer.parseInt(grupp[tekDay*6+1]);
                int newIndDist = -1;
                // A group with no entry in the map gets -1, meaning no course.
                String tag = dataAlert.get(grupp[1]);
                if (tag != null) {
                    newIndDist = StartBaseClass.getCourseIndexPoName(tag, tekDay);
                }
                // если поменяли индекс дистанции группе
                if  (indDist != newIndDist) {
                    //меняем строку в массиве базы и добавляем её в итоговую строку
                    grupp[tekDay*6+1] = String.valueOf(newIndDist);
                    // The changed row is stored back in StartBaseClass before being added to the
                    // text written to the file.
                    StartBaseClass.setkluchStrGruppMapOne(grupp);
                    stroka = stroka + String.join("\t", grupp) + "\n";
                }
            }
            if (stroka.length() > 0) {
                // Nothing is written when no group changed.
                FilesUtils.saveTxtDocumentLocal(mContext, "Baza.sfrx", stroka, "append"); // append overwrite
            }
            // The map is emptied after saving; the cancel path leaves it as it is.
            dataAlert.clear();
            if (tip > 0) sborDannDist("012");
            });
        builder.setNegativeButton("Отмена", (dialog, which) -> {
            // Cancelling still reloads the lists, since the import itself already changed the
            // course base.
            if (tip > 0) sborDannDist("012");
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void zapuskProverka(){
        // Shows the overlay and hides the keyboard before the check runs on the executor.
        mainActivity.showResult(0);
        inputNo(); //закрываем клаву)
        MainActivity.taskExecutorClass.execute(() -> StartBaseClass.proverkaFinishAll(mainActivity, false),
                result -> {
                    // A true result plays a tone; the overlay is hidden on success and on error
                    // alike.
                    if (result) mainActivity.playTone();
                    mainActivity.showResult(8);
                },
                error -> {
                    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "zapuskProverka() error: " + error.toString());
                    mainActivity.showResult(8);
                });
    }

    /**
     * Uses a view of the current mode only to get the window token; when no view matches, nothing
     * is done.
     */
    private void inputNo(){
        View v  = null;
        if (VIDD == 1) v = rwKp;
        if (VIDD == 2) v = lwVirt;
        if (VIDD == 0) v = lwDist;
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Only view references and adapters are released; the data lists and field values survive, so
     * a new view rebinds the same lists.
     */
    @Override
    public void onDestroyView() {
        rwKp.setLayoutManager(null);
        layoutManagerKp = null;
        rwKp.setAdapter(null);
        courseAdapter = null;
        rwKp = null;
        lwDist.setAdapter(null);
        adapterDist = null;
        lwDist = null;
        lwVirt.setAdapter(null);
        adapterVirt = null;
        lwVirt = null;
        kpll = null;
        hscrlDist = null;
        hscrlVirt = null;
        rbtnKp = null;
        rbtnD = null;
        rbtnV = null;
        poleKp = null;
        poleD = null;
        poleV = null;
        imgHomeBtn = null;
        imgOcadBtn = null;
        imgProverka = null;
        imgPlus = null;
        // The grid and its adapter exist only if the plus dialog was opened at least once.
        if (gridView != null && adapter != null){
            gridView.setAdapter(null);
            adapter = null;
        }
        gridView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Does not reload data; refreshes come from the "obnov" result listener and the mode
        // buttons.
        super.onResume();
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "onResume() ");

    }

    /**
     * Registered during field initialization, before the fragment is created, as the Activity
     * Result API requires; the picked Uri, or null, goes to fileSelectedOpen.
     */
    public final ActivityResultLauncher<String> mGetContent = registerForActivityResult(new ActivityResultContracts.GetContent(),
            this::fileSelectedOpen);

}
