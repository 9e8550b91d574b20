/*
 * Drives each job of the game end to end through Harness. Every test starts the MIDlet afresh, and
 * most reach the main menu with toMenu, move through menus or the level select with taps, and then
 * run 50 ms turns while asserting on the canvas's fields. A few tests write progress with
 * saveConfig and restart, so the next start reads it back. The level-select cheats keep long
 * fights bounded, and each loop asserts on elapsed time, so a test that never reaches its state
 * fails instead of hanging.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** One test for each job of the game, driven by keys and elapsed time. */
public class JobsTest {
    /**
     * Both are set by start; c caches h.canvas and must be reassigned after each Harness.restart,
     * because a restart brings up a new MIDlet and canvas.
     */
    private Harness h;
    private GameCanvas c;

    private void start() throws Exception {
        h = Harness.start();
        c = h.canvas;
    }

    /** What a game that reached the stage leaves saved. */
    private void saveProgress(int stage) throws Exception {
        // Only the stage field is set, and the canvas's own saveConfig writes it, so the next
        // restart reads it back as saved progress.
        c.stage = stage;
        h.call("saveConfig", new Class<?>[0]);
    }

    @Test
    public void introEndsInTheMainMenuWithTheMenuMusic() throws Exception {
        start();
        // 0x4000 is the intro mode that toMenu taps through; with no key pressed, 16 s of 50 ms
        // turns reach the menu mode 0x1000 on its own.
        assertEquals(0x4000, c.modeBits);
        h.run(16000);
        assertEquals(0x1000, c.modeBits);
        assertEquals(2, c.gameState);
        assertEquals(4, c.currentTrack);
    }

    @Test
    public void mainMenuCyclesItsEntriesAndTheRightSoftKeyReturnsToTheGame() throws Exception {
        start();
        h.toMenu();
        assertEquals(1, c.mainMenuCursor);
        // Each tap of 54 moves the cursor one entry on: from 1 it goes to 3, 4, 5, 6 and back to
        // 1. Entry 2 is skipped here, and it is where the cursor lands later, once a stage is
        // running.
        int[] right = {3, 4, 5, 6, 1};
        for (int i = 0; i < right.length; i++) {
            h.tap(54);
            assertEquals(right[i], c.mainMenuCursor);
        }
        // Key -3 steps back, so from entry 1 the cursor wraps to the last entry, 6.
        h.tap(-3);
        assertEquals(6, c.mainMenuCursor);
        h.startStage(1);
        h.toPlay();
        // Key -6 leaves play for the menu with the cursor on entry 2, and -7 returns to the game
        // with stage 1 still set.
        h.tap(-6);
        assertEquals(0x1000, c.modeBits);
        assertEquals(2, c.mainMenuCursor);
        h.tap(-7);
        assertEquals(0x2000, c.modeBits);
        assertEquals(1, c.stage);
    }

    @Test
    public void newGameAsksFirstWhenThereIsProgressThenTellsTheStoryAndStartsStageZero() throws Exception {
        start();
        // With progress saved, the menu opens on entry 0 rather than 1. New game then asks first
        // (gameState 10), and a second select goes on to the story (14) with track 5.
        saveProgress(3);
        h = Harness.restart();
        c = h.canvas;
        h.toMenu();
        assertEquals(0, c.mainMenuCursor);
        h.menuTo(1);
        h.tap(53);
        assertEquals(10, c.gameState);
        h.tap(53);
        assertEquals(14, c.gameState);
        assertEquals(5, c.currentTrack);
        // 13 s are left for the story; toGame then waits until the game screen has no queued loads
        // left.
        h.run(13000);
        h.toGame();
        assertEquals(0, c.stage);
        assertEquals(16, c.state);
    }

    @Test
    public void continueResumesAtTheSavedStage() throws Exception {
        start();
        // With stage 5 saved, select on the menu's first entry loads that stage directly.
        saveProgress(5);
        h = Harness.restart();
        c = h.canvas;
        h.toMenu();
        h.tap(53);
        h.toGame();
        assertEquals(5, c.stage);
    }

