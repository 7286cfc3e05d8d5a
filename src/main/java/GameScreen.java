/*
 * Runs the screens of a mobile game canvas as a state machine keyed by the numeric state field.
 * Each tick, update() advances the active state's animation. setSoftKeys, layoutUi, renderButtons
 * and drawPlaying then pick the soft keys, box geometry, touch regions and painting for that same
 * state. setState and enterState clear input and regions and turn input off, and each state turns
 * it back on through endState once its animation allows. Menus, shop, dialogue scripts, help
 * pages, scrolling text and splash screens all share currentTextValue and the measureBuf line
 * metrics. initLayout, initSprites and loadMenuData must run before drawing, because they load the
 * fonts, images, script bytes, strings and screen geometry the states read.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract: subclasses supply item labels, unlock and flag tests, and action handling. It relies
 * on inherited canvas fields and helpers such as screenWidth, inputEnabled, menuId, selection,
 * rowCount, itemValues and the region calls.
 */
public abstract class GameScreen extends BaseCanvas {
    public static final int[] yesNoIds = new int[] { 1, 0 };
    /**
     * Parallel to splashPaths. State 90 subtracts timeStep from the copied value each tick. The
     * title's 0 pairs with state 91, which only leaves once splashTimer drops below zero, for
     * example through countdownSplash.
     */
    private static final int[] splashDelays = new int[] { 3000, 2000, 0 };
    private static final String[] splashPaths = {
        "/cn.png",
        "/rsg.png",
        "/title.png"
    };
    /**
     * Both arrays hold uiStrings indices per shop slot and run parallel to shopItems and
     * shopPrices, so slot 2 uses name 14, text 18 and price 500.
     */
    private static int[] shopNameIds = new int[] { 12, 13, 14, 15 };
    private static int[] shopTextIds = new int[] { 16, 17, 18, 19 };
    /**
     * One row per menu index; the same index also selects menuHeadings, menuDescriptions,
     * menuCanCancel and menuHasMusic, which all hold nine entries. Row 8's values index
     * languageNames rather than menuItems.
     */
    private static int[][] menuEntries = new int[][] {
        { 2, 4, 5, 6, 7, 8 },
        { 9, 10 },
        { 11, 12, 13, 14 },
        { 16, 18 },
        { 0, 1 },
        { 0, 1 },
        { 15, 16 },
        { 19, 20, 21, 22 },
        { 0, 1, 2, 3, 4 }
    };
    /**
     * Heading values are menuItems indices, and -1 leaves the menu without a heading; showCaption
     * reserves 28 pixels when one is present.
     */
    private static final int[] menuHeadings = new int[] { -1, -1, 25, 26, 27, 28, 23, 29, -1 };
    private static int[] menuDescriptions = new int[] { -1, -1, -1, -1, 30, 31, -1, -1, -1 };
    private static boolean[] menuCanCancel = new boolean[] { false, false, true, true, false, false, false, true, true };
    private static boolean[] menuHasMusic = new boolean[] { true, false, true, true, false, false, false, false, true };
    public static final int[] overworldRooms = new int[] { 86, 87, 88, 89, 90, 91, 92, 93 };
    public static final int[] roomVariants = new int[] { 0, 0, 1, 2, 4, 3, 0, 0 };
    public static final int[] startRooms = new int[] { 0, 21, 41, 64, 86 };
    public static final int[] entranceRooms = new int[] { 88, 89, 91, 90 };
    public static final int[] startCellX = new int[] { 3, 4, 4, 3 };
    public static final int[] startCellY = new int[] { 0, 1, 1, 0 };
    private static int[] toolbarIcons = new int[] { 43, 44, 46, 47, 49, 48, 50 };
    /**
     * itemMasks and itemIcons are indexed together by currentIcon; paintPanel draws the icon only
     * when items has that mask bit set.
     */
    public static final int[] itemMasks = new int[] { 1, 64, 4, 8, 16, 128 };
    public static final int[] itemIcons = new int[] { 42, 48, 44, 46, 47, 50 };
    public static final int[] levelItems = new int[] { 2, 4, 8, 20 };
    private static int[] dungeonIcons = new int[] { 41, -1 };
    /**
     * Indexed by currentLevel (0..3); the map screen draws this icon in the dungeon slot whose
     * dungeonIcons entry is -1.
     */
    public static final int[] bossItems = new int[] { 51, 52, 53, 54 };
    public static final int[] shopItems = new int[] { 35, 49, 48, 50 };
    public static final int[] shopPrices = new int[] { 100, 300, 500, 10 };
    /**
     * Unit steps for direction indices 0..3 in screen coordinates, where y grows downward.
     * startTransition and the cover-tile drawing in drawPlaying read them through panelTarget.
     */
    public static final int[] dirX = new int[] { 0, 0, 1, -1 };
    public static final int[] dirY = new int[] { -1, 1, 0, 0 };
    /**
     * Maps a soft key id 0..7, as passed to setSoftKey, to the buttonSprite frame drawn for it.
     */
    private static final int[] softKeyFrames = new int[] { 0, 0, 0, 2, 1, 3, 4, 9 };
    /**
     * runScript resets bounceIndex to the array length and update counts it down, so the portrait
     * uses offsets at index 4, 3, 2, 1, 0, that is -4, -6, -4, 1, 0. Nothing is drawn while the
     * index equals the length.
     */
    private static final byte[] bounceOffsets = new byte[] { 0, 1, -4, -6, -4 };
    public Main midlet;
    /**
     * States used here: 0 to 4 and 10 are in-game screens, 50 and 51 are menu and help, 60 and 61
     * are scrolling text, and 90 to 92 are splash and loading.
     */
    public int state;
    public boolean cheatsOn;
    public int pendingTab;
    /**
     * Subtracted from splashTimer on each state-90 tick, so splashDelays are measured in the same
     * units.
     */
    public int timeStep;
    public boolean showLoading;
    public boolean loadingDone;
    private int splashIndex;
    private int splashTimer;
    public int loadStep;
    public int headingId;
    private int descriptionId;
    private int topBarY;
    public int bandHeight;
    private int panelTop;
    private int bottomY;
    private int contentHeight;
    private int contentCenterY;
    private int arrowLeftX;
    private int arrowRightX;
    private int helpWidth;
    private int talkWidth;
    private int minBoxHeight;
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int gridX;
    private int slotRowY;
    private int toolbarX;
    private int toolRowY;
    private int toolGap;
    private int slotX;
    private int slotGap;
    private int slotSpacing;
    private int slotStartX;
    private int slotY;
    private int padX;
    private int padY;
    private int fireX;
    private int fireY;
    private int zeroX;
    private int zeroY;
    public boolean slideIn;
    private boolean canCancel;
    private int listY;
    private BitmapFont font;
    private BitmapFont fontWhite;
    public String localePrefix;
    public String[] menuItems;
    private String[] uiStrings;
    private String[] helpStrings;
    private String[] dialogueLines;
    public String[] localeCodes;
    public String[] languageNames;
    /**
     * layoutText fills this buffer, and index 1 is read as the total laid-out text height. It is
     * shared, so each layout call overwrites the previous text's metrics; drawing must use the
     * text that was laid out last.
     */
    private int[] measureBuf;
    private String currentTextValue;
    /**
     * Number of revealed characters of currentTextValue; each tick skipSpaces moves it one
     * character and past any following spaces.
     */
    private int textPos;
    /**
     * Top y of the scrolling text. It starts at contentHeight and decreases until the text has
     * moved above the top of the screen.
     */
    private int scrollOffset;
    public boolean textDone;
    private boolean fastScroll;
    /**
     * Read as 4-byte records: key, cue, cue delta, and dialogueLines index. The cue byte is
     * signed; the key and the index are unsigned.
     */
    private byte[] scriptBytes;
    private int scriptKey;
    private int scriptPos;
    private int lastCue;
    /**
     * dialogSprite frame drawn as the portrait, equal to cue plus delta; -1 hides the portrait.
     */
    private int cueEnd;
    private int bounceIndex;
    public int cursorIndex;
    /**
     * These drive the menu logo slide: slideOffset moves up to 0 vertically, then slideX moves up
     * to 0 horizontally, then slideTimer runs down to 0.
     */
    private int slideOffset;
    private int slideTimer;
    private int slideX;
    private int menuAnimY;
    private int blinkTimer;
    /**
     * A grid of 24-pixel tiles covering the area above panelTop, centred on the screen, that the
     * transition paints as growing or shrinking squares.
     */
    private int gridStartX;
    private int gridStartY;
    private int gridCols;
    private int gridRows;
    /**
     * Transition counter: it moves 3 per tick in the direction of panelDir between panelMin and
     * panelMax. panelTarget picks the dirX/dirY vector, or none when it is negative.
     */
    private int panelOffset;
    private int panelMin;
    private int panelMax;
    private int panelDir;
    private int panelTarget;
    public boolean panelDone;
    public boolean inGame;
    public MapRenderer map;
    public int gold;
    public int hp;
    public int maxhp;
    public int items;
    public int purchased;
    public int currentIcon;
    public boolean creditsShown;
    /**
     * A 7 by 7 map, stored row-major. A negative type is an empty cell. In a non-negative type,
     * bits 1, 2, 8 and 4 draw edge bars and bits 16, 32 and 64 choose marker frames; cellRooms
     * gives the room id tested for flags.
     */
    public static byte[] cellTypes;
    public static byte[] cellRooms;
    public int currentLevel;
    public int progress;
    public int[] dungeonFlags;
    /**
     * One count per level, shown in the HUD only while currentLevel is below 4.
     */
    public int[] keys;
    public boolean firstVisit;
    public int roomId;
    public int prevCell;
    public int cursorCell;
    public int queuedMove;
    public int queuedCount;
    public int[] roomFlags;
    public int safeTime;
    private Image splashImage;
    private Image bgImage;
    private Image footerImage;
    private Image pointerImage;
    private RotationTable slideSprite;
    private RotationTable sideSprite;
    private RotationTable buttonSprite;
    private RotationTable buttonDownSprite;
    private RotationTable hudSprite;
    private RotationTable digitSprite;
    private RotationTable markerSprite;
    private RotationTable itemSlotSprite;
    private Image itemSlotImage;
    private RotationTable dialogSprite;
    private Image talkMarkerImage;
    private Image overworldImage;
    private Image gameOverImage;
    private Image padImage;
    private RotationTable padArrowSprite;
    private RotationTable fireButtonSprite;
    private RotationTable zeroButtonSprite;
    private int leftBtnSlot;
    private int rightBtnSlot;
    private int[] slotRegions;
    private Image titleOverlay;

