/*
 * Runs a tile-matching puzzle on a full-screen canvas: a 14 by 8 grid of stacks up to five layers
 * deep, where the player moves a hand cursor, picks two equal tiles that are open on a compatible
 * side and removes them against a countdown. A single iState value chooses which screen drawCanvas
 * paints and how HandleKeyPressed reads keys, moving among the main menu, option page, game,
 * pause, game-over and level-clear screens. Key handlers update the shared cursor, selection and
 * timer fields, then call SelectCurrentCell or SelectMatchCell, which judge a pick with CheckBlock
 * and run Animator to flash tiles and play tones before the board changes. tick drains the timer
 * during play, and each frame is drawn into an off-screen image before being copied to the screen.
 * The constructor's order matters: the sound exists before InitSound, images load, InitWorld
 * allocates the grid and pack, and only then does InitNewGame deal the tiles.
 */
package PriveVik;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DisplayEngineen extends AnimatedFullCanvas
{
    /**
     * One Nokia Sound object reused for every effect; InitSound and Animator re-initialise it with
     * a new frequency and duration before each play.
     */
    public Sound S;
    /**
     * Tone frequencies passed to Sound.init; the four form the rising sequence in iAryCombo1, and
     * A3 alone is the error tone.
     */
    public final static int A3 = 1760;
    public final static int C3 = 2093;
    public final static int E3 = 2637;
    public final static int A4 = 3520;
    /**
     * Four tones played one per frame of the match flash, indexed by iAnimationCounter 0 to 3, so
     * it needs at least four entries.
     */
    public int[] iAryCombo1;
    public static Font F_PROPORTIONAL_BOLD_LARGE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font F_PROPORTIONAL_BOLDITALIC_LARGE = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
    public static Font F_MONOSPACE_BOLD_SMALL = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Option-page layout in pixels, used as top-left anchors; each label shares its Y with its
     * value field so the two sit on one row.
     */
    public static int iOptionRectX = 40;
    public static int iOptionRectY = 10;
    public static int iOptionRectWidth = 96;
    public static int iOptionRectHeight = 30;
    public static int iOptionX = 55;
    public static int iOptionY = 20;
    public static int iLevelX = 58;
    public static int iLevelY = 50;
    public static int iLevelFieldX = 104;
    public static int iLevelFieldY = 50;
    public static int iEffectX = 54;
    public static int iEffectY = 90;
    public static int iEffectFieldX = 104;
    public static int iEffectFieldY = 90;
    public static int iStartX = 74;
    public static int iStartY = 130;
    public static int iExitX = 79;
    public static int iExitY = 170;
    /**
     * Off-screen frame: drawCanvas paints everything into GBuffer, then copies BImage to the
     * screen with a single drawImage.
     */
    public Image BImage;
    public Graphics GBuffer;

    /**
     * Action stages describe the current pick and drive both the highlight drawn by drawCanvas and
     * the effect chosen by Animator; -1 marks a rejected first pick and is set back to 0 right
     * after its animation.
     */
    public final static int I_ACTION_SELECTION_ONE_INVALID = -1;

    public final static int I_ACTION_NO_SELECTION = 0;
    public final static int I_ACTION_SELECTED_ONE = 1;
    public final static int I_ACTION_SELECT_MATCH_PAIR = 2;
    public final static int I_ACTION_SELECT_PAIR_NOT_MATCH = 3;
    /**
     * Current screen, one of the I_STATE_ values; drawCanvas, tick and HandleKeyPressed each
     * branch on it.
     */
    public int iState;

    /**
     * A cell at column x, row y, layer z is drawn at (15 + 11x, 46 + 13y - 3z), so each layer sits
     * three pixels higher; for example (6,3,4) lands at (81,73).
     */
    public final static int I_MAP_OFFSET_X = 15;
    public final static int I_MAP_OFFSET_Y = 46;
    public final static int I_NEXT_OFFSET_X = 16;
    public final static int I_NEXT_OFFSET_Y = 37;
    public final static int I_STATE_START_PAGE = 1;
    public final static int I_STATE_MAIN_MENU = 2;
    public final static int I_STATE_OPTION_PAGE = 3;
    public final static int I_STATE_GAME = 4;
    public final static int I_STATE_GAME_OVER = 5;
    public final static int I_STATE_LEVEL_CLEAR = 6;
    public final static int I_STATE_PAUSE = 7;
    /**
     * 14 columns by 8 rows with 5 layers per cell; CheckBlock hard-codes the last indices 13 and 7
     * instead of using these constants.
     */
    public final static int I_MAP_DIMENSION_X = 14;
    public final static int I_MAP_DIMENSION_Y = 8;
    public final static int I_CELL_DIMENSION_X = 11;
    public final static int I_CELL_DIMENSION_Y = 13;
    public final static int I_V_DISPLACE_PER_LAYER = 3;
    public final static int I_CELL_LAYER = 5;
    /**
     * 34 types with 4 copies each make 136 tiles, exactly the number of cells InitGame fills, so a
     * full board holds 68 pairs, the clear target in SelectMatchCell.
     */
    public final static int I_NUM_TYPE = 34;
    public final static int I_NUM_PER_TYPE = 4;
    /**
     * Indexed [x][y]; each cell keeps per-layer image IDs, where -1 means empty and any other
     * value is both the tile type and its index in imgLibrary. InitGame never fills layer 0.
     */
    public clsCellProperties[][] Cell2dAryWorld;
    /**
     * 34 tile images at indices 0 to 33 plus three screen images at 34, 35 and 36.
     */
    public final static int I_NUM_IMAGE = 37;
    public Image[] imgLibrary;

    /**
     * Undealt copies of each tile type; InitGame refills every entry to four and each
     * GetRandomTile call takes one.
     */
    public int[] iAryMarjongPack;

    public int bAnimation;

    /**
     * Difficulty 1 to 9, wrapped on the option page and capped at 9 on level clear; InitGame
     * derives MILLIS_PER_TICK from it.
     */
    public int iLevel;
    public boolean bDoublePress;

    /**
     * While true, the level-clear screen ignores keys; the refill loop in Animator clears it when
     * it ends.
     */
    public boolean bBlockInput;
    /**
     * Cursor cell; after each key in play, SetHandZ sets iHandZ to the topmost occupied layer
     * under the cursor, or to 0 for an empty stack.
     */
    public int iHandX;
    public int iHandY;
    public int iHandZ;
    /**
     * Frame counter shared by the match flash (0 to 3), the menu blink (0 to 29) and the
     * level-clear refill; each of them resets it before counting.
     */
    public int iAnimationCounter;
    public int iActionStage;
    /**
     * Highlighted option row: 0 level, 1 effect, 2 start, 3 exit.
     */
    public int iSelectFlag;
    /**
     * When false, Animator plays no tones.
     */
    public boolean bEffect;
    /**
     * First pick: its cell, its tile type and its open side from CheckBlock; the Two fields hold
     * the same for the second pick.
     */
    public int iSelectOneX;
    public int iSelectOneY;
    public int iSelectOneZ;
    public int iSelectOneType;
    public int iSelectOneOpenType;
    public int iSelectTwoX;
    public int iSelectTwoY;
    public int iSelectTwoZ;
    public int iSelectTwoType;
    public int iSelectTwoOpenType;
    /**
     * Pairs removed on this board; the 68th pair clears the level.
     */
    public int iMatchPairCounter;
    /**
     * Time left, from 0 to 100 in play; tick and Animator derive the bar width 70 * t / 100 and
     * the green channel 255 * t / 100 from it.
     */
    public int iTimeCounter;
    public int iTimeDisplayFactor;
    public int iTimeColorFactor;
    /**
     * Help uses left, starting at 4; each use moves a tile to one of the four empty corner cells.
     */
    public int iHelpCounter;
    /**
     * bHelpPanel means the cursor is on the help button rather than the board; bHelp means help is
     * armed, so the next pick moves its tile instead of selecting it.
     */
    public boolean bHelpPanel;
    public boolean bHelp;
    public DisplayEngineen()
    {
        // The buffer matches the screen, and the clip covers all of it so later fills reach every
        // pixel.
        BImage = Image.createImage(iScreenWidth, iScreenHeight);
        GBuffer = BImage.getGraphics();
        GBuffer.setClip(0, 0, iScreenWidth, iScreenHeight);

		// Created before InitSound, which calls S.init and so needs S to exist.
		S = new Sound(220, 100);
		S.setGain(255);

        InitSound();

        bEffect = true;
        iLevel = 1;
        // Opens on the main menu; level 1 is the default difficulty shown on the option page.
        iState = I_STATE_MAIN_MENU;

        // Images must be loaded before the first drawCanvas, which indexes imgLibrary directly.
        LoadImage();

        // InitWorld allocates the grid and the pack that InitGame writes into, so it has to run
        // before InitNewGame.
        InitWorld();

        InitNewGame();
    }

    /**
     * Starts a fresh run: besides InitGame it restores four help uses and a full timer. The
     * level-clear path calls InitGame alone, so help uses and time carry over between levels.
     */
    public synchronized void InitNewGame()
    {
        iHelpCounter = 4;
        bHelp = false;

        // These match a full timer of 100: bar width 70 and green 255, which draws a yellow bar.
        iTimeDisplayFactor = 70;
        iTimeColorFactor = 255;
        iTimeCounter = 100;

        InitGame();

    }

    /**
     * Primes the sound with the first tone and fills the four-step combo used by the match flash.
     */
    public synchronized void InitSound()
    {
		S.init(A3, 100);

		iAryCombo1 = new int[4];
		iAryCombo1[0] = A3;
		iAryCombo1[1] = C3;
		iAryCombo1[2] = E3;
		iAryCombo1[3] = A4;
		bEffect = true;

    }

    /**
     * Resets the pick, cursor and counters, refills the pack and deals a new layered board; time
     * and help counters are left as they are.
     */
    public synchronized void InitGame()
    {
        bHelpPanel = false;
        bBlockInput = false;
        iMatchPairCounter = 0;
        iActionStage = I_ACTION_NO_SELECTION;
        iHandX = 0;
        iHandY = 0;
        iHandZ = 0;
        // Every type gets four copies; the 136 cells dealt below use up the whole pack, so
        // GetRandomTile does not run dry while dealing.
        for (int i = 0; i < I_NUM_TYPE; i++)
            iAryMarjongPack[i] = I_NUM_PER_TYPE;
        iSelectFlag = 0;
        iAnimationCounter = 0;
        bDoublePress = false;


        // Level 1 gives 900, level 5 gives 500 and level 9 gives 100.
        MILLIS_PER_TICK = 1000 - iLevel * 100;


        // Clears every layer of every cell so no tile from the last board survives into the new
        // one.
        for (int i = 0; i < I_MAP_DIMENSION_X; i++)
            for (int j = 0; j < I_MAP_DIMENSION_Y; j++)
                for (int k = 0; k < I_CELL_LAYER; k++)
                {
                    Cell2dAryWorld[i][j].iAryActionCode[k] = -1;
                    Cell2dAryWorld[i][j].iAryActorImgID[k] = -1;
                }

        // Layer 1 is the base: an 8 by 8 block in columns 3 to 10, 64 tiles.
        for (int i = 3; i <= 10; i++) 
            for (int j = 0; j <= 7; j++)
                UpdateCell(i, j, 1, GetRandomTile());


        // Wings on rows 3 and 4 in columns 0 to 2, mirrored to columns 11 to 13 through 13 - i; 12
        // tiles.
        for (int i = 0; i <= 2; i++) 
            for (int j = 3; j <= 4; j++)
            {
                UpdateCell(i, j, 1, GetRandomTile());
                UpdateCell(13 - i, j, 1, GetRandomTile());
            }

        // Four single tiles beside the block's corners; cells (0,0), (13,0), (0,7) and (13,7) stay
        // empty for help moves. The base layer totals 80 tiles.
        UpdateCell(2, 0, 1, GetRandomTile());
        UpdateCell(2, 7, 1, GetRandomTile());
        UpdateCell(11, 0, 1, GetRandomTile());
        UpdateCell(11, 7, 1, GetRandomTile());


        // Layers 2, 3 and 4 shrink to centred 6 by 6, 4 by 4 and 2 by 2 squares: 36 + 16 + 4 = 56,
        // which with the 80 base tiles totals 136.
        for (int i = 4; i <= 9; i++) 
            for (int j = 1; j <= 6; j++)
                UpdateCell(i, j, 2, GetRandomTile());


        for (int i = 5; i <= 8; i++) 
            for (int j = 2; j <= 5; j++)
                UpdateCell(i, j, 3, GetRandomTile());


        for (int i = 6; i <= 7; i++) 
            for (int j = 3; j <= 4; j++)
                UpdateCell(i, j, 4, GetRandomTile());
    } 

    /**
     * Draws one type at random from the pack: starts at a random type, walks forward (wrapping
     * after 33) to the first type with copies left and takes one. Returns -1 when a full lap finds
     * none.
     */
    public synchronized int GetRandomTile()
    {
        
        // The start type is the absolute random value modulo 34; for example 75 gives type 7.
        int iType = Math.abs(ResourcePage.NextRandom());
        iType = iType % I_NUM_TYPE; 
        int iFirstType = iType;
        int iReturn = -1;

        boolean bCircle = false;
        boolean bEndLoop = false;
        while (!bEndLoop)
        {
            if (iAryMarjongPack[iType] > 0)
            {
                iAryMarjongPack[iType]--;
                bEndLoop = true;
                iReturn = iType;
            } else
            {
                iType++;
                if (iType >= I_NUM_TYPE)
                {
                    iType = 0;
                    bCircle = true;
                }
                // After a wrap, reaching the start type again means every type was tried. Example:
                // start 30 with the pack empty tries 31, 32, 33, wraps to 0, and stops at 30 with
                // -1.
                if (iType >= iFirstType && bCircle)
                {
                    iReturn = -1;

                    bEndLoop = true;
                }
            }
        }
        return iReturn;
    } 

    /**
     * Writes one layer of one cell, with no bounds or occupancy check; passing -1 empties it.
     */
    public synchronized void UpdateCell(int iX, int iY, int iZ, int iImgID)
    {
        Cell2dAryWorld[iX][iY].iAryActorImgID[iZ] = iImgID;
    }

    /**
     * Loads 37 images so that a tile type's number is its image index. Returns true on success and
     * false at the first failed load.
     */
    public boolean LoadImage()
    {
        try
        {
            imgLibrary = new Image[I_NUM_IMAGE];


            // The three nine-image runs go to 1-9, 11-19 and 21-29, ten apart.
            for (int i = 1; i <= 9; i++)
            {
                imgLibrary[i] = Image.createImage("/PriveVik/ban" + i + ".png");

                imgLibrary[10 + i] = Image.createImage("/PriveVik/cir" + i + ".png");


                imgLibrary[20 + i] = Image.createImage("/PriveVik/thou" + i + ".png");

            }


            // These fill slots 0, 10, 20 and 30 to 33, completing the tile images for types 0 to
            // 33.
            imgLibrary[0] = Image.createImage("/PriveVik/east.png");
            imgLibrary[10] = Image.createImage("/PriveVik/south.png");
            imgLibrary[20] = Image.createImage("/PriveVik/west.png");
            imgLibrary[30] = Image.createImage("/PriveVik/norht.png");
            imgLibrary[31] = Image.createImage("/PriveVik/chung.png");
            imgLibrary[32] = Image.createImage("/PriveVik/faat.png");
            imgLibrary[33] = Image.createImage("/PriveVik/white.png");


            // Screen images follow the tiles: 34 is the menu background, 35 the cursor hand, 36
            // the last one loaded.
            imgLibrary[I_NUM_IMAGE - 3] = Image.createImage("/PriveVik/startup_bg.png");
            imgLibrary[I_NUM_IMAGE - 2] = Image.createImage("/PriveVik/hand.png");
            imgLibrary[I_NUM_IMAGE - 1] = Image.createImage("/PriveVik/break.png");


        } catch (Exception e)
        {
            // Entries after the one that failed stay null.
            return false;
        }
        return true;
    }

    /**
     * Allocates the grid, each cell's two five-layer arrays and the pack; InitGame fills their
     * contents later.
     */
    public void InitWorld()
    {
        iAryMarjongPack = new int[I_NUM_TYPE];
        Cell2dAryWorld = new clsCellProperties[I_MAP_DIMENSION_X][I_MAP_DIMENSION_Y];
        for (int i = 0; i < I_MAP_DIMENSION_X; i++)
            for (int j = 0; j < I_MAP_DIMENSION_Y; j++)
            {
                Cell2dAryWorld[i][j] = new clsCellProperties();
                Cell2dAryWorld[i][j].iAryActionCode = new int[I_CELL_LAYER];
                Cell2dAryWorld[i][j].iAryActorImgID = new int[I_CELL_LAYER];
            }

    }


    /**
     * Counts down only during play: each call takes one unit off the timer and recomputes the bar.
     * Example: 60 calls after a full bar, t is 40, the width 28 and the green 102. The 101st call
     * takes t to -1 and ends the game.
     */
    public void tick()
    {

        if (iState == I_STATE_GAME)
        {
            iTimeCounter--;
            iTimeColorFactor = 255 * iTimeCounter / 100;
            iTimeDisplayFactor = 70 * iTimeCounter / 100;

            if (iTimeCounter < 0)
                iState = I_STATE_GAME_OVER;
        }
    }


    /**
     * Paints the screen for iState into the off-screen buffer and copies it to g at the end. The
     * game-over and level-clear branches don't clear the buffer, so their text lands over the
     * previous frame.
     */
    public void drawCanvas(Graphics g)
    {

        if (iState == I_STATE_GAME)
        {

            GBuffer.setColor(120, 255, 120);
            GBuffer.fillRect(0, 0, iScreenWidth, iScreenHeight);

            GBuffer.setColor(220, 255, 150);
            GBuffer.fillRoundRect(3,30,iScreenWidth - 6,iScreenHeight - 60, 12, 12);


            // Within each cell, higher layers are drawn after lower ones, so a raised tile covers
            // the one beneath it.
            for (int i = 0; i < I_MAP_DIMENSION_X; i++)
                for (int j = 0; j < I_MAP_DIMENSION_Y; j++)
                    for (int k = 0; k < I_CELL_LAYER; k++)
                        if (Cell2dAryWorld[i][j].iAryActorImgID[k] != -1)
                        {
                            GBuffer.drawImage(imgLibrary[Cell2dAryWorld[i][j].iAryActorImgID[k]],
                                    I_MAP_OFFSET_X + i * I_CELL_DIMENSION_X, 
                                    I_MAP_OFFSET_Y + j * I_CELL_DIMENSION_Y - k * I_V_DISPLACE_PER_LAYER, 
                                    Graphics.TOP | Graphics.LEFT);
                        }
            // Help button: a dark copy offset by two pixels, then the button itself; a blue border
            // marks help as armed.
            GBuffer.setColor(100, 50, 20);
            GBuffer.fillRoundRect(112, 183, 60, 20, 10, 5);
            GBuffer.setColor(255, 155, 120);
            GBuffer.fillRoundRect(110, 185, 60, 20, 10, 5);

            if (bHelp)
            {
                GBuffer.setColor(0, 0, 255);
                GBuffer.drawRoundRect(110, 185, 60, 20, 10, 5);
            }


            GBuffer.setFont(Font.getDefaultFont());
            GBuffer.setColor(255, 255, 255);
            // Each label is drawn twice, one pixel apart, in a light and a dark colour; the texts
            // below repeat this to give a shadow.
            GBuffer.drawString("帮助x" + (iHelpCounter), 116,190, Graphics.TOP | Graphics.LEFT);
            GBuffer.setColor(30, 30, 30);
            GBuffer.drawString("帮助x" + (iHelpCounter), 115,191, Graphics.TOP | Graphics.LEFT);



            // Highlights follow iActionStage: an orange outline for a single pick, four frames of
            // flash for a match, and dark fills for a failed pair or a rejected first pick.
            if (iActionStage == I_ACTION_SELECTED_ONE)
            {
                GBuffer.setColor(255, 150, 0);

                GBuffer.drawRect(I_MAP_OFFSET_X + iSelectOneX * I_CELL_DIMENSION_X,
                        I_MAP_OFFSET_Y + iSelectOneY * I_CELL_DIMENSION_Y - iSelectOneZ * I_V_DISPLACE_PER_LAYER,
                        I_CELL_DIMENSION_X,
                        I_CELL_DIMENSION_Y);
            }
            else if (iActionStage == I_ACTION_SELECT_MATCH_PAIR)
            {
                // Animator steps iAnimationCounter from 0 to 3 and repaints at each step, so each
                // block below is one frame of the flash: yellow, white, tan, dark.
                if (iAnimationCounter == 0)
                {
                    GBuffer.setColor(255, 255, 100);
                    GBuffer.fillRect(I_MAP_OFFSET_X + iSelectOneX * I_CELL_DIMENSION_X,
                            I_MAP_OFFSET_Y + iSelectOneY * I_CELL_DIMENSION_Y - iSelectOneZ * I_V_DISPLACE_PER_LAYER,
                            I_CELL_DIMENSION_X - 1,
                            I_CELL_DIMENSION_Y - 1);

                    GBuffer.fillRect(I_MAP_OFFSET_X + iSelectTwoX * I_CELL_DIMENSION_X,
                            I_MAP_OFFSET_Y + iSelectTwoY * I_CELL_DIMENSION_Y - iSelectTwoZ * I_V_DISPLACE_PER_LAYER,
                            I_CELL_DIMENSION_X - 1,
                            I_CELL_DIMENSION_Y - 1);
                }
                if (iAnimationCounter == 1)
                {

                    GBuffer.setColor(255, 255, 255);
                    GBuffer.fillRect(I_MAP_OFFSET_X + iSelectOneX * I_CELL_DIMENSION_X,
                            I_MAP_OFFSET_Y + iSelectOneY * I_CELL_DIMENSION_Y - iSelectOneZ * I_V_DISPLACE_PER_LAYER,
                            I_CELL_DIMENSION_X - 1,
                            I_CELL_DIMENSION_Y - 1);

                    GBuffer.fillRect(I_MAP_OFFSET_X + iSelectTwoX * I_CELL_DIMENSION_X,
                            I_MAP_OFFSET_Y + iSelectTwoY * I_CELL_DIMENSION_Y - iSelectTwoZ * I_V_DISPLACE_PER_LAYER,
                            I_CELL_DIMENSION_X - 1,
                            I_CELL_DIMENSION_Y - 1);
                }

                if (iAnimationCounter == 2)
                {
                    GBuffer.setColor(180, 150, 100);
                    GBuffer.fillRect(I_MAP_OFFSET_X + iSelectOneX * I_CELL_DIMENSION_X,
                            I_MAP_OFFSET_Y + iSelectOneY * I_CELL_DIMENSION_Y - iSelectOneZ * I_V_DISPLACE_PER_LAYER,
                            I_CELL_DIMENSION_X - 1,
                            I_CELL_DIMENSION_Y - 1);

                    GBuffer.fillRect(I_MAP_OFFSET_X + iSelectTwoX * I_CELL_DIMENSION_X,
                            I_MAP_OFFSET_Y + iSelectTwoY * I_CELL_DIMENSION_Y - iSelectTwoZ * I_V_DISPLACE_PER_LAYER,
                            I_CELL_DIMENSION_X - 1,
                            I_CELL_DIMENSION_Y - 1);
                }

                if (iAnimationCounter == 3)
                {
                    GBuffer.setColor(80, 50, 50);
                    GBuffer.fillRect(I_MAP_OFFSET_X + iSelectOneX * I_CELL_DIMENSION_X,
                            I_MAP_OFFSET_Y + iSelectOneY * I_CELL_DIMENSION_Y - iSelectOneZ * I_V_DISPLACE_PER_LAYER,
                            I_CELL_DIMENSION_X - 1,
                            I_CELL_DIMENSION_Y - 1);

                    GBuffer.fillRect(I_MAP_OFFSET_X + iSelectTwoX * I_CELL_DIMENSION_X,
                            I_MAP_OFFSET_Y + iSelectTwoY * I_CELL_DIMENSION_Y - iSelectTwoZ * I_V_DISPLACE_PER_LAYER,
                            I_CELL_DIMENSION_X - 1,
                            I_CELL_DIMENSION_Y - 1);
                }
            } else if (iActionStage == I_ACTION_SELECT_PAIR_NOT_MATCH)
            {
                GBuffer.setColor(80, 50, 50);

                GBuffer.fillRect(I_MAP_OFFSET_X + iSelectOneX * I_CELL_DIMENSION_X,
                        I_MAP_OFFSET_Y + iSelectOneY * I_CELL_DIMENSION_Y - iSelectOneZ * I_V_DISPLACE_PER_LAYER,
                        I_CELL_DIMENSION_X - 1,
                        I_CELL_DIMENSION_Y - 1);

                GBuffer.fillRect(I_MAP_OFFSET_X + iSelectTwoX * I_CELL_DIMENSION_X,
                        I_MAP_OFFSET_Y + iSelectTwoY * I_CELL_DIMENSION_Y - iSelectTwoZ * I_V_DISPLACE_PER_LAYER,
                        I_CELL_DIMENSION_X - 1,
                        I_CELL_DIMENSION_Y - 1);
            } else if (iActionStage == I_ACTION_SELECTION_ONE_INVALID)
            {
                GBuffer.setColor(30, 50, 50);
                GBuffer.fillRect(I_MAP_OFFSET_X + iSelectOneX * I_CELL_DIMENSION_X,
                        I_MAP_OFFSET_Y + iSelectOneY * I_CELL_DIMENSION_Y - iSelectOneZ * I_V_DISPLACE_PER_LAYER,
                        I_CELL_DIMENSION_X - 1,
                        I_CELL_DIMENSION_Y - 1);
            }
            // On the help panel, the hand is drawn at a fixed spot on the help button instead of
            // on the board.
            if (!bHelpPanel)
                GBuffer.drawImage(imgLibrary[I_NUM_IMAGE - 2],
                        I_MAP_OFFSET_X + iHandX * I_CELL_DIMENSION_X + 2,
                        I_MAP_OFFSET_Y + iHandY * I_CELL_DIMENSION_Y + 3 - iHandZ * I_V_DISPLACE_PER_LAYER
                        , Graphics.TOP | Graphics.LEFT);
            else
                GBuffer.drawImage(imgLibrary[I_NUM_IMAGE - 2], 149,194,  Graphics.TOP | Graphics.LEFT);


            GBuffer.setColor(30, 30, 30);
            GBuffer.drawString("得分:" + (iMatchPairCounter), 20, 191, Graphics.TOP | Graphics.LEFT);

            GBuffer.setColor(250, 250, 200);
            GBuffer.drawString("得分:" + (iMatchPairCounter), 19, 192, Graphics.TOP | Graphics.LEFT);

            GBuffer.setColor(30, 30, 30);
            GBuffer.drawString("难度" + (iLevel), 4, 8, Graphics.TOP | Graphics.LEFT);

            GBuffer.setColor(255, 255, 255);
            GBuffer.drawString("难度" + (iLevel), 3, 9, Graphics.TOP | Graphics.LEFT);



            GBuffer.setColor(30, 30, 30);
            GBuffer.drawString("时间:" + (iTimeCounter), 51, 8, Graphics.TOP | Graphics.LEFT);

            GBuffer.setColor(255, 255, 255);
            GBuffer.drawString("时间:" + (iTimeCounter), 50, 9, Graphics.TOP | Graphics.LEFT);

            // Time bar
            GBuffer.setColor(255, 255, 255);
            GBuffer.drawRoundRect(99, 5, 72, 17, 4, 4);

            GBuffer.setColor(50, 50, 255);
            GBuffer.fillRoundRect(100, 6, 70, 15, 4, 4);

            // Green falls with time while red stays at 255, so a full bar is yellow and an
            // emptying one turns red; t = 50 gives width 35 and green 127.
            GBuffer.setColor(255, iTimeColorFactor, 30);
            GBuffer.fillRoundRect(100, 6, iTimeDisplayFactor, 15, 4, 4);

        } else if (iState == I_STATE_MAIN_MENU)
        {

            GBuffer.drawImage(imgLibrary[I_NUM_IMAGE - 3], 0, 0,  Graphics.TOP | Graphics.LEFT);

            // The text shows on two frames out of every three; each menu repaint advances the
            // counter, which wraps at 30.
            if (iAnimationCounter % 3 != 0)
            {
                GBuffer.setFont(F_PROPORTIONAL_BOLD_LARGE);
                GBuffer.setColor(30, 30, 30);
                GBuffer.drawString("请按开始键", 38, 138, Graphics.TOP | Graphics.LEFT);

                GBuffer.setColor(50, 150, 255);
                GBuffer.drawString("请按开始键", 37, 139, Graphics.TOP | Graphics.LEFT);
            }

            iAnimationCounter++;
            if (iAnimationCounter >= 30)
                iAnimationCounter = 0;
        } else if (iState == I_STATE_GAME_OVER)
        {

            GBuffer.setFont(F_PROPORTIONAL_BOLDITALIC_LARGE);
            GBuffer.setColor(30, 30, 30);
            GBuffer.drawString("游戏结束", 54, 96, Graphics.TOP | Graphics.LEFT);

            GBuffer.setColor(80, 255, 100);
            GBuffer.drawString("游戏结束", 53, 97, Graphics.TOP | Graphics.LEFT);
        } else if (iState == I_STATE_LEVEL_CLEAR)
        {

            GBuffer.setFont(F_PROPORTIONAL_BOLDITALIC_LARGE);
            GBuffer.setColor(30, 30, 30);
            GBuffer.drawString("恭喜过关!", 54, 96, Graphics.TOP | Graphics.LEFT);

            GBuffer.setColor(80, 255, 100);
            GBuffer.drawString("恭喜过关!", 53, 97, Graphics.TOP | Graphics.LEFT);

            // The level-clear screen redraws the time bar so the refill done by Animator is
            // visible as it grows.
            GBuffer.setColor(255, 255, 255);
            GBuffer.drawRoundRect(99, 5, 72, 17, 4, 4);

            GBuffer.setColor(50, 50, 255);
            GBuffer.fillRoundRect(100, 6, 70, 15, 4, 4);

            GBuffer.setColor(255, iTimeColorFactor, 30);
            GBuffer.fillRoundRect(100, 6, iTimeDisplayFactor, 15, 4, 4);
        } else if (iState == I_STATE_OPTION_PAGE)
        {

            // Checkerboard background
            for (int i = 0; i <= 12; i++)
                for (int j = 0; j <= 14; j++)
                {
                    // When i + j is even the square is light grey, otherwise pink; 13 by 15
                    // squares of 16 pixels each.
                    if (i % 2 == 0)
                        if (j % 2 == 0)
                            GBuffer.setColor(240, 240, 240);
                        else
                            GBuffer.setColor(255, 200, 190);
                    else if (j % 2 == 0)
                        GBuffer.setColor(255, 200, 190);
                    else
                        GBuffer.setColor(240, 240, 240);
                    GBuffer.fillRect(i * 16, j * 16, 16, 16);
                }



            GBuffer.setColor(251, 183, 87);
            GBuffer.fillRect(iOptionRectX, iOptionRectY, iOptionRectWidth, iOptionRectHeight);
            GBuffer.setColor(254, 146, 50);
            GBuffer.drawRect(iOptionRectX, iOptionRectY, iOptionRectWidth, iOptionRectHeight);
            GBuffer.setColor(106, 35, 10);
            GBuffer.setFont(F_PROPORTIONAL_BOLD_LARGE);
            // Four dark copies offset diagonally by one pixel outline the title before the green
            // copy goes on top.
            GBuffer.drawString("选项菜单", iOptionX - 1, iOptionY + 1, Graphics.TOP | Graphics.LEFT);
            GBuffer.drawString("选项菜单", iOptionX + 1, iOptionY - 1, Graphics.TOP | Graphics.LEFT);
            GBuffer.drawString("选项菜单", iOptionX - 1, iOptionY - 1, Graphics.TOP | Graphics.LEFT);
            GBuffer.drawString("选项菜单", iOptionX + 1, iOptionY + 1, Graphics.TOP | Graphics.LEFT);
            GBuffer.setColor(22, 96, 10);
            GBuffer.drawString("选项菜单", iOptionX, iOptionY, Graphics.TOP | Graphics.LEFT);

            GBuffer.setFont(F_MONOSPACE_BOLD_SMALL);

            // Tiles of types 0 to 5 drawn on both sides as decoration.
            GBuffer.drawImage(imgLibrary[0], 20, 60,  Graphics.TOP | Graphics.LEFT);
            GBuffer.drawImage(imgLibrary[1], 20, 110,  Graphics.TOP | Graphics.LEFT);
            GBuffer.drawImage(imgLibrary[2], 20, 160,  Graphics.TOP | Graphics.LEFT);
            GBuffer.drawImage(imgLibrary[3], 140, 60,  Graphics.TOP | Graphics.LEFT);
            GBuffer.drawImage(imgLibrary[4], 140, 110,  Graphics.TOP | Graphics.LEFT);
            GBuffer.drawImage(imgLibrary[5], 140, 160,  Graphics.TOP | Graphics.LEFT);

            GBuffer.setColor(30, 30, 30);
            GBuffer.drawString("难度", iLevelX, iLevelY, Graphics.TOP | Graphics.LEFT);

            GBuffer.drawString("效果", iEffectX, iEffectY, Graphics.TOP | Graphics.LEFT);
            GBuffer.drawString(String.valueOf(iLevel), iLevelFieldX, iLevelFieldY, Graphics.TOP | Graphics.LEFT);

            if (bEffect)
                GBuffer.drawString("开", iEffectFieldX, iEffectFieldY,  Graphics.TOP | Graphics.LEFT);
            else
                GBuffer.drawString("关", iEffectFieldX, iEffectFieldY,  Graphics.TOP | Graphics.LEFT);

            GBuffer.drawString("开始", iStartX, iStartY, Graphics.TOP | Graphics.LEFT);
            GBuffer.drawString("退出", iExitX, iExitY, Graphics.TOP | Graphics.LEFT);
            // Labels always get the blue copy; each block below gives the blue copy to the three
            // unselected rows.
            GBuffer.setColor(100, 150, 255);
            GBuffer.drawString("难度", iLevelX - 1, iLevelY + 1,  Graphics.TOP | Graphics.LEFT);
            GBuffer.drawString("效果", iEffectX - 1, iEffectY + 1, Graphics.TOP | Graphics.LEFT);
            // The selected item is drawn last in the highlight colour
            if (iSelectFlag == 0)
            {
                if (bEffect)
                    GBuffer.drawString("开", iEffectFieldX - 1, iEffectFieldY + 1, Graphics.TOP | Graphics.LEFT);
                else
                    GBuffer.drawString("关", iEffectFieldX - 1, iEffectFieldY + 1, Graphics.TOP | Graphics.LEFT);
                GBuffer.drawString("开始", iStartX - 1, iStartY + 1, Graphics.TOP | Graphics.LEFT);
                GBuffer.drawString("退出", iExitX - 1, iExitY + 1, Graphics.TOP | Graphics.LEFT);
                GBuffer.setColor(255, 150, 100);
                GBuffer.drawString(String.valueOf(iLevel), iLevelFieldX - 1, iLevelFieldY + 1,  Graphics.TOP | Graphics.LEFT);
            } else if (iSelectFlag == 1)
            {
                GBuffer.drawString(String.valueOf(iLevel), iLevelFieldX - 1, iLevelFieldY + 1,  Graphics.TOP | Graphics.LEFT);
                GBuffer.drawString("开始", iStartX - 1, iStartY + 1,  Graphics.TOP | Graphics.LEFT);
                GBuffer.drawString("退出", iExitX - 1, iExitY + 1,  Graphics.TOP | Graphics.LEFT);
                GBuffer.setColor(255, 150, 100);
                if (bEffect)
                    GBuffer.drawString("开", iEffectFieldX - 1, iEffectFieldY + 1, Graphics.TOP | Graphics.LEFT);
                else
                    GBuffer.drawString("关", iEffectFieldX - 1, iEffectFieldY + 1,  Graphics.TOP | Graphics.LEFT);
            } else if (iSelectFlag == 2)
            {
                GBuffer.drawString(String.valueOf(iLevel), iLevelFieldX - 1, iLevelFieldY + 1,  Graphics.TOP | Graphics.LEFT);
                if (bEffect)
                    GBuffer.drawString("开", iEffectFieldX - 1, iEffectFieldY + 1,  Graphics.TOP | Graphics.LEFT);
                else
                    GBuffer.drawString("关", iEffectFieldX - 1, iEffectFieldY + 1,  Graphics.TOP | Graphics.LEFT);
                GBuffer.drawString("退出", iExitX - 1, iExitY + 1,  Graphics.TOP | Graphics.LEFT);
                GBuffer.setColor(255, 150, 100);
                GBuffer.drawString("开始", iStartX - 1, iStartY + 1,  Graphics.TOP | Graphics.LEFT);
            } else
            {
                GBuffer.drawString(String.valueOf(iLevel), iLevelFieldX - 1, iLevelFieldY + 1,  Graphics.TOP | Graphics.LEFT);
                if (bEffect)
                    GBuffer.drawString("开", iEffectFieldX - 1, iEffectFieldY + 1,  Graphics.TOP | Graphics.LEFT);
                else
                    GBuffer.drawString("关", iEffectFieldX - 1, iEffectFieldY + 1,  Graphics.TOP | Graphics.LEFT);
                GBuffer.drawString("开始", iStartX - 1, iStartY + 1,  Graphics.TOP | Graphics.LEFT);
                GBuffer.setColor(255, 150, 100);
                GBuffer.drawString("退出", iExitX - 1, iExitY + 1,  Graphics.TOP | Graphics.LEFT);
            }
        } else if (iState == I_STATE_PAUSE)
        {

            // Same checkerboard as the option page, behind the pause text.
            for (int i = 0; i <= 12; i++)
                for (int j = 0; j <= 14; j++)
                {
                    if (i % 2 == 0)
                        if (j % 2 == 0)
                            GBuffer.setColor(240, 240, 240);
                        else
                            GBuffer.setColor(255, 200, 190);
                    else if (j % 2 == 0)
                        GBuffer.setColor(255, 200, 190);
                    else
                        GBuffer.setColor(240, 240, 240);
                    GBuffer.fillRect(i * 16, j * 16, 16, 16);
                }
            GBuffer.setFont(F_PROPORTIONAL_BOLDITALIC_LARGE);
            GBuffer.setColor(30, 30, 30);
            GBuffer.drawString("暂停游戏", 54, 96, Graphics.TOP | Graphics.LEFT);

            GBuffer.setColor(80, 255, 100);
            GBuffer.drawString("暂停游戏", 53, 97, Graphics.TOP | Graphics.LEFT);
        }

        // The only draw onto the real Graphics; everything above goes into the buffer.
        g.drawImage(BImage, 0, 0,  Graphics.TOP | Graphics.LEFT);

    }

    /**
     * Plays the effect for the current screen or stage and blocks the caller: it repaints through
     * serviceRepaints, plays tones, and pauses with wait(70) on this object's monitor, which the
     * synchronized method holds. Any exception ends it silently.
     */
    public synchronized void Animator()
    {
        try
        {
            if (iState == I_STATE_LEVEL_CLEAR)
            {
                iAnimationCounter = 0;

                // Refill the time bar while input is blocked
                while (bBlockInput)
                {

                    repaint(0, 0, iScreenWidth, iScreenHeight);
                    serviceRepaints();
                    
                    // Two exits: the 30-iteration limit or a full bar. From t = 60 the iteration
                    // that sees the counter at 30 still adds one, ending at 91; from t = 80 the
                    // bar reaches 100 after 20 steps.
                    if (iAnimationCounter >= 30)
                        bBlockInput = false;
                    if (iTimeCounter < 100)
                        iTimeCounter++;
                    iTimeColorFactor = 255 * iTimeCounter / 100;
                    iTimeDisplayFactor = 70 * iTimeCounter / 100;

                    if (iTimeCounter >= 100)
                        bBlockInput = false;
                    iAnimationCounter++;

                }
            } else
            {
                if (iActionStage == I_ACTION_SELECT_MATCH_PAIR)
                {
                    // Four flash frames; each frame plays the next combo tone when effects are on
                    // and then waits 70 ms, even with effects off.
                    iAnimationCounter = 0;
                    while (iAnimationCounter <= 3)
                    {
                        repaint(0, 0, iScreenWidth, iScreenHeight);
                        serviceRepaints();

						if (bEffect)
						{
							S.init(iAryCombo1[iAnimationCounter], 70);
							S.play(1);
						}
						wait(70);

                        iAnimationCounter++;
                    }
                } else if (iActionStage == I_ACTION_SELECT_PAIR_NOT_MATCH)
                {
                    // One dark frame with the error tone; the stage goes back to no selection
                    // here.
                    repaint(0, 0, iScreenWidth, iScreenHeight);
                    serviceRepaints();
					if (bEffect)
					{
						S.init(A3, 70);
						S.play(1);
						wait(70);
					}
                    iActionStage = I_ACTION_NO_SELECTION;
                } else if (iActionStage == I_ACTION_SELECTION_ONE_INVALID)
                {
                    // The stage stays invalid here; SelectCurrentCell resets it after this
                    // returns.
                    repaint(0, 0, iScreenWidth, iScreenHeight);
                    serviceRepaints();
					if (bEffect)
					{
						S.init(A3, 70);
						S.play(1);
						wait(70);
					}
                }
            }

        } catch (Exception e)
        {
        }
    }

    /**
     * Takes the cursor cell as the second pick, decides whether the pair matches, and applies the
     * result. A match adds 10 time (capped at 100), plays the flash, clears both tiles and scores
     * a pair; the 68th pair switches to level clear and runs the blocking refill. Either way the
     * stage ends at no selection.
     */
    public synchronized void SelectMatchCell()
    {
        iSelectTwoX = iHandX;
        iSelectTwoY = iHandY;
        iSelectTwoZ = iHandZ;

        iSelectOneOpenType = CheckBlock(iSelectOneX, iSelectOneY, iSelectOneZ);
        iSelectTwoOpenType = CheckBlock(iSelectTwoX, iSelectTwoY, iSelectTwoZ);

        iSelectOneType = Cell2dAryWorld[iSelectOneX][iSelectOneY].iAryActorImgID[iSelectOneZ];
        iSelectTwoType = Cell2dAryWorld[iSelectTwoX][iSelectTwoY].iAryActorImgID[iSelectTwoZ];


        // The cursor on an empty stack reads layer 0, which is -1, so the pair fails.
        if (iSelectTwoType == -1)
            iActionStage = I_ACTION_SELECT_PAIR_NOT_MATCH;
        else
        {

            // With equal types, the pair matches when the stacks differ, the second tile is not
            // blocked, and either tile is open on both axes or both are open on the same axis.
            // Example: first 1 with second 0 matches; first 1 with second 2 fails; a first value
            // of -1 fails every branch.
            if (iSelectOneType == iSelectTwoType)
            {

                // The cursor always sits on a stack's top layer, so the same column and row means
                // the same tile was picked twice.
                if (iSelectTwoX == iSelectOneX && iSelectTwoY == iSelectOneY)
                {
                    iActionStage = I_ACTION_SELECT_PAIR_NOT_MATCH;
                } else if (iSelectTwoOpenType == -1)
                {
                    iActionStage = I_ACTION_SELECT_PAIR_NOT_MATCH;
                } else if (iSelectOneOpenType == 0 && iSelectTwoOpenType != -1)
                {

                    iActionStage = I_ACTION_SELECT_MATCH_PAIR;
                } else if (iSelectOneOpenType != -1 && iSelectTwoOpenType == 0)
                {

                    iActionStage = I_ACTION_SELECT_MATCH_PAIR;
                } else if (iSelectOneOpenType == iSelectTwoOpenType)
                {


                    iActionStage = I_ACTION_SELECT_MATCH_PAIR;
                } else
                {

                    iActionStage = I_ACTION_SELECT_PAIR_NOT_MATCH;
                }
            } else
            {

                iActionStage = I_ACTION_SELECT_PAIR_NOT_MATCH;
            }
        }


        if (iActionStage == I_ACTION_SELECT_MATCH_PAIR)
        {
            if (iSelectOneType == iSelectTwoType)
            {
                iTimeCounter += 10;
                if (iTimeCounter >= 100)
                    iTimeCounter = 100;
                // Animator runs before the cells are cleared, so the flash is drawn over both
                // tiles while they are still in place.
                Animator();


                Cell2dAryWorld[iSelectOneX][iSelectOneY].iAryActorImgID[iSelectOneZ] = -1;
                Cell2dAryWorld[iSelectTwoX][iSelectTwoY].iAryActorImgID[iSelectTwoZ] = -1;

                iMatchPairCounter++;

                // 34 * 4 / 2 = 68 pairs, the whole board.
                if (iMatchPairCounter >= (I_NUM_TYPE * I_NUM_PER_TYPE) / 2)
                {
                    iState = I_STATE_LEVEL_CLEAR;
                    bBlockInput = true;
                    Animator();
                }
            }
        } else
            Animator();

        iActionStage = I_ACTION_NO_SELECTION;
    }

    // 0: open on both axes, 1: open left/right only, 2: open top/bottom only, -1: blocked
    public synchronized int CheckBlock(int iX, int iY, int iZ)
    {
        // A side counts as open when the cell is on the board edge or either neighbour on the same
        // layer is empty; layers above are not examined. The edge tests come first, so iX - 1, iX
        // + 1, iY - 1 and iY + 1 stay inside the grid. Example: a tile at (5,3) with (4,3) empty
        // and (5,2), (5,4) filled gives 1.
        boolean bLR = true;
        boolean bTB = true;

        if (iX == 0 || iX == 13)
            bLR = false;
        else if (Cell2dAryWorld[iX - 1][iY].iAryActorImgID[iZ] == -1 || Cell2dAryWorld[iX + 1][iY].iAryActorImgID[iZ] == -1)
            bLR = false;

        if (iY == 0 || iY == 7)
            bTB = false;
        else if (Cell2dAryWorld[iX][iY - 1].iAryActorImgID[iZ] == -1 || Cell2dAryWorld[iX][iY + 1].iAryActorImgID[iZ] == -1)
            bTB = false;

        if (!bTB && !bLR)
            return 0;
        else if (!bTB)
            return 2;
        else if (!bLR)
            return 1;
        else
            return -1;
    }

    /**
     * Takes the cursor cell as the first pick. An empty stack (layer 0) or a blocked tile is
     * rejected with the invalid animation and the stage is reset. An open tile becomes the first
     * pick, or, with help armed, is moved to a corner instead.
     */
    public synchronized void SelectCurrentCell()
    {

        iSelectOneX = iHandX;
        iSelectOneY = iHandY;
        iSelectOneZ = iHandZ;

        if (iHandZ > 0)
        {
            if (CheckBlock(iSelectOneX, iSelectOneY, iSelectOneZ) != -1)
            {
                iSelectOneType = Cell2dAryWorld[iSelectOneX][iSelectOneY].iAryActorImgID[iSelectOneZ];


                // With 4 uses left the tile goes to (13,0) and the count drops to 3; the next use
                // goes to (0,0), then (0,7), then (13,7). The stage stays at no selection, so the
                // next press starts a fresh pick.
                if (bHelp)
                {
                    // Move the tile to a free corner of the board
                    if (iHelpCounter == 4)
                        UpdateCell(13, 0, 1, iSelectOneType);
					else if (iHelpCounter == 3)
                        UpdateCell(0, 0, 1, iSelectOneType);
                    else if (iHelpCounter == 2)
                        UpdateCell(0, 7, 1, iSelectOneType);
                    else if (iHelpCounter == 1)
                        UpdateCell(13, 7, 1, iSelectOneType);
					
                    iHelpCounter--;
					// The tile is copied before its old layer is cleared; the pair count is
					// unchanged, and the moved tile still needs its partner.
					UpdateCell(iSelectOneX, iSelectOneY, iSelectOneZ, -1);

                    bHelp = false;
                } else
                {

                    iActionStage = I_ACTION_SELECTED_ONE;
                }
            } else
            {

                iActionStage = I_ACTION_SELECTION_ONE_INVALID;
            }
        } else
        {

            iActionStage = I_ACTION_SELECTION_ONE_INVALID;
        }
        if (iActionStage == I_ACTION_SELECTION_ONE_INVALID)
        {
            Animator();
            iActionStage = I_ACTION_NO_SELECTION;
        }
    } 



    /**
     * Scans from layer 4 down and stops at the first occupied layer. If none is found, i ends at 5
     * and iHandZ is 0, the same value a tile found on layer 0 would give.
     */
    public synchronized void SetHandZ()
    {
        boolean bEndLoop = false;
        int i = 0;
        int iResult;
        // Find the topmost occupied layer under the hand
        while (!bEndLoop)
        {
            iResult = Cell2dAryWorld[iHandX][iHandY].iAryActorImgID[I_CELL_LAYER - 1 - i];

            if (iResult != -1)
            {
                iHandZ = I_CELL_LAYER - 1 - i;
                bEndLoop = true;
            }
            i++;
            if (i >= I_CELL_LAYER)
                bEndLoop = true;
        }
        if (i == I_CELL_LAYER)
        {
            iHandZ = 0;
        }
    }

    /**
     * Dispatches a key by screen. While GameZone reports a pause, any key calls
     * GameZone.launchPage and repaints; otherwise key 1 pauses. In play, keys move the cursor,
     * make picks, or switch to the option or pause screen; the cursor is then wrapped or clamped
     * and its layer refreshed.
     */
    public synchronized void HandleKeyPressed(int iKeyCode)
    {


        if (!GameZone.bPauseFlag)
        {
            if (iKeyCode == Canvas.KEY_NUM1)
                GameZone.pauseMidlet();
            else
            {
                if (iState == I_STATE_GAME)
                {
                    // getGameAction is tried first; keys with no matching action fall through to
                    // the raw-code switch, where the number keys repeat the direction and fire
                    // handling.
                    switch (getGameAction(iKeyCode))
                    {
                        case Canvas.UP: 
                            // From the help panel, up re-enters the board at the bottom row and
                            // down re-enters at the top row.
                            if (!bHelpPanel)
                                iHandY--;
							else
							{
								iHandY = I_MAP_DIMENSION_Y - 1;
								bHelpPanel = false;
							}
                            break;
                        case Canvas.LEFT: 
                            iHandX--;
                            break;
                        case Canvas.RIGHT: 
                            iHandX++;
                            break;
                        case Canvas.DOWN: 
                            if (!bHelpPanel)
                                iHandY++;
							else
							{
								iHandY = 0;
								bHelpPanel = false;
							}
                            break;
                        case Canvas.FIRE: 
                            // On the help panel, fire toggles help only while uses remain, and it
                            // drops any first pick.
                            if (bHelpPanel)
							{
								iActionStage = I_ACTION_NO_SELECTION;
								if (iHelpCounter >= 1)
									bHelp = !bHelp;
							}
							else
							{
                            if (iActionStage == I_ACTION_NO_SELECTION)
                                SelectCurrentCell();
                            else if (iActionStage == I_ACTION_SELECTED_ONE)
                                SelectMatchCell();
							}
                            break;
                        case Canvas.GAME_A:
                            iState = I_STATE_OPTION_PAGE;
                            break;
                        case Canvas.GAME_B:
                            iState = I_STATE_OPTION_PAGE;
                            break;
                        case Canvas.GAME_C:
                            iState = I_STATE_OPTION_PAGE;
                            break;
                        case Canvas.GAME_D:
                            iState = I_STATE_OPTION_PAGE;
                            break;
                        default:
                            switch (iKeyCode)
                            {
                                case -7:
                                    iState = I_STATE_OPTION_PAGE;
                                    break;
                                case -6:
                                    iState = I_STATE_PAUSE;
                                    break;
                                case -5:
                                    iState = I_STATE_PAUSE;
                                    break;
                                case Canvas.KEY_NUM0:
                                    iState = I_STATE_OPTION_PAGE;
                                    break;
                                case Canvas.KEY_NUM2:
                                    if (!bHelpPanel)
                                        iHandY--;
                                    else
                                    {
                                        iHandY = I_MAP_DIMENSION_Y - 1;
                                        bHelpPanel = false;
                                    }
                                    break;
                                case Canvas.KEY_NUM4:
                                    iHandX--;
                                    break;
                                case Canvas.KEY_NUM5:
                                    if (bHelpPanel)
                                    {
                                        iActionStage = I_ACTION_NO_SELECTION;
                                        if (iHelpCounter >= 1)
                                            bHelp = !bHelp;
                                    }
                                    else
                                    {
                                    if (iActionStage == I_ACTION_NO_SELECTION)
                                        SelectCurrentCell();
                                    else if (iActionStage == I_ACTION_SELECTED_ONE)
                                        SelectMatchCell();
                                    }
                                    break;
                                case Canvas.KEY_NUM6:
                                    iHandX++;
                                    break;
                                case Canvas.KEY_NUM8:
                                    if (!bHelpPanel)
                                        iHandY++;
                                    else
                                    {
                                        iHandY = 0;
                                        bHelpPanel = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }

                    // Columns wrap around. Rows don't: stepping off either edge parks the cursor
                    // on the help panel and keeps iHandY in range.
                    if (iHandX >= I_MAP_DIMENSION_X)
                        iHandX = 0;
                   if (iHandX < 0)
                        iHandX = I_MAP_DIMENSION_X - 1;
                   // Moving past the top or bottom edge selects the help panel
                   if (iHandY >= I_MAP_DIMENSION_Y)
					{
						bHelpPanel = true;
						iHandY = I_MAP_DIMENSION_Y - 1;
					}
                   if (iHandY < 0)
                     {  
				       bHelpPanel = true;
				       iHandY = 0;
				      }

                   // Runs after every key in play, even one that doesn't move the cursor, so
                   // iHandZ always matches the current stack.
                   SetHandZ();
                } else if (iState == I_STATE_MAIN_MENU)
                {
                    // Fire or 5 opens the options; 0 quits.
                    switch (getGameAction(iKeyCode))
                    {
                        case Canvas.FIRE: 
                            iState = I_STATE_OPTION_PAGE;
                            break;
                        default:
                            switch (iKeyCode)
                            {
                                case Canvas.KEY_NUM0: 
                                    GameZone.quitApp();
                                    break;
                                case Canvas.KEY_NUM5: 
                                    iState = I_STATE_OPTION_PAGE;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }

                } else if (iState == I_STATE_GAME_OVER)
                {
                    // Any key returns to the options.
                    iState = I_STATE_OPTION_PAGE;
                } else if (iState == I_STATE_PAUSE)
                {
                    iState = I_STATE_GAME;
                } else if (iState == I_STATE_LEVEL_CLEAR)
                {
                    // Keys are ignored until the refill finishes. The next level keeps its time
                    // and help uses because only InitGame runs.
                    if (!bBlockInput)
                    {
                        iLevel++;
                        if (iLevel > 9)
                            iLevel = 9;
                        iMatchPairCounter = 0;
                        InitGame();
                        iState = I_STATE_GAME;
                    }
                } else if (iState == I_STATE_OPTION_PAGE)
                {
                    // Up and down move among the four rows; left and right change the level or
                    // toggle effects. Fire on the level or effect row jumps to start.
                    switch (getGameAction(iKeyCode))
                    {
                        case Canvas.UP: 
                            iSelectFlag--;
                            break;
                        case Canvas.LEFT: 
                            if (iSelectFlag == 0)
                                iLevel--;
                            else if (iSelectFlag == 1)
                                bEffect = !bEffect;
                            break;
                        case Canvas.RIGHT: 
                            if (iSelectFlag == 0)
                                iLevel++;
                            else if (iSelectFlag == 1)
                                bEffect = !bEffect;
                            break;
                        case Canvas.DOWN: 
                            iSelectFlag++;
                            break;
                        case Canvas.FIRE: 
                            if (iSelectFlag == 3)
                            {
                                GameZone.quitApp();
                            } else if (iSelectFlag == 2)
                            {
                                // Starts at the chosen level with four help uses and a full timer.
                                InitNewGame();
                                iState = I_STATE_GAME;
                            } else
                                iSelectFlag = 2;

                            break;
                        default:
                            switch (iKeyCode)
                            {
                                case Canvas.KEY_NUM0: 
                                    GameZone.quitApp();
                                    break;
                                case Canvas.KEY_NUM2: 
                                    iSelectFlag--;
                                    break;
                                case Canvas.KEY_NUM4:
                                    if (iSelectFlag == 0)
                                        iLevel--;
                                    else if (iSelectFlag == 1)
                                        bEffect = !bEffect;
                                    break;
                                case Canvas.KEY_NUM5:
                                    if (iSelectFlag == 3)
                                    {
                                        GameZone.quitApp();
                                    } else if (iSelectFlag == 2)
                                    {
                                        InitNewGame();
                                        iState = I_STATE_GAME;
                                    } else
                                        iSelectFlag = 2;

                                    break;
                                case Canvas.KEY_NUM6: 
                                    if (iSelectFlag == 0)
                                        iLevel++;
                                    else if (iSelectFlag == 1)
                                        bEffect = !bEffect;
                                    break;
                                case Canvas.KEY_NUM8: 
                                    iSelectFlag++;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }

                    // Both values wrap: level 0 becomes 9 and 10 becomes 1; row -1 becomes 3 and 4
                    // becomes 0.
                    if (iLevel < 1)
                        iLevel = 9;
                    if (iLevel > 9)
                        iLevel = 1;

                    if (iSelectFlag < 0)
                        iSelectFlag = 3;
                    if (iSelectFlag > 3)
                        iSelectFlag = 0;
                }
            }
        } else
        {
            GameZone.launchPage();
            repaint(0, 0, iScreenWidth, iScreenHeight);
            serviceRepaints();
        }
    } 

    /**
     * Each press is handled and painted at once through serviceRepaints, so the screen shows the
     * new state before the method returns.
     */
    public void keyPressed(int iKeyCode)
    {

        HandleKeyPressed(iKeyCode);
        repaint(0, 0, iScreenWidth, iScreenHeight);
        serviceRepaints();
    } 

    /**
     * A held key repeats the same handling, so holding a direction keeps moving the cursor or
     * changing the option.
     */
    public void keyRepeated(int iKeyCode)
    {
        HandleKeyPressed(iKeyCode);
        repaint(0, 0, iScreenWidth, iScreenHeight);
        serviceRepaints();
    } 
}
