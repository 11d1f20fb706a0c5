/*
 * Models one competitor on a start list: a tab-separated row is parsed into identity fields and
 * one StartDaysUchastnik per competition day, and getStrokaUshastnik writes the same layout back
 * out. FinishDaysUchastnik holds one day's control-point punches as OtmetkaKp objects. They are
 * built either from a saved finish row (sborOtmetkaKPList) or from a raw chip string checked
 * against the course (proverkaChipa). proverkaChipa then writes finish time, bonus, points,
 * penalties and result back into that day's StartDaysUchastnik. Both day lists are indexed by day
 * minus one and are prefilled by the row constructor, so a sportsman must be built from its row
 * before any finish object for it is created. Group, team, course and control-point data come from
 * static maps in StartBaseClass, which these classes both read and update.
 */
package com.melrinex.software.sfrphone.classnew;

import android.util.Log;

import com.melrinex.software.sfrphone.filesdop.Jon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SportsmenClass {
    /**
     * Rank names indexed by indsportcat. There are 11 entries, so valid indexes are 0 to 10, and
     * setSportcat indexes the array directly, so any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] razrjad = {"б.р.", "3ю", "2ю", "1ю", "3р", "2р", "1р", "кмс", "мс", "змс", "мсмк"};
    private final String TAG = "SportsmenClass";
    private int kolD; //количество дней соревнований
    private String kluch; //ключ участника в базе данных старта для связи с другими таблицами
    private int indgroup; //номер группы
    private String group; //название группы
    private String number; //номер спортсмена
    private String lastname; //фамилия спортсмена
    private String name; //имя спортсмена
    private String firstname;//Отчество спортсмена если нет то пусто
    private int indcomands; //индекс команды спортсмена
    private String comands; //имя команды спортсмена
    private String gr; //год рождения спортсмена
    private int indsportcat; //индекс спортивного разряда спортсмена
    private String sportcat; //спортивный разряд спортсмена
    private String comment;//комментарий
    private int uchastie; //учавствует или без учета
    private String vznos; // взнос
    private String oplata;// оплата
    private String zabeg;//забег
    /**
     * Slot day-1 holds the data for that day. The row constructor fills kolD slots in both lists
     * so that later set(day-1, ...) calls find an existing index.
     */
    private List<StartDaysUchastnik> daysStartUchList;
    private List<FinishDaysUchastnik> daysFinishUchList;/**список данных спортсмена для каждого дня*/

    /**
     * Expects 13 fixed fields (0 key, 1 number, 2 group index, 3 last name, 4 "name firstname", 5
     * team index, 6 birth year, 7 rank index, 8 comment, 9 participation, 10 fee, 11 payment, 12
     * heat), then 7 fields per day. So the row needs at least 13 + 7*kolD fields; non-numeric
     * index fields throw NumberFormatException. ok becomes startOkk of every day's
     * StartDaysUchastnik.
     */
    public SportsmenClass(String stroka, Boolean ok) {
        kolD = StartBaseClass.getKolDaysSor();
        String[] arr = stroka.split("\t");// Разделяем строку на массив
        kluch = arr[0];
        number = arr[1];
        indgroup = Integer.parseInt(arr[2]);
        lastname = arr[3];
        // Field 4 is split on single spaces: "A B" gives name A and firstname B, any third token
        // is dropped, and a blank field leaves both empty. A leading space gives an empty name,
        // because the first split token is then "".
        if (arr[4].trim().length() > 0) {
            String[] nn = arr[4].split(" ");
            if (nn.length > 0) {
                name = nn[0];
                if (nn.length > 1) {
                    firstname = nn[1];
                } else {
                    firstname = "";
                }
            } else {
                name = arr[4];
                firstname = "";
            }
        } else {
            name = "";
            firstname = "";
        }
        indcomands = Integer.parseInt(arr[5]);
        gr = arr[6];
        indsportcat = Integer.parseInt(arr[7]);
        comment = arr[8];
        uchastie = Integer.parseInt(arr[9]);
        vznos = arr[10];
        oplata = arr[11];
        zabeg = arr[12];

        // Each day gets a null slot before setStartIsString runs, because that method uses
        // List.set, which needs the index to exist. Finish slots stay null until a
        // FinishDaysUchastnik stores itself through setDaysFinishListOne.
        daysStartUchList = new LinkedList<>();
        daysFinishUchList = new LinkedList<>();
        for (int e = 0; e < kolD; e++) {
            addDaysFinishListOne(null, e);
            addDaysStartListOne(null, e);
        }

        // Day data is read first. Names are resolved next because the lookups need the indexes
        // parsed above. Last, the number-to-key link is registered in StartBaseClass.
        setStartIsString(arr, ok);
        setNamesStrings();
        setSpiskiBase();
    }

    /**
     * Sets only the day count, key and number. All other fields, including both day lists, keep
     * their default null or 0, and start is not stored.
     */
    public SportsmenClass(String ind, String num, String start) {
        kolD = StartBaseClass.getKolDaysSor();
        kluch = ind;
        number = num;
    }

    /**
     * вписывание названий группы, команды и разряда участника
     */
    private void setNamesStrings() {
        setGpoupName(indgroup);//вносим имя группы из базы групп по ключу группы
        setComands(indcomands);//вносим название команды из базы комманд по ключу комманды
        setSportcat(indsportcat);//вносим название разряда
    }

    /**
     * получение данных старта по дням из строки участника
     */
    private void setStartIsString(String[] arr, boolean ok) {
        // Day s reads fields 13+7s through 19+7s: day 0 uses fields 13..19 and day 1 uses 20..26.
        // The order is start, finish, bonus, result, points, penalty, score, which is the same
        // order getStrokaUshastnik writes.
        for (int s = 0; s < kolD; s++) {
            StartDaysUchastnik start = new StartDaysUchastnik(arr[0].trim(), arr[s * 7 + 13].trim(),
                    arr[s * 7 + 14].trim(), arr[s * 7 + 15].trim(), arr[s * 7 + 16].trim(),
                    arr[s * 7 + 17].trim(), arr[s * 7 + 18].trim(), arr[s * 7 + 19].trim(),ok);
            setDaysStartListOne(start, s);
        }
    }

    private void setSpiskiBase() {
        // Registers this sportsman's key under its number in StartBaseClass. Only the row
        // constructor calls it; setNewDann changes the number without calling it.
        StartBaseClass.setKluchUchPoNumInDay(number, kluch);
    }

    public String getKluch() {
        return kluch;
    }
    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }

    public int getGroupInd() {
        return indgroup;
    }
    public String getGroupName() {
        return group;
    }
    public void setGpoupName(int indgroup){
        this.indgroup = indgroup;
        // An empty group map gives "". Otherwise the key is built with Jon.getNewKluchRazdel(null,
        // "g", index) and element 1 of the stored array is taken as the name; any exception during
        // the lookup leaves the name "".
        if (StartBaseClass.getkluchStrGruppMap().size()>0){
            try {
                this.group = StartBaseClass.getkluchStrGruppMap().get(Jon.getNewKluchRazdel(null,"g",indgroup))[1];
            }catch (Exception e){
                this.group = "";
            }
        }else {this.group = "";}
    }

    public String getLastname() {
        return lastname;
    }
    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }
    public int getComandsInd() {
        return indcomands;
    }
    public String getComandsName() {
        return comands;
    }
    public void setComands(int indcomands) {
        this.indcomands = indcomands;
        // A negative team index gives "" without a lookup. Otherwise the name is element 1 of the
        // entry whose key Jon.getNewKluchRazdel builds with prefix "t", and "" if the list is
        // empty or the lookup throws.
        if (indcomands>=0){
            if (StartBaseClass.getCommandsList().size() > 0) {
                    try {
                        this.comands = StartBaseClass.getCommandsList().get(Jon.getNewKluchRazdel(null, "t", indcomands))[1];
                    } catch (Exception e){
                        this.comands = "";
                    }
            } else {this.comands = "";}
        }else {this.comands = "";}
    }

    public String getGr() {
        return gr;
    }
    /**
     * Returns the last four characters when the birth value is longer: "12.05.2001" gives "2001",
     * while "2001" or a shorter value is returned unchanged.
     */
    public String getGr4() {
        String g = gr;
        if (g.length()>4 ){
            g = gr.substring(g.length()-4);
        }
        return g;
    }
    public void setGr(String gr) {
        this.gr = gr;
    }
    public int getSportcatInd() {
        return indsportcat;
    }

    public String getSportcatName() {
        return sportcat;
    }
    /**
     * No range check: the index must be 0 to 10, or the array access throws.
     */
    public void setSportcat(int indsportscat){
        this.indsportcat = indsportscat;
        this.sportcat = razrjad[indsportscat];
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getUchastie() {
        return uchastie;
    }
    public void setUchastie(int uchast) {
        uchastie = uchast;
    }

    public String getVznos() {
        return vznos;
    }
    public void setVznos(String vznos) {
        this.vznos = vznos;
    }

    public String getOplata() {
        return oplata;
    }
    public void setOplata(String oplata) {
        this.oplata = oplata;
    }

    public String getZabeg() {
        return zabeg;
    }
    public void setZabeg(String zabeg) {
        this.zabeg = zabeg;
    }

    public List<StartDaysUchastnik> getDaysStartList() {
        return daysStartUchList;
    }

    /**
     * Clears and refills the existing list object rather than replacing it, so a reference
     * obtained earlier from getDaysStartList sees the new contents.
     */
    public void setDaysStartListAll(List<StartDaysUchastnik> daysStart) {
        daysStartUchList.clear();
        daysStartUchList.addAll(daysStart);
    }
    /**
     * Replaces slot npp, which must already exist (npp < size); addDaysStartListOne instead
     * inserts and shifts the later days.
     */
    public void setDaysStartListOne(StartDaysUchastnik daysStart, int  npp) {
        this.daysStartUchList.set(npp, daysStart);
    }
    public void addDaysStartListOne(StartDaysUchastnik daysStart, int  npp) {
        this.daysStartUchList.add(npp, daysStart);
    }

    public List<FinishDaysUchastnik> getDaysFinishList() {
        return daysFinishUchList;
    }

    /**
     * Clears and refills the same list object, like setDaysStartListAll.
     */
    public void setDaysFinishListAll(List<FinishDaysUchastnik> daysFinish) {
        daysFinishUchList.clear();
        daysFinishUchList.addAll(daysFinish);
    }
    /**
     * Replaces slot npp; FinishDaysUchastnik uses it to store itself at dayUch-1.
     */
    public void setDaysFinishListOne (FinishDaysUchastnik daysFinish, int  npp) {
        daysFinishUchList.set(npp, daysFinish);
    }
    public void addDaysFinishListOne (FinishDaysUchastnik daysFinish, int  npp) {
        daysFinishUchList.add(npp, daysFinish);
    }
    // полная строка данных участника
    public String getStrokaUshastnik() {
        // Writes the same 13 fixed fields the row constructor reads, then 7 fields per day. The
        // output can therefore be fed back to the constructor or to setNewDann. Name and firstname
        // are joined by a space, so an empty firstname yields "A ". Re-parsing gives name A and
        // firstname "", because split drops trailing empty strings.
        String s = kluch + "\t"
                + number + "\t"
                + indgroup + "\t"
                + lastname + "\t"
                + name + " " + firstname + "\t"
                + indcomands + "\t"
                + gr + "\t"
                + indsportcat + "\t"
                + comment + "\t"
                + uchastie + "\t"
                + vznos + "\t"
                + oplata + "\t"
                + zabeg;

        for (int x = 0; x < daysStartUchList.size(); x++) {
            StartDaysUchastnik startDay = daysStartUchList.get(x);
            s = s + "\t"
                    + startDay.getStartUch() + "\t"
                    + startDay.getFinishUch() + "\t"
                    + startDay.getBonusUch() + "\t"
                    + startDay.getRezultUch() + "\t"
                    + startDay.getBallUch() + "\t"
                    + startDay.getShtrafUch() + "\t"
                    + startDay.getOchkiUch();
        }
        return s;
    }
    /** редактирование данных участника < данные пришли в массиве String[] arr>**/
    public void setNewDann(String[] arr) {
        number = arr[1];
        indgroup = Integer.parseInt(arr[2]);
        lastname = arr[3];
        String[] nn = arr[4].split(" ");
        if (nn.length > 0) {
            name = nn[0];
            if (nn.length > 1) {
                firstname = nn[1];
            } else {
                firstname = "";
            }
        } else {
            name = "";
            firstname = "";
        }
        indcomands = Integer.parseInt(arr[5]);
        gr = arr[6];
        indsportcat = Integer.parseInt(arr[7]);
        comment = arr[8];
        uchastie = Integer.parseInt(arr[9]);
        vznos = arr[10];
        oplata = arr[11];
        zabeg = arr[12];
        setNamesStrings();
        if (arr.length > 13){
            setStartIsString(arr, StartBaseClass.getNumOKList().contains(number));
        }
    }

    // класс данных спортсмена для каждого дня
    public class StartDaysUchastnik {
        private String mestoVlente =""; //текущее место в раунде
        /**
         * Taken from the enclosing sportsman when the object is created, not from the
         * constructor's kluch parameter.
         */
        private String kluchS = getKluch(); //ключ участника
        private String startUch;
        private String finishUch;
        private String bonusUch;
        private int rezultUchLongRang;//результат в мил.сек. для ранжирования участников
        private String rezultUch; //результат 07:00:01 чч:мм:сс
        private String rezultUchTime; //результат для учасника формат  String
        private String ballUch;
        private String shtrafUch;
        private String ochkiUch;
        private Boolean startOkk;
        private int bonKp; //бонусы коетоые можно выбрать на дистанции
        private int bonKpMesto; //место среди бонусников
        private int bonF; //финишные бонусы
        private int bonFMesto; //место среди финишных бонусников
        private int mesto;//место в дистанции
        private long bonKpTime; // длительность бонусов в бонусном круге
        private long bonFTime;// длительность финишных бонусов

        /**
         * A result containing ":" is copied into rezultUchTime as given. Otherwise setRezult
         * derives rezultUchTime from the start and finish strings, so both must already be
         * assigned. Bonus counters, places and times start at 0, and the ranking value is computed
         * last because it reads rezultUch.
         */
        public StartDaysUchastnik(String kluch, String startUch, String finishUch, String bonusUch, String rezultUch, String ballUch, String shtrafUch, String ochkiUch, boolean ok) {

            this.startUch = startUch;
            this.finishUch = finishUch;
            this.bonusUch = bonusUch;
            this.rezultUch = rezultUch.trim();
            if (this.rezultUch.contains(":")) {
                rezultUchTime = rezultUch;
            }else{setRezult();}
            this.ballUch = ballUch;
            this.shtrafUch = shtrafUch;
            this.ochkiUch = ochkiUch;
            this.startOkk = ok;
            this.bonKp = 0;
            this.bonF = 0;
            this.bonKpMesto = 0;
            this.bonFMesto = 0;
            this.bonKpTime = 0;
            this.bonFTime = 0;
            this.mesto = 0;
            setRezultUchLongRang();
        }

        public String getStartUch() {
            return startUch;
        }

        public void setStartUch(String startUch) {
            this.startUch = startUch;
        }

        public String getFinishUch() {
            return finishUch;
        }

        public void setFinishUch(String finishUch) {
            this.finishUch = finishUch;
        }

        public String getBonusUch() {
            return bonusUch;
        }

        public void setBonusUch(String bonusUch) {
            this.bonusUch = bonusUch;
        }

        public String getMestoVlente() {
            return mestoVlente;
        }
        public void setMestoVlente(String mesto) {
            mestoVlente = mesto;
        }

        public String getRezultUch() {
            return rezultUch;
        }

        /**
         * Recomputes the ranking value so it always matches the new result string; rezultUchTime
         * is not changed here.
         */
        public void setRezultUch(String rezultUch) {
            this.rezultUch = rezultUch;
            setRezultUchLongRang();
        }

        public boolean getStartOkk() {
            return startOkk;
        }

        public void setStarOkk(boolean starOk) {
            this.startOkk = starOk;
        }

        public long getRezultUchLongRang() {
            return rezultUchLongRang;
        }

        /**
         * rezultUchTime becomes the difference finish minus start, both converted by
         * Jon.strokaTimeToLongRezult, formatted with "hh:mm:ss".
         */
        public void setRezult() {
            long st = Jon.strokaTimeToLongRezult(startUch);
            long f = Jon.strokaTimeToLongRezult(finishUch);
            this.rezultUchTime = Jon.getFormatStringRezultLong((f - st), "hh:mm:ss");
        }

        /**
         * Checks run in order. A result containing ":" is converted to a number and cast to int.
         * One containing the escaped marker gets 900000000. Exactly "н/с" gets 990000000, and an
         * empty or other string gets 0. A string containing both ":" and a marker is therefore
         * treated as a time.
         */
        public void setRezultUchLongRang() {
            if (rezultUch.length() >0) {
                if (rezultUch.contains(":")) {
                    rezultUchLongRang = (int) Jon.strokaTimeToLongRezult(rezultUch);
                } else if (rezultUch.contains("c\u043d\u044f\u0442")) {
                    rezultUchLongRang = 900000000;
                } else if (rezultUch.equals("н/с")) {
                    rezultUchLongRang = 990000000;
                } else {
                    rezultUchLongRang = 0;
                }
            }else{ rezultUchLongRang = 0;
            }

        }

        public int getBonKp() {
            return bonKp;
        }

        public void setBonKp(int bonus) {
            this.bonKp = bonus;
        }

        public long getBonKpTime() {
            return bonKpTime;
        }

        public void setBonKpTime(long bonus) {
            this.bonKpTime = bonus;
        }

        public int getBonKpMesto() {
            return bonKpMesto;
        }

        public void setBonKpMesto(int mesto) {
            this.bonKpMesto = mesto;
        }

        public int getMesto() {
            return mesto;
        }

        public void setMesto(int mesto) {
            this.mesto = mesto;
        }

        public int getBonF() {
            return bonF;
        }

        public void setBonF(int bonus) {
            this.bonF = bonus;
        }

        public int getBonFMesto() {
            return bonFMesto;
        }

        public void setBonFMesto(int mesto) {
            this.bonFMesto = mesto;
        }

        public long getBonFTime() {
            return bonFTime;
        }

        public void setBonFTime(long bonus) {
            this.bonFTime = bonus;
        }

        public String getBallUch() {
            return ballUch;
        }

        public void setBallUch(String ballUch) {
            this.ballUch = ballUch;
        }

        public String getShtrafUch() {
            return shtrafUch;
        }

        public void setShtrafUch(String shtrafUch) {
            this.shtrafUch = shtrafUch;
        }

        public String getOchkiUch() {
            return ochkiUch;
        }

        public void setOchkiUch(String ochkiUch) {
            this.ochkiUch = ochkiUch;
        }
        public String getNumbUch() {
            return getNumber();
        }

    }

    /*****************************************************  класс данных отметок КП спортсмена****************************************************/
    public class OtmetkaKp {

        private int nomerKp;   // номер КП; 241 - старт, 240 - финиш
        private int nomerPP;   // номер пункта по порядку на дистанции
        /**
         * Label "order-point" used by getOtmetkaKPListGetPunkt to find a punch.
         */
        private String splitStr = "";
        private String timeKp; //время отметки в формате ЧЧ:мм:сс
        /**
         * Element 0 is the time since start and element 1 the time since the previous counted
         * punch.
         */
        private long[] timesLong;// время от старта и время сплита в мил.сек
        private int metr;//метры до КП
        private int ball; //баллы за отметку
        private String nameKp = ""; //нименование КП

        /**
         * The times array is stored as given, not copied, so later changes to that array show
         * through getTimesLong.
         */
        public OtmetkaKp(int kp, int nPP, String tmKp,long[] tmStarts, int metrov, int bal,String name ) {
            this.nomerKp = kp;
            this.nomerPP = nPP;
            // Order 3 at point 45 gives "3-45"; order 0 gives "-45", which is how unmatched
            // punches are labelled.
            this.splitStr = (nPP>0 ? String.valueOf(nPP) : "") + "-" + kp;
            this.timeKp = tmKp;
            this.timesLong = tmStarts;
            this.metr = metrov;
            this.ball = bal;
            this.nameKp = name;

        }
        public int getNomerPP() {
            return nomerPP;
        }

        public void setNomerPP(int nomerPP) {
            this.nomerPP = nomerPP;
        }
        public int getNomerKp() {
            return nomerKp;
        }

        public void setNomerKp(int nomerKp) {
            this.nomerKp = nomerKp;
        }

        public String getSplitStr() {
            return splitStr;
        }

        public void setSplitStr(String splits) {
            this.splitStr = splits;
        }

        public String getTimeKp() {
            return timeKp;
        }

        public void setTimeKp(String timeKp) {
            this.timeKp = timeKp;
        }

        public String getNameKp() {
            return nameKp;
        }

        public void setNameKp(String name) {
            this.nameKp = name;
        }
        public long[] getTimesLong() {
            return timesLong;
        }

        public void setTimesLong(long[] timeStarts) {
            this.timesLong = timeStarts;
        }

        public int getMetrDoKp() {
            return metr;
        }

        public void setMetrDoKp(int metrov) {
            this.metr = metrov;
        }

        public int getBall() {
            return ball;
        }

        public void setBall(int bal) {
            this.ball = bal;
        }

    }
    /*************************************************Класс данных финишей спортсмена********************************************************************************************/
    public class FinishDaysUchastnik {

        private String kluchF; // ключ финиша участника
        private String kluchSp; //ключ участника из БД
        private String numbUchF; // номер спортсмена
        private int indDist; // индекс дистанции, -1 если не определена
        private int dayUch; // день соревнований
        private int tipDist = 0; //  тип дистанции
        /**
         * Written back unchanged as the fourth field of the finish row: "0" for a new chip, or the
         * value read from a saved row.
         */
        private String x0;
        private String listchip; //список отметок из чипа: номер КП в шестнадцатеричном коде и время
        private String strfinish;
        private List<OtmetkaKp> OtmetkaKPList;/**список отметок КП спортсмена за день*/
        /**
         * Looked up by the group name current at construction time, from
         * StartBaseClass.getBonusKpInGruppMap().
         */
        private List<String[]> nbonList;//список бонусов на дистанции
        private Map<Integer,Long> turistMap;
        private Map<String,Object> orgeoMapDay ;
        private boolean distMojNomerYes;
        private int dlinaDist; //длина дистанции


        /**
         * Used for a fresh chip read. An empty kluchNew makes a new key generated against the
         * finish base map with prefix "s". The day is the current competition day, and the course
         * index and type stay -1 until proverkaChipa picks a course. The raw chip string is kept
         * for proverkaChipa to parse, and the punch list starts empty.
         */
        public FinishDaysUchastnik(String numuchF, String list,String kluchNew ) {

            if (kluchNew.length() == 0){
                this.kluchF =Jon.getNewKluchRazdel(StartBaseClass.getKluchStrFinishBaseMap(),"s",0 );
            }else{
                this.kluchF = kluchNew;
            }
            this.numbUchF = numuchF;
            this.indDist = -1;
            this.x0 = "0";
            this.dayUch =StartBaseClass.getCurrentDaySor();
            this.kluchSp = kluch;
            this.listchip = list;
            this.strfinish = "";
            this.orgeoMapDay = new LinkedHashMap<>();

            this.OtmetkaKPList = new LinkedList<>();

            distMojNomerYes = false;
            dlinaDist = 0;
            this.tipDist = -1;
            turistMap = new HashMap<>();
            nbonList = StartBaseClass.getBonusKpInGruppMap().get(getGroupName());

        }
        /**
         * Rebuilds a saved finish row: fields 0..4 are key, number, course index, x0 and day, and
         * the whole row is kept tab-joined as strfinish. A course index of 0 or more takes its
         * type from StartBaseClass.getDistantPoInd, and requireNonNull throws if no course is
         * found. The collections must exist before sborListov runs, because it fills them and then
         * publishes this object.
         */
        public FinishDaysUchastnik(String[] finStroka) {
            this.kluchF = finStroka[0];
            this.numbUchF = finStroka[1];
            this.indDist = Integer.parseInt(finStroka[2]);
            this.x0 = finStroka[3];
            this.dayUch = Integer.parseInt(finStroka[4]);
            this.kluchSp = kluch;
            this.strfinish = String.join("\t",finStroka);
            this.listchip = "";
            this.orgeoMapDay = new LinkedHashMap<>();
            this.OtmetkaKPList = new LinkedList<>();
            distMojNomerYes = false;
            dlinaDist = 0;
            this.tipDist = indDist >= 0 ? Objects.requireNonNull(StartBaseClass.getDistantPoInd(indDist)).getVidCourse() : 0;

            turistMap = new HashMap<>();
            nbonList = StartBaseClass.getBonusKpInGruppMap().get(getGroupName());
            sborListov(finStroka);
        }

        /**
         * Order matters: punches first, then the chip string rebuilt from them, then this object
         * stored at dayUch-1, so the day must lie between 1 and kolD. Finally the row is
         * registered in the finish base map.
         */
        private void sborListov( String[] arr) {

            // отметки и строка чипа собираются из строки финиша и без дистанции (индекс -1):
            // перепроверка по дистанции найдет их
            sborOtmetkaKPList(arr);
            sborListChipIsOtmetkaKP();
            setDaysFinishListOne(this, dayUch - 1);
            StartBaseClass.setKluchStrFinishBaseMapOne(arr);//для сохранения в базу в ручнном или авто режиме в конце дня соревнований
        }


        /**
         * Rebuilds the punch list from a finish row: after field 5, each triple gives point
         * number, course order and time, so the row must have 6+3n fields. The start comes from
         * the day's StartDaysUchastnik, and field 2 selects the course from the base course map.
         * For example, "241","0","10:00:00","31","1","10:05:07" adds an unmatched start punch and
         * then point 31 as order 1.
         */
        public void sborOtmetkaKPList( String[] arrF) {
                this.OtmetkaKPList.clear();

                int dlina = 0;
                String start = getDaysStartList().get(dayUch-1).getStartUch();
                DistantClass dist = StartBaseClass.getBaseCourseMap().get(Integer.parseInt(arrF[2]));

                if (dist != null ) {
                // Copies of the known control-point numbers and of the virtual-course keys, used
                // for membership checks below.
                List<Integer> KpListAll = new ArrayList<>( StartBaseClass.getPunktKPMap().keySet());
                Map<Integer, Integer[]> KpinCourse = dist.getKpCourseMap();
                List<Integer> vkp = new ArrayList<>( StartBaseClass.getVirtualKpCouseMap().keySet());

                int metr = 0;
                int bal = 0;
                String nameKp ="";
                // True when the course's getNomerUchF is anything other than "0".
                distMojNomerYes = !dist.getNomerUchF().equals("0");
                long startL =  Jon.strokaTimeToLongRezult(start);
                long kpTpred = startL;
                int NPredKp = 0;
                int Nkp = 0;
                boolean predKpVurtual = false;
                int PP;
                long kpT;
                PunktKPClass punkt;

                // z steps over triples: arrF[z] is the point, arrF[z+1] the order and arrF[z+2]
                // the time.
                for (int z = 6; z < arrF.length; z=z+3) {
                    kpT = Jon.strokaTimeToLongRezult(arrF[z+2]);
                    PP = Integer.parseInt(arrF[z+1]); //это номер КП по порядку на дистанции с учетом повторений

                    Nkp = Integer.parseInt(arrF[z]);

                    nameKp = String.valueOf(Nkp);
                    metr = 0;
                    bal = 0;
                    punkt = null;
                    // 240, 241 and 250 get no name lookup. Other points take their name from the
                    // point map when known, and otherwise keep their number as text.
                    if (Nkp != 240 && Nkp != 241 && Nkp !=250)  {if ( KpListAll.contains(Nkp)) punkt = StartBaseClass.getPunktKPMap().get(Nkp);}
                    if (punkt != null) nameKp = punkt.getNameKP();
                    // Course entry at this order: element 0 is used as the point number and
                    // element 1 as metres. It is null for order 0 or for an order the course does
                    // not have.
                    Integer[] kpD = KpinCourse.get(PP);

                        try {
                            // Only course types below 2 take metres from the course entry, and
                            // only when that value is nonzero and the point is not a
                            // virtual-course key. An entry for 250 sets predKpVurtual, which is
                            // never reset in this loop, so later rows skip the computed-distance
                            // fallback.
                            if (dist.getVidCourse()<2 && kpD != null ) {
                                if (kpD[1] != 0 && !vkp.contains(kpD[0])) metr = kpD[1];
                                if (kpD[0] == 250) predKpVurtual = true;
                            }
                            // Fallback: distance from the previous counted point to this one from
                            // Jon.calculateDistanceMetr, never for the finish 240.
                            if (metr == 0 && !predKpVurtual  && Nkp != 240) metr = Jon.calculateDistanceMetr(NPredKp,Nkp );

                            // On type-1 courses the points are the value stored for this punched
                            // point in getListKpBonusShtrafVirt of the course entry's point, or 0
                            // when there is none.
                            if (dist.getVidCourse()==1) {
                                if (PP>0) {
                                    Integer[] danKp = dist.getKpCourseMap().get(PP);
                                    if (danKp != null) {

                                        if (StartBaseClass.getListKpBonusShtrafVirt(danKp[0])!=null) {
                                            Map<Integer, Integer> listKpBonusShtrafVirt = StartBaseClass.getListKpBonusShtrafVirt(danKp[0]);
                                            bal = (listKpBonusShtrafVirt.containsKey(Nkp) ? StartBaseClass.getListKpBonusShtrafVirt(danKp[0]).get(Nkp) : 0);
                                        }
                                    }

                                }
                            }
                        } catch (Exception ignored) {}

                    // With start 10:00:00, previous counted punch 10:05:07 and this one at
                    // 10:09:00, the pair covers 9:00 since start and 3:53 since the previous
                    // punch.
                    OtmetkaKp kpNEW = new OtmetkaKp(Nkp, PP, arrF[z+2], new long[]{kpT - startL, kpT - kpTpred}, metr, bal, nameKp);
                    OtmetkaKPList.add(kpNEW);

                    // Order-0 punches do not move the reference, so the next split spans across
                    // them.
                    if (PP != 0) {
                        kpTpred = kpT;
                        NPredKp = Nkp;
                    }
                    dlina = dlina + metr;
                }
                // A positive getVidCourse2 makes the length the sum of the metres found. Otherwise
                // the course's declared length is used.
                if (dist.getVidCourse2()>0) {
                    this.dlinaDist =dlina;
                }else{
                    this.dlinaDist =dist.getDlinaCourse();
                }
            } else {
                // без дистанции отметки берутся из строки как есть, без метров и баллов
                long startL = Jon.strokaTimeToLongRezult(start), kpTpred = startL;
                for (int z = 6; z < arrF.length; z = z + 3) {
                    int n = Integer.parseInt(arrF[z]);
                    long kpT = Jon.strokaTimeToLongRezult(arrF[z + 2]);
                    PunktKPClass punkt = (n != 240 && n != 241 && n != 250) ? StartBaseClass.getPunktKPMap().get(n) : null;
                    OtmetkaKPList.add(new OtmetkaKp(n, Integer.parseInt(arrF[z + 1]), arrF[z + 2], new long[]{kpT - startL, kpT - kpTpred}, 0, 0, punkt != null ? punkt.getNameKP() : arrF[z]));
                    // Without a course every punch, including order 0, becomes the previous
                    // reference.
                    kpTpred = kpT;
                }
                this.dlinaDist = 0;
            }
        }
        /**
         * Each punch becomes its point number in upper-case hex, padded to two digits, followed by
         * its time with the colons removed; entries are joined by ";". Point 31 at 10:05:07 gives
         * "1F100507", point 5 gives "05…", and 241 gives "F1…". proverkaChipa splits this string
         * on ";" and parses the point with radix 16.
         */
        public String sborListChipIsOtmetkaKP() {
            StringBuilder s = new StringBuilder();
            for (OtmetkaKp kps : OtmetkaKPList) {
                String ch = Integer.toHexString(kps.getNomerKp()).toUpperCase();
                if (ch.length() == 1) {
                    ch = "0" + ch;
                }
                String tim = kps.getTimeKp().replace(":", "");
                if (s.length() > 0) {
                    s.append(";");
                }
                s.append(ch).append(tim);
            }
            listchip = s.toString();
            return listchip;
        }

        // сборка данных участника для выгрузки результатов в Orgeo
        public void sborOrgeoMap() {
            // LinkedHashMap keeps the keys in insertion order for export.
            Map<String,Object> persons = new LinkedHashMap<>();
            persons.put("ref_id", kluchSp);
            // In relay mode (getVidSor()==1) the bib is reformatted by number style, and relay
            // team and leg come from StartBaseClass.getNumEstafeta. Other modes send the number
            // unchanged.
            if (StartBaseClass.getVidSor()==1){
                String num = numbUchF; //получаю из стартового списка номер участника
                int tipN = StartBaseClass.getStyleNumber();
                int numdo = num.length()-1;
                Integer[] numE = StartBaseClass.getNumEstafeta(numbUchF);

                if (tipN ==0) {
                    persons.put("bib", numbUchF);//помещаем номер участника в стиле старта один
                }else if (tipN == 1){
                    // Style 1 puts the last digit after a dot: "1234" gives 123.4. parseInt drops
                    // leading zeros, so "0125" gives 12.5.
                    persons.put("bib", Integer.parseInt(num.substring(0,numdo))+"."+ num.substring(numdo));//помещаем номер участника в стиле старта два
                }else{
                    // Style 2 moves the first digit behind a dot: "1234" gives 234.1 and "1025"
                    // gives 25.1.
                    persons.put("bib", Integer.parseInt(num.substring(1))+"."+ num.charAt(0));//помещаем номер участника в стиле старта три
                }
                persons.put("relay_team", numE[0]);//помещаем номер команды
                persons.put("lap", numE[1]);//помещаем номер этапа
            }else {
                persons.put("bib", numbUchF);
            }
            persons.put("group_name", group);
            persons.put("name", getLastname() + " " + getName());
            persons.put("year", gr);
            persons.put("organization", comands);
            persons.put("country_code", null);
            persons.put("card_number", numbUchF);
            persons.put("national_code", null);
            persons.put("world_code", null);
            // out_of_competition is true only when the participation value is 1.
            persons.put("out_of_competition", (getUchastie()==1));
            // Start and finish are whole seconds from Jon.strokaTimeToIntSek, and every result_ms
            // below is a second count multiplied by 100. A time result is reported as OK. "н/с"
            // exactly gives DID_NOT_START with no time. Results containing "запр", "к/в" or the
            // escaped marker send finish minus start with their status. Any other result sets
            // neither key.
            int starttime = Jon.strokaTimeToIntSek(getDaysStartList().get(dayUch - 1).getStartUch());
            persons.put("start", starttime);
            int finishtime = Jon.strokaTimeToIntSek(getDaysStartList().get(dayUch - 1).getFinishUch());
            String rezult = getDaysStartList().get(dayUch - 1).getRezultUch();
            if (rezult.contains(":")) {
                persons.put("result_ms", Jon.strokaTimeToIntSek(rezult) * 100);
                persons.put("result_status", "OK");
            } else if (rezult.equals("н/с")) {
                persons.put("result_status", "DID_NOT_START");
            } else if (rezult.contains("запр")) {
                persons.put("result_ms", (finishtime - starttime) * 100);
                persons.put("result_status", "DISQUALIFIED");
            } else if (rezult.contains("к/в")) {
                persons.put("result_ms", (finishtime - starttime) * 100);
                persons.put("result_status", "OVERTIME");
            } else if (rezult.contains("c\u043d\u044f\u0442")) {
                persons.put("result_ms", (finishtime - starttime) * 100);
                persons.put("result_status", "MISSING_PUNCH");
            }
            List<Map<String,Object>> split = new ArrayList<>();
            // Start, finish and order-0 punches are skipped, but an order-0 punch stops the loop
            // when the result is not a time, dropping every punch after it. Each split is measured
            // from the previous included punch because starttime is moved forward. For example,
            // start 36000 s with punches at 36307 and 36540 gives splits of 307 and 233.
            for (OtmetkaKp kp : OtmetkaKPList) {
                Map<String,Object> splitsMap = new LinkedHashMap<>();
                    if (kp.getNomerKp() == 241 || kp.getNomerKp() == 240 || kp.getNomerPP() == 0){
                        if (kp.getNomerPP() == 0  && !rezult.contains(":") ){break;}
                    }else{
                        splitsMap.put("code", String.valueOf(kp.getNomerKp()));
                        splitsMap.put("time", Jon.strokaTimeToIntSek(kp.getTimeKp()) - starttime);
                        starttime = Jon.strokaTimeToIntSek(kp.getTimeKp());
                        split.add(splitsMap);
                    }
                }
            // The splits key is added only when at least one split was collected.
            if (split.size()>0) {
                persons.put("splits",split);
            }
            // Replaces the stored map; getOrgeoMapDay(true) and setOrgeoMapDay rebuild it through
            // this method.
            orgeoMapDay = persons;
        }

        /**
         * Checks the raw chip string against the course, rebuilds the punch list, writes start,
         * finish, bonus, points, penalty and result into the day's StartDaysUchastnik, and saves
         * the finish row. It returns the next relay member's row when that member's start changed,
         * otherwise "". newchip true (a fresh read) fills a missing finish from the clock and
         * overwrites a result in parentheses. false (a recheck) keeps the recorded finish and a
         * parenthesized result.
         */
        public String proverkaChipa( boolean newchip){
            String finishfStrTime = "";
            boolean finishYes = false;
            long startL=0;
            long finishL ;
            List<Integer> iskluchenKp = new ArrayList<>();
            long tmKpPred=0;
            int Nkp;
            int sumball = 0;
            int sumshtraf = 0;
            long bonusL = 0;
            int metr;
            int nPredKp = 0;
            int markerD;
            boolean proverka  = true;
            boolean Rogein = false;
            String s = "";
            DistantClass dist = null;
            int dlinaVs = 0;
            // Captured before anything changes; it later decides whether a result in parentheses
            // is kept.
            String rezultStr = getDaysStartList().get(dayUch-1).getRezultUch();
            List<Integer> nedostacha = new ArrayList<>();
            int indexDist;
            List<Integer> KpListAll = new ArrayList<>( StartBaseClass.getPunktKPMap().keySet());
            this.OtmetkaKPList.clear();

            // With number-based courses enabled, the course comes from the number and day, and
            // distMojNomerYes records whether one was found.
            if (StartBaseClass.getDistantNomerYes()) {
                dist = StartBaseClass.getCourseToNumUch(this.numbUchF, this.dayUch );
                distMojNomerYes = dist!=null;
            }

                // Without such a course, a record with no stored index reads it from the group row
                // at field dayUch*6+1 (day 1 gives field 7, day 2 field 13). Otherwise the stored
                // index is used, and a found course gives its global index.
                if (dist == null) {
                    if (indDist == -1) {
                        String[] gruppaStr = StartBaseClass.getkluchStrGruppMap().get(Jon.getNewKluchRazdel(null, "g", indgroup));
                        indexDist = Integer.parseInt(gruppaStr[dayUch * 6 + 1]);
                    } else {
                        indexDist = indDist;
                    }
                } else {
                    indexDist = dist.getGlobalIndCourse();
                }

                // Index -1 means no course: a toast is shown and proverka stays false, so punches
                // are recorded without matching and no missing-point result is set.
                if (indexDist == -1) {
                    Jon.static_toast_long("Дистанции в группе участника не обнаружено!\nПроверка дистанции не осуществляется.");
                    proverka = false;
                }
                if (proverka) {
                    // The chosen index is stored so setStrfinish writes it. Course type 1 enables
                    // the point and penalty accounting (Rogein).
                    if (dist == null) dist = StartBaseClass.getBaseCourseMap().get(indexDist);
                    this.indDist = indexDist;
                    tipDist = dist.getVidCourse();

                    Rogein = (tipDist == 1);

                    if (dist.getVidCourse2()==3){

                    }

                    Log.e(TAG+" "+ Jon.logWithLineNumber()+": ", " Дистанция Rogein "+Rogein +" this.numbUchF "+this.numbUchF+" this.indDist "+this.indDist +" номер в Дист "+dist.getNomerUchF());
                }

                // Each ";"-separated entry is parsed by NumChipClass: getBl0 is read as a hex
                // point number and getBl1..getBl3 are joined with ":" into the time.
                if (this.listchip.length() > 0) {
                    String[] arr = listchip.split(";");

                    long predL = 0;
                    String chipText;

                    // Points with getVidimostKP()==2 are collected so the final missing-point
                    // filter ignores them.
                    for (PunktKPClass pk : StartBaseClass.getPunktKPMap().values()) {
                        if (pk.getVidimostKP() == 2) {
                            iskluchenKp.add(pk.getNumKP());
                        }
                    }
                    List<List<Object>> CHIPSTABL = new LinkedList<>();
                    List<Object> chipStr;
                    for (int chipN = 0; chipN < arr.length; chipN++) {
                        chipText = arr[chipN];
                        NumChipClass chipL = new NumChipClass(chipText);
                        Nkp = (int) Long.parseLong(chipL.getBl0(), 16);
                        String timKp = chipL.getBl1() + ":" + chipL.getBl2() + ":" + chipL.getBl3();

                        // Chip row columns: 0 order marker ("-" until matched), 1 point number, 2
                        // time, 3 metres, 4 points code, 5 the point's penalty or -1 when the
                        // point is unknown or special, 6 name.
                        chipStr = new ArrayList<>();
                        String nameKp = String.valueOf(Nkp);
                        metr = 0;
                        int metr1 = 0;
                        PunktKPClass punkt = null;
                        if ( Nkp != 240 && Nkp != 241 && Nkp !=250)  {if ( KpListAll.contains(Nkp)) punkt = StartBaseClass.getPunktKPMap().get(Nkp);}
                        if (punkt != null) nameKp = punkt.getNameKP();

                        chipStr.add("-");
                        chipStr.add(Nkp);
                        chipStr.add(timKp);
                        chipStr.add(metr);
                        chipStr.add(metr1);
                        if (punkt != null) {
                            chipStr.add(punkt.getShtraf());
                        }else{
                            chipStr.add(-1);
                        }
                        chipStr.add(nameKp);

                        // 241 replaces both startL and the day's start time, and 240 records the
                        // finish time. 250 subtracts the gap since the previous punch from bonusL.
                        // Because the result is finish minus start minus bonusL, a previous punch
                        // at 10:20:00 and a 250 at 10:23:00 add 3:00 to the result.
                        if (Nkp == 241) {
                            startL = Jon.strokaTimeToLongRezult(timKp);
                            getDaysStartList().get(dayUch - 1).setStartUch(timKp);
                        } else if (Nkp == 240) {
                            finishfStrTime = timKp;
                        } else if (Nkp == 250) {
                            long kp250 = Jon.strokaTimeToLongRezult(timKp);
                            bonusL = bonusL - (kp250 - predL);
                        }

                        predL = Jon.strokaTimeToLongRezult(timKp);

                        CHIPSTABL.add(chipStr);
                    }

                    Log.e(TAG+" "+ Jon.logWithLineNumber()+": ", "CHIPSTABL "+CHIPSTABL.toString());

                    // Without a 241 punch the day's recorded start is used.
                    if (startL == 0) {
                        String startStrTime = getDaysStartList().get(dayUch - 1).getStartUch();
                        startL = Jon.strokaTimeToLongRezult(startStrTime);
                    }

                    // Per-run copies of each virtual course's point list, so matched points can be
                    // removed without touching the lists in StartBaseClass.
                    Map<Integer, List<Integer>> mapKartaVirtKP = new HashMap<>();//готовим картуВиртуальных так как там меняем список
                    Map<Integer, DistantClass> mapVirtDist = StartBaseClass.getVirtualKpCouseMap();

                    tmKpPred = startL;

                    if (proverka) {
                        List<Integer> distantSpisokKp = new ArrayList<>(dist.getKpCourseSpisok());
                        // Each virtual course's points are copied. A plain type-0 course that
                        // contains a virtual key gets getVidCourse2 set to 3 on the shared course
                        // object, which later selects the summed length.
                        if (StartBaseClass.getVirtualKPYes()) {
                            for (int pr: mapVirtDist.keySet()){
                               mapKartaVirtKP.put(pr, new ArrayList<>(mapVirtDist.get(pr).getKpCourseSpisok()));
                                if (distantSpisokKp.contains(pr) && dist.getVidCourse() == 0) dist.setVidCourse2(3);
                            }
                        }
                        int y;
                        List<Object> aDstr;
                        List<List<Object>> distTABLE = new ArrayList<>();
                        // Course row columns: 0 order counting from 1, 1 point, 2 type (2 virtual,
                        // 0 plain), 3 candidate list or point, 4 metres (getMetrPoNKP for plain
                        // points), 5 zero, 6 whether the point's penalty is at least 0. Every
                        // course point must exist in the point map, or get(y) returns null and the
                        // penalty call throws.
                        for (int j = 0; j < distantSpisokKp.size(); j++) {
                            aDstr = new ArrayList<>();
                            y = distantSpisokKp.get(j);
                            aDstr.add(j + 1);
                            aDstr.add(y);
                            if (mapKartaVirtKP.containsKey(y)) {
                                aDstr.add(2);
                                aDstr.add(mapKartaVirtKP.get(y));
                                aDstr.add(0);//метры
                                aDstr.add(0);//баллы
                            } else {
                                aDstr.add(0);
                                aDstr.add(y);
                                aDstr.add(dist.getMetrPoNKP(y));
                                aDstr.add(0);
                            }
                            aDstr.add(StartBaseClass.getPunktKPMap().get(y).getShtraf()>=0);

                            Log.d(TAG+" "+ Jon.logWithLineNumber()+": ", "aDstr " + aDstr.toString());
                            distTABLE.add(aDstr);
                        }


                        int markerchip = 0;
                        int metrr;
                        List<Integer> vkp ;
                        boolean nashli = false;
                        boolean virtKP;

                        // Matching keeps order: each course row scans chip rows from markerchip
                        // onward, and the first match claims that chip row and moves markerchip
                        // past it. For course 31,32,33 and chip 31,33,32, point 31 takes chip row
                        // 0 and 32 takes row 2. 33 then finds nothing after row 2 and is recorded
                        // as missing.
                        for (List<Object> l : distTABLE) {
                            nashli = false;
                            markerD = (int) l.get(0);
                            virtKP = (int) l.get(2) == 2;
                            int j = (int) l.get(1);

                            metrr = (int) l.get(4);

                            for (int chipScan = markerchip; chipScan < CHIPSTABL.size(); chipScan++) {
                                nashli = false;

                                int ballShtraf = 0;
                                Nkp = (int) CHIPSTABL.get(chipScan).get(1);

                                // A virtual row matches any remaining candidate, which is then
                                // removed so it cannot count twice. On type-1 courses the points
                                // code is the virtual course's getMetrPoNKP value for that point,
                                // and metres are computed from the previous matched point.
                                if (virtKP) {
                                    vkp = (List<Integer>) l.get(3);
                                    for (Object o : vkp) {
                                        Integer nV = (Integer) o;
                                        if (Nkp == nV) {
                                            ballShtraf = (dist.getVidCourse() == 1 ? mapVirtDist.get(j).getMetrPoNKP(Nkp) : 0);
                                            metrr = Jon.calculateDistanceMetr(nPredKp, Nkp);
                                            vkp.remove(nV);
                                            mapKartaVirtKP.put(j, vkp);
                                            nashli = true;

                                            break;
                                        }
                                    }
                                } else {
                                    if (Nkp == j) {
                                        nashli = true;
                                    }
                                }

                                // The claimed chip row takes the course order, metres and points
                                // code.
                                if (nashli) {
                                    CHIPSTABL.get(chipScan).set(0, markerD);
                                    CHIPSTABL.get(chipScan).set(3, metrr);
                                    CHIPSTABL.get(chipScan).set(4, ballShtraf);
                                    markerchip = chipScan + 1;
                                    nPredKp = Nkp;
                                    break;
                                }

                            }
                            // An unmatched row adds its point number, or the virtual key for a
                            // virtual row, to the missing list.
                            if (!nashli) {
                                nedostacha.add(j);
                            }

                        }

                        // Second pass: every chip row becomes an OtmetkaKp in punch order, and
                        // totals, metres and the finish time are collected.
                        int NPred = 0;
                        s = "-" ;
                        List<Integer> vkpList = new ArrayList<>( mapVirtDist.keySet());
                        boolean predeVuritual = false;
                        int chet = 1;

                        for (List<Object> s2 : CHIPSTABL) {
                            int nomer = (int) (s2.get(1)); int npp = 0;
                            String time = (String) s2.get(2);
                            long tmkp = Jon.strokaTimeToLongRezult(time);
                            metr = (int) (s2.get(3));
                            int metr01 = (int) (s2.get(4));
                            long strf = (int) (s2.get(5));
                            String name = (String) (s2.get(6));
                Log.e(TAG+" "+ Jon.logWithLineNumber()+": ", "проверяем: " + nomer+" "+time+" "+metr+" "+metr01+" "+strf+" "+name);
                            if (nomer == 240){ finishYes = true;}
                            // A positive penalty in column 5 lowers bonusL and so lengthens the
                            // result by that amount; the -1 of unknown points is ignored.
                            if ( strf>0){
                                bonusL = bonusL - strf;
                            }
                            // Unmatched rows still hold the same "-" literal as s, since equal
                            // string literals are the same object, so this reference comparison
                            // lets only matched rows take an order number.
                            if ( s2.get(0) != s){
                                npp = (int) s2.get(0);
                                // The points code packs points and time: 30500 adds 3 to sumball
                                // and 500 to bonusL. -20300 adds -2 to sumshtraf and -300 to
                                // bonusL, because Java division and remainder truncate toward
                                // zero.
                                if (Rogein) {
                                    if ( metr01<0) {
                                        sumshtraf = sumshtraf + metr01 / 10000;
                                    }else if(metr01>0){
                                        sumball = sumball+metr01/10000;
                                    }
                                    bonusL = bonusL+metr01%10000;
                                }

                                // After a virtual point or a 250 punch, metres are recomputed from
                                // the previous counted point.
                                if (predeVuritual) {
                                    try {
                                        metr =Jon.calculateDistanceMetr(NPred,nomer );
                                    }catch (Exception e){
                                    }
                                }
                                // Computed from this row, so it affects only the next matched row.
                                predeVuritual = (vkpList.size()>0 && vkpList.contains(nomer)) || nomer == 250;
                                dlinaVs = dlinaVs + metr;
                            }
                            // From the finish punch on, this and every later row get order 0.
                            if (finishYes) npp = 0;
                            OtmetkaKp kpNEW = new OtmetkaKp(nomer, npp, time, new long[]{tmkp - startL, tmkp - tmKpPred}, metr, metr01,name);

                            this.OtmetkaKPList.add(kpNEW);

                            // When the last row passes without a finish punch, a recheck keeps the
                            // recorded finish and a new chip uses the current clock.
                            if (CHIPSTABL.lastIndexOf(s2) == CHIPSTABL.size() - 1 && !finishYes) {
                                if (!newchip) {
                                    finishfStrTime = getDaysStartList().get(this.dayUch - 1).getFinishUch();
                                } else {
                                    finishfStrTime = Jon.getDateStringCalendar(System.currentTimeMillis(), "HH:mm:ss");
                                }
                            }


                            // Only counted rows become the reference for the next split and
                            // distance.
                            if (npp != 0) {
                                NPred = (int) (s2.get(1));
                                tmKpPred = tmkp;
                            }
                            chet++;
                        }

                        Log.e(TAG+" "+ Jon.logWithLineNumber()+": ", "sumball "+sumball+" sumshtraf "+sumshtraf);
                        Log.e(TAG+" "+ Jon.logWithLineNumber()+": ", "Posle CHIPSTABL " + CHIPSTABL.toString());
                        // A positive getVidCourse2, which includes a course marked 3 above, uses
                        // the summed metres; otherwise the course's declared length is used.
                        if (dist.getVidCourse2()>0) {
                            Jon.calculateDistanceMetr(NPred,240);
                            this.dlinaDist =dlinaVs;
                        }else{
                            this.dlinaDist =dist.getDlinaCourse();
                        }


                        // остаются только недостающие обязательные КП, не исключенные из проверки
                        int m = 0;
                        // Keeps a missing point only if it is not excluded and its penalty is
                        // below 0; every other entry is removed. A non-empty list makes the result
                        // the first arrSnjat value.
                        while (m < nedostacha.size()) {
                            if (!iskluchenKp.contains(nedostacha.get(m)) && StartBaseClass.getPunktKPMap().get(nedostacha.get(m)).getShtraf()<0){
                                m++;
                            } else {
                                nedostacha.remove(m);
                            }
                        }
                    }else {
                        Log.e(TAG+" "+ Jon.logWithLineNumber()+": ", "Posle CHIPSTABL " + CHIPSTABL.toString());
                        // Without a course, rows are added as they are with order 0, and every
                        // column-5 value is summed into sumshtraf.
                        for (List<Object> s1 : CHIPSTABL) {
                            int npp = 0;
                            int metr0 = (int) s1.get(3);
                            int nomer = (int) s1.get(1);
                            String vrem = (String) s1.get(2);
                            long tmkp = Jon.strokaTimeToLongRezult(vrem);
                            int ball = (int) s1.get(4);
                            long strf = (int) s1.get(5);
                            String neim = (String) s1.get(6);
                            OtmetkaKp OtmNew = new OtmetkaKp(nomer, npp, vrem, new long[]{tmkp - startL, tmkp - tmKpPred}, metr0, ball, neim);
                            this.OtmetkaKPList.add(OtmNew);
                            if (nomer == 240) finishYes = true; // отметка финиша, как при проверке по дистанции
                            if (CHIPSTABL.lastIndexOf(s1) == CHIPSTABL.size() - 1 && !finishYes) {
                                if (!newchip) {
                                    finishfStrTime = getDaysStartList().get(this.dayUch - 1).getFinishUch();
                                } else {
                                    finishfStrTime = Jon.getDateStringCalendar(System.currentTimeMillis(), "HH:mm:ss");
                                }
                            }
                            sumshtraf = (int) (sumshtraf + strf);
                            tmKpPred = tmkp;
                        }

                    }
                }else{
                    proverka = false;
                    // без отметок (потерял чип) результат считается от стартового времени дня
                    startL = Jon.strokaTimeToLongRezult(getDaysStartList().get(dayUch - 1).getStartUch());
                }

                // финиш без отметок (потерял чип): при перепроверке остается записанное время финиша
                if (finishfStrTime.length()==0 && !newchip){
                    finishfStrTime = getDaysStartList().get(this.dayUch - 1).getFinishUch();
                }

                // A new chip that still has no finish time takes the current clock.
                if (finishfStrTime.length()==0){
                    finishfStrTime = Jon.getDateStringCalendar(System.currentTimeMillis(), "HH:mm:ss");
                }

                // The finish is written to the day before the result is computed from it.
                getDaysStartList().get(dayUch - 1).setFinishUch(finishfStrTime);
                finishL = Jon.strokaTimeToLongRezult(finishfStrTime);
                String strOtvet ="";

                // Relay mode: the next member's number is the first digit plus one followed by the
                // rest ("1025" gives "2025"). If that member exists and its start differs, its
                // start becomes this finish and its row is returned for saving.
                if (StartBaseClass.getVidSor() == 1) {
                    SportsmenClass ssNew = StartBaseClass.getSportsmenPoNumInDay(Integer.parseInt(getNumber().substring(0, 1)) + 1 + getNumber().substring(1));
                    if (ssNew != null) {

                        if (!ssNew.getDaysStartList().get(dayUch - 1).getStartUch().equals(finishfStrTime)) {
                            ssNew.getDaysStartList().get(dayUch - 1).setStartUch(finishfStrTime);
                            strOtvet =  ssNew.getStrokaUshastnik();
                        }
                    }
                }

                // A finish earlier than the start is treated as crossing midnight: start 23:50:00
                // and finish 00:10:00 move the start back 24 hours, giving 20:00.
                if (startL > finishL) {
                    startL = startL - (24*60*60*1000);
                }

                // bonusL is subtracted, so a negative bonus lengthens the result.
                long rezL = finishL-startL- bonusL;

                long kontrlV = StartBaseClass.getKontrolVGruppIndDistTekDay(indgroup);

                // Rogein courses add Jon.getShtrafKontrolTime for the result against the group's
                // control time for the current day.
                if (Rogein) {
                    sumshtraf = sumshtraf + Jon.getShtrafKontrolTime(rezL, kontrlV);
                }

                // A result containing "(" survives a recheck. Otherwise, missing points found
                // during a real check give the first arrSnjat value, and anything else gives the
                // formatted time.
                if (!rezultStr.contains("(") || newchip){

                    if  (nedostacha.size()>0  && proverka ) {
                        rezultStr = StartBaseClass.arrSnjat[0];
                    }else{
                        rezultStr = Jon.getFormatStringRezultLong(rezL, "HH:mm:ss");
                    }
                }

                if (Rogein){
                    getDaysStartList().get(dayUch-1).setBallUch(String.valueOf(sumball));
                    getDaysStartList().get(dayUch-1).setShtrafUch(String.valueOf(sumshtraf));
                }

                // A zero bonus is stored as "", and one that formats as "00:00:00" is stored as
                // "0"; the day's bonus is written only when it differs.
                String bonus = "";
                if (bonusL!=0) {
        Log.e(TAG+" "+ Jon.logWithLineNumber()+": ", "проверяем bonusL konez: "+ bonusL+" ");
                    bonus = Jon.getFormatStringRezultLong(bonusL, "HH:mm:ss");
                }

                if (bonus.equals("00:00:00")){bonus = "0";}
                if (!bonus.equals(getDaysStartList().get(dayUch-1).getBonusUch())){
                    getDaysStartList().get(dayUch-1).setBonusUch(bonus);
                }

                // setRezultUch also refreshes the day's ranking value.
                getDaysStartList().get(dayUch-1).setRezultUch(rezultStr);

                // Rebuilds strfinish from the new punch list before saving it, then stores this
                // object at dayUch-1.
                StartBaseClass.setKluchStrFinishBaseMapOne(this.setStrfinish().split("\t"));//для сохранения в базу в ручнном или авто режиме в конце дня соревнований
                setDaysFinishListOne(this,dayUch - 1);
            return strOtvet;
        }

        public String getKluchSp() {
            return kluchSp;
        }
        public void setKluchSp(String indUch) {
            this.kluchSp = indUch;
        }

        public String getKluchF() {
            return kluchF;
        }
        public void setKluchF(String kluch) {
            this.kluchF = kluch;
        }

        public String getNumbUch() {
            return numbUchF;
        }
        public void setNumbUch(String numbUch) {
            this.numbUchF = numbUch;
        }

        public int getIndDist() {
            return indDist;
        }
        public void setIndDist(int inddist){
            this.indDist = inddist;
        }



        public int getDayUch() {
            return dayUch;
        }
        public void setDayUch(int dayUch) {
            this.dayUch = dayUch;
        }

        public int getTipDist() {
            return tipDist;
        }
        public void setTipDist(int tdist){
            this.tipDist = tdist;
        }


        public String getListChip() {
            return listchip;
        }
        public void setList(String list) {
            this.listchip = list;
        }

        public String getStrfinish() {
            return strfinish;
        }
        /**
         * Row layout: key, number, course index, x0, day, the fixed value 128, then a
         * point/order/time triple per punch. This is the layout sborOtmetkaKPList reads from field
         * 6 onward. For example, "s1\t25\t3\t0\t1\t128\t241\t0\t10:00:00".
         */
        public String setStrfinish() {
            List<String> listFinishStr = new LinkedList<>();
            for (OtmetkaKp otm : OtmetkaKPList) {
                listFinishStr.add(otm.getNomerKp()+"\t"+otm.getNomerPP()+"\t"+otm.getTimeKp());
            }
            return strfinish = this.kluchF + "\t" + this.numbUchF + "\t" + this.indDist + "\t" + this.x0 + "\t"
                    + this.dayUch + "\t128\t" +String.join("\t", listFinishStr) ;
        }


        public boolean getYesNumDistInGrupp() {
            return distMojNomerYes;
        }
        public void setYesNomerDistInGrupp(boolean yesdist) {
            this.distMojNomerYes = yesdist;
        }

        public int getDlinaDist() {
            return dlinaDist;
        }
        public void setDlinaDist(int dlinaDist) {
            this.dlinaDist = dlinaDist;
        }

        /**
         * With false it returns the map from the last build, which is an empty LinkedHashMap until
         * sborOrgeoMap has run.
         */
        public Map<String, Object> getOrgeoMapDay(boolean newOrgeoRezult) {
            if (newOrgeoRezult ) sborOrgeoMap();
            return orgeoMapDay;
        }
        public void setOrgeoMapDay(){
            sborOrgeoMap();
        }

        public Map<Integer,Long> getTuristMap() {
            return turistMap;
        }

        public List<OtmetkaKp> getOtmetkaKPList() {
            return OtmetkaKPList;
        }

        /**
         * Matches the "order-point" label, such as "3-45", or "-45" for unmatched punches. The
         * loop does not stop, so the last match wins, and null is returned when nothing matches.
         */
        public OtmetkaKp getOtmetkaKPListGetPunkt(String punkt) {
            OtmetkaKp kp = null;
            for (OtmetkaKp p : OtmetkaKPList){
                if (p.getSplitStr().equals(punkt)) kp = p;
            }
            return kp;

        }


    }



}
