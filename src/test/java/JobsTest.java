import static org.junit.Assert.*;

import org.junit.Test;

/** One test for each job of the game, driven by keys and elapsed time. */
public class JobsTest {
    private Harness h;
    private GameCanvas c;

    private void start() throws Exception {
        h = Harness.start();
        c = h.canvas;
    }

    /** What a game that reached the stage leaves saved. */
    private void saveProgress(int stage) throws Exception {
        c.stage = stage;
        h.call("saveConfig", new Class<?>[0]);
    }

    @Test
    public void introEndsInTheMainMenuWithTheMenuMusic() throws Exception {
        start();
        assertEquals(0x4000, c.cacheSize);
        h.run(16000);
        assertEquals(0x1000, c.cacheSize);
        assertEquals(2, c.gameState);
        assertEquals(4, c.currentTrack);
    }

    @Test
    public void mainMenuCyclesItsEntriesAndTheRightSoftKeyReturnsToTheGame() throws Exception {
        start();
        h.toMenu();
        assertEquals(1, c.mainMenuCursor);
        int[] right = {3, 4, 5, 6, 1};
        for (int i = 0; i < right.length; i++) {
            h.tap(54);
            assertEquals(right[i], c.mainMenuCursor);
        }
        h.tap(-3);
        assertEquals(6, c.mainMenuCursor);
        h.startStage(1);
        h.toPlay();
        h.tap(-6);
        assertEquals(0x1000, c.cacheSize);
        assertEquals(2, c.mainMenuCursor);
        h.tap(-7);
        assertEquals(0x2000, c.cacheSize);
        assertEquals(1, c.stage);
    }

    @Test
    public void newGameAsksFirstWhenThereIsProgressThenTellsTheStoryAndStartsStageZero() throws Exception {
        start();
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
        h.run(13000);
        h.toGame();
        assertEquals(0, c.stage);
        assertEquals(16, c.state);
    }

    @Test
    public void continueResumesAtTheSavedStage() throws Exception {
        start();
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
        assertEquals(12, c.gameState);
        h.tap(53);
        assertFalse(c.effectsOn);
        assertNull(c.musicPlayer);
        h.tap(56);
        h.tap(53);
        assertFalse(c.active);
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
        h.menuTo(5);
        h.tap(53);
        h.tap(35);
        h.tap(52);
        h.tap(55);
        h.tap(54);
        h.tap(56);
        h.tap(54);
        assertTrue(c.option1On);
        h.tap(50);
        h.tap(54);
        h.tap(54);
        h.tap(54);
        assertEquals(3, c.levelCursor);
        h.tap(53);
        h.toGame();
        assertEquals(3, c.stage);
    }

    @Test
    public void aStageStartsWithItsMapTheWalkInAndTheReadyBlink() throws Exception {
        start();
        h.toMenu();
        h.startStage(1);
        h.step(50);
        assertEquals(16, c.state);
        assertEquals(1, c.currentTrack);
        h.tap(53);
        assertEquals(8, c.state);
        h.runUntil(new Harness.Condition() {
            public boolean holds() {
                return c.state == 6;
            }
        }, 1000);
        h.runUntil(new Harness.Condition() {
            public boolean holds() {
                return c.state == 2;
            }
        }, 7000);
        assertEquals(100, c.energy);
        assertTrue(c.actors[0].x >> 8 >= 20);
        h.runUntil(new Harness.Condition() {
            public boolean holds() {
                return c.state == 3;
            }
        }, 3000);
    }
}
