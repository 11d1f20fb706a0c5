/*
 * Dialog fragment that runs in one of two modes chosen by the multi flag. In multi mode it shows a
 * layout with a two-option radio group and four mutually exclusive checkboxes. On Save it reports
 * the radio index, whether a checkbox is selected and that checkbox's code, either to a registered
 * MyDialogListener or to the target fragment's onActivityResult. Otherwise it shows only the title
 * with OK and Нет, and OK sends the first button label to the target fragment. The title text,
 * labels and mode travel in the fragment arguments, so a recreated instance rebuilds the same
 * dialog.
 */
package com.melrinex.software.sfrphone.classnew;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melrinex.software.sfrphone.R;

public class MyDialog extends DialogFragment {

    /**
     * Optional callback: when set, it takes precedence over the target fragment on Save, and it is
     * cleared on detach.
     */
    private MyDialogListener mListener;
    boolean chek = false;
    String txt = "";


    public MyDialog() {
        // система создает диалог заново этим конструктором (поворот экрана), данные берутся из аргументов
    }

    public MyDialog(Context contexts, String s, String[] btn, boolean multi) {
        this.catNamesArray = btn;
        this.txt = s;
        this.chek = multi;
        Bundle args = new Bundle();
        args.putString("txt", s);
        args.putStringArray("btn", btn);
        args.putBoolean("multi", multi);
        setArguments(args);
    }


    final String[] catNamesArr = new String[]{"Очистить данные файла в базе"};


    /**
     * State shared by the checkbox and radio listeners and read on Save: checkedItems says whether
     * a checkbox is currently selected, chekVC holds its code (empty when none), and selectedIndex
     * holds the radio choice (0 for rb1, 1 for rb2).
     */
    boolean checkedItems = false;
    String chekVC = "";
     int selectedIndex = 0;


    // Интерфейс для обратного вызова
    public interface MyDialogListener {
        void onMyDialogResult(int selectedText);
    }

    public void setDialogFragmentListener(MyDialogListener listener) {
        mListener = listener;
    }

    String[] catNamesArray;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments take priority over the fields set in the four-argument constructor, so both
        // ways of creating the fragment build the same dialog.
        if (getArguments() != null) {
            txt = getArguments().getString("txt");
            catNamesArray = getArguments().getStringArray("btn");
            chek = getArguments().getBoolean("multi");
        }

        // Decides whether the delRVC checkbox may be enabled when the second radio option is
        // chosen.
        boolean vid = StartBaseClass.getFileBaseYes();

        final View dialoglayout = getLayoutInflater().inflate(R.layout.item_dialog_radio_checkbox, null);


        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final RadioGroup bas = dialoglayout.findViewById(R.id.documents);
        final CheckBox delRVC = dialoglayout.findViewById(R.id.chBox_rvc);
        final CheckBox delV = dialoglayout.findViewById(R.id.chBox_v);
        final CheckBox delC = dialoglayout.findViewById(R.id.chBox_c);
        final CheckBox delVC = dialoglayout.findViewById(R.id.chBox_vc);

        TextView textView = new TextView(getActivity());
        textView.setText(txt);
        textView.setTextSize(16);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setGravity(Gravity.CENTER);

        builder.setCustomTitle(textView);


        if (chek) {
            builder.setView(dialoglayout);


            // The four checkboxes act as one exclusive choice: checking one unchecks the other
            // three and sets chekVC to its code.
            // Выбор снимается, только когда снят сам выбранный флажок, а не прежний при выборе другого.
            delRVC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedItems = true;
                        chekVC = "delSL";

                        delV.setChecked(false);
                        delC.setChecked(false);
                        delVC.setChecked(false);
                    } else if (chekVC.equals("delSL")) {
                        checkedItems = false;
                    }
                }
            });

            delV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedItems = true;
                        chekVC = "delV";

                        delRVC.setChecked(false);
                        delVC.setChecked(false);
                        delC.setChecked(false);

                    } else if (chekVC.equals("delV")) {
                        checkedItems = false;
                    }
                }
            });

            delC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedItems = true;
                        chekVC = "delC";

                        delRVC.setChecked(false);
                        delV.setChecked(false);
                        delVC.setChecked(false);
                    } else if (chekVC.equals("delC")) {
                        checkedItems = false;
                    }
                }
            });

            delVC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedItems = true;
                        chekVC = "delVC";
                        delV.setChecked(false);
                        delC.setChecked(false);
                        delRVC.setChecked(false);
                    } else if (chekVC.equals("delVC")) {
                        checkedItems = false;
                    }
                }
            });

            // Choosing rb1 unchecks and disables delRVC. Unchecking fires its listener, which
            // clears checkedItems because chekVC is still delSL, and chekVC is then reset to
            // empty. Choosing rb2 re-enables delRVC only when vid is true.
            bas.setOnCheckedChangeListener((group, checkedId) -> {
                switch (checkedId) {
                    case R.id.rb1:
                        selectedIndex = 0;
                        if (delRVC.isChecked()) {
                            delRVC.setChecked(false);
                            checkedItems = false;
                            chekVC = "";
                        }
                        delRVC.setEnabled(false);
                        break;
                    case R.id.rb2:
                        selectedIndex = 1;
                        delRVC.setEnabled(vid);
                        break;
                }
            });

            // The full result bundle is built first, but a registered listener receives only
            // selectedIndex; the checkbox flag and code reach the caller only through the target
            // fragment path.
            builder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    int resultCode = Activity.RESULT_OK;

                    Bundle bundle = new Bundle();
                    // Помещаем данные в bundle по ключу
                    bundle.putInt("key1", selectedIndex);
                    bundle.putBoolean("key2", checkedItems);
                    bundle.putString("key3", chekVC);

                    // Упаковываем bundle в intent и вызываем onActivityResult
                    Intent data = new Intent().putExtras(bundle);

                    if (mListener != null) {
                        mListener.onMyDialogResult(selectedIndex); // вызываем { onMyDialogResult }
                    } else {
                        // Needs a target fragment set by the caller whenever no listener is
                        // registered.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
                    }

                    dismiss();
                }
            });
            // Back only cancels the dialog; nothing is reported to the listener or the target
            // fragment.
            builder.setNegativeButton("Назад", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        } else {
            // Expects btn to hold at least one element, because the first label is returned under
            // key1.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    int resultCode = Activity.RESULT_OK;

                    Bundle bundle = new Bundle();
                    bundle.putString("key1", String.valueOf(catNamesArray[0]));

                    // Упаковываем bundle в intent и вызываем onActivityResult
                    Intent data = new Intent().putExtras(bundle);

                    getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);

                    dismiss();
                }
            });
            builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference once the fragment leaves its host, so a later Save falls
        // back to the target fragment path.
        mListener = null;
    }
}
