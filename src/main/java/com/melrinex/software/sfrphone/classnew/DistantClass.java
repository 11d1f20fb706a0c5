package com.melrinex.software.sfrphone.classnew;

import android.util.Log;

import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A course (distance) with its ordered control points; every constructor registers the new object
 * in StartBaseClass through setDistInSpiski, so creating one always has a global side effect.
 */
public class DistantClass {
    private final String TAG = "DistantClass";
    private int indexCourse; //глобальный  номер этапа
    private String kluchCourse; //d+глобальный  номер этапа
    private String nameCourse; //название этапа
    private String nomerUchF; //номер учета
    private  int dayCourse; //день Этапа
    private String nomer; //номер дистанции внутри спортсмена УДАЛИТЬ ВЕЗДЕ НУЛИ ЭТО ПОЛЕ
    private int vidCourse; //тип дистанции 1 - групповой, 2 - виртуальный контроль, 0 - прочие
    private int vidCourse2; //тип контроля 1 - по контрольным пунктам, 0- по ориентировке, 3 по контрольным пунктам /для определения, если в виртуальном контроле есть КП для него ваще
    private int dlinaCourse; //нулевой метр дистанции
    private int hCourse; //набор высоты
    private int kolKpCourse; //количество КП на дистанции
    private int nomerVirtualKP; //если создан на базе виртуальны как вернуть, если не виртуальный «0»
    private int dlinaFinish; //нулевой метр финиша
    private String nameGrupp; //для прочистки в ворд
    private Map<Integer, Integer[]> kpCourseMap=new LinkedHashMap<>(); //заведомо изначально в последовательность =key список КП с бонусом, порядком -Integer[ номер КП, бонус] вот тут бы клонировать
    private List<Integer> kpSpisok =new ArrayList<>(); //заведомо изначально в последовательность =key список КП с бонусом, вот тут бы клонировать

    //создать дистанцию по КП групповому или виртуальному
    public DistantClass(int vid, String name, String num, int dlina, int day,  List<Integer[]> arrKp){
        //это номер этапа
        indexCourse=StartBaseClass.getBaseCourseMap().size()+StartBaseClass.getVirtualKpCouseMap().size();
        //получаем новый ключ
        kluchCourse=Jon.getNewKluchRazdel(null, "d", indexCourse) ;
        // Type 1 names always carry the "Rog" prefix, which the String[] constructor later uses to
        // recognise type 1.
        if(vid==1 && !name.startsWith("Rog")){name="Rog_"+name;}
        nameCourse=name;
        nomerUchF =num;
        dayCourse =day;
        nomer ="0";
        vidCourse =vid;
        vidCourse2=vid;
        dlinaCourse =dlina; // нулевой метр сухого
        hCourse =0; //набор высоты изначально бес него
        kolKpCourse =arrKp.size();
        // For type 2 the name is expected as "VCont_" plus a number; substring(6) skips those six
        // characters, so "VCont_305" gives 305, and a shorter or non-numeric name throws.
        nomerVirtualKP = (vidCourse==2) ? Integer.parseInt(nameCourse.substring(6)) : 0; //если создан на базе виртуальны как вернуть, если не виртуальный «0»
        nameGrupp=""; //где будет проставлено потом при создании в ворд
        dlinaFinish=0;
        //вот тут бы клонировать
        //заполняем спосок
        int k=1;
        for (Integer[] kps:arrKp){
            int nomerKp= kps[0];
            int metrBall= kps[1];
            // The map stores the caller's array itself, so later changes to that array show up
            // here.
            kpCourseMap.put(k,kps);
            kpSpisok.add(nomerKp);
            //заносим КП в списки Бонус\Штраф для виртуального контроля
            StartBaseClass.setListKpBonusShtrafVirtOne(vid, nomerVirtualKP, nomerKp, metrBall);
            // A type 0 course becomes 3 as soon as one of its points is a virtual control or
            // numbered above 300.
            if(vidCourse2==0 && (StartBaseClass.getVirtualKpCouseMap().containsKey(nomerKp) || nomerKp>300 )){ vidCourse2=3;}
            k++;
        }
        // Must run after kolKpCourse is set, since it raises the global maximum from it.
        setmaxKolKpInDistAll(); //Максимальное число кп на дистанция для таблицы Курс
        setDistInSpiski ();
        Log.e("DistantClass "+ Jon.logWithLineNumber()+": ", "Создали дистанцию "+getNameCourse()+" - "+ getKpCourseSpisok().toString());
    }

