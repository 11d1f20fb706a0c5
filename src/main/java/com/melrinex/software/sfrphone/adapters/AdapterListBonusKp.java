/*
 * Shows one editable row per group, titled with element 1 of each dataSet entry, and writes edits
 * back into the group map from StartBaseClass.getBonusKpInGruppMap(). In "etap" mode a group's
 * entries are joined with newlines and each edited line is read as "number;text". Otherwise
 * entries are joined with "/" and each segment is split on ";". Binding sets the text first and
 * attaches a fresh watcher after it, and a flag set in onTextChanged gates the parsing in
 * afterTextChanged.
 */
package com.melrinex.software.sfrphone.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.software.sfrphone.R;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterListBonusKp extends RecyclerView.Adapter<AdapterListBonusKp.ViewHolder> {

    private final String TAG = "AdapterListBonusKp";
    Context context;
    View rootView;
    /**
     * Maps a group name to its entries, each an array split on ";"; an edit replaces the whole
     * list for that group.
     */
    Map<String, List<String[]>> ExpAmtArray;
    /**
     * Etap mode only: for each group, number to text from the last edit; a repeated number keeps
     * its later line.
     */
    Map<String, Map<Integer, String>> tipEntriesByGroup = new HashMap<>();

    /**
     * One flag shared by every row, set by onTextChanged and cleared by the next afterTextChanged.
     */
    boolean isOnTextChanged = false;
    private List<String[]> dataSet;
    private boolean tip;

    public AdapterListBonusKp(List<String[]> dataSet, String tips) {

        this.dataSet = dataSet;
        // Only the exact string "etap" selects line mode; tips must not be null.
        tip = tips.equals("etap");
        ExpAmtArray = StartBaseClass.getBonusKpInGruppMap();

    }

    @Override
    public AdapterListBonusKp.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_multilinetext, parent, false);
        context = parent.getContext();
        // The cast requires the parent's context to be an Activity.
        rootView = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);

        AdapterListBonusKp.ViewHolder myViewHolder = new AdapterListBonusKp.ViewHolder(view);

        return myViewHolder;

    }

    @Override
    public void onBindViewHolder(AdapterListBonusKp.ViewHolder holder, final int position) {

        TextView NameGrupp = holder.expensesName;
        EditText expHeld = holder.expHeld;
        NameGrupp.setText(dataSet.get(position)[1]);
        String textEdit = "";
        // When the group has no saved entries, the field starts empty.
        if (ExpAmtArray.size() > 0) {
            if (ExpAmtArray.get(dataSet.get(position)[1]) != null) {
                String ch = "/";
                if (tip) {
                    ch = "\n";
                }
                textEdit = Jon.createStringFromList(ExpAmtArray.get(dataSet.get(position)[1]), ch);
            }

        }

        // Прежний watcher этого holder снимается до setText, новый добавляется ниже.
        if (holder.watcher != null) expHeld.removeTextChangedListener(holder.watcher);
        expHeld.setText(textEdit);
        holder.watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                isOnTextChanged = true;

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (isOnTextChanged) {
                    isOnTextChanged = false;

                    try {
                        String[] l;
                        List<String[]> list = new ArrayList<>();

                        if (tip) {
                            Map<Integer, String> strokaIngrupp = new HashMap<>();
                            // Spaces become underscores first. Example: "12;Big tree" gives ["12",
                            // "Big_tree"] and maps 12 to "Big_tree".
                            String[] ll = (String.valueOf(s)).replace(" ", "_").split("\n");

                            for (String str : ll) {
                                l = str.split(";");
                                // строка - "номер;текст"; пустая или недописанная строка пропускается,
                                // остальные строки сохраняются
                                if (l.length < 2 || !l[0].matches("\\d+")) continue;
                                list.add(l);
                                // A digit run beyond int range throws here; the catch below
                                // swallows it, and neither map is updated for that edit.
                                strokaIngrupp.put(Integer.parseInt(l[0]), l[1]);
                            }
                            // position is the one captured when this row was bound.
                            tipEntriesByGroup.put(dataSet.get(position)[1], strokaIngrupp);
                        } else {
                            // Spaces are removed rather than replaced, and segments are kept
                            // without checks. Example: "1;5 / 2;3" gives ["1","5"] and ["2","3"];
                            // an empty field stores one entry holding a single empty string.
                            String[] ll = (String.valueOf(s)).replace(" ", "").split("/");

                            for (String str : ll) {

                                l = str.split(";");
                                list.add(l);
                            }
                        }
                        ExpAmtArray.put(dataSet.get(position)[1], list);

                    } catch (Exception ignored) {
                    }


                }

            }

        };
        expHeld.addTextChangedListener(holder.watcher);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position gives each row its own view type, so a holder is only reused for the
     * same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView expensesName;
        EditText expHeld;
        /**
         * Kept so the next bind of this holder can remove the old watcher before setText.
         */
        TextWatcher watcher;

        public ViewHolder(View itemView) {
            super(itemView);
            expensesName = itemView.findViewById(R.id.tvlist_grupp);
            expHeld = itemView.findViewById(R.id.etlist_kp);
        }
    }
}
