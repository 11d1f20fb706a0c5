/*
 * Builds one HTML results document for the selected groups from the athlete records and protocol
 * settings held by StartBaseClass. The constructor reads the settings map and parses the group and
 * day lists. docTYPE then writes the head and title and calls setGruppRezult, which for each group
 * gathers athletes into array_sort and a per-athlete field list in objectMap. otborSortGruppaDay
 * filters and sorts one day's athletes into array_sort2, and ziklPoGruppe ranks them, writes
 * places, points and bonus data back into those field lists and the athletes' day records, and
 * returns any table rows. Depending on the protocol type the rows are individual, summed over
 * days, relay or team rows; team mode with groups or bonus collects lists per team in
 * objectMapKomand for one final table from otborSortRezKomand. All methods share sbDoc, TH1 and
 * the sorting lists, so they rely on being called in this order on one instance.
 */
package com.melrinex.software.sfrphone.filesdop;

import android.text.TextUtils;
import android.util.Log;

import com.melrinex.software.sfrphone.MainActivity;
import com.melrinex.software.sfrphone.classnew.DistantClass;
import com.melrinex.software.sfrphone.classnew.DisziplinaClass;
import com.melrinex.software.sfrphone.classnew.PunktKPClass;
import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * класс для вывода данных о стартах спорстменов
 * !!! в ходе работы все группы выводятся в один StringBuilder sbDoc
 */
public class DocsProtokolHtml {

    private final String TAG = "DocsProtokol";

    /**
     * Header cell texts for individual tables: setTextTH writes TextH1 first, then any relay stage
     * and date columns, then TextH2. In TextH2 it renames "Результат " to "Сумма " when more than
     * one day is listed in dniVb, and leaves out "Отставание " for rogaining or the single-day
     * tourist table. The trailing spaces are part of the compared text, so edits here must keep
     * the equals checks in setTextTH in step.
     */
    private String[] TextH1 = new String[]{"№ п/п ", "Номер ", "Фамилия, Имя ", "Г.р ", "Разр. ", "Команда "};
    private String[] TextH2 = new String[]{"Результат ", "Место ", "Отставание "};
    private String[] TextHKom = new String[]{"№ п/п ", "Команда "};
    /**
     * Member columns of the team table, written by setTextTH between "Команда" and "Сумма" when
     * bonus output is off; they match the bib, name, year, rank and result cells that the team row
     * code joins with <br>.
     */
    private String[] TextHKom1 = new String[]{"Номер ", "Фамилия, Имя ", "Г.р ", "Разр. ", "Результат "};


    private final String meta = "<head>\n" +
            "<meta content='text/html'; charset='UTF-8' http-equiv='Content-Type'>\n";

    private final String style = "<style>\n" +
            "body {font-family: 'Arial Narrow'; font-size: 10pt;}\n" +
            "table.rezult {font-family: 'Arial Narrow'; font-size: 10pt; border: 1px solid #999999; border-collapse: collapse; background: #DDDDDD;text-align: center;}\n" +
            "table.rezult td{ margin:0; padding: 2px 5px;  border: 1px solid #999999; border-collapse: collapse; background: #FFFFFF;}\n" +
            ".yl, tr.yl td {background: #FFFFBB;}\n" +
            ".cr {text-align:left}\n" +
            ".rezult th { font-family: 'Arial Narrow';font-style: italic; font-size: 10pt; color: #FFFFFF;padding: 2px 3px; border: 1px solid #999999; border-collapse: collapse; background: #112255;}\n" +
            "H1  {font-family: 'Arial Narrow';font-size: 14pt;font-weight: bold;color: #112255;text-align: left;}\n" +
            "H2  {font-family: 'Arial Narrow';font-size: 14pt;font-weight: bold;color: #112255;}\n" +
            "H3  {font-family: 'Arial Narrow';font-size: 10pt;font-weight: bold;color: #112255;text-align: left;}\n" +
            "span.name  {font-family: 'Arial Narrow';font-style: italic; font-size: 10pt;font-weight: normal;color: #112255;text-align: left;}\n" +
            "span.group  {font-family: 'Arial Narrow';font-size: 12pt;font-weight: bold;}\n" +
            "</style>\n" +
            "</head>\n<body>\n";
    /**
     * Appended under the main heading by seth1, followed by perenosStr.
     */
    private final String copyright = "<span class='name'>Results office.     Copyright (C) Example Company.     <a href = \"https://results.example\">www.results.example</a></span><br><br>\n";
    /**
     * Separator used to stack several athletes' values inside one cell of a relay or team row, so
     * each team occupies one table row with one line per member.
     */
    private final String perenosStr = "<br>";

    /**
     * Replaced in the constructor by a HashMap copied from StartBaseClass.getSportsInBaseMap();
     * the copy has its own keys, but the athlete objects are the same ones, so the day-record
     * setters called in ziklPoGruppe change the shared athletes.
     */
    private Map<String, SportsmenClass> sportsmenList = new HashMap<>();
    /**
     * Group indexes parsed from gruppYes, each reduced by 1000; setGruppRezult and setGroupHref
     * walk them in this order, so it is also the order of the tables and of the navigation links.
     */
    private List<Integer> gruppVb = new LinkedList<>();        //выбранные группы
    /**
     * Day indexes to sum, in the order given in dniYes; they index getDaysStartList() the way
     * tekday - 1 does. Filled only for the individual protocol (tipProt 0) with summing on; the
     * last entry is the day on which totals are computed and rows are printed.
     */
    private List<Integer> dniVb = new LinkedList<>();        //выбранные дни для суммы
    /**
     * Group data keyed by the string from Jon.getNewKluchRazdel(null, "g", index). Index 1 of each
     * array is the group name, used as heading, anchor and key into mapKolInGrupp and
     * mapBonusInGrupp; index day * 6 + 1 holds the course number for that day.
     */
    private Map<String, String[]> Grupp = StartBaseClass.getkluchStrGruppMap();                 //список всех групп

    /**
     * 0 loads score_table, 1 loads score_table_estafeta and makes sborObjSportsmen split the bib
     * into relay team and stage; any other value leaves mapOchki empty.
     */
    private int tipSor = StartBaseClass.getVidSor();                                      // 1 - эстафеты
    private boolean vidProgramm = (StartBaseClass.getVidProgrammist() == 0);
    private int kolDaySor = StartBaseClass.getKolDaysSor();                              // колво дней всех
    /**
     * Count of entries in dniYes; setTextTH prints this many date columns when more than one day
     * is summed.
     */
    private int kolDaySumm = 1;                                                     // колво дней для суммы результатов (для однодневной - 1)
    /**
     * Current day number: tekday - 1 indexes an athlete's day lists and a group's bonus list,
     * tekday * 6 + 1 indexes the group array, and tekday itself indexes the disciplines list.
     */
    private int tekday = StartBaseClass.getCurrentDaySor();                              // текущий день

    /**
     * Place-to-points table. For individual results a place missing from the table scores 1 point;
     * for relays it scores the value of the table's last key, taken in LinkedHashMap insertion
     * order.
     */
    private Map<Integer, Integer> mapOchki = new LinkedHashMap<>();             //Таблица очков если нужно
    /**
     * Place-to-bonus-points table for bonus controls and the finish; a place that is missing or
     * maps to 0 or less gives 0 bonus points.
     */
    private Map<Integer, Integer> mapOchkiBonus = new LinkedHashMap<>();             //Таблица бонусных очков если нужно
    /**
     * Athletes of the group being printed; rebuilt by setGruppRezult for each group and read by
     * each day pass.
     */
    private List<SportsmenClass> array_sort = new ArrayList<>();
    /**
     * Athletes of array_sort selected for one day pass and sorted; ziklPoGruppe numbers places by
     * their position in this list.
     */
    private List<SportsmenClass> array_sort2 = new ArrayList<>();
    /**
     * Group name to a list with one String[] per day. Each array lists the bonus controls of that
     * day, where "F" or "Ф" means the finish; setTextTH reads elements 0 and 1 of the current
     * day's array as column titles.
     */
    private Map<String, List<String[]>> mapBonusInGrupp = new HashMap<>();              //Таблица бонусных КП в группах
    /**
     * Controls of the current day's course, or of the virtual course found through its first
     * control; setTextTH prints one heading per entry when turistYes is set.
     */
    private List<Integer> listNumKpDist = new ArrayList<>();              //список КП дистанции

    //================== настройки протоколов ===================================
    private Map<Integer, Object> setProtokol = StartBaseClass.getMapParamProtokol();        // Настройки протоколов
    /**
     * Each setting is cast straight from the map, so keys 1 to 10 must hold a value of the cast
     * type; a missing key or another type throws while the object is built, before the constructor
     * body runs.
     */
    private boolean ochkiYes = (boolean) setProtokol.get(4);                            //подсчет очков
    private boolean bonusYes = (boolean) setProtokol.get(7);                            //вывод бонусных кп
    private boolean summYes = (boolean) setProtokol.get(2);                            // сумма результатов
    private int tipProt = (int) setProtokol.get(1);                                // тип протокола: 1 - командные результаты, 2 - эстафеты

    /**
     * Sum kind: 1 sums points over the days in dniVb and sorts by points; any other value sums
     * result times and sorts by time.
     */
    private int tipSumm = (int) setProtokol.get(3);
    private boolean turistYes = (boolean) setProtokol.get(8);                            // для туристов
    private boolean uhInGrupp = (boolean) setProtokol.get(9);                            // только по группам
    private int TopRezalt = (int) setProtokol.get(6);                            // сколько лучших результатов команды учитывать
    /**
     * Group codes separated by "/", each being the group index plus 1000; an empty string gives no
     * groups and therefore no tables.
     */
    private String gruppYes = (String) setProtokol.get(10);                           //выбранные группы через "/"
    /**
     * Day indexes separated by "/", parsed without trimming; used only when tipProt is 0 and
     * summing is on.
     */
    private String dniYes = (String) setProtokol.get(5);                           //какие дни выводим в протокол

    /**
     * Athlete key to the field list from sborObjSportsmen; cleared per group. ziklPoGruppe writes
     * results into these lists and the printing code reads them back by index.
     */
    private Map<String, List<Object>> objectMap = new HashMap<>();                     //Доп. список полей для протоколов
    /**
     * Team index to the field lists of its athletes across all groups. The lists are the same
     * objects held in objectMap, so values set later by ziklPoGruppe are what otborSortRezKomand
     * reads.
     */
    private Map<Integer, List<List<Object>>> objectMapKomand = new HashMap<>();        //Доп. список c доп. полями для протоколов по командам

