/*
 * Quits from the main menu twice: the first time answers no and comes back to the menu, the second
 * answers yes, after which the game loop's thread must end and the MIDlet context must be gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit from the main menu (row 9): "no" comes back, "yes" ends the game loop and the MIDlet. */
public class MenuQuitTest extends GameHarness {

    @Test
    public void quitAsksThenEndsTheLoopAndTheMidlet() throws Exception {
        mainMenu();
        // The loop thread is read through reflection before quitting, so it can still be joined
        // after quit ends it.
        Field f = GloftTHM2.class.getDeclaredField("thread");
        f.setAccessible(true);
        Thread loop = (Thread) f.get(GloftTHM2.instance);
        assertNotNull(MIDletBridge.getMIDletContext(GloftTHM2.instance));
        select(9);
        assertEquals(6, GameCanvas.gameMode2);
        assertFalse(GameCanvas.confirmed);
        press(FIRE);
        assertTrue(atMainMenu());
        select(9);
        // Down moves the highlight to yes, which confirmed reports.
        press(DOWN);
        assertTrue(GameCanvas.confirmed);
        press(FIRE);
        assertEquals(6, GameCanvas.gameState2);
        // Waits at most 3 s for run() to return.
        loop.join(3000);
        assertFalse("run() goes on", loop.isAlive());
        expect("MIDlet not destroyed", () -> MIDletBridge.getMIDletContext(GloftTHM2.instance) == null);
    }
}
