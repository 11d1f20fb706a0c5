/*
 * Edits one competitor record kept in StartBaseClass. The record is either loaded by the key
 * passed in the fragment arguments, or is new and gets the next free number. onCreate picks the
 * record and builds the spinner data, onCreateView binds the views, and onViewCreated wires the
 * listeners, fills the fields and, after short delays, stores a snapshot of all field values in
 * ObjSports. Save compares proverkaIzmenen() with that snapshot, and only on a difference does
 * saveSportsmen rebuild the tab-separated record, update StartBaseClass, append it to Baza.sfrx on
 * MainActivity.taskExecutorClass and reload the form through obnovlenie. The chip button writes
 * the number through mainActivity.serviseNfc only when the snapshot matches the form and the
 * chip-present flag is set.
 */
package com.melrinex.software.sfrphone;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melrinex.software.sfrphone.classnew.DistantClass;
import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.FilesUtils;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * The view fields are set in onCreateView and nulled in onDestroyView, so delayed tasks that touch
 * them first check etNumb or spRezult for null.
 */
public class SportsmenRedaktorFragment extends Fragment {
    private final static String TAG = "SportsmenRedaktorFragment";
    /**
     * Argument keys: ARG_PARAM carries the record key into KLUCH, ARG_PARAM1 goes to mParam1, and
     * ARG_PARAM2 goes to position, which obnovlenie passes to SportsmenBaseFragment.obnovit.
     */
    private static final String ARG_PARAM1 = "paramFragment";
    private static final String ARG_PARAM2 = "position";
    private static final String ARG_PARAM = "NumbSport";
    /**
     * Static, so a value written by one instance's onCreate is the value every instance of this
     * fragment reads later.
     */
    private static int position = 0;
    private static String mParam1 = "";
    private MainActivity mainActivity;
    private Context mContext;
    private SoundPool soundPool;
    private int soundId;
    private EditText etNumb, etFamali, etName, etGR, etStart, etFinish, etBonus, etShtraf, etBall, etVznos, etOplata, etKoment;
    private Spinner spGrupp, spKomanda, spQvalif, spRezult;
    private FrameLayout frmRezult;
    private ImageView btnUch, btnClose, btnNInChip, btnSave, btnRavnoOplata, btnPlusKomand, btnPlusGrupp, btnRezerv;
    /**
     * arrSpRez always points at whichever array the result spinner currently shows, so a spinner
     * position maps back to a string as arrSpRez[position]. Slot 0 of arrSnjat is overwritten by
     * sborSelectRezult with the computed time.
     */
    private String[] arrSnjat = {"", "c\u043d\u044f\u0442", "c\u043d\u044f\u0442 (\u0437\u0430\u043f\u0440.)",
            "c\u043d\u044f\u0442 (\u043a/\u0432)", "\u043d/\u0441"}, arrNS = {"", "\u043d/\u0441"}, arrSpRez = arrNS;
    /**
     * Stays null for a new record until the first save builds it in saveSportsmen.
     */
    private SportsmenClass sportsmen = null;
    /**
     * Read at construction time from MainActivity.CONTEXT, so that static must already be set when
     * the fragment object is created.
     */
    InputMethodManager imm = (InputMethodManager) MainActivity.CONTEXT.getSystemService(Context.INPUT_METHOD_SERVICE);
    /**
     * Indexed by uchastie, whose values clickUchastie keeps between 0 and 2.
     */
    private Drawable[] imgRes = {MainActivity.CONTEXT.getResources().getDrawable(R.drawable.uch_1),
            MainActivity.CONTEXT.getResources().getDrawable(R.drawable.uch_2),
            MainActivity.CONTEXT.getResources().getDrawable(R.drawable.uch_3)};
    /**
     * tekDay is the 1-based current day, so every per-day list is read at index tekDay - 1; for
     * day 1 that is index 0.
     */
    private int uchastie = 0, GRUPPAInd = -1, tekDay;
    /**
     * KLUCH is empty for a new record until saveSportsmen generates it. NChip holds the number as
     * stored in the base, and etNumb shows it reformatted by tranformNumberTo.
     */
    private String KLUCH = "", NEWKOMAND = "", NChip, START = "00:00:00";
    /**
     * CLICKSELECT is set only by the touch listeners, so the selection listeners can tell a user's
     * pick from a programmatic setSelection. funcOpen blocks a second chip write while one is
     * running.
     */
    private boolean CLICKSELECT = false, NEWsports = false, otvetNFC = false, funcOpen = false;
    /**
     * The lists are the live backing data of the spinner adapters: they are mutated in place and
     * followed by notifyDataSetChanged, never swapped once the adapters exist.
     */
    private List<String> komandList = new LinkedList<>(), gruppList = new LinkedList<>(), razrjadList = new LinkedList<>(),
            rezultList = new LinkedList<>();
    private ArrayAdapter<String> komandadaptersp, gruppadaptersp, razrjadadaptersp, rezultadadaptersp;
    /**
     * Snapshot of the 17 values in proverkaIzmenen order. Until a snapshot is taken it holds 17
     * nulls, which never equal the field strings, so Save always proceeds and the chip write
     * always asks to save first.
     */
    private String[] ObjSports = new String[17];


    public SportsmenRedaktorFragment() {
        // Required empty public constructor
    }

