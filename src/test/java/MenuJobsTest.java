import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The menu jobs, driven by keys from the main menu. Rows of the main menu with the Platform
 * stand-in (both extra entries shown): 1-3 new game, 4 and 5 Platform, 6 options, 7 help,
 * 8 about, 9 quit (in MenuQuitTest, as it ends the MIDlet).
 */
public class MenuJobsTest extends GameHarness {

    @Before
    public void toMainMenu() {
        mainMenu();
    }

    @Test
    public void mainMenuMovesScrollsAndOpensTheVariantMenu() {
        select(1);
        assertEquals(17, GameCanvas.gameMode2);
        press(RIGHT_SOFT);
        assertTrue(atMainMenu());
        for (int row = 2; row <= 9; row++) {
            press(DOWN);
            assertEquals(row, GameCanvas.menuRow);
        }
        // Four rows are visible: the last row puts row 6 at the top.
        assertEquals(5, GameCanvas.cursor);
        press(DOWN);
        assertEquals(9, GameCanvas.menuRow);
        for (int row = 8; row >= 1; row--) {
            press(UP);
            assertEquals(row, GameCanvas.menuRow);
        }
        assertEquals(0, GameCanvas.cursor);
        press(UP);
        assertEquals(1, GameCanvas.menuRow);
    }

    @Test
    public void optionsToggleSoundAndEraseSavesAfterYes() {
        // A saved game past its start (stage 1) in the slot of variant 0.
        byte[] saved = new byte[42];
        saved[0] = 1;
        saved[2] = 1;
        writeRecord("THM2_G55_Data", saved);
        select(6);
        assertEquals(1, GameCanvas.gameMode2);
        boolean sound = GameCanvas.soundSetting;
        press(FIRE);
        assertEquals(!sound, GameCanvas.soundSetting);
        assertEquals(sound ? 1 : 0, GameCanvas.bufferSizes[0]);
        press(RIGHT);
        assertEquals(sound, GameCanvas.soundSetting);

        press(DOWN);
        press(FIRE);
        assertEquals(7, GameCanvas.gameMode2);
        assertFalse(GameCanvas.confirmed);
        press(FIRE);
        assertEquals(1, GameCanvas.gameMode2);
        assertEquals(1, readRecord("THM2_G55_Data")[2]);

        press(DOWN);
        press(FIRE);
        press(UP);
        assertTrue(GameCanvas.confirmed);
        press(FIRE);
        assertEquals(8, GameCanvas.gameMode2);
        byte[] wiped = readRecord("THM2_G55_Data");
        assertEquals(0, wiped[2]);
        assertEquals(1, wiped[31]);
        assertNotNull(readRecord("THM2_GO55_Data"));
        press(RIGHT_SOFT);
        assertEquals(1, GameCanvas.gameMode2);
        // Nothing left to erase: only the sound row can be chosen.
        expect("erase row still open", () -> GameCanvas.lastMenuRow == 0);
        press(RIGHT_SOFT);
        assertTrue(atMainMenu());
    }

    @Test
    public void soundSetInOptionsIsReadBackByTheStartsLoad() {
        select(6);
        press(FIRE);
        final boolean sound = GameCanvas.soundSetting;
        assertEquals(sound ? 1 : 0, readRecord("THM2_S55_Data")[1]);
        press(RIGHT_SOFT);
        // A restart: the flag as a new run has it, then the read the boot loader's last step
        // makes (loadGame ends in loadSettings). The loader then sets sound to the answer of the
        // sound prompt.
        onEventThread(() -> { GameCanvas.soundSetting = !sound; return null; });
        call("loadGame");
        assertEquals(sound, GameCanvas.soundSetting);
    }

    @Test
    public void helpOpensTopicsAndTurnsPages() {
        select(7);
        assertEquals(2, GameCanvas.gameMode2);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(3, GameCanvas.gameMode2);
        // Topic 2 holds pages 6 to 12.
        assertEquals(6, GameCanvas.levelIndex);
        press(RIGHT);
        assertEquals(7, GameCanvas.levelIndex);
        press(LEFT);
        press(LEFT);
        assertEquals(6, GameCanvas.levelIndex);
        press(RIGHT_SOFT);
        assertEquals(2, GameCanvas.gameMode2);
        press(RIGHT_SOFT);
        assertTrue(atMainMenu());
        expect("menu lost its row", () -> GameCanvas.menuRow == 7);
    }

    @Test
    public void aboutShowsTheMidletVersion() {
        assertEquals("1.0.0", GloftTHM2.instance.getAppProperty("MIDlet-Version"));
        select(8);
        assertEquals(4, GameCanvas.gameMode2);
        assertEquals(0, GameCanvas.levelIndex);
        assertTrue(paintedText().contains(" 1.0.0"));
        press(RIGHT);
        assertEquals(1, GameCanvas.levelIndex);
        press(RIGHT);
        assertEquals(1, GameCanvas.levelIndex);
        press(LEFT);
        assertEquals(0, GameCanvas.levelIndex);
        press(RIGHT_SOFT);
        assertTrue(atMainMenu());
    }

    @Test
    public void platformEntriesHandTheScreenToThePlatformAndComeBack() {
        select(4);
        expect("no Platform screen", () -> GameCanvas.gameState2 == 30);
        assertTrue(paintedText().contains("Service"));
        press(FIRE);
        expect("not back from the Platform", GameHarness::atMainMenu);
        select(5);
        expect("no Platform screen", () -> GameCanvas.gameState2 == 30);
        press(RIGHT_SOFT);
        expect("not back from the Platform", GameHarness::atMainMenu);
    }
}