    @Test
    public void optionsAreHeardAtOnceSavedAndReadBackAtTheNextStart() throws Exception {
        start();
        h.toMenu();
        h.menuTo(3);
        h.tap(53);
        // In the options (gameState 12), the first select turns effects off and drops the music
        // player at once; 56 and select then turn off the second option.
        assertEquals(12, c.gameState);
        h.tap(53);
        assertFalse(c.effectsOn);
        assertNull(c.musicPlayer);
        h.tap(56);
        h.tap(53);
        assertFalse(c.active);
        // The assertions use h.canvas, because c still points at the old canvas; false flags and
        // no track after restart show that both options were saved and read back.
        h = Harness.restart();
        assertFalse(h.canvas.effectsOn);
        assertFalse(h.canvas.active);
        assertEquals(-1, h.canvas.currentTrack);
    }

    @Test
    public void helpScrollsAndTheRightSoftKeyGoesBack() throws Exception {
        start();
        h.toMenu();
        h.menuTo(4);
        h.tap(53);
        assertEquals(5, c.gameState);
        // Each tap of 56 adds one to creditsScroll, and each tap of 50 takes one away.
        h.tap(56);
        h.tap(56);
        assertEquals(2, c.creditsScroll);
        h.tap(50);
        assertEquals(1, c.creditsScroll);
        h.tap(-7);
        assertEquals(2, c.gameState);
    }

    @Test
    public void aboutShowsItsPictureAndItsSecretKeysOpenTheLevelSelect() throws Exception {
        start();
        h.toMenu();
        h.menuTo(5);
        h.tap(53);
        assertEquals(6, c.gameState);
        assertEquals(176, c.aboutImage.getWidth());
        // These are the same four keys that levelSelect taps; after the last one, gameState is 13.
        h.tap(35);
        h.tap(52);
        h.tap(55);
        h.tap(54);
        assertEquals(13, c.gameState);
    }

    @Test
    public void levelSelectTogglesTheCheatsAndStartsTheChosenStage() throws Exception {
        start();
        h.toMenu();
        // choose moves the settings cursor to row 0 and taps right n times; stage 2 begins in
        // state 20 rather than the map state 16 that stages 1 and 5 show.
        h.startStage(2);
        assertEquals(20, c.state);
        h.tap(-6);
        h.levelSelect();
        // From row 0, 56 moves down a row and 54 toggles that row's cheat, as cheat(1) does. 50
        // returns to row 0, where three taps of 54 leave the cursor on stage 5.
        h.tap(56);
        h.tap(54);
        assertTrue(c.option1On);
        h.tap(50);
        h.tap(54);
        h.tap(54);
        h.tap(54);
        assertEquals(5, c.levelCursor);
        h.tap(53);
        h.toGame();
        assertEquals(5, c.stage);
        assertEquals(16, c.state);
    }

    @Test
    public void aStageStartsWithItsMapTheWalkInAndTheReadyBlink() throws Exception {
        start();
        h.toMenu();
        h.startStage(1);
        // One step after the load: state 16 is the stage map, with track 1 playing.
        h.step(50);
        assertEquals(16, c.state);
        assertEquals(1, c.currentTrack);
        h.tap(53);
        // Select leaves the map for state 8, which passes through 6 and 2 before play (3). By
        // state 2, energy is full and the player has walked in at least 20 pixels; x is kept in
        // fixed point with 8 fractional bits, so 20 pixels is 5120.
        assertEquals(8, c.state);
        h.untilState(6, 1000);
        h.untilState(2, 7000);
        assertEquals(100, c.energy);
        assertTrue(c.actors[0].x >> 8 >= 20);
        h.untilState(3, 3000);
    }

