/*
 * Drives the game's menu screens on a Nokia full-screen canvas: key presses move cursors and
 * scroll positions, switch gameState, and start, continue, configure or quit the game. handleKey
 * receives each press, updates the cursor and scroll fields shared by every screen, and on a
 * select press calls handleAction, which acts on the highlighted entry and then asks for a redraw.
 * The draw methods read the same fields to paint a framed panel, text rows and a triangle cursor.
 * Scroll values are bounded below in handleKey but only capped above when a screen is drawn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Key handling, menu actions and the info, about, options and level select screens
// of the game canvas.
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    public DirectGraphics graphics;
    public byte[][] frameData = new byte[150][];
    public int[] eventQueue = new int[512];
    public int queueHead = 0;
    public int queueTail = 0;
    public Image[] images2 = new Image[150];
    public int cameraMinX;
    public int screenWidth;
    public int screenHeight;
    public boolean paused4;
    public int clipX;
    public boolean redrawNeeded;
    public boolean hintsEnabled;
    public boolean active = true;
    public boolean effectsOn = true;
    public int cameraTop;
    public int pendingAction;
    public int prevCameraY;
    public int stage;
    public int lives;
    public int bonusCount2;
    public int hudTimer;
    public boolean animA;
    public int distance2;
    /**
     * Current screen or mode. The states this code reads or sets are 2, 5, 6, 9, 10, 11, 12, 13,
     * 14 and 15, and every key and action branch is chosen by it.
     */
    public int gameState;
    /**
     * Main menu entry, 0 to 6, kept in range by wrap-around in handleKey; entry 6 quits the
     * application.
     */
    public int mainMenuCursor;
    /**
     * Options row, held between 0 and 1 by the up and down keys, so only two option rows can ever
     * be highlighted.
     */
    public int optionsCursor;
    /**
     * Level-select row, 0 to 3 with wrap-around: row 0 picks the level and rows 1 to 3 toggle
     * option1On, option2On and option3On.
     */
    public int settingsCursor;
    /**
     * Last key code handled. While it is positive (the numeric keys 50 to 56), handleKey returns
     * at once, and it never lowers the value itself.
     */
    public int drawFlag;
    /**
     * Scroll step for the image screen. handleKey only bounds it at 0 from below, and
     * drawAboutScreen caps it from above.
     */
    public int helpScroll;
    public int creditsScroll;
    public Layer fontRenderer;
    public Layer softKeys;
    /**
     * Keys that must be pressed in order on state 6. cheatIndex counts how many have matched so
     * far, and four matches complete it.
     */
    public int[] cheatSequence;
    public int cheatIndex;
    /**
     * Selected entry in the level list, 0 to 10, matching the 11 labels built in drawLevelSelect.
     */
    public int levelCursor;
    /**
     * When above zero, menu entry 0 is shown and its value becomes the stage to continue from.
     * Starting a new game or continuing resets it to 0.
     */
    public int coins;
    public boolean option3On;
    public boolean option2On;
    public boolean option1On;
    /**
     * item0Width to item4Width are added to the y of every text block below their own, so each
     * acts as the height of one wrapped paragraph on the scrolling info screen.
     */
    public int item0Width;
    public int item1Width;
    public int item2Width;
    public int item3Width;
    public int item4Width;
    /**
     * Height added to a fixed 142 px to give the scrollable height of the image screen.
     */
    public int helpHeight;
    /**
     * Loaded when the image screen opens and set to null when the right soft key returns to the
     * main menu.
     */
    public Image aboutImage;
    private AppMain midlet;
    public Graphics canvasGraphics;

    /**
     * i is the game key code (FullCanvas arrows -1 to -4 and soft keys -6 and -7, or MIDP numeric
     * codes 50 to 56 for keys 2, 4, 5, 6, 8); rawKeyCode is compared only against 8. Checks run in
     * a fixed order, so one press can pass through several blocks, for example a cursor move
     * followed by select handling.
     */
    private void handleKey(int i, int rawKeyCode) throws Exception {
        // Every key except those handled on state 14 clears distance2 here, before any other
        // check.
        if (gameState != 14) {
            distance2 = 0;
        }
        // Returning here also skips the final drawFlag update, so a positive drawFlag stays until
        // something outside this method changes it.
        if (drawFlag > 0) {
            return;
        }
        if (gameState == 2) {
            // Left moves up the menu, skipping hidden entries. From 3 it goes to 2; if animA is
            // false or bonusCount2 < 1 it drops to 1. From 1 it goes to 0; if coins <= 0 it wraps
            // to 6.
            if (i == -3 || i == 52) {
                if (--mainMenuCursor < 0) {
                    mainMenuCursor = 6;
                }
                if (mainMenuCursor == 2 && (!animA || bonusCount2 < 1)) {
                    mainMenuCursor = 1;
                }
                if (mainMenuCursor == 0 && coins <= 0) {
                    mainMenuCursor = 6;
                }
            }
            // Right moves down the menu with the same skips, checked in the opposite order. From 6
            // it wraps to 0, then goes to 1 when there are no coins; from 1 it goes to 2, then to
            // 3 when entry 2 is hidden.
            if (i == -4 || i == 54) {
                if (++mainMenuCursor > 6) {
                    mainMenuCursor = 0;
                }
                if (mainMenuCursor == 0 && coins <= 0) {
                    mainMenuCursor = 1;
                }
                if (mainMenuCursor == 2 && (!animA || bonusCount2 < 1)) {
                    mainMenuCursor = 3;
                }
            }
        }
        if (gameState == 14) {
            // On state 14 only select or the soft keys continue. They move to state 15; any other
            // key returns early, also skipping the drawFlag update.
            if (i != -6 && i != 53 && rawKeyCode != 8 && i != 53 && i != -7) {
                return;
            }
            gameState = 15;
            distance2 = 0;
        }
        if (gameState == 13) {
            // On the level-select screen, left or right flips the option of the highlighted row.
            // On row 0 the level instead cycles 0 to 10 with wrap-around, for example 0 pressed
            // left becomes 10.
            if (i == -3 || i == 52 || i == -4 || i == 54) {
                if (settingsCursor == 1) {
                    option1On = !option1On;
                }
                if (settingsCursor == 2) {
                    option2On = !option2On;
                }
                if (settingsCursor == 3) {
                    option3On = !option3On;
                }
            }
            if (settingsCursor == 0) {
                if (i == -3 || i == 52) {
                    levelCursor--;
                    if (levelCursor < 0) {
                        levelCursor = 10;
                    }
                }
                if (i == -4 || i == 54) {
                    levelCursor++;
                    if (levelCursor > 10) {
                        levelCursor = 0;
                    }
                }
            }
        }
        // Up and down change all four cursor and scroll values whatever the screen, so each
        // screen's cursor keeps moving while a different screen is shown.
        if (i == -1 || i == 50) {
            settingsCursor--;
            if (settingsCursor < 0) {
                settingsCursor = 3;
            }
            helpScroll--;
            if (helpScroll < 0) {
                helpScroll = 0;
            }
            creditsScroll--;
            if (creditsScroll < 0) {
                creditsScroll = 0;
            }
            optionsCursor--;
            if (optionsCursor < 0) {
                optionsCursor = 0;
            }
        }
        // helpScroll and creditsScroll grow with no bound here; the draw methods cut them back to
        // their screen's maximum. optionsCursor stops at 1.
        if (i == -2 || i == 56) {
            settingsCursor++;
            if (settingsCursor > 3) {
                settingsCursor = 0;
            }
            helpScroll++;
            creditsScroll++;
            optionsCursor++;
            if (optionsCursor > 1) {
                optionsCursor = 1;
            }
        }
        // entering the secret key sequence on the about screen opens the level select
        if (gameState == 6) {
            if (i == cheatSequence[cheatIndex]) {
                cheatIndex++;
                if (cheatIndex >= 4) {
                    gameState = 13;
                    settingsCursor = 0;
                    cheatIndex = 0;
                }
            } else {
                // After a wrong key the match restarts, counting 1 if that key equals the first
                // one in the sequence, so a fresh attempt begun mid-sequence is not lost.
                cheatIndex = i == cheatSequence[0] ? 1 : 0;
            }
        }
        // State 10 is checked before handleAction, which has no case for 10. So a select that
        // enters state 10 from the menu needs a second select to start the new game here.
        if (i == -6 || i == 53 || rawKeyCode == 8 || i == 53) {
            if (gameState == 10) {
                releaseResources();
                stage = 0;
                lives = 3;
                gameState = 14;
                playMusic(5);
                distance2 = 0;
                coins = 0;
            }
        }
        if (i == -6 || i == 53 || rawKeyCode == 8 || i == 53) {
            if (gameState == 11) {
                paused4 = true;
            }
        }
        // Any select press also runs handleAction for the state as it stands after the blocks
        // above.
        if (i == -6 || i == 53 || rawKeyCode == 8 || i == 53) {
            handleAction();
        }
        // On the main menu, the right soft key acts like entry 2 when that entry is available.
        if (i == -7 && gameState == 2 && animA && bonusCount2 > 0) {
            stopMusic();
            setupLevel();
            requestRedraw();
        }
        // The right soft key returns these screens to the main menu; state 2 is not in the list,
        // so the shortcut above is not undone.
        if (i == -7) {
            if (gameState == 12 || gameState == 5 || gameState == 6 || gameState == 10 || gameState == 13 || gameState == 11) {
                gameState = 2;
                requestRedraw();
                aboutImage = null;
            }
        }
        // Negative codes (arrows, soft keys) leave drawFlag non-positive and do not block the next
        // press.
        drawFlag = i;
    }

    /**
     * Applies the select key to the highlighted entry of the current screen, then always requests
     * a redraw, even for states with no case here.
     */
    private void handleAction() throws Exception {
        switch (gameState) {
            case 2:
                switch (mainMenuCursor) {
                    // Continue: the saved value in coins becomes the starting stage, and state 9
                    // is entered with counters cleared.
                    case 0:
                        releaseResources();
                        stage = coins;
                        gameState = 9;
                        distance2 = 0;
                        hudTimer = 0;
                        coins = 0;
                        break;
                    case 1:
                        // New game asks for confirmation through state 10 only when there is saved
                        // progress in coins or bonusCount2; otherwise it resets the same values
                        // that the state-10 confirm does.
                        if (coins > 0 || bonusCount2 > 0) {
                            gameState = 10;
                        } else {
                            releaseResources();
                            stage = 0;
                            lives = 3;
                            gameState = 14;
                            playMusic(5);
                            distance2 = 0;
                            coins = 0;
                        }
                        break;
                    case 2:
                        stopMusic();
                        setupLevel();
                        requestRedraw();
                        break;
                    case 3:
                        gameState = 12;
                        optionsCursor = 0;
                        break;
                    case 4:
                        gameState = 5;
                        creditsScroll = 0;
                        break;
                    case 5:
                        gameState = 6;
                        helpScroll = 0;
                        // If the image fails to load, the stack trace is printed and aboutImage
                        // keeps its previous value.
                        try {
                            aboutImage = Image.createImage("/img/about.png");
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    case 6:
                        // Music is stopped before notifyDestroyed ends the MIDlet.
                        stopMusic();
                        ((MIDlet) midlet).notifyDestroyed();
                        break;
                }
                break;
            case 12:
                // optionsCursor can only be 0 or 1 here. Row 0 flips effectsOn and plays track 4
                // so the change is heard; row 1 flips active.
                if (optionsCursor == 0) {
                    effectsOn = !effectsOn;
                    playMusic(4);
                }
                if (optionsCursor == 5) {
                    hintsEnabled = !hintsEnabled;
                    if (hintsEnabled) {
                    }
                }
                if (optionsCursor == 2) {
                    effectsOn = !effectsOn;
                    playMusic(4);
                }
                if (optionsCursor == 1) {
                    active = !active;
                }
                // Settings are saved after any select on the options screen, even when no row
                // changed.
                saveConfig();
                break;
            case 13:
                // Row 0 starts the chosen level by entering state 9 with stage set to levelCursor,
                // 0 to 10. Rows 1 to 3 toggle the same flags as left and right do.
                if (settingsCursor == 0) {
                    releaseResources();
                    stage = levelCursor;
                    gameState = 9;
                    distance2 = 0;
                    coins = 0;
                }
                if (settingsCursor == 1) {
                    option1On = !option1On;
                }
                if (settingsCursor == 2) {
                    option2On = !option2On;
                }
                if (settingsCursor == 3) {
                    option3On = !option3On;
                }
                saveConfig();
                break;
        }
        requestRedraw();
    }

    /**
     * Credits-style text screen, scrolled by creditsScroll. With redraw set it first repaints the
     * backdrop sprites; the framed panel, text, arrows and soft key are drawn on every call.
     */
    private void drawInfoScreen(boolean redraw) {
        if (redraw) {
            setClip(0, 0, screenWidth, screenHeight);
            drawSpriteAt(1295, 0, 0);
            drawSpriteAt(374, 0, 0);
            drawSpriteAt(1403, screenWidth - 174 >> 1, 14);
            setClip(0, 0, screenWidth, screenHeight);
        }
        fontRenderer.setColor(255, 255, 255);
        // Paints a 12 px bar at the bottom for the soft-key label, clipped so it cannot spill
        // outside that bar.
        setClip(0, screenHeight - 12, screenWidth, 12);
        fillClippedRect(0, screenHeight - 12, screenWidth, 1, -1);
        fillClippedRect(0, screenHeight - 11, screenWidth, 11, 0);
        setClip(0, 0, screenWidth, screenHeight);
        // The text window starts at y 11 and is screenHeight - 34 px tall, bounded by 1 px lines
        // at y 10 and screenHeight - 23.
        fillClippedRect(0, 10, screenWidth, 1, -1);
        fillClippedRect(0, 11, screenWidth, screenHeight - 10 - 12 - 10 - 2, 0);
        fillClippedRect(0, screenHeight - 10 - 12 - 1, screenWidth, 1, -1);
        // Rows 78, 82, 84 and 86 px wide, each centred by (screenWidth - w) >> 1, make a tab with
        // stepped corners; the single-pixel fills after them outline its edges.
        fillClippedRect((screenWidth - 78) >> 1, screenHeight - 19, 78, 1, -16777216);
        fillClippedRect((screenWidth - 82) >> 1, screenHeight - 18, 82, 1, -16777216);
        fillClippedRect((screenWidth - 84) >> 1, screenHeight - 17, 84, 2, -16777216);
        fillClippedRect((screenWidth - 86) >> 1, screenHeight - 15, 86, 16, -16777216);
        fillClippedRect((screenWidth - 78) >> 1, screenHeight - 19, 78, 1, -1);
        fillClippedRect((screenWidth - 82) >> 1, screenHeight - 18, 2, 1, -1);
        fillClippedRect(((screenWidth - 82) >> 1) + 80, screenHeight - 18, 2, 1, -1);
        fillClippedRect((screenWidth - 86) >> 1, screenHeight - 15, 1, 16, -1);
        fillClippedRect(((screenWidth - 86) >> 1) + 85, screenHeight - 15, 1, 16, -1);
        fillClippedRect((screenWidth - 84) >> 1, screenHeight - 17, 1, 2, -1);
        fillClippedRect(((screenWidth - 84) >> 1) + 83, screenHeight - 17, 1, 2, -1);
        // Content height: the 200 px of fixed rows up to the last block plus each paragraph
        // height, plus 2.
        int totalHeight = 200 + item0Width + item1Width + item2Width + item3Width + item4Width + 2;
        int visibleHeight = (screenHeight - 10 - 12) - 10 - 2;
        // Number of 14 px steps needed to show the rest, plus one. Example: screenHeight 208 gives
        // visibleHeight 174; a totalHeight of 302 gives 128 / 14 = 9, so maxScroll is 10. A
        // totalHeight of 150 gives -24 / 14 = 0 (Java division truncates toward zero), so
        // maxScroll is 1.
        int maxScroll = ((totalHeight - visibleHeight) / 14) + 1;
        if (creditsScroll > maxScroll) {
            creditsScroll = maxScroll;
        }
        // Content that fits is pinned to the top; maxScroll may still be 1, so the down arrow can
        // still show.
        if (totalHeight < visibleHeight) {
            creditsScroll = 0;
        }
        // Each scroll step lifts all text one 14 px line. At scroll 0 the first line sits at y 14;
        // at scroll 2 it sits at y -14, above the clip.
        int scrollOffset = (14 - (creditsScroll * 14)) + 0;
        // Clipping to the window keeps scrolled text off the frame and the bars.
        setClip(0, 11, screenWidth, (screenHeight - 10 - 12) - 10 - 2);
        fontRenderer.drawText(getText(81), 0, getText(81).length(), 4, 0 + scrollOffset, 0);
        fontRenderer.drawText(getText(82), 0, getText(82).length(), 4, 14 + scrollOffset, 0);
        fontRenderer.drawText(getText(83), 0, getText(83).length(), 4, 28 + scrollOffset, 0);
        fontRenderer.drawText(getText(84), 0, getText(84).length(), 4, 42 + scrollOffset, 0);
        fontRenderer.drawText(getText(85), 0, getText(85).length(), 4, 56 + scrollOffset, 0);
        fontRenderer.drawText(getText(86), 0, getText(86).length(), 4, 70 + scrollOffset, 0);
        fontRenderer.drawText(getText(87), 0, getText(87).length(), 4, 84 + scrollOffset, 0);
        // Paragraph rows use the longer drawText form, which takes screenWidth - 8 as an extra
        // argument; the y of each later row adds the heights of the paragraphs above it.
        fontRenderer.drawText(getText(88), 0, getText(88).length(), screenWidth - 8, 4, 104 + scrollOffset, 0, 1);
        fontRenderer.drawText(getText(89), 0, getText(89).length(), 4, 114 + item0Width + scrollOffset, 0);
        fontRenderer.drawText(getText(90), 0, getText(90).length(), screenWidth - 8, 4, 128 + item0Width + scrollOffset, 0, 1);
        fontRenderer.drawText(getText(91), 0, getText(91).length(), 4, 138 + item0Width + item1Width + scrollOffset, 0);
        fontRenderer.drawText(getText(92), 0, getText(92).length(), screenWidth - 8, 4, 152 + item0Width + item1Width + scrollOffset, 0, 1);
        fontRenderer.drawText(getText(93), 0, getText(93).length(), 4, 162 + item0Width + item1Width + item2Width + scrollOffset, 0);
        fontRenderer.drawText(getText(94), 0, getText(94).length(), screenWidth - 8, 4, 176 + item0Width + item1Width + item2Width + scrollOffset, 0, 1);
        fontRenderer.drawText(getText(95), 0, getText(95).length(), 4, 186 + item0Width + item1Width + item2Width + item3Width + scrollOffset, 0);
        fontRenderer.drawText(getText(96), 0, getText(96).length(), screenWidth - 8, 4, 200 + item0Width + item1Width + item2Width + item3Width + scrollOffset, 0, 1);
        setClip(0, 0, screenWidth, screenHeight);
        // An up arrow of rows 2, 4 and 6 px wide appears only when scrolled down, and a down arrow
        // only while creditsScroll is below maxScroll.
        if (creditsScroll > 0) {
            fillClippedRect((screenWidth >> 1) - 1, screenHeight - 8, 2, 1, 16777215);
            fillClippedRect((screenWidth >> 1) - 2, screenHeight - 8 + 1, 4, 1, 16777215);
            fillClippedRect((screenWidth >> 1) - 3, screenHeight - 8 + 2, 6, 1, 16777215);
        }
        if (creditsScroll < maxScroll) {
            fillClippedRect((screenWidth >> 1) - 3, screenHeight - 4, 6, 1, 16777215);
            fillClippedRect((screenWidth >> 1) - 2, screenHeight - 4 + 1, 4, 1, 16777215);
            fillClippedRect((screenWidth >> 1) - 1, screenHeight - 4 + 2, 2, 1, 16777215);
        }
        getText(101).length();
        // Text 101 is drawn as a soft-key label anchored at screenWidth - 2, beside the right soft
        // key (-7) that returns to the menu.
        softKeys.drawSoftKey(101, screenWidth - 2);
    }

    /**
     * Image screen: same frame as the info screen, with aboutImage drawn inside the window and
     * helpScroll controlling only the arrows and the clamp.
     */
    private void drawAboutScreen(boolean redraw) {
        if (redraw) {
            setClip(0, 0, screenWidth, screenHeight);
            drawSpriteAt(1295, 0, 0);
            drawSpriteAt(374, 0, 0);
            drawSpriteAt(1403, screenWidth - 174 >> 1, 14);
            setClip(0, 0, screenWidth, screenHeight);
        }
        fontRenderer.setColor(255, 255, 255);
        setClip(0, screenHeight - 12, screenWidth, 12);
        fillClippedRect(0, screenHeight - 12, screenWidth, 1, -1);
        fillClippedRect(0, screenHeight - 11, screenWidth, 11, 0);
        setClip(0, 0, screenWidth, screenHeight);
        fillClippedRect(0, 10, screenWidth, 1, -1);
        fillClippedRect(0, 11, screenWidth, screenHeight - 10 - 12 - 10 - 2, 0);
        fillClippedRect(0, screenHeight - 10 - 12 - 1, screenWidth, 1, -1);
        fillClippedRect((screenWidth - 78) >> 1, screenHeight - 19, 78, 1, -16777216);
        fillClippedRect((screenWidth - 82) >> 1, screenHeight - 18, 82, 1, -16777216);
        fillClippedRect((screenWidth - 84) >> 1, screenHeight - 17, 84, 2, -16777216);
        fillClippedRect((screenWidth - 86) >> 1, screenHeight - 15, 86, 16, -16777216);
        fillClippedRect((screenWidth - 78) >> 1, screenHeight - 19, 78, 1, -1);
        fillClippedRect((screenWidth - 82) >> 1, screenHeight - 18, 2, 1, -1);
        fillClippedRect(((screenWidth - 82) >> 1) + 80, screenHeight - 18, 2, 1, -1);
        fillClippedRect((screenWidth - 86) >> 1, screenHeight - 15, 1, 16, -1);
        fillClippedRect(((screenWidth - 86) >> 1) + 85, screenHeight - 15, 1, 16, -1);
        fillClippedRect((screenWidth - 84) >> 1, screenHeight - 17, 1, 2, -1);
        fillClippedRect(((screenWidth - 84) >> 1) + 83, screenHeight - 17, 1, 2, -1);
        // Scrollable height is helpHeight plus 142 px. The clamp follows the same rule as the info
        // screen: steps of 14 px plus one, and 0 when the content fits.
        int totalHeight = helpHeight + 126 + 14 + 2;
        int visibleHeight = (screenHeight - 10 - 12) - 10 - 2;
        if (helpScroll > ((totalHeight - visibleHeight) / 14) + 1) {
            helpScroll = ((totalHeight - visibleHeight) / 14) + 1;
        }
        if (totalHeight < visibleHeight) {
            helpScroll = 0;
        }
        setClip(0, 11, screenWidth, (screenHeight - 10 - 12) - 10 - 2);
        // The image is drawn at a fixed y of 11 inside the window clip.
        canvasGraphics.drawImage(aboutImage, 0, 11, 0);
        setClip(0, 0, screenWidth, screenHeight);
        // The arrows sit 5 px higher than on the info screen, inside the bottom bar.
        if (helpScroll > 0) {
            fillClippedRect((screenWidth >> 1) - 1, screenHeight - 13, 2, 1, 16777215);
            fillClippedRect((screenWidth >> 1) - 2, screenHeight - 12, 4, 1, 16777215);
            fillClippedRect((screenWidth >> 1) - 3, screenHeight - 11, 6, 1, 16777215);
        }
        if (helpScroll < ((totalHeight - visibleHeight) / 14) + 1) {
            fillClippedRect((screenWidth >> 1) - 3, screenHeight - 7, 6, 1, 16777215);
            fillClippedRect((screenWidth >> 1) - 2, screenHeight - 6, 4, 1, 16777215);
            fillClippedRect((screenWidth >> 1) - 1, screenHeight - 5, 2, 1, 16777215);
        }
        getText(101).length();
        softKeys.drawSoftKey(101, screenWidth - 2);
    }

    /**
     * Options screen: a panel from y 140 to screenHeight - 20 with two labelled on or off rows and
     * a triangle cursor.
     */
    private void drawOptionsScreen(boolean redraw) {
        if (redraw) {
            setClip(0, 0, screenWidth, screenHeight);
            drawSpriteAt(1295, 0, 0);
            drawSpriteAt(374, 0, 0);
            drawSpriteAt(1403, screenWidth - 174 >> 1, 14);
            setClip(0, 0, screenWidth, screenHeight);
        }
        fontRenderer.setColor(255, 255, 255);
        setClip(0, screenHeight - 12, screenWidth, 12);
        fillClippedRect(0, screenHeight - 12, screenWidth, 1, -1);
        fillClippedRect(0, screenHeight - 11, screenWidth, 11, 0);
        setClip(0, 0, screenWidth, screenHeight);
        fillClippedRect(0, 140, screenWidth, 1, -1);
        fillClippedRect(0, 141, screenWidth, (screenHeight - 140 - 12) - 8, 0);
        fillClippedRect(0, (screenHeight - 12) - 8, screenWidth, 1, -1);
        // Each row joins its label, " : " and text 62 or 63 depending on the flag. The rows sit at
        // y 153 and 166, 13 px apart, to match the cursor step.
        if (effectsOn) {
            fontRenderer.drawText(new StringBuffer(String.valueOf(getText(54))).append(" : ").append(getText(62)).toString(), 0, new StringBuffer(String.valueOf(getText(54))).append(" : ").append(getText(62)).toString().length(), 50, 153, 0);
        } else {
            fontRenderer.drawText(new StringBuffer(String.valueOf(getText(54))).append(" : ").append(getText(63)).toString(), 0, new StringBuffer(String.valueOf(getText(54))).append(" : ").append(getText(63)).toString().length(), 50, 153, 0);
        }
        if (active) {
            fontRenderer.drawText(new StringBuffer(String.valueOf(getText(58))).append(" : ").append(getText(62)).toString(), 0, new StringBuffer(String.valueOf(getText(58))).append(" : ").append(getText(62)).toString().length(), 50, 166, 0);
        } else {
            fontRenderer.drawText(new StringBuffer(String.valueOf(getText(58))).append(" : ").append(getText(63)).toString(), 0, new StringBuffer(String.valueOf(getText(58))).append(" : ").append(getText(63)).toString().length(), 50, 166, 0);
        }
        // Three columns 6, 4 and 2 px tall form a right-pointing triangle; at optionsCursor 1 its
        // top moves from y 156 to 169.
        fillClippedRect(40, 156 + (optionsCursor * 13), 1, 6, 16777215);
        fillClippedRect(41, 157 + (optionsCursor * 13), 1, 4, 16777215);
        fillClippedRect(42, 158 + (optionsCursor * 13), 1, 2, 16777215);
        // The bottom 10 px are cleared again so the two soft-key labels are drawn on a plain
        // strip.
        fillClippedRect(0, screenHeight - 10, screenWidth, 10, 0);
        getText(103).length();
        // Text 103 goes at the left edge (x 2) and text 101 at the right edge.
        softKeys.drawSoftKey(103, 2);
        getText(101).length();
        softKeys.drawSoftKey(101, screenWidth - 2);
    }

    /**
     * Level-select screen. It clears the whole screen every time and draws the level and the three
     * option flags on rows 20 px apart.
     */
    private void drawLevelSelect() {
        fillClippedRect(0, 0, screenWidth, screenHeight, 0);
        fontRenderer.setColor(255, 255, 255);
        drawSpriteAt(1403, screenWidth - 174 >> 1, 14);
        // Eleven labels: entry 0 is text 118 with " 1", then for 2 to 6 there is a pair of text
        // 118 and text 119 with the same number. levelCursor indexes this array, so it must stay
        // within 0 to 10.
        String[] levels = new String[11];
        levels[0] = new StringBuffer(String.valueOf(getText(118))).append(" 1").toString();
        levels[1] = new StringBuffer(String.valueOf(getText(118))).append(" 2").toString();
        levels[2] = new StringBuffer(String.valueOf(getText(119))).append(" 2").toString();
        levels[3] = new StringBuffer(String.valueOf(getText(118))).append(" 3").toString();
        levels[4] = new StringBuffer(String.valueOf(getText(119))).append(" 3").toString();
        levels[5] = new StringBuffer(String.valueOf(getText(118))).append(" 4").toString();
        levels[6] = new StringBuffer(String.valueOf(getText(119))).append(" 4").toString();
        levels[7] = new StringBuffer(String.valueOf(getText(118))).append(" 5").toString();
        levels[8] = new StringBuffer(String.valueOf(getText(119))).append(" 5").toString();
        levels[9] = new StringBuffer(String.valueOf(getText(118))).append(" 6").toString();
        levels[10] = new StringBuffer(String.valueOf(getText(119))).append(" 6").toString();
        fontRenderer.drawText(new StringBuffer(String.valueOf(getText(117))).append(":").append(levels[levelCursor]).toString(), 0, new StringBuffer(String.valueOf(getText(117))).append(":").append(levels[levelCursor]).toString().length(), 30, 100, 0);
        // Rows 1 to 3 show option1On, option2On and option3On with labels 122, 121 and 120, each
        // followed by text 123 when on or 124 when off.
        if (option1On) {
            fontRenderer.drawText(new StringBuffer(String.valueOf(getText(122))).append(":").append(getText(123)).toString(), 0, new StringBuffer(String.valueOf(getText(122))).append(":").append(getText(123)).toString().length(), 30, 120, 0);
        } else {
            fontRenderer.drawText(new StringBuffer(String.valueOf(getText(122))).append(":").append(getText(124)).toString(), 0, new StringBuffer(String.valueOf(getText(122))).append(":").append(getText(124)).toString().length(), 30, 120, 0);
        }
        if (option2On) {
            fontRenderer.drawText(new StringBuffer(String.valueOf(getText(121))).append(":").append(getText(123)).toString(), 0, new StringBuffer(String.valueOf(getText(121))).append(":").append(getText(123)).toString().length(), 30, 140, 0);
        } else {
            fontRenderer.drawText(new StringBuffer(String.valueOf(getText(121))).append(":").append(getText(124)).toString(), 0, new StringBuffer(String.valueOf(getText(121))).append(":").append(getText(124)).toString().length(), 30, 140, 0);
        }
        if (option3On) {
            fontRenderer.drawText(new StringBuffer(String.valueOf(getText(120))).append(":").append(getText(123)).toString(), 0, new StringBuffer(String.valueOf(getText(120))).append(":").append(getText(123)).toString().length(), 30, 160, 0);
        } else {
            fontRenderer.drawText(new StringBuffer(String.valueOf(getText(120))).append(":").append(getText(124)).toString(), 0, new StringBuffer(String.valueOf(getText(120))).append(":").append(getText(124)).toString().length(), 30, 160, 0);
        }
        // The cursor triangle moves 20 px per settingsCursor step, so rows 0 to 3 align with the
        // text at y 100, 120, 140 and 160.
        fillClippedRect(20, 101 + (settingsCursor * 20), 1, 6, 16777215);
        fillClippedRect(21, 102 + (settingsCursor * 20), 1, 4, 16777215);
        fillClippedRect(22, 103 + (settingsCursor * 20), 1, 2, 16777215);
        getText(103).length();
        softKeys.drawSoftKey(103, 2);
        getText(101).length();
        softKeys.drawSoftKey(101, screenWidth - 2);
    }
}
