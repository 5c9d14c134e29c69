/*
 * Drives the main menu with simulated key presses and checks its page index, Settings values,
 * music and sound flags, a scroll offset, level unlocking and best results, then builds a second
 * MainMenuScreen to see what it reloads from the record stores. The tests run in name order and
 * share one running menu, so the third test's presses start from the page, size and flags the
 * second test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The main menu as the phone starts it: its pages, its settings and their record stores. The
 * first test sees the menu as started.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Polls up to 50 times, 100 ms apart, giving the menu about five seconds to become current; if
     * it never does, the cast throws ClassCastException.
     */
    private static MainMenuScreen menu() {
        for (int i = 0; i < 50 && !(Phone.screen() instanceof MainMenuScreen); i++) {
            Phone.sleep(100);
        }
        return (MainMenuScreen) Phone.screen();
    }

    private static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            Phone.press(key);
        }
    }

    private static Player music() {
        return (Player) Phone.get(MainMenuScreen.class, "musicPlayer");
    }

    private static boolean musicOn() {
        return ((Boolean) Phone.get(MainMenuScreen.class, "musicOn")).booleanValue();
    }

    @Test
    public void menuShowsAtStartWithMusicPlaying() {
        menu();
        // Gives the tune 1.2 seconds to start, so its media time has moved past zero.
        Phone.sleep(1200);
        assertEquals(Player.STARTED, music().getState());
        assertTrue("the tune plays", music().getMediaTime() > 0);
    }

    @Test
    public void pagesAndSettings() {
        MainMenuScreen menu = menu();
        // Seven RIGHT presses must give 6, so the index has to stop at the last page rather than
        // wrap to 0.
        press(Phone.RIGHT, 7);
        assertEquals("seven pages", 6, menu.menuIndex);
        press(Phone.DOWN, 2);
        assertEquals(176, Settings.baseSize);
        press(Phone.UP, 1);
        assertEquals(160, Settings.baseSize);
        press(Phone.UP, 2);
        assertEquals(128, Settings.baseSize);
        assertEquals(24, Settings.viewX);

        // Each LEFT press goes one page back; as the checks below show, UP turns that page's
        // setting on and DOWN turns it off.
        press(Phone.LEFT, 1);
        press(Phone.UP, 1);
        assertTrue(musicOn());
        press(Phone.DOWN, 1);
        assertFalse(musicOn());
        assertNotEquals("music stops with its setting", Player.STARTED, music().getState());

        press(Phone.LEFT, 1);
        press(Phone.UP, 1);
        assertTrue(menu.midlet.soundOn);
        press(Phone.DOWN, 1);
        assertFalse("sound off", menu.midlet.soundOn);

        press(Phone.LEFT, 3);
        assertEquals(1, menu.menuIndex);
        press(Phone.UP, 3);
        press(Phone.DOWN, 1);
        // Three UP presses followed by one DOWN must leave the first scroll offset at 1.
        assertEquals(1, ((int[]) Phone.get(menu, "scrollOffsets"))[0]);

        press(Phone.LEFT, 1);
        press(Phone.UP, 1);
        // On page 0, UP asks for the next level, but with level 2 still locked the scene built
        // stays a GlyphSet.
        assertTrue("level 2 is locked at the first start", menu.createScene(menu.midlet) instanceof GlyphSet);
    }

    @Test
    public void settingsAndRecordsComeBackOnTheNextStart() {
        MainMenuScreen menu = menu();
        press(Phone.RIGHT, 7);
        press(Phone.DOWN, 2);
        press(Phone.UP, 1);
        press(Phone.LEFT, 1);
        press(Phone.DOWN, 1);
        press(Phone.LEFT, 1);
        press(Phone.DOWN, 1);

        // levelData is static, so this is the array the last check reads after the new menu is
        // built; that check passes only if the constructor writes the stored record back into it.
        int[][] levels = (int[][]) Phone.get(MainMenuScreen.class, "levelData");
        GameEvent slowGems = new GameEvent("Level completed", 3, 50, 0);
        slowGems.extra = 4;
        // With extra 4 the run falls short of the gem target, so its 50 leaves the 599 in place
        // and sets targetMissed; with extra 5, the 100 becomes the record.
        menu.handleEvent(slowGems);
        assertEquals("fewer than the target gems keep the record", 599, levels[0][2]);
        assertTrue(menu.targetMissed);
        GameEvent record = new GameEvent("Level completed", 3, 100, 0);
        record.extra = 5;
        menu.handleEvent(record);
        assertEquals(100, levels[0][2]);
        assertTrue(menu.newRecord);
        press(Phone.UP, 1);
        assertTrue("completing level 1 unlocks level 2", menu.createScene(menu.midlet) instanceof StageConfig);
        press(Phone.DOWN, 1);
        assertTrue(menu.createScene(menu.midlet) instanceof GlyphSet);

        // What the next start finds in the record stores.
        Phone.set(MainMenuScreen.class, "musicOn", Boolean.TRUE);
        menu.midlet.soundOn = true;
        Settings.setBaseSize(0);
        levels[0][2] = 599;
        // The values just changed (music and sound on, size 0, record 599) must come back as the
        // stored ones, so each check shows what the constructor read from storage.
        MainMenuScreen next = new MainMenuScreen(menu.midlet);
        assertEquals("the stored record unlocks level 2", Integer.valueOf(1), Phone.get(next, "unlockedLevel"));
        assertEquals(160, Settings.baseSize);
        assertFalse(musicOn());
        assertFalse(menu.midlet.soundOn);
        assertEquals(100, levels[0][2]);
    }
}