    /**
     * splashIndex starts at -1 so the first nextSplash call loads entry 0.
     */
    public GameScreen(Main midlet, Display display) {
        super(display);
        splashIndex = -1;
        cheatsOn = false;
        measureBuf = new int[256];
        dungeonFlags = new int[5];
        keys = new int[5];
        roomFlags = new int[100];
        titleOverlay = null;
        this.midlet = midlet;
    }

    /**
     * Called once per tick. A running transition takes the whole tick and returns early, so no
     * state logic runs until it ends. panelDone is cleared first, so it reads true only on the
     * tick the bound is reached.
     */
    public final void update() {
        panelDone = false;
        // When moving forward, the bound is checked before the step, so the offset goes one step
        // past panelMax; with bounds 0 and 24 it stops at 27.
        if (panelDir > 0) {
            if (panelOffset >= panelMax) {
                panelDir = 0;
                panelDone = true;
            }
            panelOffset += 3;
            return;
        }
        if (panelDir < 0) {
            panelOffset -= 3;
            if (panelOffset <= panelMin) {
                panelDir = 0;
                panelDone = true;
            }
            return;
        }
        // blinkTimer cycles 11 down to 0; drawPlaying treats it as "on" for values 4..11 (mask
        // 0xff0), i.e. 8 of every 12 ticks.
        if (--blinkTimer < 0)
            blinkTimer = 11;
        switch (state) {
        case 0:
            // openUi starts this at -13, so the HUD panel slides down one pixel per tick over 13
            // ticks. Input is enabled on the first tick regardless.
            if (menuAnimY < 0)
                menuAnimY++;
            if (!inputEnabled)
                endState();
            break;

        case 1:
            // A null text means the next script record has not been fetched yet; runScript fetches
            // it and that tick reveals nothing.
            if (!textDone) {
                if (bounceIndex > 0)
                    bounceIndex--;
                if (currentTextValue == null) {
                    runScript();
                    break;
                }
                int n = currentTextValue.length();
                if (textPos < n) {
                    textPos = skipSpaces(currentTextValue, textPos, 1);
                    // Once the whole line is shown, the speaker is cleared.
                    if (textPos >= n)
                        MapRenderer.setSpeaker(-1);
                }
                if (!inputEnabled)
                    endState();
            }
            break;

        case 2:
            // No null check here, because confirmPurchase always sets the text before entering
            // state 2. The state only ends after the full text is revealed.
            textPos = skipSpaces(currentTextValue, textPos, 1);
            if (textPos >= currentTextValue.length() && !inputEnabled) {
                MapRenderer.setSpeaker(-1);
                endState();
            }
            break;

        case 3:
        case 4:
        case 10:
            if (!inputEnabled)
                endState();
            break;

        // The phases run one per tick in order. For example, slideOffset -56 needs 14 steps of 4,
        // and slideX -200 needs 4 steps of 50, before slideTimer counts down and input is enabled.
        case 50:
            if (slideOffset < 0)
                slideOffset += 4;
            else
            if (slideX < 0)
                slideX += 50;
            else
            if (slideTimer > 0)
                slideTimer--;
            else
            if (!inputEnabled)
                endState();
            break;

        case 51:
            if (!inputEnabled)
                endState();
            break;

        case 60:
        case 61:
            if (!textDone) {
                // The text scrolls 2 pixels per tick, or 16 after finishScript sets fastScroll. It
                // is done once its top is further above 0 than its full height.
                scrollOffset -= fastScroll ? 16 : 2;
                textDone = -scrollOffset > measureBuf[1];
            }
            if (!inputEnabled)
                endState();
            break;

        case 90:
            // State 90 counts down and then shares state 91's exit check. State 91 itself never
            // decrements, so only countdownSplash or an external change ends it.
            if (splashTimer >= 0)
                splashTimer -= timeStep;
            // fall through

        case 91:
            if (splashTimer < 0)
                setState(92);
            break;

        default:
            break;
        }
    }

    /**
     * Sets up the cover-tile animation. It keeps the current state but calls enterState, which
     * clears regions and input and disables input until that state's update calls endState again.
     */
    public final void startTransition(int dir, int targetIndex) {
        panelDir = dir;
        panelTarget = targetIndex;
        panelMin = 0;
        panelMax = 24;
        int dx = targetIndex < 0 ? 0 : dirX[targetIndex];
        int dy = targetIndex < 0 ? 0 : dirY[targetIndex];
        int offset = 0;
        // The stagger spans columns for horizontal moves and rows for vertical ones.
        int span = (dx != 0) ? gridCols : gridRows;

        // For right or down, the range is widened so the last tile, whose size lags by span, still
        // covers fully. For example, moving right with 10 columns gives panelMin -9 and panelMax
        // 34.
        if (dx > 0 || dy > 0) {
            offset = 0;
            panelMin = 1 - span;
            panelMax = 24 + span;
        } else if (dx < 0 || dy < 0) {
            offset = 4 - span;
        }

        // A forward run starts from offset and counts up; a reverse run starts mirrored from 24
        // and counts down.
        if (panelDir > 0)
            panelOffset = offset;
        else
            panelOffset = 24 - offset;
        enterState(state);
    }

    public final boolean isTransitioning() {
        return panelDir != 0;
    }

    /**
     * Enters the state with setState, then seeds the text and animation that state needs. Because
     * setState has already run layoutUi, cases that lay out text here do not change the box size
     * computed before.
     */
    public final void openUi(int uiId) {
        System.out.println("openUI(" + uiId + ")");
        setState(uiId);
        switch (uiId) {
        case 0:
        case 1:
            // Same as setting the value to -13 when it is above that; update then slides it back
            // to 0.
            while (menuAnimY > -13)
                menuAnimY--;
            break;

        case 4:
            // State 4 shows this text in the white font under the game-over image; openUi returns
            // before the end of the switch.
            currentTextValue = uiStrings[22];
            GameCanvas.layoutText(fontWhite, currentTextValue, screenWidth - 16, measureBuf);
            return;

        case 10:
            blinkTimer = 11;
            return;

        case 50:
        case 51:
            return;

        case 60:
            // Scrolling text starts at contentHeight, just above the soft-key row, with normal
            // speed. States 60 and 61 differ only in which uiStrings entry scrolls.
            currentTextValue = uiStrings[20];
            GameCanvas.layoutText(fontWhite, currentTextValue, screenWidth - 16, measureBuf);
            scrollOffset = contentHeight;
            textDone = false;
            fastScroll = false;
            return;

        case 61:
            currentTextValue = uiStrings[21];
            GameCanvas.layoutText(fontWhite, currentTextValue, screenWidth - 16, measureBuf);
            scrollOffset = contentHeight;
            textDone = false;
            fastScroll = false;
            break;

        default:
            break;
        }
    }