    /**
     * Every part of the document is appended here, including the team table opening and header
     * written from inside otborSortRezKomand.
     */
    private StringBuilder sbDoc = new StringBuilder();

    private String NameProtokol;
    /**
     * Navigation links built by setGroupHref and written before each group heading; stays empty in
     * team-with-groups or bonus team mode, where setGroupHref is not called.
     */
    private String groupHref;
    /**
     * Header row markup; setTextTH rebuilds it before each table, so it must run before TH1 is
     * appended.
     */
    private String TH1;
    /**
     * Group name to athlete count; groups with a count of 0 are skipped, and a name missing from
     * this map throws NullPointerException when the count is unboxed.
     */
    private Map<String, Integer> mapKolInGrupp = StartBaseClass.getKolPoGrupp();

    /**
     * The name is used only in the heading of the single-day variant in seth1. Field initializers
     * have already read all settings, so the body can use gruppYes, dniYes and the flags.
     */
    public DocsProtokolHtml(String NameProtokolTxt) {
        NameProtokol = NameProtokolTxt;

        groupHref = "";
        TH1 = "";
        sportsmenList = new HashMap<>(StartBaseClass.getSportsInBaseMap());

        // Example: "1003/ 1005" splits into "1003" and " 1005", which are trimmed and stored as 3
        // and 5. Empty parts are skipped; a part that is not a number throws
        // NumberFormatException.
        String[] grupps = gruppYes.length() > 0 ? gruppYes.split("/") : new String[0];  // разделим строку групп
        for (String s : grupps) {
            if (s.length() > 0) gruppVb.add(Integer.parseInt(s.trim()) - 1000);
        }
        // Example: "0/2" gives dniVb [0, 2] and kolDaySumm 2. In every other protocol dniVb stays
        // empty and kolDaySumm stays 1, which the later summing checks rely on.
        if (tipProt == 0 && summYes && dniYes.length() > 0) {
            String[] kd = dniYes.split("/");  // разделим строку дней
            kolDaySumm = kd.length;
            for (String s : kd) {
                dniVb.add(Integer.parseInt(s));
            }
        }

        // For tipSor values other than 0 and 1 mapOchki stays empty, so every placed individual
        // scores 1 point.
        if (ochkiYes) {                       //если есть очки то считаем их)
            if (tipSor == 0) {
                mapOchki = StartBaseClass.getTableOchki("score_table");
            } else if (tipSor == 1) {
                mapOchki = StartBaseClass.getTableOchki("score_table_estafeta");
            }
        }
        // Both tables are loaded together: mapOchkiBonus gives points per place at a bonus
        // control, mapBonusInGrupp says which controls are bonus ones in each group and day.
        if (bonusYes) {
            mapOchkiBonus = StartBaseClass.getTableOchki("score_table_kp");
            mapBonusInGrupp = StartBaseClass.getBonusKpInGruppMap();
        }
    }

    /**
     * создаем новый протокол
     */
    public String docTYPE() {
        // Builds the whole document in sbDoc and returns it: head and styles, title from seth1,
        // either empty team lists or the group navigation, the group tables, then the closing
        // tags. The settings dump goes to the error log level.
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Создаем новый протокол: tipProt " + tipProt + " tipSor " + tipSor + " summYes " + summYes + " tipSumm " + tipSumm + " dniVb " + dniVb + " ochkiYes " + ochkiYes + " bonusYes " + bonusYes + " gruppVb.len " + gruppVb.size() + " turistYes " + turistYes + " uhInGrupp " + uhInGrupp);
        // The CSS defines the classes the rows use: rezult for tables, yl for the shaded odd rows,
        // cr for left-aligned name and team cells, span.group for the navigation line.
        sbDoc.append("<!DOCTYPE html>\n<head>\n" +
                "<meta content='text/html'; charset='UTF-8' http-equiv='Content-Type'>\n" +
                "<style>\n" + "body {font-family: 'Arial Narrow'; font-size: 10pt;}\n" +
                "table.rezult {font-family: 'Arial Narrow'; font-size: 10pt; border: 1px solid #999999; border-collapse: collapse; background: #DDDDDD;text-align: center;}\n" +
                "table.rezult td{ margin:0; padding: 2px 5px;  border: 1px solid #999999; border-collapse: collapse; background: #FFFFFF;}\n" +
                ".yl, tr.yl td {background: #FFFFBB;}\n" +
                ".cr {text-align:left}\n" +
                ".rezult th { font-family: 'Arial Narrow';font-style: italic; font-size: 10pt; color: #FFFFFF;padding: 2px 3px; border: 1px solid #999999; border-collapse: collapse; background: #112255;}\n" +
                "H1  {font-family: 'Arial Narrow';font-size: 14pt;font-weight: bold;color: #112255;text-align: left;}\n" +
                "H2  {font-family: 'Arial Narrow';font-size: 14pt;font-weight: bold;color: #112255;}\n" +
                "H3  {font-family: 'Arial Narrow';font-size: 10pt;font-weight: bold;color: #112255;text-align: left;}\n" +
                "span.name  {font-family: 'Arial Narrow';font-style: italic; font-size: 10pt;font-weight: normal;color: #112255;text-align: left;}\n" +
                "span.group  {font-family: 'Arial Narrow';font-size: 12pt;font-weight: bold;}\n" +
                "</style>\n</head>\n<body>\n\n");

        seth1();  //выводим заголовок протокола

        // Team mode with groups or bonus: one empty list per team is created, keyed by the team
        // code without its first character (a code "K7" gives 7), so setGruppRezult can add each
        // athlete's field list to its team. An athlete whose team index has no list here makes
        // that add throw. Group navigation is built only in the other modes.
        if (tipProt == 1 && (uhInGrupp || bonusYes)) {       //вывод КОМАНДНЫХ результатов  по группам
            objectMapKomand.clear();
            for (String[] ss : StartBaseClass.getCommandsList().values()) {
                int indKom = Integer.parseInt(ss[0].substring(1));
                objectMapKomand.put(indKom, new ArrayList<>());
            }
        } else {
            setGroupHref();
        }
        setGruppRezult();

        sbDoc.append("</body>\n</html>");
        return sbDoc.toString();
    }

