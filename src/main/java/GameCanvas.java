/*
 * Abstract full-screen game canvas that handles key input, wrapped and scrolling text, sound
 * playback, reading resource streams, record storage and small numeric helpers. keyPressed and
 * keyReleased turn key codes into bit masks in heldKeys and pressedKeys. pollInput runs once per
 * frame: it handles restoring after the canvas was hidden, resumes from pause, calls tick, sends
 * each pressed bit to onButton, and passes at most one command to onCommand. Text laid out by
 * layoutText goes into an int buffer that drawText and drawTextBox read back. The read helpers all
 * use the one resourceStream, so openResource must come before them and closeResource after.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply the drawing, tick, resume, button and command hooks. This class decides when
 * each hook is called and what command codes it receives.
 */
public abstract class GameCanvas extends Canvas implements PlayerListener, ConstantTables
{
    /**
     * Set by sizeChanged. While true, paint draws only the unsupported-orientation message.
     */
    private boolean landscape = false;
    /**
     * Maps a keypadOrder index to soft key slot 0 or 1: indices 3 to 6 go to slot 1 and the rest
     * to slot 0. setSoftKey and pollInput both use it.
     */
    private static final int[] buttonGroup = {0, 0, 0, 1, 1, 1, 1, 0};
    /**
     * Direction index order used by getDirection and by the mask tables below: up, down, left,
     * right, then the four diagonals.
     */
    public static final int[] keypadOrder = {
        KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9
    };
    private static int[] joystickMasks;
    private static int[] keypadMasks;

    /**
     * Each row is a sequence of key masks. comboSteps holds how far the player has got through
     * each row.
     */
    private static int[][] comboSequences;

    public int screenWidth;
    public int screenHeight;
    /**
     * Half the screen size, recomputed by updateSize; for example 240x320 gives 120,160.
     */
    public int centerX;
    public int centerY;
    public long timestamp;
    /**
     * 0 means no list or text is active, 1 is list mode (setItems) and 2 is scrolling text mode
     * (setText). pollInput reads it to decide which commands the keys produce.
     */
    public int inputMode;
    public int menuId;
    public int rowCount;
    /**
     * Highlighted row in list mode. It is -1 right after setItems, so the first down press selects
     * row 0 and the first up press wraps to the last row.
     */
    public int selection;
    /**
     * Held by reference; setItemValue writes straight into the caller's array.
     */
    public int[] itemValues;
	public int textId;
    /**
     * Width passed to layoutText as the wrap width. drawTextBox also uses it as the clip width.
     */
    private int textWidth;
    /**
     * Visible height of the text box: the height of 11 lines, or the text height if that is
     * smaller.
     */
    public int viewHeight;
    private int textHeight;
    private String textString;
    /**
     * The same array the caller passed to setText, filled in by layoutText.
     */
    private int[] textLayout;
    private BitmapFont textFont;
    /**
     * Pixel distance the text has scrolled up. It always changes by whole line heights.
     */
    private int scrollOffset;
    /**
     * Decremented each unpaused frame while it is zero or more. Held-key scrolling happens only
     * when it is zero or less.
     */
    private int cooldown;
    /**
     * Slide offset for the scroll animation. A one-line scroll sets it to plus or minus the line
     * height, and pollInput eases it back to zero by 6 pixels per frame. drawTextBox adds it to
     * the text position.
     */
    private int scrollRemainder;
    /**
     * Set by hideNotify and handled on the next pollInput, so the restore runs on the game thread.
     */
    private boolean needsRestore;
    private boolean pauseRequested;

    public boolean inputEnabled;
    public boolean paused;

    // Input
    private int[] comboSteps = new int[1];
    /**
     * Bits of the keys currently down. keyPressed sets them and keyReleased clears them.
     */
    public int heldKeys;
    /**
     * Bits pressed since the last pollInput. They are kept after release, so a tap between two
     * frames still counts. pollInput consumes them one bit at a time.
     */
    private int pressedKeys;
    /**
     * Mask bits for the left and right soft keys. They sit above the 15 bits used by the digits,
     * directions and fire.
     */
    private static final int[] softKeyMasks;
    /**
     * A keypadOrder index waiting to be handled by pollInput, or -1 when nothing is queued.
     */
    public int queuedKey = -1;
    /**
     * For each soft key slot, the keypadOrder index last set by setSoftKey, or -1 when unset.
     */
    private int[] softKeyStates = {-1, -1};
    private boolean[] softKeyEnabled = {true, true};

    private static final String[] mimeTypes;
    /**
     * Set to null when a player cannot be created during loadSounds. playSound and startPlayer
     * then refuse every track.
     */
    private String mimeType;
    /**
     * Raw bytes for each track, kept so startPlayer can build a new player when no cached one
     * exists.
     */
    private byte[][] soundData;
    private Player[] players;
    private Player currentPlayer;
    private int currentTrack = -1;
    /**
     * Loop count of the current track; -1 means endless, as MMAPI setLoopCount defines it.
     */
    private int loopCount;
    /**
     * The track started with endless looping, or -1. playSound will not restart that track, and
     * the restore step in pollInput uses it to decide whether to resume sound.
     */
    private int resumeTrack = -1;
    /**
     * Range 0 to 100. 0 stops resumeSound from starting playback. A level is set on the player
     * only for values strictly between 0 and 100.
     */
    public int volume = 100;
    public boolean soundEnabled = true;

