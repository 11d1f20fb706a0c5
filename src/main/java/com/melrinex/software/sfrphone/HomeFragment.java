/*
 * Home screen of the app: it loads the stored base when none is open, opens picked files, and runs
 * save and clear actions chosen in a dialog. The sportsmen, courses, start, finish and hardware
 * tiles each hand a new fragment to MainActivity.replaceFragment. A picked file goes through
 * fileSelectedOpen, which sorts it by name, then FilesUtils.readFiles, then resultRead, which
 * saves it locally, and then showResultReadLocalSave. The FILEOPEN flag is shared by all of these
 * paths and by handleErrorRead, and vidElement turns it into the enabled state of three tiles. The
 * dialog choice arrives in onActivityResult and is stored in fields that clearFile and the
 * create-file result read later.
 */
package com.melrinex.software.sfrphone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melrinex.software.sfrphone.classnew.MyDialog;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.FilesUtils;
import com.melrinex.software.sfrphone.filesdop.Jon;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";
    /**
     * MyDialog returns its choice to onActivityResult under this code; the other two codes route
     * the create-file and folder-picker results to the same method.
     */
    private static final int REQUEST_CODE_YESNO_DIALOG_FRAGMENT = 1000;
    private static final int REQUEST_CODE_FOLDER = 1;
    private static final int REQUEST_CODE_CREATE_FILE = 1001;
    private RelativeLayout rlopenf, rlsave, rluch, rldistant, rlstart, rlfinish, rloborud, rlcreatef;
    private ImageView imguch, imgdistant, imgfinish;
    private TextView txtuch, txtdistant, txtfinish, txtZagpuzka;
    /**
     * Whether a base is loaded; vidElement copies it only to the sportsmen, courses and finish
     * tiles, while the open, save, start and hardware tiles stay enabled.
     */
    private boolean FILEOPEN = false;
    /**
     * Holds the name of the file last picked in fileSelectedOpen, or after the dialog "Baza" or
     * "StartLog_" plus the device name.
     */
    private String FILESAVENAME = "";//Baza StartLog
    /**
     * Set only from dialog extra key1, to "Baza" or "StartLog"; clearFile and createFileExtension
     * use it instead of FILESAVENAME, so it never has a device suffix.
     */
    private String FILESAVETYPE = "";
    /**
     * Set from dialog extra key2; false means no action was ticked.
     */
    private boolean DELETDANNFILE = false;
    /**
     * Action code from dialog extra key3, tested by substring for "V", "SL" and "C".
     */
    private String DELETFILENAME = "";
    /**
     * Overwritten in clearFile before each use.
     */
    private String SUFFIX = ".txt";
    private Map<Integer, String> linkedBase = new LinkedHashMap<>();
    private MainActivity mainActivity;     // Ссылка на MainActivity
    private Context mContext;
    /**
     * Preferences key under which the folder URI from the REQUEST_CODE_FOLDER result is stored.
     */
    private static final String PREF_SELECTED_URI = "selected_folder_uri";

    //========Method on Override========
    @Override
    public void onAttach(Context context) {
        // Every other method uses mainActivity and mContext, so the fragment only works when
        // hosted by MainActivity; any other host leaves them unset.
        super.onAttach(context);
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
            this.mContext = context;
        }
    }

    /**
     * Makes the same assignments as the Context overload, so it does not matter which one runs or
     * whether both do.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            this.mainActivity = (MainActivity) activity;
            this.mContext = activity;
        }
    }

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so mainActivity is already set when the activity's
        // current fragment tag is recorded here.
        mainActivity.ACTIVFRAGMENTTAG = "HomeFragment";


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // The views are only bound here; onViewCreated attaches their listeners and sets their
        // initial state.
        rlcreatef = view.findViewById(R.id.rlist_cretefile);
        rlopenf = view.findViewById(R.id.rlist_openfile);
        rluch = view.findViewById(R.id.rlist_sportsmen);
        rldistant = view.findViewById(R.id.rlist_courses);
        rlstart = view.findViewById(R.id.rlist_start);
        rlfinish = view.findViewById(R.id.rlist_finish);
        rloborud = view.findViewById(R.id.rlist_hardware);
        rlsave = view.findViewById(R.id.btn_permis);
        txtZagpuzka = view.findViewById(R.id.tw_zagruzka);
        txtuch = view.findViewById(R.id.txtist_sportsmen);
        txtdistant = view.findViewById(R.id.txtist_courses);
        txtfinish = view.findViewById(R.id.txtist_finish);
        imgfinish = view.findViewById(R.id.img_finish);
        imguch = view.findViewById(R.id.img_sportsmen);
        imgdistant = view.findViewById(R.id.img_courses);
        // The flag is read from StartBaseClass rather than kept in the fragment, so returning to
        // this screen shows the real load state.
        FILEOPEN = StartBaseClass.getFileBaseYes();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each navigation tile passes false as the third argument of replaceFragment.
        rlopenf.setOnClickListener(view1 ->
                openDocument()
        );
        rluch.setOnClickListener(view12 ->
                mainActivity.replaceFragment(SportsmenBaseFragment.newInstance(null, null),
                        "SportsmenBaseFragment", false));
        rldistant.setOnClickListener(view13 ->
                mainActivity.replaceFragment(CoursesFragment.newInstance(),
                        "CoursesFragment", false));
        rlstart.setOnClickListener(view14 ->
                mainActivity.replaceFragment(StartFragment.newInstance(),
                        "StartFragment", false));
        rlfinish.setOnClickListener(view16 ->
                mainActivity.replaceFragment(FinishFragment.newInstance(),
                        "FinishFragment", false));
        rloborud.setOnClickListener(view17 ->
                mainActivity.replaceFragment(HardwareFragment.newInstance(),
                        "HardwareFragment", false));
        // Persisted folder permissions are restored before the dialog opens. The dialog's two
        // entries line up with the key1 mapping in onActivityResult: index 1 means StartLog and
        // anything else means Baza.
        rlsave.setOnClickListener(view18 -> {
            FilesUtils.restorePersistableUriPermissions(this);
            String[] categorNamesArray = {"Текущую базу", "StartLog"};
            MyDialog dialog = new MyDialog(mContext,
                    "Выберите документ и действия с ним.\n", categorNamesArray, true);
            // With this target, the dialog's result comes back to this fragment's onActivityResult
            // with request code 1000.
            dialog.setTargetFragment(this, REQUEST_CODE_YESNO_DIALOG_FRAGMENT);
            dialog.show(mainActivity.fm, "Dialog");
        });
        // настраивает доступность некоторых ссылок и текста в зависимости от
        // состояния загрузки базы.
        if (!FILEOPEN) {
            zagruz();
        } else
            vidElement();
    }

    /**
     * All nine views get the same value, so the tiles and their icons and labels never differ in
     * enabled state.
     */
    private void vidElement() {
        rluch.setEnabled(FILEOPEN);
        imguch.setEnabled(FILEOPEN);
        txtuch.setEnabled(FILEOPEN);
        rldistant.setEnabled(FILEOPEN);
        imgdistant.setEnabled(FILEOPEN);
        txtdistant.setEnabled(FILEOPEN);
        rlfinish.setEnabled(FILEOPEN);
        imgfinish.setEnabled(FILEOPEN);
        txtfinish.setEnabled(FILEOPEN);
    }

    /**
     * Shows the spinner and the loading label, then hands StartBaseClass.zagruzkaDann to the
     * shared executor together with a result callback and an error callback. A true result
     * re-reads the flag and hides the indicators. A false result or an error goes to
     * handleErrorRead with "Baza", which forces FILEOPEN to false and disables the tiles.
     */
    private void zagruz() {
        Log.e("HomeFragment " + Jon.logWithLineNumber() + ": ", "далее будет zagruzkaDann(mainActivity)");
        mainActivity.showResult(View.VISIBLE);
        txtZagpuzka.setVisibility(View.VISIBLE);

        MainActivity.taskExecutorClass.execute(
                () -> StartBaseClass.zagruzkaDann(),
                result -> {
                    if (result) {
                        // The flag is read again rather than set to true, so the tiles follow what
                        // StartBaseClass reports after loading.
                        FILEOPEN = StartBaseClass.getFileBaseYes();
                        vidElement();
                        mainActivity.showResult(View.GONE);
                        txtZagpuzka.setVisibility(View.GONE);
                        mainActivity.activateToolbar(true);
                    } else {
                        handleErrorRead("Baza", "Загрузить данные не получилось");
                    }
                },
                error -> {
                    // Because the name "Baza" contains "Baza", handleErrorRead then sets FILEOPEN
                    // to false whatever this read returned.
                    FILEOPEN = StartBaseClass.getFileBaseYes();
                    handleErrorRead("Baza", "Загрузить данные не получилось");
                }
        );
    }

    // работаем с файлом чтением
    void openDocument() {
        // If launching the picker throws, a toast shows the need_external_fm string and nothing
        // else happens.
        try {
            mGetContent.launch("*/*");
        } catch (Exception e) {
            Jon.static_toast_long(Jon.gsRes(R.string.need_external_fm));
        }

    }

    // этот результат запуска  части возврата результата после выбора файла
    public final ActivityResultLauncher<String> mGetContent = registerForActivityResult(
            new ActivityResultContracts.GetContent(), this::fileSelectedOpen
    );

    /**
     * Sorts the picked file by its name and sets the read type and toast text. "x_table.txt" keeps
     * its own name as the type and gets a table toast. A name containing StartLog gets the type
     * "StartLog". "event.sfrx" clears the base, stores its name and folder, and gets the type
     * "baza". Any other name, such as "notes.pdf", ends with a format error.
     */
    public void fileSelectedOpen(Uri uri) {

        // GetContent delivers null when the picker is cancelled, so nothing is shown or changed.
        if (uri == null) return;
        //Вызываем индикатор ожидания
        mainActivity.showResult(View.VISIBLE);

        // The file name is the part of this path after the last "/".
        final String path = FilesUtils.getPath(uri);
// проверяем не вылетит ли доступ к файлу
        if (path == null) {
            throw new AssertionError();
        }
        // извлекаем имя файла с расширением
        FILESAVENAME = path.substring(path.lastIndexOf("/") + 1);
        Log.e("HomeFragment " + Jon.logWithLineNumber() + ": ", "Чтение файла  " + FILESAVENAME);
        String tip_dann = FILESAVENAME;
        // Files that are neither tables nor StartLogs disable the tiles first; a successful .sfrx
        // load enables them again, and other names restore them below.
        if (!FILESAVENAME.contains("_table") && !FILESAVENAME.contains("StartLog")) {
            FILEOPEN = false;
            vidElement();
        }
        try {
            ContentResolver contentResolver = MainActivity.CONTEXT.getContentResolver();
            String static_toast = "Файл загружен";
            // проверяем наличие таблицы для ее загрузки
            if (FILESAVENAME.contains("_table")) {
                static_toast = "Таблица " + FILESAVENAME + " загружена.";
            } else if (FILESAVENAME.contains("StartLog")) {
                tip_dann = "StartLog";
            } else if (!FILESAVENAME.endsWith(".sfrx")) {
                // Запускаеи коллбэк который обрабатывает ошибку и выводит сообщение
                handleErrorRead(FILESAVENAME, "Не верный формат файла!");
                // The base was not touched, so the tiles return to their state from before the
                // pick.
                FILEOPEN = StartBaseClass.getFileBaseYes(); // база не тронута: плитки как были
                vidElement();
                return;
            } else
            // сохраняем Baza и запускаем её в работу
            if (FILESAVENAME.endsWith(".sfrx")) {
                // The in-memory base is emptied before the new one is read.
                StartBaseClass.clearBase();
                StartBaseClass.setFileBaseName(this.FILESAVENAME);
                // Gives the folder part with its trailing slash, e.g. "/storage/x/event.sfrx"
                // minus "event.sfrx" gives "/storage/x/".
                String Path = path.substring(0, path.length() - FILESAVENAME.length());
                StartBaseClass.setFileBasePath(Path);
                Jon.savePrefString("path", Path);
                Log.e("HomeFragment " + Jon.logWithLineNumber() + ": ", "Запускаем Чтение файла baza FilesUtils.readTxtFile" + path);
                tip_dann = "baza";
            }
            // tip_dann and static_toast are reassigned above, so the lambdas need these unchanging
            // copies.
            String finalTip_dann = tip_dann;
            // The stream is opened here; readFiles closes it in its finally, on the error path too.
            final InputStream inputStream = contentResolver.openInputStream(uri);
            String finalStatic_toast = static_toast;
            final Uri finalUri = uri;
            //Вызываем метод чтения файла и добавления всех даннях
            MainActivity.taskExecutorClass.execute(
                    // лямбда выполняемый код
                    () -> {
                        // The returned string goes to resultRead as the file's text.
                        return FilesUtils.readFiles(inputStream, finalTip_dann, finalUri, 2, true);
                    },
                    // новая лямбда -callback коллбэк выполнения
                    result -> {
                        // A base is always saved locally as "Baza.sfrx" whatever name was picked,
                        // so showResultReadLocalSave finds "Baza" in the name and marks the base
                        // loaded. Tables and StartLogs keep their picked name.
                        if (finalTip_dann.equals("baza")) {
                            // переносим данные на основной интерфейс для сохранения файла
                            resultRead("Baza.sfrx", result, finalStatic_toast);
                        } else
                            resultRead(FILESAVENAME, result, finalStatic_toast);
                        //Завершаем чтение файла
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    },
                    // коллбэк ошибки
                    error -> handleErrorRead(FILESAVENAME, String.valueOf(error))
            );
        } catch (Exception ex) {
            // Reached when the stream cannot be opened or an earlier step throws; handleErrorRead
            // hides the spinner and shows the exception text.
            ex.printStackTrace();
            handleErrorRead(FILESAVENAME, String.valueOf(ex)); // файл не открылся: сообщение, вращалка убрана
        }
    }

    /**
     * Обработка результата после чтения базы из файла и сохранения его
     */
    public void resultRead(String nameFiles, String txt, String tst) {
        // An empty read result or "error" (wrong version line) counts as failure, so nothing is written locally.
        if (txt.length() > 0 && !txt.equals("error")) {
            // The save result is turned into a string and checked against "true" in
            // showResultReadLocalSave.
            MainActivity.taskExecutorClass.execute(
                    () -> FilesUtils.saveTxtDocumentLocal(mContext, nameFiles, txt, ""),
                    result -> showResultReadLocalSave(nameFiles, String.valueOf(result), tst),
                    // коллбэк ошибки
                    error -> {
                        handleErrorRead(nameFiles, String.valueOf(error));
                    });
        } else {
            handleErrorRead(nameFiles, "Не удалось прочитать и загрузить все данные из файла " + nameFiles);
        }
    }
    /** Вывод на экран результат чтения и сохранения базы из файла */
    public void showResultReadLocalSave(String nameFiles, String txt, String tst) {
        // txt is String.valueOf of the save result, so only a true result passes.
        if ((txt.equals("true"))) {
            mainActivity.showResult(View.GONE);
            txtZagpuzka.setVisibility(View.GONE);
            // Only names containing "Baza" mark the base as loaded and enable the toolbar. Tables
            // and StartLogs only get the toast.
            if ((nameFiles.contains("Baza"))) {
                FILEOPEN = true;
                vidElement();
                StartBaseClass.setFileBaseYes(true);
                Jon.setPreffersNull("", "baza", true, 0);
                // The status is read again from the "statusOffOn" preference, with "on" as the
                // default.
                MainActivity.STATUSPROGRAMM = Jon.loadPrefString("statusOffOn", "on");
                mainActivity.activateToolbar(true);
                // The key-number list is written without callbacks, so this write has no success
                // or error feedback.
                MainActivity.taskExecutorClass.execute(
                        () ->
                                FilesUtils.saveTxtDocumentLocal(mContext, "kluch_nomer_days.txt", StartBaseClass.getStringKluchUchListDaysNum(), "")
                );
            }
            Jon.static_toast_long(tst);
        } else {
            handleErrorRead(nameFiles, "Ошибка при сохранении файла.");
        }
    }

    /**
     * Always shows the message and hides the spinner and label. It resets FILEOPEN only for names
     * containing "Baza": "Baza.sfrx" disables the tiles, while "x_table.txt" leaves them as they
     * were.
     */
    public void handleErrorRead(String nameFiles, String message) {
        //Запускаем сообщение
        Log.e("HomeFragment " + Jon.logWithLineNumber() + ": ", "Ничего не получилось:( ");
        Jon.static_toast_long(message);
        if (nameFiles.contains("Baza")) {
            FILEOPEN = false;
            vidElement();
        }
        mainActivity.showResult(View.GONE);
        txtZagpuzka.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // если пришел c MyDialog
        if (requestCode == REQUEST_CODE_YESNO_DIALOG_FRAGMENT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    DELETDANNFILE = data.getBooleanExtra("key2", false);
                    DELETFILENAME = data.getStringExtra("key3");
                    // Worked mapping: key1 == 1 gives "StartLog", and 0 or a missing extra gives
                    // "Baza".
                    FILESAVETYPE = ((data.getIntExtra("key1", 0) == 1) ? "StartLog" : "Baza");
                    FILESAVENAME = FILESAVETYPE;
                    if (FILESAVETYPE.equals("StartLog")) {
                        // Only StartLog names get the device suffix, so two devices export under
                        // different names, while Baza stays "Baza".
                        FILESAVENAME = FILESAVENAME + "_" + FilesUtils.getDeviceName();
                    }// преобразовать выбор на нужных пецыфических словах типа удалить, скопировать
                    if (DELETDANNFILE) {
                        // Exporting the base requires STATUSPROGRAMM to be "baza"; Objects.equals
                        // also handles a null status.
                        if (FILESAVENAME.equals("Baza") && !Objects.equals(MainActivity.STATUSPROGRAMM, "baza")) {
                            Jon.static_toast_long("Нет базы, данные которой можно выгрузить.");
                            return;
                        }
                        // The codes are tested in the order "V", "SL", "C", so a code containing
                        // "V" never reaches the other branches.
                        if (DELETFILENAME.contains("V")) {
                            // The overwrite-save window is started on the executor with no result
                            // or error callback.
                            MainActivity.taskExecutorClass.execute(
                                    () -> FilesUtils.openWinWithOverwriteSaveFile(FILESAVENAME, this));
                        } else if (DELETFILENAME.contains("SL")) {
                            // перед удалением Старт логов и внесении в базу проверяем, что база есть

                            if (FILEOPEN) {
                                // включаем вращалку
                                mainActivity.showResult(View.VISIBLE);
                                MainActivity.taskExecutorClass.execute(
                                        //Вносим все номера старт отметок в базу
                                        () -> StartBaseClass.startLogReadInBase(StartBaseClass.getNumOKList()),
                                        result -> {
                                            if (result) {
                                                mainActivity.showResult(View.GONE);
                                                Jon.static_toast_long("Все не стартовавшие отмечены.");
                                            } else {
                                                handleErrorSave("Не получилось считать данные и внести в базу.\nПопробуйте через выгрузку файла.");
                                            }
                                        },
                                        error -> {
                                            handleErrorSave("Не получилось считать данные и внести в базу.\nПопробуйте через выгрузку файла.");
                                        }
                                );

                            }
                        } else if (DELETFILENAME.contains("C")) {
                            mainActivity.showResult(View.VISIBLE);
                            clearFile();
                        }
                    } else {
                        Jon.static_toast_long("Действий не выбрано");
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Jon.static_toast_long("Ничего не выбрано");
            }
            // обработка если пришел с createF
        } else if (requestCode == REQUEST_CODE_CREATE_FILE) {
            // The file is written first, and the local copy is emptied only after a successful
            // write when the chosen code contains "C", so the data goes out before it is cleared.
            if (resultCode == Activity.RESULT_OK && data != null) {
                mainActivity.showResult(View.VISIBLE);
                if (FilesUtils.createFileExtension(FILESAVETYPE, data, this)) {
                    // если выбрано удаление, очищаем файл после записи
                    if (DELETFILENAME.contains("C")) {
                        clearFile();
                    } else {
                        mainActivity.showResult(View.GONE);
                    }
                } else {
                    mainActivity.showResult(View.GONE);
                    Jon.static_toast_long("Не удалось записать файл");
                }
            }

        }  else if (requestCode == REQUEST_CODE_FOLDER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The chosen folder is remembered, and read and write access is taken as
                // persistable so that it outlasts the current grant.
                Uri folderUri = data.getData();
                // Сохраняем URI папки в SharedPreferences
                Jon.savePrefString(PREF_SELECTED_URI, folderUri.toString());
                // Запрашиваем постоянное разрешение
                int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                MainActivity.CONTEXT.getContentResolver().takePersistableUriPermission(folderUri, takeFlags);
            }
        }
    }

    /**
     * Empties the local file and then the matching in-memory data. "Baza" writes "" to "Baza.sfrx"
     * and clears the base; "StartLog" writes to "StartLog.txt" with no device suffix and clears
     * the start log.
     */
    private void clearFile() {
        // определяем суфикс для файла- базы
        SUFFIX = (FILESAVETYPE.equals("Baza") ? ".sfrx" : ".txt");

        MainActivity.taskExecutorClass.execute(
                () -> FilesUtils.saveTxtDocumentLocal(mContext, FILESAVETYPE + SUFFIX, "", ""),
                result -> {
                    if (result) {
                        if (FILESAVETYPE.equals("StartLog")) {
                            StartBaseClass.clearStartLog();
                        } else if (FILESAVETYPE.equals("Baza")) {
                            StartBaseClass.clearBase();
                            Jon.setPreffersNull("", "on", true, 1);
                            ((MainActivity) requireActivity()).activateToolbar(true);
                            // After the base is cleared, the flag and the tiles follow whatever
                            // StartBaseClass now reports.
                            FILEOPEN = StartBaseClass.getFileBaseYes();
                            vidElement();
                        }
                        Jon.static_toast_long("Данные удалены!");
                        mainActivity.showResult(View.GONE);
                    } else {
                        handleErrorSave("Не удалось очистить файл " + FILESAVETYPE + SUFFIX);
                    }
                },
                error -> {
                    handleErrorSave("Не удалось очистить файл " + FILESAVETYPE + SUFFIX);
                }
        );
    }

    /**
     * Unlike handleErrorRead, it leaves FILEOPEN and the loading label as they are.
     */
    private void handleErrorSave(String mes) {
        Jon.static_toast_long(mes);
        mainActivity.showResult(View.GONE);
    }

    /**
     * Only calls super; the load state is read in onCreateView, not on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);
    }
}
