/*
 * Holds the single in-memory copy of a competition database, the per-screen shared data and the
 * program settings, all in static fields that every screen reads and writes directly. Loading runs
 * in a fixed order: zagruzkaDann clears everything and reads the saved files one by one.
 * addStrokaInBase buffers participant, checkpoint, course and finish rows by key, and stores group
 * and team rows directly. raschetBase must run once all rows are in; it builds virtual courses,
 * checkpoints, ordinary courses, participants and finishes in that order, then empties the
 * buffers. Changes are saved by appending rows to Baza.sfrx or by rewriting small files, and
 * settings are saved through Jon's preference helpers. The current day (1-based) selects the
 * per-day fields and list entries that most methods use.
 */
package com.melrinex.software.sfrphone.classnew;

import android.util.Log;

import com.melrinex.software.sfrphone.MainActivity;
import com.melrinex.software.sfrphone.filesdop.FilesUtils;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * База соревнований (Baza.sfrx), настройки программы и общие данные экранов.
 * Все члены статические.
 */
public class StartBaseClass {
    /**
     * Prefix for every log tag in this class; each log message also carries the line from
     * Jon.logWithLineNumber.
     */
    private static final String TAG = "StartBaseClass";
    /**
     * Returned unchanged by getVersionFile.
     */
    private static final String VERSION_FILE = "SFRX1"; //метка версии в первой строке Baza.sfrx

    /** тексты снятия; первая буква латинская "c" - по ней ищут снятых (contains("c")) */
    public static final String[] arrSnjat = {"c\u043d\u044f\u0442", "c\u043d\u044f\u0442 (\u0437\u0430\u043f\u0440.)", "c\u043d\u044f\u0442 (\u043a/\u0432)"};

    //================== шапка базы ===================================
    private static String baseSorName = "";     //название соревнований
    /**
     * Sets the row lengths for the whole base: a group row has 7+6*days fields and a participant
     * row has 13+7*days fields. The header must therefore be read before 'g' and 'c' rows are
     * padded.
     */
    private static int kolDaysSor = 1;          //количество дней
    private static int vidSor = 0;              //0 - личные, 1 - эстафета
    /**
     * Read by tranformNumberTo and tranformNumberEnd, which take effect only when vidSor is 1.
     */
    private static int styleNumber = 0;         //вид номера эстафеты: 0 - 24.1, 1 - 241, 2 - 1024
    private static int styleName = 0;           //вид ввода фамилии и имени
    /**
     * Set by zagruzkaDann when reading the "baza" file returns text that is not empty and is not
     * "error".
     */
    private static boolean fileBaseYes = false; //база загружена
    private static String fileBaseName = "";
    private static String fileBasePath = "";

    //================== данные базы ===================================
    private static final Map<String, SportsmenClass> sportsmenMap = new LinkedHashMap<>();     //ключ участника - участник
    /**
     * Lookup is by the number as a string. getSportsmenPoNumInDay goes through this map, so
     * raschetBase skips and logs any finish whose number is not registered here.
     */
    private static final Map<String, String> numKluchMap = new HashMap<>();                    //номер - ключ участника
    /**
     * raschetBase rebuilds this map with the participant's current number on every day;
     * setMapKluchUchListDaysNum then changes single days.
     */
    private static final Map<String, String[]> kluchNomerDaysMap = new LinkedHashMap<>();      //ключ участника - номера по дням
    private static final Map<String, String[]> gruppMap = new LinkedHashMap<>();               //ключ группы - строка группы
    private static final Map<String, String[]> komandMap = new LinkedHashMap<>();              //ключ команды - строка команды
    /**
     * Keyed by checkpoint number, not by index; getmaxIndPunktKP scans the values for the highest
     * index.
     */
    private static final Map<Integer, PunktKPClass> punktKPMap = new LinkedHashMap<>();        //номер КП - КП
    /**
     * setBaseCourseMapOcad takes a new global index as the combined size of this map and the
     * virtual map, so both share one index space.
     */
    private static final Map<Integer, DistantClass> baseCourseMap = new LinkedHashMap<>();     //глобальный индекс - дистанция
    private static final Map<Integer, DistantClass> virtualKpCourseMap = new LinkedHashMap<>();//номер виртуального КП - дистанция
    /**
     * Filled only for course type 2 by setListKpBonusShtrafVirtOne; each inner map keeps its
     * checkpoints in insertion order.
     */
    private static final Map<Integer, Map<Integer, Integer>> kpBonusShtrafVirtMap = new HashMap<>(); //вирт. КП - (КП - баллы/время)
    private static final Map<String, String[]> kluchStrFinishMap = new LinkedHashMap<>();     //ключ финиша - строка финиша
    private static final Map<Integer, DisziplinaClass> disziplinesMap = new LinkedHashMap<>(); //день - дисциплина
    private static final Map<String, String[]> organizationMap = new LinkedHashMap<>();        //строки "h"
    private static final Map<String, String[]> dopShapkaMap = new LinkedHashMap<>();           //строки "f"
    private static boolean virtualKPYes = false;
    private static boolean distantNomerYes = false;
    private static int maxKolKpInDistAll = 0;

    //строки базы до расчета (raschetBase): участники, КП, дистанции, финиши
    private static final Map<String, String[]> strokiC = new LinkedHashMap<>();
    /**
     * These four buffers live only between addStrokaInBase and the end of raschetBase; clearBase
     * also empties them.
     */
    private static final Map<String, String[]> strokiK = new LinkedHashMap<>();
    private static final Map<String, String[]> strokiD = new LinkedHashMap<>();
    private static final Map<String, String[]> strokiS = new LinkedHashMap<>();

    //================== старт ===================================
    private static final List<String> numOKList = new ArrayList<>();      //номера записанных чипов
    /**
     * Each entry is "number;time". It grows and shrinks by index alongside numOKList, through
     * separate methods.
     */
    private static final List<String> numOKTimeList = new ArrayList<>();  //"номер;время"

    //================== кеш блоков чипа ===================================
    private static final Map<String, LinkedHashMap<Integer, String>> keshBlokov = new HashMap<>();
    /**
     * Never reset, not even when cacheData clears the cache, so a key handed out earlier in the
     * run is never issued again.
     */
    private static int schetKesh = 0;

