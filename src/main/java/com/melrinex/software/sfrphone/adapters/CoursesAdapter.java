/*
 * Shows a list of control points as editable rows and writes each edit back to the point object
 * and to a local file. Rows are created in onCreateViewHolder and filled from the list in
 * onBindViewHolder. Listeners attached in the ViewHolder find the row's point by adapter position,
 * update it, and append its getKPStroka() line to "Baza.sfrx". Name, X, Y and penalty fields
 * commit only on focus loss and only when the cleaned text differs from the text recorded when the
 * edit began. That recorded text, the current point and the edit flag are adapter fields shared by
 * every row and field, so one edit is tracked at a time.
 */
package com.melrinex.software.sfrphone.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrinex.software.sfrphone.R;
import com.melrinex.software.sfrphone.classnew.PunktKPClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.FilesUtils;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.List;

public class CoursesAdapter extends RecyclerView.Adapter<CoursesAdapter.ViewHolder>{
    private Context mContext;
    private List <PunktKPClass> arrayList;
    private static final String TAG = "CoursesAdapter";
    /**
     * Point being edited and its adapter position, overwritten by whichever listener fired last.
     */
    private PunktKPClass punkt;
    private int positionIndex=0;
    /**
     * Trimmed field text at the start of the current edit, compared on focus loss to decide
     * whether to save.
     */
    private String telo;
    /**
     * True from the start of an edit until its commit; while true, the penalty, X and name
     * listeners keep the telo and punkt already recorded.
     */
    private boolean statusEdit=false;