    //это для создания новых дистанций при старте приложения
    public DistantClass(String course, boolean newKp){
        // Expects tab-separated fields: key, name, number, day, nomer, type, length, climb, count,
        // then pairs of point number and metres; fewer than nine fields throws.
        String[] arr=course.split("\t");
        kluchCourse=arr[0].trim();
        // The key is a letter followed by the index, for example "d12" gives 12.
        indexCourse =Integer.parseInt(kluchCourse.trim().substring(1));
        nameCourse=arr[1].trim();
        nomerUchF =arr[2].trim();
        dayCourse =Integer.parseInt(arr[3].trim());
        nomer =arr[4];
        vidCourse=Integer.parseInt(arr[5].trim());
        vidCourse2=Integer.parseInt(arr[5].trim());
        dlinaCourse=Integer.parseInt(arr[6].trim());
        hCourse =Integer.parseInt(arr[7].trim());
        // The count is taken from the text, not from the pairs read below, so the two can
        // disagree.
        kolKpCourse=Integer.parseInt(arr[8].trim());
        nomerVirtualKP = (vidCourse==2) ? Integer.parseInt(nameCourse.substring(6)) : 0; //если создан на базе виртуальны как вернуть, если не виртуальный «0»
        nameGrupp="";
        dlinaFinish=0;
        if(arr.length>9){
            int k =1;
            // Reads pairs, so an odd number of trailing fields makes arr[i+1] go out of range.
            for(int i=9; i<arr.length; i+=2){
                //заполняем спосок
                int nomerKp=Integer.parseInt(arr[i].trim());
                int metrBall=Integer.parseInt(arr[i+1].trim());
                Integer[] kps=new Integer[]{nomerKp, metrBall};
                kpCourseMap.put(k, kps);
                kpSpisok.add(nomerKp);
                if(StartBaseClass.getVirtualKpCouseMap().containsKey(nomerKp) && vidCourse2 == 0){ vidCourse2=3;}//определяем
                //заносим КП в списки Бонус\Штраф для виртуального контроля
                StartBaseClass.setListKpBonusShtrafVirtOne(vidCourse, nomerVirtualKP, nomerKp, metrBall);
                k++;
            }
            // Only called when pairs exist, so a course without points never touches the global
            // maximum or the numbered-course flag.
            setmaxKolKpInDistAll(); //Максимальное число кп на дистанция для таблицы Курс
        }
        setDistInSpiski ();

        //ПРОВЕРКА И ЕСЛИ НЕТ, ТО СОЗДАНИЕ КП КОТОРЫХ НЕТ !!!!!!!!!!!!!!!!!!!!!!
        if(newKp){
            for (int nkp:kpSpisok){//проверка есть ли этот КП и его создание, если нет
                if (!StartBaseClass.getPunktKPMap().containsKey(nkp)){
                    StartBaseClass.getPunktKPMap().put(nkp, new PunktKPClass(nkp, -1));
                }
            }
        }
    }

