/*
 * Creates or edits one course made of control-point rows and saves it to the shared maps in
 * StartBaseClass and to a local text file. onCreate loads the course by index from the virtual or
 * base course map, or else builds rows from a string argument or one blank row. onViewCreated
 * binds the form and the adapter and sets handlers to add, remove and save rows. listdistkp is
 * refilled from adapter.getData() after every change, and mParamVirt, the course kind, decides
 * which views show, how the adapter lays out rows and how save builds the course.
 */
package com.melrinex.software.sfrphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melrinex.software.sfrphone.adapters.CoursesNewAdapter;
import com.melrinex.software.sfrphone.classnew.DistantClass;
import com.melrinex.software.sfrphone.classnew.InputCourseData;
import com.melrinex.software.sfrphone.classnew.PunktKPClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.FilesUtils;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CoursesNewFragment extends Fragment {

    private static final String TAG = "CoursesNewFragment";
    private static final String ARG_PARAM1 = "index";
    private static final String ARG_PARAM2 = "virtual";
    private static final String ARG_PARAM3 = "list";

    /**
     * Rows shown in the list; the adapter is built over this same list, and each add, remove,
     * close or save refills it from adapter.getData() so both hold the same rows.
     */
    public List<InputCourseData> listdistkp = new LinkedList<>();

    /**
     * The course being edited; null while creating, and a new course is assigned here on save so
     * the point loop below can read its point list.
     */
    public DistantClass dd = null;
    /**
     * Day used for a new course and whenever the day field is left empty on save.
     */
    private int tekDay = 1;
    /**
     * Key into the course map; below zero means a new course is being created.
     */
    private int indDist = -1;
    /**
     * Last spinner position handled; it starts at 0 so a first report of position 0 changes
     * nothing.
     */
    private int Sel = 0;
    /**
     * Set from the "position" fragment result and reset to 0 on save.
     */
    private int POS = 0;
    private int mParamVirt = 0;
    /**
     * Kind of the course when it was opened, or -1 for a new one; save compares it with mParamVirt
     * to see whether the kind changed.
     */
    private int smena = -1;
    private boolean Clik = false;
    /**
     * Point list passed as text; it is read only when no course index is given.
     */
    private  String listKp = "";

    private Context mContext;
    private MainActivity mainActivity;

    private LinearLayoutManager layoutManagerKp;

    private ImageView close;
    private ImageView plus;
    private ImageView minus;
    private ImageView save;

    private EditText etnaim;
    private EditText etnum;
    private EditText etdlina;
    private EditText etday;

    private RecyclerView lwNew;
    private LinearLayout llnaim;
    private LinearLayout llzachet;
    private LinearLayout lldlina;
    private TextView th2;
    private TextView th3;
    private TextView th4;
    private TextView th5;
    private TextView th6;
    Spinner spnaim;
    private CoursesNewAdapter adapter;

    public CoursesNewFragment() {
        // Required empty public constructor
    }

    /**
     * param1 is the course index (negative for a new course), param2 the kind, param3 the points
     * as text for a new course.
     */
    public static CoursesNewFragment newInstance(int param1, int param2, String param3) {
        CoursesNewFragment fragment = new CoursesNewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3, param3);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the activity so save can call showResult on it; a host that is not MainActivity leaves
     * both fields unset.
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
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            mContext = activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            indDist = getArguments().getInt(ARG_PARAM1);
            mParamVirt = getArguments().getInt(ARG_PARAM2);
            listKp = getArguments().getString(ARG_PARAM3);
        }
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "indDist: "+indDist+ " дистанции "+StartBaseClass.getVirtualKpCouseMap().size());
        tekDay = StartBaseClass.getCurrentDaySor();
        // An index chooses an existing course, and its own points become the rows; without one,
        // rows come from listKp or a single blank row.
        if (indDist >= 0) {
            if (mParamVirt == 2) {
                dd = StartBaseClass.getVirtualKpCouseMap().get(indDist);
            } else {
                dd = StartBaseClass.getBaseCourseMap().get(indDist);
            }
            // Rows are built from the map values in the map's own iteration order.
            Map<Integer, Integer[]>mks=dd.getKpCourseMap();
            mParamVirt = dd.getVidCourse();
            smena = mParamVirt;
            // mParamVirt is overwritten with the course's own kind here, so the value passed in
            // arguments only chooses which map is searched; smena keeps this original kind to
            // detect a later change of kind on save.
            // сборщик знает вид 0 (метры) и 2 (виртуальный); у рогейна (1) тоже метры
            listdistkp = Jon.sborListNewDistKp(new LinkedList<>(mks.values()), mParamVirt == 2 ? 2 : 0);
        }
        else {
            // A non-empty points string is parsed with the kind given in the arguments.
            if (listKp.length()>0) {
                listdistkp = Jon.sborListNewDistKp(listKp, mParamVirt);
            }
            else {
                // Six zero cells give the list one editable row to start from.
                Integer[] nn = {0, 0, 0, 0, 0, 0};
                listdistkp.add(new InputCourseData(nn, false));
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates and looks up views; all values and handlers are set in onViewCreated once
        // the adapter exists.
        View view = inflater.inflate(R.layout.fragment_courses_new, container, false);
        close = view.findViewById(R.id.imgad_btn_close);
        plus = view.findViewById(R.id.imgad_btn_plus);
        minus = view.findViewById(R.id.imgad_btn_minus);
        save = view. findViewById(R.id.imgad_btn_save);
        etnaim = view. findViewById(R.id.etad_name);
        etnum = view. findViewById(R.id.etad_num);
        etdlina = view. findViewById(R.id.etad_long);
        etday = view. findViewById(R.id.etad_day);
        spnaim = view. findViewById(R.id.sp_zachet);

        lwNew=view.findViewById(R.id.lw_dist_new);
        llnaim=view.findViewById(R.id.ll_etname);
        llzachet=view.findViewById(R.id.ll_etzachet);
        lldlina=view.findViewById(R.id.ll_etlong);
        th2=view.findViewById(R.id.txth_2);
        th3=view.findViewById(R.id.txth_3);
        th4=view.findViewById(R.id.txth_4);
        th5=view.findViewById(R.id.txth_5);
        th6=view.findViewById(R.id.txth_6);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tied to the view lifecycle owner, so the listener is dropped with the view.
        getParentFragmentManager().setFragmentResultListener("position", getViewLifecycleOwner(), (key, bundle) -> {
            POS = bundle.getInt("data");
            Log.e(TAG+" "+Jon.logWithLineNumber()+": ","получили номер позиции " + POS);
        });
        layoutManagerKp = new LinearLayoutManager(getContext());
        lwNew.setLayoutManager(layoutManagerKp);

        // The adapter works on listdistkp itself, with the kind that sets its row layout.
        adapter = new CoursesNewAdapter(mContext, listdistkp, mParamVirt);
        lwNew.setAdapter(adapter);
        // строка перерисовывается в своем виде: иначе фокус поля уходит в новый вид строки и снова выделяет ее
        ((SimpleItemAnimator) lwNew.getItemAnimator()).setSupportsChangeAnimations(false);

        // An edited course fills the form from dd; for kind 2 only the virtual point number is
        // shown, since name, credit and length are hidden.
        if (indDist >= 0&&dd!=null) {
            etday.setText(String.valueOf(dd.getDayCourse()));
            if (mParamVirt < 2) {
                etnum.setText(dd.getNomerUchF());
                etnaim.setText(dd.getNameCourse());
                etdlina.setText(String.valueOf(dd.getDlinaCourse()));
                spnaim.setSelection(dd.getVidCourse());
            } else{
                etnum.setText(String.valueOf(dd.getNomerVirtualKP()));
            }
        } else {
            // A new course starts on the current day, with the spinner on the kind passed in.
            etday.setText(String.valueOf(tekDay));
            // вид новой дистанции из аргументов (0 или 1) показывается в списке зачета
            if (mParamVirt < 2) spnaim.setSelection(mParamVirt);
        }
        // Called before the spinner handler is set so headers already match the starting kind.
        vidBloka();
        spnaim.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(@NonNull AdapterView <?> par, View view, int pos, long id) {
                // Only a real change is handled. If the spinner first reports position 0 for a
                // kind-2 course, Sel is 0 and nothing happens, so the course is not turned into
                // kind 0.
                if (Sel != pos) {
                    Sel = pos;
                    mParamVirt=Sel;
                    Log.e(TAG+" "+Jon.logWithLineNumber()+": ","ROG = Sel "+Sel);
                    adapter.smenaROG(mParamVirt);
                    vidBloka();
                    Clik=false;
                }
            }
            @Override
            public void onNothingSelected(AdapterView <?> parent) {
            }
        });
        // Inserts a blank row after the selected row, or at the end when none is selected.
        plus.setOnClickListener(v -> {
            // Создаем новый элемент
            InputCourseData nnc = new InputCourseData(0,0,0);
            nnc.setSelect(true);
            // Получаем текущую выбранную позицию
            int selectedPos = adapter.findSelectedPosition();
            int positionToAdd;

            // Example: with 3 rows and row 1 selected the new row goes to 2; with none selected it
            // goes to 3.
            if (selectedPos == RecyclerView.NO_POSITION) {
                // Если ничего не выбрано - добавляем в конец
                positionToAdd = adapter.getItemCount();
                Log.e(TAG, "Нет выбранной позиции, добавляем в конец: " + positionToAdd);
            } else {
                // Если есть выбранная позиция - добавляем ПОСЛЕ неё
                positionToAdd = selectedPos + 1;
                Log.e(TAG, "Выбрана позиция " + selectedPos + ", добавляем после: " + positionToAdd);

                // Защита от выхода за границы
                if (positionToAdd > adapter.getItemCount()) {
                    positionToAdd = adapter.getItemCount();
                }
            }

            // Добавляем новый элемент
            int newPosition = adapter.addNewItem(positionToAdd, nnc);

            // Обновляем список
            listdistkp.clear();
            listdistkp.addAll(adapter.getData());

            Log.e(TAG, "Добавлено на позицию: " + newPosition + ", общий размер: " + adapter.getItemCount());

            // Прокручиваем к новому элементу
            lwNew.post(() -> lwNew.smoothScrollToPosition(newPosition));
        });

        lwNew.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // When a drag starts, the keyboard is hidden and the attached rows lose focus, so
                // no field stays focused while rows are reused.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Пользователь начал скролл - скрываем клавиатуру
                    hideKeyboard();
                    clearFocusInRecyclerView(recyclerView);
                }
            }
        });
        minus.setOnClickListener(v -> {
            // Removing needs a selected row; with none, only a short toast appears.
            int indPos = adapter.findSelectedPosition();
            if (indPos == -1||indPos == -1) {
                Jon.static_toast_short("Выберите пункт для удаления.");
                return;
            }
            adapter.removeItem(indPos);
            listdistkp.clear();
            listdistkp.addAll(adapter.getData());
        });
        // Leaves without saving; the rows are synced and logged first.
        close.setOnClickListener(view1 ->{
            listdistkp.clear();
            listdistkp.addAll(adapter.getData());
            for (InputCourseData n : listdistkp) {
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", " listdistkp: " +
                        n.getEt1()+", "+n.getEt2()+", "+n.getEt3()+", "+n.getEt4()+", "+n.getEt5()+", "+n.getEt6()+", "+n.getSelect());
            }
            ((MainActivity) requireActivity()).onBackPressed();
        });
        // Checks the input, builds or updates the course, registers its points, appends changed
        // lines to Baza.sfrx and returns.
        save.setOnClickListener(v -> {
            String num = etnum.getText().toString().trim();
            int dlina=0;
            listdistkp.clear();
            listdistkp.addAll(adapter.getData());
            List<Integer[]> lkp = new LinkedList<>();
            // Only rows with a positive first cell become points. For kind 0 the second cells are
            // summed: rows (31, 200), (0, …), (45, 350) give 2 points and a length of 550.
            for (InputCourseData indat : listdistkp) {
                if (indat.getEt1()>0) {
                    lkp.add(indat.getStroka(mParamVirt));
                    if (mParamVirt == 0) {
                        dlina += indat.getEt2();
                    }
                }
            }
            // Kind 2 needs at least one point; kinds 0 and 1 need a name.
            if (mParamVirt==2&&lkp.size()==0){
                Jon.static_toast_long("Введите хотя бы один пункт.");
                return;
            }
            if (mParamVirt<2&&etnaim.getText().toString().trim().length()==0){
                Jon.static_toast_long("Введите название дистанции!");
                return;
            }
            mainActivity.showResult(0);
            String stroka="";
            String str = etnaim.getText().toString().trim();
            String name="";
            // Kind 2 is named "VCont_" plus the number. Kind 0 keeps the typed name, as does a
            // kind-1 name that already starts with "Rog"; any other kind-1 name gets "Rog_" in
            // front, so "Forest" becomes "Rog_Forest".
            if (mParamVirt==2){
                name="VCont_"+num;
            } else if (mParamVirt==0||str.startsWith("Rog")){

                    name=str;

            } else {
                name= "Rog_"+str;
            }
            int tD=tekDay;
            int dlina1=0;
            // Kinds 0 and 1 take number, day and length from the form; an empty number becomes "0"
            // and an empty day or length keeps its default.
            if (mParamVirt<2){
                if (num.length()==0){
                    num="0";
                }
                if (etday.getText().toString().trim().length()>0) {
                    tD = Integer.parseInt(etday.getText().toString().trim());
                }
                if (etdlina.getText().toString().trim().length()>0) {
                    dlina1 = Integer.parseInt(etdlina.getText().toString().trim());
                }
            }
            // A kind-0 length left at 0 takes the summed row length, 550 in the example above.
            if (mParamVirt==0&&dlina1==0) {
                dlina1=dlina;
            }
            // The course text is taken before the changes so that only a changed course adds a
            // line to the file.
            if (dd!=null) { //если редактируем существеющий класс
                String strDDstar=dd.getCourseString();
                dd.setNameCourse(name);
                dd.setDayCourse(tD);
                dd.setKpCourseListAll(lkp);
                dd.setVidCourse(mParamVirt);
                if (mParamVirt<2) {
                    dd.setNomerUchF(num);
                    dd.setDlinaCourse(dlina1);
                }
                else{
                    dd.setNomerVirtualKP(num.length()>0?Integer.parseInt(num):0);
                }
                stroka=stroka+(dd.getCourseString().equals(strDDstar)?"":dd.getCourseString()+(dd.getCourseString().length()>0?"\n":""));
            } else { //если создаем новый класс
                if (mParamVirt==2) {
                    // An empty number gives a new virtual course the number -1.
                    dd=new DistantClass(lkp, (num.length() > 0 ? Integer.parseInt(num) : -1));
                } else{
                    dd=new DistantClass(mParamVirt, name, num, dlina1, tD, lkp);
                }
                stroka=stroka+dd.getCourseString()+(dd.getCourseString().length()>0?"\n":"");
                if (mParamVirt==2) {
                    // A new virtual course is also entered as a point under its own number, with 0
                    // passed as the second value.
                    PunktKPClass pk = new PunktKPClass(dd.getNomerVirtualKP(),0);
                    StartBaseClass.getPunktKPMap().put(pk.getNumKP(), pk);
                    stroka = stroka + pk.getKPStroka() + "\n";
                }
            }
            // z is the penalty for points. It is 0 only when an existing course changes its kind
            // to 1, otherwise -1.
            int z = -1; // без штрафа
            if (smena>=0&&(smena!=mParamVirt)&&mParamVirt==1) {z = 0; // нулевой штраф для пунктов, если вид дистанции сменился на РОГ
            }
            // Points missing from the point map are added with z; points already there get z only
            // on that change to kind 1. Each added or changed point adds a line to the file text,
            // and an exception skips only that point.
            for (int nkp:dd.getKpCourseSpisok()) {
                try {
                    if (!StartBaseClass.getPunktKPMap().containsKey(nkp)){
                        PunktKPClass pk=new PunktKPClass(nkp,z);
                        StartBaseClass.getPunktKPMap().put(pk.getNumKP(), pk);
                        stroka=stroka+pk.getKPStroka()+"\n";
                    } else if (smena>=0&&(smena!=mParamVirt)&&mParamVirt==1){
                        PunktKPClass pk=StartBaseClass.getPunktKPMap().get(nkp);
                        pk.setShtraf(z);
                        stroka=stroka+pk.getKPStroka()+"\n";
                    }
                }catch (Exception e){}
            }
            // The file is appended to only when some course or point line was produced.
            if (stroka.length()>0){FilesUtils.saveTxtDocumentLocal(mContext, "Baza.sfrx", stroka, "append");}
            // The refresh call gets "12" for virtual courses and "01" otherwise.
            Jon.fragmentStartStreaming("obnov", mParamVirt == 2 ? "12" : "01");
            // Rows and position are cleared before leaving, because the saved course now lives in
            // the maps.
            listdistkp.clear();
            POS=0;
            mainActivity.showResult(8);
            ((MainActivity) requireActivity()).onBackPressed();
        });
    }
    /**
     * Uses the window of the focused view; with no focused view nothing is hidden.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) requireActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = requireActivity().getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    /**
     * Walks only the rows currently attached to the list.
     */
    private void clearFocusInRecyclerView(RecyclerView recyclerView) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            clearFocusInView(child);
        }
    }

    /**
     * Descends through nested groups and clears focus on every EditText it reaches.
     */
    private void clearFocusInView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearFocusInView(group.getChildAt(i));
            }
        } else if (view instanceof EditText) {
            view.clearFocus();
        }
    }

    /**
     * Kind 2 hides the name, credit and length blocks and header 2 and shows headers 3 to 6. Kinds
     * 0 and 1 hide headers 3 to 6, and header 2 shows only for kind 0.
     */
    private void vidBloka(){
        if (mParamVirt==2){
            llnaim.setVisibility(View.GONE);
            llzachet.setVisibility(View.GONE);
            lldlina.setVisibility(View.GONE);
            th2.setVisibility(View.GONE);
            th3.setVisibility(View.VISIBLE);
            th4.setVisibility(View.VISIBLE);
            th5.setVisibility(View.VISIBLE);
            th6.setVisibility(View.VISIBLE);
        } else {
            if (mParamVirt==1){
                th2.setVisibility(View.GONE);
            } else {
                th2.setVisibility(View.VISIBLE);
            }
            th3.setVisibility(View.GONE);
            th4.setVisibility(View.GONE);
            th5.setVisibility(View.GONE);
            th6.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Очищаем все ссылки
        lwNew.setLayoutManager(null);
        layoutManagerKp = null;
        lwNew.setAdapter(null);
        adapter = null;
        lwNew=null;
        close = null;
        plus = null;
        minus = null;
        save = null;
        etnaim = null;
        etnum = null;
        etdlina = null;
        etday = null;
        spnaim = null;
        llnaim=null;
        llzachet=null;
        lldlina=null;
        th2=null;
        th3=null;
        th4=null;
        th5=null;
        th6=null;
        super.onDestroyView();
    }
}
