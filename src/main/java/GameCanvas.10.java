/*
 * Draws the game's menu, result and end screens and runs a timed intro sequence on a Nokia
 * full-screen canvas. drawCurrentScreen chooses a screen from gameState, and every screen draws
 * through the shared screenWidth, screenHeight and the fontRenderer and softKeys layers. initText
 * must run before the intro: it builds textRenderer, passes the intro sprite ids to handleCommand
 * and sets the 24.8 fixed-point start positions. After that, updateState moves phase forward on
 * stateTimer, drawSplash paints whatever the current phase shows, handleKeyPress jumps phases
 * ahead, and unloadImages releases the sprites at the end.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    public int tick;
    public DirectGraphics graphics;
    public int[] colors;
    public Image[] images = new Image[150];
    public byte[][] frameData = new byte[150][];
    public int[] eventQueue = new int[512];
    public int queueHead = 0;
    public int queueTail = 0;
    public Image[] images2 = new Image[150];
    public int animationIndex;
    public int lastKeyCode;
    public long startTime;
    public int screenWidth;
    public int screenHeight;
    public boolean paused;

    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;

    public int cameraMinX;
    public int prevCameraY;
    public boolean clipEnabled;
    public int cameraOffset;
    public int cameraX;
    public int cameraY;
    public int scrollX;
    public int scrollY;
    public int cacheSize;
    public boolean animA;
    /**
     * Scroll distance for the scrolling end screen; drawEndScreen shifts it right by 6, so each 64
     * units move the text up one pixel.
     */
    public int distance2;
    /**
     * Chooses the screen in drawCurrentScreen: 2 and 9 menu, 5 info, 6 about, 10 and 11 result, 12
     * options, 13 level select, 14 and 15 end; the other values draw nothing there.
     */
    public int gameState;
    /**
     * Menu item index; only 0 to 6 pick a label, and any other value draws an empty string.
     */
    public int mainMenuCursor;
    /**
     * Cleared to 0 at the end of every drawCurrentScreen call, whatever the state.
     */
    public int drawFlag;
    public Layer fontRenderer;
    public Layer softKeys;

    /**
     * Sum of deltaTime since the current intro phase began; every phase change resets it to 0.
     */
    public int stateTimer;
    /**
     * Intro step, run in the order -1, -2, 0, 3, 5, 7, 9, 10, 11, 12; updateState, drawSplash and
     * handleKeyPress all branch on it.
     */
    public int phase;
    /**
     * Fixed-point x of the title slide-in during phase 11; it is zeroed when phase 11 begins.
     */
    public int textX;

    // Intro sprite positions, 24.8 fixed point
    public int logoX1;
    public int logoY1;
    public int logoX2;
    public int logoY2;
    public int logoX3;
    public int logoY3;
    /**
     * Fixed-point y of sprite 1295 in the intro; it starts one screen height down and falls to 0
     * across phases 3 to 9.
     */
    public int fadeLevel;
    public Layer textRenderer;

    /**
     * Drawn centred on white in phase -1; logoImageAlt takes its place in phase -2.
     */
    public Image logoImage;
    public Image logoImageAlt;
    /**
     * Every draw call in Layer and in drawSplash goes to this target.
     */
    public Graphics canvasGraphics;
    /**
     * Strip holding the soft key icons; drawSoftKey clips one icon out of it.
     */
    public Image backgroundImage;

    /**
     * With draw true the backdrop sprites and title are repainted first; with false only the
     * bottom bar, the centred tab and its label are redrawn.
     */
    private void drawMenuScreen(boolean draw) {

        String label = "";

        if (draw) {
            setClip(0, 0, screenWidth, screenHeight);
            drawSpriteAt(1295, 0, 0);
            drawSpriteAt(374, 0, 0);
            drawSpriteAt(1403, (screenWidth - 174) >> 1, 14);
            setClip(0, 0, screenWidth, screenHeight);
        }
        // A one-pixel white rule sits above an 11-pixel black bar across the bottom edge, the area
        // the soft keys use.
        fillClippedRect(0, screenHeight - 12, screenWidth, 1, 0xFFFFFFFF);
        fillClippedRect(0, screenHeight - 11, screenWidth, 11, 0);

        getText(103).length();
        // Passing 2 as textX puts the icon on the left, because it is less than half the width.
        softKeys.drawSoftKey(103, 2);
        // The right-hand key 101 appears only when animA is set and cacheSize is positive.
        if (animA && cacheSize > 0) {
            getText(101).length();
            softKeys.drawSoftKey(101, screenWidth - 2);
        }

        fillClippedRect((screenWidth - 78) >> 1, screenHeight - 19, 78, 1, 0xFF000000);
        fillClippedRect((screenWidth - 82) >> 1, screenHeight - 18, 82, 1, 0xFF000000);
        fillClippedRect((screenWidth - 84) >> 1, screenHeight - 17, 84, 2, 0xFF000000);
        fillClippedRect((screenWidth - 86) >> 1, screenHeight - 15, 86, 16, 0xFF000000);

        fillClippedRect((screenWidth - 78) >> 1, screenHeight - 19, 78, 1, 0xFFFFFFFF);
        fillClippedRect((screenWidth - 82) >> 1, screenHeight - 18, 2, 1, 0xFFFFFFFF);
        fillClippedRect(((screenWidth - 82) >> 1) + 80, screenHeight - 18, 2, 1, 0xFFFFFFFF);
        fillClippedRect((screenWidth - 86) >> 1, screenHeight - 15, 1, 16, 0xFFFFFFFF);
        fillClippedRect(((screenWidth - 86) >> 1) + 85, screenHeight - 15, 1, 16, 0xFFFFFFFF);
        fillClippedRect((screenWidth - 84) >> 1, screenHeight - 17, 1, 2, 0xFFFFFFFF);
        fillClippedRect(((screenWidth - 84) >> 1) + 83, screenHeight - 17, 1, 2, 0xFFFFFFFF);
        fontRenderer.setColor(0xFF, 0xFF, 0xFF);
        // State 2 shows the selectable item between arrows; state 9 shows text 61 alone in the
        // same place.
        if (gameState == 2) {
            int behavior;
            // Cursor values 0 to 6 map to text ids 51, 52, 53, 60, 55, 56 and 57; cursor 3 uses
            // 60, not 54.
            switch (mainMenuCursor) {
                case 0:
                    behavior = 51;
                    label = getText(behavior);
                    break;
                case 1:
                    behavior = 52;
                    label = getText(behavior);
                    break;
                case 2:
                    behavior = 53;
                    label = getText(behavior);
                    break;
                case 3:
                    behavior = 60;
                    label = getText(behavior);
                    break;
                case 4:
                    behavior = 55;
                    label = getText(behavior);
                    break;
                case 5:
                    behavior = 56;
                    label = getText(behavior);
                    break;
                case 6:
                    behavior = 57;
                    label = getText(behavior);
                    break;

                default:
                    break;
            }
            // Mode 1 centres the label on screenWidth / 2.
            fontRenderer.drawText(label, 0, label.length(), screenWidth >> 1, screenHeight - 15, 1);
            // Selection arrows on both sides of the menu item
            fillClippedRect((screenWidth >> 1) - 34 - 5, screenHeight - 13, 1, 6, 0xFFFFFF);
            fillClippedRect((screenWidth >> 1) - 35 - 5, screenHeight - 12, 1, 4, 0xFFFFFF);
            fillClippedRect((screenWidth >> 1) - 36 - 5, screenHeight - 11, 1, 2, 0xFFFFFF);
            fillClippedRect((screenWidth >> 1) + 32 + 5, screenHeight - 13, 1, 6, 0xFFFFFF);
            fillClippedRect((screenWidth >> 1) + 33 + 5, screenHeight - 12, 1, 4, 0xFFFFFF);
            fillClippedRect((screenWidth >> 1) + 34 + 5, screenHeight - 11, 1, 2, 0xFFFFFF);
        } else {
            fontRenderer.drawText(getText(61), 0, getText(61).length(), screenWidth >> 1, screenHeight - 15, 1);
        }
    }

    private void drawResultScreen(boolean draw) {
        if (draw) {
            setClip(0, 0, screenWidth, screenHeight);
            drawSpriteAt(1295, 0, 0);
            drawSpriteAt(374, 0, 0);
            drawSpriteAt(1403, (screenWidth - 174) >> 1, 14);
            setClip(0, 0, screenWidth, screenHeight);
        }
        fontRenderer.setColor(0xFF, 0xFF, 0xFF);
        if (gameState == 10) {
            setClip(0, (screenHeight * 3 >> 2) - 11, screenWidth, 42);
            fillClippedRect(0, (screenHeight * 3 >> 2) - 11, screenWidth, 1, 0xFFFFFFFF);
            fillClippedRect(0, (screenHeight * 3 >> 2) - 10, screenWidth, 40, 0);
            fillClippedRect(0, (screenHeight * 3 >> 2) + 30, screenWidth, 1, 0xFFFFFFFF);
            // A maxWidth of screenWidth - 10 leaves about 5 pixels on each side; mode 1 centres
            // every wrapped line and adds 1 pixel between lines.
            fontRenderer.drawWrapped(getText(97), 0, getText(97).length(), screenWidth - 10, screenWidth >> 1, (screenHeight * 3 >> 2) - 8, 1, 1);
        } else {
            setClip(0, (screenHeight * 3 >> 2) - 9, screenWidth, 30);
            fillClippedRect(0, (screenHeight * 3 >> 2) - 9, screenWidth, 1, 0xFFFFFFFF);
            fillClippedRect(0, (screenHeight * 3 >> 2) - 8, screenWidth, 28, 0);
            fillClippedRect(0, (screenHeight * 3 >> 2) + 20, screenWidth, 1, 0xFFFFFFFF);
            fontRenderer.drawText(getText(98), 0, getText(98).length(), screenWidth >> 1, (screenHeight * 3 >> 2) - 8, 1);
        }

        // The clip shrinks to the bottom 12 rows so only the bar is repainted.
        setClip(0, screenHeight - 12, screenWidth, 12);
        fillClippedRect(0, screenHeight - 12, screenWidth, 1, 0xFFFFFFFF);
        fillClippedRect(0, screenHeight - 11, screenWidth, 11, 0);
        getText(104).length();
        // Key 104 goes on the left and 105 on the right; both are 11-pixel icons.
        softKeys.drawSoftKey(104, 2);
        getText(105).length();
        softKeys.drawSoftKey(105, screenWidth - 2);

    }

    private void drawEndScreen() {
        setClip(0, 0, screenWidth, screenHeight);
        fillClippedRect(0, 0, screenWidth, screenHeight, 0);
        // The bottom 10 rows stay outside the clip so the scrolling text never covers the bar
        // area.
        setClip(0, 0, screenWidth, screenHeight - 10);
        fontRenderer.setColor(0xFF, 0xFF, 0xFF);
        int offsetY;
        // State 15 pins the text at y 10. State 14 scrolls it: with screenHeight 208 and distance2
        // 6400, the shift is 100 and the text starts at y 98.
        if (gameState == 15) {
            offsetY = 10;
        } else {
            // Text scrolls up as distance2 grows
            offsetY = screenHeight - 10 - (distance2 >> 6);
        }
        String text = getText(27);
        fontRenderer.drawWrapped(text, 0, text.length(), screenWidth - 16, screenWidth >> 1, offsetY, 1, 1);

        setClip(0, 0, screenWidth, screenHeight);
        // The clip opens to the full screen again so the bottom line can be drawn below the text
        // area.
        if (gameState == 15) {
            fontRenderer.drawText(getText(61), 0, getText(61).length(), screenWidth >> 1, screenHeight - 15, 1);
        } else {
            getText(100).length();
            softKeys.drawSoftKey(100, 2);
        }
    }

    /**
     * The draw flag is handed to the screens that take it; the level select and end screens always
     * repaint in full.
     */
    private void drawCurrentScreen(boolean draw) {
        setClip(0, 0, screenWidth, screenHeight);
        switch (gameState) {
            case 2:
            case 9:
                drawMenuScreen(draw);
                break;
            case 5:
                drawInfoScreen(draw);
                break;
            case 6:
                drawAboutScreen(draw);
                break;
            case 10:
            case 11:
                drawResultScreen(draw);
                break;
            case 12:
                drawOptionsScreen(draw);
                break;
            case 13:
                drawLevelSelect();
                break;
            case 14:
            case 15:
                drawEndScreen();
                break;
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            default:
                break;
        }
        drawFlag = 0;
    }

    private void initText() throws Exception {

        // reset must come before setFont: a new Layer starts with state 0, and without reset
        // setFont would call stepPhase on id 0.
        textRenderer = new Layer();

        textRenderer.reset();
        // Proportional face, plain style, small size, using the MIDP Font constants.
        textRenderer.setFont(Font.getFont(64, 0, 8));
        {
            // These are the sprite ids that drawSplash and the menu screens draw later;
            // unloadImages releases all of them except 1295.
            handleCommand(1295, false);
            handleCommand(803, false);
            handleCommand(698, false);
            handleCommand(151, false);
            handleCommand(511, false);
            handleCommand(374, false);
            handleCommand(1403, false);

            // Positions are pixels shifted left by 8, so 75 << 8 is 19200. The y values of -50
            // start two sprites above the top edge, and 208 starts the third at the bottom.
            logoX1 = 75 << 8;
            logoY1 = -50 << 8;
            logoX2 = 101 << 8;
            logoY2 = -50 << 8;
            logoX3 = 42 << 8;
            logoY3 = 208 << 8;
            // Sprite 1295 starts one full screen height below its resting row 0.
            fadeLevel = screenHeight << 8;
            setDrawParams(0xFFFFFF, 0, 0, screenWidth, screenHeight);

            playMusic(4);
        }
    }

    // Draws text with a system font or a loaded bitmap font, and the soft key icons.
    final class Layer {

        /**
         * Leaves the layer with no font and no id (state -1), black text and no shadow.
         */
        public final void reset() {
            font = null;
            state = -1;
            colorR = 0;
            colorG = 0;
            colorB = 0;
            useHighlight = false;
            outlineColor = 0;
        }

        /**
         * Any id held in state is first passed to stepPhase, then dropped in favour of the system
         * font.
         */
        public final void setFont(Font newFont) {
            if (state >= 0) {
                stepPhase(GameCanvas.this, state);
            }

            state = -1;
            font = newFont;
        }

        /**
         * Steps out of any previous id, clears the system font and passes the new id to runPhase,
         * so measuring and drawing fall back to the fixed 4-by-6 metrics.
         */
        public final void activate(int fontId) throws Exception {
            if (state >= 0) {
                stepPhase(GameCanvas.this, state);
            }

            font = null;
            state = fontId;
            runPhase(GameCanvas.this, state);
        }

        /**
         * Steps out of any held id and leaves the layer with neither a font nor an id.
         */
        public final void deactivate() {
            if (state >= 0) {
                stepPhase(GameCanvas.this, state);
            }

            state = -1;
            font = null;
        }

        public final void setColor(int r, int g, int b) {
            this.colorR = r;
            this.colorG = g;
            this.colorB = b;
        }

        /**
         * With a font the line advance is three quarters of its height, so 16 gives 12; without
         * one it is 6.
         */
        private int lineHeight() {
            return font != null ? font.getHeight() - (font.getHeight() >> 2) : 6;
        }

        // Height of the text when word-wrapped to maxWidth
        public final int measureWrapped(String string, int from, int len, int maxWidth, int lineGap) {
            int to = from + len;
            int height = 0;

            while (true) {
                // Leading spaces are skipped, so a string made only of spaces measures 0.
                for (; from < to && string.charAt(from) == ' '; ++from) {
                }

                if (from >= to) {
                    return height;
                }

                int lineEnd, nextSpace;

                // lineEnd moves from space to space for as long as the text up to the next space
                // still fits within maxWidth.
                for (lineEnd = indexOfChar(string, from, to, ' '); lineEnd < to - 1 && measureWidth(string, from, (nextSpace = indexOfChar(string, lineEnd + 1, to, ' ')) - from) <= maxWidth; lineEnd = nextSpace) {
                }

                // When even the first word is too wide, lineEnd backs off one character at a time
                // until the piece fits, which splits the word.
                while (measureWidth(string, from, lineEnd - from) > maxWidth) {
                    --lineEnd;
                }

                // The next line starts at the break; its leading spaces are skipped on the next
                // pass.
                from = lineEnd;
                height += this.lineHeight() + lineGap;
            }
        }

        /**
         * Mode bits 1 and 2 align each line horizontally (centre or right), and bits 4 and 8 align
         * the whole block vertically (centre or bottom).
         */
        public final void drawWrapped(String string, int from, int len, int maxWidth, int x, int y, int mode, int lineGap) {
            int to = from + len;

            // Vertical alignment is applied to the whole block
            if ((mode & 12) != 0) {
                // For example, a measured height of 28 with bit 4 set raises y by 14.
                int textHeight = measureWrapped(string, from, len, maxWidth, lineGap);
                if ((mode & 4) != 0) {
                    y -= textHeight >> 1;
                } else {
                    if ((mode & 8) != 0) {
                        y -= textHeight;
                    }
                }

                // The vertical bits are cleared so drawText does not shift each line a second
                // time.
                mode &= 0x3;
            }

            while (true) {
                for (; from < to && string.charAt(from) == ' '; ++from) {
                }

                if (from >= to) {
                    return;
                }

                int lineEnd, nextSpace;

                for (lineEnd = indexOfChar(string, from, to, ' '); lineEnd < to - 1 && measureWidth(string, from, (nextSpace = indexOfChar(string, lineEnd + 1, to, ' ')) - from) <= maxWidth; lineEnd = nextSpace) {
                }

                while (measureWidth(string, from, lineEnd - from) > maxWidth) {
                    --lineEnd;
                }

                int trimmedEnd;
                // Trailing spaces are trimmed only from the drawn part; from still moves on to
                // lineEnd.
                for (trimmedEnd = lineEnd; trimmedEnd >= from && string.charAt(trimmedEnd - 1) == ' '; --trimmedEnd) {
                }

                // Drawing stops when the line is nothing but spaces.
                if (from >= trimmedEnd) {
                    return;
                }

                drawText(string, from, trimmedEnd - from, x, y, mode);
                from = lineEnd;

                y += this.lineHeight() + lineGap;
            }

        }

        /**
         * Without a font every character counts as 4 pixels, so 10 characters measure 40.
         */
        public final int measureWidth(String string, int offset, int length) {
            return font != null ? font.substringWidth(string, offset, length) : length * 4;
        }

        // Soft key icons are cut from a strip in backgroundImage
        public final void drawSoftKey(int keyCode, int textX) {
            int bgX = 0;
            int bgY = GameCanvas.this.getHeight() - 11;

            if (textX < GameCanvas.this.getWidth() / 2) {
                bgX = 10;
            } else {
                bgX = GameCanvas.this.getWidth() - 22 - 10;
            }
            switch (keyCode) {
                case 99:
                    GameCanvas.this.canvasGraphics.setClip(10, bgY, 22, 11);
                    GameCanvas.this.canvasGraphics.drawImage(GameCanvas.this.backgroundImage, 10, bgY, 0);
                    break;
                case 100:
                    GameCanvas.this.canvasGraphics.setClip(bgX, bgY, 22, 11);
                    GameCanvas.this.canvasGraphics.drawImage(GameCanvas.this.backgroundImage, bgX - 22, bgY, 0);
                    break;
                case 101:
                    GameCanvas.this.canvasGraphics.setClip(bgX, bgY, 22, 11);
                    GameCanvas.this.canvasGraphics.drawImage(GameCanvas.this.backgroundImage, bgX - 44, bgY, 0);
                    break;
                case 102:
                    GameCanvas.this.canvasGraphics.setClip(bgX, bgY, 22, 11);
                    GameCanvas.this.canvasGraphics.drawImage(GameCanvas.this.backgroundImage, bgX - 66, bgY, 0);
                    break;
                case 103:
                    GameCanvas.this.canvasGraphics.setClip(bgX, bgY, 22, 11);
                    GameCanvas.this.canvasGraphics.drawImage(GameCanvas.this.backgroundImage, bgX - 88, bgY, 0);
                    break;
                case 104:
                    // Keys 104 and 105 are 11-pixel icons at strip offsets 110 and 121, so their
                    // right-side position is width - 21.
                    bgX = 0;
                    if (textX < GameCanvas.this.getWidth() / 2) {
                        bgX = 10;
                    } else {
                        bgX = GameCanvas.this.getWidth() - 11 - 10;
                    }
                    GameCanvas.this.canvasGraphics.setClip(bgX, bgY, 11, 11);
                    GameCanvas.this.canvasGraphics.drawImage(GameCanvas.this.backgroundImage, bgX - 110, bgY, 0);
                    break;
                case 105:
                    bgX = 0;
                    if (textX < GameCanvas.this.getWidth() / 2) {
                        bgX = 10;
                    } else {
                        bgX = GameCanvas.this.getWidth() - 11 - 10;
                    }
                    GameCanvas.this.canvasGraphics.setClip(bgX, bgY, 11, 11);
                    GameCanvas.this.canvasGraphics.drawImage(GameCanvas.this.backgroundImage, bgX - 110 - 11, bgY, 0);
                    break;
                case 106:
                    GameCanvas.this.canvasGraphics.setClip(bgX, bgY - 132, 22, 11);
                    GameCanvas.this.canvasGraphics.drawImage(GameCanvas.this.backgroundImage, bgX, bgY, 0);
                    break;
            }
        }

        /**
         * Mode 1 centres on x and 2 right-aligns; 4 centres on y and 8 bottom-aligns. Anchor 20
         * then draws from the top-left corner. With width 40, mode 1 and x 88, drawing starts at
         * 68.
         */
        public final void drawText(String string, int offset, int len, int x, int y, int mode) {
            int w = this.measureWidth(string, offset, len);
            int h = this.lineHeight();
            if ((mode & 1) != 0) {
                x -= w >> 1;
            } else {
                if ((mode & 2) != 0) {
                    x -= w;
                }
            }

            if ((mode & 4) != 0) {
                y -= h >> 1;
            } else {
                if ((mode & 8) != 0) {
                    y -= h;
                }
            }

            // The clip fields read just below are taken after this call.
            updateClip(x, y, w, h);
            if (font != null) {
                GameCanvas.this.canvasGraphics.setFont(this.font);
                GameCanvas.this.canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                GameCanvas.this.canvasGraphics.clipRect(clipX, clipY, clipWidth, clipHeight);
                // When enabled, a copy in outlineColor is drawn one pixel down and to the right
                // before the main text, so it shows as a shadow.
                if (this.useHighlight) {
                    GameCanvas.this.canvasGraphics.setColor(this.outlineColor);
                    GameCanvas.this.canvasGraphics.drawSubstring(string, offset, len, x + 1, y + 1, 20);
                }

                GameCanvas.this.canvasGraphics.setColor(this.colorR, this.colorG, this.colorB);
                GameCanvas.this.canvasGraphics.drawSubstring(string, offset, len, x, y, 20);
            } else {
                boolean b = GameCanvas.this.clipEnabled;
                GameCanvas.this.clipEnabled = false;
                GameCanvas.this.clipEnabled = b;
                GameCanvas.this.canvasGraphics.setClip(0, 0, GameCanvas.this.getWidth(), GameCanvas.this.getHeight());
                GameCanvas.this.canvasGraphics.setFont(this.defaultFont);
                // Without a font, long text is split after ten characters
                if (string.length() < 11) {
                    GameCanvas.this.canvasGraphics.drawString(string, x, y, 32);
                } else {
                    String line0 = string.substring(0, 10);
                    GameCanvas.this.canvasGraphics.drawString(line0, x, y, 32);
                    String line1 = string.substring(10, string.length());
                    GameCanvas.this.canvasGraphics.drawString(line1, x, y + 20, 32);
                }
            }

        }

        /**
         * System face, plain, small; used only on the no-font path.
         */
        private Font defaultFont = Font.getFont(0, 0, 8);
        public Font font;
        /**
         * Id passed to runPhase and stepPhase; -1 means none is held.
         */
        public int state;
        public int colorR;
        public int colorG;
        public int colorB;
        public boolean useHighlight;
        public int outlineColor;

    }

    /**
     * Releases the intro sprites, keeps 1295, and then steps textRenderer out of any held id.
     */
    private void unloadImages() {
        unloadImage(1403);
        unloadImage(374);
        unloadImage(511);
        unloadImage(151);
        unloadImage(698);
        unloadImage(803);
        textRenderer.deactivate();
    }

    /**
     * Holds last 1500, 3500 and 1500 units of stateTimer for phases -1, -2 and 0; then sprites
     * move in 1/256-pixel steps scaled by deltaTime. At 40 across and 120 down per unit, a
     * deltaTime of 50 moves a sprite about 8 pixels left and 23 down.
     */
    private void updateState(int deltaTime) throws Exception {
        stateTimer += deltaTime;
        if (phase == -1) {
            if (stateTimer >= 1500) {
                phase = -2;
                stateTimer = 0;
            }
        } else if (phase == -2) {
            if (stateTimer >= 3500) {
                phase = 0;
                stateTimer = 0;
            }
        } else if (phase == 0) {
            if (stateTimer >= 1500) {
                phase = 3;
                stateTimer = 0;
            }
        } else if (phase == 3) {

            // fadeLevel falls by 25 per unit in every phase from 3 to 9. From 208 << 8 = 53248,
            // that takes about 2130 units of time.
            fadeLevel += -25 * deltaTime;
            logoX1 += -40 * deltaTime;
            logoY1 += 120 * deltaTime;

            // 24320 is 95 << 8, so the second sprite starts falling once the first passes row 95;
            // at 29440 (row 115) the first snaps to its resting place.
            if (logoY1 > 24320) {
                logoX2 += -40 * deltaTime;
                logoY2 += 120 * deltaTime;
            }
            if (logoY1 > 29440) {
                logoX1 = 20 << 8;
                logoY1 = 115 << 8;
                stateTimer = 0;
                phase = 5;
            }
        } else if (phase == 5) {

            fadeLevel += -25 * deltaTime;
            logoX2 += -40 * deltaTime;
            logoY2 += 120 * deltaTime;

            // 17664 is row 69, where the second sprite snaps to (60, 69).
            if (logoY2 > 17664) {
                logoX2 = 60 << 8;
                logoY2 = 69 << 8;
                stateTimer = 0;
                phase = 7;
            }
        } else if (phase == 7) {

            fadeLevel += -25 * deltaTime;
            logoX3 += 40 * deltaTime;
            logoY3 += -120 * deltaTime;

            // The third sprite rises from the bottom until it passes row 24 (6144), then snaps to
            // (104, 24).
            if (logoY3 < 6144) {
                logoX3 = 104 << 8;
                logoY3 = 24 << 8;
                stateTimer = 0;
                phase = 9;
            }
        } else if (phase == 9) {

            fadeLevel += -25 * deltaTime;

            // Below 15360, row 60, all three sprites slide off sideways while sprite 1295 finishes
            // rising.
            if (fadeLevel < 15360) {
                logoX1 += 120 * deltaTime;
                logoX2 += -120 * deltaTime;
                logoX3 += 120 * deltaTime;
            }
            // Clamping to 0 makes sprite 1295 rest exactly at the top edge.
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                stateTimer = 0;
                phase = 10;
            }

        } else if (phase == 10) {

            if (stateTimer > 800) {
                stateTimer = 0;
                textX = 0;
                phase = 11;
            }

        } else if (phase == 11) {

            // Over the 500 units of phase 11 textX grows by about 35000, about 136 pixels.
            textX += 70 * deltaTime;
            if (stateTimer > 500) {
                stateTimer = 0;
                phase = 12;
            }
        } else if (phase == 12 && stateTimer >= 2400) {
            // setState(4096) is reached only after 2400 units in phase 12.
            setState(4096);
        }

    }

    /**
     * Phases -1 and -2 fill white and centre a logo on (88, 104), the middle of a 176 by 208 area.
     * Phase 0 shows sprite 803 centred for a height of 56 and returns early. Later phases paint
     * black with sprite 374 at the top, then draw the moving sprites below row 11.
     */
    private void drawSplash() {

        setClip(0, 0, screenWidth, screenHeight);
        {
            if (phase == -1) {
                canvasGraphics.setClip(0, 0, 176, 208);
                canvasGraphics.setColor(0xFF, 0xFF, 0xFF);
                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                canvasGraphics.drawImage(logoImage, 88 - logoImage.getWidth() / 2, 104 - logoImage.getHeight() / 2, 0);
            } else if (phase == -2) {
                canvasGraphics.setClip(0, 0, 176, 208);
                canvasGraphics.setColor(0xFF, 0xFF, 0xFF);
                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                canvasGraphics.drawImage(logoImageAlt, 88 - logoImageAlt.getWidth() / 2, 104 - logoImageAlt.getHeight() / 2, 0);
            } else if (phase == 0) {
                fillClippedRect(0, 0, screenWidth, screenHeight, 0xFFFFFFFF);
                drawSpriteAt(803, 8, (screenHeight - 56) >> 1);
                return;
            } else {
                fillClippedRect(0, 0, screenWidth, 11, 0xFF000000);
                fillClippedRect(0, 11, screenWidth, screenHeight - 11, 0xFF000000);
                drawSpriteAt(374, 0, 0);
            }

            // The sprites are clipped below the top 11 rows so they never cover sprite 374.
            setClip(0, 11, screenWidth, screenHeight - 11);
            if (phase == 3) {

                // Later calls draw over earlier ones, so sprite 511 appears on top of 151, and
                // both on top of 1295.
                drawSpriteAt(1295, 0, fadeLevel >> 8);
                drawSpriteAt(151, logoX2 >> 8, logoY2 >> 8);
                drawSpriteAt(511, logoX1 >> 8, logoY1 >> 8);
            } else if (phase == 5) {

                drawSpriteAt(1295, 0, fadeLevel >> 8);
                drawSpriteAt(151, logoX2 >> 8, logoY2 >> 8);
                drawSpriteAt(511, logoX1 >> 8, logoY1 >> 8);
            } else if (phase == 7) {

                drawSpriteAt(1295, 0, fadeLevel >> 8);
                drawSpriteAt(698, logoX3 >> 8, logoY3 >> 8);
                drawSpriteAt(151, logoX2 >> 8, logoY2 >> 8);
                drawSpriteAt(511, logoX1 >> 8, logoY1 >> 8);
            } else if (phase == 9) {

                drawSpriteAt(1295, 0, fadeLevel >> 8);
                drawSpriteAt(698, logoX3 >> 8, logoY3 >> 8);
                drawSpriteAt(151, logoX2 >> 8, logoY2 >> 8);
                drawSpriteAt(511, logoX1 >> 8, logoY1 >> 8);
            } else if (phase == 10) {
                drawSpriteAt(1295, 0, 0);
            } else if (phase == 11) {
                int verGap = textX >> 8;
                drawSpriteAt(1295, 0, 0);
                // The title's left edge is textX - 174 pixels, so it slides in from off the left
                // side of the screen.
                drawSpriteAt(1403, verGap - 174, 14);
            } else if (phase == 12) {
                drawSpriteAt(1295, 0, 0);
                // Phase 12 holds the title centred for its 174-pixel width, the same place as on
                // the menu screens.
                drawSpriteAt(1403, (screenWidth - 174) >> 1, 14);
            }

        }

    }

    // Skips ahead in the intro sequence
    private void handleKeyPress(int keyCode, int keyChar) throws Exception {
        // The ifs run in sequence, so a single press in phase -1 falls through -2 and 0 and stops
        // at phase 3. Any other phase jumps straight to 12. The timer is reset only when not
        // already in 12, so repeated presses there do not delay setState.
        if (keyCode == -6 || keyCode == 53 || keyChar == 8 || keyCode == 53) {
            if (phase == -1) {
                phase = -2;
                stateTimer = 0;
            }
            if (phase == -2) {
                phase = 0;
                stateTimer = 0;
            }
            if (phase == 0) {
                phase = 3;
                stateTimer = 0;
                return;
            }
            if (phase != 12) {
                stateTimer = 0;
            }
            phase = 12;

        }
    }
}
