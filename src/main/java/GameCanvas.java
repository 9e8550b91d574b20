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

/**
 * Because the class implements PlayerListener, playMusic can register this object on every player
 * it creates, so player events come back to this canvas.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener
{
    public int gameState;
    public DirectGraphics directGraphics;
    /**
     * Filled by loadData with one int for every four bytes of the resource, and set to null by
     * releaseData; readHalfWord indexes straight into it.
     */
    public int[] data;
    /**
     * Each of these arrays has exactly 150 slots, so any index of 150 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    public Image[] images = new Image[150];
    public byte[][] imageBytes = new byte[150][];
    public int[] pixelBuffer = new int[512];
    public int imageCount = 0;
    public int loadedCount = 0;
    public Image[] flippedImages = new Image[150];
    public int screenWidth;
    public int screenHeight;
    public long lastFrameTime;
    public boolean running;
    public int frameCount;
    public int keyState;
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
    public boolean musicEnabled = true;
    public int level;
    public int arenaLevel;
    public int lives;
    public int score;
    public int cheatCodeStep;
    public boolean musicPending = false;
    /**
     * The value -1 means no track is recorded. stopMusic and the music-disabled path reset it to
     * -1, and playMusic sets it to the requested track after starting a player.
     */
    public int currentTrack = -1;
    /**
     * playMusic always releases the previous player before assigning a new one, so only one player
     * is held at a time.
     */
    public Player musicPlayer = null;
    public Animation hudAnimation;
    public Prop[] enemies;
    public Prop[] items;
    public Actor hero;
    public Actor boss;
    public int cameraX;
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
    public int helpScroll;
    public int aboutScroll;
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
    public int[] spawnStates = new int[93];
    /**
     * Laid out as 11 triples of values. In every triple the middle value is 20, and the last value
     * is either 456 or 136.
     */
    public int[] itemPlacements = { 1412, 20, 456, 1421, 20, 456, 1425, 20, 136, 1419, 20, 456, 1423, 20, 136, 1410, 20, 456, 1416,
            20, 136, 1408, 20, 456, 1414, 20, 136, 1428, 20, 456, 1430, 20, 136 };
    /**
     * Read as pairs, each a small value followed by a larger one.
     */
    public int[] enemyPlacements = { 16, 1822, 16, 1811, 16, 1682, 16, 1712, 16, 1914, 16, 1800, 16, 1753, 16, 1833, 25, 2132, 26,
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
    public Image backgroundImage;
    public Animation effectAnimation;
    public Animation daggerAnimation;
    public short[][] frameData;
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
    private static String[] TEXTS = { "\u540a\u6865\u7a81\u5165", "\u9ad8\u8038\u7684\u54e8\u5854",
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
            if (!musicEnabled)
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
}
