/*
 * Loads, sets up, tears down and takes key input for the game's levels, with almost all state kept
 * in public fields that these methods share. startLevel unloads the previous stage's object groups
 * and then loads the new stage's groups, level file and map. It places the player, and on the
 * listed stages a boss actor with its two handleCommand ids. setupStage repeats only the placement
 * part, for a restart. unloadLevel and releaseResources free by id what those methods loaded, and
 * key events change the state code in combo and a held-key bit mask in idleTimer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

    public int animationIndex;
    public DirectGraphics graphics;
    public int[] colors;
    public Image[] images = new Image[150];
    public byte[][] frameData = new byte[150][];
    /**
     * Sized as 256 pairs of ints and used with the queueHead and queueTail indices.
     */
    public int[] eventQueue = new int[256 * 2];
    public int queueHead = 0;
    public int queueTail = 0;
    public Image[] images2 = new Image[150];
    public int frameCount;
    public int screenWidth;
    public int screenHeight;
    public boolean paused;
    public int frameDelay;
    public boolean running;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int viewMode;
    public boolean deferredMode = false;
    public AudioPlayer audioPlayer;
    /**
     * Code here always indexes at least 40 entries, and entry 0 is always spawned as the player at
     * the start position.
     */
    public Actor[] actors;
    public Actor[] effects;
    public Layer background;
    public Layer hudLayer;
    public int cameraX;
    public int cameraY;
    public int cameraOffset;
    /**
     * Acts as the state code that key handling switches on: 8 ignores all presses, 3 and 19 accept
     * movement, 14 is the retry choice, and 22 to 28 step on confirm keys.
     */
    public int combo;
    public int tick;
    public int keyRepeatTimer;
    public int stage;
    public int lives;
    public int selected;
    public int endIndex;
    public int backdropPhase;
    public int bonusCounter;
    public int comboCounter;
    public int playerY;
    public int playerX;
    public int mapWidth;
    public int lastKeyCode;
    public boolean lastKeyCodeHandled;
    /**
     * Bit mask: 63 sets the low six bits and 31 the low five, while single bits 32 and 64 are
     * added with |=.
     */
    public int dirtyFlags;
    public int boostTimer;
    public int energy;
    public int bonusCount2;
    public int lives2;
    public int ammo;
    public boolean fadeActive;
    public int comboTimer;
    public int menuSelection;
    public boolean musicFlag;
    public boolean clamped;
    public int hudTimer;
    public boolean flagB;
    public boolean flagC;
    public boolean resourcesLoaded;
    public boolean animB;
    public boolean bonusStage;
    public int spawnedCount;
    /**
     * Despite its name, holds one bit per held key: 1 left, 2 right, 4 up, 8 down, 16 for the 5, 1
     * and 3 keys, and 32 for the 0 key.
     */
    public int idleTimer;
    public int bonusFlags;
    public int menuTimer;
    public int levelScore;
    public int levelKills;
    public int levelItems;
    public int levelHits;
    public int levelTime;
    /**
     * Group ids loaded for the current stage, in load order; only the first spawnedCount entries
     * are valid.
     */
    public int[] activeIds = new int[93];
    /**
     * Three ints per stage, so its 11 triples cover stages 0 to 10; startLevel reads only the
     * first int of each triple.
     */
    public int[] levelTable = {1412, 20, 456, 1421, 20, 456, 1425, 20, 136, 1419, 20, 456, 1423, 20, 136, 1410, 20, 456, 1416,
            20, 136, 1408, 20, 456, 1414, 20, 136, 1428, 20, 456, 1430, 20, 136};
    /**
     * Flat (stage, object id) pairs, which activateLevelObjects scans for the current stage.
     */
    public int[] levelCodes;
    public int objectCount;
    /**
     * Four ints per object; a stage start clears the fourth of each.
     */
    public int[] objectStates;
    /**
     * Rows of six ints, of which 20 rows are scanned: column 0 holds the stage, column 3 the start
     * y and column 5 the start x.
     */
    public int[] levelData;
    public Image background2;
    public short[][] enemyPos;
    public short[][] collisionBoxes;
    public short[][] enemyData2;
    public int enemyCount2;
    public int bulletCount;
    public int hazardCount;
    public int bgmId;
    public int bossStage;
    public int playerIndex;
    public boolean bossDefeated;
    public int retryCounter;

    /**
     * Builds the load list in two passes. First it gathers the second value of every levelCodes
     * pair whose first value equals stage; for example, pairs {3,7, 5,9, 3,12} with stage 3 give
     * [7,12]. Then it maps each gathered id through the hitTable pairs and loads every matching
     * group. One id can match several pairs, and each match is loaded and recorded.
     */
    private void activateLevelObjects() throws Exception {
        int count = 0;
        // This local array shadows the field and holds at most 20 matches; this.activeIds below is
        // the field.
        int[] activeIds = new int[20];
        for (int i = 0; i < levelCodes.length / 2; i++) {
            if (levelCodes[2 * i] == stage) {
                activeIds[count] = levelCodes[2 * i + 1];
                count++;
            }
        }
        spawnedCount = 0;
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < hitTable.length / 2; j++) {
                if (hitTable[j * 2] == activeIds[i]) {
                    this.activeIds[spawnedCount] = hitTable[j * 2 + 1];
                    loadGroup(this.activeIds[spawnedCount], true);
                    spawnedCount++;
                }
            }
        }
    }

    /**
     * Reads three signed byte counts, then four big-endian shorts per row, into the enemyPos,
     * collisionBoxes and enemyData2 rows. The counts are zeroed first, so a file that cannot be
     * opened leaves all three lists empty. Any exception is swallowed, so a read that fails after
     * the counts keeps those counts with rows only partly filled.
     */
    private void loadLevelData(String fileName) {
        enemyCount2 = 0;
        bulletCount = 0;
        hazardCount = 0;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(fileName));
            enemyCount2 = dis.readByte();
            bulletCount = dis.readByte();
            hazardCount = dis.readByte();
            for (int i = 0; i < enemyCount2; i++) {
                enemyPos[i][0] = dis.readShort();
                enemyPos[i][1] = dis.readShort();
                enemyPos[i][2] = dis.readShort();
                enemyPos[i][3] = dis.readShort();
            }
            for (int i = 0; i < bulletCount; i++) {
                collisionBoxes[i][0] = dis.readShort();
                collisionBoxes[i][1] = dis.readShort();
                collisionBoxes[i][2] = dis.readShort();
                collisionBoxes[i][3] = dis.readShort();
            }
            for (int i = 0; i < hazardCount; i++) {
                enemyData2[i][0] = dis.readShort();
                enemyData2[i][1] = dis.readShort();
                enemyData2[i][2] = dis.readShort();
                enemyData2[i][3] = dis.readShort();
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Unloads in the reverse of load order, and zeroing spawnedCount makes a second call do
     * nothing.
     */
    private void deactivateObjects() {
        if (spawnedCount > 0) {
            for (int i = spawnedCount - 1; i > -1; i--) {
                unloadGroup(this.activeIds[i]);
            }
        }
        spawnedCount = 0;
    }

    /**
     * Places the player and boss again without reloading level data or groups. The restart path of
     * handleKeyPressed uses it after setting selected to -1.
     */
    private void setupStage() throws Exception {
        idleTimer = 0;
        // Stage 10 always rescans for its first start row, and also restarts bossStage.
        if (stage == 10) {
            selected = -1;
            bossStage = 0;
        }
        for (int i = 0; i < 40; i++) {
            actors[i].state = 0;
        }
        combo = 8;
        for (int i = 0; i < 20; i++) {
            // selected takes the first row for this stage only when it is -1, so a start row
            // chosen earlier is kept. endIndex always ends on the last matching row.
            if (levelData[i * 6] == stage) {
                if (selected == -1) {
                    selected = i;
                }
                endIndex = i;
            }
        }
        playerX = levelData[selected * 6 + 5];
        playerY = levelData[selected * 6 + 3];
        // Camera values are in 8.8 fixed point. For example, playerX 200 on a 176-wide screen
        // gives (200 - 88 - 20) << 8 = 23552.
        cameraX = (playerX - (screenWidth >> 1) - 20) << 8;
        cameraY = (playerY - 136) << 8;
        cameraOffset = 0;
        energy = 0;
        boostTimer = 0;
        ammo = 0;
        tick = 0;
        // Every stage in this list has a case in the switch below, so here the labelled block
        // never exits early.
        boolean special = (stage == 2 || stage == 4 || stage == 8 || stage == 10);
        bgmId = -1;
        if (special) {
            combo = 20;
            bossDefeated = false;
            // Only the listed stages place their boss and move the camera
            bossSetup: {
                switch (stage) {
                    case 2:
                        bgmId = 151;
                        playerIndex = spawnActor(19, 360, 136);
                        actors[playerIndex].animator.play(1655, true, false, 65536);
                        break;
                    case 4:
                        bgmId = 511;
                        playerIndex = spawnActor(18, 360, 136);
                        actors[playerIndex].animator.play(2705, true, false, 65536);
                        break;
                    case 8:
                        bgmId = 698;
                        playerIndex = spawnActor(20, 360, 136);
                        actors[playerIndex].animator.play(2942, true, false, 65536);
                        break;
                    case 10:
                        bgmId = 958;
                        playerIndex = spawnActor(23, 360, 296);
                        actors[playerIndex].animator.play(3557, true, false, 65536);
                        break;
                    default:
                        // Leaves the labelled block, skipping the boss offset and the camera move
                        // for stages without a case.
                        break bossSetup;
                }
                actors[playerIndex].offsetY = -10;
                cameraX = 150 << 8;
                playerX = 115;
            }
            dirtyFlags |= 32;
            actors[playerIndex].facing = 2;
            actors[playerIndex].flipMode = -1;
            handleCommand(1166, false);
            // The same id is given to unloadImage in unloadLevel when bgmId is above 0.
            handleCommand(bgmId, false);
        }
        actors[0].spawn(1, playerX, playerY, 0);
        if (special && stage != 6) {
            actors[0].spriteA = 4451;
            actors[0].spriteB = 4451;
            actors[0].animator.play(4451, true, false, 65536);
            actors[0].facing = 2;
            actors[0].offsetY = 12;
        }
        animB = true;
        // Overwrites the bit added earlier, but 63 includes bit 32, so no redraw bit is lost.
        dirtyFlags = 63;
        requestRedraw();
        for (int i = 0; i < objectCount; i++) {
            objectStates[i * 4 + 3] = 0;
        }
        if (stage == 6) {
            spawnActor(161, 350, 136);
            spawnActor(162, 0, 136);
        }
        setDrawParams(0, 0, 32, screenWidth, 160);
    }

    /**
     * Starts a stage in a fixed order. It saves config, resets all 40 actors, and unloads the
     * previous stage's groups before loading this stage's, so activeIds and spawnedCount describe
     * only the current stage. deferredMode is set before loading begins.
     */
    private void startLevel() throws Exception {
        idleTimer = 0;
        saveConfig();
        for (int i = 0; i < 40; i++) {
            actors[i].reset();
        }
        background2 = null;
        deactivateObjects();
        deferredMode = true;
        activateLevelObjects();
        loadLevelData("/lvl/" + stage + ".lvl");
        backdropPhase = levelTable[stage * 3 + 0];
        // The backdrop id is kept in backdropPhase so unloadLevel can pass the same id to
        // releaseLevelMap.
        loadLevelMap(backdropPhase);
        // Takes the high 16 bits of the colors entry times 16; for example, an entry of 0x00140000
        // gives 20 << 4 = 320.
        mapWidth = (colors[backdropPhase + 0] >> 16) << 4;
        tick = 0;
        // Once true, bonusStage stays set across calls; only the retry path in handleKeyPressed
        // clears it.
        if (!bonusStage)
            bonusStage = (stage == 2 || stage == 4 || stage == 6 || stage == 8 || stage == 10);
        if (bonusStage) {
            if (stage == 6) combo = 8;
            else combo = 20;
        } else {
            // Only ordinary stages clear player state and the two counters, so those carry across
            // bonus stages.
            combo = 16;
            resetPlayerState();
            bonusCounter = comboCounter = 0;
        }
        for (int i = 0; i < 20; i++) {
            if (levelData[i * 6] == stage) {
                if (selected == -1) {
                    selected = i;
                }
                endIndex = i;
            }
        }
        playerX = levelData[selected * 6 + 5];
        playerY = levelData[selected * 6 + 3];
        cameraX = (playerX - (screenWidth >> 1) - 20) << 8;
        cameraY = (playerY - 136) << 8;
        cameraOffset = 0;
        energy = 0;
        boostTimer = 0;
        ammo = 0;
        tick = 0;
        bgmId = -1;
        // When bonusStage is still set from an earlier stage, stages without a case reach the
        // default exit, and playerIndex keeps its previous value for the lines after the block.
        if (bonusStage && stage != 6) {
            bossDefeated = false;
            // Only the listed stages place their boss and move the camera
            bossSetup: {
                switch (stage) {
                    case 2:
                        bgmId = 151;
                        playerIndex = spawnActor(19, 360, 136);
                        actors[playerIndex].animator.play(1655, true, false, 65536);
                        break;
                    case 4:
                        bgmId = 511;
                        playerIndex = spawnActor(18, 360, 136);
                        actors[playerIndex].animator.play(2705, true, false, 65536);
                        break;
                    case 8:
                        bgmId = 698;
                        playerIndex = spawnActor(20, 360, 136);
                        actors[playerIndex].animator.play(2942, true, false, 65536);
                        break;
                    case 10:
                        bgmId = 958;
                        playerIndex = spawnActor(23, 360, 296);
                        actors[playerIndex].animator.play(3557, true, false, 65536);
                        break;
                    default:
                        break bossSetup;
                }
                actors[playerIndex].offsetY = -10;
                cameraX = 150 << 8;
                playerX = 115;
            }
            dirtyFlags |= 32;
            actors[playerIndex].facing = 2;
            actors[playerIndex].flipMode = -1;
            handleCommand(1166, false);
            handleCommand(bgmId, false);
        }
        comboTimer = 0;
        musicFlag = true;
        fadeActive = false;
        actors[0].spawn(1, playerX, playerY, 0);
        if (bonusStage && stage != 6) {
            actors[0].spriteA = 4451;
            actors[0].spriteB = 4451;
            actors[0].animator.play(4451, true, false, 65536);
            actors[0].facing = 2;
            actors[0].offsetY = 12;
        }
        animB = true;
        dirtyFlags = 63;
        requestRedraw();
        for (int i = 0; i < objectCount; i++) {
            objectStates[i * 4 + 3] = 0;
        }
        if (stage == 6) {
            spawnActor(161, 350, 136);
            spawnActor(162, 0, 136);
        }
        if (stage == 10) {
            handleCommand(861, false);
            bossStage = 0;
        }
        setDrawParams(0, 0, 32, screenWidth, 160);
        // Per-level tallies are zeroed last, after everything else is placed.
        levelScore = 0;
        levelKills = 0;
        levelItems = 0;
        levelHits = 0;
        levelTime = 0;
    }

    /**
     * Frees what startLevel loaded. The bgmId id and 1166 are released only when bgmId is above 0,
     * which matches startLevel handling both only when a boss case set bgmId.
     */
    private void unloadLevel() {
        if (stage == 11) {
            unloadImage(861);
        }
        if (bgmId > 0) {
            unloadImage(bgmId);
            unloadImage(1166);
        }
        releaseLevelMap(backdropPhase);
        deactivateObjects();
        for (int i = 0; i < 40; i++)
            actors[i].deactivate();
        // Clearing this stops releaseResources from unloading the level a second time.
        animB = false;
    }

    /**
     * Does nothing unless resourcesLoaded is set.
     */
    private void releaseResources() {
        if (!resourcesLoaded) {
            return;
        }
        if (animB) {
            // Must run before actors is set to null, because unloadLevel deactivates every actor.
            unloadLevel();
        }
        effects = null;
        actors = null;
        unloadGroup(1432);
        unloadImage(92);
        unloadImage(87);
        unloadGroup(1488);
        unloadGroup(1517);
        unloadGroup(2745);
        unloadImage(866);
        unloadImage(871);
        unloadImage(1166);
        unloadImage(1398);
        unloadImage(648);
        unloadImage(643);
        unloadImage(638);
        unloadImage(633);
        unloadGroup(2439);
        unloadGroup(3620);
        unloadGroup(3613);
        unloadGroup(3606);
        unloadGroup(2792);
        unloadGroup(2774);
        unloadGroup(5229);
        unloadGroup(4721);
        unloadGroup(4103);
        unloadGroup(4126);
        unloadGroup(3812);
        unloadGroup(3709);
        unloadGroup(3663);
        unloadGroup(3905);
        unloadGroup(3925);
        unloadGroup(4249);
        unloadGroup(4278);
        unloadGroup(4451);
        unloadGroup(5127);
        unloadGroup(5087);
        unloadGroup(2271);
        unloadGroup(2184);
        unloadGroup(2289);
        hudLayer.deactivate();
        background.deactivate();
        setAlpha(0);
        audioPlayer = null;
    }

    /**
     * Dispatches on the combo state. gameCode 8 is the standard FIRE game action, and 53 is the 5
     * key. A press in state 8 is ignored entirely, so it neither changes the state nor updates the
     * move history.
     */
    private void handleKeyPressed(int keyCode, int gameCode) throws Exception {
        if (combo == 8) {
            return;
        }
        lastKeyCodeHandled = false;
        // Keyboard: KEY_SOFT1
        if (keyCode == -6 && combo != 14 && combo != 16) { 
            restartLevel();
        }
        if (combo == 14 || (combo == 17 && keyCode == -6) || gameCode == 8 || keyCode == 53) {
            musicFlag = false;
        }
        // Each confirm press moves one step, because every branch returns. For example, on stage
        // 10 with the boss not yet defeated, 22 goes to 23 and sets bossDefeated; the next press
        // goes back to 22, and the one after that goes to 24.
        if (combo == 22 && (keyCode == 53 || keyCode == -6 || gameCode == 8 || keyCode == 53)) {
            setAlpha(0);
            if (stage == 10 && !bossDefeated) {
                bossDefeated = true;
                combo = 23;
                dirtyFlags |= 64;
            } else {
                combo = 24;
                dirtyFlags = 63;
            }
            tick = 0;
            return;
        }
        if (combo == 23 && (keyCode == 53 || keyCode == -6 || gameCode == 8 || keyCode == 53)) {
            setAlpha(0);
            combo = 22;
            dirtyFlags |= 64;
            tick = 0;
            return;
        }
        if (combo == 27 && (keyCode == 53 || keyCode == -6 || gameCode == 8 || keyCode == 53)) {
            tick = 0;
            // Entering state 28 resets the draw area to the full screen and redraws everything.
            setDrawParams(16711680, 0, 0, screenWidth, screenHeight);
            dirtyFlags = 63;
            combo = 28;
            actors[0].facing = 2;
            return;
        }
        if (combo == 26 && (keyCode == 53 || keyCode == -6 || gameCode == 8 || keyCode == 53)) {
            tick = 0;
            combo = 27;
            dirtyFlags |= 64;
            return;
        }
        // In state 19, and only while clamped, the state falls back to 3 when the pressed key
        // matches menuSelection, for example down or 8 for selection 16. On stages 2, 4, 6, 8 and
        // 10 any key but the right soft key does it.
        if (combo == 19 && keyCode != -7 && (menuSelection == 14 && (keyCode == -3 || keyCode == -4 || keyCode == 52 || keyCode == 54) || menuSelection == 15 && (keyCode == 53 || keyCode == 51 || keyCode == 49) || menuSelection == 16 && (keyCode == -2 || keyCode == 56) || menuSelection == 17 && (keyCode == 53 || keyCode == 55 || keyCode == 57) || menuSelection == 18 && (keyCode == -1 || keyCode == 50) || menuSelection == 19 && (keyCode == 53 || keyCode == 51 || keyCode == 49) || menuSelection == 25 && keyCode == 53 || menuSelection == 20 && keyCode == 48 || menuSelection == 21 && (keyCode == 53 || keyCode == -6 || gameCode == 8 || keyCode == 53) || stage == 2 || stage == 6 || stage == 4 || stage == 8 || stage == 10) && clamped) {
            combo = 3;
            requestRedraw();
            // The pressed key is remembered only on stage 0.
            lastKeyCode = stage == 0 ? keyCode : 0;
            comboTimer = 0;
            menuSelection = 0;
            dirtyFlags = 31;
            if ((stage == 2 || stage == 4 || stage == 6 || stage == 8 || stage == 10) && ammo > 0) {
                dirtyFlags |= 32;
            }
        }
        if (combo == 14) {
            if (keyCode == -6) {
                // With no lives2 left but lives remaining, the stage is set up again on the spot
                // with three fresh lives2. Otherwise restartLevel is called.
                if (lives2 <= 0 && lives > 0) {
                    resetPlayerState();
                    bonusStage = false;
                    selected = -1;
                    lives2 = 3;
                    bonusCount2 = 0;
                    stopMusic();
                    setupStage();
                } else {
                    if (lives2 > 0) {
                        // retryCounter is zeroed only when some lives2 were still left.
                        retryCounter = 0;
                    }
                    lives2 = 0;
                    setAlpha(0);
                    restartLevel();
                }
            }
            // Keyboard: KEY_SOFT2
            if (keyCode == -7) { 
                if (lives2 > 0) {
                    retryCounter = 0;
                }
                lives2 = 0;
                setAlpha(0);
                restartLevel();
            }
        }
        if (combo == 16 && (keyCode == 53 || keyCode == -6 || gameCode == 8)) {
            combo = 8;
        }
        int move = 0;
        // States 3 and 19 record movement. A key that just moved state 19 to 3 above also counts
        // here, because both checks run in the same call.
        if (combo == 3 || combo == 19) {
            lastKeyCode = keyCode;
            // Keyboard: KEY_NUM4, KEY_LEFT
            if (keyCode == -3 || keyCode == 52) { 
                idleTimer |= 1;
                move = 4;
            }
            // Keyboard: KEY_NUM6, KEY_RIGHT
            if (keyCode == -4 || keyCode == 54) { 
                idleTimer |= 2;
                move = 3;
            }
            // Keyboard: KEY_NUM2, KEY_UP
            if (keyCode == -1 || keyCode == 50) { 
                idleTimer |= 4;
                move = 1;
            }
            // Keyboard: KEY_NUM8, KEY_DOWN
            if (keyCode == -2 || keyCode == 56) { 
                idleTimer |= 8;
                move = 2;
            }
            // Keyboard: KEY_NUM5, KEY_NUM1, KEY_NUM3
            if (keyCode == 53 || keyCode == 49 || keyCode == 51) { 
                idleTimer |= 16;
                move = 5;
            }
            if (keyCode == 48) {
                idleTimer |= 32;
                move = 6;
            }
        }
        // Keep the last three moves, one per byte
        bonusFlags <<= 8;
        bonusFlags |= move;
        // Keeps 24 bits. For example, 0x030405 followed by move 2 becomes 0x03040502 and is masked
        // to 0x040502. Keys that are not moves push a 0.
        bonusFlags &= 16777215;
        menuTimer = 0;
        keyRepeatTimer = 0;
    }

    /**
     * Clears each key's bit whatever the state, so a release in state 8 still clears it. For
     * example, idleTimer 3 becomes 2 when left is released.
     */
    private void handleKeyReleased(int keyCode) {
        lastKeyCodeHandled = true;
        // Keyboard: KEY_NUM4, KEY_LEFT
        if (keyCode == -3 || keyCode == 52) { 
            // -2 is every bit except bit 1; the masks below likewise drop bits 2, 4, 8, 16 and 32.
            idleTimer &= -2;
        }
        // Keyboard: KEY_NUM6, KEY_RIGHT
        if (keyCode == -4 || keyCode == 54) { 
            idleTimer &= -3;
        }
        // Keyboard: KEY_NUM2, KEY_UP
        if (keyCode == -1 || keyCode == 50) { 
            idleTimer &= -5;
        }
        // Keyboard: KEY_NUM8, KEY_DOWN
        if (keyCode == -2 || keyCode == 56) {
            idleTimer &= -9;
        }
        // Keyboard: KEY_NUM5, KEY_NUM1, KEY_NUM3
        if (keyCode == 53 || keyCode == 49 || keyCode == 51) { 
            idleTimer &= -17;
        }
        if (keyCode == 48) { 
            idleTimer &= -33;
        }
        menuTimer = 0;
        keyRepeatTimer = 0;
    }

    /**
     * Drops every held-key bit at once.
     */
    private void clearKeyMask() {
        idleTimer = 0;
    }

    /**
     * Called on ordinary stage starts and before a stage is set up again.
     */
    private void resetPlayerState() {
        hudTimer = 0;
        flagB = false;
        flagC = false;
    }
}
