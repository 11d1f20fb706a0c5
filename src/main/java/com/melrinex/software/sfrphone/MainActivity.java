/*
 * Hosts every screen of the app in one activity and publishes its context, handler, preferences,
 * fragment manager and executor through static fields for other classes to use. onCreate leaves if
 * another task root already exists. Otherwise it records the app version, clears saved preferences
 * when the stored version differs, and creates local data files when the "statusOffOn" key is
 * absent. It then builds the toolbar, adds the home fragment and creates the NFC service. Screen
 * changes go through replaceFragment and onBackPressed, which keep ACTIVFRAGMENTTAG current. That
 * tag drives the help icon, the help dialog and the microphone button. onResume starts NFC;
 * onPause stops it and halts Bluetooth discovery.
 */
package com.melrinex.software.sfrphone;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.FilesUtils;
import com.melrinex.software.sfrphone.filesdop.Jon;
import com.melrinex.software.sfrphone.filesdop.TaskExecutorClass;
import com.melrinex.software.sfrphone.network.RequestOrgeo;
import com.melrinex.software.sfrphone.nfcfunc.ServiseNfc;
import com.melrinex.software.sfrphone.scanprinter.BluetoothPermissionHelper;
import com.melrinex.software.sfrphone.scanprinter.device.ButtonAccessibilityService;
import com.melrinex.software.sfrphone.scanprinter.usb.UsbPrinterService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    public static final int PERMISSION_BLUETOOTH = 1;
    public static final int PERMISSION_BLUETOOTH_ADMIN = 1;
    public static final int PERMISSION_BLUETOOTH_CONNECT = 1;
    public static final int PERMISSION_BLUETOOTH_SCAN = 1;
    public static RequestOrgeo requestOrgeo = new RequestOrgeo();
    /**
     * Filled from the "statusOffOn" preference in onCreate, defaulting to "on"; the value "baza"
     * makes onCreate refresh the toolbar titles.
     */
    public static String STATUSPROGRAMM = "";
    /**
     * Tag of the screen treated as current. replaceFragment sets it before committing and
     * onBackPressed resets it from the top back stack entry; vidinfoBtn, showDialogInfo and the
     * microphone click read it.
     */
    public static String ACTIVFRAGMENTTAG = "MainActivity";
    /**
     * Set from the package version name in onCreate and compared with the stored "versionKode"
     * string; stays "" if the package lookup fails.
     */
    public static String versionNames = "";
    /**
     * These statics are assigned in onCreate, so they are only usable after the first activity
     * instance has passed the task-root check.
     */
    public static SharedPreferences myPreferences;
    public static Activity myACTIVITY;
    public static FragmentManager fm;
    public static Handler mainHandler;
    public static TaskExecutorClass taskExecutorClass;
    public static PendingIntent pendingIntent;
    public static Context CONTEXT;
    private static int mErrorSound;
    private static int mEndSound;
    public static final int SOUND_END = 1;
    public static final int SOUND_ERROR = 2;
    public static SoundPool mSoundPool;

    /**
     * Starts as null; onPause and onDestroy check for null before using it, but initBluetooth
     * dereferences it directly, so it must be set first.
     */
    public static BluetoothAdapter adapterBt = null;

    /**
     * Shared static service; onDestroy shuts it down when it is non-null.
     */
    public static UsbPrinterService usbPrinterService = null;

    /**
     * Fixed pool of five threads, shared by TaskExecutorClass and by the cleanup task in playTone.
     */
    public static final ExecutorService taskExecutor = Executors.newFixedThreadPool(5);
    /**
     * Request code passed with the Bluetooth enable intent and matched again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 10;
    private static final int REQUEST_CODE_STORAGE = 1003;
    private IntentFilter[] TagFilters;
    private static final String TAG = "MainActivity";
    /**
     * Created with the activity but added to the container only when there is no saved state and
     * no fragment already tagged "HomeFragment".
     */
    private HomeFragment homeFragment = new HomeFragment();
    public ServiseNfc serviseNfc;
    public FragmentTransaction transaction;
    private ProgressBar pbar;
    public TextClock clockTC;
    private TextView title;
    private TextView titled;
    private ImageView spravka;
    private ImageView appIconClose;
    private ImageView mikrofon;
    private ClipboardManager clipboardManager;
    /**
     * Bit mask combining NFC-A, NFC-B and NFC-V reading with platform sounds turned off.
     */
    public int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
    public final int NFC_PERMISSION_REQUEST_CODE = 1001;
    private static final int REQUEST_ACCESSIBILITY = 1;
    /**
     * Holds the generator of the latest tone; the cleanup task clears it only if no newer tone has
     * replaced it.
     */
    private ToneGenerator toneGenerator = null;
    private AudioManager audioManager;
    private NfcAdapter nfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Этим мы предотвращаем множественное открытие приложения
        if (!isTaskRoot()){
            finish();
            return;
        }

        // The application context lives as long as the process, so it can be kept in a static
        // field; myACTIVITY instead points at this particular instance.
        CONTEXT = getApplicationContext();
        myACTIVITY = this;
        // Handler bound to the main thread, handed to TaskExecutorClass below so background work
        // can post results back to the UI.
        mainHandler = new Handler(Looper.getMainLooper());

        try {
            // Reads the installed version; versionNames is needed below both for the version
            // comparison and for the first-run setup call.
            PackageInfo pInfo = getApplication().getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            versionNames = versionName;
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Version Name: " + versionName + "\nVersion Code: " + versionCode
            + " Build.MODEL " + Build.MODEL);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Проверяем разрешения для доступа к внешнему хранилищу
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The answer comes back to onRequestPermissionsResult with REQUEST_CODE_STORAGE, a
            // code that method does not branch on.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
        }

        // Инициализация разделяемых настроек
        myPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Deletion runs before the "statusOffOn" check, so that check sees the preferences as they
        // are after any deletion. Example: stored "" and current version name non-empty gives a
        // mismatch, and Jon.deletePref is called.
        String starvers = Jon.loadPrefString("versionKode", "");
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Version Name: " + versionNames
        + "\nstarvers: " + starvers + " = " + starvers.equals(versionNames)
        + " Build.VERSION.RELEASE " + Build.VERSION.RELEASE);
        if(!starvers.equals(versionNames)){
            Jon.deletePref();
        }

        // Absence of the "statusOffOn" key is what marks a first run here. Jon.setPreffersNull is
        // then called with the version, "off", true and 1, and eight local files are created.
        if (!myPreferences.contains("statusOffOn")) {

            Jon.setPreffersNull(versionNames, "off", true, 1);

            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "запускаем первый раз ");

            FilesUtils.createFileLocal(getApplicationContext(), "Baza.sfrx");
            FilesUtils.createFileLocal(getApplicationContext(), StartBaseClass.getFileNameStartlog());
            FilesUtils.createFileLocal(getApplicationContext(), "score_table.txt");
            FilesUtils.createFileLocal(getApplicationContext(), "score_table_estafeta.txt");
            FilesUtils.createFileLocal(getApplicationContext(), "score_table_kp.txt");
            FilesUtils.createFileLocal(getApplicationContext(), "Bonus_table_KPGrupp.txt");
            FilesUtils.createFileLocal(getApplicationContext(), "kluch_nomer_days.txt");
            FilesUtils.createFileLocal(getApplicationContext(), "terminal.txt");
        }

        // Загружаем значения разделяемых настроек:
        STATUSPROGRAMM = Jon.loadPrefString("statusOffOn", "on"); // статус приложения - он или офф

        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Прочитали statusOffOn " + STATUSPROGRAMM);
        // Written on every start, not only on first run.
        Jon.savePrefInt("vidprogrammist", 8);

        // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is added.
        // The two flags are distinct bits, so adding them equals OR-ing them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // FLAG_ACTIVITY_SINGLE_TOP makes the intent reach this activity when it is already on
            // top instead of stacking a new instance.
            pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        taskExecutorClass = new TaskExecutorClass(taskExecutor, mainHandler);
        // The layout must be set before setCustomActionbar, which looks up toolbar views by id.
        setContentView(R.layout.activity_main);
        setCustomActionbar();

        pbar = findViewById(R.id.pbConnect);

        fm = getSupportFragmentManager();
        // The transaction records a back stack entry named "HomeFragment", so the home screen is
        // the first entry; onBackPressed relies on this when it treats a count of one as home
        // only. If a saved state exists, the transaction is never committed.
        transaction = fm.beginTransaction();
        transaction.addToBackStack("HomeFragment");
        if (savedInstanceState == null) {
            if (fm.findFragmentByTag("HomeFragment") == null){
                transaction.add(R.id.fragment_container_view, homeFragment, "HomeFragment");
                transaction.commit();
            }

        }

        // serviseNfc must exist before onResume calls its init method.
        startNfc();
        if(STATUSPROGRAMM.equals("baza")){
            activateToolbar(true);
        }

        clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The accessibility service is checked only when the stored device name matches this exact
        // string.
        if(Jon.loadPrefString("devicename", "").equals("ZDJ G07A")) {
            checkAccessibilityPermission();
        }

    }

    /**
     * A dialog appears only when ButtonAccessibilityService is not enabled; otherwise the check
     * only logs.
     */
    private void checkAccessibilityPermission() {
        boolean isEnabled = ButtonAccessibilityService.isAccessibilityServiceEnabled(this,
                ButtonAccessibilityService.class);

        if (!isEnabled) {
            showAccessibilityDialog();
        } else {
            Log.d("Accessibility", "Service is enabled");
        }
    }

    private void showAccessibilityDialog() {

        // The positive button only opens the system accessibility settings, where the user has to
        // enable the service by hand; the negative button just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.titlle_dialog_access_service)
                .setMessage(R.string.mess_dialog_access_service)
                .setPositiveButton(R.string.txt_btn_dialog_access_service, (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivity(intent);
                })
                .setNegativeButton(R.string.txt_btn_no_dialog_access_service, null)
                .show();

    }

    /**
     * Returns the shared static field, which may be null.
     */
    public UsbPrinterService getUsbService() {
        return usbPrinterService;
    }

    /**
     * Uses the static application context, so it depends on onCreate having run.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(CONTEXT, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void checkAndRequestBTPermissions() {

        // Requests permissions only when the helper reports that some are missing.
        if(!BluetoothPermissionHelper.checkBluetoothPermissions(this)) {
            BluetoothPermissionHelper.checkPermissions(this);
        }

    }

    /**
     * Only the Bluetooth request code is handled here. Every entry of grantResults must be
     * granted. An empty array, as with a cancelled request, leaves allGranted true and shows
     * nothing. Example: {GRANTED, DENIED} stops at the second entry with allGranted false.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == BluetoothPermissionHelper.REQUEST_BLUETOOTH_PERMISSIONS) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (!allGranted) {

                // Если разрешения не даны
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The system gives a rationale only after an earlier denial without "don't ask
                    // again"; in other cases a refusal passes silently.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                        showPermissionExplanationDialog();
                    }
                } else {
                    // Для старых версий Android
                    Jon.static_toast_long("Для работы Bluetooth нужны разрешения");
                }
            }
        }
    }

    /**
     * When the adapter is off, the system enable dialog is started and its answer arrives in
     * onActivityResult under REQUEST_ENABLE_BT. The adapter is returned at once either way, so it
     * may still be disabled.
     */
    public BluetoothAdapter initBluetooth() {

        if (!adapterBt.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            // Результат проверки не влияет на запрос включения
            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        return adapterBt;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // If the user accepts, permissions are checked next. If the user refuses, automatic
        // printing is switched off through StartBaseClass.setPrintAuto(false).
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth включён, проверяем разрешения
                getBondedDevices();
            } else {
                Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Разрешение блютуз - отказ активити");
                StartBaseClass.setPrintAuto(false);
            }
        }
    }

    /**
     * On Android 12 and later, a missing BLUETOOTH_CONNECT shows a toast and returns. A
     * SecurityException shows a toast and logs the permission status.
     */
    private void getBondedDevices() {
        try {
            // Проверяем версию Android и разрешение
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {

                // Показать сообщение об отсутствии разрешения
                Jon.static_toast_long("Нет разрешения BLUETOOTH_CONNECT");
                return;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            Jon.static_toast_long("Ошибка безопасности: " + e.getMessage());
            logPermissionsStatus();
        }
    }

    /**
     * Builds a multi-line report. On Android 12 and later it lists CONNECT and SCAN, then always
     * fine location, for example "BLUETOOTH_CONNECT: GRANTED", "BLUETOOTH_SCAN: DENIED",
     * "ACCESS_FINE_LOCATION: GRANTED".
     */
    private void logPermissionsStatus() {
        StringBuilder log = new StringBuilder("Статус разрешений:\n");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int connect = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            int scan = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            log.append("BLUETOOTH_CONNECT: ").append(connect == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED").append("\n")
                    .append("BLUETOOTH_SCAN: ").append(scan == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED").append("\n");
        }
        int fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        log.append("ACCESS_FINE_LOCATION: ").append(fineLocation == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED");

        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", log.toString());
    }

    /**
     * OK asks again only if permissions are still missing; Отмена just closes the dialog.
     */
    private void showPermissionExplanationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Требуются разрешения")
                .setMessage("Для работы с Bluetooth приложению нужны следующие разрешения:\n\n" +
                        "1. Подключение к Bluetooth устройствам\n" +
                        "2. Определение местоположения\n\n" +
                        "Разрешения необходимы для поиска и подключения к устройствам.")
                .setPositiveButton("OK", (dialog, which) -> {
                 // повторный запрос
                    if(!BluetoothPermissionHelper.checkBluetoothPermissions(this)) {
                        BluetoothPermissionHelper.checkPermissions(this);
                    }
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Paired with stopServise in onPause, so NFC is started again on every return to the
        // foreground.
        serviseNfc.init();

        // Refreshes the help icon for the screen that is current on return.
        vidinfoBtn();

    }

    @Override
    public void onPause() {
        super.onPause();
        serviseNfc.stopServise();
        // The permission is checked first because cancelDiscovery needs BLUETOOTH_SCAN on Android
        // 12 and later.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && adapterBt != null && adapterBt.isDiscovering()){
            adapterBt.cancelDiscovery();
            Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "Поиск BT-устройств остановлен при onPause");
        }
    }

    /**
     * Each call replaces serviseNfc with a new ServiseNfc instance; onResume and onPause act on
     * whichever instance is current.
     */
    public void startNfc() {

        Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "Назначаем адаптер и фильтры ");

        serviseNfc = new ServiseNfc();


    }

    /**
     * The argument is a View visibility constant such as View.GONE and is passed straight to the
     * progress bar.
     */
    void showResult(int result){
        pbar.setVisibility(result);
        Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "меняем бар " + Jon.msSys());
    }

    /**
     * The container must already hold a fragment, or an AssertionError is thrown. A fragment of
     * the same class is ignored, to avoid duplicates. If a fragment tagged tagf exists, the back
     * stack is popped down to and including the entry named tagf, then the new fragment is added
     * on top (adds) or replaces the current one. Example: stack [Home, Settings, Courses]; a call
     * with "Settings" pops Settings and Courses, then pushes Settings to give [Home, Settings].
     */
    public void replaceFragment(Fragment fragment, String tagf, boolean adds){

        Fragment currentFragment = fm.findFragmentById(R.id.fragment_container_view);

        if (currentFragment == null) {
            throw new AssertionError();
        }
        if (currentFragment.getClass() == fragment.getClass()) {  // вот тут мы и проверяем наш фрагмент на дубль
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "currentFragment " + currentFragment.getClass().getName());
            return;
        }

        if (fm.findFragmentByTag(tagf) != null) {
            fm.popBackStack(tagf, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        // The tag is updated before the commit, so vidinfoBtn below already sees the new screen.
        ACTIVFRAGMENTTAG = tagf;

        if (adds){
            fm.beginTransaction()
                    .addToBackStack(tagf)
                    .add(R.id.fragment_container_view, fragment, tagf)
                    .commit();
        } else {
            fm.beginTransaction()
                    .addToBackStack(tagf)
                    .replace(R.id.fragment_container_view, fragment, tagf)
                    .commit();
        }

        vidinfoBtn();

    }

    /**
     * Scans the back stack from the bottom and returns the first entry named "StartFragment" or
     * "FinishFragment". Otherwise, including for an empty stack, it returns the string "false",
     * not a boolean.
     */
    public String startFragmentYesStek(){
        int fr = fm.getBackStackEntryCount();
        String nam = "false";
        for (int i = 0; i < fr; i++ ) {
            nam = fm.getBackStackEntryAt(i).getName();
            if(Objects.equals(nam, "StartFragment") || Objects.equals(nam, "FinishFragment")) {
                return nam;
            }

        }
        return "false";
    }

    // Установка собственного тулбара с кнопками, названием и подзаголовком
    private void setCustomActionbar(){
        Toolbar settingsbar = (Toolbar) findViewById(R.id.bar_toolbar);
        appIconClose = (ImageView) settingsbar
                .findViewById(R.id.toolbar_app_close);
        mikrofon =  (ImageView) settingsbar.findViewById(R.id.speechrequest);
        clockTC = findViewById(R.id.textClock);
        title = (TextView) settingsbar.findViewById(R.id.toolbar_title);
        titled = (TextView) settingsbar.findViewById(R.id.toolbar_titled);
        spravka = (ImageView) settingsbar.findViewById(R.id.spravka);

        // The value is passed directly as a View visibility, so it must be one of VISIBLE,
        // INVISIBLE or GONE; activateToolbar applies it again later.
        int vid = StartBaseClass.getVidProgrammist();

        appIconClose.setVisibility(vid);
        mikrofon.setVisibility(vid);
        titled.setVisibility(vid);

        clockTC.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change of the clock's text is forwarded with the key "startTiming", so this
                // clock acts as the timing tick.
                Jon.fragmentStartStreaming("startTiming", s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        // Действие по нажатию кнопки закрывания приложения и выхода
        appIconClose.setOnClickListener((View v) -> {
            // Removes the task from recents, then ends the process, so all static fields start
            // fresh on the next launch.
            this.finishAndRemoveTask();
            System.exit(0);
        });
        mikrofon.setOnClickListener((View v) -> {
            // Speech input works only on the sportsmen base screen; on other screens a tap does
            // nothing.
            if(ACTIVFRAGMENTTAG.equals("SportsmenBaseFragment")){
                displaySpeechRecognizer();
            }

        });

        // Действие по нажатию кнопки справки
        spravka.setOnClickListener((View v) -> {
            showDialogInfo();

        });
    }

    @Override
    public void onBackPressed() {
        // В стеке один домашний экран: назад закрывает программу, а не снимает его с пустым контейнером
        if (fm.getBackStackEntryCount() <= 1) {
            finish();
            return;
        }
        // super pops the top entry; the new top entry's name then becomes the current tag.
        // Example: [Home, Settings, Courses] leaves two entries, so the tag becomes "Settings".
        super.onBackPressed();

        int frInt = fm.getBackStackEntryCount();
        if(frInt > 0){
            ACTIVFRAGMENTTAG = fm.getBackStackEntryAt(frInt - 1).getName();
        }

        vidinfoBtn();

    }

    /**
     * Marks the help icon as activated for six screens and not for others. This changes only the
     * view state: the click handler calls showDialogInfo either way.
     */
    public void vidinfoBtn(){
        Log.e(TAG + " " + Jon.logWithLineNumber() + ": ","ACTIVFRAGMENTTAG " + ACTIVFRAGMENTTAG);

        if (ACTIVFRAGMENTTAG.equals("StartFragment") || ACTIVFRAGMENTTAG.equals("FinishFragment")
        || ACTIVFRAGMENTTAG.equals("SettingsFragment") || ACTIVFRAGMENTTAG.equals("CoursesFragment")
        || ACTIVFRAGMENTTAG.equals("SportsmenBaseFragment") || ACTIVFRAGMENTTAG.equals("SportsmenRedaktorFragment")){
            spravka.setActivated(true);
        } else {
            spravka.setActivated(false);
        }
    }

    private void showDialogInfo() {
        // Index 0 holds the title and index 1 the message, so the array needs at least two
        // elements. An empty message shows no dialog.
        String[] txt = Jon.getInfoTxt(ACTIVFRAGMENTTAG);

        if(txt[1].length() > 0){
            new AlertDialog.Builder(this)
                    .setTitle(txt[0])
                    .setMessage(txt[1])
                    .setPositiveButton("Закрыть", (dialogInterface, i) -> dialogInterface.dismiss()).show();
        }

    }

    // Обновляем заголовок и подзаголовок тулбара
    public void activateToolbar(Boolean slovo) {

        // Default title used while no base file is loaded.
        String sor = "SFRphone";
        if(StartBaseClass.getFileBaseYes()) {
            sor = StartBaseClass.getBaseSorName();
        }

        // Number of competition days, used below to decide whether a day suffix is shown.
        int d = StartBaseClass.getKolDaysSor();
        String day = "";
        if (StartBaseClass.getFileBaseYes()) {
            day = String.valueOf(StartBaseClass.getCurrentDaySor());
        }
        // The subtitle is set only when a base file exists; otherwise it keeps its previous text.
        if (day.length() > 0) {
            titled.setText("день " + day);
        }
        // With slovo false only the subtitle and visibilities change. When getVidProgrammist is
        // non-zero, multi-day events get a day suffix and names over 35 characters are cut.
        // Example: a 40-character name becomes its first 35 characters plus "...". When it is
        // zero, the full name is shown without a day.
        if (slovo){

            String den = "";
            String txt = sor;
            if(StartBaseClass.getVidProgrammist() != 0){
                if(d > 1) den = ", день " + day;
                if (sor.length() > 35){
                    txt = sor.substring(0, 35) + "...";
                }
            }

            title.setText(txt + den);
            Log.e(TAG + " " + Jon.logWithLineNumber() + ": ", "Количество спортсменов в базе: " + StartBaseClass.getSportsmenBaseMapSize() +"\n" +
                    "Название файла: " + StartBaseClass.getFileBaseName() + "\n" +
                    "Текущая дата: " + StartBaseClass.getCurrent_date() + "\n" +
                    "Дней соревнований: " + StartBaseClass.getKolDaysSor());
        }
        int vid = StartBaseClass.getVidProgrammist();

        appIconClose.setVisibility(vid);
        mikrofon.setVisibility(vid);
        titled.setVisibility(vid);

    }

    public void playTone() {
        // Hides the progress bar first, so every beep also ends a visible loading state.
        showResult(View.GONE);

        try {
            // Запрос аудиофокуса
            audioManager.requestAudioFocus(null,
                    AudioManager.STREAM_SYSTEM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            // Каждый тон - свой генератор: фоновая задача освобождает только его, а не тот,
            // что играет следующий тон. The generator is created at full volume and
            // released by the background task about 200 ms after its tone.
            final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            toneGenerator = tg;

            // Воспроизводим звук
            tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);

            // Запускаем задачу для остановки и освобождения ресурсов
            taskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Ждем пока звук пройдет
                        Jon.threadSleep(200L);
                        // Останавливаем генератор и отдаем аудиофокус
                        tg.release();
                        if (toneGenerator == tg) {
                            toneGenerator = null;
                        }
                        audioManager.abandonAudioFocus(null);

                    } catch (Exception e) {
                        // Игнорируем исключения при очистке
                    }
                }
            });
        } catch (Exception e) {
            Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "Ошибка при воспроизведении звука:"+e);
        }
    }

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> speechActivityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // Only a successful result is handled, and only the first recognised
                        // phrase is used. Null data or an empty result list throws, and the catch
                        // just prints the stack trace.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            try {
                                Intent data = result.getData();
                                List<String> results = Objects.requireNonNull(data)
                                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                                String spokenText = Objects.requireNonNull(results).get(0);
                                SportsmenBaseFragment.displaySpeechRecognizer(spokenText);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

    /**
     * Uses the free-form language model. If no app can handle the intent,
     * ActivityNotFoundException is caught and a toast shows the need_speach_engine text.
     */
    public void displaySpeechRecognizer() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        try {
            // Используем современный ActivityResultLauncher
            speechActivityResultLauncher.launch(intent);
        } catch (android.content.ActivityNotFoundException a) {
            Jon.static_toast_long(Jon.gsRes(R.string.need_speach_engine));
        }
    }

    /**
     * The clip label is "text". A toast confirms success; on failure only a debug log is written.
     */
    public void doCopy(String txtCopy) {
        try {
            ClipData clipData = ClipData.newPlainText("text", txtCopy);
            clipboardManager.setPrimaryClip(clipData);
            Jon.static_toast_long("Скопировали в буфер.");


        } catch (Exception e){
            Log.d(TAG + " " + Jon.logWithLineNumber() + ": ", "Не удалось скопировать данные.");
        }
    }

    @Override
    protected void onDestroy() {
        // View references are dropped here, so UI methods must not be called on this instance
        // after destruction.
        pbar = null;
        appIconClose = null;
        mikrofon = null;
        clockTC = null;
        title = null;
        titled = null;
        spravka = null;
        // The printer service is a shared static, so destroying this activity shuts it down for
        // all users of the field.
        if (usbPrinterService != null) {
            usbPrinterService.shutdown();
        }
        // Same permission and null guard as onPause, in case discovery was started after the last
        // pause.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && adapterBt != null && adapterBt.isDiscovering()){
            adapterBt.cancelDiscovery();
        }
        super.onDestroy();
    }
}
