/*
 * Drives the running game through HeadlessGame's key presses to check each job: the options page,
 * dealing and moving the hand, matching and rejecting picks, help, time running out, clearing a
 * level, pausing, and the keys back to options. All tests share one static game, so each first
 * reaches a known state with newGame or dealPair instead of building a fresh one. Tests on time
 * sleep across animation ticks and read iTimeCounter, since only the game's own thread drains or
 * refills it.
 */
package PriveVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * One test a job of the running game, each brought to its state by keys.
 */
public class GameJobsTest extends HeadlessGame
{
    @Test
    public void optionsPageMovesChangesAndStarts()
    {
        newGame(1);
        toOptions();
        // UP once more than the selection index steps past item 0, and the asserted 3 shows it
        // wraps to the last of four items; KEY_NUM8 then steps down and wraps from 3 back to 0.
        press(key(Canvas.UP), game.iSelectFlag + 1);
        assertEquals(3, game.iSelectFlag);
        press(Canvas.KEY_NUM8);
        assertEquals(0, game.iSelectFlag);
        // On the level item LEFT wraps from level 1 to 9, and KEY_NUM6 wraps from 9 back to 1.
        press(key(Canvas.LEFT));
        assertEquals(9, game.iLevel);
        press(Canvas.KEY_NUM6);
        assertEquals(1, game.iLevel);
        // KEY_NUM8 moves to item 1, where KEY_NUM4 turns the sound effects on that newGame left
        // off.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM4);
        assertTrue(game.bEffect);
        press(Canvas.KEY_NUM6);
        press(key(Canvas.FIRE));
        assertEquals(2, game.iSelectFlag);
        // Zeroed so the assert below shows that starting a game sets the help count to 4.
        game.iHelpCounter = 0;
        press(Canvas.KEY_NUM5);
        assertEquals(DisplayEngineen.I_STATE_GAME, game.iState);
        assertEquals(4, game.iHelpCounter);
        // At level 1 a tick lasts 900 ms; the time starts full and may lose one tick before the
        // assert, hence 99.
        assertEquals(900, AnimatedFullCanvas.MILLIS_PER_TICK);
        assertTrue(game.iTimeCounter >= 99);
    }

    @Test
    public void dealFillsBoardAndHandMoves()
    {
        newGame(1);
        // LEFT after a deal puts the hand at column 13; seven steps right give 6, so 13 + 7 = 20
        // wraps after 13 back to 0 (20 - 14 = 6).
        assertFullDeal();

        press(key(Canvas.LEFT));
        assertEquals(13, game.iHandX);
        press(Canvas.KEY_NUM6, 7);
        press(Canvas.KEY_NUM8, 3);
        assertEquals(6, game.iHandX);
        assertEquals(4, game.iHandZ);
        // Four UP presses from there leave the board and select the help panel.
        press(key(Canvas.UP), 4);
        assertTrue(game.bHelpPanel);
    }

    @Test
    public void matchingPairIsRemovedAndScored()
    {
        int[] iAryPair = dealPair(1, true);
        // Layers are read before picking, since removing a tile changes what topLayer finds.
        int iZ1 = topLayer(iAryPair[0], iAryPair[1]);
        int iZ2 = topLayer(iAryPair[2], iAryPair[3]);
        // Set to 50 so the bonus is seen well below the cap of 100.
        int iTime = game.iTimeCounter = 50;
        pick(iAryPair[0], iAryPair[1]);
        assertEquals(DisplayEngineen.I_ACTION_SELECTED_ONE, game.iActionStage);
        pick(iAryPair[2], iAryPair[3]);
        assertEquals(1, game.iMatchPairCounter);
        assertEquals(DisplayEngineen.I_ACTION_NO_SELECTION, game.iActionStage);
        assertEquals(-1, game.Cell2dAryWorld[iAryPair[0]][iAryPair[1]].iAryActorImgID[iZ1]);
        assertEquals(-1, game.Cell2dAryWorld[iAryPair[2]][iAryPair[3]].iAryActorImgID[iZ2]);
        // The bonus lies in 6..10 here; the window also lets a tick fall between the picks.
        assertTrue(game.iTimeCounter > iTime + 5 && game.iTimeCounter <= iTime + 10);
    }

