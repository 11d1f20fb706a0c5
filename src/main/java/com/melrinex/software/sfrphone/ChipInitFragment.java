/*
 * Turns a packed string of chip records into a list of labelled lines, shows them in a
 * RecyclerView, and lets the user close the screen or copy the lines. newInstance stores three
 * values in the arguments: the record string, a chip number label and a technical-chip flag.
 * onCreate parses the records into list1, which onViewCreated hands to ChipListsAdapter and doCopy
 * later joins. Both button actions go through the hosting MainActivity captured in onAttach. View
 * fields live only between onCreateView and onDestroyView, while list1 stays with the fragment
 * instance.
 */
package com.melrinex.software.sfrphone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.software.sfrphone.adapters.ChipListsAdapter;
import com.melrinex.software.sfrphone.classnew.NumChipClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChipInitFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores the three values that onCreate reads back.
     */
    private static final String ARG_PARAM1 = "paramChipList";
    private static final String ARG_PARAM2 = "paramChip";
    private static final String ARG_PARAM3 = "paramTeh";

    private String mParam1 = "";
    private String mParam2 = "";
    private long mParam3 = 0;
    private MainActivity mainActivity;
    private List<String> list;
    /**
     * Display lines built in onCreate, each in the form "label;value"; the adapter and doCopy both
     * read this same list.
     */
    private List<String> list1 = new ArrayList<>();
    private ImageView btnclose;
    private ImageView txtCopy;
    private RecyclerView chipList;
    private TextView chipN;
    private LinearLayoutManager layoutManager;
    private ChipListsAdapter adapter;




    /**
     * Keeps the host only when it is a MainActivity, because the close and copy handlers call its
     * methods.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (context instanceof MainActivity)
            this.mainActivity = (MainActivity) context;
    }

    /**
     * Older Activity overload of onAttach, doing the same capture for hosts that still call it.
     */
    @Override
    public void onAttach(Activity context){
        super.onAttach(context);
        if (context instanceof MainActivity)
            this.mainActivity = (MainActivity) context;
    }

    private static final String TAG = "ChipInitFragment";
    /**
     * The framework re-creates fragments through this constructor, so all input must arrive
     * through the arguments Bundle.
     */
    public ChipInitFragment() {
        // Required empty public constructor
    }

    public static ChipInitFragment newInstance(String param1,String param2, long param3) {
        ChipInitFragment fragment = new ChipInitFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        args.putLong(ARG_PARAM3,param3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read before parsing because the loop depends on it: zero means a regular chip, any
            // other value a technical one.
            mParam3 = getArguments().getLong(ARG_PARAM3);
            mParam1 = getArguments().getString(ARG_PARAM1);
            // Without arguments, or with an empty record string, list1 stays empty and no adapter
            // is attached later.
            if(mParam1.length() > 0){
                String[] str = mParam1.split(";");

                list = new ArrayList<String>(Arrays.asList(str));
                for (int i = 0; i < str.length; i++) {
                    String strI = str[i];
                    if(mParam3 == 0) {
                        NumChipClass numChipClass = new NumChipClass(strI);
                        // Block 0 holds the mark code in hex: 241 is the start mark, 240 the finish mark
                        String stnum = String.valueOf(Long.parseLong(numChipClass.getBl0(), 16)).trim();
                        // Comparing the decimal string lets the two reserved codes become labels
                        // while any other code is shown as its number, e.g. "f0" parses to 240 and
                        // becomes "Finish". A block 0 that is not valid hex throws
                        // NumberFormatException out of onCreate.
                        switch (stnum) {
                            case "241":
                                // Yields, for example, "Start;b1:b2:b3", with the three further
                                // blocks joined by colons.
                                list1.add("Start;" + numChipClass.getBl1() + ":" + numChipClass.getBl2() + ":" + numChipClass.getBl3());
                                break;
                            case "240":
                                list1.add("Finish;" + numChipClass.getBl1() + ":" + numChipClass.getBl2() + ":" + numChipClass.getBl3());
                                break;
                            default:
                                list1.add(stnum + ";" + numChipClass.getBl1() + ":" + numChipClass.getBl2() + ":" + numChipClass.getBl3());
                        }
                    }else{
                        // Technical chip: prefix each entry with its two-digit hex index
                        String numW = Integer.toHexString(i).toUpperCase();
                        // Pads to two digits: index 10 gives "A", then "0A", while index 256 gives
                        // "100" and stays three digits.
                        if(numW.length()==1) numW ="0"+numW;
                        list1.add(numW+";"+strI);
                    }
                }
            }else{
                list = new ArrayList<String>();
            }
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chip_init, container, false);

        btnclose = view.findViewById(R.id.btnChipList_close);
        txtCopy = view.findViewById(R.id.btnChipList_copy);
        chipList = view.findViewById(R.id.rv_numbers);
        chipN = view.findViewById(R.id.tv_chip_number);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the same emptiness test as onCreate, so the adapter is attached only when list1
        // could have entries.
        if(mParam1.length() > 0) {
            layoutManager = new LinearLayoutManager(getContext());
            chipList.setLayoutManager(layoutManager);
            String parenttech = "";
            // The adapter receives "tech" only for a positive flag, and an empty string otherwise.
            if(mParam3>0) parenttech = "tech";
            adapter = new ChipListsAdapter(getContext(), list1,parenttech);
            chipList.setAdapter(adapter);
        }
        if(mParam2.length() > 0){
            chipN.setText(mParam2);
        }
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is left to the activity's back handling rather than removing the
                // fragment here.
                mainActivity.onBackPressed();
            }
        });
        txtCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCopy();
            }
        });
    }
    /**
     * Copies every display line, one per line, or a fixed placeholder text when there are none,
     * and passes the result to MainActivity.doCopy.
     */
    private void doCopy(){
            String txtCopy = "Нет отметок";
        if(list1.size()>0) {
            txtCopy = String.join("\n", list1);
        }
        mainActivity.doCopy(txtCopy);
    }

    /**
     * Drops view references and detaches the adapter and layout manager so the fragment holds
     * nothing from the destroyed view; onCreateView binds fresh views if the view is created
     * again.
     */
    @Override
    public void onDestroyView() {
        chipN = null;
        btnclose = null;
        txtCopy = null;
        chipList.setAdapter(null);
        chipList.setLayoutManager(null);
        chipList.setItemAnimator(null);
        chipList.addOnScrollListener(null);
        chipList.setItemAnimator(null);
        adapter = null;
        layoutManager = null;
        chipList = null;
        super.onDestroyView();
    }
}
