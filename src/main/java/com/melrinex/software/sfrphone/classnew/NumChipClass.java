/*
 * Value object of five strings, a number and four blocks, that implements Parcelable so it can be
 * put into a Bundle or Intent and rebuilt on the other side. Writing to and reading from a Parcel
 * move all five fields as one string array in a fixed order.
 */
package com.melrinex.software.sfrphone.classnew;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrinex.software.sfrphone.filesdop.Jon;

public class NumChipClass implements Parcelable {

    private String numb;
    private String bl0;
    private String bl1;
    private String bl2;
    private String bl3;

    public NumChipClass() {
    }

    /**
     * Splits the input with Jon.razdelString and takes its first four parts, so the result must
     * have at least four elements; the number is always set to "0".
     */
    public NumChipClass(String stroka) {
        String[] chbloki = Jon.razdelString(stroka);
        this.numb = "0";
        this.bl0 = chbloki[0];
        this.bl1 = chbloki[1];
        this.bl2 = chbloki[2];
        this.bl3 = chbloki[3];
    }

    public NumChipClass(String numb, String b0, String b1, String b2, String b3) {
        this.numb = numb;
        this.bl0 = b0;
        this.bl1 = b1;
        this.bl2 = b2;
        this.bl3 = b3;
    }


    public String getNumb() {
        return numb;
    }

    public void setNumb(String numb) {
        this.numb = numb;
    }

    public String getBl0() {
        return bl0;
    }

    public void setBl0(String bl0) {
        this.bl0 = bl0;
    }

    public String getBl1() {
        return bl1;
    }

    public void setBl1(String bl1) {
        this.bl1 = bl1;
    }

    public String getBl2() {
        return bl2;
    }

    public void setBl2(String bl2) {
        this.bl2 = bl2;
    }

    public String getBl3() {
        return bl3;
    }

    public void setBl3(String bl3) {
        this.bl3 = bl3;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor: numb, bl0, bl1, bl2, bl3.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String[] data = new String[5];
        data[0] = this.numb;
        data[1] = this.bl0;
        data[2] = this.bl1;
        data[3] = this.bl2;
        data[4] = this.bl3;
        dest.writeStringArray(data);
    }

    /**
     * Reads into a five-element array, matching the length written by writeToParcel, because
     * Parcel.readStringArray expects the two lengths to agree.
     */
    public NumChipClass(Parcel in) {
        String[] data = new String[5];
        in.readStringArray(data);
        this.numb = data[0];
        this.bl0 = data[1];
        this.bl1 = data[2];
        this.bl2 = data[3];
        this.bl3 = data[4];
    }

    /**
     * Required by Parcelable; the framework uses it to recreate single instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<NumChipClass> CREATOR = new Parcelable.Creator<NumChipClass>() {

        @Override
        public NumChipClass createFromParcel(Parcel source) {
            // Создаем объект из данных Parcel
            return new NumChipClass(source);
        }

        @Override
        public NumChipClass[] newArray(int size) {
            return new NumChipClass[size];
        }
    };
}
