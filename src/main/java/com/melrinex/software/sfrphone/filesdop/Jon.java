/*
 * Static helpers used across the app: hex and byte conversions for four-byte words, parsing and
 * formatting of time text for results and penalties, key strings built from a prefix and a
 * zero-padded count, distances between points, and help text for each screen. Many helpers read
 * static fields of MainActivity (CONTEXT, mainHandler, taskExecutor, fm, myPreferences), so that
 * activity must set those fields before any of these helpers run. A fragment result goes from
 * fragmentStartStreaming into a Bundle, then through taskExecutor and the main-thread handler, and
 * finally to the FragmentManager. The preference helpers wrap SharedPreferences, and
 * setPreffersNull uses them either to reset defaults or to restore saved settings into
 * StartBaseClass before it refreshes that class's protocol settings.
 */
package com.melrinex.software.sfrphone.filesdop;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melrinex.software.sfrphone.MainActivity;
import com.melrinex.software.sfrphone.classnew.InputCourseData;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class Jon {
    /**
     * Log tag prefix; each log call in this class appends the caller's line number from
     * logWithLineNumber after it.
     */
    static String TAG = "Jon";
    private static final String SHOW_STATISTICS_FULL_SCREEN = "show_statistics_full_screen";
    public static final String SHOW_STATISTICS_PRINT_COLOR = "show_statistics_print_color";
    private static final int MY_PERMISSIONS_REQUEST_STORAGE_SCREENSHOT = 106;
    private static double benchmark_time = 0;

    /**
     * Reads a fixed stack depth of 3, so the reported line belongs to whatever frame sits there on
     * the running VM; when it is called inside an anonymous Runnable, the line comes from that
     * Runnable's run body.
     */
    public static int logWithLineNumber(){
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        int line = ste[3].getLineNumber();
        return line;
    }

    /**
     * Resolves a string resource through MainActivity.CONTEXT, so it fails if that context has not
     * been set yet.
     */
    public static String gsRes(int id) {
        return MainActivity.CONTEXT.getString(id);
    }

    public static String getResourceURI(int id) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + MainActivity.CONTEXT.getPackageName() + "/" + id;
    }

    /**
     * Returns the prefix followed by a zero-padded number: two digits for the prefixes "p", "f"
     * and "h", five for every other prefix. DecimalFormat only pads and never cuts, so 123 with
     * "p" gives "p123". Example: prefix "s" with a list of 7 items gives "s00007"; prefix "p" with
     * a null obj and ind 3 gives "p03".
     */
    public static <T> String getNewKluchRazdel(T obj, String suff, int ind) {
        String pattr = "00000";
        if (suff.equals("p") || suff.equals("f") || suff.equals("h")) {
            pattr = "00";
        }
        DecimalFormat decimalFormat = new DecimalFormat(pattr);
        // A null obj means the number comes from ind; a non-null obj supplies its size instead,
        // and it must be a List or a Map, since any other type fails the Map cast.
        if (obj == null) {
            return suff + decimalFormat.format(ind);
        } else {
            int siz ;
            if (obj instanceof List) {
                siz = ((List) obj).size();
            } else {
                siz = ((Map) obj).size();
            }
            return suff + decimalFormat.format(siz);
        }
    }

    /**
     * Null or empty input gives ""; only the first character is changed, so "hELLO" becomes
     * "HELLO" and "Abc" comes back unchanged.
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Splits text into two-character pieces, and an odd length leaves a one-character last piece:
     * "ABCDE" gives ["AB", "CD", "E"], and "" gives an empty array.
     */
    public static String[] razdelString(String input) {
        int chunkSize = 2;
        int length = input.length();
        // Ceiling division, so an odd length still gets a slot for its last single character.
        String[] output = new String[(length + chunkSize - 1) / chunkSize];
        for (int i = 0; i < length; i += chunkSize) {
            output[i / chunkSize] = input.substring(i, Math.min(length, i + chunkSize));
        }
        return output;
    }

    /**
     * Takes the first eight characters as four two-character pairs and returns them in reverse
     * pair order, so "11223344" becomes "44332211". The input needs at least eight characters, and
     * anything after the eighth is ignored.
     */
    public static String reverseParse(String hamveri) {
        StringBuilder transformedText = new StringBuilder();
        StringBuilder Gelen1 = new StringBuilder();
        for (int cpt2 = 4; cpt2 > 0; cpt2--) {
            Gelen1.append(hamveri.substring(cpt2 * 2 - 2, cpt2 * 2));
        }
        transformedText.append(Gelen1);
        return transformedText.toString();
    }

    /**
     * Drops the one-character prefix and parses the rest, so it undoes getNewKluchRazdel: "s00012"
     * gives 12. A prefix longer than one character makes the parse throw NumberFormatException.
     */
    public static int IntIndexIsKluchStrig(String s) {
        return Integer.parseInt(s.substring(1));
    }

    /**
     * Straight-line distance between the coordinates of two points in StartBaseClass's point map,
     * with the fraction truncated. Id 0 as the first point and id 240 as the second are placed at
     * (0, 0) without a map lookup; every other id must exist in the map. Example: (0, 0) to (30,
     * 40) gives 50.
     */
    public static int calculateDistanceMetr(int kp1, int kp2) {
        int x1 = 0, y1 = 0;
        int x2 = 0, y2 = 0;
        if (kp1 != 0) {
            x1 = StartBaseClass.getPunktKPMap().get(kp1).getxKP();
            y1 = StartBaseClass.getPunktKPMap().get(kp1).getyKP();
        }
        if (kp2 != 240) {
            x2 = StartBaseClass.getPunktKPMap().get(kp2).getxKP();
            y2 = StartBaseClass.getPunktKPMap().get(kp2).getyKP();
        }
        return (int) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));

    }

    /**
     * Removes duplicates through a HashSet, so the returned order is the set's iteration order,
     * not the input order.
     */
    public static List<Integer> unicum(List<Integer> listAll) {
        HashSet<Integer> hashSetNumbers = new HashSet<>(listAll);
        return new ArrayList<>(hashSetNumbers);
    }

    /**
     * Same duplicate removal for strings; the input order is not kept.
     */
    public static List<String> unicumStr(List<String> listAll) {
        HashSet<String> hashSetNumbers = new HashSet<>(listAll);
        return new ArrayList<>(hashSetNumbers);
    }

    /**
     * Returns column pos of each row. When sortYes is set, the caller's list is first sorted in
     * place by the number after the first character of column 0, so keys such as "s2" and "s10"
     * come out as 2 before 10, not in string order.
     */
    public static List<String> sborListPoleIsMassivString(List<String[]> lstr, int pos, boolean sortYes) {
        if (sortYes) {
            Collections.sort(lstr, new Comparator<String[]>() {
                @Override
                public int compare(String[] o1, String[] o2) {

                    // Each row's column 0 must be a one-character prefix followed by digits, or
                    // parseInt throws during the sort.
                    return Integer.compare(Integer.parseInt(o1[0].substring(1)), Integer.parseInt(o2[0].substring(1)));
                }
            });
        }
        List<String> list = new LinkedList<>();

        // The stream branch needs API 24; both branches append the same values in the same order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            list.addAll(lstr.stream()
                    .map(str -> str[pos])
                    .collect(Collectors.toList()));
        } else {
            for (String[] str : lstr) {
                list.add(str[pos]);
            }
        }
        return list;
    }

    /**
     * Parses a comma-separated list of integers, one record per value, with the value in slot 0
     * and zeros in the other five slots. Each piece must be a bare integer, so a space around a
     * comma throws NumberFormatException.
     */
    public static List<InputCourseData> sborListNewDistKp(String stroka, int tip) {
        List<InputCourseData> nl = new LinkedList<>();
        Integer[] ns;
        String[] str = stroka.split(",");
        int sb;
        Integer integer = 0;
        for (String s : str) {
            sb = Integer.parseInt(s);
            ns = new Integer[]{sb, integer, integer, integer, integer, integer};
            // With tip 2, slot 2 gets the value minus its last digit: "125" gives [125, 0, 12, 0,
            // 0, 0] and "31" gives slot 2 = 3. A single-digit piece such as "5" leaves slot 2 at
            // 0.
            if (tip == 2 && s.length() > 1) {
                ns[2] = Integer.parseInt(s.substring(0, s.length() - 1));
            }
            nl.add(new InputCourseData(ns, false));
        }
        return nl;
    }

    /**
     * Builds one record per [id, value] pair, with the id in slot 0. tip selects where the value
     * goes, and any tip other than 0 or 2 keeps only the id.
     */
    public static List<InputCourseData> sborListNewDistKp(List<Integer[]> stroka, int tip) {
        List<InputCourseData> nl = new LinkedList<>();
        Integer[] s;
        ArrayList<Integer> nvKps = new ArrayList<>(StartBaseClass.getVirtualKpCouseMap().keySet());
        for (Integer[] str : stroka) {
            s = new Integer[]{str[0], 0, 0, 0, 0, 0};
            int sb = str[1];
            if (tip == 0) {
                s[1] = sb;
            } else if (tip == 2) {
                // A positive value is split at 10000 into slots 2 and 3, and a negative one is
                // negated and split into slots 4 and 5: 30015 gives 3 and 15, and -20007 gives 2
                // and 7 in slots 4 and 5. Zero leaves all four slots at 0.
                if (sb > 0) {

                    s[2] = sb / 10000;//punkt
                    s[3] = sb % 10000;//vbros
                } else if (sb < 0) {
                    s[4] = sb * -1 / 10000;
                    s[5] = sb * -1 % 10000;
                }
            }
            nl.add(new InputCourseData(s, false));
        }
        return nl;

    }

    /**
     * Lowercase hex, two characters per byte, so {0x0A, -1} gives "0aff". Every exception,
     * including the one from a null array, is rethrown wrapped in a RuntimeException.
     */
    public static String PrintHexString(byte[] data) {
        try {
            StringBuffer s = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                // Masking with 0xFF turns a negative byte into 0 to 255 before conversion, so -1
                // gives "ff" and not "ffffffff".
                String hex = Integer.toHexString(0xFF & data[i]);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                s.append(hex);
            }
            return s.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uppercase hex padded to at least two characters: 10 gives "0A", 255 gives "FF", 300 gives
     * "12C", and a negative int gives eight characters, e.g. -1 gives "FFFFFFFF".
     */
    public static String IntToHexDuble(int ix) {
        String numW = Integer.toHexString(ix).toUpperCase();
        if (numW.length() == 1) numW = "0" + numW;
        return numW;
    }

    /**
     * Parses hex in either letter case: "FF" and "ff" both give 255. A value above 7FFFFFFF or any
     * non-hex character throws NumberFormatException.
     */
    public static int HexStringToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * Uppercase digit table shared by the two array-to-hex converters.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Uppercase version of PrintHexString, except that null or empty input returns "" instead of
     * failing: {0x0A, -1} gives "0AFF".
     */
    public static String ByteArrayToHexString(byte[] bytes) {
        String l = "";
        if (bytes == null || bytes.length == 0) return l;
        try {
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                // The high nibble comes from an unsigned shift of the masked value, so it is
                // always in 0 to 15.
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reverses ByteArrayToHexString: "0AFF" gives {10, -1}. The input must have an even length, or
     * reading the last pair goes past the end, and it must hold only hex digits, because
     * Character.digit gives -1 for any other character and that value is not checked.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Binary digits of a byte with no leading zeros, so 5 gives "101". The byte is shifted as an
     * unsigned value, so a negative byte such as -1 gives all eight digits "11111111".
     */
    public static String toBinaryString(byte i) {
        char[] digits = {Character.forDigit(0, 10), Character
                .forDigit(1, 10)};
        char[] buf = new char[8];
        int charPos = 8;
        byte radix = 2;
        byte mask = (byte) (radix - 1);
        // The do-while runs at least once, so 0 gives "0" rather than an empty string.
        do {
            buf[--charPos] = digits[i & mask];
            i = (byte) ((i & 0xFF) >>> 1);   //сдвиг без знака
        } while (i != 0);
        // Digits are filled from the right end of the buffer, so the result is the slice from the
        // last written position to the end.
        return new String(buf, charPos, (8 - charPos));
    }

    /**
     * Null or empty input gives ""; otherwise it converts the whole array with the ranged overload
     * below.
     */
    public static String toHexString(byte[] array) {
        if (array == null || array.length <= 0)
            return "";
        return toHexString(array, 0, array.length);
    }

    /**
     * Converts length bytes from offset into uppercase hex; offset + length must lie within the
     * array.
     */
    public static String toHexString(byte[] array, int offset, int length) {
        char[] buf = new char[length * 2];
        int bufIndex = 0;
        for (int i = offset; i < offset + length; i++) {
            byte b = array[i];
            // b is sign-extended to an int before the shift, and the 0x0F mask keeps only the high
            // nibble, so -1 still gives "F" here.
            buf[bufIndex++] = hexArray[(b >>> 4) & 0x0F];
            buf[bufIndex++] = hexArray[b & 0x0F];
        }
        return new String(buf);
    }

    /**
     * Splits a hex string into ten-character blocks after a two-character header. From each block
     * it skips the first two characters, byte-reverses the next eight with reverseParse, and
     * stores the result under consecutive keys starting at block. A null input returns null.
     */
    public static LinkedHashMap<Integer, String> mapHexString(String arr, int block) {
        if (arr == null) return null;
        // Trailing characters that do not fill a whole block are ignored. Example: length 22 gives
        // (22 - 2) / 10 = 2 blocks, whose data parts are the characters at index 4 to 11 and 14 to
        // 21.
        int numberOfBlocks = (arr.length() - 2) / 10;
        LinkedHashMap<Integer, String> result = new LinkedHashMap<Integer, String>();
        int b = block;
        for (int i = 0; i < numberOfBlocks; i++) {
            int startIndex = i * 10 + 2;
            // The slice also needs at least eight characters after the block's own two-character
            // lead-in, which the block count already ensures.
            String str = arr.substring(startIndex + 2, startIndex + 10);
            Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", str);
            result.put(b, reverseParse(str));
            b++;
        }
        return result;
    }

    /**
     * Joins the fields of each row with ";" and puts chars between rows, with no separator at the
     * end: [["a","b"], ["c"]] with "\n" gives "a;b\nc". A null list gives "".
     */
    public static String createStringFromList(List<String[]> list, String chars) {
        StringBuilder stringBuilder = new StringBuilder();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                String[] array = list.get(i);
                String joinedArray = String.join(";", array);
                stringBuilder.append(joinedArray);
                if (i < list.size() - 1) {
                    stringBuilder.append(chars);
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Today's date as day.month.year in the device's default time zone.
     */
    public static String setCurrent_date() {
        return getDateStringCalendar(System.currentTimeMillis(), "dd.MM.yyyy");
    }

    /**
     * Formats a millisecond value with the given pattern. Only the pattern "mm:ss" takes a
     * separate path that counts elapsed minutes and seconds without wrapping the minutes.
     */
    public static String getDateStringCalendar(final long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
       Calendar calendar = Calendar.getInstance();
        int seconds = 0;
        int minutes = 0;
        long millis = milliSeconds;
        // A negative value is moved forward by one day (86,400,000 ms) before use, so -60,000 is
        // treated as 86,340,000.
        if (millis < 0) millis += 86_400_000L;
        calendar.setTimeInMillis(millis);

        // For "mm:ss" the minutes keep growing past 59 and the time zone plays no part: 3,725,000
        // ms gives "62:05".
        if (dateFormat.equals("mm:ss")) {
            seconds = (int) (millis / 1000) % 60;
            minutes = (int) (millis / 1000) / 60;
            return String.format("%d:%02d", minutes, seconds);
        }
        return formatter.format(calendar.getTime());
    }

    /**
     * Penalty minutes for going past a control time. Both times are cut to whole seconds first,
     * and the difference is rounded up to minutes. Example: result 3,725,000 and control 3,600,000
     * give 125 s, and ceil(2.08) = 3; a difference of exactly 120 s gives 2. A control of 0 or
     * less, or a result not later than the control, gives 0.
     */
    public static int getShtrafKontrolTime(long rezult, long control) {
        if (rezult > control && control > 0) {
            long opozdanie = rezult - control;
            int sec = (int) (rezult / 1000 - control / 1000);
            return (int) Math.ceil(sec / (double)60);
        }
        return 0;
    }

    /**
     * Formats a signed duration with the sign kept as a leading "-". Any pattern other than
     * "mm:ss" gives hours:minutes:seconds. Example: -3,725,000 gives "-01:02:05", or "-62:05" with
     * "mm:ss". Milliseconds are dropped.
     */
    public static String getFormatStringRezultLong(final long milliSeconds, String dateFormat) {
        String tim = "";
        long l = milliSeconds;
        if (l < 0) {
            l *= -1L;
            tim = "-";
        }
        int seconds = (int) (l / 1000) % 60;
        int minutes = (int) (l / 1000) / 60;
        int hours = 0;
        if (dateFormat.equals("mm:ss")) {
            tim += String.format("%d:%02d", minutes, seconds);
        } else {
            if (minutes >= 60) {
                hours = minutes / 60;
                minutes %= 60;
            }
            tim += String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return tim;
    }

    /**
     * Current wall-clock time in epoch milliseconds; it is the time source for tekTimeTekDay.
     */
    public static long msSys() {
        return System.currentTimeMillis();
    }

    /**
     * Treats "HH:mm:ss" text as a clock time today in the default time zone and returns its epoch
     * milliseconds. Empty text gives 0, and text that does not parse is logged and gives 0.
     * SimpleDateFormat is lenient by default, so an hour such as 25 rolls over into the next day.
     */
    public static long strokaTimeToLongCalendar(String str) {
        if(str.length()==0) return 0L;
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yyyy");

        String dateString = formater.format(Calendar.getInstance().getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        long timeInMilliseconds=0L;
        try {
            Date mDate = sdf.parse(dateString+" "+str);
            timeInMilliseconds = mDate.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeInMilliseconds;
    }

    /**
     * Converts "HH:MM:SS" text into milliseconds. Empty text, or text with no colon, gives 0. The
     * input must have three fields after padding, so two-field text such as "05:30" throws.
     */
    public static long strokaTimeToLongRezult(String str) {
        if (str.length() == 0) return 0l;
        if(!str.contains(":")) return 0L;
        // Fills in a missing tail: "01:" becomes "01:00:00" and "01:02:" becomes "01:02:00".
        if(str.endsWith(":")){
            if(str.length()==3) str +="00:00";
            else if(str.length()==6) str +="00";
        }
        String[] parts = str.split(":");
        int hours = Integer.parseInt(parts[0])*60*60;
        int minutes = Integer.parseInt(parts[1])*60;
        int seconds = Integer.parseInt(parts[2]);
        // The product is computed in int before widening to long, so totals above 2,147,483
        // seconds (about 596 hours) wrap around. Example: "01:02:05" gives 3,725 × 1000 =
        // 3,725,000.
        return (seconds+minutes+hours)*1000;
    }

    /**
     * Like strokaTimeToLongRezult but returns whole seconds and does not pad a trailing colon:
     * "01:02:05" gives 3725. Input with fewer than three fields throws.
     */
    public static int strokaTimeToIntSek(String str) {
        if (str.length() == 0) return 0;
        if(!str.contains(":")) return 0;
        String[] parts = str.split(":");
        int hours = Integer.parseInt(parts[0])*60*60;
        int minutes = Integer.parseInt(parts[1])*60;
        int seconds = Integer.parseInt(parts[2]);
        return (seconds+minutes+hours);
    }
    /**
     * Pace per kilometre for a time of "hh:mm:ss" or "mm:ss" over metr metres. Example: "25:00"
     * over 5000 m gives 1500 / 5 = 300 s, so "5:00/km".
     */
    public static String tempToString(String time,int metr) {
        //str- 10:20:30 или 30:40 (час, мин, сек)
        String[] timeParts = time.split(":");
        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        if (timeParts.length == 3) {
            // Время в формате "чч:мм:сс"
            hours = Integer.parseInt(timeParts[0]);
            minutes = Integer.parseInt(timeParts[1]);
            seconds = Integer.parseInt(timeParts[2]);
        } else {
            // Время в формате "мм:сс"
            minutes = Integer.parseInt(timeParts[0]);
            seconds = Integer.parseInt(timeParts[1]);
        }
        // Общее время в секундах
        int totalSeconds = hours * 3600 + minutes * 60 + seconds;
        // Вычисление минутовки
        double distanceInKilometers = metr / 1000.0;
        // With metr 0 the double division gives Infinity, which the int cast below turns into
        // Integer.MAX_VALUE minutes and the remainder turns into 0 seconds.
        double tempoSecondsPerKm = totalSeconds / distanceInKilometers;

        int tempoMinutes = (int) (tempoSecondsPerKm / 60);
        int tempoSeconds = (int) (tempoSecondsPerKm % 60);
        return String.format("%d:%02d/km", tempoMinutes, tempoSeconds);
    }
    /**
     * Converts between "mm:ss" and "hh:mm:ss". The format names the output, and the input must be
     * in the other form: "62:05" with "hh:mm:ss" gives "01:02:05", and "01:02:05" with any other
     * format gives "62:05". Empty text gives "".
     */
    public static String timeConverter(String time, String format) {
        if(time.length()==0) return "";
        String[] parts = time.split(":");

        if(format.equals("hh:mm:ss")){
            int minutes = Integer.parseInt(parts[0]);
            int seconds = Integer.parseInt(parts[1]);
            // Преобразование минут и секунд в часы и минуты
            int hours = minutes / 60;
            minutes = minutes % 60;

            // Форматирование результата
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }else{
            int hours = Integer.parseInt(parts[0]);
            int minutes = Integer.parseInt(parts[1]);
            int seconds = Integer.parseInt(parts[2]);
            minutes += hours * 60;

            // Форматирование результата
            return String.format("%d:%02d", minutes, seconds);
        }
    }
    /**
     * Milliseconds since local midnight. The older branch reads the same "HH:mm:ss" text through
     * strokaTimeToLongRezult, so both branches give the same value.
     */
    public static long tekTimeTekDay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Going through the formatted clock text drops the milliseconds, so at 13:05:30.700
            // the result is 47,130,000.
            LocalTime localTime = LocalTime.parse(Jon.getDateStringCalendar(msSys(), "HH:mm:ss"), DateTimeFormatter.ofPattern("HH:mm:ss"));
            return localTime.toSecondOfDay() * 1000L;
        } else {
            return Jon.strokaTimeToLongRezult(Jon.getDateStringCalendar(msSys(),"HH:mm:ss"));
        }
    }

    /**
     * Long toast through MainActivity.CONTEXT; it can be called from any thread, because the
     * display is posted to the main handler.
     */
    public static void  static_toast_long(final String msg) {
        static_toast(MainActivity.CONTEXT, msg, Toast.LENGTH_LONG);
    }

    /**
     * Short-duration counterpart of static_toast_long, with the same context and threading.
     */
    public static void static_toast_short(final String msg) {
        static_toast(MainActivity.CONTEXT, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Posts the toast to the main thread and returns at once. A failure inside the posted code is
     * logged there and never reaches the caller, and a failure to post, such as a missing handler,
     * is caught and logged here.
     */
    public static void static_toast(final Context context, final String msg, final int length) {
        try {
            boolean ranonuithread = runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(context, msg, length).show();
                        Log.i(Jon.TAG+" "+logWithLineNumber()+ ": ", "Displaying toast using fallback");
                    }catch (Exception e) {
                        Log.e(Jon.TAG+" "+logWithLineNumber()+ ": ", "Exception processing runnable toast ui thread: "+e);
                    }
                }
            });
            // Handler.post returns false when the message could not be queued, for example while
            // the looper is quitting, and then the toast is never shown.
            if(!ranonuithread) {
                Log.e(TAG + " " + Jon.logWithLineNumber()+ ": ", "Couldn't display toast via ui thread: "+msg);
            }
        }catch(Exception e) {
            Log.e(TAG + " " + Jon.logWithLineNumber()+ ": ", "Couldn't display toast due to exception: "+msg + " e: " + e.toString());
        }
    }

    /**
     * The result only says whether the Runnable was queued on MainActivity.mainHandler, not that
     * it has run.
     */
    public static boolean runOnUiThread(Runnable theRunnable) {
        return MainActivity.mainHandler.post(theRunnable);
    }

    /**
     * Returns early on interruption; the exception is swallowed and the thread's interrupt status
     * stays cleared.
     */
    public static void threadSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Only the key "nfcKey" fills the Bundle; any other key sends an empty Bundle. The process
     * value 0, 1 or 2 only picks the log line, and every value is stored under "processe" along
     * with "itog", "data" and "dataExtra".
     */
    public static void fragmentStartStreaming(final String kluch, final boolean result, int process, final String data, final String extraData) {
        final Bundle resultis = new Bundle();
        if (kluch.equals("nfcKey")) {
            switch (process) {
                case 0:
                    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Передали в фрагмент - CHIPS " + result);
                    break;
                case 1:
                    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Передали в фрагмент - DANN read" + result + " (data: " + data + " )");
                    break;
                case 2:
                    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Передали в фрагмент - DANN write " + result + " (data: " + data + " )");
                    break;
            }

            resultis.putInt("processe", process);
            resultis.putBoolean("itog", result);
            // A null data is sent as "", so a listener reading "data" gets a string; extraData is
            // put as given, null included.
            if (data != null)
                resultis.putString("data", data);
            else resultis.putString("data", "");
            resultis.putString("dataExtra", extraData);


        }
        Jon.otpravkaResultFrag(kluch, resultis);
    }

    /**
     * The overloads below all send a single value under the key "data" with its own Bundle type,
     * so the listener has to read it with the matching getter (getString, getBoolean, getInt,
     * getLong).
     */
    public static void fragmentStartStreaming(final String kluch, final String extraData) {
        final Bundle resultis = new Bundle();
        resultis.putString("data", extraData);
        Jon.otpravkaResultFrag(kluch, resultis);
    }

    public static void fragmentStartStreaming(final String kluch, final boolean extraData) {
        final Bundle resultis = new Bundle();
        resultis.putBoolean("data", extraData);
        Jon.otpravkaResultFrag(kluch, resultis);
    }

    public static void fragmentStartStreaming(final String kluch, final int extraData) {
        final Bundle resultis = new Bundle();
        resultis.putInt("data", extraData);
        Jon.otpravkaResultFrag(kluch, resultis);
    }

    public static void fragmentStartStreaming(final String kluch, final long extraData) {
        final Bundle resultis = new Bundle();
        resultis.putLong("data", extraData);
        Jon.otpravkaResultFrag(kluch, resultis);
    }

    /**
     * Hops onto taskExecutor and then posts to the main handler, so setFragmentResult always runs
     * on the main thread, later than the caller returns. A result that is not yet delivered is
     * replaced by a later one for the same key.
     */
    private static void otpravkaResultFrag(final String kluch, final Bundle resultis) {
        MainActivity.taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Jon.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.fm.setFragmentResult(kluch, resultis);
                    }
                });
            }
        });
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read straight after the call sees the new value.
     */
    public static void savePrefString(String name, String strPref) {
        SharedPreferences.Editor myEditor = MainActivity.myPreferences.edit();
        myEditor.putString(name, strPref);
        myEditor.apply();
    }

    /**
     * Same pattern for ints; a key must keep one type, because the matching load call throws
     * ClassCastException when the stored value has another type.
     */
    public static void savePrefInt(String name, int strPref) {
        SharedPreferences.Editor myEditor = MainActivity.myPreferences.edit();
        myEditor.putInt(name, strPref);
        myEditor.apply();
    }

    public static void savePrefBoolean(String name, boolean strPref) {
        SharedPreferences.Editor myEditor = MainActivity.myPreferences.edit();
        myEditor.putBoolean(name, strPref);
        myEditor.apply();
    }

    /**
     * Returns defaultt when the key is missing; the same type rule holds for every load method
     * below.
     */
    public static String loadPrefString(String namekey, String defaultt) {
        return MainActivity.myPreferences.getString(namekey, defaultt);
    }

    public static int loadPrefInt(String namekey, int defaultt) {
        return MainActivity.myPreferences.getInt(namekey, defaultt);
    }

    public static boolean loadPrefBoolean(String namekey, boolean defaultt) {
        return MainActivity.myPreferences.getBoolean(namekey, defaultt);
    }

    /**
     * Removes every stored key, including the day, printer and status values that setPreffersNull
     * reads back.
     */
    public static void deletePref() {
        SharedPreferences.Editor myEditor = MainActivity.myPreferences.edit();
        myEditor.clear();
        myEditor.apply();
    }

    /**
     * With news set, it writes defaults into StartBaseClass and saves the day and status.
     * Otherwise it restores each setting from preferences, using the same defaults for missing
     * keys. Both paths end by loading the status into MainActivity.STATUSPROGRAMM and calling
     * setSettingsProtokolNew, so the status must be saved first.
     */
    public static void setPreffersNull(String vers, String statOOF, boolean news, int day) {
        // Used in both branches, so auto-print and, in the reset branch, autostart always start as
        // false.
        Boolean b = false;
        if (news) {
            // The device name, version and printer fields are reset only when the status is "off";
            // in the other case the stored printer values are left as they were.
            if (statOOF.equals("off"))
                MainActivity.myPreferences.edit().putString("devicename", StartBaseClass.getDeviceNameBuild())
                        .putString("versionKode", vers)
                        .putString("printerBT", "")
                        .putString("printerMac", "")
                        .putString("printType", "")
                        .putInt("printBTWidth", 48).apply();
            // A positive day overrides both the in-memory and the saved day; otherwise the current
            // in-memory day is saved as it stands.
            if (day > 0) {
                StartBaseClass.setCurrentDaySor(day);
                savePrefInt("denj", day);
            } else {
                savePrefInt("denj", StartBaseClass.getCurrentDaySor());
            }
            // Saved with apply before the status is read back after the branch; apply updates
            // memory immediately, so that read returns statOOF.
            MainActivity.myPreferences.edit().putString("statusOffOn", statOOF).apply();
            StartBaseClass.setStartLinies(1);
            StartBaseClass.setClearRegistr(true);
            StartBaseClass.setAutoStartRegistr(b);
            StartBaseClass.setActionNumRegistr(0);
            StartBaseClass.setVidProgrammist(8);
            StartBaseClass.setPrintAuto(b);
            StartBaseClass.setPrinterType("");
            StartBaseClass.setPoiskVsegda(1);
            StartBaseClass.setFiltrSp(0);
            StartBaseClass.setSortSp(0);

        } else {
            // A positive day is saved and used; otherwise the saved day is loaded, with 1 when
            // none is stored.
            if (day > 0) {
                savePrefInt("denj", day);
                StartBaseClass.setCurrentDaySor(day);
            } else {
                StartBaseClass.setCurrentDaySor(loadPrefInt("denj", 1));
            }
            StartBaseClass.setStartLinies(loadPrefInt("linija", 1));
            StartBaseClass.setClearRegistr(loadPrefBoolean("clearing", true));
            StartBaseClass.setAutoStartRegistr(loadPrefBoolean("autostart", false));
            StartBaseClass.setActionNumRegistr(loadPrefInt("povedennum", 0));
            StartBaseClass.setVidProgrammist(loadPrefInt("vidprogrammist", 8));
            StartBaseClass.setPoiskVsegda(loadPrefInt("poiskvsegda", 1));
            // Printer address and print width are only restored in this branch; the reset branch
            // does not call these two setters.
            StartBaseClass.setPrinterBtAdressRegistr(loadPrefString("printerBT", ""), loadPrefString("printerMac", ""));
            StartBaseClass.setPrinterType(loadPrefString("printType", ""));
            StartBaseClass.setPrintAuto(b);
            StartBaseClass.setPrintWidth(loadPrefInt("printBTWidth", 48));
            StartBaseClass.setSortSp(loadPrefInt("sort", 0));
            StartBaseClass.setFiltrSp(loadPrefInt("filtr", 0));
        }
        MainActivity.STATUSPROGRAMM = Jon.loadPrefString("statusOffOn", "on");
        StartBaseClass.setSettingsProtokolNew();
    }

    /**
     * Returns the title and body of the help text for a screen name. A name that matches none of
     * the cases, or null, gives two empty strings, because Objects.equals accepts null.
     */
    public static String[] getInfoTxt(String ActivFrgm) {
        String[] txt = new String[]{"", ""};
        if (Objects.equals(ActivFrgm, "StartFragment")) {
            txt[0] = "Страница «СТАРТ»";
            txt[1] = "     Страница имеет несколько режимов работы с чипами.\n"
                    + "     В чип записыватся номер, который отображается в главном поле наверху по-середине автоматически при попадании чипа в зону действия NFC.\n"
                    + "     1.\tРежим стартового протокола (шахматки): набор номеров на конкретной стартовой линии. Этот режим работает, если загружен файл базы с участниками и стартовым временем у них в текущий день. Номера отображаются на стартовой линии в порядке возрастания.\n"
                    + "     2.\tРежим калькулятора: независимо от наличия протокола и базы можно клавишами набрать любой номер и его присвоить чипу.\n"
                    + "     3.\tРежим сканера: (поддерживают не все модели телефонов) сканируя штрих-код или Qr-код заполняется главное поле для ввода номера и присваивается чипу. При новом сканировании предыдущее значение в главном поле стирается (для этого необходимо дать соответствующее разрешение при первой установке/обновлении программы или установить в настройках телефона >> специальные возможности >> службы).\n"+
            "\nФункции кнопок:\n" +
                    "     Автоперелистывание времени старта можно остановить при помощи «Фикс.» - фиксации. Во время фиксации можно выбрать любое стартовое время из списка.\n" +
                    "     Кнопка «перечеркнутых номеров» переключает режим шахматка-калькулятор.\n" +
                    "     Кнопка «поиск» переводит на экран выбора участника из списка всех участников базы. Используя фильтр, сортировку и поле поиска можно выбрать нужного участника. Кликнув не него, его номер отобразиться в главном поле экрана «СТАРТ».\n" +
                    "     Кнопка «ключ» переводит на страницу настроек, где можно сменить текущий день базы, настроить стартовую линию (не путайте со стартовой минутой), включить/отключить очистку, включить/отключить автостарт – режим, при котором во время присвоения номера чипу записывается текущее время старта (работает как стартовая станция).\n" +
                    "     Кнопка «домой» переход к начальному экрану.\n" +
                    "     Клик на выбранный номер устанавливает номер в главное поле для записи в чип. Второй клик по выделенному номеру очищает главное поле.\n" +
                    "     В поле «StartLog» отображаются 6 последних записей номеров. Кликом на любую строку, её можно удалить из списка и StartLoga.\n" +
                    "     Надпись наверху поля «StartLog» (2)138/1663 означает: сегодня стартует 1663 человека, чипам присвоено: 138 номеров - номера есть в базе, и 2 номера - отсутствующих в базе.\n";
        } else if (Objects.equals(ActivFrgm, "SportsmenRedaktorFragment")) {
            txt[0] = "Страница «РЕДАКТОР УЧАСТНИКА»";
            txt[1] = "     В поле «номер» при создании нового участника автоматически добавится следующий свободный номер. В эстафете вносится номер участника в том виде, в котором указано в настройках базы (например: 24.1 или 241 или 1024).\n" +

                    "     При помощи «плюсов» возле полей «группа» и «команда» можно создать новую группу или команду соответственно. После этого она отобразится в списке для выбора.\n" +
                    "     Дату рождения можно набирать без точек. Программа распознает день, месяц и год, даже если год введен двумя цифрами (например: 060874 программа переведет в 06.08.1974). День и месяц вводить не обязательно (если вы не планируете в дальнейшем печатать официальные протоколы). При этом год, также можно ввести только двумя цифрами.\n" +
                    "     Кнопкой «равно» сумма взноса будет отображена в поле «оплата».\n" +
                    "     Если в результате будет выбрана позиция «cнят (запр.)» или «cнят (к/в)», то при перепроверке этот результат исправлен не будет. Считается, что он введен вручную.\n" +
                    "     Кнопка «запись в чип» становится активной при попадании чипа в зону действия NFC. При нажатии кнопки в чип записывается номер участника с настройками страницы «СТАРТ» - очистка и автостарт. \n" +
                    "     Если оставить поле «номер» пустым и нажать кнопку «сохранить», программа присвоит следующий свободный номер.\n" ;
        } else if (Objects.equals(ActivFrgm, "SportsmenBaseFragment")) {
            txt[0] = "Страница «УЧАСТНИКИ»";
            txt[1] = "     Для просмотра и поиска участников можно использовать сортировку и фильтрацию, как по одному полю, так и по всем сразу набрав в поле «поиск» искомое значение. Значение будет сравниваться с началом строки того поля, которое выбрано в фильтре.\n" +
                    "     Поле «количество» сверху слева показывает: 254 из 1663 – 254 участника отобрано из 1663 участников в базе.\n" +
                    "     Один клик на строку участника показывает ваш выбор. Если на страницу «УЧАСТНИКИ» вы попали с «ФИНИША» или «СТАРТА», то номер выбранного участника вернется на предыдущую страницу в качестве найденного значения для дальнейшей обработки.\n" +
                    "     Длинное нажатие на строку откроет страницу «РЕДАКТОР» с данными выбранного участника для редактирования. \n" +
                    "     Кнопка «+» открывает окно для создания нового участника.\n" ;
        } else if (Objects.equals(ActivFrgm, "SettingsFragment")) {
            txt[0] = "Страница «НАСТРОЙКИ»";
            txt[1] = "     На этой странице можно сменить:\n" +
                    "     Текущий день старта, если база создана на несколько дней.\n" +
                    "     Стартовую линию (не путайте со стартовой минутой). Если у вас старт назначен через 30 сек, то при выставленной линии «+3» смена номеров на странице «СТАРТ» будет за 1,5 минуты до сигнала старт.\n" +
                    "     «Очистка» включает очистку чипа при присвоении номера.\n" +
                    "     «Очистка и автостарт» добавляет к очистке чипа запись стартового времени при записи чипа на старте. Эти две функции также будут работать при записи номера в чип на странице «РЕДАКТОР УЧАСТНИКА».\n" +
                    "     «Поиск участника» всегда или только если номер отсутствует в чипе – это настройка для страницы «ФИНИШ» при считке чипа, автоматически открывает список участников для поиска.\n" +
                    "     Блок настройки принтера: здесь можно выбрать ширину печати, тип подключения принтера Bluetooth или Usb, выбрать сам принтер, установить отметку, что устройство является смарт-терминалом. В этом режиме принтер не опрашивается на доступность, т.к. он находиться в одном устройстве. Также, этот режим можно использовать, если печать у вас происходит редко (следует обратить внимание, что в этом случае сообщений о потере связи с принтером НЕ БУДЕТ!). Отмеченная галочка «печать сплита» означает, что сплит будет автоматически отправляться на печать при чтении чипа или перепроверке финиша.\n" +
                    "     Переключатель «онлайн на Orgeo» включает отправку данных финиша на сайт Orgeo.ru при считке чипа и перепроверке. Работает в случае правильного заполнения ссылки на страницу старта и доступного интернет-соединения. Проверить правильность ссылки или заполнить новую на текущий день можно нажав кнопку «Глаз», справа от переключателя «онлайн на Orgeo».  Она активна, если включена отправка данных.\n" +
                    "     Кнопка «перепослать» отправляет данные всех строк финиша, начиная с указанного времени. По умолчанию встает время первой стартовой минуты. В строке информации, выше кнопки отправки, выводится информация о количестве удачно отправленных данных и время последнего оправленного финиша. Ориентируясь на него, можно выставить время, начиная с которого нужно повторить отправку данных. Если возникла ошибка при отправке, программа попытается отправить данные ещё несколько раз (5 попыток). Чтобы прервать отправку, выключите переключатель «онлайн на Orgeo». Характер ошибки отображается в информации или всплывающем сообщении.\n" +
                    "     Кнопка «протокол html» формирует и сохраняет на ваш телефон протокол результатов в соответствии с выбранными настройками. Для использования галочки «очки» необходимо на домашней странице загрузить файлы с очками score_table.txt и score_table_estafeta.txt для личного зачета и эстафеты соответственно. «Личный» протокол можно сформировать по сумме дней (сумма времен или сумма очков). «Командный» протокол формируется только за текущий день, также по сумме времен или очков. Необходимо ввести максимальное количество лучших результатов участников команды. Результат команды можно рассчитывать как внутри возрастной категории, так и в целом по команде, во втором случае это будет сумма очков. Протокол можно формировать по всем или только выбранным группам.\n" ;
        } else if (Objects.equals(ActivFrgm, "FinishFragment")) {
            txt[0] = "Страница «ФИНИШ»";
            txt[1] = "     В верхней части экрана выводится список финишировавших участников в порядке прохождения финиша.\n" +
                    "     Кликом строки можно выделить участника и его сплит отобразится в нижней части экрана.\n" +
                    "     Длинное нажатие на строку дает возможность сменить у выбранного финиша участника путем присвоения другого номера. При смене номера финиша, участника можно выбрать из списка участников базы.\n" +

                    "\nФункции кнопок:\n" +
                    "     Кнопка «ключ» переводит на страницу настроек, где можно:\n" +
                    "- установить переключатель, чтобы программа ВСЕГДА открывала окно поиска спортсмена из базы при считке чипа, не зависимо от того, есть номер в чипе или нет;\n" +
                    "- настроить принтер;\n" +
                    "- включить отправку данных в онлайн-систему на Orgeo.ru.\n" +
                    "     Кнопка «печать» активна, если настроен принтер (тип, размер печати и сам принтер) и включена автопечать в настройках. В верхней части экрана в этом случае можно отслеживать состояние соединения с принтером. Если вы подключили Bluetooth принтер и вышли из зоны действия связи с принтером, для повторного соединения нажмите на \ud83d\udc48 .\n" +
                    "     В случае потери чипа участником на дистанции зафиксировать финиш участника можно использую кнопку «потерял чип».\n" +
                    "     Выделив строку участника в списке финишировавших можно перепроверить результат участника нажав кнопку «проверка».\n" +
                    "     Кнопка «StartLog» с перечеркнутыми номерами позволяет загрузить данные из стороннего файла StartLog***.txt на вашем телефоне для отметки не стартовавших (вместо звездочек могут быть любые знаки, в начале названия файла фраза StartLog – обязательна!).\n" +
                    "     Данные записанных на старте номеров вашим телефоном можно прогрузить в программу с домашней страницы по кнопке «Выгрузка», выбрав «StartLog» и «Считать данные старта с телефона в базу».\n" +
                    "     Если включена отправка данных на Orgeo и возникла ошибка при отправке, программа попытается отправить данные ещё несколько раз (5 попыток). Прервать повторную отправку можно двойным кликом на кнопку «ключ». При этом список не отправленных данных сохранится и при следующей считке финиша будет отправлен. Посмотреть ошибку и другие данные по отправке на Orgeo можно на странице настроек в блоке настроек принтера.\n" +
                    "     Кнопка «домой» переход к начальному экрану.\n" +
                    "     Скрыть диалоговое окно при долгом (более 5 сек) подключении к термопринтеру можно кликом по экрану.\n" +
                    "\n";
        } else if (Objects.equals(ActivFrgm, "CoursesFragment")) {
            txt[0] = "Страница «ДИСТАНЦИИ»";
            txt[1] = "     Выводит все КП и дистанции только текущего дня.\n" +
                    "     На закладках «Дистанции» и «Грозди» выделение и снятие выделения происходит при клике. Длинное нажатие откроет выделенную дистанцию для редактирования.\n" +
                    "     Кнопка «Ocad» открывает доступ к загрузке дистанций из файла *.txt на вашем телефоне.\n" +
                    "     Кнопка «+» создает новую дистанцию. Тип дистанции зависит от того, какая закладка в момент нажатия кнопки была активной.\n" +
                    "     Кнопка «проверить всех» перепроверяет все строки финиша в базе. Используется в случае исключения КП из проверки, смены дистанции у группы. Если у участника результат содержит «снят (к/в)» или «снят (запр.)» результат останется прежним.\n" +
                    "     Кнопка «домой» переход к начальному экрану.\n";
        } else if (Objects.equals(ActivFrgm, "HomeFragment")) {
            txt[0] = "Страница «ДОМАШНЯЯ»";
            txt[1] = "     Если у вас несколько телефонов одной модели и телефон позволяет ввести/сменить Название телефона, то присвойте разные имена телефонам.\n" +
                    "     Если такой возможности у телефона нет, добавьте любые сомволы в название сохраняемого файла при выгрузке данных.\n" +
                    "     Это актуально, когда StartLog выгружается с нескольких телефонов для одновременной загрузки в базу на компьютере. \n";
        }
        // Element 0 holds the title and element 1 the body; both stay "" when no case matched.
        return txt;
    }
}
