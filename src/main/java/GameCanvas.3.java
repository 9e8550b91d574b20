/*
 * Runs a full-screen game canvas. initScreen sizes the display, picks a locale, loads the level
 * tables and saved settings, then enters the screen chosen by the mode bits in cacheSize.
 * releaseScreen takes all of that down again. stepState, runStep, drawPathLayer and applyFlag pass
 * update, key and draw calls to whichever of three screens the 0x2000, 0x1000 or 0x4000 bit
 * selects, and setState switches screens by clearing the old one before applying the new. Drawing
 * goes through a software clip rectangle in clipX, clipY, clipWidth and clipHeight, which the
 * region helpers save, narrow per region and restore. Two frame animators read their sequences and
 * frame times from the colors table.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas
extends FullCanvas
implements Runnable, PlayerListener {
    private AppMain midlet;
    /**
     * Order matters: detectLocale falls back to the first entry when neither the forced locale nor
     * the device locale matches.
     */
    private static final String[] LOCALES = new String[]{"en", "fr", "de", "es"};
    public int pollCounter;
    public Image[] images = new Image[150];
    public byte[][] frameData = new byte[150][];
    public int[] eventQueue = new int[512];
    public int queueHead = 0;
    public int queueTail = 0;
    public Image[] images2 = new Image[150];
    public int animationIndex;
    public Layer layer;
    public boolean active = true;
    public boolean effectsOn = true;
    public boolean hintsEnabled;
    public boolean redrawNeeded;
    public int combo;
    public int tick;
    public int mainMenuCursor;
    public int cameraLeft;
    public int cameraTop;
    public int levelWidth;
    public int bonusCount;
    public int offsetX;
    public int offsetY;
    public int enemyCount2;
    /**
     * Rows of {x, y, width, height}. The first enemyCount2 rows are the regions that drawTiles,
     * drawBackdrop and drawAnimator repeat their drawing through.
     */
    public short[][] enemyPos;
    /**
     * clipMinX through clipMaxH form the dirty rectangle that updateClip grows. A negative
     * clipMaxW marks it empty, as resetClip sets it.
     */
    public int clipMinX;
    public int clipMinY;
    public int clipMaxW;
    public int clipMaxH;
    public boolean clipEnabled;

    // Returns whether the given language code is one of the supported locales.
    private static final boolean isSupportedLocale(String str) {
        boolean supported = false;
        // A null code, which getAppProperty returns when the property is absent, is treated as
        // unsupported.
        if (str != null) {
            for (int i = 0; i < LOCALES.length; i++) {
                if (str.equals(LOCALES[i])) {
                    supported = true;
                    break;
                }
            }
        }
        return supported;
    }

    public DirectGraphics graphics;
    public Player musicPlayer = null;
    public Actor[] actors;
    public int lives;
    public int dirtyFlags;
    public int bonusCount2;
    public int ammo;
    public boolean animA;
    public boolean animB;
    public int idleTimer;
    public int comboCount;
    public int bonusTimer;
    public int objectCount;
    public int[] boxData;
    public int[] colors;
    public int bulletCount;
    public int hazardCount;
    public int stage;
    public int screenMode;
    public int coins;
    public int bonusOffset;
    public boolean paused2;
    public int screenWidth;
    public int screenHeight;
    public boolean paused3;
    public boolean paused4;
    public Graphics canvasGraphics;
    public boolean redrawRequested;
    /**
     * clipX through clipHeight form the software clip read by fillClippedRect and the region draw
     * helpers. setClip only stores them; no Graphics object is touched until a draw call reads
     * them.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Packed value whose top byte is the alpha. setAlpha replaces only that byte and keeps the
     * lower 24 bits.
     */
    public int fadeAlpha;
    public int enemyCount;
    public int[] enemyData;
    public Menu animatorA;
    public Menu animatorB;
    /**
     * Rows of {x, y, width, height} relative to the draw origin. drawSolidBlocks uses the first
     * bulletCount rows.
     */
    public short[][] collisionBoxes;
    /**
     * Same row layout as collisionBoxes. drawHazardBlocks uses the first hazardCount rows.
     */
    public short[][] enemyData2;
    public int baseX;
    public int baseY;
    public Random random;
    public int lastKeyCode;
    public long startTime;
    /**
     * Holds the current screen as mode bits, not a size; see applyState for which bit wins.
     */
    public int cacheSize;

    /**
     * Sets the stored clip to each region in turn, offset by originX and originY, and draws sprite
     * id once per region. The caller's clip is restored afterwards. When enemyCount2 is 0 nothing
     * is drawn.
     */
    private void drawTiles(int id, int x, int y, int originX, int originY) {
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        for (int idx = 0; idx < enemyCount2; idx++) {
            setClip(originX + enemyPos[idx][0], originY + enemyPos[idx][1], enemyPos[idx][2], enemyPos[idx][3]);
            drawSpriteAt(id, x, y);
        }
        setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Unlike drawTiles, the regions here are the filled rectangles themselves, offset by x and y.
     * The clip is fixed to a full-width band from y 32 to y 192, so fillClippedRect cuts every
     * fill to that band.
     */
    private void drawBackdrop(int color, int x, int y) {
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        setClip(0, 32, screenWidth, 160);
        for (int idx = 0; idx < enemyCount2; idx++) {
            fillClippedRect(x + enemyPos[idx][0], y + enemyPos[idx][1], enemyPos[idx][2], enemyPos[idx][3], color);
        }
        setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Same per-region clipping as drawTiles, but each region draws the animator's current frame,
     * either as a sprite or as a tile.
     */
    private void drawAnimator(Menu animator, int x, int y, int originX, int originY, boolean sprite) {
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        for (int idx = 0; idx < enemyCount2; idx++) {
            setClip(originX + enemyPos[idx][0], originY + enemyPos[idx][1], enemyPos[idx][2], enemyPos[idx][3]);
            animator.drawFrame(x, y, sprite);
        }
        setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Redraws the tile map once through each of the first bulletCount collision boxes that meets
     * the caller's clip. Each box is trimmed vertically to that clip and then used as the clip.
     * The caller's clip is restored at the end.
     */
    private void drawSolidBlocks(int id, int x, int y) {
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        for (int idx = 0; idx < bulletCount; idx++) {
            int blockY = y + collisionBoxes[idx][1];
            int blockX = x + collisionBoxes[idx][0];
            short blockW = collisionBoxes[idx][2];
            int blockH = collisionBoxes[idx][3];
            // These strict tests already imply the inclusive overlaps() test, so overlaps never
            // rejects a box that reaches it.
            if ((blockY < savedY + savedH) && (blockY + blockH > savedY)) {
                if ((blockX < savedX + savedW) && (blockX + blockW > savedX)) {
                    if (overlaps(blockX, blockY, blockX + blockW, blockY + blockH, savedX, savedY, savedX + savedW, savedY + savedH)) {
                        // Worked example: saved clip y 40 with height 100 (40 to 140) and a box at
                        // y 30 with height 20. blockH becomes 20 + (30 - 40) = 10 and blockY
                        // becomes 40, so the box now spans 40 to 50.
                        if (blockY < savedY) {
                            blockH += blockY - savedY;
                            blockY = savedY;
                        }
                        // A box running past the clip's bottom is shortened to end exactly there.
                        // For example, y 130 with height 20 against a bottom of 140 becomes height
                        // 10.
                        if (blockY + blockH > savedY + savedH) {
                            blockH -= blockY + blockH - (savedY + savedH);
                        }
                        setClip(blockX, blockY, blockW, blockH);
                        drawTileMap(id, x, y);
                    }
                }
            }
        }
        setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Same checks and vertical trimming as drawSolidBlocks, applied to the first hazardCount rows
     * of enemyData2.
     */
    private void drawHazardBlocks(int id, int x, int y) {
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        for (int idx = 0; idx < hazardCount; idx++) {
            int blockY = y + enemyData2[idx][1];
            int blockX = x + enemyData2[idx][0];
            short blockW = enemyData2[idx][2];
            int blockH = enemyData2[idx][3];
            if ((blockY < savedY + savedH) && (blockY + blockH > savedY)) {
                if ((blockX < savedX + savedW) && (blockX + blockW > savedX)) {
                    if (overlaps(blockX, blockY, blockX + blockW, blockY + blockH, savedX, savedY, savedX + savedW, savedY + savedH)) {
                        if (blockY < savedY) {
                            blockH += blockY - savedY;
                            blockY = savedY;
                        }
                        if (blockY + blockH > savedY + savedH) {
                            blockH -= blockY + blockH - (savedY + savedH);
                        }
                        setClip(blockX, blockY, blockW, blockH);
                        drawTileMap(id, x, y);
                    }
                }
            }
        }
        setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Edges are inclusive, so rectangles that only touch, such as right1 equal to left2, count as
     * overlapping.
     */
    private static boolean overlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if ((left1 <= right2) && (left2 <= right1) && (top1 <= bottom2) && (top2 <= bottom1)) {
            return true;
        }
        return false;
    }

    public final int nextRandom() {
        return this.random.nextInt();
    }

    /**
     * The flags are set first, and repaint with serviceRepaints then paints synchronously. The
     * paused frame is therefore drawn before the music is stopped.
     */
    private void pause() {
        requestRedraw();
        this.paused3 = true;
        repaint();
        serviceRepaints();
        stopMusic();
    }

    /**
     * startTime is reset to the current time, then run is called directly on the calling thread
     * rather than through a new Thread.
     */
    private void resume() {
        this.redrawRequested = true;
        this.startTime = System.currentTimeMillis();
        run();
    }

    /**
     * Key -6 is replaced by offsetX and key -7 by offsetY when those are non-zero. Any other key,
     * or a zero mapping, passes through unchanged.
     */
    private int mapSoftKey(int key) {
        if ((key == -6) && (this.offsetX != 0)) {
            return this.offsetX;
        }
        if ((key == -7) && (this.offsetY != 0)) {
            return this.offsetY;
        }
        return key;
    }

    private void saveConfig() {
        // Six bytes are written: lives, the four flags as 0 or 1, and stage, each cast to a byte
        // so values outside -128 to 127 wrap.
        byte[] tmpData = new byte[6];
        tmpData[0] = (byte) this.lives;
        tmpData[1] = (byte) (this.redrawNeeded ? 1 : 0);
        tmpData[2] = (byte) (this.hintsEnabled ? 1 : 0);
        tmpData[3] = (byte) (this.effectsOn ? 1 : 0);
        tmpData[4] = (byte) (this.active ? 1 : 0);
        tmpData[5] = (byte) this.stage;
        try {
            RecordStore store = RecordStore.openRecordStore("config", true);
            // The store keeps a single record. The first save adds it, and later saves overwrite
            // record 1, the id RMS gives the first record added. Any failure is swallowed.
            if (store.getNumRecords() == 0)
                store.addRecord(tmpData, 0, tmpData.length);
            else {
                store.setRecord(1, tmpData, 0, tmpData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadConfig() {
        // Defaults are set before reading so they stand when nothing is read.
        this.redrawNeeded = true;
        this.effectsOn = true;
        this.hintsEnabled = true;
        this.active = true;

        byte[] tmpData = new byte[6];
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("config", false);
            store.getRecord(1, tmpData, 0);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            // With no store yet, one is created from the current values and reading is skipped.
            saveConfig();
            return;
        } catch (Exception e) {
            this.coins = 0;
            this.redrawNeeded = true;
            this.effectsOn = true;
            this.hintsEnabled = true;
            this.active = true;
        }

        // Stored bytes are signed, so a value above 127 reads back negative. A flag counts as set
        // only when its byte is positive.
        this.coins = tmpData[0];
        this.redrawNeeded = (tmpData[1] > 0);
        this.hintsEnabled = (tmpData[2] > 0);
        this.effectsOn = (tmpData[3] > 0);
        this.active = (tmpData[4] > 0);
        this.stage = tmpData[5];
    }

    public final void fillClippedRect(int x, int y, int width, int height, int color) {
        this.canvasGraphics.setColor(color);
        // Calling setClip and then clipRect with the same rectangle leaves exactly that rectangle
        // as the clip. The stored clip therefore replaces whatever clip the Graphics had.
        this.canvasGraphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        this.canvasGraphics.clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        this.canvasGraphics.fillRect(x, y, width, height);
    }

    /**
     * Returns the first index in [from, to) that holds ch, or to when none does. For example,
     * ("a:b", 0, 3, ':') gives 1. When from is not below to, from is returned unchanged.
     */
    public static int indexOfChar(String text, int from, int to, char ch) {
        while (from < to) {
            if (text.charAt(from) == ch) break;
            from++;
        }
        return from;
    }

    /**
     * Formats as minutes:seconds, each padded to at least two digits. For example, 125000 ms gives
     * s = 125, then m = 2 and s = 5, so "02:05". Minutes are not capped, so 6000000 ms gives
     * "100:00".
     */
    private static String formatTime(long millis) {
        long m = 0L;
        long s;
        if ((s = millis / 1000L) >= 60L) {
            m = s / 60L;
            s %= 60L;
        }

        String mm = String.valueOf(m);
        if (m < 10L) {
            mm = new StringBuffer("0").append(mm).toString();
        }
        String ss = String.valueOf(s);
        if (s < 10L) {
            ss = new StringBuffer("0").append(ss).toString();
        }
        return new StringBuffer(String.valueOf(mm)).append(":").append(ss).toString();
    }

    private void setClip(int x, int y, int w, int h) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = w;
        this.clipHeight = h;
    }

    // Grows the dirty rectangle so that it also covers the given area.
    public final void updateClip(int x, int y, int width, int height) {
        if (!this.clipEnabled) {
            return;
        }
        // A negative width means the rectangle is empty, so the first area is taken as it is.
        if (this.clipMaxW < 0) {
            this.clipMinX = x;
            this.clipMinY = y;
            this.clipMaxW = width;
            this.clipMaxH = height;
            return;
        }
        // Each side only ever moves outward. For example, (10, 10, 20, 20) grown by (5, 0, 10, 10)
        // gives x 5 and width 25 with the right edge kept at 30, then y 0 and height 30.
        if (this.clipMinX > x) {
            this.clipMaxW += this.clipMinX - x;
            this.clipMinX = x;
        }
        if (this.clipMinX + this.clipMaxW < x + width) {
            this.clipMaxW = (x + width - this.clipMinX);
        }
        if (this.clipMinY > y) {
            this.clipMaxH += this.clipMinY - y;
            this.clipMinY = y;
        }
        if (this.clipMinY + this.clipMaxH < y + height) {
            this.clipMaxH = (y + height - this.clipMinY);
        }
    }

    private void resetClip() {
        this.clipMinX = 0;
        this.clipMinY = 0;
        // A width and height of -1 are what updateClip treats as an empty rectangle.
        this.clipMaxW = -1;
        this.clipMaxH = -1;
    }

    private void enableClip() {
        this.clipEnabled = true;
    }

    private void disableClip() {
        this.clipEnabled = false;
    }

    private void requestRedraw() {
        this.redrawRequested = true;
    }

    private void initScreen()
            throws Exception {
        // Does nothing while paused2 is true, so a second call before releaseScreen has no effect.
        // If any step throws, paused2 stays false and the canvas is not made current.
        if (!this.paused2) {
            this.screenWidth = getWidth();
            this.screenHeight = getHeight();
            this.clipX = 0;
            this.clipY = 0;
            this.clipWidth = this.screenWidth;
            this.clipHeight = this.screenHeight;
            this.cameraLeft = 0;
            this.cameraTop = 0;
            this.levelWidth = this.screenWidth;
            this.bonusCount = this.screenHeight;
            detectLocale();
            loadData();
            loadConfig();
            loadResources();
            // 16384 is the 0x4000 bit, so applyState enters that bit's screen first.
            this.cacheSize = 16384;
            applyState();
            this.paused2 = true;

            // The canvas is shown only after every load step has succeeded.
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    private void releaseScreen() {
        // The canvas is hidden first. Teardown then runs only if initScreen completed, which is
        // what paused2 records.
        this.paused3 = true;

        Display.getDisplay(midlet).setCurrent(null);

        if (this.paused2) {
            clearState();
            releaseResources();
            releaseLevel();
            unloadData();
            this.paused2 = false;

            // Any error from the player is ignored. By this point the screen, level and data have
            // already been released and paused2 cleared.
            try { // release music resources
                if (this.musicPlayer != null) {
                    this.musicPlayer.stop();
                    this.musicPlayer.deallocate();
                    this.musicPlayer.close();
                    this.musicPlayer = null;
                }
            } catch (Exception e) {
            }
        }
    }

    private void setAlpha(int alpha) {
        // Zero or below clears the whole value, colour bits included. Above 255 is clamped, so 300
        // stores 0xFF in the top byte.
        if (alpha <= 0) {
            this.fadeAlpha = 0;
            return;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        this.fadeAlpha = (alpha << 24 | this.fadeAlpha & 0xFFFFFF);
    }

    public final void setDrawParams(int alpha, int left, int top, int width, int height) {
        // Unlike setAlpha, this replaces fadeAlpha whole.
        this.fadeAlpha = alpha;
        this.cameraLeft = left;
        this.cameraTop = top;
        this.levelWidth = width;
        this.bonusCount = height;
    }

    private void loadResources()
            throws Exception {
        // initAnimators also loads the box and enemy tables, so all of them exist once this
        // returns.
        loadBaseResources();
        initAnimators();
    }

    private void releaseLevel() {
        clearAnimators();
    }

    // The mode bits 0x2000, 0x1000 and 0x4000 select the screen whose handlers run.
    private void applyState()
            throws Exception {
        // Only the first set bit counts, in the order 0x2000, 0x1000, 0x4000. With none set, no
        // screen is initialised but a redraw is still requested.
        try {
            if ((this.cacheSize & 0x2000) != 0) {
                initEntities();
            } else {
                if ((this.cacheSize & 0x1000) != 0) {
                    initResources();
                } else {
                    if ((this.cacheSize & 0x4000) != 0) {
                        initText();
                    }
                }
            }
            requestRedraw();
        } catch (Exception e) {
            // On failure the mode is cleared to 0 so that no screen handler runs against
            // half-built state. The exception still reaches the caller.
            this.cacheSize = 0;
            throw e;
        }
    }

    private void clearState() {
        // Uses the same bit priority as applyState, so it must run before cacheSize changes, as
        // setState does.
        if ((this.cacheSize & 0x2000) != 0) {
            releaseResources();
        } else {
            if ((this.cacheSize & 0x1000) != 0) {
                releaseResources2();
            } else {
                if ((this.cacheSize & 0x4000) != 0)
                    unloadImages();
            }
        }
    }

    private void setState(int newMode)
            throws Exception {
        clearState();
        this.cacheSize = newMode;
        applyState();
    }

    private void stepState(int delta)
            throws Exception {
        // Only one screen receives the elapsed-time step, chosen by the same bit priority as
        // applyState.
        if ((this.cacheSize & 0x2000) != 0) {
            updateLogic(delta);
        } else {
            if ((this.cacheSize & 0x1000) != 0) {
                updateTimer(delta);
            } else {
                if ((this.cacheSize & 0x4000) != 0)
                    updateState(delta);
            }
        }
    }

    private void runStep(int key, int param)
            throws Exception {
        // Key events go to the active screen's handler by the same bit priority. A mode of 0 drops
        // them.
        if ((this.cacheSize & 0x2000) != 0) {
            handleKeyPressed(key, param);
        } else {
            if ((this.cacheSize & 0x1000) != 0) {
                handleKey(key, param);
            } else {
                if ((this.cacheSize & 0x4000) != 0)
                    handleKeyPress(key, param);
            }
        }
    }

    private void drawPathLayer(int key, int param) {
        // Only the 0x2000 screen receives key releases; param is not used.
        if ((this.cacheSize & 0x2000) != 0) {
            handleKeyReleased(key);
        }
    }

    private void applyFlag(boolean flag) {
        // The flag is passed on to the 0x2000 and 0x1000 screens' draw methods. The 0x4000 screen
        // draws without it.
        if ((this.cacheSize & 0x2000) != 0) {
            drawScreen(flag);
        } else {
            if ((this.cacheSize & 0x1000) != 0) {
                drawCurrentScreen(flag);
            } else {
                if ((this.cacheSize & 0x4000) != 0)
                    drawSplash();
            }
        }
    }

    private static String getText(int index) {
        try {
            // Indices past the table give a single space. So does any exception here, for example
            // from a negative index.
            if (index < textStrings.length) {
                return textStrings[index];
            }
            return " ";
        } catch (Exception e) {
        }
        return " ";
    }

    private void detectLocale() {
        System.out.println("Getting Locale");
        String string = null;

        // Priority: the Force-Locale application property, then the first two letters of the
        // device locale, then LOCALES[0]. A missing or too-short device locale throws inside the
        // try and falls through to the default.
        try {
            string = this.midlet.getAppProperty("Force-Locale");
        }
        catch (NullPointerException e) {
        }

        if (!isSupportedLocale(string))
            try {
                string = System.getProperty("microedition.locale").substring(0, 2);
            }
            catch (Exception e) {
            }

        if (!isSupportedLocale(string)) {
            string = LOCALES[0];
        }
        // The chosen code stays in a local variable; here it is only printed.
        System.out.println(new StringBuffer("Locale = ").append(string).toString());
    }

    // Each record holds one type byte followed by two big-endian ints.
    private void loadTileData()
            throws Exception {
        DataInputStream tmpIn = new DataInputStream(getClass().getResourceAsStream("/lvl/tbx.bin"));

        // The leading int is the table's length in bytes, so dividing by 9 gives the record count.
        // For example, 90 gives 10 records.
        this.objectCount = (tmpIn.readInt() / 9);
        this.boxData = new int[this.objectCount * 4];

        byte[] tmp = new byte[this.objectCount * 9];
        tmpIn.readFully(tmp);

        for (int i = 0; i < this.objectCount; i++) {
            // The type byte is kept signed here, so values above 127 become negative.
            this.boxData[(i * 4)] = tmp[(i * 9)];
            this.boxData[(i * 4 + 1)] = (tmp[(i * 9 + 1)] << 24 | (tmp[(i * 9 + 2)] & 0xFF) << 16 | (tmp[(i * 9 + 3)] & 0xFF) << 8 | tmp[(i * 9 + 4)] & 0xFF);
            this.boxData[(i * 4 + 2)] = (tmp[(i * 9 + 5)] << 24 | (tmp[(i * 9 + 6)] & 0xFF) << 16 | (tmp[(i * 9 + 7)] & 0xFF) << 8 | tmp[(i * 9 + 8)] & 0xFF);
            // The fourth slot of each group of four starts at 0.
            this.boxData[(i * 4 + 3)] = 0;
        }

        tmpIn.close();
    }

    // Each record holds a type byte, a big-endian int and a trailing byte.
    private void loadEnemyData()
            throws Exception {
        DataInputStream tmpIn = new DataInputStream(getClass().getResourceAsStream("/lvl/enm.bin"));

        // The leading int is the byte length; each record is 6 bytes, so 60 gives 10 records.
        this.enemyCount = (tmpIn.readInt() / 6);
        this.enemyData = new int[this.enemyCount * 3];

        byte[] tmp = new byte[this.enemyCount * 6];
        tmpIn.readFully(tmp);

        for (int i = 0; i < this.enemyCount; i++) {
            int off = i * 6;
            // Unlike the tile table, the type byte here is masked to 0 to 255.
            this.enemyData[(i * 3)] = (tmp[off] & 0xFF);
            this.enemyData[(i * 3 + 1)] = (tmp[(off + 1)] << 24 | (tmp[(off + 2)] & 0xFF) << 16 | (tmp[(off + 3)] & 0xFF) << 8 | tmp[(off + 4)] & 0xFF);
            // The trailing byte is also kept unsigned.
            this.enemyData[(i * 3 + 2)] = (tmp[(off + 5)] & 0xFF);
        }

        tmpIn.close();
    }

    private void initAnimators()
            throws Exception {
        this.animA = false;
        this.animB = false;

        // Both animators are identical anonymous Menu subclasses bound to this canvas through
        // owner. They keep their own position and timing but read shared sequence data from
        // owner.colors.
        this.animatorA = new Menu() {
            public int startIndex;
            public int endIndex;
            public int position;
            public int speed;
            public int accumulator;
            public boolean playing;
            public boolean reverse;
            public boolean loop;
            public int frameIndex;
            public final GameCanvas owner;

            {
                owner = GameCanvas.this;
            }

            public final void drawFrame(int x, int y, boolean sprite) {
                int idx = owner.getHalfWord(startIndex, position);
                if (sprite)
                    owner.drawSpriteAt(idx, x, y);
                else
                    owner.drawTile(idx, x, y);
            }

            // startIndex is the signed high half of colors[animation], and the high half of
            // colors[startIndex] is the frame count, stored in endIndex. Forward play starts at
            // frame 0 and reverse play at the last frame, count - 1.
            public final void start(int animation, boolean looping, boolean backwards, int rate) {
                this.frameIndex = animation;
                this.startIndex = (short) ((owner.colors[animation + 0] & 0xFFFF0000) >> 16);
                this.loop = looping;
                this.reverse = backwards;
                this.playing = true;
                this.speed = rate;
                this.endIndex = (short) ((owner.colors[this.startIndex + 0] & 0xFFFF0000) >> 16);
                this.position = 0;
                if (this.reverse) {
                    this.position = ((short) ((owner.colors[this.startIndex + 0] & 0xFFFF0000) >> 16) - 1);
                }
                this.startIndex = (short) ((owner.colors[animation + 0] & 0xFFFF0000) >> 16);
            }

            // Advances the animation; when catchUp is set, every frame whose time has passed is skipped.
            public final void update(int elapsed, boolean catchUp) {
                if (this.playing) {
                    short count = (short) ((owner.colors[this.startIndex + 0] & 0xFFFF0000) >> 16);
                    // elapsed is scaled by speed as 16.16 fixed point: speed 65536 adds elapsed
                    // unchanged, and 32768 adds half of it.
                    this.accumulator += elapsed * this.speed >> 16;
                    do {
                        if (!this.playing) {
                            return;
                        }
                        int idx = owner.getHalfWord(this.startIndex, this.position);
                        // The frame's whole colors entry is its display time; the mask and the
                        // zero shift leave it unchanged.
                        int time = (owner.colors[(idx + 0)] & ~0) >> 0;
                        // Worked example: 3 frames of 100 each, accumulator 250, forward, catchUp
                        // set. Frame 0 to 1 leaves 150, 1 to 2 leaves 50, and then 50 is below 100
                        // so the method returns at frame 2.
                        if (this.accumulator < time) {
                            return;
                        }
                        this.accumulator -= time;
                        // Without catch-up only one frame advances per call, and the leftover time
                        // is capped at 500 so it cannot build up across many calls.
                        if ((!catchUp) && (this.accumulator > 500)) this.accumulator = 500;
                        if (this.reverse) {
                            this.position--;
                            if (this.position >= 0) {
                                continue;
                            }
                            // Stepping back past the first frame wraps to the last. A looping
                            // animation keeps going; otherwise it stops on frame 0.
                            this.position = count - 1;
                            if (this.loop) {
                                continue;
                            }
                            this.position = 0;
                        } else {
                            this.position++;
                            if (this.position < count) {
                                continue;
                            }
                            // Stepping past the last frame wraps to 0. A looping animation keeps
                            // going; otherwise it stops on frame count - 1.
                            this.position = 0;
                            if (this.loop) {
                                continue;
                            }
                            this.position = count - 1;
                        }
                        this.playing = false;
                    } while (catchUp);
                    return;
                }
                // A stopped animator keeps no time, so the next start begins with an empty
                // accumulator.
                this.accumulator = 0;
            }
        };
        // Copy of animatorA's logic. Any change to frame stepping or timing must be made in both.
        this.animatorB = new Menu() {
            public int startIndex;
            public int endIndex;
            public int position;
            public int speed;
            public int accumulator;
            public boolean playing;
            public boolean reverse;
            public boolean loop;
            public int frameIndex;
            public final GameCanvas owner;

            {
                owner = GameCanvas.this;
            }

            public final void drawFrame(int x, int y, boolean sprite) {
                int idx = owner.getHalfWord(startIndex, position);
                if (sprite)
                    owner.drawSpriteAt(idx, x, y);
                else
                    owner.drawTile(idx, x, y);
            }

            public final void start(int animation, boolean looping, boolean backwards, int rate) {
                this.frameIndex = animation;
                this.startIndex = (short) ((owner.colors[animation + 0] & 0xFFFF0000) >> 16);
                this.loop = looping;
                this.reverse = backwards;
                this.playing = true;
                this.speed = rate;
                this.endIndex = (short) ((owner.colors[this.startIndex + 0] & 0xFFFF0000) >> 16);
                this.position = 0;
                if (this.reverse) {
                    this.position = ((short) ((owner.colors[this.startIndex + 0] & 0xFFFF0000) >> 16) - 1);
                }
                this.startIndex = (short) ((owner.colors[animation + 0] & 0xFFFF0000) >> 16);
            }

            // Advances the animation; when catchUp is set, every frame whose time has passed is skipped.
            public final void update(int elapsed, boolean catchUp) {
                if (this.playing) {
                    short count = (short) ((owner.colors[this.startIndex + 0] & 0xFFFF0000) >> 16);
                    this.accumulator += elapsed * this.speed >> 16;
                    do {
                        if (!this.playing) {
                            return;
                        }
                        int idx = owner.getHalfWord(this.startIndex, this.position);
                        int time = (owner.colors[(idx + 0)] & ~0) >> 0;
                        if (this.accumulator < time) {
                            return;
                        }
                        this.accumulator -= time;
                        if ((!catchUp) && (this.accumulator > 500)) this.accumulator = 500;
                        if (this.reverse) {
                            this.position--;
                            if (this.position >= 0) {
                                continue;
                            }
                            this.position = count - 1;
                            if (this.loop) {
                                continue;
                            }
                            this.position = 0;
                        } else {
                            this.position++;
                            if (this.position < count) {
                                continue;
                            }
                            this.position = 0;
                            if (this.loop) {
                                continue;
                            }
                            this.position = count - 1;
                        }
                        this.playing = false;
                    } while (catchUp);
                    return;
                }
                this.accumulator = 0;
            }
        };
        loadTileData();
        loadEnemyData();
    }

    private void clearAnimators() {
        // The two animators are created only in initAnimators, so after this call they must not be
        // used until that runs again.
        this.animatorB = null;
        this.animatorA = null;
    }

    private void updateCombo(int x, int y) {
        // bonusOffset is set only while it is 0, to -50 or 50 depending on the sign of the first
        // actor's velocityX.
        if (this.bonusOffset == 0) {
            this.bonusOffset = (this.actors[0].velocityX < 0 ? -50 : 50);
        }
        // Each hit restarts the timer and raises comboCount, capped at 10. Reaching 3 or 5 spawns
        // actor 131, and 7 or 9 spawns 132. Each spawn fires only on the call that reaches that
        // count, and counts past 9 spawn nothing.
        this.bonusTimer = 1300;
        this.comboCount += 1;
        if (this.comboCount > 10) {
            this.comboCount = 10;
        }
        if ((this.comboCount == 3) || (this.comboCount == 5)) {
            spawnActor(131, x, y);
        }
        if ((this.comboCount == 9) || (this.comboCount == 7)) {
            spawnActor(132, x, y);
        }
    }

    private void restartLevel()
            throws Exception {
        requestRedraw();
        this.idleTimer = 0;

        try {
            // screenMode is 0 when ammo is below 1 and 2 otherwise.
            this.screenMode = (this.ammo < 1 ? 0 : 2);
            initResources();
        } catch (Exception e) {
            // If initResources fails, the mode falls back to 8192, the 0x2000 bit, before
            // rethrowing. playMusic is then skipped.
            this.cacheSize = 8192;
            throw e;
        }

        playMusic(4);
    }

    private void setupLevel() {
        // Releases the 0x1000 screen's resources and sets 8192, the 0x2000 bit, directly without
        // calling applyState. The 0x2000 screen is therefore not re-initialised here.
        releaseResources2();
        this.cacheSize = 8192;

        // 31 sets the low five flag bits. 32 is added while bonusCount2 is positive, and 64 when
        // lastKeyCode is 20, 22, 23 or 24.
        this.dirtyFlags = 31;
        if (this.bonusCount2 > 0) {
            this.dirtyFlags |= 32;
        }
        if ((this.lastKeyCode == 20) || (this.lastKeyCode == 22) || (this.lastKeyCode == 23) || (this.lastKeyCode == 24)) {
            this.dirtyFlags |= 64;
        }

        requestRedraw();
    }
}
