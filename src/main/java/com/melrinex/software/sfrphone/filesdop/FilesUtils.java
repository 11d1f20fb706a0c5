/*
 * Moves the app's text data between its private storage and documents the user picks through the
 * Storage Access Framework. readFiles reads tab-separated lines from a stream and, depending on
 * tipDann, loads them into StartBaseClass state. Other methods read whole private files and write
 * them to a content uri. That uri is either one the user just created, or a new document in a
 * folder tree whose uri string is read from MainActivity.myPreferences. For the folder path,
 * restorePersistableUriPermissions or chooseFolder handles the tree, createFileExtension finds a
 * free name with poiskFilesPoName, and createFileExternal creates and fills the document. Most
 * methods use the static MainActivity.CONTEXT, so it must be set before they are called.
 */
package com.melrinex.software.sfrphone.filesdop;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.melrinex.software.sfrphone.MainActivity;
import com.melrinex.software.sfrphone.classnew.SportsmenClass;
import com.melrinex.software.sfrphone.classnew.StartBaseClass;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Every field and method here is static; the class keeps no state of its own and shares state only
 * through MainActivity and StartBaseClass.
 */
public class FilesUtils {
    /**
     * Compared with a uri's authority in isLocalStorageDocument; getPath returns the raw document
     * id for uris with this authority.
     */
    public static final String AUTHORITY= "com.melrinex.software.sfrphone.localstorage.documents";
    static final String TAG = "FileUtils";
    /**
     * Holds the chosen folder tree uri as a string; getSelectedFolderUri and
     * restorePersistableUriPermissions read it, and it is removed when the persistable permission
     * cannot be taken again.
     */
    private static final String PREF_SELECTED_URI = "selected_folder_uri"; // Ключ SharedPreferences
    /**
     * Sent with the ACTION_OPEN_DOCUMENT_TREE intent in chooseFolder, so the fragment's result
     * handler can recognise the folder pick.
     */
    private static final int REQUEST_CODE_FOLDER = 1; // Код запроса
    /**
     * Sent with ACTION_CREATE_DOCUMENT in openWinWithOverwriteSaveFile; it differs from
     * REQUEST_CODE_FOLDER, so the two results can be told apart.
     */
    private static final int REQUEST_CODE_CREATE_FILE = 1001;

    /**
     * Returns a File in the app's files directory and creates an empty one only when none exists,
     * so an existing file's content is kept. On IOException the File object is still returned, not
     * null, although it may not exist on disk.
     */
    public static File createFileLocal (Context context, String NEW_FILE_NAME)
    {
        File file = null;
        try {
            file = new File(context.getFilesDir(), NEW_FILE_NAME);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
            Log.d("FileUtils "+ Jon.logWithLineNumber()+": ", "Ошибка создания файла "+NEW_FILE_NAME);
        }
        return file;
    }