    /**
     * Set to 1 after a successful playSound and decremented at the start of each unpaused frame.
     * This limits sound starts to one per frame.
     */
    private int playCooldown;
    private boolean wasPlaying;

    /**
     * The single stream that every read helper uses. openResource sets it and closeResource clears
     * it.
     */
    private DataInputStream resourceStream;

    /**
     * Created on first use by randomInt, seeded from the clock.
     */
    private static Random random;

    static {
        // Direction masks of the joystick keys, indexed like keypadOrder
        joystickMasks = new int[] {
            1024, 2048, 4096, 8192, 5120, 9216, 6144, 10240
        };

        // Direction masks of the numeric keypad, indexed like keypadOrder
        keypadMasks = new int[] {
            4, 256, 16, 64, 2, 8, 128, 512
        };

        comboSequences = new int[][] {
            {2, 512, 128, 512}
        };
        // Left and right soft key masks, the same values that keyToMask returns for key codes -6
        // and -7.
        softKeyMasks = new int[] {
            32768, 65536
        };

        // Audio

        mimeTypes = new String[] {
            "audio/midi", "audio/amr", "audio/x-wav"
        };
    }

    /**
     * Makes this canvas current, waits one second (an interrupt is ignored), then yields until the
     * display reports this canvas as current. The constructor does not return before that happens.
     */
    public GameCanvas(Display display) {
        setFullScreenMode(true);
        display.setCurrent(this);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        while (display.getCurrent() != this)
            Thread.yield();
    }

