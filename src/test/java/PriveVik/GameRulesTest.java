package PriveVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on, on boards laid out by hand in the running game.
 */
public class GameRulesTest extends HeadlessGame
{
    @Before
    public void clearBoard()
    {
        newGame(1);
        for (int i = 0; i < DisplayEngineen.I_MAP_DIMENSION_X; i++)
            for (int j = 0; j < DisplayEngineen.I_MAP_DIMENSION_Y; j++)
                for (int k = 0; k < DisplayEngineen.I_CELL_LAYER; k++)
                    game.UpdateCell(i, j, k, -1);
    }

    /** (0,3) between two tiles above and below it, (5,0) between two beside it. */
    private static final int[][] I_ARY_ONE_AXIS_OPEN = {{0, 2}, {0, 3}, {0, 4}, {5, 0}, {4, 0}, {6, 0}};

    /** (8,4) with a tile on each of its four sides. */
    private static final int[][] I_ARY_BLOCKED = {{8, 4}, {7, 4}, {9, 4}, {8, 3}, {8, 5}};

    /** Lays tiles of one type at layer 1, each given as {x, y}. */
    private static void lay(int[][] iAryCells)
    {
        for (int n = 0; n < iAryCells.length; n++)
            game.UpdateCell(iAryCells[n][0], iAryCells[n][1], 1, 7);
    }

    @Test
    public void checkBlockAtEdgesAndInside()
    {
        lay(I_ARY_ONE_AXIS_OPEN);
        lay(new int[][] {{13, 7}});
        assertEquals(1, game.CheckBlock(0, 3, 1));
        assertEquals(2, game.CheckBlock(5, 0, 1));
        assertEquals(0, game.CheckBlock(13, 7, 1));

        lay(I_ARY_BLOCKED);
        assertEquals(-1, game.CheckBlock(8, 4, 1));
        // Only the tile's own layer counts.
        assertEquals(0, game.CheckBlock(8, 4, 2));
        game.UpdateCell(9, 4, 1, -1);
        assertEquals(1, game.CheckBlock(8, 4, 1));
    }

    /** Picks the first tile, then the second, as SelectMatchCell sees them; answers whether they went. */
    private static boolean match(int iX1, int iY1, int iZ1, int iX2, int iY2, int iZ2)
    {
        int iScore = game.iMatchPairCounter;
        game.iSelectOneX = iX1;
        game.iSelectOneY = iY1;
        game.iSelectOneZ = iZ1;
        game.iHandX = iX2;
        game.iHandY = iY2;
        game.iHandZ = iZ2;
        game.iActionStage = DisplayEngineen.I_ACTION_SELECTED_ONE;
        game.SelectMatchCell();
        assertEquals(DisplayEngineen.I_ACTION_NO_SELECTION, game.iActionStage);
        return game.iMatchPairCounter > iScore;
    }

    @Test
    public void matchRules()
    {
        // Same column, another layer.
        game.UpdateCell(10, 1, 1, 7);
        game.UpdateCell(10, 1, 2, 7);
        assertFalse(match(10, 1, 1, 10, 1, 2));

        // (0,3) is open left/right only, (5,0) top/bottom only, (8,4) blocked, (12,7) both.
        lay(I_ARY_ONE_AXIS_OPEN);
        lay(I_ARY_BLOCKED);
        lay(new int[][] {{12, 7}});
        assertFalse(match(0, 3, 1, 5, 0, 1));
        assertFalse(match(12, 7, 1, 8, 4, 1));
        assertFalse(match(8, 4, 1, 12, 7, 1));
        game.UpdateCell(12, 7, 1, 8);
        assertFalse(match(0, 3, 1, 12, 7, 1));
        game.UpdateCell(12, 7, 1, 7);

        // The bonus caps the time at 100.
        game.iTimeCounter = 95;
        assertTrue(match(12, 7, 1, 5, 0, 1));
        assertTrue(game.iTimeCounter >= 98 && game.iTimeCounter <= 100);
        assertEquals(-1, game.Cell2dAryWorld[5][0].iAryActorImgID[1]);
        assertTrue(match(0, 3, 1, 0, 2, 1));
    }

    @Test
    public void randomTileWalksToLastTypeLeftThenRunsOut()
    {
        for (int i = 0; i < DisplayEngineen.I_NUM_TYPE; i++)
            game.iAryMarjongPack[i] = 0;
        game.iAryMarjongPack[0] = 1;
        assertEquals(0, game.GetRandomTile());
        assertEquals(-1, game.GetRandomTile());
    }
}
