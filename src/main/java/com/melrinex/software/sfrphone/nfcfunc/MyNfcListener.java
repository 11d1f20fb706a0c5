/*
 * Drives the Android NFC adapter for NfcV (ISO 15693) tags: it turns on reader mode, asks each
 * found tag for its system information, watches the tag from a background thread, and reads or
 * writes its blocks, caching results through StartBaseClass under a key string that the read and
 * write methods return. The reader callback runs getInfoChip, which stores the tag, UID and block
 * count and then starts handleContact, a daemon loop that reconnects every POLL_INTERVAL_MS until
 * the tag is lost or a read or write begins. readBlocks, writeBloks and poiskPosledBlock need info
 * and tag_listen to be true. Read and write set nfc_read, which ends the poll loop, wait for
 * transe to clear, and then exchange frames through transceiveTag under this object's lock. The
 * call order is: construct, startListening, tag I/O only after a tag has been found, and
 * disableNFC to stop.
 */
package com.melrinex.software.sfrphone.nfcfunc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.melrinex.software.sfrphone.MainActivity;
import com.melrinex.software.sfrphone.R;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Objects;

/**
 * The tag, UID and session flags are static, so every instance sees them, while the system-info
 * values and block count are instance fields filled by getInfoChip on this instance.
 */
public class MyNfcListener
{

    /**
     * Command codes and flags are named here, but the methods build frames from literal bytes that
     * match them, e.g. 0x60 is FLAG_ADDRESS_OPTION and 0x20 is CMD_READ.
     */
    private static final byte CMD_FAST_READ = 0x22;
    private static final byte CMD_GET_SYSTEM_INFO = 0x2B;
    private static final byte CMD_READ = 0x20;
    private static final byte CMD_READ_MULTI = 0x23;
    private static final byte CMD_WRITE = 0x21;
    private static final byte CMD_WRITE_MULTI = 0x24;

    private static final byte FLAG_ADDRESS = 0x20;
    private static final byte FLAG_ADDRESS_OPTION = 0x60;
    private static final byte FLAG_DATA_RATE_HIGH = 0x02;
    private static final byte FLAG_DATA_RATE_LOW = 0x00;
    private static final byte FLAG_NO_ADDRESS = 0x00;
    private static final byte FLAG_OPTION = 0x40;
    private static final byte FLAG_SUBCARRIER_ONE = 0x00;
    private static final byte FLAG_SUBCARRIER_TWO = 0x01;

    /**
     * Replaced on each accepted tag in getInfoChip; the poll thread and the read and write methods
     * connect and close it inside synchronized(this) blocks.
     */
    private static NfcV nfcV;

    /**
     * Pause between presence checks in handleContact, taken only while the tag still answers.
     */
    private static final int POLL_INTERVAL_MS = 300;
    private static String UID="";

    private static boolean STATUS_NEW_LISTEN= false;
    public static boolean STATUS_RW= false;

    public static boolean STATUS_PROVERKA= false;
    public static final byte RESP_OK = 0x00;
    public static final byte RESP_ERROR = 0x01;
    public static final byte RESP_EXTENSION = 0x08;


    /**
     * Last tag accepted by getInfoChip; transceiveTag sends nothing while it is null.
     */
    private static Tag mtag = null;

    public static boolean mCONNECT=false;

    private static final String TAG = "MyNfcListener";

    private final static int NFC_PERMISSION_REQUEST_CODE = 1001;

    private static Runnable NOTIF;

    private static int blocksNumber;

    /**
     * Set by startListening once the adapter reports NFC_OK; disableNFC acts only while it is
     * true.
     */
    public static boolean nfc_enabled=false;

    /**
     * True while readBlocks or writeBloks runs; it makes getInfoChip ignore new tags, ends the
     * poll loop and makes a second read or write return without tag I/O.
     */
    public static boolean nfc_read=false;

    /**
     * True from tag acceptance until a poll connect fails or the system-info query gets no usable
     * answer; the read, write and search methods require it.
     */
    public static boolean tag_listen=false;

    /**
     * True while a connect or transceive is in progress; read, write and search spin in 50 ms
     * steps until it is false before taking the lock.
     */
    public static boolean transe=false;

    /**
     * Set once the system-info answer is longer than 12 bytes; it gates getKolBlocks, getICRef and
     * all block I/O, and is cleared when polling ends with the tag lost.
     */
    public static boolean info=false;

    private static Handler handler;

    /**
     * Chunk size for multi-block reads; readBlocks recomputes it at each call and drops it to 1
     * after a failed chunk.
     */
    private static int max_read_bloks    = 32;

    private static int max_write_bloks_util = 4;

    /**
     * UID from Tag.getId, copied into bytes 2..9 of every addressed frame; those copies take
     * exactly 8 bytes.
     */
    private static byte[] ID;


    /**
     * Frame header: flag byte 0x22 (FLAG_ADDRESS | FLAG_DATA_RATE_HIGH) and CMD_GET_SYSTEM_INFO;
     * getInfoChip appends the UID after these two bytes.
     */
    public static final byte[] getSystemInfo = new byte[]{(byte) 0x22, (byte) 0x2B};