    /**
     * For each selected group with athletes: collects the group's athletes and their field lists,
     * opens a table unless in team-with-groups or bonus team mode, runs the bonus passes, then the
     * main day pass or passes, and closes the table. Team results for those modes are printed once
     * after the loop.
     */
    private void setGruppRezult() {        //выводим результаты по группам
        int s, tekday;
        String[] gruppa;
        boolean rogein;
        for (Integer integer : gruppVb) {
            s = integer;
            String kluch = Jon.getNewKluchRazdel(null, "g", s);
            gruppa = Grupp.get(kluch);                                                         //берем данные по группе

            if (mapKolInGrupp.get(gruppa[1]) > 0) {                             //если в группе есть спортсмены тогда вывод

                // Local copy of the current day; the course read from gruppa[tekday * 6 + 1]
                // decides whether the group is ranked as rogaining (course type 1), by balls and
                // then time. For tekday 2 the course number is read from index 13.
                tekday = this.tekday;
                rogein = false;
                array_sort.clear();
                objectMap.clear();
                DistantClass dd = StartBaseClass.getBaseCourseMap().get(Integer.parseInt(gruppa[tekday * 6 + 1]));
                if (dd != null) {
                    rogein = dd.getVidCourse() == 1;
                }

                // An athlete joins the group when its group index equals the selected index and
                // its team name, upper-cased, does not contain "РЕЗЕРВ"; those athletes are left
                // out of every table.
                for (String kl : sportsmenList.keySet()) {                      //выбираем спортсменов по группе и фиксируем результаты
                    SportsmenClass ss = sportsmenList.get(kl);
                    if (ss != null && ss.getGroupInd() == s && !ss.getComandsName().toUpperCase().contains("РЕЗЕРВ")) {

                        array_sort.add(ss);
                        List<Object> listSp = sborObjSportsmen(ss);           //создаем список обьектов с данными спортсмена для вывода

                        objectMap.put(ss.getKluch(), listSp);
                        // The same list object goes into both maps, so results written later
                        // through objectMap also appear in the team lists.
                        if (tipProt == 1 && (uhInGrupp || bonusYes)) {     //вывод КОМАНДНЫХ результатов по кажому спортсмену
                            objectMapKomand.get(ss.getComandsInd()).add(listSp);
                        }
                    }
                }

                // Tourist headings use the current day's course; if the first control of that
                // course is a key in the virtual course map, that virtual course's control list is
                // used instead. A course with no controls makes get(0) throw.
                if (turistYes) {                //список КП дистанции текущего дня
                    DistantClass dist = StartBaseClass.getBaseCourseMap().get(Integer.parseInt(gruppa[tekday * 6 + 1]));
                    if (dist != null) {
                        listNumKpDist = dist.getKpCourseSpisok();

                        DistantClass distV = StartBaseClass.getVirtualKpCouseMap().get(listNumKpDist.get(0));     //проверяем виртуальная дистанция или нет
                        Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "distV " + (distV != null ? distV.getKpCourseSpisok().toString() : null));
                        if (distV != null) {
                            listNumKpDist = distV.getKpCourseSpisok();
                        }
                    }
                }
                // A table is opened here for every mode except team-with-groups or bonus team
                // mode. The anchor named after the group is the target of the navigation links.
                if (tipProt != 1 || (!bonusYes && !uhInGrupp)) {
                    setTextTH(gruppa, rogein);     //выводим названия полей

                    sbDoc.append("<a name=\"").append(escapeHtml(gruppa[1])).append("\"></a>").append(groupHref).append("<h2>").append(escapeHtml(gruppa[1])).append("</h2>\n");   //название таблицы в том же файле
                    sbDoc.append("<table class='rezult'>\n").append(TH1);
                }

                // Bonus passes run before the main pass and their returned markup is dropped: each
                // call only ranks the athletes who have a mark at one bonus control or the finish
                // and stores bonus time, place and points in the day records and field lists,
                // which the main pass later prints.
                List<String[]> listBonusov = mapBonusInGrupp != null ? mapBonusInGrupp.get(gruppa[1]) : null;
                if (bonusYes && listBonusov != null) { //есть бонусные КП в этой группе
                    if (summYes) {
                        for (Integer integer1 : dniVb) {
                            int strD = integer1;
                            // When summing, the day index from dniVb selects both the bonus list
                            // entry and the course at gruppa[(day + 1) * 6 + 1]; day 0 reads the
                            // course from index 7.
                            String[] strings = listBonusov.get(strD);
                            DistantClass dist = StartBaseClass.getBaseCourseMap().get(Integer.parseInt(gruppa[(strD + 1) * 6 + 1]));
                            if (dist != null) {
                                for (String nKp : strings) {
                                    Map<Integer, Integer[]> KpDist = dist.getKpCourseMap();
                                    String kluchKp = "";
                                    // The finish mark "F" (Latin or Cyrillic) uses the fixed key
                                    // "-240"; any other control is keyed as number-code, where
                                    // the code is the first value in the course map. A control not
                                    // on the course throws NullPointerException.
                                    if (!nKp.toUpperCase().equals("F") && !nKp.toUpperCase().equals("Ф")) {
                                        // Example: control "31" whose course entry starts with 2
                                        // gets the key "31-2".
                                        kluchKp = nKp + "-" + Objects.requireNonNull(KpDist.get(Integer.parseInt(nKp)))[0];
                                    } else {
                                        kluchKp = "-240";   // отметка финиша пишется с порядком 0: "-240"
                                    }
                                    otborSortGruppaDay(strD, false, kluchKp);
                                }
                            }
                        }
                    } else {
                        // Without summing the current day number is used: its bonus list is entry
                        // d - 1 and the pass runs on day index d - 1.
                        int d = tekday;
                        assert listBonusov != null;
                        String[] strings = listBonusov.get(d - 1);
                        DistantClass dist = StartBaseClass.getBaseCourseMap().get(Integer.parseInt(gruppa[d * 6 + 1]));
                        if (dist != null) {
                            for (String nKp : strings) {
                                Map<Integer, Integer[]> KpDist = dist.getKpCourseMap();
                                String kluchKp = nKp;
                                if (!nKp.toUpperCase().equals("F") && !nKp.toUpperCase().equals("Ф")) {
                                    kluchKp = kluchKp + "-" + Objects.requireNonNull(KpDist.get(Integer.parseInt(nKp)))[0];
                                } else {
                                    kluchKp = "-240";   // отметка финиша пишется с порядком 0: "-240"
                                }
                                otborSortGruppaDay(d - 1, false, kluchKp);
                            }
                        }
                    }
                }
                // The main pass loops over summed days only for the individual sum protocol
                // (tipProt 0 with summing) and for team mode with groups; the relay, plain team
                // and single-day protocols take the else branch and print the current day, index
                // tekday - 1.
                if (tipProt != 2 && (tipProt != 1 || uhInGrupp) && (tipProt != 0 || summYes)) {
                    // Inside this branch tipProt 1 implies uhInGrupp, so team-with-groups mode
                    // always lands here: the passes only fill the field lists shared with
                    // objectMapKomand, and continue skips the table close because no table was
                    // opened for the group.
                    if (tipProt == 1 && (uhInGrupp || bonusYes)) {      //командные результаты выводятся после всех групп
                        if (summYes && bonusYes && dniVb.size() > 0) {
                            for (Integer integer1 : dniVb) {
                                int strD = integer1;
                                otborSortGruppaDay(strD, rogein, "");
                            }
                        } else {
                            otborSortGruppaDay(tekday - 1, rogein, "");
                        }
                        continue;
                    }
                    // Only the pass for the last day in dniVb returns rows; passes for earlier
                    // days fill that day's slots in the field lists, so the order in dniVb decides
                    // which pass prints the totals.
                    if (summYes && dniVb.size() > 0) {      //только дни в сумме
                        for (Integer integer1 : dniVb) {
                            int strD = integer1;
                            sbDoc.append(otborSortGruppaDay(strD, rogein, ""));
                        }
                    } else {
                        sbDoc.append(otborSortGruppaDay(tekday - 1, rogein, ""));
                    }
                } else {
                    sbDoc.append(otborSortGruppaDay(tekday - 1, rogein, ""));
                }

                sbDoc.append("</table><br>\n");
            }
        }
        // Teams with no athlete in any printed group are removed before the final team table;
        // otborSortRezKomand appends the table opening and header to sbDoc itself and returns only
        // the rows.
        if (tipProt == 1 && (bonusYes || uhInGrupp)) {      //вывод всех результатов по каждой команде

            for (Iterator<Integer> iterator = objectMapKomand.keySet().iterator(); iterator.hasNext(); ) {
                Integer ind = iterator.next();
                List<List<Object>> komanda = objectMapKomand.get(ind);
                if (komanda != null && komanda.size() == 0) {
                    iterator.remove();
                }
            }

            sbDoc.append(otborSortRezKomand(objectMapKomand));
            sbDoc.append("</table><br>\n");
        }
    }

    /**
     * Builds the team table for team-with-groups or bonus team mode. Each team's lists are sorted
     * by points (index 12) descending and the first TopRezalt are merged into one row: bibs,
     * names, years, ranks and results joined with <br>, times and points added up, and the first
     * status containing "c" kept. Example: TopRezalt 2 and members with 30, 25 and 20 points give
     * a row with 55 points from the first two.
     */
    private StringBuilder otborSortRezKomand(Map<Integer, List<List<Object>>> mapKom) {  //вывод протокола для КОМАНД
        StringBuilder bs = new StringBuilder();

        Map<Integer, List<Object>> mapKoms = new HashMap<>();
        for (List<List<Object>> komanda : mapKom.values()) {        //делаем список команд - оставляем TopRezalt лучших результатов
            Collections.sort(komanda, new Comparator<List<Object>>() {
                @Override
                public int compare(List<Object> o1, List<Object> o2) {
                    return Integer.compare((Integer) o2.get(12), (Integer) o1.get(12));//по убыванию очков
                }
            });
            List<Object> kom = new LinkedList<>();
            int n = -1;
            int i = 1;
            int y = 0;
            for (List<Object> gruppObj : komanda) {

                // i counts members taken for the current team; it is reset to 1 at the first
                // member, so the break stops after TopRezalt members.
                if (i > TopRezalt) {
                    break;
                }

                int numb = (int) gruppObj.get(6); //индекс команды
                String rezults = (String) gruppObj.get(8);   //результат
                long tl = (long) gruppObj.get(9);  //время чистое
                int och = (int) gruppObj.get(12); //очки

                String str = rezults;
                // A member with no result text and zero time is shown as "н/с" and counted with
                // time 990000000; a timed member without a "c" status shows its points in
                // parentheses instead of the time.
                if (rezults.equals("") && tl == 0) {
                    str = "н/с";
                    tl = 990000000;
                } else if (ochkiYes && !rezults.contains("c") && tl < 900000000) {
                    str = "(" + gruppObj.get(12) + ")";
                }
                // The first member starts the row and counts as one counted result whatever its
                // time; each later member adds to the count y only when its time is below
                // 900000000.
                if (numb != n) {
                    i = 1;
                    y = 1;
                    kom = new LinkedList<>();
                    kom.add(0, gruppObj.get(0));    //номер 0
                    kom.add(1, gruppObj.get(3));    //фамилия 1
                    kom.add(2, gruppObj.get(4));    //Г.р 2
                    kom.add(3, gruppObj.get(5));    //Разр 3
                    kom.add(4, gruppObj.get(7));  //команда 4
                    kom.add(5, str);         //результаты 5
                    kom.add(6, tl);
                    kom.add(7, och);
                    kom.add(8, rezults.contains("c") ? rezults : "");    //Статус 8
                    kom.add(9, y);    //сколько результатов засчитано
                } else if (i <= TopRezalt) {
                    if (tl < 900000000) {
                        y++;
                    }
                    kom.set(0, kom.get(0) + perenosStr + gruppObj.get(0));           //номер  0
                    kom.set(1, kom.get(1) + perenosStr + gruppObj.get(3));           //фамилия  1
                    kom.set(2, kom.get(2) + perenosStr + gruppObj.get(4));          //Г.р      2
                    kom.set(3, kom.get(3) + perenosStr + gruppObj.get(5));          //Разр   3
                    kom.set(5, kom.get(5) + perenosStr + str);                    //рез    5
                    kom.set(6, (long) kom.get(6) + tl);                  //врем    6
                    kom.set(7, (int) kom.get(7) + och);                  //очки    7
                    String str1 = (String) kom.get(8); //Статус
                    if (str1.length() == 0 && rezults.contains("c")) {
                        str1 = rezults;
                    }
                    kom.set(8, str1);
                    kom.set(9, y);
                }
                n = numb;
                if (i <= TopRezalt) {
                    mapKoms.put(numb, kom);
                }
                i++;
            }
        }
        List<List<Object>> estafets;
        estafets = new LinkedList<>(mapKoms.values());

        // Teams are ordered by total points, higher first, and then by total time, lower first.
        Collections.sort(estafets, new Comparator<List<Object>>() {            // сортируем команды
            @Override
            public int compare(List<Object> o1, List<Object> o2) {
                int comandCompare = Integer.compare((int) o2.get(7), (int) o1.get(7));     //по убыванию очков
                if (comandCompare != 0) return comandCompare;
                return Long.compare((long) o1.get(6), (long) o2.get(6));           //время
            }
        });
        // gruppa is read in setTextTH only when tipProt is 0, so passing null here does not reach
        // it.
        setTextTH(null, false); //название полей//
        sbDoc.append("<table class='rezult'>\n").append(TH1);

        // Places: a team gets x + 1 when its points are positive and lower than the previous
        // team's, so equal points share a place; a team with time at or above 900000000, at most
        // one counted result and no points gets no place and shows its status. A team with no
        // positive points otherwise keeps the place above it, 0 before any team is placed.
        // Example: 55, 55 and 40 points give places 1, 1 and 3, with gap -15 on the third row.
        int mesto = 0;
        int PredOch = 10000;
        int PobedOch = 0;
        String strRez1;
        for (int x = 0; x < estafets.size(); x++) {
            List<Object> obj = estafets.get(x);
            if (x % 2 == 1) {
                bs.append("<tr class = 'yl'><td><nobr>");
            } else {
                bs.append("<tr style='background: #FFFFFF;'><td><nobr>");
            }
            //Результаты выводи
            bs.append(x + 1).append("</td><td class = 'cr'><nobr>").append(obj.get(4)).append("</td><td><nobr>").append(obj.get(0));
            bs.append("</td><td class = 'cr'><nobr>").append(obj.get(1)).append("</td><td><nobr>").append(obj.get(2)).append("</td><td><nobr>").append(obj.get(3)).append("</td><td><nobr>").append(obj.get(5));

            long time = (long) obj.get(6);                        //чистое время
            int ochki = (int) obj.get(7);                       //очки
            int kol = (int) obj.get(9);                       //сколько результатов засчитано
            if (x == 0 && ochkiYes) {
                PobedOch = ochki;
            }
            String strRez = (String) obj.get(8);
            if (time >= 900000000 && kol <= 1 && ochki <= 0) {
                mesto = 0;
            } else if (ochki < PredOch && ochki > 0) {
                mesto = x + 1;
            }
            strRez1 = mesto > 0 ? String.valueOf(ochki) : strRez;
            PredOch = ochki;
            bs.append("</td><td><nobr>").append(strRez1);
            strRez1 = mesto > 0 ? String.valueOf(mesto) : "";
            bs.append("</td><td><nobr>").append(strRez1);
            strRez1 = mesto > 1 ? String.valueOf(ochki - PobedOch) : "";
            // When more than one result is required, a team that counted fewer results than
            // TopRezalt shows "-" instead of the gap.
            if (tipProt == 1 && TopRezalt > 1 && kol < TopRezalt) {
                strRez1 = "-";
            }
            bs.append("</td><td><nobr>").append(strRez1);
            bs.append("</td></tr>\n");
        }
        return bs;
    }

    /**
     * Chooses which athletes of array_sort take part in one day pass and sorts them, then hands
     * them to ziklPoGruppe. Athletes with participation value 2 are left out in every mode.
     */
    private StringBuilder otborSortGruppaDay(int day, boolean rogein, String kluchKP) {        //отбираем и сортируем спортсменов группы за день
        array_sort2.clear();

        for (int i = 0; i < array_sort.size(); i++) {
            SportsmenClass ss = array_sort.get(i);//
            // Team-with-groups or bonus team mode keeps athletes with a finish entry whose result
            // does not contain "н/с".
            if (tipProt == 1 && (uhInGrupp || bonusYes)) {     //вывод КОМАНДНЫХ результатов
                if (ss.getUchastie() != 2 && !ss.getDaysStartList().get(day).getFinishUch().equals("") && !ss.getDaysStartList().get(day).getRezultUch().contains("н/с")) {
                    array_sort2.add(ss);
                }
            } else if (dniVb.size() > 0 && kluchKP.length() == 0) {   //бонусные отметки при сумме отбираются как за день
                // Day passes of a summed protocol keep every athlete, finished or not, so each one
                // fills slots for every summed day; bonus passes carry a control key and use the
                // branch below.
                if (ss.getUchastie() != 2) {
                    // без результата - "н/с" до сортировки, иначе нулевое время встает первым
                    if (ss.getDaysStartList().get(day).getRezultUchLongRang() == 0) ss.getDaysStartList().get(day).setRezultUch("н/с");
                    array_sort2.add(ss);
                }
            } else {
                if (kluchKP.length() > 0) {     //если бонусные отметки в этой группе
                    // For a bonus pass, only athletes whose result contains ":" (a formatted time)
                    // and who have a mark at the bonus control are kept.
                    if (ss.getUchastie() != 2 && !ss.getDaysStartList().get(day).getFinishUch().equals("") && ss.getDaysStartList().get(day).getRezultUch().contains(":")
                            && ss.getDaysFinishList().get(day) != null && ss.getDaysFinishList().get(day).getOtmetkaKPListGetPunkt(kluchKP) != null) {
                        array_sort2.add(ss);
                    }
                } else if (ss.getUchastie() != 2 && !ss.getDaysStartList().get(day).getFinishUch().equals("")) {
                    array_sort2.add(ss);
                }
            }
        }

        // Normal results sort by the day's rank value ascending; bonus passes sort by the stored
        // time at the control (element 1 of getTimesLong()); rogaining and tourist results sort by
        // balls descending and then by rank value. Balls are parsed with Integer.parseInt, so an
        // empty ball text throws NumberFormatException in that sort.
        if (!rogein && !turistYes) {

            if (kluchKP.length() > 0) {     //если бонусные отметки в этой группе
                Collections.sort(array_sort2, new Comparator<SportsmenClass>() {            // сортируем по времени на бонусном КП
                    @Override
                    public int compare(SportsmenClass o1, SportsmenClass o2) {

                        // Sorts by the stored time at the bonus control; athletes without a mark
                        // there were left out above.
                        return Long.compare(Objects.requireNonNull(o1.getDaysFinishList().get(day).getOtmetkaKPListGetPunkt(kluchKP)).getTimesLong()[1], Objects.requireNonNull(o2.getDaysFinishList().get(day).getOtmetkaKPListGetPunkt(kluchKP)).getTimesLong()[1]);
                    }
                });
            } else {
                Collections.sort(array_sort2, (p1, p2) -> (int) p1.getDaysStartList().get(day).getRezultUchLongRang() - (int) p2.getDaysStartList().get(day).getRezultUchLongRang());   //сортировка по результату
            }
        } else {
            Collections.sort(array_sort2, new Comparator<SportsmenClass>() {            // сортируем  по очкам вывод рогейн
                @Override
                public int compare(SportsmenClass s1, SportsmenClass s2) {

                    int scoreCompare = Integer.compare(Integer.parseInt(s2.getDaysStartList().get(day).getBallUch()), Integer.parseInt(s1.getDaysStartList().get(day).getBallUch()));
                    if (scoreCompare != 0)
                        return scoreCompare;
                    return Long.compare(s1.getDaysStartList().get(day).getRezultUchLongRang(), s2.getDaysStartList().get(day).getRezultUchLongRang());
                }
            });
        }

        // The returned rows are empty for bonus passes and for every summed day except the last
        // one in dniVb.
        return ziklPoGruppe(day, rogein, kluchKP);
    }

    /**
     * Ranks array_sort2 in its sorted order. For each athlete it reads the day result, balls,
     * penalty and stored points, derives the counted time (the control time on bonus passes), the
     * place, points and gap, writes them into the day record and the athlete's field list, and
     * either appends the row at once (single-day individual) or collects the list in gruppObjs for
     * the sum, relay or plain team table built after the loop. Changed points are appended to
     * Baza.sfrx at the end.
     */
    private StringBuilder ziklPoGruppe(int day, boolean rogein, String kluchKp) {         //выводим в протокол результаты спортсменов по группе
        List<List<Object>> gruppObjs = new ArrayList<>();
        long timePobed = 0;                     //время победителя
        long timePred = 0;                      //время предыдущего результата
        long timeUch = 0;                       //учитываемое время спортсмена
        // ballPred starts above usual ball counts and timePred at 0, so the first valid athlete
        // does not tie and gets place 1.
        int ballPred = 10000;
        int mestoPred = 0;
        int summPobedit = 0;                    //сумма очков победителя
        String otstal = "";                     //отставание
        int ochkov = 0;
        int ochkovStar = 0;
        int summOchki;
        long summTimeL;

        long timeUchRezLong;                    //время результата спортсмена
        String rezult;                          //результат спортсмена в виде текста
        int ball;                               //баллы спортсмена
        int shtraf;                             //штраф
        int mesto = 0;                          //номер места спортсменов по результатам
        String summResult;                      //строка итоговой суммы
        StringBuilder bs = new StringBuilder();
        int bonKp = 0;
        String basenewOch = "";                    //строки спортсменов с изменёнными очками для записи в базу
        for (int k = 0; k < array_sort2.size(); k++) {
            otstal = "";                             //отставание
            SportsmenClass sk = array_sort2.get(k);  //берем спортсмена из отсортированного списка
            rezult = "";
            summResult = "";
            ball = 0;
            shtraf = 0;
            ochkov = 0;
            ochkovStar = 0;
            bonKp = 0;
            summOchki = 0;
            summTimeL = 0;
            mesto = 0;
            timeUchRezLong = sk.getDaysStartList().get(day).getRezultUchLongRang();

            if (sk.getDaysStartList().get(day).getRezultUch().length() > 0) {
                rezult = sk.getDaysStartList().get(day).getRezultUch();
            }
            // Balls, penalty and stored points are parsed only when not empty, otherwise they stay
            // 0; non-numeric text throws NumberFormatException.
            if (sk.getDaysStartList().get(day).getBallUch().length() > 0) {
                ball = Integer.parseInt(sk.getDaysStartList().get(day).getBallUch());
            }
            if (sk.getDaysStartList().get(day).getShtrafUch().length() > 0) {
                shtraf = Integer.parseInt(sk.getDaysStartList().get(day).getShtrafUch());
            }
            if (sk.getDaysStartList().get(day).getOchkiUch().length() > 0) {
                ochkovStar = Integer.parseInt(sk.getDaysStartList().get(day).getOchkiUch());
            }

            // In a sum, a zero rank value becomes "н/с" with counted time 990000000, and the text
            // is written back to the day record, so the athlete gets no place that day.
            if (summYes && timeUchRezLong == 0) {
                timeUchRezLong = 990000000;
                rezult = "н/с";
                sk.getDaysStartList().get(day).setRezultUch("н/с");
            }
            List<Object> obj = objectMap.get(sk.getKluch());
            timeUch = timeUchRezLong;
            summResult = (String) obj.get(8);   //сумма дней дла спортсмена

            // On bonus passes the counted time is the stored time at the bonus control, and the
            // displayed result becomes that time formatted with HH:mm:ss.
            if (bonusYes && kluchKp.length() > 0) { //если нужно расчитать время бонусных точек
                SportsmenClass.OtmetkaKp otm = sk.getDaysFinishList().get(day).getOtmetkaKPListGetPunkt(kluchKp);
                // Bonus time is used only if the athlete has a valid finish (greater than 0 and
                // less than 900000000) and a mark at that control. Key "-240" stores the finish
                // bonus; any other key stores the control bonus.
                if (otm != null && timeUchRezLong > 0 && timeUchRezLong < 900000000) {
                    timeUch = otm.getTimesLong()[1];
                    if (kluchKp.contains("240")) {
                        sk.getDaysStartList().get(day).setBonFTime(timeUch);
                    } else {
                        sk.getDaysStartList().get(day).setBonKpTime(timeUch);
                    }
                    rezult = Jon.getFormatStringRezultLong(timeUch, "HH:mm:ss");
                }
            }

            // The first athlete in sorted order sets the winner time used for the gaps.
            if (k == 0) {
                timePobed = timeUch;
            }
            if (k == 0 && !turistYes && rogein) {
            }
            // Place rule: an athlete whose balls are not below the previous athlete's and whose
            // time is not above it shares the previous place, otherwise the place is the position
            // k + 1. Example with equal balls: times 40:00, 40:00 and 42:00 give places 1, 1 and
            // 3. Since ballPred is updated only for rogaining, tourist or tipProt 0, the other
            // protocol types keep it at 10000 and number places by position.
            if (timeUch > 0 && timeUch < 900000000) {
                if (ballPred <= ball && timeUch <= timePred) {
                    mesto = mestoPred;
                } else {
                    mesto = k + 1;
                }
                if (bonusYes && kluchKp.length() > 0) {
                    // Bonus points come from mapOchkiBonus by the place at this control; the
                    // finish key (containing "240") fills the finish fields of the day record, any
                    // other key the control fields.
                    bonKp = mapOchkiBonus.get(mesto) != null && mapOchkiBonus.get(mesto) > 0 ? mapOchkiBonus.get(mesto) : 0;
                    if (kluchKp.contains("240")) {
                        sk.getDaysStartList().get(day).setBonF(bonKp);
                        sk.getDaysStartList().get(day).setBonFTime(timeUch);
                        sk.getDaysStartList().get(day).setBonFMesto(mesto);
                    } else {
                        sk.getDaysStartList().get(day).setBonKp(bonKp);
                        sk.getDaysStartList().get(day).setBonKpTime(timeUch);
                        sk.getDaysStartList().get(day).setBonKpMesto(mesto);
                    }
                }
                // Points follow the place, not the time: mapOchki gives the points, and a place
                // missing from the table scores 1.
                if (ochkiYes && this.tipProt != 2) {          //очки другой алгоритм не по времени а по месту
                    if (mapOchki.get(mesto) != null) {
                        ochkov = mapOchki.get(mesto);
                    } else {
                        ochkov = 1;
                    }
                }
                // The gap is shown only in the single-day individual protocol, from the second row
                // on, as "+" and the difference to the winner formatted with mm:ss.
                if (k > 0 && tipProt == 0 && !summYes && mesto > 0) {
                    otstal = "+" + Jon.getFormatStringRezultLong(timeUch - timePobed, "mm:ss");
                }
            } else {
                // Without a valid counted time an athlete gets no place or points and summResult
                // becomes "x"; with bonus output on, all six bonus values of the day record are
                // reset to 0 first.
                if (bonusYes) {
                    sk.getDaysStartList().get(day).setBonKp(0);
                    sk.getDaysStartList().get(day).setBonKpTime(0);
                    sk.getDaysStartList().get(day).setBonKpMesto(0);
                    sk.getDaysStartList().get(day).setBonF(0);
                    sk.getDaysStartList().get(day).setBonFTime(0);
                    sk.getDaysStartList().get(day).setBonFMesto(0);
                }
                summResult = "x";
            }
            // Outside relays and bonus passes the computed points are stored in the day record as
            // text; with points on, an athlete whose stored points changed has its record line
            // appended to basenewOch, which is written to Baza.sfrx after the loop.
            if (tipProt != 2 && kluchKp.equals("")) {   //если это эстафета или указаны бонусные точки то пропускаем расчет
                sk.getDaysStartList().get(day).setOchkiUch(String.valueOf(ochkov));
                if (ochkiYes && ochkovStar != ochkov) {  //значит изменили спортсмену очки и надо записать их в базу
                    String sportstr = sk.getStrokaUshastnik();  //получаем строку спортмена из переменных класса
                    basenewOch = basenewOch + sportstr + "\n";
                }
            }

            // Rogaining and tourist rows without a valid time take the previous athlete's place.
            if (rogein || turistYes) {   //если рогейн указываем места так как не рассчитывали но предыдущие
                if (mesto == 0) {
                    mesto = mestoPred;
                }
            }

            List<Object> gruppObj = objectMap.get(sk.getKluch());

            if (!rogein && !turistYes) {

                if (bonusYes && kluchKp.length() > 0) {  //если есть бонусное КП то пишем их в отдельные поля
                    // Bonus fields start at index 14 and take 8 slots per day: 4 for the control,
                    // 4 for the finish. When summing, they follow the 5 slots of each summed day
                    // and are indexed by position in dniVb.
                    int x = 0;
                    // Example: summing days [0, 2], a pass on day 2 for the finish gives x = 1 and
                    // nach = 24, so the finish time text, time value, place and points go to
                    // indexes 36 to 39.
                    int nach = 14;
                    if (dniVb.size() > 0 && summYes) {
                        x = dniVb.indexOf(day);
                        nach = 14 + dniVb.size() * 5;   //бонусные поля после полей дней суммы
                    }
                    if (kluchKp.contains("240")) { //бонус на финише: время, место, очки
                        gruppObj.set(8 * x + nach + 4, Jon.getFormatStringRezultLong(sk.getDaysStartList().get(day).getBonFTime(), "HH:mm:ss"));
                        gruppObj.set(8 * x + nach + 5, sk.getDaysStartList().get(day).getBonFTime());
                        gruppObj.set(8 * x + nach + 6, sk.getDaysStartList().get(day).getBonFMesto());
                        gruppObj.set(8 * x + nach + 7, bonKp);
                    } else {              //бонусное КП: время, место, очки
                        gruppObj.set(8 * x + nach, Jon.getFormatStringRezultLong(sk.getDaysStartList().get(day).getBonKpTime(), "HH:mm:ss"));
                        gruppObj.set(8 * x + nach + 1, sk.getDaysStartList().get(day).getBonKpTime());
                        gruppObj.set(8 * x + nach + 2, sk.getDaysStartList().get(day).getBonKpMesto());
                        gruppObj.set(8 * x + nach + 3, bonKp);
                    }
                } else if (summYes && dniVb.size() > 0) {  //если подсчитываем сумму очков/времени по дням то заполняем дополнительные поля
                    //для каждого дня свои ячейки
                    gruppObj.set(dniVb.indexOf(day) * 5 + 14, rezult);        //результат для summYes
                    // Example: dniVb [0, 2] and day 2 give indexOf 1, so the result, time, place,
                    // points and balls go to indexes 19 to 23, the slots sborObjSportsmen reserved
                    // for the second summed day.
                    gruppObj.set(dniVb.indexOf(day) * 5 + 15, timeUch);      //время
                    gruppObj.set(dniVb.indexOf(day) * 5 + 16, mesto);           //место
                    gruppObj.set(dniVb.indexOf(day) * 5 + 17, ochkov);        //очки
                    gruppObj.set(dniVb.indexOf(day) * 5 + 18, ball);          //бал
                } else {
                    // Single-day fields at indexes 8 to 13, read by the row output here and by the
                    // relay and team tables below.
                    gruppObj.set(8, rezult);      //результат
                    gruppObj.set(9, timeUch);      //время
                    gruppObj.set(10, mesto);        //место
                    gruppObj.set(11, otstal);       //отставание
                    gruppObj.set(12, ochkov);        //очки
                    gruppObj.set(13, ball);        //бал
                }
            } else {
                // Rogaining and tourist rows keep 0 points in the list; the points computed above
                // were still stored in the day record.
                gruppObj.set(8, rezult);      //результат
                gruppObj.set(9, timeUch);      //время
                gruppObj.set(10, mesto);        //место
                gruppObj.set(11, "");       //отставание
                gruppObj.set(12, 0);        //очки
                gruppObj.set(13, ball);        //бал
            }

            // Totals are computed on the pass for the last day in dniVb, after that day's points
            // were stored: tipSumm 1 adds the stored points of every listed day, otherwise the day
            // rank values are added and the result becomes "x" if any of them is 900000000 or
            // more. Example: 40 and 45 minutes give a total of 85 minutes, formatted with
            // HH:mm:ss. The total replaces fields 8 to 13.
            if (summYes) {                                    // если сумма
                if (tipProt == 0 && day == dniVb.get(dniVb.size() - 1)) {
                    summOchki = 0;
                    summTimeL = 0;
                    for (Integer integer : dniVb) {  //проходимся по дням для которых сумма (могут быть не все дни и не с 1-го день)
                        int den = integer;
                        if (tipSumm == 1) {   // вид суммы, как в заголовке и выводе
                            summOchki = summOchki + (Integer.parseInt(sk.getDaysStartList().get(den).getOchkiUch()));
                        } else {
                            summTimeL = summTimeL + sk.getDaysStartList().get(den).getRezultUchLongRang();
                            if (sk.getDaysStartList().get(den).getRezultUchLongRang() >= 900000000) {
                                summResult = "x";
                            }
                        }
                    }
                    if (!summResult.equals("x")) {
                        summResult = Jon.getFormatStringRezultLong(summTimeL, "HH:mm:ss");
                    }
                    gruppObj.set(8, summResult);      //результат
                    gruppObj.set(9, summTimeL);      //время
                    gruppObj.set(10, 0);        //место
                    gruppObj.set(11, "");       //отставание
                    gruppObj.set(12, summOchki);        //очки
                    gruppObj.set(13, ball);        //бал
                }
            }

            // timePred is updated for every athlete, but balls and place are remembered only for
            // rogaining, tourist or tipProt 0, which is what lets ties share a place in those
            // protocols.
            timePred = timeUch;
            if (rogein || turistYes || tipProt == 0) {
                ballPred = ball;       //запоминаем данные предыдущего
                mestoPred = mesto;
            }

            // Summed protocols collect each list once, on the last summed day; relay and plain
            // team protocols collect every list; the single-day individual protocol appends its
            // row here except on bonus passes; team-with-groups or bonus team mode collects
            // nothing.
            if (summYes && dniVb.size() > 0) {                                    // если сумма
                if (day == dniVb.get(dniVb.size() - 1)) {
                    gruppObjs.add(gruppObj);
                }
            } else if (! (tipProt == 1 && (uhInGrupp || bonusYes)) ) { //если это не команды собираем и записываем в протокол
                if (tipProt > 0) {
                    gruppObjs.add(gruppObj);
                } else if (kluchKp.equals("")) {                                  //если не бонусный код

                    // Row cells: position, bib, name, year, rank, team, result (with balls in
                    // parentheses for rogaining and tourist), place when above 0, and the gap
                    // outside rogaining and tourist; points follow when enabled.
                    if (tipProt == 0) {
                        if (k % 2 == 1) {     //собираем и записываем в протокол
                            bs.append("<tr class = 'yl'><td><nobr>");
                        } else {
                            bs.append("<tr style='background: #FFFFFF;'><td><nobr>");
                        }
                        bs.append(k + 1);
                        bs.append("</td><td><nobr>").append(gruppObj.get(0)).append("</td><td class = 'cr'><nobr>").append(gruppObj.get(3)).append("</td><td><nobr>");  // номер и Фамилия
                        bs.append(gruppObj.get(4)).append("</td><td><nobr>").append(gruppObj.get(5)).append("</td><td class = 'cr'><nobr>").append(gruppObj.get(7)); // г.р. разр команда
                        if (rogein || turistYes) {
                            bs.append("</td><td><nobr>").append("(").append(ball).append(") ").append(gruppObj.get(8));
                        } else {
                            bs.append("</td><td><nobr>").append(gruppObj.get(8));
                        }
                        bs.append("</td><td><nobr>").append((int) gruppObj.get(10) > 0 ? gruppObj.get(10) : "");
                        if (!rogein && !turistYes) {
                            bs.append("</td><td><nobr>").append(gruppObj.get(11));
                        }
                    }
                    if (ochkiYes) {
                        bs.append("</td><td><nobr>").append((int) gruppObj.get(12) > 0 ? gruppObj.get(12) : "");
                    }
                    if (bonusYes) {

                        // Bonus columns find the group's bonus list through the first athlete in
                        // array_sort; the control and finish cells show time and place from
                        // indexes 14/16 and 18/20 only for athletes with a valid time, and the
                        // points from 17 and 21 when above 0.
                        List<String[]> listBonusov = mapBonusInGrupp != null ? mapBonusInGrupp.get(array_sort.get(0).getGroupName()) : null;
                        boolean yes = timeUch > 0 && timeUch < 900000000;
                        if (listBonusov != null && listBonusov.size() > 0) {
                            bs.append("</td><td><nobr>").append(yes && ((String) gruppObj.get(14)).length() > 0 ? gruppObj.get(14) + " (" + gruppObj.get(16) + ")" : "");
                            bs.append("</td><td><nobr>").append((int) gruppObj.get(17) > 0 ? gruppObj.get(17) : "");
                            bs.append("</td><td><nobr>").append(yes && ((String) gruppObj.get(18)).length() > 0 ? gruppObj.get(18) + " (" + gruppObj.get(20) + ")" : "");
                            bs.append("</td><td><nobr>").append((int) gruppObj.get(21) > 0 ? gruppObj.get(21) : "");
                        }
                    }
                    bs.append("</td></tr>\n");
                }
            }
        }

        // Summed table: lists are sorted by total time, or for tipSumm 1 by total points
        // descending and then time. Each day cell shows its result, with its place in parentheses
        // when the result contains ":", and for points sums also the points in brackets; other
        // results such as "н/с" appear as they are.
        if (tipProt == 0 && summYes) {
            String strRez1;
            long time;
            if (tipSumm == 0) {
                Collections.sort(gruppObjs, new Comparator<List<Object>>() {            // сортируем по времени
                    @Override
                    public int compare(List<Object> o1, List<Object> o2) {
                        return Long.compare((long) o1.get(9), (long) o2.get(9));           //время
                    }
                });
            } else {
                Collections.sort(gruppObjs, new Comparator<List<Object>>() {            // сортируем по очкам и лучшему времени
                    @Override
                    public int compare(List<Object> o1, List<Object> o2) {
                        int scoreCompare = Integer.compare((int) o2.get(12), (int) o1.get(12));
                        if (scoreCompare != 0)
                            return scoreCompare;
                        return Long.compare((long) o1.get(9), (long) o2.get(9));           //время
                    }
                });
            }
            mesto = 1;
            int summOchkiPred = 0;

            for (int k = 0; k < gruppObjs.size(); k++) {
                List<Object> objt = gruppObjs.get(k);
                if (k % 2 == 1) {
                    bs.append("<tr class = 'yl'><td><nobr>");
                } else {
                    bs.append("<tr style='background: #FFFFFF;'><td><nobr>");
                }

                bs.append(k + 1);
                bs.append("</td><td><nobr>").append(objt.get(0)).append("</td><td class = 'cr'><nobr>").append(objt.get(3)).append("</td><td><nobr>");  // номер и Фамилия
                bs.append(objt.get(4)).append("</td><td><nobr>").append(objt.get(5)).append("</td><td class = 'cr'><nobr>").append(objt.get(7)); // г.р. разр команда
                if (tipSumm == 0) {
                    for (int z = 14; z < 14 + dniVb.size() * 5; z = z + 5) { //вывод результатов всех дней суммы: результат-время-место-очки-балл
                        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "objt(" + z + ") " + objt.get(z));
                        strRez1 = (String) objt.get(z);
                        if (strRez1.contains(":")) {
                            strRez1 = objt.get(z) + " (" + objt.get(z + 2) + ")";
                        }
                        bs.append("</td><td><nobr>").append(strRez1);
                    }
                } else {
                    for (int z = 14; z < 14 + dniVb.size() * 5; z = z + 5) { //вывод результатов всех дней суммы: результат-время-место-очки-балл
                        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "objt(" + z + ") " + objt.get(z));
                        strRez1 = (String) objt.get(z);
                        if (strRez1.contains(":")) {
                            strRez1 = objt.get(z) + " (" + objt.get(z + 2) + ") [" + objt.get(z + 3) + "]";
                        }
                        bs.append("</td><td><nobr>").append(strRez1);
                    }
                }

                if (tipSumm == 1) {
                    summOchki = (int) objt.get(12);
                    //------------ Результаты
                    if (k == 0) {
                        summPobedit = summOchki;
                    }
                    if (summOchki >= dniVb.size() * 900000000L) {
                        strRez1 = "x";
                        bs.append("</td><td><nobr>").append(strRez1);
                        bs.append("</td><td><nobr>").append("");
                        bs.append("</td><td><nobr>").append("");
                    } else {
                        bs.append("</td><td><nobr>").append(summOchki);
                        // Points place: a lower total than the previous row gives position k + 1,
                        // an equal total keeps the place, and the first row keeps the starting
                        // place 1. Gaps are the difference to the winner, so totals 50, 50 and 38
                        // give places 1, 1, 3 and gap -12 on the third row.
                        mesto = summOchki < summOchkiPred ? k + 1 : mesto;
                        strRez1 = String.valueOf(mesto);
                        bs.append("</td><td><nobr>").append(strRez1);
                        strRez1 = mesto > 1 ? String.valueOf(summOchki - summPobedit) : "";
                        bs.append("</td><td><nobr>").append(strRez1);
                    }
                    summOchkiPred = summOchki;
                } else {
                    // Time place: a total larger than the previous row's gives position k + 1, an
                    // equal total shares the place, and an "x" total gets none. timePred still
                    // holds the last value from the loop above when the first row is checked, but
                    // place 1 results either way because mesto starts at 1.
                    time = (long) objt.get(9);
                    if (k == 0) {
                        timePobed = time;
                    }
                    bs.append("</td><td><nobr>").append(objt.get(8));
                    if (!objt.get(8).equals("x")) {
                        if (time > timePred) {
                            mesto = k + 1;
                        }
                    } else {
                        mesto = 0;
                    }
                    strRez1 = mesto > 0 ? String.valueOf(mesto) : "";
                    bs.append("</td><td><nobr>").append(strRez1);
                    strRez1 = mesto > 1 ? "+" + Jon.getFormatStringRezultLong(time - timePobed, "mm:ss") : "";
                    bs.append("</td><td><nobr>").append(strRez1);
                    timePred = time;
                }
                bs.append("</td></tr>\n");
            }
        }

        // Relay table: lists are ordered by team number and stage, both taken from the bib in
        // sborObjSportsmen (bib "215" is stage 2 of team 15). Consecutive members of one team are
        // merged into one row with names, years, ranks, team names and stage results joined by
        // <br>, stage times added up, the first status containing "c" kept and the member count
        // stored in element 8.
        if (tipProt == 2) {                //результаты для эстафет

            Collections.sort(gruppObjs, new Comparator<List<Object>>() {            // сортируем по команде и этапу
                @Override
                public int compare(List<Object> o1, List<Object> o2) {
                    int comandCompare = Integer.compare((int) o1.get(1), (int) o2.get(1));     //по Команде
                    if (comandCompare != 0)
                        return comandCompare;
                    return Integer.compare((int) o1.get(2), (int) o2.get(2));//по номеру этапа
                }
            });

            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "gruppObjs.size() " + gruppObjs.size());

            Map<Integer, List<Object>> estafetsMap = new HashMap<>();
            List<Object> kom = new LinkedList<>();
            String strRez1;
            long time;
            int numb;
            int i = 1;
            int n = 0;
            for (List<Object> gruppObj : gruppObjs) {
                numb = (int) gruppObj.get(1); //Команда
                String rezults = (String) gruppObj.get(8);  //результат
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "rezults " + rezults);
                if (numb != n) {
                    i = 1;
                    kom = new LinkedList<>();
                    kom.add(0, numb);       // Команда 0
                    kom.add(1, gruppObj.get(3));    //фамилия 1
                    kom.add(2, gruppObj.get(4));    //Г.р 2
                    kom.add(3, gruppObj.get(5));    //Разр 3
                    kom.add(4, gruppObj.get(7));    //название команды 4
                    kom.add(5, gruppObj.get(8));    //Результат на этапе
                    kom.add(6, gruppObj.get(9));    //Время чистое  6
                    kom.add(7, rezults.contains("c") ? rezults : "");    //Статус 7
                    kom.add(8, i);    //номер этапа команды  8
                } else {
                    kom.set(1, kom.get(1) + perenosStr + gruppObj.get(3));    //фамилия 1
                    kom.set(2, kom.get(2) + perenosStr + gruppObj.get(4));          //Г.р      2
                    kom.set(3, kom.get(3) + perenosStr + gruppObj.get(5));          //Разр      3
                    kom.set(4, kom.get(4) + perenosStr + gruppObj.get(7));          //команда   4
                    kom.set(5, kom.get(5) + perenosStr + gruppObj.get(8));          //рез    5
                    kom.set(6, (long) kom.get(6) + (long) gruppObj.get(9));                  //врем    6
                    String str = (String) kom.get(7);
                    if (str.length() == 0 && rezults.contains("c")) {
                        str = rezults;
                    }
                    kom.set(7, str);
                    kom.set(8, i);
                }
                n = numb;
                estafetsMap.put(numb, kom);
                i++;
            }

            List<List<Object>> estafets;
            estafets = new LinkedList<>(estafetsMap.values());

            // Teams with more merged stages come first, then lower total time.
            Collections.sort(estafets, new Comparator<List<Object>>() {            // сортируем команды
                @Override
                public int compare(List<Object> o1, List<Object> o2) {
                    int comandCompare = Integer.compare((int) o2.get(8), (int) o1.get(8));     //по количеству этапов
                    if (comandCompare != 0)
                        return comandCompare;
                    return Long.compare((long) o1.get(6), (long) o2.get(6));           //время
                }
            });

            // The required stage count comes from the day's discipline name: "3 человека" gives 3,
            // "4 человека" gives 4, otherwise 2. Only teams with that many stages, no status and a
            // total below 900000000 get a place; equal totals share a place.
            int KolEtap = 2;
            if (StartBaseClass.getDisziplinesList().get(tekday).getNameDisziplina().contains("3 человека")) {
                KolEtap = 3;
            }
            if (StartBaseClass.getDisziplinesList().get(tekday).getNameDisziplina().contains("4 человека")) {
                KolEtap = 4;
            }
            mesto = 0;
            long PobedL = 0;
            long PredL = 0;
            for (int x = 0; x < estafets.size(); x++) {
                List<Object> obj = estafets.get(x);

                if (x % 2 == 1) {
                    bs.append("<tr class = 'yl'><td><nobr>");
                } else {
                    bs.append("<tr style='background: #FFFFFF;'><td><nobr>");
                }
                //Результаты выводи
                bs.append(x + 1).append("</td><td><nobr>").append(obj.get(0)).append("</td><td class = 'cr'><nobr>").append(obj.get(1)).append("</td><td><nobr>").append(obj.get(2)).append("</td><td><nobr>").append(obj.get(3)).append("</td><td class = 'cr'><nobr>").append(obj.get(4)).append("</td><td><nobr>").append(obj.get(5));         // Результат на этапе
                time = (long) obj.get(6);                        //чистое время
                if (x == 0) {
                    PobedL = time;
                }
                strRez1 = (String) obj.get(7);                       //статус
                if (strRez1.length() == 0 || strRez1.equals("")) {
                    strRez1 = Jon.getFormatStringRezultLong(time, "HH:mm:ss");
                }
                bs.append("</td><td><nobr>").append(strRez1);

                if (time < 900000000 && ((String) obj.get(7)).length() == 0 && (int) obj.get(8) == KolEtap) {
                    mesto = time > PredL ? x + 1 : mesto;
                    PredL = time;   //равное время - то же место
                } else {
                    mesto = 0;
                }
                strRez1 = mesto > 0 ? String.valueOf(mesto) : "";
                bs.append("</td><td><nobr>").append(strRez1);
                strRez1 = mesto > 1 ? "+" + Jon.getFormatStringRezultLong(time - PobedL, "mm:ss") : "";
                bs.append("</td><td><nobr>").append(strRez1);
                // Relay points: a place missing from mapOchki scores the value of its last key in
                // insertion order; unplaced teams get an empty cell.
                if (ochkiYes) {
                    List<Integer> key;
                    if (mesto > 0) {
                        key = new LinkedList<>(mapOchki.keySet());
                        strRez1 = String.valueOf(mapOchki.get(mesto) != null ? mapOchki.get(mesto) : mapOchki.get(key.get(key.size() - 1)));
                    } else {
                        strRez1 = "";
                    }
                    bs.append("</td><td><nobr>").append(strRez1);
                }
                bs.append("</td></tr>\n");
            }
        }

        // Plain team table (team protocol without groups): lists are ordered by team index and
        // then time, and up to TopRezalt members per team are merged as in otborSortRezKomand.
        // With summing the valid times are added; without it the team time becomes the latest
        // counted valid time, which with this ordering is the slowest one counted.
        if (tipProt == 1 && !uhInGrupp) {      //вывод итогов для КОМАНД
            Collections.sort(gruppObjs, new Comparator<List<Object>>() {           // сортируем по комадам
                @Override
                public int compare(List<Object> o1, List<Object> o2) {
                    int comandCompare = Integer.compare((int) o1.get(6), (int) o2.get(6));     //по индексу команды
                    if (comandCompare != 0) return comandCompare;
                    return Long.compare((long) o1.get(9), (long) o2.get(9));           //время
                }
            });

            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "gruppObjs.size() " + gruppObjs.size());

            Map<Integer, List<Object>> estafetsMap = new HashMap<>();
            List<Object> kom = new LinkedList<>();
            String strRez1;
            long time;
            int numb;
            int n = -1;
            int i = 1;
            int y = 0;
            for (List<Object> gruppObj : gruppObjs) {
                numb = (int) gruppObj.get(6); //Команда
                String rezults = (String) gruppObj.get(8);  //результат
                time = (long) gruppObj.get(9);  //время чистое
                int och = (int) gruppObj.get(12); //очки

                String str = rezults;
                if (ochkiYes && !rezults.contains("c")) {
                    str += " (" + gruppObj.get(12) + ")";
                }
                if (numb != n) {
                    i = 1;
                    y = 1;
                    kom = new LinkedList<>();
                    kom.add(0, gruppObj.get(0));    //номер 0
                    kom.add(1, gruppObj.get(3));    //фамилия 1
                    kom.add(2, gruppObj.get(4));    //Г.р 2
                    kom.add(3, gruppObj.get(5));    //Разр 3
                    kom.add(4, gruppObj.get(7));  //команда 4
                    kom.add(5, str);         //результаты 5
                    kom.add(6, time);
                    kom.add(7, och);
                    kom.add(8, rezults.contains("c") ? rezults : "");    //Статус 8
                    kom.add(9, y);    //сколько результатов засчитано
                } else if (i <= TopRezalt) {
                    if (time < 900000000) {
                        y++;
                    }
                    kom.set(0, kom.get(0) + perenosStr + gruppObj.get(0));           //номер  0
                    kom.set(1, kom.get(1) + perenosStr + gruppObj.get(3));           //фамилия  1
                    kom.set(2, kom.get(2) + perenosStr + gruppObj.get(4));          //Г.р      2
                    kom.set(3, kom.get(3) + perenosStr + gruppObj.get(5));          //Разр   3
                    kom.set(5, kom.get(5) + perenosStr + str);                    //рез    5
                    if (summYes) {
                        kom.set(6, (long) kom.get(6) + (time < 900000000 ? time : 0));                  //врем    6
                    } else {
                        kom.set(6, time < 900000000 ? time : (long) kom.get(6));                  //врем    6
                    }
                    kom.set(7, (int) kom.get(7) + och);                  //очки    7
                    String str1 = (String) kom.get(8); //Статус
                    if (str1.length() == 0 && rezults.contains("c")) {
                        str1 = rezults;
                    }
                    kom.set(8, str1);
                    kom.set(9, y);
                }
                n = numb;
                if (i <= TopRezalt) {
                    estafetsMap.put(numb, kom);
                }
                i++;
            }

            List<List<Object>> estafets;
            estafets = new LinkedList<>(estafetsMap.values());

            // With points on, teams are ordered by points descending; otherwise by the number of
            // counted results descending, then by time.
            Collections.sort(estafets, new Comparator<List<Object>>() {            // сортируем команды
                @Override
                public int compare(List<Object> o1, List<Object> o2) {
                    if (ochkiYes) {
                        return Integer.compare((int) o2.get(7), (int) o1.get(7));     //по убыванию очков
                    } else {
                        int comandCompare = Integer.compare((int) o2.get(9), (int) o1.get(9));     //по убыванию количества участников в которое засчитаны времена
                        if (comandCompare != 0) return comandCompare;
                        return Long.compare((long) o1.get(6), (long) o2.get(6));           //время
                    }
                }
            });
            mesto = 0;
            int kolPred = 0;
            long PobedL = 0;
            long PredL = 0;
            int PobedOch = 0;
            int PredOch = 10000;
            for (int x = 0; x < estafets.size(); x++) {
                List<Object> obj = estafets.get(x);
                if (x % 2 == 1) {
                    bs.append("<tr class = 'yl'><td><nobr>");
                } else {
                    bs.append("<tr style='background: #FFFFFF;'><td><nobr>");
                }
                //Результаты выводи
                bs.append(x + 1).append("</td><td class = 'cr'><nobr>").append(obj.get(4)).append("</td><td><nobr>").append(obj.get(0)).append("</td><td class = 'cr'><nobr>").append(obj.get(1)).append("</td><td><nobr>").append(obj.get(2)).append("</td><td><nobr>").append(obj.get(3)).append("</td><td><nobr>").append(obj.get(5));
                time = (long) obj.get(6);                        //чистое время
                int ochki = (int) obj.get(7);                       //очки
                int kol = (int) obj.get(9);                       //сколько результатов засчитано
                if (x == 0) {
                    PobedL = time;
                }
                if (x == 0 && ochkiYes) {
                    PobedOch = ochki;
                }
                strRez1 = (String) obj.get(8);
                // Places: a team with time at or above 900000000 and at most one counted result
                // gets none; otherwise a lower point total, or without points a larger time or
                // fewer counted results than the row above, gives position x + 1, and anything
                // else shares the previous place. Unplaced teams show their status instead of a
                // total.
                if (ochkiYes) {
                    if (time >= 900000000 && kol <= 1) {
                        mesto = 0;
                    } else if (ochki < PredOch) {
                        mesto = x + 1;
                    }
                    strRez1 = mesto > 0 ? String.valueOf(ochki) : strRez1;
                    PredOch = ochki;
                } else {
                    if (time >= 900000000 && kol <= 1) {
                        mesto = 0;
                    } else if (time > PredL || kol < kolPred) {
                        mesto = x + 1;
                    }
                    if (mesto > 0) {
                        strRez1 = Jon.getFormatStringRezultLong(time, "HH:mm:ss");
                    }
                    PredL = time;
                }
                bs.append("</td><td><nobr>").append(strRez1);
                bs.append("</td><td><nobr>").append(mesto > 0 ? mesto : "");

                if (mesto > 1) {
                    strRez1 = ochkiYes ? String.valueOf(ochki - PobedOch) : "+" + Jon.getFormatStringRezultLong(time - PobedL, "mm:ss");
                    if (tipProt == 1 && TopRezalt > 1 && kol < TopRezalt) {
                        strRez1 = "-";
                    }
                } else {
                    strRez1 = "";
                }
                bs.append("</td><td><nobr>").append(strRez1);

                bs.append("</td></tr>\n");
                kolPred = kol;
            }
        }

        // All athletes whose points changed during this pass are appended to Baza.sfrx in one
        // write, using MainActivity.CONTEXT.
        if (basenewOch.length() > 0) { //если что то поменяли в базе очки то пора записать
            FilesUtils.saveTxtDocumentLocal(MainActivity.CONTEXT, "Baza.sfrx", basenewOch, "append");
        }

        return bs;
    }

    /**
     * Builds the header row for the next table into TH1, matching the cells the row code writes.
     * Team tables get position and team, then either member columns per summed day (bonus mode,
     * with an extra row of day titles spanning TopRezalt + 2 columns when summing) or TextHKom1,
     * then sum, place and, without bonus, gap.
     */
    public void setTextTH(String[] gruppa, boolean rogein) { //заносим в строку заголовки столбцов
        StringBuilder buil = new StringBuilder();
        int kd = kolDaySumm;
        List<String[]> Lbon = new ArrayList<>();
        // Bonus headings exist only for the individual protocol, and gruppa is read only in this
        // case.
        if (bonusYes && this.tipProt == 0) {      //бонусные КП группы
            Lbon = StartBaseClass.getBonusKpInGruppMap().get(gruppa[1]);
        }

        buil.append("<tr>");  // это для однодневки или с суммой
        if (this.tipProt == 1) {    //для команд вывод результатов

            if (summYes && bonusYes) {     //если итоги за несколько дней по командам и бонусные точки то выводим все данные
                buil.append("<th></th><th></th>");
                for (int x = 0; x < dniVb.size(); x++) {
                    buil.append("<th colspan='").append(TopRezalt + 2).append("'>").append(x + 1).append(" день").append("</th>");
                }
                buil.append("<th></th><th></th><th></th></tr>\n");
            }

            buil.append("<th>№ п/п").append("</th><th>Команда").append("</th>");
            if (bonusYes) {    //столбцы участников команды
                for (int x = 0; x < dniVb.size(); x++) {
                    for (int y = 1; y <= TopRezalt; y++) {
                        buil.append("<th>").append(y).append("уч").append("</th>");
                    }
                    buil.append("<th>КП</th><th>F</th>");
                    if (summYes) {
                        buil.append("<th><b>|</b></th>");
                    }
                }
            } else {
                for (String s : this.TextHKom1) {     //заносим в строку заголовки столбцов
                    buil.append("<th>").append(s).append("</th>");
                }
            }
            buil.append("<th>Сумма").append("</th><th>Место").append("</th>");

            if (!bonusYes) {
                buil.append("<th>Отставание").append("</th>");
            }

        } else {
            for (String s : this.TextH1) {     //заносим в строку заголовки столбцов
                buil.append("<th>").append(s).append("</th>");
            }

            if (this.tipProt == 2) {                //результаты для эстафет
                buil.append("<th>Этап ").append("</th>");
            }

            // One date column per summed day, kolDaySumm in total, so the header count matches the
            // per-day cells of the summed rows.
            if (this.dniVb.size() > 1 && summYes) {     //если итоги за несколько дней
                for (int x = 0; x < kd; x++) {
                    // Date columns follow the days listed in dniVb (0-based, disciplines are 1-based).
                    buil.append("<th>").append(StartBaseClass.getDisziplinesList().get(dniVb.get(x) + 1).getDates()).append(" ").append("</th>");  //по датам
                }
            }

            for (String s : this.TextH2) {     //заносим в строку заголовки столбцов
                if (this.dniVb.size() > 1 && s.equals("Результат ")) {
                    s = "Сумма ";
                }
                // && binds before ||, so the gap column is dropped for every rogaining table and
                // for tourist tables only in the single-day individual protocol.
                if ((rogein || turistYes && tipProt == 0 && !summYes) && s.equals("Отставание ")) {   //строки за день для туристов без отставания
                    continue;
                }
                buil.append("<th>").append(s).append("</th>");
            }

            // Summed tables have no separate points column; points appear inside their day cells
            // instead.
            if (ochkiYes && !summYes) {
                buil.append("<th>Очки").append("</th>");
            }

            if (bonusYes && Lbon != null && Lbon.size() > 0) {
                // Bonus headings show the current day's control (element 0) and finish (element 1,
                // upper-cased) from the group's bonus list.
                buil.append("<th>#").append(escapeHtml(Lbon.get(tekday - 1)[0])).append("</th><th>БонусКП").append("</th>");
                buil.append("<th>#").append(escapeHtml(Lbon.get(tekday - 1)[1].toUpperCase())).append("</th><th>БонусF").append("</th>");
            }

            if (turistYes) {
                for (int Nkp : listNumKpDist) {
                    // A control number missing from the control map throws NullPointerException
                    // here.
                    buil.append("<th>#").append(escapeHtml(StartBaseClass.getPunktKPMap().get(Nkp).getNameKP())).append(" ").append("</th>");
                }
                buil.append("<th>Колич. этапов ").append("</th>");
            }
        }

        buil.append("</tr>\n");
        TH1 = buil.toString();
    }

    /**
     * Field list layout shared by all printing code: 0 bib, 1 relay team, 2 relay stage, 3 name, 4
     * year, 5 rank, 6 team index, 7 team name, 8 result, 9 time, 10 place, 11 gap, 12 points, 13
     * balls. Summed individual protocols add 5 slots per day (result, time, place, points, balls),
     * and bonus output adds 8 per summed day or 8 once: control result, time, place, points, then
     * the same four for the finish.
     */
    private List<Object> sborObjSportsmen(SportsmenClass sp) {
        List<Object> Sprts = new LinkedList<>();        //формируем данные по спортсмену

        Sprts.add(escapeHtml(sp.getNumber()));                       //номер 0
        // Relay bibs are split into a stage digit and a team number: "215" gives team 15 and stage
        // 2; a bib that is not numeric after its first character throws NumberFormatException.
        Sprts.add((tipSor == 1 ? Integer.parseInt(sp.getNumber().substring(1)) : 0));   //номер команды в эстафете 1
        Sprts.add((tipSor == 1 ? Integer.parseInt(sp.getNumber().substring(0, 1)) : 0));                       //номер этапа в эстафете 2

        Sprts.add(escapeHtml(sp.getLastname() + " " + sp.getName()));  //фамилия 3
        Sprts.add(sp.getGr4());     ///Год            4
        Sprts.add(sp.getSportcatName());  //разряд    5
        Sprts.add(sp.getComandsInd());                   //индекс команды  6
        Sprts.add(escapeHtml(sp.getComandsName()));                  //команда         7
        Sprts.add("");                  //результат         8
        Sprts.add((long) 0);                  //время      9
        Sprts.add(100000);              //место      10
        Sprts.add("");                //отставание    11
        Sprts.add(0);    // очки         12
        Sprts.add(0);    // балл          13

        // Example: two summed days add indexes 14 to 23; with bonus output too, the bonus slots
        // follow from index 24, matching nach in ziklPoGruppe.
        if (tipProt == 0 && summYes && dniVb.size() > 0) {

            for (Integer integer : dniVb) {
                int strD = integer;
                Sprts.add("");
                Sprts.add((long) 0);
                Sprts.add(100000);
                Sprts.add(0);
                Sprts.add(0);
            }
        }
        if (tipProt == 0 && bonusYes) {
            if (summYes) {
                for (Integer integer : dniVb) {
                    int strD = integer;
                    Sprts.add("");
                    Sprts.add((long) 0);
                    Sprts.add(100000);
                    Sprts.add(0);
                    Sprts.add("");          //результат         F
                    Sprts.add((long) 0);    //время
                    Sprts.add(100000);          //место
                    Sprts.add(0);
                }
            } else {
                Sprts.add("");
                Sprts.add((long) 0);
                Sprts.add(100000);
                Sprts.add(0);
                Sprts.add("");          //результат         F
                Sprts.add((long) 0);    //время
                Sprts.add(100000);          //место
                Sprts.add(0);
            }
        }
        return Sprts;
    }

    public void seth1() {            // заголовки
        String txt1;
        String[] text = new String[4];
        String txt2 = bonusYes ? ", с бонусными КП." : ".";
        // The points wording is chosen when summing points or when bonus controls are shown; txt2
        // adds the bonus note.
        txt1 = (summYes && tipSumm == 1) || bonusYes ? " Cумма очков" : " Cумма времен";
        text[0] = StartBaseClass.getBaseSorName() + ".";
        if (tipProt == 1) {
            text[1] = "Командные результаты.";
            text[2] = StartBaseClass.getCurrent_date() + ".";                // выводим данные
            text[3] = txt1 + txt2;
        } else if (tipProt == 0 && summYes) {
            text[1] = "Протокол результатов по сумме дней.";
            text[2] = txt1 + txt2;
            text[3] = StartBaseClass.getCurrent_date() + ".";
        } else {
            // Uses the current day's discipline, taken with the same index as tekday.
            DisziplinaClass dd = StartBaseClass.getDisziplinesList().get(StartBaseClass.getCurrentDaySor());

            text[1] = dd.getNameDisziplina() + ",";                // выводим данные
            text[2] = dd.getDates() + ".";
            text[3] = NameProtokol + ".";
        }

        sbDoc.append("<h1>").append(escapeHtml(String.join("    ", text))).append("</h1>").append("<h3> Данный протокол не является официальным документом</h3>\n")
                .append("<a name=\"uppoint\">  </a>\n").append(copyright).append(perenosStr);
    }

    /**
     * Builds the group navigation line with one link per selected group that has athletes, each
     * pointing at the anchor written before that group's table; nothing is built when setting 9 is
     * true.
     */
    public void setGroupHref() {    //список групп для вывода навигации
        if (!((boolean) setProtokol.get(9))) {     //если вывод не только по группам
            StringBuilder builder = new StringBuilder();
            builder.append("<span class='group'>");
            for (Integer integer : gruppVb) {
                int s = integer;
                String kluch = Jon.getNewKluchRazdel(null, "g", s);
                String[] gruppa = Grupp.get(kluch);           //заносим в одну строку названия групп для навигации
                if (mapKolInGrupp.get(gruppa[1]) > 0) {
                    builder.append("<a href=\"#").append(escapeHtml(gruppa[1])).append("\">").append(escapeHtml(gruppa[1])).append("</a>").append("\t");
                }
            }
            builder.append("\n</span>");
            groupHref = builder.toString();
        }
    }

    /**
     * Encodes HTML special characters with TextUtils.htmlEncode after converting the value to
     * text; null stays null.
     */
    private static String escapeHtml(Object value) {    //текст для вывода в HTML
        return value == null ? null : TextUtils.htmlEncode(String.valueOf(value));
    }
}
