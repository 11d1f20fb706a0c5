package com.melrinex.software.sfrphone.classnew;

import android.util.Log;

import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.ArrayList;
import java.util.List;

/**
 * One editable row of a course: point number, metres, and two chip and number pairs packed into a
 * single int.
 */
public  class InputCourseData {

    private int et1; //номер КП или виртуального контроля
    private int et2; //метраж от нулевого метра сухого между ними
    private int et3; //номер чипа в шнурке для девчат
    private int et4; //Позвонка Для девчат
    private int et5; //номер чипа в шнурке для пацанов
    private int et6; //Позвонка Для пацанов
    private boolean select;
    private final String TAG="InputCourseData";

    //пустой конструктор для создания потом
    public InputCourseData() {

    }

    //конструктор при инициализации курса через массив чисел из HAshMap
    public InputCourseData(int ind, int metr, int data) {
        et1=ind;
        et2=metr;
        // A positive value packs the first pair as pair times 10000 plus number, for example
        // 120034 gives 12 and 34; a negative one packs the second pair the same way, so only one
        // pair survives.
        if(data > 0){
            et3 = data / 10000;
            et4 = data % 10000;
        }else if(data < 0){
            // Math.abs is not used here, but Integer.MIN_VALUE would still stay negative after
            // this negation.
            data=data*-1;
            et5 = data / 10000;
            et6 = data % 10000;
        }else{
            et3 = 0;
            et4 = 0;
            et5 =0;
            et6 =0;
        }
        select=false;
    }

    public InputCourseData(Integer[] list, boolean sel) {
        et1=list[0];
        et2=list[1];
        et3=list[2];
        et4=list[3];
        et5=list[4];
        et6=list[5];
        select=sel;
    }

    //делаем независимую копию данной строки дат
    public InputCourseData copy(){
        InputCourseData copy =new InputCourseData();
        copy.et1=et1;
        copy.et2=et2;
        copy.et3=et3;
        copy.et4=et4;
        copy.et5=et5;
        copy.et6=et6;
        copy.select=select;
        return copy;
    }



    public boolean getSelect(){return select;}
    public void setSelect(boolean select){this.select=select;}

    // для чтения из файла текстового, компрессии из Integer[]
    public int getEt1() {
        return et1;
    }
    public void setEt1(int et1) {
        this.et1 = et1;
    }

    public int getEt2() {
        return et2;
    }
    public void setEt2(int et2) {
        this.et2 = et2;
    }

    public int getEt3() {
        return et3;
    }
    public void setEt3(int et3) {
        this.et3 = et3;
    }

    public int getEt4() {
        return et4;
    }
    public void setEt4(int et4) {
        this.et4 = et4;
    }

    public int getEt5() {
        return et5;
    }
    public void setEt5(int et5) {
        this.et5 = et5;
    }

    public int getEt6() {
        return et6;
    }
    public void setEt6(int et6) {
        this.et6 = et6;
    }

    // для записи в файл текстовый декомрессии в числовой очеред с разделителем личных номеров
    public Integer[] getStroka(int tipD){
        // For type 2 it rebuilds the packed value; for other types virtual controls get 0 metres
        // and the rest keep et2.
        int b=0;
        List<Integer> listVirt= new ArrayList<>(StartBaseClass.getVirtualKpCouseMap().keySet());
        //0-пустышка; 1-групповой; 2-виртуальный контроль; 3- и по групповым и по виртуальным
        if (tipD==2) {
            // If both pairs are set, the positive and negative parts add together and the
            // constructor cannot split them apart again.
            if (et3!=0) {b=b+et3*10000;}
            if (et4!=0) {b=b+et4;}
            // For example et5 = 12 and et6 = 34 give -120034.
            if (et5!=0) {b=b+et5*-10000;}
            if (et6!=0) {b=b+et6*-1;}
        }else {
            if(listVirt.contains(et1)){
                b=0;
            }else {b=et2;}
        }
        Log.e(TAG + " " +Jon.logWithLineNumber()+": ", "Строка кп дистанции "+et1+" " + b);
        return  new Integer[]{et1,b};
    }



}
