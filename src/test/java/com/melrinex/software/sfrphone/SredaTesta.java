/*
 * Shared test steps that keep Robolectric tests in step with the app's background work. ustoj is
 * the core: it runs the main looper and polls MainActivity.taskExecutor until it stays idle;
 * zapusk, zhdat and otvetit all finish by calling it. novyjProcess and novyePechatIOnlajn reset
 * the static state that survives between tests, and the file helpers write a base into a temp file
 * or read one from the app's files directory. Call novyePechatIOnlajn after zapusk, as its own
 * comment requires.
 */
package com.melrinex.software.sfrphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Общие шаги тестов: запуск MainActivity как у хоста, ожидание фоновых задач, файлы, снимки экрана. */
public final class SredaTesta {
    private SredaTesta() {}

    /** база на два дня: две группы, дистанция из трех КП, три участника */
    public static String baza() {
        // Day dates come from Jon.setCurrent_date, so both days fall on the day the test runs.
        return "SFRX1\tКубок теста\t2\t0\t0\t0\n"
                + "p01\tСпринт\t" + Jon.setCurrent_date() + "\t\n"
                + "p02\tКлассика\t" + Jon.setCurrent_date() + "\t\n"
                + "g00000\tМ21\t\t\t\t\t300\t0\t\t\t\t\t\t0\n"
                + "g00001\tЖ21\t\t\t\t\t200\t0\t\t\t\t\t\t0\n"
                + "t00000\tСпартак\n"
                + "k00000\t31\tКП31\t0\t0\t0\t-1\n"
                + "k00001\t32\tКП32\t300\t400\t0\t-1\n"
                + "k00002\t33\tКП33\t600\t0\t0\t-1\n"
                + "d00000\tА\t0\t1\t0\t0\t2500\t50\t3\t31\t500\t32\t1000\t33\t1500\n"
                + "c00000\t101\t0\tИванов\tИван Иванович\t0\t1990\t0\t\t0\t300\t300\t0\t10:00:00\t\t\t\t0\t0\t0\t10:00:00\n"
                + "c00001\t102\t1\tПетрова\tАнна Сергеевна\t0\t1995\t0\t\t0\t200\t200\t0\t10:01:00\t\t\t\t0\t0\t0\t10:01:00\n"
                + "c00002\t103\t0\tСидоров\tПетр\t-1\t1988\t0\t\t0\t300\t0\t0\t10:02:00\t\t\t\t0\t0\t0\t10:02:00\n";
    }

    /** новый процесс: статическое состояние программы обнуляется */
    public static void novyjProcess() {
        StartBaseClass.clearBase();
        StartBaseClass.clearStartLog();
    }

    public static ActivityController<MainActivity> zapusk() {
        // setup() runs the activity through create, start and resume; ustoj then waits for the
        // background tasks that startup queued.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ustoj();
        return c;
    }

    /** ждем фоновые задачи MainActivity.taskExecutor и выполняем все, что они прислали в главный поток */
    public static void ustoj() {
        // The cast requires taskExecutor to be a ThreadPoolExecutor; any other executor throws
        // ClassCastException here.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MainActivity.taskExecutor;
        // After 10 s the loop simply returns without failing, so a pool that never goes quiet
        // shows up only in later assertions.
        long konec = System.currentTimeMillis() + 10000;
        int tiho = 0; // задача, переданная потоку, видна не сразу: пул должен быть пуст три проверки подряд
        while (System.currentTimeMillis() < konec) {
            // Idling the looper can queue new pool tasks, and pool tasks can post back to the main
            // thread, so both are checked in one loop until neither has work.
            shadowOf(Looper.getMainLooper()).idle();
            tiho = (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) ? tiho + 1 : 0;
            if (tiho == 3) return;
            pauza(5);
        }
    }

    /**
     * The condition is checked before each settle; if it is still false after 10 s, AssertionError
     * fails the test. Each ustoj can itself take up to 10 s, so the total wait can run longer.
     */
    public static void zhdat(BooleanSupplier uslovie) {
        long konec = System.currentTimeMillis() + 10000;
        while (!uslovie.getAsBoolean()) {
            if (System.currentTimeMillis() > konec) throw new AssertionError("не дождались");
            ustoj();
            pauza(10);
        }
    }

    public static void pauza(long ms) {
        try {
            // An interrupt is swallowed, so the pause may end early; callers only poll, so a short
            // pause does no harm.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    public static Uri fajl(String imja, String tekst) throws Exception {
        // A new temp directory on each call lets the same name, such as Baza_pr.sfrx, be written
        // again without overwriting an earlier Uri.
        File dir = Files.createTempDirectory("sfr").toFile();
        File f = new File(dir, imja);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(tekst.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(f);
    }

    public static String lokalnyjFajl(String imja) throws Exception {
        File f = new File(MainActivity.CONTEXT.getFilesDir(), imja);
        // Returns null when the file is absent, so tests can tell a missing file from an empty
        // one.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** отвечаем на последний запуск выбора файла (GetContent, CREATE_DOCUMENT, OPEN_DOCUMENT_TREE) */
    public static Intent otvetit(Activity a, Uri uri) {
        // Takes the pending start-for-result request; with none pending, the result is null and
        // reading intent throws.
        Intent zapros = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(zapros, Activity.RESULT_OK, new Intent().setData(uri));
        ustoj();
        return zapros;
    }

    /** открываем файл базы через плитку «Открыть» домашнего экрана */
    public static void otkrytFajl(MainActivity a, Uri uri) {
        a.findViewById(R.id.rlist_openfile).performClick();
        otvetit(a, uri);
    }

    public static void snimok(Activity a, String imja) throws Exception {
        View v = a.getWindow().getDecorView();
        // Both sizes are at least 1 because createBitmap rejects a zero width or height, which a
        // view that has not been laid out would give.
        Bitmap bmp = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        // The relative path resolves against the test process's working directory.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, imja + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * принтер и онлайн как в новом процессе (их статики переживают тест): Bluetooth/USB не выбраны,
     * новый MainActivity.requestOrgeo, счетчики Orgeo обнулены; звать после zapusk()
     */
    public static void novyePechatIOnlajn() {
        MainActivity.adapterBt = null;
        MainActivity.usbPrinterService = null;
        MainActivity.requestOrgeo = new com.melrinex.software.sfrphone.network.RequestOrgeo();
        StartBaseClass.setPrinterBtAdressRegistr("", "");
        StartBaseClass.setPrinterUSBname("");
        StartBaseClass.setBtUsbContaktPrinter(0);
        StartBaseClass.setPrintAuto(false);
        // Passes the negative of the current Orgeo count, for example -5 when it is 5.
        StartBaseClass.setShetOrgeo(-StartBaseClass.getshetOrgeo());
        StartBaseClass.setTimeOrgeofinish(0);
        StartBaseClass.setErrOrgeo("");
        StartBaseClass.setOrgeoYesNo(false);
    }

    /** как zhdat, но дольше 10 с (например, повтор отправки Orgeo через 10 с) */
    public static void zhdat(BooleanSupplier uslovie, long ms) {
        // Same loop as zhdat with a limit set by the caller; each inner ustoj can still add up to
        // 10 s past ms.
        long konec = System.currentTimeMillis() + ms;
        while (!uslovie.getAsBoolean()) {
            if (System.currentTimeMillis() > konec) throw new AssertionError("не дождались");
            ustoj();
            pauza(10);
        }
    }
}
