/*
 * Starts the game's MIDlet once per JVM in MicroEmulator's headless host and keeps its canvas in a
 * static field that every test class shares. The helpers turn positions and options into key
 * presses sent straight to that canvas, so a test reaches a state only through the game's own key
 * handling. newGame sets the options and starts a deal, moveHandTo and pick act on a board cell,
 * and dealPair re-deals until it finds two open tiles that suit the test.
 */
package PriveVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.Timeout;
import org.microemu.app.Headless;

/**
 * Starts the game once a JVM in MicroEmulator's headless host and drives it by key presses.
 */
public abstract class HeadlessGame
{
    /**
     * Static, so one game and its state carry over from test to test and class to class.
     */
    static DisplayEngineen game;

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void startGame() throws InterruptedException
    {
        if (game == null)
        {
            // The system class loader lets the ResourcePage read below be the very class the
            // emulator runs.
            Headless.main(new String[] {"--appclassloader", "system", "PriveVik.GameZone"});
            game = (DisplayEngineen) ResourcePage.FullCanvas;
            // The display takes its new screen on its own event thread.
            for (int i = 0; i < 50 && ResourcePage.theDisplay.getCurrent() != game; i++)
                Thread.sleep(100);
        }
    }

    /**
     * Maps a game action such as FIRE to the device's key code for it.
     */
    static int key(int iGameAction)
    {
        return game.getKeyCode(iGameAction);
    }

    static void press(int iKeyCode, int iTimes)
    {
        // Calls keyPressed on the test thread, so each press is handled before the next.
        for (int i = 0; i < iTimes; i++)
            game.keyPressed(iKeyCode);
    }

    static void press(int iKeyCode)
    {
        press(iKeyCode, 1);
    }

    static void toOptions()
    {
        // In a game KEY_NUM0 goes back to options, and from other screens FIRE does.
        for (int i = 0; i < 5 && game.iState != DisplayEngineen.I_STATE_OPTION_PAGE; i++)
            press(game.iState == DisplayEngineen.I_STATE_GAME ? Canvas.KEY_NUM0 : key(Canvas.FIRE));
        assertEquals(DisplayEngineen.I_STATE_OPTION_PAGE, game.iState);
    }

    /** Starts a new game at that level from the options page, sound effects off. */
    static void newGame(int iLevel)
    {
        toOptions();
        // Goes to item 0, the level, then wraps RIGHT through the levels until the wanted one.
        for (int i = 0; i < 4 && game.iSelectFlag != 0; i++)
            press(key(Canvas.UP));
        for (int i = 0; i < 9 && game.iLevel != iLevel; i++)
            press(key(Canvas.RIGHT));
        // Item 1 holds the sound effects; RIGHT turns them off when they are on.
        press(key(Canvas.DOWN));
        if (game.bEffect)
            press(key(Canvas.RIGHT));
        // The first FIRE moves from item 1 to 2, and the second starts the game.
        press(key(Canvas.FIRE), 2);
    }

    static void moveHandTo(int iX, int iY)
    {
        // Leaves the help panel first, since the hand keys there do not move on the board.
        if (game.bHelpPanel)
            press(key(Canvas.DOWN));
        // RIGHT wraps through the columns, so at most one lap reaches any column.
        for (int i = 0; i < DisplayEngineen.I_MAP_DIMENSION_X && game.iHandX != iX; i++)
            press(key(Canvas.RIGHT));
        press(key(iY > game.iHandY ? Canvas.DOWN : Canvas.UP), Math.abs(iY - game.iHandY));
        assertEquals(iX, game.iHandX);
        assertEquals(iY, game.iHandY);
    }

    static int topLayer(int iX, int iY)
    {
        // Searches from the top layer down to 1 and gives 0 for an empty cell, since tiles never
        // lie on layer 0.
        for (int k = DisplayEngineen.I_CELL_LAYER - 1; k > 0; k--)
            if (game.Cell2dAryWorld[iX][iY].iAryActorImgID[k] != -1)
                return k;
        return 0;
    }

    static int tileAt(int iX, int iY)
    {
        return game.Cell2dAryWorld[iX][iY].iAryActorImgID[topLayer(iX, iY)];
    }

    /**
     * Deals until two top tiles in different columns, open on both axes, are of the same type
     * (bSameType) or of different types; answers {x1, y1, x2, y2}.
     */
    static int[] dealPair(int iLevel, boolean bSameType)
    {
        for (int iDeal = 0; ; iDeal++)
        {
            // Fails the test rather than re-dealing forever.
            assertTrue(iDeal < 50);
            newGame(iLevel);
            int[][] iAryOpen = new int[DisplayEngineen.I_MAP_DIMENSION_X * DisplayEngineen.I_MAP_DIMENSION_Y][];
            int iCount = 0;
            for (int i = 0; i < DisplayEngineen.I_MAP_DIMENSION_X; i++)
                for (int j = 0; j < DisplayEngineen.I_MAP_DIMENSION_Y; j++)
                    if (topLayer(i, j) > 0 && game.CheckBlock(i, j, topLayer(i, j)) == 0)
                    {
                        // Compares the tile with every open tile found before it and returns the
                        // first pair that suits the test.
                        for (int n = 0; n < iCount; n++)
                            if ((tileAt(i, j) == tileAt(iAryOpen[n][0], iAryOpen[n][1])) == bSameType)
                                return new int[] {iAryOpen[n][0], iAryOpen[n][1], i, j};
                        iAryOpen[iCount++] = new int[] {i, j};
                    }
        }
    }

    static void pick(int iX, int iY)
    {
        moveHandTo(iX, iY);
        press(key(Canvas.FIRE));
    }
}