    private static final byte[][] WRITE_FLAGS = new byte[][]{
            {(byte) 0x20},
            {(byte) 0x60},
    };
    /**
     * Result of statusNfcAdapter when the adapter exists and is on; startListening compares
     * against it.
     */
    public static final String NFC_OK="NFC_OK";

    private static final String E_NO_NFC="E_NO_NFC";
    private static final String E_NFC_DISABLED="E_NFC_DISABLED";




    private String AFI;
    private String DSFID;
    /**
     * System-info byte 8; writeBloks picks its write flag by whether this equals 2.
     */
    private int DSFID1;
    /**
     * System-info byte 10; getICRef returns it, and readBlocks on API Q or lower uses 57-block
     * chunks when it is 0.
     */
    private int ICRef;
    /**
     * System-info byte 5, whose bits are tested by writeMultiple (0x08) and readMultiple (0x10).
     */
    private byte suportCommands;
    private byte[] infoRmation;
    private NfcAdapter nfcAdapter;
    private IntentFilter[] intentFilters;
    private IntentFilter[] TagFilters;


    /**
     * Passed to enableReaderMode: poll for NFC-A, NFC-B and NFC-V and suppress the platform sound
     * on detection.
     */
    public int READER_FLAGS=NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

    private final Bundle options = new Bundle();

    private int oneBlockSize;


    /**
     * Number of blocks from system info; it bounds readBlocks, sets the last block for full writes
     * and is the upper end of poiskPosledBlock.
     */
    private int kol_block=0;

    private String fragmentStack ="";

    /**
     * These three are read from MainActivity's static fields when the instance is built, so
     * MainActivity must have set them first.
     */
    Context mContext = MainActivity.CONTEXT;
    private Activity activity = MainActivity.myACTIVITY;
    private PendingIntent pendingIntent = MainActivity.pendingIntent;
    private static long last_tag_listen=0L;

    /**
     * Start of the current read or write; every SecurityException retry loop gives up 2000 ms
     * after this time.
     */
    private static long last_read_time=0L;
    /**
     * Only fetches the default adapter and builds the intent filter; nothing is enabled until
     * startListening.
     */
    public MyNfcListener(){
        getNfcAdapter();

        setupIntentFiltr();
    }

    private void getNfcAdapter(){
        nfcAdapter= NfcAdapter.getDefaultAdapter(mContext);

    }

    /**
     * One filter for ACTION_TAG_DISCOVERED in the default category, used by
     * enableForegroundDispatch.
     */
    private void setupIntentFiltr(){
        IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilters = new IntentFilter[]{tagDetected};

    }

    /**
     * Tech list naming only NfcV, given to enableForegroundDispatch together with the intent
     * filter.
     */
    public String[][] getTechListFromXml() {
        return new String[][]{new String[]{NfcV.class.getName()}};
    }