    /**
     * The constructor wires the listeners once per created view, and each listener looks up its
     * point by getAdapterPosition() when it fires, so a recycled row edits whichever point it
     * currently shows.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {


        ImageView vImg;
        EditText vNumName,vX,vY,vShtraf;
        TextView vNNum;

        public ViewHolder(View itemView) {
            super(itemView);

            vImg = itemView.findViewById(R.id.img_kp_cours);
            vNNum = (TextView)itemView.findViewById(R.id.txt_kp1);

            vNumName = itemView.findViewById(R.id.etkp_kpName);
            vX = itemView.findViewById(R.id.etkp_kpX);
            vY = itemView.findViewById(R.id.etkp_kpY);
            vShtraf = itemView.findViewById(R.id.etkp_shtraf);

            // A click flips the image's activated state, passes the new value to setVidimostbtnKP,
            // and appends the point's line even when nothing else changed.
            vImg.setOnClickListener(view -> {
                positionIndex = getAdapterPosition();
                punkt = arrayList.get(positionIndex);
                boolean vid=vImg.isActivated();
                vImg.setActivated(!vid);
                punkt.setVidimostbtnKP(!vid);
                Log.e(TAG+" "+Jon.logWithLineNumber()+": ","Нажали positionIndex "+positionIndex+" вид "+vid+"\n"+punkt.getKPStroka()+"\n"+ StartBaseClass.getmaxIndPunktKP());
                // Saves append instead of rewriting, so the file gains one line per saved change.
                FilesUtils.saveTxtDocumentLocal(mContext, "Baza.sfrx",punkt.getKPStroka()+"\n" ,"append");

            });
            vShtraf.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The highlight is cleared on every focus event and set again at commit if the
                    // value is negative.
                    vShtraf.setActivated(false);
                    positionIndex= getAdapterPosition();
                    // Any focus event, gain or loss, opens an edit if none is open, so a loss
                    // without a preceding gain compares against the text as it is at that moment.
                    if(!statusEdit){
                        telo=vShtraf.getText().toString().trim();
                        punkt = arrayList.get(positionIndex);
                        statusEdit=true;
                    }

                    if(!hasFocus&&statusEdit) {
                        String g=vShtraf.getText().toString().trim();
                        // An empty penalty field is stored as -1, and so is one without a number
                        // (only a minus sign).
                        if(!g.matches("-?\\d+")) g="-1";
                        // Example: telo "10" and an emptied field give g "-1", which differs, so
                        // setShtraf(-1) is stored and saved; updating telo makes later comparisons
                        // relative to the saved value.
                        if(!g.equals(telo)) {
                            punkt.setShtraf(Integer.parseInt(g));
                            telo=String.valueOf(g);
                            Log.e(TAG+" "+Jon.logWithLineNumber()+": ","Новая строка "+punkt.getKPStroka()+"\n"+ StartBaseClass.getmaxIndPunktKP());
                            FilesUtils.saveTxtDocumentLocal(mContext, "Baza.sfrx",punkt.getKPStroka()+"\n" ,"append");
                        }
                        // Any negative penalty, including the -1 default, leaves the field
                        // activated, the same rule onBindViewHolder applies.
                        if(Integer.parseInt(telo)<0) vShtraf.setActivated(true);
                        statusEdit=false;
                    }
                    Log.e(TAG+" "+Jon.logWithLineNumber()+": ","Фокус " + String.valueOf(hasFocus));
                }
            });
            vY.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    positionIndex= getAdapterPosition();
                    // Y opens its edit only on focus gain, re-reading telo and punkt every time it
                    // gains focus.
                    if(hasFocus) {
                        telo=vY.getText().toString().trim();
                        punkt = arrayList.get(positionIndex);
                        statusEdit=true;
                    }

                    if(!hasFocus) {
                        String g=vY.getText().toString().trim();
                        // Only one leading zero is dropped: "05" becomes "5", "007" becomes "07",
                        // and "0" stays "0".
                        if(g.startsWith("0")&&g.length()>1) g=g.substring(1);
                        // An empty field becomes "0", and the cleaned text is written back to the
                        // field before the comparison.
                        if(g.length()==0) g="0";
                        vY.setText(g);
                        if(!g.equals(telo)) {
                            punkt.setyKP(Integer.parseInt(g));
                            Log.e(TAG+" "+Jon.logWithLineNumber()+": ","Новая строка "+punkt.getKPStroka());
                            FilesUtils.saveTxtDocumentLocal(mContext, "Baza.sfrx",punkt.getKPStroka()+"\n" ,"append");
                        }
                        statusEdit=false;
                    }
                    Log.e(TAG+" "+Jon.logWithLineNumber()+": ","Фокус " + String.valueOf(hasFocus));
                }
            });
            vX.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    positionIndex= getAdapterPosition();
                    // X opens and closes its edit the same way the penalty field does.
                    if(!statusEdit) {
                        telo=vX.getText().toString().trim();
                        punkt = arrayList.get(positionIndex);
                        statusEdit=true;
                    }

                    if(!hasFocus&&statusEdit) {
                        String g=vX.getText().toString().trim();
                        // Same cleanup as Y: one leading zero removed, empty turned into "0",
                        // result shown in the field.
                        if(g.startsWith("0")&&g.length()>1) g=g.substring(1);
                        if(g.length()==0) g="0";
                        vX.setText(g);
                        if(!g.equals(telo)) {
                            punkt.setxKP(Integer.parseInt(g));
                            telo=String.valueOf(g);
                            Log.e(TAG+" "+Jon.logWithLineNumber()+": ","Новая строка "+punkt.getKPStroka());
                            FilesUtils.saveTxtDocumentLocal(mContext, "Baza.sfrx",punkt.getKPStroka()+"\n" ,"append");
                        }
                        statusEdit=false;
                    }
                    Log.e(TAG+" "+Jon.logWithLineNumber()+": ","Фокус " + String.valueOf(hasFocus));
                }
            });
            vNumName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    positionIndex= getAdapterPosition();
                    if(!statusEdit) {
                        telo=vNumName.getText().toString().trim();
                        punkt = arrayList.get(positionIndex);
                        statusEdit=true;
                    }

                    if(!hasFocus&&statusEdit) {
                        String g=vNumName.getText().toString().trim();
                        // A blank name falls back to the point's number, for example number 3
                        // gives "3", which is shown and compared like typed text.
                        if(g.length()==0) g=String.valueOf(punkt.getNumKP());
                        vNumName.setText(g);

                        if(!g.equals(telo)) {
                            punkt.setNameKP(g);
                            telo=String.valueOf(g);
                            Log.e(TAG+" "+Jon.logWithLineNumber()+": ","Новая строка "+punkt.getKPStroka());
                            FilesUtils.saveTxtDocumentLocal(mContext, "Baza.sfrx",punkt.getKPStroka()+"\n" ,"append");
                        }
                        statusEdit=false;
                    }
                    Log.e(TAG+" "+Jon.logWithLineNumber()+": ","Фокус " + String.valueOf(hasFocus));
                }
            });

        }
    }

    /**
     * The list is stored as given, so the listeners' edits change the objects in the caller's
     * list.
     */
    public CoursesAdapter(Context context, List<PunktKPClass> data) {
        mContext = context;
        arrayList = data;

    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_courses_kp, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PunktKPClass kp = arrayList.get(position);
        // The image is shown activated when getVidimostKP() returns 0.
        holder.vImg.setActivated(kp.getVidimostKP()==0);
        holder.vNNum.setText(String.valueOf(kp.getNumKP()));
        holder.vNumName.setText(kp.getNameKP());
        holder.vX.setText(String.valueOf(kp.getxKP()));
        holder.vY.setText(String.valueOf(kp.getyKP()));
        int sh=kp.getShtraf();
        holder.vShtraf.setText(String.valueOf(sh));
        // Negative penalties are shown activated, the same state the penalty listener sets on
        // commit.
        holder.vShtraf.setActivated(sh<0);
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public long getItemId(int position) {
        return  position;
    }
}