    @Test
    public void rejectedPicksSelectNothing()
    {
        int[] iAryPair = dealPair(1, false);
        // (0,0) is empty after a deal; (3,3) is blocked on both axes.
        pick(0, 0);
        assertEquals(DisplayEngineen.I_ACTION_NO_SELECTION, game.iActionStage);
        pick(3, 3);
        assertEquals(DisplayEngineen.I_ACTION_NO_SELECTION, game.iActionStage);
        // Two open tiles of different types: the second pick drops the selection and both tiles
        // stay.
        int iFirst = tileAt(iAryPair[0], iAryPair[1]);
        pick(iAryPair[0], iAryPair[1]);
        pick(iAryPair[2], iAryPair[3]);
        assertEquals(DisplayEngineen.I_ACTION_NO_SELECTION, game.iActionStage);
        assertEquals(iFirst, tileAt(iAryPair[0], iAryPair[1]));
        assertEquals(0, game.iMatchPairCounter);
    }

    @Test
    public void helpMovesPickedTileToCorner()
    {
        newGame(1);
        // One UP reaches the help panel, and these FIRE presses leave help armed, as bHelp shows.
        press(key(Canvas.UP));
        press(key(Canvas.FIRE), 3);
        assertTrue(game.bHelp);
        // (2,0) always holds an open tile on layer 1; the first help fills corner (13,0).
        int iType = tileAt(2, 0);
        pick(2, 0);
        assertEquals(-1, game.Cell2dAryWorld[2][0].iAryActorImgID[1]);
        assertEquals(iType, game.Cell2dAryWorld[13][0].iAryActorImgID[1]);
        // One help use takes the count from 4 to 3 and disarms help.
        assertEquals(3, game.iHelpCounter);
        assertFalse(game.bHelp);

        // With no help left, FIRE on the panel no longer arms help.
        game.iHelpCounter = 0;
        press(key(Canvas.UP), game.iHandY + 1);
        press(key(Canvas.FIRE));
        assertFalse(game.bHelp);
    }

    @Test
    public void timeRunsOutToGameOver() throws Exception
    {
        // Level 9 ticks at its own tick length, so the sleep shows the time falling.
        newGame(9);
        int iTime = game.iTimeCounter;
        // Past the wait of up to 900 ms that an earlier level-1 game left running.
        Thread.sleep(1200);
        assertTrue(game.iTimeCounter < iTime);
        // At zero time the next tick ends the game, and KEY_NUM2 there returns to the options
        // page.
        game.iTimeCounter = 0;
        Thread.sleep(500);
        assertEquals(DisplayEngineen.I_STATE_GAME_OVER, game.iState);
        press(Canvas.KEY_NUM2);
        assertEquals(DisplayEngineen.I_STATE_OPTION_PAGE, game.iState);
    }

