/*
 * Grid adapter that renders each SportsmenClass as a tile with its formatted number and a "group
 * lastname name" line. A tile is activated when the sportsman's start entry for the current day
 * reports getStartOkk() true. That entry sits at StartBaseClass.getCurrentDaySor() - 1, so day
 * numbers count from 1. Each tile's container is tagged with its position.
 */
package com.melrinex.software.sfrphone.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrinex.software.sfrphone.R;
import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;

import java.util.ArrayList;
import java.util.List;

public class CalkGridAdapter extends BaseAdapter {
    private static final String TAG = "CalkGridAdapter";
    private List<SportsmenClass> arrayList;
    private Context mContext;

    /**
     * Overwritten on every getView call, so they point only at the row bound last.
     */
    private TextView txtgroup, txtnomer;
    private LinearLayout rlbtn;

    public CalkGridAdapter(Context context, ArrayList<SportsmenClass> data) {
        mContext = context;
        arrayList = data;
    }

    public int getCount() {
        return arrayList.size();
    }

    public Object getItem(int position) {
        return arrayList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        return position;
    }


    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        // A recycled convertView is reused; a new view is inflated only when none is given.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_start, parent, false);
        }

        rlbtn = view.findViewById(R.id.btn_startitem);
        txtnomer = view.findViewById(R.id.txtist_nomer);
        txtgroup = view.findViewById(R.id.txtist_grour);
        // Two pixels of bottom margin under the name line; the params are rebuilt on every call.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 2);

        txtgroup.setLayoutParams(params);
        // The same day flag activates the container and both texts; for example, day 2 reads index
        // 1 of the list.
        rlbtn.setActivated(arrayList.get(position).getDaysStartList().get(StartBaseClass.getCurrentDaySor() - 1).getStartOkk());
        txtnomer.setActivated(arrayList.get(position).getDaysStartList().get(StartBaseClass.getCurrentDaySor() - 1).getStartOkk());
        txtgroup.setActivated(arrayList.get(position).getDaysStartList().get(StartBaseClass.getCurrentDaySor() - 1).getStartOkk());

        // размеры текста для Android 6.0 и ниже
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // setTextSize with one argument takes sp values.
            txtnomer.setTextSize(30);
            txtgroup.setTextSize(11);
        }
        txtnomer.setText(StartBaseClass.tranformNumberTo(arrayList.get(position).getNumber(), 0));
        String txtimja = arrayList.get(position).getGroupName() + " " + arrayList.get(position).getLastname() + " " + arrayList.get(position).getName();
        txtgroup.setText(txtimja);


        // The tag encodes the position, for example "index4" for the fifth tile.
        rlbtn.setTag("index" + position);

        return view;

    }


}
