/*
 * Binds a caller-owned list of {checkpoint number, 0/1} pairs to grid cells that each hold one
 * CheckBox. The list is kept by reference, not copied. Ticking a box writes 1 or 0 straight into
 * item[1] of that list, so the caller reads the selection back from its own list without any
 * callback.
 */
package com.melrinex.software.sfrphone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.melrinex.software.sfrphone.R;

import java.util.List;

/**
 * Сетка номеров КП с чекбоксами. Элемент списка {номер кп, 0/1}: отметка пишется в item[1]
 * прямо в переданном списке (1 - выбран, 0 - нет).
 */
public class CheckBoxGridAdapter extends BaseAdapter {
    private static final String TAG = "CheckBoxGridAdapter";
    /**
     * Shared with the caller; getCount and getView read it on every call, so changes the caller
     * makes show up on the next redraw.
     */
    private List<Integer[]> arrayList;
    private Context mContext;

    public CheckBoxGridAdapter(Context context, List<Integer[]> data) {
        mContext = context;
        arrayList = data;
    }

    public int getCount() {
        return arrayList.size();
    }

    public Object getItem(int position) {
        return arrayList.get(position);
    }

    /**
     * The position doubles as the id, so ids stay stable only while the list order stays the same.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        // A recycled cell is reused as it is; the layout is inflated only when the grid has no
        // view to recycle.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_grid_checkbox, parent, false);
        }
        CheckBox chBox = view.findViewById(R.id.checkBox);
        final Integer[] item = arrayList.get(position);
        // снимаем слушатель, чтобы при повторном использовании вида не менять чужой элемент
        chBox.setOnCheckedChangeListener(null);
        chBox.setText(String.valueOf(item[0]));
        // Only the value 1 shows as checked; 0 or any other number shows unchecked.
        chBox.setChecked(item[1] == 1);
        // The lambda captures this position's array, which is why the old listener is removed
        // above before setChecked: otherwise setChecked on a recycled cell would fire the previous
        // row's listener and overwrite that row's flag.
        chBox.setOnCheckedChangeListener((buttonView, isChecked) -> item[1] = isChecked ? 1 : 0);
        return view;
    }
}
