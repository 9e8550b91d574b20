/*
 * A full-screen Nokia canvas that runs a game loop by having each paint queue run() again through
 * Display.callSerially. Each run measures the time since the last frame and caps it at 500 ms. It
 * then either pops one queued command, while deferredMode is on and a progress bar is drawn, or
 * advances the game state, and finally forces a repaint. Key events are mapped and forwarded. A
 * key pressed while paused3 is set resumes the loop. Any exception while stepping sets paused4,
 * which ends the MIDlet. Every entry point is synchronized on the canvas, so the loop, painting,
 * key events and visibility callbacks never interleave on shared fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas
implements Runnable, PlayerListener {
    /**
     * Both image tables are fixed at 150 slots, so any index of 150 or more throws.
     */
    public Image[] images = new Image[150];
    public Image[] images2 = new Image[150];
    public Image backgroundImage;
    public Image logoImage;
    public Image logoImageAlt;
    public int offsetX;
    public int offsetY;
    /**
     * Holds the timestamp of the previous frame. keyPressed resets it on resume so the first frame
     * afterwards does not receive the whole paused interval.
     */
    public long startTime;
    public Graphics canvasGraphics;
    public DirectGraphics graphics;
    /**
     * An ARGB colour given to fillPolygon. fillOverlay draws nothing while its top byte, the
     * alpha, is zero.
     */
    public int fadeAlpha;
    public int cameraLeft;
    public int cameraTop;
    public int levelWidth;
    public int bonusCount;
    public int lastKeyCode;
    public int[] levelCodes;
    public int[] levelData;
    public short[][] enemyPos2;
    public short[][] collisionBoxes;
    public short[][] enemyData2;
    public int phase;
    public int enemyCount2;
    public int bulletCount;
    public int hazardCount;
    public int cacheSize;
    public int cameraMinX;
    public boolean paused3;
    public boolean paused2;
    public boolean deferredMode;
    /**
     * queueHead and queueTail set the progress bar width as 128 - queueHead*128/queueTail.
     * queueTail must be nonzero whenever deferredMode is on, because paint divides by it.
     */
    public int queueHead;
    public int queueTail;
    public Random random;
    public boolean paused;
    public boolean paused4;
    public boolean redrawRequested;
    /**
     * A value of -1 means no track has been chosen. playerUpdate restarts tracks 4 and 5 when they
     * end.
     */
    public int currentMusic;
    public int screenWidth;
    public int screenHeight;
    public int clipX;
    public int[] colors;
    private AppMain midlet;

    public GameCanvas(AppMain appMain) {
        this.queueHead = 0;
        this.queueTail = 0;
        this.deferredMode = false;
        this.currentMusic = -1;
        // Laid out as pairs whose first value runs from 0 to 10. Some first values head many pairs
        // and others head only one.
        this.levelCodes = new int[]{
            0, 16, 0, 25, 0, 26, 0, 27, 0, 18, 0, 17, 0, 36, 0, 24, 0, 134, 0, 140, 0, 143, 0, 144,
            1, 16, 1, 25, 1, 26, 1, 27, 1, 17, 1, 18, 1, 130, 1, 36, 1, 134, 1, 140, 1, 24, 1, 143,
            2, 19,
            3, 16, 3, 25, 3, 26, 3, 27, 3, 17, 3, 18, 3, 24, 3, 36, 3, 134,
            4, 18,
            5, 16, 5, 25, 5, 26, 5, 27, 5, 17, 5, 18, 5, 36, 5, 24, 5, 144, 5, 134, 5, 143,
            6, 153, 6, 162,
            7, 16, 7, 25, 7, 26, 7, 27, 7, 17, 7, 18, 7, 36, 7, 24, 7, 143, 7, 144, 7, 134,
            8, 20,
            9, 16, 9, 25, 9, 26, 9, 27, 9, 18, 9, 17, 9, 36, 9, 24, 9, 19, 9, 144, 9, 134, 9, 140, 9, 143,
            10, 23};
        // Laid out as rows of six values, each row starting with a value from 0 to 10. Some
        // values, such as 1, own several rows.
        this.levelData = new int[]{
            0, 16, 1552, 136, 1544, 20,
            1, 16, 1008, 456, 1000, 20,
            1, 16, 1008, 296, 24, 996,
            1, 16, 1008, 136, 1000, 20,
            2, 16, 432, 136, 500, 20,
            3, 16, 1008, 456, 1000, 20,
            3, 16, 1008, 296, 24, 996,
            3, 16, 1008, 136, 1000, 20,
            4, 16, 432, 136, 500, 20,
            5, 16, 880, 136, 872, 20,
            5, 112, 1008, 296, 120, 996,
            5, 16, 1008, 456, 1000, 20,
            6, 16, 432, 136, 424, 120,
            7, 16, 1904, 136, 1896, 30,
            8, 16, 432, 136, 500, 20,
            9, 16, 1008, 456, 1000, 20,
            9, 16, 1008, 296, 24, 996,
            9, 16, 1008, 136, 1000, 20,
            10, 16, 432, 296, 500, 20,
            10, 16, 432, 136, 500, 20};
        // Three tables of 50 rows by 4 shorts each. Their matching counts start at zero.
        this.enemyPos2 = new short[50][4];
        this.collisionBoxes = new short[50][4];
        this.enemyData2 = new short[50][4];
        this.enemyCount2 = 0;
        this.bulletCount = 0;
        this.hazardCount = 0;
        this.phase = -1;
        // Seeded from the clock, so each run produces a different sequence.
        this.random = new Random(System.currentTimeMillis());
        this.offsetX = 0;
        this.offsetY = 0;
        this.paused = false;
        this.midlet = appMain;
        // If any image fails to load, the exception is swallowed and the images not yet loaded
        // stay null.
        try {
            this.backgroundImage = Image.createImage("/img/19.png");
            this.logoImage = Image.createImage("/img/logo1.png");
            this.logoImageAlt = Image.createImage("/img/logo2.png");
        } catch (Exception exception) {
        }
    }

    public final synchronized void update() throws Exception {
        this.initScreen();
    }

    @Override
    public final synchronized void showNotify() {
        // resume() always runs first. A repaint is requested only when paused is set and the
        // canvas is visible.
        this.resume();
        if (this.paused) {
            this.paused = true;
            if (this.isShown()) {
                this.repaint();
            }
        }
    }

    @Override
    public final synchronized void hideNotify() {
        // clearKeyMask is called before pause, the same call keyPressed makes first.
        this.clearKeyMask();
        this.pause();
        if (this.paused) {
            this.paused = false;
            if (this.isShown()) {
                this.repaint();
            }
        }
    }

    public final synchronized void stop() {
        this.releaseScreen();
    }

    @Override
    public final synchronized void run() {
        long l;
        // While paused3 is set, run only redraws and returns. paint does not call callSerially in
        // that state, so the loop stops until a key is pressed.
        if (this.paused3) {
            if (this.isShown()) {
                this.repaint();
                this.serviceRepaints();
            }
            return;
        }
        // startTime is updated before stepping, so the next frame is measured from this moment.
        int n = (int)((l = System.currentTimeMillis()) - this.startTime);
        this.startTime = l;
        // Example: after a 2000 ms stall, the step receives 500.
        if (n > 500) {
            n = 500;
        }
        try {
            // Errors from popCommand are swallowed so loading carries on. Errors from stepState
            // reach the outer catch and set paused4.
            if (this.deferredMode) {
                try {
                    this.popCommand();
                } catch (Exception exception) {}
            } else {
                this.stepState(n);
            }
        } catch (Exception exception) {
            this.paused4 = true;
        }
        // Returning here skips the repaint, so no further run is queued.
        if (this.paused4) {
            this.midlet.notifyDestroyed();
            return;
        }
        // serviceRepaints makes paint run now, and paint queues the next run. While the canvas is
        // hidden, no paint happens and the loop stops queuing itself.
        if (this.isShown()) {
            try {
                this.repaint();
                this.serviceRepaints();
            } catch (Exception exception) {}
        }
    }

    @Override
    public final synchronized void paint(Graphics graphics) {
        // canvasGraphics is valid only during paint and is cleared at the end.
        this.canvasGraphics = graphics;
        if (this.deferredMode) {
            // progress bar
            this.setClip(this.screenWidth - 132 >> 1, this.screenHeight - 39, 132, 8);
            this.fillClippedRect(this.screenWidth - 132 >> 1, this.screenHeight - 39, 132, 8, 16777215);
            this.fillClippedRect((this.screenWidth - 132 >> 1) + 1, this.screenHeight - 39 + 1, 130, 6, 0);
            // The red width shrinks from 128 as queueHead grows. Example: queueHead 32 and
            // queueTail 128 give 128 - 32 = 96.
            int n = 128 - this.queueHead * 128 / this.queueTail;
            this.fillClippedRect((this.screenWidth - 132 >> 1) + 2, this.screenHeight - 39 + 2, n, 4, 0xFF0000);
            this.fillClippedRect((this.screenWidth - 132 >> 1) + 2, this.screenHeight - 39 + 3, n, 1, 0xFF8080);
        } else {
            try {
                // Drawing errors are swallowed so that the callSerially below is still reached.
                this.applyFlag(this.redrawRequested);
                this.fillOverlay(graphics);
            } catch (Exception exception) {
            }
            if (this.paused3) {
                this.setClip(0, 0, this.screenWidth, this.screenHeight);
                // White and black rows of stepped widths draw a box centred on the screen with cut
                // corners. The text is then drawn centred inside it; anchor 17 is HCENTER|TOP.
                this.fillClippedRect((this.screenWidth - 50 >> 1) - 1, (this.screenHeight - 20 >> 1) - 1, 52, 22, 0);
                this.fillClippedRect(this.screenWidth - 50 >> 1, (this.screenHeight - 20 >> 1) - 4, 50, 1, 16777215);
                this.fillClippedRect((this.screenWidth - 50 >> 1) - 2, (this.screenHeight - 20 >> 1) - 3, 54, 1, 16777215);
                this.fillClippedRect(this.screenWidth - 50 >> 1, (this.screenHeight - 20 >> 1) - 3, 50, 1, 0);
                this.fillClippedRect((this.screenWidth - 50 >> 1) - 3, (this.screenHeight - 20 >> 1) - 2, 56, 2, 16777215);
                this.fillClippedRect((this.screenWidth - 50 >> 1) - 2, (this.screenHeight - 20 >> 1) - 2, 54, 2, 0);
                this.fillClippedRect((this.screenWidth - 50 >> 1) - 4, this.screenHeight - 20 >> 1, 58, 20, 16777215);
                this.fillClippedRect((this.screenWidth - 50 >> 1) - 3, this.screenHeight - 20 >> 1, 56, 20, 0);
                this.fillClippedRect((this.screenWidth - 50 >> 1) - 3, (this.screenHeight - 20 >> 1) + 20, 56, 2, 16777215);
                this.fillClippedRect((this.screenWidth - 50 >> 1) - 2, (this.screenHeight - 20 >> 1) + 20, 54, 2, 0);
                this.fillClippedRect((this.screenWidth - 50 >> 1) - 2, (this.screenHeight - 20 >> 1) + 22, 54, 1, 16777215);
                this.fillClippedRect(this.screenWidth - 50 >> 1, (this.screenHeight - 20 >> 1) + 22, 50, 1, 0);
                this.fillClippedRect(this.screenWidth - 50 >> 1, (this.screenHeight - 20 >> 1) + 23, 50, 1, 16777215);
                this.canvasGraphics.setColor(0xFFFFFF);
                this.canvasGraphics.drawString(getText(109), this.screenWidth >> 1, (this.screenHeight - this.canvasGraphics.getFont().getHeight() >> 1) + 1, 17);
            }
        }
        if (!this.paused3) {
            Display.getDisplay(this.midlet).callSerially(this);
        }
        this.canvasGraphics = null;
    }

    private synchronized void fillOverlay(Graphics graphics) {
        // The unsigned shift isolates the alpha byte, so this test passes only when alpha is zero.
        if (this.fadeAlpha >>> 24 <= 0) {
            return;
        }
        // The rectangle uses bonusCount as x, cameraLeft as y, cameraTop as width and levelWidth
        // as height. The fill below uses the same corners.
        graphics.setClip(this.bonusCount, this.cameraLeft, this.cameraTop, this.levelWidth);
        graphics.clipRect(this.bonusCount, this.cameraLeft, this.cameraTop, this.levelWidth);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.fillPolygon(new int[]{this.bonusCount, this.bonusCount + this.cameraTop, this.bonusCount + this.cameraTop, this.bonusCount}, 0, new int[]{this.cameraLeft, this.cameraLeft, this.cameraLeft + this.levelWidth, this.cameraLeft + this.levelWidth}, 0, 4, this.fadeAlpha);
    }

    @Override
    public final synchronized void keyPressed(int n) {
        this.clearKeyMask();
        // This prints lastKeyCode, not the key just pressed.
        System.out.println(this.lastKeyCode);
        // Any key resumes play. startTime is reset and run() is called directly to restart the
        // loop. Music track 4 starts when bit 0x4000 or 0x1000 of cacheSize is set.
        if (this.paused3) {
            this.paused3 = false;
            this.redrawRequested = true;
            this.startTime = System.currentTimeMillis();
            this.run();
            if ((this.cacheSize & 0x4000) != 0 || (this.cacheSize & 0x1000) != 0) {
                this.playMusic(4);
            }
            return;
        }
        // Keys are ignored while deferredMode is on.
        if (this.deferredMode) {
            return;
        }
        try {
            n = this.mapSoftKey(n);
            // Codes whose bits 4 to 19 equal 0x90000 get action 0 instead of getGameAction.
            // Example: 0x90005 masks to 0x90000, so its action is 0.
            int n3 = (n & 0xFFFF0) == 589824 ? 0 : this.getGameAction(n);
            this.runStep(n, n3);
        } catch (Exception exception) {
            this.stop();
            this.midlet.notifyDestroyed();
            return;
        }
        if (this.paused4) {
            return;
        }
        if (this.paused) {
            this.paused = false;
            if (this.isShown()) {
                this.repaint();
            }
        }
    }

    @Override
    public final synchronized void keyReleased(int n) {
        if (this.deferredMode) {
            return;
        }
        // Release events skip mapSoftKey and pass the raw code together with its game action.
        this.drawPathLayer(n, this.getGameAction(n));
        if (this.paused) {
            this.paused = false;
            if (this.isShown()) {
                this.repaint();
            }
        }
    }

    public final void playerUpdate(Player player, String string, Object object) {
        // On end of media, tracks 4 and 5 are restarted so they loop. All other tracks play once.
        if (string == "endOfMedia" && (this.currentMusic == 4 || this.currentMusic == 5)) {
            System.out.println("Done processing");
            if (this.currentMusic == 4) {
                this.playMusic(4);
            }
            if (this.currentMusic == 5) {
                this.playMusic(5);
            }
        }
    }
}