    /**
     * Ends a state's intro: soft keys and touch regions are built before input is turned back on.
     */
    private void endState() {
        setSoftKeys();
        renderButtons();
        inputEnabled = true;
    }

    /**
     * Changes the state without building soft keys or regions; input stays off until endState.
     */
    private void enterState(int newState) {
        state = newState;
        resetSoftKeys();
        clearRegions();
        clearInput();
        inputEnabled = false;
    }

    /**
     * Rebuilds soft keys and touch regions for the current state without touching inputEnabled,
     * for example after the shop cursor moves or a script finishes.
     */
    public final void refreshState() {
        resetSoftKeys();
        setSoftKeys();
        clearRegions();
        renderButtons();
    }

    /**
     * Full state switch: resets input, clears the heading and description, then lays out the new
     * state and refreshes music. Only state 50 sets heading and description values, and they are
     * set before layoutUi reads them.
     */
    public final void setState(int newState) {
        System.out.println("setState(" + newState + ")");
        enterState(newState);
        clearInput();
        // Without this reset, a heading from an earlier menu would leak into the layout and touch
        // rows of other states.
        headingId = -1;
        descriptionId = -1;
        switch (newState) {
        case 50:
            // Menu state 50 uses the open menu index (menuId) to choose an optional heading
            // (menuHeadings) and description (menuDescriptions); -1 means none.
            headingId = menuHeadings[menuId];
            descriptionId = menuDescriptions[menuId];
            break;

        case 91:
            currentTextValue = uiStrings[3];
            blinkTimer = 11;
            break;

        case 92:
            if (showLoading)
                currentTextValue = uiStrings[5];
            break;

        default:
            break;
        }
        layoutUi();
        refreshMusic();
    }

    /**
     * Picks a sound index for the current state, or none (-1). A sound is only started, never
     * stopped, here.
     */
    public final void refreshMusic() {
        int idx = -1;
        switch (state) {
        case 0:
        case 1:
        case 2:
        case 3:
            // In a boss room the sound index is 5 only when ready and unfinished and not in the
            // dialogue state; otherwise a level's sound plays when music is not already playing,
            // and level 4 uses sound 0.
            if (GameSystem.bossActive) {
                if (!GameSystem.bossBeaten && GameSystem.bossAwake && state != 1)
                    idx = 5;
            } else
            if (currentLevel != 4) {
                if (!GameSystem.jinglePlaying)
                    idx = ConstantTables.levelTunes[currentLevel];
            } else
                idx = 0;
            break;

        case 50:
            if (menuHasMusic[menuId])
                idx = 0;
            break;

        case 51:
        case 60:
        case 61:
            idx = 0;
            break;

        default:
            break;
        }
        // A negative index leaves whatever is playing untouched.
        if (idx >= 0)
            playSound(idx, 0);
    }

    /**
     * Adds soft key ids for the current state; each id later selects a softKeyFrames frame and a
     * touch region in renderButtons.
     */
    private void setSoftKeys() {
        switch (state) {
        case 0:
            setSoftKey(5);
            break;

        case 1:
            if (!textDone) {
                setSoftKey(7);
                setSoftKey(6);
            }
            break;

        case 2:
            setSoftKey(1);
            setSoftKey(3);
            break;

        case 3:
            // The buy key is offered only when the cursor's item, bit cursorIndex of purchased,
            // is still locked and gold covers its cost, e.g. cursor 1 needs 300 gold.
            if ((purchased & 1 << cursorIndex) == 0 && gold >= shopPrices[cursorIndex])
                setSoftKey(1);
            setSoftKey(4);
            break;

        case 4:
            setSoftKey(2);
            break;

        // Confirm is offered only while a row is selected; cancel is offered only for menus whose
        // menuCanCancel entry is true.
        case 10:
        case 50:
            if (selection >= 0)
                setSoftKey(0);
            if (canCancel)
                setSoftKey(4);
            break;

        case 51:
            setSoftKey(4);
            break;

        case 60:
        case 61:
            if (!fastScroll)
                setSoftKey(6);
            break;

        default:
            break;
        }
    }

    /**
     * Computes box and list geometry per state. pane is 5/8 of bandHeight, for example 91 + 22 =
     * 113 for 182. When the hero's y reaches it, in-game boxes move to y 41 at the top instead of
     * sitting above the soft-key row.
     */
    private void layoutUi() {
        // Uses the bandHeight value set in initLayout, so initLayout must have run first.
        int pane = (bandHeight >> 1) + (bandHeight >> 3);
        switch (state) {
        case 1: {
            // The height is the laid-out text height but never less than minBoxHeight (five
            // lines), plus 14 pixels of padding.
            int h = currentTextValue == null ? 0 : measureBuf[1];
            if (h < minBoxHeight)
                h = minBoxHeight;
            boxW = screenWidth - 16;
            boxH = h + 5 + 12 - 3;
            boxX = 8;
            boxY = contentHeight - (2 + boxH);
            if (GameSystem.getHeroY() >= pane)
                boxY = 41;
            break;
        }

        case 2:
            boxW = screenWidth - 16;
            boxH = minBoxHeight + 5 + 12 - 3;
            boxX = 8;
            boxY = contentHeight - (2 + boxH);
            if (GameSystem.getHeroY() >= pane)
                boxY = 41;
            break;

        case 3:
            boxW = screenWidth - 16;
            boxH = 30 + font.linesHeight(3) + font.lineHeight + 30 + 6;
            boxX = 8;
            boxY = contentHeight - (2 + boxH);
            if (GameSystem.getHeroY() >= pane)
                boxY = 41;
            // Four 22-pixel slots plus a 6-pixel border leave boxW - 94 for five equal gaps. For a
            // 240-pixel screen, boxW is 224, the spacing is 26 and the first slot starts at x 37.
            slotSpacing = (boxW - 94) / 5;
            slotStartX = (boxX + 3) + slotSpacing;
            slotY = (boxY + 8) + 10;
            break;

        case 10: {
            // Height of rowCount lines with 4-pixel gaps between them; the list sits above the
            // drop image at the bottom of the screen.
            int listH = rowCount * font.lineHeight + (rowCount - 1 << 2);
            listY = font.lineHeight - (listH + 2 + pointerImage.getHeight());
            listY += screenHeight - 3;
            int lineGap = 4 + font.lineHeight;
            // The free space between the toolbar and map headings is split into thirds that pad
            // the rows.
            int spare = listY - (133 + (lineGap << 1));
            int gap = spare / 3;
            // Seven 22-pixel toolbar slots take 154 pixels. The remainder is cut into eighths, and
            // six of them become gaps; with a 240-pixel screen, w is 86, the gap is 10 and
            // toolbarX is 13, centring the row.
            int w = screenWidth - 154;
            toolGap = w / 8;
            toolbarX = w - toolGap * 6 >> 1;
            toolRowY = gap + 13;
            slotRowY = toolRowY + 22 + gap + lineGap;
            gridX = screenWidth - 132 >> 1;
            slotX = gridX + 98 + 12;
            slotGap = 18;
            boxX = 0;
            boxY = 0;
            boxW = screenWidth;
            boxH = screenHeight;
            break;
        }

        case 50: {
            int w = 0;
            for (int m = rowCount; --m >= 0;) {
                // The settings menu (index 8) takes its labels from languageNames; every other menu
                // uses menuItems.
                int rowWidth = menuId != 8 ? font.stringWidth(menuItems[itemValues[m]]) : font.stringWidth(languageNames[itemValues[m]]);
                if (rowWidth > w)
                    w = rowWidth;
            }

            int h = rowCount * font.lineHeight + ((rowCount - 1) << 2);
            // Width is the widest label plus 14, made odd so the box centres on a whole pixel, but
            // never narrower than screenWidth - 32.
            boxW = w + 6 + 8;
            boxW |= 1;
            w = screenWidth - 32;
            if (boxW < w)
                boxW = w;
            w = boxW - 6;
            if (headingId >= 0)
                h += 28;
            if (descriptionId >= 0) {
                // This overwrites measureBuf with the description's metrics, which showCaption
                // relies on when drawing it.
                GameCanvas.layoutText(font, menuItems[descriptionId], w, measureBuf);
                h += measureBuf[1] + 18;
            }
            // The shift applies to the whole sum, so the list is centred in the space between y 55
            // and the top of the footer image.
            listY = 55 + screenHeight - (footerImage.getHeight() + h) >> 1;
            boxH = h + 6 + 16;
            boxX = centerX - (boxW >> 1);
            boxY = listY - 8 - 3;
            break;
        }

        case 51:
            boxW = screenWidth - 4;
            boxH = viewHeight + 6 + 8;
            boxX = centerX - (boxW >> 1);
            boxY = contentCenterY + (55 - boxH >> 1);
            break;

        default:
            break;
        }
    }

