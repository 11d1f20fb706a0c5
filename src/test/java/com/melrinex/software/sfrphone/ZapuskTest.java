/*
 * Starts MainActivity under Robolectric after SredaTesta.novyjProcess() and checks the first
 * launch. The launch creates the working files, sets the "statusOffOn" preference to "off" and
 * shows HomeFragment. With no base loaded, the participant and finish tiles are disabled and the
 * start tile is enabled. The test then advances the main looper to confirm the toolbar clock
 * ticks, saves a "home" screenshot, and presses back.
 */
package com.melrinex.software.sfrphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextClock;

import com.melrinex.software.sfrphone.classnew.StartBaseClass;
import com.melrinex.software.sfrphone.filesdop.Jon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Запуск программы как у хоста: первый старт, домашний экран, часы; снимок в target/screenshots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZapuskTest {

    @Before
    public void setUp() {
        SredaTesta.novyjProcess();
    }

    @Test
    public void pervyjZapuskPokazyvaetDomashnijEkran() throws Exception {
        MainActivity a = SredaTesta.zapusk().get();

        // первый запуск: файлы и настройки созданы
        for (String f : new String[]{"Baza.sfrx", "StartLog.txt", "score_table.txt", "Bonus_table_KPGrupp.txt", "kluch_nomer_days.txt", "terminal.txt"}) {
            // The file name is passed as the assertion message, so a failure names the missing
            // file.
            assertNotNull(f, SredaTesta.lokalnyjFajl(f));
        }
        assertEquals("off", Jon.loadPrefString("statusOffOn", ""));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("HomeFragment"));
        // базы нет: плитки участников, дистанций и финиша выключены, старт и оборудование доступны
        assertFalse(StartBaseClass.getFileBaseYes());
        assertFalse(a.findViewById(R.id.rlist_sportsmen).isEnabled());
        assertFalse(a.findViewById(R.id.rlist_finish).isEnabled());
        assertTrue(a.findViewById(R.id.rlist_start).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.tw_zagruzka).getVisibility());

        // часы в тулбаре идут
        TextClock chasy = a.findViewById(R.id.textClock);
        String bylo = chasy.getText().toString();
        // The pattern requires seconds in the clock text, for example "10:15:30". That is why two
        // seconds of looper time is enough to change it.
        assertTrue(bylo, bylo.matches("\\d\\d:\\d\\d:\\d\\d"));
        // Moves Robolectric's clock forward and runs the main-looper tasks that fall due, so the
        // TextClock updates without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals(bylo, chasy.getText().toString());

        SredaTesta.snimok(a, "home");

        // «назад» на домашнем экране закрывает программу, а не оставляет пустой экран
        a.onBackPressed();
        SredaTesta.ustoj();
        assertTrue(a.isFinishing());
        // Back must finish the activity rather than pop HomeFragment from the container.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view) instanceof HomeFragment);
    }
}