    //================== протоколы, очки, бонусы ===================================
    private static final Map<Integer, Object> mapParamProtokol = new HashMap<>();
    /**
     * Keys are "score_table" or "score_table_" plus a type, built in setTableOchkiOne.
     */
    private static final Map<String, Map<Integer, Integer>> tablOchkiMap = new HashMap<>();
    private static final Map<String, List<String[]>> bonusKpInGruppMap = new LinkedHashMap<>();
    /**
     * Each entry is "name\taddress"; the list is written back to terminal.txt by
     * getSetYesTerminal.
     */
    private static final List<String> terminalList = new ArrayList<>();

    //================== настройки ===================================
    private static int currentDaySor = 1;
    /**
     * This setting and every other one below is saved to preferences by its setter, so a new value
     * survives a restart.
     */
    private static int startLinies = 1;
    private static boolean clearRegistr = true;
    private static boolean autoStartRegistr = false;
    private static int actionNumRegistr = 0;
    private static int vidProgrammist = 8;
    private static int poiskVsegda = 1;
    private static int sortSp = 0;
    private static int filtrSp = 0;
    private static boolean printAuto = false;
    private static int printWidth = 48;
    private static String printerType = "";
    private static String printerBtName = "";
    private static String printerBtAdress = "";
    private static String printerUsbName = "";
    private static int btUsbTip = 0;
    private static boolean orgeoYesNo = false;
    private static int shetOrgeo = 0;
    private static long timeOrgeofinish = 0;
    private static String errOrgeo = "";

    //=================================================================================================
    //  Загрузка базы
    //=================================================================================================

