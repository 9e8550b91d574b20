/*
 * Runs a side-scrolling game on a full-screen canvas. updateLogic advances one tick of play, with
 * an integer state code and a stateTime counter driving every phase change. Along the way it moves
 * a pool of 40 actors, fires trigger zones that spawn enemies, and steers a fixed-point camera.
 * renderFrame then draws the backdrop for the current stage inside a clipped band, using the
 * camera values that updateLogic stored, and overlays up to four digits taken from bonusFlags.
 * drawSortedActors draws the live actors back to front by depth. All of these methods share the
 * public fields, so the order is update first, then draw.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A single instance holds all game state in public fields that the update and drawing methods read
 * and write directly.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
    public int animationIndex;
    public DirectGraphics graphics;
    public int[] colors;
    public byte[][] frameData = new byte[150][];
    public int[] buffer = new int[512];
    public int counter = 0;
    public int subCounter = 0;
    public Image[] images2 = new Image[150];
    public int tickCount;
    public boolean redrawRequested;
    public int screenWidth;
    public int screenHeight;
    public boolean paused;
    public boolean running;
    public int clipWidth;
    public boolean started;
    public boolean active = true;
    public boolean soundEnabled = true;
    public int fadeAlpha;
    public int bonusCount;
    public int cameraLeft;
    public int cameraTop;
    public boolean musicMuted = false;
    public int currentMusic = -1;
    public Player musicPlayer = null;
    public Animation audioPlayer;
    /**
     * A pool of 40 slots in which kind 0 marks a free slot; slot 0 is the player, and
     * findFreeActorSlot never hands it out.
     */
    public Actor[] actors;
    /**
     * Scratch array that drawSortedActors fills with live actors, so it needs at least as many
     * entries as actors.
     */
    public Actor[] effects;
    /**
     * Top-left corner of the view in fixed point with 8 fractional bits; renderFrame negates it
     * and shifts it down to whole pixels.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Copied from cameraX and cameraY at the end of updateLogic, so a redraw is requested only on
     * ticks where the camera actually moved.
     */
    public int prevCameraX;
    public int prevCameraY;
    public int cameraOffset;
    /**
     * Current phase code; stateTime is reset to 0 on every transition and grows by elapsed at the
     * end of each updateLogic call.
     */
    public int state;
    public int stateTime;
    public int combo;
    public int hitCount;
    public int stage;
    public int lives;
    /**
     * Row index into levelData, which holds six ints per row; it is set to -1 once the row past
     * endIndex has been reached.
     */
    public int selected;
    public int endIndex;
    public int backdropPhase;
    public int mapWidth;
    public int lastKey;
    public boolean keyHandled;
    /**
     * updateLogic only ORs bits 2, 4, 8 and 64 into this and never clears them.
     */
    public int dirtyFlags;
    public int boostTimer;
    public int energy;
    public int bonusCount2;
    public boolean boosting;
    public int comboTimer;
    public int menuSelection;
    public boolean musicFlag;
    public int hudTimer;
    public boolean onGround;
    public boolean bonusStage;
    public boolean bounceFlag;
    public boolean extraLife;
    public int idleTimer;
    /**
     * Four byte-wide digit slots that renderFrame reads; updateLogic zeroes the whole value once
     * menuTimer passes 300.
     */
    public int bonusFlags;
    public int menuTimer;
    public int comboCount;
    public int bonusTimer;
    public int bonusOffset;
    public int distance;
    public int bonusA;
    public int blinkTimer;
    public int bonusB;
    public int enemyCount;
    /**
     * Triples of kind, packed position (x in the high 16 bits, y in the low 16) and the index of
     * the trigger zone that spawns it.
     */
    public int[] enemyData;
    public int objectCount;
    /**
     * Four ints per zone: stage, packed minimum corner, packed maximum corner and a fired flag, so
     * each zone spawns its enemies once.
     */
    public int[] objectStates;
    public int[] levelData;
    public int blinkTick;
    public int cooldownB;
    public Animation animatorA;
    public Animation animatorB;
    public int playerIndex;
    public boolean option3On;

    /**
     * Advances one tick by elapsed, which uses the same units as the stateTime thresholds. The
     * order matters: transitions come first, then the camera, triggers and checkpoint tests, and
     * only then stateTime += elapsed, so a state entered this tick starts at elapsed rather than
     * at 0.
     */
    private void updateLogic(int elapsed) throws Exception {
        int i, px;
        if (bonusTimer > 0) {
            bonusTimer -= elapsed;
        } else {
            // Only counts once the timer has run below zero. For example, a remainder of -20 with
            // elapsed 50 gives 30 > 0, so the combo tier is tallied; the zeroing that follows
            // keeps it from being counted again on the next tick.
            if (bonusTimer + elapsed > 0 && bonusTimer != 0) {
                if (comboCount > 1 && comboCount <= 4) {
                    bonusA++;
                } else if (comboCount > 4 && comboCount <= 8) {
                    bonusB++;
                } else if (comboCount > 8 && comboCount <= 10) {
                    blinkTimer++;
                }
            }
            comboCount = 0;
            bonusTimer = 0;
            bonusOffset = 0;
        }
        // Actors move only in these play and transition states; in states 2, 6 and 8 only the
        // player is updated, further down.
        if (state == 3 || state == 9 || state == 5 || state == 18 || state == 7 || state == 28) {
            for (i = 0; i < 40; i++) {
                if (actors[i].kind != 0) {
                    actors[i].update(elapsed);
                    actors[i].moving = true;
                }
            }
        }

        if (state == 3) {
            distance += elapsed;
        }
        // Either running out of energy or the player reaching state 62 ends play, and state 9 then
        // counts down 500 before moving to 5.
        if (state == 3 && (energy <= 0 || actors[0].state == 62)) {
            state = 9;
            stateTime = 0;
        }

        Actor animator;

        if (state == 2) {
            if (fadeAlpha > 0) {
                setAlpha(0);
            }
            // bounceFlag rises when stateTime % 500 passes 200 and falls below it, so hitCount
            // goes up once per 500 cycle. After four cycles (about 2000) hitCount exceeds 3 and
            // play begins.
            if (stateTime % 500 > 200 && !bounceFlag) {
                bounceFlag = true;
            }
            if (stateTime % 500 < 200 && bounceFlag) {
                bounceFlag = false;
                hitCount++;
            }
            if (hitCount > 3) {
                state = 3;
                stateTime = 0;
                bounceFlag = false;
            }
            animator = actors[0];
            animator.update(elapsed);
            animator.moving = true;
        }
        if (state == 6) {
            animator = actors[0];
            animator.update(elapsed);
            animator.moving = true;
            if (stateTime > 2000) {
                // Energy refills at one point per 10 of stateTime after 2000; at stateTime 2500 it
                // is 50, and it is capped at 100.
                energy = (stateTime - 2000) / 10;
                if (energy > 100) {
                    energy = 100;
                } else {
                    dirtyFlags |= 4;
                }
                if (stage != 6) {
                    if (animator.direction == 1) {
                        idleTimer |= 2;
                        // Column 5 of the current levelData row is a pixel x, shifted into fixed
                        // point. The walk-in ends when the player passes it in their facing
                        // direction or after 6000, whichever comes first.
                        if (animator.x >= levelData[6 * selected + 5] << 8 || stateTime > 6000) {
                            idleTimer = 0;
                            energy = 100;
                            dirtyFlags |= 4;
                            state = 2;
                            hitCount = 0;
                            stateTime = 0;
                        }
                    } else {
                        idleTimer |= 1;
                        if (animator.x <= levelData[6 * selected + 5] << 8 || stateTime > 6000) {
                            idleTimer = 0;
                            energy = 100;
                            dirtyFlags |= 4;
                            state = 2;
                            stateTime = 0;
                            hitCount = 0;
                        }
                    }
                } else if (animator.height <= 0 && stateTime > 3300) {
                    idleTimer = 0;
                    energy = 100;
                    dirtyFlags |= 4;
                    state = 2;
                    stateTime = 0;
                    hitCount = 0;
                }
            } else if (animator.direction == 1) {
                animator.x = (levelData[6 * selected + 5] - 60) << 8;
            } else {
                animator.x = (levelData[6 * selected + 5] + 60) << 8;
            }
        }
        if (state == 20) {
            animator = actors[0];
            Actor partner = actors[playerIndex];
            // Fixed-point x targets: the partner walks left down to minX and the player walks
            // right up to px, and each is snapped to its target on arrival.
            int minX = 79360;
            px = 44800;
            switch (stage) {
            case 2:
                minX = 79360;
                px = 44800;
                break;
            default:
                break;
            }
            if (partner.x > minX) {
                partner.update(elapsed);
                partner.moving = true;
                if (partner.x <= minX) {
                    partner.speed = 0;
                    partner.x = minX;
                    actors[playerIndex].state = 11;
                    partner.moving = false;
                }
            }
            if (animator.x < px) {
                animator.update(elapsed);
                animator.moving = true;
                if (animator.x >= px) {
                    animator.speed = 0;
                    animator.x = px;
                    actors[0].mode = 1;
                    actors[0].phase = 1;
                    actors[0].state = 1;
                    actors[0].animator.playAnimation(4381, true, false, 65536);
                    animator.update(elapsed);
                    animator.moving = false;
                }
            }
            // After 1800 both actors are forced onto their targets, whether or not they walked
            // there, and the scene hands over to state 23 with music track 1.
            if (stateTime > 1800) {
                animator.x = px;
                partner.x = minX;
                setAlpha(0);
                energy = (stateTime - 1800) / 10;
                if (energy > 100) {
                    energy = 100;
                } else {
                    dirtyFlags |= 4;
                }
                idleTimer = 0;
                energy = 100;
                dirtyFlags |= 4;
                dirtyFlags |= 64;
                state = 23;
                stateTime = 0;
                playMusic(1);
            } else if (animator.direction != 1) {
                animator.direction = 1;
            }
        }

        if (state == 24) {
            if (stateTime > 500) {
                if (stateTime % 500 > 200 && !bounceFlag) {
                    bounceFlag = true;
                }
                if (stateTime % 500 < 200) {
                    bounceFlag = false;
                }
            } else {
                bounceFlag = false;
            }
            if (stateTime > 1500) {
                // After 1500 the camera pans left at 20 fixed-point units per elapsed unit until
                // it sits 20 pixels left of the centred position. Once stateTime also exceeds
                // 2300, play resumes.
                if (cameraX > actors[0].x - ((screenWidth >> 1) - 20 << 8)) {
                    cameraX -= elapsed * 20;
                } else if (stateTime > 2300) {
                    actors[0].mode = 1;
                    actors[0].phase = 1;
                    actors[0].state = 1;
                    actors[0].animator.playAnimation(4381, true, false, 65536);
                    actors[playerIndex].state = 11;
                    state = 3;
                    stateTime = 0;
                }
            }
        }
        // These animations restart on every tick of state 8, and after 500 the state moves on to
        // the walk-in state 6.
        if (state == 8) {
            animatorA.playAnimation(1517, true, false, 65536);
            animatorB.playAnimation(1488, true, false, 65536);
            dirtyFlags |= 4;
            if (stateTime > 500) {
                state = 6;
                stateTime = 0;
            }
            animator = actors[0];
            animator.update(elapsed);
            animator.moving = true;
        }
        // A one-tick setup that arms the partner and the player with fixed states and then moves
        // to state 7.
        if (state == 29) {
            actors[playerIndex].scripted = false;
            actors[playerIndex].speed = 0;
            actors[playerIndex].mode = 3389;
            actors[playerIndex].ready = true;
            actors[playerIndex].counter = 0;
            actors[playerIndex].state = 80;
            actors[0].state = 90;
            state = 7;
        }

        // option3On skips the decrement. State 5 then restarts the stage only while bonusCount2
        // stays above 0.
        if (state == 9 && stateTime > 500) {
            if (!option3On) {
                bonusCount2--;
            }
            dirtyFlags |= 2;
            state = 5;
            stateTime = 0;
        }
        // Stage clear. stage was already incremented when the last row was passed, so the stage <=
        // 10 test applies to the next stage.
        if (state == 18 && stateTime > 4000) {
            setAlpha(0);
            stateTime = 0;
            if (bonusCount2 > 0 && stage <= 10) {
                playMusic(2);
                state = 17;
                // These stages add one to bonusCount2, up to a cap of 5. Reaching the cap clears
                // extraLife again, so the flag marks only a gain that was kept.
                if (stage == 3 || stage == 5 || stage == 9 || stage == 7) {
                    bonusCount2++;
                    extraLife = true;
                    if (bonusCount2 > 5) {
                        bonusCount2 = 5;
                        extraLife = false;
                    }
                }
                musicFlag = true;
                return;
            }
            if (stage > 10) {
                unloadLevel();
            }
            state = 14;
            playMusic(5);
            comboTimer = 0;
            return;
        }


        if (state == 25 && stateTime > 1000) {
            setAlpha(0);
            stateTime = 0;
            state = 26;
            dirtyFlags |= 64;
        }
        // Negating cameraOffset every tick makes the view alternate above and below its rest
        // position.
        if (state == 28) {
            animator = actors[0];
            // shakes the camera vertically
            cameraOffset = -cameraOffset;
            if (stateTime > 1000 && animator.animator.animationId == 4658) {
                actors[0].direction = 1;
                actors[0].speed = 12;
                actors[0].animator.playAnimation(4451, true, false, 65536);
            } else if (stateTime > 2000 && animator.state != 20 && animator.state != 21) {
                animator.speed = 24;
                animator.animator.playing = false;
                animator.state = 20;
            }
            if (stateTime > 2300) {
                setAlpha(stateTime - 2300 >> 3);
            }
            // (stateTime - 2300) >> 3 exceeds 255 once stateTime - 2300 reaches 2048, so the fade
            // ends at 4348 and leads to state 14.
            if (stateTime - 2300 >> 3 > 255) {
                cameraOffset = 0;
                state = 14;
                playMusic(5);
                stateTime = 0;
            }
        }
        if (state == 14 && stateTime > 800) {
            // Fades back in from 255 after 800; at stateTime 1200 the alpha is 255 - 50 = 205.
            if (stateTime - 800 >> 3 < 255) {
                setAlpha(255 - (stateTime - 800 >> 3));
            } else {
                setAlpha(0);
            }
        }
        if (state == 5 && stateTime > 3000) {
            if (fadeAlpha > 0) {
                setAlpha(0);
            }
            stateTime = 0;
            if (state == 5) {
                if (bonusCount2 > 0) {
                    setupStage();
                    return;
                }
                lives--;
                state = 14;
                playMusic(5);
            }
            return;
        }


        // For stages 3 and 5, audioPlayer steps through a fixed ring of animations, starting the
        // next one each time the current one stops playing; any other id restarts the ring. Stages
        // 9 and 7 loop a single animation.
        if (state == 17) {
            if (stage == 3) {
                if (audioPlayer.animationId != 3663 && audioPlayer.animationId != 3709 && audioPlayer.animationId != 3754 && audioPlayer.animationId != 4381) {
                    audioPlayer.playAnimation(3663, false, false, 65536);
                } else if (!audioPlayer.playing && audioPlayer.animationId == 3663) {
                    audioPlayer.playAnimation(3709, false, false, 65536);
                } else if (!audioPlayer.playing && audioPlayer.animationId == 3709) {
                    audioPlayer.playAnimation(3754, false, false, 65536);
                } else if (!audioPlayer.playing && audioPlayer.animationId == 3754) {
                    audioPlayer.playAnimation(4381, false, false, 65536);
                } else if (!audioPlayer.playing && audioPlayer.animationId == 4381) {
                    audioPlayer.playAnimation(3663, false, false, 65536);
                } else {
                    audioPlayer.advance(elapsed, false);
                }
            } else if (stage == 5) {
                if (audioPlayer.animationId != 3812 && audioPlayer.animationId != 3854 && audioPlayer.animationId != 4381) {
                    audioPlayer.playAnimation(4381, false, false, 65536);
                } else if (!audioPlayer.playing && audioPlayer.animationId == 4381) {
                    audioPlayer.playAnimation(3812, false, false, 65536);
                } else if (!audioPlayer.playing && audioPlayer.animationId == 3812) {
                    audioPlayer.playAnimation(3854, false, false, 65536);
                    audioPlayer.frame = 2;
                } else if (!audioPlayer.playing && audioPlayer.animationId == 3854) {
                    audioPlayer.playAnimation(4381, false, false, 65536);
                } else {
                    audioPlayer.advance(elapsed, false);
                }
            } else if (stage == 9) {
                if (audioPlayer.animationId != 3987) {
                    audioPlayer.playAnimation(3987, true, false, 65536);
                } else {
                    audioPlayer.advance(elapsed, false);
                }
            } else if (stage == 7) {
                if (audioPlayer.animationId != 4547) {
                    audioPlayer.playAnimation(4547, false, false, 65536);
                } else {
                    audioPlayer.advance(elapsed, false);
                }
            }
            // The level is reloaded on every tick of state 17 while musicFlag is false; entering
            // state 17 from state 18 sets it true.
            if (!musicFlag) {
                unloadLevel();
                startLevel();
            }
        }

        if (state == 16 && currentMusic != 1 && !musicMuted) {
            playMusic(1);
        }
        if (state == 7 && stateTime > 2224) {
            state = 3;
            stateTime = 0;
            if (stage != 10) {
                // Frees every slot except the player's, so no enemies carry over into play; stage
                // 10 keeps them.
                for (i = 1; i < 40; i++) {
                    actors[i].kind = 0;
                }
            }
        }
        if (state == 10 && stateTime > 200) {
            state = 11;
            stateTime = 0;
        }
        if (state == 11 && stateTime > 200) {
            state = 7;
            stateTime = 0;
            actors[0].state = 80;
        }
        if (state == 12 && stateTime > 400) {
            state = 3;
            stateTime = 0;
        }
        if (state == 15) {
            restartLevel();
        }
        // positions are fixed-point with 8 fractional bits
        px = actors[0].x >> 8;
        int py = actors[0].y >> 8;
        boolean followPartner = stage == 2 || stage == 4 || stage == 8 || stage == 10;
        // In these scripted states the camera x is not steered here; state 24, for example, pans
        // it itself.
        if (!(state == 20 || state == 22 || state == 23 || state == 24 || state == 28)) {
            boolean lookLeft;
            // On stages 2, 4, 8 and 10 the view leans toward the partner while the partner is
            // alive; otherwise it leans by the player's own direction.
            if (followPartner && actors[playerIndex].kind != 0 && actors[playerIndex].kind != 164) {
                lookLeft = px > actors[playerIndex].x >> 8;
            } else {
                lookLeft = actors[0].direction < 0;
            }
            if (lookLeft) {
                // Shift binds looser than minus, so the target is (px - halfWidth - 20) << 8. With
                // px 300 and screenWidth 176 that is 192 << 8. The camera steps 20 * elapsed
                // toward it and is then clamped so it never overshoots.
                if (cameraX > px - (screenWidth >> 1) - 20 << 8) {
                    cameraX -= 20 * elapsed;
                }
                if (cameraX < px - (screenWidth >> 1) - 20 << 8) {
                    cameraX = px - (screenWidth >> 1) - 20 << 8;
                }
            } else {
                if (cameraX < px - (screenWidth >> 1) + 20 << 8) {
                    cameraX += 20 * elapsed;
                }
                if (cameraX > px - (screenWidth >> 1) + 20 << 8) {
                    cameraX = px - (screenWidth >> 1) + 20 << 8;
                }
            }

            // Keeps the view inside the map, from 0 to mapWidth - screenWidth in pixels.
            if (cameraX > mapWidth - screenWidth << 8) {
                cameraX = mapWidth - screenWidth << 8;
            }
            if (cameraX < 0) {
                cameraX = 0;
            }
        }
        // The vertical position is fixed at 168 pixels above the player plus the shake offset,
        // with no easing.
        cameraY = py - 168 + cameraOffset << 8;
        if (cameraX != prevCameraX || cameraY != prevCameraY) {
            requestRedraw();
        }
        // trigger zones: level, packed min corner, packed max corner, triggered flag
        if (state == 3 || state == 6) {
            for (i = 0; i < objectCount; i++) {
                // Zone bounds compare whole-pixel px and py against the high 16 bits (x) and low
                // 16 bits (y) of the packed corners, inclusive on both ends.
                if (stage == objectStates[i * 4 + 0] && px >= objectStates[i * 4 + 1] >> 16 && px <= objectStates[i * 4 + 2] >> 16 && py >= (objectStates[i * 4 + 1] & 65535) && py <= (objectStates[i * 4 + 2] & 65535) && objectStates[i * 4 + 3] == 0) {
                    objectStates[i * 4 + 3] = 1;
                    for (int j = 0; j < enemyCount; j++) {
                        if (enemyData[3 * j + 2] == i) {
                            spawnActor(enemyData[3 * j + 0], enemyData[3 * j + 1] >> 16, enemyData[3 * j + 1] & 65535);
                        }
                    }
                }
            }
        }
        // A chain of steps on stage 0. Each branch requires the previous hudTimer value and an x
        // range, and some need the player's state or height, so the steps can only fire in order.
        // Any tick that matches no step clears menuSelection.
        if (stage == 0 && state == 3 && active) {
            if (px < 30 && hudTimer == 0) {
                menuSelection = 14;
                hudTimer = 1;
            } else if (px > 272 && px < 292 && hudTimer == 3 && actors[0].state == 31) {
                menuSelection = 17;
                hudTimer = 4;
            } else if (px > 272 && px < 292 && hudTimer == 2) {
                menuSelection = 16;
                hudTimer = 3;
            } else if (px > 368 && px < 384 && hudTimer == 4) {
                menuSelection = 18;
                hudTimer = 5;
            } else if (px > 368 && px < 384 && actors[0].height >> 8 > 26 && hudTimer == 5) {
                menuSelection = 19;
                hudTimer = 6;
            } else if (px > 400 && px < 432 && hudTimer == 6) {
                menuSelection = 25;
                hudTimer = 7;
            } else {
                comboTimer = 0;
                menuSelection = 0;
            }
            if (menuSelection > 0) {
                state = 19;
            }
        }
        if (state == 3) {
            // Column 4 of the current row is a pixel x; the player must be within 16 pixels of it
            // and on the ground (height 0).
            onGround = px > levelData[selected * 6 + 4] - 16 && px < levelData[selected * 6 + 4] + 16 && actors[0].height == 0;
        }
        onGround = onGround && state == 3;
        for (i = 1; i < 40; i++) {
            // Any live actor with a kind from 16 to 28 that is not in state 62 blocks the
            // checkpoint.
            if (actors[i].kind >= 16 && actors[i].kind <= 28 && actors[i].state != 62) {
                onGround = false;
            }
        }
        if (onGround) {
            combo = 0;
        }
        // The accepted key codes differ on stage 5, and the last row needs no key at all.
        boolean keyCondition = lastKey == -1 || lastKey == 50 && stage != 5 || lastKey == -2 || lastKey == 56 && stage == 5 || selected == endIndex;
        if (onGround && keyCondition) {
            selected++;
            onGround = false;
            // Passing the last row clears the stage: the screen is blanked, the stage number
            // advances and selected drops to -1 before state 18 takes over.
            if (selected > endIndex) {
                state = 18;
                fillRect(0, 0, 0, screenWidth, this.screenHeight);
                stateTime = 0;
                stage++;
                selected = -1;
                keyHandled = true;
                actors[0].state = 94;
                bonusStage = false;
                resetPlayerState();
            } else {
                stateTime = 0;
                state = 7;
                actors[0].state = 90;
                actors[0].scripted = true;
            }
        }

        if (boosting) {
            boostTimer -= elapsed;
            if (boostTimer < 0) {
                boostTimer = 0;
                boosting = false;
                dirtyFlags |= 8;
            }
            // Marks bit 8 on every tick while boosting, including the tick on which the boost
            // ends.
            dirtyFlags |= 8;
        }
        stateTime += elapsed;
        if (state == 3) {
            animatorA.advance(elapsed, true);
            animatorB.advance(elapsed, true);
        }
        // Once keyHandled is set, lastKey is cleared at the end of every tick, so a key counts for
        // one tick only.
        if (keyHandled) {
            lastKey = 0;
        }
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        // These counters stop once they go negative, so they can end slightly below zero; 10 - 50
        // leaves -40.
        if (blinkTick >= 0) {
            blinkTick -= elapsed;
        }
        if (cooldownB >= 0) {
            cooldownB -= elapsed;
        }
        menuTimer += elapsed;
        if (menuTimer > 300) {
            bonusFlags = 0;
        }
    }

    /**
     * Returns the slot used, or 0 when all 39 non-player slots are busy; 0 never refers to a
     * spawned actor, because slot 0 belongs to the player.
     */
    private int spawnActor(int kind, int x, int y) {
        int i;
        if ((i = findFreeActorSlot()) > 0) {
            actors[i].init(kind, x, y, 0);
        }
        return i;
    }

    private int findFreeActorSlot() {
        for (int i = 1; i < 40; i++) {
            if (actors[i].kind == 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Collects the live actors into effects, orders them by ascending depth with a selection sort,
     * then draws them in that order. Cost grows with the square of the live count, which is at
     * most 40.
     */
    private void drawSortedActors(boolean flag) {
        int count = 0;
        for (int i = 0; i < 40; i++) {
            if (actors[i].kind != 0) {
                effects[count++] = actors[i];
            }
        }
        // selection sort by depth so nearer actors are drawn last
        for (int j = 0; j < count - 1; j++) {
            int minIndex = j;
            int minY = effects[j].depth;
            for (int k = j + 1; k < count; k++) {
                int y;
                if ((y = effects[k].depth) < minY) {
                    minIndex = k;
                    minY = y;
                }
            }
            Actor temp = effects[j];
            effects[j] = effects[minIndex];
            effects[minIndex] = temp;
        }
        for (int i = 0; i < count; i++) {
            effects[i].draw();
        }
    }


    private void renderFrame() {
        // Negated and shifted from fixed point, these are the pixel offsets that the drawing
        // helpers add to world positions.
        int camX = -cameraX >> 8;
        int camY = -cameraY >> 8;
        // Confines the scenery to a 160-pixel band starting at y 32. The clip is set again before
        // drawSolidBlocks, so the blocks stay inside the band whatever drawTiles leaves behind.
        setClip(0, 32, screenWidth, 160);

        this.drawBackground(backdropPhase, camX, camY);


        // Each branch also covers state 18 of the following stage, because stage is incremented
        // when it is cleared, so the cleared stage's scenery keeps drawing until the next one
        // loads.
        if (stage == 7 || (stage == 8 && state == 18)) {
            this.drawTiles(92, 0, 32, camX, camY);
            setClip(0, 32, screenWidth, 160);
            this.drawSolidBlocks(backdropPhase, camX, camY);
        } else if (stage == 8 || (stage == 9 && state == 18)) {
            this.drawTiles(92, 0, 32, camX, camY);
            setClip(0, 32, screenWidth, 160);
            this.drawSolidBlocks(backdropPhase, camX, camY);
        } else if (stage == 1 || (stage == 2 && state == 18)) {
            this.drawTiles(87, 0, 56, camX, camY);
        } else if (stage == 9 || (stage == 10 && state == 18)) {
            this.drawTiles(92, 0, 64, camX, camY);
            setClip(0, 32, screenWidth, 160);
            this.drawSolidBlocks(backdropPhase, camX, camY);
        } else if (stage == 10 || (stage == 11 && state == 18)) {
            drawBackdrop(401962, camX, camY);
            this.drawTiles(92, 0, 32, camX, camY);
            setClip(0, 32, screenWidth, 160);
            this.drawSolidBlocks(backdropPhase, camX, camY);
        } else if (stage == 0 || (stage == 1 && state == 18)) {
            this.drawTiles(87, 0, 32, camX, camY);
            // The shifted stateTime sets each sprite's drift speed, and % 400 wraps it; at
            // stateTime 25600 the first sprite sits at 100 - 90 = 10.
            drawAnimator(animatorA, (stateTime >> 8) % 400 - 90, 40, camX, camY, true);
            drawAnimator(animatorA, (stateTime >> 9) % 400 - 100, 52, camX, camY, true);
            drawAnimator(animatorA, (stateTime >> 8) % 400 - 110, 46, camX, camY, true);
            drawAnimator(animatorA, (stateTime >> 7) % 400 - 100, 50, camX, camY, true);
            drawAnimator(animatorA, (stateTime >> 9) % 400 - 150, 42, camX, camY, true);
            drawAnimator(animatorA, (stateTime >> 10) % 400 - 100, 38, camX, camY, true);
            drawAnimator(animatorB, (stateTime >> 7) % 1000 - 300, 55, camX, camY, true);
            // Half of camX gives this strip a slower parallax. The second copy is drawn 320 pixels
            // further along, so the 496-wide wrap shows no gap.
            this.drawTiles(871, 176 + (camX >> 1) % 496, 60, camX, camY);
            drawAnimator(animatorB, (stateTime >> 6) % 1000 - 800, 60, camX, camY, true);
            this.drawTiles(871, 176 + ((camX >> 1) - 320) % 496, 60, camX, camY);
            setClip(0, 32, screenWidth, 160);
            this.drawSolidBlocks(backdropPhase, camX, camY);
        }



        audioPlayer.playAnimation(2289, false, false, 65536);
        // one byte per digit slot, low 7 bits hold digit + 1
        int bonusPaths = bonusFlags;
        for (int i = 0; i < 4; i++) {
            if ((bonusPaths & 127) > 0) {
                audioPlayer.frame = (bonusPaths & 127) - 1;
                audioPlayer.drawDigits(10 + i * 10, 42, false);
            }
            bonusPaths >>= 8;
        }
    }

}