    @Test
    public void playMovesJumpsCrouchesAttacksThrowsAndEnemiesComeFightAndDie() throws Exception {
        start();
        h.toMenu();
        h.levelSelect();
        // Row 1 is endless daggers, so throws never run out while this test fights.
        h.cheat(1);
        h.choose(1);
        h.toPlay();
        GameCanvas.Actor player = c.actors[0];
        int x = player.x;
        // Holding 54 for 500 ms walks right. Then 50 held for 200 ms lifts the player above 26
        // pixels, and the next 800 ms land it back at height 0.
        h.holdKey(54);
        h.run(500);
        h.holdKey(0);
        assertTrue(player.x > x);
        h.down(50);
        h.run(200);
        h.up(50);
        assertTrue(player.height > 26 << 8);
        h.run(800);
        assertEquals(0, player.height);
        // Held 56 gives player state 31; 48 from there throws (state 5), and the throw is counted
        // in extraTally.
        h.holdKey(56);
        h.run(100);
        assertEquals(31, player.state);
        h.holdKey(0);
        h.tap(48);
        assertEquals(5, player.state);
        assertEquals(1, c.extraTally);
        h.run(400);
        // meetEnemy stops within 40 pixels of an enemy; standing still there, the player must lose
        // energy within 5 s.
        h.meetEnemy();
        int energy = c.energy;
        h.runUntil(new Harness.Condition() {
            public boolean holds() {
                return c.energy < 100;
            }
        }, 5000);
        assertTrue(c.energy < energy);
        // fight runs in 1 s slices until currentHealth leaves 0, bounded at 30 s.
        for (int t = 0; c.currentHealth == 0; t += 1000) {
            assertTrue(t < 30000);
            h.fight(1000);
        }
        assertTrue(c.currentHealth > 0);
    }

    /** The mean x of what the play frame draws for the exit indicator. */
    private int indicatorX() throws Exception {
        // Draws the frame twice, as is and with idleTime at 0, and treats every pixel that differs
        // as the indicator. idleTime is put back so that later steps are unchanged.
        int[] with = playFrame();
        int idleTime = c.idleTime;
        c.idleTime = 0;
        int[] without = playFrame();
        c.idleTime = idleTime;
        int sum = 0, count = 0;
        for (int i = 0; i < with.length; i++) {
            if (with[i] != without[i]) {
                // i % 176 is the column in the 176-pixel-wide frame, so pixels 10 and 186 both
                // count as column 10; changed columns 10 and 20 give a mean of 15.
                sum += i % 176;
                count++;
            }
        }
        assertTrue(count > 0);
        return sum / count;
    }

    private int[] playFrame() throws Exception {
        return h.drawn(new Harness.Drawing() {
            public void draw() throws Exception {
                // renderFrame(false) runs on the event thread and draws into the fresh image that
                // drawn provides.
                h.call("renderFrame", new Class<?>[] {boolean.class}, false);
            }
        });
    }

    @Test
    public void rowsLeadOnTheLastRowClearsTheStageAndResultsLeadToTheNextStage() throws Exception {
        start();
        h.toMenu();
        h.levelSelect();
        h.cheat(2);
        h.choose(1);
        h.toPlay();
        // past the exit with the row's enemies still up, the indicator points back to the left
        final int exit = c.levelData[c.selected * 6 + 4];
        h.holdKey(54);
        h.runUntil(new Harness.Condition() {
            public boolean holds() {
                return c.actors[0].x >> 8 > exit;
            }
        }, 60000);
        h.holdKey(0);
        // Samples only after 3 s idle and in the latter 250 ms of each 500 ms of stateTime, so
        // indicatorX compares a frame in which the indicator shows.
        h.runUntil(new Harness.Condition() {
            public boolean holds() {
                return c.idleTime > 3000 && c.stateTime % 500 > 250;
            }
        }, 10000);
        assertNotNull(h.nearestEnemy());
        // A mean column below 88, half the width, places the indicator on the left.
        assertTrue(indicatorX() < 88);
        h.fight(200000);
        // Row 2 is endless health, so fight outlasts the enemies. Clearing stage 1 gives state 18
        // with stage already set to 2, then the results in state 17 with track 2.
        assertEquals(18, c.state);
        assertEquals(2, c.stage);
        h.untilState(17, 5000);
        assertEquals(2, c.currentTrack);
        assertTrue(c.currentHealth > 0);
        assertTrue(c.elapsedTime > 0);
        h.tap(53);
        h.toGame();
        assertEquals(2, c.stage);
        assertEquals(20, c.state);
    }

