import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;


/**
 * Nearly all of the state is static, so it is shared by every instance. The class keeps one canvas
 * reference in instance and expects only one to be in use.
 */
public final class GameCanvas extends Canvas implements LayoutConstants, Updatable, Runnable {

    private static byte screenState;
    private static int storyScore;
    private static int menuCount;
    private static int centerX;
    private static int titleY;
    private static int scrollOffset;
    private static int scrollLimit;
    private static boolean firstFrame;
    private static int pickColumn;
    private static int cursorY;
    private static int score;
    private static int roundScore;
    private static int lastAttack;
    private static int playScore;
    private static int bestChain;
    private static int chainCount;
    private static int sessionMaxChain;
    private static int largestGem;
    private static int gemArea;
    private static int totalGemArea;
    private static int[] largestGemByColor;
    private static int[] gemAreaByColor;
    private static int allClearCount;
    private static int column3Top;
    private static Player[][] board;
    private static Player[] nextTiles;
    private static Player pivotBlock;
    private static Player orbitBlock;
    private static int clearCount;
    private static int dropCount;
    private static int playerCharacter;
    private static int storyCharacter;
    private static int rivalCharacter;
    private static int enemyHealth;
    private static int enemyCharge;
    private static int pendingGarbage;
    private static int stage;
    private static int[] opponentOrder;
    private static boolean attackHalved;
    private static ImageBank fontNormal;
    private static ImageBank fontBody;
    private static ImageBank fontSmall;
    private static ImageBank cloudStripBank;
    private static ImageBank stageBackdropBank;
    private static ImageBank scorePanelBank;
    private static ImageBank playerCharacterBank;
    private static ImageBank rivalCharacterBank;
    private static ImageBank boardFrame;
    private static ImageBank barSheet;
    private static ImageBank artSheet;
    private static ImageBank activeSprite;
    private static ImageBank playerPortraitBank;
    private static ImageBank cursorSprite;
    private static ImageBank rivalPortraitBank;
    private int tickFrames;
    private boolean clearSoundPending;
    private boolean landingSoundPending;
    private static int pieceCount;
    private static byte clearStep;
    private static int[][] bestScores;
    private int cursorCol;
    private int cursorRow;
    private static int stageBonus;
    private static int chainBonus;
    private int gemBonus;
    private int resultTotal;
    private int biggestGem;
    private static int randomDigit;
    private static Random random;
    private static boolean shuffling;
    private static int pickRow;
    private static int secondPickColumn;
    private static int secondPickRow;
    private int tickCount;
    private int blinkPhase;
    private static int helpTextId;
    private static int enemyChargeMax;
    private static ImageBank particleBank;
    private static Sprite[] particles;
    private static int particleRange;
    private static int[] particlePalettes;
    private static Sprite playerSprite;
    private static Sprite rivalSprite;
    private static Sprite pickMarker;
    private static Sprite secondPickMarker;
    private static Sprite garbageWarning;
    private static Sprite healthGauge;
    private static Sprite chargeGauge;
    private static Sprite gaugeFrame;
    private static Sprite messagePanel;
    private static Sprite continueButton;
    private static Sprite loadingBar;
    private static Sprite loadingPointer;
    private static Sprite chainSprite;
    private static Sprite rivalIcon;
    private static Sprite playerIcon;
    private static boolean newRecord;
    private static boolean replayPending;
    private static int savedCharacter;
    private static int lastScene;
    private static int curScene;
    private static int nextScreen;
    private static boolean sceneChangePending;
    private static boolean enteringScene;
    private static int animCounter;
    private static int elapsed;
    private static int pendingLeftIcon;
    private static int pendingRightIcon;
    private static boolean pendingIconsHidden;
    private static int[] activeScript;
    private static int[] introScript;
    private static int[] characterSelectScript;
    private static int[] matchScript;
    private static int[] stageScript;
    private static int[] bonusScript;
    private static int[] mainMenuScript;
    private static int[] recordsScript;
    private static int[] endingScript;
    private static int nextScene;
    private static int recordsReturnScene;
    private static int scriptPos;
    private static int scriptLength;
    private static boolean pendingScene;
    private static boolean scriptFinished;
    private static boolean requestsPending;
    private static int requestWaitTicks;
    private static int requestCount;
    private static int stageCharacterIndex;
    private static int stageMusic;
    private static int loadedStageMusic;
    private static int[] spriteFlags;
    private static short[] spriteImageMasks;
    private static int[][] spriteFrameLists;
    private static int[][] spriteAnimLists;
    private static byte[] soundRequests;
    private static int[] mainMenuItems;
    private static int[] difficultyMenuItems;
    private static int[] pauseMenuItems;
    private static int[] soundMenuItems;
    private static int[] optionsMenuItems;
    private static int[] defaultLanguage;
    private static int[] savedMenuRows;
    private static int[] listItems;
    private static int[] itemFlags;
    private static int selectedIndex;
    private static int scrollTop;
    private static int itemCount;
    private static int visibleRows;
    private static int transitionAction;
    private static boolean dialogShown;
    private static boolean confirmed;
    private static int messageMode;
    private static int messageCode;
    private static String messageText;
    private static int choice;
    private static boolean cancelEnabled;
    private static int messageHeight;
    private static int defaultChoice;
    private static boolean resetChoice;
    private static int pendingAction;
    private static boolean soundEnabled;
    private static boolean startPromptShown;
    private static boolean messageSoundPending;
    private static boolean stageMusicPending;
    private static boolean previewSetupPending;
    static boolean suppressGameOver;
    private static int playerReactionPhase;
    private static int rivalReactionPhase;
    private static int rivalAttackSize;
    private static boolean rivalAttackArmed;
    private static int gaugeWidth;
    private static int gaugeHeight;
    private static int chargeFill;
    private static int healthFill;
    private static int gaugeSweep;
    private static int gaugePhase;
    private static int popupTicks;
    private static int popupType;
    static boolean sideMoved;
    private static long lastHoldTime;
    private static long holdStart;
    private static boolean fastMode;
    private static int[] savedClip;
    private static int[] codeA;
    private static int[] codeB;
    private static int[] codeC;
    private static int[] cheatSequence;
    private static int codeAIndex;
    private static int codeBIndex;
    private static int codeCIndex;
    private static int cheatIndex;
    private static int loadingBarWidth;
    private String copyrightText;
    private static boolean promotionStarted;
    private static boolean hintShown;
    private static boolean firstRun;
    private static int savedSelection;
    private Sprite[] helpArrows;
    private static boolean afterEnding;
    private static boolean ninthCharacterUnlocked;
    private static boolean storySaved;
    private static boolean boardVisible;
    private static boolean hasProgress;
    private Sprite[] recordsArrows;
    private static int recordsMode;
    private static boolean selectionDone;
    private static int[] pickedCells;
    private static int lastSecondPick;
    private static int lastPickedCharacter;
    private static boolean secondPlayerPicking;
    private static boolean secondPickConfirmed;
    private static Sprite[] lineAnims;
    private static int languageIndex;
    private static Image[] images;
    public static ImageBank[] sprites;
    private static String displayText;
    private static int transitionDirection;
    private static int transitionProgress;
    private static short[] wrappedLines;
    private static boolean needsPaint;
    private static boolean promotionRepaintPending;
    private static long lastPaintTime;
    public static Graphics screenGraphics = null;
    private static Graphics g2 = null;

	// whether the VM is stopped
	static boolean stopped = false;
    static int exitCode;
    private static long nowMillis;
    private static boolean dirtyFlag;
    /**
     * The screen size starts at 176 by 220. centerX is derived from this width when the class
     * loads.
     */
    static int screenWidth = 176;
    static int screenHeight = 220;
    static Display display;
    private static boolean painting;

	private static MIDlet midlet = null;
    private static int frameMillis = 62;
    private long frameStart;
    private static int fixedSleepMillis = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean fullRedraw = true;
    static int frameDelta;
    private static int paintTotal;
    private static int paintCount;
    static GameCanvas instance;
    private static byte[] frameKeys;
    private static byte[] liveKeys;
    /**
     * keyBlockTimer starts at -9999, so no key block is in force.
     */
    private static int keyBlockTimer = -9999;
    private static int resourceOffset;
    private static Hashtable keyCodeMap;
    private static Hashtable keyDefaults;
    /**
     * There are 24 key slots, which size frameKeys and liveKeys.
     */
    private static int keyCount = 24;
    private static int paletteSize = 256;
    private static Random rangeRandom;
    private static int readBufferSize = 256;
    private static int packHeaderSize = 804;
    private static String baseName;
    private static InputStream dataStream;
    private static int loadState;
    private static byte[] chunk;
    private static int bytesRead;
    private static int streamPosition;
    private static short totalEntries;
    private static int[] entryOffsets;
    private static short blockCount;
    private static short[] blockFirstEntries;
    private static int blockIndex;
    static int entryFlagValue;
    private static boolean compressed;
    private static byte[] skipBuffer;
    private static byte[][] stringTable;
    private static byte[] compressedData;
    private static int inLength;
    private static long rangeValue;
    private static long rangeCode;
    private static byte[] outBuffer;
    private static int compressedPos;
    private static short[] bitProbs;
    /**
     * readCount counts the bytes the deserializer reads; it starts at 0.
     */
    private static int readCount = 0;
    private static int stringCount;
    /**
     * Text encoding defaults to UTF-8.
     */
    private static String charsetName = "UTF-8";
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static String englishCode = "EN";
    private static String germanCode = "DE";
    private static String frenchCode = "FR";
    private static String italianCode = "IT";
    private static String spanishCode = "ES";
    private static String brazilCode = "BR";
    private static String portugueseCode = "PT";
    private static String japaneseCode = "JP";
    private static String chineseCode = "CN";
    private static String koreanCode = "KR";
    private static String russianCode = "RU";
    private static String turkishCode = "TR";
    private static String polishCode = "PL";
    private static String czechCode = "CZ";
    private static String dutchCode = "NL";
    private static RecordStore recordStore;
    private static int lastColor;
    private static int[] colorPixels;
    private static Image colorImage;
    /**
     * clipEnabled starts true.
     */
    private static boolean clipEnabled = true;
    static final boolean doubleBuffered;
    private static boolean debugMode;
    static int effectFlags;
    static int[][] touchAreas;
    static boolean resultHasAlpha;
    static int lastWidth;
    /**
     * lastWidth and lastHeight give the size of the array that applyPixelEffect returns.
     */
    static int lastHeight;
    private static Image overlayImage;
    private static Graphics overlayGraphics;
    private static int overlayWidth;
    private static int overlayHeight;

	private static int pickingPlayer;

	private static int mode;

	private static boolean paused;
	private static ImageBank avatarSheet;
	private static int rivalPortraitX;
	private static int playerPortraitX;
	private static int clearedCount;
	private static int playTime;
	private static int playSeconds;
	private static long holdStartTime;
    private static int boardBuffer[];
    private static int bestBonuses[];
    private static Player gameData;
    private static int levelScores[][];
    private static boolean cheatsEnabled;
    private static ImageBank font;
    private static int[] animTextPosition;
    private static int[] animStringPosition;
    private static int[] startAnimation;
    private static boolean musicRestartPending;
    private static long lastSecondTime;

    private static int endDelay;

    private static int[] pendingData;

    private static int[] primaryTable;

    private static int[] secondaryTable;
	static boolean repaintNeeded;
    private static int[] loseSequence;

	private static int[] animData;

	private static Player currentEntity;

	private static ImageBank headerResource;

	private static ImageBank footerResource;

	private static ImageBank panelResource;

	private static ImageBank iconResource;

	private static ImageBank cursorResource;

	private static int[] iconIds;

	private static int[] animX;

	private static int[] animY;

	private static int[] animStep;

	private static long startTime;

	private static boolean idle;

	private static int failed;
    private static int centerY;
    private static int[] intTable;
    private static short[] shortTable;
    private static byte[] byteTable;
    private static long lastTime;
    private static boolean initialized;
	private static boolean active;
	private static boolean prepareRegions = true;


    static {
        // As a static final field, doubleBuffered must be assigned exactly once, and that happens
        // here.
        doubleBuffered = true;
        debugMode = false;
        effectFlags = 0;
        touchAreas = null;
        overlayImage = null;
        overlayGraphics = null;
        overlayWidth = 0;
        overlayHeight = 0;
        storyScore = 0;
        // 88 is half of the default 176-pixel screenWidth, the horizontal centre of the screen.
        centerX = 88;
        titleY = 17;
        scrollOffset = 0;
        firstFrame = true;
        // largestGemByColor and gemAreaByColor have one entry per block colour, indices 0 to 3.
        largestGemByColor = new int[4];
        gemAreaByColor = new int[4];
        // nextTiles holds the next pair.
        nextTiles = new Player[2];
        clearCount = 0;
        opponentOrder = new int[10];
        cloudStripBank = null;
        stageBackdropBank = null;
        scorePanelBank = null;
        playerCharacterBank = null;
        rivalCharacterBank = null;
        barSheet = null;
        artSheet = null;
        activeSprite = null;
        pieceCount = 0;
        clearStep = 0;
        // bestScores stays null until the records are loaded, and checkHighScore indexes it
        // directly.
        bestScores = null;
        randomDigit = 0;
        random = new Random();
        pickColumn = 0;
        pickRow = 0;
        secondPickColumn = 0;
        secondPickRow = 0;
        helpTextId = 0;
        // enemyChargeMax starts at 1500, the middle difficulty.
        enemyChargeMax = 1500;
        particles = null;
        particleRange = 0;
        playerSprite = null;
        rivalSprite = null;
        pickMarker = null;
        secondPickMarker = null;
        garbageWarning = null;
        healthGauge = null;
        chargeGauge = null;
        gaugeFrame = null;
        messagePanel = null;
        continueButton = null;
        loadingBar = null;
        loadingPointer = null;
        chainSprite = null;
        rivalIcon = null;
        playerIcon = null;
        newRecord = false;
        replayPending = false;
        // pendingLeftIcon and pendingRightIcon start at -1, no icon.
        pendingLeftIcon = -1;
        pendingRightIcon = -1;
        pendingIconsHidden = false;
        activeScript = null;
        // These script arrays are shared static data; any change to one is seen by every menu that
        // uses it.
        introScript = new int[]{35, 38, 30, 1, 31, 32, 0, 33, 36, 95, 100, 37, 140, 0, 39, 141, 0, 94, 34, 126, 126};
        characterSelectScript = new int[]{93, 118, 45, 46, 47, 90, 49, 89, 48, 140, 51, 141, 94, 97, 108, 140, 0, 2, 40, 140, 0, 94, 43};
        matchScript = new int[]{93, 44, 89, 48, 114, 140, 94, 52, 49, 141, 94, 41, 141, 0, 94, 97, 102, 140, 0, 94, 96, 101,
                140, 0, 94, 98, 103, 104, 140, 0, 94, 2, 111, 140, 0, 94, 42, 109, 110};
        int[] altOptionsScript = {93, 90, 140, 52, 41, 141, 94, 98, 103, 140, 0, 94, 2, 111, 140, 0, 94, 116, 115, 140, 42, 91, 94};
        int[] altSettingsScript = {93, 44, 89, 48, 140, 94, 97, 102, 140, 0, 94, 2, 111, 140, 0, 94, 96, 101, 140, 0, 94, 98, 104,
                140, 0, 94, 42, 109};
        loseSequence = new int[]{93, 44, 89, 48, 140, 41, 141, 94, 97, 102, 140, 0, 94, 96, 101, 140, 0, 94, 98, 103, 104, 140,
                0, 94, 2, 111, 140, 0, 94, 109, 42, 110};
        // This is the same array as matchScript, not a copy. A change made through either name
        // shows in both.
        stageScript = matchScript;
        // bonusScript is the short script that mode 2 runs instead of stageScript.
        bonusScript = new int[]{44, 109, 42, 110};
        mainMenuScript = new int[]{93, 45, 47, 89, 140, 46, 49, 141, 94, 95, 37, 140, 0, 94};
        recordsScript = new int[]{93, 45, 47, 89, 140, 46, 94, 49, 141, 94, 97, 108, 140, 0, 94, 2, 40, 140, 0, 94, 43};
        endingScript = new int[]{93, 47, 90, 98, 105, 140, 0, 96, 107, 140, 0, 97, 106, 140, 0, 51, 141, 94, 94, 142, 143};
        stageCharacterIndex = 0;
        stageMusic = 0;
        loadedStageMusic = 0;
        mainMenuItems = new int[]{68, 69, 72, 39, 42, 73, 74, 75, 76, 77};
        difficultyMenuItems = new int[]{30, 31, 32};
        pauseMenuItems = new int[]{55, 10, 78, 75, 36, 77};
        soundMenuItems = new int[]{15, 16};
        int[] spareIds = {6, 7};
        optionsMenuItems = new int[]{10, 45};
        defaultLanguage = new int[]{0};
        savedMenuRows = new int[4];
        // itemFlags is sized for 20 entries, so indices 0 to 19 are valid.
        itemFlags = new int[20];
        // pendingAction starts at -1.
        pendingAction = -1;
        startPromptShown = false;
        messageSoundPending = true;
        stageMusicPending = false;
        previewSetupPending = true;
        // suppressGameOver is package-visible and starts false.
        suppressGameOver = false;
        playerReactionPhase = 0;
        rivalReactionPhase = 0;
        rivalAttackSize = 0;
        // rivalAttackArmed starts true, so the rival can react to the first garbage drop.
        rivalAttackArmed = true;
        gaugeWidth = -1;
        gaugeHeight = -1;
        chargeFill = 0;
        healthFill = 0;
        gaugeSweep = 0;
        gaugePhase = 0;
        popupTicks = 0;
        popupType = 0;
        // sideMoved is package-visible and starts false.
        sideMoved = false;
        lastHoldTime = 0L;
        holdStart = 0L;
        // fastMode starts true even though lastHoldTime and holdStart start at 0.
        fastMode = true;
        // savedClip holds the saved clip's x, y, width and height, all starting at 0.
        savedClip = new int[4];
        // The secret key sequences typed on the main menu: codeA has six keys and codeB five.
        codeA = new int[]{8, 14, 13, 14, 9, 9};
        codeB = new int[]{12, 8, 10, 10, 8};
        // codeC and cheatSequence differ only in their last key.
        codeC = new int[]{7, 15, 14, 12};
        cheatSequence = new int[]{7, 15, 14, 11};
        loadingBarWidth = 0;
        promotionStarted = false;
        hintShown = false;
        firstRun = false;
        savedSelection = 0;
        afterEnding = false;
        boardVisible = false;
        recordsMode = 0;
        selectionDone = false;
        // pickedCells has nine entries, one for each grid cell 0 to 8.
        pickedCells = new int[9];
        // lastSecondPick starts at 1, a valid 1-based character id.
        lastSecondPick = 1;
        lastPickedCharacter = 0;
        secondPlayerPicking = false;
        secondPickConfirmed = false;
        // Both arrow sprite slots start empty and must be filled before they are drawn.
        lineAnims = new Sprite[2];
    }

    // Stores the score as a new best for the current character when it beats the saved one.
    // Mode 0 adds the score to the running total and compares the total instead.
    private static boolean checkHighScore(int mode) {
        // In any mode other than 0, only the latest score is compared with the saved best.
        int value = score;
        if (mode == 0) {
            // The compound assignment permanently adds score to storyScore, the story total that
            // the record keeps, on every mode-0 call, whether or not a record follows. Calling
            // this twice for the same result counts that score twice.
            value = storyScore += score;
        }
        // The comparison is strict, so equalling the saved best is not a new record.
        // playerCharacter is 1-based, so 0 would index -1 and throw. bestScores starts null and
        // must be loaded before this runs.
        if (value > bestScores[mode][playerCharacter - 1]) {
            bestScores[mode][playerCharacter - 1] = value;
            newRecord = true;
            // newRecord stays true after this returns, because this method never clears it.
            hasProgress = true;
            // newRecord and hasProgress are set first, then the records are saved immediately
            // instead of being left for a later flush.
            saveRecords();
            return true;
        }
        return false;
    }

    // Draws a single line; text wider than maxWidth scrolls horizontally by the given offset.
    private static void drawScrollingText(ImageBank font, Graphics g, String text, int x, int y, int maxWidth, int height,
                                          int scroll, int color, int anchor) {
        // measure() reports its result through the static ImageBank.lastWidth. That field must be
        // read right after this call, before any other measurement overwrites it.
        font.measure(text, null);
        int width;
        if ((width = ImageBank.lastWidth) >= maxWidth) {
            // A non-positive scroll draws the text once without moving it. The modulo below
            // therefore only ever sees positive values and never yields a negative remainder.
            if (scroll <= 0) {
                // Anchor 4 is passed through to drawString unchanged for every drawing path in
                // this method.
                font.drawString(g, text, 96, y, 4);
                return;
            }
            // Each copy is followed by a 30-pixel gap before the next one starts. For example, a
            // 150-pixel line gives a period of 180.
            int period = width + 30;
            // Two copies keep the strip filled while the first one slides off to the left. With
            // width 150 and scroll 200, 200 % 180 is 20, so the copies start at 76 and 256.
            for (int copy = 0; copy < 2; copy++) {
                // Each copy's x shifts left by scroll modulo period, so the text wraps around
                // seamlessly every period pixels.
                font.drawString(g, text, 96 - scroll % period + copy * period, y, 4);
            }
        } else {
            // Text narrower than maxWidth is drawn once, at a fixed position, and ignores scroll.
            font.drawString(g, text, 76, y, 4);
        }
    }

    /**
     * Draws text split into lines that fit maxWidth, centred horizontally on x = 88.
     */
    private static void drawWrappedText(ImageBank font, Graphics g, String text, int x, int y, int maxWidth, int maxLines,
                                        int anchor) {
        // layoutText() returns the break positions that drawWrappedText then uses to split the lines.
        // Only up to maxLines of them are drawn.
        short[] breaks = font.layoutText(text, maxWidth, false);
        // The 0, 5 and -1 arguments are passed unchanged to ImageBank.drawText.
        font.drawText(g, text, breaks, 88, y, 0, 5, maxLines, -1);
    }

    /**
     * Adds the opponent's base stat to the stage's addition for the same column.
     */
    private static int rivalStat(int opponent, int column, int stageIndex) {
        // Only columns 0 to 2 have offsets; anything higher returns -1 instead of indexing the
        // tables. Negative columns are not checked here.
        if (column > 2) {
            return -1;
        }
        // Both tables are indexed by column, so the opponent and the stage must each be valid for
        // their own table.
        return Updatable.RIVAL_STATS[opponent][column] + Updatable.STAGE_STAT_ADDITIONS[stageIndex][column];
    }

    /**
     * Only records the target screen and sets sceneChangePending. The actual change happens wherever
     * nextScreen is read later.
     */
    private static void setPhase(int screen) {
        nextScreen = screen;
        sceneChangePending = true;
    }