    //создать дистанцию по КП виртуальному
    public DistantClass(List<Integer[]> arrvirt, int num){
        // Counts regular plus virtual courses, like the first constructor.
        indexCourse =StartBaseClass.getBaseCourseMap().size()+StartBaseClass.getVirtualKpCouseMap().size();
        kluchCourse=Jon.getNewKluchRazdel(null, "d", indexCourse) ;

        List<Integer> key = new ArrayList<>(StartBaseClass.getVirtualKpCouseMap().keySet());
        // Virtual control numbers start at 301 when no number is given and none exist.
        int x=301;
        // A positive num is used as is; otherwise the number is one above the highest existing
        // virtual key, for example keys 301 and 304 give 305.
        if (num!=0 && num>=0){
            x=num;
        }else if(key.size()>0){
            Collections.sort(key);
            x=key.get(key.size()-1)+1;
        }

        nameCourse="VCont_"+x;
        nomerVirtualKP=x;
        nomerUchF ="0";
        dayCourse =StartBaseClass.getCurrentDaySor();
        nomer = "0";
        vidCourse=2;
        vidCourse2=2;
        dlinaCourse=0;
        hCourse =0;
        nameGrupp="";
        dlinaFinish=0;
        if(arrvirt.size()>0){
            //вот тут бы клонировать
            //заполняем спосок
            int k=1;
            for (int i=0; i<arrvirt.size(); i++){
                int nomerKp= arrvirt.get(i)[0];
                int bonKp= arrvirt.get(i)[1];
                if (nomerKp!=0){
                    kpCourseMap.put(k,arrvirt.get(i));
                    kpSpisok.add(nomerKp);
                    //заносим КП в списки Бонус\Штраф для виртуального контроля
                    StartBaseClass.setListKpBonusShtrafVirtOne(vidCourse, nomerVirtualKP, nomerKp, bonKp);
                    k++;
                }
            }
        }

        // Counted after filtering, so dropped zeros are not included.
        kolKpCourse =kpSpisok.size();
        setmaxKolKpInDistAll(); //Максимальное число кп на дистанция для таблицы Курс
        setDistInSpiski ();
        Log.e("DistantClass "+ Jon.logWithLineNumber()+": ", "Создали дистанцию "+getNameCourse()+" - "+ getKpCourseSpisok().toString());
    }

    //при привязке КП к дистанции, этот конструктор
    public DistantClass(String[] arr, int ind){
        int kolich=ind;
        kluchCourse=Jon.getNewKluchRazdel(null, "d", kolich) ;
        indexCourse =kolich;
        nameCourse=arr[1].trim();
        nomerUchF =arr[2].trim();
        dayCourse =StartBaseClass.getCurrentDaySor();
        nomer = "0";
        nameGrupp=arr[0].trim();
        // Type comes only from the name prefix: "VCont_" is 2, "Rog" is 1, anything else is 0.
        vidCourse =(nameCourse.startsWith("VCont_")) ? 2 : ((nameCourse.startsWith("Rog")) ? 1 : 0);
        vidCourse2=(nameCourse.startsWith("VCont_")) ? 2 : ((nameCourse.startsWith("Rog")) ? 1 : 0);
        nomerVirtualKP = (vidCourse==2) ? Integer.parseInt(nameCourse.substring(6)) : 0; //если создан на базе виртуальны как вернуть, если не виртуальный «0»

        // Dots are removed before parsing, so "1.250" becomes 1250.
        dlinaCourse =Integer.parseInt(arr[3].trim().replace(".","")); // нулевой метр сухого
        hCourse =Integer.parseInt(arr[4].trim().replace(".","")); //набор высоты пока не заносим бес него
        int k=0;
        int m=0;
        if(arr.length>6){
            //заполняем спосок
            for (int i=6 ; i<arr.length-1; i+=2){
                int nomerKp;
                int bonKp;
                // A label containing F or S (Latin or Cyrillic) marks a finish or start; its
                // metres are kept in m rather than added as a point.
                if(arr[i+1].trim().contains("F") || arr[i+1].trim().contains("Ф") || arr[i+1].trim().contains("S") || arr[i+1].trim().contains("С") ){
                    m=Integer.parseInt(arr[i].trim().replace(".",""));
                    if(arr[i+1].trim().contains("F") || arr[i+1].trim().contains("Ф")){
                        dlinaFinish=m; //нулевой метр на финиш у группы
                    }
                }else{
                    // k counts only real points, so positions in the map start at 1 with no gaps.
                    k++;
                    nomerKp=Integer.parseInt(arr[i+1].trim());
                    bonKp=Integer.parseInt(arr[i].trim().replace(".",""));
                    // Metres from a start or finish mark just before are added to this point once,
                    // and then m is reset; for example S at 100 then point 31 at 50 stores 150.
                    if(m>0){  //добавляем метраж предыдущей отметки старта/финиша
                        bonKp = bonKp+m;
                    }
                    m=0;
                    Integer[] kps=new Integer[]{nomerKp, bonKp};
                    kpCourseMap.put(k,kps);
                    kpSpisok.add(nomerKp);
                    if(vidCourse2==0 && StartBaseClass.getVirtualKpCouseMap().containsKey(nomerKp)){ vidCourse2=3;}//определяем
                    //заносим КП в списки Бонус\Штраф для виртуального контроля
                    StartBaseClass.setListKpBonusShtrafVirtOne(vidCourse, nomerVirtualKP, nomerKp, bonKp);
                }
            }
            setmaxKolKpInDistAll(); //Максимальное число кп на дистанция для таблицы Курс
        }
        // Set from the points actually read, not from a count field.
        kolKpCourse =k;

        setDistInSpiski ();
        Log.e("DistantClass "+ Jon.logWithLineNumber()+": ", "Создали дистанцию "+getNameCourse()+" - "+ getCourseString());
    }

