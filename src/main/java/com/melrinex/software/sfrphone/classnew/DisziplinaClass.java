/*
 * Parses one tab-separated stage record (key, name, date text, orgeo value) into fields, filling
 * defaults for any trailing fields that are missing, and getStroka writes the same four fields
 * back in that order.
 */
package com.melrinex.software.sfrphone.classnew;

import android.util.Log;

import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.Date;

//Этапы
public class DisziplinaClass {
    static final String TAG = "DisziplinaClass";
    String indexS;
    int ind;
    String nameDisziplina = "1 день";
    String suffix = "p";
    /**
     * Not set by the constructor, so it stays null until setDate is called; the text date lives in
     * dates.
     */
    Date date;
    String dates;
    String orgeo;

    public DisziplinaClass(String stroka) {
        Log.e("TAG+ " + Jon.logWithLineNumber() + ": ", "stroka" + stroka);
        String[] arr = stroka.split("\t");

        indexS = arr[0].trim();
        // The number comes from the key after its first character, so a key of "p3" gives 3; a
        // non-numeric rest throws NumberFormatException.
        ind = Integer.parseInt(arr[0].trim().substring(1));
        if(arr.length>1){ nameDisziplina=arr[1].trim();}
        else { nameDisziplina=ind+" день";}
        if(arr.length>2){ dates=arr[2].trim();}
        else { dates= StartBaseClass.getCurrent_date();}
        if(arr.length>3){ orgeo=arr[3].trim();}
        else { orgeo="";}
    }

    public int getInd() {
        return ind;
    }

    public void setInd(int ind) {
        this.ind = ind;
    }

    public String getIndexS() {
        return indexS;
    }
    public void setIndex(String index) {
        this.indexS = index;
    }

    public String getNameDisziplina() {
        return nameDisziplina;
    }

    public void setNameDisziplina(String nameDisziplina) {
        this.nameDisziplina = nameDisziplina;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getDates() {
        return dates;
    }
    public void setDates(String dat) {
        this.dates = dat;
    }
    public String getOrgeo() {
        return orgeo;
    }
    public void setOrgeo(String orge) {
        this.orgeo = orge;
    }

    public Date getDate() {
        return date;
    }
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The order matches the constructor's parsing, so this output can be read back; suffix and
     * date are not written.
     */
    public String getStroka(){
        return indexS+"\t"+nameDisziplina+"\t"+dates+"\t"+orgeo;
    }

}
