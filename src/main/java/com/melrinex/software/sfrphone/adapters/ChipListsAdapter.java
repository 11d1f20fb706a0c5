/*
 * Shows each string of list split on ";" in one of three styles picked by parentsTeh. "tech"
 * inflates a five-text layout and splits the second field into four parts with Jon.razdelString.
 * Every other value uses a two-text layout with alternating white and grey rows, and "startlog"
 * also formats the number and uses compact left-aligned text. A row click passes its bound
 * position to the optional OnItemClickListener.
 */
package com.melrinex.software.sfrphone.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.software.sfrphone.R;
import com.melrinex.software.sfrphone.classnew.OnItemClickListener;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.List;

public class ChipListsAdapter extends RecyclerView.Adapter<ChipListsAdapter.ViewHolder> {

    private static final String TAG = "ChipListsAdapter";
    /**
     * Static, so all instances share it; each constructor resets it and each created holder adds
     * one.
     */
    private static int viewHolderCount;
    private Context context;
    private List<String> list;
    private String parentsTeh = "";

    public ChipListsAdapter(Context context, List<String> listName, String parentsteh) {
        this.context = context;
        this.parentsTeh = parentsteh;
        this.list = listName;
        viewHolderCount = 0;
    }

    /**
     * Stays null with the three-argument constructor, and clicks then do nothing.
     */
    private OnItemClickListener listener = null;

    public ChipListsAdapter(Context context, List<String> listName, String parentsteh, OnItemClickListener listener) {
        this.context = context;
        this.list = listName;
        this.parentsTeh = parentsteh;
        this.viewHolderCount = 0;
        this.listener = listener;
    }

    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @NonNull
    @Override
    public ChipListsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int res;
        // Only the exact value "tech" picks the five-text layout, and the holder then looks up the
        // matching extra views.
        if (parentsTeh.equals("tech")) {
            res = R.layout.item_chiplist_kp_teh;
        } else {
            res = R.layout.item_chiplist;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
        ChipListsAdapter.ViewHolder viewHolder = new ChipListsAdapter.ViewHolder(view);
        viewHolderCount++;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String ch = list.get(position);
        holder.bind(ch, listener, position);
        // Every mode reads arr[1], so each string needs at least one ";".
        String[] arr = ch.split(";");

        if (!parentsTeh.equals("tech")) {
            // Even positions get grey and odd ones white: position 0 is grey, position 1 is white.
            if (position % 2 == 1) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                holder.itemView.setBackgroundColor(Color.parseColor("#e5e5e5"));
            }

            if (parentsTeh.equals("startlog")) {
                // The number is formatted when getVidSor() is 1 or the first field has exactly six
                // characters. For example, "123456;..." is formatted either way, while "12;..." is
                // formatted only when getVidSor() is 1.
                if (StartBaseClass.getVidSor() == 1 || arr[0].length() == 6) {
                    holder.vTxt0.setText(StartBaseClass.tranformNumberTo(arr[0], 0) + " ");
                } else {
                    holder.vTxt0.setText(arr[0]);
                }
            } else {
                holder.vTxt0.setText(arr[0] + " ");
            }
            holder.vTxt1.setText(arr[1]);
        }
        // Applied after the text on every bind; padding is in pixels and sizes are in sp.
        if (parentsTeh.equals("startlog")) {
            holder.vTxt0.setPadding(4, 4, 0, 4);
            holder.vTxt0.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            holder.vTxt0.setTextSize(16);
            holder.vTxt1.setPadding(1, 4, 2, 4);
            holder.vTxt1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            holder.vTxt1.setTextSize(10);
        } else if (parentsTeh.equals("tech")) {
            holder.vTxt0.setText(arr[0] + " ");
            Log.e(TAG, arr[1]);
            // The result is read at indexes 0 to 3, so it must hold at least four parts.
            String[] chbloki = Jon.razdelString(arr[1]);
            holder.vTxt1.setText(chbloki[0]);
            holder.vTxt2.setText(chbloki[1]);
            holder.vTxt3.setText(chbloki[2]);
            holder.vTxt4.setText(chbloki[3]);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Inner class so the constructor can read parentsTeh when choosing which views to look up.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView vTxt0, vTxt1, vTxt2, vTxt3, vTxt4;

        public ViewHolder(View itemView) {
            super(itemView);
            vTxt0 = itemView.findViewById(R.id.txt_0);
            vTxt1 = itemView.findViewById(R.id.txt_1);
            // In other modes vTxt2 to vTxt4 stay null; only the "tech" branch uses them.
            if (parentsTeh.equals("tech")) {
                vTxt2 = itemView.findViewById(R.id.txt_2);
                vTxt3 = itemView.findViewById(R.id.txt_3);
                vTxt4 = itemView.findViewById(R.id.txt_4);
            }
        }

        public void bind(final String item, final OnItemClickListener listener, final int position) {
            // Reports the position captured at bind time, not the holder's current adapter
            // position.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClicks(position);
                }
            });

        }

    }
}