    /**
     * Both onAttach overloads store the host only when it is a MainActivity; with any other host,
     * mainActivity and mContext stay null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
            mContext = context;
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
            mContext = context;
        }
    }

    /**
     * An empty Kluch leaves the fragment without arguments, which onCreate treats as a new record.
     * For example, newInstance("", x, 3) ignores x and 3.
     */
    public static SportsmenRedaktorFragment newInstance(String Kluch, String param2, int position) {
        SportsmenRedaktorFragment fragment = new SportsmenRedaktorFragment();
        if (Kluch.length() > 0) {
            Bundle args = new Bundle();
            args.putString(ARG_PARAM, Kluch);
            args.putString(ARG_PARAM1, param2);
            args.putInt(ARG_PARAM2, position);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The day is read once, so all later per-day reads and writes use the day that was current
        // when the fragment was created.
        tekDay  = StartBaseClass.getCurrentDaySor();
        if (getArguments() != null) {
            KLUCH = getArguments().getString(ARG_PARAM);
            mParam1 = getArguments().getString(ARG_PARAM1);
            position = getArguments().getInt(ARG_PARAM2);
            // The record is found by key. NChip and GRUPPAInd come from it, so it must exist in
            // the base map.
            sportsmen = StartBaseClass.getSportsPoKluchInBaseMap(KLUCH);
            NChip = sportsmen.getNumber();
            GRUPPAInd = sportsmen.getGroupInd();
        } else {
            // A new record proposes the highest number in the base plus one; with a maximum of 57,
            // NChip becomes "58".
            NChip = String.valueOf(StartBaseClass.getMaxNumbInBase() + 1);
            NEWsports = true;
        }

        // Spinner positions are saved as indexes (getComandsInd, getGroupInd, getSportcatInd), so
        // these lists must keep the same order as the base collections they are built from.
        komandList = Jon.sborListPoleIsMassivString(new ArrayList<>(StartBaseClass.getCommandsList().values()),1,true);
        razrjadList = new ArrayList<>(Arrays.asList(SportsmenClass.razrjad));
        gruppList = Jon.sborListPoleIsMassivString(StartBaseClass.getNameGruppList(),1,true);
        // The result list starts with the two-entry array; sborSelectRezult later switches it to
        // the longer one when start and finish are both filled.
        rezultList = new ArrayList<>(Arrays.asList(arrNS));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sportsmen_redaktor, container, false);
        // Every view found here is released in onDestroyView; a new view id added here needs a
        // matching null there.
        etNumb = view.findViewById(R.id.etred_num);
        etFamali = view.findViewById(R.id.etred_famali);
        etName = view.findViewById(R.id.etred_name);
        etGR = view.findViewById(R.id.etred_gr);
        etStart = view.findViewById(R.id.etred_start);
        etVznos = view.findViewById(R.id.etred_vznos);
        etOplata = view.findViewById(R.id.etred_oplata);
        etKoment = view.findViewById(R.id.etred_koment);
        etBonus = view.findViewById(R.id.etred_bonus);
        etShtraf = view.findViewById(R.id.etred_shtraf);
        etBall = view.findViewById(R.id.etred_ball);
        etFinish = view.findViewById(R.id.etred_finish);
        spGrupp = view.findViewById(R.id.spred_grupp);
        spKomanda = view.findViewById(R.id.spred_komand);
        spQvalif = view.findViewById(R.id.spred_razrjad);
        btnUch = view.findViewById(R.id.imgred_uch);
        btnClose = view.findViewById(R.id.img_btn_close);
        btnNInChip = view.findViewById(R.id.img_num_in_chip);
        btnSave = view.findViewById(R.id.img_btn_save);
        btnRezerv = view.findViewById(R.id.img_btn_rezerv);
        btnRavnoOplata = view.findViewById(R.id.img_btn_ravno);
        btnPlusGrupp = view.findViewById(R.id.img_btn_plus_grupp);
        btnPlusKomand = view.findViewById(R.id.img_btn_plus_komand);
        frmRezult = view.findViewById(R.id.frmred_rezult_sp);
        spRezult = view.findViewById(R.id.spred_rezult);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is bound to the view lifecycle, so "chip" results arriving after the view
        // is destroyed are not delivered. The boolean under "data" enables the chip button and
        // highlights the number field.
        getParentFragmentManager().setFragmentResultListener("chip", getViewLifecycleOwner(), (key, bundle) -> {
            Log.d(TAG + " " + Jon.logWithLineNumber() + ": ","Получили сообщение - detected-chip");
            otvetNFC = bundle.getBoolean("data");
            btnNInChip.setEnabled(otvetNFC);
            etNumb.setSelected(otvetNFC);
        });

        // Must run before any save, because saveSportsmen plays soundId on soundPool.
        initSound();//инициализируем звук

        // Style 1 capitalizes sentences in both name fields, 2 capitalizes all characters in both,
        // and 3 uses all capitals for the last name only. Any other value uses plain text input.
        int style = StartBaseClass.getStyleName();
        if (style == 1 ) {
            etFamali.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
            etName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
        } else if (style == 2) {
            etFamali.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_CLASS_TEXT);
            etName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_CLASS_TEXT);
        } else if (style == 3) {
            etFamali.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_CLASS_TEXT);
            etName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
        }  else {
            etFamali.setInputType(InputType.TYPE_CLASS_TEXT);
            etName.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        //комплектуем списки
        //список команд
        komandadaptersp = new ArrayAdapter<>(getContext(), R.layout.item_spiner_time, komandList);
        komandadaptersp.setDropDownViewResource(R.layout.item_spiner_time);
        spKomanda.setAdapter(komandadaptersp);

        gruppadaptersp = new ArrayAdapter<>(getContext(), R.layout.item_spiner_time, gruppList);
        gruppadaptersp.setDropDownViewResource(R.layout.item_spiner_time);
        spGrupp.setAdapter(gruppadaptersp);

        razrjadadaptersp = new ArrayAdapter<>(getContext(), R.layout.item_spiner_time, razrjadList);
        razrjadadaptersp.setDropDownViewResource(R.layout.item_spiner_time);
        spQvalif.setAdapter(razrjadadaptersp);

        //список результатов
        rezultadadaptersp = new ArrayAdapter<>(getContext(), R.layout.item_spiner_time_min, rezultList);
        rezultadadaptersp.setDropDownViewResource(R.layout.item_spiner_time_min);
        spRezult.setAdapter(rezultadadaptersp);

        // Starts disabled unless otvetNFC is already true; onResume and the "chip" listener update
        // it later.
        btnNInChip.setEnabled(otvetNFC);
        btnPlusKomand.setOnClickListener((v) -> alertDialogKomanda("komanda"));
        btnPlusGrupp.setOnClickListener((v) -> alertDialogKomanda("gruppa"));

        // Copies the trimmed fee into the payment field, marking the fee as fully paid.
        btnRavnoOplata.setOnClickListener((v)-> {
            etOplata.setText(etVznos.getText().toString().trim());
        });

        // Returning false lets the spinner still handle the touch and open its dropdown; the flag
        // only marks that the next selection came from the user.
        spGrupp.setOnTouchListener((view1, motionEvent) -> {
            CLICKSELECT = true;
            return false;
        });

        spGrupp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only a user pick overwrites the fee with column 6 of the chosen group row.
                // Programmatic setSelection in the fill code and in obnovlenie leaves the stored
                // fee intact, because the flag is false then.
                if (CLICKSELECT) {
                    etVznos.setText(StartBaseClass.getNameGruppList().get(spGrupp.getSelectedItemPosition())[6]);
                }
                CLICKSELECT = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "NChip пришел в параметре " + NChip);

        etVznos.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Убирает ведущий ноль, если за ним есть цифры. setText снова вызывает этот watcher,
                // так "007" по шагам становится "7"; одиночный "0" остается.
                if (editable.toString().startsWith("0") && editable.length() > 1) {
                    etVznos.setText(editable.toString().substring(1));
                    etVznos.setSelection(etVznos.getText().length());
                }
            }
        });

        etOplata.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same leading-zero rule as the fee field: "05" becomes "5" and a lone "0" stays.
                if (editable.toString().startsWith("0") && editable.length() > 1) {
                    etOplata.setText(editable.toString().substring(1));
                    etOplata.setSelection(etOplata.getText().length());
                }
            }
        });

        etBall.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same leading-zero rule applied to the points field.
                if (editable.toString().startsWith("0") && editable.length() > 1) {
                    etBall.setText(editable.toString().substring(1));
                    etBall.setSelection(etBall.getText().length());
                }
            }
        });

        etShtraf.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same leading-zero rule applied to the penalty field.
                if (editable.toString().startsWith("0") && editable.length() > 1) {
                    etShtraf.setText(editable.toString().substring(1));
                    etShtraf.setSelection(etShtraf.getText().length());
                }
            }
        });

        etStart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // i1 is the count of replaced characters and i2 the count of inserted ones, so the
                // mask runs only when text grows; deleting past a colon does not re-add it.
                if (i1 < i2) {
                    vvodEdit(charSequence, etStart);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit re-enables Save.
                btnSave.setEnabled(true);
            }
        });

        // On leaving the field, a partial time is completed (for example "11:" becomes "11:00:00")
        // and the result list is rebuilt with the new computed time.
        etStart.setOnFocusChangeListener((view1, b) -> {
            if (!b) {
                etStart.setText(timeCorrect(etStart.getText().toString().trim()));
                sborSelectRezult();
            }
        });

        etFinish.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same growth-only time mask as the start field.
                if (i1 < i2) {
                    vvodEdit(charSequence, etFinish);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                btnSave.setEnabled(true);
            }
        });

        etFinish.setOnFocusChangeListener((view1, b) -> {
            if (!b) {
                etFinish.setText(timeCorrect(etFinish.getText().toString().trim()));
                sborSelectRezult();
            }
        });

        // The list is rebuilt on touch, so item 0 already shows the freshly computed time when the
        // dropdown opens.
        spRezult.setOnTouchListener((view1, motionEvent) -> {
            CLICKSELECT = true;
            sborSelectRezult();
            return false;
        });

        spRezult.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only resets the flag; the chosen text is read later from arrSpRez by position.
                CLICKSELECT = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        etBonus.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The bonus uses the same time mask and completion as start and finish, because
                // rashetRezult subtracts it as a time.
                if (i1 < i2) {
                    vvodEdit(charSequence, etBonus);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                btnSave.setEnabled(true);
            }
        });

        etBonus.setOnFocusChangeListener((view1, b) -> {
            if (!b) {
                etBonus.setText(timeCorrect(etBonus.getText().toString().trim()));
                sborSelectRezult();
            }
        });

        etGR.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Normalizes the birth field on focus loss. One or two characters are a year, six
                // characters abcdef become ab.cd. plus the year ef with 2000 or 1900 added, and
                // eight characters abcdefgh become ab.cd.efgh. Other lengths are left as typed.
                if (!b) { //проверяем формат даты рождения
                    String stri = String.valueOf(etGR.getText());
                    if (stri.length() <= 2 && stri.length() > 0) { //если 1-2 символа, то это год
                        int god = Calendar.getInstance().get(Calendar.YEAR) - 2000; //текущий год за минусом 2000
                        // A two-digit year no greater than the current year minus 2000 gets 2000
                        // added; a larger one gets 1900 added.
                        if (Integer.parseInt(stri) <= god) {
                            stri = String.valueOf(Integer.parseInt(stri) + 2000);
                        } else {
                            stri = String.valueOf(Integer.parseInt(stri) + 1900);
                        }
                        etGR.setText(stri);
                    } else if (stri.length() == 6) {
                        int god = Calendar.getInstance().get(Calendar.YEAR) - 2000; //текущий год за минусом 2000
                        String gr =  stri.substring(4);
                        if (Integer.parseInt(gr) <= god) {
                            gr = String.valueOf(Integer.parseInt(gr) + 2000);
                        } else {
                            gr = String.valueOf(Integer.parseInt(gr) + 1900);
                        }
                        etGR.setText(stri.substring(0, 2) + "." + stri.substring(2, 4) + "." + gr);
                    } else if (stri.length() == 8) {
                        etGR.setText(stri.substring(0, 2) + "." + stri.substring(2, 4) + "." + stri.substring(4));
                    }
                }
            }
        });

        btnUch.setOnClickListener((v) -> {
            clickUchastie();
        });

        // The number 0 is refused only when both start and finish are filled; otherwise an empty
        // number is replaced by the next free one before comparing.
        btnSave.setOnClickListener((v) -> { //сохраняем текущие значения
            String num = etNumb.getText().toString().trim();
            if (num.equals("0") && etStart.getText().toString().trim().length() > 0 && etFinish.getText().toString().trim().length() > 0) {
                Jon.static_toast_long("Есть финиш, номер не может быть 0.");
            } else {
                if (num.length() == 0) {
                    String nov = String.valueOf(StartBaseClass.getMaxNumbInBase() + 1);
                    // For getVidSor() == 1 the first character is replaced with "1", so a proposed
                    // "58" becomes "18".
                    if (StartBaseClass.getVidSor() == 1) {
                        nov = "1" + nov.substring(1);
                    }
                    etNumb.setText(StartBaseClass.tranformNumberTo(nov, 1));
                }
                // The joined string is only logged; the decision below compares the arrays element
                // by element.
                String sports= String.join("",proverkaIzmenen());
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ",
                        "String sports: " + sports);
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Они равны: " + ObjSports.equals(proverkaIzmenen()));
                // Nothing happens when every field matches the snapshot; otherwise the keyboard is
                // hidden and the record is saved without the reserve reset.
                if (Arrays.equals(ObjSports, proverkaIzmenen())) {
                } else {
                    inputNo(view);
                    saveSportsmen(false);
                }
            }
        });

        // writeToNfc itself refuses when there are unsaved changes, no chip, or a write already
        // running.
        btnNInChip.setOnClickListener((v) -> {
            inputNo(view);
            writeToNfc();
        });

        // Saves the record, after saveSportsmen resets most fields and moves it to the "РЕЗЕРВ"
        // team.
        btnRezerv.setOnClickListener((v) -> {
            inputNo(view);
            saveSportsmen(true);
        });

        // The keyboard is hidden first, so it does not stay open over the previous screen.
        btnClose.setOnClickListener((v) -> {
            inputNo(view);
            ((MainActivity) requireActivity()).onBackPressed();
        });

        //вставляем все значения в поля
        etNumb.setText(StartBaseClass.tranformNumberTo(NChip, 1));
        // Only an existing record is filled; a new one shows just the proposed number.
        if (!NEWsports) {
            etFamali.setText(sportsmen.getLastname());
            etName.setText(sportsmen.getName() + (sportsmen.getFirstname().length() == 0 ? "" : " " + sportsmen.getFirstname()));
            etGR.setText(sportsmen.getGr());
            // The per-day values come from day index tekDay - 1, so the record must have at least
            // tekDay day entries.
            etStart.setText(sportsmen.getDaysStartList().get(tekDay - 1).getStartUch());
            etBonus.setText(sportsmen.getDaysStartList().get(tekDay - 1).getBonusUch());
            etFinish.setText(sportsmen.getDaysStartList().get(tekDay - 1).getFinishUch());
            etShtraf.setText(sportsmen.getDaysStartList().get(tekDay - 1).getShtrafUch());
            etBall.setText(sportsmen.getDaysStartList().get(tekDay - 1).getBallUch());
            etVznos.setText(sportsmen.getVznos());
            etOplata.setText(sportsmen.getOplata());
            etKoment.setText(sportsmen.getComment());
            spKomanda.setSelection(sportsmen.getComandsInd());
            spGrupp.setSelection(sportsmen.getGroupInd());
            spQvalif.setSelection(sportsmen.getSportcatInd());
            uchastie = sportsmen.getUchastie();
            btnUch.setImageDrawable(imgRes[uchastie]);
            // Rebuilds arrSpRez before the delayed selection, so the stored result is searched in
            // the array that matches start and finish.
            sborSelectRezult();
            //выбираем результат с задержкой, после заполнения списка результатов
            view.postDelayed(() -> {
                if (spRezult == null) return; // экран уже закрыт
                String rez = sportsmen.getDaysStartList().get(tekDay - 1).getRezultUch().trim();
                int ind = indexmassiv(rez);
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "выбран пункт " + rez + " это " + ind + " в " + Arrays.toString(arrSpRez));
                // When the stored text is not in arrSpRez, indexmassiv returns -1 and that is what
                // gets passed to setSelection.
                spRezult.setSelection(indexmassiv(sportsmen.getDaysStartList().get(tekDay - 1).getRezultUch()));
                MainActivity.taskExecutorClass.executeDelayed(() -> {
                    if (etNumb != null) {
                        ObjSports = proverkaIzmenen();
                    }
                }, 200);
            }, 100);
        }
    }

    /**
     * A linear search by equals that returns the first match or -1. With arrSpRez equal to arrNS,
     * an empty string gives 0.
     */
    private int indexmassiv(String rez) {
        int index=-1;
        for (int i = 0; i < arrSpRez.length; i++) {
            if (rez.equals(arrSpRez[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Inserts a colon after the 2nd and 5th characters and moves the cursor past it. Typing
     * 1,2,3,4,5,6 yields "12:34:56". The setText call re-enters the watcher, but the longer text
     * then takes the else branch, which only places the cursor.
     */
    private void vvodEdit(CharSequence charSequence, EditText vEt) {
        if (charSequence.length() == 2 || charSequence.length() == 5) {
            vEt.setText(vEt.getText() + ":");
            vEt.setSelection(charSequence.length() + 1);
        } else {
            vEt.setSelection(charSequence.length());
        }
    }

    //собираем результаты
    private void sborSelectRezult() {
        // rashetRezult runs first and reads the spinner position against the old arrSpRez, before
        // this method switches the array.
        String otvR = rashetRezult(), strS = etStart.getText().toString().trim(),
                strF = etFinish.getText().toString().trim();
        rezultList.clear();
        if (strS.length() > 0 && strF.length() > 0) {
            // Writing slot 0 changes arrSnjat itself, so the computed time stays there for later
            // reads of arrSpRez[0].
            arrSnjat[0] = otvR;
            arrSpRez = arrSnjat;
        } else {
            arrSpRez = arrNS;
        }
        // Clear and addAll keep the same list object the adapter holds, which is why
        // notifyDataSetChanged is enough.
        rezultList.addAll(new LinkedList<>(Arrays.asList(arrSpRez)));
        rezultadadaptersp.notifyDataSetChanged(); //вызываем перезагрузку адаптера с изм значением

    }

    private void clickUchastie() {
        // Cycles 0 → 1 → 2 → 0, so the value always stays a valid index into imgRes.
        uchastie = (uchastie == 2) ? 0 : ++uchastie;
        btnUch.setImageDrawable(imgRes[uchastie]);
    }

    //проверяем - если заканчивается на : дополняем временем остальным
    private String timeCorrect(String str) {
        // Only a string ending in ":" is completed: "11:" gets "00:00" and "11:22:" gets "00".
        // Anything else, such as "11:2", is returned unchanged.
        if (str.endsWith(":")) {
            if (str.length() == 3) { //если такой формат "11:", добавим остальное время 00:00
                str = str + "00:00";
            } else if (str.length() == 6) {
                str = str + "00";
            }
        }
        return str;
    }

    /**
     * Returns finish minus start minus bonus formatted as HH:mm:ss, or an empty string unless both
     * start and finish are filled. A missing bonus counts as 0, and strR is read only for the log
     * line.
     */
    private String rashetRezult() {
        String otv = "";
        String strS = etStart.getText().toString().trim(),
                strF = etFinish.getText().toString().trim(),
                strB = etBonus.getText().toString().trim(), strR = arrSpRez[spRezult.getSelectedItemPosition()],
                strBall = String.valueOf(etBall.getText()).trim(), strShtr = String.valueOf(etShtraf.getText()).trim();
        if (strS.length() > 0  && strF.length() > 0) {
            long startTime = Jon.strokaTimeToLongRezult(strS);
            long finishTime = Jon.strokaTimeToLongRezult(strF);
            long bonusTime = (strB.length() > 0) ? Jon.strokaTimeToLongRezult(strB) : 0;
            //преобразуем в нужный формат
            otv = Jon.getFormatStringRezultLong(finishTime - startTime - bonusTime, "HH:mm:ss");
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "startTime " + startTime + " finishTime " + finishTime + " finishTime-startTime=" + (finishTime - startTime) +
                    " bonusTime " + bonusTime + " finishTime-startTime-bonusTime=" + (finishTime - startTime - bonusTime) + " otv " + otv + " !strR.equals(\u0441) " + !strR.equals("\u0441"));
        }
        return otv;
    }

    /**
     * The order fixes the meaning of each ObjSports slot: 0 number, 1–4 text fields, 5–7 fee,
     * payment and comment, 8–10 spinner positions, 11 uchastie, 12–13 finish and bonus, 14 result
     * text, 15 points, 16 penalty.
     */
    private String[] proverkaIzmenen(){
        String[] nwO = new String[] {String.valueOf(etNumb.getText()),
                String.valueOf(etFamali.getText()), String.valueOf(etName.getText()),String.valueOf(etGR.getText()),
                String.valueOf(etStart.getText()), String.valueOf(etVznos.getText()),String.valueOf(etOplata.getText()),
                String.valueOf(etKoment.getText()), String.valueOf(spGrupp.getSelectedItemPosition()), String.valueOf(spKomanda.getSelectedItemPosition()),
                String.valueOf(spQvalif.getSelectedItemPosition()), String.valueOf(uchastie), String.valueOf(etFinish.getText()), String.valueOf(etBonus.getText()),
        arrSpRez[spRezult.getSelectedItemPosition()], String.valueOf(etBall.getText()), String.valueOf(etShtraf.getText())};
        return nwO;
    }

    /**
     * Cannot be dismissed outside its buttons. "Да" saves without the reserve reset, and "Нет"
     * only closes the dialog.
     */
    private void showYesNoDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle("У этого номера своя дистанция")
                .setMessage("Все равно хотите сменить номер?")
                .setPositiveButton("Да", (dialog, which) -> saveSportsmen(false))
                .setNegativeButton("Нет", (dialog, which) -> dialog.cancel())
                .setCancelable(false)
                .show();
    }

    private void saveSportsmen(boolean rezerv) {
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ","Начинаем сохранение: ");

        boolean fin = false, smenaNum = false;
        String strokaNewFinish = "";
        // Captured before the reserve branch changes the form, and used both for the fee lookup
        // and as the group index in the record.
        int GRUPPA = spGrupp.getSelectedItemPosition();
        START = String.valueOf(etStart.getText());
        // пункт 0 списка результатов - время, посчитанное из старта, финиша и бонуса: считаем его заново
        if (spRezult.getSelectedItemPosition() == 0) {
            sborSelectRezult();
        }
        String nomer = etNumb.getText().toString().trim();
        // The format is checked only when getVidSor() > 0. Style 0 needs a dot, style 1 at least
        // two characters and style 2 at least four; "7" fails style 1, "12" passes.
        if ((StartBaseClass.getVidSor() > 0)
                && ((StartBaseClass.getStyleNumber() == 0 && !nomer.contains(".")) //0-через точку
                || (StartBaseClass.getStyleNumber() == 1 && nomer.length() < 2)
                || (StartBaseClass.getStyleNumber() == 2 && nomer.length() < 4))) {
            Jon.static_toast_long("Неверный формат номера!");
        } else {
            // The normalized number is compared with NChip, which is already in stored form, so
            // only a real change triggers the duplicate check.
            String newNOMER = StartBaseClass.tranformNumberEnd(nomer, true);
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", !newNOMER.equals(NChip) + " NOMER " + newNOMER + " NChip " + NChip);
//Проверяем надо ли менять номер- именно если номер меняется
            if(!Objects.equals(newNOMER, NChip) && StartBaseClass.getKluchUchPoNumSegodnja(newNOMER) != null) {
                Jon.static_toast_long("Этот номер уже есть в базе!\nВведите другой номер.");
                etNumb.setText(StartBaseClass.tranformNumberTo(NChip, 1));
            } else {
                //если новый спорт, добавляем ключ
                if (NEWsports) {  //новый ключ
                    // A new key is generated only now, so a form opened and closed without saving
                    // adds nothing to the base.
                    KLUCH = Jon.getNewKluchRazdel(StartBaseClass.getSportsInBaseMap(), "c", 0);
                }
                SportsmenClass.FinishDaysUchastnik finish = null;
                String temp;

                if (sportsmen != null) {
                    // fin is set only for an existing record that has a finish on the current day;
                    // finish then points at that day's finish entry, which is renumbered below.
                    fin = StartBaseClass.getNumbInFinishYes(sportsmen.getNumber(), tekDay);
                    if (fin) {
                        finish = sportsmen.getDaysFinishList().get(tekDay - 1);
                    }
                }
                //********************************************
                //если нажата кнопка "РЕЗЕРВ"
                if (rezerv) {
                    // "РЕЗЕРВ" is created at most once: it is added to the base, the spinner list
                    // and Baza.sfrx, and after that it is only looked up.
                    if (!komandList.contains("РЕЗЕРВ")) {
                        String nwKom = StartBaseClass.addNewKomand("РЕЗЕРВ");
                        komandList.add("РЕЗЕРВ");
                        komandadaptersp.notifyDataSetChanged();
                        MainActivity.taskExecutorClass.execute(() -> {
                            FilesUtils.appendLocalFileWriter(mContext, "Baza.sfrx", nwKom + "\n", true);
                        });
                    }
                    int indKomand = komandList.indexOf("РЕЗЕРВ"); //индекс команды "РЕЗЕРВ"
                    // A new number is taken only when the current one looks like a placeholder for
                    // the mode: "0" when getVidSor() is 0, and for getVidSor() above 1 a number
                    // ending in "0" in style 1 or starting with "0" in style 2.
                    if ((StartBaseClass.getVidSor() == 0 && NChip.equals("0")) ||
                            (StartBaseClass.getVidSor() > 1 && StartBaseClass.getStyleNumber() == 1 && NChip.endsWith("0")) ||
                            (StartBaseClass.getVidSor() > 1 && StartBaseClass.getStyleNumber() == 2 && NChip.startsWith("0"))) {
                        newNOMER = String.valueOf(StartBaseClass.getMaxNumbInBase() + 1);
                        etNumb.setText(StartBaseClass.tranformNumberTo(newNOMER, 1));
                    }
                    // The reserve reset clears the personal and result fields but keeps the start
                    // time, sets points and penalty to "0", and refills the fee from group column
                    // 6.
                    etFamali.setText("");
                    etName.setText("");
                    etGR.setText("");
                    spKomanda.setSelection(indKomand); //"РЕЗЕРВ"
                    spQvalif.setSelection(0);
                    etFinish.setText("");
                    etBonus.setText("");
                    etBall.setText("0");
                    etShtraf.setText("0");
                    etKoment.setText("");
                    uchastie = 0;
                    btnUch.setImageDrawable(imgRes[0]);
                    etVznos.setText(StartBaseClass.getNameGruppList().get(GRUPPA)[6]);
                    etOplata.setText("");
                    sborSelectRezult();
                    spRezult.setSelection(0);
                }
                //********************************************
                StringBuilder record = new StringBuilder(KLUCH + "\t" + StartBaseClass.tranformNumberEnd(String.valueOf(etNumb.getText()), true) + "\t" + GRUPPA + "\t" + etFamali.getText()
                        + "\t" + etName.getText() + "\t" + spKomanda.getSelectedItemPosition() + "\t" + etGR.getText() + "\t" + spQvalif.getSelectedItemPosition() + "\t" + etKoment.getText() +
                        "\t" + uchastie + "\t" + etVznos.getText() + "\t" + etOplata.getText() + "\t" + 0);
                //заполняем дни старта-финиша-ранкинга
                if (NEWsports) { //новый
                    // Each day adds 7 fields: start, finish, bonus, result, points, penalty and a
                    // last value. Only the current day gets the typed start; with 2 days the line
                    // has 13 + 14 = 27 fields.
                    for (int x = 0; x < StartBaseClass.getKolDaysSor(); x++) {
                        String st = "";
                        if (x == tekDay - 1) {
                            st = String.valueOf(etStart.getText());
                        }
                        record.append("\t").append(st).append("\t").append("").append("\t").append("").append("\t").append("").append("\t").append("0").append("\t").append("0").append("\t").append("0");
                    }

                    // The new object is built from the line and put into the base map. Setting
                    // NEWsports to false makes the next save take the edit branch with the same
                    // KLUCH.
                    sportsmen = new SportsmenClass(record.toString(),false );
                    temp = record.toString();
                    String[] tempMass = temp.split("\t");
                    StartBaseClass.setSportsInBaseMapOne(sportsmen); //добавляем /заменяем в Множество
                    Jon.fragmentStartStreaming("newUch", sportsmen.getKluch());
                    NEWsports = false; // дальше это уже сохраненный участник
                } else { //отредактированный
                    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "start-" + START);
                    for (int x = 0; x < StartBaseClass.getKolDaysSor(); x++) {
                        // In reserve mode each day keeps only its start time (today's from the
                        // field, other days from storage), and every other day field is reset.
                        if (rezerv) {
                            String st = START;
                            if (x != tekDay - 1) {
                                st = sportsmen.getDaysStartList().get(x).getStartUch();
                            }
                            //дописываем стартовое время и нулевые значения дня
                            record.append("\t").append(st).append("\t").append("").append("\t").append("").append("\t").append("").append("\t").append("0").append("\t").append("0").append("\t").append("0");
                        } else {
                            String vst, vf, vbon, vr, vbal, vshtrf, voch;
                            SportsmenClass.StartDaysUchastnik startDay = sportsmen.getDaysStartList().get(x);
                            // Only the current day takes values from the form. Other days are
                            // copied from storage, and the last day field is always copied, even
                            // for today.
                            if (x == tekDay - 1) {
                                vst = START;
                                vf = String.valueOf(etFinish.getText()).trim();
                                vbon = String.valueOf(etBonus.getText()).trim();
                                vr = arrSpRez[spRezult.getSelectedItemPosition()];
                                vbal = String.valueOf(etBall.getText()).trim();
                                vshtrf = String.valueOf(etShtraf.getText()).trim();
                                voch = startDay.getOchkiUch();
                            } else {
                                vst = startDay.getStartUch();
                                vf = startDay.getFinishUch();
                                vbon = startDay.getBonusUch();
                                vr = startDay.getRezultUch();
                                vbal = startDay.getBallUch();
                                vshtrf = startDay.getShtrafUch();
                                voch = startDay.getOchkiUch();
                            }
                            record.append("\t").append(vst).append("\t").append(vf)
                                    .append("\t").append(vbon)
                                    .append("\t").append(vr)
                                    .append("\t").append(vbal)
                                    .append("\t").append(vshtrf)
                                    .append("\t").append(voch);
                        }
                    }
                    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Новая строка спортсмена: " + record.toString());
                    // The -1 limit keeps trailing empty fields, so the array length still matches
                    // the 13 + 7 × days layout.
                    sportsmen.setNewDann(record.toString().split("\t", -1));
                    if (!Objects.equals(newNOMER, NChip)) {
                        smenaNum = true;
                    }
                    // The number-to-key map for the day is updated with the new number before the
                    // old entry is removed.
                    StartBaseClass.setKluchUchPoNumInDay(sportsmen.getNumber(), sportsmen.getKluch());
                    if (smenaNum) { //если меняется номер
                        // When the number changed, the old number's mapping is dropped and the
                        // day's key-number list is rewritten to kluch_nomer_days.txt.
                        StartBaseClass.removeNumKluchInBaseMap(NChip); //из множества ключ номер
                        StartBaseClass.setMapKluchUchListDaysNum(tekDay, sportsmen.getKluch(), newNOMER);
                        MainActivity.taskExecutorClass.execute(() -> {
                            FilesUtils.saveTxtDocumentLocal(mContext, "kluch_nomer_days.txt", StartBaseClass.getStringKluchUchListDaysNum(), "");
                        });
                    }

                    // A finish already recorded for today is renumbered, and its line is written
                    // together with the record.
                    if (fin && smenaNum) {
                        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "ЕСТЬ ФИНИШ!!! меняем номер");
                        finish.setNumbUch(newNOMER);
                        strokaNewFinish = sportsmen.getDaysFinishList().get(tekDay - 1).setStrfinish() + "\n";
                    }
                }

                // The record text is built on the UI thread and handed to the task as final
                // copies. Each save appends it to Baza.sfrx with mode "append".
                String sportstrnew = sportsmen.getStrokaUshastnik();
                String finalStrokaNewFinish = strokaNewFinish;
                MainActivity.taskExecutorClass.execute(() -> {
                        FilesUtils.saveTxtDocumentLocal(getContext(), "Baza.sfrx", sportstrnew + "\n" + finalStrokaNewFinish, "append");
                });

                //****************
                if (soundPool != null) {
                    soundPool.play(soundId, 1, 1, 1, 0, 1f);
                }
                // Reloads the form from the base, which also updates NChip to the saved number for
                // the next duplicate check.
                obnovlenie();

                //Закидываем в отдельный поток задачу сохранения массива
                MainActivity.taskExecutorClass.executeDelayed(()-> {
                    // экран могли закрыть за эти 200 мс: тогда поля уже обнулены в onDestroyView
                    if (etNumb != null) {
                        ObjSports = proverkaIzmenen();
                    }
                },200);
            }
        }
    }

    /**
     * One stream with notification attributes, so a new play cuts off a sound that is still
     * running.
     */
    private void initSound() {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        this.soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(audioAttributes)
                .build();

        this.soundId = this.soundPool.load(requireContext(), R.raw.written, 1);
    }

    private void obnovlenie() {
        // Reads the record back by KLUCH, so the form shows what the base now holds rather than
        // what was typed.
        sportsmen = StartBaseClass.getSportsPoKluchInBaseMap(KLUCH);
        NChip = sportsmen.getNumber();
        etNumb.setText(StartBaseClass.tranformNumberTo(NChip, 1));
        etFamali.setText(sportsmen.getLastname());
        etName.setText(sportsmen.getName() + (sportsmen.getFirstname().length() == 0 ? "" : " " + sportsmen.getFirstname()));
        etGR.setText(sportsmen.getGr());
        etStart.setText(sportsmen.getDaysStartList().get(tekDay - 1).getStartUch());
        etBonus.setText(sportsmen.getDaysStartList().get(tekDay - 1).getBonusUch());
        etFinish.setText(sportsmen.getDaysStartList().get(tekDay - 1).getFinishUch());
        etShtraf.setText(sportsmen.getDaysStartList().get(tekDay - 1).getShtrafUch());
        etBall.setText(sportsmen.getDaysStartList().get(tekDay - 1).getBallUch());

        etVznos.setText(sportsmen.getVznos());
        etOplata.setText(sportsmen.getOplata());
        etKoment.setText(sportsmen.getComment());
        spKomanda.setSelection(sportsmen.getComandsInd());
        spGrupp.setSelection(sportsmen.getGroupInd());
        spQvalif.setSelection(sportsmen.getSportcatInd());
        String rez = sportsmen.getDaysStartList().get(tekDay - 1).getRezultUch();
        // The result is selected against whatever arrSpRez currently holds; a stored time that is
        // not in it gives -1.
        spRezult.setSelection(indexmassiv(rez));


        uchastie = sportsmen.getUchastie();
        btnUch.setImageDrawable(imgRes[uchastie]);
        // The list screen is refreshed through its static obnovit with the stored position, but
        // only while a fragment tagged "SportsmenBaseFragment" is present.
        SportsmenBaseFragment fragment = (SportsmenBaseFragment) getParentFragmentManager().findFragmentByTag("SportsmenBaseFragment");
        if (fragment != null) {
            SportsmenBaseFragment.obnovit(position, sportsmen);
        }

    }

    /**
     * tip "gruppa" adds a group with a course choice; any other value adds a team. New entries are
     * appended to the spinner list, selected, and written to Baza.sfrx.
     */
    private void alertDialogKomanda(String tip) {
        boolean gruppa = tip.equals("gruppa");
        // An array cell lets the spinner listener write the chosen course index; it stays -1 if no
        // course is ever selected, for example when the current day has no courses.
        final int[] indD = {-1};

        View promptsView = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog, null);
        EditText userInput = promptsView.findViewById(R.id.etUserInput);
        TextView txtv = promptsView.findViewById(R.id.txtV1), txtzagol = promptsView.findViewById(R.id.tv_zagolovok);
        LinearLayout llvert= promptsView.findViewById(R.id.ll_spinner_dialog);
        FrameLayout frml = promptsView.findViewById(R.id.frml_distant_spinner);
        Spinner spinner = promptsView.findViewById(R.id.ald_distant_spinner);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        List<String> distList = new LinkedList<>();
        // Only courses whose day equals the current competition day are offered.
        for (DistantClass dd : StartBaseClass.getBaseCourseMap().values()) {
            if (dd.getDayCourse() == StartBaseClass.getCurrentDaySor()) {
                distList.add(dd.getNameCourse());
            }
        }

        if (gruppa ) {
            List<String> finalDistList = distList;
            userInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The course area appears as soon as any text is typed and hides again when
                    // the text is empty.
                    if (charSequence.length() > 0) {//если уже начали вводить название
                        llvert.setVisibility(View.VISIBLE);
                    } else {
                        llvert.setVisibility(View.GONE);
                    }
                }
                @Override
                public void afterTextChanged(Editable editable) {
                    String txtDist, newGr;
                    if (editable.length() > 0) {//если уже начали вводить название
                        newGr = editable.toString();
                        // An exact, case-sensitive match against existing groups hides the course
                        // picker and shows the warning in red.
                        if (gruppList.contains(newGr)) { //такая группа уже есть в базе
                            txtzagol.setText("Такая группа уже существует в базе!");
                            txtzagol.setTextColor(ContextCompat.getColor(promptsView.getContext(), R.color.common_red));
                            frml.setVisibility(View.GONE);
                        } else {
                            txtDist = "Выберите дистанцию для группы";
                            if (finalDistList.size() == 0) {
                                txtDist = "Дистанций в базе нет";
                            }
                            txtzagol.setText(txtDist);
                            txtzagol.setTextColor(ContextCompat.getColor(promptsView.getContext(), R.color.black));
                            frml.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            List<String> finalDistList1 = finalDistList;
            ArrayAdapter<String> adapterDist = new ArrayAdapter<>(getContext(), R.layout.item_spiner_time, finalDistList);
            adapterDist.setDropDownViewResource(R.layout.item_spiner_time);
            spinner.setAdapter(adapterDist);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Maps the shown name back to a course index for tekDay; this becomes the
                    // second argument of setNewGruppaString.
                    indD[0] = StartBaseClass.getCourseIndexPoName(finalDistList1.get(i),tekDay);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        }
        alertDialogBuilder.setView(promptsView);
        String tipvid =  "КОМАНДЫ";
        if (gruppa ) {
            tipvid =  "ГРУППЫ";
        }
        txtv.setText("Введите название новой "+tipvid);

        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // The name is limited to 40 characters by the input filter.
        int maxLength = 40;
        InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)}; // Ограничиваем максимальную длину ввода
        userInput.setFilters(filters); //длина вводимой строки

        alertDialogBuilder.setPositiveButton("СОЗДАТЬ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) { //создать
                String nwGrp, nwKom;
                // Trimmed before use, so a name of only spaces counts as empty and just closes the
                // dialog.
                NEWKOMAND = userInput.getText().toString().trim();
                if(NEWKOMAND.equals("")) { //если пусто => отмена
                    dialog.cancel();
                    return;
                }

                if(gruppa) {//добавляем группу
                    // The duplicate check repeats here, because the text may have changed after
                    // the warning was shown.
                    if (!gruppList.contains(NEWKOMAND)) {
                        nwGrp = String.join("\t", StartBaseClass.setNewGruppaString(NEWKOMAND, indD[0]));
                        gruppList.add(NEWKOMAND);
                        gruppadaptersp.notifyDataSetChanged();
                        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "gruppList:( " + gruppList.toString());
                        // The new item is last in the list, so selecting size - 1 selects it; this
                        // selection does not update the fee, because CLICKSELECT is not set.
                        spGrupp.setSelection(gruppList.size()-1); //номер добавленной группы
                        MainActivity.taskExecutorClass.execute(() -> {
                            FilesUtils.appendLocalFileWriter(mContext, "Baza.sfrx", nwGrp + "\n", true);
                        });
                    } else { //такая группа уже есть в базе
                        Jon.static_toast_long("Группа с таким названием уже есть в базе!\nВведите другое название.");
                        NEWKOMAND = "";
                    }
                } else {
                    if (!komandList.contains(NEWKOMAND)) {
                        // The team is added to the base first, and the returned text is the line
                        // appended to Baza.sfrx.
                        nwKom = StartBaseClass.addNewKomand(NEWKOMAND);

                        komandList.add(NEWKOMAND);
                        komandadaptersp.notifyDataSetChanged();
                        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "komandList:( " + komandList.toString());
                        spKomanda.setSelection(komandList.size()-1); //номер добавленной команды
                        MainActivity.taskExecutorClass.execute(() -> {
                            FilesUtils.appendLocalFileWriter(mContext, "Baza.sfrx", nwKom + "\n", true);
                        });
                    } else { //такая команда уже есть в списке
                        Jon.static_toast_long("Команда с таким названием уже есть в базе!\nВведите другое название.");
                        NEWKOMAND = "";
                    }
                }
            }
        })
                .setNegativeButton("ОТМЕНА",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel clears NEWKOMAND so no earlier name is left behind.
                                NEWKOMAND = "";
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();  // показываем
    }

    private void inputNo(View view) {
        // Hides the keyboard for the window of the given view; a null imm skips the call.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //после записи чипа: отмечаем старт и пишем в лог
    private void readWrite(String num, int blok, long tims, String result) {
        String taims = Jon.getDateStringCalendar(tims, "HH:mm:ss");
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "записали ячейки с 1 по " + blok);
        String logText = num + "\t" + taims + "\t" + Jon.getDateStringCalendar(tims, "dd.MM.yyyy") + "\n";
        StartBaseClass.setNumOKTimelistOne(num + ";" + taims);
        StartBaseClass.setNumOKListOne(num);
        sportsmen.getDaysStartList().get(tekDay - 1).setStarOkk(true);
        MainActivity.taskExecutorClass.execute(() -> {
            FilesUtils.appendLocalFileWriter(mContext, "StartLog.txt", logText, true);
        });
        funcOpen = false;
        mainActivity.showResult(8);
        mainActivity.playTone();
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Закончили цыкл ");
    }

    private void writeToNfc() {
        // Compares the joined strings, so the chip write is refused while any field differs from
        // the last snapshot.
        String sports= String.join("",proverkaIzmenen());
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Они равны: " + sports.equals(String.join("",ObjSports)));
        if (!String.join("",ObjSports).equals(sports)) { //есть несохранённые изменения
            Jon.static_toast_long("Сохраните изменения!");
            return;
        }

        String s = etNumb.getText().toString().trim();
        // The write starts only when none is running, the field is not empty and a chip is
        // present; otherwise the click does nothing.
        if (!funcOpen && !s.equals("") && otvetNFC) { //но если запущен процесс, или номер 0 или чип не поднесли
            if (s.equals("0")) {
                Jon.static_toast_long("Введите номер участника.");
                return;
            }
            long tims = Jon.msSys();
            mainActivity.showResult(0);
            funcOpen = true;
            // Only for getVidSor() == 1 is the number converted to stored form before logging; the
            // chip always gets tranformNumberTo(s, 0).
            if (StartBaseClass.getVidSor() == 1) {
                s = StartBaseClass.tranformNumberEnd(s, true);
            }
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Начинаем запись чипа! ");
            Jon.threadSleep(50);
            // Five blocks by default. When clearing or auto-start is enabled, the count is read
            // from the chip, and readWrite logs that count.
            int konez = 5;
            if (StartBaseClass.getClearRegistr() || StartBaseClass.getAutoStartRegistr()) {
                konez = mainActivity.serviseNfc.getKolBlok();
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Нужна очистка. Сначала читаем чип " + konez);
            }
            int finalKonez = konez;
            String finalS1 = StartBaseClass.tranformNumberTo(s, 0);
            String finalS = s;
            // zapisNum runs on the executor with start block 13, the block count, the number and
            // the click time. An empty result or an error clears funcOpen and shows showResult(8),
            // so another write can start.
            MainActivity.taskExecutorClass.execute(() -> mainActivity.serviseNfc.zapisNum(13, finalKonez, finalS1, tims), (result) -> {

                if (result.length() == 0) { //в случае ошибки
                    mainActivity.showResult(8);
                    funcOpen = false;
                } else {
                    readWrite(finalS, finalKonez, tims, result);
                }
            }, (error) -> {
                mainActivity.showResult(8);
                funcOpen = false;
            });
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Закончили присвоение начало-конец-rw ");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the chip flag from the service, since "chip" results sent while paused may
        // have been missed.
        otvetNFC = mainActivity.serviseNfc.getlistenerChip();
        btnNInChip.setEnabled(otvetNFC);
        etNumb.setSelected(otvetNFC);
    }

    @Override
    public void onDestroyView() {
        // Releases the sound pool and nulls it so saveSportsmen skips playback; the adapters are
        // detached before the spinners are dropped.
        if (soundPool != null) {
            soundPool.release(); // Освобождение ресурсов
            soundPool = null;
        }
        etNumb = null;
        etFamali = null;
        etName = null;
        etGR = null;
        etStart = null;
        etVznos = null;
        etOplata = null;
        etKoment = null;
        etBonus = null;
        etShtraf = null;
        etBall = null;
        etFinish = null;
        btnUch = null;
        btnClose = null;
        btnNInChip = null;
        btnSave = null;
        btnRezerv = null;
        btnRavnoOplata = null;
        btnPlusGrupp = null;
        btnPlusKomand = null;
        frmRezult = null;
        spGrupp.setAdapter(null);
        gruppadaptersp = null;
        spGrupp = null;
        spKomanda.setAdapter(null);
        komandadaptersp = null;
        spKomanda = null;
        spQvalif.setAdapter(null);
        razrjadadaptersp = null;
        spQvalif = null;
        spRezult.setAdapter(null);
        rezultadadaptersp = null;
        spRezult = null;
        super.onDestroyView();
    }
}