    /** загрузка сохраненных файлов при старте программы */
    public static boolean zagruzkaDann() {
        // Clearing first means a repeated call reloads everything instead of merging into the
        // previous data.
        clearBase();
        // StartLog первым: номера стартовавших нужны при создании участников
        String[][] faily = {
                {getFileNameStartlog(), "StartLog"},
                {"Baza.sfrx", "baza"},
                {"score_table.txt", "score_table.txt"},
                {"score_table_estafeta.txt", "score_table_estafeta.txt"},
                {"score_table_kp.txt", "score_table_kp.txt"},
                {"Bonus_table_KPGrupp.txt", "Bonus_table_KPGrupp.txt"},
                {"terminal.txt", "terminal"}};
        // Each file is opened on its own; a missing file raises an IOException, which is logged,
        // and loading goes on with the next entry.
        for (String[] f : faily) {
            try (FileInputStream stream = MainActivity.CONTEXT.openFileInput(f[0])) {
                String txt = FilesUtils.readFiles(stream, f[1], null, 1, false);
                // Only the "baza" entry sets the loaded flag; the other files are read for their
                // side effects.
                if (f[1].equals("baza")) fileBaseYes = txt.length() > 0 && !txt.equals("error");
            } catch (IOException e) {
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Файла нет " + f[0]);
            }
        }
        Jon.setPreffersNull("", MainActivity.STATUSPROGRAMM, false, 0);
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "База загружена: " + fileBaseYes + " участников " + sportsmenMap.size());
        // Returns true even when every file was missing; callers learn whether a base is loaded
        // from getFileBaseYes.
        return true;
    }

    public static String getVersionFile() {
        return VERSION_FILE;
    }

    /** шапка: версия, название, дней, вид соревнований, вид номера, вид имени */
    public static void setOneStrokaBase(String line) {
        // Fields are split on tabs and field 0, the version mark, is not read here. pole and
        // chislo fall back to defaults, so "SFRX1\tCup\t\tx" gives name "Cup", 1 day and type 0
        // instead of throwing.
        String[] arr = line.split("\t");
        baseSorName = pole(arr, 1).trim();
        kolDaysSor = chislo(pole(arr, 2), 1);
        vidSor = chislo(pole(arr, 3), 0);
        styleNumber = chislo(pole(arr, 4), 0);
        styleName = chislo(pole(arr, 5), 0);
    }

    public static void setDisziplinesListOne(String line) {
        try {
            DisziplinaClass d = new DisziplinaClass(line);
            // A discipline with an index already in the map replaces it but keeps its original
            // position in the LinkedHashMap.
            disziplinesMap.put(d.getInd(), d);
        } catch (Exception e) {
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Ошибка в строке дисциплины: " + line);
        }
    }

    public static void setOrganizationListOne(String[] arr) {
        // Unlike zamenit, put on an existing key keeps the key's original position in the map.
        organizationMap.put(arr[0].trim(), arr);
    }

    public static void setDopshapkaListOne(String[] arr) {
        dopShapkaMap.put(arr[0].trim(), arr);
    }

    /** строка базы запоминается по ключу, поздняя строка с тем же ключом заменяет раннюю */
    public static void addStrokaInBase(String[] arr) {
        // The first character of the trimmed key picks the section. Sections 'c', 'k', 'd' and 's'
        // are buffered for raschetBase, while groups and teams go straight into their maps.
        String kluch = arr[0].trim();
        if (kluch.length() == 0) {
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Строка базы без ключа: " + String.join("\t", arr));
            return;
        }
        switch (kluch.charAt(0)) {
            case 'c': zamenit(strokiC, kluch, arr); break;
            case 'k': zamenit(strokiK, kluch, arr); break;
            case 'd': zamenit(strokiD, kluch, arr); break;
            case 's': zamenit(strokiS, kluch, arr); break;
            // Group rows are padded to the day-dependent length, for example 19 fields for 2 days,
            // so the per-day fields at d*6+1 and d*6+2 always exist.
            case 'g': zamenit(gruppMap, kluch, dopolnit(arr, 7 + 6 * kolDaysSor)); break;
            case 't': zamenit(komandMap, kluch, dopolnit(arr, 2)); break;
            default:
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Неизвестная строка базы: " + String.join("\t", arr));
        }
    }

    /** создание объектов базы после чтения всех строк */
    public static void raschetBase(boolean regRead) {
        // виртуальные дистанции раньше КП и обычных дистанций
        for (String[] arr : strokiD.values()) {
            // Field 5 equal to "2" marks a virtual-control course. These are built first, with
            // newKp false, so the checkpoint and ordinary-course passes below already see them.
            // sozdatDist does not keep the built object.
            if (pole(arr, 5).trim().equals("2")) sozdatDist(arr, false);
        }
        for (String[] arr : strokiK.values()) {
            try {
                PunktKPClass kp = new PunktKPClass(String.join("\t", arr));
                // A later checkpoint row with the same number replaces the earlier object.
                punktKPMap.put(kp.getNumKP(), kp);
            } catch (Exception e) {
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Ошибка в строке КП: " + String.join("\t", arr));
            }
        }
        // обычные дистанции создают недостающие КП
        for (String[] arr : strokiD.values()) {
            if (!pole(arr, 5).trim().equals("2")) sozdatDist(arr, true);
        }
        // Expected participant row length; with 2 days it is 13+14 = 27 fields.
        int dlina = 13 + 7 * kolDaysSor;
        for (String[] arr : strokiC.values()) {
            try {
                String[] s = arr;
                if (s.length < dlina) {
                    // пустые поля в конце строки теряются при split, последний пробел их сохраняет
                    s = dopolnit(arr, dlina);
                    // Example: a 20-field row in a 2-day base is padded to 27 fields and field 26
                    // becomes " ", so the tab-joined string keeps all 27 columns when it is split
                    // again.
                    if (s[dlina - 1].length() == 0) s[dlina - 1] = " ";
                }
                // The second argument tells the participant whether its number (field 1) was in
                // StartLog. This is why StartLog is read before the base in zagruzkaDann.
                SportsmenClass sportsmen = new SportsmenClass(String.join("\t", s), numOKList.contains(arr[1]));
                sportsmenMap.put(sportsmen.getKluch(), sportsmen);
            } catch (Exception e) {
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Ошибка в строке участника: " + String.join("\t", arr));
            }
        }
        for (String[] arr : strokiS.values()) {
            try {
                // Field 1 of a finish row is the participant number, resolved through numKluchMap.
                SportsmenClass sportsmen = getSportsmenPoNumInDay(arr[1]);
                if (sportsmen == null) {
                    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Нет участника для финиша: " + String.join("\t", arr));
                    continue;
                }
                // The inner-class instance is created with this participant as its outer object;
                // nothing is stored here.
                sportsmen.new FinishDaysUchastnik(arr);
            } catch (Exception e) {
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Ошибка в строке финиша: " + String.join("\t", arr));
            }
        }
        kluchNomerDaysMap.clear();
        for (SportsmenClass s : sportsmenMap.values()) {
            String[] n = new String[kolDaysSor];
            // Example: with 3 days and number "15" the entry becomes {"15","15","15"}.
            Arrays.fill(n, s.getNumber());
            kluchNomerDaysMap.put(s.getKluch(), n);
        }
        // Emptying the buffers keeps a second raschetBase from building the same rows twice.
        strokiC.clear();
        strokiK.clear();
        strokiD.clear();
        strokiS.clear();
        // текущий день должен быть днем этой базы
        if (currentDaySor > kolDaysSor) setCurrentDaySor(1);
        // Only logs the counts; kluchStrFinishMap is not filled by this method.
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Расчет базы: участников " + sportsmenMap.size() + " групп " + gruppMap.size()
                + " КП " + punktKPMap.size() + " дистанций " + baseCourseMap.size() + " финишей " + kluchStrFinishMap.size());
    }

    /**
     * Leaves the StartLog lists, the chip-block cache, the settings and the stored file name and
     * path untouched.
     */
    public static void clearBase() {
        sportsmenMap.clear();
        numKluchMap.clear();
        kluchNomerDaysMap.clear();
        gruppMap.clear();
        komandMap.clear();
        punktKPMap.clear();
        baseCourseMap.clear();
        virtualKpCourseMap.clear();
        kpBonusShtrafVirtMap.clear();
        kluchStrFinishMap.clear();
        disziplinesMap.clear();
        organizationMap.clear();
        dopShapkaMap.clear();
        strokiC.clear();
        strokiK.clear();
        strokiD.clear();
        strokiS.clear();
        baseSorName = "";
        kolDaysSor = 1;
        vidSor = 0;
        styleNumber = 0;
        styleName = 0;
        virtualKPYes = false;
        distantNomerYes = false;
        maxKolKpInDistAll = 0;
        fileBaseYes = false;
    }

    public static boolean getFileBaseYes() {
        return fileBaseYes;
    }

    public static void setFileBaseYes(boolean yes) {
        fileBaseYes = yes;
    }

    public static String getFileBaseName() {
        return fileBaseName;
    }

    public static void setFileBaseName(String name) {
        fileBaseName = name;
    }

    public static void setFileBasePath(String path) {
        fileBasePath = path;
    }

    public static String getBaseSorName() {
        return baseSorName;
    }

    public static int getKolDaysSor() {
        return kolDaysSor;
    }

    public static int getVidSor() {
        return vidSor;
    }

    public static int getStyleNumber() {
        return styleNumber;
    }

    public static int getStyleName() {
        return styleName;
    }

    public static Map<Integer, DisziplinaClass> getDisziplinesList() {
        return disziplinesMap;
    }

    public static String getCurrent_date() {
        return Jon.setCurrent_date();
    }

    /** kluch_nomer_days.txt: ключ \t номер 1 дня \t номер 2 дня ... */
    public static String getStringKluchUchListDaysNum() {
        // Writes one line per participant in map order, for example "c5\t15\t15\n" for two days.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : kluchNomerDaysMap.entrySet()) {
            sb.append(e.getKey()).append("\t").append(String.join("\t", e.getValue())).append("\n");
        }
        return sb.toString();
    }

    /**
     * day is 1-based and must lie within 1..kolDaysSor, or the array store throws. A key seen for
     * the first time gets "" for all other days.
     */
    public static void setMapKluchUchListDaysNum(int day, String kluch, String number) {
        String[] n = kluchNomerDaysMap.get(kluch);
        if (n == null) {
            n = new String[kolDaysSor];
            Arrays.fill(n, "");
            kluchNomerDaysMap.put(kluch, n);
        }
        n[day - 1] = number;
    }

    //=================================================================================================
    //  Участники и номера
    //=================================================================================================

    public static Map<String, SportsmenClass> getSportsInBaseMap() {
        return sportsmenMap;
    }

    public static void setSportsInBaseMapOne(SportsmenClass sportsmen) {
        sportsmenMap.put(sportsmen.getKluch(), sportsmen);
    }

    public static SportsmenClass getSportsPoKluchInBaseMap(String kluch) {
        return sportsmenMap.get(kluch);
    }

    public static int getSportsmenBaseMapSize() {
        return sportsmenMap.size();
    }

    public static SportsmenClass getSportsmenPoNumInDay(String number) {
        return sportsmenMap.get(numKluchMap.get(number));
    }

    public static String getKluchUchPoNumSegodnja(String number) {
        return numKluchMap.get(number);
    }

    public static void setKluchUchPoNumInDay(String number, String kluch) {
        numKluchMap.put(number, kluch);
    }

    public static void removeNumKluchInBaseMap(String number) {
        numKluchMap.remove(number);
    }

    /**
     * Numbers that do not parse, such as empty ones, are skipped; an empty base gives 0, so the
     * next free number is 1.
     */
    public static int getMaxNumbInBase() {
        int max = 0;
        for (SportsmenClass s : sportsmenMap.values()) {
            try {
                max = Math.max(max, Integer.parseInt(s.getNumber().trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return max;
    }

    /*
     * Номер эстафеты. В базе, StartLog и поиске номер хранится как "этап+команда": "124" - команда 24,
     * этап 1 (так его разбирают протокол, следующий этап в SportsmenClass, сортировка списка участников,
     * счетчик этапов на старте, новый номер getMaxNumbInBase()+1 с этапом "1"). Команда без ведущих нулей.
     * На экране и в чипе номер показывается по стилю базы (режимы 0 и 1 дают одно и то же):
     *   стиль 0 - "24.1" (команда.этап; при записи в чип ".1" отрезается),
     *   стиль 1 - "241"  (команда+этап),
     *   стиль 2 - "1024" (этап+команда не короче 3 цифр).
     * tranformNumberEnd - обратное преобразование (флаг разбор не меняет); в стиле 0 номер без точки
     * (калькулятор старта) - это команда, этап 1. Для личных соревнований номер не меняется.
     */
    public static String tranformNumberTo(String number, int mode) {
        // Traced for "124" (team 24, leg 1): style 0 gives "24.1", style 1 gives "241", style 2
        // pads the team to "024" and gives "1024". A single-character number comes back unchanged.
        if (vidSor != 1 || number.length() < 2) return number;
        String etap = number.substring(0, 1);
        String komanda = number.substring(1);
        if (styleNumber == 0) return komanda + "." + etap;
        if (styleNumber == 1) return komanda + etap;
        while (komanda.length() < 3) komanda = "0" + komanda;
        return etap + komanda;
    }

    /**
     * Traced: style 0 "24.1" to "124" and "24" to "124"; style 1 "241" to "124"; style 2 "1024" to
     * "1"+"024" to "124". The regex keeps at least one digit, so style 2 "1000" gives "10".
     */
    public static String tranformNumberEnd(String number, boolean flag) {
        if (vidSor != 1 || number.length() == 0) return number;
        String etap, komanda;
        if (styleNumber == 0) {
            int t = number.lastIndexOf('.');
            if (t < 0) {
                etap = "1";
                komanda = number;
            } else {
                etap = number.substring(t + 1);
                komanda = number.substring(0, t);
            }
        } else {
            if (number.length() < 2) return number;
            if (styleNumber == 1) {
                etap = number.substring(number.length() - 1);
                komanda = number.substring(0, number.length() - 1);
            } else {
                etap = number.substring(0, 1);
                komanda = number.substring(1);
            }
        }
        return etap + komanda.replaceFirst("^0+(?=.)", "");
    }

    /** {команда, этап} номера эстафеты в форме базы */
    public static Integer[] getNumEstafeta(String number) {
        // "124" gives {24, 1}. Both parts must be digits, and the number needs at least two
        // characters, or parseInt throws.
        return new Integer[]{Integer.parseInt(number.substring(1)), Integer.parseInt(number.substring(0, 1))};
    }

    /** количество участников по названию группы, все группы есть в карте */
    public static Map<String, Integer> getKolPoGrupp() {
        // Counting is by group name, not key. A participant whose group name matches no group row
        // is not counted, and two groups with the same name share one counter.
        Map<String, Integer> kol = new HashMap<>();
        for (String[] g : gruppMap.values()) kol.put(g[1], 0);
        for (SportsmenClass s : sportsmenMap.values()) {
            Integer k = kol.get(s.getGroupName());
            if (k != null) kol.put(s.getGroupName(), k + 1);
        }
        return kol;
    }

    //=================================================================================================
    //  Группы и команды
    //=================================================================================================

    public static Map<String, String[]> getkluchStrGruppMap() {
        return gruppMap;
    }

    public static void setkluchStrGruppMapOne(String[] grupp) {
        gruppMap.put(grupp[0].trim(), grupp);
    }

    /** все строки групп по порядку номера ключа: позиция в списке = индекс группы */
    public static ArrayList<String[]> getNameGruppList() {
        // Sorts a new list by the int that Jon.IntIndexIsKluchStrig derives from each key; the row
        // arrays themselves are shared with gruppMap.
        ArrayList<String[]> list = new ArrayList<>(gruppMap.values());
        Collections.sort(list, (o1, o2) -> Integer.compare(Jon.IntIndexIsKluchStrig(o1[0].trim()), Jon.IntIndexIsKluchStrig(o2[0].trim())));
        return list;
    }

    /** новая группа: дистанция текущего дня indDist, в другие дни нет дистанции */
    public static String[] setNewGruppaString(String name, int indDist) {
        // Layout for 2 days: 19 fields, with day 1 using fields 7 (course index) and 8 (control
        // time) and day 2 using fields 13 and 14. Every day other than the current one gets course
        // -1.
        String[] g = new String[7 + 6 * kolDaysSor];
        Arrays.fill(g, "");
        g[0] = Jon.getNewKluchRazdel(gruppMap, "g", 0);
        g[1] = name;
        g[6] = "0"; //взнос
        for (int d = 1; d <= kolDaysSor; d++) {
            g[d * 6 + 1] = String.valueOf(d == currentDaySor ? indDist : -1);
            g[d * 6 + 2] = "0"; //контрольное время
        }
        gruppMap.put(g[0], g);
        return g;
    }

    public static Map<String, String[]> getCommandsList() {
        return komandMap;
    }

    public static String addNewKomand(String name) {
        // Returns the new row joined with tabs, "key\tname".
        String[] k = {Jon.getNewKluchRazdel(komandMap, "t", 0), name};
        komandMap.put(k[0], k);
        return String.join("\t", k);
    }

    /** вид дистанции группы в текущий день, 0 если дистанции нет */
    public static int getTipDistGruppTekDay(int indGrupp) {
        // A group with no row, with course -1, or with an index missing from baseCourseMap gives
        // 0.
        DistantClass d = baseCourseMap.get(getIndDistGrupp(indGrupp, currentDaySor));
        return d != null ? d.getVidCourse() : 0;
    }

    /** контрольное время группы в текущий день в мс (поле дня [день*6+2]: чч:мм:сс или минуты), 0 - нет */
    public static long getKontrolVGruppIndDistTekDay(int indGrupp) {
        // Example: "90" gives 90*60000 = 5,400,000 ms; an empty or unparsable field lands in the
        // catch and gives 0.
        String[] g = gruppMap.get(Jon.getNewKluchRazdel(null, "g", indGrupp));
        if (g == null) return 0;
        String v = pole(g, currentDaySor * 6 + 2).trim();
        try {
            if (v.contains(":")) return Jon.strokaTimeToLongRezult(v);
            return Long.parseLong(v) * 60000L;
        } catch (Exception e) {
            return 0;
        }
    }

    //=================================================================================================
    //  Дистанции и КП
    //=================================================================================================

    public static Map<Integer, DistantClass> getBaseCourseMap() {
        return baseCourseMap;
    }

    public static void setBaseCourseMapOne(int index, DistantClass dist) {
        baseCourseMap.put(index, dist);
    }

    public static Map<Integer, DistantClass> getVirtualKpCouseMap() {
        return virtualKpCourseMap;
    }

    public static void setVirtualKpCouseMapOne(DistantClass dist) {
        virtualKpCourseMap.put(dist.getNomerVirtualKP(), dist);
    }

    public static boolean getVirtualKPYes() {
        return virtualKPYes;
    }

    public static void setVirtualKPYes(boolean yes) {
        virtualKPYes = yes;
    }

    public static Map<Integer, PunktKPClass> getPunktKPMap() {
        return punktKPMap;
    }

    public static int getmaxIndPunktKP() {
        int max = -1;
        // Starts from -1, so an empty checkpoint map gives -1.
        for (PunktKPClass kp : punktKPMap.values()) max = Math.max(max, kp.getIndKP());
        return max;
    }

    public static int getMaxKolKpInDistAll() {
        return maxKolKpInDistAll;
    }

    public static void setMaxKolKpInDistAll(int kol) {
        maxKolKpInDistAll = kol;
    }

    public static boolean getDistantNomerYes() {
        return distantNomerYes;
    }

    public static void setDistantNomerYes(boolean yes) {
        distantNomerYes = yes;
    }

    /** для виртуального контроля (вид 2): КП - баллы/время */
    public static void setListKpBonusShtrafVirtOne(int vid, int nomerVirtualKP, int nomerKp, int znach) {
        // Any type other than 2 is ignored. A repeated checkpoint for the same virtual control
        // replaces its value.
        if (vid == 2) {
            kpBonusShtrafVirtMap.computeIfAbsent(nomerVirtualKP, k -> new LinkedHashMap<>()).put(nomerKp, znach);
        }
    }

    public static Map<Integer, Integer> getListKpBonusShtrafVirt(int nomerVirtualKP) {
        // Returns null, not an empty map, for a virtual control that has no entries.
        return kpBonusShtrafVirtMap.get(nomerVirtualKP);
    }

    public static DistantClass getDistantPoInd(int index) {
        return baseCourseMap.get(index);
    }

    /** дистанция, привязанная к номеру участника в этот день */
    public static DistantClass getCourseToNumUch(String number, int day) {
        // The number "0" means the course is bound to no participant, so it never matches. The
        // first match in map order is returned.
        for (DistantClass d : baseCourseMap.values()) {
            if (d.getDayCourse() == day && !d.getNomerUchF().equals("0") && d.getNomerUchF().equals(number)) return d;
        }
        return null;
    }

    /**
     * The loop does not stop at a match, so when several courses on that day share the name, the
     * last one in map order wins; no match gives -1.
     */
    public static int getCourseIndexPoName(String name, int day) {
        int ind = -1;
        for (DistantClass d : baseCourseMap.values()) {
            if (d.getDayCourse() == day && d.getNameCourse().equals(name)) ind = d.getGlobalIndCourse();
        }
        return ind;
    }

    /** название группы - предлагаемая дистанция текущего дня (по группе из Ocad или текущая) */
    public static Map<String, String> getBaseCourseMapPoGrupp() {
        // Groups come in getNameGruppList order. A course whose Ocad group name matches is
        // preferred, with the last match winning. Otherwise the group's own course field for the
        // day is used, and the value stays null if neither exists.
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] g : getNameGruppList()) {
            String nazv = null;
            for (DistantClass d : baseCourseMap.values()) {
                if (d.getDayCourse() == currentDaySor && d.getNameGrupp().equals(g[1])) nazv = d.getNameCourse();
            }
            if (nazv == null) {
                DistantClass d = baseCourseMap.get(chislo(pole(g, currentDaySor * 6 + 1), -1));
                if (d != null) nazv = d.getNameCourse();
            }
            map.put(g[1], nazv);
        }
        return map;
    }

    /**
     * Загрузка дистанций Ocad (строки "группа;дистанция;номер;длина;набор;старт;метры;КП;...").
     * indNach >= 0 - заменяем дистанции начиная с этого индекса, иначе добавляем.
     * Новые дистанции и КП дописываются в Baza.sfrx.
     */
    public static int setBaseCourseMapOcad(String text, int indNach) {
        // Index trace: with indNach 3 and courses 0..4 present, the first lines replace 3 and 4.
        // Once ind reaches an index not in the map it becomes -1, and the remaining lines are
        // appended at the combined size of both course maps.
        int kol = 0;
        int ind = indNach;
        StringBuilder zapis = new StringBuilder();
        for (String line : text.split("\n")) {
            if (line.trim().length() == 0) continue;
            try {
                if (ind >= 0 && !baseCourseMap.containsKey(ind)) ind = -1;
                int index = ind >= 0 ? ind : baseCourseMap.size() + virtualKpCourseMap.size();
                DistantClass d = new DistantClass(line.split(";"), index);
                zapis.append(d.getCourseString()).append("\n");
                for (int nkp : d.getKpCourseSpisok()) {
                    if (!punktKPMap.containsKey(nkp)) {
                        PunktKPClass kp = new PunktKPClass(nkp, -1);
                        punktKPMap.put(nkp, kp);
                        zapis.append(kp.getKPStroka()).append("\n");
                    }
                }
                kol++;
                // A failed line goes to the catch before this point, so it neither counts nor
                // advances the replacement index.
                if (ind >= 0) ind++;
            } catch (Exception e) {
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Ошибка в строке Ocad: " + line);
            }
        }
        // Only new course rows and newly created checkpoint rows are collected, and they are
        // appended to the end of the base file.
        if (zapis.length() > 0) FilesUtils.saveTxtDocumentLocal(MainActivity.CONTEXT, "Baza.sfrx", zapis.toString(), "append");
        return kol;
    }

    /** количество участников групп, у которых в текущий день эта дистанция */
    public static int getSportsmenStartPoGruppam(int indDist) {
        // Counts through each participant's group row for the current day, so participants whose
        // group has no row are never counted.
        int kol = 0;
        for (SportsmenClass s : sportsmenMap.values()) {
            if (getIndDistGrupp(s.getGroupInd(), currentDaySor) == indDist) kol++;
        }
        return kol;
    }

    //=================================================================================================
    //  Старт и финиш
    //=================================================================================================

    public static List<String> getNumOKList() {
        return numOKList;
    }

    public static void setNumOKListOne(String number) {
        numOKList.add(number);
    }

    public static void removeNumOKListOne(int index) {
        numOKList.remove(index);
    }

    public static List<String> getNumOKTimelist() {
        return numOKTimeList;
    }

    public static void setNumOKTimelistOne(String numTime) {
        numOKTimeList.add(numTime);
    }

    public static void removeNumOKTimelistOne(int index) {
        numOKTimeList.remove(index);
    }

    /** StartLog очищен: списки и отметки старта текущего дня */
    public static void clearStartLog() {
        // Only the current day's start marks are reset; other days keep theirs.
        numOKList.clear();
        numOKTimeList.clear();
        for (SportsmenClass s : sportsmenMap.values()) {
            s.getDaysStartList().get(currentDaySor - 1).setStarOkk(false);
        }
    }

    public static String getFileNameStartlog() {
        return "StartLog.txt";
    }

    /**
     * Отметки StartLog в базу на текущий день: номера из списка стартовали, у остальных со стартовым
     * временем, без финиша и без результата ставится "н/с", их строки дописываются в Baza.sfrx.
     */
    public static boolean startLogReadInBase(List<String> nomera) {
        // An empty list returns false before any change, so an empty StartLog never marks everyone
        // as not started. A start time of "" or "00:00:00" counts as no start time.
        if (nomera.size() == 0) return false;
        int d = currentDaySor - 1;
        StringBuilder zapis = new StringBuilder();
        for (SportsmenClass s : sportsmenMap.values()) {
            SportsmenClass.StartDaysUchastnik den = s.getDaysStartList().get(d);
            boolean ok = nomera.contains(s.getNumber());
            den.setStarOkk(ok);
            String start = den.getStartUch();
            if (!ok && start.length() > 0 && !start.equals("00:00:00") && s.getDaysFinishList().get(d) == null
                    && den.getRezultUch().length() == 0) {
                den.setRezultUch("н/с");
                // The changed row is appended instead of rewriting the file; on the next load
                // addStrokaInBase lets a later row with the same key replace the earlier one.
                zapis.append(s.getStrokaUshastnik()).append("\n");
            }
        }
        if (zapis.length() > 0) FilesUtils.saveTxtDocumentLocal(MainActivity.CONTEXT, "Baza.sfrx", zapis.toString(), "append");
        return true;
    }

    /** разные времена старта текущего дня по возрастанию (новый список) */
    public static List<String> getStartTimesList() {
        // TreeSet removes duplicates and sorts as strings, which matches time order for
        // zero-padded "hh:mm:ss", for example "09:30:00" before "10:00:00".
        TreeSet<String> times = new TreeSet<>();
        for (SportsmenClass s : sportsmenMap.values()) {
            String st = s.getDaysStartList().get(currentDaySor - 1).getStartUch();
            if (st.length() > 0 && !st.equals("00:00:00")) times.add(st);
        }
        return new ArrayList<>(times);
    }

    public static Map<String, String[]> getKluchStrFinishBaseMap() {
        return kluchStrFinishMap;
    }

    public static void setKluchStrFinishBaseMapOne(String[] arr) {
        kluchStrFinishMap.put(arr[0], arr);
    }

    /** ключ участника - ключи его финиша в текущий день */
    public static Map<String, List<String>> getCurrentDayNumKluchFinishMap() {
        // Each list holds one finish key and is a mutable ArrayList, so callers can add more keys
        // to it.
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (SportsmenClass s : sportsmenMap.values()) {
            SportsmenClass.FinishDaysUchastnik f = s.getDaysFinishList().get(currentDaySor - 1);
            if (f != null) map.put(s.getKluch(), new ArrayList<>(Collections.singletonList(f.getKluchF())));
        }
        return map;
    }

    /** по каждому дню: ключ финиша - ключ участника */
    public static List<Map<String, String>> getKluchFinishAllDaysList() {
        // List index d holds day d+1. Participants are scanned in map order, so a finish key
        // shared by two participants keeps the later one.
        List<Map<String, String>> list = new ArrayList<>();
        for (int d = 0; d < kolDaysSor; d++) list.add(new LinkedHashMap<>());
        for (SportsmenClass s : sportsmenMap.values()) {
            for (int d = 0; d < kolDaysSor; d++) {
                SportsmenClass.FinishDaysUchastnik f = s.getDaysFinishList().get(d);
                if (f != null) list.get(d).put(f.getKluchF(), s.getKluch());
            }
        }
        return list;
    }

    public static boolean getNumbInFinishYes(String number, int day) {
        // day is 1-based; an unknown number gives false.
        SportsmenClass s = getSportsmenPoNumInDay(number);
        return s != null && s.getDaysFinishList().get(day - 1) != null;
    }

    /** перепроверка всех финишей текущего дня, измененные строки дописываются в Baza.sfrx */
    public static boolean proverkaFinishAll(MainActivity activity, boolean flag) {
        int d = currentDaySor - 1;
        StringBuilder zapis = new StringBuilder();
        // Iterates over a snapshot of the values, so proverkaChipa may change sportsmenMap without
        // a ConcurrentModificationException.
        for (SportsmenClass s : new ArrayList<>(sportsmenMap.values())) {
            SportsmenClass.FinishDaysUchastnik f = s.getDaysFinishList().get(d);
            // без списка отметок перепроверять нечего
            if (f == null || f.getListChip().length() == 0) continue;
            try {
                // The participant row and the finish row are captured before and after the
                // recheck, and only rows that changed are appended. A non-empty return from
                // proverkaChipa is appended as an extra row.
                String bilo = s.getStrokaUshastnik() + "\n" + f.getStrfinish();
                String sled = f.proverkaChipa(false);
                String stalo = s.getStrokaUshastnik() + "\n" + f.getStrfinish();
                if (!stalo.equals(bilo)) zapis.append(stalo).append("\n");
                if (sled.length() > 0) zapis.append(sled).append("\n");
            } catch (Exception e) {
                // A failure is logged for that participant only, and the loop goes on; the method
                // always returns true.
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Ошибка перепроверки " + s.getNumber() + " " + e);
            }
        }
        if (zapis.length() > 0) FilesUtils.saveTxtDocumentLocal(activity, "Baza.sfrx", zapis.toString(), "append");
        return true;
    }

    //=================================================================================================
    //  Кеш блоков чипа
    //=================================================================================================

    /** новая запись блоков, возвращает её ключ; clear - забыть прежние записи */
    public static String cacheData(LinkedHashMap<Integer, String> bloki, boolean clear) {
        // The blocks are copied into a new map, so later changes by the caller do not reach the
        // cache. Keys run "b1", "b2" and so on, and after a clear the next key is still "b" plus
        // the following counter value.
        if (clear) keshBlokov.clear();
        String kluch = "b" + (++schetKesh);
        keshBlokov.put(kluch, new LinkedHashMap<>(bloki));
        return kluch;
    }

    public static void setCacheKluchAdd(String kluch, LinkedHashMap<Integer, String> bloki) {
        // Merges into the existing entry or a new one; a block number already present is
        // overwritten.
        keshBlokov.computeIfAbsent(kluch, k -> new LinkedHashMap<>()).putAll(bloki);
    }

    public static LinkedHashMap<Integer, String> getLinkedBase(String kluch) {
        LinkedHashMap<Integer, String> bloki = keshBlokov.get(kluch);
        // An unknown key gives a fresh empty map that is not stored, so writing into it changes
        // nothing in the cache.
        return bloki != null ? bloki : new LinkedHashMap<>();
    }

    //=================================================================================================
    //  Протоколы, очки, бонусы
    //=================================================================================================

    public static Map<Integer, Object> getMapParamProtokol() {
        return mapParamProtokol;
    }

    public static void setSettingsProtokolNew() {
        // For a relay (vidSor 1), key 0 becomes 1 and key 1 becomes 2; otherwise both are 0.
        mapParamProtokol.put(0, vidSor == 1 ? 1 : 0);   //вид соревнований
        mapParamProtokol.put(1, vidSor == 1 ? 2 : 0);   //вид протокола
        mapParamProtokol.put(2, false);                 //сумма дней
        mapParamProtokol.put(3, 0);                     //сумма по времени/очкам
        mapParamProtokol.put(4, false);                 //очки
        // Stored as a string index, one below the day number; day 2 gives "1".
        mapParamProtokol.put(5, String.valueOf(currentDaySor - 1)); //дни
        mapParamProtokol.put(6, 0);                     //лучших результатов команды
        mapParamProtokol.put(7, false);                 //бонусные КП
        mapParamProtokol.put(8, false);                 //этапы
        mapParamProtokol.put(9, false);                 //команды по группам
        mapParamProtokol.put(10, "");                   //группы
    }

    public static void setSettingsProtokol(int kluch, Object znach) {
        mapParamProtokol.put(kluch, znach);
    }

    /**
     * Returns whatever object was stored, not always a String, and null for a key never set.
     */
    public static Object getParamProtokolString(int kluch) {
        return mapParamProtokol.get(kluch);
    }

    /** таблица очков по имени файла: score_table, score_table_estafeta, score_table_kp */
    public static Map<Integer, Integer> getTableOchki(String name) {
        // A missing table gives a new empty map that is not stored.
        Map<Integer, Integer> t = tablOchkiMap.get(name);
        return t != null ? t : new LinkedHashMap<>();
    }

    /** строка таблицы очков: место и очки через табуляцию, ";" или пробел */
    public static void setTableOchkiOne(String vid, String line) {
        // "1;100" and "1 100" both store place 1 with 100 points under "score_table"; type "kp"
        // stores under "score_table_kp". A line with fewer than two numbers or with non-digits is
        // logged and skipped.
        String[] arr = line.trim().split("[\\t; ]+");
        try {
            int mesto = Integer.parseInt(arr[0]);
            int ochki = Integer.parseInt(arr[1]);
            tablOchkiMap.computeIfAbsent("score_table" + (vid.length() > 0 ? "_" + vid : ""), k -> new LinkedHashMap<>()).put(mesto, ochki);
        } catch (Exception e) {
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Пропускаем строку таблицы очков: " + line);
        }
    }

    public static Map<String, List<String[]>> getBonusKpInGruppMap() {
        return bonusKpInGruppMap;
    }

    /** группа \t КП;F/КП;F/... - по дням через "/" */
    public static void setBonusKpInGruppMapOne(String gruppa, String dann) {
        // Example: "31;1/45;0" gives two day entries, ["31","1"] and ["45","0"]. A later call for
        // the same group replaces its whole list.
        List<String[]> list = new ArrayList<>();
        for (String den : dann.split("/")) list.add(den.split(";"));
        bonusKpInGruppMap.put(gruppa, list);
    }

    //=================================================================================================
    //  Принтер
    //=================================================================================================

    public static boolean getPrintAuto() {
        return printAuto;
    }

    public static void setPrintAuto(boolean auto) {
        printAuto = auto;
    }

    public static int getPrintWidth() {
        return printWidth;
    }

    public static void setPrintWidth(int width) {
        printWidth = width;
        // The width is saved under its own preference key straight away.
        Jon.savePrefInt("printBTWidth", width);
    }

    public static String getPrinterType() {
        return printerType;
    }

    public static void setPrinterType(String tip) {
        printerType = tip;
        Jon.savePrefString("printType", tip);
    }

    public static void setPrinterBtAdressRegistr(String name, String adres) {
        printerBtName = name;
        printerBtAdress = adres;
        Jon.savePrefString("printerBT", name);
        Jon.savePrefString("printerMac", adres);
    }

    public static String getPrinterBtNameRegistr() {
        return printerBtName;
    }

    public static String getPrinterBtAdressRegistr() {
        return printerBtAdress;
    }

    public static String getPrinterUsbName() {
        return printerUsbName;
    }

    public static void setPrinterUSBname(String name) {
        printerUsbName = name;
    }

    public static int getBtUsbTipPrinter() {
        return btUsbTip;
    }

    public static void setBtUsbContaktPrinter(int tip) {
        btUsbTip = tip;
    }

    /** принтер ("имя\nадрес") отмечен как смарт-терминал; в terminal.txt строка "имя\tадрес" */
    public static boolean getStatusTerminal(String printer) {
        // The printer string "name\naddress" is compared as "name\taddress"; an empty string is
        // never a terminal.
        return printer.length() > 0 && terminalList.contains(printer.replace("\n", "\t"));
    }

    public static void getSetYesTerminal(String printer, boolean yes) {
        String s = printer.replace("\n", "\t");
        if (s.length() == 0) return;
        // Removing before adding keeps a single entry and moves it to the end. The whole of
        // terminal.txt is then rewritten from the list.
        terminalList.remove(s);
        if (yes) terminalList.add(s);
        StringBuilder sb = new StringBuilder();
        for (String t : terminalList) sb.append(t).append("\n");
        FilesUtils.saveTxtDocumentLocal(MainActivity.CONTEXT, "terminal.txt", sb.toString(), "");
    }

    public static boolean getYesTerminal() {
        // Checks the currently selected Bluetooth printer.
        return getStatusTerminal(printerBtName + "\n" + printerBtAdress);
    }

    public static void setTerminalNameList(String line) {
        // Skips lines already in the list, so duplicate lines in terminal.txt are kept once.
        if (!terminalList.contains(line)) terminalList.add(line);
    }

    //=================================================================================================
    //  Orgeo
    //=================================================================================================

    public static boolean getOrgeoYesNo() {
        return orgeoYesNo;
    }

    public static void setOrgeoYesNo(boolean yes) {
        orgeoYesNo = yes;
    }

    public static int getshetOrgeo() {
        return shetOrgeo;
    }

    /** прибавляет количество удачно отправленных */
    public static void setShetOrgeo(int plus) {
        shetOrgeo += plus;
    }

    public static long getTimeOrgeofinish() {
        return timeOrgeofinish;
    }

    public static void setTimeOrgeofinish(long time) {
        timeOrgeofinish = time;
    }

    public static String getErrOrgeo() {
        return errOrgeo;
    }

    public static void setErrOrgeo(String err) {
        errOrgeo = err;
    }

    //=================================================================================================
    //  Настройки (записываются в preferences, Jon.setPreffersNull их восстанавливает)
    //=================================================================================================

    public static int getCurrentDaySor() {
        return currentDaySor;
    }

    public static void setCurrentDaySor(int day) {
        // No range check here; raschetBase resets the day to 1 when it exceeds the base's day
        // count.
        currentDaySor = day;
        Jon.savePrefInt("denj", day);
    }

    public static int getStartLinies() {
        return startLinies;
    }

    public static void setStartLinies(int linija) {
        startLinies = linija;
        Jon.savePrefInt("linija", linija);
    }

    public static boolean getClearRegistr() {
        return clearRegistr;
    }

    public static void setClearRegistr(boolean clear) {
        clearRegistr = clear;
        Jon.savePrefBoolean("clearing", clear);
    }

    public static boolean getAutoStartRegistr() {
        return autoStartRegistr;
    }

    public static void setAutoStartRegistr(boolean auto) {
        autoStartRegistr = auto;
        Jon.savePrefBoolean("autostart", auto);
    }

    public static int getActionNumRegistr() {
        return actionNumRegistr;
    }

    public static void setActionNumRegistr(int action) {
        actionNumRegistr = action;
        Jon.savePrefInt("povedennum", action);
    }

    public static int getVidProgrammist() {
        return vidProgrammist;
    }

    public static void setVidProgrammist(int vid) {
        vidProgrammist = vid;
        Jon.savePrefInt("vidprogrammist", vid);
    }

    public static int getPoiskVsegda() {
        return poiskVsegda;
    }

    public static void setPoiskVsegda(int poisk) {
        poiskVsegda = poisk;
        Jon.savePrefInt("poiskvsegda", poisk);
    }

    public static int getSortSp() {
        return sortSp;
    }

    public static void setSortSp(int sort) {
        sortSp = sort;
        Jon.savePrefInt("sort", sort);
    }

    public static int getFiltrSp() {
        return filtrSp;
    }

    public static void setFiltrSp(int filtr) {
        filtrSp = filtr;
        Jon.savePrefInt("filtr", filtr);
    }

    public static String getDeviceNameBuild() {
        return FilesUtils.getDeviceName();
    }

    //=================================================================================================
    //  Вспомогательные
    //=================================================================================================

    private static void zamenit(Map<String, String[]> map, String kluch, String[] arr) {
        // Removing first moves the key to the end of the LinkedHashMap, so row order follows each
        // key's last appearance. Rows "c1","c2","c1" end up ordered c2, c1.
        map.remove(kluch);
        map.put(kluch, arr);
    }

    /** массив длиной не меньше dlina, недостающие поля пустые */
    private static String[] dopolnit(String[] arr, int dlina) {
        // Returns the same array when it is already long enough. Otherwise ["c1","5"] with dlina 4
        // becomes ["c1","5","",""].
        if (arr.length >= dlina) return arr;
        String[] n = Arrays.copyOf(arr, dlina);
        Arrays.fill(n, arr.length, dlina, "");
        return n;
    }

    /**
     * An index past the end gives "" instead of throwing, which lets short rows pass through the
     * header and group parsing.
     */
    private static String pole(String[] arr, int i) {
        return i < arr.length ? arr[i] : "";
    }

    /**
     * Surrounding spaces are trimmed; empty or non-numeric text returns the given default.
     */
    private static int chislo(String s, int umolch) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return umolch;
        }
    }

    /** индекс дистанции группы в день day, -1 если нет */
    private static int getIndDistGrupp(int indGrupp, int day) {
        // The group key is built from the index by Jon.getNewKluchRazdel. The course field for day
        // 2 is index 13; a missing group or unparsable field gives -1.
        String[] g = gruppMap.get(Jon.getNewKluchRazdel(null, "g", indGrupp));
        return g == null ? -1 : chislo(pole(g, day * 6 + 1), -1);
    }

    /**
     * The built DistantClass is not kept here; a row that fails to parse is logged and skipped.
     */
    private static void sozdatDist(String[] arr, boolean newKp) {
        try {
            new DistantClass(String.join("\t", arr), newKp);
        } catch (Exception e) {
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Ошибка в строке дистанции: " + String.join("\t", arr));
        }
    }
}