    /**
     * Writes text as default-charset bytes to a private file. A model of exactly "append" selects
     * MODE_APPEND, and any other value uses MODE_PRIVATE, which truncates. Any exception gives
     * false; this includes a null model, because the mode is computed inside the
     * try-with-resources header.
     */
    public static boolean saveTxtDocumentLocal(Context context, String filename, String text, String model) {
        try (FileOutputStream outputStream = context.openFileOutput(filename, model.equals("append") ? Context.MODE_APPEND : Context.MODE_PRIVATE)) {
            outputStream.write(text.getBytes());
            outputStream.flush();
            Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Запись файла "+ filename + " закончена ");
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes text with a FileWriter to a file in the files directory; nochuzfaik is passed as
     * FileWriter's append flag, so true adds at the end and false replaces the content. Errors are
     * only logged, and the caller gets no result.
     */
    public static void appendLocalFileWriter(Context context, String filename, String text, boolean nochuzfaik) {
        FileWriter outputStream=null;
        File file = new File(context.getFilesDir(), filename);
        try {
            outputStream = new FileWriter(file, nochuzfaik);
            outputStream.write(text);
            Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Записали! "+ text );
        } catch (IOException e) {
            Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Не получилось записать! "+ text );
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads filePath line by line, drops empty lines and returns the kept lines, each ending in
     * "\n". When readOrSaveDann is above 0, each line is also split on tabs and passed into
     * StartBaseClass according to tipDann. At 0 the text is only collected. The method is static
     * synchronized, so two calls cannot update StartBaseClass at the same time.
     */
    public static synchronized String readFiles(InputStream filePath, String tipDann, Uri uri, int readOrSaveDann, boolean regRead) {
        ContentResolver contentResolver = MainActivity.CONTEXT.getContentResolver();
        long duration = Jon.msSys();
        // The uri is not read from; opening and closing its descriptor only checks that it can be
        // opened. A failure is rethrown as a RuntimeException before any line is read.
        if (uri!=null){
            try {
                AssetFileDescriptor fileDescriptor = contentResolver.openAssetFileDescriptor(uri,  "r");
                if (fileDescriptor != null) {
                    fileDescriptor.close();
                }
                else throw new FileNotFoundException("Cannot open file descriptor");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String[] nameBaseSet;

        try
        {
            String line;
            // kk counts the non-empty lines handled. For "baza", kk == 0 marks the version header.
            // Lines skipped by continue are neither counted nor appended.
            int kk = 0;
            br = new BufferedReader(new InputStreamReader(filePath));
            while ((line = br.readLine()) != null) {
                if (line.length() > 0) {
                    nameBaseSet = line.split("\t");
                    if (readOrSaveDann>0) {
                        // StartLog columns are taken by index: 0 number, 1 time, 2 date. A line
                        // with fewer than three fields throws, and the general catch below then
                        // ends the read.
                        if (Objects.equals(tipDann, "StartLog")) {
                            // Spaces are removed before comparing, so a date written with stray
                            // spaces still matches the current date string.
                            String dates = nameBaseSet[2].trim().replaceAll(" ", "");
                            Log.e("FileUtils " + Jon.logWithLineNumber() + ": ", dates + " Сравниваем даты - " + dates.equals(StartBaseClass.getCurrent_date()));
                            if (dates.equals(StartBaseClass.getCurrent_date())) {
                                String n = nameBaseSet[0].trim().replaceAll(" ", "");
                                // A number already in getNumOKList is skipped, so for each number
                                // the first line with today's date is the one recorded. The
                                // duplicate line is still appended to the returned text.
                                if (!StartBaseClass.getNumOKList().contains(n)) {
                                    StartBaseClass.setNumOKListOne(n);
                                    if (StartBaseClass.getFileBaseYes()) {
                                        // When the base is loaded, the sportsman found for today's
                                        // number gets the started flag on the current day.
                                        // getCurrentDaySor is 1-based, hence the - 1. An unknown
                                        // key leaves the entry unchanged.
                                        String kluchsports = StartBaseClass.getKluchUchPoNumSegodnja(n);
                                        SportsmenClass sports = StartBaseClass.getSportsInBaseMap().get(kluchsports);
                                        if (sports != null) {
                                            sports.getDaysStartList().get(StartBaseClass.getCurrentDaySor() - 1).setStarOkk(true);
                                        }
                                    }
                                    // Stores number and time joined by ";". For example, number "
                                    // 12 " and time "10 05" give "12;1005".
                                    StartBaseClass.setNumOKTimelistOne(n + ";" + nameBaseSet[1].trim().replaceAll(" ", ""));
                                }
                            }
                            else continue; // строки с другой датой не добавляются
                        }
                        else if (tipDann.contains("Bonus"))  StartBaseClass.setBonusKpInGruppMapOne(nameBaseSet[0], nameBaseSet[1]);
                        else if (tipDann.contains("labirint")) line.split(";");
                        else if (tipDann.contains("score_table")) {
                            // "kp" is checked before "score_table_estafeta". A tipDann containing
                            // both therefore fills the "kp" table. "score_table_estafeta" alone
                            // fills "estafeta", and any other score_table name fills "".
                            if (tipDann.contains("kp"))StartBaseClass.setTableOchkiOne("kp", line);
                            else if (tipDann.contains("score_table_estafeta")) StartBaseClass.setTableOchkiOne("estafeta", line);
                            else StartBaseClass.setTableOchkiOne("", line);
                        }
                        else if (Objects.equals(tipDann, "baza")) {
                            // The first line's first field must equal getVersionFile(). On a
                            // mismatch the reader is closed and "error" is returned at once, so
                            // raschetBase is not run and no further lines are loaded.
                            if (kk==0) {
                                if (StartBaseClass.getVersionFile().equals(nameBaseSet[0].trim())) StartBaseClass.setOneStrokaBase(line);
                                else {
                                    try {
                                        br.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    return "error";
                                }
                            }
                            else if (line.startsWith("p")) {
                                // Prefixes are tested in order after the header: "p" passes the
                                // whole line to the discipline list, "h" and "f" pass the split
                                // fields, and any other line becomes a base row.
                                if (nameBaseSet.length > 0) {
                                    String vivod = "базы!\nОшибка в строке дисциплины с ключом " + nameBaseSet[0];
                                    StartBaseClass.setDisziplinesListOne(line);
                                }
                                else continue;
                            } else if (line.startsWith("h")) {
                                String vivod = "базы!\nОшибка в строке организаторов с ключом " + nameBaseSet[0];
                                StartBaseClass.setOrganizationListOne(nameBaseSet);
                            } else if (line.startsWith("f")) {
                                String vivod = "базы!\nОшибка в строке доп. в шапку с ключом " + nameBaseSet[0];
                                StartBaseClass.setDopshapkaListOne(nameBaseSet);
                            } else {
                                // Lines with no recognised prefix, such as ones starting with a
                                // digit, are added as rows of the base.
                                StartBaseClass.addStrokaInBase(nameBaseSet);
                            }
                        }
                        else if (Objects.equals(tipDann, "kluch")) {
                        } else if (Objects.equals(tipDann, "course")) {
                        } else if (Objects.equals(tipDann, "terminal")) StartBaseClass.setTerminalNameList(line);
                    }
                    // Lines for tipDann values with no handler, such as "kluch" or "course", are
                    // still collected here.
                    sb.append(line).append("\n");
                    kk++;
                }
            }
            // raschetBase runs once, after the whole base is read, and only when at least one line
            // was kept. An empty file therefore never triggers it.
            if (readOrSaveDann>0) {
                if (tipDann.equals("baza")) {
                if (sb.length() > 0) StartBaseClass.raschetBase(regRead);
                }
            }
            Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Прочитали файл: "+ tipDann + " "+(Jon.msSys()-duration));
        }
        catch (FileNotFoundException e) {
            Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Файла нет " );
            e.printStackTrace();
        }
        catch (Exception e) {
            // Any other failure, such as a malformed line, shows a long toast and returns the text
            // read up to that point. Updates already made to StartBaseClass stay in place.
            Jon.static_toast_long("Не удалось прочитать и загрузить все данные из файла " + e);
            e.printStackTrace();
        }
        finally {
            // br stays null only if building the reader failed. Closing it also closes filePath.
            if(br!=null){
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Has two modes, chosen by newLine. When newLine is non-empty, each line whose first six
     * characters equal lineToRemove is replaced by newLine, and the file is always rewritten. For
     * example, "000123" with newLine "000123;x" turns "000123;10" into "000123;x". When newLine is
     * empty, only the last line equal in full to lineToRemove is removed, and the file is
     * rewritten only if such a line exists. The method returns true when the file was rewritten.
     */
    public static boolean removeLastOccurrenceOfLine(Context context, String filename, String lineToRemove, String newLine) {
        List<String> lines = new ArrayList<>();
        boolean removed = false;
        String line;
        FileInputStream fis;
        try {
            // The file is opened through MainActivity.CONTEXT. A missing file raises a
            // RuntimeException instead of returning false.
            fis = MainActivity.CONTEXT.openFileInput(filename);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
            while ((line = reader.readLine()) != null) {
                // Lines shorter than six characters are kept as they are.
                if (newLine.length() > 0 && line.length() >= 6 && line.substring(0, 6).equals(lineToRemove)) {
                    lines.add(newLine);
                }
                else lines.add(line);
            }
        } catch (IOException e) {
            Log.e("FileUtils " + Jon.logWithLineNumber() + ": ", "Ошибка чтения-замены ");
            e.printStackTrace();
        }
        if (newLine.length() == 0) {
            // The scan runs from the end and stops at the first match, so exactly one line, the
            // last equal one, is removed.
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).equals(lineToRemove)) {
                    lines.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        else removed = true;
        OutputStream fos;
        if (removed) {
            try {
                // MODE_PRIVATE truncates the file, so the whole list is written back, each line
                // followed by the platform line separator.
                fos = MainActivity.CONTEXT.openFileOutput(filename, Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos))) {
                for (String updatedLine : lines) {
                    writer.write(updatedLine);
                    writer.newLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Copies a private file to the uri carried by the result intent. If ffile contains "Start",
     * the current start log is used; if it contains "Baza", Baza.sfrx is used. A null intent
     * returns false, and true is returned only after the write succeeds.
     */
    public static boolean savedFileExternalToLocal(Intent date, Context context, String ffile) {
        if (date != null)
        {
            String finalText = "";
            if (ffile.contains("Протокол")){
            }
            // The intent must carry data; the uri is rebuilt from its string form.
            Uri uri = Uri.parse(date.getData().toString());
            System.out.println("getPath() uri: " + uri.toString());
            System.out.println("getPath() uri authority: " + uri.getAuthority());
            System.out.println("getPath() uri path: " + uri.getPath());
            System.out.println("getPath() EnvironmentAbc: "+Environment.getExternalStorageDirectory().getAbsolutePath());
            System.out.println("getPath() Environment: "+Environment.getExternalStorageDirectory());
            if (uri == null) {
                return false;
            }
            String fileRead = "";
            if (ffile.contains("Start")) fileRead = StartBaseClass.getFileNameStartlog();
            if (ffile.contains("Baza")) fileRead = "Baza.sfrx";
            if (ffile.contains("Протокол")) {
                ArrayList<String[]> nameGrupp= StartBaseClass.getNameGruppList();

            } else {
                try {
                    FileInputStream fileInputStream = context.openFileInput(fileRead);
                    // readOrSaveDann 0 only collects text and leaves StartBaseClass untouched.
                    // Empty lines of the source are dropped from the copy.
                    finalText = readFiles(fileInputStream, fileRead, null,0, false);
                    fileInputStream.close();
                    Log.d("FileUtils "+ Jon.logWithLineNumber()+": ", "Текст прочитанного файла " + finalText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The content resolver opens the uri for writing, and the text is written as
            // default-charset bytes.
            try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                Objects.requireNonNull(outputStream).write(finalText.getBytes());
                outputStream.flush();
                return true;
            } catch (Exception e) {
                Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Ошибка создания файла ");
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Chooses a suffix from the name: "StartLog" gives ".txt", "Протокол" gives ".html", and
     * anything else gives ".sfrx". The suffix only sets the MIME type, such as "text/txt", and the
     * log; the suggested title is the bare name. The created document's uri is delivered to
     * mSaveContent's callback.
     */
    public static void saveNewsDocuments (String imyaDocument, ActivityResultLauncher<Intent> mSaveContent) {
        String SUFFIXX = ".sfrx";
        if (imyaDocument.contains("StartLog")) SUFFIXX = ".txt";
        else if (imyaDocument.contains("Протокол")) SUFFIXX = ".html";

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/" + SUFFIXX.substring(1));   //тип без точки суффикса
        intent.putExtra(Intent.EXTRA_TITLE, imyaDocument);
        Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "saveNewsDocuments документ имя "+ imyaDocument+SUFFIXX);
        mSaveContent.launch(intent);
    }

    /**
     * Turns a uri into a path string. For a document uri with AUTHORITY, the document id is
     * returned. For an external storage document on "primary", a path under the external storage
     * directory is returned. Every other uri, including other volumes such as the id
     * "1234-ABCD:x", yields uri.getPath().
     */
    public static String getPath(Uri uri) {
        // DocumentsContract.isDocumentUri exists only from KitKat, so the check is skipped on
        // older systems.
        final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        if (needToCheckUri && DocumentsContract.isDocumentUri(MainActivity.CONTEXT, uri)) {
            System.out.println("getPath() uri: " + uri.toString());
            System.out.println("getPath() uri authority: " + uri.getAuthority());
            System.out.println("getPath() uri path: " + uri.getPath());
            System.out.println("getPath() EnvironmentAbc: "+Environment.getExternalStorageDirectory().getAbsolutePath());
            System.out.println("getPath() Environment: "+Environment.getExternalStorageDirectory());
            if (isLocalStorageDocument(uri)) return DocumentsContract.getDocumentId(uri);
            else if (isExternalStorageDocument(uri)) {
                // The document id, such as "primary:Download/Baza.sfrx", holds the volume before ":".
                final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                final String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    // For "primary:dir:file" the split gives three parts; "primary:dir/file" gives two.
                    if (split.length > 2) return Environment.getExternalStorageDirectory() + "/" + split[1] + "/" + split[2];
                    else return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else return uri.getPath();
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "FUtil.getPath "+ uri.getPath());
            return uri.getPath();
        }
        // Document uris from other providers fall through to here as well.
        return uri.getPath();
    }

    public static boolean isLocalStorageDocument(Uri uri) {
        return AUTHORITY.equals(uri.getAuthority());
    }

    /**
     * equals is called on the constant, so a uri without an authority gives false instead of
     * throwing.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Sets the MIME type from the name: "Baza" gives text/sfrx, "Протокол" gives text/html, and
     * anything else gives text/plain. The created document arrives in the fragment's
     * onActivityResult with REQUEST_CODE_CREATE_FILE.
     */
    public static void openWinWithOverwriteSaveFile(String imyaFile, final Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (imyaFile.contains("Baza")) intent.setType("text/sfrx");
        else if (imyaFile.contains("Протокол")) intent.setType("text/html");
        else intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, imyaFile);
        fragment.startActivityForResult(intent, REQUEST_CODE_CREATE_FILE);
        Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "fragment uri fileName " + imyaFile);
    }

    /**
     * The projection holds only DISPLAY_NAME, so column 0 is the name. The result is null when
     * there is no row or the query throws, and the cursor is closed in every case.
     */
    public static String getFileName(Uri uri) {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = MainActivity.CONTEXT.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } catch (Exception e) {
                e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Builds the content and writes it over treeUri. For a name containing "Протокол", the content
     * is the HTML from DocsProtokolHtml.docTYPE(). For any other name, it is a private file read
     * by readTxtFile. date must be non-null and carry data.
     */
    public static boolean checkAndDeleteExistingFileHtml(Uri treeUri, Intent date, String imyaVivodFile) {
        Uri.parse(date.getData().toString());
        String finalText ="";
        if (imyaVivodFile.contains("Протокол")) {
            DocsProtokolHtml doc = new DocsProtokolHtml(imyaVivodFile);
            finalText = doc.docTYPE();
        }
        else finalText = readTxtFile(imyaVivodFile);
        try {
            // writeContentToUri catches IOException itself and returns false, so only unchecked
            // exceptions reach the catch below.
            return writeContentToUri(treeUri, finalText);
        }
        catch (Exception e) {
            Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Error checking/deleting file");
            // A second write is tried after a failure, and its result is returned.
            return writeContentToUri(treeUri, finalText);
        }
    }

    /**
     * Lists the folder once and compares exact, case-sensitive names; directories are skipped, and
     * null means no file has that name.
     */
    private static DocumentFile findFileInFolder(DocumentFile folder, String fileName) {
        for (DocumentFile file : folder.listFiles()) {
            if (file.isFile() && fileName.equals(file.getName())) {
                return file;
            }
        }
        return null;
    }
    /**
     * Creates a text/plain document in the folder and writes content into it. The stream is closed
     * by try-with-resources, and an IOException shows a toast and returns false.
     */
    private  static boolean createNewFileInFolder(DocumentFile folder, String fileName, String content) {
            try {
                // Создаем новый файл в выбранной папке
                DocumentFile newFile = folder.createFile("text/plain", fileName);
                if (newFile != null) {
                    try (OutputStream out = MainActivity.CONTEXT.getContentResolver().openOutputStream(newFile.getUri())) {
                        out.write(content.getBytes());
                        Jon.static_toast_long("Файл сохранен: "+ fileName);
                    }
                }
                return true;
            } catch (IOException e) {
                Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Error creating file");
                Jon.static_toast_long("Ошибка сохранения файла");
                return false;
            }
    }
    /**
     * Chooses the source file by name: a name containing "StartLog" reads the current start log,
     * and any other name reads "Baza.sfrx". Unlike readFiles, empty lines are kept. finalText is
     * set only after the whole loop, so a failure while reading returns "".
     */
    private  static String readTxtFile(String imyaVivodFile) {
        String finalText ="";
        String fileRead = "Baza.sfrx";
        if (imyaVivodFile.contains("StartLog")) fileRead = StartBaseClass.getFileNameStartlog();

        StringBuilder sb = new StringBuilder();
        long duration = Jon.msSys();
        Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "FILENAMESAVEX "+fileRead);
        try {
            FileInputStream fileInputStream = MainActivity.CONTEXT.openFileInput(fileRead);
            BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            finalText = sb.toString();
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileInputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return finalText;
    }
    /**
     * The content resolver opens the uri for writing, and the text is written as default-charset
     * bytes. An IOException is logged and gives false.
     */
    private static boolean writeContentToUri(Uri fileUri, String content) {
        try (OutputStream out = MainActivity.CONTEXT.getContentResolver().openOutputStream(fileUri)) {
            out.write(content.getBytes());
            return true;
        } catch (IOException e) {
            Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Error writing file");
            return false;
        }
    }
    /**
     * With a saved folder uri, it looks for a persisted grant on that exact uri with both read and
     * write access. If none is found, it tries to take one. A SecurityException removes the saved
     * uri, so a later call goes to chooseFolder. Without a saved uri, it opens the folder picker.
     */
    public static void restorePersistableUriPermissions(final Fragment fragment) {
        String uriString = MainActivity.myPreferences.getString(PREF_SELECTED_URI, null);
        if (uriString != null) {
            Uri folderUri = Uri.parse(uriString);
            List<UriPermission> permissions = MainActivity.CONTEXT.getContentResolver().getPersistedUriPermissions();
            boolean hasPermission = false;
            for (UriPermission permission : permissions) {
                if (permission.getUri().equals(folderUri) &&
                        permission.isReadPermission() &&
                        permission.isWritePermission()) {
                    hasPermission = true;
                    break;
                }
            }
            if (!hasPermission) {
                // Нет разрешений, попытка взять persistable URI permission

                try {
                    MainActivity.CONTEXT.getContentResolver().takePersistableUriPermission(
                            folderUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException e) {
                    // apply() writes the removal asynchronously, but the in-memory preferences
                    // change at once, so getSelectedFolderUri sees null right away.
                    MainActivity.myPreferences.edit().remove(PREF_SELECTED_URI).apply();
                }
            }
        } else {
            chooseFolder(fragment);
        }
    }
    /**
     * Takes the document the user just created, reads its display name and deletes it. The file is
     * then created again inside the saved folder tree, with "(n)" added when the name is taken.
     * For example, if "StartLog 5.txt" and "StartLog 5(1).txt" exist, ind is 2 and "StartLog
     * 5(2).txt" is written. Without a saved folder, the picker opens and false is returned; any
     * exception also gives false.
     */
    public static boolean createFileExtension (String tipDann, Intent date, Fragment fragm) {
        try {
            Uri uri = date.getData();
            Uri folderUri = getSelectedFolderUri();
            String newFile = getFileName(uri);
            // Only for "StartLog" is ".txt" stripped from the display name before the suffix is
            // added again.
            if (tipDann.equals("StartLog")) newFile = newFile.replace(".txt","").trim();
            // tipDann exactly "Baza" gives ".sfrx", exactly "Протокол" gives ".html", and anything
            // else, "StartLog" included, gives ".txt".
            String SUFFX = tipDann.equals("Baza") ? ".sfrx" : tipDann.equals("Протокол") ? ".html" : ".txt";
            String TYPE = "text/plain";
            if (tipDann.equals("Baza")) TYPE = "text/sfrx";
            else if (tipDann.equals("Протокол")) TYPE = "text/html";
            Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "folderUri "+folderUri+"\n \n newFile= "+newFile);
            try {
                // Deleting first keeps the just-created document from counting as a name clash in
                // poiskFilesPoName when it lies in the saved folder. A failed delete is logged,
                // and the method carries on.
                DocumentsContract.deleteDocument(MainActivity.CONTEXT.getContentResolver(), uri);
            } catch (Exception ex) { Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Не получилось удалить созданный файл");
            }
            if (folderUri != null) {
                int ind = poiskFilesPoName(newFile, SUFFX, folderUri);
                Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "получили ind " + ind);
                // ind above 0 means the base name was already taken, so the first free numbered
                // name is used and reported in a toast.
                if (ind > 0) {
                    String ot = "(" + ind + ")";
                    boolean otvet = createFileExternal(TYPE, tipDann, folderUri, SUFFX, (newFile + ot));
                    if (otvet) Jon.static_toast_long("Файл с таким именем уже существует,\nновый файл записан с именем:\n\n"+newFile + ot + SUFFX);
                    return otvet;
                }
                else {
                    boolean otvet = createFileExternal(TYPE, tipDann, folderUri, SUFFX, newFile);
                    if (otvet) Jon.static_toast_short("Файл записан");
                    return otvet;
                }
            }
            else chooseFolder(fragm);
        }
        catch (Exception e) {
            Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Не получилось создать файл");
        }

        return false;
    }
    /**
     * Creates a document named imyafile + SUFFX with type TYPEFILE in the root of the folder tree,
     * then fills it. It returns false when createDocument gives null or throws
     * FileNotFoundException; other exceptions propagate to the caller.
     */
    public static boolean createFileExternal(String TYPEFILE, String tipDann, Uri folderUri, String SUFFX, String imyafile) {
        String treeFolderId = DocumentsContract.getTreeDocumentId(folderUri); // Получаемый ID папки
        // A tree uri cannot serve as a parent directly, so the root document uri is built from the
        // tree id under the same grant.
        Uri folderDocUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, treeFolderId);
        try
        {
            Uri fileUri = DocumentsContract.createDocument( MainActivity.CONTEXT.getContentResolver() ,folderDocUri, TYPEFILE, imyafile + SUFFX);
            Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Создали новый файл "+ imyafile + SUFFX);
            if (fileUri != null) {
                // The content is the protocol built from the base for "Протокол", otherwise the
                // local file named tipDann plus suffix, such as "Baza.sfrx"; it is written to the
                // uri of the created document.
                String dann = tipDann.equals("Протокол") ? new DocsProtokolHtml(imyafile).docTYPE() : readTxtFile(tipDann + SUFFX);
                // readTxtFile keys only on "StartLog", so "StartLog.txt" reads the current start
                // log, and any other tipDann reads Baza.sfrx.
                return saveFile(fileUri, dann);
            }
        } catch (FileNotFoundException e) {
            Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Не получилось создать новый файл");
        }
        return false;
    }

    /**
     * Tries "name.suf", then "name(1).suf", "name(2).suf" and so on, and returns the first index
     * whose name is absent; 0 means the plain name is free. Each try lists the folder again, so n
     * clashes cost n + 1 listings. A null DocumentFile from fromTreeUri throws
     * NullPointerException.
     */
    public static int poiskFilesPoName(String newFile, String SUFFX, Uri folderUri) {
        boolean fileExists = true;
        int ind = 0;
        String ot="";
        String treeFolderId = DocumentsContract.getTreeDocumentId(folderUri); // Получаемый ID папки
        Uri folderDocUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, treeFolderId);
        while(fileExists) {
            if (ind == 0) {
                ot = "";
            } else
                ot = "(" + ind + ")";
            String imyaFile = newFile + ot + SUFFX;
            DocumentFile existingFile = findFileInFolder(Objects.requireNonNull(DocumentFile.fromTreeUri(MainActivity.CONTEXT, folderDocUri)), imyaFile);
            if (existingFile != null) {
                Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Файл есть - " + ot);
                ind = ind + 1;
            } else fileExists = false;
        }
        return ind;
    }

    /**
     * Builds and shows a dialog with three buttons and a cancel listener. Each button, and cancel,
     * only shows a short toast; no file work is done here. An AlertDialog closes itself after any
     * button, so it needs a themed activity context on the main thread.
     */
    public static void showCustomYesNoDialog(Context contx, String imyaFile, String text, Uri treeUri, String SUFFX, String newFile, int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(contx);

        // Установите заголовок и сообщение диалогового окна
        builder.setTitle("Файл с таким именем уже существует.")
                .setMessage("Что сделать с файлами?")
                .setPositiveButton("Сохранить оба", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Jon.static_toast_short("Сохраняем!");
                    }
                })
                .setNegativeButton("Перезаписать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Jon.static_toast_short("Отмнили!");
                    }
                })
                .setNeutralButton("Назад", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Jon.static_toast_short("Возвращайтесь позже!");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Обработка отмены диалога (например, при нажатии за пределами диалогового окна)
                        Jon.static_toast_short("Диалог закрыт");
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        Log.e("FileUtils "+ Jon.logWithLineNumber()+": ", "Создаем диалог");
    }

    /**
     * Returns the saved tree uri, or null when none is stored; it does not check whether access is
     * still granted.
     */
    private static Uri getSelectedFolderUri() {
        String uriString = MainActivity.myPreferences.getString(PREF_SELECTED_URI, null);
        return uriString != null ? Uri.parse(uriString) : null;
    }

    /**
     * The picked tree is delivered to the fragment's onActivityResult with REQUEST_CODE_FOLDER.
     */
    private static void chooseFolder(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        fragment.startActivityForResult(intent, REQUEST_CODE_FOLDER);
    }
    /**
     * Writes data as default-charset bytes to the uri and returns true after closing the stream,
     * or false on IOException.
     */
    private static boolean saveFile(Uri fileUri, String data) {
        try {
            OutputStream out = MainActivity.CONTEXT.getContentResolver().openOutputStream(fileUri);
            out.write(data.getBytes());
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null, empty and whitespace-only strings all count as empty, so a blank setting moves on to
     * the next source.
     */
    private static boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    /**
     * Tries the Global DEVICE_NAME setting on API 25 and later, then the System "device_name"
     * setting, then Build.MODEL. Each later source is used only when the earlier result is null or
     * blank.
     */
    public static String getDeviceName() {
        String deviceName = null;
        Context context = MainActivity.CONTEXT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            deviceName = android.provider.Settings.Global.getString(context.getContentResolver(),  Settings.Global.DEVICE_NAME);
        }
        if (isEmpty(deviceName)) deviceName = android.provider.Settings.System.getString(context.getContentResolver(), "device_name");
        if (isEmpty(deviceName)) deviceName = Build.MODEL;
        return deviceName;
    }
}
