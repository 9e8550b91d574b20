/*
 * Checks single rules of the canvas that the jobs rest on: the packed-table reader and counted
 * image loads, dirty-rectangle growth and text wrapping, key bits and the cheat sequence, camera
 * bounds and zone spawning, combo counting and the named moves. Each test starts afresh through
 * Harness. It calls private canvas methods through Harness on the event thread, or sets and reads
 * fields directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules the jobs rest on, part by part. */
public class RulesTest {
    private Harness h;
    private GameCanvas c;

    private void start() throws Exception {
        h = Harness.start();
        c = h.canvas;
    }

    private int half(int base, int i) throws Exception {
        // As the next test shows, index i reads word base + (i + 1) / 2, its high half for odd i
        // and its low half for even i, so the high half of word base is never read: index 1 gives
        // 3 from 0x00030004, not 7.
        return (Integer) h.call("readHalfWord", new Class<?>[] {int.class, int.class}, base, i);
    }

    /** The image id behind a sprite's first frame. */
    private int imageOf(int sprite) throws Exception {
        // The high half of word sprite + 1 locates a frame list, and that list's first entry is a
        // frame; the high half of the frame's word at +2 locates a word whose high half is the
        // image id.
        int frame = half(c.data[sprite + 1] >> 16, 0);
        return c.data[c.data[frame + 2] >> 16] >> 16;
    }

    @Test
    public void theTableReaderTakesHalvesInOrderAndLoadsAreCounted() throws Exception {
        start();
        int[] table = c.data;
        // The table is swapped for two known words and put back before the real lookups.
        c.data = new int[] {0x00070002, 0x00030004};
        assertEquals(2, half(0, 0));
        assertEquals(3, half(0, 1));
        assertEquals(4, half(0, 2));
        c.data = table;
        int image = imageOf(1398);
        assertNull(c.images[image]);
        Class<?>[] load = {int.class, boolean.class};
        // Two loads and one unload leave the image in place, and a second unload frees it, so
        // loads are counted per image.
        h.call("handleCommand", load, 1398, false);
        h.call("handleCommand", load, 1398, false);
        h.call("unloadImage", new Class<?>[] {int.class}, 1398);
        assertNotNull(c.images[image]);
        h.call("unloadImage", new Class<?>[] {int.class}, 1398);
        assertNull(c.images[image]);
    }

