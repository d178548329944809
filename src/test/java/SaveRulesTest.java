/*
 * Writes records whose first byte is 2, calls a game loader on them, and checks that the state the
 * loader would set keeps its earlier value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

/** Record-store rules the menus rest on: a record of another format is left alone. */
public class SaveRulesTest extends GameHarness {

    @Before
    public void toMainMenu() {
        mainMenu();
    }

    @Test
    public void settingsWithAnotherFormatByteAreIgnored() {
        writeRecord("THM2_S55_Data", new byte[] {2, 1, 1, 1});
        // Sound starts false, so a load that took byte 1 as the setting would turn it on.
        onEventThread(() -> { GameCanvas.soundSetting = false; return null; });
        call("loadSettings");
        assertFalse(GameCanvas.soundSetting);
    }

    @Test
    public void savedGameWithAnotherVersionByteLeavesThePlayer() {
        byte[] other = new byte[42];
        other[0] = 2;
        other[2] = 4;
        writeRecord("THM2_G55_Data", other);
        // Stage 3 differs from the record's stage byte 4, so any read of the record would change
        // it.
        onEventThread(() -> { GameCanvas.gameMode = 0; GameCanvas.player.stage = 3; return null; });
        call("loadGame");
        assertEquals(3, GameCanvas.player.stage);
    }
}
