/*
 * Holds the game's shared state as public fields, together with two services: a packed integer
 * table and background music. loadData reads the table from a resource into data. readHalfWord
 * pulls 16-bit values out of it, and releaseData drops it, so reads are valid only between those
 * two calls. Music runs through at most one MMAPI Player, held in musicPlayer and tracked by
 * currentTrack. stopMusic and playMusic are synchronized on this canvas, so one call cannot
 * interleave with another while a player is being released or built.
 */

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Because the class implements PlayerListener, playMusic can register this object on every player
 * it creates, so player events come back to this canvas.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener
{
    /**
     * Only 9, 14 and 15 have meaning in updateTimer; state 14 moves to 15, while 9 and 15 end the
     * sequence.
     */
    /**
     * Current screen or mode. The states this code reads or sets are 2, 5, 6, 9, 10, 11, 12, 13,
     * 14 and 15, and every key and action branch is chosen by it.
     */
    /**
     * Chooses the screen in drawCurrentScreen: 2 and 9 menu, 5 info, 6 about, 10 and 11 result, 12
     * options, 13 level select, 14 and 15 end; the other values draw nothing there.
     */
    public int gameState;
  // Direct graphics object used for transformed tile drawing
    /*===== 渲染 =====*/
    public DirectGraphics directGraphics;
    /**
     * Filled by loadData with one int for every four bytes of the resource, and set to null by
     * releaseData; readHalfWord indexes straight into it.
     */
  // Packed resource data: each record holds ids, counts and offsets in its halves and bytes
    public int[] data;
    /**
     * Each of these arrays has exactly 150 slots, so any index of 150 or more throws
     * ArrayIndexOutOfBoundsException.
     */
  // Bank variables
    /**
     * Both image tables are fixed at 150 slots, so any index of 150 or more throws.
     */
    public Image[] images = new Image[150];
    public byte[][] imageBytes = new byte[150][];
    public int[] pixelBuffer = new int[512];
    public int imageCount = 0;
    public int loadedCount = 0;
  // Flipped images used for horizontal image flipping
    public Image[] flippedImages = new Image[150];
    public int screenWidth;
          //屏宽
    public int screenHeight;
    public long lastFrameTime;
    public boolean running;
    public int frameCount;
    public int keyState;
         //屏高
    public boolean paused;
    public boolean needsRepaint;
    public boolean loading;
    public int pressedKey;
    public int releasedKey;
    public int menuIndex;
    public int menuTop;
    public int subMenuIndex;
    public int scrollOffset;
    public int textLine;
    public int timer;
    public boolean cheatsUnlocked;
    public boolean gameStarted;
    public boolean hasSave;
    public boolean soundEffectsEnabled = true;
    public boolean effectsOn = true;
    public int level;
    public int arenaLevel;
    public int continues;
    public int score;
    public int cheatCodeStep;
    public boolean musicPending = false;
    /**
     * The value -1 means no track is recorded. stopMusic and the music-disabled path reset it to
     * -1, and playMusic sets it to the requested track after starting a player.
     */
    /**
     * A value of -1 means no track has been chosen. playerUpdate restarts tracks 4 and 5 when they
     * end.
     */
    public int currentTrack = -1;
    /**
     * playMusic always releases the previous player before assigning a new one, so only one player
     * is held at a time.
     */
    public Player musicPlayer = null;
    public Animation hudAnimation;
    public Actor[] enemies;
    public Actor[] items;
    public Actor hero;
    public Actor boss;
    /**
     * Top-left corner of the view in fixed point with 8 fractional bits; renderFrame negates it
     * and shifts it down to whole pixels.
     */
    /*===== 摄像机 & 状态 =====*/
    public int cameraX;
    /**
     * Scaled by 256 like cameraX; the scene painters negate it and shift right by 8 to get a pixel
     * offset for drawHazardBlocks.
     */
    public int cameraY;
    public int levelWidth;
    public int levelHeight;
    public int spawnIndex;
    public int killCount;
    public int bonusCount;
    public int comboCount;
    public int maxCombo;
    public int throwCount;
    public int elapsedSeconds;
    public int levelTimer;
    public int bossHealth;
    public int bossMaxHealth;
    public int heroHealth;
    public int heroMaxHealth;
    public int daggerCount;
    public int stageIndex;
    public int messageIndex;
    public int messageTimer;
    public boolean showMessage;
    public int shakeTimer;
    public int shakeOffset;
    /**
     * Fixed-point y of sprite 1295 in the intro; it starts one screen height down and falls to 0
     * across phases 3 to 9.
     */
    public int fadeLevel;
    public int fadeStep;
    public int transitionTimer;
    public int dialogIndex;
    public int dialogTimer;
    public boolean dialogVisible;
    public boolean levelComplete;
    public int completeTimer;
    public int gameOverTimer;
    public boolean gameOver;
    public boolean continuePrompt;
    public int continueCursor;
    public boolean confirmQuit;
    public boolean confirmNewGame;
    public boolean inMenu;
    public boolean inHelp;
    public boolean inAbout;
    public boolean inOptions;
    public boolean infiniteLives;
    public boolean infiniteHealth;
    public int menuCursor;
    public int menuScroll;
    /**
     * Scroll step for the image screen. handleKey only bounds it at 0 from below, and
     * drawAboutScreen caps it from above.
     */
    public int helpScroll;
    public int aboutScroll;
    /**
     * Options row, held between 0 and 1 by the up and down keys, so only two option rows can ever
     * be highlighted.
     */
    public int optionsCursor;
    public int levelSelectCursor;
    public int arenaSelectCursor;
    public int unlockedLevel;
    public int unlockedArena;
    public int extraLifeScore;
    public int pauseCursor;
    public int softKeyState;
    /**
     * Fixed at 93 entries.
     */
    /**
     * Group ids loaded for the current stage, in load order; only the first spawnedCount entries
     * are valid.
     */
    public int[] activeIds = new int[93];
    /**
     * Laid out as 11 triples of values. In every triple the middle value is 20, and the last value
     * is either 456 or 136.
     */
    /**
     * Three ints per stage, so its 11 triples cover stages 0 to 10; startLevel reads only the
     * first int of each triple.
     */
    public int[] levelTable = { 1412, 20, 456, 1421, 20, 456, 1425, 20, 136, 1419, 20, 456, 1423, 20, 136, 1410, 20, 456, 1416,
            20, 136, 1408, 20, 456, 1414, 20, 136, 1428, 20, 456, 1430, 20, 136 };
    /**
     * Read as pairs, each a small value followed by a larger one.
     */
    public int[] hitTable = { 16, 1822, 16, 1811, 16, 1682, 16, 1712, 16, 1914, 16, 1800, 16, 1753, 16, 1833, 25, 2132, 26,
            5035, 27, 3158, 27, 3144, 27, 2982, 27, 3021, 27, 3172, 27, 3130, 27, 3074, 17, 4829, 17, 4819, 17, 4728,
            17, 4755, 17, 4839, 17, 4782, 18, 2656, 18, 2635, 18, 2457, 18, 2503, 18, 2705, 18, 2549, 18, 2560, 18,
            2667, 19, 1575, 19, 1542, 19, 1558, 19, 1568, 19, 1585, 19, 1626, 19, 1639, 19, 1655, 20, 2942, 20, 2921,
            20, 2931, 20, 2834, 20, 2855, 20, 2810, 23, 3557, 23, 3504, 23, 3472, 23, 3248, 23, 3436, 23, 3336, 23,
            3515, 23, 3400, 24, 1450, 24, 1474, 24, 1481, 36, 5156, 36, 5200, 32, 4721, 130, 2354, 130, 2367, 144, 2391,
            140, 2409, 140, 2416, 143, 3224, 134, 4714, 135, 4714, 135, 4714, 137, 4714, 66, 2439, 153, 2329, 162, 5248 };
    public int[] levelObjects;
    public int levelObjectCount;
    public int[] tileMap;
    public int tileMapWidth;
    public int[] layerOffsets;
    public int[] layerSpeeds;
    public int backgroundX;
    public int backgroundY;
    /**
     * Strip holding the soft key icons; drawSoftKey clips one icon out of it.
     */
    public Image backgroundImage;
    public Animation effectAnimation;
    public Animation daggerAnimation;
    public short[][] frameBoxes;
    public short[][] animationData;
    public int attackTimer;
    public int hitTimer;
    public int invincibleTimer;
    public int jumpTimer;
    public int crouchTimer;
    public int dashTimer;
    public int throwTimer;
    public boolean dashReady;
    public int lastDirKey;
    public int dirKeyTimer;
    public int comboInputStep;
    public int comboInputTimer;
    public int chainStep;
    public int chainTimer;
    public int grabTimer;
    public int grabTarget;
    public Actor grabbedActor;
    public Actor thrownActor;
    public int[] keyBuffer;
    public int keyBufferIndex;
    public int hudBlinkTimer;
    public int tipIndex;
    public boolean tipShown;
    public boolean bossIntro;
    public boolean bossDefeated;
    public int bossPhase;
    public int bossTimer;
    public int bossAttack;
    public int bossX;
    public int bossY;
    public int arenaRound;
    public int arenaKills;
    public int arenaTarget;
    public int rankScore;
    public int rankTimer;
    public int resultStep;
    public int resultTimer;
    public int creditsY;
    public int endingTimer;
    public int loadStep;
    public int loadProgress;
    public Actor focusActor;
    public Random random;
    public int spawnCooldown;
    public int spawnLimit;
    /**
     * Entries are looked up by position, so inserting or removing an entry shifts every later
     * index. Some entries are a single space or empty.
     */
    private static String[] textStrings = { "\u540a\u6865\u7a81\u5165", "\u9ad8\u8038\u7684\u54e8\u5854",
            "\u5251\u58eb\u4e4b\u5854", "\u5730\u7262\u5bf9\u51b3", "\u6865\u4e4b\u5f7c\u7aef",
            "\u5d29\u6e83\u7684\u57ce\u5821",
            "\u9886\u4e3b\u7684\u57ce\u5821\u5c31\u5728\u524d\u9762,\u6211\u4e0d\u80fd\u9003\u907f\u6211\u7684\u8d23\u4efb.",
            "\u5728\u6210\u4e3a\u6b66\u58eb\u7684\u90a3\u4e00\u5929,\u6211\u5c31\u6709\u4e86\u6b7b\u7684\u89c9\u609f!",
            "\u6b66\u58eb\u7684\u8a93\u8a00\u6bd4\u94a2\u94c1\u8fd8\u8981\u575a\u5b9a",
            "\u4e3a\u4e86\u593a\u56de\u843d\u65e5\u4e4b\u5203,\u6211\u8981\u7ee7\u7eed\u524d\u8fdb",
            "\u601d\u548c\u884c\u8981\u4e00\u81f4",
            "\u9759\u4e0b\u5fc3\u6765,\u6211\u5c31\u80fd\u542c\u5230\u843d\u65e5\u4e4b\u5203\u7684\u547c\u5524.",
            "\u51c6\u5907\u597d\u548c\u5251\u5723\u4ea4\u624b\u5427", "\u771f\u662f\u7b11\u8bdd.",
            "\u9000\u56de\u53bb\u5427,\u4f60\u4e0d\u662f\u6211\u5965\u4e49\u7684\u5bf9\u624b",
            "\u55bd\u5570\uff0c\u95ea\u5f00\uff01",
            "\u6211\u662f\u94c1\u62f3\uff0c\u4f1a\u628a\u4f60\u8c61\u81ed\u866b\u4e00\u6837\u7684\u634f\u6b7b.",
            "\u6218\u58eb\u662f\u4e0d\u8d25\u7684\uff01",
            "\u60f3\u6311\u6218\u6211\uff1f\u4f4e\u5934\u6c42\u9976\u5427\uff01",
            "\u54fc\uff01\u5c3d\u7ba1\u6765\u5427.",
            "\u4f60\u505a\u7684\u4e0d\u9519,\u5c0f\u6b66\u58eb,\u4f46\u662f\u5230\u6b64\u4e3a\u6b62\u4e86.",
            "\u8ba4\u8f93,\u6216\u8005\u6b7b.", "\u4e0d\u53ef\u80fd,\u6211\u600e\u4e48\u4f1a\u8d25\u7ed9\u4f60...",
            "\u6211\u662f\u771f\u6b63\u7684\u5b88\u62a4\u8005.", "\u4f60\u65e0\u6cd5\u963b\u6321\u6211",
            "\u554a!\u65b0\u7684\u6218\u6597\u5f00\u59cb\u4e86.",
            "\u8fd9\u91cc\u4e0d\u9002\u5408\u4ea4\u624b,\u6709\u80c6\u5c31\u8ddf\u6211\u6765!",
            "\u843d\u65e5\u4e4b\u5203\u88ab\u593a\u8d70,\u4e3a\u6b64\uff0c\u6b66\u58eb\u8e0f\u4e0a\u4e86\u5f81\u9014.",
            "\u90aa\u6076\u88ab\u51fb\u8d25,\u843d\u65e5\u4e4b\u5203\u53c8\u56de\u5230\u6b63\u4e49\u7684\u4e00\u8fb9.",
            "\u6e38\u620f\u7ed3\u675f", "\u7ee7\u7eed\u6e38\u620f?", "\u662f", "\u5426", "\u7ee7\u7eed",
            "\u4f60\u60f3\u8981\u7ee7\u7eed\u5417?", "\u9636\u6bb5\u8bc4\u5b9a", "\u6740\u654c\u6570", "\u5956\u52b1",
            "\u65f6\u95f4", "\u6295\u63b7", "\u603b\u8fde\u51fb\u6570", "\u597d", "\u6740", "\u5999",
            "\u989d\u5916\u751f\u547d\u83b7\u5f97!", " ",
            "\u4e09\u8fde\u65a9,\u8fde\u7eed\u6309\u653b\u51fb\u952e\u65bd\u653e\u6280\u80fd\u3002", " ",
            "\u51b2\u649e,\u6309\u5de6\u6216\u53f3\u4e24\u6b21\u540e\u6309\u653b\u51fb\u952e\u3002", " ",
            "\u7a7f\u523a\u5315\u9996\uff0c\u6309\u540e\u518d\u6309\u524d\u6700\u540e\u6309\u4e0b\u6295\u63b7\u952e\u3002",
            "\u7ee7\u7eed", "\u65b0\u7684\u6e38\u620f", "\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9",
            "\u5173\u4e8e", "\u9000\u51fa", "\u63d0\u793a", "\u97f3\u4e50", "\u9009\u9879",
            "\u8f7d\u5165\u3002\u3002\u3002", "\u662f", "\u5426",
            "\u5c0f\u578b\u6062\u590d\u836f\u5242\u53ef\u8865\u5145\u4f60\u7684\u4f53\u529b\u3002",
            "\u79fb\u52a8\u64cd\u4f5c\u8bf4\u660e  \u6309\u952e [4] \u548c [6] \u6216 \u65b9\u5411\u952e \u5de6\u53f3\u79fb\u52a8\u3002",
            "\u653b\u51fb\u64cd\u4f5c\u8bf4\u660e  \u6309\u952e [5] \u6216 [1] \u6216 [3] \u3002",
            "\u4e0b\u8e72\u64cd\u4f5c\u8bf4\u660e  \u6309\u952e \u4e0b  \u6216 [8]\u3002",
            "\u4e0b\u8e72\u653b\u51fb\u8bf4\u660e  \u8e72\u4e0b\u65f6\u6309\u952e [5] \u6216\u7ad9\u7acb\u65f6\u6309\u952e [7] \u6216 [9]\u3002",
            "\u8df3\u8dc3\u64cd\u4f5c\u8bf4\u660e  \u6309\u952e \u4e0a  \u6216 [2]\u3002",
            "\u8df3\u8dc3\u653b\u51fb\u8bf4\u660e  \u8df3\u8dc3\u65f6\u6309\u952e [5] \u6216 [1] \u6216 [3] \u3002",
            "\u6295\u63b7\u5315\u9996\u8bf4\u660e  \u6309\u952e [0]\u3002",
            "\u6309\u4e0b\u7136\u540e\u6309\u524d\u6700\u540e\u6309\u653b\u51fb\u952e\u5c06\u654c\u4eba\u6295\u63b7\u51fa\u53bb\u3002",
            "\u5236\u4f5c\u5546\uff1a", "\u793a\u4f8b\u5de5\u4f5c\u5ba4",
            "\u53d1\u884c\u5546: ", "XXXXXX SP", "\u6e38\u620f\u8d44\u8baf: ", "www.publisher.example",
            "\u5ba2\u6237\u670d\u52a1:", "\u7535\u5b50\u90ae\u4ef6 support@publisher.example", "\u64cd\u4f5c\u8bf4\u660e:",
            "[4][6]\u53ca\u65b9\u5411\u5de6\u53f3- \u5de6\u79fb/\u53f3\u79fb", "[1][3][5]- \u653b\u51fb",
            "[2]\u53ca\u65b9\u5411\u4e0a- \u8df3\u8dc3", "[8]\u53ca\u65b9\u5411\u4e0b- \u4e0b\u8e72",
            "[7][9][5]- \u4e0b\u8e72\u653b\u51fb", "[0]- \u4e22\u5315\u9996",
            "\u5728\u6e38\u620f\u754c\u9762\u6309 \u5de6\u8f6f\u952e \u53ef\u968f\u65f6\u8fdb\u5165\u83dc\u5355\u3002",
            "\u6e38\u620f\u7b80\u4ecb:",
            "\u63a7\u5236\u4eba\u7269\u5de6\u53f3\u79fb\u52a8,\u51fb\u8d25\u6700\u540e\u7684\u5f3a\u654c\u3002\u6cbf\u7740\u9053\u8def,\u4f7f\u7528\u4f60\u7684\u5200\u5251\u653b\u51fb\u4f60\u9047\u5230\u7684\u4efb\u4f55\u654c\u4eba\u3002",
            "\u6295\u63b7:",
            "\u6309\u4e0b\u7136\u540e\u6309\u524d\u6700\u540e\u6309\u653b\u51fb\u952e\u5c06\u654c\u4eba\u6295\u63b7\u51fa\u53bb\u3002",
            "\u8fde\u51fb:",
            "\u654c\u4eba\u6b7b\u4ea1\u540e\uff0c\u5728\u654c\u4eba\u8eab\u4f53\u843d\u5730\u4e4b\u524d\u518d\u6b21\u653b\u51fb\u53ef\u4ee5\u9020\u6210\u8fde\u51fb\uff0c\u8fde\u51fb\u6b21\u6570\u8d8a\u591a\u5956\u52b1\u8d8a\u591a\u3002",
            "\u5956\u52b1:",
            "\u6e38\u620f\u4e2d\u7279\u5b9a\u7684\u7269\u4f53\u548c\u654c\u4eba\u6253\u5012\u540e\u83b7\u5f97\u3002",
            "\u5f00\u542f\u65b0\u7684\u6e38\u620f\u5c06\u4f1a\u8986\u76d6\u4f60\u5f53\u524d\u7684\u6e38\u620f\u5b58\u6863\u3002 \u7ee7\u7eed?",
            "\u4f60\u786e\u5b9a\u8981\u9000\u51fa\u5417?", "\u83dc\u5355", "\u7ee7\u7eed", "\u8fd4\u56de\u6e38\u620f",
            "\u8fd4\u56de", "\u9009\u62e9", "\u662f", "\u5426", "\u9000\u51fa", "\u5173\u5361", "\u7ade\u6280\u573a",
            "\u6682\u505c", "\u5236\u4f5c\u5546:", "\u606d\u559c\u8fc7\u5173", "\u6b66\u58eb!",
            "\u5728< \u5173\u4e8e >\u4e2d\u6309\u4e0b #,4,7,6", "\u53ef\u4ee5\u4f7f\u7528\u4f5c\u5f0a\u6a21\u5f0f!", "",
            "\u7ed3\u675f", "\u8d77\u59cb\u5173\u5361", "\u5173\u5361", "\u7ade\u6280\u573a",
            "\u65e0\u9650\u7684\u751f\u547d", "\u65e0\u9650\u7684\u5065\u5eb7", "\u65e0\u9650\u7684\u5200\u5b50",
            "\u662f", "\u5426", "\u7248\u672c" };
    private static final String[] LOCALE_CODES = { "en", "fr", "de", "es" };
    public Image titleImage;
    public Image fontImage;
    public Image hudImage;
    private AppMain midlet;
    public Graphics offscreenGraphics;
    public boolean offscreenDirty;
    public Image offscreenImage;
    // data.bin: a byte length followed by that many bytes, packed big-endian into ints.
    private void loadData() throws Exception
    {
        // The method declares throws Exception, so any failure here, including a missing resource
        // or a short read, goes straight to the caller.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
        // readInt consumes the first four bytes as a big-endian count of the bytes that follow.
        int length = stream.readInt();
        // Shifting right by 2 divides by four and drops any remainder. For example, a length of 10
        // gives 2 words, and the last two bytes are read but never stored.
        data = new int[length >> 2];
        byte[] bytes = new byte[length];
        // readFully blocks until the whole buffer is filled, or throws EOFException if the stream
        // ends first.
        stream.readFully(bytes);
        int wordCount = length >> 2;
        for (int word = 0; word < wordCount; word++)
        {
            int offset = word << 2;
            // The first byte needs no mask: after the shift by 24, its sign-extended bits fall off
            // the top. The other three are masked with 0xff so a negative byte cannot set high
            // bits. For example, the bytes 0x80 0x01 0x02 0x03 give 0x80010203, a negative int.
            data[word] = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
        }
        stream.close();
    }
    private void releaseData()
    {
        // With the reference cleared, the array can be garbage collected. Every readHalfWord call
        // after this throws NullPointerException until loadData runs again.
        data = null;
    }
    // Reads the 16-bit value at position index after base; even positions are the high half of a word.
    public final int readHalfWord(int base, int index)
    {
        // The increment means the high half of data[base] is never read. Index 0 gives the low
        // half of data[base], index 1 the high half of data[base+1], and index 2 the low half of
        // data[base+1].
        index++;
        int word = base + (index >> 1);
        if ((index & 1) != 0)
        {
            // The mask keeps the low 16 bits as an unsigned value from 0 to 65535.
            return data[word] & 0xffff;
        }
        // The arithmetic shift copies the sign bit into the top half, and the mask strips it off
        // again. For example, 0xFFFE0001 shifts to 0xFFFFFFFE and then masks to 0xFFFE, which is
        // 65534.
        return data[word] >> 16 & 0xffff;
    }
    private synchronized void stopMusic()
    {
        // This is cleared before anything that can throw, so the next playMusic call never
        // mistakes the old track for one still playing.
        currentTrack = -1;
        try
        {
            if (musicPlayer != null)
            {
                // Resources are released in the order MMAPI expects: stop playback, free the
                // prefetched resources, then close the player for good.
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                return;
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception stopping music");
        }
    }
    // Tracks: 1 level start, 2 level complete, 3 samurai dies, 4 menu, 5 end game; menu and end game loop.
    public final synchronized void playMusic(int track)
    {
        try
        {
            // When music is turned off, any existing player is released and no new one is created,
            // whatever track was asked for.
            if (!effectsOn)
            {
                if (musicPlayer != null)
                {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                    musicPlayer = null;
                }
                currentTrack = -1;
                return;
            }
            // Asking again for the track that is already playing changes nothing. A looping track
            // therefore keeps its place. A track whose player has stopped, such as a single play
            // that has finished, fails this test and is rebuilt from the start.
            if (track == currentTrack && musicPlayer != null && musicPlayer.getState() == Player.STARTED)
            {
                return;
            }
            // The old player is closed before a new one is created, so two MIDI players never
            // exist at once.
            if (musicPlayer != null)
            {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        }
        catch (Exception e) {}
        // Creation is tried even if releasing the old player threw, because the first block
        // swallows every exception.
        try
        {
            // A track number outside 1 to 5 leaves musicPlayer null, so the setup block below is
            // skipped and nothing plays.
            if (track == 1)
            {
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/snd/levelstart.mid"), "audio/midi");
            }
            else if (track == 2)
            {
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/snd/levelcomplete.mid"), "audio/midi");
            }
            else if (track == 3)
            {
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/snd/samuraidies.mid"), "audio/midi");
            }
            else if (track == 4)
            {
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/snd/menu.mid"), "audio/midi");
            }
            else if (track == 5)
            {
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/snd/endgame.mid"), "audio/midi");
            }
            else
            {
                musicPlayer = null;
            }
        }
        catch (Exception e) {}
        // A freshly created player is UNREALIZED, so this test passes for any player built above.
        if (musicPlayer != null && musicPlayer.getState() != Player.STARTED)
        {
            // The listener is added before start so that no event from this player is missed.
            musicPlayer.addPlayerListener(this);
            try
            {
                // Each setup step has its own try block, so a failure in one, such as prefetch,
                // does not stop the later steps from running.
                musicPlayer.prefetch();
            }
            catch (Exception e) {}
            try
            {
                // Rewinding to zero makes every request start the track from the beginning.
                musicPlayer.setMediaTime(0L);
            }
            catch (Exception e) {}
            try
            {
                // MMAPI accepts setLoopCount only before the player starts, which is why it comes
                // here. Tracks 4 and 5 are set to play 128 times, and every other track plays
                // once.
                if (track != 5 && track != 4)
                {
                    musicPlayer.setLoopCount(1);
                }
                else
                {
                    musicPlayer.setLoopCount(128);
                }
            }
            catch (Exception e) {}
            try
            {
                musicPlayer.start();
            }
            catch (Exception e) {}
            // The track is recorded even if start threw. A later request for the same track still
            // rebuilds the player, because the check near the top also requires the player to be
            // STARTED.
            currentTrack = track;
        }
    }

    /*
    * Loads images and level maps from resources into banks indexed by id, and draws tile maps,
    * backgrounds and animation frames onto graphics inside the current clip rectangle. Each bank
    * entry has a packed record in data, and a byte of that record holds its reference count. Load
    * methods read the file only when the count is zero and then raise it. Release methods lower it
    * and null the bank slot when it reaches zero, so every load must be paired with its matching
    * release. Group methods walk id lists in data and call the per-frame load, release or draw for
    * each item, and deferred mode queues frame loads for loadQueuedImage to perform later.
    */
    /**
    * The banks, the queue and the clip fields are state shared by every method, so a record must be
    * loaded before any draw method reads images or frameData through it.
    */
  // Height of the current tile set image
  public int anOffset;
  /**
   * Raw map bytes, indexed by the map id in the top byte of a map record: one byte per cell,
   * stored row by row, with the row width taken from the map record.
   */
  public byte frameData[][]     = new byte[150][];
  // Queue used for the deferred image loading
  public int[] queue            = new int[512];
  /**
   * queueEnd is both the next free slot and the top of the stack, and loadQueuedImage takes queue[queueEnd
   * - 1], so queued loads run last-in, first-out.
   */
    /**
     * queueEnd and queueStart set the progress bar width as 128 - queueEnd*128/queueStart.
     * queueStart must be nonzero whenever deferredMode is on, because paint divides by it.
     */
  public int   queueEnd         = 0;
  /**
   * Advanced together with queueEnd on every push and reset to 0 with it when loadQueuedImage empties the
   * queue.
   */
  public int   queueStart       = 0;
  // Image id of the current tile set
  public int tileImage;
  public int counter = 0;
  public long lastTime;
  public boolean active = true;
  public int mode;
  // Clip
    /**
     * clipX through clipHeight form the software clip read by fillClippedRect and the region draw
     * helpers. setClip only stores them; no Graphics object is touched until a draw call reads
     * them.
     */
  public int clipX;
  /**
   * Draw methods treat clipX..clipX+clipWidth and clipY..clipY+clipHeight as bounds that are
   * exclusive at the right and bottom, and trim every rectangle to them.
   */
  public int clipY;
  public int clipWidth;
  public int clipHeight;
  /**
   * While true, loadFrameImage queues image loads instead of running them, and loadQueuedImage clears it once
   * the queue drains.
   */
  public boolean deferredMode = false;
  // Background
  public Image background2;
  public int bgSize;
  // Graphics object the game is drawn to
    /**
     * Every draw call in Layer and in drawSplash goes to this target.
     */
  public Graphics canvasGraphics;
  // Load an image from the bank; the record keeps the image id and a reference count
  private void loadImage(int index) throws Exception
  {
    // The count sits in bits 8-15 and is read as a signed byte, and 0 means the image is not in
    // the bank yet; for example, the record 0x002A0100 gives id 42 and count 1.
    int count = (byte) ((data[index] & 0xff00) >> 8);

    if(count == 0) {
      // The id is the high 16 bits, recovered by masking and an arithmetic shift and then narrowed
      // to short.
      short id = (short) ((data[index] & ~0xffff) >> 16);
      // Ids 61 and 12 use fixed paths, and id 12 is read from hit.png rather than 12.png.
      if(id == 61) {
        images[id] = Image.createImage("/img/61.png");
      } else if(id == 12) {
        images[id] = Image.createImage("/img/hit.png");
      } else {
        images[id] = Image.createImage(
          new StringBuffer().append("/img/").append(Integer.toString(id)).
          append(".png").toString());
      }
    }

    count++;
    // The raised count goes back into bits 8-15, and the id half and the low byte are kept.
    data[index] = data[index] & ~0xff00 | count << 8;
  }
  // Load an image from the bank together with its mirrored copy
  private void loadFlippedImage(int index) throws Exception
  {
    // Shares its counter with loadImage, so a record loaded here should be released with
    // releaseImages so that the mirrored copy is dropped too.
    int count = (byte) ((data[index] & 0xff00) >> 8);

    if(count == 0) {
      short id = (short) ((data[index] & ~0xffff) >> 16);
      if(id == 61) {
        images[id] = Image.createImage("/img/61.png");
      } else if(id == 12) {
        images[id] = Image.createImage("/img/hit.png");
      } else {
        images[id] = Image.createImage(
          new StringBuffer().append("/img/").append(Integer.toString(id)).
          append(".png").toString());
      }

      // Create flipped image
      flippedImages[id] = flipImage(images[id]);
    }

    count++;
    data[index] = data[index] & ~0xff00 | count << 8;
  }
  /**
   * Mirrors left to right by reading the pixels as 16-bit 4444 ARGB, reversing each row and
   * drawing the result into a new mutable image, which keeps only four bits per colour and alpha
   * channel.
   */
  private static Image flipImage(Image image)
  {
    // Get the image original width and height
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();

    // Create a temporary mutable image the same size
    Image tempImage = DirectUtils.createImage(
      imageWidth, imageHeight, 0);
    DirectGraphics directTempImage =
      DirectUtils.getDirectGraphics(tempImage.getGraphics());

    // Copy current image to the temp mutable image
    directTempImage.drawImage(
      image,
      0, 0,
      Graphics.TOP | Graphics.LEFT,
      0);

    // Get the pixels array of the temporary image
    short pixels[] = new short[imageWidth * imageHeight];
    short pixels2[] = new short[imageWidth * imageHeight];
    directTempImage.getPixels(
      pixels, 0,
      imageWidth,
      0, 0,
      imageWidth, imageHeight,
      DirectGraphics.TYPE_USHORT_4444_ARGB);

    // Mirror each row of the pixel array
    for(int y = 0; y < imageHeight; y++) {
      for(int x = 0; x < imageWidth; x++) {
        // For a width of 4, destination x 0 takes source x 3 and destination x 3 takes source x 0.
        pixels2[(y * imageWidth) + x] =
        pixels[(y * imageWidth) + (imageWidth - x - 1)];
      }
    }

    // Create the final image
    Image flippedImage =
      Image.createImage(imageWidth, imageHeight);
    DirectGraphics flippedDirectImage =
      DirectUtils.getDirectGraphics(flippedImage.getGraphics());
    // Passing true keeps the alpha channel of the copied pixels.
    flippedDirectImage.drawPixels(
      pixels2, true, 0,
      imageWidth, 0, 0,
      imageWidth, imageHeight,
      0,
      DirectGraphics.TYPE_USHORT_4444_ARGB);

    // Return flipped image
    return flippedImage;
  }
  // Release an image from the bank
  private void releaseImage(int index)
  {
    // Lowers the count set by loadImage, and the slot is nulled only when the count lands exactly
    // on zero.
    int count = (byte) ((data[index] & 0xff00) >> 8);

    if(--count == 0) {
      short id = (short) ((data[index] & ~0xffff) >> 16);
      images[id] = null;
    }

    data[index] = data[index] & ~0xff00 | count << 8;
  }
  // Release an image and its mirrored copy from the bank
  private void releaseImages(int index)
  {
    // The counterpart of loadFlippedImage: at zero it drops both the image and its mirrored copy.
    int count = (byte) ((data[index] & 0xff00) >> 8);

    if(--count == 0) {
      short id = (short) ((data[index] & ~0xffff) >> 16);
      images[id] = null;
      flippedImages[id] = null;
    }

    data[index] = data[index] & ~0xff00 | count << 8;
  }
  // Load a level map and its tile set
  private void loadLevelMap(int index) throws Exception
  {
    // In data[index + 1], the low half is the tile set record, bits 16-23 hold the map count and
    // the top byte holds the map id; for example, 0x03010005 gives map 3, count 1 and tile set
    // record 5. The tile set is loaded on every call, so its count rises in step with the map's.
    loadFlippedImage((short) ((data[index + 1] & 0xffff) >> 0));

    int count = (byte) ((data[index + 1] & 0xff0000) >> 16);

    if(count == 0)
    {
      byte mapId = (byte) ((data[index + 1] & ~0xffffff) >> 24);

      String filename =
        new StringBuffer().append("/lvl/").append(Integer.toString(mapId)).
        append(".map").toString();

      // A map file holds an int length followed by that many bytes, and readFully throws if the
      // file is shorter than that.
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));

      int length = dis.readInt();

      frameData[mapId] = new byte[length];

      dis.readFully(frameData[mapId]);
      dis.close();
    }

    count++;
    data[index + 1] = data[index + 1] & ~0xff0000 | count << 16;
  }
  private void releaseLevelMap(int index)
  {
    // Releases in the same order as loadLevelMap, so the tile set count falls with the map count.
    releaseImages((short) ((data[index + 1] & 0xffff) >> 0));

    int count = (byte) ((data[index + 1] & 0xff0000) >> 16);

    if(--count == 0)
    {
      byte mapId = (byte) ((data[index + 1] & ~0xffffff) >> 24);
      frameData[mapId] = null;
    }

    data[index + 1] = data[index + 1] & ~0xff0000 | count << 16;
  }
  // Draw map tile 'tile' at (x, y), showing only the part of the tile
  // between minX..maxX and minY..maxY. The low six bits select the tile
  // in the tile set (eight per row), 0x40 mirrors it horizontally and
  // 0x80 vertically.
  private void drawSprite(int tile, int x, int y, int minX, int maxX, int minY, int maxY)
  {
    // For example, tile 0x4B has low bits 11, which gives column 3 and row 1, so sx is 48 and sy
    // is 16. Bit 0x40 is set, so minX becomes 128 - 48 - 16 + minX, which is 64 + minX.
    int sx = ((tile & 0x3f) & 7) << 4;
    int sy = ((tile & 0x3f) >> 3) << 4;

    int w = (maxX - minX);
    int h = (maxY - minY);
    int transform = 0;

    // Set clipping rectangle
    canvasGraphics.setClip(x, y, w, h);
    // clipRect intersects with the clip just set to the same rectangle, so the clip ends up
    // exactly w by h at (x, y).
    canvasGraphics.clipRect(x, y, w, h);

    if((tile & 0x80) != 0) {
      transform = DirectGraphics.FLIP_VERTICAL;
      // The whole tile set is flipped, so tile row sy moves to anOffset - sy - 16 from the top.
      minY = (anOffset - (sy) - 16) + minY;
    } else {
      minY = minY + sy;
    }

    if((tile & 0x40) != 0) {
      transform |= DirectGraphics.FLIP_HORIZONTAL;
      // 128 is the tile set width this code relies on: eight 16-pixel tiles per row.
      minX = (128 - (sx) - 16) + minX;
    } else {
      minX = minX + sx;
    }

    // A flip on both axes equals a half turn, so the combined flags are replaced by ROTATE_180.
    if(transform == (DirectGraphics.FLIP_VERTICAL | DirectGraphics.FLIP_HORIZONTAL)) {
      transform = DirectGraphics.ROTATE_180;
    }

    // The image is offset so that source pixel (minX, minY) lands on (x, y), and the clip shows
    // only w by h from there.
    directGraphics.drawImage(
      images[tileImage],
      x - (minX), y - (minY),
      Graphics.TOP | Graphics.LEFT,
      transform);
  }
  private void queueImage(int index,
    boolean isCache)
  {
    // Keeps the record index in the low 16 bits and the cache flag in bit 16, and loadQueuedImage reads
    // back only the low 16 bits.
    queue[queueEnd] = index | (isCache ? 1 << 16 : 0);

    queueEnd++;
    queueStart++;
  }
  private void loadFrameImage(int index, boolean isCache) throws Exception
  {
    if(deferredMode) {
      // The image record of a frame is the high half of data[index + 2].
      queueImage((short) ((data[index + 2] & ~0xffff) >> 16), isCache);
    } else {
      loadImage((short) ((data[index + 2] & ~0xffff) >> 16));
    }
  }
  private void loadQueuedImage() throws Exception
  {
    // Requires queueEnd > 0, since an empty queue would index -1 and throw
    // ArrayIndexOutOfBoundsException.
    loadImage(queue[queueEnd - 1] & 0xFFFF);
    queueEnd--;

    if(queueEnd <= 0) {
      queueEnd = 0;
      queueStart = 0;
      deferredMode = false;
    }
  }
  private void releaseFrameImage(int index)
  {
    // Undoes the load that loadFrameImage made for the same frame record.
    releaseImage((short) ((data[index + 2] & ~0xffff) >> 16));
  }
  /**
   * Frame record layout: word 0 holds the x and y offsets, word 1 the width and height, word 2 the
   * image record and the source x, and the high half of word 3 the source y.
   */
  private void drawAnimImage(int index, int x, int y)
  {
    // Destination rectangle position
    int cx = x + (short) ((data[index] & ~0xffff) >> 16);
    int cy = y + (short) ((data[index] & 0xffff) >> 0);

    // Rectangle size
    short sw = (short) ((data[index + 1] & ~0xffff) >> 16);
    short sh = (short) ((data[index + 1] & 0xffff) >> 0);

    // Offset of the frame inside the image
    short sx = (short) ((data[index + 2] & 0xffff) >> 0);
    short sy = (short) ((data[index + 3] & ~0xffff) >> 16);

    // Get frame id
    short frameId = (short) ((data[index + 2] & ~0xffff) >> 16);

    // The image is placed at cx - sx so that source pixel (sx, sy) lands on (cx, cy); for example,
    // x 100 with offset 4 gives cx 104, and sx 32 puts the image's left edge at 72.
    drawImage(
      (short) ((data[frameId] & ~0xffff) >> 16),
      cx - sx, cy - sy,
      cx, cy, sw, sh,
      false);
  }
  private void drawAnimImageMirror(int index, int x, int y)
  {
    // Destination rectangle position
    int cx = x - (short) ((data[index] & ~0xffff) >> 16);
    int cy = y + (short) ((data[index] & 0xffff) >> 0);

    // Rectangle size
    short sw = (short) ((data[index + 1] & ~0xffff) >> 16);
    short sh = (short) ((data[index + 1] & 0xffff) >> 0);

    // Offset of the frame inside the image
    short sx = (short) ((data[index + 2] & 0xffff) >> 0);
    short sy = (short) ((data[index + 3] & ~0xffff) >> 16);

    // Get frame id
    short frameId = (short) ((data[index + 2] & ~0xffff) >> 16);
    short img = (short) ((data[frameId] & ~0xffff) >> 16);

    // With the image flipped, source column c appears at left + width - 1 - c, so column sx lands
    // at cx - 1 and the rectangle cx - sw..cx shows columns sx onward reversed. For example, width
    // 64, cx 100 and sx 16 give left 52, and column 16 lands at 99.
    drawImage(
      img,
      cx + sx - images[img].getWidth(), cy - sy,
      cx - sw, cy, sw, sh,
      true);
  }
  // Draw image 'img' at (dx, dy), limited to the rectangle
  // (cx, cy, sw, sh) and the current clip
  private void drawImage(int img,
    int dx, int dy,
    int cx, int cy, int sw, int sh,
    boolean mirror)
  {
    // Clip values coordinates & size
    int clipX1 = this.clipX;
    int clipY1 = this.clipY;
    int clipX2 = this.clipX + this.clipWidth;
    int clipY2 = this.clipY + this.clipHeight;

    // Each edge is trimmed separately; for example, with a clip starting at 0, cx -10 and sw 30
    // become cx 0 and sw 20.
    if (cx < clipX1) {
      sw = sw - (clipX1 - cx);
      cx = clipX1;
    }
    if (cx + sw > clipX2) {
      sw = clipX2 - cx;
    }
    if (cy < clipY1) {
      sh = sh - (clipY1 - cy);
      cy = clipY1;
    }
    if (cy + sh > clipY2) {
      sh = clipY2 - cy;
    }

    // A rectangle fully outside the clip draws nothing and skips updateClip.
    if(sw <= 0 || sh <= 0) {
      return;
    }

    // Set dirty flags
    updateClip(cx, cy, sw, sh);

    // Set clipping rectangle
    canvasGraphics.setClip(cx, cy, sw, sh);
    canvasGraphics.clipRect(cx, cy, sw, sh);

    if(mirror) {
      DirectGraphics dg = DirectUtils.getDirectGraphics(canvasGraphics);

      dg.drawImage(
        images[img], dx, dy,
        Graphics.TOP | Graphics.LEFT,
        DirectGraphics.FLIP_HORIZONTAL);
    } else {
      canvasGraphics.drawImage(images[img], dx, dy, Graphics.TOP | Graphics.LEFT);
    }
  }
  /**
   * The high half of data[index + 1] points to a frame list whose first word holds the item count
   * in its high half, and readHalfWord fetches each item.
   */
  private void handleCommand(int index, boolean isCache) throws Exception
  {
    short frames = (short) ((data[index + 1] & ~0xffff) >> 16);

    short count = (short) ((data[frames] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      loadFrameImage(readHalfWord(frames, i), isCache);
    }
  }
  private void unloadImage(int index)
  {
    short frames = (short) ((data[index + 1] & ~0xffff) >> 16);

    short count = (short) ((data[frames] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      releaseFrameImage(readHalfWord(frames, i));
    }
  }
  /**
   * The frame list and the offset list are parallel, and each offset record adds its high half to
   * x and its low half to y.
   */
  private void drawSpriteAt(int index, int x, int y)
  {
    short frames = (short) ((data[index + 1] & ~0xffff) >> 16);
    short offsets = (short) ((data[index + 1] & 0xffff) >> 0);

    short count = (short) ((data[frames] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      int offset = readHalfWord(offsets, i);
      drawAnimImage(readHalfWord(frames, i),
        x + (short) ((data[offset] & ~0xffff) >> 16),
        y + (short) ((data[offset] & 0xffff) >> 0));
    }
  }
  private void drawTile(int index, int x, int y)
  {
    short frames = (short) ((data[index + 1] & ~0xffff) >> 16);
    short offsets = (short) ((data[index + 1] & 0xffff) >> 0);

    short count = (short) ((data[frames] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      int offset = readHalfWord(offsets, i);
      // The group's x offsets are subtracted so that the whole group mirrors around x, and each
      // frame is also drawn mirrored.
      drawAnimImageMirror(readHalfWord(frames, i),
        x - (short) ((data[offset] & ~0xffff) >> 16),
        y + (short) ((data[offset] & 0xffff) >> 0));
    }
  }
  private void loadGroup(int index, boolean isCache) throws Exception
  {
    // The high half of data[index] points to the list of group records.
    short groups = (short) ((data[index] & ~0xffff) >> 16);

    short count = (short) ((data[groups] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      handleCommand(readHalfWord(groups, i), isCache);
    }
  }
  private void unloadGroup(int index)
  {
    short groups = (short) ((data[index] & ~0xffff) >> 16);

    short count = (short) ((data[groups] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      unloadImage(readHalfWord(groups, i));
    }
  }
  private void loadSpriteFrame(int index) throws Exception
  {
    // A sprite frame keeps its frame record in the low half of data[index + 1] and always passes
    // false as the cache flag.
    loadFrameImage((short) ((data[index + 1] & 0xffff) >> 0), false);
  }
  private void releaseSpriteFrame(int index)
  {
    releaseFrameImage((short) ((data[index + 1] & 0xffff) >> 0));
  }
  private void loadSpriteFrames(int index) throws Exception
  {
    // Sprite frame lists use the low half of data[index + 1], whereas animation groups use the
    // high half.
    short frames = (short) ((data[index + 1] & 0xffff) >> 0);

    short count = (short) ((data[frames] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      loadSpriteFrame(readHalfWord(frames, i));
    }
  }
  private void releaseSpriteFrames(int index)
  {
    short frames = (short) ((data[index + 1] & 0xffff) >> 0);

    short count = (short) ((data[frames] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      releaseSpriteFrame(readHalfWord(frames, i));
    }
  }
  /**
   * The map is rendered into background only once, and later calls just copy that image, so
   * background must be set back to null before a different map is drawn. Only bit 0x40 is applied
   * here, using flippedImages, so the tile set must come from loadFlippedImage, as loadLevelMap
   * does.
   */
  private void drawBackground(int index, int x, int y)
  {
    // Create image if necessary
    if(background2 == null) {
      short width  = (short) ((data[index] & ~0xffff) >> 16);
      short height = (short) ((data[index] & 0xffff) >> 0);

      background2 = Image.createImage(
        width * 16, height * 16);
      Graphics g = background2.getGraphics();

      // Get parameters
      short tileSet = (short) ((data[index + 1] & 0xffff) >> 0);
      tileImage = (short) ((data[tileSet] & ~0xffff) >> 16);

      byte[] bytes =
        frameData[(byte) ((data[index + 1] & ~0xffffff) >> 24)];

      // Render every tile of the map into the background image
      for(int j = 0; j < height; j++) {
        for(int i = 0; i < width; i++) {
          byte datum = bytes[i + (j * width)];
          // The byte -1 (0xFF) marks an empty cell, which is skipped as in drawTileMap.
          if(datum == -1) {
            continue;
          }

          int sx = ((datum & 0x3f) & 7) << 4;
          int sy = ((datum & 0x3f) >> 3) << 4;

          int transform = 0;

          if((datum & 0x40) != 0) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
            // In the mirrored tile set, column sx sits at 128 - sx - 16; for example, sx 48
            // becomes 64.
            sx = 128 - (sx) - 16;
          }

          /* Set clip */
          g.setClip(
            i << 4,
            j << 4,
            16, 16);
          g.clipRect(
            i << 4,
            j << 4,
            16, 16);

          if(transform == 0) {
            g.drawImage(
              images[tileImage],
              (i << 4) - sx,
              (j << 4) - (sy),
              Graphics.TOP | Graphics.LEFT);
          } else {
            g.drawImage(
              flippedImages[tileImage],
              (i << 4) - sx,
              (j << 4) - (sy),
              Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }

    // Draw
    canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    canvasGraphics.clipRect(clipX, clipY, clipWidth, clipHeight);
    canvasGraphics.drawImage(background2, x, y, Graphics.TOP | Graphics.LEFT);
  }
  /**
   * Draws only the visible cells each call. For example, a map 10 tiles wide at x -20 with a clip
   * of 0..128 gives sx 20 and sw 148, so it draws 12 pixels of column 1, full columns 2 to 8, and
   * 4 pixels of column 9, which is 128 pixels in all.
   */
  private void drawTileMap(int index, int x, int y)
  {
    byte[] bytes;

    // Visible part of the map, in pixels relative to the map
    int sx = 0;
    int sy = 0;
    int sw = (short) ((data[index] & ~0xffff) >> 16) << 4;
    int sh = (short) ((data[index] & 0xffff) >> 0) << 4;

    int cx = x;
    int cy = y;
    int cw = x + sw;
    int ch = y + sh;

    // Get the bounds of the screen
    int clipX1 = this.clipX;
    int clipY1 = this.clipY;
    int clipX2 = this.clipX + this.clipWidth;
    int clipY2 = this.clipY + this.clipHeight;

    // A map that lies entirely outside the clip draws nothing.
    if((cw <= clipX1) || (cx >= clipX2) || (ch <= clipY1) || (cy >= clipY2)) {
      return;
    }

    // Check to see if the tilemap overlaps the clip rectangle and adjust accordingly
    if (cx < clipX1) {
      // From here on, sx and sy are the start of the visible range and sw and sh its end, all in
      // map pixels; sw and sh are no longer widths.
      sx = sx + (clipX1 - cx);
      cx = clipX1;
    }

    if (cw > clipX2) {
      sw = sw + (clipX2 - cw);
      cw = clipX2;
    }

    if (cy < clipY1) {
      sy = sy + (clipY1 - cy);
      cy = clipY1;
    }
    if (ch > clipY2) {
      sh = sh + (clipY2 - ch);
      ch = clipY2;
    }

    int sX = cx;
    int sY = cy;

    // An empty visible range draws nothing.
    if(sw <= sx || sh <= sy) {
      return;
    }

    // Set dirty flags
    updateClip(cx, cy, cw - cx, ch - cy);

    // Get the screen tiles
    int startX = sx >> 4;
    int startY = sy >> 4;
    int tilesX = sw >> 4;
    int tilesY = sh >> 4;

    // Get the clips
    int clixStart = sx & 15;
    int cliyStart = sy & 15;
    // clixEnd and cliyEnd are the pixels shown of the last partial column and row, and 0 means the
    // range ends on a tile boundary, so that partial tile is skipped.
    int clixEnd = sw & 15;
    int cliyEnd = sh & 15;

    // Get parameters
    short mapWidth = (short) ((data[index] & ~0xffff) >> 16);
    short tileSet = (short) ((data[index + 1] & 0xffff) >> 0);
    tileImage = (short) ((data[tileSet] & ~0xffff) >> 16);

    bytes =
      frameData[(byte) ((data[index + 1] & ~0xffffff) >> 24)];

    // Reset offset
    anOffset = images[tileImage].getHeight();
    directGraphics = DirectUtils.getDirectGraphics(canvasGraphics);

    // Offset
    int offset = startX + (startY * mapWidth);

    int cliY = sY;
    int cliX = sX;

    // First row
    int firstRowEnd = tilesY == startY ? cliyEnd : 16;

    byte tile;
    // The byte -1 (0xFF) marks an empty cell, which is skipped.
    if ((tile = bytes[offset]) != -1) {
      // tilesX == startX means a single visible column, so its width ends at clixEnd.
      drawSprite(tile, cliX, cliY, clixStart, tilesX == startX ? clixEnd : 16, cliyStart, firstRowEnd);
    }
    cliX = cliX + (16 - clixStart);

    int i;
    for (i = 1; i < tilesX - startX; i++) {
      if ((tile = bytes[offset + i]) != -1) {
        drawSprite(tile, cliX, cliY, 0, 16, cliyStart, firstRowEnd);
      }
      cliX = cliX + 16;
    }

    if (clixEnd != 0 && tilesX != startX && (tile = bytes[offset + i]) != -1) {
      drawSprite(tile, cliX, cliY, 0, clixEnd, cliyStart, firstRowEnd);
    }
    // Moves down by the visible height of the first row.
    cliY = cliY + (16 - cliyStart);

    // Full rows
    offset = offset + mapWidth;
    for (int j = startY + 1; j < tilesY; j++) {
      cliX = sX;
      if ((tile = bytes[offset]) != -1) {
        drawSprite(tile, cliX, cliY, clixStart, tilesX == startX ? clixEnd : 16, 0, 16);
      }
      cliX = cliX + (16 - clixStart);

      // Whole tiles are drawn directly
      Image image = images[tileImage];
      int rowEnd = tilesX - startX + offset;
      for (int k = offset + 1; k < rowEnd; k++) {
        if ((tile = bytes[k]) != -1) {
          canvasGraphics.setClip(cliX, cliY, 16, 16);
          canvasGraphics.clipRect(cliX, cliY, 16, 16);

          // tile & 7 equals (tile & 0x3f) & 7, since the mask keeps bits 0-2 either way.
          int tx = (tile & 7) << 4;
          int ty = ((tile & 0x3f) >> 3) << 4;

          if ((tile & 0xc0) == 0xc0) {
            directGraphics.drawImage(image, cliX - 128 + tx + 16, cliY - anOffset + ty + 16,
              Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
          } else if ((tile & 0x80) != 0) {
            directGraphics.drawImage(image, cliX - tx, cliY - anOffset + ty + 16,
              Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
          } else if ((tile & 0x40) != 0) {
            directGraphics.drawImage(image, cliX + tx + 16 - 128, cliY - ty,
              Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
          } else {
            canvasGraphics.drawImage(image, cliX - tx, cliY - ty, Graphics.TOP | Graphics.LEFT);
          }
        }
        cliX = cliX + 16;
      }

      if (clixEnd != 0 && tilesX != startX && (tile = bytes[offset + (tilesX - startX)]) != -1) {
        drawSprite(tile, cliX, cliY, 0, clixEnd, 0, 16);
      }
      cliY = cliY + 16;
      offset = offset + mapWidth;
    }

    // Last, partial row
    if (cliyEnd != 0 && tilesY != startY) {
      cliX = sX;
      if ((tile = bytes[offset]) != -1) {
        drawSprite(tile, cliX, cliY, clixStart, tilesX == startX ? clixEnd : 16, 0, cliyEnd);
      }
      cliX = cliX + (16 - clixStart);

      for (i = 1; i < tilesX - startX; i++) {
        if ((tile = bytes[offset + i]) != -1) {
          drawSprite(tile, cliX, cliY, 0, 16, 0, cliyEnd);
        }
        cliX = cliX + 16;
      }

      if (clixEnd != 0 && tilesX != startX && (tile = bytes[offset + i]) != -1) {
        drawSprite(tile, cliX, cliY, 0, clixEnd, 0, cliyEnd);
      }
    }
  }

    /*
    * Runs a full-screen game canvas. initScreen sizes the display, picks a locale, loads the level
    * tables and saved settings, then enters the screen that modeBits selects.
    * releaseScreen takes all of that down again. stepState, stateKeyPressed, stateKeyReleased and drawState pass
    * update, key and draw calls to whichever of three screens the 0x2000, 0x1000 or 0x4000 bit
    * selects, and setState switches screens by clearing the old one before applying the new. Drawing
    * goes through a software clip rectangle in clipX, clipY, clipWidth and clipHeight, which the
    * region helpers save, narrow per region and restore. Two frame animators read their sequences and
    * frame times from the data table.
    */
    /**
     * Order matters: detectLocale falls back to the first entry when neither the forced locale nor
     * the device locale matches.
     */
    private static final String[] LOCALES = new String[]{"en", "fr", "de", "es"};
    public int pollCounter;
    public int animationIndex;
    public Layer layer;
    public boolean hintsEnabled;
    public boolean redrawNeeded;
    public int idleTime;
    public int tick;
    /**
     * Main menu entry, 0 to 6, kept in range by wrap-around in handleKey; entry 6 quits the
     * application.
     */
    /**
     * Menu item index; only 0 to 6 pick a label, and any other value draws an empty string.
     */
    public int mainMenuCursor;
    public int cameraLeft;
    public int cameraTop;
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
    /**
     * Code here always indexes at least 40 entries, and entry 0 is always spawned as the player at
     * the start position.
     */
    /**
     * A pool of 40 slots in which kind 0 marks a free slot; slot 0 is the player, and
     * findFreeActorSlot never hands it out.
     */
    public Actor[] actors;
    /**
     * Bit mask: 63 sets the low six bits and 31 the low five, while single bits 32 and 64 are
     * added with |=.
     */
    /**
     * updateLogic only ORs bits 2, 4, 8 and 64 into this and never clears them.
     */
	/**
	 * Bit set: 1 bar backgrounds and soft key, 2 bonus icons, 4 energy gauge, 16 lives, 32 ammo
	 * gauge, 0x40 set by showMessage for ids 1 to 13. drawStatusBars clears it to zero after
	 * drawing.
	 */
    public int dirtyFlags;
    public int lives;
    public int ammo;
    public boolean animB;
    /**
     * Despite its name, holds one bit per held key: 1 left, 2 right, 4 up, 8 down, 16 for the 5, 1
     * and 3 keys, and 32 for the 0 key.
     */
    public int idleTimer;
    public int bonusTimer;
    public int objectCount;
    public int bulletCount;
    public int hazardCount;
    public int stage;
    public int screenMode;
    /**
     * When above zero, menu entry 0 is shown and its value becomes the stage to continue from.
     * Starting a new game or continuing resets it to 0.
     */
    public int continueStage;
    public int bonusOffset;
    public boolean paused2;
    public boolean paused3;
    public boolean exiting;
    public boolean redrawRequested;
    /**
     * Packed value whose top byte is the alpha. setAlpha replaces only that byte and keeps the
     * lower 24 bits.
     */
    /**
     * An ARGB colour given to fillPolygon. fillOverlay draws nothing while its top byte, the
     * alpha, is zero.
     */
    public int fadeAlpha;
    public int enemyCount;
    /**
     * Triples of kind, packed position (x in the high 16 bits, y in the low 16) and the index of
     * the trigger zone that spawns it.
     */
    public int[] enemyData;
    public Animation animatorA;
    public Animation animatorB;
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
    /**
     * Acts as the state code that key handling switches on: 8 ignores all presses, 3 and 19 accept
     * movement, 14 is the retry choice, and 22 to 28 step on confirm keys.
     */
    /**
     * Current phase code; stateTime is reset to 0 on every transition and grows by elapsed at the
     * end of each updateLogic call.
     */
    /**
     * drawScreen uses it to pick which painter runs.
     */
    public int state;
    /**
     * Holds the timestamp of the previous frame. keyPressed resets it on resume so the first frame
     * afterwards does not receive the whole paused interval.
     */
    public long startTime;
    /**
     * Holds the current screen as mode bits; see applyState for which bit wins.
     */
    public int modeBits;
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
    private void drawAnimator(Animation animator, int x, int y, int originX, int originY, boolean sprite) {
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        for (int idx = 0; idx < enemyCount2; idx++) {
            setClip(originX + enemyPos[idx][0], originY + enemyPos[idx][1], enemyPos[idx][2], enemyPos[idx][3]);
            animator.place(x, y, sprite);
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
     * The flags are set first, and repaint queues the paused frame without waiting for it: the
     * platform may call this off the event thread, which must take the canvas to paint.
     */
    private void pause() {
        requestRedraw();
        this.paused3 = true;
        repaint();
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
        // Six bytes are written: the stage to continue from, the four flags as 0 or 1, and stage,
        // each cast to a byte so values outside -128 to 127 wrap.
        byte[] tmpData = new byte[6];
        tmpData[0] = (byte) this.stage;
        tmpData[1] = (byte) (this.redrawNeeded ? 1 : 0);
        tmpData[2] = (byte) (this.hintsEnabled ? 1 : 0);
        tmpData[3] = (byte) (this.effectsOn ? 1 : 0);
        tmpData[4] = (byte) (this.active ? 1 : 0);
        tmpData[5] = (byte) this.stage;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("config", true);
            // The store keeps a single record. The first save adds it, and later saves overwrite
            // record 1, the id RMS gives the first record added. A failure is printed and the
            // store closed.
            if (store.getNumRecords() == 0)
                store.addRecord(tmpData, 0, tmpData.length);
            else {
                store.setRecord(1, tmpData, 0, tmpData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            closeStore(store);
        }
    }
    private void loadConfig() {
        // Defaults are set before reading so they stand when nothing is read.
        this.redrawNeeded = true;
        this.effectsOn = true;
        this.hintsEnabled = true;
        this.active = true;

        byte[] tmpData = new byte[6];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("config", false);
            store.getRecord(1, tmpData, 0);
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            // With no store yet, one is created from the current values and reading is skipped.
            saveConfig();
            return;
        } catch (Exception e) {
            // An unreadable record leaves the defaults standing, and the open store is closed.
            closeStore(store);
            this.continueStage = 0;
            this.redrawNeeded = true;
            this.effectsOn = true;
            this.hintsEnabled = true;
            this.active = true;
            return;
        }

        // Stored bytes are signed, so a value above 127 reads back negative. A flag counts as set
        // only when its byte is positive.
        this.continueStage = tmpData[0];
        this.redrawNeeded = (tmpData[1] > 0);
        this.hintsEnabled = (tmpData[2] > 0);
        this.effectsOn = (tmpData[3] > 0);
        this.active = (tmpData[4] > 0);
        this.stage = tmpData[5];
    }
    // Closes a store that a failed read or write left open; a store that never opened is skipped.
    private static void closeStore(RecordStore store) {
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
        }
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
            this.modeBits = 16384;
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
            releaseData();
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
        initCheatSequence();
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
            if ((this.modeBits & 0x2000) != 0) {
                initEntities();
            } else {
                if ((this.modeBits & 0x1000) != 0) {
                    initResources();
                } else {
                    if ((this.modeBits & 0x4000) != 0) {
                        initText();
                    }
                }
            }
            requestRedraw();
        } catch (Exception e) {
            // On failure the mode is cleared to 0 so that no screen handler runs against
            // half-built state. The exception still reaches the caller.
            this.modeBits = 0;
            throw e;
        }
    }
    private void clearState() {
        // Uses the same bit priority as applyState, so it must run before modeBits changes, as
        // setState does.
        if ((this.modeBits & 0x2000) != 0) {
            releaseResources();
        } else {
            if ((this.modeBits & 0x1000) != 0) {
                releaseResources2();
            } else {
                if ((this.modeBits & 0x4000) != 0)
                    unloadImages();
            }
        }
    }
    private void setState(int newMode)
            throws Exception {
        clearState();
        this.modeBits = newMode;
        applyState();
    }
    private void stepState(int delta)
            throws Exception {
        // Only one screen receives the elapsed-time step, chosen by the same bit priority as
        // applyState.
        if ((this.modeBits & 0x2000) != 0) {
            updateLogic(delta);
        } else {
            if ((this.modeBits & 0x1000) != 0) {
                updateTimer(delta);
            } else {
                if ((this.modeBits & 0x4000) != 0)
                    updateState(delta);
            }
        }
    }
    private void stateKeyPressed(int key, int param)
            throws Exception {
        // Key events go to the active screen's handler by the same bit priority. A mode of 0 drops
        // them.
        if ((this.modeBits & 0x2000) != 0) {
            handleKeyPressed(key, param);
        } else {
            if ((this.modeBits & 0x1000) != 0) {
                handleKey(key, param);
            } else {
                if ((this.modeBits & 0x4000) != 0)
                    handleKeyPress(key, param);
            }
        }
    }
    private void stateKeyReleased(int key, int param) {
        // Only the 0x2000 screen receives key releases; param is not used.
        if ((this.modeBits & 0x2000) != 0) {
            handleKeyReleased(key);
        }
    }
    private void drawState(boolean flag) {
        // The flag is passed on to the 0x2000 and 0x1000 screens' draw methods. The 0x4000 screen
        // draws without it.
        if ((this.modeBits & 0x2000) != 0) {
            drawScreen(flag);
        } else {
            if ((this.modeBits & 0x1000) != 0) {
                drawCurrentScreen(flag);
            } else {
                if ((this.modeBits & 0x4000) != 0)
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
        this.objectStates = new int[this.objectCount * 4];

        byte[] tmp = new byte[this.objectCount * 9];
        tmpIn.readFully(tmp);

        for (int i = 0; i < this.objectCount; i++) {
            // The type byte is kept signed here, so values above 127 become negative.
            this.objectStates[(i * 4)] = tmp[(i * 9)];
            this.objectStates[(i * 4 + 1)] = (tmp[(i * 9 + 1)] << 24 | (tmp[(i * 9 + 2)] & 0xFF) << 16 | (tmp[(i * 9 + 3)] & 0xFF) << 8 | tmp[(i * 9 + 4)] & 0xFF);
            this.objectStates[(i * 4 + 2)] = (tmp[(i * 9 + 5)] << 24 | (tmp[(i * 9 + 6)] & 0xFF) << 16 | (tmp[(i * 9 + 7)] & 0xFF) << 8 | tmp[(i * 9 + 8)] & 0xFF);
            // The fourth slot of each group of four starts at 0.
            this.objectStates[(i * 4 + 3)] = 0;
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
        this.animB = false;

        // Both animators are Animation instances bound to this canvas through owner. They keep
        // their own frame and timing but read shared sequence data from owner.data.
        this.animatorA = new Animation();
        this.animatorB = new Animation();
        loadTileData();
        loadEnemyData();
    }
    // Frame animator: plays an animation record of the packed table, frame by frame.
    final class Animation {
            public int startIndex;
            public int endIndex;
            public int frame;
            public int speed;
            public int accumulator;
            public boolean playing;
            public boolean reverse;
            public boolean loop;
            public int animationId;
            public final GameCanvas owner;

            {
                owner = GameCanvas.this;
            }

            // Draws the current frame's sprite at x, y, mirrored when the flag is set.
            public final void place(int x, int y, boolean mirror) {
                int idx = owner.readHalfWord(startIndex, frame);
                if (mirror)
                    owner.drawTile(idx, x, y);
                else
                    owner.drawSpriteAt(idx, x, y);
            }

            // startIndex is the signed high half of data[animation], and the high half of
            // data[startIndex] is the frame count, stored in endIndex. Forward play starts at
            // frame 0 and reverse play at the last frame, count - 1.
            public final void playAnimation(int animation, boolean looping, boolean backwards, int rate) {
                this.animationId = animation;
                this.startIndex = (short) ((owner.data[animation + 0] & 0xFFFF0000) >> 16);
                this.loop = looping;
                this.reverse = backwards;
                this.playing = true;
                this.speed = rate;
                this.endIndex = (short) ((owner.data[this.startIndex + 0] & 0xFFFF0000) >> 16);
                this.frame = 0;
                if (this.reverse) {
                    this.frame = ((short) ((owner.data[this.startIndex + 0] & 0xFFFF0000) >> 16) - 1);
                }
                this.startIndex = (short) ((owner.data[animation + 0] & 0xFFFF0000) >> 16);
            }

            // Advances the animation; when catchUp is set, every frame whose time has passed is skipped.
            public final void advance(int elapsed, boolean catchUp) {
                if (this.playing) {
                    short count = (short) ((owner.data[this.startIndex + 0] & 0xFFFF0000) >> 16);
                    // elapsed is scaled by speed as 16.16 fixed point: speed 65536 adds elapsed
                    // unchanged, and 32768 adds half of it.
                    this.accumulator += elapsed * this.speed >> 16;
                    do {
                        if (!this.playing) {
                            return;
                        }
                        int idx = owner.readHalfWord(this.startIndex, this.frame);
                        // The frame's whole data entry is its display time; the mask and the
                        // zero shift leave it unchanged.
                        int time = (owner.data[(idx + 0)] & ~0) >> 0;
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
                            this.frame--;
                            if (this.frame >= 0) {
                                continue;
                            }
                            // Stepping back past the first frame wraps to the last. A looping
                            // animation keeps going; otherwise it stops on frame 0.
                            this.frame = count - 1;
                            if (this.loop) {
                                continue;
                            }
                            this.frame = 0;
                        } else {
                            this.frame++;
                            if (this.frame < count) {
                                continue;
                            }
                            // Stepping past the last frame wraps to 0. A looping animation keeps
                            // going; otherwise it stops on frame count - 1.
                            this.frame = 0;
                            if (this.loop) {
                                continue;
                            }
                            this.frame = count - 1;
                        }
                        this.playing = false;
                    } while (catchUp);
                    return;
                }
                // A stopped animator keeps no time, so the next start begins with an empty
                // accumulator.
                this.accumulator = 0;
            }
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
            this.modeBits = 8192;
            throw e;
        }

        playMusic(4);
    }
    private void setupLevel() {
        // Releases the 0x1000 screen's resources and sets 8192, the 0x2000 bit, directly without
        // calling applyState. The 0x2000 screen is therefore not re-initialised here.
        releaseResources2();
        this.modeBits = 8192;

        // 31 sets the low five flag bits. 32 is added while lives is positive, and 64 when
        // state is 20, 22, 23 or 24.
        this.dirtyFlags = 31;
        if (this.lives > 0) {
            this.dirtyFlags |= 32;
        }
        if ((this.state == 20) || (this.state == 22) || (this.state == 23) || (this.state == 24)) {
            this.dirtyFlags |= 64;
        }

        requestRedraw();
    }

    /*
    * Loads, sets up, tears down and takes key input for the game's levels, with almost all state kept
    * in public fields that these methods share. startLevel unloads the previous stage's object groups
    * and then loads the new stage's groups, level file and map. It places the player, and on the
    * listed stages a boss actor with its two handleCommand ids. setupStage repeats only the placement
    * part, for a restart. unloadLevel and releaseResources free by id what those methods loaded, and
    * key events change the state code in state and a held-key bit mask in idleTimer.
    */
    public int frameDelay;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int viewMode;
    public Animation audioPlayer;
    /**
     * Scratch array that drawSortedActors fills with live actors, so it needs at least as many
     * entries as actors.
     */
    public Actor[] effects;
    public Layer background;
    public Layer hudLayer;
    public int cameraOffset;
    /**
     * Time spent in the current state; each painter derives slide, scroll and fade positions from
     * it.
     */
    public int stateTime;
    /**
     * Row index into levelData, which holds six ints per row; it is set to -1 once the row past
     * endIndex has been reached.
     */
    public int selected;
    public int endIndex;
    public int backdropPhase;
    public int bonusCounter;
    public int comboCounter;
    public int playerY;
    public int playerX;
    public int mapWidth;
    public int lastKey;
    public boolean keyHandled;
    public int boostTimer;
    public int energy;
    public int daggers;
    public boolean fadeActive;
	/**
	 * Current half-width of the opening banner box; drawBanner adds 10 per call and caps it at
	 * half the box width.
	 */
    public int comboTimer;
    public int menuSelection;
    public boolean musicFlag;
	/**
	 * True once drawBanner has capped comboTimer, meaning the banner box is fully open.
	 */
    public boolean clamped;
    public int hudTimer;
    public boolean flagB;
    public boolean flagC;
    public boolean resourcesLoaded;
    public boolean bonusStage;
    public int spawnedCount;
    /**
     * Four byte-wide digit slots that renderFrame reads; updateLogic zeroes the whole value once
     * menuTimer passes 300.
     */
    public int bonusFlags;
    public int menuTimer;
    /**
     * The results screen shows these three tallies as a sum on one row and then one by one beneath
     * it.
     */
    public int firstTally;
    public int currentHealth;
    public int maxHealth;
    public int extraTally;
    /*===== 结算统计 =====*/
    public int elapsedTime;
    /**
     * Flat (stage, object id) pairs, which activateLevelObjects scans for the current stage.
     */
    public int[] levelCodes;
    /**
     * Four ints per object; a stage start clears the fourth of each.
     */
    /**
     * Four ints per zone: stage, packed minimum corner, packed maximum corner and a fired flag, so
     * each zone spawns its enemies once.
     */
    public int[] objectStates;
    /**
     * Rows of six ints, of which 20 rows are scanned: column 0 holds the stage, column 3 the start
     * y and column 5 the start x.
     */
    public int[] levelData;
    /**
     * The scene painters pass this value straight to drawSpriteAt as a sprite index, and state 20
     * adds 10 to it.
     */
    public int bgmId;
    public int bossStage;
    public int playerIndex;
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
        state = 8;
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
        stateTime = 0;
        // Every stage in this list has a case in the switch below, so here the labelled block
        // never exits early.
        boolean special = (stage == 2 || stage == 4 || stage == 8 || stage == 10);
        bgmId = -1;
        if (special) {
            state = 20;
            bossDefeated = false;
            // Only the listed stages place their boss and move the camera
            bossSetup: {
                switch (stage) {
                    case 2:
                        bgmId = 151;
                        playerIndex = spawnActor(19, 360, 136);
                        actors[playerIndex].animator.playAnimation(1655, true, false, 65536);
                        break;
                    case 4:
                        bgmId = 511;
                        playerIndex = spawnActor(18, 360, 136);
                        actors[playerIndex].animator.playAnimation(2705, true, false, 65536);
                        break;
                    case 8:
                        bgmId = 698;
                        playerIndex = spawnActor(20, 360, 136);
                        actors[playerIndex].animator.playAnimation(2942, true, false, 65536);
                        break;
                    case 10:
                        bgmId = 958;
                        playerIndex = spawnActor(23, 360, 296);
                        actors[playerIndex].animator.playAnimation(3557, true, false, 65536);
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
            actors[0].animator.playAnimation(4451, true, false, 65536);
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
        // Takes the high 16 bits of the data entry times 16; for example, an entry of 0x00140000
        // gives 20 << 4 = 320.
        mapWidth = (data[backdropPhase + 0] >> 16) << 4;
        stateTime = 0;
        // Once true, bonusStage stays set across calls; only a stage clear, the retry path in
        // handleKeyPressed and a game set up from the menus (initEntities) clear it.
        if (!bonusStage)
            bonusStage = (stage == 2 || stage == 4 || stage == 6 || stage == 8 || stage == 10);
        if (bonusStage) {
            if (stage == 6) state = 8;
            else state = 20;
        } else {
            // Only ordinary stages clear player state and the two counters, so those carry across
            // bonus stages.
            state = 16;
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
        stateTime = 0;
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
                        actors[playerIndex].animator.playAnimation(1655, true, false, 65536);
                        break;
                    case 4:
                        bgmId = 511;
                        playerIndex = spawnActor(18, 360, 136);
                        actors[playerIndex].animator.playAnimation(2705, true, false, 65536);
                        break;
                    case 8:
                        bgmId = 698;
                        playerIndex = spawnActor(20, 360, 136);
                        actors[playerIndex].animator.playAnimation(2942, true, false, 65536);
                        break;
                    case 10:
                        bgmId = 958;
                        playerIndex = spawnActor(23, 360, 296);
                        actors[playerIndex].animator.playAnimation(3557, true, false, 65536);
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
            actors[0].animator.playAnimation(4451, true, false, 65536);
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
        firstTally = 0;
        secondTally = 0;
        thirdTally = 0;
        currentHealth = 0;
        maxHealth = 0;
        extraTally = 0;
        elapsedTime = 0;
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
     * The counterpart of releaseResources, run on entering the game screen: it builds the 40
     * actors, the sort array and the text helpers, loads what releaseResources frees, gives the
     * player three lives and three continues, and starts the stage at its first row.
     */
    private void initEntities() throws Exception {
        actors = new Actor[40];
        effects = new Actor[40];
        for (int i = 0; i < 40; i++) {
            actors[i] = new Actor();
        }
        background = new Layer();
        background.reset();
        background.setFont(Font.getFont(64, 0, 8));
        hudLayer = new Layer();
        hudLayer.reset();
        hudLayer.activate(2434);
        hudLayer.setColor(255, 255, 255);
        audioPlayer = new Animation();
        loadGroup(2289, false);
        loadGroup(2184, false);
        loadGroup(2271, false);
        loadGroup(5087, false);
        loadGroup(5127, false);
        loadGroup(4451, false);
        loadGroup(4278, false);
        loadGroup(4249, false);
        loadGroup(3925, false);
        loadGroup(3905, false);
        loadGroup(3663, false);
        loadGroup(3709, false);
        loadGroup(3812, false);
        loadGroup(4126, false);
        loadGroup(4103, false);
        loadGroup(4721, false);
        loadGroup(5229, false);
        loadGroup(2774, false);
        loadGroup(2792, false);
        loadGroup(3606, false);
        loadGroup(3613, false);
        loadGroup(3620, false);
        loadGroup(2439, false);
        handleCommand(633, false);
        handleCommand(638, false);
        handleCommand(643, false);
        handleCommand(648, false);
        handleCommand(1398, false);
        handleCommand(1166, false);
        handleCommand(871, false);
        handleCommand(866, false);
        loadGroup(2745, false);
        loadGroup(1517, false);
        loadGroup(1488, false);
        handleCommand(87, false);
        handleCommand(92, false);
        loadGroup(1432, false);
        resourcesLoaded = true;
        lives = 3;
        daggers = 0;
        continues = 3;
        selected = -1;
        bonusStage = false;
        startLevel();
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
     * Dispatches on the state code. gameCode 8 is the standard FIRE game action, and 53 is the 5
     * key. A press in state 8 is ignored entirely, so it neither changes the state nor updates the
     * move history.
     */
    private void handleKeyPressed(int keyCode, int gameCode) throws Exception {
        if (state == 8) {
            return;
        }
        keyHandled = false;
        // Keyboard: KEY_SOFT1
        if (keyCode == -6 && state != 14 && state != 16) { 
            restartLevel();
        }
        if (state == 14 || (state == 17 && keyCode == -6) || gameCode == 8 || keyCode == 53) {
            musicFlag = false;
        }
        // Each confirm press moves one step, because every branch returns. For example, on stage
        // 10 with the boss not yet defeated, 22 goes to 23 and sets bossDefeated; the next press
        // goes back to 22, and the one after that goes to 24.
        if (state == 22 && (keyCode == 53 || keyCode == -6 || gameCode == 8 || keyCode == 53)) {
            setAlpha(0);
            if (stage == 10 && !bossDefeated) {
                bossDefeated = true;
                state = 23;
                dirtyFlags |= 64;
            } else {
                state = 24;
                dirtyFlags = 63;
            }
            stateTime = 0;
            return;
        }
        if (state == 23 && (keyCode == 53 || keyCode == -6 || gameCode == 8 || keyCode == 53)) {
            setAlpha(0);
            state = 22;
            dirtyFlags |= 64;
            stateTime = 0;
            return;
        }
        if (state == 27 && (keyCode == 53 || keyCode == -6 || gameCode == 8 || keyCode == 53)) {
            stateTime = 0;
            // Entering state 28 resets the draw area to the full screen and redraws everything.
            setDrawParams(16711680, 0, 0, screenWidth, screenHeight);
            dirtyFlags = 63;
            state = 28;
            actors[0].facing = 2;
            return;
        }
        if (state == 26 && (keyCode == 53 || keyCode == -6 || gameCode == 8 || keyCode == 53)) {
            stateTime = 0;
            state = 27;
            dirtyFlags |= 64;
            return;
        }
        // In state 19, and only while clamped, the state falls back to 3 when the pressed key
        // matches menuSelection, for example down or 8 for selection 16. On stages 2, 4, 6, 8 and
        // 10 any key but the right soft key does it.
        if (state == 19 && keyCode != -7 && (menuSelection == 14 && (keyCode == -3 || keyCode == -4 || keyCode == 52 || keyCode == 54) || menuSelection == 15 && (keyCode == 53 || keyCode == 51 || keyCode == 49) || menuSelection == 16 && (keyCode == -2 || keyCode == 56) || menuSelection == 17 && (keyCode == 53 || keyCode == 55 || keyCode == 57) || menuSelection == 18 && (keyCode == -1 || keyCode == 50) || menuSelection == 19 && (keyCode == 53 || keyCode == 51 || keyCode == 49) || menuSelection == 25 && keyCode == 53 || menuSelection == 20 && keyCode == 48 || menuSelection == 21 && (keyCode == 53 || keyCode == -6 || gameCode == 8 || keyCode == 53) || stage == 2 || stage == 6 || stage == 4 || stage == 8 || stage == 10) && clamped) {
            state = 3;
            requestRedraw();
            // The pressed key is remembered only on stage 0.
            lastKey = stage == 0 ? keyCode : 0;
            comboTimer = 0;
            menuSelection = 0;
            dirtyFlags = 31;
            if ((stage == 2 || stage == 4 || stage == 6 || stage == 8 || stage == 10) && ammo > 0) {
                dirtyFlags |= 32;
            }
        }
        if (state == 14) {
            if (keyCode == -6) {
                // With no lives left but continues remaining, the stage is set up again on the spot
                // with three fresh lives. Otherwise restartLevel is called.
                if (lives <= 0 && continues > 0) {
                    resetPlayerState();
                    bonusStage = false;
                    selected = -1;
                    lives = 3;
                    daggers = 0;
                    stopMusic();
                    setupStage();
                } else {
                    if (lives > 0) {
                        // retryCounter is zeroed only when some lives were still left.
                        retryCounter = 0;
                    }
                    lives = 0;
                    setAlpha(0);
                    restartLevel();
                }
            }
            // Keyboard: KEY_SOFT2
            if (keyCode == -7) { 
                if (lives > 0) {
                    retryCounter = 0;
                }
                lives = 0;
                setAlpha(0);
                restartLevel();
            }
        }
        if (state == 16 && (keyCode == 53 || keyCode == -6 || gameCode == 8)) {
            state = 8;
        }
        int move = 0;
        // States 3 and 19 record movement. A key that just moved state 19 to 3 above also counts
        // here, because both checks run in the same call.
        if (state == 3 || state == 19) {
            lastKey = keyCode;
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
        idleTime = 0;
    }
    /**
     * Clears each key's bit whatever the state, so a release in state 8 still clears it. For
     * example, idleTimer 3 becomes 2 when left is released.
     */
    private void handleKeyReleased(int keyCode) {
        keyHandled = true;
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
        idleTime = 0;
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

    /*
    * Runs a side-scrolling game on a full-screen canvas. updateLogic advances one tick of play, with
    * an integer state code and a stateTime counter driving every phase change. Along the way it moves
    * a pool of 40 actors, fires trigger zones that spawn enemies, and steers a fixed-point camera.
    * renderFrame then draws the backdrop for the current stage inside a clipped band, using the
    * camera values that updateLogic stored, and overlays up to four digits taken from bonusFlags.
    * drawSortedActors draws the live actors back to front by depth. All of these methods share the
    * public fields, so the order is update first, then draw.
    */
    /**
    * A single instance holds all game state in public fields that the update and drawing methods read
    * and write directly.
    */
    public int[] buffer = new int[512];
    public int subCounter = 0;
    public int tickCount;
    public boolean started;
    public boolean musicMuted = false;
    /**
     * Copied from cameraX and cameraY at the end of updateLogic, so a redraw is requested only on
     * ticks where the camera actually moved.
     */
    public int prevCameraX;
    public int prevCameraY;
    public int hitCount;
    public boolean boosting;
    public boolean onGround;
    public boolean bounceFlag;
    public boolean extraLife;
    public int thirdTally;
    public int secondTally;
    public int blinkTick;
    public int cooldownB;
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
            // Counts once the timer has run out, at zero or below, whatever the lengths of the
            // ticks; the zeroing that follows keeps it from being counted again on the next tick.
            if (comboCount > 1) {
                if (comboCount > 1 && comboCount <= 4) {
                    firstTally++;
                } else if (comboCount > 4 && comboCount <= 8) {
                    secondTally++;
                } else if (comboCount > 8 && comboCount <= 10) {
                    thirdTally++;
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
            elapsedTime += elapsed;
            idleTime += elapsed;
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

        // option3On skips the decrement. State 5 then restarts the stage only while lives
        // stays above 0.
        if (state == 9 && stateTime > 500) {
            if (!option3On) {
                lives--;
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
            if (lives > 0 && stage <= 10) {
                playMusic(2);
                state = 17;
                // These stages add one to lives, up to a cap of 5. Reaching the cap clears
                // extraLife again, so the flag marks only a gain that was kept.
                if (stage == 3 || stage == 5 || stage == 9 || stage == 7) {
                    lives++;
                    extraLife = true;
                    if (lives > 5) {
                        lives = 5;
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
                if (lives > 0) {
                    setupStage();
                    return;
                }
                continues--;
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

        if (state == 16 && currentTrack != 1 && !musicMuted) {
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
            idleTime = 0;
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
                setDrawParams(0, 0, 0, screenWidth, this.screenHeight);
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
            actors[i].spawn(kind, x, y, 0);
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
                audioPlayer.place(10 + i * 10, 42, false);
            }
            bonusPaths >>= 8;
        }
    }

    /*
    * Draws a FullCanvas game screen. drawStatusBars repaints just the HUD regions whose bits are set
    * in dirtyFlags, then clears every bit. renderFrame calls it first and then draws the play area in
    * rows 32 to 191: the map, the actors, the hazard blocks, and overlays chosen by state and
    * stateTime. showMessage maps a message id to a banner text, and drawBanner widens that box on each
    * call through the shared comboTimer. drawMenu paints the stage screen, whose progress track is
    * animated from stateTime.
    */
    // Game canvas: draws the status bars, the HUD gauges, the stage menu and the in-game messages.
	public int maxAmmo;
	private void drawStatusBars() {
		setClip(0, 0, screenWidth, screenHeight);
		if ((dirtyFlags & 1) != 0) {
			drawSpriteAt(633, 0, 0);
			drawSpriteAt(638, 0, 192);
			getText(99).length();
			hudLayer.drawSoftKey(99, 152);
		}

		// energy gauge, flashing while blinkTick runs
		if (blinkTick > 0 || (dirtyFlags & 4) != 0) {
			// Restricts drawing to the 43x5 gauge rectangle and redraws sprite 633 there, erasing
			// the old bar before the new length is filled.
			setClip(8, 20, 43, 5);
			drawSpriteAt(633, 0, 0);
			setClip(0, 0, screenWidth, screenHeight);
			// Bar length is proportional to 43 pixels; energy 50 gives 2150/100 = 21 pixels.
			int k = (energy * 43) / 100;
			if (energy > 0 && k > 0) {
				// Out of every 150 blinkTick units, 100 draw the red bar and 50 draw it white,
				// giving the flash; blinkTick 120 gives 120 % 150 = 120, so white.
				if (blinkTick % 150 < 100) {
					fillClippedRect(8, 20, k, 1, 0xA70000);
					fillClippedRect(8, 21, k, 1, 0xB40000);
					fillClippedRect(8, 22, k, 1, 0xA20000);
					fillClippedRect(8, 23, k, 1, 0x880000);
					fillClippedRect(8, 24, k, 1, 0x940000);
				} else {
					fillClippedRect(8, 20, k, 1, 0xF3F3F3);
					fillClippedRect(8, 21, k, 1, 0xFFFFFF);
					fillClippedRect(8, 22, k, 1, 0xEEEEEE);
					fillClippedRect(8, 23, k, 1, 0xD4D4D4);
					fillClippedRect(8, 24, k, 1, 0xE0E0E0);
				}
			}
		}

		// ammo gauge; on stage 10 its colour follows the boss stage
		if (cooldownB > 0 || (dirtyFlags & 32) != 0) {
			// On stage 10 the empty part of the bar shows the colour the next boss stage fills
			// with: yellow behind green, red behind yellow, black behind red.
			if (stage == 10) {
				switch (bossStage) {
				case 0:
					fillClippedRect(58, 200, 61, 4, 0xB4B400);
					break;

				case 1:
					fillClippedRect(58, 200, 61, 4, 0xB40000);
					break;

				case 2:
					fillClippedRect(58, 200, 61, 4, 0);
					break;
				}
			} else {
				fillClippedRect(58, 200, 61, 5, 0);
			}
			if (ammo > 0) {
				// maxAmmo must be non-zero here. With ammo 1 and maxAmmo 100 the length rounds to
				// 0, and the next line raises it to 1 so any remaining ammo stays visible.
				int l3 = (ammo * 61) / maxAmmo;
				if (l3 <= 0 && ammo > 0)
					l3 = 1;
				if (cooldownB % 150 < 100) {
					if (stage == 10) {
						switch (bossStage) {
						case 0:
							fillClippedRect(58, 200, l3, 1, 0x00A700);
							fillClippedRect(58, 201, l3, 1, 0x00B400);
							fillClippedRect(58, 202, l3, 1, 0x008800);
							fillClippedRect(58, 203, l3, 1, 0x009400);
							break;

						case 1:
							fillClippedRect(58, 200, l3, 1, 0xA7A700);
							fillClippedRect(58, 201, l3, 1, 0xB4B400);
							fillClippedRect(58, 202, l3, 1, 0x888800);
							fillClippedRect(58, 203, l3, 1, 0x949400);
							break;

						case 2:
							fillClippedRect(58, 200, l3, 1, 0xA70000);
							fillClippedRect(58, 201, l3, 1, 0xB40000);
							fillClippedRect(58, 202, l3, 1, 0x880000);
							fillClippedRect(58, 203, l3, 1, 0x940000);
							break;
						}
					} else {
						fillClippedRect(58, 200, l3, 1, 0xA70000);
						fillClippedRect(58, 201, l3, 1, 0xB40000);
						fillClippedRect(58, 202, l3, 1, 0x880000);
						fillClippedRect(58, 203, l3, 1, 0x940000);
					}
				} else {
					fillClippedRect(58, 200, l3, 1, 0xF3F3F3);
					fillClippedRect(58, 201, l3, 1, 0xFFFFFF);
					fillClippedRect(58, 202, l3, 1, 0xD4D4D4);
					fillClippedRect(58, 203, l3, 1, 0xE0E0E0);
				}
			}
		}

		if ((dirtyFlags & 16) != 0) {
			// Clears a 40-pixel strip and draws one icon per life, 8 pixels apart, so five icons
			// fill it.
			fillClippedRect(127, 6, 40, 19, 0x1B1F1C);
			for (int i = 0; i < daggers; i++)
				drawSpriteAt(643, 127 + i * 8, 6);

		}
		if ((dirtyFlags & 2) != 0) {
			// Draws one icon fewer than lives, 13 pixels apart; a count of 0 or 1 draws
			// none.
			for (int j = 0; j < lives - 1; j++)
				drawSpriteAt(648, 7 + j * 13, 6);

		}
		dirtyFlags = 0;
	}
	private void renderFrame(boolean flag) {
		// State 6 forces the flag passed to drawSortedActors to true.
		if (state == 6)
			flag = true;
		drawStatusBars();

		setClip(0, 32, screenWidth, 160);
		renderFrame();

		setClip(0, 32, screenWidth, 160);
		resetClip();
		enableClip();
		drawSortedActors(flag);
		// Camera values are fixed point with 8 fraction bits, and the arithmetic shift rounds
		// down; cameraX 4736 gives -4736 >> 8 = -19.
		int i = -cameraX >> 8;
		int j = -cameraY >> 8;

		setClip(0, 32, screenWidth, 160);
		drawHazardBlocks(backdropPhase, i, j);
		if (state == 5) {

			setClip(0, 32, screenWidth, 160);
			// Black bars grow from the top and bottom of the play area as stateTime rises; stateTime 320
			// gives bars 20 pixels high.
			fillClippedRect(0, 32, screenWidth, stateTime >> 4, 0);
			fillClippedRect(0, screenHeight - (stateTime >> 4) - 16, screenWidth, stateTime >> 4, 0);
			actors[0].stop();
		}
		if (menuSelection > 0 && state == 19)
			showMessage(menuSelection);
		// Shown for 300 of every 500 tick units, so the sprite blinks.
		if (stateTime % 500 > 200 && state == 2)
			drawSpriteAt(1398, (screenWidth >> 1) - 34, (screenHeight >> 1) - 6);
		if (stateTime % 500 > 200 && onGround) {
			audioPlayer.playAnimation(1432, false, false, 65536);
			audioPlayer.frame = stage != 5 ? 0 : 1;
			// levelData holds six ints per selected entry. Element 4 is compared with half of
			// mapWidth to put the sprite 58 pixels left or right of centre.
			if (levelData[selected * 6 + 4] < mapWidth >> 1)
				audioPlayer.place((screenWidth >> 1) - 58, (screenHeight >> 1) - 28, false);
			else
				audioPlayer.place((screenWidth >> 1) + 58, (screenHeight >> 1) - 28, false);
		}
		// Actor 0's horizontal position in whole pixels, compared below with the same levelData
		// element.
		int k = actors[0].x >> 8;
		if (comboCount > 1) {
			audioPlayer.playAnimation(2184, false, false, 65536);
			audioPlayer.frame = comboCount - 2;
			int l = 0;
			// Past 800, l alternates between 0 and 2 with the parity of bonusTimer, so the counter
			// jitters upward.
			if (bonusTimer > 800)
				l = bonusTimer % 2 << 1;
			audioPlayer.place((screenWidth >> 1) + bonusOffset, (screenHeight >> 1) - 10 - l, false);
			// Below 200 the second sprite is shown steadily; between 200 and 799 it appears only
			// for the upper half of each 100-unit cycle.
			if (bonusTimer < 800 && (bonusTimer % 100 > 50 || bonusTimer < 200)) {
				audioPlayer.playAnimation(2271, false, false, 65536);
				// The frame follows the combo band: 2 to 4 gives 0, 5 to 8 gives 1, 9 to 10 gives
				// 2.
				if (comboCount > 1 && comboCount <= 4)
					audioPlayer.frame = 0;
				else
				if (comboCount > 4 && comboCount <= 8)
					audioPlayer.frame = 1;
				else
				if (comboCount > 8 && comboCount <= 10)
					audioPlayer.frame = 2;
				audioPlayer.place((screenWidth >> 1) + bonusOffset + 4, (screenHeight >> 1) - 10, false);
			}
		}
		// Stages 2, 4, 6, 8 and 10 never show this sprite. Its side depends on whether actor 0 is
		// right or left of the levelData element.
		if (stateTime % 500 > 200 && idleTime > 3000 && stage != 2 && stage != 4 && stage != 6 && stage != 8 &&
				stage != 10 && state == 3)
			if (k > levelData[selected * 6 + 4]) {
				audioPlayer.playAnimation(1432, false, false, 65536);
				audioPlayer.frame = 2;
				audioPlayer.place((screenWidth >> 1) - 58, (screenHeight >> 1) - 28, true);
			} else {
				audioPlayer.playAnimation(1432, false, false, 65536);
				audioPlayer.frame = 2;
				audioPlayer.place((screenWidth >> 1) + 58, (screenHeight >> 1) - 28, false);
			}
		if (state == 6 || state == 20)
			setAlpha(355 - (stateTime >> 2));
		if (state == 8)
			fillClippedRect(0, 16, screenWidth, screenHeight - 16, 0);
		// Alpha rises from 0 once stateTime passes 2000; stateTime 2400 gives 400 >> 2 = 100.
		if (state == 18 && stateTime > 2000)
			setAlpha(stateTime - 2000 >> 2);

		// Pairs with the enableClip call made before the actors were drawn.
		disableClip();
	}
	private void showMessage(int i) {
		// Ids 1 to 13 mark bit 0x40 in dirtyFlags even though they draw no banner.
		if (i >= 1 && i <= 13)
			dirtyFlags |= 0x40;
		switch (i) {
		// Unlisted ids, including 1, return without drawing.
		default:
			return;

		case 21:
			drawBanner(18, 40, getText(64), 1);
			break;

		case 24:
			drawBanner(140, 40, getText(26), 0);
			break;

		case 23:
			drawBanner(140, 40, getText(25), 0);
			break;

		case 25:
			drawBanner(140, 40, getText(72), 1);
			break;

		case 22:
			drawBanner(4, 40, getText(24), 1);
			break;

		case 15:
			drawBanner(22, 40, getText(66), 1);
			break;

		case 14:
			drawBanner(22, 40, getText(65), 1);
			break;

		case 16:
			drawBanner(18, 40, getText(67), 1);
			break;

		case 17:
			drawBanner(18, 40, getText(68), 1);
			break;

		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			return;

		case 18:
			drawBanner(18, 40, getText(69), 1);
			break;

		case 19:
			drawBanner(18, 40, getText(70), 1);
			break;

		case 20:
			drawBanner(18, 40, getText(71), 1);
			break;
		}
	}
	// Draws a message box that opens horizontally a little more each call, then the wrapped text.
	private void drawBanner(int i, int j, String s, int k) {
		// Right-hand limit that the box must not cross.
		int l = screenWidth - 6;
		comboTimer += 10;
		int i1 = background.measureWidth(s, 0, s.length());
		// The text width is capped at screenWidth - 30, and longer text wraps within that width.
		if (i1 > screenWidth - 30)
			i1 = screenWidth - 30;
		int j1 = j;
		// Centres the box on x i, shifts it left to end at l, then keeps it at least 4 from the
		// left edge. With screenWidth 176, i 140 and width 100, k1 goes from 90 to 70.
		int k1 = i - i1 / 2;
		if (k1 + i1 > l)
			k1 = l - i1;
		if (k1 < 4)
			k1 = 4;
		int l1 = i1 + 4;
		int i2 = background.measureWrapped(s, 0, s.length(), i1, 1) + 5;
		// With width 100, l1 is 104 and comboTimer stops at 52, so the box opens fully on the
		// sixth call.
		if (comboTimer > l1 / 2) {
			comboTimer = l1 / 2;
			clamped = true;
		} else {
			clamped = false;
		}
		// The clip matches the currently open part of the box, so the text drawn afterwards is
		// revealed as the box widens.
		setClip(k1 + i1 / 2 - comboTimer - 1, j1 - 1, comboTimer * 2 + 2, i2 + 2 + 3);
		fillClippedRect(k1 + i1 / 2 - comboTimer - 1, j1 - 1, comboTimer * 2 + 2, i2 + 2, 0xFFFFFF);
		fillClippedRect(k1 + i1 / 2 - comboTimer, j1, comboTimer * 2, i2, 0);
		// A k above zero draws white text; otherwise the text is red.
		if (k > 0)
			background.setColor(255, 255, 255);
		else
			background.setColor(255, 0, 0);
		background.drawWrapped(s, 0, s.length(), i1, k1 + 1, j + 2, 0, 1);
	}
	private void drawMenu() {
		String s = new String();
		int i = 1;
		int j = 0;
		int k = 13;
		int l = 13;
		int i1 = 20;
		setClip(0, 0, screenWidth, screenHeight);
		fillClippedRect(0, 0, screenWidth, screenHeight, 0);
		fillClippedRect(0, 0, screenWidth, 23, 0xFFFFFF);
		fillClippedRect(1, 1, 174, 21, 0x3A3D3E);
		fillClippedRect(0, 43, screenWidth, 1, 0xFFFFFF);
		fillClippedRect(0, 140, screenWidth, 1, 0xFFFFFF);
		fillClippedRect(0, 180, screenWidth, 1, 0xFFFFFF);
		background.setColor(255, 255, 255);
		// k: marker x on the progress track, j: number of filled dots, l/i1: highlighted column
		switch (stage) {
		// Stage 0 shows a still marker and no filled dots.
		case 0:
			k = 13;
			i = 1;
			l = 11;
			i1 = 23;
			s = getText(0);
			break;

		case 1:
			// The marker moves one pixel per 64 tick units and is capped 24 pixels past its start;
			// tick 640 puts it at 23.
			k += (stateTime * 4) >> 8;
			if (k > 37)
				k = 37;
			// Stage 1 fills a dot every 128 tick units up to 6; later stages fill one per 64
			// units, each cap adding six dots.
			j = stateTime >> 7;
			if (j > 6)
				j = 6;
			i = 2;
			i1 = 20;
			l = 33;
			s = getText(1);
			break;

		case 3:
			k = 37 + ((stateTime * 4) >> 8);
			if (k > 61)
				k = 61;
			j = stateTime >> 6;
			if (j > 12)
				j = 12;
			i = 3;
			i1 = 20;
			l = 56;
			s = getText(2);
			break;

		case 5:
			k = 61 + ((stateTime * 4) >> 8);
			if (k > 85)
				k = 85;
			j = stateTime >> 6;
			if (j > 18)
				j = 18;
			i = 4;
			i1 = 30;
			l = 73;
			s = getText(3);
			break;

		case 7:
			k = 85 + ((stateTime * 4) >> 8);
			if (k > 109)
				k = 109;
			j = stateTime >> 6;
			if (j > 24)
				j = 24;
			i = 5;
			i1 = 33;
			l = 100;
			s = getText(4);
			break;

		case 9:
			k = 109 + ((stateTime * 4) >> 8);
			if (k > 133)
				k = 133;
			j = stateTime >> 6;
			if (j > 30)
				j = 30;
			i = 6;
			i1 = 36;
			l = 129;
			s = getText(5);
			break;
		}
		fillClippedRect(l, 44, i1, 96, 0x520000);
		fillClippedRect(l, 44, 1, 96, 0x06467A72);
		fillClippedRect(l + i1, 44, 1, 96, 0x06467A72);
		drawSpriteAt(866, 13, 51);
		// The track has 38 dots 4 pixels apart starting at x 13; the first j are white and the
		// rest grey.
		for (int k1 = j; k1 < 38; k1++)
			fillClippedRect(k1 * 4 + 13, 122, 2, 2, 0x929292);

		for (int l1 = 0; l1 < j; l1++)
			fillClippedRect(l1 * 4 + 13, 122, 2, 2, 0xFFFFFF);

		if (stateTime % 400 > 200)
			drawSpriteAt(648, k, 118);
		// The heading is text 107, a space and the stage number i.
		background.drawText((new StringBuffer()).append(getText(107)).append(" ").append(i).toString(), 0,
				(new StringBuffer()).append(getText(107)).append(" ").append(i).toString().length(), screenWidth >> 1, 8, 1);

		background.drawText(s, 0, s.length(), screenWidth >> 1, 28, 1);
		drawSpriteAt(1166, 2, 138);
		String s1 = " ";
		// Stages without a description here fall back to a single space.
		if (stage == 0)
			s1 = getText(6);
		if (stage == 1)
			s1 = getText(7);
		if (stage == 3)
			s1 = getText(8);
		if (stage == 5)
			s1 = getText(9);
		if (stage == 7)
			s1 = getText(10);
		if (stage == 9)
			s1 = getText(11);
		int j1 = hudLayer.measureWrapped(s1, 0, s1.length(), 108, 1);
		// Wraps the description at 108 pixels and centres it vertically on y 162 using half its
		// measured height.
		hudLayer.drawWrapped(s1, 0, s1.length(), 108, 68, 162 - (j1 >> 1), 0, 1);

		drawSpriteAt(638, 0, 192);
		getText(99).length();
		hudLayer.drawSoftKey(99, 152);
		getText(100).length();
		hudLayer.drawSoftKey(100, 22);
	}

    /*
    * Draws the game's full-screen canvas for each display state and advances a short timed sequence.
    * drawScreen treats state as a state code and picks a painter: 14 shows the intro or
    * game-over screen, 16 the menu, 17 the results screen, 20/22/23/24 scene A, 25/26/27/29 scene B,
    * and anything else gameplay. The painters share fields: background and hudLayer draw text,
    * screenWidth and screenHeight give the size, stateTime drives every animation, and cameraX and y
    * hold the scroll offset scaled by 256. updateTimer adds elapsed time to distance2 and moves
    * gameState on, ending the sequence with stopMusic followed by setState(8192).
    */
    /**
    * 游戏核心画布。
    */
    public int[] workTable = new int[512];
    public long lastTick;
    public boolean suspended;
    public int pressedKeys;
    public int heldKeys;
    /**
     * Scroll distance for the scrolling end screen; drawEndScreen shifts it right by 6, so each 64
     * units move the text up one pixel.
     */
    public int distance2;
    /**
     * Filled by initCheatSequence after loadConfig succeeds.
     */
    /**
     * Keys that must be pressed in order on state 6. cheatIndex counts how many have matched so
     * far, and four matches complete it.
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
            if (extraLife) {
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
            audioPlayer.place(screenWidth >> 1, 139, false);
        } else {
            background.drawText(getText(38), 0, getText(38).length(), 20, 56, 0);
            background.drawText(": " + formatTime(elapsedTime), 0, (": " + formatTime(elapsedTime)).length(), 120, 56, 0);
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
            // With continues left there are two soft keys, one at each edge; without continues there
            // is a single soft key at the left.
            if (continues > 0) {
                String string = getText(33) + " : " + continues;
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
        i2 = (-cameraY) >> 8;
        setClip(0, 32, screenWidth, 160);
        drawHazardBlocks(backdropPhase, i, i2);
        // i2 falls from 150 to 0 between stateTime 700 and 1300, sliding both sprites to rest. At
        // i2 150 the first sprite is at (89, -180); at 0 it is at (14, 120), and the second is at
        // (100, 40).
        if (state == 20 && stateTime >= 700) {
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
        if (state == 22) {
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
        if (state == 23) {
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
                fillClippedRect(0, 42, 130, 40, -16777216);
                fillClippedRect(0, 42, 130, 1, -1);
                fillClippedRect(0, 82, 130, 1, -1);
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
        if (state == 24) {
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
        if (state == 20 && stateTime < 700) {
            setAlpha(280 - (stateTime >> 1));
        }
        // Restores the plain font, because the branches above switch to bold.
        background.setFont(Font.getFont(64, 0, 8));
        disableClip();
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
        i2 = (-cameraY) >> 8;
        setClip(0, 32, screenWidth, 160);
        drawHazardBlocks(backdropPhase, i, i2);
        if (state == 25) {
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
        if (state == 27) {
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
        if (state == 26) {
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
        disableClip();
    }
    /**
     * Checks the codes in order and falls through to renderFrame for any code not listed.
     */
    private void drawScreen(final boolean z) {
        if (state == 14) {
            drawIntro();
        } else if (state == 16) {
            drawMenu();
        } else if (state == 17) {
            drawFinished();
        } else if (state == 20 || state == 22 || state == 23 || state == 24) {
            drawSceneA(z);
        } else if (state == 25 || state == 26 || state == 27 || state == 29) {
            drawSceneB(z);
        } else {
            renderFrame(z);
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
        distance2 += n;
        // This check runs before the 14-to-15 transition below, so a sequence that just entered 15
        // is first tested on the next call.
        if (gameState == 15 && distance2 > 400) {
            stopMusic();
            setState(8192);
        }
        // The shift binds looser than the minus, so the limit is (screenHeight - 20) * 64; a
        // screen height of 208 gives 12032. The timer is not cleared on this transition, so it is
        // already past 400 and state 15 ends on the next call, as far as this method goes.
        if (gameState == 14 && distance2 > screenHeight - 20 << 6) {
            gameState = 15;
        }
        if (gameState == 9 && distance2 > 400) {
            stopMusic();
            setState(8192);
        }
    }

    /*
    * A full-screen Nokia canvas whose initResources sets up two Layer text helpers, picks the
    * starting main-menu cursor and pre-measures wrapped help and menu texts, while releaseResources2
    * tears the same things down. Layer does all text work. It word-wraps strings into lines whose
    * height comes from the current font, or from fixed fallback metrics when no font is set. It draws
    * each line with optional alignment and a drop shadow, clipped to the owner's clip fields. It also
    * cuts soft-key icons out of backgroundImage. Switching a Layer's font or active index always runs
    * stepPhase on the previously active index first.
    */
    public Layer fontRenderer;
    public Layer softKeys;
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
    private void initResources() throws Exception {
        // The fontRenderer font must be set before the measureWrapped calls below, or they would
        // use the fallback metrics of 6 px lines and 4 px per character.
        modeBits = 4096;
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
        // The cursor is 0 when continueStage is positive, otherwise 1, and lives > 0 overrides both
        // to 2.
        mainMenuCursor = continueStage > 0 ? 0 : 1;
        if (lives > 0) {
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
    // A text helper's id is an animation record: activate loads it and deactivate releases it.
    private static void runPhase(GameCanvas canvas, int id) throws Exception {
        canvas.loadGroup(id, false);
    }

    private static void stepPhase(GameCanvas canvas, int id) {
        canvas.unloadGroup(id);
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
                // No font set: draw the given part of the text with the default font, split after
                // 10 characters, its bottom left corner at x, y
                text = text.substring(start, start + length);
                boolean tempClip = owner.clipEnabled;
                owner.clipEnabled = false;
                owner.clipEnabled = tempClip;
                
                owner.canvasGraphics.setClip(0, 0, owner.getWidth(), owner.getHeight());
                owner.canvasGraphics.setFont(defaultFont);
                
                if (text.length() < 11) {
                    owner.canvasGraphics.drawString(text, x, y, 36);
                } else {
                    // Strings of 11 or more characters become two lines: the first 10 characters,
                    // then the rest 20 px lower.
                    String topLine = text.substring(0, 10);
                    owner.canvasGraphics.drawString(topLine, x, y, 36);
                    
                    String bottomLine = text.substring(10, text.length());
                    owner.canvasGraphics.drawString(bottomLine, x, y + 20, 36);
                }
            }
        }
    }

    /*
    * Drives the game's menu screens on a Nokia full-screen canvas: key presses move cursors and
    * scroll positions, switch gameState, and start, continue, configure or quit the game. handleKey
    * receives each press, updates the cursor and scroll fields shared by every screen, and on a
    * select press calls handleAction, which acts on the highlighted entry and then asks for a redraw.
    * The draw methods read the same fields to paint a framed panel, text rows and a triangle cursor.
    * Scroll values are bounded below in handleKey but only capped above when a screen is drawn.
    */
    // Key handling, menu actions and the info, about, options and level select screens
    // of the game canvas.
    public int cameraMinX;
    public int pendingAction;
    /**
     * Level-select row, 0 to 3 with wrap-around: row 0 picks the level and rows 1 to 3 toggle
     * option1On, option2On and option3On.
     */
    public int settingsCursor;
    /**
     * Last key code handled. While it is positive (the numeric keys 50 to 56), handleKey returns
     * at once, and it never lowers the value itself.
     */
    /**
     * Cleared to 0 at the end of every drawCurrentScreen call, whatever the state.
     */
    public int drawFlag;
    public int creditsScroll;
    public int cheatIndex;
    /**
     * Selected entry in the level list, 0 to 10, matching the 11 labels built in drawLevelSelect.
     */
    public int levelCursor;
    public boolean option2On;
    public boolean option1On;
    /**
     * Loaded when the image screen opens and set to null when the right soft key returns to the
     * main menu.
     */
    public Image aboutImage;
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
            // Left moves up the menu, skipping hidden entries. From 3 it goes to 2; if animB is
            // false or lives < 1 it drops to 1. From 1 it goes to 0; if continueStage <= 0 it wraps
            // to 6.
            if (i == -3 || i == 52) {
                if (--mainMenuCursor < 0) {
                    mainMenuCursor = 6;
                }
                if (mainMenuCursor == 2 && (!animB || lives < 1)) {
                    mainMenuCursor = 1;
                }
                if (mainMenuCursor == 0 && continueStage <= 0) {
                    mainMenuCursor = 6;
                }
            }
            // Right moves down the menu with the same skips, checked in the opposite order. From 6
            // it wraps to 0, then goes to 1 when continueStage is 0 or less; from 1 it goes to 2, then to
            // 3 when entry 2 is hidden.
            if (i == -4 || i == 54) {
                if (++mainMenuCursor > 6) {
                    mainMenuCursor = 0;
                }
                if (mainMenuCursor == 0 && continueStage <= 0) {
                    mainMenuCursor = 1;
                }
                if (mainMenuCursor == 2 && (!animB || lives < 1)) {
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
                continues = 3;
                gameState = 14;
                playMusic(5);
                distance2 = 0;
                continueStage = 0;
            }
        }
        if (i == -6 || i == 53 || rawKeyCode == 8 || i == 53) {
            if (gameState == 11) {
                exiting = true;
            }
        }
        // Any select press also runs handleAction for the state as it stands after the blocks
        // above.
        if (i == -6 || i == 53 || rawKeyCode == 8 || i == 53) {
            handleAction();
        }
        // On the main menu, the right soft key acts like entry 2 when that entry is available.
        if (i == -7 && gameState == 2 && animB && lives > 0) {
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
                    // Continue: the saved value in continueStage becomes the starting stage, and state 9
                    // is entered with counters cleared.
                    case 0:
                        releaseResources();
                        stage = continueStage;
                        gameState = 9;
                        distance2 = 0;
                        hudTimer = 0;
                        continueStage = 0;
                        break;
                    case 1:
                        // New game asks for confirmation through state 10 only when there is saved
                        // progress in continueStage or lives; otherwise it resets the same values
                        // that the state-10 confirm does.
                        if (continueStage > 0 || lives > 0) {
                            gameState = 10;
                        } else {
                            releaseResources();
                            stage = 0;
                            continues = 3;
                            gameState = 14;
                            playMusic(5);
                            distance2 = 0;
                            continueStage = 0;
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
                    continueStage = 0;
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
        fontRenderer.drawWrapped(getText(88), 0, getText(88).length(), screenWidth - 8, 4, 104 + scrollOffset, 0, 1);
        fontRenderer.drawText(getText(89), 0, getText(89).length(), 4, 114 + item0Width + scrollOffset, 0);
        fontRenderer.drawWrapped(getText(90), 0, getText(90).length(), screenWidth - 8, 4, 128 + item0Width + scrollOffset, 0, 1);
        fontRenderer.drawText(getText(91), 0, getText(91).length(), 4, 138 + item0Width + item1Width + scrollOffset, 0);
        fontRenderer.drawWrapped(getText(92), 0, getText(92).length(), screenWidth - 8, 4, 152 + item0Width + item1Width + scrollOffset, 0, 1);
        fontRenderer.drawText(getText(93), 0, getText(93).length(), 4, 162 + item0Width + item1Width + item2Width + scrollOffset, 0);
        fontRenderer.drawWrapped(getText(94), 0, getText(94).length(), screenWidth - 8, 4, 176 + item0Width + item1Width + item2Width + scrollOffset, 0, 1);
        fontRenderer.drawText(getText(95), 0, getText(95).length(), 4, 186 + item0Width + item1Width + item2Width + item3Width + scrollOffset, 0);
        fontRenderer.drawWrapped(getText(96), 0, getText(96).length(), screenWidth - 8, 4, 200 + item0Width + item1Width + item2Width + item3Width + scrollOffset, 0, 1);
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
        canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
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

    /*
    * Draws the game's menu, result and end screens and runs a timed intro sequence on a Nokia
    * full-screen canvas. drawCurrentScreen chooses a screen from gameState, and every screen draws
    * through the shared screenWidth, screenHeight and the fontRenderer and softKeys layers. initText
    * must run before the intro: it builds textRenderer, passes the intro sprite ids to handleCommand
    * and sets the 24.8 fixed-point start positions. After that, updateState moves phase forward on
    * stateTimer, drawSplash paints whatever the current phase shows, handleKeyPress jumps phases
    * ahead, and unloadImages releases the sprites at the end.
    */
    public int lastKeyCode;
    public int scrollX;
    public int scrollY;
    /**
     * Sum of deltaTime since the current intro phase began; every phase change resets it to 0.
     */
    public int stateTimer;
    /**
     * Intro step, run in the order -1, -2, 0, 3, 5, 7, 9, 10, 11, 12; updateState, drawSplash and
     * handleKeyPress all branch on it.
     */
    public int phase;
    /**
     * Fixed-point x of the title slide-in during phase 11; it is zeroed when phase 11 begins.
     */
    public int textX;
    // Intro sprite positions, 24.8 fixed point
    public int logoX1;
    public int logoY1;
    public int logoX2;
    public int logoY2;
    public int logoX3;
    public int logoY3;
    public Layer textRenderer;
    /**
     * Drawn centred on white in phase -1; logoImageAlt takes its place in phase -2.
     */
    public Image logoImage;
    public Image logoImageAlt;
    /**
     * With draw true the backdrop sprites and title are repainted first; with false only the
     * bottom bar, the centred tab and its label are redrawn.
     */
    private void drawMenuScreen(boolean draw) {

        String label = "";

        if (draw) {
            setClip(0, 0, screenWidth, screenHeight);
            drawSpriteAt(1295, 0, 0);
            drawSpriteAt(374, 0, 0);
            drawSpriteAt(1403, (screenWidth - 174) >> 1, 14);
            setClip(0, 0, screenWidth, screenHeight);
        }
        // A one-pixel white rule sits above an 11-pixel black bar across the bottom edge, the area
        // the soft keys use.
        fillClippedRect(0, screenHeight - 12, screenWidth, 1, 0xFFFFFFFF);
        fillClippedRect(0, screenHeight - 11, screenWidth, 11, 0);

        getText(103).length();
        // Passing 2 as textX puts the icon on the left, because it is less than half the width.
        softKeys.drawSoftKey(103, 2);
        // The right-hand key 101 appears only when animB is set and lives is positive.
        if (animB && lives > 0) {
            getText(101).length();
            softKeys.drawSoftKey(101, screenWidth - 2);
        }

        fillClippedRect((screenWidth - 78) >> 1, screenHeight - 19, 78, 1, 0xFF000000);
        fillClippedRect((screenWidth - 82) >> 1, screenHeight - 18, 82, 1, 0xFF000000);
        fillClippedRect((screenWidth - 84) >> 1, screenHeight - 17, 84, 2, 0xFF000000);
        fillClippedRect((screenWidth - 86) >> 1, screenHeight - 15, 86, 16, 0xFF000000);

        fillClippedRect((screenWidth - 78) >> 1, screenHeight - 19, 78, 1, 0xFFFFFFFF);
        fillClippedRect((screenWidth - 82) >> 1, screenHeight - 18, 2, 1, 0xFFFFFFFF);
        fillClippedRect(((screenWidth - 82) >> 1) + 80, screenHeight - 18, 2, 1, 0xFFFFFFFF);
        fillClippedRect((screenWidth - 86) >> 1, screenHeight - 15, 1, 16, 0xFFFFFFFF);
        fillClippedRect(((screenWidth - 86) >> 1) + 85, screenHeight - 15, 1, 16, 0xFFFFFFFF);
        fillClippedRect((screenWidth - 84) >> 1, screenHeight - 17, 1, 2, 0xFFFFFFFF);
        fillClippedRect(((screenWidth - 84) >> 1) + 83, screenHeight - 17, 1, 2, 0xFFFFFFFF);
        fontRenderer.setColor(0xFF, 0xFF, 0xFF);
        // State 2 shows the selectable item between arrows; state 9 shows text 61 alone in the
        // same place.
        if (gameState == 2) {
            int behavior;
            // Cursor values 0 to 6 map to text ids 51, 52, 53, 60, 55, 56 and 57; cursor 3 uses
            // 60, not 54.
            switch (mainMenuCursor) {
                case 0:
                    behavior = 51;
                    label = getText(behavior);
                    break;
                case 1:
                    behavior = 52;
                    label = getText(behavior);
                    break;
                case 2:
                    behavior = 53;
                    label = getText(behavior);
                    break;
                case 3:
                    behavior = 60;
                    label = getText(behavior);
                    break;
                case 4:
                    behavior = 55;
                    label = getText(behavior);
                    break;
                case 5:
                    behavior = 56;
                    label = getText(behavior);
                    break;
                case 6:
                    behavior = 57;
                    label = getText(behavior);
                    break;

                default:
                    break;
            }
            // Mode 1 centres the label on screenWidth / 2.
            fontRenderer.drawText(label, 0, label.length(), screenWidth >> 1, screenHeight - 15, 1);
            // Selection arrows on both sides of the menu item
            fillClippedRect((screenWidth >> 1) - 34 - 5, screenHeight - 13, 1, 6, 0xFFFFFF);
            fillClippedRect((screenWidth >> 1) - 35 - 5, screenHeight - 12, 1, 4, 0xFFFFFF);
            fillClippedRect((screenWidth >> 1) - 36 - 5, screenHeight - 11, 1, 2, 0xFFFFFF);
            fillClippedRect((screenWidth >> 1) + 32 + 5, screenHeight - 13, 1, 6, 0xFFFFFF);
            fillClippedRect((screenWidth >> 1) + 33 + 5, screenHeight - 12, 1, 4, 0xFFFFFF);
            fillClippedRect((screenWidth >> 1) + 34 + 5, screenHeight - 11, 1, 2, 0xFFFFFF);
        } else {
            fontRenderer.drawText(getText(61), 0, getText(61).length(), screenWidth >> 1, screenHeight - 15, 1);
        }
    }
    private void drawResultScreen(boolean draw) {
        if (draw) {
            setClip(0, 0, screenWidth, screenHeight);
            drawSpriteAt(1295, 0, 0);
            drawSpriteAt(374, 0, 0);
            drawSpriteAt(1403, (screenWidth - 174) >> 1, 14);
            setClip(0, 0, screenWidth, screenHeight);
        }
        fontRenderer.setColor(0xFF, 0xFF, 0xFF);
        if (gameState == 10) {
            setClip(0, (screenHeight * 3 >> 2) - 11, screenWidth, 42);
            fillClippedRect(0, (screenHeight * 3 >> 2) - 11, screenWidth, 1, 0xFFFFFFFF);
            fillClippedRect(0, (screenHeight * 3 >> 2) - 10, screenWidth, 40, 0);
            fillClippedRect(0, (screenHeight * 3 >> 2) + 30, screenWidth, 1, 0xFFFFFFFF);
            // A maxWidth of screenWidth - 10 leaves about 5 pixels on each side; mode 1 centres
            // every wrapped line and adds 1 pixel between lines.
            fontRenderer.drawWrapped(getText(97), 0, getText(97).length(), screenWidth - 10, screenWidth >> 1, (screenHeight * 3 >> 2) - 8, 1, 1);
        } else {
            setClip(0, (screenHeight * 3 >> 2) - 9, screenWidth, 30);
            fillClippedRect(0, (screenHeight * 3 >> 2) - 9, screenWidth, 1, 0xFFFFFFFF);
            fillClippedRect(0, (screenHeight * 3 >> 2) - 8, screenWidth, 28, 0);
            fillClippedRect(0, (screenHeight * 3 >> 2) + 20, screenWidth, 1, 0xFFFFFFFF);
            fontRenderer.drawText(getText(98), 0, getText(98).length(), screenWidth >> 1, (screenHeight * 3 >> 2) - 8, 1);
        }

        // The clip shrinks to the bottom 12 rows so only the bar is repainted.
        setClip(0, screenHeight - 12, screenWidth, 12);
        fillClippedRect(0, screenHeight - 12, screenWidth, 1, 0xFFFFFFFF);
        fillClippedRect(0, screenHeight - 11, screenWidth, 11, 0);
        getText(104).length();
        // Key 104 goes on the left and 105 on the right; both are 11-pixel icons.
        softKeys.drawSoftKey(104, 2);
        getText(105).length();
        softKeys.drawSoftKey(105, screenWidth - 2);

    }
    private void drawEndScreen() {
        setClip(0, 0, screenWidth, screenHeight);
        fillClippedRect(0, 0, screenWidth, screenHeight, 0);
        // The bottom 10 rows stay outside the clip so the scrolling text never covers the bar
        // area.
        setClip(0, 0, screenWidth, screenHeight - 10);
        fontRenderer.setColor(0xFF, 0xFF, 0xFF);
        int offsetY;
        // State 15 pins the text at y 10. State 14 scrolls it: with screenHeight 208 and distance2
        // 6400, the shift is 100 and the text starts at y 98.
        if (gameState == 15) {
            offsetY = 10;
        } else {
            // Text scrolls up as distance2 grows
            offsetY = screenHeight - 10 - (distance2 >> 6);
        }
        String text = getText(27);
        fontRenderer.drawWrapped(text, 0, text.length(), screenWidth - 16, screenWidth >> 1, offsetY, 1, 1);

        setClip(0, 0, screenWidth, screenHeight);
        // The clip opens to the full screen again so the bottom line can be drawn below the text
        // area.
        if (gameState == 15) {
            fontRenderer.drawText(getText(61), 0, getText(61).length(), screenWidth >> 1, screenHeight - 15, 1);
        } else {
            getText(100).length();
            softKeys.drawSoftKey(100, 2);
        }
    }
    /**
     * The draw flag is handed to the screens that take it; the level select and end screens always
     * repaint in full.
     */
    private void drawCurrentScreen(boolean draw) {
        setClip(0, 0, screenWidth, screenHeight);
        switch (gameState) {
            case 2:
            case 9:
                drawMenuScreen(draw);
                break;
            case 5:
                drawInfoScreen(draw);
                break;
            case 6:
                drawAboutScreen(draw);
                break;
            case 10:
            case 11:
                drawResultScreen(draw);
                break;
            case 12:
                drawOptionsScreen(draw);
                break;
            case 13:
                drawLevelSelect();
                break;
            case 14:
            case 15:
                drawEndScreen();
                break;
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            default:
                break;
        }
        drawFlag = 0;
    }
    private void initText() throws Exception {

        // reset must come before setFont: a new Layer starts with state 0, and without reset
        // setFont would call stepPhase on id 0.
        textRenderer = new Layer();

        textRenderer.reset();
        // Proportional face, plain style, small size, using the MIDP Font constants.
        textRenderer.setFont(Font.getFont(64, 0, 8));
        {
            // These are the sprite ids that drawSplash and the menu screens draw later;
            // unloadImages releases all of them except 1295.
            handleCommand(1295, false);
            handleCommand(803, false);
            handleCommand(698, false);
            handleCommand(151, false);
            handleCommand(511, false);
            handleCommand(374, false);
            handleCommand(1403, false);

            // Positions are pixels shifted left by 8, so 75 << 8 is 19200. The y values of -50
            // start two sprites above the top edge, and 208 starts the third at the bottom.
            logoX1 = 75 << 8;
            logoY1 = -50 << 8;
            logoX2 = 101 << 8;
            logoY2 = -50 << 8;
            logoX3 = 42 << 8;
            logoY3 = 208 << 8;
            // Sprite 1295 starts one full screen height below its resting row 0.
            fadeLevel = screenHeight << 8;
            setDrawParams(0xFFFFFF, 0, 0, screenWidth, screenHeight);

            playMusic(4);
        }
    }
    /**
     * Releases the intro sprites, keeps 1295, and then steps textRenderer out of any held id.
     */
    private void unloadImages() {
        unloadImage(1403);
        unloadImage(374);
        unloadImage(511);
        unloadImage(151);
        unloadImage(698);
        unloadImage(803);
        textRenderer.deactivate();
    }
    /**
     * Holds last 1500, 3500 and 1500 units of stateTimer for phases -1, -2 and 0; then sprites
     * move in 1/256-pixel steps scaled by deltaTime. At 40 across and 120 down per unit, a
     * deltaTime of 50 moves a sprite about 8 pixels left and 23 down.
     */
    private void updateState(int deltaTime) throws Exception {
        stateTimer += deltaTime;
        if (phase == -1) {
            if (stateTimer >= 1500) {
                phase = -2;
                stateTimer = 0;
            }
        } else if (phase == -2) {
            if (stateTimer >= 3500) {
                phase = 0;
                stateTimer = 0;
            }
        } else if (phase == 0) {
            if (stateTimer >= 1500) {
                phase = 3;
                stateTimer = 0;
            }
        } else if (phase == 3) {

            // fadeLevel falls by 25 per unit in every phase from 3 to 9. From 208 << 8 = 53248,
            // that takes about 2130 units of time.
            fadeLevel += -25 * deltaTime;
            logoX1 += -40 * deltaTime;
            logoY1 += 120 * deltaTime;

            // 24320 is 95 << 8, so the second sprite starts falling once the first passes row 95;
            // at 29440 (row 115) the first snaps to its resting place.
            if (logoY1 > 24320) {
                logoX2 += -40 * deltaTime;
                logoY2 += 120 * deltaTime;
            }
            if (logoY1 > 29440) {
                logoX1 = 20 << 8;
                logoY1 = 115 << 8;
                stateTimer = 0;
                phase = 5;
            }
        } else if (phase == 5) {

            fadeLevel += -25 * deltaTime;
            logoX2 += -40 * deltaTime;
            logoY2 += 120 * deltaTime;

            // 17664 is row 69, where the second sprite snaps to (60, 69).
            if (logoY2 > 17664) {
                logoX2 = 60 << 8;
                logoY2 = 69 << 8;
                stateTimer = 0;
                phase = 7;
            }
        } else if (phase == 7) {

            fadeLevel += -25 * deltaTime;
            logoX3 += 40 * deltaTime;
            logoY3 += -120 * deltaTime;

            // The third sprite rises from the bottom until it passes row 24 (6144), then snaps to
            // (104, 24).
            if (logoY3 < 6144) {
                logoX3 = 104 << 8;
                logoY3 = 24 << 8;
                stateTimer = 0;
                phase = 9;
            }
        } else if (phase == 9) {

            fadeLevel += -25 * deltaTime;

            // Below 15360, row 60, all three sprites slide off sideways while sprite 1295 finishes
            // rising.
            if (fadeLevel < 15360) {
                logoX1 += 120 * deltaTime;
                logoX2 += -120 * deltaTime;
                logoX3 += 120 * deltaTime;
            }
            // Clamping to 0 makes sprite 1295 rest exactly at the top edge.
            if (fadeLevel <= 0) {
                fadeLevel = 0;
                stateTimer = 0;
                phase = 10;
            }

        } else if (phase == 10) {

            if (stateTimer > 800) {
                stateTimer = 0;
                textX = 0;
                phase = 11;
            }

        } else if (phase == 11) {

            // Over the 500 units of phase 11 textX grows by about 35000, about 136 pixels.
            textX += 70 * deltaTime;
            if (stateTimer > 500) {
                stateTimer = 0;
                phase = 12;
            }
        } else if (phase == 12 && stateTimer >= 2400) {
            // setState(4096) is reached only after 2400 units in phase 12.
            setState(4096);
        }

    }
    /**
     * Phases -1 and -2 fill white and centre a logo on (88, 104), the middle of a 176 by 208 area.
     * Phase 0 shows sprite 803 centred for a height of 56 and returns early. Later phases paint
     * black with sprite 374 at the top, then draw the moving sprites below row 11.
     */
    private void drawSplash() {

        setClip(0, 0, screenWidth, screenHeight);
        {
            if (phase == -1) {
                canvasGraphics.setClip(0, 0, 176, 208);
                canvasGraphics.setColor(0xFF, 0xFF, 0xFF);
                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                canvasGraphics.drawImage(logoImage, 88 - logoImage.getWidth() / 2, 104 - logoImage.getHeight() / 2, 0);
            } else if (phase == -2) {
                canvasGraphics.setClip(0, 0, 176, 208);
                canvasGraphics.setColor(0xFF, 0xFF, 0xFF);
                canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
                canvasGraphics.drawImage(logoImageAlt, 88 - logoImageAlt.getWidth() / 2, 104 - logoImageAlt.getHeight() / 2, 0);
            } else if (phase == 0) {
                fillClippedRect(0, 0, screenWidth, screenHeight, 0xFFFFFFFF);
                drawSpriteAt(803, 8, (screenHeight - 56) >> 1);
                return;
            } else {
                fillClippedRect(0, 0, screenWidth, 11, 0xFF000000);
                fillClippedRect(0, 11, screenWidth, screenHeight - 11, 0xFF000000);
                drawSpriteAt(374, 0, 0);
            }

            // The sprites are clipped below the top 11 rows so they never cover sprite 374.
            setClip(0, 11, screenWidth, screenHeight - 11);
            if (phase == 3) {

                // Later calls draw over earlier ones, so sprite 511 appears on top of 151, and
                // both on top of 1295.
                drawSpriteAt(1295, 0, fadeLevel >> 8);
                drawSpriteAt(151, logoX2 >> 8, logoY2 >> 8);
                drawSpriteAt(511, logoX1 >> 8, logoY1 >> 8);
            } else if (phase == 5) {

                drawSpriteAt(1295, 0, fadeLevel >> 8);
                drawSpriteAt(151, logoX2 >> 8, logoY2 >> 8);
                drawSpriteAt(511, logoX1 >> 8, logoY1 >> 8);
            } else if (phase == 7) {

                drawSpriteAt(1295, 0, fadeLevel >> 8);
                drawSpriteAt(698, logoX3 >> 8, logoY3 >> 8);
                drawSpriteAt(151, logoX2 >> 8, logoY2 >> 8);
                drawSpriteAt(511, logoX1 >> 8, logoY1 >> 8);
            } else if (phase == 9) {

                drawSpriteAt(1295, 0, fadeLevel >> 8);
                drawSpriteAt(698, logoX3 >> 8, logoY3 >> 8);
                drawSpriteAt(151, logoX2 >> 8, logoY2 >> 8);
                drawSpriteAt(511, logoX1 >> 8, logoY1 >> 8);
            } else if (phase == 10) {
                drawSpriteAt(1295, 0, 0);
            } else if (phase == 11) {
                int verGap = textX >> 8;
                drawSpriteAt(1295, 0, 0);
                // The title's left edge is textX - 174 pixels, so it slides in from off the left
                // side of the screen.
                drawSpriteAt(1403, verGap - 174, 14);
            } else if (phase == 12) {
                drawSpriteAt(1295, 0, 0);
                // Phase 12 holds the title centred for its 174-pixel width, the same place as on
                // the menu screens.
                drawSpriteAt(1403, (screenWidth - 174) >> 1, 14);
            }

        }

    }
    // Skips ahead in the intro sequence
    private void handleKeyPress(int keyCode, int keyChar) throws Exception {
        // The ifs run in sequence, so a single press in phase -1 falls through -2 and 0 and stops
        // at phase 3. Any other phase jumps straight to 12. The timer is reset only when not
        // already in 12, so repeated presses there do not delay setState.
        if (keyCode == -6 || keyCode == 53 || keyChar == 8 || keyCode == 53) {
            if (phase == -1) {
                phase = -2;
                stateTimer = 0;
            }
            if (phase == -2) {
                phase = 0;
                stateTimer = 0;
            }
            if (phase == 0) {
                phase = 3;
                stateTimer = 0;
                return;
            }
            if (phase != 12) {
                stateTimer = 0;
            }
            phase = 12;

        }
    }

    /*
    * A full-screen Nokia canvas that runs a game loop by having each paint queue run() again through
    * Display.callSerially. Each run measures the time since the last frame and caps it at 500 ms. It
    * then either pops one queued command, while deferredMode is on and a progress bar is drawn, or
    * advances the game state, and finally forces a repaint. Key events are mapped and forwarded. A
    * key pressed while paused3 is set resumes the loop. Any exception while stepping sets exiting,
    * which ends the MIDlet. Every entry point is synchronized on the canvas, so the loop, painting,
    * key events and visibility callbacks never interleave on shared fields.
    */
    public GameCanvas(AppMain appMain) {
        this.queueEnd = 0;
        this.queueStart = 0;
        this.deferredMode = false;
        this.currentTrack = -1;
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
        this.enemyPos = new short[50][4];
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
            // Errors from loadQueuedImage are swallowed so loading carries on. Errors from stepState
            // reach the outer catch and set exiting.
            if (this.deferredMode) {
                try {
                    this.loadQueuedImage();
                } catch (Exception exception) {}
            } else {
                this.stepState(n);
            }
        } catch (Exception exception) {
            this.exiting = true;
        }
        // Returning here skips the repaint, so no further run is queued.
        if (this.exiting) {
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
            // The red width grows to 128 as queueEnd falls. Example: queueEnd 32 and
            // queueStart 128 give 128 - 32 = 96.
            int n = 128 - this.queueEnd * 128 / this.queueStart;
            this.fillClippedRect((this.screenWidth - 132 >> 1) + 2, this.screenHeight - 39 + 2, n, 4, 0xFF0000);
            this.fillClippedRect((this.screenWidth - 132 >> 1) + 2, this.screenHeight - 39 + 3, n, 1, 0xFF8080);
        } else {
            try {
                // Drawing errors are swallowed so that the callSerially below is still reached.
                this.drawState(this.redrawRequested);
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
        // The rectangle uses cameraLeft as x, cameraTop as y, levelWidth as width and bonusCount
        // as height. The fill below uses the same corners.
        graphics.setClip(this.cameraLeft, this.cameraTop, this.levelWidth, this.bonusCount);
        graphics.clipRect(this.cameraLeft, this.cameraTop, this.levelWidth, this.bonusCount);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.fillPolygon(new int[]{this.cameraLeft, this.cameraLeft + this.levelWidth, this.cameraLeft + this.levelWidth, this.cameraLeft}, 0, new int[]{this.cameraTop, this.cameraTop, this.cameraTop + this.bonusCount, this.cameraTop + this.bonusCount}, 0, 4, this.fadeAlpha);
    }
    @Override
    public final synchronized void keyPressed(int n) {
        this.clearKeyMask();
        // This prints lastKeyCode, not the key just pressed.
        System.out.println(this.lastKeyCode);
        // Any key resumes play. startTime is reset and run() is called directly to restart the
        // loop. Music track 4 starts when bit 0x4000 or 0x1000 of modeBits is set.
        if (this.paused3) {
            this.paused3 = false;
            this.redrawRequested = true;
            this.startTime = System.currentTimeMillis();
            this.run();
            if ((this.modeBits & 0x4000) != 0 || (this.modeBits & 0x1000) != 0) {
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
            this.stateKeyPressed(n, n3);
        } catch (Exception exception) {
            this.stop();
            this.midlet.notifyDestroyed();
            return;
        }
        if (this.exiting) {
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
        this.stateKeyReleased(n, this.getGameAction(n));
        if (this.paused) {
            this.paused = false;
            if (this.isShown()) {
                this.repaint();
            }
        }
    }
    public final void playerUpdate(Player player, String string, Object object) {
        // On end of media, tracks 4 and 5 are restarted so they loop. All other tracks play once.
        if (string == "endOfMedia" && (this.currentTrack == 4 || this.currentTrack == 5)) {
            System.out.println("Done processing");
            if (this.currentTrack == 4) {
                this.playMusic(4);
            }
            if (this.currentTrack == 5) {
                this.playMusic(5);
            }
        }
    }

    // One actor of the game screen: the player (kind 1, slot 0), a thrown dagger (kind 2), the
    // enemies and bosses (kinds 16 to 28), the pickups and objects, and the stage 6 scene actors
    // 161 and 162. Positions, speeds and the jump height are 8.8 fixed point; the animator plays
    // the animation of the current state, and the draw order follows depth.
    final class Actor {
        public int kind;
        public int state;
        public int x;
        public int y;
        public int height;
        public int lift;
        public int direction;
        public int facing;
        public int flipMode;
        public int speed;
        public int velocityX;
        public int mode;
        public int phase;
        public int offsetY;
        public int depth;
        public int health;
        public int counter;
        public int heldKeys;
        public int lastMoves;
        public int lastKey;
        public boolean moving;
        public boolean scripted;
        public boolean ready;
        public int spriteA;
        public int spriteB;
        public Actor held;
        public final Animation animator;
        public final GameCanvas owner;

        {
            this.owner = GameCanvas.this;
            this.animator = new Animation();
        }

        // Takes a free slot: kind and pixel position; the flag is unused.
        public final void spawn(int newKind, int px, int py, int flag) {
            kind = newKind;
            x = px << 8;
            y = py << 8;
            depth = py;
            height = 0;
            lift = 0;
            direction = 1;
            facing = 0;
            flipMode = 1;
            speed = 12;
            velocityX = 0;
            mode = 0;
            phase = 0;
            offsetY = 0;
            counter = 0;
            health = 3;
            heldKeys = 0;
            lastMoves = 0;
            lastKey = 0;
            moving = false;
            scripted = false;
            ready = false;
            held = null;
            spriteA = animationOf(0);
            spriteB = animationOf(1);
            state = 11;
            if (kind == 1) {
                spriteA = 4381;
                spriteB = 4451;
                state = 1;
            } else if (isBoss()) {
                // The boss waits for its scene; state 11 starts the fight.
                state = 10;
                direction = -1;
                owner.ammo = 100;
                owner.maxAmmo = 100;
                owner.dirtyFlags |= 32;
            } else if (kind == 161) {
                spriteA = 3389;
                spriteB = 3389;
            } else if (kind == 131 || kind == 132) {
                spriteA = 5229;
                height = 20 << 8;
                lift = 160;
            }
            if (spriteA > 0) {
                animator.playAnimation(spriteA, true, false, 65536);
            }
        }

        public final void reset() {
            kind = 0;
            state = 0;
            held = null;
            animator.playing = false;
        }

        public final void deactivate() {
            reset();
        }

        public final void stop() {
            velocityX = 0;
            speed = 0;
            animator.playing = false;
        }

        private boolean isBoss() {
            return (kind == 19 && owner.stage == 2) || (kind == 18 && owner.stage == 4) || (kind == 20 && owner.stage == 8)
                    || (kind == 23 && owner.stage == 10);
        }

        private boolean isEnemy() {
            return kind >= 16 && kind <= 28;
        }

        // The n-th animation that hitTable lists for this kind, or 0 when it lists none.
        private int animationOf(int n) {
            int first = 0;
            int count = 0;
            for (int j = 0; j < owner.hitTable.length / 2; j++) {
                if (owner.hitTable[j * 2] == kind) {
                    if (count == 0) {
                        first = j;
                    }
                    count++;
                }
            }
            if (count == 0) {
                return 0;
            }
            return owner.hitTable[(first + n % count) * 2 + 1];
        }

        private void play(int animation, boolean loop) {
            if (animation > 0 && (animator.animationId != animation || !animator.playing && loop)) {
                animator.playAnimation(animation, loop, false, 65536);
            }
        }

        private void enter(int newState, int animation, boolean loop) {
            state = newState;
            counter = 0;
            phase = 0;
            if (animation > 0) {
                animator.playAnimation(animation, loop, false, 65536);
            }
        }

        public final void update(int elapsed) {
            if (state == 0) {
                kind = 0;
                return;
            }
            counter += elapsed;
            if (kind == 1) {
                updatePlayer(elapsed);
            } else if (kind == 2) {
                updateDagger(elapsed);
            } else if (isEnemy()) {
                updateEnemy(elapsed);
            } else if (kind != 164) {
                // a beaten boss (164) just lies where it fell
                updateObject(elapsed);
            }
            if (kind == 0) {
                return;
            }
            // Jumps, knock-ups and falls: lift is the vertical speed in 1/1024 px per ms.
            if (height > 0 || lift > 0) {
                height += lift * elapsed >> 2;
                lift -= elapsed;
                if (height <= 0) {
                    height = 0;
                    lift = 0;
                }
            }
            if (facing == 2 || state == 20 || state == 21 || state == 80 && kind != 1) {
                x += direction * speed * elapsed;
            } else {
                x += velocityX * elapsed;
            }
            if (kind != 2 && kind != 161 && state != 80 && state != 20 && state != 21) {
                if (x < 8 << 8) {
                    x = 8 << 8;
                }
                if (x > owner.mapWidth - 8 << 8) {
                    x = owner.mapWidth - 8 << 8;
                }
            }
            depth = (y >> 8) + (kind == 1 ? 1 : 0);
            animator.advance(elapsed, false);
        }

        private boolean pressed(int bit) {
            return (owner.idleTimer & bit) != 0 && (heldKeys & bit) == 0;
        }

        private void updatePlayer(int elapsed) {
            int keys = owner.idleTimer;
            int moves = owner.bonusFlags;
            // A new press shows as a fresh held bit, or as a change of the move history.
            boolean attack = pressed(16) || moves != lastMoves && (moves & 0xff) == 5;
            boolean thrown = pressed(32) || moves != lastMoves && (moves & 0xff) == 6;
            boolean jump = pressed(4);
            boolean low = owner.lastKey != lastKey && (owner.lastKey == 55 || owner.lastKey == 57);
            heldKeys = keys;
            lastMoves = moves;
            lastKey = owner.lastKey;
            if (owner.state == 3 || owner.state == 19) {
                facing = 0;
            }
            velocityX = 0;
            if (state == 62 || state == 94 || state == 20 || state == 21) {
                if (state == 94) {
                    play(5127, false);
                }
                if (state == 20 && counter > 300) {
                    state = 21;
                }
                return;
            }
            if (state == 90) {
                walkToRow(elapsed);
                return;
            }
            if (state == 80 || facing == 2) {
                if (owner.state == 28 && animator.animationId != 4451) {
                    play(4658, false);
                }
                return;
            }
            if (state == 6) {
                velocityX = -direction * 20;
                if (counter > 300) {
                    enter(1, spriteA, true);
                }
                return;
            }
            boolean forward = (direction > 0 ? 3 : 4) == ((moves >> 8) & 0xff);
            boolean back = (direction > 0 ? 4 : 3) == ((moves >> 16) & 0xff);
            if (state == 3 && attack && owner.stage > 3 && (moves & 0xffff00) == 0x050500) {
                // triple slash, chained from the attack under way
                enter(7, 3663, false);
                hitEnemies(40, 2, false);
                return;
            }
            if (state == 3 || state == 4 || state == 32 || state == 7 || state == 8 || state == 9 || state == 5) {
                updateMove();
                return;
            }
            if (height > 0) {
                velocityX = (keys & 1) != 0 ? -24 : (keys & 2) != 0 ? 24 : 0;
                if (attack) {
                    enter(4, 4126, false);
                    hitEnemies(36, 1, false);
                }
                return;
            }
            if (state == 2) {
                enter(1, spriteA, true);
            }
            if ((keys & 8) != 0 || low) {
                if (attack || low) {
                    enter(32, 3925, false);
                    hitEnemies(32, 1, false);
                    return;
                }
                if (state != 31) {
                    enter(31, 3905, false);
                }
                return;
            }
            if (state == 31) {
                enter(1, spriteA, true);
            }
            if (attack) {
                int last = moves & 0xffff00;
                if (owner.stage > 3 && last == 0x050500) {
                    // triple slash: the third attack in a row
                    enter(7, 3663, false);
                    hitEnemies(40, 2, false);
                } else if (owner.stage > 5 && (last == 0x030300 || last == 0x040400)) {
                    // dash: left or right twice, then attack
                    enter(8, 3812, false);
                    hitEnemies(44, 2, false);
                } else if (((moves >> 16) & 0xff) == 2 && forward) {
                    // grab and throw: down, forward, attack
                    held = nearestEnemy(32);
                    enter(9, 4547, false);
                } else {
                    enter(3, 3606, false);
                    hitEnemies(36, 1, false);
                }
                return;
            }
            if (thrown) {
                if (owner.daggers > 0 || owner.option1On) {
                    if (!owner.option1On) {
                        owner.daggers--;
                    }
                    owner.extraTally++;
                    owner.dirtyFlags |= 16;
                    // piercing dagger: back, forward, throw
                    boolean piercing = owner.stage > 9 && back && forward;
                    enter(5, piercing ? 3987 : 4249, false);
                    int slot = owner.spawnActor(2, (x >> 8) + direction * 12, y >> 8);
                    if (slot > 0) {
                        Actor dagger = owner.actors[slot];
                        dagger.direction = direction;
                        dagger.speed = 60;
                        dagger.health = piercing ? 9 : 1;
                        dagger.offsetY = -20;
                        dagger.animator.playAnimation(2745, true, false, 65536);
                    }
                }
                return;
            }
            // at a row's exit up means moving on, not a jump
            if (jump && !owner.onGround) {
                lift = 288;
                height = 1;
                enter(2, 4103, false);
                return;
            }
            if ((keys & 3) != 0) {
                direction = (keys & 1) != 0 ? -1 : 1;
                velocityX = direction * 20;
                play(spriteB, true);
            } else {
                play(spriteA, true);
            }
        }

        // Attacks, throws and the named moves run for a set time, then play goes on.
        private void updateMove() {
            if (state == 7 && counter > 250 && phase < 2) {
                phase++;
                counter = 0;
                animator.playAnimation(phase == 1 ? 3709 : 3754, false, false, 65536);
                hitEnemies(40, 2, false);
            }
            if (state == 8) {
                velocityX = direction * 64;
                if (counter > 250 && phase == 0) {
                    phase = 1;
                    animator.playAnimation(3854, false, false, 65536);
                    hitEnemies(40, 2, false);
                }
            }
            if (state == 9 && counter > 200 && held != null) {
                // the grabbed enemy flies the other way and knocks down whom it meets
                held.enter(80, held.animationOf(3), false);
                held.direction = -direction;
                held.speed = 48;
                held.lift = 160;
                held.height = 1;
                held = null;
            }
            int length = state == 7 ? 260 : state == 5 ? 250 : 300;
            if (counter > length) {
                enter(state == 32 ? 31 : 1, state == 32 ? 3905 : spriteA, true);
            }
        }

        // Moves to the start of the current row while the canvas walks to the next one.
        private void walkToRow(int elapsed) {
            int row = owner.selected < 0 ? 0 : owner.selected;
            int tx = owner.levelData[row * 6 + 5] << 8;
            int ty = owner.levelData[row * 6 + 3] << 8;
            int step = 64 * elapsed;
            x = x < tx ? Math.min(tx, x + step) : Math.max(tx, x - step);
            y = y < ty ? Math.min(ty, y + step) : Math.max(ty, y - step);
            direction = owner.levelData[row * 6 + 4] > owner.levelData[row * 6 + 5] ? 1 : -1;
            play(spriteB, true);
            if (owner.state == 3 || x == tx && y == ty && counter > 2000) {
                x = tx;
                y = ty;
                scripted = false;
                enter(1, spriteA, true);
            }
        }

        private Actor nearestEnemy(int reach) {
            for (int i = 1; i < 40; i++) {
                Actor other = owner.actors[i];
                if (other.kind != 0 && other.isEnemy() && other.state != 62 && !other.isBoss() && inReach(other, reach)) {
                    return other;
                }
            }
            return null;
        }

        private boolean inReach(Actor other, int reach) {
            int dx = (other.x - x) >> 8;
            int dy = (other.y - y) >> 8;
            return dy > -24 && dy < 24 && dx * direction >= -8 && dx * direction <= reach;
        }

        // Strikes every enemy in reach ahead; returns whether one was struck.
        private boolean hitEnemies(int reach, int damage, boolean once) {
            boolean struck = false;
            for (int i = 1; i < 40; i++) {
                Actor other = owner.actors[i];
                if (other.kind != 0 && other.isEnemy() && other.state != 10 && (other.state != 62 || other.height > 0) && inReach(other, reach)) {
                    other.hurt(damage, direction);
                    struck = true;
                    if (once) {
                        break;
                    }
                }
            }
            return struck;
        }

        // A hit on this enemy: the boss gauge or its own health falls, and at zero it goes down.
        public final void hurt(int damage, int side) {
            owner.updateCombo(x >> 8, y >> 8);
            direction = -side;
            if (state == 62) {
                lift = 160;
                return;
            }
            if (isBoss()) {
                owner.ammo -= damage * 5;
                owner.cooldownB = 450;
                owner.dirtyFlags |= 32;
                if (owner.ammo > 0) {
                    enter(13, animationOf(3), false);
                    return;
                }
                if (owner.stage == 10 && owner.bossStage < 2) {
                    owner.bossStage++;
                    owner.ammo = owner.maxAmmo;
                    enter(13, animationOf(3), false);
                    return;
                }
                owner.ammo = 0;
                enter(62, animationOf(4), false);
                kind = 164;
                owner.currentHealth++;
                if (owner.stage == 10) {
                    owner.state = 25;
                    owner.stateTime = 0;
                }
                return;
            }
            health -= damage;
            if (health > 0) {
                enter(13, animationOf(3), false);
                velocityX = side * 16;
                return;
            }
            enter(62, animationOf(4), false);
            lift = 192;
            height = 1;
            owner.currentHealth++;
            // every third kill leaves a bundle of daggers
            if (owner.currentHealth % 3 == 0) {
                owner.spawnActor(66, x >> 8, y >> 8);
            }
        }

        private void updateEnemy(int elapsed) {
            Actor player = owner.actors[0];
            int dx = (player.x - x) >> 8;
            velocityX = 0;
            if (state == 62) {
                velocityX = direction * -12;
                // falls, lies and blinks, then frees its slot
                if (height == 0 && counter > 1200) {
                    kind = 0;
                }
                return;
            }
            if (state == 10 || state == 80) {
                // thrown: lands after its flight and takes the hit
                if (state == 80 && height == 0 && counter > 200) {
                    speed = 0;
                    enter(11, spriteA, true);
                    hurt(3, direction);
                }
                return;
            }
            if (state == 13) {
                velocityX = -direction * 16;
                if (counter > 300) {
                    enter(11, spriteA, true);
                }
                return;
            }
            facing = 0;
            direction = dx < 0 ? -1 : 1;
            if (owner.stage == 0 && owner.hudTimer == 1 && owner.active && owner.state == 3 && dx * direction < 60) {
                owner.menuSelection = 15;
                owner.hudTimer = 2;
                owner.state = 19;
            }
            if (state == 12) {
                if (phase == 0 && counter > 200) {
                    phase = 1;
                    if (inReach(player, 30) && player.state != 62 && player.state != 6 && player.height < 24 << 8) {
                        player.struck(isBoss() ? 15 : 10, direction);
                    }
                }
                if (counter > 500) {
                    enter(11, spriteA, true);
                }
                return;
            }
            if (player.state == 62 || player.state == 90 || dx * direction > 24) {
                velocityX = direction * 8;
                play(spriteB, true);
            } else if (counter > 900) {
                enter(12, animationOf(2), false);
            } else {
                play(spriteA, true);
            }
        }

        // The player is struck: energy falls (unless health is endless) and the gauge blinks.
        public final void struck(int damage, int side) {
            if (!owner.option2On) {
                owner.energy -= damage;
            }
            if (owner.energy < 0) {
                owner.energy = 0;
            }
            owner.blinkTick = 450;
            owner.dirtyFlags |= 4;
            direction = -side;
            held = null;
            if (owner.energy == 0) {
                enter(62, 5087, false);
                owner.playMusic(3);
                return;
            }
            enter(6, 4278, false);
        }

        private void updateDagger(int elapsed) {
            velocityX = direction * speed;
            for (int i = 1; i < 40; i++) {
                Actor other = owner.actors[i];
                if (other.kind != 0 && other.isEnemy() && other.state != 62 && other.state != 10 && inReach(other, 12)) {
                    other.hurt(2, direction);
                    if (--health <= 0) {
                        kind = 0;
                        return;
                    }
                }
            }
            int sx = (x - owner.cameraX) >> 8;
            if (sx < -40 || sx > owner.screenWidth + 40) {
                kind = 0;
            }
        }

        private void updateObject(int elapsed) {
            Actor player = owner.actors[0];
            int dx = (player.x - x) >> 8;
            int dy = (player.y - y) >> 8;
            if (kind == 161) {
                // stage 6: once the way is clear the scene partner takes over and leads on
                if (state == 80) {
                    if (ready) {
                        animator.playAnimation(mode, false, false, 65536);
                        ready = false;
                    }
                    if (!animator.playing && speed == 0) {
                        direction = 1;
                        speed = 24;
                    }
                    if (x >> 8 > owner.mapWidth + 40) {
                        kind = 0;
                    }
                    return;
                }
                boolean clear = true;
                for (int i = 1; i < 40; i++) {
                    if (owner.actors[i].isEnemy() && owner.actors[i].state != 62) {
                        clear = false;
                    }
                }
                if (owner.state == 3 && clear && dx > -60 && dy > -24 && dy < 24) {
                    // three banners, each waiting for a key, then the scene
                    if (phase < 3) {
                        owner.menuSelection = 22 + phase;
                        owner.state = 19;
                        phase++;
                        return;
                    }
                    for (int i = 1; i < 40; i++) {
                        if (owner.actors[i] == this) {
                            owner.playerIndex = i;
                        }
                    }
                    owner.state = 29;
                    owner.stateTime = 0;
                }
                return;
            }
            if (kind == 162) {
                // stage 6: walks along behind the player
                direction = dx < 0 ? -1 : 1;
                velocityX = dx * direction > 40 ? direction * 16 : 0;
                play(velocityX != 0 ? spriteB : spriteA, true);
                return;
            }
            if (dx > -16 && dx < 16 && dy > -24 && dy < 24 && height == 0 && player.state != 62) {
                if (kind == 36) {
                    // small potion
                    owner.energy += 30;
                    if (owner.energy > 100) {
                        owner.energy = 100;
                    }
                    owner.dirtyFlags |= 4;
                    tutorialHint(21);
                } else if (kind == 32 || kind == 66) {
                    owner.daggers += 3;
                    if (owner.daggers > 5) {
                        owner.daggers = 5;
                    }
                    owner.dirtyFlags |= 16;
                    tutorialHint(20);
                } else {
                    owner.maxHealth++;
                }
                kind = 0;
            }
        }

        private void tutorialHint(int message) {
            if (owner.stage == 0 && owner.active && owner.state == 3) {
                owner.menuSelection = message;
                owner.state = 19;
            }
        }

        public final void draw() {
            if (state == 0) {
                kind = 0;
                return;
            }
            // a fallen enemy blinks before it goes
            if (state == 62 && kind != 1 && kind != 164 && counter > 600 && counter % 200 > 100) {
                return;
            }
            animator.place((x - owner.cameraX >> 8), (y - height - owner.cameraY >> 8) + offsetY, direction * flipMode < 0);
        }
    }
}
