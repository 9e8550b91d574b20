/*
 * A full-screen Nokia canvas whose initResources sets up two Layer text helpers, picks the
 * starting main-menu cursor and pre-measures wrapped help and menu texts, while releaseResources2
 * tears the same things down. Layer does all text work. It word-wraps strings into lines whose
 * height comes from the current font, or from fixed fallback metrics when no font is set. It draws
 * each line with optional alignment and a drop shadow, clipped to the owner's clip fields. It also
 * cuts soft-key icons out of backgroundImage. Switching a Layer's font or active index always runs
 * stepPhase on the previously active index first.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    public Image[] images = new Image[150];
    public byte[][] frameData = new byte[150][];
    public int[] eventQueue = new int[512];
    public int queueHead = 0;
    public int queueTail = 0;
    public Image[] images2 = new Image[150];
    public Graphics canvasGraphics;
    public Image backgroundImage;
    public int cacheSize;
    public int mainMenuCursor;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int clipMaxH;
    public boolean clipEnabled;
    public Layer fontRenderer;
    public Layer softKeys;
    public int gameState;
    public int cameraX;
    public int cameraY;
    public int bonusCount2;
    public int coins;
    public int item0Width;
    public int item1Width;
    public int item2Width;
    public int item3Width;
    public int item4Width;
    public int helpHeight;
    public DirectGraphics graphics;
    public int[] colors;
    public int animationIndex;
    public int screenWidth;
    public boolean paused3;

    private void initResources() throws Exception {
        // The fontRenderer font must be set before the measureWrapped calls below, or they would
        // use the fallback metrics of 6 px lines and 4 px per character.
        cacheSize = 4096;
        gameState = 2;
        fontRenderer = new Layer();
        fontRenderer.reset();
        // Font constants 64, 0 and 8 are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
        fontRenderer.setFont(Font.getFont(64, 0, 8));
        softKeys = new Layer();
        softKeys.reset();
        softKeys.activate(2434);
        softKeys.setColor(255, 255, 255);
        handleCommand(374, false);
        handleCommand(1403, false);
        setAlpha(0);
        // The cursor is 0 when coins is positive, otherwise 1, and bonusCount2 > 0 overrides both
        // to 2.
        mainMenuCursor = coins > 0 ? 0 : 1;
        if (bonusCount2 > 0) {
            mainMenuCursor = 2;
        }
        // Despite the names, these fields hold wrapped text heights returned by measureWrapped,
        // laid out 8 px narrower than screenWidth with a 1 px line gap.
        item0Width = fontRenderer.measureWrapped(getText(88), 0, getText(88).length(), screenWidth - 8, 1);
        item1Width = fontRenderer.measureWrapped(getText(90), 0, getText(90).length(), screenWidth - 8, 1);
        item2Width = fontRenderer.measureWrapped(getText(92), 0, getText(92).length(), screenWidth - 8, 1);
        item3Width = fontRenderer.measureWrapped(getText(94), 0, getText(94).length(), screenWidth - 8, 1);
        item4Width = fontRenderer.measureWrapped(getText(96), 0, getText(96).length(), screenWidth - 8, 1);
        helpHeight = fontRenderer.measureWrapped(getText(76), 0, getText(76).length(), screenWidth - 8, 1);
    }

    /**
     * Unloads the two ids used in initResources, then deactivates both layers. Only softKeys has a
     * non-negative activeIndex, so only it triggers stepPhase here.
     */
    private void releaseResources2() {
        unloadImage(1403);
        unloadImage(374);
        softKeys.deactivate();
        fontRenderer.deactivate();
    }

    // Text drawing helper: colour, optional drop shadow, word wrapping and soft-key icons.
    final class Layer {
        private Font defaultFont;
        public Font font;
        /**
         * -1 means no index is active; setFont and deactivate both restore it.
         */
        public int activeIndex;
        public int colorR;
        public int colorG;
        public int colorB;
        public boolean shadowEnabled;
        public int shadowColor;
        public final GameCanvas owner;

        {
            this.owner = GameCanvas.this;
            defaultFont = Font.getFont(0, 0, 8);
        }

        public final void reset() {
            font = null;
            activeIndex = -1;
            colorR = 0;
            colorG = 0;
            colorB = 0;
            shadowEnabled = false;
            shadowColor = 0;
        }

        public final void setFont(Font f) {
            if (activeIndex >= 0) {
                stepPhase(owner, activeIndex);
            }
            activeIndex = -1;
            font = f;
        }

        public final void activate(int index) throws Exception {
            if (activeIndex >= 0) {
                stepPhase(owner, activeIndex);
            }
            font = null;
            activeIndex = index;
            runPhase(owner, activeIndex);
        }

        public final void deactivate() {
            if (activeIndex >= 0) {
                stepPhase(owner, activeIndex);
            }
            activeIndex = -1;
            font = null;
        }

        public final void setColor(int r, int g, int b) {
            colorR = r;
            colorG = g;
            colorB = b;
        }

        /**
         * Line step is the font height minus a quarter, so a 16 px font gives 16 - 4 = 12 px.
         */
        private int lineHeight() {
            if (font != null) {
                return font.getHeight() - (font.getHeight() >> 2);
            }
            return 6;
        }

        // Returns the total height of the text once wrapped to maxWidth.
        public final int measureWrapped(String text, int start, int length, int maxWidth, int lineGap) {
            // Sums lineHeight() + lineGap per wrapped line, so three lines with no font and
            // lineGap 1 give 3 * (6 + 1) = 21.
            int linesUsed = 0;
            int pos = start;
            int end = start + length;
            
            while (true) {
                // Trim leading spaces
                while (pos < end && text.charAt(pos) == ' ') {
                    pos++;
                }
                
                if (pos >= end) break;
                
                int breakPos = indexOfChar(text, pos, end, ' ');
                int tempPos;
                
                // Find the longest valid word boundary that fits max width
                while (breakPos < end - 1 && measureWidth(text, pos, (tempPos = indexOfChar(text, breakPos + 1, end, ' ')) - pos) <= maxWidth) {
                    breakPos = tempPos;
                }
                
                // Fallback char-by-char if a single word is already too long
                while (measureWidth(text, pos, breakPos - pos) > maxWidth) {
                    breakPos--;
                }
                
                // The next line starts at the break; the leading-space trim then skips the
                // separating space.
                pos = breakPos;
                linesUsed += lineHeight() + lineGap;
            }
            
            return linesUsed;
        }

        /**
         * Vertical flags (4 centre, 8 bottom) shift the whole block using its measured height.
         * Only horizontal flags (1 centre, 2 right) are passed on to each line.
         */
        public final void drawWrapped(String text, int start, int length, int maxWidth, int x, int y, int wrapAlignFlags, int lineGap) {
            int wrappedHeight;
            int pos = start;
            int end = start + length;
            
            if ((wrappedHeight = wrapAlignFlags & 12) != 0) {
                // The measurement uses the same break rules and line step as the drawing loop
                // below, so the offset matches the drawn block. For example, a 21 px block with
                // flag 4 starts 10 px higher.
                int hCalc = measureWrapped(text, start, length, maxWidth, lineGap);
                
                if ((wrappedHeight & 4) != 0) {
                    y -= hCalc >> 1;
                } else if ((wrappedHeight & 8) != 0) {
                    y -= hCalc;
                }
                
                // Vertical bits are cleared so drawText does not shift each line again.
                wrapAlignFlags &= 3;
            }
            
            while (true) {
                // Trim leading spaces
                while (pos < end && text.charAt(pos) == ' ') {
                    pos++;
                }
                
                if (pos >= end) break;
                
                int breakPos = indexOfChar(text, pos, end, ' ');
                int tempPos;
                
                while (breakPos < end - 1 && measureWidth(text, pos, (tempPos = indexOfChar(text, breakPos + 1, end, ' ')) - pos) <= maxWidth) {
                    breakPos = tempPos;
                }
                
                while (measureWidth(text, pos, breakPos - pos) > maxWidth) {
                    breakPos--;
                }
                
                tempPos = breakPos;
                // Trim trailing spaces for alignment accuracy
                while (tempPos >= pos && text.charAt(tempPos - 1) == ' ') {
                    tempPos--;
                }
                
                // A line with nothing left to draw ends the loop.
                if (pos >= tempPos) break;
                
                drawText(text, pos, tempPos - pos, x, y, wrapAlignFlags);
                pos = breakPos;
                y += lineHeight() + lineGap;
            }
        }

        public final int measureWidth(String text, int start, int length) {
            // Without a font every character counts as 4 px, so 10 characters measure 40.
            if (font != null) {
                return font.substringWidth(text, start, length);
            }
            return length * 4;
        }

        // Soft-key icons are cut from a horizontal strip in backgroundImage.
        public final void drawSoftKey(int keyId, int screenX) {
            int keyWidth = 22;
            int keyHeight = 11;
            int offsetX = 0;
            int offsetY = 0;
            // Despite the name this is the y position: icons sit on the bottom 11 px of the
            // canvas.
            int startX = owner.getHeight() - keyHeight;
            // screenX picks the side: the left half draws 10 px from the left edge, the right half
            // 10 px from the right edge.
            int posX = (screenX < owner.getWidth() / 2) ? 10 : (owner.getWidth() - keyWidth - 10);
            
            switch (keyId) {
                case 104:
                    // Keys 104 and 105 are 11 px wide icons at strip columns 110 and 121, and they
                    // recompute posX for the narrower width.
                    offsetX = 110;
                    keyWidth = 11;
                    posX = (screenX < owner.getWidth() / 2) ? 10 : (owner.getWidth() - keyWidth - 10);
                    owner.canvasGraphics.setClip(posX, startX, keyWidth, keyHeight);
                    owner.canvasGraphics.drawImage(owner.backgroundImage, posX - offsetX, startX, 0);
                    return;
                    
                case 105:
                    offsetX = 110;
                    keyWidth = 11;
                    posX = (screenX < owner.getWidth() / 2) ? 10 : (owner.getWidth() - keyWidth - 10);
                    offsetX = offsetX + keyWidth;
                    owner.canvasGraphics.setClip(posX, startX, keyWidth, keyHeight);
                    owner.canvasGraphics.drawImage(owner.backgroundImage, posX - offsetX, startX, 0);
                    return;
                    
                case 99:
                    // Key 99 always draws at the left position with strip offset 0, whatever
                    // screenX is.
                    owner.canvasGraphics.setClip(10, startX, keyWidth, keyHeight);
                    owner.canvasGraphics.drawImage(owner.backgroundImage, 10, startX, 0);
                    return;
                    
                case 100:
                    offsetX = keyWidth;
                    owner.canvasGraphics.setClip(posX, startX, keyWidth, keyHeight);
                    owner.canvasGraphics.drawImage(owner.backgroundImage, posX - offsetX, startX, 0);
                    return;
                    
                case 101:
                    offsetX = 2 * keyWidth;
                    owner.canvasGraphics.setClip(posX, startX, keyWidth, keyHeight);
                    owner.canvasGraphics.drawImage(owner.backgroundImage, posX - offsetX, startX, 0);
                    return;
                    
                case 102:
                    offsetX = 3 * keyWidth;
                    owner.canvasGraphics.setClip(posX, startX, keyWidth, keyHeight);
                    owner.canvasGraphics.drawImage(owner.backgroundImage, posX - offsetX, startX, 0);
                    return;
                    
                case 103:
                    offsetX = 4 * keyWidth;
                    owner.canvasGraphics.setClip(posX, startX, keyWidth, keyHeight);
                    owner.canvasGraphics.drawImage(owner.backgroundImage, posX - offsetX, startX, 0);
                    return;
                    
                case 106:
                    offsetX = 6 * keyWidth;
                    owner.canvasGraphics.setClip(posX, startX, keyWidth, keyHeight);
                    owner.canvasGraphics.drawImage(owner.backgroundImage, posX - offsetX, startX, 0);
                    return;
                    
                // Unknown key ids draw nothing and leave the clip untouched.
                default:
                    return;
            }
        }

        // --- Text Alignment & Drawing ---

        public final void drawText(String text, int start, int length, int x, int y, int alignFlags) {
            int width = measureWidth(text, start, length);
            int height = lineHeight();
            
            // Horizontal Alignment
            if ((alignFlags & 1) != 0) {
                x -= width >> 1;
            } else if ((alignFlags & 2) != 0) {
                x -= width;
            }
            
            // Vertical Alignment
            if ((alignFlags & 4) != 0) {
                y -= height >> 1;
            } else if ((alignFlags & 8) != 0) {
                y -= height;
            }
            
            // The owner clip fields are updated with the text box before they are applied to
            // canvasGraphics below.
            owner.updateClip(x, y, width, height);
            
            if (font != null) {
                owner.canvasGraphics.setFont(font);
                owner.canvasGraphics.setClip(owner.clipX, owner.clipY, owner.clipWidth, owner.clipHeight);
                owner.canvasGraphics.clipRect(owner.clipX, owner.clipY, owner.clipWidth, owner.clipHeight);
                
                // The shadow is drawn first, 1 px down and right, so the main colour is painted
                // over it.
                if (shadowEnabled) {
                    owner.canvasGraphics.setColor(shadowColor);
                    owner.canvasGraphics.drawSubstring(text, start, length, x + 1, y + 1, 20);
                }
                owner.canvasGraphics.setColor(colorR, colorG, colorB);
                // Anchor 20 is TOP | LEFT, so x and y are the top-left corner after the alignment
                // shifts.
                owner.canvasGraphics.drawSubstring(text, start, length, x, y, 20);
            } else {
                // No font set: draw the whole text with the default font, split after 10 characters
                boolean tempClip = owner.clipEnabled;
                owner.clipEnabled = false;
                owner.clipEnabled = tempClip;
                
                owner.canvasGraphics.setClip(0, 0, owner.getWidth(), owner.getHeight());
                owner.canvasGraphics.setFont(defaultFont);
                
                if (text.length() < 11) {
                    owner.canvasGraphics.drawString(text, x, y, 32);
                } else {
                    // Strings of 11 or more characters become two lines: the first 10 characters,
                    // then the rest 20 px lower.
                    String topLine = text.substring(0, 10);
                    owner.canvasGraphics.drawString(topLine, x, y, 32);
                    
                    String bottomLine = text.substring(10, text.length());
                    owner.canvasGraphics.drawString(bottomLine, x, y + 20, 32);
                }
            }
        }
    }
}