    /**
     * Registers touch regions for the current state and then for the two soft keys. As used here,
     * action type 0 carries a soft key id, type 1 a menu row, and type 2 a key code.
     */
    private void renderButtons() {
        switch (state) {
        case 0:
            // Eight direction pads mapped to keypad codes; -5 and KEY_NUM0 are the fire and item
            // keys.
            for (int i = 8; --i >= 0;) {
                int slot = addRegion(padX + ConstantTables.padKeyX[i], padY + ConstantTables.padKeyY[i], 14, 14);
                setRegionAction(slot, 2, GameCanvas.keypadOrder[i]);
                markFocusable(slot);
            }

            setRegionAction(addRegion(fireX, fireY, 50, 50), 2, -5);
            setRegionAction(addRegion(zeroX, zeroY, 24, 24), 2, KEY_NUM0);
            finishRegions();
            break;

        case 3:
            // Shop slot regions have no action attached; updateSelection polls them with
            // isRegionPressed.
            slotRegions = new int[4];
            int x = slotStartX;
            for (int i = 0; i < 4; i++) {
                slotRegions[i] = addRegion(x, slotY, 22, 22);
                x += 22 + slotSpacing;
            }

            break;

        case 10:
        case 50:
            // Rows start 28 pixels lower under a heading and step lineHeight + 4, matching
            // showCaption, so each region sits exactly over its centred label.
            int y = listY;
            if (headingId >= 0)
                y += 28;
            for (int row = 0; row < rowCount; row++) {
                String str = getItemText(row);
                int w = font.stringWidth(str);
                int id = addRegion(centerX - (w >> 1), y, w, font.lineHeight);
                setRegionAction(id, 1, row);
                markFocusable(id);
                y += font.lineHeight + 4;
            }

            break;

        case 51:
            setRegionAction(addRegion(arrowLeftX, bottomY, 24, 24), 2, -1);
            setRegionAction(addRegion(arrowRightX, bottomY, 24, 24), 2, -2);
            break;

        // On the title screen, a touch anywhere acts as key -5.
        case 91:
            setRegionAction(addRegion(0, 0, screenWidth, screenHeight), 2, -5);
            break;

        default:
            break;
        }
        // A negative soft key means none; each present soft key gets a 24-pixel button in a bottom
        // corner, and its slot is kept for the pressed-state drawing.
        int leftKey = getSoftKey(0);
        int rightKey = getSoftKey(1);
        if (leftKey >= 0) {
            leftBtnSlot = addRegion(3, bottomY, 24, 24);
            setRegionAction(leftBtnSlot, 0, leftKey);
        }
        if (rightKey >= 0) {
            rightBtnSlot = addRegion(screenWidth - 3 - 24, bottomY, 24, 24);
            setRegionAction(rightBtnSlot, 0, rightKey);
        }
    }