    @Test
    public void lastPairClearsLevel() throws Exception
    {
        int[] iAryPair = dealPair(3, true);
        // 34 types of 4 tiles make 136 tiles, 68 pairs, so this pair is the last.
        game.iMatchPairCounter = 67;
        game.iTimeCounter = 50;
        pick(iAryPair[0], iAryPair[1]);
        pick(iAryPair[2], iAryPair[3]);
        assertEquals(DisplayEngineen.I_STATE_LEVEL_CLEAR, game.iState);
        // Clearing the level refills the time, so it rises from 50 to above 70.
        assertTrue(game.iTimeCounter > 70);
        // KEY_NUM2 starts the next level, 3 + 1 = 4, with the pair count reset and a full deal.
        press(Canvas.KEY_NUM2);
        assertEquals(DisplayEngineen.I_STATE_GAME, game.iState);
        assertEquals(4, game.iLevel);
        assertEquals(0, game.iMatchPairCounter);
        assertFullDeal();

        // Level 9 is the last: clearing it and pressing KEY_NUM2 keeps level 9.
        game.iLevel = 9;
        game.iState = DisplayEngineen.I_STATE_LEVEL_CLEAR;
        press(Canvas.KEY_NUM2);
        assertEquals(9, game.iLevel);

        // The last pair matched at full time: the refill starts at 100 and stays there. The
        // ticks stand meanwhile, so the time is still full when the pair is matched.
        iAryPair = dealPair(1, true);
        game.iMatchPairCounter = 67;
        // Pausing the MIDlet stops the ticks, so no tick can lower the 100 before the match.
        ResourcePage.instance.pauseApp();
        game.iTimeCounter = 100;
        pick(iAryPair[0], iAryPair[1]);
        pick(iAryPair[2], iAryPair[3]);
        ResourcePage.instance.startApp();
        assertEquals(DisplayEngineen.I_STATE_LEVEL_CLEAR, game.iState);
        assertEquals(100, game.iTimeCounter);
    }

    @Test
    public void pauseScreenAndPausedMidlet() throws Exception
    {
        newGame(9);
        // Key code -6 opens the pause screen, and KEY_NUM2 resumes the game.
        press(-6);
        assertEquals(DisplayEngineen.I_STATE_PAUSE, game.iState);
        press(Canvas.KEY_NUM2);
        assertEquals(DisplayEngineen.I_STATE_GAME, game.iState);

        // KEY_NUM1 sets GameZone.bPauseFlag, which stops the time until KEY_NUM2.
        press(Canvas.KEY_NUM1);
        assertTrue(GameZone.bPauseFlag);
        assertTimeStands(true);
        press(Canvas.KEY_NUM2);
        assertTimeStands(false);

        ResourcePage.instance.pauseApp();
        assertTimeStands(true);
        ResourcePage.instance.startApp();
        assertTimeStands(false);
    }

    /** 4 tiles of each of the 34 types, all on layers 1 to 4. */
    private static void assertFullDeal()
    {
        // Counts the tiles of each type over every cell and layer; no tile may lie on layer 0.
        int[] iAryCount = new int[DisplayEngineen.I_NUM_TYPE];
        for (int i = 0; i < DisplayEngineen.I_MAP_DIMENSION_X; i++)
            for (int j = 0; j < DisplayEngineen.I_MAP_DIMENSION_Y; j++)
                for (int k = 0; k < DisplayEngineen.I_CELL_LAYER; k++)
                    if (game.Cell2dAryWorld[i][j].iAryActorImgID[k] != -1)
                    {
                        assertTrue(k >= 1);
                        iAryCount[game.Cell2dAryWorld[i][j].iAryActorImgID[k]]++;
                    }
        for (int i = 0; i < DisplayEngineen.I_NUM_TYPE; i++)
            assertEquals(DisplayEngineen.I_NUM_PER_TYPE, iAryCount[i]);
    }

    private static void assertTimeStands(boolean bStands) throws InterruptedException
    {
        // Past the wait that a stopped thread still ends, before it stops.
        Thread.sleep(300);
        // Sleeps across ticks and compares, so a moving time gives false and a stopped one gives
        // true.
        int iTime = game.iTimeCounter;
        Thread.sleep(500);
        assertEquals(bStands, game.iTimeCounter == iTime);
    }

    @Test
    public void gameKeysBackToOptions()
    {
        // Each of the three keys leaves the game, so every pass starts a new game first.
        int[] iAryKey = {Canvas.KEY_NUM0, -7, key(Canvas.GAME_B)};
        for (int i = 0; i < iAryKey.length; i++)
        {
            newGame(1);
            press(iAryKey[i]);
            assertEquals(DisplayEngineen.I_STATE_OPTION_PAGE, game.iState);
        }
    }
}