    //Максимальное число кп на дистанция для таблицы Курс
    private void setmaxKolKpInDistAll (){
        // Only ever raises the global maximum; a smaller course never lowers it.
        int h=Math.max(StartBaseClass.getMaxKolKpInDistAll(), kolKpCourse);
        StartBaseClass.setMaxKolKpInDistAll(h);
        // Any course with a number other than "0" switches the global numbered-course flag on, and
        // nothing here turns it off.
        if(!getNomerUchF().equals("0")){ StartBaseClass.setDistantNomerYes(true);}
    }

    //для определения виртуальный или групповой обработать
    private void setDistInSpiski (){
        // Type 2 goes to the virtual map and every other type to the base map under indexCourse,
        // so changing the type after creation does not move the object.
        if(vidCourse==2) {
            StartBaseClass.setVirtualKpCouseMapOne(this);
            StartBaseClass.setVirtualKPYes(true);
        }else {
            StartBaseClass.setBaseCourseMapOne(indexCourse, this);}
    }


    public String getKluchCourse() {
        return kluchCourse;
    }
    public int getGlobalIndCourse() {
        return indexCourse;
    }
    public void setKluchCourse(String indCourse) {
        this.kluchCourse = indCourse;
    }

    public String getNameGrupp() {
        return nameGrupp;
    }
    public void setNameGrupp(String nameGruppa) {
        this.nameGrupp = nameGruppa;
    }

    public String getNameCourse() {
        return nameCourse;
    }
    public void setNameCourse(String nameCourse) {
        this.nameCourse = nameCourse;
    }

    public String getNomerUchF() {
        return nomerUchF;
    }
    public void setNomerUchF(String nomUchF) {
        this.nomerUchF = nomUchF;
    }

    public int getNomerVirtualKP() {
        return nomerVirtualKP;
    }
    public void setNomerVirtualKP(int nomerVirtualKP) {
        this.nomerVirtualKP = nomerVirtualKP;
    }

    public int getDayCourse() {
        return dayCourse;
    }
    public void setDayCourse(int dayCourse) {
        this.dayCourse = dayCourse;
    }


    public int getDlinaFinish() {
        return dlinaFinish;
    }
    public void setDlinaFinish(int finish) {
        this.dlinaFinish = finish;
    }

    public int getVidCourse() {
        return vidCourse;
    }
    public void setVidCourse(int vidCourse) {
        this.vidCourse = vidCourse;
    }

