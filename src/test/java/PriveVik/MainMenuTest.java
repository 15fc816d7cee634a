package PriveVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The main menu is shown only once after the start, and quitting ends the game: these run in
 * name order, the quit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends HeadlessGame
{
    @Test
    public void job01StartShowsMainMenuAndTicks() throws Exception
    {
        assertSame(game, ResourcePage.theDisplay.getCurrent());
        assertEquals(DisplayEngineen.I_STATE_MAIN_MENU, game.iState);
        // The background is the startup image; each tick repaints and advances the blink.
        int[] iAryPixel = new int[1];
        game.BImage.getRGB(iAryPixel, 0, 1, 0, 0, 1, 1);
        int[] iAryBackground = new int[1];
        game.imgLibrary[DisplayEngineen.I_NUM_IMAGE - 3].getRGB(iAryBackground, 0, 1, 0, 0, 1, 1);
        assertEquals(iAryBackground[0], iAryPixel[0]);
        int iCounter = game.iAnimationCounter;
        Thread.sleep(2 * AnimatedFullCanvas.MILLIS_PER_TICK + 200);
        assertTrue(game.iAnimationCounter != iCounter);
    }

    @Test
    public void job02FireOrFiveOpensOptions()
    {
        press(key(Canvas.FIRE));
        assertEquals(DisplayEngineen.I_STATE_OPTION_PAGE, game.iState);
        game.iState = DisplayEngineen.I_STATE_MAIN_MENU;
        press(Canvas.KEY_NUM5);
        assertEquals(DisplayEngineen.I_STATE_OPTION_PAGE, game.iState);
    }

    @Test
    public void job12ZeroOnMainMenuQuits() throws Exception
    {
        game.iState = DisplayEngineen.I_STATE_MAIN_MENU;
        Thread quitter = new Thread()
        {
            public void run()
            {
                press(Canvas.KEY_NUM0);
            }
        };
        quitter.setDaemon(true);
        quitter.start();
        for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == ResourcePage.instance; i++)
            Thread.sleep(10);
        assertNotSame(ResourcePage.instance, MIDletBridge.getCurrentMIDlet());
        // The animation thread has stopped: no tick drains the time any more.
        game.iTimeCounter = 100;
        game.iState = DisplayEngineen.I_STATE_GAME;
        Thread.sleep(2 * AnimatedFullCanvas.MILLIS_PER_TICK + 200);
        assertEquals(100, game.iTimeCounter);
    }
}
