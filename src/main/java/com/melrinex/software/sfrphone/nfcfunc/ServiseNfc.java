/*
 * Reads and writes a chip's numbered blocks, each held as 8 hex characters, through a
 * MyNfcListener. Outgoing blocks are collected in an ordered map that StartBaseClass.cacheData
 * turns into the key string writeBloks takes, and read answers are parsed back into maps with
 * getLinkedBase. init, zapisNum and zadanie start the listener on first use, guarded by
 * pluginInit. stopServise disables it and clears that flag, so the next of those calls starts it
 * again. zapisNum writes the standard record layout, while zadanie picks a block range and read or
 * write mode from a service code and, after a write, checks the answer against the blocks sent.
 */
package com.melrinex.software.sfrphone.nfcfunc;

import android.util.Log;

import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class ServiseNfc {

     //Служба по работе с чипом через встроенный nfc

    private MyNfcListener handlerNfc;
    /**
     * True once this object has started the listener; only stopServise sets it back to false.
     */
    private boolean pluginInit;
    /**
     * Last listening state reported by the listener, refreshed on each getlistenerChip call.
     */
    private boolean listen;

    private static final String TAG = "ServiseNfc";

    /**
     * Only creates the listener; nothing listens until init, zapisNum or zadanie starts it.
     */
    public ServiseNfc() {
        pluginInit=false;
        listen=false;
        handlerNfc=new MyNfcListener();
    }

    /**
     * Repeated calls do nothing until stopServise clears pluginInit; listen stays false until
     * getlistenerChip asks the listener again.
     */
    public void init(){
        if (!pluginInit){
            pluginInit = true;
            listen=false;
            startServise();
        }

    }

    public void startServise(){
        handlerNfc.startListening();
    }

    public boolean getlistenerChip(){
        // Assigns and returns in one step, so every call queries the listener afresh rather than
        // trusting the cached field.
        return listen=handlerNfc.getListen();
    }

    public void stopServise(){ //выключить внутренности по работе с nfc звездануть все с чипом
        handlerNfc.disableNFC();
        // Clearing the flag makes the next init, zapisNum or zadanie call start listening again.
        pluginInit = false;
    }

    public int getKolBlok(){
        // The block count is asked for only while the listener reports it is listening; otherwise
        // the answer is 0.
        if (getlistenerChip()) return handlerNfc.getKolBlocks();
        return  0;
    }

    /**
     * Writes blocks 1 to at least 5 in the record layout (time, number, header, start mark) and
     * returns what writeBloks returns; a non-numeric info throws NumberFormatException to the
     * caller, since nothing here catches it.
     */
    public String zapisNum(int serVis, int Blok, String info, long updateStamp){
        if (!pluginInit){
            pluginInit = true;
            startServise();
        }

        String result="";
        // At least blocks 1 to 5 are always written; more only when the chip has data further on.
        int konezBlok=5;
        if (Blok>5){
            // When the caller knows of more than 5 blocks, reads Blok blocks from block 1 to find
            // where old data ends.
            String getnumBlok = handlerNfc.readBlocks(1,Blok,true,false,false,serVis);
            if (getnumBlok.length()>0) {
                LinkedHashMap<Integer, String> arrBlok = new LinkedHashMap<>(StartBaseClass.getLinkedBase(getnumBlok));
                LinkedList<Integer> keyssBlok = new LinkedList<Integer>(arrBlok.keySet());

                for (int i = keyssBlok.size() - 1; i >= 0; i--) {
                    String valueR = arrBlok.get(keyssBlok.get(i));
                    if (!valueR.equals("00000000")) { //ищим с конца первый не нулевой блок и имеем след запись
                        // Scanning from the last key down, the first non-zero block sets the end:
                        // with blocks 1 to 9 read and only block 7 non-zero past 5, blocks 1 to 7
                        // get written; the result never falls below 5.
                        konezBlok = Math.max(5, keyssBlok.get(i));
                        break;
                    }
                }

                Log.e("ServiseNfc "+Jon.logWithLineNumber()+": ","Есть ответ чипа, нужна очистка блоков по "+konezBlok);
            }
        }

        LinkedHashMap<Integer, String> arr = new LinkedHashMap<>();
        // Blocks with no case below keep "00000000", so block 2 and everything past 5 up to
        // konezBlok are overwritten with zeros, clearing the old data.
        for (int i=1;i<=konezBlok;i++){
            String fullDataW = "00000000"; //8 символов по чатам в каждом блоке читаем
            switch (i) {
                case 1:
                    String tmZapis = Jon.getDateStringCalendar(updateStamp,"HHmmss");
                    // Two zero characters pad the six-digit time so the block is 8 characters.
                    fullDataW = "00"+tmZapis;
                    break;
                case 3:
                    int serverNom;
                    if (info.equals("")){
                        serverNom = 0;
                    }
                    else {
                        // эстафета, вид номера 0: номер "24.1" (команда.этап), в чип пишется команда
                        if (StartBaseClass.getVidSor()==1 && StartBaseClass.getStyleNumber()==0) info = info.substring(0, info.length()-2);
                        serverNom = Integer.parseInt(info);
                    }
                    // Folds the number below 40000, keeping the quotient by 200 at most 199 ("C7")
                    // so it fits two hex characters.
                    while (serverNom>=40000){
                        serverNom-=40000;
                    }
                    // Remainder by 200 first, then quotient: 1234 gives 34 = "22" and 6 = "06", so
                    // the block is "22060000".
                    String infHi = String.format("%02X",serverNom%200).toUpperCase();
                    String infLow = String.format("%02X",serverNom/200).toUpperCase();

                    fullDataW = infHi+infLow+"0000";
                    break;
                case 4:
                    // Block 4 starts with 05; zadanie's service 4 read treats that first byte as
                    // the last block to read.
                    fullDataW = "05000000";
                    break;
                case 5:
                    // With automatic start registration on, block 5 holds F1 followed by the same
                    // time as block 1.
                    if (StartBaseClass.getAutoStartRegistr()){
                        tmZapis = Jon.getDateStringCalendar(updateStamp,"HHmmss");
                        fullDataW = "F1"+tmZapis;
                    }
                    else {
                        fullDataW = "00000000";
                    }
                    break;
            }

            arr.put(i,fullDataW);
        }

        // The ordered map becomes the key string writeBloks expects; the write's answer is
        // returned unchanged.
        String kluchW = StartBaseClass.cacheData(arr,true);
        Log.d(TAG,"Ключ "+kluchW);

        result = handlerNfc.writeBloks(kluchW,serVis);

        return  result;
    }

    /**
     * serVis selects both the block range and whether to read or write; every error inside the try
     * yields an empty string, and so does a write whose answer does not match what was sent.
     */
    public String zadanie(int serVis,int Blok,String info, long updateStamp){
        //функция наполнения задания из внешних условий
        if (!pluginInit){
            pluginInit = true;
            startServise();
        }
        String  result = "";

        int nachalo=0;  //номер блока с которого начинать чтение,запись и т.п.
        int konez=0;

        String prava = "rw";
        String fullDataW = "";



        String kluchW="";

        Log.e("ServiseNfc "+Jon.logWithLineNumber()+": ","Запускаем чтение ЗДЕСЬ "+serVis);
        // With the defaults of 0, any serVis not listed here keeps the range 0 to 0 in write mode.
        switch (serVis){  //устанавливаем стандартные значения
            case 0:
            case 1:
            case 2:
            case 3:
                nachalo=4;
                konez=6;
                break;
            case 4:
                // Service 4 first reads only block 4, which decides how much more to read.
                prava = "r";
                konez=4;
                nachalo=4;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                konez=4;
                nachalo=4;
                break;
            case 10:
                // Service 10 writes blocks 0 to 150, block 0 included, since nachalo stays 0.
                konez=150;
                break;
            case 11:
                nachalo=Blok;
                konez=Blok;
                prava = "r";
                break;
            case 12:
                nachalo=Blok;
                konez=Blok;
                break;
            case 13:
                nachalo=1;
                konez=Blok;
                break;
            case 41:
                // Reads every block from 0 to one less than the count the listener reports.
                konez=handlerNfc.getKolBlocks()-1;
                prava = "r";
                break;



        }
        LinkedHashMap<Integer, String> arr = new LinkedHashMap<>();
        try {
            if (prava.equals("rw")){
                int start=nachalo;
                 // fullDataW is declared outside the loop, so a block that sets nothing reuses the
                 // previous block's value, or "" for the first block.
                 for (int i=start;i<=konez;i++){
                    //блок без своего значения получает значение предыдущего блока
                    switch (serVis) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            if (i==4) fullDataW = "00010000";
                            if (i==6) fullDataW = "00250000";
                            if (i==5) {
                                // Block 5 of services 0 to 3 carries the time of updateStamp+4000
                                // after a one-byte prefix: the participant number in hex for 0, or
                                // F3, F1, F0 for 1, 2, 3.
                                String tmstart = Jon.getDateStringCalendar(updateStamp+4000,"HHmmss");
                                Log.d("ServiseNfc "+Jon.logWithLineNumber()+": ","** tmstart *** "+tmstart);
                                if (serVis==0) {
                                    fullDataW = Integer.toHexString(Integer.parseInt(info)).toUpperCase()+tmstart;
                                    // A number below 16 gives one hex digit, so 5 with time
                                    // "123045" makes "5123045" and is padded to "05123045"; a
                                    // number of 256 or more gives a block longer than 8.
                                    if (fullDataW.length()==7) fullDataW = "0"+fullDataW;
                                }
                                if (serVis==1) fullDataW = Integer.toHexString(0xF3).toUpperCase()+tmstart;
                                if (serVis==2) fullDataW = Integer.toHexString(0xF1).toUpperCase()+tmstart;
                                if (serVis==3) fullDataW = Integer.toHexString(0xF0).toUpperCase()+tmstart;
                            }
                            break;

                        case 5:
                            fullDataW = "0109"+info;
                            break;
                        case 6:
                            fullDataW = "0209"+info;
                            break;
                        case 7:
                            fullDataW = "05050505";
                            break;

                        case 8:
                            // Service 8 writes only block 4: Blok 2 gives "03020000", Blok 3
                            // "05020000", Blok 4 "09020000"; any other Blok leaves fullDataW as
                            // "".
                            switch (Blok){
                                case 0:
                                case 1:
                                case 2:
                                    fullDataW = "0"+(Blok+1)+"020000";
                                    break;
                                case 3:
                                    fullDataW = "05020000";
                                    break;
                                case 4:
                                    fullDataW = "09020000";
                                    break;
                            }
                            break;

                        case 9:
                            fullDataW = "03030303";
                            break;

                        case 10:
                            // Same layout as zapisNum, but without the relay suffix stripping and
                            // over the fixed blocks 0 to 150, with block 0, block 2 and blocks
                            // past 4 zeroed.
                            switch (i){
                                case 1:
                                    String tmZapis = Jon.getDateStringCalendar(updateStamp,"HHmmss");
                                    fullDataW = "00"+tmZapis;
                                    break;
                                case 3:
                                    int serverNom;
                                    if (info.equals("")){
                                        serverNom = 0;
                                    }
                                    else serverNom = Integer.parseInt(info);
                                    // как в zapisNum: номер сворачивается ниже 40000, и частное от
                                    // 200 (не больше 199, "C7") остается в двух hex-знаках
                                    while (serverNom>=40000){
                                        serverNom-=40000;
                                    }
                                     String infHi = String.format("%02X",serverNom%200).toUpperCase();
                                     String infLow = String.format("%02X",serverNom/200).toUpperCase();
                                    fullDataW = infHi+infLow+"0000";
                                    break;
                                case 4:
                                    fullDataW = "05000000";
                                    break;
                                default:
                                    fullDataW = "00000000";
                                    break;
                            }
                            break;
                        case 12:  //в информацию цифры которые запинаем в блок
                            // The caller's info goes into block Blok exactly as given, with no
                            // length check.
                            fullDataW = info;
                            break;
                        case 13:
                            // Same layout and relay handling as zapisNum, but over blocks 1 to
                            // Blok, with no search for the last used block.
                            switch (i){
                                case 1:
                                    String tmZapis = Jon.getDateStringCalendar(updateStamp,"HHmmss");
                                    fullDataW = "00"+tmZapis;
                                    break;
                                case 3:
                                    int serverNom = 0;
                                    if (!info.equals("")){
                                        if (StartBaseClass.getVidSor()==1 && StartBaseClass.getStyleNumber()==0){
                                            info = info.substring(0, info.length()-2);
                                        }
                                        serverNom = Integer.parseInt(info);
                                    }
                                    while (serverNom>=40000){
                                        serverNom-=40000;
                                    }
                                    String infHi = String.format("%02X",serverNom%200).toUpperCase();
                                    String infLow = String.format("%02X",serverNom/200).toUpperCase();
                                    fullDataW = infHi+infLow+"0000";
                                    break;
                                case 4:
                                    fullDataW = "05000000";
                                    break;
                                case 5:
                                    if (StartBaseClass.getAutoStartRegistr()){
                                        tmZapis = Jon.getDateStringCalendar(updateStamp,"HHmmss");
                                        fullDataW = "F1"+tmZapis;
                                    }
                                    else {
                                        fullDataW = "00000000";
                                    }
                                    break;
                                default:
                                    fullDataW = "00000000";
                                    break;
                            }
                            break;

                    }
                    arr.put(i,fullDataW);

                }
                kluchW = StartBaseClass.cacheData(arr,true);
                Log.d(TAG,"Ключ "+kluchW);

                result = handlerNfc.writeBloks(kluchW,serVis);

                Log.e("ServiseNfc "+Jon.logWithLineNumber()+": ","Закончили запись/чтение "+result);
            }
            else{
                String kluchR = "";
                Log.e("ServiseNfc "+Jon.logWithLineNumber()+": ","ТЕПЕРЬ ЗДЕСЬ "+serVis);
                // The count is konez-nachalo+1, so service 11 reads one block and service 41 reads
                // getKolBlocks() blocks; the first service 4 read passes false for the two flags
                // that the other reads pass as true.
                kluchR = handlerNfc.readBlocks(nachalo,konez-nachalo+1,!prava.equals("rw"),serVis!=4,serVis!=4,serVis);
                Log.e("ServiseNfc "+Jon.logWithLineNumber()+": ","ТЕПЕРЬ ЗДЕСЬ "+serVis+" kluch "+kluchR);

                if (serVis==4 && kluchR.length()>0){
                    LinkedHashMap<Integer, String> provInfo = StartBaseClass.getLinkedBase(kluchR);
                    String data = provInfo.get(4);
                    Log.e("ServiseNfc","значение 4й ячейки "+data);
                    // When block 4 is "05000000", chars 2 to 4 are "00" and "05" gives konez 5, so
                    // blocks 3 to 5 are read again with all flags true.
                    if (data.substring(2,4).equals("00")){
                        nachalo = 3;
                        provInfo.clear();
                        // A block 4 missing from the parsed answer leaves data null, and the
                        // resulting exception is turned into an empty result by the catch below.
                        konez = Jon.HexStringToInt(data.substring(0,2));
                        kluchR = handlerNfc.readBlocks(nachalo,konez-nachalo+1,true,true,true,serVis);
                    }
                    else {
                        // Any other second byte marks a technical chip: the caller gets the string
                        // "tex" and the listener's zapuskProverka is started.
                        Jon.static_toast_short("технический чип");
                        kluchR = "tex";
                        handlerNfc.zapuskProverka();
                    }
                }

                result=kluchR;

            }
        } catch (NumberFormatException e) {
            result = "";
            Log.e("ServiseNfc "+Jon.logWithLineNumber()+": ","Ошибка перевода int-string ");
        } catch (Exception e) {
            result = "";
            Log.e("ServiseNfc "+Jon.logWithLineNumber()+": ","Ошибка не известна ");
        }

        // проверка записи: каждый блок, прочитанный после записи, совпадает с записанным
        if (prava.equals("rw")) {
            for (Map.Entry<Integer, String> e : StartBaseClass.getLinkedBase(result).entrySet()) {
                // The written map is parsed again for each block; a block in the answer that was
                // not written gives null, equalsIgnoreCase is false, and the result is emptied.
                if (!e.getValue().equalsIgnoreCase(StartBaseClass.getLinkedBase(kluchW).get(e.getKey()))) result = "";
            }
        }

        Log.e("ServiseNfc "+Jon.logWithLineNumber()+": ","Закончили чтение "+result);
        return result;
    }

}