    /**
     * Loads the overlay separately. If it fails, the error is printed and titleOverlay stays null,
     * which drawPlaying checks; a failure to load the main image still throws.
     */
    private Image loadTitleImage(String path) throws IOException {
        try {
            titleOverlay = Image.createImage("/title_Eng.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Image.createImage(path);
    }

    /**
     * Advances to the next splash. It returns true while an image was loaded and false once all
     * three have shown.
     */
    public final boolean nextSplash() throws IOException {
        boolean done = false;
        splashImage = null;
        titleOverlay = null;
        // The previous image is released before loading the next, so two splash images are not
        // held at once.
        GameCanvas.collectGarbage();
        // splashPaths and splashDelays hold 3 entries, so only indices 0..2 load.
        if (++splashIndex >= 3)
            done = true;
        if (!done) {
            String path = splashPaths[splashIndex];
            if (splashIndex == 2) {
                splashImage = loadTitleImage(path);
            } else {
                splashImage = Image.createImage(path);
            }
            splashTimer = splashDelays[splashIndex];
            // The title enters state 91 and enables input at once; the earlier splashes use state
            // 90, which enables nothing and moves on when the timer runs out.
            if (splashIndex == 2) {
                setState(91);
                endState();
            } else {
                setState(90);
            }
        }
        return !done;
    }

    /**
     * Lowers the timer by one, which is how state 91, with its start value 0, reaches the negative
     * value that triggers state 92.
     */
    public final void countdownSplash() {
        splashTimer--;
    }

    /**
     * Builds the visible rows of menu index by filtering and substituting menuEntries, hands them
     * to setItems, and opens the list as state 10 for index 1 or state 50 otherwise.
     */
    public final void openMenu(int index) {
        System.out.println("openMenu(" + index + ")");
        // index selects a row of the menu tables; each entry of menuEntries is a menuItems index
        // that may be swapped or dropped below.
        canCancel = menuCanCancel[index];
        int[] entries = menuEntries[index];
        int[] rows = new int[entries.length];
        int count = 0;
        for (int i = 0; i < entries.length; i++) {
            int m = entries[i];
            // Settings entries (index 8) are taken as is, as far as languages are listed.
            if (index != 8)
                switch (m) {
                case 2:
                    // Entry 2 becomes 9 in a game, otherwise 3 once a level is active.
                    if (inGame)
                        m = 9;
                    else
                    if (currentLevel >= 0)
                        m = 3;
                    break;

                case 7:
                    if (!cheatsOn)
                        continue;
                    break;

                case 12:
                    if (languageNames == null || languageNames.length <= 1)
                        continue;
                    break;

                case 16:
                    if (index != 6 && volume > 0)
                        m = 15;
                    break;

                case 18:
                    continue;

                default:
                    break;
                }
            else if (m >= languageNames.length)
                continue;
            rows[count++] = m;
        }

        // Only the first count entries of rows are valid; dropped entries leave unused tail slots.
        setItems(index, rows, count);
        // A one-shot slide setup: the logo offsets are pushed out so update can animate them back
        // to 0. For centerX 120, xMax is -180, and slideX steps down to -200.
        if (slideIn) {
            int xMax = 60 - (centerX + 120);
            while (-slideOffset < 55)
                slideOffset -= 4;
            for (; slideX > xMax; slideX -= 50);
            slideTimer = 1;
            slideIn = false;
        }
        // Menus without music release the player before opening.
        if (!menuHasMusic[menuId])
            releasePlayer();
        openUi(index != 1 ? 50 : 10);
    }

    /**
     * Lays out help page index in the help width and opens state 51.
     */
    public final void openHelp(int index) {
        setText(index, font, helpStrings[index], measureBuf, helpWidth, 11);
        openUi(51);
    }

    public final void confirmPurchase() {
        // Full health and fewer than 5 gold each show a script line instead; otherwise the
        // purchase prompt is shown at a fixed cost of 5.
        if (hp == maxhp) {
            startScript(150);
            return;
        }
        if (gold < 5) {
            startScript(151);
            return;
        } else {
            currentTextValue = uiStrings[9];
            textPos = 0;
            MapRenderer.setSpeaker(1);
            GameCanvas.layoutText(font, currentTextValue, talkWidth, measureBuf);
            setState(2);
            return;
        }
    }

    /**
     * moveCursor(0) only lays out slot 0's text; setState then builds the soft keys and regions
     * for the shop.
     */
    public final void openShop() {
        cursorIndex = 0;
        moveCursor(0);
        setState(3);
    }

    /**
     * Moves the shop cursor by dir slots. Moves leaving 0..3 are ignored and keep the old text, so
     * dir +1 from slot 3 does nothing.
     */
    public final void moveCursor(int dir) {
        int slot = cursorIndex;
        slot += dir;
        if (slot < 0 || slot >= 4)
            return;
        cursorIndex = slot;
        currentTextValue = uiStrings[shopTextIds[cursorIndex]];
        GameCanvas.layoutText(font, currentTextValue, talkWidth, measureBuf);
        // Soft keys are rebuilt on a move because the buy key depends on the new slot's price and
        // purchase bit.
        if (dir != 0)
            refreshState();
    }

    /**
     * Starts the script whose records carry key iKey. The null text makes the first state-1 tick
     * fetch its first line.
     */
    public final void startScript(int iKey) {
        // These three keys are offset by progress, e.g. 120 with an offset of 3 looks up
        // records keyed 123; other keys are used as given.
        if (iKey == 120 || iKey == 130 || iKey == 160)
            iKey += progress;
        scriptKey = iKey;
        scriptPos = 0;
        lastCue = -1;
        cueEnd = -1;
        textDone = false;
        fastScroll = false;
        currentTextValue = null;
        openUi(1);
    }

    private void runScript() {
        // a script that has already started only continues with the entry that follows
        int start = scriptPos;
        // textDone starts true and stays true only if no record matches, which then ends the
        // script.
        for (textDone = true; scriptPos < scriptBytes.length; scriptPos += 4) {
            int key = scriptBytes[scriptPos] & 0xff;
            if (key == scriptKey) {
                textDone = false;
                break;
            }
            // When resuming, only the record at scriptPos is tested, so a script is a run of
            // consecutive records sharing one key.
            if (start > 0)
                break;
        }

        if (textDone) {
            finishScript();
            return;
        }
        textPos = 0;
        // The cue is signed, unlike the key and the text index.
        int cue = scriptBytes[scriptPos + 1];
        byte bDelta = scriptBytes[scriptPos + 2];
        // Cue 14 is replaced by the renderer's roomSpeaker value.
        if (cue == 14)
            cue = map.roomSpeaker;
        // Compared before lastCue is updated, so the portrait bounce restarts only when the
        // speaker changes between lines.
        boolean newSpeaker = lastCue != cue;
        int textIdx = scriptBytes[scriptPos + 3] & 0xff;
        currentTextValue = dialogueLines[textIdx];
        GameCanvas.layoutText(font, currentTextValue, talkWidth, measureBuf);
        layoutUi();
        lastCue = cue;
        cueEnd = cue + bDelta;
        MapRenderer.setSpeaker(lastCue);
        if (newSpeaker)
            bounceIndex = bounceOffsets.length;
        scriptPos += 4;
    }

    /**
     * First call reveals the rest of the line and clears the speaker. A call on a fully shown line
     * moves the script to its next record.
     */
    public final void skipText() {
        if (currentTextValue == null)
            return;
        boolean prev = textPos < currentTextValue.length();
        textPos = currentTextValue.length();
        if (prev)
            MapRenderer.setSpeaker(-1);
        else
            runScript();
    }

    /**
     * Outside state 1 only fastScroll and the soft keys change. In states 60 and 61 this speeds
     * the scroll to 16 pixels and removes the skip key.
     */
    public final void finishScript() {
        if (state == 1) {
            MapRenderer.setSpeaker(-1);
            textDone = true;
        }
        // Also removes soft key 6 from scrolling states on the next refresh.
        fastScroll = true;
        refreshState();
    }

    /**
     * Moves one character and then past any spaces. For "a  b" from position 0, it returns 3. A
     * null string or an end position returns pos unchanged.
     */
    private static int skipSpaces(String str, int pos, int delta) {
        if (str != null && pos < str.length()) {
            do {
                pos++;
            } while (pos < str.length() && str.charAt(pos) == ' ');
            return pos;
        }
        return pos;
    }

    /**
     * Paints the current state, then the soft-key buttons on top. The pressed sprite is chosen
     * from the slots saved by renderButtons.
     */
    public final void drawPlaying(Graphics gfx) {
        // Bit blinkTimer falls in mask 0xff0 for timer values 4 to 11.
        boolean blinkOn = (1 << blinkTimer & 0xff0) != 0;
        switch (state) {
        case 0:
            paintHud(gfx);
            paintPanel(gfx, menuAnimY);
            // Each tile's side is offsetX clamped to 24. It drops by stepX per column, and when
            // stepX is 0 by stepY per row. Moving right forward with panelOffset 10 gives sizes
            // 10, 9, 8 and so on across a row.
            if (panelDir != 0) {
                gfx.setColor(-14671824);
                int dx = panelTarget < 0 ? 0 : dirX[panelTarget];
                int dy = panelTarget < 0 ? 0 : dirY[panelTarget];
                int stepX = dx * panelDir;
                int stepY = dy * panelDir;
                int offsetX = panelOffset;
                int y = gridStartY;
                while (y < panelTop) {
                    int rowMid = y + 12;
                    if (stepX != 0)
                        offsetX = panelOffset;
                    // offsetX is reset per row only for horizontal moves; for vertical moves it
                    // carries over and shifts once per row.
                    for (int x = gridStartX; x < screenWidth; x += 24) {
                        int size;
                        if ((size = offsetX) > 24)
                            size = 24;
                        if (size > 0)
                            gfx.fillRect((x + 12) - (size >> 1), rowMid - (size >> 1), size, size);
                        offsetX -= stepX;
                    }

                    y += 24;
                    offsetX -= stepY;
                }

            }
            gfx.setColor(-10172240);
            gfx.fillRect(0, panelTop, screenWidth, screenHeight - panelTop);
            // Only the arrow for the current direction is drawn highlighted over the pad image.
            gfx.drawImage(padImage, padX, padY, Graphics.TOP | Graphics.LEFT);
            for (int i = 8; --i >= 0;) {
                if (getDirection() == i)
                    padArrowSprite.draw(gfx, padX + ConstantTables.padArrowX[i], padY + ConstantTables.padArrowY[i], i);
            }

            fireButtonSprite.draw(gfx, fireX, fireY, isHeld(0x4000) ? 1 : 0);
            zeroButtonSprite.draw(gfx, zeroX, zeroY, isHeld(0x0001) ? 1 : 0);
            break;

        case 1:
            paintHud(gfx);
            paintPanelFrame(gfx);
            // The portrait is drawn only once bounceIndex has counted below the array length, and
            // it rides 25 pixels above the box plus that frame's offset.
            if (cueEnd >= 0 && bounceIndex < bounceOffsets.length) {
                int iy = (boxY - 25) + bounceOffsets[bounceIndex];
                dialogSprite.draw(gfx, boxX + 6, iy, cueEnd);
            }
            if (currentTextValue != null)
                GameCanvas.drawText(gfx, font, currentTextValue, measureBuf, textPos, boxX + 6, boxY + 8, Graphics.LEFT, false);
            break;

        case 2:
            paintHud(gfx);
            paintSlots(gfx, 0);
            paintPrice(gfx, 0);
            paintPanelFrame(gfx);
            dialogSprite.draw(gfx, boxX + 6, boxY - 25, 1);
            GameCanvas.drawText(gfx, font, currentTextValue, measureBuf, textPos, boxX + 6, boxY + 8, Graphics.LEFT, false);
            // The cost line appears only once the whole prompt is revealed.
            if (textPos == currentTextValue.length()) {
                String str = GameCanvas.replaceWithInt(uiStrings[8], "%cost%", 5);
                int x = boxX + boxW - 6;
                int y = (boxY + boxH) - (font.lineHeight + 6);
                font.drawString(gfx, str, x, y, Graphics.TOP | Graphics.RIGHT);
            }
            break;

        case 3:
            paintHud(gfx);
            paintPrice(gfx, 0);
            paintPanelFrame(gfx);
            dialogSprite.draw(gfx, boxX + 6, boxY - 25, 2);
            int slotLeft = slotStartX;
            // A bought slot shows an empty tile; the cursor slot gets a 25-pixel outline 2 pixels
            // outside it.
            for (int slot = 0; slot < 4; slot++) {
                gfx.setColor(-1710664);
                gfx.fillRect(slotLeft, slotY, 22, 22);
                if ((purchased & 1 << slot) == 0)
                    GameSystem.drawIcon(gfx, shopItems[slot], slotLeft + 2, slotY + 2);
                if (slot == cursorIndex) {
                    gfx.setColor(-16777216);
                    gfx.drawRect(slotLeft - 2, slotY - 2, 25, 25);
                }
                slotLeft += 22 + slotSpacing;
            }

            int slotInfoY = (slotY + 22) + 10;
            int rowY = (boxY + boxH) - (font.lineHeight + 6);
            // An unbought item shows its description, name and price; a bought one shows
            // uiStrings[11], centred between the info row and the bottom row.
            if ((purchased & 1 << cursorIndex) == 0) {
                GameCanvas.drawText(gfx, font, currentTextValue, measureBuf, -1, centerX, slotInfoY, Graphics.HCENTER, false);
                int nameX = boxX + 6;
                int priceX = boxX + boxW - 6;
                String price = GameCanvas.replaceWithInt(uiStrings[8], "%cost%", shopPrices[cursorIndex]);
                font.drawString(gfx, uiStrings[shopNameIds[cursorIndex]], nameX, rowY, Graphics.TOP | Graphics.LEFT);
                font.drawString(gfx, price, priceX, rowY, Graphics.TOP | Graphics.RIGHT);
            } else {
                font.drawString(gfx, uiStrings[11], centerX, slotInfoY + rowY >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
            break;

        case 4:
            gfx.setColor(-14671824);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            // The image, a 10-pixel gap and the text are centred as one block on contentCenterY.
            int height = gameOverImage.getHeight();
            int yCard = 10 + measureBuf[1];
            yCard = contentCenterY - (height + yCard >> 1);
            gfx.drawImage(gameOverImage, centerX, yCard, Graphics.TOP | Graphics.HCENTER);
            yCard += height + 10;
            GameCanvas.drawText(gfx, fontWhite, currentTextValue, measureBuf, -1, centerX, yCard, Graphics.HCENTER, false);
            break;

        case 10:
            paintPanelFrame(gfx);
            int ty = 4 + font.lineHeight;
            gfx.setColor(-1710664);
            font.drawString(gfx, uiStrings[6], centerX, toolRowY, Graphics.TOP | Graphics.HCENTER);
            int sx = toolbarX;
            int sy = toolRowY + ty;
            for (int j = 0; j < 7; j++) {
                gfx.fillRect(sx, sy, 22, 22);
                // Shifts bind tighter than nothing here: slot j tests unlock bit 1 << (j + 1), so
                // slot 0 tests 2 and slot 6 tests 128.
                boolean owned = hasUnlock(1 << j + 1);
                int iconId = toolbarIcons[j];
                if (owned && iconId >= 0)
                    GameSystem.drawIcon(gfx, iconId, sx + 2, sy + 2);
                sx += 22 + toolGap;
            }

            // Levels 0 to 3 show two dungeon slots and the 7 by 7 map; any other level shows the
            // overworld image instead.
            if (currentLevel < 4) {
                int extraX = slotX;
                int extraY = slotRowY + ty + slotGap;
                for (int k = 0; k < 2; k++) {
                    gfx.fillRect(extraX, extraY, 22, 22);
                    if (hasDungeonFlag(1 << k)) {
                        // dungeonIcons entry -1 takes the current level's boss item, which is why
                        // this branch needs currentLevel below 4.
                        int icon = dungeonIcons[k];
                        if (icon < 0)
                            icon = bossItems[currentLevel];
                        GameSystem.drawIcon(gfx, icon, extraX + 2, extraY + 2);
                    }
                    extraY += 22 + slotGap;
                }

                boolean hasMap = hasDungeonFlag(1);
                font.drawString(gfx, uiStrings[7], centerX, slotRowY, Graphics.TOP | Graphics.HCENTER);
                int cx = 0;
                int cellX = gridX;
                int cellY = slotRowY + ty;
                // Cells step 14 pixels with a 12-pixel fill, wrapping to a new row after seven.
                for (int m = 0; m < 49; m++) {
                    byte cellType = cellTypes[m];
                    int rgb = -1710664;
                    boolean chestOpen = false;
                    boolean keyTaken = false;
                    if (cellType >= 0) {
                        int cellRoom = cellRooms[m] & 0xff;
                        boolean seen = testFlag(cellRoom, 31);
                        chestOpen = testFlag(cellRoom, 24);
                        keyTaken = testFlag(cellRoom, 23);
                        boolean isCurrent = cellRoom == roomId;
                        // The current room alternates with the blink; otherwise the current room,
                        // or one with flag 31 while the map flag is held, takes one colour, and
                        // other rooms take a dimmer one only when the map flag is held.
                        if (isCurrent && blinkOn) {
                            rgb = -12347175;
                        } else {
                            if (isCurrent || seen && hasMap)
                                rgb = -16555867;
                            else if (hasMap)
                                rgb = -7368846;
                        }
                    }
                    gfx.setColor(rgb);
                    gfx.fillRect(cellX + 1, cellY + 1, 12, 12);
                    // Edge bars and markers need the map flag. Only one marker is drawn, with bit
                    // 16 first unless flag 24 is set, then 32 unless flag 23 is set, then 64
                    // unless the level's boss is beaten.
                    if (cellType >= 0 && hasMap) {
                        if ((cellType & 1) > 0)
                            gfx.fillRect(cellX + 3, cellY, 8, 1);
                        if ((cellType & 2) > 0)
                            gfx.fillRect(cellX + 3, cellY + 1 + 12, 8, 1);
                        if ((cellType & 8) > 0)
                            gfx.fillRect(cellX, cellY + 3, 1, 8);
                        if ((cellType & 4) > 0)
                            gfx.fillRect(cellX + 1 + 12, cellY + 3, 1, 8);
                        int spriteX = cellX + 7;
                        int spriteY = cellY + 7;
                        if ((cellType & 16) > 0 && !chestOpen) {
                            markerSprite.draw(gfx, spriteX, spriteY, 0, Graphics.VCENTER | Graphics.HCENTER);
                        } else if ((cellType & 32) > 0 && !keyTaken) {
                            markerSprite.draw(gfx, spriteX, spriteY, 1, Graphics.VCENTER | Graphics.HCENTER);
                        } else if ((cellType & 64) > 0 && !isBossBeaten(currentLevel)) {
                            markerSprite.draw(gfx, spriteX, spriteY, 2, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    cellX += 14;
                    if (++cx >= 7) {
                        cx = 0;
                        cellX = gridX;
                        cellY += 14;
                    }
                }

            } else {
                // The shift covers the whole sum, centring the image between the toolbar bottom
                // and listY.
                int imgY = toolRowY + ty + 22 + listY >> 1;
                gfx.drawImage(overworldImage, centerX, imgY, Graphics.VCENTER | Graphics.HCENTER);
            }
            // The HUD row is drawn at y offset 3 here. At that offset paintPanel never draws the
            // item slot.
            paintPanel(gfx, 3);
            showCaption(gfx);
            break;

        case 50:
            paintBackground(gfx, menuId != 8);
            // The box and list are hidden until the logo slide has finished.
            if (slideTimer <= 0) {
                paintPanelFrame(gfx);
                showCaption(gfx);
            }
            break;

        case 51:
            paintBackground(gfx, true);
            paintPanelFrame(gfx);
            drawTextBox(gfx, 9, (boxY + 3) + 4, 1);
            applyClip(gfx);
            RotationTable prevSprite = buttonSprite;
            RotationTable nextSprite = buttonSprite;
            // Arrow buttons use the pressed sprite while key bits 1024 or 2048 are held.
            if (isHeld(1024))
                prevSprite = buttonDownSprite;
            if (isHeld(2048))
                nextSprite = buttonDownSprite;
            prevSprite.draw(gfx, arrowLeftX, bottomY, 6);
            nextSprite.draw(gfx, arrowRightX, bottomY, 5);
            break;

        case 60:
        case 61:
            gfx.setColor(-14671824);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            // Clipping to contentHeight keeps the scrolling text off the soft-key row; applyClip
            // then restores the full clip.
            gfx.setClip(0, 0, screenWidth, contentHeight);
            GameCanvas.drawText(gfx, fontWhite, currentTextValue, measureBuf, -1, centerX, scrollOffset, Graphics.HCENTER, true);
            applyClip(gfx);
            break;

        case 90:
        case 91:
            gfx.setColor(state == 91 ? -10993546 : -1);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            if (splashIndex == 2) {
                // A title narrower than the screen is centred; a wider one is anchored at the
                // top-left corner.
                if (splashImage.getWidth() < screenWidth) {
                    gfx.drawImage(splashImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    gfx.drawImage(splashImage, 0, 0, 0);
                }

                gfx.setColor(13552309);
                gfx.fillRect(screenWidth - 2 - font.stringWidth("\u00a9 2013 Example Games."), 2, font.stringWidth("\u00a9 2013 Example Games.") + 2, font.stringHeight("\u00a9 2013 Example Games.") + 2);
                font.drawString(gfx, "\u00a9 2013 Example Games.", screenWidth - 1, 3, Graphics.TOP | Graphics.RIGHT);
                // The overlay sits centred 25 pixels above the bottom edge, only when it loaded.
                if (titleOverlay != null)
                    gfx.drawImage(titleOverlay, screenWidth / 2 - titleOverlay.getWidth() / 2, screenHeight - 25 - titleOverlay.getHeight(), 0);
            } else {
                gfx.drawImage(splashImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            }
            // In state 91 the prompt text blinks over a full-width band near the bottom.
            if (state == 91 && blinkOn) {
                int y = screenHeight - (8 + font.lineHeight);
                gfx.setColor(-460578);
                gfx.fillRect(0, y - 1, screenWidth, font.lineHeight);
                font.drawString(gfx, currentTextValue, centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
            break;

        case 92:
            if (!showLoading)
                break;
            paintBackground(gfx, false);
            int lh = footerImage.getHeight() - font.ascent;
            int y = 55 + screenHeight - lh >> 1;
            int fullWidth = font.stringWidth(currentTextValue);
            // Gives 1 to 3 trailing dots, cutting 2, 1 or 0 characters off the text; loadStep
            // below 4 makes the remainder negative and the substring fails, and the text must be
            // at least 2 characters.
            int dots = 1 + (loadStep - 4) % 3;
            String dotted = currentTextValue.substring(0, (currentTextValue.length() + dots) - 3);
            gfx.setColor(-460578);
            gfx.fillRect(0, y - 1, screenWidth, font.lineHeight);
            // The text is drawn left-aligned from where the full text would start when centred, so
            // it does not shift as dots are cut.
            font.drawString(gfx, dotted, centerX - (fullWidth >> 1), y, Graphics.TOP | Graphics.LEFT);
            break;

        default:
            break;
        }
        // Uses the slots saved by renderButtons, so regions must have been built for the current
        // soft keys.
        int leftKey = getSoftKey(0);
        int rightKey = getSoftKey(1);
        if (leftKey >= 0) {
            RotationTable spr = buttonSprite;
            if (isRegionPressed(leftBtnSlot))
                spr = buttonDownSprite;
            spr.draw(gfx, 3, bottomY, softKeyFrames[leftKey], Graphics.TOP | Graphics.LEFT);
        }
        if (rightKey >= 0) {
            RotationTable spr = buttonSprite;
            if (isRegionPressed(rightBtnSlot))
                spr = buttonDownSprite;
            spr.draw(gfx, screenWidth - 3, bottomY, softKeyFrames[rightKey], Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Paints a plain background with two centred lines, skipped until uiStrings are loaded.
     */
    public final void drawPaused(Graphics gfx) {
        applyClip(gfx);
        gfx.setColor(-460578);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        if (uiStrings != null) {
            font.drawString(gfx, uiStrings[0], centerX, centerY - font.lineHeight, Graphics.TOP | Graphics.HCENTER);
            font.drawString(gfx, uiStrings[3], centerX, centerY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Paints the menu backdrop and, when withLogo is set, the logo in its current slide phase.
     */
    private void paintBackground(Graphics gfx, boolean withLogo) {
        // For one phase, after both slides have finished but slideTimer is still positive, the
        // whole screen is filled white instead.
        if (slideTimer > 0 && slideOffset == 0 && slideX == 0) {
            gfx.setColor(-1);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        gfx.setColor(-10993546);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        gfx.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        gfx.drawImage(footerImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        if (withLogo) {
            int x = centerX - 60;
            // During the slide, frame 1 drops from above while frame 2 moves in from the left;
            // frame 3 is added once the vertical part is done. Frame 0 is the resting logo.
            if (slideTimer > 0) {
                slideSprite.draw(gfx, x, 6 + slideOffset, 1);
                slideSprite.draw(gfx, x + slideX, 6, 2);
                if (slideOffset == 0)
                    slideSprite.draw(gfx, x, 6, 3);
            } else {
                slideSprite.draw(gfx, x, 6, 0);
            }
        }
    }

    /**
     * Draws the heading, the rows, the description and the selection pointer at listY, using the
     * same spacing as renderButtons.
     */
    private void showCaption(Graphics gfx) {
        int cornerX = 0;
        int cornerY = 0;
        int posY = listY;
        // A heading gets two 4-pixel bars, at listY and 16 pixels lower, each with a 2-pixel inner
        // stripe and sprite ends, and pushes the rows down 28 pixels.
        if (headingId >= 0) {
            String captionText = menuItems[headingId];
            int textWidth = font.stringWidth(captionText);
            int textX = centerX - (textWidth >> 1);
            int textY = posY + 6;
            int barLeft = textX + 14 - 11;
            int barRight = textX + textWidth + 11 - 14;
            int y = posY + 20 - 4;
            font.drawString(gfx, captionText, textX, textY, Graphics.TOP | Graphics.LEFT);
            sideSprite.draw(gfx, barLeft - 14, posY, 0);
            sideSprite.draw(gfx, barRight, posY, 1);
            gfx.setColor(-14333070);
            gfx.fillRect(barLeft, posY, barRight - barLeft, 4);
            gfx.fillRect(barLeft, y, barRight - barLeft, 4);
            gfx.setColor(-149210);
            gfx.fillRect(barLeft, posY + 1, barRight - barLeft, 2);
            gfx.fillRect(barLeft, y + 1, barRight - barLeft, 2);
            posY += 28;
        }
        for (int i = 0; i < rowCount; i++) {
            String txt = getItemText(i);
            int tx = centerX - (font.stringWidth(txt) >> 1);
            font.drawString(gfx, txt, tx, posY, Graphics.TOP | Graphics.LEFT);
            if (i == selection) {
                // The pointer is placed 32 pixels left of the selected label and 2 pixels lower.
                cornerX = tx - 32;
                cornerY = posY + 2;
            }
            posY += font.lineHeight + 4;
        }

        // Uses measureBuf as left by layoutUi's description layout.
        if (descriptionId >= 0) {
            posY += 14;
            GameCanvas.drawText(gfx, font, menuItems[descriptionId], measureBuf, -1, centerX, posY, Graphics.HCENTER, false);
        }
        if (selection >= 0)
            gfx.drawImage(pointerImage, cornerX, cornerY, Graphics.TOP | Graphics.LEFT);
        if (menuId == 0) {
            gfx.setColor(13552309);
            gfx.fillRect(screenWidth - 2 - font.stringWidth("\u00a9 2013 Example Games."), bottomY - 4 - font.stringHeight("\u00a9 2013 Example Games."), font.stringWidth("\u00a9 2013 Example Games.") + 2, font.stringHeight("\u00a9 2013 Example Games.") + 2);
            font.drawString(gfx, "\u00a9 2013 Example Games.", screenWidth - 1, bottomY - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public abstract String getItemText(int i);

    /**
     * Draws the map shifted down by topBarY, then fills above and below the 182-pixel band. On
     * screens wider than 252 it also fills equal side margins, for example 14 pixels each at 280.
     */
    private void paintHud(Graphics gfx) {
        gfx.translate(0, topBarY);
        map.drawMap(gfx);
        gfx.translate(0, -topBarY);
        gfx.setColor(-15397092);
        gfx.fillRect(0, 0, screenWidth, topBarY);
        gfx.fillRect(0, topBarY + bandHeight, screenWidth, screenHeight - (topBarY + bandHeight));
        int margin = screenWidth - 252 >> 1;
        if (margin > 0) {
            gfx.fillRect(0, topBarY, margin, bandHeight);
            gfx.fillRect(screenWidth - margin, topBarY, margin, bandHeight);
        }
    }

    public final void drawTalkMarker(Graphics gfx, int x, int y) {
        gfx.drawImage(talkMarkerImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws hearts, gold, keys for levels below 4 and, only at offset 0, the selected item slot
     * when hasUsableItem allows.
     */
    private void paintPanel(Graphics gfx, int yOffset) {
        paintSlots(gfx, yOffset);
        paintPrice(gfx, yOffset);
        if (currentLevel < 4) {
            hudSprite.draw(gfx, 180, yOffset + 1, 4);
            int values[] = {
                keys[currentLevel]
            };
            paintCostIcons(gfx, values, 178, yOffset + 2);
        }
        // The icon is shown only when the item is owned; otherwise only the empty slot image is
        // drawn.
        if (yOffset == 0 && hasUsableItem()) {
            int iconY = (topBarY + bandHeight) - 25;
            gfx.drawImage(itemSlotImage, 8, iconY, Graphics.TOP | Graphics.LEFT);
            if ((items & itemMasks[currentIcon]) > 0) {
                itemSlotSprite.draw(gfx, 11, iconY + 3, currentIcon);
                GameSystem.drawIcon(gfx, itemIcons[currentIcon], 11, iconY + 3);
            }
        }
    }

    /**
     * One tile per two hit points: frame 0 when both halves are filled, 1 for half, 2 for empty.
     * With hp 3 and maxhp 6 this draws full, half, empty.
     */
    private void paintSlots(Graphics gfx, int yOffset) {
        int tileX = 8;
        int y = yOffset + 1;
        for (int i = 0; i < maxhp; i += 2) {
            // This local shadows the state field inside the loop.
            int state = 2;
            if (i + 1 < hp)
                state = 0;
            else
            if (i < hp)
                state = 1;
            hudSprite.draw(gfx, tileX, y, state);
            tileX += 14;
        }

    }

    /**
     * Gold is split into three digits and right-aligned to end near x 218, beside the icon at x
     * 220.
     */
    private void paintPrice(Graphics gfx, int yOffset) {
        hudSprite.draw(gfx, 220, yOffset + 1, 3);
        int digits[] = GameCanvas.splitDigits(gold, 3);
        int x = 220 - 2;
        int y = yOffset + 1 + 1;
        paintCostIcons(gfx, digits, x, y);
    }

    /**
     * Draws from the last digit leftward, moving x left by each digit's width minus one before
     * drawing, so the number ends at x. A 7-pixel digit moves x by 6.
     */
    private void paintCostIcons(Graphics gfx, int digits[], int x, int y) {
        for (int i = digits.length; --i >= 0;) {
            int idx = digits[i];
            x += 1 - ConstantTables.digitWidths[idx];
            digitSprite.draw(gfx, x, y, idx);
        }

    }

    public abstract boolean hasUnlock(int i);

    public abstract boolean hasDungeonFlag(int i);

    public abstract boolean hasUsableItem();

    public abstract boolean testFlag(int i, int j);

    public abstract boolean isBossBeaten(int i);

    /**
     * Fills the current box and draws an outer border plus an inner one 2 pixels in.
     */
    private void paintPanelFrame(Graphics gfx) {
        gfx.setColor(-460578);
        gfx.fillRect(boxX, boxY, boxW, boxH);
        gfx.setColor(-12175552);
        gfx.drawRect(boxX, boxY, boxW - 1, boxH - 1);
        gfx.setColor(-14333070);
        gfx.drawRect(boxX + 2, boxY + 2, boxW - 5, boxH - 5);
    }

    /**
     * Passes a touch or key action of the given type and value to the subclass.
     */
    public final void onCommand(int type, int value) {
        applyAction(type, value);
    }

    public abstract void applyAction(int i, int j);

    /**
     * In the shop, a touch on a slot other than the cursor's moves the cursor there by the
     * relative difference.
     */
    public final void updateSelection() {
        switch (state) {
        case 3:
            if (slotRegions == null)
                return;
            // Moving by j - cursorIndex lands on slot j, so moveCursor's range check always passes
            // here.
            for (int j = 0; j < 4; j++)
                if (isRegionPressed(slotRegions[j]) && j != cursorIndex)
                    moveCursor(j - cursorIndex);

            break;

        default:
            break;
        }
    }

    /**
     * Loads the fonts and common images and fixes all screen geometry; it must run before layoutUi
     * or any drawing.
     */
    public final void initLayout() {
        font = new BitmapFont("/font-pp_9x10.cf");
        fontWhite = new BitmapFont("/font-pp-white_9x10.cf");
        // The resource is read in sequence, so the order of these reads must match its contents.
        openResource("/preload.bin");
        bgImage = readImage();
        footerImage = readImage();
        sideSprite = readSprite(14, 20);
        pointerImage = readImage();
        buttonSprite = readSprite(24, 24);
        buttonDownSprite = readSprite(24, 24);
        closeResource();
        // screenWidth, screenHeight and centerX are read only after updateSize.
        updateSize();
        bottomY = screenHeight - 27;
        arrowLeftX = centerX - 25;
        arrowRightX = centerX + 1;
        contentHeight = bottomY - 1;
        contentCenterY = contentHeight >> 1;
        topBarY = 14;
        bandHeight = 182;
        panelTop = topBarY + bandHeight;
        helpWidth = screenWidth - 18;
        talkWidth = screenWidth - 28;
        minBoxHeight = font.linesHeight(5);
        // panelTop ends at 14 + 182 + 7 = 203.
        panelTop += topBarY >> 1;
        padX = 4;
        padY = panelTop + 8;
        fireX = screenWidth - 54;
        fireY = panelTop + 8 + 24;
        zeroX = screenWidth - (54 + 16);
        zeroY = panelTop + 8;
        // The tile grid rounds up: for a 240-pixel screen, gridCols is 10; for 203 pixels,
        // gridRows is 9.
        for (int i = 0; i < screenWidth; i += 24)
            gridCols++;

        for (int j = 0; j < panelTop; j += 24)
            gridRows++;

        // The grid is centred, so an overshoot splits evenly; for 9 rows over 203 pixels,
        // gridStartY is -7.
        gridStartX = screenWidth - gridCols * 24 >> 1;
        gridStartY = panelTop - gridRows * 24 >> 1;
    }

    /**
     * Reads the game sprites, images and script bytes from one resource in a fixed order;
     * startScript needs scriptBytes loaded here.
     */
    public final void initSprites() {
        openResource("/ui.bin");
        slideSprite = readSprite(120, 49);
        hudSprite = readSprite(12, 12);
        digitSprite = readSprite(7, 10);
        itemSlotImage = readImage();
        itemSlotSprite = readSprite(18, 18);
        markerSprite = readSprite(10, 10);
        dialogSprite = readSprite(36, 30);
        talkMarkerImage = readImage();
        overworldImage = readImage();
        gameOverImage = readImage();
        // These bytes are the 4-byte records runScript searches.
        scriptBytes = readBytes();
        padImage = readImage();
        padArrowSprite = readSprite(14, 14);
        fireButtonSprite = readSprite(50, 50);
        zeroButtonSprite = readSprite(24, 24);
        closeResource();
    }

    public final String[] loadStrings(String s) {
        // locale-specific files are prefixed with the language code
        boolean shared = (s == "/locales.bin" || s == "/langs.bin");
        // With prefix "fr", "/menu.bin" becomes "/fr_menu.bin"; the two shared lists keep their
        // names.
        if (!shared && localePrefix != null)
            s = "/" + localePrefix + "_" + s.substring(1);
        return super.loadStrings(s);
    }

    /**
     * Reloads all localized string tables, for example after a language change, and puts the app
     * version into the first help page.
     */
    public final void loadMenuData() {
        String version;
        menuItems = null;
        uiStrings = null;
        helpStrings = null;
        dialogueLines = null;
        // The old tables are dropped and garbage collected before loading, so two sets are not
        // held at once.
        GameCanvas.collectGarbage();
        menuItems = loadStrings("/menu.bin");
        uiStrings = loadStrings("/misc.bin");
        helpStrings = loadStrings("/help.bin");
        dialogueLines = loadStrings("/dialogue.bin");
        version = midlet.getAppProperty("MIDlet-Version");
        // Only the first help page gets the %version% substitution.
        if (helpStrings != null)
            helpStrings[0] = GameCanvas.replace(helpStrings[0], "%version%", version);
    }

    static  {
        // 49 cells form the 7 by 7 map grid drawn on the map screen.
        cellTypes = new byte[49];
        cellRooms = new byte[49];
    }
}