    /**
     * Copies the canvas size into the public fields and halves it with shifts to get the centre.
     */
    public final void updateSize() {
        int width = getWidth();
        int height = getHeight();
        screenWidth = width;
        screenHeight = height;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    /**
     * Resets the clip to the full recorded screen size, which undoes a narrower clip such as the
     * one drawTextBox sets.
     */
    public final void applyClip(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Counts as landscape only when the width exceeds the height by more than 12: 320x240 does
     * (320 > 252), 240x250 does not.
     */
    protected void sizeChanged(int width, int height) {
        landscape = width > height + 12;
    }

    /**
     * Picks one of three renderings: the orientation message, drawPaused, or drawPlaying.
     */
    public void paint(Graphics graphics) {
        if (landscape) {
            String[][] messages = {{
            	"Landscape mode", "not supported!", "Return to normal", "mode to continue."
            },{
            	"Modo paisaje no soportado! Volver a modo normal para continuar."
            },{
           		"Querformatsmodus", "wird nicht", "unterst\u00fctzt! Um", "fortzufahren, gehe", "zur\u00fcck in den", "normalen Modus."
            },{
                "Le mode Paysage", "n'est pas pris en", "charge. Pour continuer,", "revenir en mode normal."	
            },{
                "Formato orizzontale", "non supportato! Torna", "al modo normale", "per continuare."
            },{
                "Landscape mode", "not supported!", "Return to normal", "mode to continue.",
                }

            };
            // Uses getWidth and getHeight directly rather than screenWidth, which may still hold
            // the old size.
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0x000000);

            int i;
            // Only the first message set is drawn, one string per row, centred horizontally, 20
            // pixels apart starting at y=10.
            for (i =  0; i < messages[0].length; ++i)
                graphics.drawString(messages[0][i], getWidth() >> 1, 10 + i * 20, Graphics.HCENTER | Graphics.TOP);

            return;
        }

        if (paused) {
            drawPaused(graphics);
            return;
        }

        drawPlaying(graphics);
    }

    /**
     * serviceRepaints blocks until the queued paint has finished, so the frame is on screen when
     * this returns.
     */
    public final void flushFrame() {
        Thread.yield();
        repaint();
        serviceRepaints();
    }

    public abstract void drawPlaying(Graphics graphics);

    public abstract void drawPaused(Graphics graphics);

    public final void resetInputMode() {
        inputMode = 0;
    }

    /**
     * Reads the layout from index 2 in groups of four (width, y offset, start index, length). It
     * stops at the -1 terminator or once charCount characters are drawn; a negative charCount
     * means the whole text. With clip set, lines above the clip are skipped and are not counted
     * toward charCount. The first line starting at or below the clip bottom ends the drawing.
     */
    public static void drawText(Graphics graphics, BitmapFont font, String text, int[] layout, int charCount, int x, int y, int anchor, boolean clip) {
        int clipTop = 0, clipBottom = 0;

        if (clip) {
            clipTop = graphics.getClipY();
            clipBottom = clipTop + graphics.getClipHeight();
        }

        int totalChars = charCount < 0 ? text.length() : charCount;
        int charsDrawn = 0;

        for (int i = 2; charsDrawn < totalChars && i < layout.length; ) {
            int lineWidth = layout[i++];

            if (lineWidth < 0) break;

            int lineY     = y + layout[i++];
            int startChar = layout[i++];
            int lineLen   = layout[i++];
            // Cuts the last line short to show text partially: with charCount 10 and lines of 8
            // and 6 characters, the second line draws only 2.
            if (lineLen > totalChars - charsDrawn)
            	lineLen = totalChars - charsDrawn;
            
            if (clip) {
                // A line is skipped only when even its ascent line is above the clip top. A line
                // partly inside the clip is still drawn.
                int top = lineY + font.ascent;
                if (top < clipTop) continue;
                if (lineY >=clipBottom) return;
            }

            // HCENTER centres each line on x using its own width; any other anchor left-aligns.
            int drawX = anchor == Graphics.HCENTER ? x - (lineWidth >> 1) : x;

            // Every line is drawn left/top from drawX, whatever anchor was passed; the anchor only
            // changes drawX.
            font.drawChars(graphics, text.substring(startChar, startChar + lineLen).toCharArray(), drawX, lineY, Graphics.LEFT | Graphics.TOP);
            charsDrawn += lineLen;
        }
    }

    // Fills the buffer with [0] widest line, [1] total height, then width, y, start and length
    // of each line, terminated by -1.
    public static int[] layoutText(BitmapFont font, String text, int maxLineWidth, int[] fontBuffer) {
        // Scans the characters, adding each glyph advance plus charSpacing between characters. The
        // last space after a word is remembered as the break point, and a line is recorded when
        // the width overflows, a tag follows text, or the text ends. The scan then restarts at the
        // next line's start. Example with advance 5, spacing 1, space 3 and width 20 on "ab cd
        // ef": 'c' reaches 21, so "ab" is recorded with width 11. The leading space is dropped,
        // and "cd" and "ef" follow the same way. The text must not be empty, and the buffer needs
        // 3 + 4 per line entries.
        int breakChar = 0, newlineChar = 0;
        boolean tagSeen = false, atNewline = false;
        boolean finished = false;
        int lineStart = 0;
        int pos = 0;
        int lineWidthAtBreak = 0;
        int lineWidth = 0;
        int maxLine = 0;
        int lastWordEnd = 0;
        int bufferIndex = 2;
        int y = 0;
        int line = 0;

        char[] chars = text.toCharArray();

        while (true) {
            if (atNewline) {
                atNewline = false;

                // No space was seen in this line, so the word is cut before the overflowing
                // character: the line ends at pos-1 and the next line starts at pos.
                boolean noBreakFound = breakChar <= lineStart;

                if (noBreakFound) {
                    breakChar = pos - 1;
                    newlineChar = pos;
                }

                fontBuffer[bufferIndex++] = lineWidthAtBreak;
                fontBuffer[bufferIndex++] = y;
                fontBuffer[bufferIndex++] = lineStart;
                fontBuffer[bufferIndex++] = breakChar + 1 - lineStart;
                // Setting tagSeen here makes the next pass rewind pos to the new lineStart and
                // reset both widths.
                lineStart = newlineChar;
                tagSeen = true;

                if (lineWidthAtBreak > maxLine)
                    maxLine = lineWidthAtBreak;

                // The last line's top plus the ascent becomes buffer[1]. With ascent 8 and
                // lineHeight 10, two lines give 10 + 8 = 18.
                line = y + font.ascent;
                y += font.lineHeight;
                continue;
            }

            if (tagSeen) {
                tagSeen = false;
                pos = lineStart;
                lineWidth = 0;
                lineWidthAtBreak = 0;
            }

            if (finished) {
                fontBuffer[0] = maxLine;
                fontBuffer[1] = line;
                fontBuffer[bufferIndex] = -1;
                return fontBuffer;
            }

            char ch = chars[pos];

            // Spacing goes before every character except the first of the line, including spaces
            // and tag brackets.
            if (lineStart != pos)
                lineWidth += font.charSpacing;

            if (ch == '<') {
                // Text before a tag ends the current line at its last word. The tag is handled on
                // the rescan, when it starts the line.
                if (lineStart < pos) {
                    atNewline = true;
                    newlineChar = pos;
                    breakChar = lastWordEnd;
                    lineWidthAtBreak = lineWidth;
                    continue;
                }
                // Expects at least three characters after '<' and a closing '>' later in the text.
                // A "brk" tag adds one extra empty line height.
                String tag = new String(chars, pos + 1, 3);

                if (tag.equals("brk"))
                    y += font.lineHeight;

                while (chars[pos] != '>')
                    ++pos;

                // The tag takes no width. After pos++ below, scanning resumes at the character
                // following '>'.
                lineStart = pos + 1;
            } else if (ch == ' ') {
                // Only the first space after a word records the break, with the width minus that
                // trailing spacing, so the width of a break line ends at the word's last glyph.
                if (breakChar != lastWordEnd) {
                    breakChar = lastWordEnd;
                    lineWidthAtBreak = lineWidth - font.charSpacing;
                }

                // Spaces at the start of a line are dropped by moving the line start past them.
                if (lineStart == pos) {
                    lineStart++;
                    breakChar = lineStart;
                } else
                    lineWidth += font.spaceWidth;
            } else {
                // The last non-space character becomes the inclusive end of the line when it
                // breaks.
                lastWordEnd = pos;
                int charWidth = font.charAdvance(ch);
                lineWidth += charWidth;

                // A maxLineWidth of zero or less turns wrapping off. The next line starts just
                // after the break, so a space there is then dropped by the leading-space rule.
                if (maxLineWidth > 0 && lineWidth > maxLineWidth) {
                    atNewline = true;
                    newlineChar = breakChar + 1;

                    // With no break point, the recorded width is the width before the overflowing
                    // character was added.
                    if (breakChar <= lineStart)
                        lineWidthAtBreak = lineWidth - charWidth;
                    continue;
                }
            }

            pos++;

            // The end of the text forces a final line that ends at the last non-space character,
            // and then the buffer is finished.
            if (pos >= chars.length) {
                atNewline = true;
                finished = true;
                breakChar = lastWordEnd;
                lineWidthAtBreak = lineWidth;
            }
        }
    }

    /**
     * Enters list mode with nothing highlighted.
     */
    public final void setItems(int menu, int[] values, int rows) {
        menuId = menu;
        itemValues = values;
        rowCount = rows;
        selection = -1;
        inputMode = 1;
    }

    /**
     * Writing a value also switches back to list mode.
     */
    public final void setItemValue(int index, int value) {
        itemValues[index] = value;
        inputMode = 1;
    }

    /**
     * Lays out the text into the caller's buffer, which textLayout then shares. The view is
     * limited to 11 lines, and scrolling restarts at the top in text mode.
     */
    public final void setText(int textId, BitmapFont font, String text, int[] layout, int maxWidth, int fontId) {
    	this.textId = textId;
        textFont = font;
        textString = text;
        textLayout = layoutText(textFont, text, maxWidth, layout);
        textWidth = maxWidth;
        viewHeight = font.linesHeight(11);
        if (layout[1] < viewHeight)
            viewHeight = layout[1];
        scrollOffset = 0;
        textHeight = layout[1];
        scrollRemainder = 0;
        inputMode = 2;
    }

    /**
     * Clips to a box at x=9 and centres each line on the box middle. Shifting y by scrollRemainder
     * - scrollOffset makes a one-line scroll slide in over a few frames instead of jumping.
     */
    public final void drawTextBox(Graphics graphics, int textId, int y, int centerId) {
        graphics.setClip(9, y, textWidth, viewHeight);
        drawText(graphics, textFont, textString, textLayout, -1, 9 + (textWidth >> 1), y + scrollRemainder - scrollOffset, Graphics.HCENTER, true);
    }

    /**
     * Up is allowed while the offset is positive. Down is allowed while the view bottom is above
     * the text end: with textHeight 150, viewHeight 110 and lineHeight 10, scrolling down stops at
     * offset 40.
     */
    private boolean canScroll(int delta) {
        if (delta < 0) {
            if (scrollOffset > 0)
                return true;
        } else if (scrollOffset + viewHeight < textHeight)
            return true;
        return false;
    }

    /**
     * Called by the platform when the canvas is hidden; pollInput does the actual restore.
     */
    public void hideNotify() {
        needsRestore = true;
    }

    public abstract boolean canResume();

    public final void requestPause() {
        pauseRequested = true;
    }

    public abstract void onResume();

    public abstract void tick();

    /**
     * Steps run in a fixed order: restore after hide, leave pause, count down cooldowns, tick,
     * pressed keys, queued soft key, held-key scrolling. A command set in a later step replaces an
     * earlier one, and onCommand runs at most once per frame.
     */
    public final void pollInput() {
        if (needsRestore) {

            // resumeTrack is read before stopSound, because stopSound resets it to -1. If
            // canResume allows it, the game stops its sound, clears input and enters the paused
            // state. Pressing the key mapped to 1 later sets pauseRequested, which leaves it.
            if (canResume()) {
                wasPlaying = resumeTrack >= 0;

                stopSound();
                clearInput();
                onResume();
                paused = true;
            }

            needsRestore = false;
        }

        // Restarts the looping track that was playing when the restore happened, then lets frames
        // run again.
        if (pauseRequested) {
            if (wasPlaying)
                resumeSound();

            paused = false;
            pauseRequested = false;
        }

        if (paused)
            return;

        if (playCooldown > 0) {
            playCooldown--;
        }

        if (cooldown >= 0)
            cooldown--;

        tick();

        int command = -1;
        int commandArg = -1;
		
        // Walks every bit from 1 up to bit 30. The loop ends when the shift makes the value
        // negative.
        for (int key = 1; key > 0; key <<= 1) {
            if ((pressedKeys & key) != 0) {

                // In list mode (1), up and down move the selection with wrap-around; left and
                // right report the selection as commands 2 and 3.
                if ((key & 0x400) > 0 && inputMode == 1) {
                    selection--;
                    command = 0;

                    if (selection < 0)
                        selection = rowCount - 1;
                }

                if ((key & 0x800) > 0 && inputMode == 1) {
                    selection++;
                    command = 1;

                    if (selection >= rowCount)
                        selection = 0;
                }

                if ((key & 0x1000) > 0 && inputMode == 1) {
                    command = 2;
                    commandArg = selection;
                }

                if ((key & 0x2000) > 0 && inputMode == 1) {
                    command = 3;
                    commandArg = selection;
                }

                // Fire queues the key assigned to soft key slot 0, as the left soft key does.
                if ((key & 0x4000) > 0)
                    queuedKey = softKeyStates[0];

                if ((key & softKeyMasks[0]) > 0)
                    queuedKey = softKeyStates[0];

                if ((key & softKeyMasks[1]) > 0)
                    queuedKey = softKeyStates[1];

                // Starting at 1, the loop checks only combo index 0. A matching key advances that
                // combo's step. Finishing a combo raises command 20 with the combo index and
                // resets its step. A key that does not match resets progress to the start without
                // counting as the first step. For example, at step 3 a key matching the fourth
                // mask completes the combo.
                int comboCount = 1;

                // Advance each key combo; a completed combo raises command 20
                while (pressedKeys != 0 && --comboCount >= 0) {
                    int[] combo = comboSequences[comboCount];
                    int pos = comboSteps[comboCount];

                    if ((key & combo[pos]) > 0) {
                        pos++;

                        if (pos != combo.length) {
                            comboSteps[comboCount]++;
                            continue;
                        }

                        command = 20;
                        commandArg = comboCount;
                    }

                    comboSteps[comboCount] = 0;
                }

                // onButton receives every pressed bit, in any mode, after the mode handling above.
                // The bit is then cleared so it is handled only once.
                onButton(key);
                pressedKeys &= ~key;
            }
        }

        // A queued key belonging to a disabled soft key slot is dropped.
        if (queuedKey >= 0) {
            int group = buttonGroup[queuedKey];
            if (!softKeyEnabled[group])
                queuedKey = -1;
        }

        if (queuedKey >= 0) {
            // queuedKey is a keypadOrder index, tested here as a bit: in list mode indices 0 and
            // 2 select, 1 goes to command 6 and 3 to 5 to command 7; in text mode 3 to 5 become
            // command 12.
            int keyMask = 1 << queuedKey;

            if (inputMode == 1) {

                if ((keyMask & 0x5) > 0) {
                    command = 5;
                    commandArg = selection;
                } else if ((keyMask & 0x2) > 0)
                    command = 6;
                else if ((keyMask & 0x38) > 0)
                    command = 7;
            } else if (inputMode == 2) {
                if ((keyMask & 0x38) > 0)
                    command = 12;
            } else {
                // With no list or text active, the raw keypadOrder index goes to onCommand as
                // command 30.
                command = 30;
                commandArg = queuedKey;
            }

            // A handled soft key also throws away any pressed bits left over this frame.
            pressedKeys = 0;
            queuedKey = -1;
        }

        // Held up or down in text mode scrolls one line, but only once the earlier slide is within
        // 6 pixels. With lineHeight 12, the remainder goes 12, 6, then 18, 12, 6 and so on: one
        // line every two frames while the key is held.
        for (int key = 1; key > 0; key <<= 1) {
            if ((heldKeys & key) != 0 && inputMode == 2) {
                if ((key & 0x400) > 0 && cooldown <= 0 && canScroll(-1) && scrollRemainder >= -6) {
                    scrollOffset -= textFont.lineHeight;
                    scrollRemainder -= textFont.lineHeight;
                }

                if ((key & 0x800) > 0 && cooldown <= 0 && canScroll(1) && scrollRemainder <= 6) {
                    scrollOffset += textFont.lineHeight;
                    scrollRemainder += textFont.lineHeight;
                }
            }
        }

        // Eases the slide 6 pixels per frame toward zero. Commands 11 (down) and 10 (up) are sent
        // on every frame of movement, replacing any command chosen earlier in the frame.
        if (scrollRemainder > 0) {
            scrollRemainder -= 6;

            if (scrollRemainder < 0)
                scrollRemainder = 0;

            command = 11;
        }

        if (scrollRemainder < 0) {
            scrollRemainder += 6;

            if (scrollRemainder > 0)
                scrollRemainder = 0;

            command = 10;
        }

        if (command >= 0)
            onCommand(command, commandArg);
    }

    public abstract void onCommand(int command, int arg);

    public abstract void onButton(int key);

    /**
     * While paused, only the key mapped to 1 matters, and it requests the return to play. With
     * input disabled, key presses are ignored.
     */
    public void keyPressed(int keyCode) {
        int keyMask = keyToMask(keyCode);

        if (paused) {
            if (keyMask == 1)
                requestPause();
            return;
        }

        if (!inputEnabled)
            return;

        heldKeys |= keyMask;
        pressedKeys |= keyMask;
    }

    /**
     * Only the held bit is cleared; the pressed bit stays for pollInput.
     */
    public void keyReleased(int keyCode) {
        int keyMask = keyToMask(keyCode);
        heldKeys &= ~keyMask;
    }

    /**
     * Soft keys are checked first. Digit keys map to their own bit, and 2, 4, 6, 8 and 5 also set
     * the direction or fire bit: '4' gives 4112 = 16 | 4096, the same bit as LEFT. Other codes go
     * through getGameAction and then a list of other soft key codes. An unknown key gives 0, which
     * adds nothing.
     */
    private int keyToMask(int keyCode) {
        if (keyCode == -6)
            return 32768;

        if (keyCode == -7)
            return 65536;

        switch (keyCode) {
        case '0':
            return 1;
        case '1':
            return 2;
        case '2':
            return 1028;
        case '3':
            return 8;
        case '4':
            return 4112;
        case '5':
            return 16416;
        case '6':
            return 8256;
        case '7':
            return 128;
        case '8':
            return 2304;
        case '9':
            return 512;
        default:

            switch (getGameAction(keyCode)) {
            case LEFT:
                return 4096;
            case UP:
                return 1024;
            case RIGHT:
                return 8192;
            case DOWN:
                return 2048;
            case FIRE:
                return 16384;
            default:

                switch (keyCode) {
                case -203:
                case -22:
                case -7:
                case -4:
                case 22:
                case 57346:
                    return 65536;

                case -202:
                case -21:
                case -6:
                case -1:
                case 21:
                case 57345:
                    return 32768;

                default:
                    return 0;
                }
            }
        }
    }
	
    /**
     * Tests the direction bits against joystickMasks and the digit bits (excluding 0 and 5)
     * against keypadMasks. Both tests need an exact match, so extra keys held in the same group
     * give no direction. Indices are tried from 7 down, so a held up+left (5120) returns 4. A lone
     * '2' (1028) returns 0 through its up bit.
     */
    public final int getDirection() {
        int direction = -1;

        for (int i = 8; --i >= 0; )
            if ((heldKeys & 0x3c00) == joystickMasks[i] || (heldKeys & 0x3de) == keypadMasks[i]) {
                direction = i;
                break;
            }

        return direction;
    }

    public final boolean isHeld(int key) {
        return (heldKeys & key) > 0;
    }

    /**
     * Drops every pending and held key, for example after a restore, so stale keys don't fire
     * later.
     */
    public final void clearInput() {
        pressedKeys = 0;
        heldKeys = 0;
        queuedKey = -1;
    }

    public final void resetSoftKeys() {
        softKeyStates[0] = -1;
        softKeyStates[1] = -1;
        softKeyEnabled[0] = true;
        softKeyEnabled[1] = true;
    }

    /**
     * Stores the index in the slot its group belongs to. For example, setSoftKey(4) makes slot 1
     * queue index 4.
     */
    public final void setSoftKey(int index) {
        int group = buttonGroup[index];
        softKeyStates[group] = index;
    }

    /**
     * index here is a slot, 0 or 1, not a keypadOrder index.
     */
    public final int getSoftKey(int index) {
        return softKeyStates[index];
    }

    /**
     * Reads eight length-prefixed blocks from the resource, then builds, realizes and prefetches a
     * player for each using the first MIME type. A MediaException sets mimeType to null, which
     * stops loading and turns off all later playback. An IOException is rethrown unchecked. Arrays
     * already allocated are reused.
     */
    public final void loadSounds() {
        openResource("/s.bin");

        int numTracks = 8;
        int i = 0;

        if (players == null)
            players = new Player[numTracks];

        if (soundData == null)
            soundData = new byte[numTracks][];

        mimeType = mimeTypes[i];

        for (int remaining = numTracks; --remaining >= 0; ++i) {
            soundData[i] = readBytes();

            try {
                Player player = Manager.createPlayer(new ByteArrayInputStream(soundData[i]), mimeType);
                players[i] = player;

                player.realize();
                player.prefetch();
            } catch (MediaException e) {
                mimeType = null;
                break;
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        closeResource();
    }

    public final void playJingle(int track) {
        playSound(track, 1);
    }

    /**
     * Does nothing if a sound already started this frame, if the track is the looping one already
     * playing, or if audio is turned off. Otherwise it prepares the player and starts it.
     */
    public final void playSound(int track, int loopCount) {
        if (playCooldown > 0)
            return;

        if (resumeTrack == track)
            return;

        if (track < 0 || mimeType == null)
            return;

        startPlayer(track, loopCount);

        if (currentPlayer == null)
            return;

        resumeSound();
        playCooldown = 1;
    }

    /**
     * Prepares currentPlayer for a track without starting it. A loop count of 0 is turned into -1,
     * so 0 means endless: playSound(3, 0) leaves loopCount -1, and resumeSound then records 3 as
     * resumeTrack. Media and state exceptions are swallowed.
     */
    private void startPlayer(int track, int loopCount) {
        if (soundData == null)
            return;

        if (track < 0 || mimeType == null)
            return;

        if (loopCount == 0)
            loopCount--;

        // If the same track is already prefetched, it returns early and the new loopCount is not
        // applied.
        if (currentPlayer != null && track == currentTrack && currentPlayer.getState() == Player.PREFETCHED)
            return;

        try {

            // A different track releases the old player and reuses the cached one or builds a new
            // one. The same track is only stopped and then set up again.
            if (currentPlayer == null || currentTrack != track) {
                releasePlayer();

                if (players[track] == null)
                    currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[track]), mimeType);
                else {
                    currentPlayer = players[track];
                }
            } else
                stopSound();

            if (currentPlayer == null)
                return;

            // Once the player is cached here, releasePlayer finds it in players and keeps it open
            // for reuse instead of closing it.
            players[track] = currentPlayer;
            currentTrack = track;

            if (currentPlayer.getState() == Player.UNREALIZED)
                currentPlayer.realize();

            if (currentPlayer.getState() == Player.REALIZED)
                currentPlayer.prefetch();

            currentPlayer.setLoopCount(loopCount);

            if (volume > 0 && volume < 100) {
                VolumeControl volumeControl = null;
                Control[] controls = ((Controllable) currentPlayer).getControls();

                for (int j = controls.length; --j >= 0; ) {
                    if (controls[j] instanceof VolumeControl) {
                        volumeControl = (VolumeControl) controls[j];
                        break;
                    }
                }

                if (volumeControl != null)
                    volumeControl.setLevel(volume);
            }

            this.loopCount = loopCount;

        } catch (IOException e) {
        } catch (IllegalStateException e) {
        } catch (MediaException e) {
        }

    }

    /**
     * Starts or continues the current track, building a player first if needed. An endless loop is
     * recorded in resumeTrack so the restore step can bring it back.
     */
    public final void resumeSound() {
        if (volume == 0)
            return;

        if (currentPlayer == null)
            startPlayer(currentTrack, loopCount);

        if (currentPlayer == null)
            return;

        if (currentPlayer.getState() == Player.STARTED)
            return;

        if (currentPlayer.getState() != Player.PREFETCHED)
            startPlayer(currentTrack, loopCount);

        if (loopCount < 0)
            resumeTrack = currentTrack;
        else
            resumeTrack = -1;

        try {
            currentPlayer.start();
        } catch (IllegalStateException e) {
        } catch (MediaException e) {
        }

    }

    /**
     * Stops the current player and closes it only when no cached copy exists in players, then
     * drops the reference.
     */
    public final void releasePlayer() {
        if (currentPlayer != null) {
            boolean canClose = players[currentTrack] == null;
            stopSound();

            try {

                if (canClose)
                    currentPlayer.deallocate();

                if (canClose)
                    currentPlayer.close();
            } catch (IllegalStateException e) {
            }

            currentPlayer = null;
        }
    }

    /**
     * Clears resumeTrack before stopping, so a stopped track is no longer treated as the looping
     * one in play.
     */
    private void stopSound() {
        if (currentPlayer == null)
            return;

        try {
            resumeTrack = -1;
            currentPlayer.stop();
        } catch (IllegalStateException e) {
        } catch (MediaException e) {
        }
    }

    public final void stopPlayback() {
        stopSound();
    }

    /**
     * Player events are ignored.
     */
    public void playerUpdate(Player player, String type, Object value) {
    }

    /**
     * Looks up the path through the String class, which reads it from the root of the
     * application's resources. If the resource is missing, resourceStream keeps its previous
     * value.
     */
    public final DataInputStream openResource(String path) {
        InputStream stream = path.getClass().getResourceAsStream(path);

        if (stream != null)
            resourceStream = new DataInputStream(stream);

        return resourceStream;
    }

    /**
     * Closes and clears the stream, then asks for garbage collection. Any error is rethrown
     * unchecked.
     */
    public final void closeResource() {
        try {
            if (resourceStream != null)
                resourceStream.close();
            resourceStream = null;
            System.gc();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Skips count blocks in the int-length-prefixed format that readBytes reads.
     */
    public final void skipBlocks(int count) {
        while (--count >= 0)
            readBytes();
    }

    /**
     * Reads and discards count bytes through a temporary buffer.
     */
    public final void skipBytes(int count) {
        readFully(new byte[count]);
    }

    /**
     * Ends a record scan at the end of the stream, where readUnsigned would return -1 for every
     * further value.
     */
    public final void nextRecord() {
        // Throws an unchecked EOFException when the stream reports no bytes available.
        try {
            if (resourceStream.available() <= 0)
                throw new EOFException();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns a byte from 0 to 255, or -1 at the end of the stream.
     */
    public final int readUnsigned() {
        try {
            return resourceStream.read();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Big-endian signed 16-bit value, widened to int with its sign.
     */
    public final int readShort() {
        try {
            return resourceStream.readShort();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final int readInt() {
        try {
            return resourceStream.readInt();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The image bytes are stored as a block in readBytes format.
     */
    public final Image readImage() {
        byte[] data = readBytes();
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Reads an image block and hands it to RotationTable along with the frame size.
     */
    public final RotationTable readSprite(int frameW, int frameH) {
        Image image = readImage();
        return new RotationTable(image, frameW, frameH);
    }

    /**
     * Format: an int count, then that many modified-UTF-8 strings. After an exception it returns
     * whatever array was built so far, which is null if the count was not read.
     */
    public String[] loadStrings(String path) {
        String[] strings = null;

        try {
            openResource(path);
            if (resourceStream != null) {
                int count = resourceStream.readInt();
                strings = new String[count];

                for (int i = 0; i < count; i++)
                    strings[i] = resourceStream.readUTF();
            }
            closeResource();
        } catch (Exception e) {
        }

        return strings;
    }

    /**
     * Block format: a big-endian int length followed by that many bytes. A negative length throws
     * NegativeArraySizeException, rethrown unchecked.
     */
    public final byte[] readBytes() {
        try {
            byte[] buffer = new byte[resourceStream.readInt()];
            readFully(buffer);
            return buffer;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Skips a leading int, then reads a fixed number of entries (the array size). Each entry has a
     * one-byte unsigned length, 0 to 255, and a length of 0 gives an empty array.
     */
    public final byte[][] readByteTable(int count) {
        try {
            resourceStream.readInt();
            byte[][] table = new byte[61][];

            for (int i = 0; i < table.length; i++) {
                byte[] data = new byte[resourceStream.readUnsignedByte()];

                if (data.length > 0)
                    readFully(data);

                table[i] = data;
            }

            return table;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Throws an unchecked EOFException if the stream ends before the buffer is full.
     */
    public final void readFully(byte[] buffer) {
        try {
            resourceStream.readFully(buffer);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * For example, replaceWithInt("Lv %", "%", 12) gives "Lv 12".
     */
    public static String replaceWithInt(String text, String from, int intValue) {
        return replace(text, from, Integer.toString(intValue));
    }

    /**
     * Each pass replaces the first match and searches again from the start, so "a-b-c" with "-" to
     * "+" becomes "a+b-c" and then "a+b+c". to must not contain from, or the loop keeps finding
     * new matches.
     */
    public static String replace(String text, String from, String to) {
        int index;

        while ((index = text.indexOf(from)) >= 0) {
        	StringBuffer sb = new StringBuffer();
            sb.append(text.substring(0, index));
            sb.append(to);
            sb.append(text.substring(index + from.length()));
            text = sb.toString();
        }

        return text;
    }

    /**
     * Opens or creates the store "RS" and returns record 1 when any record exists. It returns null
     * when the store is empty or any call fails. The store is closed in every case.
     */
    public static byte[] loadRecord(int recordId) {
        byte[] data = null;
        RecordStore store = null;
        String storeName = "RS";

        try {
            store = RecordStore.openRecordStore(storeName, true);

            if (store.getNumRecords() > 0)
                data = store.getRecord(1);

        } catch (Exception e) {
        }

        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
        }

        System.gc();
        return data;
    }

    /**
     * Overwrites record 1 when the store has records. Otherwise it adds the data as a new record
     * if enough space is free. Any failure returns false.
     */
    public static boolean saveRecord(int recordId, byte[] data) {
        boolean saved = false;
        RecordStore store = null;
        String storeName = "RS";

        try {
            store = RecordStore.openRecordStore(storeName, true);

            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
                saved = true;
            }

            if (!saved && store.getSizeAvailable() >= data.length) {
                store.addRecord(data, 0, data.length);
                saved = true;
            }
        } catch (Exception e) {
        }

        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
        }

        System.gc();
        return saved;
    }

    /**
     * Returns a value with the sign of max whose size is below |max|: randomInt(6) gives 0 to 5,
     * and randomInt(-6) gives -5 to 0. A max of 0 returns 0 without touching the generator.
     */
    public static int randomInt(int max) {
        if (max == 0)
            return 0;

        if (random == null)
            random = new Random(System.currentTimeMillis());

        int bound = max < 0 ? -max : max;
        int rand = random.nextInt();

        if (rand < 0)
            rand = -rand;

        int result = rand % bound;
        return max < 0 ? -result : result;
    }

    public static boolean coinFlip() {
        return randomInt(2) == 0;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Splits a value into hundreds, tens and units by repeated subtraction of 100, 10 and 1: 347
     * gives {3,4,7}. Values of 1000 or more put the excess in the first entry (1234 gives
     * {12,3,4}), and negative values give {0,0,0}.
     */
    public static int[] splitDigits(int value, int maxLevel) {
        int[] digits = new int[3];
        int radix = 100;
        int quotient = 0;
        int digitIndex = 0;

        while (radix > 0) {
            if (value >= radix) {
                quotient++;
                value -= radix;
            } else {
                digits[digitIndex++] = quotient;
                radix /= 10;
                quotient = 0;
            }
        }

        return digits;
    }

    /**
     * The unchecked generic cast lets a checked exception be thrown without declaring it. The
     * RuntimeException return type lets callers write throw sneakyThrow(e), which ends the method
     * for the compiler.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