    @Test
    public void aBossStageHasItsSceneItsGaugeAndTheBossCanBeBeaten() throws Exception {
        start();
        h.toMenu();
        h.levelSelect();
        h.cheat(2);
        h.choose(2);
        assertEquals(20, c.state);
        h.toPlay();
        final GameCanvas.Actor boss = c.actors[c.playerIndex];
        // On a boss stage, the actor at playerIndex is the boss, of kind 19. ammo starts at 100,
        // falls as the boss is hit, and is 0 once the boss's kind becomes 164.
        assertEquals(19, boss.kind);
        assertEquals(100, c.ammo);
        h.fight(5000);
        assertTrue(c.ammo < 100);
        for (int t = 0; boss.kind != 164; t += 1000) {
            assertTrue(t < 120000);
            h.fight(1000);
        }
        assertEquals(0, c.ammo);
    }

    @Test
    public void stageSixPlaysItsSceneWithItsTwoActors() throws Exception {
        start();
        h.toMenu();
        h.startStage(6);
        h.toPlay();
        // Stage 6 places actors of kinds 161 and 162 in slots 1 and 2. Walking right raises
        // banners in state 19 with menuSelection 22, 23 and 24 in turn, each closed with select
        // after 300 ms, until state 7.
        assertEquals(161, c.actors[1].kind);
        assertEquals(162, c.actors[2].kind);
        int banners = 0;
        for (int t = 0; c.state != 7; t += 50) {
            assertTrue(t < 30000);
            if (c.state == 19) {
                assertEquals(22 + banners++, c.menuSelection);
                h.run(300);
                h.tap(53);
            }
            h.holdKey(54);
            h.step(50);
        }
        h.holdKey(0);
        assertEquals(3, banners);
        assertEquals(80, c.actors[1].state);
        assertEquals(90, c.actors[0].state);
        h.fight(30000);
        assertEquals(18, c.state);
    }

    @Test
    public void theTutorialShowsItsBannersInOrderForAPlayerWhoWalksRightEachWaitingForItsKey() throws Exception {
        start();
        h.toMenu();
        h.levelSelect();
        h.cheat(2);
        h.choose(0);
        h.tap(53);
        // The three arrays line up by index: banner b is expected after walking with held[b] down,
        // and it waits for keys[b].
        int[] banners = {14, 15, 16, 17, 18, 19, 25};
        int[] keys = {54, 53, 56, 55, 50, 53, 53};
        // held on the way to each banner: 8 to crouch for the crouch attack, 2 to jump for the jump attack
        int[] held = {0, 54, 54, 56, 54, 50, 54};
        for (int b = 0; b < banners.length; b++) {
            for (int t = 0; c.state != 19; t += 50) {
                assertTrue("no banner " + banners[b], t < 60000);
                h.holdKey(held[b]);
                h.step(50);
            }
            h.holdKey(0);
            if (c.menuSelection == 21) {
                // the potion lying on the way has a hint of its own
                h.tap(53);
                // b steps back, so the same expected banner is looked for again after the potion
                // hint.
                b--;
                continue;
            }
            assertEquals(banners[b], c.menuSelection);
            h.run(500);
            // 48 closes each banner except the second, which 56 closes. The game stays in state 19
            // until the banner's own key goes down, and then play (3) resumes.
            h.tap(b == 1 ? 56 : 48);
            assertEquals(19, c.state);
            h.down(keys[b]);
            assertEquals(3, c.state);
            h.up(keys[b]);
        }
        h.fight(200000);
        assertEquals(18, c.state);
    }

    @Test
    public void losingAllEnergyCostsALifeAndNoLifeLeftEndsWithTheContinuePrompt() throws Exception {
        start();
        h.toMenu();
        h.startStage(1);
        h.toPlay();
        h.meetEnemy();
        // With no cheat, standing by the enemy drains all energy: state 9 with track 3, then state
        // 8 with one life gone.
        h.untilState(9, 60000);
        assertEquals(3, c.currentTrack);
        h.untilState(8, 5000);
        assertEquals(2, c.lives);
        // lives is set to 1 so the next loss reaches state 14, the continue prompt, with 2
        // continues left. -6 takes a continue (3 lives, state 8), and -7 at the next prompt
        // returns to the menu on entry 1.
        c.lives = 1;
        h.toPlay();
        h.meetEnemy();
        h.untilState(14, 70000);
        assertEquals(0, c.lives);
        assertEquals(2, c.continues);
        h.tap(-6);
        assertEquals(3, c.lives);
        assertEquals(8, c.state);
        h.toPlay();
        c.lives = 1;
        h.meetEnemy();
        h.untilState(14, 70000);
        h.tap(-7);
        assertEquals(0x1000, c.modeBits);
        assertEquals(2, c.gameState);
        assertEquals(1, c.mainMenuCursor);
    }