    @Test
    public void theDirtyRectangleGrowsAndTextWrapsAtWordsOrInsideALongWord() throws Exception {
        start();
        c.clipEnabled = true;
        h.call("resetClip", new Class<?>[0]);
        // The two updates give their union: x from 5 to 30 and y from 0 to 30, kept as minimum 5,
        // 0 and sizes 25, 30.
        c.updateClip(10, 10, 20, 20);
        c.updateClip(5, 0, 10, 10);
        assertEquals(5, c.clipMinX);
        assertEquals(0, c.clipMinY);
        assertEquals(25, c.clipMaxW);
        assertEquals(30, c.clipMaxH);
        final GameCanvas.Layer layer = c.textRenderer;
        layer.reset();
        // Three 3-letter words in width 30 measure 14 against 7 for two, so the third word goes to
        // a second line; a 10-letter word in width 20 is broken inside itself into two lines as
        // well.
        assertEquals(14, layer.measureWrapped("aaa bbb ccc", 0, 11, 30, 1));
        assertEquals(7, layer.measureWrapped("aaa bbb", 0, 7, 30, 1));
        assertEquals(14, layer.measureWrapped("abcdefghij", 0, 10, 20, 1));
        // with no font each wrapped line draws only its own words
        int[] pixels = h.drawn(new Harness.Drawing() {
            public void draw() {
                layer.drawWrapped("aa bb", 0, 5, 8, 0, 30, 0, 1);
            }
        });
        // A new mutable image starts white, so right is the rightmost painted column; it must be
        // no wider than "bb" alone, which shows both words were drawn from x 0 on separate lines.
        int right = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) != 0xffffff) {
                right = Math.max(right, i % 176);
            }
        }
        assertTrue(right > 0);
        assertTrue(right <= Font.getFont(0, 0, 8).stringWidth("bb"));
    }

    @Test
    public void playKeysSetHeldBitsAndTheMoveHistoryAndTheCheatRestartsOnAWrongKey() throws Exception {
        start();
        h.toMenu();
        h.menuTo(5);
        h.tap(53);
        // The second 35 breaks the sequence, yet cheatIndex is 1: a wrong key that is itself the
        // first key starts the count again at one. The full sequence after it still opens the
        // level select.
        h.tap(35);
        h.tap(52);
        h.tap(35);
        assertEquals(1, c.cheatIndex);
        h.tap(52);
        h.tap(55);
        h.tap(54);
        assertEquals(13, c.gameState);
        h.choose(1);
        h.tap(53);
        assertEquals(8, c.state);
        // In state 8, a held key sets no bit. In play, 54 and 56 set bits 2 and 8 of idleTimer and
        // make bonusFlags 0x0302; releasing 54 clears only its own bit, and 400 ms with no keys
        // empty bonusFlags.
        h.down(54);
        assertEquals(0, c.idleTimer);
        h.up(54);
        h.toPlay();
        h.down(54);
        h.down(56);
        assertEquals(2 | 8, c.idleTimer);
        assertEquals(0x0302, c.bonusFlags);
        h.up(54);
        assertEquals(8, c.idleTimer);
        h.up(56);
        h.run(400);
        assertEquals(0, c.bonusFlags);
    }

    @Test
    public void theCameraStaysOnTheMapAndAZoneSpawnsItsEnemiesOnce() throws Exception {
        start();
        h.toMenu();
        h.startStage(1);
        h.toPlay();
        h.holdKey(52);
        h.run(300);
        // Walking left from the start keeps cameraX at 0, its lower bound.
        assertEquals(0, c.cameraX);
        int zone = -1;
        for (int i = 0; i < c.objectCount; i++) {
            // objectStates holds 4 ints per object. The first object whose first int is 1 is taken
            // as the zone, and its fourth int turns 1 once the zone has spawned.
            if (c.objectStates[i * 4] == 1 && zone < 0) {
                zone = i;
            }
        }
        final int at = zone;
        h.holdKey(54);
        h.runUntil(new Harness.Condition() {
            public boolean holds() {
                return c.objectStates[at * 4 + 3] == 1;
            }
        }, 30000);
        h.holdKey(0);
        int spawned = 0;
        for (int i = 1; i < 40; i++) {
            if (c.actors[i].kind >= 16 && c.actors[i].kind <= 28) {
                spawned++;
            }
        }
        // enemyData holds 3 ints per enemy; rows whose third int is this zone and whose kind is
        // from 16 to 28 must match the enemy actors spawned.
        int expected = 0;
        for (int j = 0; j < c.enemyCount; j++) {
            if (c.enemyData[j * 3 + 2] == at && c.enemyData[j * 3] >= 16 && c.enemyData[j * 3] <= 28) {
                expected++;
            }
        }
        assertEquals(expected, spawned);
        GameCanvas.Actor player = c.actors[0];
        // The player is placed 200 pixels past the map's right edge. The camera stops at (mapWidth
        // - screenWidth) << 8, since - binds tighter than <<, and the zone's flag stays 1 rather
        // than spawning again.
        player.x = (c.mapWidth + 200) << 8;
        h.run(10000);
        assertEquals(c.mapWidth - c.screenWidth << 8, c.cameraX);
        assertEquals(1, c.objectStates[at * 4 + 3]);
    }

    /** Frames of unequal lengths, as the window's loop runs them: 2 ms, then 1 ms. */
    private void frames(int ms) throws Exception {
        // Each pass runs steps of 2 and 1 ms, so a test of ms runs ceil(ms / 3) passes: 1400 gives
        // 467 passes, 1401 ms.
        for (int t = 0; t < ms; t += 3) {
            h.step(2);
            h.step(1);
        }
    }

    @Test
    public void hitsInTheComboWindowCountAndTheGradeIsTalliedWhenItCloses() throws Exception {
        start();
        h.toMenu();
        h.startStage(1);
        h.toPlay();
        Class<?>[] xy = {int.class, int.class};
        // Twelve hits at one point count only up to 10 and spawn 4 bonus actors of kind 131 or
        // 132. Once the window closes, the count resets and 10 hits add to thirdTally, while 6
        // hits add to secondTally instead.
        for (int i = 0; i < 12; i++) {
            h.call("updateCombo", xy, 100, 136);
        }
        assertEquals(10, c.comboCount);
        int bonuses = 0;
        for (int i = 1; i < 40; i++) {
            if (c.actors[i].kind == 131 || c.actors[i].kind == 132) {
                bonuses++;
            }
        }
        assertEquals(4, bonuses);
        frames(1400);
        assertEquals(0, c.comboCount);
        assertEquals(1, c.thirdTally);
        for (int i = 0; i < 6; i++) {
            h.call("updateCombo", xy, 100, 136);
        }
        frames(1400);
        assertEquals(1, c.secondTally);
        assertEquals(0, c.firstTally);
    }

    @Test
    public void theNamedMovesFollowTheirKeys() throws Exception {
        start();
        h.toMenu();
        h.levelSelect();
        h.cheat(1);
        h.cheat(2);
        h.choose(10);
        h.toPlay();
        GameCanvas.Actor player = c.actors[0];
        // With both cheats set, three selects give state 7, then 54, 54, select give 8, and 56,
        // 54, select give 9; 1 s between moves lets each one finish.
        h.tap(53);
        h.tap(53);
        h.tap(53);
        assertEquals(7, player.state);
        h.run(1000);
        h.tap(54);
        h.tap(54);
        h.tap(53);
        assertEquals(8, player.state);
        h.run(1000);
        h.tap(56);
        h.tap(54);
        h.tap(53);
        assertEquals(9, player.state);
        h.run(1000);
        // 52, 54, 48 throws (state 5), and exactly one dagger actor with health above 1 appears.
        h.tap(52);
        h.tap(54);
        h.tap(48);
        assertEquals(5, player.state);
        int daggers = 0;
        for (int i = 1; i < 40; i++) {
            if (c.actors[i].kind == 2 && c.actors[i].health > 1) {
                daggers++;
            }
        }
        assertEquals(1, daggers);
    }
}
