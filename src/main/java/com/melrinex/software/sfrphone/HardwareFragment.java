/*
 * Shows a panel of chip commands and runs them through the activity's NFC service. Each action has
 * an image and a text view that both call btnClicksOne with the same numeric command id.
 * btnClicksOne checks the input, sets the funcOpen busy flag and runs mActivity.serviseNfc.zadanie
 * on MainActivity.taskExecutorClass. Its callback adjusts the input fields, clears the flag and
 * passes the result to zapuskOkna. zapuskOkna opens a timer screen, parses a chip read for
 * ChipInitFragment, or plays a tone. Fragment results keyed "chip" switch the controls on or off,
 * and results keyed "nfcKey" fill the read and write fields.
 */
package com.melrinex.software.sfrphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.LinkedHashMap;
import java.util.Map;

public class HardwareFragment extends Fragment {


    private MainActivity mActivity;
    private Context mContext;
    /**
     * Last known chip-present state, taken from a "chip" result or from the service in onResume;
     * vidBtn uses it to switch the controls on or off.
     */
    private Boolean otvetNFC = false;
    /**
     * ListChip is rebuilt on each chip read and emptied again afterwards. NChipa is set whenever a
     * read contains cell 3 and is never cleared here, so it carries over to later commands.
     */
    private String ListChip = "", NChipa = "";