    @Test
    public void theLeftSoftKeyOpensTheMenuOnReturnToGameAndSelectResumes() throws Exception {
        start();
        h.toMenu();
        h.startStage(1);
        h.toPlay();
        h.tap(-6);
        assertEquals(0x1000, c.modeBits);
        assertEquals(2, c.mainMenuCursor);
        h.tap(53);
        assertEquals(0x2000, c.modeBits);
        assertEquals(3, c.state);
    }

    @Test
    public void beatingTheLastBossRunsTheFinalSceneAndTheEnding() throws Exception {
        start();
        h.toMenu();
        h.levelSelect();
        h.cheat(2);
        h.choose(10);
        h.toPlay();
        final GameCanvas.Actor boss = c.actors[c.playerIndex];
        for (int t = 0; c.state == 3; t += 1000) {
            assertTrue(t < 300000);
            h.fight(1000);
        }
        assertEquals(2, c.bossStage);
        assertEquals(164, boss.kind);
        assertEquals(25, c.state);
        h.untilState(26, 2000);
        h.tap(53);
        assertEquals(27, c.state);
        h.tap(53);
        assertEquals(28, c.state);
        h.untilState(14, 8000);
        assertEquals(5, c.currentTrack);
        assertTrue(c.lives > 0);
    }

    /** Minimising the window: MicroEmulator calls pauseApp on its window thread. */
    private void minimise() throws Exception {
        // pauseApp is called from a new thread, as the emulator's window thread would call it, not
        // from the event thread. waitFor polls in real time until the canvas is paused and its
        // music player is gone.
        new Thread(new Runnable() {
            public void run() {
                h.midlet.pauseApp();
            }
        }).start();
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return c.paused3 && c.musicPlayer == null;
            }
        });
        assertEquals(-1, c.currentTrack);
    }

    /** A key as the emulator delivers it, on the event thread. */
    private void press(final int key) throws Exception {
        // Calls keyPressed itself rather than the mapped calls that down makes, so keyPressed's
        // own resume path runs; onEventThread also holds the canvas's lock, as the game's own
        // calls do.
        h.onEventThread(new java.util.concurrent.Callable<Object>() {
            public Object call() {
                c.keyPressed(key);
                return null;
            }
        });
    }

    @Test
    public void minimisingPausesTheMenuAndPlayAndAKeyResumes() throws Exception {
        start();
        h.toMenu();
        // A first press in the menu leaves track 4 playing; after the pause, a press clears
        // paused3 and plays track 4 again.
        press(53);
        assertEquals(4, c.currentTrack);
        minimise();
        press(53);
        assertFalse(c.paused3);
        assertEquals(4, c.currentTrack);
        minimise();
        h.startStage(1);
        h.toPlay();
        press(53);
        final GameCanvas.Actor player = c.actors[0];
        final int x = player.x;
        // paused3, which restart set to stop the canvas's own loop, is now clear, so the player
        // moves without step; after the pause, 300 ms of real time leave x unchanged.
        h.down(54);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return player.x > x;
            }
        });
        minimise();
        final int stood = player.x;
        Thread.sleep(300);
        assertEquals(stood, player.x);
        press(53);
        h.down(54);
        Harness.waitFor(new Harness.Condition() {
            public boolean holds() {
                return player.x > stood;
            }
        });
    }

    @Test
    public void eachTrackPlaysAndAStartedTrackKeepsItsPlace() throws Exception {
        start();
        // Each track from 1 to 5 sets currentTrack and a player; asking again for the track
        // already playing keeps the same player object.
        for (int track = 1; track <= 5; track++) {
            h.call("playMusic", new Class<?>[] {int.class}, track);
            assertEquals(track, c.currentTrack);
            assertNotNull(c.musicPlayer);
        }
        Object player = c.musicPlayer;
        h.call("playMusic", new Class<?>[] {int.class}, 5);
        assertSame(player, c.musicPlayer);
    }
}
