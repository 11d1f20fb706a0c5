/*
 * Describes one KP entry: its key, index, number, name, position, visibility code and penalty. It
 * is built either fresh from a number and a penalty, taking its index from the size of
 * StartBaseClass.getPunktKPMap(), or by parsing a tab-separated line. getKPStroka writes the same
 * seven fields back in the parsing order, so parsed lines round-trip.
 */
package com.melrinex.software.sfrphone.classnew;

import com.melrinex.software.sfrphone.filesdop.Jon;

public class PunktKPClass {


    private static final String TAG = "PunktKPClass";
    private int indKP;
    private String kluch;
    private int numKP;
    private String nameKP;
    private int xKP; // координата
    private int yKP; // координата
    private int shtraf;
    private int vidimostKP;
    private String suffix = "k";

    private boolean virtualKp;

    public PunktKPClass(int num, int straf) {
        //формируем ключ
        this.kluch = Jon.getNewKluchRazdel(null, suffix, (this.indKP = StartBaseClass.getPunktKPMap().size()));
        this.numKP = num;
        this.nameKP = String.valueOf(num);
        this.xKP = 0;
        this.yKP = 0;
        this.vidimostKP = 0;
        this.shtraf = straf;
        // virtualKp is true when getVirtualKpCouseMap() has a non-null entry for numKP.
        this.virtualKp = (StartBaseClass.getVirtualKpCouseMap().get(numKP) != null);
    }

    public PunktKPClass(String stroka) {
        String[] arr = stroka.split("\t");

        this.kluch = arr[0].trim();
        // The index is recovered from the key by dropping one leading lowercase letter and any
        // zeros after it. For example, k007 gives 7, while k000 leaves an empty string, which is
        // mapped to 0 so parseInt does not fail.
        String numText = arr[0].trim().replaceAll("^[a-z]0*", "");
        if (numText.length() == 0) numText = "0";
        this.indKP = Integer.parseInt(numText);
        this.numKP = Integer.parseInt(arr[1].trim());
        this.nameKP = arr[2].trim();

        this.xKP = Integer.parseInt(arr[3].trim());
        this.yKP = Integer.parseInt(arr[4].trim());
        this.vidimostKP = Integer.parseInt(arr[5].trim());

        // The penalty column is optional; lines with only six fields get -1.
        if (arr.length > 6) {
            this.shtraf = Integer.parseInt(arr[6].trim());
        } else {
            this.shtraf = -1;
        }
        this.virtualKp = (StartBaseClass.getVirtualKpCouseMap().get(numKP) != null);
    }


    public int getIndKP() {
        return indKP;
    }

    public void setIndKP(int indKP) {
        this.indKP = indKP;
    }

    public int getNumKP() {
        return numKP;
    }

    public void setNumKP(int numKP) {
        this.numKP = numKP;
    }

    public String getNameKP() {
        return nameKP;
    }

    public void setNameKP(String name) {
        this.nameKP = name;
    }

    public int getxKP() {
        return xKP;
    }

    public void setxKP(int xKP) {
        this.xKP = xKP;
    }

    public int getyKP() {
        return yKP;
    }

    public void setyKP(int yKP) {
        this.yKP = yKP;
    }

    public int getShtraf() {
        return shtraf;
    }

    public void setShtraf(int och) {
        this.shtraf = och;
    }

    public String getKluchKP() {
        return kluch;
    }

    public void setKluchKP(String kluchKP) {
        this.kluch = kluchKP;
    }

    public int getVidimostKP() {
        return vidimostKP;
    }

    public void setVidimostbtnKP(boolean vdKP) {
        this.vidimostKP = boolToInt(vdKP);
    }

    public boolean getVirtualKP() {
        return virtualKp;
    }

    /**
     * Maps true to 0 and false to 2, so setVidimostbtnKP stores only those two codes, while parsed
     * lines may carry any integer.
     */
    private int boolToInt(boolean vdKP) {
        if (vdKP) return 0;
        else return 2;
    }


    public String getKPStroka() {
        return kluch + "\t" + numKP + "\t" + nameKP + "\t" + xKP + "\t" + yKP + "\t" + vidimostKP + "\t" + shtraf;
    }

}