	/**
	 * Runs the state machine for curScene. Message 0 sets a state up, 1 advances it, 2 draws
	 * it and 3 releases what it loaded; 4 and 5 restart or stop sounds in most states. Any
	 * exception is printed and swallowed, so one failing message does not stop the caller.
	 */
	private void dispatchMessage(int messageId) {
		try {
			switch (curScene) {
			case 1:
				{
					if (messageId == 0) {
						charsetName = "UTF-8";
						images = new Image[2];
						// The 57 slots are shared by sprites, spriteFlags, spriteImageMasks, spriteFrameLists
						// and spriteAnimLists, all indexed alike.
						sprites = new ImageBank[57];
						spriteFlags = new int[57];
						spriteImageMasks = new short[57];
						spriteFrameLists = new int[57][];
						spriteAnimLists = new int[57][];
						soundRequests = new byte[24];
						soundEnabled = false;
						languageIndex = 0;
						storyScore = 0;
						// bestScores is allocated once and zeroed each time this state starts. Its
						// 3 rows of 9 match recordsMode and the nine characters.
						if (bestScores == null) {
							bestScores = new int[3][9];
						}

						for (int row = 0; row < 3; row++) {
							for (int col = 0; col < 9; col++) {
								bestScores[row][col] = 0;
							}
						}
					}

					if (messageId == 1) {
						setPhase(2);
					}
					return;
				}
			case 2:
				{
					if (messageId == 0) {
						loadData("/4");
						sprites[50] = createSpriteSimple(0, 1, true, true);
						sprites[56] = createSpriteSimple(2, 1, true, true);
						sprites[55] = createSpriteSimple(1, 1, true, true);
						sprites[51] = createSpriteSimple(4, 1, true, false);
						short[] glyphs = (short[]) readObject(3);
						sprites[51].setCharMap(glyphs);
						InputStream stream = openResource("/Copyright.txt");
						byte[] data = new byte[stream.available()];
						stream.read(data);
						this.copyrightText = new String(data);
						releaseBuffers();
						needsPaint = true;
						loadingBarWidth = sprites[56].getFrameWidth(0);
						sprites[56].getFrameHeight(0);
						// loadingBarWidth is the width of the bar image. Centering uses (screenWidth -
						// loadingBarWidth) >> 1, which is 38 for a 100-pixel bar on a 176-pixel screen.
						loadingBar = new Sprite(sprites[56], (screenWidth - loadingBarWidth) >> 1, LayoutConstants.bottomBarY);
						loadingPointer = new Sprite(sprites[56], 0, 0);
					}

					// The splash stays until elapsed exceeds 4000, then the loading screen runs
					// introScript.
					if (messageId == 1 && elapsed > 4000) {
						activeScript = introScript;
						setPhase(4);
					}

					if (messageId == 2 && (needsPaint || dirtyFlag)) {
						screenGraphics.setColor(0);
						fillRectangle(screenGraphics, 0, 0, screenWidth, screenHeight);
						sprites[50].draw(screenGraphics, 0, (screenWidth - sprites[50].getFrameWidth(0)) >> 1,
								(screenHeight - sprites[50].getFrameHeight(0)) >> 1, 0, 0, 0);
						short[] lines = sprites[51].layoutText(this.copyrightText, screenWidth - 20, false);
						sprites[51].drawText(screenGraphics, this.copyrightText, lines, screenWidth >> 1, screenHeight - 45, 0, 4, 1, -1);
						needsPaint = false;
					}

					// Only the logo and its font are released here; sprites[55] and sprites[56]
					// are drawn again by the loading screen in state 4.
					if (messageId == 3) {
						sprites[50] = null;
						sprites[51] = null;
						this.copyrightText = null;
					}
					return;
				}
			case 3:
				updateIntro(messageId);
				return;
			case 4:
				{
					if (messageId == 0) {
						queueIcons(-1, -1, false);
						scriptFinished = false;
						pendingScene = true;
						scriptPos = 0;
						// The bar shows (scriptPos + 1) / scriptLength of its width, so the first
						// step already shows a share.
						scriptLength = activeScript.length;
						requestsPending = false;
						fixedSleepMillis = 1;
						loadData("/9");
						// nextInt can be negative, so the remainder lies between -(n-1) and n-1
						// and is folded positive below. With n 8 the avatar resource is 9 to 16;
						// with ninthCharacterUnlocked it is 9 to 17.
						int pick = random.nextInt() % (ninthCharacterUnlocked ? 9 : 8);
						avatarSheet = createSpriteSimple((pick < 0 ? -pick : pick) + 9, 1, false, false);
						releaseBuffers();
						loadingPointer.play(1, -1);
						loadingBar.play(0, 1);
						stopAllSounds();
					}

					if (messageId == 3) {
						fixedSleepMillis = -1;
						avatarSheet = null;
						activeScript = null;
					}

					if (messageId == 1) {
						runScriptStep();
						loadingBar.advance(frameDelta);
						loadingPointer.advance(frameDelta);
						// All four conditions must hold. Clearing pendingScene and nextScene
						// afterwards makes the switch fire only once.
						if (pendingScene && scriptFinished && loadingPointer.state == 2 && isLastFrame(loadingPointer)) {
							setPhase(nextScene);
							pendingScene = false;
							nextScene = -1;
						}
					}

					if (messageId == 2) {
						setClipRect(screenGraphics, 0, 0, 176, 220);
						screenGraphics.setColor(0);
						fillRectangle(screenGraphics, 0, 0, screenWidth, screenHeight);
						artSheet = sprites[55];
						artSheet.setPalette(0);
						artSheet.draw(screenGraphics, 1, 0, 0, 0, 0, 0);
						avatarSheet.draw(screenGraphics, 0, 88, 147, 0, 0, 0);
						// Width of the filled part of the loading bar
						int progress;
						// Worked example with loadingBarWidth 100, scriptLength 4, scriptPos 0 and
						// requestCount 5: start is 25, nextStep is 2 so end is 50, stepWidth is 5,
						// and each frame adds 5 until the clamp at 50. scriptLength must not be
						// zero here, so activeScript must be non-empty before this state starts.
						if (requestsPending && requestCount > 0) {
							int nextStep = scriptPos + 2 < scriptLength ? scriptPos + 2 : scriptLength;
							int start = loadingBarWidth * (scriptPos + 1) / scriptLength;
							int end = loadingBarWidth * nextStep / scriptLength;
							int stepWidth = (end - start) / requestCount;
							if ((progress = loadingBarWidth * (scriptPos + 1) / scriptLength + stepWidth * (requestWaitTicks + 1)) > end) {
								progress = end;
							}
						} else {
							progress = loadingBarWidth * (scriptPos + 1) / scriptLength;
						}

						if (progress > loadingBarWidth) {
							progress = loadingBarWidth;
						}

						// Reaching the full width switches the pointer to sequence 2, and the
						// update step waits for that sequence to finish before leaving for
						// nextScene.
						if (progress == loadingBarWidth) {
							loadingPointer.play(2, 1);
						}

						// Clipping to the progress width draws only the filled share of the bar
						// image. The full clip is restored before the sprites are drawn.
						setClipRect(screenGraphics, (screenWidth - loadingBarWidth) >> 1, 0, progress, screenHeight);
						sprites[56].draw(screenGraphics, 0, (screenWidth - loadingBarWidth) >> 1, LayoutConstants.bottomBarY, 0, 0, 0);
						setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						loadingBar.draw();
						if (isLastFrame(loadingBar)) {
							// The pointer follows the filled edge of the bar, offset 11 pixels to
							// its left.
							loadingPointer.x = ((screenWidth - loadingBarWidth) >> 1) - 11 + progress;
							loadingPointer.y = LayoutConstants.bottomBarY;
							loadingPointer.draw();
							return;
						}
					}
					return;
				}
			case 5:
				{
					if (messageId == 0) {
						queueIcons(-1, -1, false);
						transitionDirection = 1;
						transitionProgress = 0;
						startEffect(0, false);
					}

					int key;
					if (messageId == 1 && ((key = findPressedKey()) == 5 || key == 11)) {
						setPhase(6);
					}

					if (messageId == 2) {
						drawImageSafe(screenGraphics, images[0], 0, 0, 20);
						drawSpriteText(52, 0, decodeString(124), screenWidth >> 1, LayoutConstants.titleTextY, 33);
						// Blinking prompt
						if ((System.currentTimeMillis() & 0x200L) != 0L) {
							setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
							drawSpriteText(52, 0, decodeString(19), screenWidth >> 1, screenHeight - 85, 3);
						}
					}

					if (messageId == 4) {
						startEffect(0, false);
					}

					if (messageId == 5) {
						stopAllSounds();
					}

					if (messageId == 3) {
						images[0] = null;
					}
					return;
				}
			case 6:
				{
					if (messageId == 0) {
						setListItems(0, mainMenuItems, 5);
						queueIcons(-1, 3, false);
						transitionDirection = 1;
						transitionProgress = 0;
						needsPaint = true;
						switch (ImageUtil.pollInput()) {
						case -1:
							removeListItem(39, true);
							break;
						case 0:
							// The low 28 bits of these values are 39, 41 and 40, which the select
							// handler below groups together. A result of -1 drops the item.
							replaceListItem(39, 1610612775);
							break;
						case 1:
							replaceListItem(39, 1610612777);
							break;
						case 2:
							replaceListItem(39, 1610612776);
							break;
						default:
							break;
						}

						if (!ImageUtil.isReady()) {
							removeListItem(42, true);
						} else {
							// The low 28 bits here give 42, the id on which the select handler
							// starts ImageUtil.
							replaceListItem(42, 536870954);
						}
					}

					if (messageId == 3) {
						// The main menu row is stored in savedMenuRows[0]. State 9 keeps its row in
						// savedMenuRows[1], which the select handlers clear before opening it.
						savedMenuRows[0] = selectedIndex;
					}

					if (messageId == 1) {
						if (!Sprite.isPlaying(0)) {
							startEffect(0, true);
						}

						if (confirmed) {
							confirmed = false;
							transitionProgress = 0;
							transitionDirection = 1;
							// messageCode holds the message code of the dialog just answered and
							// choice holds the answer. break leaves the switch, so
							// updateTransition is skipped for this frame.
							if (messageCode == 21 && choice == 1) {
								exitCode = -1;
								break;
							}
						} else {
							// Secret key sequences
							secretCodes: {
								int pressed;
								if ((pressed = findPressedKey()) == codeA[codeAIndex]) {
									if (++codeAIndex == codeA.length) {
										codeAIndex = 0;
										cheatsEnabled = true;
										transitionAction = 2;
										setMessage(decodeString(50));
										break secretCodes;
									}
								} else if (pressed != -1) {
									codeAIndex = 0;
								}

								if (pressed == codeB[codeBIndex]) {
									if (++codeBIndex == codeB.length) {
										codeBIndex = 0;
										transitionAction = 2;
										setMessage(decodeString(51));
										break secretCodes;
									}
								} else if (pressed != -1) {
									codeBIndex = 0;
								}

								if (pressed == codeC[codeCIndex]) {
									if (++codeCIndex == codeC.length) {
										codeCIndex = 0;
										ninthCharacterUnlocked = true;
										transitionAction = 2;
										setMessage(decodeString(51));
									}
								} else if (pressed != -1) {
									codeCIndex = 0;
								}
							}

							moveSelection();
							if (promotionStarted) {
								ImageUtil.reset(0);
							}

							int key;
							if ((key = findPressedKey()) == 18 || key == 5 || key == 11) {
								playEffect(14);
								// The low 28 bits of an item's flags hold its text id
								if ((itemFlags[selectedIndex] & 0xfffffff) == 68) {
									// With storySaved set and stage below 10, the play item
									// first goes through the dialog in state 8; otherwise it opens
									// state 7. Both paths reset recordsMode and savedMenuRows[1].
									if (storySaved && stage < 10) {
										transitionAction = 4;
										nextScene = 8;
										savedMenuRows[1] = 0;
										mode = 0;
										recordsMode = 0;
									} else {
										transitionAction = 4;
										nextScene = 7;
										savedMenuRows[1] = 0;
										mode = 0;
										recordsMode = 0;
									}
								} else if ((itemFlags[selectedIndex] & 0xfffffff) == 69) {
									mode = 1;
									pickingPlayer = 0;
									transitionAction = 1;
									nextScene = 23;
									activeScript = characterSelectScript;
									setPhase(4);
								}

								if ((itemFlags[selectedIndex] & 0xfffffff) == 72) {
									transitionAction = 1;
									nextScene = 23;
									activeScript = characterSelectScript;
									mode = 2;
									stage = 0;
									setPhase(4);
								} else if ((itemFlags[selectedIndex] & 0xfffffff) != 39 && (itemFlags[selectedIndex] & 0xfffffff) != 40
										&& (itemFlags[selectedIndex] & 0xfffffff) != 41) {
									if ((itemFlags[selectedIndex] & 0xfffffff) == 42) {
										ImageUtil.start();
										promotionStarted = true;
									} else if ((itemFlags[selectedIndex] & 0xfffffff) == 73) {
										transitionAction = 4;
										nextScene = 9;
										savedMenuRows[1] = 0;
									} else if ((itemFlags[selectedIndex] & 0xfffffff) == 74) {
										transitionAction = 1;
										nextScene = 21;
										activeScript = recordsScript;
										setPhase(4);
										savedMenuRows[1] = 0;
									} else if ((itemFlags[selectedIndex] & 0xfffffff) == 75) {
										queueIcons(-1, -1, false);
										transitionAction = 4;
										nextScene = 16;
									} else if ((itemFlags[selectedIndex] & 0xfffffff) == 76) {
										queueIcons(-1, -1, false);
										transitionAction = 4;
										nextScene = 17;
									} else if ((itemFlags[selectedIndex] & 0xfffffff) == 77) {
										transitionAction = 2;
										setMessageCode(21, 0, true);
									}
								} else {
									transitionAction = 4;
									nextScene = 22;
								}
							}
						}

						updateTransition(true);
					}

					if (messageId == 2) {
						// When promotionRepaintPending is set, it forces one full repaint.
						if (promotionRepaintPending) {
							needsPaint = true;
							promotionRepaintPending = false;
						}

						// While ImageUtil runs after the item 42 select, it is drawn on every
						// paint and reset on every update.
						if (promotionStarted) {
							ImageUtil.render(screenGraphics);
						}

						if (needsPaint || dirtyFlag) {
							drawBackground(screenGraphics);
							if (!dialogShown) {
								sprites[1].draw(screenGraphics, 0, screenWidth >> 1, 41, 0, 0, 0);
								drawTransitionBar(-805305048, -16711936, LayoutConstants.panelHeight, LayoutConstants.panelTop);
								drawList(LayoutConstants.panelTop + (LayoutConstants.panelHeight >> 1));
								setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
							}

							needsPaint = false;
						}
					}

					if (messageId == 4) {
						needsPaint = true;
						startEffect(0, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 7:
				{
					if (messageId == 0) {
						setListItems(-1, difficultyMenuItems, 5);
						queueIcons(1, 3, false);
						transitionDirection = 1;
						transitionProgress = 0;
						transitionAction = 0;
						needsPaint = true;
					}

					if (messageId == 1) {
						moveSelection();
						int key;
						if ((key = findPressedKey()) != 18 && key != 5 && key != 11) {
							if (key == 19) {
								transitionAction = 4;
								nextScene = 6;
							}
						} else if ((itemFlags[selectedIndex] & 0xfffffff) == 30) {
							enemyChargeMax = 2000;
							transitionAction = 1;
							nextScene = 23;
							activeScript = characterSelectScript;
							setPhase(4);
						} else if ((itemFlags[selectedIndex] & 0xfffffff) == 31) {
							enemyChargeMax = 1500;
							transitionAction = 1;
							nextScene = 23;
							activeScript = characterSelectScript;
							setPhase(4);
						} else if ((itemFlags[selectedIndex] & 0xfffffff) == 32) {
							enemyChargeMax = 830;
							transitionAction = 1;
							nextScene = 23;
							activeScript = characterSelectScript;
							setPhase(4);
						}

						updateTransition(true);
					}

					if (messageId == 2 && (needsPaint || dirtyFlag)) {
						drawBackground(screenGraphics);
						fontNormal.drawString(screenGraphics, decodeString(158), 88, 10, 3);
						if (!dialogShown) {
							drawTransitionBar(-805305048, -16711936, 120, LayoutConstants.tallListPanelTop);
							drawList(LayoutConstants.tallListPanelTop + 60);
							setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						}

						needsPaint = false;
					}

					if (messageId == 4) {
						needsPaint = true;
						startEffect(0, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 8:
				{
					if (messageId == 0) {
						setMessageCode(20, 1, true);
						dialogShown = true;
						transitionDirection = 1;
						transitionProgress = 0;
					}

					if (messageId == 1) {
						if (confirmed) {
							confirmed = false;
							// Dialog 20 answered yes continues the chapter; with stage at
							// 10 or more, it instead clears storySaved and goes to state 7. Answered
							// no, it also clears storySaved.
							if (messageCode == 20 && choice == 1) {
								transitionAction = 1;
								activeScript = matchScript;
								runScriptStep();
								playerCharacter = storyCharacter;
								if (stage < 10) {
									nextScene = 15;
									setPhase(4);
								} else {
									storySaved = false;
									saveRecords();
									setPhase(7);
								}
							} else if (messageCode == 20 && choice == 0) {
								storySaved = false;
								saveRecords();
								setPhase(7);
							}
						}

						// A choice of 2 goes back to the main menu.
						if (choice == 2) {
							setPhase(6);
						}
					}

					if (messageId == 2 && (needsPaint || dirtyFlag)) {
						drawBackground(screenGraphics);
						needsPaint = false;
					}

					if (messageId == 4) {
						startEffect(0, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 9:
				{
					if (messageId == 0) {
						setListItems(1, optionsMenuItems, 5);
						queueIcons(1, 3, false);
						transitionDirection = 1;
						transitionProgress = 0;
						needsPaint = true;
					}

					if (messageId == 3) {
						savedMenuRows[1] = selectedIndex;
					}

					if (messageId == 1) {
						if (confirmed) {
							confirmed = false;
							transitionProgress = 0;
							transitionDirection = 1;
							if (messageCode == 48 && choice == 1) {
								storySaved = false;
								ninthCharacterUnlocked = false;
								resetRecords();
								saveRecords();
								hasProgress = false;
								selectedIndex = 0;
								setMessage(decodeString(49));
								dialogShown = true;
								hintShown = true;
							}
						} else {
							moveSelection();
							int key;
							if ((key = findPressedKey()) != 18 && key != 5 && key != 11) {
								if (key == 19) {
									transitionAction = 4;
									nextScene = 6;
								}
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 45) {
								transitionAction = 2;
								setMessageCode(48, 0, true);
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 10) {
								stopAllSounds();
								// The assignment toggles soundEnabled, and the effect plays only when
								// soundEnabled becomes true.
								if (soundEnabled = !soundEnabled) {
									playEffect(14);
								}

								saveRecords();
								needsPaint = true;
							}
						}

						updateTransition(true);
					}

					if (messageId == 2 && (needsPaint || dirtyFlag)) {
						drawBackground(screenGraphics);
						fontNormal.drawString(screenGraphics, decodeString(73), 88, 10, 3);
						if (!dialogShown) {
							drawTransitionBar(-805305048, -16711936, 100, LayoutConstants.shortListPanelTop);
							drawList(LayoutConstants.shortListPanelTop + 50);
							setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						}

						needsPaint = false;
					}

					if (messageId == 4) {
						startEffect(0, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 11:
				{
					if (messageId == 0) {
						setListItems(-1, soundMenuItems, 5);
						// The starting row is 0 when soundEnabled is on and 1 otherwise.
						selectedIndex = soundEnabled ? 0 : 1;
						queueIcons(1, 3, false);
						transitionDirection = 1;
						transitionProgress = 0;
						needsPaint = true;
					}

					if (messageId == 1) {
						moveSelection();
						int key;
						if ((key = findPressedKey()) != 18 && key != 5 && key != 11) {
							if (key == 19) {
								transitionAction = 4;
								nextScene = 9;
							}
						} else {
							transitionAction = 4;
							nextScene = 9;
						}

						updateTransition(true);
					}

					if (messageId == 2 && (needsPaint || dirtyFlag)) {
						drawBackground(screenGraphics);
						drawTransitionBar(-805305048, -16711936, 100, LayoutConstants.shortListPanelTop);
						drawList(LayoutConstants.shortListPanelTop + 50);
						setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						needsPaint = false;
					}
					return;
				}
			case 12:
				{
					if (messageId == 0) {
						setListItems(2, pauseMenuItems, 6);
						queueIcons(1, 3, false);
						transitionDirection = 1;
						transitionProgress = 0;
						transitionAction = 0;
						needsPaint = true;
						firstRun = true;
						// Entering from state 15 starts at the top row. Returning from state 16
						// restores the row saved when state 16 was opened.
						if (lastScene == 15) {
							selectedIndex = 0;
						} else if (lastScene == 16) {
							selectedIndex = savedSelection;
						}

						stopAllSounds();
					}

					if (messageId == 1) {
						if (confirmed) {
							confirmed = false;
							transitionProgress = 0;
							transitionDirection = 1;
							if (messageCode == 57 && choice == 1) {
								activeScript = mainMenuScript;
								nextScene = 6;
								setPhase(4);
								break;
							}

							if (messageCode == 60 && choice == 1) {
								transitionAction = 1;
								activeScript = stageScript;
								nextScene = 15;
								setPhase(4);
								if (mode == 2) {
									activeScript = bonusScript;
								}
							}

							if (messageCode == 21 && choice == 1) {
								exitCode = -1;
								break;
							}
						} else {
							moveSelection();
							int key;
							if ((key = findPressedKey()) != 18 && key != 5 && key != 11) {
								if (key == 19) {
									transitionAction = 4;
									nextScene = 15;
								}
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 55) {
								transitionAction = 4;
								nextScene = 15;
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 10) {
								if (soundEnabled = !soundEnabled) {
									playEffect(14);
								} else {
									stopAllSounds();
								}

								saveRecords();
								needsPaint = true;
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 78) {
								transitionAction = 2;
								setMessageCode(60, 0, true);
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 75) {
								queueIcons(-1, -1, false);
								transitionAction = 4;
								nextScene = 16;
								// This row is saved so state 12 can restore it on return.
								savedSelection = selectedIndex;
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 36) {
								transitionAction = 2;
								setMessageCode(57, 0, true);
							} else if ((itemFlags[selectedIndex] & 0xfffffff) == 77) {
								transitionAction = 2;
								setMessageCode(21, 0, true);
							}

							updateTransition(true);
						}
					}

					if (messageId == 2 && (needsPaint || dirtyFlag)) {
						drawFrame();
						if (!dialogShown) {
							drawTransitionBar(-805305048, -16711936, 120, LayoutConstants.tallListPanelTop);
							drawList(LayoutConstants.tallListPanelTop + 60);
							setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
						}

						needsPaint = false;
					}

					if (messageId == 4) {
						needsPaint = true;
					}
					return;
				}
			case 15:
				{
					if (messageId == 0) {
						stageMusicPending = true;
						sideMoved = false;
						// healthFill is cleared for modes 0, 1 and 3 only; mode 2 keeps it.
						if (mode == 0 || mode == 1 || mode == 3) {
							healthFill = 0;
						}
					}

					if (messageId == 1) {
						updateGame();
					}

					if (messageId == 2) {
						drawFrame();
					}

					// Message 4 moves to state 12 unless screenState is 1, 5 or 6.
					if (messageId == 4 && screenState != 1 && screenState != 5 && screenState != 6) {
						setPhase(12);
					}
					return;
				}
			case 16:
				{
					if (messageId == 0) {
						this.helpArrows[0] = new Sprite(sprites[3], 0, 0);
						this.helpArrows[0].play(4, -1);
						this.helpArrows[0].x = 56;
						this.helpArrows[0].y = 210;
						this.helpArrows[1] = new Sprite(sprites[3], 0, 0);
						this.helpArrows[1].play(5, -1);
						this.helpArrows[1].x = 120;
						this.helpArrows[1].y = 210;
						queueIcons(1, -1, false);
						helpTextId = 126;
						displayText = decodeString(126);
						wrappedLines = sprites[51].layoutText(displayText, screenWidth - 20, false);
					}

					if (messageId == 1) {
						boolean updateView = false;
						int key;
						if ((key = findPressedKey()) == 19) {
							// lastScene is compared with state ids. Back returns to the main menu
							// when this screen was opened from there, otherwise to state 12.
							if (lastScene == 6) {
								setPhase(6);
							} else {
								setPhase(12);
							}
						}

						if (key == 3 || key == 10) {
							updateView = true;
							// helpTextId walks string ids 126 to 146, which is 21 pages; the page
							// number is helpTextId minus 125.
							if (helpTextId > 126) {
								helpTextId--;
							}

							if (helpTextId < 126) {
								helpTextId = 146;
							}
						}

						if (key == 4 || key == 12) {
							updateView = true;
							if (helpTextId < 146) {
								helpTextId++;
							}
						}

						if (updateView) {
							displayText = decodeString(helpTextId);
							wrappedLines = sprites[51].layoutText(displayText, 156, false);
						}

						this.helpArrows[0].advance(frameDelta);
						this.helpArrows[1].advance(frameDelta);
					}

					if (messageId == 2) {
						drawBackground(screenGraphics);
						createColorImage(-805305048);
						fillTiledClip(screenGraphics, LayoutConstants.panelLeft, LayoutConstants.helpBoxTop, LayoutConstants.helpBoxWidth, LayoutConstants.helpBoxHeight);
						screenGraphics.setColor(-16711936);
						drawRectangle(screenGraphics, LayoutConstants.panelLeft, LayoutConstants.helpBoxTop, LayoutConstants.helpBoxWidth, LayoutConstants.helpBoxHeight);
						fontNormal.drawString(screenGraphics, decodeString(75), 88, 10, 3);
						int page = helpTextId - 126 + 1;
						fontNormal.drawString(screenGraphics, new StringBuffer().append(page).append("/").append(21).toString(), 88, 212, 3);
						// helpArrows[1] sits at x 120 and helpArrows[0] at x 56, so the
						// first page shows only the right marker and the last page only the left
						// one.
						if (helpTextId == 126) {
							this.helpArrows[1].draw();
						} else if (helpTextId == 146) {
							this.helpArrows[0].draw();
						} else {
							this.helpArrows[0].draw();
							this.helpArrows[1].draw();
						}

						sprites[51].setPalette(1);
						if (page == 4) {
							sprites[51].drawText(screenGraphics, displayText, wrappedLines, screenWidth >> 1, screenHeight >> 1, 0, 25, 3, -1);
						} else if (page == 6) {
							sprites[51].drawText(screenGraphics, displayText, wrappedLines, screenWidth >> 1, screenHeight >> 1, 0, 25, 3, -1);
						} else {
							sprites[51].drawText(screenGraphics, displayText, wrappedLines, screenWidth >> 1, screenHeight >> 1, 0, 25, 3, -1);
						}
					}

					// When coming from state 12, the effect is not restarted.
					if (messageId == 4 && lastScene != 12) {
						startEffect(0, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 17:
				{
					if (messageId == 0) {
						if (!afterEnding) {
							queueIcons(1, -1, false);
						} else {
							queueIcons(-1, 2, false);
						}

						if (afterEnding) {
							startEffect(0, true);
						}

						String template = decodeString(123);
						displayText = template;
						// The MIDlet-Version application property fills the template's
						// placeholder.
						String version = midlet.getAppProperty("MIDlet-Version");
						displayText = formatString(template, new String[]{version});
						wrappedLines = sprites[51].layoutText(displayText, screenWidth - 20, false);
						// scriptPos is reused here as the text's y position, starting inside the
						// clip from 40 to 230.
						scriptPos = 190;
					}

					if (messageId == 1) {
						int key = findPressedKey();
						// The credits move up 2 pixels per update, or 4 while key 2 or 14 is held.
						int direction = 2;
						if (isKeyDown(2) || isKeyDown(14)) {
							direction = 4;
						}

						if (!afterEnding) {
							if (key == 19) {
								setPhase(6);
								needsPaint = true;
							}
						} else if (key == 18 || key == 5 || key == 11) {
							// After the ending, when state 25 has set afterEnding, confirm goes to
							// state 27 if ImageUtil.isActive. Otherwise it goes to the records
							// screen when a new record was set, or to the main menu.
							if (ImageUtil.isActive()) {
								setPhase(27);
							} else {
								afterEnding = false;
								if (newRecord) {
									transitionAction = 0;
									nextScene = 21;
									activeScript = recordsScript;
									storyScore = 0;
									saveRecords();
									newRecord = false;
									setPhase(4);
								} else {
									storyScore = 0;
									saveRecords();
									transitionAction = 0;
									nextScene = 6;
									activeScript = mainMenuScript;
									setPhase(4);
								}
							}
						}

						if (direction > 0) {
							// wrappedLines[0] is multiplied by the line height plus spacing,
							// giving the text's height. Once the top of the text passes 40 minus
							// that height, the whole text is above the clip, and it restarts at
							// 220, the bottom edge.
							if (scriptPos > 40 - wrappedLines[0] * (sprites[51].getLineHeight() + sprites[51].getSpacing())) {
								scriptPos -= direction;
							} else {
								scriptPos = 220;
							}
						} else if (direction < 0) {
							if (scriptPos < 220) {
								scriptPos -= direction;
							} else {
								scriptPos = 40 - wrappedLines[0] * (sprites[51].getLineHeight() + sprites[51].getSpacing());
							}
						}
					}

					if (messageId == 2) {
						drawBackground(screenGraphics);
						fontNormal.drawString(screenGraphics, decodeString(76), 88, 10, 3);
						setClipRect(screenGraphics, 0, 40, 176, 190);
						sprites[51].setPalette(1);
						sprites[51].drawText(screenGraphics, displayText, wrappedLines, screenWidth >> 1, scriptPos, 0, -1, 17, -1);
					}

					if (messageId == 4) {
						startEffect(0, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 21:
				{
					if (messageId == 0) {
						runScriptStep();
						// recordsReturnScene 26 marks a return from a results screen, which stored the
						// character in savedCharacter. It is reset to 21 so a later visit starts at
						// character 1. A non-zero lastPickedCharacter overrides both.
						if (recordsReturnScene == 26) {
							playerCharacter = savedCharacter;
							recordsReturnScene = 21;
						} else {
							playerCharacter = 1;
						}

						if (lastPickedCharacter != 0) {
							playerCharacter = lastPickedCharacter;
						}

						// playerCharacter is a 1-based cell on a 3 by 3 grid. Character 5 gives
						// column 1, row 1, and character 9 gives column 2, row 2.
						this.cursorCol = (playerCharacter - 1) % 3;
						this.cursorRow = (playerCharacter - 1) / 3;
						boardFrame = sprites[41];
						setActiveSprite(playerCharacter - 1, true);
						createIndicator(true);
						if (recordsReturnScene == 26) {
							setIndicator(playerCharacter, 35, 80, true);
						} else {
							setIndicator(1, 35, 80, true);
						}

						resetEnemies();
						this.recordsArrows[0] = new Sprite(sprites[3], 0, 0);
						this.recordsArrows[0].play(2, -1);
						this.recordsArrows[0].x = 23;
						this.recordsArrows[0].y = 15;
						this.recordsArrows[1] = new Sprite(sprites[3], 0, 0);
						this.recordsArrows[1].play(3, -1);
						this.recordsArrows[1].x = 153;
						this.recordsArrows[1].y = 15;
						queueIcons(1, -1, false);
					}

					if (messageId == 1) {
						boolean moved = false;
						// Screen state 13 is an overlay that takes all input until confirm or back
						// is released. Grid moves and the arrow animations pause meanwhile.
						if (screenState == 13) {
							if (isKeyReleased(18) || isKeyReleased(5) || isKeyReleased(19) || isKeyReleased(11)) {
								screenState = 0;
								queueIcon(3, 1);
							}
						} else {
							// Move the cursor over the 3x3 character grid; character 9 must be unlocked
							if (isKeyReleased(19)) {
								transitionAction = 0;
								nextScene = 6;
								activeScript = mainMenuScript;
								setPhase(4);
							} else if (isKeyReleased(1) || isKeyReleased(8)) {
								if (this.cursorRow != 0) {
									this.cursorRow--;
									playerCharacter -= 3;
								} else {
									// Up from the top row wraps to the bottom, 6 characters on.
									// Without ninthCharacterUnlocked, up from character 3 lands on 9 and is
									// pushed back to 6.
									this.cursorRow += 2;
									playerCharacter += 6;
									if (!ninthCharacterUnlocked && playerCharacter == 9) {
										this.cursorRow--;
										playerCharacter -= 3;
									}
								}
								moved = true;
							} else if (isKeyReleased(2) || isKeyReleased(14)) {
								if (this.cursorRow != 2) {
									this.cursorRow++;
									playerCharacter += 3;
									// Down from character 6 into a locked 9 jumps two rows up to character
									// 3, as if wrapping past the locked cell.
									if (!ninthCharacterUnlocked && playerCharacter == 9) {
										this.cursorRow -= 2;
										playerCharacter -= 6;
									}
								} else {
									this.cursorRow -= 2;
									playerCharacter -= 6;
								}
								moved = true;
							} else if (isKeyReleased(3) || isKeyReleased(10)) {
								if (this.cursorCol != 0) {
									this.cursorCol--;
									playerCharacter--;
								} else {
									this.cursorCol += 2;
									playerCharacter += 2;
									// Left from character 7 wraps to 9, and when that is locked it
									// steps back to 8.
									if (!ninthCharacterUnlocked && playerCharacter == 9) {
										this.cursorCol--;
										playerCharacter--;
									}
								}
								moved = true;
							} else if (isKeyReleased(4) || isKeyReleased(12)) {
								if (this.cursorCol != 2) {
									this.cursorCol++;
									playerCharacter++;
									// Right from character 8 into a locked 9 wraps to character 7.
									if (!ninthCharacterUnlocked && playerCharacter == 9) {
										this.cursorCol -= 2;
										playerCharacter -= 2;
									}
								} else {
									this.cursorCol -= 2;
									playerCharacter -= 2;
								}
								moved = true;
							} else if (isKeyReleased(17)) {
								// recordsMode cycles through 0, 1 and 2 in both directions.
								recordsMode = (recordsMode + 1) % 3;
							} else if (isKeyReleased(16)) {
								recordsMode = --recordsMode < 0 ? 2 : recordsMode;
							}

							// A changed character reloads its sprite and restarts the layer at 1. Only
							// on entry from results does the layer start at the stored character.
							if (moved) {
								setActiveSprite(playerCharacter - 1, true);
								createIndicator(true);
								setIndicator(1, 35, 80, true);
							}

							this.recordsArrows[0].advance(frameDelta);
							this.recordsArrows[1].advance(frameDelta);
						}

						updateIndicator(true);
					}

					if (messageId == 2) {
						drawScreen();
						fontNormal.drawString(screenGraphics, decodeString(74), 88, 10, 3);
						// recordsMode 2 uses text 72 rather than 70.
						if (recordsMode == 2) {
							fontNormal.drawString(screenGraphics, decodeString(72), 88, 10 + fontNormal.getLineHeight(), 3);
						} else {
							fontNormal.drawString(screenGraphics, decodeString(68 + recordsMode), 88, 10 + fontNormal.getLineHeight(), 3);
						}

						fontNormal.drawString(screenGraphics, formatNumber(bestScores[recordsMode][playerCharacter - 1]), 80, 45,
								0);
						fontNormal.drawString(screenGraphics, Updatable.playerNames[playerCharacter - 1], 80, 60, 20);
						drawPickGrid(this.cursorCol, this.cursorRow);
						this.recordsArrows[0].draw();
						this.recordsArrows[1].draw();
						if (screenState == 13) {
							drawTitle();
						}

						drawIndicator(true);
					}

					if (messageId == 3) {
						stopSound(0);
					}

					if (messageId == 4) {
						startEffect(1, true);
					}

					if (messageId == 5) {
						stopAllSounds();
					}
					return;
				}
			case 22:
				updateMoreGames(messageId);
				return;
			case 23:
				updateCharacterSelect(messageId);
				return;
			case 24:
				{
					if (messageId == 0) {
						computeScoreWithStage();
						checkHighScore(mode);
						queueIcon(-1, 2);
						screenState = 9;
					}

					if (messageId == 1) {
						// Screen states 9 to 12 step forward on release of key 5, 11 or 18. State
						// 9 jumps straight to 12 and starts effect 11.
						switch (screenState) {
						case 9:
							if (!isKeyReleased(5) && !isKeyReleased(11) && !isKeyReleased(18)) {
								break;
							}

							screenState = 12;
							startEffect(11, false);
							break;
						case 10:
							if (!isKeyReleased(5) && !isKeyReleased(11) && !isKeyReleased(18)) {
								break;
							}

							screenState = 11;
							break;
						case 11:
							if (!isKeyReleased(5) && !isKeyReleased(11) && !isKeyReleased(18)) {
								break;
							}

							screenState = 12;
							break;
						case 12:
							if (!isKeyReleased(5) && !isKeyReleased(11) && !isKeyReleased(18)) {
								break;
							}

							// Mode 1 returns to the records grid with recordsReturnScene 26 and
							// savedCharacter set, so state 21 reopens on the character just played. Otherwise,
							// stage below 10 continues the chapter and anything else
							// plays the ending.
							if (mode == 1) {
								transitionAction = 0;
								checkHighScore(mode);
								recordsMode = 1;
								recordsReturnScene = 26;
								savedCharacter = playerCharacter;
								transitionAction = 1;
								nextScene = 21;
								activeScript = recordsScript;
								setPhase(4);
								break;
							}

							if (stage < 10) {
								transitionAction = 1;
								nextScene = 15;
								activeScript = matchScript;
								setPhase(4);
								break;
							}

							transitionAction = 1;
							nextScene = 25;
							activeScript = endingScript;
							setPhase(4);
							break;
						default:
							break;
						}
					}

					if (messageId == 2) {
						drawResults();
					}

					if (messageId == 3) {
						stopSound(0);
					}
					return;
				}
			case 25:
				{
					if (messageId == 0) {
						queueIcon(-1, 2);
						initParticles();
						selectCharacterBanks();
						startEffect(1, false);
						afterEnding = true;
					}

					if (messageId == 1) {
						updateParticles();
					}

					if (messageId == 2) {
						paintParticles();
					}
					return;
				}
			case 26:
				{
					if (messageId == 0) {
						startEffect(12, false);
						if (lastScene == 15) {
							screenState = 7;
						}

						computeScore();
						queueIcon(-1, 2);
						playerSprite.x = 88;
						playerSprite.y = 169;
						playerSprite.play(6, 1);
						messagePanel.play(11, -1);
						messagePanel.setFrame(0);
						messagePanel.x = 50;
						messagePanel.y = 151;
						transitionAction = 0;
						transitionDirection = 1;
						transitionProgress = 0;
						needsPaint = true;
						replayPending = false;
					}

					update: {
						if (messageId == 1) {
							updateIndicator(true);
							// Until the replay dialog is opened, screenState is forced to 8 on
							// every update.
							if (!replayPending) {
								screenState = 8;
							}

							if (confirmed) {
								confirmed = false;
								transitionProgress = 0;
								transitionDirection = 1;
								// Dialog 156 answered yes replays through stageScript, or
								// bonusScript in mode 2. Answered no, it returns to the main menu,
								// or in mode 2 to the records grid on recordsMode 2 with
								// lastPickedCharacter cleared. Breaking out of update skips the key
								// check after a scene change.
								if (messageCode == 156 && choice == 1) {
									transitionAction = 1;
									activeScript = stageScript;
									nextScene = 15;
									setPhase(4);
									if (mode == 2) {
										checkHighScore(mode);
										activeScript = bonusScript;
									}
									break update;
								}

								if (messageCode == 156 && choice == 0) {
									transitionAction = 0;
									activeScript = mainMenuScript;
									nextScene = 6;
									if (mode == 2) {
										checkHighScore(mode);
										recordsMode = 2;
										recordsReturnScene = 26;
										savedCharacter = playerCharacter;
										lastPickedCharacter = 0;
										nextScene = 21;
										activeScript = recordsScript;
									}

									setPhase(4);
									break update;
								}
							} else {
								updateTransition(true);
							}

							// Only in screenState 8 does confirm open dialog 156. replayPending
							// then stops the forced state above.
							if ((isKeyReleased(5) || isKeyReleased(11) || isKeyReleased(18)) && screenState == 8) {
								transitionAction = 2;
								setMessageCode(156, 1, false);
								replayPending = true;
								startPromptShown = false;
							}
						}
					}

					if (messageId == 2) {
						drawScreen();
						setClipRect(screenGraphics, 0, 0, 176, 220);
						if (screenState != 7 && screenState == 8) {
							if (mode != 0 && mode != 1 && mode != 3) {
								if (mode == 2) {
									playerSprite.play(6, -1);
									playerSprite.x = 33;
									playerSprite.y = 140;
									playerSprite.draw();
									artSheet.draw(screenGraphics, 2, 73, 36, 0, 0, 0);
									drawStatsPanel();
								}
							} else {
								drawPortrait(screenGraphics, 45, 150, 0, false);
								activeSprite = sprites[47];
								activeSprite.draw(screenGraphics, 31, 0, 194, 0, 0, 0);
								drawWrappedText(fontNormal, screenGraphics, decodeString(100 + (opponentOrder[stage] - 1)), 88, 180, 160, 3, fontBody.getLineHeight());
								if (continueButton.state != 2) {
									continueButton.play(2, -1);
									continueButton.x = 30;
									continueButton.y = 30;
								}

								continueButton.draw();
								if (!isLastFrame(continueButton)) {
									continueButton.advance(frameDelta);
								}

								playerSprite.play(6, -1);
								playerSprite.x = 113;
								playerSprite.y = 140;
								playerSprite.draw();
							}
						}
					}

					if (messageId == 3) {
						stopSound(0);
					}
					return;
				}
			case 27:
				updatePromotionPrompt(messageId);
				return;
			default:
				new StringBuffer().append("State [").append(curScene).append("] is undefined. Message sent was: ")
						.append(messageId);
				break;
			}
			return;
		} catch (Exception ex) {
			new StringBuffer().append("Exception from StateMachine messageID[").append(messageId).append("] and stateID[")
					.append(curScene).append("]");
			ex.printStackTrace();
			return;
		}
	}


	/**
	 * The right icon comes first in the argument list and the left icon second.
	 */
	private static void queueIcons(int rightIcon, int leftIcon, boolean hidden) {
		pendingLeftIcon = leftIcon;
		pendingRightIcon = rightIcon;
		pendingIconsHidden = hidden;
	}

	private static void queueIcon(int rightIcon, int leftIcon) {
		queueIcons(rightIcon, leftIcon, false);
	}

	private static void drawPendingIcons() {
		// Icons are skipped until script step 31 has created bank 52. A value of -1 leaves that
		// side empty. A is drawn on the left (x 1) and B on the right (x 157), both at y 201.
		if (sprites == null || sprites[52] == null) {
			return;
		}
		sprites[52].setPalette(0);
		if (pendingLeftIcon != -1) {
			sprites[0].draw(screenGraphics, pendingLeftIcon, 1, 201, 0, 0, 0);
		}
		if (pendingRightIcon != -1) {
			sprites[0].draw(screenGraphics, pendingRightIcon, 157, 201, 0, 0, 0);
		}
	}

	// Runs one command of the active loading script once the loading bar animation has finished.
	private static void runScriptStep() {
		// Nothing runs until loadingBar has finished. Once scriptFinished is set after the last
		// command, later calls do nothing.
		if (!isLastFrame(loadingBar)) {
			return;
		}
		// An exception from a command is printed, then control falls through to the step advance
		// below. The command is not retried unless requestsPending is still set.
		try {
			if (scriptFinished) {
				return;
			}
			switch (activeScript[scriptPos]) {
				case 0 :
					releaseBuffers();
					break;
				case 1 :
					loadData("/" + 2);
					break;
				case 2 :
					loadData("/" + 10);
					break;
				case 20 :
					for (int i = 0; i < 50; i++) {
						// Only sprites with neither bit 0x04 nor bit 0x40 set get this state.
						// Every queued sprite is then loaded in one pass.
						if ((spriteFlags[i] & 0x44) == 0) {
							setSpriteState(i, 65535, 1, 0);
						}
					}
					for (int i = findNextSpriteRequest(0); i != -1; i = findNextSpriteRequest(i)) {
						processSpriteRequest(i);
					}
					break;
				case 30 :
					String languageCode;
					// languageIndex 0 to 14 picks the code in the order of the fields above, and the
					// data path is "/" followed by that code.
					switch (languageIndex) {
						case 0 :
							languageCode = englishCode;
							break;
						case 1 :
							languageCode = germanCode;
							break;
						case 2 :
							languageCode = frenchCode;
							break;
						case 3 :
							languageCode = italianCode;
							break;
						case 4 :
							languageCode = spanishCode;
							break;
						case 5 :
							languageCode = brazilCode;
							break;
						case 6 :
							languageCode = portugueseCode;
							break;
						case 7 :
							languageCode = japaneseCode;
							break;
						case 8 :
							languageCode = chineseCode;
							break;
						case 9 :
							languageCode = koreanCode;
							break;
						case 10 :
							languageCode = russianCode;
							break;
						case 11 :
							languageCode = turkishCode;
							break;
						case 12 :
							languageCode = polishCode;
							break;
						case 13 :
							languageCode = czechCode;
							break;
						case 14 :
							languageCode = dutchCode;
							break;
						default :
							languageCode = null;
							break;
					}
					String path = new StringBuffer().append("/").append(
						languageCode).toString();
					// The old strings are dropped before loading. The cache is rebuilt only after
					// the new data has been read and the buffers released.
					clearStringCache();
					loadData(path);
					seekBlock(0);
					// Compressed data is expanded from block 0 into memory. Otherwise the strings
					// are read straight from the stream after it is positioned at block 0.
					if (compressed) {
						byte[] data = decompressBlock(0);
						loadStringData(new ByteArrayInputStream(data));
					} else {
						loadStringData(dataStream);
					}
					releaseBuffers();
					buildStringCache();
					break;
				case 31 :
					// Step 32 sets char maps on these three banks, so this step must run first.
					// Mask 3 caches palettes 0 and 1, mask 7 palettes 0 to 2, and mask 1 palette 0
					// only.
					sprites[51] = createSpriteSimple(1, 3, true, false);
					sprites[52] = createSpriteSimple(0, 7, true, false);
					sprites[54] = createSpriteSimple(2, 1, true, false);
					fontNormal = sprites[52];
					fontBody = sprites[51];
					fontSmall = sprites[54];
					break;
				case 32 :
					short res_a[] = (short[]) readObject(4);
					short res_b[] = (short[]) readObject(3);
					// Banks 51 and 52 share the map read as object 4, while bank 54 uses object 3.
					sprites[51].setCharMap(res_a);
					sprites[52].setCharMap(res_a);
					sprites[54].setCharMap(res_b);
					break;
				case 33 :
					loadData("/" + 5);
					byte imgs_0[] = decompressBlock(0);
					images[0] = Image.createImage(imgs_0, 0, imgs_0.length);
					byte imgs_1[] = decompressBlock(1);
					images[1] = Image.createImage(imgs_1, 0, imgs_1.length);
					break;
				case 34 :
					ImageUtil.initialize(GloftSUPU.instance, instance, screenWidth, screenHeight);
					break;
				case 36 :
					nextScene = 5;
					nextScene = 3;
					break;
				case 37 :
					setSpriteState(1, 1, 0, 24);
					break;
				case 38 :
					loadRecords();
					break;
				case 39 :
					loadStringTable("/" + 0);
					Sprite.initSounds(24);
					Sprite.setMasterVolume(100);
					setSoundRequest(0, 0);
					setSoundRequest(13, 0);
					setSoundRequest(14, 0);
					break;
				case 40 :
					setSpriteState(41, 3, 0, 24);
					break;
				case 41 :
					loadStringTable("/" + 0);
					// In mode 2 playerCharacter picks the sound, otherwise the opponent does;
					// with the +2 offset character 3 gives sound 4. loadedStageMusic keeps the value so
					// step 49 releases the same sound.
					stageMusic = (mode == 2 ? playerCharacter - 1 : opponentOrder[stage] - 1) + 2;
					loadedStageMusic = stageMusic;
					setSoundRequest(stageMusic, 0);
					setSoundRequest(11, 0);
					setSoundRequest(12, 0);
					setSoundRequest(15, 0);
					setSoundRequest(16, 0);
					setSoundRequest(19, 0);
					setSoundRequest(21, 0);
					setSoundRequest(22, 0);
					setSoundRequest(17, 0);
					setSoundRequest(20, 0);
					setSoundRequest(23, 0);
					break;
				case 42 :
					initStage();
					break;
				case 43 :
					pickColumn = 0;
					pickRow = 0;
					secondPickColumn = 0;
					secondPickRow = 0;
					playerCharacter = 1;
					rivalCharacter = 1;
					pickMarker = new Sprite(sprites[41], 0, 0);
					pickMarker.play(2, -1);
					secondPickMarker = new Sprite(sprites[41], 0, 0);
					secondPickMarker.play(3, -1);
					setActiveSprites(playerCharacter - 1, true);
					setActiveSprites(rivalCharacter - 1, false);
					break;
				case 44 :
					// Only mode 0 sets storySaved and hasProgress and writes the records.
					if (mode == 0) {
						storySaved = true;
						hasProgress = true;
						saveRecords();
					}
					firstRun = false;
					break;
				case 45 :
					playerSprite = null;
					rivalSprite = null;
					playerCharacterBank = null;
					rivalCharacterBank = null;
					break;
				case 46 :
					cloudStripBank = null;
					stageBackdropBank = null;
					scorePanelBank = null;
					playerCharacterBank = null;
					rivalCharacterBank = null;
					boardFrame = null;
					barSheet = null;
					garbageWarning = null;
					messagePanel = null;
					chainSprite = null;
					healthGauge = null;
					gaugeFrame = null;
					chargeGauge = null;
					board = null;
					nextTiles[0] = null;
					nextTiles[1] = null;
					pivotBlock = null;
					orbitBlock = null;
					// The references are cleared first so the collector can reclaim the stage
					// banks, sprites and board.
					System.gc();
					break;
				case 47 :
					setSpriteState(43, 65535, 1, 0);
					setSpriteState(45, 65535, 1, 0);
					setSpriteState(46, 65535, 1, 0);
					setSpriteState(48, 65535, 1, 0);
					setSpriteState(49, 65535, 1, 0);
					setSpriteState(42, 65535, 1, 0);
					setSpriteState(44, 65535, 1, 0);
					setSpriteState(41, 65535, 1, 0);
					setSpriteState(14 + stageCharacterIndex, 65535, 1, 0);
					setSpriteState(5 + stageCharacterIndex, 65535, 1, 0);
					setSpriteState(47, 65535, 1, 0);
					break;
				case 48 :
					setSpriteState(1, 65535, 1, 0);
					break;
				case 49 :
					if (loadedStageMusic > 0) {
						setSoundRequest(loadedStageMusic, 1);
					}
					setSoundRequest(11, 1);
					setSoundRequest(12, 1);
					setSoundRequest(15, 1);
					setSoundRequest(16, 1);
					setSoundRequest(21, 1);
					setSoundRequest(22, 1);
					setSoundRequest(17, 1);
					setSoundRequest(20, 1);
					setSoundRequest(23, 1);
					setSoundRequest(19, 1);
					break;
				case 51 :
					loadStringTable("/" + 0);
					setSoundRequest(1, 0);
					break;
				case 52 :
					setSoundRequest(1, 1);
					break;
				case 89 :
					for (int i = 0; i <= 8; i++) {
						setSpriteState(i + 32, 65535, 1, 0);
						setSpriteState(i + 23, 65535, 1, 0);
					}
					setSpriteState(41, 65535, 1, 0);
					break;
				case 94 :
					System.gc();
					break;
				case 95 :
					loadData("/" + 7);
					break;
				case 96 :
					loadData("/" + 8);
					break;
				case 97 :
					loadData("/" + 9);
					break;
				case 98 :
					loadData("/" + 11);
					break;
				case 100 :
					setSpriteState(0, 1, 0, 24);
					setSpriteState(2, 1, 0, 24);
					setSpriteState(3, 1, 0, 24);
					setSpriteState(4, 1, 0, 24);
					break;
				case 101 :
					// The offset picks banks 5 + offset and 14 + offset. Steps 47, 109 and 114 use
					// the same offset, so it must not change between them.
					stageCharacterIndex = (mode == 4 || mode == 2
							? playerCharacter - 1 : opponentOrder[stage] - 1);
					setSpriteState(5 + stageCharacterIndex, 1, 0, 24);
					setSpriteState(14 + stageCharacterIndex, 1, 0, 24);
					break;
				case 102 :
					// Banks 23 to 31 and 32 to 40 form groups of nine, indexed by playerCharacter - 1 or
					// an opponent - 1, and setActiveSprites reads the same groups.
					setSpriteState(23 + (playerCharacter - 1), 1, 0, 24);
					setSpriteState(23 + (opponentOrder[stage] - 1), 1, 0, 24);
					setSpriteState(32 + (playerCharacter - 1), 1, 0, 24);
					setSpriteState(32 + (opponentOrder[stage] - 1), 1, 0, 24);
					break;
				case 103 :
					setSpriteState(43, 1, 0, 24);
					setSpriteState(45, 1, 0, 24);
					setSpriteState(48, 1, 0, 24);
					setSpriteState(42, 1, 0, 24);
					setSpriteState(44, 1, 0, 24);
					break;
				case 104 :
					setSpriteState(46, 1, 0, 24);
					setSpriteState(47, 1, 0, 24);
					break;
				case 105 :
					setSpriteState(49, 31, 0, 24);
					break;
				case 106 :
					setSpriteState(32 + (playerCharacter - 1), 1, 0, 24);
					break;
				case 107 :
					setSpriteState(5 + (playerCharacter - 1), 1, 0, 24);
					setSpriteState(14 + (playerCharacter - 1), 1, 0, 24);
					break;
				case 108 :
					// Each of banks 23 to 31 gets its own {1, 2} frame list before its request is
					// made with flags 152.
					for (int j = 0; j <= 8; j++) {
						setSpriteState(j + 32, 1, 0, 24);
						spriteFrameLists[j + 23] = new int[] { 1,
								2 };
						setSpriteState(j + 23, 1, 0, 152);
					}
					break;
				case 109 :
					startPromptShown = true;
					boardVisible = false;
					column3Top = 28;
					screenState = 1;
					stageBackdropBank = sprites[14 + stageCharacterIndex];
					cloudStripBank = sprites[5 + stageCharacterIndex];
					setActiveSprites(playerCharacter - 1, true);
					if (mode == 0 || mode == 1 || mode == 3
							|| mode == 2) {
						setActiveSprites(opponentOrder[stage] - 1,
								false);
					}
					createIndicator(true);
					messagePanel = new Sprite(sprites[46], 88, 110);
					continueButton = new Sprite(sprites[47], 88, 110);
					if (mode == 0 || mode == 1 || mode == 3) {
						createIndicator(false);
						messagePanel.play(2, 1);
					} else {
						messagePanel.x = 88;
						messagePanel.y = 110;
						messagePanel.play(0, 1);
					}
					playerSprite.play(0, 1);
					playerSprite.x = 87;
					playerSprite.y = 173;
					// rivalSprite can be null, so it is positioned only when present.
					if (rivalSprite != null) {
						rivalSprite.play(11, 1);
						rivalSprite.x = 176;
						rivalSprite.y = 173;
					}
					playerReactionPhase = 0;
					rivalReactionPhase = 0;
					break;
				case 110 :
					screenState = 1;
					startMatch();
					break;
				case 111 :
					// spriteAnimLists[41] is filled before bank 41 is requested with flags 1048.
					spriteAnimLists[41] = new int[] { playerCharacter - 1,
							opponentOrder[stage] - 1 };
					setSpriteState(41, 1, 0, 1048);
					break;
				case 114 :
					setSpriteState(5 + stageCharacterIndex, 65535, 1, 0);
					setSpriteState(14 + stageCharacterIndex, 65535, 1, 0);
					break;
				case 140 :
					// The first call counts the pending requests. The command then repeats until
					// nothing is left, which holds scriptPos at this step.
					if (!requestsPending) {
						requestsPending = true;
						requestCount = countSpriteLoads();
						new StringBuffer().append("[0/").append(requestCount).append(
							"] - EXECUTE SPRITE REQUESTS");
					}
					requestsPending = processSpriteRequests();
					break;
				case 141 :
					if (!requestsPending) {
						requestsPending = true;
						requestCount = countSoundLoads();
						new StringBuffer().append("[0/").append(requestCount).append(
							"] - EXECUTE SOUND REQUESTS");
					}
					requestsPending = processSoundRequests();
					break;
				case 142 :
					selectCharacterBanks();
					break;
				case 143 :
					initParticles();
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (!scriptFinished) {
			// A command that is still working repeats on the next call.
			if (requestsPending) {
				requestWaitTicks++;
				return;
			}
			scriptPos++;
			requestWaitTicks = 0;
			if (scriptPos >= scriptLength) {
				scriptFinished = true;
			}
		}
	}

	private static ImageBank createSpriteSimple(int entryIndex, int imageMask,
			boolean buildCaches, boolean finishCaches) {
		return createSprite(entryIndex, imageMask, 0, 0, buildCaches, finishCaches, false);
	}

	private static ImageBank createSprite(int entryIndex, int imageMask, int posX,
			int posY, boolean buildCaches, boolean finishCaches, boolean cacheFlag) {
		// imageMask must not be negative, because its sign bit keeps imageMask >> i nonzero for every
		// i. For imageMask 7 the loop caches palettes 0, 1 and 2, and for 3 it caches palettes 0 and
		// 1.
		ImageBank fs = new ImageBank();
		fs.load(decompressBlock(entryIndex), 0);
		if (cacheFlag)
			fs.setCacheFlag(true);
		// Each set bit of imageMask selects a palette to cache.
		for (int i = 0; imageMask >> i != 0; i++) {
			if (((imageMask >> i) & 1) != 0)
				if (buildCaches)
					fs.buildCache(i, 0, -1, -1);
		}
		if (buildCaches && finishCaches)
			fs.finishCache(true);
		return fs;
	}

	private static ImageBank createSpriteWithFrames(int entryIndex,
			int[] frameIds, boolean byAnim, int[] animIds) {
		ImageBank fs = new ImageBank();
		fs.load(decompressBlock(entryIndex), 0);
		// The shift loop runs once, with i = 0, so only palette 0 is cached. Only the array chosen
		// by byAnim is read, so the other may be null.
		for (int i = 0; 1 >> i != 0; i++) {
			if (((1 >> i) & 1) != 0)
				if (byAnim) {
					for (int j = 0; j < animIds.length; j++)
						fs.buildAnimCache(i, animIds[j], -1);
				} else {
					for (int j = 0; j < frameIds.length; j++)
						fs.buildFrameCache(i, frameIds[j], -1);
				}
		}
		fs.finishCache(true);
		return fs;
	}

	private static void setActiveSprite(int character, boolean forPlayer) {
		if (forPlayer) {
			playerCharacterBank = sprites[character + 23];
		} else {
			rivalCharacterBank = sprites[character + 23];
		}
	}

	/**
	 * character indexes into the banks starting at 23 and at 32. true sets the player's pair, and
	 * false sets the rival's pair.
	 */
	private static void setActiveSprites(int character, boolean forPlayer) {
		if (forPlayer) {
			playerCharacterBank = sprites[character + 23];
			playerPortraitBank = sprites[character + 32];
		} else {
			rivalCharacterBank = sprites[character + 23];
			rivalPortraitBank = sprites[character + 32];
		}
	}

	private static void initStage() {
		score = 0;
		playTime = 0;
		scorePanelBank = sprites[42];
		chainSprite = new Sprite(sprites[44], 0, 110);
		healthGauge = new Sprite(sprites[45], 0, 0);
		chargeGauge = new Sprite(sprites[45], 0, 0);
		gaugeFrame = new Sprite(sprites[45], 0, 0);
		gaugeFrame.play(2, -1);
		healthGauge.play(1, -1);
		gaugeWidth = healthGauge.bank.getFrameWidth(0);
		gaugeHeight = healthGauge.bank.getFrameHeight(0);
		// All three gauges share the left edge gaugeRightX minus the frame width, so their
		// right edge sits at gaugeRightX.
		healthGauge.x = LayoutConstants.gaugeRightX - gaugeWidth;
		healthGauge.y = LayoutConstants.gaugeCenterY;
		chargeGauge.x = LayoutConstants.gaugeRightX - gaugeWidth;
		chargeGauge.y = LayoutConstants.gaugeCenterY;
		gaugeFrame.x = LayoutConstants.gaugeRightX - gaugeWidth;
		gaugeFrame.y = LayoutConstants.gaugeCenterY;
		gaugePhase = gaugeSweep = 0;
		rivalIcon = new Sprite(sprites[48], LayoutConstants.rivalIconX, LayoutConstants.rivalIconY);
		rivalIcon.play(opponentOrder[stage] - 1, -1);
		playerIcon = new Sprite(sprites[48], LayoutConstants.playerIconX, 41);
		playerIcon.play(playerCharacter - 1, -1);
		playSeconds = 0;
		clearStep = 0;
		stageBonus = 0;
		pieceCount = 1;
		resetEnemies();
		// board has 6 columns by 28 rows and is indexed board[column][row].
		board = new Player[6][28];
		for (int row = 0; row < 6; row++) {
			for (int column = 0; column < 28; column++) {
				board[row][column] = null;
			}
		}
		stageBackdropBank = sprites[14 + stageCharacterIndex];
		cloudStripBank = sprites[5 + stageCharacterIndex];
		column3Top = 28;
		dropCount = 0;
		for (int i = 0; i < 4; i++) {
			largestGemByColor[i] = 0;
		}
		nextTiles[0] = new Player();
		nextTiles[1] = new Player();
		chainCount = bestChain = sessionMaxChain = allClearCount = 0;
		attackHalved = false;
		lastAttack = 0;
		pendingGarbage = 0;
		clearedCount = 0;
		clearCount = 0;
		enemyHealth = 1200;
		enemyCharge = 0;
		if (mode == 2) {
			// In mode 2 an empty kind (0) becomes 1 to 5. The remainder lies in -4..4, so its
			// absolute value lies in 0..4.
			if (nextTiles[0].kind == 0) {
				nextTiles[0].kind = (byte) (1 + Math.abs(random.nextInt() % 5));
			}
			if (nextTiles[1].kind == 0) {
				nextTiles[1].kind = (byte) (1 + Math.abs(random.nextInt() % 5));
			}
		}
		// The preview pair becomes the active pair, and fresh preview tiles take its place.
		pivotBlock = nextTiles[0];
		orbitBlock = nextTiles[1];
		pivotBlock.row = 15;
		orbitBlock.setup(true);
		pivotBlock.setup(true);
		nextTiles[0] = new Player();
		nextTiles[1] = new Player();
		nextTiles[0].setPosition(106, 7);
		nextTiles[1].setPosition(106, 20);
		// Two kind 7 tiles are never left together in the preview. The second is cleared to 0, and
		// in mode 2 it is refilled below.
		if (nextTiles[0].kind == 7
				&& nextTiles[1].kind == 7) {
			nextTiles[1].kind = 0;
			nextTiles[1].setup(false);
		}
		if (mode == 2) {
			if (nextTiles[0].kind == 0) {
				nextTiles[0].kind = (byte) (1 + Math.abs(random.nextInt() % 5));
			}
			if (nextTiles[1].kind == 0) {
				nextTiles[1].kind = (byte) (1 + Math.abs(random.nextInt() % 5));
			}
		}
		screenState = 14;
	}

	private static void resetEnemies() {
		boardFrame = sprites[41];
		for (int i = 0; i < pickedCells.length; i++) {
			pickedCells[i] = 0;
		}
	}

	private void computeScore() {
		// score is replaced, not added to. For example, bestChain 3, a largestGemByColor maximum of 4
		// and playScore 200 give 1500 + 400 + 200 = 2100.
		score = 0;
		biggestGem = 0;
		for (int i = 0; i < 4; i++) {
			if (largestGemByColor[i] > biggestGem)
				biggestGem = largestGemByColor[i];
		}
		chainBonus = bestChain * 500;
		gemBonus = biggestGem * 100;
		resultTotal = chainBonus + gemBonus + playScore;
		score += resultTotal;
	}

	private void computeScoreWithStage() {
		score = 0;
		// playSeconds is added to playTime on every call, so a second call adds it again. On top
		// of the computeScore sum, a stage of 1 adds 3000.
		playTime += playSeconds;
		stageBonus = (stage + 2) * 1000;
		biggestGem = 0;
		for (int i = 0; i < 4; i++) {
			if (largestGemByColor[i] > biggestGem)
				biggestGem = largestGemByColor[i];
		}
		chainBonus = bestChain * 500;
		gemBonus = biggestGem * 100;
		resultTotal = stageBonus + chainBonus + gemBonus + playScore;
		score += resultTotal;
	}

	// Loads queued sprites until one is not ready; true while requests remain.
	private static boolean processSpriteRequests() {
		int index = findNextSpriteRequest(0);
		boolean done = index == -1;
		// The scan stops at the first sprite that processSpriteRequest reports as not loaded. By
		// then index has already moved on to the next queued index, so the result is true only if
		// another request follows the one that stopped the scan.
		while (!done) {
			done = done || !processSpriteRequest(index);
			index = findNextSpriteRequest(index + 1);
			done = done || index == -1;
		}
		return index >= 0;
	}


    /**
     * Maps the ranges 5..22 and 23..40 onto 0..17, 41 onto 0 and 42..49 onto 0..7; 50..56 are kept
     * and anything outside 0..56 becomes 0. For example 30 gives 7.
     */
    private static int normalizeSpriteIndex(int i) {
        if (i < 0 || i >= 5) {
            if (i >= 5 && i < 23)
                i -= 5;
            else
            if (i >= 23 && i < 41)
                i -= 23;
            else
            if (i >= 41 && i < 42)
                i -= 41;
            else
            if (i >= 42 && i < 50)
                i -= 42;
        }
        if (i < 0 || i >= 57)
            i = 0;
        return i;
    }

    /**
     * Bit 0 requests a load, bit 1 a release and bit 2 only reports work. Returns true after a
     * release or when bit 2 is set, and false after a load.
     */
    private static boolean processSpriteRequest(int i) {
        boolean proceed = false;
        if ((spriteFlags[i] & 1) != 0) {
            if (sprites[i] == null) {
                boolean buildCaches = (spriteFlags[i] & 8) != 0;
                boolean finishCaches = (spriteFlags[i] & 0x10) != 0;
                boolean cacheFlag = (spriteFlags[i] & 0x20) != 0;
                if ((spriteFlags[i] & 0x400) != 0)
                    sprites[i] = createSpriteWithFrames(normalizeSpriteIndex(i), null, true, spriteAnimLists[i]);
                else if ((spriteFlags[i] & 0x80) != 0)
                    sprites[i] = createSpriteWithFrames(normalizeSpriteIndex(i), spriteFrameLists[i], false, null);
                else
                    sprites[i] = createSprite(normalizeSpriteIndex(i), spriteImageMasks[i], 0, 0, buildCaches, finishCaches, cacheFlag);
                // The three request bits are cleared once the sprite is built, so the load runs
                // once; bit 0 stays set while the sprite already exists.
                spriteFlags[i] &= 0xfffffff8;
            }
        } else
        if ((spriteFlags[i] & 2) != 0) {
            // a mask of 0xffff releases the whole sprite, otherwise only the marked images
            if ((spriteImageMasks[i] & 0xffff) == 0xffff) {
                sprites[i].release();
                sprites[i] = null;
                spriteFlags[i] = 0;
            } else {
                int loadedMask = getSpriteMask(i);
                for (int k = 0; k < 16; k++)
                    if ((loadedMask & spriteImageMasks[i] & 1 << k) != 0) {
                        sprites[i].releaseImage(k, -1);
                    }

                // Only the release bit is cleared; the other flags of the partly kept sprite stay.
                spriteFlags[i] &= 0xfffffffd;
            }
            spriteImageMasks[i] = 0;
            proceed = true;
        } else
        if ((spriteFlags[i] & 4) != 0)
            proceed = true;
        return proceed;
    }

    /**
     * request picks the request bit (0 load, 1 release), imageMask is the image mask kept in
     * spriteImageMasks and extraFlags the extra flag bits; the last line overwrites all earlier
     * flags.
     */
    private static void setSpriteState(int slot, int imageMask, int request, int extraFlags) {
        if (request == 0) {
            boolean newImages = (imageMask & ~getSpriteMask(slot)) != 0;
            // Precedence makes this (flags & ~7) ^ ~0, so it is true when extraFlags asks for any flag bit
            // not already set above the three request bits.
            boolean newFlags = (extraFlags & (spriteFlags[slot] & 0xfffffff8 ^ 0xffffffff)) != 0;
            // A load is skipped only when the sprite exists, every image in imageMask is already in its
            // mask and extraFlags adds no new flag.
            if (sprites[slot] != null && !newImages && !newFlags)
                return;
        } else
        if (request == 1) {
            // A release cancels a pending load; with no sprite built there is nothing to free.
            if ((spriteFlags[slot] & 1) != 0)
                spriteFlags[slot] = 0;
            if (sprites[slot] == null)
                return;
        }
        spriteFlags[slot] = 1 << request | extraFlags;
        spriteImageMasks[slot] = (short)imageMask;
    }

    private static int findNextSpriteRequest(int i) {
        for (int j = i; j < 57; j++)
            if ((spriteFlags[j] & 3) != 0)
                return j;

        return -1;
    }

    private static int countSpriteLoads() {
        int count = 0;
        for (int j = 0; j < 57; j++)
            if ((spriteFlags[j] & 1) != 0)
                count++;

        return count;
    }

    /**
     * Bit k is set when image k is loaded, or merely queued if flag 0x20 is set; only 16 images
     * are tracked.
     */
    private static int getSpriteMask(int slot) {
        if (sprites[slot] == null)
            return 0;
        int mask = 0;
        for (int k = 0; k < 16; k++) {
            if (sprites[slot].isImageLoaded(k) || (spriteFlags[slot] & 0x20) != 0 && sprites[slot].isImageQueued(k))
                mask |= 1 << k;
        }

        return mask;
    }

    /**
     * Sound requests are handled in order until one returns false, which happens after a load is started.
     * The result tells whether another nonzero request follows that one.
     */
    private static boolean processSoundRequests() {
        int slot = findNextSoundRequest(0);
        boolean done = slot == -1;
        while (!done) {
            boolean proceed = processSoundRequest(slot);
            slot = findNextSoundRequest(slot + 1);
            done = !proceed || slot == -1;
        }
        return slot >= 0;
    }

    /**
     * Bits 1 and 4 ask for a load, bits 2 and 8 for an unload. Returning true lets the caller go
     * on to the next request.
     */
    private static boolean processSoundRequest(int slot) {
        boolean proceed = false;
        if (soundRequests[slot] == 0)
            return true;
        if ((soundRequests[slot] & 5) != 0) {
            if (Sprite.isLoaded(slot))
                return true;
            try {
                Sprite.load("/3",slot,true);
                // Only bit 0 is cleared and only after a successful load. Bit 4 stays, so the
                // request stays nonzero.
                soundRequests[slot] &= -2;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            proceed = false;
        } else
        if ((soundRequests[slot] & 0xa) != 0) {
            if (!Sprite.isLoaded(slot))
                return true;
            try {
                Sprite.unload(slot);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            proceed = true;
        }
        return proceed;
    }

    private static void setSoundRequest(int slot, int state) {
        switch (state) {
            case 0:
                if (Sprite.isLoaded(slot))
                    return;
                break;

            case 1:
                // A sound requested with state 2 (bit 4) is not unloaded by state 1; state 3 has
                // no such guard.
                if (Sprite.isLoaded(slot) && (soundRequests[slot] & 4) == 4)
                    return;
                if (!Sprite.isLoaded(slot)) {
                    // Asking to unload a sound that is not loaded just drops its pending load
                    // request.
                    if ((soundRequests[slot] & 5) != 0)
                        soundRequests[slot] = 0;
                    return;
                }
                break;

            case 3:
                if (!Sprite.isLoaded(slot)) {
                    if ((soundRequests[slot] & 5) != 0)
                        soundRequests[slot] = 0;
                    return;
                }
                break;

            case 2:
            default:
                break;
        }
        soundRequests[slot] = (byte)(1 << state);
    }

    private static int findNextSoundRequest(int i) {
        for (int j = i; j < 24; j++)
            if (soundRequests[j] != 0)
                return j;

        return -1;
    }

    /**
     * Bit 0 is cleared once the load succeeds, so this counts loads still pending.
     */
    private static int countSoundLoads() {
        int count = 0;
        for (int j = 0; j < 24; j++)
            if ((soundRequests[j] & 1) != 0)
                count++;

        return count;
    }

    /**
     * The ids are copied into itemFlags so flag bits can be added without changing items.
     */
    private static void setListItems(int menuSlot, int items[], int rows) {
        listItems = items;
        itemCount = listItems.length;
        for (int k = 0; k < itemCount; k++)
            itemFlags[k] = items[k];

        visibleRows = rows;
        scrollTop = 0;
        selectedIndex = menuSlot >= 0 ? savedMenuRows[menuSlot] : 0;
        if (selectedIndex >= itemCount)
            selectedIndex = 0;
        // Scrolls so the restored selection sits in the last visible row, e.g. 4 rows and index 6
        // give scrollTop 3.
        if (selectedIndex > visibleRows - 1)
            scrollTop = selectedIndex - (visibleRows - 1);
    }

    private static void removeListItem(int itemId, boolean flag) {
        boolean found = false;
        for (int j = 0; j < itemCount; j++) {
            if (itemFlags[j] == itemId) {
                // The matched entry is flagged, then every later entry moves down one place.
                itemFlags[j] |= 0x80000000;
                found = true;
            }
            if (found)
                itemFlags[j] = itemFlags[j + 1];
        }

        if (found) {
            itemCount--;
            if (selectedIndex >= itemCount)
                selectedIndex = 0;
            if (selectedIndex > visibleRows - 1)
                scrollTop = selectedIndex - (visibleRows - 1);
        }
    }

    private static void replaceListItem(int oldId, int newId) {
        for (int k = 0; k < itemCount; k++)
            if (itemFlags[k] == oldId) {
                itemFlags[k] = newId;
                break;
            }

    }

    private static void moveSelection() {
        int savedCount = itemCount;
        // In scene 9 without progress the last entry is hidden while moving; the count is restored
        // after both moves.
        if (curScene == 9 && !hasProgress)
            itemCount--;
        int key = findPressedKey();
        if (key == 1 || key == 8) {
            if (storySaved || ninthCharacterUnlocked || curScene != 9) {
                if (curScene != 12)
                    queueSound(1, 13, false);
            }
            // entries with bit 31 set are disabled and skipped
            do {
                selectedIndex--;
                if (selectedIndex < scrollTop)
                    scrollTop--;
                if (selectedIndex < 0) {
                    selectedIndex = itemCount - 1;
                    // Wrapping up shows the last page, e.g. 7 items and 4 rows give scrollTop 3.
                    scrollTop = 0 > itemCount - visibleRows ? 0 : itemCount - visibleRows;
                }
            } while ((itemFlags[selectedIndex] & 0x80000000) == 0x80000000);
            needsPaint = true;
        }
        if (key == 2 || key == 14) {
            if (storySaved || ninthCharacterUnlocked || curScene != 9) {
                if (curScene != 12)
                    queueSound(1, 13, false);
            }
            do {
                selectedIndex++;
                if (selectedIndex > scrollTop + visibleRows - 1)
                    scrollTop++;
                if (selectedIndex == itemCount) {
                    selectedIndex = 0;
                    scrollTop = 0;
                }
            } while ((itemFlags[selectedIndex] & 0x80000000) == 0x80000000);
            needsPaint = true;
        }
        itemCount = savedCount;
        updateLineAnims();
        paintLineAnims();
    }

    private static boolean updateTransition(boolean flag) {
        // A scene request made while idle starts the closing half of the transition.
        if (transitionAction != 0 && transitionDirection == 0)
            transitionDirection = -1;
        // A positive transitionDirection opens (transitionProgress grows to 200) and a negative one closes (down to
        // 0). Returns true on the frame either end is reached.
        if (transitionDirection > 0) {
            transitionProgress += frameDelta;
            needsPaint = true;
            if (transitionProgress > 200) {
                transitionProgress = 200;
                transitionDirection = 0;
                return true;
            }
        } else
        if (transitionDirection < 0) {
            transitionProgress -= frameDelta;
            needsPaint = true;
            if (transitionProgress <= 0) {
                transitionProgress = 0;
                transitionDirection = 0;
                // When the close ends, transitionAction decides what follows: 4 switches to nextScene, 1
                // to phase 4, and 2 or 3 show or hide the dialog and open again.
                if (transitionAction == 4)
                    setPhase(nextScene);
                else
                if (transitionAction == 1)
                    setPhase(4);
                else
                if (transitionAction == 2) {
                    dialogShown = true;
                    transitionDirection = 1;
                } else
                if (transitionAction == 3) {
                    dialogShown = false;
                    transitionDirection = 1;
                }
                if (pendingAction != -1)
                    pendingAction = -1;
                transitionAction = 0;
                return true;
            }
        }
        return false;
    }

    private static void drawTransitionBar(int fillColor, int borderColor, int height, int y) {
        // The clip width follows transitionProgress, e.g. transitionProgress 100 gives 88 px centred from x 44.
        int clipWidth = screenWidth * transitionProgress / 200;
        int clipLeft = screenWidth - clipWidth >> 1;
        setClipRect(screenGraphics, clipLeft, 0, clipWidth, screenHeight);
        createColorImage(fillColor);
        fillTiledClip(screenGraphics, LayoutConstants.PANEL_LEFT, y, LayoutConstants.PANEL_WIDTH, height);
        screenGraphics.setColor(borderColor);
        drawRectangle(screenGraphics, LayoutConstants.PANEL_LEFT, y, LayoutConstants.PANEL_WIDTH, height);
    }

    private static String formatNumber(int value) {
        String result = "";
        String reversed = "";
        int groupDigits = 0;
        // Digits are collected lowest first with a comma after each three, then reversed, e.g.
        // 1234567 gives "1,234,567" and 0 gives "0".
        do {
            reversed = reversed + value % 10;
            value /= 10;
            groupDigits++;
            if (groupDigits == 3 && value > 0) {
                groupDigits = 0;
                reversed = reversed + ",";
            }
        } while (value > 0);
        for (int k = reversed.length() - 1; k >= 0; k--)
            result = result + reversed.charAt(k);

        return result;
    }

    private static void drawList(int listCenterY) {
        // Rows are 18 px apart and centred on listCenterY, e.g. 4 visible rows and listCenterY 110
        // put the first row at 83.
        int rowY = listCenterY - (((itemCount >= visibleRows ? visibleRows : itemCount) - 1) * 18 >> 1);
        screenGraphics.setColor(0xffffffff);
        if (curScene == 6)
            drawArrow(screenWidth >> 1, rowY - 16, 0, 5);
        for (int k = 0; k < (itemCount >= visibleRows ? visibleRows : itemCount); k++) {
            int itemIndex;
            if ((itemIndex = (scrollTop + k) % itemCount) >= 0) {
                // The low 28 bits hold the text id; bit 31 disables, bit 30 adds the side image
                // and bit 29 picks style 3.
                String label = listItems != null ? decodeString(itemFlags[itemIndex] & 0xfffffff) : decodeString(0) + " " + (itemIndex + 1);
                if (curScene == 9 && itemIndex == 0 || curScene == 12 && itemIndex == 1)
                    label = label + ": " + (soundEnabled ? decodeString(15) : decodeString(16));
                sprites[52].measure(label.toUpperCase(), null);
                int textWidth = ImageBank.lastWidth;
                int labelHeight = ImageBank.textHeight;
                if ((itemFlags[itemIndex] & 0x80000000) == 0x80000000)
                    sprites[52].setPalette(2);
                else
                if (k + scrollTop == selectedIndex) {
                    sprites[52].setPalette(0);
                    int textX = (screenWidth >> 1) - textWidth / 2;
                    if ((itemFlags[itemIndex] & 0x40000000) == 0x40000000) {
                        textX++;
                        textWidth--;
                    }
                    // The highlight starts 16 px left of the text and ends 3 px right of it.
                    setLineAnims(textX - 13 - 3, rowY - (labelHeight >> 1), textWidth + 13 + 6);
                    paintLineAnims();
                } else {
                    sprites[52].setPalette(1);
                    if ((itemFlags[itemIndex] & 0x20000000) == 0x20000000)
                        sprites[52].setPalette(3);
                }
                if (!hasProgress && curScene == 9 && itemFlags[itemIndex] == 45)
                    sprites[52].setPalette(2);

                if ((itemFlags[itemIndex] & 0x40000000) == 0x40000000) {
                    promotionRepaintPending = ImageUtil.drawImage(screenGraphics, images[1], LayoutConstants.PANEL_WIDTH + 4, rowY - 8, 24);
                }

                sprites[52].drawString(screenGraphics, label.toUpperCase(), screenWidth >> 1, rowY, 3);
            }
            rowY += 18;
        }

        rowY -= 18;
        screenGraphics.setColor(0xffffffff);
        if (curScene == 6)
            drawArrow(screenWidth >> 1, rowY + 11, 1, 5);
    }

    private static void setMessage(String text) {
        messageMode = 0;
        messageCode = -1;
        messageText = text;
        displayText = sprites[52].wrapText(messageText, LayoutConstants.DIALOG_WIDTH - 20);
        sprites[52].measure(displayText, null);
        messageHeight = ImageBank.textHeight;
        needsPaint = true;
    }

    private static void setMessageCode(int code, int initialChoice, boolean cancellable) {
        messageMode = 1;
        cancelEnabled = cancellable;
        messageCode = code;
        messageText = decodeString(code);
        choice = initialChoice;
        defaultChoice = initialChoice;
        displayText = sprites[52].wrapText(messageText, LayoutConstants.DIALOG_WIDTH - 20);
        sprites[52].measure(displayText, null);
        messageHeight = ImageBank.textHeight;
        // Message 20 gets 55 px more height than its text.
        if (messageCode == 20)
            messageHeight += 27 + 28;
        needsPaint = true;
    }

    private static void saveRecords() {
        if (mode == 0)
            playerCharacter = storyCharacter;
        // Layout of the 129 bytes: 0 ninthCharacterUnlocked, 1 storySaved, 2 playerCharacter, 3 stage, 4..12
        // opponentOrder[1..9], 13..16 storyScore, 17..124 the 3 x 9 scores, 125..128 enemyChargeMax.
        byte data[] = new byte[129];
        String recordName = "SampleApp_v003";
        byte stored[] = readRecord(recordName);
        int pos = 0;
        data[pos++] = (byte)(ninthCharacterUnlocked ? 1 : 0);
        data[pos++] = (byte)(storySaved ? 1 : 0);
        // One byte, read back signed, so only -128..127 comes back as stored.
        data[pos++] = (byte)playerCharacter;
        if (mode == 0) {
            data[pos++] = (byte)stage;
            for (int j = 0; j < 9; j++)
                data[pos++] = (byte)opponentOrder[j + 1];

            writeInt(data, pos, storyScore);
            pos += 4;
        } else {
            // keep the stored progress bytes and story score as they are
            System.arraycopy(stored, 3, data, 3, 14);
            pos += 14;
        }
        for (int l = 0; l < 3; l++) {
            for (int k = 0; k < 9; k++) {
                writeInt(data, pos, bestScores[l][k]);
                pos += 4;
            }

        }

        if (mode == 0)
            writeInt(data, pos, enemyChargeMax);
        else
            System.arraycopy(stored, pos, data, pos, 4);
        writeRecord(recordName, data, 0, data.length);
    }

    private static void loadRecords() {
        String recordName = "SampleApp_v003";
        byte data[] = readRecord(recordName);
        // A missing or short record is replaced by one saved from the current values.
        if (data == null || data.length < 129) {
            saveRecords();
            return;
        }
        languageIndex = defaultLanguage[0];
        int pos = 0;
        ninthCharacterUnlocked = data[pos++] == 1;
        storySaved = data[pos++] == 1;
        hasProgress = ninthCharacterUnlocked || storySaved;
        playerCharacter = data[pos++];
        stage = data[pos++] & 0xff;
        // The opponent order is only restored for a saved story; otherwise its 9 bytes are skipped.
        if (storySaved) {
            lastPickedCharacter = storyCharacter = playerCharacter;
            for (int j = 0; j < 9; j++)
                opponentOrder[j + 1] = data[pos++] & 0xff;

        } else {
            pos += 9;
        }
        storyScore = readInt(data, pos);
        pos += 4;
        for (int k = 0; k < 3; k++) {
            for (int l = 0; l < 9; l++) {
                bestScores[k][l] = readInt(data, pos);
                pos += 4;
                // Any positive score counts as progress too.
                hasProgress = hasProgress || bestScores[k][l] > 0;
            }

        }

        enemyChargeMax = readInt(data, pos);
    }

    private static void resetRecords() {
        ninthCharacterUnlocked = false;
        storySaved = false;
        hasProgress = false;
        playerCharacter = 0;
        stage = 1;
        for (int i = 0; i < 9; i++)
            opponentOrder[i + 1] = 0;

        storyScore = 0;
        for (int j = 0; j < 3; j++) {
            for (int k = 0; k < 9; k++)
                bestScores[j][k] = 0;

        }

        saveRecords();
    }

    // little-endian 32-bit write
    private static void writeInt(byte buffer[], int offset, int value) {
        // 0x01020304 is stored as 04 03 02 01.
        for (int k = 0; k < 4; k++) {
            buffer[k + offset] = (byte)value;
            value >>= 8;
        }

    }

    private static int readInt(byte buffer[], int offset) {
        int value = 0;
        // The top byte shifted by 24 brings the sign back, so negative values round-trip.
        for (int k = 0; k < 4; k++)
            value += (buffer[offset + k] & 0xff) << k * 8;

        return value;
    }

    private static void drawSpriteText(int bank, int j, String text, int x, int y, int anchor) {
        sprites[bank].setPalette(0);
        sprites[bank].drawString(screenGraphics, text, x, y, anchor);
    }

    // direction: 0 up, 1 down, 2 left, otherwise right
    private static void drawArrow(int x, int y, int direction, int l) {
        if (direction != 0 && direction != 1) {
            int i1 = x;
            int j1 = y - 5;
            int k1 = y + 5;
            while (j1 <= k1) {
                drawLine(screenGraphics, i1, j1, i1, k1);
                j1++;
                k1--;
                i1 += direction == 2 ? -1 : 1;
            }

        } else {
            int i1 = x - 5;
            int j1 = x + 5;
            int k1 = y;
            while (i1 <= j1) {
                drawLine(screenGraphics, i1, k1, j1, k1);
                i1++;
                j1--;
                k1 += direction == 0 ? -1 : 1;
            }

        }
    }

    private static void drawBackground(Graphics g) {
        drawTiledBackground(g);
    }

    private static void drawTiledBackground(Graphics g) {
        // 4 x 6 tiles of 44 px cover 176 x 264, more than the 220 px screen height.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++)
                sprites[2].draw(g, 0, i * 44, j * 44, 0, 0, 0);

        }

    }

    private static void drawScreen() {
        if (curScene == 15 || curScene == 25 || curScene == 12 || curScene == 26 || curScene == 14 || curScene == 13 || curScene == 24) {
            stageBackdropBank.draw(screenGraphics, 0, 0, 41, 0, 0, 0);
            int i = 0;
            if (curScene == 24 || curScene == 26)
                stageBackdropBank.draw(screenGraphics, 0, 0, 41, 0, 0, 0);
            // The cloud strip is repeated across the 176 px width at the top and at y 179.
            for (; i * 44 < 176; i++) {
                cloudStripBank.draw(screenGraphics, 0, i * 44, 0, 0, 0, 0);
                cloudStripBank.draw(screenGraphics, 0, i * 44, 179, 0, 0, 0);
            }

        } else {
            if (curScene == 23 || curScene == 21) {
                drawTiledBackground(screenGraphics);
                return;
            }
            drawImageSafe(screenGraphics, images[0], 0, 0, 20);
        }
    }

    private void drawTitle() {
        // The box is two font heights tall, centred on y 110; x 88 is half the 176 px width.
        drawBorderedBox(10, 110 - fontNormal.getLineHeight(), 156, fontNormal.getLineHeight() << 1);
        fontNormal.drawString(screenGraphics, decodeString(79), 88, 110 - fontNormal.getLineHeight() / 2, 1);
    }


	private void drawStatsPanel() {
		// rows are laid out 14 px apart
		int pixelOffset = 14;
		// In mode 2 the stageBonus row is not drawn and the offset starts at 0, so the first
		// label sits at y 55 instead of 69.
		if (mode == 2) {
			pixelOffset = 0;
		} else {
			fontBody.setPalette(0);
			drawScrollingText(fontBody, screenGraphics, decodeString(110), 76, 41, 158, 4, 0, 30, 20);
			fontSmall.drawString(screenGraphics, formatNumber(stageBonus), 140, 58, 8);
		}
		pixelOffset += 14;
		drawScrollingText(fontBody, screenGraphics, decodeString(113), 76, pixelOffset + 41, 142, 4, 0, 30, 20);
		pixelOffset += 14;
		// Each value is drawn 3 px below its row offset, on the row after its label.
		fontSmall.drawString(screenGraphics, formatNumber(chainBonus), 140, pixelOffset + 41 + 3, 8);
		pixelOffset += 14;
		drawScrollingText(fontBody, screenGraphics, decodeString(114), 76, pixelOffset + 41, 142, 4, 0, 30, 20);
		pixelOffset += 14;
		fontSmall.drawString(screenGraphics, formatNumber(gemBonus), 140, pixelOffset + 41 + 3, 8);
		pixelOffset += 14;
		drawScrollingText(fontBody, screenGraphics, decodeString(115), 76, pixelOffset + 41, 142, 4, 0, 30, 20);
		pixelOffset += 14;
		fontSmall.drawString(screenGraphics, formatNumber(playScore), 140, pixelOffset + 41 + 3, 8);
		pixelOffset += 14;
		drawScrollingText(fontBody, screenGraphics, decodeString(116), 76, pixelOffset + 41, 142, 4, 0, 30, 20);
		pixelOffset += 14;
		fontSmall.drawString(screenGraphics, formatNumber(resultTotal), 140, pixelOffset + 41 + 3, 8);
	}

	private void drawResults() {
		drawScreen();
		switch (screenState) {
		case 9:
			if (mode == 2) {
				// Mode 2 always forces this position, overriding any earlier playerPortraitX.
				playerPortraitX = 44;
			}
			drawPortrait(screenGraphics, playerPortraitX, 165, 0, true);
			artSheet.draw(screenGraphics, 2, 73, 36, 0, 0, 0);
			drawStatsPanel();
			return;

		case 10:
			drawBorderedBox(73, 36, 166, 102);
			drawScrollingText(fontBody, screenGraphics, decodeString(113), 76, 41, 142, 4, 0, 30, 20);
			fontBody.drawString(screenGraphics, String.valueOf(chainBonus), 166, 41 + fontBody.getLineHeight(), 8);
			drawScrollingText(fontBody, screenGraphics, decodeString(114), 76, 41 + (fontBody.getLineHeight() << 1), 142, 4, 0, 30, 20);
			fontBody.drawString(screenGraphics, String.valueOf(gemBonus), 166, 41 + fontBody.getLineHeight() * 3, 8);
			drawScrollingText(fontBody, screenGraphics, decodeString(116), 76, 41 + (fontBody.getLineHeight() << 2), 142, 4, 0, 30, 20);
			fontBody.drawString(screenGraphics, String.valueOf(resultTotal), 166, 41 + fontBody.getLineHeight() * 5, 8);
			drawPortrait(screenGraphics, playerPortraitX, 165, 0, true);
			return;

		case 11:
			drawBorderedBox(73, 36, 166, 126);
			drawScrollingText(fontBody, screenGraphics, decodeString(116), 76, 41, 142, 4, 0, 30, 20);
			fontBody.drawString(screenGraphics, String.valueOf(score), 166, 41 + fontBody.getLineHeight(), 8);
			drawScrollingText(fontBody, screenGraphics, decodeString(117), 76, 41 + (fontBody.getLineHeight() << 1), 142, 4, 0, 30, 20);
			fontBody.drawString(screenGraphics, String.valueOf(bestChain), 166, 41 + fontBody.getLineHeight() * 3, 8);
			drawScrollingText(fontBody, screenGraphics, decodeString(118), 76, 41 + (fontBody.getLineHeight() << 2), 142, 4, 0, 30, 20);
			fontBody.drawString(screenGraphics, String.valueOf(playTime), 166, 41 + fontBody.getLineHeight() * 5, 8);
			drawScrollingText(fontBody, screenGraphics, decodeString(119), 76, 41 + fontBody.getLineHeight() * 6, 142, 4, 0, 30, 20);
			// The clip is reset to the full 176x220 screen before the eighth row is drawn.
			setClipRect(screenGraphics, 0, 0, 176, 220);
			fontBody.drawString(screenGraphics, String.valueOf(biggestGem), 166, 41 + fontBody.getLineHeight() * 7, 8);
			// This frame is drawn 20 px left of playerPortraitX.
			drawPortrait(screenGraphics, playerPortraitX - 20, 165, 0, true);
			return;

		case 12:
			if (mode == 2) {
				playerPortraitX = 88;
			}
			drawPortrait(screenGraphics, playerPortraitX, 165, 0, true);
			if (mode != 2) {
				rivalSprite.play(22, -1);
				rivalSprite.x = 113;
				rivalSprite.y = 140;
				rivalSprite.draw();
			}
			activeSprite = sprites[47];
			activeSprite.draw(
				screenGraphics,
				31,
				0,
				194,
				0,
				0,
				0
			);
			drawWrappedText(
				fontNormal,
				screenGraphics,
				decodeString(100 + (playerCharacter - 1)),
				88,
				180,
				160,
				3,
				fontBody.getLineHeight()
			);
			// The button is set up only when its frame is not 1, so the animation is not restarted
			// on every frame.
			if (continueButton.state != 1) {
				continueButton.play(1, -1);
				continueButton.x = 22;
				continueButton.y = 30;
			}
			continueButton.draw();
			// The button advances until its last frame and then holds it.
			if (!isLastFrame(continueButton)) {
				continueButton.advance(frameDelta);
			}
			break;

		default:
			break;
		}
	}

	private static void playEffect(int soundId) {
		queueSound(1, soundId, false);
	}

	private static void startEffect(int soundId, boolean looping) {
		// Channel 0 is stopped first so a new sound replaces the previous one.
		stopSound(0);
		queueSound(0, soundId, looping);
	}

	/**
	 * Nothing plays while soundEnabled is false. Channel 0 carries looping sounds and channel 1
	 * one-shot effects.
	 */
	private static void queueSound(int channel, int soundId, boolean looping) {
		if (soundEnabled) {
			Sprite.play(channel, soundId, looping ? 0 : 1, 100, 0);
		}
	}

	/**
	 * Stopping is skipped too while soundEnabled is false.
	 */
	private static void stopSound(int channel) {
		if (soundEnabled) {
			Sprite.stop(channel);
		}
	}

	private static void stopAllSounds() {
		stopSound(0);
		stopSound(1);
	}

	private void drawFrame() {
		drawScreen();
		if (screenState == 1) {
			if ((mode == 0) || (mode == 1) || (mode == 3)) {
				// Two frames sit at a quarter and three quarters of the 176 px width: 44 and 132.
				playerPortraitX = 44;
				drawPortrait(screenGraphics, playerPortraitX, 174, 0, true);
				rivalPortraitX = 132;
				drawPortrait(screenGraphics, rivalPortraitX, 174, 0, false);
				fontNormal.drawString(
					screenGraphics,
					Updatable.playerNames[playerCharacter - 1],
					44,
					42,
					1
				);
				fontNormal.drawString(
					screenGraphics,
					Updatable.playerNames[opponentOrder[stage] - 1],
					132,
					42,
					1
				);
				messagePanel.draw();
				// blink: the text shows every other 512 ms
				if (startPromptShown && ((System.currentTimeMillis() & 0x200L) != 0L)) {
					drawSpriteText(
						52,
						0,
						decodeString(153),
						screenWidth >> 1,
						LayoutConstants.bottomBarY,
						3
					);
				}
			}
			if (mode == 2) {
				previewSetupPending = true;
				// A single frame is centred at 88, half of 176.
				playerPortraitX = 88;
				drawPortrait(screenGraphics, playerPortraitX, 174, 0, true);
				fontNormal.drawString(screenGraphics, Updatable.playerNames[playerCharacter - 1], 88, 42, 1);
				if (startPromptShown && ((System.currentTimeMillis() & 0x200L) != 0L)) {
					drawSpriteText(
						52,
						0,
						decodeString(153),
						screenWidth >> 1,
						LayoutConstants.bottomBarY,
						3
					);
				}
			}
			return;
		}
		// When boardVisible is false only the background is drawn.
		if (!boardVisible) {
			return;
		}
		// playerCharacter is 1-based: frame, name and string indexes all use playerCharacter - 1, so it must be
		// at least 1.
		int boardWidth = boardFrame.getFrameWidth(playerCharacter - 1);
		int boardHeight = boardFrame.getFrameHeight(playerCharacter - 1);
		// Right-aligns the frame against the 176 px screen width.
		int boardX = 176 - boardWidth;
		boardFrame.draw(
			screenGraphics,
			playerCharacter - 1,
			boardX,
			0,
			0,
			0,
			0
		);
		if ((mode == 0) || (mode == 1) || (mode == 3)) {
			if (boardFrame != null) {
				rivalIcon.draw();
				playerIcon.draw();
				// The second frame is drawn only while stage is below 10.
				if (stage < 10) {
					boardFrame.draw(
						screenGraphics,
						opponentOrder[stage] - 1,
						boardX,
						220 - boardHeight,
						0,
						0,
						0
					);
				}
			}
		} else if ((mode == 2) && (boardFrame != null)) {
			playerIcon.draw();
		}
		// The clamp writes back to the field, so score never exceeds seven digits once a board
		// frame is drawn.
		if (score > 9999999) {
			score = 9999999;
		}
		int scoreX = scorePanelBank.getFrameWidth(0) - 10;
		scorePanelBank.draw(
			screenGraphics,
			0,
			0,
			0,
			0,
			0,
			0
		);
		String scoreStr = formatNumber(score);
		sprites[54].setPalette(4);
		sprites[54].drawString(
			screenGraphics,
			scoreStr,
			scoreX,
			6,
			24
		);
		// playScore copies score after the clamp, so the stats panel shows the capped value.
		playScore = score;
		if (playerSprite != null) {
			playerSprite.draw();
		}
		if (rivalSprite != null) {
			rivalSprite.draw();
		}
		drawBoard();
		if ((screenState == 5) || (screenState == 6) || (screenState == 14)) {
			messagePanel.draw();
		}
		// previewSetupPending is set on every mode 2 frame of screenState 1 and consumed here once, so the
		// preview tiles are set up and placed only on the first board frame after it.
		if ((mode == 2) && previewSetupPending) {
			if (nextTiles[0].kind == 0) {
				// nextInt() % 5 lies in -4..4, so after abs and +1 the kind is always 1..5. Only a
				// kind of 0 is replaced; a preset kind is kept.
				nextTiles[0].kind = (byte)(1 + Math.abs(random.nextInt() % 5));
			}
			if (nextTiles[1].kind == 0) {
				nextTiles[1].kind = (byte)(1 + Math.abs(random.nextInt() % 5));
			}
			nextTiles[0].setup(false);
			nextTiles[1].setup(false);
			nextTiles[0].setPosition(106, 7);
			nextTiles[1].setPosition(106, 20);
			previewSetupPending = false;
		}
		if (nextTiles[0] != null) {
			nextTiles[0].updateSprite();
		}
		if (nextTiles[1] != null) {
			nextTiles[1].updateSprite();
		}
		if ((orbitBlock != null) && (pivotBlock != null)) {
			// Falling pieces use the same 81x172 well clip at (1,16) as drawBoard, so they never
			// draw outside the well. The clip is restored at once.
			saveClip(screenGraphics);
			setClipRect(screenGraphics, 1, 16, 81, 172);
			orbitBlock.updateSprite();
			pivotBlock.updateSprite();
			restoreClip(screenGraphics);
		}
		screenGraphics.setColor(16777215);
		drawRectangle(screenGraphics, 3, 16, 39, 14);
		drawRectangle(screenGraphics, 55, 16, 26, 14);
		screenGraphics.setColor(8092539);
		drawRectangle(screenGraphics, 4, 17, 37, 12);
		drawRectangle(screenGraphics, 56, 17, 24, 12);
		if (pendingGarbage > 0) {
			garbageWarning.draw();
			drawSpriteText(54, 0, String.valueOf(pendingGarbage), 68, 24, 3);
		}
		if ((mode == 0) || (mode == 1) || (mode == 3)) {
			saveClip(screenGraphics);
			gaugeFrame.draw();
			int pixelOffset = 1;
			// Adds one pixel so a gauge stays visible while the rival has health, except when both
			// enemyHealth and healthFill are 0 or healthFill passes half of gaugeRightX. Example:
			// healthFill 0 with enemyHealth 5 gives a clip 1 px wide.
			if (((enemyHealth == 0) && (healthFill == 0)) || (healthFill > (LayoutConstants.gaugeRightX / 2))) {
				pixelOffset = 0;
			}
			// each gauge is drawn clipped to its filled width
			int width = healthFill + pixelOffset;
			// The clip's right edge is fixed at gaugeRightX, so the gauge grows leftward; it is
			// centred vertically on gaugeCenterY.
			setClipRect(
				screenGraphics,
				LayoutConstants.gaugeRightX - width,
				LayoutConstants.gaugeCenterY - gaugeHeight / 2,
				width,
				gaugeHeight
			);
			healthGauge.draw();
			setClipRect(
				screenGraphics,
				LayoutConstants.gaugeRightX - chargeFill,
				LayoutConstants.gaugeCenterY - gaugeHeight / 2,
				chargeFill,
				gaugeHeight
			);
			chargeGauge.draw();
			restoreClip(screenGraphics);
		}
		if (screenState == 5) {
			if (mode != 2) {
				if (((System.currentTimeMillis() & 0x200L) != 0L)
				&& isLastFrame(messagePanel)
				&& (messagePanel.state == 10)) {
					drawSpriteText(
						52,
						0,
						decodeString(153),
						screenWidth >> 1,
						LayoutConstants.buttonY,
						3
					);
				}
			} else if (((System.currentTimeMillis() & 0x200L) != 0L)
			&& isLastFrame(messagePanel)) {
				drawSpriteText(
					52,
					0,
					decodeString(153),
					screenWidth >> 1,
					LayoutConstants.buttonY,
					3
				);
			}
		} else if (screenState == 6) {
			if (((System.currentTimeMillis() & 0x200L) != 0L)
			&& isLastFrame(messagePanel)
			&& (messagePanel.state == 8)) {
				drawSpriteText(
					52,
					0,
					decodeString(153),
					screenWidth >> 1,
					LayoutConstants.buttonY,
					3
				);
			}
		} else {
			screenGraphics.setColor(16513024);
			chainSprite.draw();
			chainSprite.advance(frameDelta);
			if (tickCount >= 5) {
				// find the first occupied cell of column 3
				column3Top = 28;
				// column3Top stays 28 when column 3 holds no tile. This scan runs only once
				// tickCount reaches 5, which it then resets.
				for (int i = 0; i < 28; i++) {
					if (board[3][i] == null) {
						continue;
					}
					if (column3Top > i) {
						column3Top = i;
					}
					break;
				}
				tickCount = 0;
			}
			// blinkPhase alternates 0, 1, 0, ...
			blinkPhase++;
			if (blinkPhase > 1) {
				blinkPhase = 0;
			}
		}
	}

	private static void drawBoard() {
		createColorImage(-1442840576);
		fillTiledClip(screenGraphics, 1, 16, 81, 172);
		screenGraphics.setColor(8092539);
		drawRectangle(screenGraphics, 2, 15, 79, 173);
		screenGraphics.setColor(8092539);
		drawRectangle(screenGraphics, 0, 15, 83, 175);
		screenGraphics.setColor(16777215);
		drawRectangle(screenGraphics, 1, 15, 81, 174);
		createColorImage(-1442840576);
		fillTiledClip(screenGraphics, 103, 4, 19, 32);
		screenGraphics.setColor(16777215);
		drawRectangle(screenGraphics, 104, 5, 16, 29);
		saveClip(screenGraphics);
		setClipRect(screenGraphics, 1, 16, 81, 172);
		// board must be at least 6 columns by 28 rows; empty cells are null and skipped.
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 28; j++) {
				if (board[i][j] != null) {
					board[i][j].updateSprite();
				}
			}
		}
		restoreClip(screenGraphics);
	}

	private static void drawPortrait(Graphics dest, int x, int y, int angle, boolean player) {
		if (player) {
			playerPortraitBank.draw(
				dest,
				0,
				x,
				y,
				0,
				0,
				0
			);
			return;
		}
		rivalPortraitBank.draw(
			dest,
			0,
			x,
			y,
			0,
			0,
			0
		);
	}

	private static void drawBorderedBox(int x, int y, int w, int h) {
		screenGraphics.setColor(1646127);
		fillRectangle(screenGraphics, x, y, w, h);
		screenGraphics.setColor(16777215);
		// The outer ring is inset 1 px at size w-3 by h-3, and the inner ring inset 2 px at w-5 by
		// h-5. Example: w 166 gives rings 163 and 161 wide.
		drawRectangle(screenGraphics, x + 1, y + 1, w - 2 - 1, h - 2 - 1);
		screenGraphics.setColor(8092539);
		drawRectangle(screenGraphics, x + 3 - 1, y + 3 - 1, w - 6 + 1, h - 6 + 1);
	}


    /**
     * Each call advances the game one tick. It animates characters, updates blocks and the HUD,
     * checks the cheat, then runs the screenState machine. The states are: 1 intro panel, 14 ready
     * message, 0 player control, 4 placing and clearing, 5 after the spawn cell is blocked, and 6
     * after the rival's health reaches 0 or the cheat is entered.
     */
    private void updateGame() {
        if (playerSprite != null) {
            playerSprite.advance(frameDelta);
        }
        if (rivalSprite != null) {
            rivalSprite.advance(frameDelta);
        }
        int playerAnim = -1;
        int rivalAnim = -1;
        switch (playerReactionPhase) {
            case 1:
                if (rivalSprite != null && (containsFive(playerSprite) || playerSprite.isFinished())) {
                    // The rival's reaction depends on the player's clear size. More than 4 and
                    // under 20 plays state 19, 20 or more plays state 20, and anything else plays
                    // state 12. clearedCount is reset once it has been used.
                    if (clearedCount < 20 && clearedCount > 4) {
                        rivalAnim = 8;
                    } else if (clearedCount >= 20) {
                        rivalAnim = 9;
                    }
                    if (clearedCount > 4) {
                        rivalSprite.play(rivalAnim + 11, 1);
                    } else {
                        rivalSprite.play(12, 1);
                    }
                    clearedCount = 0;
                    playerReactionPhase = 3;
                    break;
                }
                if (rivalSprite == null && playerSprite.isFinished()) {
                    clearedCount = 0;
                    playerReactionPhase = 3;
                }
                break;
            case 3:
                if (screenState != 5 && column3Top < 21) {
                    playerSprite.play(10, -1);
                } else {
                    if (playerSprite.state == 10 && column3Top >= 21) {
                        playerSprite.play(1, -1);
                    }
                }
                // A clearedCount of 1 to 4 plays state 4 only sometimes: never for exactly 3, and
                // otherwise only when randomRange(0, 100) is at most 40. A count of 5 to 20 plays
                // state 2, and above 20 plays state 3. playerAnim stays -1 when nothing is chosen.
                if (clearedCount > 0) {
                    if (clearedCount <= 4) {
                        playerAnim = 4;
                        if (clearedCount == 3 || randomRange(0, 100) > 40) {
                            playerAnim = -1;
                            clearedCount = 0;
                        }
                    } else if (clearedCount <= 20) {
                        playerAnim = 2;
                    } else {
                        playerAnim = 3;
                    }
                    if (playerAnim > 0) {
                        playerSprite.play(playerAnim, 1);
                        playerReactionPhase = 1;
                        if (rivalSprite != null && clearedCount > 4) {
                            rivalSprite.play(18, 1);
                        }
                    }
                }
                break;
            default:
                break;
        }
        if (rivalSprite != null) {
            switch (rivalReactionPhase) {
                case 1:
                    if (!containsFive(rivalSprite) && !rivalSprite.isFinished()) {
                        break;
                    }
                    // This mirrors playerReactionPhase 1 using rivalAttackSize, the garbage count that started the
                    // rival's attack. A rivalAttackSize of 5 to 19 plays player state 8, 20 or more
                    // plays state 9, and anything else plays state 1.
                    if (rivalAttackSize < 20 && rivalAttackSize > 4) {
                        playerAnim = 8;
                    } else if (rivalAttackSize >= 20) {
                        playerAnim = 9;
                    }
                    if (rivalAttackSize > 4) {
                        playerSprite.play(playerAnim, 1);
                    } else {
                        playerSprite.play(1, 1);
                    }
                    rivalAttackSize = 0;
                    rivalReactionPhase = 3;
                    break;
                case 3:
                    if (rivalAttackArmed && pendingGarbage > 0 && screenState == 4) {
                        int hitAnim;
                        if (pendingGarbage <= 20) {
                            hitAnim = 2;
                        } else {
                            hitAnim = 3;
                        }
                        if (pendingGarbage > 4) {
                            playerSprite.play(7, -1);
                        }
                        if (hitAnim > 0) {
                            rivalSprite.play(hitAnim + 11, 1);
                            rivalReactionPhase = 1;
                            rivalAttackSize = pendingGarbage;
                            rivalAttackArmed = false;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Any one-shot animation that finishes falls back to its looping idle state and phase
            // 3, so a reaction never sticks.
            if (rivalSprite.isFinished()) {
                rivalSprite.play(12, -1);
                rivalReactionPhase = 3;
            }
        }
        if (playerSprite.isFinished()) {
            playerSprite.play(1, -1);
            playerReactionPhase = 3;
        }
        if (screenState != 1) {
            // every 20 ticks some idle blocks may sparkle
            if (paintCount % 20 == 0 && randomRange(0, 100) <= 50) {
                // Up to randomRange(1, 6) unmarked type 0 blocks twinkle, each one passing its own
                // random test. The labelled break stops both loops once the limit is reached.
                int sparkleLimit = randomRange(1, 6);
                int sparkled = 0;
                spawn: for (int col = 0; col < 6; col++) {
                    for (int row = 0; row < 28; row++) {
                        if (board[col][row] != null && board[col][row].kind == 0 && randomRange(0, 30) >= 20 && !board[col][row].active) {
                            sparkled++;
                            board[col][row].playAltFrame();
                            if (sparkled >= sparkleLimit) {
                                break spawn;
                            }
                        }
                    }
                }
            }
            queueIcons(-1, 0, false);
            if (mode == 0 || mode == 1 || mode == 3) {
                gaugeFrame.advance(frameDelta);
                healthGauge.advance(frameDelta);
                chargeGauge.advance(frameDelta);
                switch (gaugePhase) {
                    case 0:
                        // In the intro sweep, gaugeSweep grows by 35 per tick up to 1200, taking
                        // 35 ticks, and healthFill runs from 0 to gaugeWidth. After that the bars
                        // follow the real values.
                        if ((gaugeSweep += 35) >= 1200) {
                            gaugeSweep = 1200;
                            gaugePhase = 1;
                        }
                        healthFill = gaugeSweep * gaugeWidth / 1200;
                        break;
                    default:
                        if (enemyCharge < enemyChargeMax) {
                            // For example, with gaugeWidth 50 and enemyChargeMax 100, a charge of 2
                            // gives (100 - 1) / 100 = 0 and a charge of 99 gives 49. A full charge
                            // takes the else branch and fills all 50. Java division truncates
                            // toward zero, so an empty charge gives 0, not -1.
                            chargeFill = (enemyCharge * gaugeWidth - 1) / enemyChargeMax;
                            chargeGauge.play(4, -1);
                        } else {
                            chargeFill = gaugeWidth;
                            chargeGauge.play(3, -1);
                        }
                        // An enemyHealth of 1200 is a full bar, so 600 fills half of it.
                        if (enemyHealth < 1200) {
                            healthFill = enemyHealth * gaugeWidth / 1200;
                            healthGauge.play(1, -1);
                            break;
                        }
                        healthFill = gaugeWidth;
                        healthGauge.play(0, -1);
                        break;
                }
                rivalIcon.advance(frameDelta);
                playerIcon.advance(frameDelta);
            }
            for (int col = 0; col < 6; col++) {
                for (int row = 0; row < 28; row++) {
                    if (board[col][row] != null) {
                        board[col][row].update();
                    }
                }
            }
            if (nextTiles[0] != null) {
                nextTiles[0].update();
            }
            if (nextTiles[1] != null) {
                nextTiles[1].update();
            }
            if (orbitBlock != null) {
                orbitBlock.update();
            }
            if (pivotBlock != null) {
                pivotBlock.update();
            }
        }
        int key = findPressedKey();
        // entering the whole cheat sequence wins the round
        if (cheatsEnabled && key == cheatSequence[cheatIndex] && ++cheatIndex == cheatSequence.length) {
            cheatIndex = 0;
            screenState = 6;
            messagePanel.play(1, 1);
            clearInput(0);
            queueSound(1, 17, false);
            if (playerSprite != null) {
                playerSprite.play(5, -1);
            }
            if (rivalSprite != null) {
                rivalSprite.play(17, -1);
            }
        }
        switch (screenState) {
            case 0:
                {
                    // The win waits until the player's animation is idle (state 1) or on its last
                    // frame, so a final hit plays out.
                    if (enemyHealth == 0 && (playerSprite.state == 1 || isLastFrame(playerSprite))) {
                        screenState = 6;
                        messagePanel.play(1, 1);
                        clearInput(0);
                        queueSound(1, 17, false);
                        if (playerSprite != null) {
                            playerSprite.play(5, -1);
                        }
                        if (rivalSprite != null) {
                            rivalSprite.play(17, -1);
                        }
                    }
                    if (pendingGarbage > 0) {
                        garbageWarning.advance(frameDelta);
                        // The warning has three tiers: 1 to 10 pending rows use state 4, 11 to 30
                        // use state 5, and more use state 6.
                        if (pendingGarbage <= 10) {
                            garbageWarning.play(4, -1);
                        } else if (pendingGarbage <= 30) {
                            garbageWarning.play(5, -1);
                        } else {
                            garbageWarning.play(6, -1);
                        }
                    }
                    if (stageMusicPending || musicRestartPending) {
                        startEffect(stageMusic, true);
                        stageMusicPending = false;
                        musicRestartPending = false;
                    }
                    // For the pause key 18, a failure in Sprite.flush is ignored so the game is
                    // still suspended.
                    if (isKeyReleased(18)) {
                        try {
                            Sprite.flush(0);
                        } catch (Exception e) {}
                        suspendGame();
                        setPhase(12);
                    }
                    // chainCount restarts at 0 on every control tick, so a chain counts only the
                    // removal passes that follow one landing.
                    chainCount = 0;
                    // find the highest held key
                    int keyIndex = keyCount;
                    int heldKey;
                    while (true) {
                        if (--keyIndex < 0) {
                            heldKey = -1;
                            break;
                        }
                        if (frameKeys[keyIndex] > 0) {
                            heldKey = keyIndex;
                            break;
                        }
                    }
                    // A holdStart of 0 means no hold is in progress. lastHoldTime is refreshed
                    // while key 14 or 2 stays the highest held key.
                    if (holdStart == 0L && (isKeyDown(14) || isKeyDown(2))) {
                        holdStart = System.currentTimeMillis();
                    }
                    if (holdStart != 0L && (heldKey == 14 || heldKey == 2)) {
                        lastHoldTime = System.currentTimeMillis();
                    }
                    if (findPressedKey() != -1) {
                        holdStart = 0L;
                        lastHoldTime = 0L;
                    }
                    // Left uses keys 3 and 10, right uses keys 4 and 12. Both blocks must be able
                    // to move and stay within columns 0 to 5. sideMoved then blocks further
                    // sideways moves and hard drops until the pair lands.
                    if (!sideMoved && (heldKey == 3 || heldKey == 10)) {
                        if (pivotBlock.column > 0 && orbitBlock.column > 0 && canPlace(orbitBlock, -1, 0) && canPlace(pivotBlock, -1, 0)) {
                            sideMoved = true;
                            pivotBlock.setVelocity(-1);
                            orbitBlock.setVelocity(-1);
                        }
                    } else if (!sideMoved && (heldKey == 4 || heldKey == 12) && pivotBlock.column < 5 && orbitBlock.column < 5 && canPlace(orbitBlock, 1, 0)
                            && canPlace(pivotBlock, 1, 0)) {
                        sideMoved = true;
                        pivotBlock.setVelocity(1);
                        orbitBlock.setVelocity(1);
                    }
                    // rotate the orbiting block around the pivot
                    if (isKeyTapped(16)) {
                        if (pivotBlock.column == orbitBlock.column) {
                            // With the orbit below the pivot, a blocked target side makes the pair
                            // kick one column the other way. If both sides are blocked, the two
                            // blocks swap rows.
                            if (pivotBlock.row < orbitBlock.row) {
                                if (pivotBlock.column != 5 && canPlace(pivotBlock, 1, 0)) {
                                    orbitBlock.column++;
                                    orbitBlock.row--;
                                } else if (pivotBlock.column != 0 && canPlace(pivotBlock, -1, 0)) {
                                    pivotBlock.column--;
                                    orbitBlock.row--;
                                } else {
                                    pivotBlock.row++;
                                    orbitBlock.row--;
                                }
                            } else if (pivotBlock.column != 0 && canPlace(pivotBlock, -1, 0)) {
                                orbitBlock.column--;
                                orbitBlock.row++;
                            } else if (pivotBlock.column != 5 && canPlace(pivotBlock, 1, 0)) {
                                pivotBlock.column++;
                                orbitBlock.row++;
                            } else {
                                pivotBlock.row--;
                                orbitBlock.row++;
                            }
                        } else if (pivotBlock.column < orbitBlock.column) {
                            // With a horizontal pair, the orbit goes above the pivot. If that cell
                            // is blocked, the pivot steps down and the orbit takes its old cell.
                            // Row 27 is the bottom, so no step down is tried from there.
                            if (canPlace(pivotBlock, 0, -1)) {
                                orbitBlock.column--;
                                orbitBlock.row--;
                            } else if (pivotBlock.row != 27 && canPlace(pivotBlock, 0, 1)) {
                                pivotBlock.row++;
                                orbitBlock.column--;
                            }
                        } else if (pivotBlock.row != 27 && canPlace(pivotBlock, 0, 1)) {
                            orbitBlock.column++;
                            orbitBlock.row++;
                        } else if (canPlace(pivotBlock, 0, -1)) {}
                    } else if (isKeyTapped(5) || isKeyTapped(11) || isKeyTapped(17)) {
                        if (pivotBlock.column == orbitBlock.column) {
                            if (pivotBlock.row < orbitBlock.row) {
                                if (pivotBlock.column != 0 && canPlace(pivotBlock, -1, 0)) {
                                    orbitBlock.column--;
                                    orbitBlock.row--;
                                } else if (pivotBlock.column != 5 && canPlace(pivotBlock, 1, 0)) {
                                    pivotBlock.column++;
                                    orbitBlock.row--;
                                } else {
                                    pivotBlock.row++;
                                    orbitBlock.row--;
                                }
                            } else if (pivotBlock.column != 5 && canPlace(pivotBlock, 1, 0)) {
                                orbitBlock.column++;
                                orbitBlock.row++;
                            } else if (pivotBlock.column != 0 && canPlace(pivotBlock, -1, 0)) {
                                pivotBlock.column--;
                                orbitBlock.row++;
                            } else {
                                pivotBlock.row--;
                                orbitBlock.row++;
                            }
                        } else if (pivotBlock.column > orbitBlock.column) {
                            if (canPlace(pivotBlock, 0, -1)) {
                                orbitBlock.column++;
                                orbitBlock.row--;
                            } else if (pivotBlock.row != 27 && canPlace(pivotBlock, 0, 1)) {
                                pivotBlock.row++;
                                orbitBlock.column++;
                            }
                        } else if (pivotBlock.row != 27 && canPlace(pivotBlock, 0, 1)) {
                            orbitBlock.column--;
                            orbitBlock.row++;
                        } else if (canPlace(pivotBlock, 0, -1)) {}
                    }
                    // Keys 1 and 8 hard-drop at once. Keys 2 and 14 soft-drop while held under 600
                    // ms, then turn into a hard drop. Any other key stops a fast drop.
                    if (heldKey != 1 && heldKey != 8) {
                        if (heldKey != 2 && heldKey != 14) {
                            pivotBlock.resetBonus();
                            orbitBlock.resetBonus();
                            pivotBlock.setup(true);
                            orbitBlock.setup(false);
                        } else if (lastHoldTime - holdStart < 600L) {
                            // short hold: soft drop
                            if (canPlace(orbitBlock, 0, 1) && canPlace(pivotBlock, 0, 1)) {
                                pivotBlock.increaseBonus();
                                orbitBlock.increaseBonus();
                            }
                            pivotBlock.setup(true);
                            orbitBlock.setup(false);
                        } else {
                            lastHoldTime = 0L;
                            holdStart = 0L;
                            if (!sideMoved) {
                                // A hard drop is refused while chainSprite is in state 0 and has
                                // not reached its last frame. Moving rows directly bypasses the
                                // fall timer, and state 4 is entered unless state 6 was already
                                // set this tick.
                                if (chainSprite.state != 0 || isLastFrame(chainSprite)) {
                                    fastMode = true;
                                    while (canPlace(orbitBlock, 0, 1) && canPlace(pivotBlock, 0, 1)) {
                                        orbitBlock.row++;
                                        pivotBlock.row++;
                                    }
                                    fastMode = false;
                                    if (screenState != 6) {
                                        screenState = 4;
                                    }
                                    score += 10;
                                    landingSoundPending = true;
                                    pivotBlock.setup(true);
                                    orbitBlock.setup(false);
                                }
                            } else {
                                pivotBlock.setup(true);
                                orbitBlock.setup(false);
                            }
                        }
                    } else if (!sideMoved) {
                        // hard drop
                        if (chainSprite.state != 0 || isLastFrame(chainSprite)) {
                            // fastMode is raised only for the duration of these canPlace tests.
                            fastMode = true;
                            while (canPlace(orbitBlock, 0, 1) && canPlace(pivotBlock, 0, 1)) {
                                orbitBlock.row++;
                                pivotBlock.row++;
                            }
                            fastMode = false;
                            if (screenState != 6) {
                                screenState = 4;
                            }
                            score += 10;
                            landingSoundPending = true;
                            pivotBlock.setup(true);
                            orbitBlock.setup(false);
                        }
                    } else {
                        pivotBlock.setup(true);
                        orbitBlock.setup(false);
                    }
                    // fall speed grows with the number of dropped pieces
                    Player.interval = 82;
                    Player.speedBoost = 0;
                    // The base fall speed of 82 drops to 72 after 50 pairs, 67 after 100, 57 with
                    // step 1 after 150, and 47 with step 2 after 200. It is recomputed every tick.
                    // Within this method, dropCount rises only in mode 2.
                    if (dropCount > 200) {
                        Player.interval -= 35;
                        Player.speedBoost = 2;
                    } else if (dropCount > 150) {
                        Player.interval -= 25;
                        Player.speedBoost = 1;
                    } else if (dropCount > 100) {
                        Player.interval -= 15;
                    } else if (dropCount > 50) {
                        Player.interval -= 10;
                    }
                    // A pair that cannot move down lands. Landing ends control with state 4 and
                    // clears sideMoved.
                    fastMode = true;
                    if (canPlace(orbitBlock, 0, 1) && canPlace(pivotBlock, 0, 1)) {
                        pivotBlock.move();
                        orbitBlock.move();
                    } else {
                        pivotBlock.applyVelocity();
                        orbitBlock.applyVelocity();
                        if (screenState != 6) {
                            screenState = 4;
                        }
                        pivotBlock.setup(false);
                        orbitBlock.setup(false);
                        landingSoundPending = true;
                        sideMoved = false;
                    }
                    fastMode = false;
                    tickFrames++;
                    if (mode == 0 || mode == 1 || mode == 3) {
                        // In modes 0, 1 and 3 the rival's charge rises every control tick by
                        // rivalStat(..., 0, ...), whatever the player does.
                        enemyCharge += rivalStat(opponentOrder[stage], 0, stage);
                    }
                    long now;
                    // At most one second is added per tick, however long the gap was.
                    if ((now = System.currentTimeMillis()) - lastSecondTime > 1000L) {
                        lastSecondTime = now;
                        playSeconds++;
                        return;
                    }
                    break;
                }
            case 1:
                {
                    messagePanel.advance(frameDelta);
                    if (isKeyReleased(5) || isKeyReleased(11)) {
                        queueIcons(-1, 3, false);
                        if (messagePanel.state != 3) {
                            messagePanel.play(3, 1);
                        }
                        startPromptShown = false;
                    }
                    // Once the dismissed intro panel finishes, it is moved to the message
                    // position, timers are reset and state 14 takes over.
                    if (messagePanel.isFinished() && messagePanel.state == 3) {
                        messagePanel.x = 88;
                        messagePanel.y = 110;
                        messagePanel.play(0, 1);
                        screenState = 14;
                        resetTimers();
                        messageSoundPending = true;
                        clearInput(0);
                        return;
                    }
                    break;
                }
            case 4:
                {
                    long now;
                    if ((now = System.currentTimeMillis()) - lastSecondTime > 1000L) {
                        lastSecondTime = now;
                        playSeconds++;
                    }
                    if (isKeyReleased(18)) {
                        try {
                            Sprite.flush(0);
                        } catch (Exception e) {}
                        suspendGame();
                        setPhase(12);
                    }
                    // State 4 is a tick-driven pipeline on clearStep. Step 0 places the pair, step
                    // 6 marks blocks and fires specials, step 11 removes marked blocks, and a tick
                    // that reaches 12 ends the pass. Removing anything resets clearStep to 1, so
                    // each chain link waits five ticks before its scan and about five more before
                    // removal.
                    if (clearStep == 0) {
                        // place the landed pair and take the next one
                        board[pivotBlock.column][pivotBlock.row] = pivotBlock;
                        board[orbitBlock.column][orbitBlock.row] = orbitBlock;
                        if (mode == 2) {
                            dropCount++;
                        }
                        orbitBlock = nextTiles[0];
                        (pivotBlock = nextTiles[1]).row = 14;
                        orbitBlock.row = 13;
                        // Every placed pair ticks each type 1 to 5 block down by one. While above
                        // 0, such blocks cannot be linked by a bomb and are skipped by the
                        // sparkle.
                        for (int col = 0; col < 6; col++) {
                            for (int row = 0; row < 28; row++) {
                                if (board[col][row] != null && board[col][row].kind <= 5 && board[col][row].kind > 0) {
                                    board[col][row].kind--;
                                    board[col][row].setup(false);
                                }
                            }
                        }
                    }
                    // look for a bomb touching a same-coloured block, or any special block
                    int col = 0;
                    int bombLinked;
                    search: while (true) {
                        if (col >= 6) {
                            bombLinked = 0;
                            break;
                        }
                        for (int row = 27; row >= 0; row--) {
                            if (board[col][row] != null && board[col][row].kind == 6) {
                                byte bombColumn = board[col][row].column;
                                byte blockRow = board[col][row].row;
                                byte bombColor = board[col][row].variant;
                                // A bomb links only to a same-colour neighbour that is neither a
                                // countdown block (types 1 to 5) nor type 10. The row 0/27 and
                                // column 0/5 bounds are checked before each neighbour is read.
                                if (board[col][row].row > 0 && board[bombColumn][blockRow - 1] != null && board[bombColumn][blockRow - 1].variant == bombColor
                                        && (board[bombColumn][blockRow - 1].kind < 1 || board[bombColumn][blockRow - 1].kind > 5)
                                        && board[bombColumn][blockRow - 1].kind != 10) {
                                    bombLinked = 1;
                                    break search;
                                }
                                if (board[col][row].row < 27 && board[bombColumn][blockRow + 1] != null && board[bombColumn][blockRow + 1].variant == bombColor
                                        && (board[bombColumn][blockRow + 1].kind < 1 || board[bombColumn][blockRow + 1].kind > 5)
                                        && board[bombColumn][blockRow + 1].kind != 10) {
                                    bombLinked = 1;
                                    break search;
                                }
                                if (board[col][row].column < 5 && board[bombColumn + 1][blockRow] != null && board[bombColumn + 1][blockRow].variant == bombColor
                                        && (board[bombColumn + 1][blockRow].kind < 1 || board[bombColumn + 1][blockRow].kind > 5)
                                        && board[bombColumn + 1][blockRow].kind != 10) {
                                    bombLinked = 1;
                                    break search;
                                }
                                if (board[col][row].column > 0 && board[bombColumn - 1][blockRow] != null && board[bombColumn - 1][blockRow].variant == bombColor
                                        && (board[bombColumn - 1][blockRow].kind < 1 || board[bombColumn - 1][blockRow].kind > 5)
                                        && board[bombColumn - 1][blockRow].kind != 10) {
                                    bombLinked = 1;
                                    break search;
                                }
                            } else if (board[col][row] != null && board[col][row].kind == 7) {
                                bombLinked = 1;
                                break search;
                            }
                        }
                        col++;
                    }
                    if (bombLinked == 0) {
                        if (landingSoundPending) {
                            queueSound(1, 16, false);
                            landingSoundPending = false;
                        }
                    } else {
                        landingSoundPending = false;
                    }
                    if (clearStep == 6) {
                        dropTiles(0, 0, 6, 27);
                        settleAll();
                        for (int blockCol = 0; blockCol < 6; blockCol++) {
                            for (int blockRow = 27; blockRow >= 0; blockRow--) {
                                if (board[blockCol][blockRow] != null && board[blockCol][blockRow].kind == 6) {
                                    startConnected(board[blockCol][blockRow]);
                                } else if (board[blockCol][blockRow] != null && board[blockCol][blockRow].kind == 7) {
                                    board[blockCol][blockRow].start();
                                    clearSoundPending = true;
                                    // A type 7 block on the bottom row has nothing below to take a
                                    // colour from, so it scores a flat 10000 instead.
                                    if (blockRow < 27) {
                                        // clears every block of the colour it landed on
                                        byte landedColor = board[blockCol][blockRow + 1].variant;
                                        for (int otherCol = 0; otherCol < 6; otherCol++) {
                                            for (int otherRow = 0; otherRow < 28; otherRow++) {
                                                if (board[otherCol][otherRow] != null && board[otherCol][otherRow].variant == landedColor) {
                                                    board[otherCol][otherRow].start();
                                                }
                                            }
                                        }
                                        attackHalved = true;
                                    } else {
                                        score += 10000;
                                    }
                                    startConnected(board[blockCol][blockRow]);
                                    board[blockCol][blockRow].start();
                                }
                            }
                        }
                        // At this point only countdown blocks (types 1 to 5) on the spawn cell end
                        // the game. suppressGameOver skips one such check and is cleared right
                        // after.
                        if (board[3][14] != null && board[3][14].kind > 0 && board[3][14].kind < 6 && !suppressGameOver) {
                            screenState = 5;
                            messagePanel.play(1, 1);
                            clearInput(0);
                            queueSound(1, 17, false);
                            if (playerSprite != null) {
                                playerSprite.play(6, -1);
                            }
                            if (rivalSprite != null) {
                                rivalSprite.play(16, -1);
                            }
                        }
                        suppressGameOver = false;
                        if (clearSoundPending) {
                            queueSound(1, 15, false);
                            clearSoundPending = false;
                            clearSoundPending = false;
                        }
                    }
                    // Step 11 runs only once no marked block is still animating. Otherwise
                    // clearStep drops back to 10 and the check repeats next tick, so removal never
                    // cuts an animation short.
                    if (++clearStep == 11) {
                        // wait until no marked block is still animating
                        int scanCol = 0;
                        int settled;
                        scan: while (true) {
                            if (scanCol >= 6) {
                                settled = 1;
                                break;
                            }
                            int scanRow = 0;
                            while (true) {
                                if (scanRow >= 28) {
                                    scanCol++;
                                    continue scan;
                                }
                                if (board[scanCol][scanRow] != null && board[scanCol][scanRow].active && board[scanCol][scanRow].animating) {
                                    settled = 0;
                                    break;
                                }
                                scanRow++;
                            }
                            break;
                        }
                        if (settled == 0) {
                            clearStep--;
                            return;
                        }
                        byte remainingBlocks = 0;
                        byte colorMask = 0;
                        for (int color = 0; color < 4; color++) {
                            gemAreaByColor[color] = 0;
                        }
                        for (int blockCol = 0; blockCol < 6; blockCol++) {
                            for (int blockRow = 0; blockRow < 28; blockRow++) {
                                if (board[blockCol][blockRow] != null && board[blockCol][blockRow].active
                                        && (board[blockCol][blockRow].kind < 1 || board[blockCol][blockRow].kind > 5)) {
                                    if (board[blockCol][blockRow].subtype == 7) {
                                        // top-left corner of a gem: measure its size
                                        byte gemWidth = 0;
                                        byte gemHeight = 0;
                                        for (; board[blockCol + gemWidth][blockRow].subtype != 9; gemWidth++) {}
                                        for (; board[blockCol][blockRow + gemHeight].subtype != 1; gemHeight++) {}
                                        gemArea = (gemWidth + 1) * (gemHeight + 1);
                                        totalGemArea += gemArea;
                                        // Kinds 2 to 5 map to slots 0 to 3 of the four-slot
                                        // per-colour totals.
                                        gemAreaByColor[board[blockCol][blockRow].variant - 2] += gemArea;
                                    }
                                    clearCount++;
                                    clearedCount++;
                                    // Each colour kind 2 to 5 sets its own bit the first time it
                                    // is seen in this pass. The bits are counted below for the
                                    // multi-colour bonus.
                                    if (board[blockCol][blockRow].variant == 2 && (colorMask & 1) == 0) {
                                        colorMask |= 1;
                                    } else if (board[blockCol][blockRow].variant == 3 && (colorMask & 2) == 0) {
                                        colorMask |= 2;
                                    } else if (board[blockCol][blockRow].variant == 4 && (colorMask & 4) == 0) {
                                        colorMask |= 4;
                                    } else if (board[blockCol][blockRow].variant == 5 && (colorMask & 8) == 0) {
                                        colorMask |= 8;
                                    }
                                    score += 100;
                                    roundScore += 100;
                                } else if (board[blockCol][blockRow] != null && board[blockCol][blockRow].kind >= 1 && board[blockCol][blockRow].kind <= 5
                                        && board[blockCol][blockRow].active) {
                                    clearCount++;
                                    clearedCount++;
                                    score += 10;
                                    roundScore += 10;
                                }
                                if (board[blockCol][blockRow] != null) {
                                    remainingBlocks++;
                                }
                            }
                        }
                        for (int color = 0; color < 4; color++) {
                            if (largestGemByColor[color] < gemAreaByColor[color]) {
                                largestGemByColor[color] = gemAreaByColor[color];
                            }
                            if (largestGem < gemAreaByColor[color]) {
                                largestGem = gemAreaByColor[color];
                            }
                        }
                        // clearCount keeps growing over the whole chain until it is reset after
                        // the pass, so each link adds (clearCount - 2) * 10 on the running total.
                        // Five cleared blocks give +30.
                        if (clearCount > 1) {
                            score += (clearCount - 2) * 10;
                            roundScore += (clearCount - 2) * 10;
                        }
                        int colorCount = 0;
                        if ((colorMask & 1) != 0) {
                            colorCount++;
                        }
                        if ((colorMask & 2) != 0) {
                            colorCount++;
                        }
                        if ((colorMask & 4) != 0) {
                            colorCount++;
                        }
                        if ((colorMask & 8) != 0) {
                            colorCount++;
                        }
                        // The bonus applies only when two or more colours clear together. Three
                        // colours add 3 * 200 = 600.
                        if (colorCount > 1) {
                            score += colorCount * 200;
                            roundScore += colorCount * 200;
                        }
                        // Gem area is paid at a per-cell rate that rises with the total. For
                        // example, 12 cells fall in the 150 band for 12 * 150 = 1800 points. The
                        // area is then added to the clear counts and zeroed, so the next link
                        // starts fresh.
                        int gemMultiplier;
                        if (totalGemArea <= 8) {
                            gemMultiplier = 100;
                        } else if (totalGemArea <= 15) {
                            gemMultiplier = 150;
                        } else if (totalGemArea <= 24) {
                            gemMultiplier = 200;
                        } else if (totalGemArea <= 35) {
                            gemMultiplier = 250;
                        } else if (totalGemArea <= 48) {
                            gemMultiplier = 300;
                        } else {
                            gemMultiplier = 350;
                        }
                        score += gemMultiplier * totalGemArea;
                        roundScore += gemMultiplier * totalGemArea;
                        clearCount += totalGemArea;
                        clearedCount += totalGemArea;
                        totalGemArea = 0;
                        if (remainingBlocks == 0) {
                            allClearCount++;
                            score += allClearCount * 600;
                            roundScore += allClearCount * 600;
                        }
                        if (mode == 0 || mode == 1 || mode == 3) {
                            // When a type 7 block has cleared a colour, this pass's attack is
                            // halved before the band scaling, and the flag is consumed here.
                            if (attackHalved) {
                                roundScore /= 2;
                                attackHalved = false;
                            }
                            // Attacks are scaled down in bands of roundScore / 10. A roundScore of
                            // 120 gives 12 and is halved to 60. A roundScore of 200 gives 20 and
                            // becomes 200 * 750 / 1000 = 150. Anything whose roundScore / 10 is
                            // above 30 passes unscaled.
                            if (roundScore / 10 <= 12) {
                                roundScore = roundScore * 500 / 1000;
                            } else if (roundScore / 10 <= 18) {
                                roundScore = roundScore * 625 / 1000;
                            } else if (roundScore / 10 <= 24) {
                                roundScore = roundScore * 750 / 1000;
                            } else if (roundScore / 10 <= 30) {
                                roundScore = roundScore * 875 / 1000;
                            }
                            // Each pending garbage row absorbs 50 points of attack, and the attack
                            // drops to 0 if the rows outweigh it. The pending count itself is not
                            // reduced here.
                            if (pendingGarbage > 0) {
                                int reduced;
                                if ((reduced = roundScore - pendingGarbage * 50) < 0) {
                                    roundScore = 0;
                                } else {
                                    roundScore = reduced;
                                    if (pendingGarbage <= 0) {
                                        pendingGarbage = 0;
                                    }
                                }
                            }
                            // Damage is roundScore times the factor from rivalStat(..., 2, ...),
                            // divided by 1000. Health is clamped at 0, the value state 0 tests
                            // before entering state 6.
                            enemyHealth -= roundScore * rivalStat(opponentOrder[stage], 2, stage) / 1000;
                            lastAttack += roundScore;
                            roundScore = 0;
                            if (enemyHealth < 0) {
                                enemyHealth = 0;
                            }
                        }
                        lastAttack = 0;
                        // Removing any marked block sets clearStep to 1. This restarts the
                        // pipeline, so the board is rescanned as the next chain link.
                        for (int blockCol = 0; blockCol < 6; blockCol++) {
                            for (int blockRow = 0; blockRow < 28; blockRow++) {
                                if (board[blockCol][blockRow] != null && board[blockCol][blockRow].active) {
                                    board[blockCol][blockRow] = null;
                                    clearStep = 1;
                                }
                            }
                        }
                        // chainCount counts removal passes. The chain sprite starts at the second
                        // link, so link 2 plays state 0 and link 3 plays state 1.
                        if (clearStep == 1) {
                            if (++chainCount > 1) {
                                chainSprite.play(chainCount - 2, 1);
                            }
                            if (chainCount > 1) {
                                queueSound(1, 19, false);
                            }
                        }
                    }
                    if (clearStep == 12) {
                        if (chainCount > 0) {
                            // The chain bonus is 200 per link after the first, capped at 4000.
                            // Four links give 600, and the cap is reached at 21 links.
                            if ((chainCount - 1) * 200 > 4000) {
                                score += 4000;
                                roundScore += 4000;
                            } else {
                                score += (chainCount - 1) * 200;
                                roundScore += (chainCount - 1) * 200;
                            }
                        }
                        if (chainCount > sessionMaxChain) {
                            sessionMaxChain = chainCount;
                        }
                        chainCount = 0;
                        if (sessionMaxChain > bestChain) {
                            bestChain = sessionMaxChain;
                        }
                        roundScore = 0;
                        clearStep = 0;
                        screenState = 0;
                        // Any block left on the spawn cell [3][14] when the pass ends finishes the
                        // game, whatever its type.
                        if (board[3][14] != null) {
                            screenState = 5;
                            messagePanel.play(1, 1);
                            clearInput(0);
                            queueSound(1, 17, false);
                            if (playerSprite != null) {
                                playerSprite.play(6, -1);
                            }
                            if (rivalSprite != null) {
                                rivalSprite.play(16, -1);
                            }
                        } else {
                            nextTiles[0] = new Player();
                            nextTiles[1] = new Player();
                            nextTiles[0].setPosition(106, 7);
                            nextTiles[1].setPosition(106, 20);
                            // every 24th piece is a special block
                            if (++pieceCount == 24) {
                                nextTiles[1].kind = 7;
                                nextTiles[1].setup(false);
                                nextTiles[1].setPosition(106, 20);
                            }
                            if (pieceCount == 25) {
                                pieceCount = 0;
                            }
                            // In mode 2 every new piece starts as a countdown block. Math.abs of
                            // nextInt() % 5 lies in 0 to 4, so the types become 1 to 5. A preview
                            // already made special keeps type 7.
                            if (mode == 2) {
                                if (nextTiles[0].kind == 0) {
                                    nextTiles[0].kind = (byte) (1 + Math.abs(random.nextInt() % 5));
                                }
                                if (nextTiles[1].kind == 0) {
                                    nextTiles[1].kind = (byte) (1 + Math.abs(random.nextInt() % 5));
                                }
                                nextTiles[0].setup(false);
                                nextTiles[1].setup(false);
                                nextTiles[0].setPosition(106, 7);
                                nextTiles[1].setPosition(106, 20);
                            }
                        }
                        clearCount = 0;
                        if (mode != 0 && mode != 1 && mode != 3) {
                            break;
                        }
                        if (pendingGarbage > 0) {
                            // drop the pending garbage onto the board
                            for (byte n = 0; n < pendingGarbage; n++) {
                                // Garbage fills from both walls inward, six per row, starting at
                                // row 4 and moving up. Blocks 0 to 5 go to columns 0, 1, 2, 5, 4,
                                // 3, and block 6 starts row 3 at column 0.
                                int garbageRow = 4 - n / 6;
                                byte garbageCol;
                                if (n % 6 < 3) {
                                    garbageCol = (byte) (n % 6);
                                } else {
                                    garbageCol = (byte) (8 - n % 6);
                                }
                                board[garbageCol][garbageRow] = new Player();
                                board[garbageCol][garbageRow].column = garbageCol;
                                board[garbageCol][garbageRow].row = 3;
                                board[garbageCol][garbageRow].variant = Updatable.garbageColors[opponentOrder[stage]][garbageCol][3];
                                // Garbage is created as type 5, so the per-landing countdown turns
                                // it into an ordinary type 0 block after five placed pairs.
                                board[garbageCol][garbageRow].kind = 5;
                                board[garbageCol][garbageRow].subtype = 0;
                                board[garbageCol][garbageRow].setup(false);
                            }
                            pendingGarbage = 0;
                            // rivalAttackArmed lets rivalReactionPhase 3 play the rival's reaction once per drop, and
                            // that branch clears the flag.
                            rivalAttackArmed = true;
                            dropTiles(0, 0, 6, 27);
                            chainCount = 0;
                        }
                        // A full charge empties and queues rivalStat(..., 1, ...) garbage rows.
                        // In the next pass these rows first cancel attack, then drop onto the
                        // board at its end.
                        if (enemyCharge >= enemyChargeMax) {
                            enemyCharge = 0;
                            pendingGarbage += rivalStat(opponentOrder[stage], 1, stage);
                        }
                    }
                    break;
                }
            case 5:
                {
                    queueIcons(-1, 2, false);
                    messagePanel.advance(frameDelta);
                    if (isLastFrame(messagePanel) && messagePanel.state == 1 && mode != 2) {
                        messagePanel.play(10, 1);
                        messagePanel.x = 46;
                        messagePanel.y = 110;
                        messageSoundPending = true;
                    }
                    // In mode 2 the panel is left alone and the key check is reached at once. In
                    // other modes, input waits until the panel has left state 1.
                    if (mode != 2 && (messagePanel.state == 1 || !isLastFrame(messagePanel) && messagePanel.state == 1)) {
                        break;
                    }
                    if (messageSoundPending) {
                        queueSound(1, 23, false);
                        messageSoundPending = false;
                    }
                    // Keys 5, 11 or 18 leave state 5 for screen 26.
                    if (!isKeyReleased(5) && !isKeyReleased(11) && !isKeyReleased(18)) {
                        break;
                    }
                    setPhase(26);
                    return;
                }
            case 6:
                {
                    queueIcons(-1, 2, false);
                    if (playerSprite != null) {
                        playerSprite.play(5, -1);
                    }
                    if (rivalSprite != null) {
                        rivalSprite.play(17, -1);
                    }
                    messagePanel.advance(frameDelta);
                    if (isLastFrame(messagePanel) && messagePanel.state == 1) {
                        messagePanel.play(8, 1);
                        messagePanel.x = 46;
                        messagePanel.y = 110;
                        messageSoundPending = true;
                    }
                    if (messagePanel.state != 1 && (isLastFrame(messagePanel) || messagePanel.state != 1)) {
                        if (messageSoundPending) {
                            queueSound(1, 22, false);
                            messageSoundPending = false;
                        }
                        if (!isKeyReleased(5) && !isKeyReleased(11) && !isKeyReleased(18)) {
                            break;
                        }
                        // next stage, skipping the player's own character
                        if (++stage < 10 && playerCharacter == opponentOrder[stage]) {
                            stage++;
                        }
                        setPhase(24);
                        return;
                    }
                    break;
                }
            case 14:
                if (isKeyReleased(18)) {
                    suspendGame();
                    setPhase(12);
                }
                // The ready sound plays once. When the panel finishes, play starts in state 0.
                if (messageSoundPending) {
                    queueSound(1, 20, false);
                    messageSoundPending = false;
                }
                messagePanel.advance(frameDelta);
                if (messagePanel.isFinished()) {
                    screenState = 0;
                    queueSound(1, 21, false);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the match clock afresh and shows the board, once the intro panel is dismissed.
     */
    private static void resetTimers() {
        lastSecondTime = System.currentTimeMillis();
        boardVisible = true;
    }

    /**
     * Marks the stage music for a restart when play resumes from the pause menu.
     */
    private static void suspendGame() {
        musicRestartPending = true;
    }

    /**
     * Drops the key states and keeps them cleared for the next ms milliseconds.
     */
    private static void clearInput(int ms) {
        keyBlockTimer = ms;
        clearKeyStates();
    }



    /**
     * Reports whether any tile in the sprite's current bank cell has kind 5. An empty cell gives
     * false.
     */
    private boolean containsFive(Sprite sprite) {
        int cell = sprite.bank.cellIndex(sprite.state, sprite.frame);
        for (int index = 0; index < sprite.bank.cellCount(cell); ++index) {
            int tileIndex = sprite.bank.offsets[cell] + index;
            // The tile byte is masked with 255 so values above 127 index kinds as unsigned instead
            // of going negative.
            if (sprite.bank.kinds[sprite.bank.tiles[tileIndex] & 255] == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * The target cell must lie in columns 0-5 and rows 0-27 and be empty.
     */
    private static boolean canPlace(Player tile, int dx, int dy) {
        int column = tile.column + dx;
        int row = tile.row + dy;
        // Between sub-steps 1 and 12 a falling tile straddles two rows, so the lower row is
        // tested. Fast mode skips this.
        if (!fastMode && tile.subStep > 0 && tile.subStep < 13) {
            ++row;
        }

        // A moving tile is tested where its velocity will take it, not where it stands now.
        if (tile.velocity != 0) {
            column += tile.velocity;
        }

        if (column >= 0 && column < 6) {
            return row >= 28 ? false : board[column][row] == null;
        } else {
            return false;
        }
    }

    /**
     * Starts this tile when a side neighbour has the same variant and a kind outside 1-5 and not
     * 10, then spreads through those neighbours recursively.
     */
    private void startConnected(Player tile) {
        byte column = tile.column;
        byte row = tile.row;
        byte variant = tile.variant;
        // Already active tiles are skipped. The recursion relies on this so that started tiles are
        // not visited again.
        if (tile.active) {
            return;
        }

        if (tile.row > 0 && board[column][row - 1] != null && board[column][row - 1].variant == variant && (board[column][row - 1].kind < 1 || board[column][row - 1].kind > 5) && board[column][row - 1].kind != 10) {
            tile.start();
            // Only neighbours below kind 9 spread the match further. Kind 9 can be started but
            // does not pass it on.
            if (board[column][row - 1].kind < 9) {
                this.startConnected(board[column][row - 1]);
            }
        }

        if (tile.row < 27 && board[column][row + 1] != null && board[column][row + 1].variant == variant && (board[column][row + 1].kind < 1 || board[column][row + 1].kind > 5) && board[column][row + 1].kind != 10) {
            tile.start();
            if (board[column][row + 1].kind < 9) {
                this.startConnected(board[column][row + 1]);
            }
        }

        if (tile.column < 5 && board[column + 1][row] != null && board[column + 1][row].variant == variant && (board[column + 1][row].kind < 1 || board[column + 1][row].kind > 5) && board[column + 1][row].kind != 10) {
            tile.start();
            if (board[column + 1][row].kind < 9) {
                this.startConnected(board[column + 1][row]);
            }
        }

        if (tile.column > 0 && board[column - 1][row] != null && board[column - 1][row].variant == variant && (board[column - 1][row].kind < 1 || board[column - 1][row].kind > 5) && board[column - 1][row].kind != 10) {
            tile.start();
            if (board[column - 1][row].kind < 9) {
                this.startConnected(board[column - 1][row]);
            }
        }

        // Kinds 1-5 never match by variant. They are started only when they touch a tile that
        // became active here.
        if (tile.active) {
            if (tile.row > 0 && board[column][row - 1] != null && board[column][row - 1].kind >= 1 && board[column][row - 1].kind <= 5) {
                board[column][row - 1].start();
            }

            if (tile.row < 27 && board[column][row + 1] != null && board[column][row + 1].kind >= 1 && board[column][row + 1].kind <= 5) {
                board[column][row + 1].start();
            }

            if (tile.column < 5 && board[column + 1][row] != null && board[column + 1][row].kind >= 1 && board[column + 1][row].kind <= 5) {
                board[column + 1][row].start();
            }

            if (tile.column > 0 && board[column - 1][row] != null && board[column - 1][row].kind >= 1 && board[column - 1][row].kind <= 5) {
                board[column - 1][row].start();
            }
        }

        // Queues the clear sound.
        if (tile.active) {
            clearSoundPending = true;
        }

    }

    /**
     * One combination can make another possible, so full passes repeat until a pass changes
     * nothing.
     */
    private void settleAll() {
        boolean changed;
        do {
            changed = false;

            // Rows are scanned from the bottom up and columns from left to right, so each tile is
            // tried as a bottom-left corner.
            for (int row = 27; row >= 0; --row) {
                for (int column = 0; column < 6; ++column) {
                    if (board[column][row] != null && this.tryCombo(board[column][row])) {
                        changed = true;
                    }
                }
            }
        } while (changed);

    }

    // Block parts (kind 8) use the subtype like a keypad: 1 and 3 are the bottom corners, 7 and 9 the top corners.
    private boolean tryCombo(Player tile) {
        byte column = tile.column;
        byte row = tile.row;
        byte variant = tile.variant;
        int width = 0;
        // 29 is larger than any run in a 28-row column, so a height still at 29 means no column
        // qualified.
        int height = 29;
        boolean contiguous = true;
        boolean changed = false;
        // A rectangle of plain tiles of one variant becomes a single block
        if (board[column][row].kind == 0) {
            // Measures the run of plain tiles of this variant upward from this row in each column,
            // moving right. The first column with a run of 1 or less ends the scan.
            for (int x = column; x < 6; ++x) {
                int y = row;
                while (y >= 0) {
                    if (board[x][y] != null && variant == board[x][y].variant && board[x][y].kind == 0) {
                        --y;
                        continue;
                    }

                    // The height becomes the shortest run that is longer than 1. The width counts
                    // the columns with such a run. For example, runs 3, 2, 4 then 1 give width 3
                    // and height 2.
                    if (row - y < height && row - y > 1) {
                        height = row - y;
                    }

                    if (row - y > 1) {
                        ++width;
                    } else {
                        contiguous = false;
                    }
                    break;
                }

                if (!contiguous) {
                    break;
                }
            }

            byte part = 1;
            if (width > 1 && height > 1 && height != 29) {
                // Rows are labelled from the bottom: 1, 2...2, 3, then 4, 5...5, 6 for middle
                // rows, then 7, 8...8, 9 for the top row. With width 2 the 2/5/8 middles never
                // occur.
                for (int y = row; y > row - height; --y) {
                    for (int x = column; x < column + width; ++x) {
                        board[x][y].kind = 8;
                        if (x == column) {
                            if (y == row - height + 1) {
                                part = 7;
                            }

                            board[x][y].subtype = part;
                            ++part;
                        } else if (x == column + width - 1) {
                            ++part;
                            board[x][y].subtype = part;
                            if (y != row - height + 1) {
                                part = 4;
                            }
                        } else {
                            board[x][y].subtype = part;
                        }

                        board[x][y].setup(false);
                    }
                }

                changed = true;
            }
        }

        // An existing block grows over a matching strip of tiles next to it
        int joinCount = 0;
        // A block corner tries to absorb the strip of cells along one edge. The strip must be
        // exactly as long as that edge, match the variant, and share one kind.
        if (board[column][row].kind == 8) {
            boolean neighbourIsBlock = false;
            byte neighbourKind = 0;
            if (board[column][row].subtype == 1) {
                if (column != 0 && board[column - 1][row] != null) {
                    neighbourKind = board[column - 1][row].kind;
                }

                for (int y = row; y >= 0; --y) {
                    if (column != 0 && board[column - 1][y] != null && board[column - 1][y].kind == 8) {
                        neighbourIsBlock = true;
                    }

                    // An edge cell ends the attempt when any of these holds: it is missing, it has
                    // a kind from 1 to 7, its variant differs, or it differs in kind from the
                    // first cell. A block cell also ends it when its corner does not line up with
                    // this block's corner on the same row.
                    if (column == 0 || board[column - 1][y] == null || board[column - 1][y].kind >= 1 && board[column - 1][y].kind <= 7
                            || board[column - 1][y].variant != variant
                            || board[column - 1][y].kind == 8 && board[column - 1][y].subtype != 3 && board[column][y].subtype == 1
                            || board[column - 1][y].kind == 8 && board[column - 1][y].subtype != 9 && board[column][y].subtype == 7
                            || neighbourKind != board[column - 1][y].kind) {
                        // The left side cannot be joined, so try the row below
                        if (row < 27 && board[column][row + 1] != null) {
                            neighbourKind = board[column][row + 1].kind;
                        }

                        // Any block cell in the row below makes the whole row count as a block for
                        // the relabelling.
                        boolean belowIsBlock = false;
                        if (row < 27) {
                            for (int x = column; x < 6; ++x) {
                                if (board[x][row + 1] != null && board[x][row + 1].kind == 8) {
                                    belowIsBlock = true;
                                }

                                if (board[x][row + 1] == null || board[x][row + 1].kind >= 1 && board[x][row + 1].kind <= 7
                                        || board[x][row + 1].variant != variant
                                        || board[x][row + 1].kind == 8 && board[x][row + 1].subtype != 7 && board[x][row].subtype == 1
                                        || board[x][row + 1].kind == 8 && board[x][row + 1].subtype != 9 && board[x][row].subtype == 3
                                        || neighbourKind != board[x][row + 1].kind || joinCount > 1) {
                                    // joinCount counts neighbour block corners met along the edge.
                                    // The scans that test it give up once it exceeds 1.
                                    return changed;
                                }

                                if (board[x][row + 1] != null && board[x][row + 1].kind == 8 && board[x][row + 1].subtype == 7) {
                                    ++joinCount;
                                }

                                // Once the bottom-right corner is reached, the row below joins. An
                                // old block's top edge 7/8/9 becomes 4/5/6. Loose cells copy
                                // 1/2/3. This row's 1/2/3 become 4/5/6.
                                if (board[x][row].subtype == 3) {
                                    for (int joined = column; joined <= x; ++joined) {
                                        board[joined][row + 1].kind = 8;
                                        if (belowIsBlock) {
                                            board[joined][row + 1].subtype = (byte)(board[joined][row + 1].subtype - 3);
                                        } else {
                                            board[joined][row + 1].subtype = board[joined][row].subtype;
                                        }

                                        board[joined][row].subtype = (byte)(board[joined][row].subtype + 3);
                                        board[joined][row + 1].setup(false);
                                        board[joined][row].setup(false);
                                    }

                                    // The new corner is tried again, because the grown block may
                                    // reach yet another strip.
                                    this.tryCombo(board[column][row + 1]);
                                    return true;
                                }
                            }

                            return changed;
                        }

                        return changed;
                    }

                    if (column != 0 && board[column - 1][y] != null && board[column - 1][y].kind == 8 && board[column - 1][y].subtype == 9) {
                        ++joinCount;
                    }

                    // At the top-left corner the left column joins. A block's right edge 3/6/9
                    // becomes 2/5/8. Loose cells take 1/4/7. This column shifts from 1/4/7 to
                    // 2/5/8.
                    if (board[column][y].subtype == 7) {
                        for (int joined = row; joined >= y; --joined) {
                            board[column - 1][joined].kind = 8;
                            if (neighbourIsBlock) {
                                board[column - 1][joined].subtype = (byte)(board[column - 1][joined].subtype - 1);
                            } else {
                                board[column - 1][joined].subtype = board[column][joined].subtype;
                            }

                            board[column][joined].subtype = (byte)(board[column][joined].subtype + 1);
                            board[column - 1][joined].setup(false);
                            board[column][joined].setup(false);
                        }

                        this.tryCombo(board[column - 1][row]);
                        return true;
                    }
                }

                return changed;
            }

            if (board[column][row].subtype == 3) {
                if (column != 5) {
                    if (board[column + 1][row] != null) {
                        neighbourKind = board[column + 1][row].kind;
                    }

                    for (int y = row; y >= 0; --y) {
                        if (board[column + 1][y] != null && board[column + 1][y].kind == 8) {
                            neighbourIsBlock = true;
                        }

                        if (board[column + 1][y] == null || board[column + 1][y].kind >= 1 && board[column + 1][y].kind <= 7
                                || board[column + 1][y].variant != variant
                                || board[column + 1][y].kind == 8 && board[column + 1][y].subtype != 1 && board[column][y].subtype == 3
                                || board[column + 1][y].kind == 8 && board[column + 1][y].subtype != 7 && board[column][y].subtype == 9
                                || neighbourKind != board[column + 1][y].kind || joinCount > 1) {
                            return changed;
                        }

                        if (column != 5 && board[column + 1][y] != null && board[column + 1][y].kind == 8 && board[column + 1][y].subtype == 7) {
                            ++joinCount;
                        }

                        // At the top-right corner the right column joins. A block's left edge
                        // 1/4/7 becomes 2/5/8. Loose cells copy 3/6/9. This column shifts from
                        // 3/6/9 to 2/5/8.
                        if (board[column][y].subtype == 9) {
                            for (int joined = row; joined >= y; --joined) {
                                board[column + 1][joined].kind = 8;
                                if (neighbourIsBlock) {
                                    board[column + 1][joined].subtype = (byte)(board[column + 1][joined].subtype + 1);
                                } else {
                                    board[column + 1][joined].subtype = board[column][joined].subtype;
                                }

                                board[column][joined].subtype = (byte)(board[column][joined].subtype - 1);
                                board[column + 1][joined].setup(false);
                                board[column][joined].setup(false);
                            }

                            this.tryCombo(board[column + 1][row]);
                            return true;
                        }
                    }

                    return changed;
                }
            } else if (board[column][row].subtype == 7 && row != 0) {
                if (board[column][row - 1] != null) {
                    neighbourKind = board[column][row - 1].kind;
                }

                for (int x = column; x < 6; ++x) {
                    if (board[x][row - 1] != null && board[x][row - 1].kind == 8) {
                        neighbourIsBlock = true;
                    }

                    if (board[x][row - 1] == null || board[x][row - 1].kind >= 1 && board[x][row - 1].kind <= 7
                            || board[x][row - 1].variant != variant
                            || board[x][row - 1].kind == 8 && board[x][row - 1].subtype != 1 && board[x][row].subtype == 7
                            || board[x][row - 1].kind == 8 && board[x][row - 1].subtype != 3 && board[x][row].subtype == 9
                            || neighbourKind != board[x][row - 1].kind || joinCount > 1) {
                        return changed;
                    }

                    if (board[x][row - 1] != null && board[x][row - 1].kind == 8 && board[x][row - 1].subtype == 1) {
                        ++joinCount;
                    }

                    if (board[x][row].subtype == 9) {
                        for (int joined = column; joined <= x; ++joined) {
                            board[joined][row - 1].kind = 8;
                            if (neighbourIsBlock) {
                                board[joined][row - 1].subtype = (byte)(board[joined][row - 1].subtype + 3);
                            } else {
                                board[joined][row - 1].subtype = board[joined][row].subtype;
                            }

                            board[joined][row].subtype = (byte)(board[joined][row].subtype - 3);
                            board[joined][row - 1].setup(false);
                            board[joined][row].setup(false);
                        }

                        this.tryCombo(board[column][row - 1]);
                        return true;
                    }
                }

                return changed;
            }
        }

        return changed;
    }

    // Lets loose tiles fall into empty cells; a block's bottom edge is lowered one row at a time while the row below is free.
    private static void dropTiles(int unused0, int unused1, int unused2, int unused3) {
        // Rows are scanned from the bottom so that a cell is filled before the cells above it are
        // looked at.
        for (byte row = 27; row >= 0; --row) {
            columns:
            for (byte column = 0; column < 6; ++column) {
                if (board[column][row] == null) {
                    byte source = row;
                    do {
                        if (source <= 0) {
                            continue columns;
                        }

                        // Only a block's bottom edge (subtype 3 or less) stops the search. Block
                        // parts above that edge fall like loose tiles along the generic path
                        // below.
                        if (--source < 27 && board[column][source] != null && board[column][source].kind == 8 && board[column][source].subtype <= 3) {
                            if (board[column][source].subtype == 1) {
                                boolean blocked = false;

                                // Each step moves the whole bottom edge, from the corner to the
                                // subtype-3 cell, down one row. It stops as soon as any cell under
                                // the edge is occupied.
                                for (int y = source; y < row && !blocked; ++y) {
                                    int x = column;
                                    while (x < 6) {
                                        if (board[x][y + 1] != null) {
                                            blocked = true;
                                            break;
                                        }

                                        if (board[x][y].subtype != 3) {
                                            ++x;
                                            continue;
                                        }

                                        for (byte moved = column; moved <= x; ++moved) {
                                            // A new Player is made at the target cell so that its
                                            // column and row match its new position, and the old
                                            // cell is cleared.
                                            board[moved][y + 1] = new Player();
                                            board[moved][y + 1].column = moved;
                                            board[moved][y + 1].row = (byte) (y + 1);
                                            board[moved][y + 1].variant = board[moved][y].variant;
                                            board[moved][y + 1].kind = board[moved][y].kind;
                                            board[moved][y + 1].subtype = board[moved][y].subtype;
                                            board[moved][y + 1].setup(false);
                                            board[moved][y] = null;
                                        }
                                        break;
                                    }
                                }
                            }
                            continue columns;
                        }
                    } while (board[column][source] == null);

                    // The first non-empty cell above is copied down into this cell. A column that
                    // is empty up to row 0 is left as it is.
                    board[column][row] = new Player();
                    board[column][row].column = column;
                    board[column][row].row = row;
                    board[column][row].variant = board[column][source].variant;
                    board[column][row].kind = board[column][source].kind;
                    board[column][row].subtype = board[column][source].subtype;
                    board[column][row].setup(false);
                    board[column][source] = null;
                }
            }
        }

    }

    private static void saveClip(Graphics graphics) {
        savedClip[0] = graphics.getClipX();
        savedClip[1] = graphics.getClipY();
        savedClip[2] = graphics.getClipWidth();
        savedClip[3] = graphics.getClipHeight();
    }

    private static void restoreClip(Graphics graphics) {
        graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    /**
     * Each indicator must be created before it is set, drawn or updated. The flag picks the first
     * or the second one.
     */
    private static void createIndicator(boolean first) {
        if (first) {
            playerSprite = new Sprite(playerCharacterBank, 0, 0);
            return;
        }
        rivalSprite = new Sprite(rivalCharacterBank, 0, 0);
    }

    private static void setIndicator(int animation, int x, int y, boolean first) {
        if (first) {
            playerSprite.play(animation, -1);
            playerSprite.x = x;
            playerSprite.y = y;
            return;
        }
        rivalSprite.play(animation, -1);
        rivalSprite.x = x;
        rivalSprite.y = y;
    }

    private static void drawIndicator(boolean first) {
        if (first) {
            playerSprite.draw();
            return;
        }
        rivalSprite.draw();
    }

    private static void updateIndicator(boolean first) {
        if (first) {
            playerSprite.advance(frameDelta);
            return;
        }
        rivalSprite.advance(frameDelta);
    }

    /**
     * True once frame has reached the last frame index, frameCount() - 1.
     */
    private static boolean isLastFrame(Sprite sprite) {
        return sprite.frame >= sprite.frameCount() - 1;
    }

    private static void startMatch() {
        stageMusicPending = true;
        queueIcons(-1, 3, false);
        // Only modes other than 0 wait 1500 before ending.
        if (mode != 0) {
            endDelay = 1500;
        }
        messageSoundPending = true;
        repaintNeeded = true;
        garbageWarning = new Sprite(sprites[46], 0, 0);
        garbageWarning.x = 24;
        garbageWarning.y = 24;
        pendingData = null;
    }

    // Draws the 3x3 grid of cells, then the cursor and, in the second mode, the marked cell.
    private static void drawPickGrid(int cursorColumn, int cursorRow) {
        int y = 95;
        for (int gridRow = 0; gridRow < 3; gridRow++) {
            int x = 28;
            for (int gridColumn = 0; gridColumn < 3; gridColumn++) {
                int cell = gridRow * 3 + gridColumn;
                boardFrame.setPalette(pickedCells[cell]);
                boardFrame.draw(screenGraphics, cell, x, y, 0, 0, 0);
                // Until ninthCharacterUnlocked is set, cell 8 gets frame 9 drawn over it.
                if (cell == 8 && !ninthCharacterUnlocked) {
                    boardFrame.draw(screenGraphics, cell + 1, x, y, 0, 0, 0);
                }
                x += 40;
            }
            y += 40;
        }
        sprites[41].setPalette(0);
        pickMarker.x = 28 + cursorColumn * 40;
        pickMarker.y = 95 + cursorRow * 40;
        pickMarker.draw();
        // The second marker shows only in mode 1 while the second player picks, and not in scene 21.
        if (mode == 1 && secondPlayerPicking && curScene != 21) {
            secondPickMarker.x = 28 + 40 * secondPickColumn;
            secondPickMarker.y = 95 + 40 * secondPickRow;
            secondPickMarker.draw();
        }
    }


    /**
     * Initializes a new instance of the <code>GameCanvas</code> class.
     */
    GameCanvas(Object midletArg, Object displayArg) {
        super();
        instance = this;
        exitCode = -1;
        painting = true;
        midlet = (MIDlet) midletArg;
        display = null;
        setFullScreen();
        keyDefaults = new Hashtable();
        keyCodeMap = new Hashtable();
        // The keys are MIDP key codes: 48..57 are the digit keys, 35 is '#' and 42 is '*'. The
        // values are the internal key ids that isKeyReleased tests. Ids 1..4 are used as the
        // directions and 5 as confirm.
        keyCodeMap.put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        keyDefaults.put(new Integer(-5), new Integer(5));
        keyDefaults.put(new Integer(-1), new Integer(1));
        keyDefaults.put(new Integer(-2), new Integer(2));
        keyDefaults.put(new Integer(-3), new Integer(3));
        keyDefaults.put(new Integer(-4), new Integer(4));
        lastPaintTime = System.currentTimeMillis();
        frameStart = lastPaintTime;
        clearSoundPending = false;
        landingSoundPending = false;
        tickCount = 0;
        blinkPhase = 0;
        copyrightText = null;
        helpArrows = new Sprite[2];
        recordsArrows = new Sprite[2];
        // The digits 2, 4, 6, 8 and 5 are also tied to ids 8, 10, 12, 14 and 11. The selection
        // screen accepts these ids alongside the main direction and confirm ids.
        setKeyOverride(false, 50, 8);
        setKeyOverride(false, 52, 10);
        setKeyOverride(false, 54, 12);
        setKeyOverride(false, 56, 14);
        setKeyOverride(false, 53, 11);
        curScene = 1;
        lastScene = -1;
        nextScreen = -1;
        sceneChangePending = false;
        enteringScene = true;
        animCounter = 0;
        elapsed = 0;
    }

    /**
     * Handles the <code>hideNotify</code> event.
     */
    public final void hideNotify() {
        pauseGame();
        dispatchMessage(5);
    }

    /**
     * Handles the <code>showNotify</code> event.
     */
    public final void showNotify() {
        resumeGame();
        // The game is resumed before message 4 is sent, 50 ms later. An interrupted sleep is only
        // logged.
        resetChoice = true;
        try {
            Thread.sleep(50L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dispatchMessage(4);
    }

    /**
     * Handles the <code>sizeChanged</code> event.
     *
     * @param width New width of the canvas
     * @param height New height of the canvas
     */
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Starts the engine on a separate thread, if the game is not already started.
     */
    protected final void startGame() {
        // exitCode is -1 until the first start and 0 after it. A second call therefore starts no
        // second thread.
        if (exitCode >= 0) {
            return;
        }
        // This resets the size to 176x220 and overwrites any size that sizeChanged reported
        // earlier.
        screenWidth = 176;
        screenHeight = 220;
        frameKeys = new byte[keyCount];
        liveKeys = new byte[keyCount];
        // The second generator is reseeded from the clock on every start, so each run gets a new
        // sequence.
        long currentTimeMillis = System.currentTimeMillis();
        if (rangeRandom == null) {
            rangeRandom = new Random(currentTimeMillis);
        } else {
            rangeRandom.setSeed(currentTimeMillis);
        }
        exitCode = 0;
        new Thread(this).start();
    }

    /**
     * Pauses execution of the engine.
     */
    protected static void pauseGame() {
        // The stopped flag makes repeated pauses harmless. Sounds are paused only once.
        if (!stopped) {
            stopped = true;
            Sprite.pauseAll();
        }
    }

    /**
     * Restarts execution of the engine.
     */
    protected final void resumeGame() {
        if (stopped) {
            long currentTimeMillis;
            // All time bases restart at the resume moment. Otherwise the first frame delta after a
            // pause would include the whole time spent paused.
            nowMillis = currentTimeMillis = System.currentTimeMillis();
            lastPaintTime = currentTimeMillis;
            frameStart = currentTimeMillis;
            stopped = false;
            setFullScreen();
            dirtyFlag = true;
            // Skipped on the first run, when nothing has been painted yet.
            if (!painting) {
                repaint();
            }
            // Keys held or released while paused are dropped so they do not fire after resuming.
            clearKeyStates();
        }
    }

    /**
     * Handles one phase of the character selection screen: 0 sets it up,
     * 1 processes input, 2 draws it and 3 shuffles the opponent order.
     *
     * @param state Current phase index
     */
    private void updateCharacterSelect(int state) {
        if (state == 0) {
            createIndicator(true);
            secondPlayerPicking = false;
            if (mode == 1) {
                createIndicator(false);
                setIndicator(1, 28, 85, true);
                setIndicator(12, 148, 85, false);
            } else {
                setIndicator(1, 28, 85, true);
            }
            resetEnemies();
            secondPickConfirmed = false;
            queueIcons(1, 3, false);
        }
        if (state == 1) {
            if (!Sprite.isPlaying(0)) {
                startEffect(1, true);
            }
            int moved = 0;
            // Screen state 13 is an overlay that any of the confirm or back keys dismisses. No
            // cursor input is handled until it is gone.
            if (screenState == 13) {
                if (isKeyReleased(18) || isKeyReleased(5) || isKeyReleased(19) || isKeyReleased(11)) {
                    screenState = 0;
                    queueIcons(3, 1, false);
                }
            } else {
                int nextCharacter = playerCharacter;
                int nextX = pickColumn;
                int nextY = pickRow;
                if (mode == 1 && pickingPlayer == 1) {
                    nextCharacter = rivalCharacter;
                    nextX = secondPickColumn;
                    nextY = secondPickRow;
                }
                if (isKeyReleased(19)) {
                    secondPlayerPicking = false;
                    secondPickConfirmed = false;
                    // In mode 1 with the second player choosing, Back returns to the first
                    // player's turn and resets the second cursor. Any other Back leaves for scene
                    // 6 through the main menu script.
                    if (mode == 1 && pickingPlayer == 1) {
                        if (playerCharacter == 1) {
                            nextCharacter = 2;
                            rivalCharacter = 2;
                            secondPickColumn = 1;
                            secondPickRow = 0;
                        } else {
                            nextCharacter = 1;
                            rivalCharacter = 1;
                            secondPickColumn = 0;
                            secondPickRow = 0;
                        }
                        pickingPlayer = 0;
                        createIndicator(false);
                        setActiveSprites(playerCharacter - 1, true);
                        if (mode == 1) {
                            setIndicator(1, 28, 85, true);
                            setIndicator(12, 148, 85, false);
                        }
                    } else {
                        transitionAction = 0;
                        activeScript = mainMenuScript;
                        nextScene = 6;
                        setPhase(4);
                    }
                } else if (!isKeyReleased(5) && !isKeyReleased(11) && !isKeyReleased(18)) {
                    if (!isKeyReleased(1) && !isKeyReleased(8)) {
                        if (!isKeyReleased(2) && !isKeyReleased(14)) {
                            if (!isKeyReleased(3) && !isKeyReleased(10)) {
                                if (isKeyReleased(4) || isKeyReleased(12)) {
                                    // The grid holds picks 1..9 as seed = 3*row + col + 1, with
                                    // pickColumn as the column and pickRow as the row. Moving right
                                    // from column 2 wraps to column 0 by subtracting 2. Pick 9 is
                                    // reachable only once ninthCharacterUnlocked is set; otherwise landing on
                                    // it bends the move to another cell. For example, stepping
                                    // right from 8 gives 7 instead of 9.
                                    if (nextX != 2) {
                                        nextX++;
                                        nextCharacter++;
                                        if (!ninthCharacterUnlocked && nextCharacter == 9) {
                                            nextX -= 2;
                                            nextCharacter -= 2;
                                        }
                                    } else {
                                        nextX -= 2;
                                        nextCharacter -= 2;
                                    }
                                    // While the second player picks, a move that lands on the
                                    // first player's pick is repeated once, so both players never
                                    // hover the same cell.
                                    if (secondPlayerPicking && nextCharacter == playerCharacter) {
                                        if (nextX != 2) {
                                            nextX++;
                                            nextCharacter++;
                                            if (!ninthCharacterUnlocked && nextCharacter == 9) {
                                                nextX -= 2;
                                                nextCharacter -= 2;
                                            }
                                        } else {
                                            nextX -= 2;
                                            nextCharacter -= 2;
                                        }
                                    }
                                    moved = 1;
                                }
                            } else {
                                // Moving left from column 0 wraps to column 2 by adding 2. If that
                                // lands on a locked 9, the cursor backs up one cell to 8.
                                if (nextX != 0) {
                                    nextX--;
                                    nextCharacter--;
                                } else {
                                    nextX += 2;
                                    nextCharacter += 2;
                                    if (!ninthCharacterUnlocked && nextCharacter == 9) {
                                        nextX--;
                                        nextCharacter--;
                                    }
                                }
                                if (secondPlayerPicking && nextCharacter == playerCharacter) {
                                    if (nextX != 0) {
                                        nextX--;
                                        nextCharacter--;
                                    } else {
                                        nextX += 2;
                                        nextCharacter += 2;
                                        if (!ninthCharacterUnlocked && nextCharacter == 9) {
                                            nextX--;
                                            nextCharacter--;
                                        }
                                    }
                                }
                                moved = 1;
                            }
                        } else {
                            // Moving down adds 3 to the pick. Wrapping from row 2 to row 0
                            // subtracts 6. A locked 9 is replaced by the top of the same column,
                            // so from 6 the result is 3.
                            if (nextY != 2) {
                                nextY++;
                                nextCharacter += 3;
                                if (!ninthCharacterUnlocked && nextCharacter == 9) {
                                    nextY -= 2;
                                    nextCharacter -= 6;
                                }
                            } else {
                                nextY -= 2;
                                nextCharacter -= 6;
                            }
                            if (secondPlayerPicking && nextCharacter == playerCharacter) {
                                if (nextY != 2) {
                                    nextY++;
                                    nextCharacter += 3;
                                    if (!ninthCharacterUnlocked && nextCharacter == 9) {
                                        nextY -= 2;
                                        nextCharacter -= 6;
                                    }
                                } else {
                                    nextY -= 2;
                                    nextCharacter -= 6;
                                }
                            }
                            moved = 1;
                        }
                    } else {
                        // Moving up from row 0 wraps to row 2 by adding 6. A locked 9 is pulled
                        // back one row to 6.
                        if (nextY != 0) {
                            nextY--;
                            nextCharacter -= 3;
                        } else {
                            nextY += 2;
                            nextCharacter += 6;
                            if (!ninthCharacterUnlocked && nextCharacter == 9) {
                                nextY--;
                                nextCharacter -= 3;
                            }
                        }
                        if (secondPlayerPicking && nextCharacter == playerCharacter) {
                            if (nextY != 0) {
                                nextY--;
                                nextCharacter -= 3;
                            } else {
                                nextY += 2;
                                nextCharacter += 6;
                                if (!ninthCharacterUnlocked && nextCharacter == 9) {
                                    nextY--;
                                    nextCharacter -= 3;
                                }
                            }
                        }
                        moved = 1;
                    }
                } else if (mode == 1 && pickingPlayer == 0) {
                    this.cursorCol = nextX;
                    this.cursorRow = nextY;
                    lastPickedCharacter = playerCharacter;
                    pickingPlayer = 1;
                    secondPlayerPicking = true;
                    if (playerCharacter == 1) {
                        nextCharacter = 2;
                        rivalCharacter = 2;
                        secondPickColumn = 1;
                        secondPickRow = 0;
                    } else {
                        nextCharacter = 1;
                        rivalCharacter = 1;
                        secondPickColumn = 0;
                        secondPickRow = 0;
                    }
                    setActiveSprite(nextCharacter - 1, false);
                    createIndicator(false);
                    if (mode == 1) {
                        setIndicator(1, 28, 85, true);
                        setIndicator(12, 148, 85, false);
                    }
                    playerSprite.play(2, 1);
                    pickMarker.play(0, 1);
                    queueSound(1, 14, false);
                } else {
                    // A confirm in mode 1 here is the second player's. Setting secondPickConfirmed stops
                    // any further cursor moves from being applied.
                    if (mode == 1) {
                        secondPickConfirmed = true;
                        rivalSprite.play(13, 1);
                        secondPickMarker.play(1, 1);
                        queueSound(1, 14, false);
                    } else {
                        playerSprite.play(2, 1);
                        pickMarker.play(0, 1);
                        queueSound(1, 14, false);
                    }
                    // In mode 0 the pick is confirmed at once and the records are saved with
                    // storyScore reset to 0.
                    if (mode == 0) {
                        lastPickedCharacter = storyCharacter = playerCharacter;
                        storyScore = 0;
                        saveRecords();
                    }
                }
                // A move is applied to the second player's cursor during that turn, and to the
                // first player's otherwise. The marker is highlighted only when it rests on the
                // first player's pick.
                if (moved != 0 && !secondPickConfirmed) {
                    queueSound(1, 13, false);
                    if (mode == 1 && pickingPlayer == 1) {
                        rivalCharacter = nextCharacter;
                        secondPickColumn = nextX;
                        secondPickRow = nextY;
                    } else {
                        playerCharacter = nextCharacter;
                        pickColumn = nextX;
                        pickRow = nextY;
                    }
                    setActiveSprite(nextCharacter - 1, playerCharacter == nextCharacter);
                    createIndicator(playerCharacter == nextCharacter);
                    setActiveSprites(nextCharacter - 1, true);
                    int targetLayer;
                    int targetX;
                    int targetY;
                    boolean highlight;
                    if (mode == 1) {
                        setIndicator(1, 28, 85, true);
                        targetLayer = 12;
                        targetX = 148;
                        targetY = 85;
                        highlight = false;
                    } else {
                        targetLayer = 1;
                        targetX = 28;
                        targetY = 85;
                        if (playerCharacter == nextCharacter) {
                            highlight = true;
                        } else {
                            highlight = false;
                        }
                    }
                    setIndicator(targetLayer, targetX, targetY, highlight);
                }
            }
            updateIndicator(true);
            // When the player sprite's one-shot animation ends, it switches to its looping state. In
            // single-pick modes, this also ends the screen.
            if (playerSprite.state != 1 && isLastFrame(playerSprite)) {
                playerSprite.play(1, -1);
                if (mode != 1) {
                    selectionDone = true;
                }
            }
            if (mode != 1) {
                for (int i = 0; i < pickedCells.length; i++) {
                    if (pickedCells[i] == 1) {
                        selectionDone = true;
                        break;
                    }
                }
            }
            if (mode == 1 && pickingPlayer == 1) {
                updateIndicator(false);
                if (rivalSprite.state != 12 && isLastFrame(rivalSprite)) {
                    rivalSprite.play(12, -1);
                    selectionDone = true;
                }
            }
            pickMarker.advance(frameDelta);
            secondPickMarker.advance(frameDelta);
            if (pickMarker.state != 2 && isLastFrame(pickMarker)) {
                pickMarker.play(2, -1);
                // Each finished pick effect sets a flag in the 0-based slot of its pick. In modes
                // other than 1, any set flag moves on to the next scene. playerCharacter and
                // rivalCharacter must be in 1..9 here.
                pickedCells[playerCharacter - 1] = 1;
            }
            if (secondPickMarker.state != 3 && isLastFrame(secondPickMarker)) {
                secondPickMarker.play(3, -1);
                pickedCells[rivalCharacter - 1] = 1;
                lastSecondPick = rivalCharacter;
            }
            // While the first player of mode 1 is still choosing, the flags are cleared every
            // frame. Finished effects therefore cannot end the screen before the second pick.
            if (mode == 1 && pickingPlayer == 0) {
                pickMarker.play(2, -1);
                pickedCells[playerCharacter - 1] = 0;
                secondPickMarker.play(3, -1);
                pickedCells[lastSecondPick - 1] = 0;
            }
            // The screen moves to scene 15 through the match script, or through the lose
            // sequence in mode 2. With two players, the second pick is stored in opponentOrder[1].
            if (selectionDone) {
                selectionDone = false;
                transitionAction = 1;
                nextScene = 15;
                activeScript = matchScript;
                if (pickingPlayer == 1) {
                    stage = 1;
                    opponentOrder[stage] = rivalCharacter;
                }
                if (mode == 2) {
                    activeScript = loseSequence;
                }
                setPhase(4);
            }
        }
        if (state == 2) {
            drawScreen();
            if (!secondPlayerPicking) {
                playerPortraitBank.draw(screenGraphics, 0, 117, 123, 0, 0, 0);
            }
            drawPickGrid(pickColumn, pickRow);
            if (screenState == 13) {
                drawTitle();
            }
            fontNormal.drawString(screenGraphics, Updatable.playerNames[playerCharacter - 1], 28, 20, 20);
            if (mode == 1 && pickingPlayer == 1) {
                fontNormal.drawString(screenGraphics, Updatable.playerNames[rivalCharacter - 1], 108, 20, 20);
            }
            if (mode == 0) {
                fontNormal.drawString(screenGraphics, decodeString(68), 88, 10, 3);
            } else if (mode == 1) {
                fontNormal.drawString(screenGraphics, decodeString(69), 88, 10, 3);
            } else if (mode == 2) {
                fontNormal.drawString(screenGraphics, decodeString(72), 88, 10, 3);
            }
            if (mode == 1 && pickingPlayer == 1) {
                drawIndicator(false);
            }
            drawIndicator(true);
        }
        if (state == 4 && !Sprite.isPlaying(0)) {
            startEffect(1, true);
        }
        if (state == 5) {
            stopAllSounds();
        }
        if (state == 3) {
            if (mode != 1) {
                // Fill slots 1..8 with distinct random values in 0..8
                for (int i = 1; i < 9; i++) {
                    // Rejection sampling: the last slot may need many tries, since only one unused
                    // value remains by then.
                    shuffling = true;
                    while (shuffling) {
                        shuffling = false;
                        // Java's % keeps the sign of the dividend, so nextInt() % 9 lies in -8..8;
                        // negating folds it into 0..8. Because the inner check starts at slot 0,
                        // slot 0's value is also excluded. The loop retries until a value not yet
                        // used turns up.
                        if ((randomDigit = random.nextInt() % 9) < 0) {
                            randomDigit = -randomDigit;
                        }
                        for (int j = 0; j < i; j++) {
                            if (opponentOrder[j] == randomDigit) {
                                shuffling = true;
                                break;
                            }
                        }
                    }
                    opponentOrder[i] = randomDigit;
                }
                // Slot 9 is always 9. Slots 1..8 hold the shuffled values and stage walks
                // from slot 1.
                opponentOrder[9] = 9;
                stage = 1;
                // This skips slot 1 when it equals the player's own pick. Only one skip is made.
                if (playerCharacter == opponentOrder[stage]) {
                    stage++;
                }
            }
            stopSound(0);
        }
    }

    /**
     * Draws the playfield with the floating particles and the selected character's name.
     */
    private void paintParticles() {
        drawScreen();
        for (int i = 0; i < 10; i++) {
            // All ten particles share one bank, so each particle's palette must be set on the bank
            // just before it is drawn.
            particleBank.setPalette(particlePalettes[i]);
            particles[i].draw();
        }
        playerPortraitBank.draw(screenGraphics, 0, 88, 169, 0, 0, 0);
        drawWrappedText(sprites[52], screenGraphics, decodeString(157), 88, 10, 88, 1, 0);
        fontNormal.drawString(screenGraphics, Updatable.playerNames[playerCharacter - 1], 88, 185, 1);
    }

    /**
     * Updates the particle screen: unlocks the extra character, leaves on a
     * confirm key and respawns finished particles at random positions.
     */
    private static void updateParticles() {
        // Reaching this screen unlocks pick 9 on the selection grid, and it does so again on every
        // update.
        ninthCharacterUnlocked = true;
        storySaved = false;
        hasProgress = true;
        if (isKeyReleased(5) || isKeyReleased(11) || isKeyReleased(18)) {
            setPhase(17);
        }
        for (int i = 0; i < 10; i++) {
            if (particles[i].isFinished()) {
                // Taking abs after % keeps each value non-negative. Particles respawn at x 20..219
                // and y 20..289. particleRange must be above 0, or % throws ArithmeticException.
                int horizontal = Math.abs(random.nextInt() % 200);
                int vertical = Math.abs(random.nextInt() % 270);
                int palette = Math.abs(random.nextInt() % particleRange);
                int anim = Math.abs(random.nextInt() % 3);
                Sprite particle = particles[i];
                particle.x = horizontal + 20;
                particle.y = vertical + 20;
                particles[i].play(anim, 1);
                particlePalettes[i] = palette;
            } else {
                particles[i].advance(frameDelta);
            }
        }
    }

    /**
     * Picks the image banks that belong to the selected character.
     */
    private static void selectCharacterBanks() {
        // Banks are indexed by the 0-based pick. Picks 1..9 use sprites 5..13, 14..22 and 32..40.
        cloudStripBank = sprites[5 + (playerCharacter - 1)];
        particleBank = sprites[49];
        playerPortraitBank = sprites[32 + (playerCharacter - 1)];
        stageBackdropBank = sprites[14 + (playerCharacter - 1)];
    }

    /**
     * Creates the ten particles at random positions with random palettes and animations.
     */
    private static void initParticles() {
        // particleRange is the palette count of the particle bank and is the modulus for the
        // palette picks below. A bank with no palettes makes this throw.
        particleRange = particleBank.paletteCount;
        particlePalettes = new int[10];
        particles = new Sprite[10];
        for (int i = 0; i < 10; i++) {
            int horizontal = Math.abs(random.nextInt()) % 200;
            int vertical = Math.abs(random.nextInt()) % 270;
            int palette = Math.abs(random.nextInt()) % particleRange;
            int anim = Math.abs(random.nextInt()) % 3;
            particles[i] = new Sprite(particleBank, 0, 0);
            Sprite particle = particles[i];
            particle.x = horizontal + 20;
            particle.y = vertical + 20;
            particles[i].play(anim, 1);
            particlePalettes[i] = palette;
        }
    }

    /**
     * Handles one phase of the intro screen: 0 sets it up, 1 processes input, 2 draws it.
     *
     * @param state Current phase index
     */
    private void updateIntro(int state) {
        if (state == 0) {
            lineAnims[0] = new Sprite(sprites[4], 0, 0);
            lineAnims[1] = new Sprite(sprites[4], 0, 0);
            setMessageCode(9, 0, false);
            dialogShown = true;
            transitionDirection = 1;
            transitionProgress = 0;
        }
        if (state == 1) {
            // Only the answer to message 9 is handled. Choice 1 turns the sound on and plays a
            // sound. Screen 5 follows on the first input update whether or not an answer came.
            if (confirmed) {
                confirmed = false;
                if (messageCode == 9) {
                    if (choice == 1) {
                        soundEnabled = true;
                        queueSound(1, 14, false);
                    } else {
                        soundEnabled = false;
                    }
                }
            }
            setPhase(5);
        }
        if (state == 2) {
            drawImageSafe(screenGraphics, images[0], 0, 0, 20);
        }
    }

    /**
     * Restarts both line animations and places them, the second one
     * {@code length} pixels to the right of the first.
     *
     * @param x x position of the first line
     * @param y y position of the lines
     * @param length distance between the two lines
     */
    private static void setLineAnims(int x, int y, int length) {
        lineAnims[0].play(0, -1);
        Sprite first = lineAnims[0];
        first.x = x;
        first.y = y;
        lineAnims[1].play(0, -1);
        Sprite second = lineAnims[1];
        // For example, x 10 and length 50 put the lines at 10 and 60, both at height y.
        second.x = x + length;
        second.y = y;
    }

    /**
     * Advances both line animations.
     */
    private static void updateLineAnims() {
        lineAnims[0].advance(frameDelta);
        lineAnims[1].advance(frameDelta);
    }

    /**
     * Draws both line animations.
     */
    private static void paintLineAnims() {
        lineAnims[0].draw();
        lineAnims[1].draw();
    }

    /**
     * Handles one phase of the more-games screen.
     *
     * @param state Current phase index
     */
    private static void updateMoreGames(int state) {
        int key;
        int code;
        if (state == 0) {
            stopAllSounds();
            queueIcons(-1, -1, false);
            ImageUtil.showText(decodeString(17), 0);
        }
        if (state == 1) {
            // Each direction, confirm or back key becomes a menu code; any other key gives code 0.
            // The screen leaves only when prepareSound accepts the code.
            key = findPressedKey();
            code = 0;
            switch (key) {
                case 1:
                case 8:
                    code = 21;
                    break;
                case 2:
                case 14:
                    code = 22;
                    break;
                case 3:
                case 10:
                    code = 23;
                    break;
                case 4:
                case 12:
                    code = 24;
                    break;
                case 5:
                case 11:
                case 18:
                    code = 25;
                    break;
                case 19:
                    code = 26;
                    break;
                default:
                    break;
            }
            if (ImageUtil.prepareSound(code)) {
                // When opened after the ending, the menu clears that flag and returns to scene 6
                // through the main menu script. Otherwise it goes to screen 6.
                if (!afterEnding) {
                    setPhase(6);
                } else {
                    afterEnding = false;
                    transitionAction = 0;
                    nextScene = 6;
                    activeScript = mainMenuScript;
                    setPhase(4);
                }
            }
        }
        if (state == 2) {
            ImageUtil.paint(screenGraphics);
        }
        if (state == 4) {
            ImageUtil.setActive(false);
        }
        if (state == 5) {
            ImageUtil.setActive(true);
        }
    }

    /**
     * Handles one phase of the promotion prompt shown after the ending.
     *
     * @param state Current phase index
     */
    private static void updatePromotionPrompt(int state) {
        if (state == 0) {
            queueIcons(-1, 2, false);
            displayText = decodeString(159);
            // Text is wrapped to the screen width minus 20 pixels, leaving a 10-pixel margin on
            // each side.
            wrappedLines = sprites[51].layoutText(displayText, screenWidth - 20, false);
        }
        int key;
        // Confirm or back keys save the records with storyScore 0 before leaving for screen 22.
        if (state == 1 && ((key = findPressedKey()) == 18 || key == 5 || key == 11)) {
            storyScore = 0;
            saveRecords();
            setPhase(22);
        }
        if (state == 2) {
            setClipRect(screenGraphics, 0, 0, 176, 220);
            drawTiledBackground(screenGraphics);
            sprites[51].setPalette(1);
            // Line spacing is the normal font height plus 2 pixels. The text is centred at 88,110,
            // the middle of 176x220.
            sprites[51].spacing = fontNormal.getLineHeight() + 2;
            drawWrappedText(sprites[51], screenGraphics, displayText, 88, 110, 160, 3, sprites[51].getLineHeight());
            sprites[51].resetSpacing();
        }
        if (state == 4) {
            startEffect(0, true);
        }
        if (state == 5) {
            stopAllSounds();
        }
    }

    /**
     * Set the display to full screen mode.
     */
    private void setFullScreen() {
        setFullScreenMode(true);
        // The Display is switched only when one is known and this canvas is not already shown. The
        // constructor leaves display null, so the call from there only sets full screen mode.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }


	public final void run() {
		try {
			setFullScreen();
			painting = false;

			// Runs until exitCode goes negative. Any exception sets -1 and ends the loop.
			while (exitCode >= 0) {
				if (stopped) {
					// sleep while the vm is not active
					frameStart = Math.min(frameStart, System.currentTimeMillis());
					Thread.sleep(1);
					continue;
				}

				// redraw
				repaint();

				// force redraw
				serviceRepaints();

				// handle a scene change queued by setPhase
				if (sceneChangePending) {
					dispatchMessage(3);
					sceneChangePending = false;
					// advance to the next scene
					enteringScene = true;
					lastScene = curScene;
					curScene = nextScreen;
					// no scene queued
					nextScreen = -1;
				}

				// handle entering a scene
				if (enteringScene) {
					enteringScene = false;
					animCounter = 0;
					elapsed = 0;
					dispatchMessage(0);
				}

				// run the dialog
				if (dialogShown) {
					final int pressedKey = findPressedKey();
					if (messageMode == 1 && (pressedKey == 2 || pressedKey == 14 || pressedKey == 1 || pressedKey == 8) && !confirmed) {
						// The choice toggles between 0 and 1. A value of 2 marks a cancel and is
						// set only by key 19 when cancelEnabled.
						choice = (choice + 1) % 2;
						needsPaint = true;
					}

					if (pressedKey == 18 || pressedKey == 5 || pressedKey == 11) {
						transitionAction = 3;
						confirmed = true;
					}

					if (messageMode == 1 && cancelEnabled && pressedKey == 19) {
						confirmed = true;
						transitionAction = 3;
						choice = 2;
					}

					needsPaint = true;
					updateLineAnims();
					if (!hintShown) paintLineAnims();
					updateTransition(true);
					if (!dialogShown) {
						// dialog closed: drop pending keys and update the scene
						clearKeyStates();
						dispatchMessage(1);
					}
				} else {
					dispatchMessage(1);
				}
				animCounter++;
				elapsed += frameDelta;
				Sprite.updateAll();
				dirtyFlag = false;

				// find next frame time, removing cpu time consumed by scene processing
				final long time = System.currentTimeMillis();
				frameStart = Math.min(frameStart, time);

				if (fixedSleepMillis >= 0)
					if (fixedSleepMillis == 0)
						Thread.yield();
					else
						Thread.sleep(fixedSleepMillis);
				else
					Thread.sleep(Math.max(1L, frameMillis - (time - frameStart)));

				// continue from the end of the frame
				frameStart = System.currentTimeMillis();
			}
		} catch (Exception ex) {
			exitCode = -1;
		}

		// release buffers, then stop the midlet
		frameKeys = null;
		liveKeys = null;
		stringTable = null;
		System.gc();
		midlet.notifyDestroyed();
	}

	public final void paint(Graphics graphics) {
		if (stopped) return;
		// Guards against a nested paint call. The flag is cleared again at the end of paint.
		if (painting) return;
		painting = true;	// don't allow multiple concurrent paint calls

		// copy the current state of keys into the "last" key array
		for (int i = 0; i < keyCount; i++) {
			frameKeys[i] = liveKeys[i];
			byte prev = liveKeys[i];
			if (prev != 0)
				// look at previous key state
				if (prev < 0)
					// key released
					// key state: 0
					liveKeys[i] = 0;
				else if (prev < 126) {
					// key held
					// increase counter to track key time
					liveKeys[i]++;
					// keys from index 18 up are released after one frame
					if (i >= 18)
						liveKeys[i] = (byte) -liveKeys[i];
				}
		}

		if (keyBlockTimer > 0) {
			if (keyBlockTimer != Integer.MAX_VALUE) keyBlockTimer -= frameDelta;
			// force clear of the key data in the keyboard buffer
			clearKeyStates();
		}

		// find time delta since the last redraw
		nowMillis = System.currentTimeMillis();
		// Clamped to 0 to 1000 ms, so a clock step backwards or a long pause cannot yield a
		// negative or huge step.
		frameDelta = (int) (nowMillis - lastPaintTime);
		if (frameDelta < 0) frameDelta = 0;
		if (frameDelta > 1000) frameDelta = 1000;
		lastPaintTime = nowMillis;

		paintTotal += frameDelta;
		paintCount++;

		try {
			// surface marked as failed: drop the graphics references
			if (clipEnabled && failed != 0) {
				g2 = null;
				screenGraphics = null;
			} else {
				g2 = graphics;
				screenGraphics = graphics;
			}

			if (dialogShown) {
				if (needsPaint || dirtyFlag) {
					dispatchMessage(2);
					if (dirtyFlag) choice = defaultChoice;
					if (resetChoice) {
						resetChoice = false;
						choice = defaultChoice;
					}
					// Dialog width scales with transitionProgress out of 200. For example, transitionProgress 100 on a
					// 176 px screen gives 88 px, centred from x 44.
					final int clipWidth = screenWidth * transitionProgress / 200;

					int clipLeft = (screenWidth - clipWidth) >> 1;
					setClipRect(screenGraphics, clipLeft, 0, clipWidth, screenHeight);

					final int shadowColor = 0xD0000528;

					int boxHeight = messageHeight + 40;
					if (messageMode == 0) {
						createColorImage(shadowColor);
						fillTiledClip(screenGraphics, dialogLeft, dialogCenterY - (boxHeight >> 1), dialogWidth, boxHeight);
						screenGraphics.setColor(0xFF00FF00);
						drawRectangle(screenGraphics, dialogLeft, dialogCenterY - (boxHeight >> 1), dialogWidth, boxHeight);

						sprites[52].drawSubstring(screenGraphics, displayText, screenWidth >> 1, dialogCenterY, 3, 0, displayText.length());
					} else if (messageMode == 1) {
						boxHeight += 68;
						createColorImage(shadowColor);
						if (curScene == 26) {
							boxHeight -= 20;
							fillTiledClip(screenGraphics, dialogLeft, dialogCenterY - (boxHeight >> 1) + 5, dialogWidth, boxHeight);
							screenGraphics.setColor(0xFF00FF00);
							drawRectangle(screenGraphics, dialogLeft, dialogCenterY - (boxHeight >> 1) + 5, dialogWidth, boxHeight);
						} else {
							fillTiledClip(screenGraphics, dialogLeft, dialogCenterY - (boxHeight >> 1), dialogWidth, boxHeight);
							screenGraphics.setColor(0xFF00FF00);
							drawRectangle(screenGraphics, dialogLeft, dialogCenterY - (boxHeight >> 1), dialogWidth, boxHeight);
						}

						// draw message text and options
						int textY = dialogCenterY - (boxHeight >> 1) + 20 + (messageHeight >> 1);
						if (curScene == 26) textY -= 10;
						if (curScene == 26) textY += 11;
						if (curScene == 3) textY += 6;
						if (curScene == 6) textY += 7;
						if (curScene == 8) textY += 8;
						if (messageCode == 20) {
							final String wrappedNote = sprites[52].wrapText(decodeString(25).toUpperCase(), dialogWidth - 20);
							sprites[52].drawSubstring(screenGraphics, displayText, screenWidth >> 1, textY - 42, 3, 0, displayText.length());
							sprites[52].setPalette(3);
							final String header = decodeString(24).toUpperCase();
							sprites[52].drawSubstring(screenGraphics, header, screenWidth >> 1, textY - 16, 3, 0, header.length());
							sprites[52].setPalette(0);
							sprites[52].measure(wrappedNote, null);
							sprites[52].drawSubstring(screenGraphics, wrappedNote, screenWidth >> 1, textY + 28, 3, 0, wrappedNote.length());
						} else {
							sprites[52].drawSubstring(screenGraphics, displayText, screenWidth >> 1, textY, 3, 0, displayText.length());
						}
						int optionY = textY + ((messageHeight >> 1) + 16 + 18 + (messageCode == 20 ? 15 : 0));
						screenGraphics.setColor(0xFFFFFFFF);
						sprites[52].measure(decodeString(6), null);
						final int textHeight = ImageBank.textHeight;
						if (choice != 2) {
							setLineAnims((screenWidth >> 1) - 27, optionY - (textHeight >> 1) + ((choice != 1) ? 18 : -2) + 2, 42);
							paintLineAnims();
						}
						sprites[52].setPalette((choice == 1) ? 0 : 1);
						sprites[52].drawString(screenGraphics, decodeString(6), screenWidth >> 1, optionY, 3);
						optionY += 20;
						sprites[52].setPalette((choice == 0) ? 0 : 1);
						sprites[52].drawString(screenGraphics, decodeString(7), screenWidth >> 1, optionY, 3);
						screenGraphics.setColor(0xFFFFFFFF);
					}
					// keep the queued icons, draw the dialog's icons, then restore them
					int savedLeftIcon = pendingLeftIcon;
					int savedRightIcon = pendingRightIcon;
					boolean savedIconsHidden = pendingIconsHidden;

					if (messageMode == 1) {
						if (cancelEnabled) {
							queueIcons(1, 3, true);
						} else {
							queueIcons(-1, 3, true);
						}
					} else {
						queueIcons(-1, 3, true);
					}
					drawPendingIcons();

					queueIcons(savedRightIcon, savedLeftIcon, savedIconsHidden);
					needsPaint = false;
				}
			} else {
				dispatchMessage(2);
				if (screenState != 1) {
					drawPendingIcons();
				}
			}

			// Cycles frame through 0 to 12, which is 13 values.
			if (tickCount < 12) {
				tickCount++;
			} else {
				tickCount = 0;
			}
		} catch (Exception ex) {
			exitCode = -1;
		}

		painting = false;
	}

	protected final void keyPressed(int keyCode) {
		byte keyIndex = getKeyIndex(keyCode);

		if (liveKeys == null) return;
		// key already marked as pressed
		if (liveKeys[keyIndex] > 0) return;
		// reset the key time counter of a released key
		if (liveKeys[keyIndex] < 0) liveKeys[keyIndex] = 0;
		// mark as pressed
		if (liveKeys[keyIndex] < 126) liveKeys[keyIndex]++;
	}

	protected final void keyReleased(int keyCode) {
		byte keyIndex = getKeyIndex(keyCode);

		if (liveKeys == null) return;
		// if key is pressed, mark as released
		if (liveKeys[keyIndex] > 0) liveKeys[keyIndex] = (byte) (-liveKeys[keyIndex]);
	}

	private static void setKeyOverride(final boolean b, final int keyCode, final int keyIndex) {
		Integer key = new Integer(keyCode);
		Integer val = (Integer) keyCodeMap.get(key);
		if (val != null) keyCodeMap.remove(key);
		keyCodeMap.put(key, new Integer(keyIndex));
	}

	/**
	 * Unmapped key codes return index 0, so they all share that slot. Overrides in keyCodeMap
	 * take precedence over keyDefaults.
	 */
	private static byte getKeyIndex(int keyCode) {
		Integer key = new Integer(keyCode);

		// specific key mappings
		Integer val;
		if (keyCodeMap == null)
			return 0;
		if ((val = (Integer) keyCodeMap.get(key)) != null)
			return val.byteValue();
		// default key mappings
		if ((val = (Integer) keyDefaults.get(key)) != null)
			return val.byteValue();
		return 0;
	}

	private static void clearKeyStates() {
		if (frameKeys != null && liveKeys != null) {
			for (int i = 0; i < keyCount; i++) {
				frameKeys[i] = 0;
				liveKeys[i] = 0;
			}
		}
	}

	private static boolean isKeyDown(int key) {
		if (frameKeys[key] > 0) return true;
		return false;
	}

	/**
	 * Scans from the highest index down and returns the first key released in the snapshot, or -1
	 * if none was.
	 */
	private static int findPressedKey() {
		for (int i = keyCount; --i >= 0; )
			if (frameKeys[i] < 0) return i;
		return -1;
	}

	private static boolean isKeyTapped(int key) {
		// True only on the first frame of a hold.
		if (frameKeys[key] == 1) return true;
		return false;
	}

	private static boolean isKeyReleased(int key) {
		if (frameKeys[key] < 0) return true;
		return false;
	}

	/**
	 * Returns a value from min up to max - 1. When both are equal it returns max.
	 */
	private static int randomRange(int min, int max) {
		if (max != min) {
			int nextInt;
			if ((nextInt = rangeRandom.nextInt()) < 0) nextInt = -nextInt;
			return min + nextInt % (max - min);
		}
		return max;
	}

	private static int computeScale(final int numerator, final int denominator) {
		// Rounds numerator * 256 / denominator to the nearest integer by computing twice the value, adding one and
		// halving. For example, 3 and 4 give (1536 / 4 + 1) >> 1 = 192.
		return (int) (((long) numerator << 8 << 1) / denominator + 1L) >> 1;
	}

	// reads one block; compressed blocks are range-coded (LZMA style)
	private static byte[] decompressBlock(int entryIndex) {
		final int size = seekBlock(entryIndex);
		byte[] result = null;
		if (compressed) {
			try {
				// One extra byte is allocated past the block and set to 0xFF below, so a coder
				// read one byte past the data gets a defined value instead of an index error.
				final byte[] array = new byte[size + 1];
				readStreamFully(dataStream, array, 0, size);

				// unpacked size, little endian at offset 5
				int unpackedSize = 0;
				for (int byteIndex = 0; byteIndex < 4; ++byteIndex) {
					unpackedSize += (array[byteIndex + 5] & 0xFF) << (byteIndex << 3);
				}

				final int props = array[0] & 0xFF;
				final int pb = props / 45;
				final int rest = props % 45;
				final int lp = rest / 9;
				final int lc = rest % 9;
				final int probCount = 1846 + (768 << lc + lp);
				// Header layout: byte 0 holds the packed lc/lp/pb properties and the unpacked size
				// is read little-endian from bytes 5 to 8. Coded data starts at offset 13. For
				// example, props 93 gives pb = 2, lp = 0 and lc = 3, so probCount = 1846 + 768 * 8
				// = 7990.
				outBuffer = new byte[unpackedSize];
				bitProbs = new short[probCount];

				int state = 0;
				boolean prevWasMatch = false;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				final int posMask = (1 << pb) - 1;
				final int lpMask = (1 << lp) - 1;
				// the probability table must hold every context
				final int probBytes = probCount << 1;
				if (probBytes >= (1846 + (768 << lc + lp)) << 1) {
					for (int i = 0; i < probCount; i++) {
						bitProbs[i] = 1024;
					}
					compressedData = array;
					inLength = array.length;
					compressedPos = 13;
					rangeCode = 0L;
					rangeValue = 4294967295L;
					array[inLength - 1] = -1;
					// The range coder primes its code register from five input bytes, while the
					// range starts at the full 32-bit value.
					for (int i = 0; i < 5; i++) {
						rangeCode = rangeCode << 8 | compressedData[compressedPos++] & 0xFF;
					}
					while (outPos < unpackedSize) {
						final int posState = outPos & posMask;
						if (decodeBit((state << 4) + posState) == 0) {
							// literal
							final int probBase = 1846 + 768 * (((outPos & lpMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
							// Literal state transition: states 0 to 3 drop to 0, 4 to 9 drop by 3,
							// and 10 and up drop by 6.
							if (state < 4) {
								state = 0;
							} else if (state < 10) {
								state -= 3;
							} else {
								state -= 6;
							}
							// After a match, the literal is decoded against the byte at distance
							// rep0 until the first bit that differs, then it falls back to the
							// plain literal tree.
							if (prevWasMatch) {
								byte matchByte = outBuffer[outPos - rep0];
								int symbol = 1;
								do {
									final int matchBit = matchByte >> 7 & 1;
									matchByte <<= 1;
									final int bit = decodeBit(probBase + (matchBit + 1 << 8) + symbol);
									symbol = symbol << 1 | bit;
									if (matchBit != bit) {
										for (; symbol < 256; symbol = symbol << 1 | decodeBit(probBase + symbol)) {}
										break;
									}
								} while (symbol < 256);
								prevByte = symbol & 0xFF;
								prevWasMatch = false;
							} else {
								int symbol = 1;
								while ((symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256) {}
								prevByte = symbol & 0xFF;
							}
							outBuffer[outPos++] = (byte) prevByte;
							continue;
						}
						prevWasMatch = true;
						int len;
						if (decodeBit(state + 192) == 1) {
							// repeated match
							if (decodeBit(state + 204) == 0) {
								if (decodeBit(240 + (state << 4) + posState) == 0) {
									// single byte from the last distance
									state = state < 7 ? 9 : 11;
									prevByte = outBuffer[outPos - rep0] & 0xFF;
									outBuffer[outPos++] = (byte) prevByte;
									continue;
								}
							} else {
								int dist;
								if (decodeBit(state + 216) == 0) {
									dist = rep1;
								} else {
									if (decodeBit(state + 228) == 0) {
										dist = rep2;
									} else {
										dist = rep3;
										rep3 = rep2;
									}
									rep2 = rep1;
								}
								rep1 = rep0;
								rep0 = dist;
							}
							len = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
						} else {
							// new match
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = state < 7 ? 7 : 10;
							len = decodeLength(818, posState);
							int posSlot;
							if ((posSlot = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
								final int numDirectBits = (posSlot >> 1) - 1;
								final int base = (2 | posSlot & 1) << numDirectBits;
								if (posSlot < 14) {
									rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, numDirectBits);
								} else {
									final int directBits = numDirectBits - 4;
									long range = rangeValue;
									long code = rangeCode;
									int value = 0;
									for (int i = directBits; i > 0; i--) {
										range >>= 1;
										value <<= 1;
										if (code >= range) {
											code -= range;
											value |= 1;
										}
										// Renormalise once the range falls below 2^24 by shifting
										// in another input byte, the same as in the bit decoder.
										if (range < 16777216L) {
											range <<= 8;
											code = code << 8 | compressedData[compressedPos++] & 0xFF;
										}
									}
									rangeValue = range;
									rangeCode = code;
									rep0 = base + (value << 4) + decodeReverseBits(802, 4);
								}
							} else {
								rep0 = posSlot;
							}
							// Distances are coded minus one, so a stored 0 copies the byte just
							// written.
							rep0++;
						}
						// Match lengths are coded minus two, so the shortest copy is two bytes.
						// The copy also stops at unpackedSize, even mid-match.
						len += 2;
						do {
							prevByte = outBuffer[outPos - rep0] & 0xFF;
							outBuffer[outPos++] = (byte) prevByte;
						} while (--len > 0 && outPos < unpackedSize);
					}
				}
				bitProbs = null;
				compressedData = null;
				System.gc();
				streamPosition += size;
				result = outBuffer;
				outBuffer = null;
			} catch (Exception ignored) {
			}
		} else {
			// it's uncompressed!
			result = new byte[size];
			readFully(result, 0, result.length);
		}
		return result;
	}

	private static void loadBlockOffsets() {
		// The entry count is the gap to the next block's offset, or to totalEntries for the last
		// block. n + 1 little-endian 32-bit values are read, so the last marks the end of the
		// final entry.
		final int n = blockIndex == blockCount - 1 ? totalEntries - blockFirstEntries[blockIndex] : blockFirstEntries[blockIndex + 1] - blockFirstEntries[blockIndex];
		entryOffsets = new int[n + 1];
		for (int i = 0; i < n + 1; ++i) {
			entryOffsets[i] = ((readUnsignedByte() & 0xFF) | ((readUnsignedByte() & 0xFF) << 8) | ((readUnsignedByte() & 0xFF) << 16) | ((readUnsignedByte() & 0xFF) << 24));
		}
	}

	private static InputStream openResource(String resName) {
		return GameCanvas.class.getResourceAsStream(resName);
	}

	static final void loadData(String fileName) {
		loadState = 1;

		// The stream is reopened and the header re-read only when the file name changes. The same
		// name keeps the current stream and block state.
		if (baseName == null || fileName == null || fileName.compareTo(baseName) != 0) {
			releaseBuffers();
			baseName = fileName;
			chunk = null;
			bytesRead = 0;
			dataStream = openStream(baseName);

			// Header: two unsigned shorts (totalEntries and blockCount), then one unsigned short
			// offset per block.
			totalEntries = (short) readUnsignedShort();

			blockCount = (short) readUnsignedShort();
			blockFirstEntries = new short[blockCount];

			for (int j = 0; j < blockCount; j++) {
				blockFirstEntries[j] = (short) readUnsignedShort();
			}
			blockIndex = 0;

			loadBlockOffsets();
		}
	}


    /**
     * Open an input stream for the current game resource.
     * <p>
     * Depending on the current loading state, the returned stream will read from:
     * <ul>
     * <li>the cached in-memory chunk (if loadState == 3), or</li>
     * <li>the resource with the given name (if loadState == 1).</li>
     * </ul>
     *
     * @param name the resource name to open, if applicable.
     *
     * @return an {@link InputStream} for the game data, or {@code null}
     *         if no suitable stream is available.
     */
    private static InputStream openStream(String name) {
        InputStream stream;

        // Default to no stream; will be overridden based on loading state
        stream = null;

        // If data has already been preloaded in memory as a chunk,
        // wrap it in a ByteArrayInputStream starting at bytesRead.
        if (loadState == 3) {
            // The preloaded chunk is read from bytesRead onward; bytes before that offset are
            // never seen by this stream.
            stream = new ByteArrayInputStream(chunk, bytesRead, chunk.length - bytesRead);
        }
        // Loading from a resource with the given name.
        else if (loadState != 2 && loadState == 1) {
            // The test reduces to loadState == 1. State 2 and every other state except 3 return
            // null.
            stream = openResource(name);
        }

        // Return the created stream, or null if none could be provided.
        return stream;
    }

    /**
     * Release in-memory buffers used for game data.
     * <p>
     * This closes any open {@link InputStream} used for loading and,
     * if the game data was preloaded into memory (loadState == 3),
     * frees the backing byte buffer and hints at the VM to run garbage
     * collection to reclaim the freed memory.
     */
    private static void releaseBuffers() {
        // Close and discard any current input stream so no further
        // reads are performed on the old data.
        closeStream();

        // If data was preloaded as an in-memory chunk, drop the reference
        // so the buffer can be reclaimed by the GC.
        if (loadState == 3) {
            // openStream reads chunk directly, so in state 3 it has to be set again before the
            // next open.
            chunk = null;
        }

        // Hint the VM that now might be a good time to reclaim freed memory.
        System.gc();
    }

    /**
     * Close the currently open input stream (if any) and reset the
     * logical stream position.
     */
    private static final void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
                // Ignore close errors to avoid breaking game flow.
            }
            dataStream = null;
        }

        // Reset even with no stream open, since positions count from the start of the next stream.
        streamPosition = 0;
    }

    /**
     * Seek to and prepare to read from a specific entry in the resource.
     * <p>
     * Locates the block containing the given entry number, opens the
     * appropriate block resource (.1 .. .N) if needed, positions the
     * underlying stream at the start of the requested entry, and computes
     * its size and compression flag.
     *
     * @param entryIndex the logical entry number to seek to.
     *
     * @return the size in bytes of the selected entry data (excluding the
     *         1-byte compression flag).
     */
    private static int seekBlock(int entryIndex) {
        // Find the block index whose range contains entryIndex.
        // Start from the last block and step backwards until
        // blockFirstEntries[idx] <= entryIndex.
        int idx;
        // blockFirstEntries holds the first entry number of each block in ascending order, so the
        // backward scan stops at the last block starting at or before entryIndex. With starts {0,
        // 40, 90}, entry 57 falls in block 1 at relative index 17. Callers pass entryIndex >=
        // blockFirstEntries[0]; below that the loop ends with idx at -1.
        for (idx = blockCount - 1; idx >= 0; idx -= 1) {
            // If the starting entry number of this block is <= entryIndex,
            // then this block contains the desired entry.
            if (blockFirstEntries[idx] > entryIndex) {
                continue;
            }

            break;
        }

        // If the requested block (idx) is not the currently loaded block,
        // switch to the corresponding block resource and reset the stream.
        if (blockIndex != idx) {
            // New block index becomes the current one.
            blockIndex = idx;

            // Discard the previously loaded block, frees memory.
            releaseBuffers();

            // Reopen the appropriate block resource:
            // - block 0 uses the base name
            // - other blocks use base name + "." + blockIndex
            if (blockIndex == 0) {
                // Block 0 is reopened through loadData rather than openStream. It gets the saved
                // name as its argument while baseName itself is cleared for the call.
                String previousName = baseName;
                baseName = null;
                loadData(previousName);
            } else {
                // Blocks after 0 are named baseName + "." + block number, so block 2 opens
                // baseName + ".2". Its offset table is read right after opening, before rel is
                // looked up below.
                dataStream = openStream(new StringBuffer().append(baseName).append(".").append(blockIndex).toString());

                // Read offset table for the new block.
                loadBlockOffsets();
            }
        } else if (dataStream == null) {
            // If the stream is not open but we are on the correct block,
            // reopen it (from base file or indexed block file) as needed.
            if (blockIndex == 0) {
                String previousName = baseName;
                baseName = null;
                loadData(previousName);
            } else {
                // Same block with the stream closed: the offset table still belongs to this block,
                // so only the stream is reopened.
                dataStream = openStream(new StringBuffer().append(baseName).append(".").append(blockIndex).toString());
            }
        }

        // Compute relative index of the requested entry inside the block.
        int rel = entryIndex - blockFirstEntries[blockIndex];

        // Entry size in bytes.
        int count = entryOffsets[rel + 1] - entryOffsets[rel];

        // Entry offset within the block, compared with the current stream position.
        int skip = entryOffsets[rel];

        // streamPosition counts bytes consumed since the block's stream was opened. These streams
        // are read forward only, so an earlier target means reopening and skipping from zero, and
        // a later one means skipping the difference. At position 30, an entry starting at 12
        // reopens and skips 12; at position 5 it skips 7.
        if (streamPosition != skip) {
            // If we have advanced past the requested entry, we must reopen
            // the stream to restart from the beginning of the block.
            if (streamPosition > skip) {
                // Reopen the underlying stream to restart at block start.
                closeStream();
                // After closeStream the position is 0, so skip keeps the full entry start. Block 0
                // reopens with openStream here, not loadData.
                if (blockIndex == 0) {
                    dataStream = openStream(baseName);
                } else {
                    dataStream = openStream(new StringBuffer().append(baseName).append(".").append(blockIndex).toString());
                }
            } else {
                // Otherwise, just skip the remaining bytes to reach the entry.
                skip -= streamPosition;
            }

            // Skip the bytes.
            skipBytes(skip);
        }

        // Reset the compression flag; will be set if the entry's first byte
        // is 127 or greater.
        compressed = false;

        // If this entry actually contains data, read the leading flag byte.
        // If flag >= 127, treat as compressed and subtract 127 from the
        // stored flag value.
        if (count > 0) {
            // Read flag byte (unsigned).
            int flag = readUnsignedByte() & 0xff;

            // Only non-empty entries set this. A zero-size entry keeps the previous value and
            // stays uncompressed.
            entryFlagValue = flag;

            // Flag bytes 0..126 mark plain entries. 127..255 mark compressed ones with 127 taken
            // off: a flag of 130 gives a compressed entry with entryFlagValue 3.
            if (flag >= 127) {
                entryFlagValue -= 127;
                compressed = true;
            }

            // Decrement count because we consumed one byte (the flag).
            count--;
        }

        // Return the number of bytes available (excluding the leading flag).
        return count;
    }

    static final byte[] getBlock(int index) {
        return decompressBlock(index);
    }

    /**
     * Skip n bytes in the data stream.
     * <p>
     * For preloaded data (loadState == 3) the skip is done via repeated
     * {@link InputStream#skip(long)}. Otherwise it reads and discards data
     * into a 256-byte buffer.
     */
    private static void skipBytes(int n) {
        // No-op if zero bytes requested.
        if (n == 0) {
            return;
        }

        // If data was preloaded into memory, use stream.skip to jump ahead.
        if (loadState == 3) {
            // Account position optimistically; stream.skip will attempt the skip.
            streamPosition += n;
            // In preloaded mode the position is counted up front, so it grows by n even if skip
            // throws.
            try {
                // Repeatedly call skip until the requested number of bytes
                // have been skipped (handles partial skips).
                for (; n > 0; n = (int) (n - dataStream.skip(n))) {
                    // loop body intentionally empty: skip returns the number
                    // actually skipped. We subtract that amount from n until
                    // no bytes remain.
                }
            } catch (Exception e) {
                // Ignore exceptions from the underlying stream to avoid
                // breaking the game flow; position is already updated.
            }

            return;
        }

        // For non-preloaded streams, allocate a single reusable buffer
        // (256 bytes) and read/discard data in chunks up to that size.
        if (skipBuffer == null) {
            // Allocated once and shared; its contents are never read.
            skipBuffer = new byte[256];
        }

        // Read full 256-byte chunks while more than 256 remain.
        for (; n > 256; n -= 256) {
            // readFully advances streamPosition itself in this branch.
            readFully(skipBuffer, 0, 256);
        }

        // Read any remaining bytes (n <= 256).
        if (n > 0) {
            readFully(skipBuffer, 0, n);
        }
    }

    /**
     * Read a single byte from the current data stream.
     * <p>
     * Returns 0 if an exception occurs while reading. The current
     * logical stream position is incremented by one on each call.
     *
     * @return the next unsigned byte [0..255], -1 at end of stream,
     *         or 0 on read error.
     */
    private static int readUnsignedByte() {
        int value = 0;

        try {
            value = dataStream.read();
        } catch (Exception e1) {
            // Swallow exceptions to avoid breaking game flow;
            // callers treat 0 as a safe default value.
        }

        // Maintain our logical position since we read one byte.
        streamPosition++;

        // The position grows by one on every call, including end of stream (-1) and errors (0).
        return value;
    }

    /**
     * Read an unsigned 16-bit integer (little-endian) from the data stream.
     * <p>
     * Calls two single-byte reads and composes the result as:
     * low byte (lowest 8 bits) | (high byte << 8).
     *
     * @return the next unsigned 16-bit value [0..65535].
     */
    private static int readUnsignedShort() {
        // Read two successive bytes and assemble in little-endian order.
        return readUnsignedByte() & 0xff | (readUnsignedByte() & 0xff) << 8;
    }

    /**
     * Read {@code length} bytes from the data stream into {@code buffer},
     * always starting at index 0 of the buffer ({@code start} is not used).
     * The method loops until all requested bytes have been read or an
     * exception stops it.
     * <p>
     * This method updates the internal {@link #streamPosition} by adding
     * {@code length} regardless of how many bytes were actually read.
     *
     * @param buffer the destination byte array.
     * @param start  not used.
     * @param length the number of bytes to read.
     *
     * @return the number of bytes requested (always {@code length}).
     */
    private static int readFully(byte[] buffer, int start, int length) {
        int offset = 0;
        int remaining = length;

        try {
            // Loop until requested length has been read or an exception
            // prevents further progress.
            while (remaining > 0) {
                int read = dataStream.read(buffer, offset, remaining);

                remaining -= read;
                offset += read;
            }
        } catch (Exception e1) {
            // Swallow exceptions to avoid interrupting game flow.
        }

        // Always advance the logical stream position by the requested amount.
        streamPosition += length;

        return length;
    }

    /**
     * Read and deserialize an object from the selected data entry.
     * <p>
     * Seeks to the requested entry, then either decompresses it into a
     * ByteArrayInputStream (if compressed) or reads directly from the block
     * stream. Advances the stream position by the number of bytes read for
     * uncompressed data.
     *
     * @param index absolute entry index to read from.
     *
     * @return the deserialized object (may be cast by caller),
     *         or {@code null} if deserialization fails.
     */
    private static Object readObject(int index) {
        // Position dataStream at the start of the requested entry and set compressed flag.
        seekBlock(index);

        // Reset read byte counter used by the deserializer.
        readCount = 0;

        Object result;

        // readCount was reset just above, so after a direct read it holds exactly the bytes this
        // entry consumed.
        if (compressed) {
            // Compressed entry: decompress into memory and deserialize
            // from a byte array stream.
            byte[] bs = decompressBlock(index);

            // This path decodes from an in-memory copy, so streamPosition is left as
            // decompressBlock leaves it.
            result = readSerialized(new ByteArrayInputStream(bs));
        } else {
            // Otherwise deserialize directly from the current data stream.
            result = readSerialized(dataStream);

            // Advance stream position by number of bytes read during deserialization.
            streamPosition += readCount;
        }

        // On the direct path, adding readCount keeps streamPosition equal to the bytes consumed.
        // The next seekBlock relies on that to choose between skipping and reopening.
        return result;
    }

    /**
     * Load a string table from the given resource, if none is loaded yet.
     * <p>
     * The resource format is: block count byte, then for each block:
     * length byte followed by that many data bytes. Temporarily replaces
     * {@code dataStream} with a stream for the given resource name.
     *
     * @param name the resource name to open via {@link #openStream(String)}.
     */
    private static void loadStringTable(String name) {
        // If string table is already loaded, do nothing.
        if (stringTable == null) {
            // Save current dataStream and its position so both can be restored after loading the
            // string table.
            InputStream savedStream = dataStream;
            int savedPosition = streamPosition;

            // Open a dedicated stream for the string table resource.
            dataStream = openStream(name);

            // Read number of string blocks (single byte).
            int count;
            // Loads only once: a non-null stringTable array skips everything. Layout: one count byte,
            // then per entry a length byte and that many bytes, so at most 255 entries of at most
            // 255 bytes each.
            stringTable = new byte[count = readUnsignedByte()][];

            // For each block: read block length (single byte) then read that many bytes.
            for (int i = 0; i < count; i++) {
                int length = readUnsignedByte();

                // Allocate buffer for the block and read its contents.
                stringTable[i] = new byte[length];
                // These reads go through dataStream and add to streamPosition, which is restored
                // along with the stream below.
                readFully(stringTable[i], 0, length);
            }

            // Close the string table stream and restore previous stream.
            try {
                dataStream.close();
            } catch (Exception e1) {
                // Ignore close errors.
            }

            dataStream = savedStream;
            streamPosition = savedPosition;
        }
    }

    /**
     * Return the loaded string for the given index.
     *
     * @param index index in the string table to retrieve.
     *
     * @return the string or an empty string on error/if missing.
     */
    static String getString(int index) {
        // If index out of range return empty string.
        if (index >= stringTable.length) {
            // stringTable must be loaded first. An index past the end gives "", and a negative one
            // throws.
            return "";
        }

        // Decode string using UTF-8; return empty string on error.
        try {
            // Decoded as UTF-8 on every call, without regard to charsetName and with no caching.
            return new String(stringTable[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decode a single bit with the range decoder, using and updating the
     * probability stored at {@code bitProbs[index]}.
     * <p>
     * The decoder keeps its state in {@code rangeCode}/{@code rangeValue}
     * and may read one byte from {@code compressedData} to renormalize.
     *
     * @param index index into {@code bitProbs} for the probability to use.
     *
     * @return either 0 or 1 depending on the decoded bit.
     */
    private static int decodeBit(int index) {
        // Split the range using 11 bits of probability precision.
        long bound = (rangeValue >> 11) * bitProbs[index];

        // If the current code is below the bound, decoded bit is 0.
        if (rangeCode < bound) {
            // Update range to the lower subrange.
            rangeValue = bound;

            // Make a 0 bit more likely next time.
            bitProbs[index] += 2048 - bitProbs[index] >> 5;

            // Renormalize if the range has become too small.
            if (rangeValue < 16777216L) {
                // Shift in one new byte from compressed data.
                rangeCode = rangeCode << 8 | compressedData[compressedPos++] & 0xff;
                // Each renormalization consumes one byte of compressedData, so compressedData must
                // hold enough bytes for the whole decode. The values are longs, so the 8-bit shift
                // cannot wrap the way a 32-bit int would.
                rangeValue <<= 8;
            }

            // bound splits the range in the ratio p : 2048 - p, with p = bitProbs[index]. With
            // rangeValue 0xFFFFFFFF and p 1024 it is 0x7FFFFC00, about half. After a 0, p grows by
            // (2048 - p) >> 5, because subtraction binds tighter than the shift: 1024 becomes
            // 1056.
            return 0;
        }

        // Otherwise decoded bit is 1, so move into the upper subrange.
        rangeValue -= bound;
        // Taking bound off both keeps rangeCode below the new rangeValue, as long as it was below
        // the old one.
        rangeCode -= bound;

        // Make a 1 bit more likely next time.
        bitProbs[index] -= bitProbs[index] >> 5;

        // Renormalize if the range has become too small.
        if (rangeValue < 16777216L) {
            // Shift in one new byte from compressed data.
            rangeCode = rangeCode << 8 | compressedData[compressedPos++] & 0xff;
            rangeValue <<= 8;
        }

        // After a 1, p shrinks by p >> 5, so 1024 becomes 992. p thus measures how likely a 0 is,
        // out of 2048.
        return 1;
    }

    /**
     * Decode a sequence of {@code bitCount} bits using the probability table
     * starting at index {@code probBase}. This builds an integer where each
     * decoded bit is added as the most-significant remaining bit.
     *
     * @param probBase starting index into {@code bitProbs}.
     * @param bitCount number of bits to decode.
     *
     * @return the decoded unsigned integer value.
     */
    private static int decodeBits(int probBase, int bitCount) {
        // Starting at 1 plants a marker bit, which the return strips off again.
        int result = 1;
        int remaining = bitCount;

        // For each bit: left-shift the accumulator and add the decoded bit.
        while (remaining > 0) {
            // The accumulator doubles as the tree node: node n has children 2n and 2n + 1, so
            // bitCount bits use slots probBase + 1 up to probBase + 2^bitCount - 1. Bits arrive
            // most significant first. For bits 1, 0, 1 the node goes 1, 3, 6, 13, and 13 - 8 gives
            // 5.
            result = (result << 1) + decodeBit(probBase + result);
            --remaining;
        }

        // The initial result started with 1 (sentinel); remove that offset.
        return result - (1 << bitCount);
    }

    /**
     * Decode a length value using a small hierarchical probability scheme.
     * <p>
     * The length is encoded in one of three modes:
     * <ul>
     * <li>short length encoded with 3 bits,</li>
     * <li>medium length adding a base offset and 3 bits,</li>
     * <li>long length adding a larger base offset and 8 bits.</li>
     * </ul>
     *
     * @param probBase     base index into {@code bitProbs}.
     * @param lengthOffset small offset used to select the length subtable.
     *
     * @return the decoded length.
     */
    private static int decodeLength(int probBase, int lengthOffset) {
        // Short length if the first flag bit is 0.
        if (decodeBit(probBase) == 0) {
            // Slot layout from probBase: 0 and 1 hold the choice bits, 2 + 8k the short tree for
            // lengthOffset k, 130 + 8k the medium tree, and 258 the 256-slot long tree. k
            // therefore fits 0..15 without the short trees reaching slot 130. Results fall in
            // 0..7, 8..15 or 16..271; a 1, then a 0, then bits giving 5 decode to 13.
            return decodeBits(probBase + 2 + (lengthOffset << 3), 3);
        }

        // Otherwise check the second bit to choose between medium or long lengths.
        if (decodeBit(probBase + 1) == 0) {
            // Medium length: add base 8 plus decoded 3 bits.
            return 8 + decodeBits(probBase + 130 + (lengthOffset << 3), 3);
        }

        // Long length: base plus decoded 8 bits.
        return 16 + decodeBits(probBase + 258, 8);
    }

    /**
     * Decode a value by reading bits from least-significant to most-significant
     * using indexed probabilities starting at {@code probBase}.
     *
     * @param probBase starting index into {@code bitProbs}.
     * @param bitCount number of bits to decode.
     *
     * @return assembled integer where each decoded bit is placed at 0..bitCount-1.
     */
    private static int decodeReverseBits(int probBase, int bitCount) {
        int index;

        // Start index used for probability table traversal (1 as sentinel).
        index = 1;

        // The node index walks the same tree as in decodeBits, but each bit lands in the result at
        // position i, least significant first. Bits 1, 1, 0 give nodes 1, 3, 7, 14 and value 3.
        int value = 0;

        // Decode bits one at a time, placing them into `value` from LSB to MSB.
        for (int i = 0; i < bitCount; i++) {
            // Decode next bit using the probability path indicated by `index`.
            int b = decodeBit(probBase + index);

            // Shift index left and add the decoded bit to form the next tree index.
            index = (index << 1) + b;

            // Insert the decoded bit into the result at position i.
            value |= b << i;
        }

        return value;
    }

    private static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Draw a line using the provided {@link Graphics} context.
     * <p>
     * This is a thin wrapper around {@link Graphics#drawLine(int, int, int, int)}.
     *
     * @param graphics    the {@link Graphics} context to draw into.
     * @param x1          starting X coordinate of the line.
     * @param y1          starting Y coordinate of the line.
     * @param x2          ending X coordinate of the line.
     * @param y2          ending Y coordinate of the line.
     */
    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Fill a rectangle in the provided {@link Graphics} context.
     * <p>
     * This is a thin wrapper around {@link Graphics#fillRect(int, int, int, int)}.
     *
     * @param graphics the {@link Graphics} context to draw into.
     * @param x        rectangle X coordinate.
     * @param y        rectangle Y coordinate.
     * @param width    rectangle width in pixels.
     * @param height   rectangle height in pixels.
     */
    static final void fillRectangle(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Draw a rectangle outline using the provided {@link Graphics} context.
     * <p>
     * This is a thin wrapper around {@link Graphics#drawRect(int, int, int, int)}.
     *
     * @param graphics the {@link Graphics} context to draw into.
     * @param x        rectangle X coordinate.
     * @param y        rectangle Y coordinate.
     * @param width    rectangle width in pixels.
     * @param height   rectangle height in pixels.
     */
    static final void drawRectangle(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Safely draw an {@link Image} at the specified position, anchored at
     * its top-left corner, ignoring exceptions from the drawing operation.
     *
     * @param graphics the {@link Graphics} context to draw into.
     * @param image    the image to draw.
     * @param x        destination X coordinate.
     * @param y        destination Y coordinate.
     * @param anchor   not used; the image is always anchored top-left.
     */
    private static void drawImageSafe(Graphics graphics, Image image, int x, int y, int anchor) {
        try {
            // Exceptions, a null image included, are dropped, so a failed draw leaves the frame as
            // it is.
            graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e1) {
            // Ignore drawing errors for robustness.
        }
    }

    /**
     * Draw an RGB pixel array into a {@link Graphics} context with optional
     * rotation/flipping/mirroring transforms.
     * <p>
     * This helper may transform the supplied {@code rgb} pixel array into a
     * new pixel array (via {@link ImageBank#transformPixels(int[], int, int, int)})
     * when {@code transform != 0}, then resets the graphics translation before
     * calling {@link Graphics#drawRGB(int[], int, int, int, int, int, int, boolean)}.
     *
     * @param graphics   the {@link Graphics} context to draw into.
     * @param rgb        source pixel array (argb packed ints).
     * @param offset     offset in the source pixel array.
     * @param scanlength number of pixels per scanline in the source array.
     * @param x          destination X coordinate.
     * @param y          destination Y coordinate.
     * @param width      area width to draw.
     * @param height     area height to draw.
     * @param alpha      whether alpha channel should be processed.
     * @param ignoreAlpha not used.
     * @param transform  if non-zero, transform type to apply to pixels.
     * @param key        not used.
     */
    static final void drawRgbTransformed(
        Graphics graphics, int[] rgb, int offset, int scanlength,
        int x, int y, int width, int height,
        boolean alpha, boolean ignoreAlpha,
        int transform, int key)
    {
        // Local variables for potentially transformed pixel source
        int[] pixels;
        // Without a transform, the caller's array is drawn as it is. With one, the transformed
        // array is drawn from the same offset.
        pixels = rgb;

        // If a transform is requested, operate on a transformed copy
        if (transform != 0) {
            // If the transform includes swapping width and height, reflect that
            if ((transform & 4) != 0) {
                // swap width/height and update scanlength consistently
                int temp = width;
                width = height;
                height = temp;
                // With bit 4, width and height are swapped before transformPixels gets them, and
                // the row length becomes the swapped width. Without it the caller's scanlength is
                // kept.
                scanlength = width;
            }

            // Produce a transformed pixel buffer (flips, rotations, etc.)
            pixels = ImageBank.transformPixels(rgb, width, height, transform);
        }

        // Save current translate and temporarily reset it for drawRGB call
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();

        // Translation is cleared for drawRGB and added to x and y instead, so the pixels land
        // where they would under the original translation. It is put back right after.
        graphics.translate(-translateX, -translateY);

        // Draw the RGB data at the final destination coordinates
        graphics.drawRGB(pixels, offset, scanlength, x + translateX, y + translateY, width, height, alpha);

        // Restore previous translate
        graphics.translate(translateX, translateY);
    }

    /**
     * Copy a pixel rectangle from an {@link Image} into the supplied
     * {@code rgb} buffer starting at {@code offset}.
     * <p>
     * This is a thin wrapper around {@link Image#getRGB(int[], int, int, int, int, int, int)}.
     *
     * @param im         the source {@link Image} to read from.
     * @param rgb        destination packed-pixel array to populate.
     * @param offset     offset within {@code rgb} to start writing.
     * @param scanlength number of pixels per row in the destination buffer.
     * @param x          source rectangle X coordinate in the image.
     * @param y          source rectangle Y coordinate in the image.
     * @param width      width of the rectangle to read.
     * @param height     height of the rectangle to read.
     */
    public static final void getImageRgb(
        Image im, int[] rgb, int offset, int scanlength, int x, int y, int width, int height)
    {
        // Delegate to Image.getRGB which fills the `rgb` buffer with pixels from the image
        im.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    /**
     * Deserialize a binary-encoded structure from the given input stream.
     * <p>
     * The encoded stream uses a compact tag/length encoding to represent
     * typed arrays and nested arrays. This method reads a type/length
     * header byte, an 8- or 16-bit length, and then reads elements according
     * to the tag.
     *
     * @param stream the {@link InputStream} to read the serialized representation from.
     *
     * @return the deserialized object (a typed array or nested array),
     *         or {@code null} on error.
     */
    private static Object readSerialized(InputStream stream) {
        Object result;

        // Any exception leaves the result null; nothing is rethrown.
        result = null;

        try {
            int elementType;
            int header;

            // Read the first byte which contains the element type and length presence flags.
            elementType = ((header = readByte(stream)) >> 4);  // high nibble -> element type tag
            // Header byte layout: bits 7..4 are elementType, bit 3 is set for a 16-bit count, bits
            // 2..0 are typeCode. 0x1A, for instance, is elementType 1 with a 16-bit count and
            // typeCode 2, an int[] of 16-bit values.
            int typeCode = header & 7;  // low 3 bits -> structure type code

            int length;

            // If bit 3 is set, a 16-bit element count follows; otherwise a single byte.
            if ((header & 8) != 0) {
                length = readShort(stream);
            } else {
                // At end of stream readByte gives -1; the array allocation then throws and the
                // result is null.
                length = readByte(stream);
            }

            // typeCode 0, 1 and 2 are flat byte, short and int arrays. 3..7 hold nested entries
            // whose element kind comes from typeCode & 3: 0 byte, 1 short, 2 and 3 int.
            switch (typeCode) {
                // New byte[]
                case 0: {
                    byte[] bs = new byte[length];

                    for (int i = 0; i < length; i++) {
                        bs[i] = (byte) readByte(stream);
                    }

                    result = bs;
                    break;
                }

                // New short[]
                case 1: {
                    short[] ss = new short[length];

                    // When the element type tag is 0 the shorts are encoded as signed bytes.
                    if (elementType == 0) {
                        for (int i = 0; i < length; i++) {
                            // elementType 0 stores each short as one signed byte, so 0xFF becomes
                            // -1. Any other tag reads 16 bits little-endian.
                            ss[i] = (byte) readByte(stream);
                        }
                    } else {
                        // Otherwise read 16-bit shorts.
                        for (int i = 0; i < length; i++) {
                            ss[i] = (short) readShort(stream);
                        }
                    }

                    result = ss;
                    break;
                }

                // New int[]
                case 2: {
                    int[] is = new int[length];

                    // Tag 0 -> 8-bit values, tag 1 -> 16-bit values, otherwise 32-bit values.
                    if (elementType == 0) {
                        // Tag 0 sign-extends one byte per element and tag 1 two bytes, so 0xFFFF
                        // under tag 1 becomes -1. Any other tag reads a full 4-byte int.
                        for (int i = 0; i < length; i++) {
                            is[i] = (byte) readByte(stream);
                        }
                    } else if (elementType == 1) {
                        for (int i = 0; i < length; i++) {
                            is[i] = (short) readShort(stream);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            is[i] = readInt(stream);
                        }
                    }

                    result = is;
                    break;
                }

                default: {
                    Object[] os;

                    switch (typeCode & 3) {
                        case 0: {
                            // If element tag is 2, allocate a 2D array (byte[][]) for rows,
                            // otherwise allocate a 3D byte array (byte[][][]).
                            if (elementType == 2) {
                                // elementType 2 gives a two-level array. Any other tag gives three
                                // levels, whose children must then be two-level arrays of the same
                                // element kind.
                                os = new byte[length][];
                            } else {
                                os = new byte[length][][];
                            }
                            break;
                        }

                        case 1: {
                            // Similar to above but for short[][] or short[][][].
                            if (elementType == 2) {
                                os = new short[length][];
                            } else {
                                os = new short[length][][];
                            }
                            break;
                        }

                        default: {
                            // Default to int[][] or int[][][] depending on nesting depth.
                            if (elementType == 2) {
                                os = new int[length][];
                            } else {
                                os = new int[length][][];
                            }
                            break;
                        }
                    }

                    // Recursively read nested structures for each element.
                    for (int i = 0; i < length; i++) {
                        // Each child is a complete header-plus-payload entry read by recursion. A
                        // child whose type does not fit the container, say an int[] into a
                        // byte[][], throws on the store, and the whole call returns null. A child
                        // that fails on its own comes back null, is stored, and reading goes on
                        // from wherever the stream stopped.
                        os[i] = readSerialized(stream);
                    }

                    result = os;
                    break;
                }
            }
        } catch (Exception e) {
            // Ignore errors to avoid forcing callers to handle IO exceptions.
        }

        return result;
    }

    /**
     * Read a single unsigned byte from the provided {@link InputStream}.
     * <p>
     * If a byte was successfully read (>= 0) the read counter {@link #readCount}
     * is incremented. Returns -1 at EOF.
     *
     * @param stream input stream to read from.
     *
     * @return unsigned byte value 0..255 or -1 on EOF.
     *
     * @throws IOException if an I/O error occurs while reading.
     */
    private static int readByte(InputStream stream) throws IOException {
        int read;

        if ((read = stream.read()) >= 0) {
            // Only successful reads count here, so readCount matches bytes actually consumed.
            // readStreamFully instead adds the requested length.
            readCount++;
        }

        return read;
    }

    /**
     * Read a 16-bit unsigned value from the stream.
     * <p>
     * Uses two 8-bit reads composed as low | (high << 8).
     *
     * @param stream input stream to read from.
     *
     * @return 16-bit unsigned value (0..65535).
     * @throws IOException if an I/O error occurs while reading.
     */
    private static int readShort(InputStream stream) throws IOException {
        // Operands evaluate left to right, so the first byte read is the low one: 0x34 then 0x12
        // give 0x1234.
        return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8;
    }

    /**
     * Read a 32-bit value from the stream.
     * <p>
     * Composed from four 8-bit reads in little-endian order.
     *
     * @param stream input stream to read from.
     *
     * @return 32-bit value as an int (may be negative for values > 2^31).
     * @throws IOException if an I/O error occurs while reading.
     */
    private static int readInt(InputStream stream) throws IOException {
        // Little-endian: 0x78, 0x56, 0x34, 0x12 give 0x12345678, and four 0xFF bytes give -1.
        return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8
            | ((readByte(stream) & 0xff) << 16 | (readByte(stream) & 0xff) << 24);
    }

    /**
     * Read {@code length} bytes from the provided {@link InputStream}
     * into {@code buffer}, always starting at index 0 of the buffer
     * ({@code offset} is not used).
     * <p>
     * This method loops until all requested bytes have been read or
     * an exception stops it. It always adds {@code length}
     * to {@link #readCount} regardless of how many bytes were actually read.
     *
     * @param stream source input stream.
     * @param buffer destination byte buffer.
     * @param offset not used.
     * @param length number of bytes to read.
     *
     * @return always returns {@code length} (the requested size).
     */
    private static int readStreamFully(InputStream stream, byte[] buffer, int offset, int length) {
        int position = 0;
        int remaining = length;

        try {
            // Loop until the requested number of bytes have been read
            // or an exception stops the read.
            while (remaining > 0) {
                int read = stream.read(buffer, position, remaining);

                // Subtract actual bytes read; loop continues if more needed.
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
            // Ignore exceptions: the method attempts a best-effort read.
        }

        // Track total bytes requested.
        readCount += length;

        return length;
    }

    /**
     * Load the string data structure from the provided {@link InputStream}.
     * <p>
     * The data layout is:
     * <ul>
     * <li>int stringCount</li>
     * <li>int offsets (stringCount entries, stored from index 1)</li>
     * <li>byte[] rawStringData (offsets provide per-entry length)</li>
     * </ul>
     * The method allocates {@code stringOffsets} and {@code stringBytes}
     * and reads them from the stream.
     *
     * @param stream input stream containing the string table (positioned at its start).
     *
     * @return number of bytes held for the string data (offsets + raw bytes).
     */
    private static int loadStringData(InputStream stream) {
        // Returns the raw length plus 4 bytes per offset slot: 9 raw bytes and a count of 2 give 9
        // + 12 = 21. The shift binds looser than the addition, so the term is (stringCount + 1) <<
        // 2.
        try {
            // Read the number of strings in the table, then allocate offsets
            // array with stringCount+1 entries (the extra entry marks the total length).
            stringOffsets = new int[(stringCount = readInt(stream)) + 1];

            // Read offsets for each string (starting at index 1, leaving index 0 = 0).
            for (int i = 1; i < stringCount + 1; i++) {
                // Index 0 keeps its default 0, and each stored int is the end offset of one
                // string, so string i spans [stringOffsets[i], stringOffsets[i + 1]). With a count
                // of 2 and offsets 5 and 9, the strings are bytes 0..4 and 5..8.
                stringOffsets[i] = readInt(stream);
            }

            // Allocate the raw byte buffer for all strings and read it fully from the stream.
            stringBytes = new byte[stringOffsets[stringCount]];
            // stringOffsets[stringCount] sized this buffer, so it is the total length of all
            // strings.
            readStreamFully(stream, stringBytes, 0, stringBytes.length);
        } catch (Exception e) {
            // Ignore exceptions: a partial load may occur.
        }

        // Return total number of bytes for offsets + raw data.
        return stringBytes.length + (stringCount + 1 << 2);
    }

    /**
     * Decode a single string from the loaded string table.
     * <p>
     * If the string cache is present the cached value is returned directly.
     * Otherwise the requested string is decoded from {@code stringOffsets}
     * and {@code stringBytes} using {@link #charsetName}.
     *
     * @param index index of the string to decode (0-based).
     *
     * @return the decoded {@link String} or {@code null} on error or if empty.
     */
    private static String decodeString(int index) {
        // If a cache exists, return the pre-decoded value.
        if (stringCache != null) {
            // The cache wins over any loaded offset and byte arrays. buildStringCache drops those
            // arrays when it sets the cache.
            return stringCache[index];
        }

        int length;

        try {
            // Length is computed as difference between this and next offset.
            if ((length = stringOffsets[index + 1] - stringOffsets[index]) == 0) {
                // A zero-length entry decodes to null rather than "", and the cache stores that
                // null.
                return null;
            }

            // Create the string from the appropriate slice of stringBytes using charsetName.
            return new String(stringBytes, stringOffsets[index], length, charsetName);
        } catch (Exception e) {
            // On decode error, return null to allow caller to handle missing strings.
        }

        // Decode failures, such as an unsupported charsetName, also give null.
        return null;
    }

    /**
     * Build an in-memory cache of decoded strings to speed up repeated access.
     * <p>
     * After building the cache, the offset/raw arrays are set to null to
     * free memory and GC is hinted.
     */
    private static void buildStringCache() {
        // Create a cache array sized to the number of strings, then populate
        // each entry by decoding the string once.
        String[] strings = new String[stringCount];

        for (int i = 0; i < stringCount; i++) {
            // stringCache is assigned only after this loop, so decodeString reads the raw arrays
            // here. If a cache already exists, the loop copies its entries instead.
            strings[i] = decodeString(i);
        }

        // Store the cache and discard the raw offset/byte arrays to reclaim memory.
        stringCache = strings;

        // With these gone, later lookups are served only from the cache.
        stringOffsets = null;
        stringBytes = null;

        // Encourage VM to perform garbage collection sooner rather than later.
        System.gc();
    }

    /**
     * Clear the string cache and loaded string data to reduce memory usage.
     * <p>
     * Frees decoded strings (sets each element null) and drops references to
     * offset and raw byte arrays so they can be GC'd.
     */
    private static void clearStringCache() {
        if (stringCache != null) {
            // Null out each cached string so they're eligible for GC.
            for (int i = 0; i < stringCount; i++) {
                // The loop is bounded by stringCount, so the count is reset only after the entries
                // are cleared.
                stringCache[i] = null;
            }

            // Drop cache reference itself.
            stringCache = null;
        }

        // Release offsets and raw bytes.
        stringOffsets = null;
        stringBytes = null;

        // Reset accounting value.
        stringCount = 0;
    }

    /**
     * Format a template string by replacing tokens with provided arguments.
     * <p>
     * Only handles tokens in the form: {@code %s<digit>} (e.g. "%s1" -> args[1]).
     * If no '%' is present the original template is returned.
     *
     * @param template template text containing %sN tokens.
     * @param args     array of replacement strings indexed by digit.
     *
     * @return the formatted string with tokens replaced.
     */
    private static String formatString(String template, String[] args) {
        String result = "";

        // If no '%' found, template contains no tokens - return it as-is.
        // With no '%', the very same template instance is returned.
        if (template.indexOf('%') < 0) {
            return template;
        }

        int segStart = 0;
        int pos = 0;

        // Scan through the template looking for '%s' tokens.
        do {
            pos = template.indexOf('%', pos);

            // If no more percent signs or it's the last char, append remainder and stop.
            if (pos < 0 || pos == template.length() - 1) {
                // Also reached when '%' is the last character, which is copied through as text.
                result = new StringBuffer().append(result).append(template.substring(segStart)).toString();
                pos = -1;
                continue;
            }

            // Check for the token - a literal "%s" followed by a digit.
            if (template.charAt(pos + 1) == 's') {
                int digit = -1;

                // Read the following digit if present.
                if (pos + 2 < template.length()) {
                    // A non-digit after "%s" gives a value outside 0..9 and stays literal, as does
                    // "%s" at the very end.
                    digit = template.charAt(pos + 2) - '0';
                }

                // If token is valid append argument replacement, otherwise advance.
                if (digit >= 0 && digit <= 9) {
                    String prefix = new StringBuffer().append(result).append(template.substring(segStart, pos)).toString();

                    // digit indexes args directly, so args needs an entry for every digit used.
                    // "Score %s1 of %s2" with {"", "7", "10"} gives "Score 7 of 10".
                    result = new StringBuffer().append(prefix).append(args[digit]).toString();
                    // Skips the three token characters; the text before the token was appended
                    // just above.
                    segStart = pos + 3;
                    pos = segStart;
                } else {
                    ++pos;
                }

                continue;
            }

            // A '%' not followed by 's' stays in the pending segment and is copied as text.
            ++pos;
        } while (pos >= 0);

        return result;
    }

    /**
     * Close the currently-open RMS record store (if any) and clear the reference.
     */
    private static void closeRecordStore() {
        // Nothing to do if no store is open.
        if (recordStore == null) {
            return;
        }

        try {
            // Close the open record store.
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            // Ignore close errors and continue.
        }

        // Clear reference to allow GC and mark store as closed.
        recordStore = null;
    }

    /**
     * Open the named RMS record store and leave it ready for read/write operations.
     * <p>
     * The method opens (or creates) the store with the given name.
     *
     * @param name the record store name to open.
     */
    private static void openRecordStore(String name) throws RecordStoreException {
        // Open the record store by name, creating it if needed.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Read the first record from the named RMS store and return its bytes.
     * <p>
     * If the store contains records the method returns the content of record 1.
     * If any error occurs, {@code null} is returned.
     *
     * @param name the record store name to read.
     *
     * @return byte[] content of record index 1, or {@code null} on error/none.
     */
    private static byte[] readRecord(String name) {
        byte[] data;

        // Default to null; will be set if we successfully read a record.
        data = null;

        // openRecordStore creates the store when missing, so reading an unknown name leaves an
        // empty store behind and returns null.
        try {
            // Open the record store with the given name to read the data.
            openRecordStore(name);

            // If at least one record exists, read the first record (index 1).
            if (recordStore.getNumRecords() > 0) {
                // Only record 1 is used; any other records are ignored.
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            // On error, build a debug string (unused) and return null.
            new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
            // Any RecordStoreException, a missing record 1 included, yields null. The message
            // built above is discarded.
            data = null;
        }

        // Ensure the record store is closed to free resources.
        closeRecordStore();

        return data;
    }

    /**
     * Write {@code length} bytes from the start of the supplied {@code data}
     * buffer to the named RMS store ({@code offset} is not used).
     * <p>
     * If the store already contains at least one record, the first record
     * (index 1) is replaced; otherwise a new record is added.
     *
     * @param name   the record store name.
     * @param data   the buffer containing bytes to store.
     * @param offset not used.
     * @param length number of bytes to write.
     */
    private static void writeRecord(String name, byte[] data, int offset, int length) {
        // Failures are swallowed, so callers cannot tell whether the write happened.
        try {
            // Open the record store with the given name to store the data.
            openRecordStore(name);

            // If there is at least one record, replace the first record with the new data.
            if (recordStore.getNumRecords() > 0) {
                // Record 1 is overwritten in place, so repeated writes reuse it instead of adding
                // records. Bytes come from index 0 whatever offset says.
                recordStore.setRecord(1, data, 0, length);
            } else {
                // Otherwise add a new record containing the data.
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException e) {
            // Ignore write errors to avoid interrupting game flow.
        }

        // Ensure the record store is closed.
        closeRecordStore();
    }

    /**
     * Create or reuse a small 16x16 {@link Image} filled with the given color.
     * <p>
     * The image is only re-created when the color has changed or no image
     * exists yet.
     *
     * @param color packed 0xAARRGGBB color value (alpha-capable).
     */
    public static void createColorImage(int color) {
        // When ImageBank.palette is non-null, its first 256 entries are overwritten with the fill
        // color. It must therefore hold at least 256 ints, and any palette data there is lost.
        int[] pixels;

        // If the requested color differs from the cached color, create a new image.
        if (color != lastColor || colorImage == null) {
            // Cache the new color value.
            lastColor = color;

            // Reuse the shared palette buffer when available to avoid new allocation.
            if ((pixels = colorPixels = ImageBank.palette) == null) {
                // 256 pixels make the 16x16 tile.
                pixels = colorPixels = new int[256];
            }

            // Fill the buffer with the requested color.
            for (int i = 256; i > 0; pixels[--i] = color) ;

            // A new image is made only when the color changes or none exists, so repeated fills
            // with one color reuse it.
            // Create a 16x16 RGB image using the filled pixel buffer and cache it.
            colorImage = Image.createRGBImage(pixels, 16, 16, true);
        }
    }

    /**
     * Fill the provided rectangle by tiling the cached {@link #colorImage}
     * into the {@link Graphics} context, limited to the current clip.
     * <p>
     * The method computes the intersection of the requested rectangle with the
     * current clip and then draws the cached color image repeatedly to cover
     * that region (using 16x16 tiles).
     *
     * @param graphics the {@link Graphics} used to perform drawing.
     * @param x        left coordinate of the requested fill area.
     * @param y        top coordinate of the requested fill area.
     * @param width    requested fill width.
     * @param height   requested fill height.
     */
    public static void fillTiledClip(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();

        int clipY = graphics.getClipY();

        int clipWidth = graphics.getClipWidth();

        int clipHeight = graphics.getClipHeight();

        // Intersect the request with the current clip: with clip (0, 0, 240, 320) and request
        // (-10, 300, 50, 40), the area starts at (0, 300) and is 40 by 20.
        int startX = x > clipX ? x : clipX;
        int startY = y > clipY ? y : clipY;

        int areaWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - startX;
        int areaHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - startY;

        // An empty or disjoint intersection draws nothing and leaves the clip untouched.
        if (areaWidth <= 0 || areaHeight <= 0) {
            return;
        }

        // Set the clip to the intersection rect, then tile the color image across it.
        setClipRect(graphics, startX, startY, areaWidth, areaHeight);

        int endX = areaWidth + startX;
        int endY = areaHeight + startY;
        int tx = startX;

        // Tile horizontally and vertically using 16x16 cells.
        while (tx < endX) {
            int ty = startY;

            while (ty < endY) {
                // Tiles start at the intersection's corner and step 16 pixels; the narrowed clip
                // trims the overhang of the last row and column. colorImage must first be set by
                // createColorImage. Without it drawImageSafe swallows the failure and nothing
                // appears.
                drawImageSafe(graphics, colorImage, tx, ty, Graphics.LEFT | Graphics.TOP);
                ty += 16;
            }

            tx += 16;
        }

        // Restore clip to the original values.
        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draw a simple 1-pixel wide border rectangle using
     * {@link #drawGradientLine(Graphics, int, int, int, int, int, int, int)}.
     * <p>
     * The method draws four line segments using the provided color and alpha.
     *
     * @param graphics the {@link Graphics} used for drawing.
     * @param x        left coordinate of the rectangle.
     * @param y        top coordinate of the rectangle.
     * @param width    width of the rectangle.
     * @param height   height of the rectangle.
     * @param argb     packed ARGB color used to render the border (alpha in high byte).
     */
    static void drawBorder(Graphics graphics, int x, int y, int width, int height, int argb) {
        // Split the packed ARGB value into alpha and RGB.
        int alpha = argb >>> 24;
        // The unsigned shift keeps alpha in 0..255 even when the top bit is set. Start and end
        // alpha are equal, so each edge is uniform.
        int rgb = argb & 0xffffff;

        // Draw four lines forming a rectangular border.
        drawGradientLine(graphics, x + 1, y, x + width, y, rgb, alpha, alpha);
        // Edges run from (x, y) to (x + width, y + height) inclusive, as with Graphics.drawRect.
        // The top edge begins at x + 1, so the top-left pixel comes from the left edge alone.
        drawGradientLine(graphics, x, y, x, y + height, rgb, alpha, alpha);
        drawGradientLine(graphics, x + width, y + height, x + width, y, rgb, alpha, alpha);
        drawGradientLine(graphics, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
    }

    /**
     * Blend a source pixel region into a destination pixel array using an
     * additive blend mode.
     * <p>
     * Each channel is clamped to its 8-bit maximum and alpha is forced to 0xFF.
     * Destination pixels are read and written sequentially from index 0.
     *
     * @param srcPixels    source pixel array to read from (ARGB ints).
     * @param srcOffset    source offset of the current row, advanced by {@code scanlength} per row.
     * @param columnOffset offset added to the row start to get the first source pixel.
     * @param scanlength   source step between rows.
     * @param destPixels   destination pixel array (ARGB ints) to be modified in-place.
     * @param rowStart     start value of the row counter.
     * @param rowStep      step of the row counter.
     * @param rowEnd       end value of the row counter (exclusive).
     * @param lastColumn   number of pixels per row minus one.
     * @param pixelStep    source step between pixels within a row.
     */
    private static final void blendAdd(
        int[] srcPixels, int srcOffset, int columnOffset, int scanlength, int[] destPixels, int rowStart,
        int rowStep, int rowEnd, int lastColumn, int pixelStep)
    {
        // Start with destination index 0.
        int destIndex = 0;
        int row;

        // The row counter only counts rows and must hit rowEnd exactly, since the test is !=. The
        // destination is walked as packed rows of lastColumn + 1 pixels.
        for (row = rowStart; row != rowEnd; row += rowStep) {
            int sourceIndex;

            // Start source index at the given offset for the current row.
            sourceIndex = srcOffset + columnOffset;

            // Process pixels across the row.
            for (int column = lastColumn; column >= 0; column--) {
                int srcPixel = srcPixels[sourceIndex];
                int dstPixel = destPixels[destIndex];

                // Isolate channels for source and dest.
                int srcR = srcPixel & 0xFF0000;
                int srcG = srcPixel & 0xFF00;
                int srcB = srcPixel & 0xFF;

                int dstR = dstPixel & 0xFF0000;
                int dstG = dstPixel & 0xFF00;
                int dstB = dstPixel & 0xFF;

                // Sum source and destination channels and clamp to the
                // 8-bit maximum per channel.
                int sumR;

                // Channels stay in place instead of being shifted down, so each is clamped against
                // its own mask; the largest sum, 0x1FE0000 for red, fits in an int. Blue 0x80 plus
                // 0x90 gives 0x110, which is clamped to 0xFF.
                if ((sumR = srcR + dstR) > 0xFF0000) {
                    sumR = 0xFF0000;
                }

                int sumG;

                if ((sumG = srcG + dstG) > 0xFF00) {
                    sumG = 0xFF00;
                }

                int sumB;

                if ((sumB = srcB + dstB) > 0xFF) {
                    sumB = 0xFF;
                }

                // Source and destination alpha are ignored; the result is always opaque.
                destPixels[destIndex] = sumR | sumG | sumB | 0xFF000000;

                // A negative pixelStep walks the source row backwards. scanlength moves the row
                // start once per row.
                sourceIndex += pixelStep;
                ++destIndex;
            }

            srcOffset += scanlength;
        }
    }

    /**
     * Blend a source pixel region into a destination pixel array using a
     * multiply blend mode.
     * <p>
     * The method multiplies per-channel values, shifts down by 6 bits,
     * adds the original destination channel and clamps the result
     * to 8 bits. Alpha is forced to 0xFF. Destination pixels are read and
     * written sequentially from index 0.
     *
     * @param srcPixels    source pixel array to read from (ARGB ints).
     * @param srcOffset    source offset of the current row, advanced by {@code scanlength} per row.
     * @param columnOffset offset added to the row start to get the first source pixel.
     * @param scanlength   source step between rows.
     * @param destPixels   destination pixel array (ARGB ints) to be modified in-place.
     * @param rowStart     start value of the row counter.
     * @param rowStep      step of the row counter.
     * @param rowEnd       end value of the row counter (exclusive).
     * @param lastColumn   number of pixels per row minus one.
     * @param pixelStep    source step between pixels within a row.
     */
    private static final void blendMultiply(
        int[] srcPixels, int srcOffset, int columnOffset, int scanlength, int[] destPixels, int rowStart,
        int rowStep, int rowEnd, int lastColumn, int pixelStep)
    {
        int row;

        int destIndex = 0;

        // Iterate over destination rows stepping by rowStep.
        for (row = rowStart; row != rowEnd; row += rowStep) {
            int sourceIndex;

            sourceIndex = srcOffset + columnOffset;

            // Process pixels across the row.
            for (int column = lastColumn; column >= 0; column--) {
                int srcPixel = srcPixels[sourceIndex];
                int dstPixel = destPixels[destIndex];

                // Isolate and extract 8-bit channels for source and destination.
                int srcR = (srcPixel >> 16) & 0xFF;
                int srcG = (srcPixel >> 8) & 0xFF;
                int srcB = srcPixel & 0xFF;

                int dstR = (dstPixel >> 16) & 0xFF;
                int dstG = (dstPixel >> 8) & 0xFF;
                int dstB = dstPixel & 0xFF;

                // Multiply channels, shift down by 6, then add the
                // destination channel and clamp to 255.
                int mulR;

                // Each channel becomes dst + src * dst / 64, clamped to 255: src 32 and dst 100
                // give 50 + 100 = 150. A src of 0 leaves dst as it is, and no src value lowers it.
                if ((mulR = ((srcR * dstR) >> 6) + dstR) > 255) {
                    mulR = 255;
                }

                int mulG;

                if ((mulG = ((srcG * dstG) >> 6) + dstG) > 255) {
                    mulG = 255;
                }

                int mulB;

                if ((mulB = ((srcB * dstB) >> 6) + dstB) > 255) {
                    mulB = 255;
                }

                // Pack channels back into an ARGB pixel with full alpha.
                destPixels[destIndex] = mulR << 16 | mulG << 8 | mulB | 0xFF000000;

                sourceIndex += pixelStep;

                ++destIndex;
            }

            srcOffset += scanlength;
        }
    }

    /**
     * Convert an ARGB color to gray by copying its red channel into the
     * green and blue channels.
     *
     * @param argb given color in packed 0xAARRGGBB format.
     *
     * @return the gray color in packed 0xAARRGGBB format; alpha and red are kept.
     */
    static final int toGrayscale(int argb) {
        // Extract the red channel, keeping the rest of the value intact,
        // then replace the lower channels (green/blue) with the red value.
        int gray = (argb >> 16) & 0xFF;

        // Alpha and red are kept and red is copied into green and blue: 0x80336699 gives
        // 0x80333333.
        return (argb & ~0xFFFF) | (gray << 8) | gray;
    }

    /**
     * Simplified wrapper around
     * {@link #drawRgbTransformed(Graphics, int[], int, int, int, int, int, int, boolean, boolean, int, int)}
     * that draws without any rotation or flipping transforms, always from
     * offset 0 of the pixel array.
     *
     * @param graphics   the {@link Graphics} context to draw into.
     * @param pixels     source pixel array containing packed ARGB pixels.
     * @param offset     not used.
     * @param scanlength scanlength in pixels of the area to draw.
     * @param x          destination x coordinate.
     * @param y          destination y coordinate.
     * @param width      area width.
     * @param height     area height.
     * @param alpha      whether to process alpha channel.
     */
    private static final void drawRgbSimple(
        Graphics graphics, int[] pixels, int offset, int scanlength, int x, int y,
        int width, int height, boolean alpha)
    {
        // Call the fully parameterized helper with no transform (0).
        drawRgbTransformed(graphics, pixels, 0, scanlength, x, y, width, height, alpha, true, 0, -1);
    }

    /**
     * Set a specific flag bit in the effect flags.
     *
     * @param flag    bit index to set.
     * @param enabled not used; the bit is always set.
     */
    static final void setFlag(int flag, boolean enabled) {
        // Set the requested bit in the global flags word.
        effectFlags |= 1 << flag;

        // If clipEnabled is false and the flag is one of the bits in
        // mask 0x27f, clear all of those bits again.
        if (!clipEnabled && (1 << flag & 0x27f) != 0) {
            // Java takes shift counts mod 32, so flag 33 acts as bit 1. 0x27F covers bits 0..6 and
            // 9. While clipEnabled is false, setting any of them clears all of them, the new one
            // included.
            effectFlags &= ~0x27f;
        }

        // Flags 0..4 are also recorded in the failed bits.
        if ((1 << flag & 0x1F) != 0) {
            // Bits 0..4 also go into failed, whatever clipEnabled is, and nothing here clears
            // them.
            failed |= 1 << flag;
        }

        return;
    }


	/**
	 * The first set bit wins, tested in the order 0x800, 0x400, 0x80, 0x100, then 0x20 or 0x40.
	 * lastWidth, lastHeight and resultHasAlpha describe the returned array. A null return means the
	 * image was drawn here, or no effect bit was set.
	 */
	static final int[] applyPixelEffect(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform,
			boolean colorKeyed, boolean useAlpha) {
		resultHasAlpha = colorKeyed;
		lastWidth = width;
		lastHeight = height;
		if ((effectFlags & 0x1d80) != 0) {
			// Transform bit 4 swaps the axes, so width and height are swapped before transforming,
			// leaving the buffer shaped like the rotated image.
			if ((transform & 4) != 0) {
				lastWidth = height;
				lastHeight = width;
				width = lastWidth;
				height = lastHeight;
			}
			pixels = ImageBank.transformPixels(pixels, width, height, transform);
		}
		int[] buffer = ImageBank.createBuffer(pixels, width, height);

		// Scaled drawing with optional alpha, sent to the screen in chunks of rows
		if ((effectFlags & 0x800) != 0) {
			int alphaMode;
			boolean blendAlpha = (alphaMode = ((int[]) null)[0]) == 1 ? false : alphaMode == 2 ? true : useAlpha;
			if (((int[]) null)[1] == 100 && ((int[]) null)[2] == -1) {
				return pixels;
			}
			int scale = ((int[]) null)[1];
			int alpha = ((int[]) null)[2];
			boolean drawAlpha = colorKeyed;
			int length = pixels.length;
			int pos = 0;
			// The scale is a percentage, and +1 keeps the size above zero: width 40 at 50 gives
			// 21.
			int scaledWidth = width * scale / 100 + 1;
			int scaledHeight = height * scale / 100 + 1;
			if (scaledWidth > 0) {
				int rowsPerChunk;
				// The buffer is reused, holding as many whole scaled rows as fit, and is flushed
				// to the screen each time it fills.
				int rowsLeft = rowsPerChunk = buffer.length / scaledWidth;
				int drawY = y;
				int stepX = computeScale(width << 8, scaledWidth << 8);
				int stepY = computeScale(height << 8, scaledHeight << 8);
				if (alpha < 0) {
					int row = 0;
					int srcY = 0;
					while (row < scaledHeight) {
						// srcX and srcY advance in 1/256 source pixel steps; >> 8 takes the whole
						// pixel.
						int rowStart = (srcY >> 8) * width;
						int column = 0;
						int srcX = 0;
						while (column < scaledWidth) {
							int index;
							// The extra row and column from the +1 can reach past the source, and
							// those pixels become fully transparent.
							if ((index = rowStart + (srcX >> 8)) < length) {
								buffer[pos++] = pixels[index];
							} else {
								buffer[pos++] = 0;
							}
							column++;
							srcX += stepX;
						}
						if (--rowsLeft == 0) {
							drawRgbSimple(graphics, buffer, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, drawAlpha);
							drawY += rowsPerChunk;
							rowsLeft = rowsPerChunk;
							pos = 0;
						}
						row++;
						srcY += stepY;
					}
				} else if (!blendAlpha && !drawAlpha) {
					drawAlpha = true;
					int alphaBits = alpha << 24;
					int row = 0;
					int srcY = 0;
					while (row < scaledHeight) {
						int rowStart = (srcY >> 8) * width;
						int column = 0;
						int srcX = 0;
						while (column < scaledWidth) {
							int index;
							if ((index = rowStart + (srcX >> 8)) < length) {
								buffer[pos++] = alphaBits | pixels[index] & 0xffffff;
							} else {
								buffer[pos++] = 0;
							}
							column++;
							srcX += stepX;
						}
						if (--rowsLeft == 0) {
							drawRgbSimple(graphics, buffer, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, true);
							drawY += rowsPerChunk;
							rowsLeft = rowsPerChunk;
							pos = 0;
						}
						row++;
						srcY += stepY;
					}
				} else if (!blendAlpha && drawAlpha) {
					drawAlpha = true;
					int alphaBits = alpha << 24;
					int row = 0;
					int srcY = 0;
					while (row < scaledHeight) {
						int rowStart = (srcY >> 8) * width;
						int column = 0;
						int srcX = 0;
						while (column < scaledWidth) {
							int index;
							if ((index = rowStart + (srcX >> 8)) < length) {
								int rgb;
								// 0xff00ff is the transparent color key
								if ((rgb = pixels[index] & 0xffffff) != 16711935) {
									buffer[pos++] = alphaBits | rgb;
								} else {
									buffer[pos++] = 0;
								}
							} else {
								buffer[pos++] = 0;
							}
							column++;
							srcX += stepX;
						}
						if (--rowsLeft == 0) {
							drawRgbSimple(graphics, buffer, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, true);
							drawY += rowsPerChunk;
							rowsLeft = rowsPerChunk;
							pos = 0;
						}
						row++;
						srcY += stepY;
					}
				} else {
					drawAlpha = true;
					int row = 0;
					int srcY = 0;
					while (row < scaledHeight) {
						int rowStart = (srcY >> 8) * width;
						int column = 0;
						int srcX = 0;
						while (column < scaledWidth) {
							int index;
							if ((index = rowStart + (srcX >> 8)) < length) {
								// Source alpha is scaled by the given alpha: 255 * 128 >> 8 = 127.
								int alphaBits = ((pixels[index] >>> 24) * alpha >> 8 & 0xff) << 24;
								buffer[pos++] = alphaBits | pixels[index] & 0xffffff;
							} else {
								buffer[pos++] = 0;
							}
							column++;
							srcX += stepX;
						}
						if (--rowsLeft == 0) {
							drawRgbSimple(graphics, buffer, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk, true);
							drawY += rowsPerChunk;
							rowsLeft = rowsPerChunk;
							pos = 0;
						}
						row++;
						srcY += stepY;
					}
				}
				// Flush the rows left over from the last, partly filled chunk.
				if (rowsLeft != rowsPerChunk) {
					drawRgbSimple(graphics, buffer, 0, scaledWidth, x, drawY, scaledWidth, rowsPerChunk - rowsLeft, drawAlpha);
				}
			}
			return null;
		}

		// Fixed alpha applied to every pixel
		if ((effectFlags & 0x400) != 0) {
			int alphaMode;
			boolean blendAlpha = (alphaMode = ((int[]) null)[0]) == 1 ? false : alphaMode == 2 ? true : useAlpha;
			int alphaValue = ((int[]) null)[1];
			int count = width * height;
			// Clamp to 0..255 so the value fits the alpha byte.
			int alpha = (alphaValue < 0 ? 0 : alphaValue > 255 ? 255 : alphaValue) & 0xff;
			if (blendAlpha) {
				while (count > 0) {
					count--;
					int alphaBits = ((pixels[count] >>> 24) * alpha >> 8 & 0xff) << 24;
					buffer[count] = pixels[count] & 0xffffff | alphaBits;
				}
			} else if (colorKeyed) {
				int alphaBits = alpha << 24;
				while (count > 0) {
					count--;
					if ((pixels[count] & 0xffffff) != 16711935) {
						buffer[count] = pixels[count] & 0xffffff | alphaBits;
						continue;
					}
					buffer[count] = 0;
				}
			} else {
				int alphaBits = alpha << 24;
				while (count > 0) {
					count--;
					buffer[count] = pixels[count] & 0xffffff | alphaBits;
				}
			}
			// The result now carries per-pixel alpha.
			resultHasAlpha = true;
			return buffer;
		}

		// Grey tones taken from the red channel
		if ((effectFlags & 0x80) != 0) {
			int alphaMode;
			boolean blendAlpha = (alphaMode = ((int[]) null)[0]) == 1 ? false : alphaMode == 2 ? true : useAlpha;
			int amount = ((int[]) null)[2];
			int alpha = ((int[]) null)[1];
			int count = width * height;
			int[] result = buffer;
			if (alpha < 0) {
				if (amount <= 0) {
					while (count != 0) {
						count--;
						int pixel;
						// Green and blue are replaced by red, giving a grey taken from the red
						// channel.
						int red = (pixel = pixels[count]) >> 16 & 0xff;
						result[count] = pixel & ~0xffff | red << 8 | red;
					}
				} else if (amount < 255) {
					while (count != 0) {
						count--;
						int pixel;
						int red = (pixel = pixels[count]) >> 16 & 0xff;
						result[count] = pixel & ~0xffff;
						// amount blends from full grey (0) towards the original colour (255). Red
						// 200, green 100, amount 128 gives 200 + (-100 * 128 >> 8) = 150.
						result[count] |= (red + (((pixel >> 8 & 0xff) - red) * amount >> 8) & 0xff) << 8;
						result[count] |= red + (((pixel & 0xff) - red) * amount >> 8) & 0xff;
					}
				} else {
					// At 255 or more the original pixels come back unchanged.
					result = pixels;
				}
			} else {
				resultHasAlpha = true;
				if (blendAlpha) {
					while (count != 0) {
						count--;
						int red = pixels[count] >> 16 & 0xff;
						result[count] = ((pixels[count] >>> 24) * alpha >> 8 & 0xff) << 24 | red << 16 | red << 8 | red;
					}
				} else if (colorKeyed) {
					int alphaBits = alpha << 24;
					while (count != 0) {
						count--;
						int pixel;
						// Only red and blue are compared here, so any pixel with red and blue both
						// 0xff is treated as the key, whatever its green.
						if (((pixel = pixels[count]) & 0xff00ff) != 16711935) {
							int red = pixel >> 16 & 0xff;
							result[count] = alphaBits | red << 16 | red << 8 | red;
							continue;
						}
						result[count] = 0;
					}
				} else {
					int alphaBits = alpha << 24;
					while (count != 0) {
						count--;
						int red = pixels[count] >> 16 & 0xff;
						result[count] = alphaBits | red << 16 | red << 8 | red;
					}
				}
			}
			return result;
		}

		// Vertical band of solid color over the opaque pixels, fading towards its edges
		if ((effectFlags & 0x100) != 0) {
			int alphaMode;
			boolean blendAlpha = (alphaMode = ((int[]) null)[0]) == 1 ? false : alphaMode == 2 ? true : useAlpha;
			int bandStart = ((int[]) null)[1];
			int bandWidth = ((int[]) null)[2];
			int color = ((int[]) null)[3] & 0xffffff;
			int shift = ((int[]) null)[5];
			// This is the peak band alpha: shift 8 gives 255.
			int maxAlpha = (1 << shift) - 1;
			int pos = 0;
			if (((int[]) null)[4] != 0) {
				// When flag [4] is set, bandStart is taken as an absolute band centre and turned
				// into the band's left column relative to x.
				bandStart = bandStart - x - (bandWidth >> 1);
			}
			// The source is drawn first; the returned band buffer is meant to go over it.
			drawRgbSimple(graphics, pixels, 0, width, x, y, width, height, true);
			if (!blendAlpha) {
				for (int row = 0; row < height; row++) {
					for (int column = 0; column < width; column++) {
						int bandAlpha = 0;
						// Only pixels with non-zero alpha get the band, and the column bandStart
						// itself is excluded by the strict test.
						if (column > bandStart && column < bandStart + bandWidth && (pixels[pos] & ~0xffffff) != 0) {
							int distance = column - (bandStart + (bandWidth >> 1));
							// Alpha falls linearly from maxAlpha at the band centre towards 0 at
							// its edges. With bandWidth 20 and shift 8, distance 5 gives 255 -
							// 1279 / 10 = 128.
							bandAlpha = maxAlpha - (((distance < 0 ? -distance : distance) << shift) - 1) / (bandWidth >> 1);
						}
						buffer[pos] = (bandAlpha & 0xff) << 24 | color;
						pos++;
					}
				}
			} else {
				for (int row = 0; row < height; row++) {
					for (int column = 0; column < width; column++) {
						int bandAlpha = 0;
						if (column > bandStart && column < bandStart + bandWidth && (pixels[pos] & ~0xffffff) != 0) {
							int distance = column - (bandStart + (bandWidth >> 1));
							bandAlpha = maxAlpha - ((distance < 0 ? -distance : distance) << shift) / (bandWidth >> 1);
						}
						buffer[pos] = ((pixels[pos] >>> 24) * bandAlpha >> 8 & 0xff) << 24 | color;
						pos++;
					}
				}
			}
			resultHasAlpha = true;
			return buffer;
		}
		if ((effectFlags & 0x20) != 0) {
			return blendClipped(graphics, pixels, buffer, x, y, width, height, transform, (effectFlags & 0x20) != 0,
					(effectFlags & 0x40) != 0, true);
		}
		if ((effectFlags & 0x40) != 0) {
			return blendClipped(graphics, pixels, buffer, x, y, width, height, transform, (effectFlags & 0x20) != 0,
					(effectFlags & 0x40) != 0, true);
		}
		return null;
	}

	/**
	 * The image is clipped to the graphics clip. Visible rows are read into the buffer and laid
	 * out at full size, then the source is transformed into it.
	 */
	private static int[] blendClipped(Graphics graphics, int[] pixels, int[] buffer, int x, int y, int width, int height,
			int transform, boolean additive, boolean multiply, boolean enabled) {
		int offsetX = 0;
		int offsetY = 0;
		int outWidth = width;
		int outHeight = height;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if ((transform & 4) != 0) {
			outWidth = outHeight;
			outHeight = width;
		}
		int visibleWidth = outWidth;
		int visibleHeight = outHeight;
		if (y + visibleHeight > clipHeight + clipY) {
			visibleHeight = clipHeight + clipY - y;
		}
		if (x + visibleWidth > clipWidth + clipX) {
			visibleWidth = clipWidth + clipX - x;
		}
		if (x < clipX) {
			offsetX = clipX - x;
			visibleWidth -= offsetX;
			x = clipX;
		}
		if (y < clipY) {
			offsetY = clipY - y;
			visibleHeight -= offsetY;
			y = clipY;
		}
		if (outWidth > 0 && visibleWidth > 0) {
			if (outHeight > 0 && visibleHeight > 0) {
				if (prepareRegions) {
					getImageRgb(null, buffer, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
				}
				// Spread the visible rows back to their places in the full-size buffer
				if (visibleWidth != outWidth || visibleHeight != outHeight) {
					// Rows arrive packed at visibleWidth stride, and every row's target index is
					// at or past its source index, so copying from the last row upward never
					// overwrites a row not yet moved.
					for (int row = visibleHeight - 1; row >= 0; row--) {
						System.arraycopy(buffer, row * visibleWidth, buffer, offsetX + (row + offsetY) * outWidth, visibleWidth);
					}
				}
				// Bits 1 and 2 reverse rows or columns. With bit 4 set, the axes are swapped, so
				// bit 1 picks the row direction and bit 2 the column direction.
				if ((transform & 4) != 0) {
					int rowStart = 0;
					int rowEnd = outHeight;
					int rowStep = 1;
					if ((transform & 1) != 0) {
						rowStart = outHeight - 1;
						rowEnd = -1;
						rowStep = -1;
					}
					int lastColumn = outWidth - 1;
					int columnStep = -outHeight;
					int columnStart = (outWidth - 1) * outHeight;
					if ((transform & 2) != 0) {
						columnStep = outHeight;
						columnStart = 0;
					}
					int srcRowStep = rowStep;
					int srcRowStart = rowStart;
					if (additive) {
						blendAdd(pixels, srcRowStart, columnStart, srcRowStep, buffer, rowStart, rowStep, rowEnd, lastColumn, columnStep);
					}
					if (multiply) {
						blendMultiply(pixels, srcRowStart, columnStart, srcRowStep, buffer, rowStart, rowStep, rowEnd, lastColumn, columnStep);
					}
				} else {
					int rowStart = 0;
					int rowEnd = outHeight;
					int rowStep = 1;
					if ((transform & 2) != 0) {
						rowStart = outHeight - 1;
						rowEnd = -1;
						rowStep = -1;
					}
					int lastColumn = outWidth - 1;
					int columnStep = 1;
					int columnStart = 0;
					if ((transform & 1) != 0) {
						columnStep = -1;
						columnStart = outWidth - 1;
					}
					int srcRowStep = rowStep * width;
					int srcRowStart = rowStart * width;
					if (additive) {
						blendAdd(pixels, srcRowStart, columnStart, srcRowStep, buffer, rowStart, rowStep, rowEnd, lastColumn, columnStep);
					}
					if (multiply) {
						blendMultiply(pixels, srcRowStart, columnStart, srcRowStep, buffer, rowStart, rowStep, rowEnd, lastColumn, columnStep);
					}
				}
				// Records the output size; resultHasAlpha false marks this result.
				lastWidth = outWidth;
				lastHeight = outHeight;
				resultHasAlpha = false;
				return buffer;
			}
			// Nothing is visible, so the source is returned untouched.
			return pixels;
		}
		return pixels;
	}

	// direction: 4 right to left, 8 left to right, 16 bottom to top, 32 top to bottom
	public static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int direction) {
		int fromRed = fromColor >> 16 & 0xff;
		int fromGreen = fromColor >> 8 & 0xff;
		int fromBlue = fromColor & 0xff;
		int toRed = toColor >> 16 & 0xff;
		int toGreen = toColor >> 8 & 0xff;
		int toBlue = toColor & 0xff;
		int deltaRed = toRed - fromRed;
		int deltaGreen = toGreen - fromGreen;
		int deltaBlue = toBlue - fromBlue;
		int right = x + width - 1;
		int bottom = y + height - 1;
		int red = fromRed << 16;
		int green = fromGreen << 16;
		int blue = fromBlue << 16;
		// Right to left starts at the right edge with fromColor.
		if (direction == 4) {
			int span = right - x;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int column = right; column >= x; column--) {
				screenGraphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
				drawLine(screenGraphics, column, y, column, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
			return;
		}
		if (direction == 8) {
			int span = right - x;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int column = x; column <= right; column++) {
				screenGraphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
				drawLine(screenGraphics, column, y, column, bottom);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
			return;
		}
		if (direction == 16) {
			int span = bottom - y;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int row = bottom; row >= y; row--) {
				screenGraphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
				drawLine(screenGraphics, x, row, right, row);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
			return;
		}
		if (direction == 32) {
			int span = bottom - y;
			int stepRed = (deltaRed << 16) / span;
			int stepGreen = (deltaGreen << 16) / span;
			int stepBlue = (deltaBlue << 16) / span;
			for (int row = y; row <= bottom; row++) {
				screenGraphics.setColor(0xff000000 | red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
				drawLine(screenGraphics, x, row, right, row);
				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}
		}
	}

	// Antialiased line whose alpha runs from startAlpha to endAlpha
	private static void drawGradientLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int startAlpha,
			int endAlpha) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		// The longer axis drives the loop, so each step moves one pixel along it.
		if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
			// The endpoints are swapped so the loop runs upward; the alphas swap too, so each
			// alpha stays with its own endpoint.
			if (x2 < x1) {
				int swap = x1;
				x1 = x2;
				x2 = swap;
				swap = y1;
				y1 = y2;
				y2 = swap;
				swap = startAlpha;
				startAlpha = endAlpha;
				endAlpha = swap;
			}
			int spanX = x2 - x1;
			int spanY = y2 - y1;
			int slope = 0;
			if (spanX != 0) {
				slope = (spanY << 16) / spanX;
			}
			// lineY starts one slope step past y1 and keeps 16 fractional bits. The loop stops
			// before x2, so the end pixel is not drawn.
			int lineY = (y1 << 16) + slope;
			int alphaStep = 0;
			if (spanX != 0) {
				alphaStep = (endAlpha - startAlpha << 16) / spanX;
			}
			int[] pair = ImageBank.getSpanBuffer(null);
			// Alpha is kept in 16.16 so small per-step changes still add up.
			int alpha = startAlpha << 16;
			for (int column = x1; column < x2; column++) {
				int row = lineY >> 16;
				int fraction = lineY & 0xffff;
				// Coverage is split across the two pixels either side of the line. The weight
				// (0..255) times alpha in 16.16 puts roughly weight*alpha/256 in the top byte: 255
				// * (255 << 16) leaves 254 there, and the mask keeps only that byte.
				pair[0] = ((65535 - fraction) >> 8) * alpha & ~0xffffff | color;
				pair[1] = (fraction >> 8) * alpha & ~0xffffff | color;
				drawRgbTransformed(graphics, pair, 0, 1, column, row, 1, 2, true, true, 0, -1);
				lineY += slope;
				alpha += alphaStep;
			}
			return;
		}
		if (y2 < y1) {
			int swap = x1;
			x1 = x2;
			x2 = swap;
			swap = y1;
			y1 = y2;
			y2 = swap;
			swap = startAlpha;
			startAlpha = endAlpha;
			endAlpha = swap;
		}
		int spanX = x2 - x1;
		int spanY = y2 - y1;
		int slope = 0;
		if (spanY != 0) {
			slope = (spanX << 16) / spanY;
		}
		int lineX = (x1 << 16) + slope;
		int alphaStep = 0;
		if (spanY != 0) {
			alphaStep = (endAlpha - startAlpha << 16) / spanY;
		}
		int alpha = startAlpha << 16;
		int[] pair = ImageBank.spanBuffer;
		for (int row = y1; row < y2; row++) {
			int column = lineX >> 16;
			int fraction = lineX & 0xffff;
			pair[0] = ((65535 - fraction) >> 8) * alpha & ~0xffffff | color;
			pair[1] = (fraction >> 8) * alpha & ~0xffffff | color;
			drawRgbTransformed(graphics, pair, 0, 2, column, row, 2, 1, true, true, 0, -1);
			lineX += slope;
			alpha += alphaStep;
		}
	}
}