    public int getVidCourse2() {
        return vidCourse2;
    }
    public void setVidCourse2(int vidCourse) {
        this.vidCourse2 = vidCourse;
    }

    public int getDlinaCourse() {
        return dlinaCourse;
    }
    public void setDlinaCourse(int dlinaCourse) {
        this.dlinaCourse = dlinaCourse;
    }

    public int gethCourse() {
        return hCourse;
    }
    public void sethCourse(int hCourse) {
        this.hCourse = hCourse;
    }

    public int getKolKpCourse() {
        return kolKpCourse;
    }
    public void setKolKpCourse(int kolKpCourse) {
        this.kolKpCourse = kolKpCourse;
    }

    public Map<Integer, Integer[]> getKpCourseMap() {
        return kpCourseMap;
    }
    public List<Integer> getKpCourseSpisok() {
        return kpSpisok;
    }

    public int getMetrPoNKP(int nkp) {
        // Point 240 returns the finish metres when a finish was read; otherwise the first matching
        // point wins, and an unknown point gives 0.
        if(nkp==240 && dlinaFinish>0){
            return dlinaFinish;

        }else {
            for (int key:kpCourseMap.keySet()  ) {
                if(kpCourseMap.get(key)[0]==nkp){
                    return kpCourseMap.get(key)[1];
                }
            }
        }
        return 0;
    }

    public void setKpCourseListOne(Integer i, Integer[] kpCourse) {
        kpCourseMap.put(i, kpCourse);
    }

    /**
     * Replaces all points and renumbers positions from 1, skipping points numbered 0.
     */
    public void setKpCourseListAll(List<Integer[]> kpCourseList) {
        //очищаем и заполняем заново, КП с номером 0 пропускаем
        int k=1;
        kpCourseMap.clear();
        kpSpisok.clear();
        for (Integer[] arr:kpCourseList){
            int nomerKp=arr[0];
            int bonKp=arr[1];
            if(nomerKp!=0){
                kpCourseMap.put(k, arr);
                kpSpisok.add(nomerKp);
                if(vidCourse2==0 && StartBaseClass.getVirtualKpCouseMap().containsKey(nomerKp)){ vidCourse2=3;}//определяем
                //заносим КП в списки Бонус\Штраф для виртуального контроля
                StartBaseClass.setListKpBonusShtrafVirtOne(vidCourse, nomerVirtualKP, nomerKp, bonKp);
                k++;
            }
        }
        kolKpCourse=kpSpisok.size();
        // после нового числа КП: максимум считается от него
        setmaxKolKpInDistAll(); //Максимальное число кп на дистанция для таблицы Курс

        // Registers the course again, replacing its earlier entry under the same key.
        setDistInSpiski ();
        Log.e("DistantClass "+ Jon.logWithLineNumber()+": ", "Обновили дистанцию "+getNameCourse()+" - "+ getCourseString());
    }

    /**
     * Flattens every array into one tab-separated line, so arrays of any length are written in
     * full.
     */
    public String getKpCourseListString(List<Integer[]> spisok) {
        if(spisok==null){// по умолчанию берём все КП дистанции
            spisok=new LinkedList<>(kpCourseMap.values());
        }

        String[] str= new String[spisok.size()];
        for (int x = 0; x<spisok.size(); x++ ) {
            List<String> st= new LinkedList<>();
            Integer[] integers= spisok.get(x);
            for (int b:integers) {st.add(String.valueOf(b));
            }
            str[x] =String.join("\t", st);
        }
        return String.join("\t", str);
    }

    public String getCourseString(){

        return getKluchCourse()+"\t"+
                getNameCourse()+"\t"+
                getNomerUchF()+"\t"+
                getDayCourse()+"\t"+
                "0"+"\t"+
                getVidCourse()+"\t"+
                getDlinaCourse()+"\t"+
                gethCourse()+"\t"+
                getKolKpCourse()+"\t"+
                getKpCourseListString(null);
    }
}