    /**
     * tlongs is 3000 only after a long press on the read-all control, and is passed on to
     * ChipInitFragment. tmnach is the command start time in ms, or 0 for commands that take no
     * start time.
     */
    private long tlongs = 0L, tmnach = 0L;
    /**
     * globalComand holds the id of the most recently started command, and the result callback and
     * zapuskOkna branch on it. tipProсBundle holds the "processe" value of the last "nfcKey"
     * result.
     */
    private int globalComand, tipProсBundle;
    /**
     * funcOpen is true from the start of a command until its callback, error handler or a failed
     * "nfcKey" result clears it. While it is set, new clicks are dropped.
     */
    private boolean resultBundle, funcOpen = false;
    private String kluchBundle, mesBundle;
    private final static String TAG = "HardwareFragment";
    private EditText etNumKP, etPin, etNumChip, etRead1, etRead2, etWrite1, etWrite2;
    private TextView zaglav, btnKPt, btnCleart, btnStartt, btnFinisht, btnReadAllt, btnPinOnt, btnPinOfft, btnBataryt, btnActivOnt, btnActivOfft, btnFormatcardt, btnRead, btnWrite;
    private ImageView homeBtn, btnKP, btnClear, btnStart, btnFinish, btnReadAll, btnPinOn, btnPinOff, btnBatary, btnActivOn, btnActivOff, btnFormatcard;
    private CheckBox incrementalKP, incrementalChip;
    private Spinner spActiv;
    private TextView tvNumchip, tvIncrementalChip, tvPin;
    /**
     * Replaced on every chip read by a copy of StartBaseClass.getLinkedBase(result); being a
     * LinkedHashMap, the copy keeps the source map's iteration order.
     */
    private Map<Integer, String> linkedBaseR = new LinkedHashMap<>();
    private Map<Integer, String> linkedBaseW = new LinkedHashMap<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The rest of the fragment calls mActivity without null checks, so it relies on being
        // hosted by MainActivity; any other host leaves both fields null.
        if (context instanceof MainActivity) {
            this.mActivity = (MainActivity) context;
            this.mContext = context;
        }
    }

    @Override
    public void onAttach(Activity context) {
        // Older Activity overload, with the same MainActivity check as the Context version.
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.mActivity = (MainActivity) context;
            this.mContext = context;
        }
    }


    /**
     * Takes no arguments and sets no Bundle; all state comes from the views and the activity.
     */
    public static HardwareFragment newInstance() {
        HardwareFragment fragment = new HardwareFragment();

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this fragment's tag in MainActivity's static field each time the fragment is
        // created.
        MainActivity.ACTIVFRAGMENTTAG = TAG;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_hardware, container, false);
        // These view references stay valid only until onDestroyView, which sets them back to null.
        incrementalKP = view.findViewById(R.id.chbhw_1);
        incrementalChip = view.findViewById(R.id.chb_formatedit);
        etNumKP = view.findViewById(R.id.ethw_0);
        etPin = view.findViewById(R.id.ethw_1);
        etNumChip = view.findViewById(R.id.et_formatedit);
        etRead1 = view.findViewById(R.id.ethw_3);
        etRead2 = view.findViewById(R.id.ethw_4);
        etWrite1 = view.findViewById(R.id.ethw_5);
        etWrite2 = view.findViewById(R.id.ethw_6);
        btnKPt = view.findViewById(R.id.txt_kp);
        btnKP = view.findViewById(R.id.img_kp);
        btnCleart = view.findViewById(R.id.txt_clear);
        btnClear = view.findViewById(R.id.img_clear);
        btnStartt = view.findViewById(R.id.txt_start);
        btnStart = view.findViewById(R.id.img_start);
        btnFinisht = view.findViewById(R.id.txt_finish);
        btnFinish = view.findViewById(R.id.img_finish);
        btnReadAllt = view.findViewById(R.id.txt_read);
        btnReadAll = view.findViewById(R.id.img_read);
        btnPinOnt = view.findViewById(R.id.txt_pinon);
        btnPinOn = view.findViewById(R.id.img_pinon);
        btnPinOfft = view.findViewById(R.id.txt_pinoff);
        btnPinOff = view.findViewById(R.id.img_pinoff);
        btnBataryt = view.findViewById(R.id.txt_batt);
        btnBatary = view.findViewById(R.id.img_batt);
        btnActivOnt = view.findViewById(R.id.txt_activon);
        btnActivOn = view.findViewById(R.id.img_activon);
        btnActivOfft = view.findViewById(R.id.txt_activoff);
        btnActivOff = view.findViewById(R.id.img_activoff);
        btnFormatcardt = view.findViewById(R.id.txt_format);
        btnFormatcard = view.findViewById(R.id.img_format);
        btnRead = view.findViewById(R.id.btnhw_11);
        btnWrite = view.findViewById(R.id.btnhw_12);
        tvNumchip = view.findViewById(R.id.txt_formatedit);
        tvIncrementalChip = view.findViewById(R.id.txt_formatedit2);
        tvPin = view.findViewById(R.id.txt_pin);
        homeBtn = view.findViewById(R.id.btnhw_13);
        zaglav = view.findViewById(R.id.tvhardware_nfc);
        spActiv = view.findViewById(R.id.sphw_0);
        Log.d("HardwareFragment " + Jon.logWithLineNumber() + ": ", "onCreateView() ");
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Обработчик получения данных - Устройство найдено или нет
        getParentFragmentManager().setFragmentResultListener("chip", getViewLifecycleOwner(),
                (key, bundle) -> {
                    Log.d("HardwareFragment " + Jon.logWithLineNumber() + ": ", "Получили сообщение - detected-chip");
                    otvetNFC = bundle.getBoolean("data");
                    vidBtn(otvetNFC);
                });

        // Обработчик результата извлечения данных
        getParentFragmentManager().setFragmentResultListener("nfcKey", getViewLifecycleOwner(),
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String key, @NonNull Bundle bundle) {
                        // Only a positive "processe" is handled. A true "itog" fills the fields
                        // through znachenie; a false one clears the busy flag and shows status 8.
                        HardwareFragment.this.tipProсBundle = bundle.getInt("processe");
                        HardwareFragment.this.resultBundle = bundle.getBoolean("itog");
                        HardwareFragment.this.kluchBundle = bundle.getString("data");
                        HardwareFragment.this.mesBundle = bundle.getString("dataExtra");
                        Log.d("HardwareFragment " + Jon.logWithLineNumber() + ": ", "Получили сообщение - detected. " + tipProсBundle);
                        if (tipProсBundle > 0) {
                            if (resultBundle) {
                                znachenie(tipProсBundle, kluchBundle, mesBundle);
                                Log.d("HardwareFragment " + Jon.logWithLineNumber() + ": ", "Получили сообщение - tipProсBundle: " + tipProсBundle + " kluchBundle: " + kluchBundle + " mesBundle: " + mesBundle);
                            } else {
                                funcOpen = false;
                                mActivity.showResult(8);
                            }
                        }
                    }
                });
        Log.d("HardwareFragment " + Jon.logWithLineNumber() + ": ", "onViewCreated() ");
        homeBtn.setOnClickListener(v -> ((MainActivity) requireActivity()).onBackPressed());
        // Commands 0, 5, 6 and 10 send the trimmed text of their field as the third argument.
        btnKP.setOnClickListener(view1 -> {
            btnClicksOne(0, "", etNumKP.getText().toString().trim());
        });
        btnKPt.setOnClickListener(view1 -> {
            btnClicksOne(0, "", etNumKP.getText().toString().trim());
        });
        btnCleart.setOnClickListener(view1 -> {
            btnClicksOne(1, "", "");
        });
        btnClear.setOnClickListener(view1 -> {
            btnClicksOne(1, "", "");
        });
        btnStartt.setOnClickListener(view1 -> {
            btnClicksOne(2, "", "");
        });
        btnStart.setOnClickListener(view1 -> {
            btnClicksOne(2, "", "");
        });
        btnFinisht.setOnClickListener(view1 -> {
            btnClicksOne(3, "", "");
        });
        btnFinish.setOnClickListener(view1 -> {
            btnClicksOne(3, "", "");
        });
        btnReadAllt.setOnClickListener(view1 -> {
            btnClicksOne(4, "", "");
        });
        btnReadAll.setOnClickListener(view1 -> {
            btnClicksOne(4, "", "");
        });
        // The long press sets tlongs before it runs command 41. Returning true consumes the event,
        // so the short-click handler does not also run.
        btnReadAllt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Jon.static_toast_long("Длинное нажатие!");
                tlongs = 3000L;
                btnClicksOne(41, "", "");
                return true;
            }
        });

        btnReadAll.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Jon.static_toast_long("Длинное нажатие!");
                tlongs = 3000L;
                btnClicksOne(41, "", "");
                return true;
            }
        });

        btnPinOnt.setOnClickListener(view1 -> {
            btnClicksOne(5, "", etPin.getText().toString().trim());
        });
        btnPinOn.setOnClickListener(view1 -> {
            btnClicksOne(5, "", etPin.getText().toString().trim());
        });
        btnPinOfft.setOnClickListener(view1 -> {
            btnClicksOne(6, "", etPin.getText().toString().trim());
        });
        btnPinOff.setOnClickListener(view1 -> {
            btnClicksOne(6, "", etPin.getText().toString().trim());
        });
        btnBatary.setOnClickListener(view1 -> {
            btnClicksOne(7, "", "");
        });
        btnBataryt.setOnClickListener(view1 -> {
            btnClicksOne(7, "", "");
        });
        btnActivOn.setOnClickListener(view1 -> {
            btnClicksOne(8, "", "");
        });
        btnActivOnt.setOnClickListener(view1 -> {
            btnClicksOne(8, "", "");
        });
        btnActivOff.setOnClickListener(view1 -> {
            btnClicksOne(9, "", "");
        });
        btnActivOfft.setOnClickListener(view1 -> {
            btnClicksOne(9, "", "");
        });
        btnFormatcardt.setOnClickListener(view1 -> {
            btnClicksOne(10, "", etNumChip.getText().toString().trim());
        });
        btnFormatcard.setOnClickListener(view1 -> {
            btnClicksOne(10, "", etNumChip.getText().toString().trim());
        });
        btnRead.setOnClickListener(view1 -> {
            // The cell number is upper-cased before btnClicksOne parses it.
            btnClicksOne(11, etRead1.getText().toString().trim().toUpperCase(), "");// Чтение ячейки
        });
        btnWrite.setOnClickListener(view1 -> {
            // Write sends the cell number and the data text, and btnClicksOne requires the data to
            // be exactly 8 characters.
            btnClicksOne(12, etWrite1.getText().toString().trim().toUpperCase(), etWrite2.getText().toString().trim());
        });
        // Sets the default spinner position; command 8 sends the selected position to the service
        // as sel.
        spActiv.setSelection(1);
    }


    /**
     * kluch is parsed as a decimal int and shown through Jon.IntToHexDuble, and non-numeric text
     * throws from parseInt. The write fields are filled only when tipprocess is 2; the read fields
     * are filled every time.
     */
    private void znachenie(int tipprocess, String kluch, String mes) {
        if (tipprocess == 2) {
            etWrite1.setText(Jon.IntToHexDuble(Integer.parseInt(kluch)));
            etWrite2.setText(mes);
        }
        etRead1.setText(Jon.IntToHexDuble(Integer.parseInt(kluch)));
        etRead2.setText(mes);
    }

    // Обработчики кнопок
    private void btnClicksOne(int idV, String s, String s1) {
        // Only one command runs at a time; a click during a running command just logs and returns.
        if (funcOpen) {
            Log.e("HardwareFragment " + Jon.logWithLineNumber() + ": ", "КОМАНДА уже запущена ");
            return;
        }
        tmnach = 0L;
        // Any command other than 41 resets tlongs, so a long-press value cannot reach a later
        // ordinary read.
        if (idV != 41) tlongs = 0L; // длинное чтение только для команды 41
        // Only commands 0, 11 and 12 check their input. This happens before funcOpen is set, so a
        // rejected input leaves the fragment free for the next click.
        switch (idV) {
            case 0:
                if (s1.length() < 1) {
                    Jon.static_toast_long("Поле номера КП должно быть заполнено!");
                    return;
                }
                break;
            case 11:
                if (s.length() < 1) {
                    Jon.static_toast_long("Введите номер читаемой ячейки!");

                    return;
                }
                break;
            case 12:
                if (s.length() < 1) {
                    Jon.static_toast_long("Введите номер записываемой ячейки!");
                    return;
                }
                // The length check counts characters, not bytes: "0A0B0C0D" passes, while "ABC" or
                // a 9-character string is refused.
                if (s1.length() != 8) {
                    Jon.static_toast_long("Формат записи должен быть 8 знаков!");
                    return;
                }
                break;
        }
        funcOpen = true;
        etWrite1.setText("");
        etWrite2.setText("");
        etWrite1.setText("");
        etWrite2.setText("");
        // sel defaults to 0. It becomes the spinner position for command 8 and the parsed cell
        // number for commands 11 and 12.
        int sel = 0;
        globalComand = idV;
        if (idV == 8) sel = spActiv.getSelectedItemPosition();
        // For read and write the cell field is parsed as hex, the form znachenie shows it in. Text
        // that is not a hex number fitting in an int is refused here, and funcOpen is cleared again.
        if (idV == 12 || idV == 11) {
            try {
                sel = Jon.HexStringToInt(s);
            } catch (NumberFormatException e) {
                funcOpen = false;
                Jon.static_toast_long("Неверный номер ячейки!");
                return;
            }
        }
        Log.e("HardwareFragment " + Jon.logWithLineNumber() + ": ", "Запустили команду " + idV + " sel=" + sel);

        // Only commands 0 to 3 and 10 get a start time; every other command sends 0 to zadanie.
        if ((idV >= 0 && idV <= 3) || (idV == 10)) {
            tmnach = Jon.msSys();
        }
        Log.d("HardwareFragment " + Jon.logWithLineNumber() + ": ", "начало " + tmnach);
        // Status 0 is shown when a command starts, and every completion path shows status 8.
        mActivity.showResult(0);
        // The lambda needs an effectively final copy of sel.
        int finalSel = sel;
        // zadanie runs off the UI thread. The result "" or "tex", like null or an error, counts as
        // a failure: the busy flag is cleared and the status shown with code 8, but nothing is
        // incremented. So does a result that arrives after the view was destroyed (etNumKP null).
        MainActivity.taskExecutorClass.execute(() -> mActivity.serviseNfc.zadanie(idV, finalSel, s1, tmnach),
                result -> {
                    Log.e("HardwareFragment " + Jon.logWithLineNumber() + ": ", "Закончили цикл ");
                    if (result != null && !result.equals("") && !result.equals("tex") && etNumKP != null) {
                        String ss = etNumKP.getText().toString().trim();
                        // The fields are parsed as decimal ints, so "15" becomes "16". This runs
                        // only after a successful command 0 or 10 with its checkbox ticked.
                        if (globalComand == 0 && incrementalKP.isChecked())
                            etNumKP.setText(String.valueOf(Integer.parseInt(ss) + 1));
                        if (globalComand == 10 && incrementalChip.isChecked()) {
                            etNumChip.setText(String.valueOf(Integer.parseInt(etNumChip.getText().toString().trim()) + 1));
                        }
                        funcOpen = false;
                        mActivity.showResult(8);
                        // Runs after the busy flag is cleared, so the screens and tone that
                        // zapuskOkna starts do not block a new command.
                        zapuskOkna(NChipa, s1, tmnach, result);
                    } else {
                        funcOpen = false;
                        mActivity.showResult(8);
                    }
                }, error -> {
                    funcOpen = false;
                    mActivity.showResult(8);
                });
    }

    /**
     * data is the third argument of the command (the field text for command 0), tm is its start
     * time and kluch is the result string of zadanie.
     */
    private void zapuskOkna(String Nchip, String data, long tm, String kluch) {
        if ((globalComand >= 0) && (globalComand <= 3)) {
            Log.d("HardwareFragment " + Jon.logWithLineNumber() + ": ", "Номер переданного КП " + data);
            // Uses the tmnach field, not tm, but the only caller passes tmnach, so both hold the
            // same value. The displayed start is 4000 ms after the command began.
            String tmstart = Jon.getDateStringCalendar(tmnach + 4000L, "HH:mm:ss");
            Log.d("HardwareFragment " + Jon.logWithLineNumber() + ": ", "** tmstart *** " + tmstart);
            taimerBlok(tm, tmstart, globalComand, data);
        }
        //Если команда считывания данных с чипа
        if ((globalComand == 4) || (globalComand == 41)) {
            // The result string is turned into cell values keyed by cell index, in the map's own
            // order.
            linkedBaseR = new LinkedHashMap<>(StartBaseClass.getLinkedBase(kluch));
            StringBuilder sb = new StringBuilder();
            // Command 41 appends every cell, separated by ";". Command 4 skips cells below 5,
            // skips cell 5 if it is "00000000", and stops at the first later cell that is
            // "00000000". For example, with cells 5="00000000", 6="12345678", 7="00000000" and
            // 8="AAAAAAAA", command 4 yields "12345678" and command 41 yields every cell.
            for (Integer key : linkedBaseR.keySet()) {
                // При обычном чтении (4) служебные ячейки пропускаются, чтение обрывается на первой пустой
                if (key < 3) {
                    if (globalComand == 4) continue;
                } else if (key == 3) {
                    String str = linkedBaseR.get(3);
                    // The chip number is built from the first two hex pairs of cell 3, the first
                    // plus the second times 200. For a cell starting "0501", that is 5 + 1*200 =
                    // 205. Cell 3 needs at least 4 characters, or substring throws.
                    NChipa = String.valueOf(Jon.HexStringToInt(str.substring(0, 2)) + Jon.HexStringToInt(str.substring(2, 4)) * 200);
                    Log.e("HardwareFragment " + Jon.logWithLineNumber() + ": ", "Номер чипа - " + NChipa);
                    if (globalComand == 4) continue;
                } else if (key == 4) {
                    if (globalComand == 4) continue;
                } else if (key == 5) {
                    if (globalComand == 4 && linkedBaseR.get(key).equals("00000000")) continue;
                } else {
                    if (globalComand == 4 && linkedBaseR.get(key).equals("00000000")) break;
                }
                if (sb.length() > 0) sb.append(";");
                sb.append(linkedBaseR.get(key));
            }
            ListChip = sb.toString();
            Log.e("HardwareFragment " + Jon.logWithLineNumber() + ": ", "Занесли в ListChip " + ListChip);
            // The fragment navigates after a long read, or whenever NChipa is non-empty. Because
            // NChipa is never cleared, every read after one chip number has been found navigates
            // too.
            if ((tlongs > 0) || (NChipa.length() > 0)) {
                mActivity.replaceFragment(ChipInitFragment.newInstance(ListChip, NChipa, tlongs), "ChipInitFragment", false);
                tlongs = 0L;
            }
            ListChip = "";
        }
        // Commands 0 to 3 get no tone; every higher id, including 10, 11, 12 and 41, plays one.
        if (globalComand > 3) {
            Log.e("HardwareFragment " + Jon.logWithLineNumber() + ": ", "ЗАПУСКАЕМ ЗВУК ");
            mActivity.playTone();
        }
    }

    /**
     * The deadline is the start time plus 4000 ms, and the timer screen opens only if at least
     * 3000 ms remain. If the command returns 800 ms after start, 3200 ms are left and the screen
     * opens; at 1500 ms, 2500 are left and nothing opens. The start time is passed on in whole
     * seconds.
     */
    private void taimerBlok(long tmnach, String tmStr, int fngl, String kpNom) {
        long finalTime = tmnach + 4000L;
        long timerTime = finalTime - System.currentTimeMillis();
        //Если оставшееся время не меньше 3000 мс
        if (timerTime >= 3000) {
            mActivity.replaceFragment(TaimerstartFragment.newInstance(tmStr, fngl, tmnach / 1000L, kpNom), "TaimerstartFragment", true);
        }
    }

    /**
     * With true, the command controls are enabled and the zaglav header is disabled; false does
     * the reverse. The input fields other than etRead2, the checkboxes, the spinner and the home
     * button are not touched.
     */
    private void vidBtn(boolean vid) {
        btnKP.setEnabled(vid);
        btnKPt.setEnabled(vid);
        btnCleart.setEnabled(vid);
        btnClear.setEnabled(vid);
        btnStartt.setEnabled(vid);
        btnStart.setEnabled(vid);
        btnFinisht.setEnabled(vid);
        btnFinish.setEnabled(vid);
        btnReadAllt.setEnabled(vid);
        btnReadAll.setEnabled(vid);
        tvPin.setEnabled(vid);
        btnPinOnt.setEnabled(vid);
        btnPinOn.setEnabled(vid);
        btnPinOfft.setEnabled(vid);
        btnPinOff.setEnabled(vid);
        btnBatary.setEnabled(vid);
        btnBataryt.setEnabled(vid);
        btnActivOn.setEnabled(vid);
        btnActivOnt.setEnabled(vid);
        btnActivOff.setEnabled(vid);
        btnActivOfft.setEnabled(vid);
        btnFormatcard.setEnabled(vid);
        btnFormatcardt.setEnabled(vid);
        tvNumchip.setEnabled(vid);
        tvIncrementalChip.setEnabled(vid);

        etRead2.setEnabled(vid);
        btnRead.setEnabled(vid);
        btnWrite.setEnabled(vid);
        zaglav.setEnabled(!vid);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the chip state straight from the service, so the controls are correct even without
        // a new "chip" result.
        otvetNFC = mActivity.serviseNfc.getlistenerChip();
        vidBtn(otvetNFC);
        Log.d("HardwareFragment " + Jon.logWithLineNumber() + ": ", "onResume() ");
    }

    @Override
    public void onDestroyView() {
        // Clears every view reference so the fragment does not hold the destroyed view. The
        // command callback checks etNumKP for null so that a late result skips the view updates.
        etNumKP = null;
        etPin = null;
        etNumChip = null;
        etRead1 = null;
        etRead2 = null;
        etWrite1 = null;
        etWrite2 = null;
        incrementalKP = null;
        incrementalChip = null;
        tvNumchip = null;
        tvIncrementalChip = null;
        tvPin = null;
        zaglav = null;
        btnKPt = null;
        btnCleart = null;
        btnStartt = null;
        btnFinisht = null;
        btnReadAllt = null;
        btnPinOnt = null;
        btnPinOfft = null;
        btnBataryt = null;
        btnActivOnt = null;
        btnActivOfft = null;
        btnFormatcardt = null;
        btnRead = null;
        btnWrite = null;
        homeBtn = null;
        btnKP = null;
        btnClear = null;
        btnStart = null;
        btnFinish = null;
        btnReadAll = null;
        btnPinOn = null;
        btnPinOff = null;
        btnBatary = null;
        btnActivOn = null;
        btnActivOff = null;
        btnFormatcard = null;
        // Removes the spinner's adapter before the reference is dropped.
        spActiv.setAdapter(null);
        spActiv = null;

        super.onDestroyView();
    }

    /**
     * Adds nothing beyond the superclass call; spinner and field state come from the normal view
     * restore and onViewCreated.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }
}