    /**
     * Both SDK branches run the same checks: no adapter gives E_NO_NFC, adapter off gives
     * E_NFC_DISABLED, each with a long toast; a NullPointerException during the checks is also
     * reported as E_NFC_DISABLED.
     */
    public String statusNfcAdapter(){

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                if (nfcAdapter == null) {
                    // 当设备不支持NFC功能时，则不执行程序
                    Jon.static_toast_long(Jon.gsRes(R.string.phone_has_no_nfc_reader));
                    return E_NO_NFC;
                } else if (!nfcAdapter.isEnabled()) {
                    Jon.static_toast_long(Jon.gsRes(R.string.nfc_is_not_enabled));
                    return E_NFC_DISABLED;

                } else {
                    return NFC_OK;
                }
            } else {
                if (nfcAdapter == null) {
                    // 当设备不支持NFC功能时，则不执行程序
                    Jon.static_toast_long(Jon.gsRes(R.string.phone_has_no_nfc_reader));
                    return E_NO_NFC;
                } else if (!nfcAdapter.isEnabled()) {
                    Jon.static_toast_long(Jon.gsRes(R.string.nfc_is_not_enabled));
                    return E_NFC_DISABLED;

                } else {
                    return NFC_OK;
                }
            }
        }catch (NullPointerException n){
            Jon.static_toast_long(Jon.gsRes(R.string.phone_nfc_is_having_problems));
            return E_NFC_DISABLED;
        }

    }

    /**
     * Does nothing unless the adapter is present and on; foreground dispatch sends tag intents to
     * this activity, and reader mode hands each tag to getInfoChip.
     */
    public void startListening(){
        Log.d(TAG, "Включаем обнаружение адаптера");
        if(statusNfcAdapter().equals(NFC_OK)) {
            try {
                nfc_enabled=true;

                nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters,getTechListFromXml());

                nfcAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
                    @Override
                    public void onTagDiscovered(Tag tag) {
                        Log.d(TAG+ " " +Jon.logWithLineNumber()+": ", "Обнаружен тег режима чтения");
                        getInfoChip(tag);
                    }
                }, READER_FLAGS, null);
                Log.e(TAG+ " " +Jon.logWithLineNumber()+": ", "nfcAdapter.statusNfc!!!! READER_FLAGS");
            } catch (NullPointerException n) {
                Log.wtf(TAG+ " " + Jon.logWithLineNumber() + ": ", "Null pointer exception from NFC subsystem: " + n.toString());
            }
        }
    }

    /**
     * Disables reader mode, then foreground dispatch; any exception is swallowed before the flags
     * are cleared, so nfc_enabled stays true and a later call tries again.
     */
    public void disableNFC(){
        if(nfc_enabled) {
            try {
                Log.d(TAG+ " " +Jon.logWithLineNumber()+": ", "Выключение режима считывания NFC-данных");

                nfcAdapter.disableReaderMode(activity);
                nfcAdapter.disableForegroundDispatch(activity);

                nfc_enabled=false;
                mCONNECT=false;

            }catch (Exception e){

            }
        }
    }

    public boolean getListen(){
        return tag_listen;
    }

    /**
     * Returns 0 until a system-info query has succeeded.
     */
    public int getKolBlocks(){
        if (info){
            return kol_block;
        }else return 0;

    }
    /**
     * Returns -100 while no system info is held.
     */
    public int getICRef() {
        if (info) {
            return  ICRef;
        } else return -100;

    }

    /**
     * Two uppercase hex digits plus a space per byte, e.g. {0x0A, (byte) 0xFF} gives "0A FF "; a
     * null array gives "null".
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            hexString.append(String.format("%02X ", b));
        }
        return hexString.toString();
    }
    /**
     * Accepts a tag only when no read or write runs and no tag is being watched, queries its
     * system info, fills the fields from the answer and then starts the poll thread; every path
     * except the SecurityException timeout reaches zapuskProverka, the busy branch included.
     */
    private synchronized void getInfoChip(Tag tag){
        if(!nfc_read&&!tag_listen) {
            Jon.fragmentStartStreaming("chip", true);//отправка сообщения об старте чтения чипа
            // Set before any I/O so a tag found again during the query is turned away.
            tag_listen=true;
            mtag=tag;

            nfcV = NfcV.get(tag);
            last_tag_listen=Jon.msSys();

            ID = mtag.getId();

                Log.d(TAG +" " + Jon.logWithLineNumber() + ": ", "Real UID from tag: " + bytesToHex(ID));

                try {

                    while (true) {
                        try {
                            // Two header bytes followed by the 8-byte UID; a longer ID would make
                            // arraycopy throw, which the outer catch logs before polling starts.
                            byte[] cmd = new byte[10];
                            System.arraycopy(getSystemInfo, 0, cmd, 0, getSystemInfo.length);
                            System.arraycopy(ID, 0, cmd, 2, ID.length);
                            byte[] otvet = transceiveTag(cmd);
                            // The answer must reach byte 12 because the block count is read from
                            // there.
                            if (otvet!=null && otvet.length>12){
                                info=true;
                            // The block count is taken as response byte 12 (unsigned) plus one, so a
                            // value of 63 gives 64 blocks.
                            kol_block= (otvet[12] & 0xFF) + 1 ;
                            // Bytes 5, 8 and 10 are kept for writeMultiple/readMultiple, the write
                            // flag choice and the read chunk size.
                            suportCommands=otvet[5];
                            DSFID1=otvet[8];
                            ICRef=otvet[10];

                            Log.d(TAG, "nresponse[0]" + String.format("%02X", ID[0] ));
                            Log.d(TAG +" " + Jon.logWithLineNumber() + ": ", "SystemInfo: " + bytesToHex(otvet));
                            Log.d(TAG, "otvetID:  " + Arrays.toString(otvet));
                            Log.d(TAG, "otvet[5] - RF password 1:  " + String.valueOf(otvet[5]));
                            Log.d(TAG, "otvet[8] - 8-bit DSFID:  " + String.valueOf(otvet[8] )+ " " +  DSFID1);
                            Log.d(TAG, "otvet[10] - 64-bit ICRef:  " + String.valueOf(otvet[10]) +" " +  ICRef);
                            Log.d(TAG, "otvet[12] - 16-bit I²C Write Lock_bit:  " + String.valueOf(otvet[12]));
                            Log.d(TAG, "multi запись:  " + (String.valueOf(DSFID1==2)) + "\n"+
                                    " количество блоков чтения за раз: " + (ICRef==0 ? 56: 32));

                            // Built only for the log line below.
                            String x=("SystemInfo{" + String.format("%02X", otvet[11]) + "- ??пароль="+(otvet[11]&0xff)+", icReference=0x" + String.format("%02X", otvet[4])+ '}');
                            final String infoText =  "System Info:\n"+x+"\n\nWrite MULTI supported: "+writeMultiple()+"\nRead MULTI supported: "+readMultiple();
                            Log.d(TAG +" " + Jon.logWithLineNumber() + ": ",  infoText );

                                break;

                            }else {
                                // No response, or a short error response, clears tag_listen, so
                                // the polling thread started below exits straight away.
                                tag_listen=false;
                                break;
                            }

                        }

                        catch (SecurityException se) {
                            // Retries every 100 ms until 2000 ms after last_read_time, then toasts
                            // a timeout and returns without starting the poll thread.
                            if (Jon.msSys() > (last_read_time  + 2000L)) {
                                Log.e(TAG +" " + Jon.logWithLineNumber() + ": ", "patchInfo tag read timeout");
                                Jon.static_toast_short(Jon.gsRes(R.string.nfc_read_timeout));
                                return;
                            }
                            Jon.threadSleep(100);
                        }
                    }
                }catch (Exception e){
                    // Any other failure is logged, and control goes on to start polling, which
                    // exits at once if info is false.
                    Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "Ошибка в Info:  "+e.getMessage());
                }
        }else Log.d(TAG +" " + Jon.logWithLineNumber()+": ", "Уже Tag - занят");

        Log.isLoggable("Binder", 7);

        zapuskProverka();
    }


    /**
     * Runs handleContact on a daemon thread so it does not keep the process alive; called after a
     * tag is found and after reads or writes that ask for it.
     */
    void zapuskProverka(){
        Thread bgThread = new Thread(this::handleContact);
        bgThread.setDaemon(true);
        bgThread.start();
    }

    /**
     * Each pass connects, records isConnected into tag_listen and closes, under the lock so it
     * never overlaps transceiveTag; it loops while info and tag_listen are true and no read or
     * write runs.
     */
    private void handleContact()  {

        while (info && tag_listen && !nfc_read && nfcV != null) {
            synchronized (this) {
                try {

                    // Stays true for the whole loop and is cleared only after it ends, so a read
                    // or write that set nfc_read waits here until this thread has stopped.
                    transe=true;
                    nfcV.connect();
                    tag_listen=nfcV.isConnected();

                } catch (IOException ex) {
                    // An IOException means the tag is gone, which ends the loop after the close
                    // below.
                    tag_listen = false;
                    Log.d(TAG +" " + Jon.logWithLineNumber() + ": ", "** transceiveNfcVhandler ** " + "Бирка была потеряна.");

                } catch (SecurityException se) {
                    tag_listen = false;
                    Log.e(TAG +" " + Jon.logWithLineNumber() + ": ", "Security Exception: " + se.getMessage());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                        Jon.static_toast_short(Jon.gsRes(R.string.nfc_io_error));
                        handleSecurityException(se);
                    }
                }finally {
                    try {
                        // Closing after each probe leaves the tag free for the next connect by
                        // transceiveTag.
                        nfcV.close();
                    } catch (Exception e){
                        Log.e(TAG +" " +Jon.logWithLineNumber() + ": ", "Ошибка закрытия тега!");
                    }
                }
            }
            Log.d(TAG +" " + Jon.logWithLineNumber() + ": ", "tag_listen вернул " + tag_listen);
            // Sleeps only while the tag answered; a lost tag ends the loop at once.
            if (tag_listen){
                Jon.threadSleep(POLL_INTERVAL_MS);
            }
        }

        // Only a lost tag clears info and, unless a read or write is running, sends the ("chip",
        // false) message that pairs with the start message from getInfoChip.
        if(!tag_listen){
            if(!nfc_read) Jon.fragmentStartStreaming("chip",false);
            info=false;}
        transe=false;
        Log.e(TAG+" " + Jon.logWithLineNumber() + ": ", "** ignores() ** " + "остановили проверку - " +", nfc_read " + nfc_read+", tag_listen "+ tag_listen);
    }


    /**
     * Writes the blocks stored under key kluch one by one from the first key to the last, reading
     * each back and adding matching blocks to a new cache key; returns that key, "" on empty input
     * or failure, or null when a read-back times out.
     */
    public String writeBloks(String kluch,int iDV) {

        // Empty input returns before touching nfc_read or polling.
        if(kluch.length()==0) return "";
        String kluchR="";

        LinkedHashMap<Integer, String> arr = StartBaseClass.getLinkedBase(kluch);

        Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "starting blobk write- tag_listen "+tag_listen+ " info "+ info + " arr.size()>0 "+(arr.size()>0) + " nfc_read " + nfc_read);

        if(tag_listen && info && arr.size()>0&&!nfc_read) {
            // Set before waiting on transe so the poll thread leaves its loop and clears transe.
            nfc_read = true;
            last_read_time= System.currentTimeMillis();

            LinkedHashMap<Integer, String> newMap = new LinkedHashMap<>();
            int nachalo;
            int konez;

            // Keys in map order; only the first and last set the range, so a block number in
            // between with no entry makes strB null and ends the write with an empty key.
            LinkedList<Integer> keysW =new LinkedList<>(arr.keySet());

            while (transe){
                Jon.threadSleep(50);
            }
            synchronized (this) {
                try {
                    nachalo = keysW.getFirst();
                    konez = keysW.getLast();
                    int kolichVsego = Math.min(kol_block, arr.size());
                    Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "starting blobk write " + last_read_time + " keys.get(0) " + keysW.get(0) + " konez " + konez + " kolichVsego " + kolichVsego);
                    String strB;
                    LinkedHashMap<Integer, String> nap=null;
                    // Mode 10 first reads the whole chip (nfc_read is cleared briefly because
                    // readBlocks refuses while it is set), extends the range to the last block,
                    // and keeps the current contents in nap.
                    if (iDV==10) {
                        nfc_read=false;
                        String klR=readBlocks(0,kol_block,false,false,false,iDV);
                        konez=kol_block-1;
                        nfc_read=true;
                        nap =new LinkedHashMap<>(StartBaseClass.getLinkedBase(klR));
                    }
                    for (int y = nachalo; y <= konez; y++) {

                        strB = arr.get(y);
                        if ((iDV==10)&&(nap!=null)) {

                            // In mode 10, blocks after 5 that already read 00000000 are not
                            // written but reported as zeros; "0000000000" is cut to its last 8
                            // characters by peredachaPing.
                            if (nap.get(y).equals("00000000")&&y>5){
                                kluchR= peredachaPing(y==nachalo,"0000000000",y,kluchR);
                                continue;
                            }
                        }

                        // The stored hex is uppercased and passed through Jon.reverseParse; the
                        // resulting strB is also what the read-back must match.
                        strB = Jon.reverseParse(strB.toUpperCase().trim());

                        Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "Строка записи " + strB + " длина " + strB.length());
                        byte[] dataW = Jon.hexStringToByteArray(strB);
                        // дополняем данные нулями до кратности 4 байтам
                        if (dataW.length % 4 != 0) {
                            // Example: 6 bytes give an array of 6 + (4 - 2) = 8, with the last two
                            // bytes zero.
                            byte[] ndata = new byte[dataW.length + (4 - (dataW.length % 4))];
                            Arrays.fill(ndata, (byte) 0);
                            System.arraycopy(dataW, 0, ndata, 0, dataW.length);
                            dataW = ndata;
                        }
                        byte[] cmd;
                        long time = Jon.msSys();

                        Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "Пишем: ячейку " + y + ", последняя " + konez + " hex: " + Jon.toHexString(dataW));
                        // DSFID1 other than 2 uses flags 0x42 (FLAG_OPTION | FLAG_DATA_RATE_HIGH),
                        // otherwise 0x02; both send CMD_WRITE unaddressed with the block number
                        // cast to a byte, so block 256 would become 0.
                        if(DSFID1!=2) {
                            Log.d(TAG +" " + Jon.logWithLineNumber() + ": ", "Пишем:желтую ячейку здесь!");
                            cmd = new byte[]{0x42, 0x21, (byte) y};

                        }else {
                            cmd = new byte[]{0x02, 0x21, (byte) y};
                            Log.d(TAG +" " + Jon.logWithLineNumber() + ": ", "Пишем:зеленую ячейку здесь!");

                        }
                        byte[] cmd_plus_data = new byte[cmd.length + dataW.length];
                        System.arraycopy(cmd, 0, cmd_plus_data, 0, cmd.length);
                        System.arraycopy(dataW, 0, cmd_plus_data, cmd.length, dataW.length);

                        Log.d(TAG +" " + Jon.logWithLineNumber() + ": ", "Команда: hex " + Jon.toHexString(cmd_plus_data));

                        // The write answer is ignored and exceptions are only logged; success is
                        // decided by the read-back below.
                        try {
                            nfcV.connect();
                            nfcV.transceive(cmd_plus_data);
                        } catch (TagLostException t) {
                            Log.e(TAG +" " + Jon.logWithLineNumber() + ": ", "write произошел сбой операции записи в TagLostException\n" +
                                    "Время записи в TagLostException " + System.currentTimeMillis());

                        } catch (Exception e) {
                            Log.e(TAG +" " + Jon.logWithLineNumber() + ": ", "Получено исключение, считывающее nfc в фоновом режиме: ", e);
                        } finally {
                            try {
                                nfcV.close();
                            } catch (Exception e) {
                                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Ошибка закрытия тега!");
                            }
                        }

                        // Read-back frame: flags 0x60 (FLAG_ADDRESS_OPTION), CMD_READ, the UID in
                        // bytes 2..9 and the block number.
                        cmd = new byte[]{(byte) 0x60, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, (byte) y};
                        System.arraycopy(ID, 0, cmd, 2, 8);
                        //check write
                        byte[] response;
                        while (true) {
                            try {
                                response = transceiveTag(cmd);
                                break;  // Выход из цикла, если ошибок нет
                            } catch (SecurityException se) {
                                if (System.currentTimeMillis() > last_read_time + 2000L) {
                                    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "tag read timeout");
                                    nfc_read = false;
                                    return null;
                                }
                                Jon.threadSleep(100);
                            }
                        }

                        // Takes the answer without its first byte; an answer longer than 6 bytes
                        // would overflow this array and end the write in the catch with an empty
                        // key.
                        byte[] result = new byte[5];
                        if (response != null) {
                            System.arraycopy(response, 1, result, 0, response.length - 1);
                        }

                        Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "Запись: " + strB + " чтение " + Jon.toHexString(result).substring(2) + " ключ: " + kluchR);

                        // The read-back hex, with its first two characters dropped, must equal
                        // strB; a mismatch clears the key and stops, so the caller gets "".
                        if (Jon.toHexString(response).length() >= 8 && strB.equals(Jon.toHexString(result).substring(2))) {
                            // The first block creates the cache entry, and later blocks are
                            // appended to it.
                            kluchR = peredachaPing(y == nachalo, Jon.toHexString(response), y, kluchR);
                            Log.d(TAG +" " + Jon.logWithLineNumber() + ": ", "Закочили запись тега, offset: " + y + " время " + (Jon.msSys() - time) + " ключ: " + kluchR);
                        } else {
                            Log.d(TAG +" " + Jon.logWithLineNumber() + ": ", "Закочили проверку тега c ошибкой , offset: " + y + " - " + Jon.toHexString(response));
                            kluchR = "";
                            break;
                        }

                    }
                } catch (Exception e){
                    kluchR = "";
                    Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "Запись чипа завершилась с ошибкой");
                } finally {
                    // Cleared on every exit from the block, including the null return on timeout.
                    nfc_read = false;
                }
            }

        }
        nfc_read=false;

        // Pattern 4 is a single 50 ms buzz, given only when a key came back.
        if(kluchR.length()!=0) vibrate(4);
        zapuskProverka();
        return kluchR;
    }


    /**
     * The first block creates a cache entry (without clearing) from the response mapped at offset
     * y, and later blocks are added to kluchR; then the response is cut to its last 8 characters
     * and streamed as an "nfcKey" message for block y.
     */
    private String peredachaPing(boolean nachalo,String response,int y, String kluchR){

        if(nachalo){
            kluchR = StartBaseClass.cacheData(Jon.mapHexString(response,y),false);
        }else {
            StartBaseClass.setCacheKluchAdd(kluchR,Jon.mapHexString(response,y));
        }

        if(response.length() > 8) response = response.substring(response.length()-8);

        Jon.fragmentStartStreaming("nfcKey",true,2, String.valueOf(y), Jon.reverseParse(response));
        Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "Отправляем сообщение - Jon.reverseParse(response): "+Jon.reverseParse(response)+" response: "+response);

        return kluchR;
    }


    /**
     * Reads kolich blocks from nachalo, clamped to kol_block, in multi-block chunks that fall back
     * to single reads on an error, and caches them through StartBaseClass; returns the cache key,
     * "" on failure, or null on timeout.
     */
    public String readBlocks(int nachalo, int kolich ,boolean clear,boolean vibr, boolean proverkaZapusk,int idV){


        String kluch="";
        if(nachalo >= 0 && kolich >= 0&&info&&!nfc_read&&tag_listen) {
            nfc_read=true;

            while (transe){
                Jon.threadSleep(50);
            }
            synchronized (this) {

                last_read_time= Jon.msSys();
                Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "starting blobk reads " + last_read_time);
                // Multi reads are used only when more than one block is requested.
                boolean multi= kolich>1?true:false;

                if (Build.VERSION.SDK_INT>Build.VERSION_CODES.Q){
                    max_read_bloks
                            = multi ? ( 32): 1;
                }else {
                    max_read_bloks
                            = multi ? (ICRef==0 ? 57 : 32): 1;
                }
                // With kol_block 64: start 10 and count 100 give 54 blocks, start 60 and count 10
                // give 4, and start 5 and count 3 give 3.
                int max_read_vsego=kol_block;
                if (kolich>=max_read_vsego) {
                    if (nachalo>0) max_read_vsego = max_read_vsego-nachalo;
                }else {
                    if ((nachalo+kolich)>max_read_vsego){
                        max_read_vsego = max_read_vsego-nachalo;
                    }else max_read_vsego=kolich;
                }

                int max_read_block_raschet=Math.min(max_read_bloks, max_read_vsego);


                try {
                    for (int y = nachalo; y < (max_read_vsego+nachalo); ){

                        try {

                            byte[] cmd;
                            if (multi) {
                                int kol=1;
                                if (max_read_block_raschet>1){
                                    // The first multi read from a non-zero start is limited so it
                                    // ends just before the next multiple of max_read_bloks; for
                                    // example start 10 with 32-block chunks reads blocks 10..31
                                    // first, start 40 reads 40..63. Later chunks take what is left
                                    // of the range nachalo..nachalo+max_read_vsego-1.
                                    if ((y==nachalo)&&(nachalo>0)) kol= Math.min(max_read_bloks-nachalo%max_read_bloks, max_read_vsego); else
                                        kol=Math.min(max_read_bloks, max_read_vsego+nachalo-y);
                                }
                                // Stored so the step at the end of the loop advances y past the
                                // chunk just read.
                                max_read_block_raschet=kol;
                                Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "Читаем: с " + y + " по " + (y + kol - 1) + " max_read " + max_read_block_raschet);

                                // CMD_READ_MULTI frame: flags 0x60, UID, first block, then the
                                // count minus one, e.g. 31 for a 32-block chunk.
                                cmd = new byte[]{(byte) 0x60, 0x23, 0, 0, 0, 0, 0, 0, 0, 0, (byte) (y), (byte) (kol-1)};
                            } else {

                                // Single CMD_READ frame with the same addressed layout.
                                cmd = new byte[]{(byte) 0x60, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, (byte) y};
                            }
                            System.arraycopy(ID, 0, cmd, 2, 8);

                            byte[] response;
                            while (true) {
                                try {
                                    response = transceiveTag(cmd);
                                    break;  // Выход из цикла, если ошибок нет
                                } catch (SecurityException se) {
                                    if (System.currentTimeMillis() > last_read_time + 2000L) {
                                        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "tag read timeout");
                                        nfc_read = false;
                                        return null;
                                    }
                                    Jon.threadSleep(100);
                                }
                            }
                            Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "Закочили чтение тега, offset: " + y + " - " + Jon.toHexString(response)+ " multi " +multi);



                            if (response != null) {
                                // Accepts an answer of at least 8 hex characters or one starting
                                // with "00".
                                if (Jon.toHexString(response).length() >= 8 || Jon.toHexString(response).substring(0, 2).contains("00")) {

                                    // The first chunk creates the cache entry with the caller's
                                    // clear flag; later chunks are added at their start offset y.
                                    if(y==nachalo){
                                        kluch = StartBaseClass.cacheData(Jon.mapHexString(Jon.toHexString(response),y),clear);
                                    }else {
                                        StartBaseClass.setCacheKluchAdd(kluch,Jon.mapHexString(Jon.toHexString(response),y));
                                    }

                                    // Mode 13 streams nothing per chunk; other modes stream the
                                    // last cached block after each chunk.
                                    if (idV!=13) {
                                        LinkedHashMap<Integer, String>  ase=StartBaseClass.getLinkedBase(kluch);
                                        LinkedList<Integer> keysa = new LinkedList<>(ase.keySet());


                                        Jon.fragmentStartStreaming("nfcKey",true,1, String.valueOf(keysa.getLast()), ase.get(keysa.getLast()));
                                    }


                                }
                                else
                                {
                                    // ошибка чтения: переходим на чтение по одному блоку
                                    Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "Закочили чтение тега c ошибкой , offset: " + y + " - " + Jon.toHexString(response));
                                    if (!multi) {
                                        // отказ чипа и при чтении одного блока (например, защищенный
                                        // блок): чтение не удалось, как и без ответа
                                        kluch = "";
                                        break;
                                    }
                                    // In mode 13 with data cached, a last block of 00000000 ends
                                    // the read; otherwise the range is cut to end at the last used
                                    // block found by poiskPosledBlock, e.g. start 0 and a result
                                    // of 40 give 41 blocks.
                                    if (idV==13 && kluch.length() > 0) {
                                        LinkedHashMap<Integer, String>  aU=new LinkedHashMap<>( StartBaseClass.getLinkedBase(kluch));
                                        LinkedList<Integer> keysU =new LinkedList<>(aU.keySet());
                                        if (Objects.equals(aU.get(keysU.getLast()), "00000000")){
                                            break;
                                        }
                                        max_read_vsego=poiskPosledBlock(keysU.getLast())-nachalo+1;
                                    }
                                    max_read_bloks=1;
                                    multi=false;
                                    max_read_block_raschet=1;
                                    // With the step of 1 below, reading resumes one block at a
                                    // time at the failed offset y, or at nachalo when nothing was
                                    // cached yet.
                                    y=kluch.length() > 0?  y-1 : nachalo-1;
                                }
                                y = y + max_read_block_raschet;

                            }else {
                                // No answer at all discards the key and ends the read.
                                kluch = "";
                                break;
                            }

                        } catch (Exception e) {
                            // Any other exception ends the loop and keeps what was cached.
                            Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "Чтение чипа завершилось с ошибкой");
                            break;
                        }
                    }
                } finally {
                    // Also runs on the null return after a timeout, so the session flag never
                    // stays set.
                    nfc_read=false;
                }
                if(vibr) vibrate(4);
            }
        }
        // Polling is restarted only on request; writeBloks passes false when it calls this
        // internally.
        if(proverkaZapusk) zapuskProverka();
        return kluch;
    }

    /**
     * Binary search from nachalo to kol_block for the last block whose data is not 00000000,
     * assuming used blocks come first; returns that block, nachalo if none, or kol_block on an
     * error answer or timeout.
     */
    public int poiskPosledBlock(int nachalo)
    {
        int start;
        int end;
        int cend=getKolBlocks();

        // Does not check nfc_read, so readBlocks can call it mid-read; the lock is reentrant for
        // that caller.
        if (nachalo>=0 && cend>=0&&info&&tag_listen)
        {
            while (transe){
                Jon.threadSleep(50);
            }
            synchronized (this) {
                start = nachalo;
                end = cend;

                // Example with start 31 and end 64: it reads 47, then 39 or 55, and so on until
                // end - start is 1, when current equals start.
                int current = (end + start) / 2; // Бинарный поиск
                while (end - start > 1) {
                    // Читаем текущий блок с флагами 0x60 (ADDRESS + OPTION)
                    // и командой 0x20 (READ SINGLE BLOCK).
                    // Массив команды:
                    // [0] = 0x60 - флаги
                    // [1] = 0x20 - команда (READ SINGLE BLOCK)
                    // [2..9] = UID метки (8 байт)
                    // [10] = номер блока для чтения
                    try {
                        byte[] command;
                        byte[] response;
                        command = new byte[]{(byte) 0x60, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, (byte) (current)};
                        System.arraycopy(ID, 0, command, 2, 8); // UID

                        while (true) {
                            try {
                                response = transceiveTag(command);
                                break;  // Выход из цикла, если ошибок нет
                            } catch (SecurityException se) {
                                if (System.currentTimeMillis() > last_read_time + 2000L) {
                                    Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "tag read timeout");
                                    return cend;
                                }
                                Jon.threadSleep(100);
                            }
                        }

                        Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "Закочили чтение тега, offset: " + current + " - " + Jon.toHexString(response));

                        // No answer stops the search and returns the current midpoint.
                        if (response == null) {
                            break;
                        }
                        // A short answer that does not start with "00" is an error and returns
                        // kol_block.
                        if (Jon.toHexString(response).length() < 8 && !Jon.toHexString(response).substring(0, 2).contains("00")) {
                            Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "Закочили чтение тега c ошибкой , offset: " + current + " - " + Jon.toHexString(response));
                            return cend;
                        }

                        // Characters 4..11 are the block's 4 data bytes after the status byte
                        // and the block security byte (option flag 0x40).
                        if (Jon.toHexString(response).substring(4, 12).contains("00000000")) {
                            // Если блок свободен, продолжаем искать в нижней половине
                            end = current;
                        } else {
                            // Если блок занят, продолжаем искать в верхней половине
                            start = current;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                    current = (end + start) / 2; // Пересчитываем следующий блок для проверки
                }
                cend = current;
            }
        }
        return cend;
    }

    /**
     * Needs a stored tag and a command; under the lock it connects, sends and closes, returning
     * the answer, or null on any failure or when nfcV is null; transe is true only during the
     * exchange.
     */
    public byte[] transceiveTag(byte[] comand){
        if (mtag != null && comand != null) {
            byte[] response = null;
            synchronized (this) {
                if (nfcV != null) {

                    transe = true;
                    try {
                        try {
                            nfcV.connect();
                            response = nfcV.transceive(comand);

                        } catch (SecurityException se) {
                            // SecurityException is handled here and not rethrown, so callers get
                            // null.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) handleSecurityException(se);
                        } catch (TagLostException t) {
                            Log.e(TAG+" " + Jon.logWithLineNumber() + ": ", "write произошел сбой операции записи в TagLostException\n" +
                                    "Время записи в TagLostException " + System.currentTimeMillis());
                        } catch (Exception e) {
                            Log.e(TAG +" " +Jon.logWithLineNumber() + ": ", "Получено исключение, считывающее nfc в фоновом режиме: ", e);
                        }
                    } finally {
                        try {
                            nfcV.close();
                        } catch (Exception e) {
                            Log.e(TAG +" " +Jon.logWithLineNumber() + ": ", "Ошибка закрытия тега!");
                        }
                        transe=false;
                    }
                }

                return response;
            }
        }
        Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "** transceiveNfcV ** " + "E_NULL_TAG Or Data");
        return null;
    }


    /**
     * Bit 0x08 of system-info byte 5.
     */
    public boolean writeMultiple() {
        return (suportCommands & 0x08) != 0;
    }

    /**
     * Bit 0x10 of system-info byte 5.
     */
    public boolean readMultiple() {
        return (suportCommands & 0x10) != 0;
    }

    /**
     * Each pattern is a start delay followed by an on-time in ms, e.g. {0, 150, 70, 150} gives two
     * 150 ms buzzes 70 ms apart; -1 means no repeat, and an index outside 0..4 is caught and
     * logged.
     */
    public static void vibrate(int pattern) {
        long[][] vibration_patterns = {
                {0, 150},
                {0, 150, 70, 150},
                {0, 2000},
                {0, 1000},
                {0, 50}
        };

        Vibrator v = (Vibrator) MainActivity.CONTEXT.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            // Stops any running vibration so the new pattern starts cleanly.
            v.cancel();
            try {
                // Основной метод вибрации
                v.vibrate(vibration_patterns[pattern], -1);

            } catch (Exception e) {
                Log.d(TAG+" " + Jon.logWithLineNumber() + ": ", "Exception in vibrate: " + e);
            }
        }
    }
    // Обработчик исключений безопасности
    private void handleSecurityException(SecurityException securityException) {
        // Only logs, and only on VANILLA_ICE_CREAM or later, the same level its callers already
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Log.e(TAG+" " + Jon.logWithLineNumber() + ": ", "NFC security exception: " + securityException.getMessage());
        }
    }
}
