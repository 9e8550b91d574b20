/*
 * Draws the game's full-screen canvas for each display state and advances a short timed sequence.
 * drawScreen treats lastKeyCode as a state code and picks a painter: 14 shows the intro or
 * game-over screen, 16 the menu, 17 the results screen, 20/22/23/24 scene A, 25/26/27/29 scene B,
 * and anything else gameplay. The painters share fields: background and hudLayer draw text,
 * screenWidth and screenHeight give the size, stateTime drives every animation, and cameraX and y
 * hold the scroll offset scaled by 256. updateTimer adds elapsed time to sequenceTimer and moves
 * sequenceState on, ending the sequence with stopMusic followed by setState(8192).
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * 游戏核心画布。
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    /*===== 渲染 =====*/
    public DirectGraphics g2d;
    public int[] buffer;
    public Image[] images = new Image[150];
    public byte[][] imageData = new byte[150][];
    public int[] workTable = new int[512];
    public int tickCount;
    public long lastTick;
    public boolean running;
    public int screenWidth;          //屏宽
    public int screenHeight;         //屏高
    public boolean paused;
    public boolean suspended;
    public int pressedKeys;
    public int heldKeys;
    public Player musicPlayer = null;
    public Menu audioPlayer;
    public Entity[] entities;
    public Entity[] reserveEntities;
    public Painter background;
    public Painter hudLayer;
    /*===== 摄像机 & 状态 =====*/
    public int cameraX;
    /**
     * Scaled by 256 like cameraX; the scene painters negate it and shift right by 8 to get a pixel
     * offset for drawHazardBlocks.
     */
    public int y;
    /**
     * Despite its name, drawScreen uses this as the state code that picks which painter runs.
     */
    public int lastKeyCode;
    /**
     * Time spent in the current state; each painter derives slide, scroll and fade positions from
     * it.
     */
    public int stateTime;
    public int stage;
    public int credits;
    public int hazardId;
    public int currentHealth;
    public int maxHealth;
    public int lives;
    public boolean showSubtitle;
    /*===== 结算统计 =====*/
    public int elapsedTime;
    /**
     * The results screen shows these three tallies as a sum on one row and then one by one beneath
     * it.
     */
    public int firstTally;
    public int secondTally;
    public int thirdTally;
    public int extraTally;
    /**
     * The scene painters pass this value straight to drawSpriteAt as a sprite index, and state 20
     * adds 10 to it.
     */
    public int bgmId;
    public boolean bossDefeated;
    public int sequenceTimer;
    /**
     * Only 9, 14 and 15 have meaning in updateTimer; state 14 moves to 15, while 9 and 15 end the
     * sequence.
     */
    public int sequenceState;
    /**
     * Filled by initCheatSequence after loadConfig succeeds.
     */
    public int[] cheatSequence;

    /**
     * Clears the whole screen to black and then draws the title. Stages 3, 5, 7 and 9 get
     * stage-specific lines; every other stage gets a statistics table with labels at x 20 (or 40
     * when indented) and values at x 120, rows 13 pixels apart.
     */
    private void drawFinished() {
        setClip(0, 0, screenWidth, screenHeight);
        fillClippedRect(0, 0, screenWidth, screenHeight, 0);
        background.setColor(255, 255, 255);
        background.setFont(Font.getFont(64, 1, 8));
        background.drawText(getText(35), 0, getText(35).length(), screenWidth >> 1, 36, 1);
        background.setFont(Font.getFont(64, 0, 8));
        background.setColor(255, 0, 0);
        if (stage == 3 || stage == 5 || stage == 7 || stage == 9) {
            if (showSubtitle) {
                background.drawText(getText(44), 0, getText(44).length(), screenWidth >> 1, 50, 1);
            }
            if (stage == 3) {
                background.drawText(getText(45), 0, getText(45).length(), screenWidth >> 1, 144, 1);
                hudLayer.drawWrapped(getText(46), 0, getText(46).length(), screenWidth - 20, screenWidth >> 1, 155, 1, 1);
            }
            if (stage == 5) {
                background.drawText(getText(47), 0, getText(47).length(), screenWidth >> 1, 144, 1);
                hudLayer.drawWrapped(getText(48), 0, getText(48).length(), screenWidth - 20, screenWidth >> 1, 155, 1, 1);
            }
            if (stage == 9) {
                background.drawText(getText(49), 0, getText(49).length(), screenWidth >> 1, 144, 1);
                hudLayer.drawWrapped(getText(50), 0, getText(50).length(), screenWidth - 20, screenWidth >> 1, 155, 1, 1);
            }
            // Stage 7 has no text of its own, so it shows only the optional subtitle and this draw
            // call.
            audioPlayer.draw(screenWidth >> 1, 139, false);
        } else {
            background.drawText(getText(38), 0, getText(38).length(), 20, 56, 0);
            background.drawText(": " + formatTime((long) elapsedTime), 0, (": " + formatTime((long) elapsedTime)).length(), 120, 56, 0);
            background.drawText(getText(36), 0, getText(36).length(), 20, 69, 0);
            background.drawText(": " + currentHealth, 0, (": " + currentHealth).length(), 120, 69, 0);
            background.drawText(getText(37), 0, getText(37).length(), 20, 82, 0);
            background.drawText(": " + maxHealth, 0, (": " + maxHealth).length(), 120, 82, 0);
            background.drawText(getText(39), 0, getText(39).length(), 20, 100, 0);
            background.drawText(": " + extraTally, 0, (": " + extraTally).length(), 120, 100, 0);
            background.drawText(getText(40), 0, getText(40).length(), 20, 113, 0);
            // The total row adds the three tallies, so 2, 5 and 3 show as 10, with the breakdown
            // on the next three rows.
            background.drawText(": " + (firstTally + thirdTally + secondTally), 0, (": " + (firstTally + thirdTally + secondTally)).length(), 120, 113, 0);
            background.drawText(getText(41), 0, getText(41).length(), 40, 126, 0);
            background.drawText(": " + firstTally, 0, (": " + firstTally).length(), 120, 126, 0);
            background.drawText(getText(43), 0, getText(43).length(), 40, 139, 0);
            background.drawText(": " + thirdTally, 0, (": " + thirdTally).length(), 120, 139, 0);
            background.drawText(getText(42), 0, getText(42).length(), 40, 152, 0);
            background.drawText(": " + secondTally, 0, (": " + secondTally).length(), 120, 152, 0);
        }
        // Drawn in both branches, after the branch-specific text.
        drawSpriteAt(638, 0, 192);
        // 文本只被取出，长度不用
        getText(99).length();
        hudLayer.drawSoftKey(99, 152);
        getText(100).length();
        hudLayer.drawSoftKey(100, 22);
    }

    /**
     * 生命耗尽时显示结束画面，否则按时间滚动显示剧情文字。
     */
    private void drawIntro() {
        // The first clip covers the full screen so the black fill clears everything. The second
        // clip removes the bottom 10 rows so scrolling text cannot spill into the soft-key strip.
        setClip(0, 0, screenWidth, screenHeight);
        fillClippedRect(0, 0, screenWidth, screenHeight, 0);
        setClip(0, 0, screenWidth, screenHeight - 10);
        background.setColor(255, 0, 0);
        if (lives <= 0) {
            setAlpha(0);
            // Draws four random vertical streaks, each 0 to 3 pixels wide, in a grey of 64 to 191
            // packed into equal R, G and B bytes; for example, a grey of 100 gives 0x646464.
            for (int x1 = 0; x1 < 4; x1++) {
                int x2 = 64 + (nextRandom() & 0x7f);
                fillClippedRect(nextRandom() % screenWidth, 0, nextRandom() & 3, screenHeight,
                        (x2 << 16) | (x2 << 8) | x2);
            }
            background.drawText(getText(29), 0, getText(29).length(), screenWidth >> 1, 74, 1);
            // The clip is widened back to the full screen so the lines below and the soft keys are
            // not cut off.
            setClip(0, 0, screenWidth, screenHeight);
            // With credits left there are two soft keys, one at each edge; without credits there
            // is a single soft key at the left.
            if (credits > 0) {
                String string = getText(33) + " : " + credits;
                background.drawText(string, 0, string.length(), screenWidth >> 1, 96, 1);
                string = getText(34);
                background.drawText(string, 0, string.length(), screenWidth >> 1, 114, 1);
                getText(104).length();
                hudLayer.drawSoftKey(104, 2);
                getText(105).length();
                hudLayer.drawSoftKey(105, screenWidth - 2);
            } else {
                getText(100).length();
                hudLayer.drawSoftKey(100, 2);
            }
        } else {
            // Nothing moves for the first 4000 units; after that the offset grows by 1 every 64
            // units. For example, at 8000 the offset is 62, so the sprite is drawn at y -55 and
            // the text at y 70.
            if (stateTime < 16000) {
                int offset = 0;
                if (stateTime > 4000) {
                    offset = stateTime - 4000 >> 6;
                }
                drawSpriteAt(861, 12, 7 - offset);
                String string2 = getText(28);
                background.setColor(255, 255, 255);
                background.drawWrapped(string2, 0, string2.length(), 150, 11, 132 - offset, 0, 1);
            }
            // Both bounds are exclusive, so at exactly 16000 neither this block nor the one above
            // draws, and only the soft key appears.
            if (stateTime > 16000 && stateTime < 60000) {
                int offset = stateTime - 16000 >> 6;
                // The blank entries keep the 15-pixel row spacing; only slots 5, 13, 14, 16, 17
                // and 18 get real text. At offset 0 the first row sits at y 198, and the whole
                // list scrolls up one pixel every 64 units.
                String[] order = {" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
                order[5] = getText(110);
                order[13] = getText(111);
                order[14] = getText(112);
                order[16] = getText(113);
                order[17] = getText(114);
                order[18] = getText(115);
                int value = 255;
                // Fades out at one level every 8 units: 130 at 58000, and clamped at 0 from 59040
                // onward.
                if (stateTime > 57000) {
                    value = 255 - (stateTime - 57000 >> 3);
                    if (value < 0) {
                        value = 0;
                    }
                    background.setColor(value, value, value);
                } else {
                    background.setColor(255, 255, 255);
                }
                for (int b = 0; b < order.length; b++) {
                    background.drawText(order[b], 0, order[b].length(), 11, 198 - offset + b * 15, 0);
                }
            }
            if (stateTime >= 60000) {
                background.setFont(Font.getFont(64, 1, 8));
                background.setColor(0, 204, 0);
                // The text is drawn first in green, one pixel down and right, and then in white on
                // top, which gives it a shadow.
                background.drawText(getText(116), 0, getText(116).length(), (screenWidth >> 1) + 1, (screenHeight >> 1) + 1,
                        1);
                background.setColor(255, 255, 255);
                background.drawText(getText(116), 0, getText(116).length(), screenWidth >> 1, screenHeight >> 1, 1);
            }
            setClip(0, screenHeight - 10, screenWidth, 10);
            getText(100).length();
            hudLayer.drawSoftKey(100, screenWidth - 2);
        }

    }

    /**
     * Draws the playfield in the band from y 32 to 192, then overlays the animation for states 20,
     * 22, 23 and 24 on top of it.
     */
    private void drawSceneA(boolean z) {
        int i;
        int i2;
        disableClip();
        setClip(0, 32, screenWidth, 160);
        renderFrame();
        setClip(0, 32, screenWidth, 160);
        resetClip();
        enableClip();
        drawSortedActors(z);
        // The arithmetic shift rounds down, so cameraX 2560 gives -10 but cameraX 100 gives -1.
        i = (-cameraX) >> 8;
        i2 = (-y) >> 8;
        setClip(0, 32, screenWidth, 160);
        drawHazardBlocks(hazardId, i, i2);
        // i2 falls from 150 to 0 between stateTime 700 and 1300, sliding both sprites to rest. At
        // i2 150 the first sprite is at (89, -180); at 0 it is at (14, 120), and the second is at
        // (100, 40).
        if (lastKeyCode == 20 && stateTime >= 700) {
            i2 = 150 - (stateTime - 700 >> 2);
            if (i2 < 0) {
                i2 = 0;
            }
            drawSpriteAt(1166, 24 + (i2 >> 1) - 10, 120 - (i2 << 1));
            drawSpriteAt(bgmId + 10, 100 - (i2 >> 1), 40 + (i2 << 1));
            // The text appears only once both sprites have reached rest.
            if (i2 <= 0) {
                background.setFont(Font.getFont(64, 1, 8));
                background.setColor(0, 0, 0);
                background.drawText("对", 0, "对".length(), (screenWidth >> 1) + 1, 99, 1);
                background.setColor(255, 255, 255);
                background.drawText("对", 0, "对".length(), screenWidth >> 1, 98, 1);
            }
        }
        if (lastKeyCode == 22) {
            String stringStart;
            // i falls by 1 every 8 units and reaches 0 at 320. Until then the lower box grows
            // around y 142 while the upper box shrinks around y 62; for example, at 160 both boxes
            // are 20 tall. Between 320 and 800 they stay still.
            if (stateTime < 800) {
                i = 40 - (stateTime >> 3);
                if (i < 0) {
                    i = 0;
                }
                // -16777216 is opaque black (0xFF000000) and -1 is opaque white, which is used for
                // the 1-pixel box edges.
                fillClippedRect(40, 122 + (i >> 1), 140, 40 - i, -16777216);
                fillClippedRect(0, 42 + (20 - (i >> 1)), 140, i, -16777216);
                fillClippedRect(40, 122 + (i >> 1), 140, 1, -1);
                fillClippedRect(40, (122 + (i >> 1) + 40) - i, 140, 1, -1);
                // The upper box edges are drawn only while the box still has height.
                if (i > 0) {
                    fillClippedRect(0, 42 + (20 - (i >> 1)), 140, 1, -1);
                    fillClippedRect(0, (42 + (20 - (i >> 1))) + i, 140, 1, -1);
                }
            } else {
                // The line shown depends on the stage, and for stage 10 also on bossDefeated.
                switch (stage) {
                    case 2: {
                        stringStart = getText(15);
                        break;
                    }
                    case 4: {
                        stringStart = getText(13);
                        break;
                    }
                    case 8: {
                        stringStart = getText(17);
                        break;
                    }
                    case 10: {
                        stringStart = getText(bossDefeated ? 19 : 21);
                        break;
                    }
                    default: {
                        stringStart = null;
                    }
                }
                fillClippedRect(40, 122, 140, 40, -16777216);
                fillClippedRect(40, 122, 140, 1, -1);
                fillClippedRect(40, 162, 140, 1, -1);
                // Half the measured size is subtracted from 142, the middle of the box from y 122
                // to 162, so the wrapped text sits vertically centred in it.
                int offset = hudLayer.measureWrapped(stringStart, 0, stringStart.length(), 86, 1);
                hudLayer.drawWrapped(stringStart, 0, stringStart.length(), 86, 90, (142 - (offset >> 1)), 0, 1);
            }
            drawSpriteAt(1166, 24, 120);
            drawSpriteAt(bgmId, 100, 40);
            background.setFont(Font.getFont(64, 1, 8));
            background.setColor(0, 0, 0);
            background.drawText("对", 0, "对".length(), (screenWidth >> 1) + 1, 99, 1);
            background.setColor(255, 255, 255);
            background.drawText("对", 0, "对".length(), screenWidth >> 1, 98, 1);
        }
        // Mirrors state 22 with the roles swapped: the upper box grows, and the lower box at x 50
        // shrinks only when bossDefeated is set.
        if (lastKeyCode == 23) {
            String stringStart2;
            if (stateTime < 800) {
                i = 40 - (stateTime >> 3);
                if (i < 0) {
                    i = 0;
                }
                fillClippedRect(0, 42 + (i >> 1), 130, 40 - i, -16777216);
                fillClippedRect(0, 42 + (i >> 1), 130, 1, -1);
                fillClippedRect(0, (42 + (i >> 1) + 40) - i, 130, 1, -1);
                if (bossDefeated) {
                    fillClippedRect(50, 142 - (i >> 1), 130, i, -16777216);
                    if (i > 0) {
                        fillClippedRect(50, 142 - (i >> 1), 130, 1, -1);
                        fillClippedRect(50, (142 - (i >> 1)) + i, 130, 1, -1);
                    }
                }
            } else {
                switch (stage) {
                    case 2: {
                        stringStart2 = getText(14);
                        break;
                    }
                    case 4: {
                        stringStart2 = getText(12);
                        break;
                    }
                    case 8: {
                        stringStart2 = getText(16);
                        break;
                    }
                    case 10: {
                        stringStart2 = getText(bossDefeated ? 18 : 20);
                        break;
                    }
                    default: {
                        stringStart2 = null;
                    }
                }
                fillClippedRect(0, 42, 140, 40, -16777216);
                fillClippedRect(0, 42, 140, 1, -1);
                fillClippedRect(0, 82, 140, 1, -1);
                int offset = hudLayer.measureWrapped(stringStart2, 0, stringStart2.length(), 86, 1);
                // Centred on y 62, the middle of the box from y 42 to 82.
                hudLayer.drawWrapped(stringStart2, 0, stringStart2.length(), 86, 1, (62 - (offset >> 1)), 0, 1);
            }
            drawSpriteAt(1166, 14, 120);
            drawSpriteAt(bgmId, 110, 40);
            background.setFont(Font.getFont(64, 1, 8));
            background.setColor(0, 0, 0);
            background.drawText("对", 0, "对".length(), (screenWidth >> 1) + 1, 99, 1);
            background.setColor(255, 255, 255);
            background.drawText("对", 0, "对".length(), screenWidth >> 1, 98, 1);
        }
        // i grows with no clamp, so the first sprite moves up and to the right and the second
        // moves down and to the left, off screen.
        if (lastKeyCode == 24) {
            i = stateTime >> 2;
            drawSpriteAt(1166, 24 + (i >> 1) - 10, 120 - (i << 1));
            drawSpriteAt(bgmId, (100 - (i >> 1)) + 10, 40 + (i << 1));
            // After the first 500 units, the sprite blinks on during the 201 to 499 part of each
            // 500-unit cycle.
            if (stateTime % 500 > 200 && stateTime > 500) {
                drawSpriteAt(1398, (screenWidth >> 1) - 34, (screenHeight >> 1) - 6);
            }
        }
        // The alpha value is 280 at stateTime 0 and drops by 1 every 2 units, for example to 80 at
        // 400.
        if (lastKeyCode == 20 && stateTime < 700) {
            setAlpha(280 - (stateTime >> 1));
        }
        // Restores the plain font, because the branches above switch to bold.
        background.setFont(Font.getFont(64, 0, 8));
        enableClip2();
    }

    /**
     * 场景 B：状态 25、26、27 的入场与对话框绘制。
     */
    private void drawSceneB(boolean z) {
        // Uses the same playfield prologue as drawSceneA; state 29 draws nothing beyond that part.
        int i;
        int i2;
        disableClip();
        setClip(0, 32, screenWidth, 160);
        renderFrame();
        setClip(0, 32, screenWidth, 160);
        resetClip();
        enableClip();
        drawSortedActors(z);
        i = (-cameraX) >> 8;
        i2 = (-y) >> 8;
        setClip(0, 32, screenWidth, 160);
        drawHazardBlocks(hazardId, i, i2);
        if (lastKeyCode == 25) {
            // Slides in between stateTime 0 and 600, with offsets of ±20 instead of the ±10 used
            // in state 20.
            i2 = 150 - (stateTime >> 2);
            if (i2 < 0) {
                i2 = 0;
            }
            drawSpriteAt(1166, (24 + (i2 >> 1)) - 20, 120 - (i2 << 1));
            drawSpriteAt(bgmId, (100 - (i2 >> 1)) + 20, 40 + (i2 << 1));
        }
        // Works like state 22 but with boxes 150 wide, the lower box at x 30, and text wrapped to
        // width 100 at x 70.
        if (lastKeyCode == 27) {
            String string;
            if (stateTime < 800) {
                i = 40 - (stateTime >> 3);
                if (i < 0) {
                    i = 0;
                }
                fillClippedRect(30, 122 + (i >> 1), 150, 40 - i, -16777216);
                fillClippedRect(30, 122 + (i >> 1), 150, 1, -1);
                fillClippedRect(30, (122 + (i >> 1) + 40) - i, 150, 1, -1);
                fillClippedRect(0, 42 + (20 - (i >> 1)), 150, i, -16777216);
                if (i > 0) {
                    fillClippedRect(0, 42 + (20 - (i >> 1)), 150, 1, -1);
                    fillClippedRect(0, (42 + (20 - (i >> 1))) + i, 150, 1, -1);
                }
            } else {
                string = getText(23);
                fillClippedRect(30, 122, 150, 40, -16777216);
                fillClippedRect(30, 122, 150, 1, -1);
                fillClippedRect(30, 162, 150, 1, -1);
                int offset = hudLayer.measureWrapped(string, 0, string.length(), 100, 1);
                hudLayer.drawWrapped(string, 0, string.length(), 100, 70, (142 - (offset >> 1)), 0, 1);
            }
            drawSpriteAt(1166, 4, 120);
            drawSpriteAt(bgmId, 120, 40);
        }
        // Only the upper box grows here; the text is wrapped to width 110 at x 2 and centred on y
        // 62.
        if (lastKeyCode == 26) {
            String string;
            if (stateTime < 800) {
                i = 40 - (stateTime >> 3);
                if (i < 0) {
                    i = 0;
                }
                fillClippedRect(0, 42 + (i >> 1), 150, 40 - i, -16777216);
                fillClippedRect(0, 42 + (i >> 1), 150, 1, -1);
                fillClippedRect(0, (42 + (i >> 1) + 40) - i, 150, 1, -1);
            } else {
                string = getText(22);
                fillClippedRect(0, 42, 150, 40, -16777216);
                fillClippedRect(0, 42, 150, 1, -1);
                fillClippedRect(0, 82, 150, 1, -1);
                int offset = hudLayer.measureWrapped(string, 0, string.length(), 110, 1);
                hudLayer.drawWrapped(string, 0, string.length(), 110, 2, (62 - (offset >> 1)), 0, 1);
            }
            drawSpriteAt(1166, 4, 120);
            drawSpriteAt(bgmId, 120, 40);
        }
        enableClip2();
    }

    /**
     * Checks the codes in order and falls through to drawGameplay for any code not listed.
     */
    private void drawScreen(final boolean z) {
        if (lastKeyCode == 14) {
            drawIntro();
        } else if (lastKeyCode == 16) {
            drawMenu();
        } else if (lastKeyCode == 17) {
            drawFinished();
        } else if (lastKeyCode == 20 || lastKeyCode == 22 || lastKeyCode == 23 || lastKeyCode == 24) {
            drawSceneA(z);
        } else if (lastKeyCode == 25 || lastKeyCode == 26 || lastKeyCode == 27 || lastKeyCode == 29) {
            drawSceneB(z);
        } else {
            drawGameplay(z);
        }
    }

    /**
     * 加载配置并初始化按键序列。
     */
    private void initCheatSequence() throws Exception {
        // If loadConfig throws, the method exits early and cheatSequence keeps its previous value.
        loadConfig();
        cheatSequence = new int[]{35, 52, 55, 54, 54, 54, 54, 54, 53, 51, 57};
    }

    /**
     * 累加计时，并按当前阶段切换状态。
     */
    private void updateTimer(int n) throws Exception {
        // n is added every call, and checking the states does not reset the timer.
        sequenceTimer += n;
        // This check runs before the 14-to-15 transition below, so a sequence that just entered 15
        // is first tested on the next call.
        if (sequenceState == 15 && sequenceTimer > 400) {
            stopMusic();
            setState(8192);
        }
        // The shift binds looser than the minus, so the limit is (screenHeight - 20) * 64; a
        // screen height of 208 gives 12032. The timer is not cleared on this transition, so it is
        // already past 400 and state 15 ends on the next call, as far as this method goes.
        if (sequenceState == 14 && sequenceTimer > screenHeight - 20 << 6) {
            sequenceState = 15;
        }
        if (sequenceState == 9 && sequenceTimer > 400) {
            stopMusic();
            setState(8192);
        }
    }
}
