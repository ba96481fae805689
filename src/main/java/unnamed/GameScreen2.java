/*
 * Runs a top-down stealth level. loadLevel builds the tile, item and object layers along with
 * actors, guards, gates, goals and triggers. Each update then moves the player or a free camera
 * cursor, runs enemy patrol, investigate and chase states, bullets and guard vision cones, and
 * raises an alarm that fails the level at 100. An integer state selects the mode: setState sets
 * soft keys, viewport and dialogs for it, update and handleInput advance it, and paint draws it.
 * Drawing is incremental: markDirty and other code set entries of visited, drawTiles redraws only
 * those tiles unless GameMidlet.redraw is set, and paint clears the grid every frame. Puzzles and
 * terminals run as a separate Screen in currentScreen under state 3, and when they finish their
 * 6667 or 6668 result is applied to gates, goals or the alarm.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State values handled here: 0 play, 1 camera panning, 2 tool menu, 3 sub-screen, 4 two-option
 * panel, 5 trigger text, 6 story pages, 7 results, 8 start countdown, 9 continue prompt, 11 name
 * entry, 12 resume panel, 13 game finished, 14 final story, 15 puzzle prompt, 6667 won and 6668
 * failed. Many fields are static, so they outlive an instance; initLevel and loadLevel reset the
 * ones a level uses.
 */
public final class GameScreen2 implements Screen {

    /** Current game state */
    public int state;

    // --- Camera viewport (changes based on state) ---
    /** Viewport top edge Y coordinate */
    private static int viewY      = 84;
    /** Viewport bottom edge Y coordinate */
    private static int viewBottom = 220;
    /** Viewport height in pixels */
    private static int viewHeight = 136;
    /** Viewport left edge X coordinate */
    private static int viewX      = 0;
    /** Viewport right edge X coordinate */
    private static int viewRight   = 240;
    /** Viewport width in pixels */
    private static int viewWidth   = 240;

    // --- HUD / stats ---
    /** Set while the player stands on an ice tile (shortens enemy sight) */
    private boolean onIce = false;
    /** Player health remaining */
    private static int lives = 5;
    /** Alarm level; the level fails at 100 */
    private static int alarm = 0;
    /** Frames remaining for alarm flash animation */
    private int alarmFlash;
    /** Score of the last finished level */
    private static int score;
    /** Text id shown in the message panel */
    public int panelText;
    /** Selected entry of the yes/no message panel */
    public static int menuCursor     = 0;
    /** Game state to return to from the resume panel */
    public int returnState;
    /** Height and width of item icons */
    public static int iconSize;

    // --- Tile grid and map data ---
    /** Tiles that must be redrawn this frame */
    public boolean[][] visited;
    /** Draw buffer width * height (larger viewport for camera panning) */
    public int drawWidth, drawHeight;
    /** Number of columns/rows visible in viewport */
    public int visibleCols, visibleRows;
    /** Camera world position [x, y] */
    private static int[] camera           = new int[2];
    /** Camera target position [x, y] — smoothly moves towards this */
    private static int[] cameraTarget     = new int[2];
    /** Camera movement speed per frame [dx, dy] */
    private static int[] cameraStep       = new int[2];
    /** Smoothing shift amount (3 = normal, 0 = snap to position) */
    private static int cameraShift  = 0;
    /** Sub-pixel offset within current tile [x, y] */
    public int camOffsetX, camOffsetY;
    /** Current tile column/row camera is on */
    public int camCol, camRow;
    /** Track previous offsets to detect movement */
    public int prevCamCol, prevCamRow;
    /**
     * moveCamera copies the current offset or tile index into these fields just before recomputing
     * it, then compares old and new to decide whether a redraw is needed.
     */
    public int prevOffsetX, prevOffsetY;
    /**
     * moveCamera raises this flag when the camera crosses a tile column or row. It starts true.
     */
    public boolean cameraMoved = true;
    /** Level walls and floor tiles */
    public byte[][] levelTiles;
    /** Item overlay tiles */
    public byte[][] levelItems;
    /** Object tiles: spawn points, NPCs, exits */
    public byte[][] levelObjects;
    /** Flood-fill distance map for enemy pathfinding */
    public byte[][] distances;
    /**
     * rows and cols are the size of the tile layer. mapWidth and mapHeight are those counts times
     * 24, the tile size in pixels used throughout, and they bound the camera, the focus point and
     * actor positions.
     */
    public int rows, cols, mapWidth, mapHeight;
    /** Position the camera follows */
    public int[] focusPos = new int[2];
    /** Tap position [x, y] */
    public int[] tapPos   = new int[2];
    /** Tap ripple animation offset */
    public int rippleOffset;
    /** Number of tap ripple animation frames */
    public int rippleFrames;
    /** Flag: a tap is in progress */
    public boolean tapPending = false;
    /** All actors (player, allies, enemies, npc) */
    public Actor[] actors;
    /** Player actor */
    public Actor player;
    /** Actor next to the player that can be interacted with */
    public Actor interactActor;
    /** Actor animation data */
    public short[] animData = null;
    /** Sprite frame clip data: x, y, w, h per frame */
    public short[] frameData = null;
    /** Projectile tracking */
    public boolean[] bulletActive = new boolean[10];
    /**
     * Bullet slot i is described by index i of each of these parallel arrays, and bulletActive
     * marks it as in use. Positions are world pixels.
     */
    public int[]     bulletX      = new int[10];
    public int[]     bulletY      = new int[10];
    /**
     * Holds a direction index into the GameMidlet.dirs pairs. drawBullets draws an even direction
     * as 1x2 pixels and an odd one as 2x1.
     */
    public int[]     bulletDir    = new int[10];
    /**
     * Counts frames since spawning. collideActor ignores bullets aged 0 or 1, so a shot has moved
     * twice before it can hit anything, which keeps it clear of the shooter whose box it starts
     * in.
     */
    public int[]     bulletAge    = new int[10];
    /**
     * Set from spawnBullet's type argument. collideActor applies damage only when the value is 0,
     * which is what every call in this class passes.
     */
    public int[]     bulletLife   = new int[10];
    /** Guards detection and alert flags */
    public boolean[] alerted;
    /**
     * alerted means the guard's vision has already raised the alarm during the current sweep step.
     * guardDown means a tap switched the guard off, which stops its sweep and vision for the rest
     * of the level.
     */
    public boolean[] guardDown;
    /** Guards position and vision animation */
    public int[]     guardX, guardY, guardPhase;
    /** Countdown before guards update vision */
    public int       waitTimer;
    /** Closed gates that can be unlocked with keys */
    public int[] gateCol, gateRow, gateAnim, gateColor;
    /** Current interaction type (-1 = none) */
    public int interactType = -1;
    /** Index of the gate or trigger the player interacts with */
    public int autoIndex;
    /** Items lying on the map */
    public int[] itemCol, itemRow, itemType;
    /** Number of items lying on the map */
    public int itemCount;
    /** Active sub-screen */
    public static Screen currentScreen;
    /** Notification text and remaining display frames */
    public static int messageText, messageTimer;
    /** Level table used in tutorial mode: tile, item and object grids and sequence index */
    public static final int[][] tutorialLevels =
    {
        { 0, 1, 2,  35},
    };
    /** Text pages and their images for the story reader */
    public int[] msgEntries;
    /**
     * msgEntries[i] is the text id of story page i, and msgNpcIndices[i] is the image index
     * painted with it; the value 48 selects the sliced picture in paint. Both arrays are filled
     * from a sequence in loadLevel, and again for the closing pages in setState(14).
     */
    public int[] msgNpcIndices;
    /** Current page of the story reader */
    public int msgIndex;
    /** Level goals: type, position and linked goal */
    public int[] goalCol, goalRow;
    /**
     * Goal type per goal, as tested in this class: 1 reach a tile, 2 switches on camera mode, 3
     * all talkers reach an exit, 4 all active enemies down, 5 all marked actors down, 6 open the
     * object on the goal tile.
     */
    public int[] itemTarget;
    /**
     * For types 1 and 6, the index of another goal that must be done first. -1 means there is no
     * such goal.
     */
    public int[] goalAlt;
    /**
     * The level is won once every entry is true; see allTargetsDone.
     */
    public boolean[] goalDone;
    /** Message triggers: position, text, icon and shown flag */
    public int[] triggerCol, triggerRow, triggerText, triggerIcon;
    /**
     * Set once a trigger's text has been shown, so each trigger fires at most once per level.
     */
    public boolean[] triggerDone;
    /** Current level index */
    public static int levelNo = 0;
    /** Set until the level is initialised after loading */
    public boolean startState = true;
    /** Remote attack marker position */
    public int attackX, attackY;
    /** Flag: remote attack marker is placed */
    public boolean attackActive = false;
    /** Time limit total of the level */
    public static int timeLimit = 120;
    /** Clock shown on the level start screen */
    public static int[] timeStrArr = {0, 0, 0};
    /** Elapsed time */
    public int[] subclockMin = {0, 0, 0};
    /** Flag: particle effect is currently active */
    public boolean particleActive = false;
    /** Particle effect color */
    public int particleType;
    /** Particle arrays (16 particles for explosion flash) */
    public int[] particleX, particleY, particleDX, particleDY, particleLife;
    /** Flag: level is loaded and ready to play */
    public boolean levelReady = false;
    /** Countdown of the level start screen */
    public int countdown;
    /** Level is played in camera mode with the player walking by itself */
    public static boolean cameraMode = false;
    /** Camera pan speed (accelerates while a direction is held) */
    private int moveAnim = 2;
    /** Last direction pressed (for hold-acceleration) */
    private int heldDirection = -2;
    /** Save slot for name entry (-1 = none) */
    public int saveSlot = -1;
    /** Pulse size of the goal markers */
    public int pulseTicks = 22;
    /** Number of item upgrades given at level start */
    public int upgradeCount;
    /** Flag: tap hit a target */
    public boolean tapConsumed = false;
    /** Flag: display sequence has been requested */
    public boolean scriptLoaded = false;
    /** Scratch buffer for building message strings without allocation */
    public static StringBuffer scratch = new StringBuffer();
    /** HUD display buffer */
    public static StringBuffer hudBuffer = new StringBuffer();
    /** Flood-fill BFS queue (parallel arrays for row, column, distance) */
    public byte[] queueRow  = new byte[64];
    /**
     * Together with queueRow, these arrays form a 64-entry circular queue for floodFill. A pending
     * cell's row, column and distance share one index.
     */
    public byte[] queueCol  = new byte[64];
    public byte[] queueDist = new byte[64];
    /** Cooldown to prevent rapid alert calls */
    private int callCooldown;
    /** Tool names for the selection menu */
    public static final int[] stageNames = {52, 53, 54, 55, 56, 57, 58, 60, 59};
    /** Item type names for notifications */
    public static final int[] itemNames = {73, 71, 74, 75, 76};
    /** Highlighted tool in the selection menu */
    public static int stageCursor = 0;
    /** Selected tool */
    public static int stage = 0;

    /**
     * Only the sixteen particle slots are sized here. Level arrays are allocated per level by
     * loadLevel, which runs only after the loading pass in update has finished.
     */
    public GameScreen2()
    {
        particleX    = new int[16];
        particleY    = new int[16];
        particleDX   = new int[16];
        particleDY   = new int[16];
        particleLife = new int[16];
    }
    /**
     * While a sub-screen is running (state 3) it owns the display, so it is told to show itself
     * again. Otherwise the whole game view is flagged for a full redraw.
     */
    public final void onShow() {
        if (state == 3) {
            currentScreen.onShow();
        } else {
            GameMidlet.fullRedraw = true;
            GameMidlet.redraw     = true;
        }
    }
    /**
     * Opens the tool selection menu with the cursor on the tool already selected, so confirming
     * without moving keeps the current choice.
     */
    public final void restart() {
            setState(2);
            stageCursor = stage;
            GameMidlet.fullRedraw = true;
            GameMidlet.redraw     = true;
    }
    /**
     * Resets per-level state and loads level levelNo, then moves on to the story pages (tutorial)
     * or the start countdown. It is called after the first load, on retry, on continue and when
     * advancing a level, so anything a level changes must be reset here or in loadLevel.
     */
    private void initLevel() {
        // Reset all camera state
        camOffsetX = 0;
        camOffsetY = 0;
        camCol = 0;
        camRow = 0;
        // The previous values become -1 while the current ones are 0; moveCamera overwrites them
        // with the current values before its next comparison.
        prevOffsetX = -1;
        prevCamRow = -1;
        prevCamCol = -1;
        prevOffsetY = -1;
        // Camera and target start at the origin. loadLevel then snaps the camera onto the player
        // as soon as it finds the start object.
        camera[0] = 0;
        camera[1] = 0;
        cameraTarget[0] = 0;
        cameraTarget[1] = 0;
        GameMidlet.fullRedraw = true;
        GameMidlet.redraw = true;

        // Clearing startState stops update from calling initLevel again when a later loading pass
        // ends.
        startState = false;
        subclockMin[0] = 0;
        subclockMin[1] = 0;
        subclockMin[2] = 0;
        // The clock, the notification and the remote marker belong to one level and would
        // otherwise carry over from a retried or previous level.
        messageTimer = 0;
        messageText = 0;
        attackActive = false;

        // The animation and frame tables are read once and kept across levels. setAnim and
        // drawActorSprite index into them by offset.
        if (animData == null) {
            animData = GameMidlet.readSequence("/anim.bin", 1);
        }

        // All ten bullet slots are freed, so no shot from the previous attempt keeps flying.
        for (int i = 0; i < 10; i++) {
            bulletActive[i] = false;
        }

        if (frameData == null) {
            frameData = GameMidlet.readSequence("/anim.bin", 0);
        }

        // Create the player actor
        player = new Actor();
        // A fresh player replaces the old one, dropping carried counters, path history and state.
        // loadLevel positions it and puts it into actors.
        setAnim(player, 0);

        // lives is per-level health, separate from GameMidlet.lives, the continues shown in the
        // HUD. Alarm and score also start from zero on every level.
        lives = 5;
        alarm = 0;
        score = 0;

        // Icons in images[37] are square frames stacked vertically, so this width is also the
        // frame height used by every icon offset.
        iconSize = GameMidlet.images[37].getWidth();

        // These are the same defaults setState(0) uses: a 240x136 view whose top edge is at y 84.
        viewY = 84;
        viewBottom = 220;
        viewHeight = 136;
        viewX = 0;
        viewRight = 240;
        viewWidth = 240;

        // Tile drawing covers the view plus two extra tiles in each direction, to allow for the
        // sub-tile offset. With the default view this gives 288x184 pixels, which is 12 columns
        // and 7 rows, since 184/24 rounds down.
        drawWidth = viewWidth + 48;
        drawHeight = viewHeight + 48;
        visibleCols = drawWidth / 24;
        visibleRows = drawHeight / 24;

        // loads level from file
        loadLevel(levelNo);

        // The tutorial goes straight to its story pages. A normal level shows the countdown first,
        // and update switches to the pages when it ends.
        setState(MenuScreen.leaving ? 6 : 8);

    }
    /**
     * Breadth-first fill of distances from tile (col, row). The target gets 1 and each passable
     * orthogonal neighbour gets one more than the tile it was reached from, so steerActor can walk
     * downhill toward the target. Tiles that are never reached stay -1.
     */
    private void floodFill(int col, int row) {
        // Mark all as unvisited (-1)
        for (int i = 0; i < this.rows; i++) {
            // Every cell is reset first, so a fill never mixes in distances from an earlier
            // target.
            for (int j = 0; j < this.cols; j++) {
                distances[i][j] = -1;
            }
        }

        // No target: only clear the map
        if (col == -1 && row == -1) {
            // loadLevel calls this with (-1, -1) only to initialise the freshly allocated map to
            // -1.
            return;
        }

        // BFS flood fill from target outward
        queueRow[0] = (byte)row;
        // The start tile is queued with distance 1 whatever its own tile value is; only its
        // neighbours are tested for passability.
        queueCol[0] = (byte)col;
        queueDist[0] = 1;

        // qHead is the next entry to read and qTail the next free one; the queue is empty when the
        // two are equal.
        int qHead = 0;
        int qTail = 1;

        while (qHead != qTail) {
            byte cy = queueRow[qHead];
            byte cx = queueCol[qHead];
            byte cd = queueDist[qHead];
            // Both indices wrap at 64, the size of the queue arrays.
            if (++qHead >= 64) {
                qHead = 0;
            }

            // A cell's distance is written when it is dequeued and stays -1 until then. That is
            // why the scan of pending entries below is needed to keep a cell from being queued
            // twice.
            distances[cy][cx] = cd;
            byte nextDist = (byte)(cd + 1);

            // Try 4 directions
            for (int d = 0; d < 4; d++) {
                // dirIndex gives the order in which the four directions are tried. dirs stores an
                // (x, y) step pair per direction at 2*dir and 2*dir+1.
                int dir = GameMidlet.dirIndex[d];
                int ny = cy + GameMidlet.dirs[(dir << 1) + 1];
                int nx = cx + GameMidlet.dirs[dir << 1];

                // Neighbours outside the grid are skipped; distances has the same size as
                // levelTiles.
                if (ny < 0 || ny >= distances.length ||
                    nx < 0 || nx >= distances[0].length) {
                    continue;
                }
                // Passable: outside the wall range 66..139 and not empty
                int tile = levelTiles[ny][nx] & 0xFF;
                // A neighbour is passable when its unsigned tile value is non-zero and outside
                // 66..139. It is taken only if it has no distance yet.
                if ((tile < 66 || tile >= 140) &&
                    tile > 0 &&
                    distances[ny][nx] == -1) {
                    // Check not already in queue
                    boolean notQueued = true;
                    // Scans the pending entries from head to tail with wrap-around: when q reaches
                    // 64 it is set to -1, so the loop's q++ makes it 0. Example: head 62 and tail
                    // 2 scan entries 62, 63, 0 and 1.
                    for (int q = qHead; q != qTail; q++) {
                        if (q >= 64)
                        {
                            q = -1;
                            continue;
                        }
                        if (ny == queueRow[q] && nx == queueCol[q]) {
                            notQueued = false;
                        }
                    }
                    // A newly queued neighbour carries a distance one greater than the current
                    // cell's.
                    if (notQueued) {
                        queueRow[qTail] = (byte)ny;
                        queueCol[qTail] = (byte)nx;
                        queueDist[qTail] = nextDist;
                        if (++qTail >= 64) {
                            qTail = 0;
                        }
                    }
                }
            }
        }
    }
   /**
    * Reads the three byte grids and the sequence of level levelNo. A first pass over the objects
    * counts them so the actor, guard, gate and item arrays get exact sizes, a second pass fills
    * those arrays, and the sequence then supplies story pages, timing, goals, triggers and
    * starting items.
    */
   private void loadLevel(int levelNo) {
        levelTiles   = null;
        levelItems   = null;
        levelObjects = null;
        distances    = null;
        visited      = null;
        actors       = null;
        // The old level's arrays are released and a collection is requested before the new grids
        // are read, so the two levels need not be in memory at the same time.
        System.gc();

        // paint draws nothing while this flag is false.
        levelReady = false;

        // Each table row holds the tile grid id, the item grid id, the object grid id and the
        // sequence id.
        int[][] levelFiles = MenuScreen.leaving ? tutorialLevels : GameCanvas.levelTable;
        levelTiles = GameMidlet.loadByteGrid("/levels.bin", levelFiles[levelNo][0]);
        rows = levelTiles.length;
        cols = levelTiles[0].length;
        // distances and visited take the tile layer's size. The item and object layers are indexed
        // with the same row and column.
        distances = new byte[rows][cols];
        floodFill(-1, -1);
        mapWidth = cols * 24;
        mapHeight = rows * 24;
        levelItems = GameMidlet.loadByteGrid("/levels.bin", levelFiles[levelNo][1]);
        visited = new boolean[rows][cols];
        levelObjects = GameMidlet.loadByteGrid("/levels.bin", levelFiles[levelNo][2]);

        // First pass: count objects
        int actorCount = 0, guardCount = 0, doorCount = 0;
        itemCount = 0;
        for (int r = 0; r < levelObjects.length; r++) {
            for (int c = 0; c < levelObjects[r].length; c++) {
                // Object bytes are read unsigned and shifted by 152, so a stored 152 gives code 0.
                // Codes not listed in the switch are ignored.
                int obj = (levelObjects[r][c] & 0xFF) - 152;
                switch (obj) {
                    // Codes 2..17 are enemies that carry one counter each. They fall through into
                    // case 1, so each one also reserves an item slot, which setActorState fills
                    // when the enemy is downed and drops what it carries.
                    case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 9:
                    case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17:
                        actorCount++;
                        // these actors carry an item that can drop later
                    case 1:
                        itemCount++;
                        break;
                    // Plain enemies, puzzle enemies, talkers, the marked actor (51) and the player
                    // start (53..56) need an actor slot but no item slot.
                    case 27: case 28: case 29: case 30: case 31: case 32: case 33: case 34:
                    case 35: case 36: case 37: case 38: case 51: case 53: case 54: case 55: case 56:
                        actorCount++;
                        break;
                    // Gate codes 43..48 take one gate entry each. Code 52 is a guard.
                    case 43: case 44: case 45: case 46: case 47: case 48: doorCount++; break;
                    case 52: guardCount++; break;
                    default: break;
                }
            }
        }
        // The player takes the actor slot counted for its start object, so a level needs exactly
        // that object for the actor array to hold it.
        actors       = new Actor[actorCount];
        guardX       = new int[guardCount];
        guardY       = new int[guardCount];
        guardPhase   = new int[guardCount];
        alerted      = new boolean[guardCount];
        guardDown    = new boolean[guardCount];
        gateCol      = new int[doorCount];
        gateRow      = new int[doorCount];
        gateAnim     = new int[doorCount];
        gateColor    = new int[doorCount];
        itemCol      = new int[itemCount];
        itemRow      = new int[itemCount];
        itemType     = new int[itemCount];

        // Second pass: populate
        int ai = 0, ti = 0, di = 0;
        // Restarted so that it counts loose items only. The capacity reserved for carried items
        // stays free at the end of the arrays for later drops.
        itemCount = 0;
        for (int r = 0; r < levelObjects.length; r++) {
            for (int c = 0; c < levelObjects[r].length; c++) {
                int obj = (levelObjects[r][c] & 0xFF) - 152;
                switch (obj) {
                    case 1:
                        itemCol[itemCount] = c;
                        itemRow[itemCount] = r;
                        itemType[itemCount] = 0;
                        itemCount++;
                        break;
                    // In each four-code group the offset from the first code picks the facing:
                    // (obj - first + 5) & 3 maps the four codes to directions 1, 2, 3, 0 (code 2
                    // gives 5 & 3 = 1). seedX and seedY record the home position used by state 13
                    // and by the snap-back.
                    case 2: case 3: case 4: case 5:
                    {
                        actors[ai] = new Actor();
                        actors[ai].x = actors[ai].seedX = c * 24;
                        actors[ai].y = actors[ai].seedY = r * 24;
                        actors[ai].active = true;
                        // This group carries counter 3, which gate 44 consumes in handleAction; it
                        // is dropped when the enemy goes down.
                        actors[ai].counters[3] = 1;
                        actors[ai].dir = obj - 2 + 5 & 3;
                        actors[ai].homeDir = actors[ai].dir;
                        ai++;
                        break;
                    }
                    case 6: case 7: case 8: case 9:
                    {
                        actors[ai] = new Actor();
                        actors[ai].x = actors[ai].seedX = c * 24;
                        actors[ai].y = actors[ai].seedY = r * 24;
                        actors[ai].active = true;
                        // This group carries counter 2, which gate 45 consumes.
                        actors[ai].counters[2] = 1;
                        actors[ai].dir = obj - 6 + 5 & 3;
                        actors[ai].homeDir = actors[ai].dir;
                        ai++;
                        break;
                    }
                    case 10: case 11: case 12: case 13:
                    {
                        actors[ai] = new Actor();
                        actors[ai].x = actors[ai].seedX = c * 24;
                        actors[ai].y = actors[ai].seedY = r * 24;
                        actors[ai].active = true;
                        // This group carries counter 4, which gate 46 consumes.
                        actors[ai].counters[4] = 1;
                        actors[ai].dir = obj - 10 + 5 & 3;
                        actors[ai].homeDir = actors[ai].dir;
                        ai++;
                        break;
                    }
                    case 14: case 15: case 16: case 17:
                    {
                        actors[ai] = new Actor();
                        actors[ai].x = actors[ai].seedX = c * 24;
                        actors[ai].y = actors[ai].seedY = r * 24;
                        actors[ai].active = true;
                        // This group carries counter 1, which gate 47 consumes.
                        actors[ai].counters[1] = 1;
                        actors[ai].dir = obj - 14 + 5 & 3;
                        actors[ai].homeDir = actors[ai].dir;
                        ai++;
                        break;
                    }
                    case 27: case 28: case 29: case 30:
                    {
                        actors[ai] = new Actor();
                        actors[ai].x = actors[ai].seedX = c * 24;
                        actors[ai].y = actors[ai].seedY = r * 24;
                        actors[ai].active = true;
                        // Plain enemy with no counters.
                        actors[ai].dir = obj - 27 + 5 & 3;
                        actors[ai].homeDir = actors[ai].dir;
                        ai++;
                        break;
                    }
                    case 31: case 32: case 33: case 34:
                    {
                        actors[ai] = new Actor();
                        actors[ai].x = actors[ai].seedX = c * 24;
                        actors[ai].y = actors[ai].seedY = r * 24;
                        actors[ai].active = true;
                        // When this actor goes down it opens the puzzle prompt (state 15), once.
                        actors[ai].startsPuzzle = true;
                        // These codes are four above the plain group, so subtracting 27 instead of
                        // 31 gives the same result after & 3. Code 31 gives 9 & 3 = 1, the same as
                        // 5 & 3.
                        actors[ai].dir = obj - 27 + 5 & 3;
                        actors[ai].homeDir = actors[ai].dir;
                        ai++;
                        break;
                    }
                    case 35: case 36: case 37: case 38:
                    {
                        actors[ai] = new Actor();
                        // Talkers get no seed position and stay inactive, so the enemy AI in
                        // updateActor skips them. They wait in state 15 until the player talks to
                        // them.
                        actors[ai].x = c * 24;
                        actors[ai].y = r * 24;
                        actors[ai].talker = true;
                        actors[ai].active = false;
                        actors[ai].dir = obj - 35 + 5 & 3;
                        setActorState(actors[ai], 15);
                        ai++;
                        break;
                    }
                    // gateColor keeps the object code 43..48, which paint maps to a fill colour.
                    case 43: case 44: case 45: case 46: case 47: case 48:
                        gateCol[di] = c;
                        gateRow[di] = r;
                        gateColor[di] = obj;
                        gateAnim[di] = 0;
                        di++;
                        break;
                    // The marked actor is active, so it can be alerted like an enemy. It starts in
                    // state 15, which updateActor's switch does nothing with, so it stands still
                    // until alertAt or another call changes its state.
                    case 51:
                    {
                        actors[ai] = new Actor();
                        actors[ai].x = actors[ai].seedX = c * 24;
                        actors[ai].y = actors[ai].seedY = r * 24;
                        actors[ai].marked = true;
                        actors[ai].dir = 2;
                        actors[ai].active = true;
                        actors[ai].homeDir = actors[ai].dir;
                        setActorState(actors[ai], 15);
                        ai++;
                        break;
                    }
                    // Guards are not actors. They are only a pixel position and flags, handled by
                    // updateGuards and drawGuards.
                    case 52:
                        guardX[ti] = c * 24;
                        guardY[ti] = r * 24;
                        alerted[ti] = false;
                        guardDown[ti] = false;
                        ti++;
                        break;
                    case 53: case 54: case 55: case 56:
                    {
                        // The player starts here facing (obj - 53 + 5) & 3, and the focus point
                        // starts on it.
                        player.x = c * 24;
                        player.y = r * 24;
                        focusPos[0] = player.x;
                        focusPos[1] = player.y;
                        player.dir = obj - 53 + 5 & 3;
                        // Snap the camera onto the player
                        int savedShift = cameraShift;
                        // With a shift of 0, moveCamera covers the whole distance in one call, so
                        // the first frame already shows the player. The previous smoothing value
                        // is restored afterwards.
                        cameraShift = 0;
                        moveCamera();
                        cameraShift = savedShift;
                        // The player is also an entry of actors, so the per-actor update,
                        // collision, sorting and drawing loops include it.
                        actors[ai] = player;
                        ai++;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Sequence layout as read below: page count, then one (image, text) pair per page; extra
        // seconds; first clock value; goal count and four shorts per goal; trigger count and four
        // shorts per trigger; upgrade count and one (slot, amount) pair per upgrade.
        short[] msg = GameMidlet.readSequence("/seq.bin", levelFiles[levelNo][3]);

        int idx = 1;
        short msgCount = msg[0];
        msgEntries = new int[msgCount];
        msgNpcIndices = new int[msgCount];
        // Each page is stored image first, then text id.
        for (int i = 0; i < msgCount; i++) {
            msgNpcIndices[i] = msg[idx++];
            msgEntries[i]    = msg[idx++];
        }

        // Time limit in seconds: 120 plus the stored extra. updateTimer fails the level once
        // elapsed seconds exceed it.
        timeLimit = msg[idx++] + 120;

        // Start value for the clock shown by the countdown state. update's case 8 ticks this array
        // every frame.
        timeStrArr[0] = msg[idx++];
        timeStrArr[1] = 59;
        timeStrArr[2] = 57;

        // Level goals
        short goalCount = msg[idx++];
        itemTarget = new int[goalCount];
        goalCol = new int[goalCount];
        goalRow = new int[goalCount];
        goalAlt = new int[goalCount];
        goalDone = new boolean[goalCount];
        // Camera mode is re-derived for each level: it is on when any goal has type 2.
        cameraMode = false;
        for (int i = 0; i < goalCount; i++) {
            itemTarget[i] = msg[idx++]; // goal type
            cameraMode |= (itemTarget[i] == 2);
            goalCol[i] = msg[idx++];
            goalRow[i] = msg[idx++];
            goalAlt[i]  = msg[idx++];       // linked goal (-1 = always active)
            goalDone[i] = false;
        }

        // Message triggers
        short triggerCount = msg[idx++];
        triggerCol = new int[triggerCount];
        triggerRow = new int[triggerCount];
        triggerIcon = new int[triggerCount];
        triggerText = new int[triggerCount];
        triggerDone = new boolean[triggerCount];
        // Each trigger is read as text id, column, row and icon image index; an icon of -1 makes
        // paint use image 43.
        for (int i = 0; i < triggerCount; i++) {
            triggerText[i] = msg[idx++];
            triggerCol[i]  = msg[idx++];
            triggerRow[i]  = msg[idx++];
            triggerIcon[i] = msg[idx++];
            triggerDone[i] = false;
        }

        // Starting item upgrades
        upgradeCount = msg[idx++];
        // Each upgrade adds its amount to one player counter. setState(0) adds an extra soft key
        // when there is more than one upgrade.
        for (int i = 0; i < upgradeCount; i++) {
            short slot = msg[idx++];
            short amount = msg[idx++];
            player.counters[slot] += amount;
        }

        // Select the first owned tool from slot 6 on
        stage = 6;
        // Walks from slot 6 upward to the first non-zero counter, wrapping from the end to slot 5.
        // Example: counters 6 and 7 at zero and 8 non-zero give stage 8. The loop needs at least
        // one non-zero counter from slot 5 up to end.
        while (player.counters[stage] == 0) {
            stage++;
            if (stage >= player.counters.length) {
                stage = 5;
            }
        }

        levelReady = true;

        // In camera mode the player walks by itself. updateActor moves talkers in state 0 along
        // arrow tiles, and this flag makes the player one of them.
        if (cameraMode) {
            player.talker = true;
        }

    }

    /**
     * The game screen never reports itself finished; it leaves through resumeGame or the menu
     * instead.
     */
    public final boolean isFinished() {
        return false;
    }
    /**
     * Switches mode and sets up what the new mode needs: soft keys, viewport, help text and
     * dialogs. Every call forces a full redraw and hides the HUD while the case runs; at the end
     * the HUD is shown unless the case cleared the local flag.
     */
    public final void setState(int state) {
        GameMidlet.fullRedraw = true;
        GameMidlet.redraw     = true;
        // GameMidlet.hudVisible stays false while the case runs and is set from the local flag at
        // the end.
        GameMidlet.hudVisible = false;
        boolean hudVisible = true;
        this.state = state;
        switch (this.state) {
            case 0: {
                // Playing mode - default layout
                GameMidlet.helpTextId = 180;

                // Any particle effect is cut off when play resumes.
                particleActive = false;
                for (int i = 0; i < 16; i++) {
                    particleLife[i] = 0;
                }
                // Restores the full play viewport that state 1 shrinks.
                viewY = 84; viewBottom = 220; viewHeight = 136;
                viewX = 0; viewRight = 240; viewWidth = 240;
                // The player returns to idle unless carrying (5) or hit (2), so resuming does not
                // drop a carried actor or cancel a hit.
                if (player.state != 5 && player.state != 2) {
                    setActorState(player, 0);
                }
                // Smooth camera again, moving an eighth of the remaining gap per frame (see
                // moveCamera), aimed at the player.
                cameraShift = 3;
                focusPos[0] = player.x; focusPos[1] = player.y;
                // While assets are loading the soft keys are left alone; update sets them once
                // loading ends.
                if (!GameMidlet.loading) {
                    if (upgradeCount > 1)
                    {
                        GameCanvas.setSoftKey(72, 0);
                    }
                    else
                    {
                        GameCanvas.clearSoftKeys();
                    }
                    GameCanvas.setSoftKey(4, 1);
                }
                // Any tap still in progress from camera mode is dropped.
                tapPending = false;
                rippleOffset = 0;
                break;
            }
            case 1: {
                // Camera panning - smaller viewport
                GameMidlet.helpTextId = 180;
                // In this mode the camera snaps straight to the cursor.
                cameraShift = 0;
                // A smaller 192x88 view, inset 24 pixels from the left and right edges, with its
                // top edge at 108. This leaves room for the viewfinder drawn by drawFrame.
                viewY = 108; viewBottom = 196; viewHeight = 88;
                viewX = 24; viewRight = 216; viewWidth = 192;
                // In camera mode the first soft key is removed. This matches handleInput, which
                // lets the 131072 key leave state 1 only when cameraMode is off.
                if (cameraMode) {
                    GameCanvas.clearSoftKeys();
                } else {
                    GameCanvas.setSoftKey(0, 0);
                }
                GameCanvas.setSoftKey(4, 1);
                break;
            }

            case 2: {
                // Tool selection menu
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(3, 0);
                break;
            }
            case 3: {
                // Sub-screen active - full screen takeover
                GameMidlet.openMenu();
                GameMidlet.switchPending = false;
                break;
            }
            case 4: {
                // Message panel with two options
                GameCanvas.clearSoftKeys();
                GameMidlet.openMenu();
                GameCanvas.setSoftKey(4, 1);
                break;
            }
            case 5: {
                // Message trigger text
                hudVisible = false;
                GameMidlet.openMenu();
                // The trigger's text is copied into scratch before showDialog. autoIndex must
                // point at the trigger, as collideActor sets it before switching here.
                scratch.setLength(0);
                scratch.append(BitmapFont.getString(triggerText[autoIndex]));
                GameMidlet.showDialog(8, GameMidlet.screenWidth >> 4, scratch, 49);
                break;
            }
            case 6: {
                // Story pages before the level
                msgIndex = 0;
                // Page 0 is shown first; handleInput's case 6 advances msgIndex.
                hudVisible = false;
                scratch.setLength(0);
                scratch.append(BitmapFont.getString(msgEntries[msgIndex]));
                GameMidlet.showDialog(10, GameMidlet.screenWidth >> 4, scratch, 49);
                break;
            }
            case 7: {
                // Level results
                hudVisible = false;
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(3, 0);
                // Elapsed seconds are taken from the minute and second entries of the level clock.
                int usedTime = subclockMin[1] * 60 + subclockMin[2];
                int alarmScore = 10 * (100 - alarm);
                int livesForScore = lives > 5 ? 5 : lives;
                // Score is the remaining share of the time limit scaled to 1000, plus 100 per life
                // (capped at 5), plus 10 per alarm point below 100. Example: limit 150 s, 60 s
                // used, 3 lives, alarm 20 gives 90*1000/150 = 600, plus 300, plus 800, for a total
                // of 1700.
                score = (timeLimit - usedTime) * 1000 / timeLimit + livesForScore * 100 + alarmScore;
                if (!MenuScreen.leaving) {
                    // The ten-thousands digit is compared before and after adding the score, and
                    // one continue is added when it grows. Example: 9500 + 1700 = 11200 crosses
                    // 10000, so GameMidlet.lives goes up by one.
                    int oldTenThousands = GameMidlet.money / 10000;
                    GameMidlet.money += score;
                    // Extra life for every 10000 points
                    if (oldTenThousands < GameMidlet.money / 10000)
                    {
                        GameMidlet.lives++;
                    }
                    // The level counter advances and progress is saved only outside the tutorial.
                    GameMidlet.level++;
                    GameMidlet.saveProgress();
                }

                break;
            }
            case 8: {
                // Level start countdown
                hudVisible = false;
                GameCanvas.clearSoftKeys();
                // Frame count for about four seconds: with 100 ms frames, 3999/100 = 39.
                countdown = 3999 / GameMidlet.frameMillis;
                if (SoundPlayer.enabled) GameMidlet.sound.playOnce(2);
                GameMidlet.resetClock();
                break;
            }
            case 9: {
                // Continue? after all lives are lost
                hudVisible = false;
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(23, 0);
                GameCanvas.setSoftKey(24, 1);
                break;
            }
            case 11: {
                // Name entry
                hudVisible = false;
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(3, 0);
                // Clears the name buffer. pauseRequested stays false until handleText stores a
                // name.
                MenuScreen.tapBuffer.setLength(0);
                MenuScreen.pauseRequested = false;
                break;
            }
            case 12: {
                // Resume panel
                hudVisible = false;
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(23, 0);
                GameCanvas.setSoftKey(24, 1);
                break;
            }
            case 13: {
                // Game finished
                hudVisible = false;
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(3, 0);
                // Looks up the save slot this money total goes into, for the name entry;
                // showResultPage treats -1 as no slot. Continues and level then reset for a new
                // game.
                saveSlot = MenuScreen.findOrInsertSlot(GameMidlet.money);
                GameMidlet.lives = 3;
                GameMidlet.level = 0;
                GameMidlet.saveProgress();
                break;
            }
            case 14: {
                // Final story pages
                short[] resultSeq = GameMidlet.readSequence("/seq.bin", 56);
                // Same page layout as in loadLevel, read from sequence 56 for the closing story.
                int ri = 1;
                short rc = resultSeq[0];
                msgEntries = new int[rc];
                msgNpcIndices = new int[rc];
                for (int i = 0; i < rc; i++) {
                    msgNpcIndices[i] = resultSeq[ri++];
                    msgEntries[i]    = resultSeq[ri++];
                }
                msgIndex = 0;
                hudVisible = false;
                scratch.setLength(0);
                scratch.append(BitmapFont.getString(msgEntries[msgIndex]));
                GameMidlet.showDialog(10, GameMidlet.screenWidth >> 4, scratch, 49);
                break;
            }
            case 15: {
                GameMidlet.openMenu();
                scratch.setLength(0);
                // Puzzle prompt opened when a startsPuzzle actor goes down. Confirming it in
                // handleInput starts the board.
                scratch.append(BitmapFont.getString(222));
                GameMidlet.showDialog(8, GameMidlet.screenWidth >> 4, scratch, 49);
                break;
            }

            // Level won / level failed
            case 6667:
            // The won and failed screens share soft keys. paint draws their title box from
            // GameMidlet.alertText, which callers set next to the setState call.
            case 6668: {
                hudVisible = false;
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(3, 0);
                break;
            }
            default:
                break;
        }
        // Hint text is hidden together with the HUD.
        GameMidlet.hudVisible = hudVisible;
        if (!hudVisible) {
            GameMidlet.hintVisible = false;
        }
    }
    public final int getState() {
        return this.state;
    }
    /**
     * Per-frame logic. It runs the asset loading pass first, then pause requests and confirmation
     * of the results screen, and then dispatches on state: sub-screen, countdown, name entry, won
     * screen, or the default branch that reads input and simulates the level.
     */
    public final void update() {
        // Request the display sequence once
        if (!scriptLoaded) {
            // Sequence 29 lists the assets this screen needs. When it is not the one already
            // cached, the cache is cleared and reloaded, and the loading pass below works through
            // it.
            short[] displaySeq = GameMidlet.readSequence("/seq.bin", 29);
            if (!GameMidlet.hasCachedSequence(displaySeq)) {
                GameMidlet.clearCache();
                GameMidlet.applySequence(displaySeq);
                GameMidlet.sequenceDirty = true;
                GameMidlet.hudVisible = false;
            }
            // The loading pass starts once, on the first update; scriptLoaded keeps it from
            // starting again.
            GameMidlet.loading = true;
            scriptLoaded = true;
        }
        if (GameMidlet.loading) {
            // Each frame advances loading by one step until GameMidlet.loading drops.
            GameMidlet.tick();
            if (!GameMidlet.loading) {
                // After a successful load the soft keys are restored (or the sub-screen is shown
                // again), and the level is built if it has not started yet. A failed load closes
                // the game.
                if (GameMidlet.assetsReady) {
                    if (state != 3 && state != 8)
                    {
                        if (upgradeCount > 1)
                        {
                            GameCanvas.setSoftKey(72, 0);
                        }
                        else
                        {
                            GameCanvas.clearSoftKeys();
                        }
                        // The second soft key is set only once a level exists.
                        if (!startState) GameCanvas.setSoftKey(4, 1);
                    }
                    else
                    {
                        currentScreen.onShow();
                    }
                    if (startState) initLevel();
                    else {
                        GameMidlet.fullRedraw = true;
                        GameMidlet.redraw     = true;
                    }
                } else {
                    GameMidlet.closeGame();
                }
            }
        } else {
            // A pause request hands control back to the menu, except in the tool menu, story,
            // dialog, resume and end-of-game states, which are menus themselves.
            if (GameMidlet.paused &&
                this.state != 2 &&
                this.state != 6 &&
                this.state != 13 &&
                this.state != 14 &&
                this.state != 12 &&
                this.state != 5)
            {
                MenuScreen.instance.returnFrom(this);
                return;
            }
            // The 262144 key pauses the game. Among the states setState handles, this happens only
            // in 0, 1, 2 and 4.
            if (GameCanvas.isPressedNow(262144) != 0 &&
                this.state != 5 &&
                this.state != 15 &&
                this.state != 6 &&
                this.state != 13 &&
                this.state != 14 &&
                this.state != 8 &&
                this.state != 9 &&
                this.state != 11 &&
                this.state != 12 &&
                this.state != 6667 &&
                this.state != 6668 &&
                this.state != 7 &&
                this.state != 3)
            {
                GameMidlet.pause();
                return;
            }
          // Results screen and tutorial failure: confirm to continue
          if ((this.state == 6668 && MenuScreen.leaving)
                 || this.state == 7)
             {
              // handled means the confirmation should leave the game for the menu.
              boolean handled = false;
                // 131088 is the sum of the 131072 and 16 masks that are used alone elsewhere.
                if (GameCanvas.isPressedNow(131088) != 0)
                {
                    // Outside the tutorial, confirming the results loads the next level, or the
                    // closing story once the level table is exhausted.
                    if (!MenuScreen.leaving && this.state == 7)
                    {
                        ++levelNo;
                        if (levelNo < GameCanvas.levelTable.length)
                        {
                            initLevel();
                        }
                        else
                        {
                            setState(14);
                        }
                    }
                    else
                    {
                        // In the tutorial, both the results screen and a failure return to the
                        // menu.
                        handled = true;
                    }
                }
                if (handled) {
                    GameCanvas.clearSoftKeys();
                    resumeGame();
                }
                // These states process nothing else this frame.
                return;
            }
            switch (this.state) {
                case 3: {
                    // Sub-screen active (shop, puzzle, etc.) - delegate everything
                    currentScreen.update();
                    // The sub-screen owns input and drawing until it reports itself finished. Its
                    // state then tells success (6667) or failure (6668).
                    if (currentScreen.isFinished()) {
                        GameMidlet.elapsedMillis = GameCanvas2.elapsedMillis();
                        int result = currentScreen.getState();
                        if (result == 6667) {
                            // Success on a gate interaction (44..48 with a gate index) starts the
                            // gate's opening animation. interactType is cleared so the choice is
                            // not reused.
                            if (interactType != -1 && interactType != -2 && interactType != -3 && autoIndex != -1)
                            {
                                // Open the gate
                                interactType = -1;
                                gateAnim[autoIndex] = 1;
                            }
                            else if (interactType == -3) {
                                // -3 is the puzzle from a downed puzzle actor. Success recounts
                                // every unfinished defeat-all goal and shows either goal done or
                                // the number of enemies still standing.
                                for (int i = 0; i < itemTarget.length; i++) {
                                    if (!goalDone[i] && itemTarget[i] == 4) {
                                        int remaining = 0;
                                        goalDone[i] = true;
                                        for (int j = 0; j < actors.length; j++) {
                                            // An enemy counts as remaining while it is active and
                                            // not down.
                                            if (actors[j].active && actors[j].state != 3) {
                                                goalDone[i] = false;
                                                remaining++;
                                            }
                                        }
                                        // Show remaining count or clear message
                                        if (goalDone[i]) {
                                            messageTimer = 20;
                                            messageText = 98;
                                        } else {
                                            messageTimer = 20;
                                            // The count goes into font macro 1 for text 106 to
                                            // display.
                                            GameMidlet.font.macros[1].setLength(0);
                                            GameMidlet.font.macros[1].append(remaining);
                                            messageText = 106;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // Remove the opened object in front of the player
                                int targetCol = (player.x + 12) / 24 +
                                                GameMidlet.dirs[player.dir << 1];
                                // Any other success (terminals 58..61 and the floor board -2)
                                // targets the tile in front of the player: its centre tile plus
                                // the facing step.
                                int targetRow = (player.y + 12) / 24 +
                                                GameMidlet.dirs[(player.dir << 1) + 1];

                                // The opened object disappears from the object layer.
                                levelObjects[targetRow][targetCol] = 0;

                                // An open-object goal on that tile is done if its linked goal is
                                // done or it has none.
                                for (int i = 0; i < goalDone.length; i++) {
                                    if (!goalDone[i] && itemTarget[i] == 6 &&
                                        targetCol == goalCol[i] &&
                                        targetRow == goalRow[i] &&
                                        (goalAlt[i] == -1 || goalDone[goalAlt[i]])) {
                                        goalDone[i] = true;
                                        messageTimer = 20;
                                        messageText = 98;
                                    }
                                }
                            }
                        } else if (result == 6668) {
                            // Failing a gate or terminal puzzle raises the alarm by 20 and draws
                            // enemies within 100 pixels to the player.
                            if (interactType != -2 && interactType != -3) {
                                addAlarm(20);
                                alertAt(player.x, player.y, 100);
                            } else {
                                // Failing the floor board (-2) or the downed-actor puzzle (-3)
                                // removes the object ahead and puts the player into the hit state.
                                // The hit animation leads to the down state, which fails the
                                // level.
                                int targetCol = (player.x + 12) / 24 +
                                                GameMidlet.dirs[player.dir << 1];
                                int targetRow = (player.y + 12) / 24 +
                                                GameMidlet.dirs[(player.dir << 1) + 1];

                                levelObjects[targetRow][targetCol] = 0;
                                setActorState(player, 2);
                            }
                        }
                        // Return to game
                        currentScreen = null;
                        // The sub-screen may have replaced cached assets, so the display sequence
                        // is checked and reloaded if needed before play resumes.
                        short[] displaySeq = GameMidlet.readSequence("/seq.bin", 29);
                        if (!GameMidlet.hasCachedSequence(displaySeq)) {
                            GameMidlet.clearCache();
                            GameMidlet.applySequence(displaySeq);
                            GameMidlet.sequenceDirty = true;
                            GameMidlet.fullRedraw = true;
                            GameMidlet.redraw     = true;
                        }
                        setState(0);
                        GameMidlet.refresh();
                    }
                    return;
                }
                case 8: {
                    // When the countdown reaches zero the story pages start. Otherwise the clock
                    // ticks and is formatted into textBuffer, which paint's case 8 draws centred.
                    if (countdown == 0) {
                        setState(6);
                        return;
                    }
                    --countdown;
                    GameMidlet.tickClock(timeStrArr, 0);
                    GameMidlet.textBuffer.setLength(0);
                    GameMidlet.bigFont.appendTimeFull(timeStrArr[0], timeStrArr[1], timeStrArr[2], GameMidlet.textBuffer);
                    return;
                }
                case 11: {
                    handleText();
                    return;
                }
                case 6667: {
                    if (GameCanvas.isPressedNow(131088) != 0) {
                        setState(7);
                    }
                    return;
                }
               default: {
                    // handleInput may change the state. Only play (0) and camera (1) go on to the
                    // simulation below.
                    handleInput();

                    if (this.state != 0 && this.state != 1 && this.state != 11) {
                        return;
                    }

                    if (this.state == 1) {
                        // Camera panning: focus follows the cursor
                        int cx = focusPos[0];
                        // In camera mode tapPos follows the cursor only while the cursor lies
                        // inside the map minus a margin, so a cursor pushed past the edge leaves
                        // the tap point at the last valid spot.
                        int cy = focusPos[1];
                        if (cx >= 24 && cx < mapWidth - 24) tapPos[0] = cx;
                        if (cy > 0 && cy < mapHeight - 24) tapPos[1] = cy;
                        focusPos[0] = tapPos[0];
                        // While a tap animates, the focus is offset vertically by rippleOffset.
                        focusPos[1] = tapPos[1] - rippleOffset;
                        // A tap plays out over several updates: rippleOffset goes 8, 0, -8, and on
                        // the following frame the tap ends.
                        if (tapPending) {
                            if (rippleOffset > -8) {
                                rippleOffset -= 8;
                            } else {
                                tapPending = false;
                                rippleOffset = 0;
                                // A tap that hit no actor or guard makes a burst and a noise at
                                // the tap point, drawing enemies within 100 pixels.
                                if (!tapConsumed) {
                                    spawnBurst(tapPos[0], tapPos[1], 0x02EF53, -1);
                                    alertAt(tapPos[0], tapPos[1], 100);
                                }
                                tapConsumed = false;
                            }
                        }
                        // rippleFrames counts down the viewfinder flash drawn by drawFrame.
                        // handleAction accepts no new tap until it reaches zero.
                        if (rippleFrames > 0) {
                            rippleFrames--;
                            GameMidlet.redraw = true;
                        }
                    } else {

                        // The player is stepped toward the focus point that handleInput moved.
                        // moveActor may refuse the step or slide it, so the focus is then reset to
                        // where the player actually is.
                        moveActor(player, focusPos[0], focusPos[1]);
                        focusPos[0] = player.x;
                        focusPos[1] = player.y;
                    }

                    moveCamera();

                    // Goal marker pulse
                    pulseTicks--;
                    // Cycles from 10 down to 0 and wraps, so the markers pulse with a period of 11
                    // frames.
                    if (pulseTicks < 0) pulseTicks = 10;

                    // Actor visibility
                    for (int i = 0; i < actors.length; i++) {
                        // An actor is visible when its 24x24 box overlaps the camera rectangle.
                        // paint draws only visible actors, and outside camera mode reachedTarget
                        // requires it.
                        actors[i].visible = actors[i].x + 24 > camera[0] &&
                                           actors[i].y + 24 > camera[1] &&
                                           actors[i].x < camera[0] + viewWidth &&
                                           actors[i].y < camera[1] + viewHeight;
                    }
                    // Update actors
                    for (int i = 0; i < actors.length; i++) {
                        // Each actor moves first, then resolves hits and interactions at its new
                        // position.
                        updateActor(actors[i]);
                        collideActor(actors[i]);
                    }
                    // Sorting by y after movement lets paint draw lower actors over higher ones.
                    sortActors();
                    // Gate opening animation
                    for (int i = 0; i < gateCol.length; i++) {
                        // Once started, a gate's animation runs 1..12 and each step redraws its
                        // tile. 0 means closed and 12 fully open.
                        if (gateAnim[i] > 0 && gateAnim[i] < 12) {
                            gateAnim[i]++;
                            visited[gateRow[i]][gateCol[i]] = true;
                        }
                    }
                    for (int i = 0; i < 10; i++) {
                        if (bulletActive[i]) {
                            bulletAge[i]++;
                            int oldX = bulletX[i], oldY = bulletY[i];
                            // Bullets move 12 pixels per frame along their direction.
                            bulletX[i] += GameMidlet.dirs[bulletDir[i] << 1] * 12;
                            bulletY[i] += GameMidlet.dirs[(bulletDir[i] << 1) + 1] * 12;

                            // The tile tested uses the bullet's x and its y plus 12.
                            int tileCol = bulletX[i] / 24;
                            int tileRow = (bulletY[i] + 12) / 24;
                            // Hitting a wall (tile value 67..139) makes a burst and a noise that
                            // draws enemies within 100 pixels.
                            if ((levelTiles[tileRow][tileCol] & 0xFF) > 66 &&
                                (levelTiles[tileRow][tileCol] & 0xFF) < 140)
                            {
                                spawnBurst(bulletX[i], bulletY[i], 0x02EF53, -1);
                                alertAt(bulletX[i], bulletY[i], 100);
                                bulletActive[i] = false;
                            }

                            // Closed gates stop bullets
                            for (int j = 0; j < gateAnim.length; j++ )
                            {
                                // A closed gate on the bullet's tile stops it without a burst.
                                if (gateCol[j] == tileCol && gateRow[j] == tileRow && gateAnim[j] == 0)
                                {
                                    bulletActive[i] = false;
                                }
                            }
                            // The dirty area for a bullet uses its drawn size. Both the new and
                            // the old position are marked, so the previous dot is erased.
                            int w, h;
                            if ((bulletDir[i] & 1) == 0) {
                                w = 1; h = 2;
                            } else {
                                w = 2; h = 1;
                            }
                            markDirty(bulletX[i], bulletY[i], w, h);
                            markDirty(oldX, oldY, w, h);
                        }
                    }
                    updateGuards();
                    // Particle update
                    if (particleActive) {
                        // particleActive stays true while any particle still has life after this
                        // step.
                        GameMidlet.redraw = true;
                        particleActive = false;
                        for (int t = 0; t < 16; t++) {
                            particleX[t] += particleDX[t];
                            particleY[t] += particleDY[t];
                            particleLife[t]--;
                            if (particleLife[t] > 0) particleActive = true;
                        }
                    }
                    // alertAt's cooldown and the alarm gauge flash count down once per frame.
                    if (callCooldown > 0) callCooldown--;
                    if (alarmFlash > 0) alarmFlash--;

                    // The level clock runs only while playing or panning and not paused.
                    if ((this.state == 0 || this.state == 1) && !GameMidlet.paused) {
                        updateTimer();
                    }

                    // Notification auto-dismiss timer
                    if (messageTimer > 0) {
                        messageTimer--;
                        // When a notification expires, a full redraw removes it.
                        if (messageTimer == 0) {
                            GameMidlet.redraw = true;
                            GameMidlet.fullRedraw = true;
                        }
                    }

                    // All goals done: level won
                    if (allTargetsDone() && this.state != 13 && this.state != 11)
                    {
                        // The win check comes before the alarm check, so if both happen in the
                        // same frame the failed state is the one left set.
                        setState(6667);
                        GameMidlet.alertText = 104;
                    }

                    // Full alarm: level failed
                    if (alarm >= 100 && this.state != 11)
                    {
                        GameMidlet.alertText = 91;
                        setState(6668);
                    }
                    break;
                }
            }

        }
    }

    /**
     * Reads keys for the current state. Menu-like states handle their own keys and return. Play
     * (0) and camera (1) fall through to the movement code at the end, which moves the focus point
     * by speed pixels or calls handleAction.
     */
    private void handleInput() {
        // speed stays 0 in any other player state, so a player who is shooting or hit does not
        // move.
        int speed = 0;
        switch (this.state) {
            case 0: {
                // An idle player moves 4 pixels per frame, a carrying one 2.
                if (player.state == 0) speed = 4;
                else if (player.state == 5) speed = 2;
                // The 131072 key cycles to the next owned tool from slot 5 upward, with the same
                // wrap-around as loadLevel's first pick.
                if (GameCanvas.isPressedNow(131072) != 0) {
                    // Cycle to the next owned tool
                    stage++;
                    if (stage >= player.counters.length) stage = 5;
                    while (player.counters[stage] == 0) {
                        stage++;
                        if (stage >= player.counters.length) stage = 5;
                    }
                    GameMidlet.redraw = true;
                    GameMidlet.fullRedraw = true;
                }
                break;
            }
            case 1: {
                // Track held state for acceleration
                int held = GameCanvas.isHeld(4) != 0 ? 1
                        : GameCanvas.isHeld(8) != 0 ? 3
                        : GameCanvas.isHeld(1) != 0 ? 0
                        : GameCanvas.isHeld(2) != 0 ? 2 : -1;
                // Holding the same direction adds 1 per frame up to 8; anything else subtracts 1
                // per frame down to 2. Example: holding for six frames from 2 reaches 8.
                if (heldDirection == held && held != -1) {
                    // Same direction held - accelerate
                    if (moveAnim < 8) {
                        moveAnim++;
                    }
                } else {
                    // New direction or released - slow down
                    moveAnim--;
                    if (moveAnim < 2) {
                        moveAnim = 2;
                    }
                }
                heldDirection = held;
                speed = moveAnim;
                // Outside camera mode, the 131072 key ends panning and returns to play.
                if (!cameraMode && GameCanvas.isPressedNow(131072) != 0) {
                    setState(0);
                    return;
                }
                break;
            }
            case 2: {
                // Tool selection menu
                if (GameCanvas.isPressedNow(2) != 0) {
                    // The 2 key steps to the previous owned tool, wrapping from slot 5 to the last
                    // slot.
                    GameMidlet.redraw = true;
                    stageCursor--;
                    if (stageCursor < 5) stageCursor = player.counters.length - 1;
                    while (player.counters[stageCursor] == 0) {
                        stageCursor--;
                        if (stageCursor < 5) stageCursor = player.counters.length - 1;
                    }
                    return;
                }
                // The 1 key steps to the next owned tool, wrapping from the last slot to 5.
                if (GameCanvas.isPressedNow(1) != 0) {
                    GameMidlet.redraw = true;
                    stageCursor++;
                    if (stageCursor >= player.counters.length) stageCursor = 5;
                    while (player.counters[stageCursor] == 0) {
                        stageCursor++;
                        if (stageCursor >= player.counters.length) stageCursor = 5;
                    }
                    return;
                }
                // The 131072 key leaves the menu for play or camera mode. The highlighted tool is
                // not applied; only the 16 key below stores it.
                if (GameCanvas.isPressedNow(131072) != 0) {
                    GameMidlet.resume();
                    if (cameraMode) {
                        setState(1);
                    } else {
                        setState(0);
                    }
                    GameMidlet.pause();
                    return;
                }
                if (GameCanvas.isPressedNow(16) != 0) {
                    // Select stores the highlighted tool, and the menu stays open.
                    stage = stageCursor;
                    GameMidlet.redraw = true;
                    GameMidlet.fullRedraw = true;
                }
                return;
            }
            case 4:
            {
                if (!GameMidlet.menuOpen) GameMidlet.openMenu();
                // The 1 key selects the first option and the 2 key the second; the 16 key
                // confirms.
                if (GameCanvas.isPressedNow(1) != 0) {
                    menuCursor = 0;
                    return;
                }
                if (GameCanvas.isPressedNow(2) != 0) {
                    menuCursor = 1;
                    return;
                }
                if (GameCanvas.isPressedNow(16) == 0) {
                    return;
                }
                // The second option closes the panel. The first opens the puzzle for the gate
                // type, using the harder variant after level 10.
                if (menuCursor == 1) {
                    setState(0);
                } else {
                    // Launch the sub-screen of the interaction
                    GameMidlet.clearCache();
                    GameCanvas.clearSoftKeys();
                    Screen nextScreen;
                    switch (interactType) {
                        case 44:
                            GameMidlet.helpTextId = 178;
                            GameScreen.difficulty = (levelNo > 10) ? 2 : 0;
                            nextScreen = new GameScreen();
                            break;
                        case 45:
                            GameMidlet.helpTextId = 177;
                            nextScreen = new GameScreen3();
                            break;
                        case 46:
                            GameMidlet.helpTextId = 175;
                            MapScreen.mode = (levelNo > 10) ? 2 : 0;
                            nextScreen = new MapScreen();
                            break;
                        case 47:
                            GameMidlet.helpTextId = 179;
                            nextScreen = new SequenceScreen();
                            break;
                        case 48:
                            GameMidlet.helpTextId = 176;
                            Board.variant = (levelNo > 10) ? 2 : 0;
                            nextScreen = new Board();
                            break;
                        // An interaction type that is not a gate opens nothing and leaves the
                        // panel up.
                        default:
                            return;
                    }
                    // From now on setState(3) forwards update and paint to the new screen.
                    currentScreen = nextScreen;
                    setState(3);
                }
                return;
            }
            case 5:
            case 6:
            case 14: {
                if (!GameMidlet.menuOpen) GameMidlet.openMenu();

                // Acts only once GameMidlet reports the dialog transition as done.
                if (GameMidlet.isTransitionDone()) {
                    if (this.state != 6 && this.state != 14) {
                        // The message trigger is marked as shown, so collideActor does not open it
                        // again.
                        triggerDone[autoIndex] = true;
                    } else {
                        // Story pages advance one at a time until the last one.
                        if (msgIndex < msgEntries.length - 1) {
                            // More pages - show next one
                            msgIndex++;
                            scratch.setLength(0);
                            scratch.append(BitmapFont.getString(msgEntries[msgIndex]));
                            GameMidlet.showDialog(10, GameMidlet.screenWidth >> 4, scratch, 49);
                            return;
                        }

                        if (!GameMidlet.paused) {
                            // After the closing story the game-finished screen follows. After a
                            // level's opening story, the level clock restarts.
                            if (this.state == 14) {
                                setState(13);
                                return;
                            }
                            GameMidlet.resetClock();
                        }
                    }
                    // The paused flag is saved around resume, so returning to play keeps a pause
                    // that was already set.
                    boolean wasPaused = GameMidlet.paused;
                    GameMidlet.resume();
                    if (cameraMode) {
                        setState(1);
                    } else {
                        setState(0);
                    }
                    if (wasPaused) GameMidlet.pause();
                }

                return;
            }
           case 9:
           {
                // Continue? - yes restarts the level, no ends the game
                if (GameCanvas.isPressedNow(131072) != 0) {
                    // Continuing resets continues to 3 and costs 2500 money, not going below zero,
                    // then restarts the level.
                    GameMidlet.lives = 3;
                    GameMidlet.money -= 2500;
                    if (GameMidlet.money < 0) GameMidlet.money = 0;
                    initLevel();
                    return;
                }
                // Declining records the money total in a save slot, resets the level counter and
                // ends the game.
                if (GameCanvas.isPressedNow(262144) != 0) {
                    GameCanvas.clearSoftKeys();
                    saveSlot = MenuScreen.findOrInsertSlot(GameMidlet.money);
                    GameMidlet.level = 0;
                    GameMidlet.saveProgress();
                    showResultPage();
                }
                return;
            }
            case 11:
                return;
            case 12: {
                // Confirming leaves for the menu; the other key returns to returnState.
                if (GameCanvas.isPressedNow(131072) != 0) {
                    resumeGame();
                    return;
                }
                if (GameCanvas.isPressedNow(262144) != 0) {
                    GameMidlet.resume();
                    setState(returnState);
                    GameMidlet.pause();
                }
                return;
            }
            case 13:
            {
                if (GameCanvas.isPressedNow(131088) != 0)
                {
                    showResultPage();
                }
                return;
            }
            case 15: {
                // 393232 is 262144 + 131072 + 16. interactType -3 tells update's sub-screen result
                // handling that this board came from a downed puzzle actor.
                if (GameCanvas.isPressedNow(393232) != 0) {
                    interactType = -3;
                    GameMidlet.helpTextId = 176;
                    Board.variant = (levelNo > 10) ? 2 : 0;
                    currentScreen = new Board();
                    setState(3);
                }
                return;
            }
            case 6668:{
                // Level failed - retry with one life less
                if (GameCanvas.isPressedNow(131088) != 0 && !MenuScreen.leaving) {
                    // Outside the tutorial, a retry spends one continue. With none left, the
                    // continue prompt opens.
                    if (GameMidlet.lives > 0)
                    {
                        GameMidlet.lives--;
                        initLevel();
                        return;
                    }
                    setState(9);
                }
                return;
            }
            default:
                return;
        }

        // Move the focus point
        if (GameCanvas.isHeld(4) != 0) {
            // Only one axis moves per frame, tested left, right, up, down in that order. The focus
            // may go up to 32 pixels past the map, the same margin moveCamera allows.
            focusPos[0] -= speed;
            if (focusPos[0] < -32) focusPos[0] = -32;
        } else if (GameCanvas.isHeld(8) != 0) {
            focusPos[0] += speed;
            if (focusPos[0] >= mapWidth + 32) focusPos[0] = mapWidth + 32 - 1;
        } else if (GameCanvas.isHeld(1) != 0) {
            focusPos[1] -= speed;
            if (focusPos[1] < -32) focusPos[1] = -32;
        } else if (GameCanvas.isHeld(2) != 0) {
            focusPos[1] += speed;
            if (focusPos[1] >= mapHeight + 32) focusPos[1] = mapHeight + 32 - 1;
        } else if (GameCanvas.isPressedNow(16) != 0) {
            // The 16 key acts only when no direction is held.
            handleAction();
        }
    }
    /**
     * Handles the 16 key in play or camera mode: a tap in camera mode, otherwise the current
     * interaction if there is one, else the selected tool.
     */
    private void handleAction() {
        if (this.state == 1) {
            // A new tap starts only after the previous flash has ended; update then plays it out
            // over the following frames.
            if (rippleFrames == 0) {
                tapPending = true;
                rippleOffset = 8;
                rippleFrames = 4;
            }
            return;
        }
        switch (interactType) {
            case 44:
                // Gates consume the matching key
                if (player.counters[3] != 0) {
                    // Gate 44 takes one counter 3 and starts opening. Without one, panel 51 with
                    // two options opens (state 4).
                    player.counters[3]--;
                    gateAnim[autoIndex] = 1;
                    return;
                }
                panelText = 51;
                setState(4);
                return;
            case 45:
                // Gates 45, 46 and 47 use counters 2, 4 and 1 in the same way.
                if (player.counters[2] != 0) {
                    player.counters[2]--;
                    gateAnim[autoIndex] = 1;
                    return;
                }
                panelText = 51;
                setState(4);
                return;
            case 46:
                if (player.counters[4] != 0) {
                    player.counters[4]--;
                    gateAnim[autoIndex] = 1;
                    return;
                }
                panelText = 51;
                setState(4);
                return;
            case 47:
                if (player.counters[1] != 0) {
                    player.counters[1]--;
                    gateAnim[autoIndex] = 1;
                    return;
                }
                panelText = 51;
                setState(4);
                return;
            // Gate 48 has no counter and always goes through the panel.
            case 48:
                panelText = 51;
                setState(4);
                return;
            case 57:
            {
                // While carrying, the player puts the carried actor down, and it returns to state
                // 3, down.
                if (player.state == 5)
                {
                    setActorState(player, 0);
                    setActorState(interactActor, 3);
                    return;
                }
                // A downed actor is picked up: the player enters state 5 facing direction 1, and
                // the actor enters state 6, in which it follows the player.
                if (interactActor.state == 3)
                {
                    setActorState(player, 5);
                    player.dir = 1;
                    setActorState(interactActor, 6);
                    interactActor.dir = 1;
                    return;
                }
                // An idle talker starts walking. The number of talkers still idle, counted after
                // this one has changed to 0, goes into macro 1 for text 103 when the level has a
                // talker goal.
                if (interactActor.talker)
                {
                    setActorState(interactActor, 0);
                    int talkerCount = 0;
                    for (int ci = 0; ci < actors.length; ci++) {
                        if (actors[ci].talker && actors[ci].state == 15) talkerCount++;
                    }
                    for (int ti = 0; ti < itemTarget.length; ti++) {
                        if (itemTarget[ti] == 3) {
                            messageTimer = 20;
                            GameMidlet.font.macros[1].setLength(0);
                            GameMidlet.font.macros[1].append(talkerCount);
                            messageText = 103;
                        }
                    }
                    return;
                }
                // The remaining case is reached with tool 8 next to a standing actor. Player and
                // actor both play animation 275; afterwards the player returns to idle and the
                // actor goes down.
                setActorState(player, 7);
                interactActor.x = player.x;
                interactActor.y = player.y;
                setActorState(interactActor, 8);
                return;
            }
            // Terminals 58..61 open their sub-screens directly; update's case 3 applies the
            // result.
            case 58:
                GameScreen.difficulty = (levelNo > 10) ? 2 : 0;
                GameMidlet.helpTextId = 178;
                currentScreen = new GameScreen();
                setState(3);
                return;
            case 59:
                GameMidlet.helpTextId = 177;
                currentScreen = new GameScreen3();
                setState(3);
                return;
            case 60:
                MapScreen.mode = (levelNo > 10) ? 2 : 0;
                GameMidlet.helpTextId = 175;
                currentScreen = new MapScreen();
                setState(3);
                return;
            case 61:
                GameMidlet.helpTextId = 179;
                currentScreen = new SequenceScreen();
                setState(3);
                return;
            default:
                break;
        }
        // Use the selected tool
        if (player.state != 1 && stage == 6)
        {
            // Tool 6 fires a damaging bullet in the facing direction unless the player is already
            // shooting. State 1 plays the shooting animation and then returns to the previous
            // state.
            spawnBullet(player.x, player.y, player.dir, 0);
            setActorState(player, 1);
            return;
        }
        // Tool 7 takes two presses: the first places a marker at the player's position, the second
        // makes a burst and a noise there.
        if (stage == 7 && player.state == 0)
        {
            if (attackActive)
            {
                // Second press: trigger at the placed marker
                attackActive = false;
                spawnBurst(attackX, attackY, 0xFFFFFF, -1);
                // The noise point is 24 pixels below the marker.
                alertAt(attackX, attackY + 24, 100);
                if (SoundPlayer.enabled) GameMidlet.sound.playOnce(3);
                markDirty(attackX, attackY, 24, 24);
                return;
            }
            // First press: place the marker
            attackActive = true;
            attackX = player.x;
            attackY = player.y;
            return;
        }
        if (stage == 5)
        {
            // Tool 5 switches to camera panning, with the player shown in the idle animation.
            setAnim(player, 96);
            setState(1);
        }
    }

    /**
     * Name entry after a game ends. It edits MenuScreen.tapBuffer through the menu's text input,
     * stores the result in the chosen save slot, and then leaves for the menu.
     */
    private void handleText() {
        GameMidlet.fullRedraw = true;
        GameMidlet.redraw = true;
        // Empty name: store the default name
        if (MenuScreen.tapBuffer.length() <= 0 && GameCanvas.isPressedNow(131072) != 0 && MenuScreen.tapBuffer.length() == 0) {
            // With an empty buffer, the 131072 key stores the default name instead.
            MenuScreen.pauseRequested = true;
            GameMidlet.saveNames[saveSlot].setLength(0);
            GameMidlet.saveNames[saveSlot].append("AAA");
            GameMidlet.saveProgress();
            // Clearing saveSlot, together with pauseRequested, stops any further editing on later
            // frames.
            saveSlot = -1;
            resumeGame();
        }
        if (MenuScreen.pauseRequested || saveSlot == -1) return;
        // The key repeat timer counts down; when it drops below zero, MenuScreen.lastChar is reset
        // to -1.
        if (MenuScreen.keyRepeatTimer >= 0) {
            MenuScreen.keyRepeatTimer--;
            if (MenuScreen.keyRepeatTimer < 0) MenuScreen.lastChar = -1;
        }
        MenuScreen.handleTextInput(MenuScreen.tapBuffer);
        // The soft keys depend on whether there is text to confirm.
        if (MenuScreen.tapBuffer.length() > 0) {
            GameCanvas.setSoftKey(3, 0);
            GameCanvas.setSoftKey(0, 1);
        } else {
            GameCanvas.clearSoftKeys();
            GameCanvas.setSoftKey(3, 0);
        }
        // Confirm the entered name
        if (GameCanvas.isPressedNow(268566528) != 0
            && MenuScreen.tapBuffer.length() != 0) {
            // The 268566528 mask with a non-empty buffer stores the trimmed name; an empty name is
            // not accepted by this branch.
            MenuScreen.pauseRequested = true;
            GameMidlet.saveNames[saveSlot].setLength(0);
            GameMidlet.saveNames[saveSlot].append(MenuScreen.tapBuffer.toString().trim());
            GameMidlet.saveProgress();
            saveSlot = -1;
            resumeGame();
        }
    }


    /**
     * Moves the camera toward a target derived from focusPos. It also updates the tile column and
     * row and the sub-tile offsets that drawTiles uses, requesting a redraw when they change.
     */
    private void moveCamera() {

        // Camera target: ahead of the player in its facing direction
        if (this.state == 1) {
            // While panning, the focus point is centred in the view.
            cameraTarget[0] = focusPos[0] - (viewWidth >> 1);
            cameraTarget[1] = focusPos[1] - (viewHeight >> 1);
        } else {
            // In play the player sits off-centre, so more of the map lies ahead. Example with the
            // 136-pixel view: facing up, target y is focus - 68 - 34, putting the player 102
            // pixels below the top; facing down it is focus - 34.
            switch (this.player.dir) {
                case 0: // up
                    cameraTarget[1] = focusPos[1] - (viewHeight >> 1) - (viewHeight >> 2);
                    cameraTarget[0] = focusPos[0] - (viewWidth >> 1);
                    break;
                case 1: // left
                    cameraTarget[0] = focusPos[0] - (viewWidth >> 1) - (viewWidth >> 2);
                    cameraTarget[1] = focusPos[1] - (viewHeight >> 1);
                    break;
                case 2: // down
                    cameraTarget[1] = focusPos[1] - (viewHeight >> 2);
                    cameraTarget[0] = focusPos[0] - (viewWidth >> 1);
                    break;
                case 3: // right
                    cameraTarget[0] = focusPos[0] - (viewWidth >> 2);
                    cameraTarget[1] = focusPos[1] - (viewHeight >> 1);
                    break;
                default:
                    break;
            }
        }

        // Clamp to level bounds with margin
        if (cameraTarget[0] < -32) cameraTarget[0] = -32;
        // Targets are clamped so the view shows at most 32 pixels beyond either edge of the map.
        if (cameraTarget[0] > mapWidth + 32 - viewWidth) cameraTarget[0] = mapWidth + 32 - viewWidth;

        // Smooth camera move
        int camDX = camera[0] - cameraTarget[0];
        // Only gaps over 2 pixels move the camera. The step is gap >> cameraShift, rounded up to
        // even. With shift 3, a gap of 50 gives 6, 12 gives 1 then 2, and 3..7 gives 0, so the
        // camera can come to rest up to 7 pixels off target. With shift 0 the whole gap is taken,
        // rounded up to even.
        if (camDX * camDX > 4) {
            int absDX = camDX < 0 ? -camDX : camDX;
            int step = absDX >> cameraShift;
            step += step & 1;
            cameraStep[0] = camDX < 0 ? step : -step;
            camera[0] += cameraStep[0];
            // Recompute sub-pixel offsets after camera move
            prevOffsetX = camOffsetX;
            // Java's % and / truncate toward zero, so a negative camera gives a negative offset
            // and column 0. For example, camera -10 gives offset -10, and drawTiles starts the
            // grid 10 pixels inside the view.
            camOffsetX = camera[0] % 24;
            prevCamCol = camCol;
            camCol = camera[0] / 24;
            // A redraw is requested only when the column or the offset actually changed.
            GameMidlet.redraw = GameMidlet.redraw || prevCamCol != camCol || prevOffsetX != camOffsetX;
            cameraMoved = cameraMoved || prevCamCol != camCol;
        }
        // The vertical clamp and step mirror the horizontal ones.
        if (cameraTarget[1] < -32) cameraTarget[1] = -32;
        if (cameraTarget[1] > mapHeight + 32 - viewHeight) cameraTarget[1] = mapHeight + 32 - viewHeight;
        int camDY = camera[1] - cameraTarget[1];
        if (camDY * camDY > 4) {
            int absDY = camDY < 0 ? -camDY : camDY;
            int step = absDY >> cameraShift;
            step += step & 1;
            cameraStep[1] = camDY < 0 ? step : -step;
            camera[1] += cameraStep[1];
            // Recompute sub-pixel offsets after camera move
            prevOffsetY = camOffsetY;
            camOffsetY = camera[1] % 24;
            prevCamRow = camRow;
            camRow = camera[1] / 24;
            GameMidlet.redraw = GameMidlet.redraw || prevCamRow != camRow || prevOffsetY != camOffsetY;
            cameraMoved = cameraMoved || prevCamRow != camRow;
        }
    }
    /**
     * Draws the current state. Full-screen states return early. Play-like states draw the map in
     * layers, then particles, the HUD and any panel or dialog over it, and finally clear
     * GameMidlet.redraw.
     */
    public final void paint(Graphics g) {
        // While assets are loading, only the loading overlay is shown.
        if (!scriptLoaded || GameMidlet.loading){
            GameMidlet.drawOverlay(g);
            return;
        }
        if (!levelReady) return;

        switch (this.state) {
            case 2: {
                drawToolMenu(g);
                break;
            }
            // Story page: the page image sits below the top bar, one eighth of the screen width
            // in, and the dialog overlay is placed below it.
            case 6:
            case 14: {
                // Story page with picture
                drawBackground(g);
                Image page;
                // Index 48 is drawn as slices; in that case image 43 is used only to size the
                // overlay.
                if (msgNpcIndices[msgIndex] == 48)
                {
                    page = GameMidlet.images[43];
                }
                else {
                    page = GameMidlet.images[msgNpcIndices[msgIndex]];
                }
                int pgH = page.getHeight();
                GameMidlet.drawOverlay(g, GameMidlet.images[12].getHeight() + pgH);
                if (msgNpcIndices[msgIndex] == 48)
                {
                    // Picture made of four randomly offset slices
                    int bgHeight = GameMidlet.images[48].getHeight();
                    int bgW = GameMidlet.images[48].getWidth();
                    // The picture is split into a 2x2 grid of slices, each half as tall as the
                    // page image. Each slice shows images[48] at a random vertical offset from 0
                    // up to bgHeight - sliceHeight - 1, chosen again on every paint.
                    int sliceHeight = pgH >> 1;
                    int vX = GameMidlet.screenWidth >> 3;
                    int vY = GameMidlet.images[12].getHeight();

                    for (int row = 0; row < 2; row++) {
                        for (int col = 0; col < 2; col++) {
                            // Java's nextInt() % n can be negative, so the sign is dropped on the
                            // next line.
                            int rnd = GameMidlet.random.nextInt() % (bgHeight - sliceHeight);
                            int tOY = rnd < 0 ? -rnd : rnd;
                            g.setClip(vX, vY, bgW, sliceHeight);
                            g.drawImage(GameMidlet.images[48], vX, vY - tOY, Graphics.TOP | Graphics.LEFT);
                            vX += bgW;
                        }
                        vX = GameMidlet.screenWidth >> 3;
                        vY += sliceHeight;
                    }
                    return;
                }
                g.drawImage(GameMidlet.images[msgNpcIndices[msgIndex]], GameMidlet.screenWidth >> 3, GameMidlet.images[12].getHeight(), Graphics.TOP | Graphics.LEFT);
                return;
            }

            case 7: {
                drawResult(g);
                return;
            }

            case 8: {
                // Level start - big centered text
                g.setColor(0);
                // Black screen with the countdown clock from textBuffer drawn in the centre.
                g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                int textW = GameMidlet.bigFont.measureWidth(GameMidlet.textBuffer);
                GameMidlet.bigFont.drawBuffer(g, GameMidlet.screenWidth - textW >> 1,
                        GameMidlet.screenHeight - GameMidlet.bigFont.lineHeight >> 1, GameMidlet.textBuffer);
                return;
            }

            case 9: {
                drawBackground(g);
                drawPanel(g, 93);
                return;
            }

            case 11:
            {
                MenuScreen.drawOptionList(g, true, MenuScreen.toStringArray(GameMidlet.saveNames), GameMidlet.slotIds, saveSlot, MenuScreen.tapBuffer.toString());
                return;
            }
            case 12: {
                drawBackground(g);
                drawPanel(g, 95);
                return;
            }
            case 13: {
                int textW = GameMidlet.font.getStringWidthById(96);
                GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - textW >> 1, 30, 96);
                return;
            }

            default:
            {
                // The default branch covers play, camera, sub-screen, panel, trigger dialog,
                // puzzle prompt and the won and failed screens. A sub-screen paints everything
                // itself.
                if (this.state == 3) {
                    // Sub-screen renders fullscreen
                    currentScreen.paint(g);
                    return;
                }
                // While paused, the menu is drawn instead of the map.
                if (GameMidlet.paused)
                {
                    MenuScreen.drawMenu(g);
                    return;
                }
                // On a full redraw the view is cleared first. Otherwise only dirty tiles are
                // redrawn over the previous frame.
                if (GameMidlet.redraw) {
                    g.setColor(0);
                    g.fillRect(viewX, viewY, viewWidth, viewHeight + 1);
                }
                g.setClip(viewX, viewY, viewWidth, viewHeight);
                drawTiles(g, levelTiles, viewX, viewY, camOffsetX, camOffsetY);

                // Gates as colored rectangles
                g.setClip(viewX, viewY, viewWidth, viewHeight);
                // Each gate is drawn as two coloured halves, and gateAnim widens the gap between
                // them, so at 12 each half is 0 wide. Example: at 4 the halves are 8 wide and 8
                // pixels apart.
                for (int i = 0; i < gateCol.length; i++) {
                    switch (gateColor[i]) {
                        case 43: g.setColor(0x777777); break;
                        case 44: g.setColor(0xFF0000); break;
                        case 45: g.setColor(0x00FF00); break;
                        case 46: g.setColor(0x0000FF); break;
                        case 47: g.setColor(0xFFFF00); break;
                        case 48: g.setColor(0x00FFFF); break;
                        default: break;
                    }
                    // World to screen: view origin plus world position minus camera.
                    int dx = viewX + gateCol[i] * 24 - camera[0];
                    int dy = viewY + gateRow[i] * 24 - camera[1];
                    // Two halves that slide apart while opening
                    g.fillRect(dx, dy, 12 - gateAnim[i], 24);
                    g.fillRect(dx + 12 + gateAnim[i], dy, 12 - gateAnim[i], 24);
                    g.setColor(0x000000);
                    g.drawRect(dx, dy - 1, 12 - gateAnim[i], 24);
                    g.drawRect(dx + 12 + gateAnim[i], dy - 1, 12 - gateAnim[i], 24);
                }

                // Actor sprites (camera mode shows only actors near the player)
                g.setClip(viewX, viewY, viewWidth, viewHeight);
                // In camera mode, only actors within 240 pixels of the player are drawn, compared
                // as squared distances.
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].visible) {
                        if (this.state == 1) {
                            int pdx = actors[i].x - player.x;
                            int pdy = actors[i].y - player.y;
                            if ((pdx * pdx + pdy * pdy) < 240 * 240) drawActorSprite(actors[i], g);
                        } else {
                            drawActorSprite(actors[i], g);
                        }
                    }
                }

                // Layer order: pickups, marker, bullets, item tiles, guards, then actor marks and
                // labels, so overlays sit on top of sprites.
                drawPickups(g);
                if (attackActive) {
                    // Placed marker
                    int px = viewX + attackX - camera[0];
                    int py = viewY + attackY - camera[1];
                    g.setClip(viewX, viewY, viewWidth - 0, viewHeight - 0);
                    g.setColor(0x0000FF);
                    g.fillRect(px, py, 4, 4);
                    g.setColor(0xFFFFFF);
                    g.drawRect(px, py, 4, 4);
                }
                drawBullets(g);
                // Item overlay tiles
                drawTiles(g, levelItems, viewX, viewY, camOffsetX, camOffsetY);

                drawGuards(g);

                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].visible) {
                        if (this.state == 1) {
                            int pdx = actors[i].x - player.x;
                            int pdy = actors[i].y - player.y;
                            if ((pdx * pdx + pdy * pdy) < 240 * 240) drawActorOverlay(actors[i], g);
                        } else {
                            drawActorOverlay(actors[i], g);
                        }
                    }
                }

                // Interaction icon above the player
                if (this.state == 0 && interactType != -1) {
                    // Frame 9 of the icon strip shows an available interaction above the player.
                    g.setClip(viewX, viewY, viewWidth, viewHeight);
                    int prx = viewX + player.x - camera[0];
                    int pry = viewY + (player.y - iconSize) - camera[1];
                    GameMidlet.drawSprite(g, GameMidlet.images[37],
                         prx, pry,
                        iconSize, iconSize, 0,
                            9 * iconSize
                    );
                }

                // Dirty flags are cleared once tiles and actors are drawn. The markers below then
                // set their own tiles for the next frame.
                for (int r = 0; r < visited.length; r++) {
                    for (int c = 0; c < visited[0].length; c++) {
                        visited[r][c] = false;
                    }
                }
                // Pulsing goal markers
                for (int i = 0; i < itemTarget.length; i++) {
                    // Reach (1) and open-object (6) goals that are not done show four
                    // quarter-arrows from images[52], whose frames are stacked vertically, pushed
                    // out from the tile centre by pulseTicks.
                    if ((itemTarget[i] == 1 || itemTarget[i] == 6) && !goalDone[i]) {
                        int sx = viewX + goalCol[i] * 24 + 12 - camera[0];
                        int sy = viewY + goalRow[i] * 24 + 12 - camera[1];
                        int origW = GameMidlet.images[52].getWidth();
                        int origH = GameMidlet.images[52].getHeight() >> 2;
                        // The dirty area covers the markers at this frame's spread.
                        markDirty(goalCol[i] * 24 + 12 - origW - pulseTicks, goalRow[i] * 24 + 12 - origH - pulseTicks,
                                (origW << 1) + (pulseTicks << 1), (origH << 1) + (pulseTicks << 1));
                        GameMidlet.drawSprite(g, GameMidlet.images[52], sx - origW, sy - origH - pulseTicks, origW, origH, 0, 0);
                        GameMidlet.drawSprite(g, GameMidlet.images[52], sx + pulseTicks - origW, sy - origH, origW, origH, 0, origH);
                        GameMidlet.drawSprite(g, GameMidlet.images[52], sx - origW, sy + pulseTicks - origH, origW, origH, 0, origH * 2);
                        GameMidlet.drawSprite(g, GameMidlet.images[52], sx - origW - pulseTicks, sy - origH, origW, origH, 0, origH * 3);
                        visited[goalRow[i]][goalCol[i]] = true;
                    }
                }

                // Camera mode draws the viewfinder frame instead of the red border.
                if (this.state == 1) {
                    drawFrame(g);
                    break;
                }
                // Thin border around the map view
                g.setColor(0xCE0000);
                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                g.drawRect(viewX - 4, viewY - 4, viewWidth + 8 - 1, viewHeight + 8 - 1);
                break;
            }
        }

        // Only states that break out of the switch get here: the tool menu and the default branch.
        if (particleActive) drawBurst(g);

        drawHud(g);

        if (this.state == 4) drawMessage(g, panelText);

        // Text box with icon
        if (this.state == 5 || this.state == 15) {
            // Text box for the trigger and puzzle-prompt states. The icon image is placed below
            // the panel's inner bounds.
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            int sbX = (GameMidlet.screenWidth >> 4) - 8;
            int sbW = GameMidlet.screenWidth - sbX * 2;
            int sbH = GameMidlet.font.lineHeight * 8;
            MenuScreen.fillGridPanel(g, sbX, 30, sbW, sbH);
            int[] s = MenuScreen.computeBounds(sbX, 30, sbW, sbH);
            int icon;
            if (this.state == 5) {
                // A trigger icon of -1 uses image 43.
                icon = triggerIcon[autoIndex] == -1 ? 43 : triggerIcon[autoIndex];
            } else {
                icon = 43;
            }
            g.drawImage(GameMidlet.images[icon], s[0], s[1] + s[3], Graphics.TOP | Graphics.LEFT);
            GameMidlet.drawOverlay(g, 30);
        }

        if (this.state == 6667 || this.state == 6668) {
            MenuScreen.drawTitleBox(g, this.state, GameMidlet.alertText);
        }

        // Everything requested for this frame has been drawn.
        GameMidlet.redraw = false;
    }
    /**
     * Draws visibleCols x visibleRows tiles starting at the camera's tile, shifted by the sub-tile
     * offset, from images[29], a sheet eight tiles wide.
     */
    private void drawTiles(Graphics g, byte[][] mapData, int baseX, int baseY,
                           int offsetX, int offsetY) {
        int startTX = baseX - offsetX;
        int startTY = baseY - offsetY;
        int drawX = startTX;
        int drawY = startTY;

        for (int row = 0; row < visibleRows; row++) {
            // Rows and columns outside the map are skipped, but the draw position still advances.
            if (camRow + row >= rows || camRow + row < 0) {
                drawX = startTX;
                drawY += 24;
                continue;
            }
            for (int col = 0; col < visibleCols; col++) {
                if (camCol + col >= cols || camCol + col < 0) {
                    drawX += 24;
                    continue;
                }
                int tile = mapData[camRow + row][camCol + col] & 0xFF;

                // Without a full redraw only dirty tiles are drawn
                if (!GameMidlet.redraw && visited != null) {
                    // Without a redraw, tiles not marked in visited are skipped.
                    if (visited[camRow + row][camCol + col] == false) tile = 0;
                }
                if (tile != 0)  // tile 0 = empty
                {
                    // Tile t is cut from column t & 7 and row t >> 3 of the sheet. Example: 19
                    // gives column 3, row 2, source (72, 48).
                    GameMidlet.drawSprite(g, GameMidlet.images[29], drawX, drawY, 24, 24, (tile & 0x7) * 24, (tile >> 3) * 24);
                }
                drawX += 24;
            }
            drawX = startTX;
            drawY += 24;
        }
    }
    /** Sorts actors by Y for draw order. */
    private void sortActors() {
        // Insertion sort by ascending y. Equal y values keep their order, because only strictly
        // greater entries are moved.
        for (int i = 0; i < actors.length; i++) {
            Actor actor = actors[i];
            int j;
            for (j = i; j > 0 && actors[j - 1].y > actor.y; j--) {
                actors[j] = actors[j - 1];
            }
            actors[j] = actor;
        }
    }
    private void drawHud(Graphics g) {
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

        // Bars and labels are drawn only on a full redraw; the counters below are drawn every
        // frame.
        if (GameMidlet.redraw) {
            g.drawImage(GameMidlet.images[12], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(GameMidlet.images[11], 0, GameMidlet.screenHeight - GameMidlet.images[11].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        GameMidlet.font.maxWidth = GameMidlet.screenWidth;
        if (GameMidlet.redraw) GameMidlet.font.drawStringById(g, 0, -2, 64);

        // Remaining lives counter
        if (!MenuScreen.leaving) {
            // The continues count is hidden in the tutorial.
            hudBuffer.setLength(0);
            hudBuffer.append('x');
            hudBuffer.append(GameMidlet.lives);
            GameMidlet.font.drawBuffer(g, 61, 21, hudBuffer);
        }
        // Health icons
        for (int i = 0; i < lives; i++) {
            // One icon per remaining health point.
            g.drawImage(GameMidlet.images[19], 9 + i * (GameMidlet.images[19].getWidth() + 0), 26, Graphics.TOP | Graphics.LEFT);
        }

        if (GameMidlet.redraw) GameMidlet.font.drawStringById(g, 120, -2, 63);

        // Alarm gauge, flashing while the alarm rises
        if (alarmFlash > 0 && (alarmFlash & 1) != 0) g.setColor(0xFF0000);
        else g.setColor(0x999999);
        // The gauge track is 36 pixels wide and shows red on odd values of alarmFlash.
        g.fillRect(128, 27, 36, 3);
        if (alarm > 60)      g.setColor(0xFF0000);
        else if (alarm > 30) g.setColor(0xFF9900);
        else                 g.setColor(0xFFFF00);
        // The fill is alarm * 36 / 100, capped at 36. Alarm 45 fills 16 pixels, in orange because
        // it is over 30.
        int barFill = alarm * 36 / 100;
        if (barFill > 36) barFill = 36;
        g.fillRect(128, 27, barFill, 3);

        // Remaining time
        g.setColor(0);
        // The area of the old time text is blanked first, so a shorter new text leaves no leftover
        // characters.
        g.fillRect(174, 21, GameMidlet.font.measureWidth(GameMidlet.textBuffer) + 8, GameMidlet.font.lineHeight);
        GameMidlet.font.drawBuffer(g, 174, 21, GameMidlet.textBuffer);

        // Selected tool icon
        if (GameMidlet.redraw) {
            // The selected tool's icon is frame stage of the icon strip, clipped to a single
            // frame.
            int typeOff = stage * iconSize;
            g.setClip(93, 11, iconSize, iconSize);
            g.drawImage(GameMidlet.images[37], 93, 11 - typeOff, Graphics.TOP | Graphics.LEFT);
        }

        // Notification line
        if (messageTimer > 0 && !GameMidlet.paused) {
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            g.setColor(0x000000);
            g.fillRect(viewX, 226, GameMidlet.screenWidth, GameMidlet.font.lineHeight);
            // The text is skipped on the last frame, leaving the line black just before the full
            // redraw clears it.
            if (messageTimer > 1) GameMidlet.font.drawStringById(g, viewX, 226, messageText);
        }

    }
    /**
     * Uses the highest free slot of the ten. When all are busy, the shot is dropped.
     */
    private void spawnBullet(int x, int y, int dir, int type) {
        int slot = -1;
        for (int i = 0; i < 10; i++) {
            if (!bulletActive[i]) slot = i;
        }
        if (slot == -1) return; // no free slot
        // The bullet starts 12 pixels right of and 6 below the actor's position.
        bulletX[slot] = x + 12;
        bulletY[slot] = y + 6;
        bulletDir[slot] = dir;
        bulletActive[slot] = true;
        bulletAge[slot] = 0;
        bulletLife[slot] = type;
    }
    private void drawFrame(Graphics g) {
        // Camera view frame with crosshair and corner marks
        g.setColor(0x97FFA6);
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        // Flash bands for rippleFrames 3, 2 and 1, each thinner and placed higher.
        if (rippleFrames == 3)
        {
            g.fillRect(viewX, viewBottom - 32, viewWidth - 1, 31);
        }
        if (rippleFrames == 2)
        {
            g.fillRect(viewX, viewBottom - 35, viewWidth - 1, 6);
        }
        if (rippleFrames == 1)
        {
            g.fillRect(viewX, viewBottom - 58, viewWidth - 1, 1);
        }

        // Viewfinder: an outline, four edge ticks, a centre box and a centre dot.
        g.drawRect(viewX, viewY, viewWidth - 1, viewHeight - 1);
        final int cxX = viewX + (viewWidth >> 1);
        final int cyY = viewY + (viewHeight >> 1);
        g.fillRect(viewX + 8, cyY, 4, 1);
        g.fillRect(viewRight - 12, cyY, 4, 1);
        g.fillRect(cxX, viewY + 8, 1, 4);
        g.fillRect(cxX, viewBottom - 12, 1, 4);
        g.drawRect(cxX - 4, cyY - 4, 8, 8);
        g.fillRect(cxX, cyY, 1, 1);
        Image cornerImg = GameMidlet.images[33];
        // The corner image holds the four corners in its quadrants. Each corner is drawn clipped
        // to one oW x oW quarter, with the image shifted so the matching quadrant falls inside the
        // clip.
        final int oW = cornerImg.getWidth() >> 1;
        g.setClip(viewX, viewY, oW, oW);
        g.drawImage(cornerImg, viewX, viewY, Graphics.TOP | Graphics.LEFT);
        g.setClip(viewRight - oW, viewY, oW, oW);
        g.drawImage(cornerImg, viewRight - (oW << 1), viewY, Graphics.TOP | Graphics.LEFT);
        g.setClip(viewX, viewBottom - oW, oW, oW);
        g.drawImage(cornerImg, viewX, viewBottom - (oW << 1), Graphics.TOP | Graphics.LEFT);
        g.setClip(viewRight - oW, viewBottom - oW, oW, oW);
        g.drawImage(cornerImg, viewRight - (oW << 1), viewBottom - (oW << 1), Graphics.TOP | Graphics.LEFT);
    }
    private void drawBullets(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        for (int i = 0; i < 10; i++) {
            if (!bulletActive[i]) continue;
            int sx = viewX + bulletX[i] - camera[0];
            int sy = viewY + bulletY[i] - camera[1];
            if ((bulletDir[i] & 1) == 0) {
                // vertical movement (up/down): 1 wide, 2 tall
                g.fillRect(sx, sy, 1, 2);
            } else {
                // horizontal movement (left/right): 2 wide, 1 tall
                g.fillRect(sx, sy, 2, 1);
            }
        }
    }

    /** Makes enemies within range investigate the given position. */
    private void alertAt(int x, int y, int range) {
        // A global 10-frame cooldown limits how often noises wake enemies. It starts even when the
        // point lies off the map.
        if (callCooldown > 0) return;
        callCooldown = 10;
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) return;
        // Keep the distance map while a chase is running
        boolean recompute = true;
        // While any chaser has a goal, its distance map is kept, because setActorState(17) built
        // it toward the chased goal.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].state == 17 && actors[i].goal != null)
            {
                recompute = false;
            }
        }
        if (recompute) {
            // Otherwise the map is rebuilt toward the noise tile.
            floodFill(x / 24, y / 24);
        }
        for (int i = 0; i < actors.length; i++) {
            // Active actors that are not down, hit, carried or shooting, are within range pixels,
            // and are not already investigating or chasing go to investigate the point.
            if (actors[i].active && actors[i].state != 3 && actors[i].state != 2 && actors[i].state != 6 && actors[i].state != 1) {
                int rdx = actors[i].x - x;
                int rdy = actors[i].y - y;
                if (rdx * rdx + rdy * rdy < range * range && actors[i].state != 17 && actors[i].state != 16)
                {
                    actors[i].targetX = x;
                    actors[i].targetY = y;
                    setActorState(actors[i], 16);
                }
            }
        }
    }
    /**
     * Advances guard sweeps, lets taps switch guards off, and tests each guard's vision cone
     * against the player.
     */
    private void updateGuards() {
        // Sweep phase cycling: -3..4, then wraps
        if (waitTimer < 0) {
            // Every 21 frames (waitTimer going 20 down to -1), each working guard advances its
            // phase. 5 wraps to -3, so the absolute phase runs 3, 2, 1, 0, 1, 2, 3, 4 and then
            // jumps back.
            waitTimer = 20;
            for (int i = 0; i < guardPhase.length; i++) {
                if (!guardDown[i])
                {
                    guardPhase[i]++;
                    if (guardPhase[i] == 5) guardPhase[i] = -3;
                }
            }
        } else {
           --waitTimer;
        }
        for (int i = 0; i < guardPhase.length; i++) {
            // A tap on the guard switches it off
            if (tapPending && tapPos[0] > guardX[i] && tapPos[0] < guardX[i] + 24 &&
                tapPos[1] > guardY[i] && tapPos[1] < guardY[i] + 24 && !guardDown[i]) {
                // A tap on a guard consumes the tap, switches the guard off for the rest of the
                // level and raises the alarm by 10.
                tapConsumed  = true;
                guardDown[i] = true;
                alerted[i]   = false;
                spawnBurst(guardX[i], guardY[i], 0xFFFFFF, -1);
                addAlarm(10);
            }
            int itX = guardX[i] / 24;
            int itY = guardY[i] / 24;
            // The alert flag clears only on the frame the sweep advances, so a guard warns at most
            // once per sweep step.
            if (alerted[i] && waitTimer < 0) alerted[i] = false;
            if (guardDown[i]) continue;
            // The absolute phase picks the cone: 0 looks left along one row, 4 looks right, and
            // 1..3 look three rows deep toward the lower left, straight down or the lower right.
            int phase = guardPhase[i] < 0 ? -guardPhase[i] : guardPhase[i];
            // The scan starts phase - 2 columns from the guard, on the row below it, one column
            // further left for the deep cones. Example phase 3: columns itX..itX+2, rows
            // itY+1..itY+3. Phase 0: row itY+1, columns itX-2, itX-3 and itX-4.
            int dX = itX + (phase - 2);
            int dY = itY + 1;
            boolean detected = false;
            int dirX = 0, dirY = 0, depth = 1;
            switch (phase) {
                case 0: dirX = -1; break;
                case 1: dirX = -1; dirY =  1; depth = 3; break;
                case 2:             dirY =  1; depth = 3; break;
                case 3: dirX =  1; dirY =  1; depth = 3; break;
                case 4: dirX =  1; break;
                default: break;
            }
            if (depth > 1) dX -= 1;
            // Scan the vision cone for the player
            for (int d = 0; d < 3; d++) {
                for (int w = 0; w < depth; w++) {
                    // The player is matched by the tile containing its top-left pixel.
                    if (player.x / 24 == dX && player.y / 24 == dY) {
                        detected = true;
                    }
                    dY += dirY;
                }
                dY = itY + 1;
                dX += dirX;
            }
            // The guard's tile is redrawn every frame so its animation stays current.
            visited[itY][itX] = true;
            // A new detection raises the alarm by 20 and delays the next sweep step by 20 frames.
            // It also makes a noise at the position reached after the scan: one column past the
            // last column checked, on the first row below the guard.
            if (detected && !alerted[i]) {
                addAlarm(20);
                alerted[i] = true;
                if (SoundPlayer.enabled) GameMidlet.sound.playOnce(4);
                waitTimer = 20;
                alertAt(dX * 24, dY * 24 + 1, 100);
            }
        }
    }
    /**
     * Guards are 8x8 frames from images[36], chosen by the absolute phase.
     */
    private void drawGuards(Graphics g) {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        for (int i = 0; i < guardX.length; i++) {
            boolean rendered = GameMidlet.drawSprite(g, GameMidlet.images[36],
                viewX + guardX[i] - camera[0],
                viewY + guardY[i] - camera[1],
                8, 8, (guardPhase[i] < 0 ? -guardPhase[i] : guardPhase[i]) << 3, 0
            );
            // The '!' is drawn only when the sprite was drawn and the guard is alerted.
            if (rendered && alerted[i]) {
                // Red "!" mark above the guard
                int dx = viewX + guardX[i] - camera[0];
                int dy = viewY + guardY[i] - camera[1];
                g.setColor(0xFF0000);
                g.setClip(viewX, viewY, viewWidth,  viewHeight);
                g.fillRect(dx + 7, dy - 12, 2, 6);
                g.fillRect(dx + 7, dy - 4, 2, 2);
            }
        }
    }
    /**
     * Before the first level loads there are no goals, and this reports false. A loaded level with
     * zero goals counts as done.
     */
    private boolean allTargetsDone() {
        if (goalDone == null) return false;
        for (int i = 0; i < goalDone.length; i++) {
            if (!goalDone[i]) return false;
        }
        return true;
    }
    /**
     * Item tiles are marked dirty every frame, so pickups are redrawn during partial redraws.
     */
    private void drawPickups(Graphics g) {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        for (int i = 0; i < itemCount; i++) {
            visited[itemRow[i]][itemCol[i]] = true;

            final int aBoxX = itemCol[i] * 24;
            final int aBoxY = itemRow[i] * 24;
            // itemType selects the icon frame.
            int typeOff = itemType[i] * iconSize;
            GameMidlet.drawSprite(g, GameMidlet.images[37],
                viewX + aBoxX - camera[0], viewY + aBoxY - camera[1], iconSize, iconSize, 0, typeOff
            );
        }
    }

    /** Marks the tiles under a pixel rectangle for redraw. */
    private void markDirty(int x, int y, int w, int h) {
        // The rectangle is skipped only when it is outside the view horizontally and vertically at
        // once.
        if (x + w < camera[0] || x > camera[0] + viewWidth) {
            if (y + h < camera[1] || y > camera[1] + viewHeight) return;
        }
        // Marks the tile under (x, y) and w/24 + 2 tiles across by h/24 + 2 tiles down. Example: x
        // 30 and w 24 mark columns 1, 2 and 3.
        int tileW = (w / 24) + 2;
        int tileH = (h / 24) + 2;
        int iX = x / 24;
        int iY = y / 24;
        for (int r = iY; r < iY + tileH; r++) {
            for (int c = iX; c < iX + tileW; c++) {
                if (r < 0 || r >= rows || c < 0 || c >= cols) continue;
                visited[r][c] = true;
            }
        }
    }

    /** Hits, player interactions and animation of one actor. */
    private void collideActor(Actor a) {
        // A bullet hits an actor that is not removed, down or already hit, once the bullet is
        // older than 1 frame and its point lies inside the actor's 24-pixel box, edges included.
        if (a.state != -1 && a.state != 3 && a.state != 2) {
            for (int i = 0; i < 10; i++) {
                if (bulletActive[i] && bulletAge[i] > 1 &&
                    bulletX[i] >= a.x && bulletX[i] <= a.x + 24 &&
                    bulletY[i] >= a.y && bulletY[i] <= a.y + 24) {
                    // The bullet is used up even if its type does no damage.
                    bulletActive[i] = false;
                    if (bulletLife[i] == 0) {
                        spawnBurst(a.x, a.y, 0xFFFF00, bulletDir[i]);
                        // The player loses one health point. At zero it enters the hit state and
                        // the level fails with text 80 or 81.
                        if (a == player) {
                            lives--;
                            GameMidlet.redraw = true;
                            GameMidlet.fullRedraw = true;
                            if (lives <= 0) {
                                setActorState(a, 2);
                                GameMidlet.alertText = a.talker ? 80 : 81;
                                setState(6668);
                                return;
                            }
                        } else if (a.state != 6) {
                            // Other actors enter the hit state unless they are being carried.
                            setActorState(a, 2);
                        }
                    }
                    return;  // bullet consumed
                }
            }
        }
        // Tap hit
        if (tapPending && tapPos[0] > a.x && tapPos[0] < a.x + 24 &&
            tapPos[1] > a.y && tapPos[1] < a.y + 24) {
            // A tap inside an actor's box consumes the tap and makes a burst. The player loses one
            // health point and survives while any remain; any other actor enters the hit state.
            tapConsumed  = true;
            spawnBurst(a.x, a.y, 0xFFFF00, -1);
            if (a == player) {
                lives--;
                GameMidlet.redraw = true;
                GameMidlet.fullRedraw = true;
                if (lives > 0) {
                    return;
                }
            }
            setActorState(a, 2);
            return;
        }
        // Player interactions with the tile in front
        if (a == player && a.state == 0) {
            // The interaction is recomputed every frame the player stands idle; -1 means nothing
            // ahead.
            interactType = -1;
            autoIndex = -1;
            // The player's tile comes from its centre; adding the facing step gives the tile
            // ahead.
            int px = (a.x + 12) / 24;
            int py = (a.y + 12) / 24;
            int ddx = GameMidlet.dirs[a.dir << 1];
            int ddy = GameMidlet.dirs[(a.dir << 1) + 1];
            int objID = (levelObjects[py + ddy][px + ddx] & 0xFF) - 152;
            switch (objID) {
                // A gate reports its code only while closed, and autoIndex then points at that
                // gate.
                case 44: case 45: case 46: case 47: case 48: {
                    for (int i = 0; i < gateCol.length; i++) {
                        if (px + ddx == gateCol[i] && py + ddy == gateRow[i] && gateAnim[i] == 0) {
                            interactType = objID;
                            autoIndex = i;
                        }
                    }
                    break;
                }
                case 58: case 59: case 60: case 61: {
                    interactType = objID;
                    break;
                }
                // Object 62 starts the floor board at once (interactType -2); update applies its
                // result.
                case 62: {
                    interactType = -2;
                    GameMidlet.helpTextId = 176;
                    Board.variant = (levelNo > 10) ? 2 : 0;
                    currentScreen = new Board();
                    setState(3);
                    break;
                }
                default:
                    break;
            }

            // Ice is item tile 11 under the player. canSee shortens enemy sight while this flag is
            // set.
            onIce = (levelItems[py][px] & 0xFF) == 11;
            // Nearby actors that can be interacted with
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] == a) continue;
                int cdx = actors[i].x - a.x;
                int cdy = actors[i].y - a.y;
                // An actor within 12 pixels can be interacted with if it is down, if tool 8 is
                // selected, or if it is an idle talker. The last match wins.
                if (cdx * cdx + cdy * cdy < 12 * 12 &&
                    (actors[i].state == 3 || stage == 8 ||
                     actors[i].talker && actors[i].state == 15)) {
                    interactType = 57;
                    interactActor = actors[i];
                }
                // On ice, investigating enemies get a chaseTimer of -1, so they give up and return
                // home at their next look.
                if (onIce && actors[i].active && actors[i].state == 16) {
                    actors[i].chaseTimer = -1;
                }
            }
            // Item collection
            for (int i = 0; i < itemCount; i++) {
                // An item on the player's tile adds one to the counter of its type. Type 0 also
                // restores one health point, up to 5.
                if (px == itemCol[i] && py == itemRow[i]) {
                    messageTimer = 20;
                    messageText = itemNames[itemType[i]];
                    a.counters[itemType[i]]++;
                    if (itemType[i] == 0 && lives < 5) lives++;
                    // Remove current item
                    for (int m = i; m < itemCount - 1; m++) {
                        // Later items shift down to close the gap.
                        itemCol[m] = itemCol[m + 1];
                        itemRow[m] = itemRow[m + 1];
                        itemType[m] = itemType[m + 1];
                    }
                    itemCount--;
                }
            }

            // Message triggers in front of the player
            for (int i = 0; i < triggerText.length; i++) {
                // A trigger on the tile ahead opens its text once; state 5 pauses play.
                if (!triggerDone[i] && px + ddx == triggerCol[i] && py + ddy == triggerRow[i]) {
                    autoIndex = i;
                    setState(5);
                }
            }
            // Reach goals: stand on or face the goal tile
            for (int i = 0; i < goalDone.length; i++) {
                if (!goalDone[i] && itemTarget[i] == 1) {
                    // A reach goal counts when the player stands on or faces its tile and the
                    // linked goal, if any, is done.
                    boolean standOn = px == goalCol[i] && py == goalRow[i];
                    boolean facing = px + ddx == goalCol[i] && py + ddy == goalRow[i];
                    if ((standOn || facing) && (goalAlt[i] == -1 || goalDone[goalAlt[i]])) {
                        goalDone[i] = true;
                        messageTimer = 20;
                        messageText = 98;
                    }
                }
            }
        }

        // animDelay counts frames per animation step. When the animation ends, a pending nextState
        // is applied and playback restarts from frame 0.
        if (a.animDelay > 0) {
            a.animDelay--;
        } else {
            a.animTick++;
            if (a.animTick >= a.animLen) {
                if (a.nextState != -1) {
                    // Animation ended - go to next state
                    setActorState(a, a.nextState);
                    a.nextState = -1;
                }
                a.animTick = 0;
            }
            a.animDelay = a.animStep;
        }

        // Redraws the actor's own area, the label line above marked or talking actors, and the 18
        // pixels above active actors where marks appear.
        markDirty(a.x, a.y, a.spriteW, a.spriteH);
        // Labels above the actor
        if (a.marked || a.talker)
            markDirty(a.x, a.y - GameMidlet.font.lineHeight, a.spriteW, a.spriteH);
        // Alert marks above enemies
        if (a.active) markDirty(a.x, a.y - 18, a.spriteW, 18);

    }
    /** Sets actor state and loads corresponding animation data. */
    public final void setActorState(Actor actor, int newState) {
        // oldState lets the shooting state return to whatever the actor was doing before.
        int oldState = actor.state;
        actor.state = newState;
        switch (newState) {
            case -1:
                // Removed from the level
                markDirty(actor.x, actor.y - 24, actor.spriteW, actor.spriteH + 24);
                // A removed actor is no longer drawn; its area, including 24 pixels above it, is
                // redrawn once.
                return;
            case 0:
            case 15:
                // Idle states drop any goal and target.
                actor.goal = null;
                actor.targetX = -1;
                actor.targetY = -1;
                setAnim(actor, 96);
                return;
            // Shooting picks the animation for the current facing and returns to the previous
            // state when it ends.
            case 1:
                // Shooting
                switch (actor.dir) {
                    case 0: setAnim(actor, 60); break;
                    case 1: setAnim(actor, 69); break;
                    case 2: setAnim(actor, 78); break;
                    case 3: setAnim(actor, 87); break;
                    default: break;
                }
                actor.nextState = oldState;
                return;
            case 2:
                // Hit
                setAnim(actor, 101);
                // The hit animation plays, then the actor goes down.
                actor.nextState = 3;
                return;
            case 3:
                // Down
                setAnim(actor, 110);
                // A downed player fails the level.
                if (actor == player) {
                    GameMidlet.alertText = actor.talker ? 80 : 81;
                    setState(6668);
                    return;
                }
                // A puzzle actor opens the prompt once, unless the player is itself hit or down.
                if (actor.startsPuzzle) {
                    actor.startsPuzzle = false;
                    if (player.state != 2 && player.state != 3)
                    {
                        setState(15);
                    }
                } else if (actor.active || actor.marked) {
                    // Otherwise, downing an enemy or the marked actor recounts the defeat-all (4)
                    // and defeat-marked (5) goals.
                    for (int i = 0; i < itemTarget.length; i++) {
                        if (itemTarget[i] == 4) {
                            // Defeat all enemies
                            int remaining = 0;
                            goalDone[i] = true;
                            for (int j = 0; j < actors.length; j++) {
                                if (actors[j].active && actors[j].state != 3) {
                                    goalDone[i] = false;
                                    remaining++;
                                }
                            }
                            if (goalDone[i]) {
                                messageTimer = 20;
                                messageText = 98;
                            } else {
                                messageTimer = 20;
                                GameMidlet.font.macros[1].setLength(0);
                                GameMidlet.font.macros[1].append(remaining);
                                messageText = 106;
                            }
                        } else if (itemTarget[i] == 5) {
                            // Defeat all marked actors
                            goalDone[i] = true;
                            for (int j = 0; j < actors.length; j++) {
                                if (actors[j].marked && actors[j].state != 3) {
                                    goalDone[i] = false;
                                }
                            }
                            if (goalDone[i]) {
                                messageTimer = 20;
                                messageText = 98;
                            }
                        }
                    }
                }
                // A downed talker fails the level too.
                if (actor.talker) {
                    GameMidlet.alertText = 80;
                    setState(6668);
                }
                // Drop carried items
                if (actor.active) {
                    // An active actor drops each non-zero counter as an item on its tile, filling
                    // the slots loadLevel reserved.
                    for (int co = 0; co < actor.counters.length; co++) {
                        if (actor.counters[co] != 0) {
                            itemCol[itemCount] = (actor.x + 12) / 24;
                            itemRow[itemCount] = (actor.y + 12) / 24;
                            itemType[itemCount] = co;
                            itemCount++;
                            actor.counters[co] = 0;
                        }
                    }
                }
                return;
            case 7:
                setAnim(actor, 275);
                actor.nextState = 0;
                return;
            case 8:
                setAnim(actor, 275);
                actor.nextState = 3;
                return;
            case 13:
                // Return home
                actor.targetX = actor.seedX;
                // Returning home sets the target to the seed position; the movement happens in
                // updateActor's case 13.
                actor.targetY = actor.seedY;
                return;
            case 16: {
                // Investigate; a higher alarm makes enemies react faster
                setAnim(actor, 96);
                // Reaction delay before the actor moves, shorter as the alarm rises: under 30 it
                // waits 8 updates, under 60 it waits 5, otherwise 2.
                actor.stepTimer = alarm < 30 ? 8 : alarm < 60 ? 5 : 2;
                // Investigation lasts up to 50 looks, counted down in updateActor's case 16.
                actor.chaseTimer = 50;
                return;
            }
            case 17: {
                // Chase
                actor.chaseTimer = 50;
                switch (actor.dir) {
                    case 0: setAnim(actor, 0); break;
                    case 1: setAnim(actor, 15); break;
                    case 2: setAnim(actor, 30); break;
                    case 3: setAnim(actor, 45); break;
                    default: break;
                }
                // The first chaser recomputes the distance map to its goal
                int hunters = 0;
                // Only the first chaser rebuilds the distance map, toward its goal's tile; later
                // chasers share it, and alertAt leaves it alone. actor.goal must be set before
                // this state is entered.
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].state == 17) hunters++;
                }
                if (hunters == 1) {
                    floodFill((actor.goal.x + 12) / 24, (actor.goal.y + 12) / 24);
                }
                return;
            }
            default:
                return;
        }
    }
    /** Sets actor animation properties.
     *  Always restarts from the first frame. */
    private void setAnim(Actor actor, int offset) {
        // Setting the animation that is already playing does nothing, so calling this every frame
        // does not restart it.
        if (actor.anim == offset) return;  // already playing, skip reset
        actor.anim = offset;
        // Animation header: the frame count is in entry 0, frames per step in entry 1.
        actor.animLen = animData[offset + 0] & 0xFF;
        actor.animStep = animData[offset + 1];
        actor.animDelay = actor.animStep;
        actor.animTick = 0;
    }
    /**
     * Moves an actor toward (newX, newY). It picks a walk animation from the step direction,
     * slides along walls, records the tile trail, and marks the old and new areas dirty.
     */
    private void moveActor(Actor actor, int newX, int newY) {
        // cannot move while shooting, hit or down
        if (actor.state == 2 || actor.state == 3 ||
            actor.state == 1 || actor.state == 7) return;
        // Keep actor within level
        if (newX < 0 || newY < 0 || newX >= mapWidth || newY >= mapHeight) return;
        int ddx = newX - actor.x;
        int ddy = newY - actor.y;
        // Actors that are neither active nor talkers, which in this class is the player outside
        // camera mode, use the player's walk set, or the carrying set in state 5. A zero step
        // shows the matching standing frame.
        if (!actor.active && !actor.talker) {
            if (actor.state == 5) {
                if (ddx < 0) { actor.dir = 1; setAnim(actor, 210); }
                else if (ddx > 0) { actor.dir = 3; setAnim(actor, 240); }
                else if (ddy < 0) { actor.dir = 0; setAnim(actor, 195); }
                else if (ddy > 0) { actor.dir = 2; setAnim(actor, 225); }
                else {
                    switch (actor.dir) {
                        case 0: setAnim(actor, 175); break;
                        case 1: setAnim(actor, 180); break;
                        case 2: setAnim(actor, 185); break;
                        case 3: setAnim(actor, 190); break;
                        default: break;
                    }
                }
            } else if (ddx < 0) { actor.dir = 1; setAnim(actor, 15); }
            else if (ddx > 0) { actor.dir = 3; setAnim(actor, 45); }
            else if (ddy < 0) { actor.dir = 0; setAnim(actor, 0); }
            else if (ddy > 0) { actor.dir = 2; setAnim(actor, 30); }
            else { setAnim(actor, 96); }
        } else if (actor.state == 6) {
            // Carried actors (state 6) only take the carry animation for their facing.
            switch (actor.dir) {
                case 0: setAnim(actor, 255); break;
                case 1: setAnim(actor, 260); break;
                case 2: setAnim(actor, 265); break;
                case 3: setAnim(actor, 270); break;
                default: break;
            }
        } else if (ddx < 0) {
            // Enemies, talkers and the camera-mode player use this walk set.
            actor.dir = 1; setAnim(actor, 130);
        } else if (ddx > 0) {
            actor.dir = 3; setAnim(actor, 160);
        } else if (ddy < 0) {
            actor.dir = 0; setAnim(actor, 115);
        } else if (ddy > 0) {
            actor.dir = 2; setAnim(actor, 145);
        } else {
            setAnim(actor, 96);  // stationary
        }
        // Wall collision: slide along walls (tiles 67..139)
        int cx = newX + 12;
        int col = cx / 24;
        // Collision box: 22 pixels wide around x + 12, and 22 pixels high around y + 17, which is
        // a 6-pixel drop from the top.
        int lC = (cx - 11) / 24;
        int rC = (cx + 11) / 24;
        int yP = newY + 6 + 11;
        int tR = (yP - 11) / 24;
        int bR = (yP + 11) / 24;
        if (actor.state != 6) {
            if (ddy != 0) {                   // check vertical wall
                // A vertical step checks the row ahead at both corners. A wall under one corner
                // cancels the vertical step and nudges the actor 2 pixels toward the open side, so
                // it slides around corners. Example: moving down with a wall under the bottom-left
                // corner keeps y and adds 2 to x.
                int checkRow = ddy < 0 ? tR : bR;
                if ((levelTiles[checkRow][lC] & 0xFF) > 66 && (levelTiles[checkRow][lC] & 0xFF) < 140) { newY = actor.y; newX += 2; }
                if ((levelTiles[checkRow][rC] & 0xFF) > 66 && (levelTiles[checkRow][rC] & 0xFF) < 140) { newY = actor.y; newX -= 2; }
                // A closed gate in that row at the centre column cancels the whole move.
                for (int i = 0; i < gateAnim.length; i++) {
                    if (gateCol[i] == col && gateRow[i] == checkRow && gateAnim[i] == 0)
                    {
                        return;
                    }
                }
            }
            if (ddx != 0) {                   // check horizontal wall
                // A horizontal step mirrors this check and nudges y instead.
                int checkCol = ddx < 0 ? lC : rC;
                if ((levelTiles[tR][checkCol] & 0xFF) > 66 && (levelTiles[tR][checkCol] & 0xFF) < 140) { newX = actor.x; newY += 2; }
                if ((levelTiles[bR][checkCol] & 0xFF) > 66 && (levelTiles[bR][checkCol] & 0xFF) < 140) { newX = actor.x; newY -= 2; }
            }
        }
        actor.prevX = actor.x;
        actor.prevY = actor.y;
        actor.x = newX;
        actor.y = newY;
        markDirty(actor.x, actor.y, actor.spriteW, actor.spriteH);
        markDirty(actor.prevX, actor.prevY, actor.spriteW, actor.spriteH);
        // Interaction icon above the player
        if (actor == player && this.state == 0 && interactType != -1) {
            markDirty(actor.x, actor.y - iconSize, iconSize, iconSize);
            markDirty(actor.prevX, actor.prevY - iconSize, iconSize, iconSize);
        }
        // Labels above the actor
        if (actor.marked || actor.talker) {
            // The label width is the wider of the sprite and the text: label 78 for marked actors,
            // 77 for talkers, or, for the player in camera mode, the text id stored in goalCol[0],
            // matching drawActorOverlay.
            int labelW = Math.max(actor.spriteW, 3 + GameMidlet.font.getStringWidthById(actor.marked ? 78 : actor != player ? 77 : goalCol[0]));
            markDirty(actor.x, actor.y - GameMidlet.font.lineHeight, labelW, actor.spriteH);
            markDirty(actor.prevX, actor.prevY - GameMidlet.font.lineHeight, labelW, actor.spriteH);
        }
        // Record the last 8 tiles visited, newest first
        int curCol = (actor.x + 12) / 24;
        int oldCol = (actor.prevX + 12) / 24;
        int curRow = (actor.y + 12) / 24;
        int oldRow = (actor.prevY + 12) / 24;
        // When the centre tile changes, the new tile is pushed onto an 8-entry history with the
        // newest at index 0. steerActor follows this trail.
        if (curCol != oldCol || curRow != oldRow) {
            for (int h = 7; h > 0; h--) {
                actor.pathRows[h] = actor.pathRows[h - 1];
                actor.pathCols[h] = actor.pathCols[h - 1];
            }
            actor.pathRows[0] = curRow;
            actor.pathCols[0] = curCol;
        }
    }
    /**
     * Draws the current animation frame from images[27] and stores the frame size in the actor for
     * dirty marking.
     */
    private void drawActorSprite(Actor actor, Graphics g) {
        if (actor.state == -1) return;
        // Each frame entry is a frame index and a packed (x, y) offset biased by 127
        short frameOff = animData[actor.anim + 3 + (actor.animTick << 1)];
        // Each frame entry is a frame index into frameData followed by a packed offset.
        int bitfield = animData[actor.anim + 3 + (actor.animTick << 1) + 1];
        // Adding 32767 turns the stored short into two biased bytes, and each byte minus 127 gives
        // one offset. Example: a stored -128 becomes 32639 = 0x7F7F, giving offsets 0 and 0.
        bitfield += 32767;
        int aOX = ((bitfield >> 8) & 0xFF) - 127;
        int aOY = ((bitfield >> 0) & 0xFF) - 127;
        int aX = actor.x + aOX;
        int aY = actor.y + aOY;
        // frameData: per frame = 4 shorts: [x, y, w, h]
        short srcX = frameData[frameOff + 0];
        short srcY = frameData[frameOff + 1];
        actor.spriteW = frameData[frameOff + 2];
        actor.spriteH = frameData[frameOff + 3];
        GameMidlet.drawSprite(g, GameMidlet.images[27],
            viewX + aX - camera[0], viewY + aY - camera[1], actor.spriteW, actor.spriteH,
            srcX, srcY);
    }

    /** Draw alert indicators and name labels on top of all actors. */
    private void drawActorOverlay(Actor actor, Graphics g) {
        if (actor.state == -1) return;
        int sx = viewX + actor.x - camera[0];
        int sy = viewY + actor.y - camera[1];
        // Marks appear over actors that are investigating (16), returning (13) or chasing (17),
        // and over enemies that are shooting. Chasers and shooters get '!', the others '?'.
        if (actor.state == 16 || actor.state == 17 || actor.state == 13 ||
            actor.state == 1 && actor != player) {
            g.setClip(viewX, viewY, viewWidth,  viewHeight);
            if (actor.state != 17 && (actor.state != 1 || actor == player)) {
                // "?" mark
                g.setColor(0xFF99FF);
                g.fillRect(sx + 7, sy - 14, 6, 2);
                g.fillRect(sx + 7 + 4, sy - 12, 2, 2);
                g.fillRect(sx + 7, sy - 10, 6, 2);
                g.fillRect(sx + 7, sy - 8, 2, 2);
            } else {
                // "!" mark
                g.setColor(0xFF0000);
                g.fillRect(sx + 7, sy - 12, 2, 6);
            }
            g.fillRect(sx + 7, sy - 4, 2, 2);
        }
        // maxWidth is widened for the labels and restored at the end, so other text keeps its
        // wrapping.
        int width = GameMidlet.font.maxWidth;
        GameMidlet.font.maxWidth = 1 << 16; // a label runs on in one line, cut by the view's clip
        // Name labels are shown only in play.
        if (this.state == 0) {
            if (actor.marked) {
                g.setColor(0x0000FF);
                g.setClip(viewX, viewY, viewWidth,  viewHeight);
                GameMidlet.font.drawStringById(g, sx, sy - GameMidlet.font.lineHeight, 78);
            }
            if (actor.talker && actor != player) {
                g.setColor(0x0000FF);
                g.setClip(viewX, viewY, viewWidth,  viewHeight);
                GameMidlet.font.drawStringById(g, sx, sy - GameMidlet.font.lineHeight, 77);
            }
        }
        // In camera mode the player carries a label whose text id is goalCol[0].
        if (cameraMode && actor == player) {
            g.setColor(0x0000FF);
            g.setClip(viewX, viewY, viewWidth,  viewHeight);
            GameMidlet.font.drawStringById(g, sx + 3, sy - GameMidlet.font.lineHeight, goalCol[0]);
        }
        GameMidlet.font.maxWidth = width;
    }


    /** Movement and AI of one actor. */
    private void updateActor(Actor actor) {
        // Walking talkers, including the camera-mode player, follow arrow tiles. Their probe point
        // is 20 pixels in when facing left and 4 pixels in otherwise, on the centre row.
        if (actor.talker && actor.state == 0) {
            // Walkers follow arrow tiles
            int fx = (actor.x + (actor.dir == 1 ? 20 : 4)) / 24;
            int fy = (actor.y + 12) / 24;
            // The exit is checked one row ahead in the facing direction, at the probe column.
            int by = fy + GameMidlet.dirs[(actor.dir << 1) + 1];
            switch ((levelObjects[fy][fx] & 0xFF) - 152) {
                case 19: actor.dir = 1; break;
                case 20: actor.dir = 2; break;
                case 21: actor.dir = 3; break;
                case 22: actor.dir = 0; break;
                default: break;
            }
            // Exit tile ahead
            if ((levelObjects[by][fx] & 0xFF) - 152 == 18) {
                // Reaching an exit removes the walker. For the player the level is won; for
                // another talker the talker goal completes once every talker has been removed.
                setActorState(actor, -1);
                if (actor == player) {
                    GameMidlet.screen.setState(6667);
                    GameMidlet.alertText = 104;
                } else if (actor.talker) {
                    for (int i = 0; i < itemTarget.length; i++) {
                        if (itemTarget[i] == 3) {
                            goalDone[i] = true;
                            for (int j = 0; j < actors.length; j++) {
                                if (actors[j].talker && actors[j].state != -1) goalDone[i] = false;
                            }
                            if (goalDone[i]) {
                                messageTimer = 20;
                                messageText = 98;
                            }
                        }
                    }
                }
            }
            // Walkers move 1 pixel per frame.
            moveActor(actor, actor.x + GameMidlet.dirs[actor.dir << 1] * 1,
                      actor.y + GameMidlet.dirs[(actor.dir << 1) + 1] * 1);
        }
        // Only active actors, which are the enemies and the marked actor, run the AI below.
        if (!actor.active) return;

        switch (actor.state) {
            case 0: {
                // Patrol
                if (actor.waitTimer == 0) {
                    // The actor looks every third update, as waitTimer counts 2, 1, 0.
                    actor.waitTimer = 2;
                    actor.goal = findTarget(actor);
                    if (actor.goal != null) {
                        actor.targetX = actor.goal.x;
                        actor.targetY = actor.goal.y;
                        alertAt(actor.targetX, actor.targetY, 100);
                        // A target that is itself active, such as a downed enemy, sends the actor
                        // to the return state 13. In camera mode it starts chasing at once;
                        // otherwise it investigates.
                        if (actor.goal.active) {
                            setActorState(actor, 13);
                        } else if (state == 1) {
                            if (SoundPlayer.enabled) GameMidlet.sound.playOnce(4);
                            setActorState(actor, 17);
                        } else {
                            setActorState(actor, 16);
                        }
                        return;
                    }
                    // stepTimer pauses the patrol; it is set at corner tiles below.
                    if (actor.stepTimer > 0) {
                        actor.stepTimer--;
                        return;
                    }
                } else {
                    actor.waitTimer--;
                }
                int col = (actor.x + 12) / 24;
                int row = (actor.y + 12) / 24;
                // Turn on corner tiles; coming from the other side pauses
                boolean pause = false;
                // Corner codes 23..26 turn the patrol. Arriving in one particular direction pauses
                // for 8 updates before the turn. Example at 23: facing right turns up and pauses,
                // and any other facing turns left.
                switch ((levelObjects[row][col] & 0xFF) - 152) {
                    case 23:
                        if (actor.dir == 3) { pause = true; actor.dir = 0; } else actor.dir = 1;
                        break;
                    case 24:
                        if (actor.dir == 0) { pause = true; actor.dir = 1; } else actor.dir = 2;
                        break;
                    case 25:
                        if (actor.dir == 1) { pause = true; actor.dir = 2; } else actor.dir = 3;
                        break;
                    case 26:
                        if (actor.dir == 2) { pause = true; actor.dir = 3; } else actor.dir = 0;
                        break;
                    default:
                        break;
                }
                int stepX = GameMidlet.dirs[actor.dir << 1];
                int stepY = GameMidlet.dirs[(actor.dir << 1) + 1];
                if (pause) {
                    actor.stepTimer = 8;
                    // A zero move still updates the animation to standing.
                    moveActor(actor, actor.x, actor.y);
                } else {
                    // Patrols move 1 pixel per update.
                    moveActor(actor, actor.x + stepX, actor.y + stepY);
                }
                return;
            }
            case 6: {
                // Follow the player
                actor.dir = player.dir;
                // Carried actors stay 6 pixels behind the player along its facing.
                moveActor(actor, player.x - GameMidlet.dirs[actor.dir << 1] * 6,
                          player.y - GameMidlet.dirs[(actor.dir << 1) + 1] * 6);
                return;
            }
            case 13: {
                // Wander around and return home
                if (actor.waitTimer == 0) {
                    actor.waitTimer = 2;
                    // From this state, only the player or a talker triggers an investigation.
                    actor.goal = findTarget(actor);
                    if (actor.goal != null && (actor.goal.talker || actor.goal == player)) {
                        actor.targetX = actor.goal.x;
                        actor.targetY = actor.goal.y;
                        alertAt(actor.targetX, actor.targetY, 100);
                        setActorState(actor, 16);
                        return;
                    }
                } else {
                    actor.waitTimer--;
                }
                // Once back on its seed position, the actor resumes its patrol.
                if (actor.x == actor.seedX && actor.y == actor.seedY) {
                    setActorState(actor, 0);
                }
                // If too far from both view centre and home, snap back
                int refX2, refY2;
                if (state == 0) { refX2 = player.x; refY2 = player.y; }
                else { refX2 = camera[0] + (viewWidth >> 1); refY2 = camera[1] + (viewHeight >> 1); }
                int pdX = actor.x - refX2, pdY = actor.y - refY2;
                int ddX = actor.seedX - refX2, ddY = actor.seedY - refY2;
                // If both the actor and its home are more than about 173 pixels (30000 squared)
                // from the reference point, which is the player in play and the view centre
                // otherwise, the actor is put straight back home.
                if (pdX * pdX + pdY * pdY > 30000 && ddX * ddX + ddY * ddY > 30000) {
                    actor.x = actor.seedX;
                    actor.y = actor.seedY;
                    actor.dir = actor.homeDir;
                    setActorState(actor, 0);
                    return;
                }
                // Wandering takes 10 updates of 2-pixel steps in one random direction, then picks
                // a new one.
                if (actor.stepTimer > 0) {
                    actor.stepTimer--;
                    if (actor.dir != -1) {
                        int wdx = GameMidlet.dirs[actor.dir << 1];
                        int wdy = GameMidlet.dirs[(actor.dir << 1) + 1];
                        moveActor(actor, actor.x + wdx * 2, actor.y + wdy * 2);
                    }
                } else {
                    // Random wander direction
                    actor.stepTimer = 10;
                    // Java's % may be negative, so the sign is removed.
                    int rnd = GameMidlet.random.nextInt() % 4;
                    actor.dir = rnd < 0 ? -rnd : rnd;
                }
                return;
            }
            case 16: {
                // Investigate a position
                if (actor.stepTimer < 0) {
                    // stepTimer below zero means the reaction delay set by setActorState(16) has
                    // run out.
                    if (actor.waitTimer == 0) {
                        actor.waitTimer = 2;
                        actor.goal = findTarget(actor);
                        // Seeing the player or a talker raises the alarm by 20 and starts the
                        // chase.
                        if (actor.goal != null && (actor.goal.talker || actor.goal == player)) {
                            actor.targetX = actor.goal.x;
                            actor.targetY = actor.goal.y;
                            if (SoundPlayer.enabled) GameMidlet.sound.playOnce(4);
                            addAlarm(20);
                            setActorState(actor, 17);
                            return;
                        }
                        // chaseTimer runs down once per look; at zero the actor returns home.
                        if (actor.chaseTimer <= 0) {
                            setActorState(actor, 13);
                            return;
                        }
                        actor.chaseTimer--;
                    } else {
                        actor.waitTimer--;
                    }
                    // The actor moves 3 pixels per update toward the target. When steerActor gives
                    // no direction, it gives up and returns home.
                    steerActor(actor);
                    if (actor.dir != -1) {
                        moveActor(actor, actor.x + GameMidlet.dirs[actor.dir << 1] * 3,
                                  actor.y + GameMidlet.dirs[(actor.dir << 1) + 1] * 3);
                        return;
                    }
                    setActorState(actor, 13);
                    return;
                }
                actor.stepTimer--;
                break;
            }
            case 17: {
                // Chase state - move toward target
                if (actor.waitTimer == 0) {
                    actor.waitTimer = 2;
                    Actor seen = findTarget(actor);
                    // A visible target renews the chase and resets chaseTimer to 50.
                    if (seen != null && (seen.talker || seen == player)) {
                        actor.goal = seen;
                        actor.targetX = actor.goal.x;
                        actor.targetY = actor.goal.y;
                        actor.chaseTimer = 50;
                    } else {
                        // No target visible - chase timeout
                        if (actor.goal.state == 3) actor.chaseTimer = 0;
                        // When the target is not seen, chaseTimer runs down. A downed goal sets it
                        // to 0 first, so the chase ends on this look.
                        actor.chaseTimer--;
                        if (actor.chaseTimer < 0) {
                            actor.goal = null;
                            setActorState(actor, 13);
                            return;
                        }
                    }
                    // Alert nearby enemies
                    for (int i = 0; i < actors.length; i++) {
                        // On each look, other active enemies within 96 pixels that are not busy go
                        // to investigate the goal's position.
                        int cdx = actor.x - actors[i].x;
                        int cdy = actor.y - actors[i].y;
                        if (actors[i].state != 17 && actors[i].active && (cdx * cdx + cdy * cdy) < 96 * 96 &&
                            actors[i].state != 2 && actors[i].state != 3 && actors[i].state != 6 &&
                            actors[i].state != 1 && actors[i].state != 16)
                        {
                            actors[i].targetX = actor.goal.x;
                            actors[i].targetY = actor.goal.y;
                            setActorState(actors[i], 16);
                        }
                    }
                } else {
                    actor.waitTimer--;
                }
                // Once lined up with the goal, the actor fires once and returns to the chase after
                // the shooting animation.
                if (reachedTarget(actor)) {
                    setActorState(actor, 1);
                    spawnBullet(actor.x, actor.y, actor.dir, 0);
                    return;
                }
                steerActor(actor);
                if (actor.dir != -1) {
                    moveActor(actor, actor.x + GameMidlet.dirs[actor.dir << 1] * 3,
                              actor.y + GameMidlet.dirs[(actor.dir << 1) + 1] * 3);
                    return;
                }
                setActorState(actor, 13);
                return;
            }
            default:
                break;
        }
    }
    private Actor findTarget(Actor actor) {
        // Player takes priority
        if (canSee(actor, player.x, player.y))
        {
            // A downed player ends the search with no result, even if others are in view.
            if (player.state == 3) return null;
            return player;
        }
        // Then downed actors and walking talkers
        for (int i = 0; i < actors.length; i++) {
            // Otherwise the result is the first visible downed actor other than the looker, or
            // walking talker, in actors order.
            if ((actors[i].state == 3 && actors[i] != actor ||
                actors[i].talker && actors[i].state == 0) &&
                canSee(actor, actors[i].x, actors[i].y)) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * Tests whether the 12x12 target box at (tx, ty) lies in the actor's forward view. The view is
     * three side-by-side lanes, each up to 3 tiles ahead (2 while the player is on ice), and walls
     * and closed gates block it.
     */
    private boolean canSee(Actor actor, int tx, int ty) {
        // steerActor sets dir to -1 when it finds no way.
        if (actor.dir == -1) return false;
        // Quick distance pre-check: reject if > 96px
        int pdx = tx - actor.x, pdy = ty - actor.y;
        // Targets more than 96 pixels away are out of sight.
        if (pdx * pdx + pdy * pdy > 96 * 96) return false;
        // Walk tile-by-tile in facing direction, three lanes wide
        int sCol = (actor.x + 12) / 24;
        int sRow = (actor.y + 12) / 24;
        int ddX = GameMidlet.dirs[actor.dir << 1];
        int ddY = GameMidlet.dirs[(actor.dir << 1) + 1];
        final int itL = tx, itR = tx + 12;
        final int itT = ty, itB = ty + 12;
        boolean blocked = false;
        for (int lat = -1; lat <= 1; lat++) {
            // Sight range is shorter while the player stands on ice
            for (int step = 0; step <= (onIce ? 1 : 2); step++) {
                // step moves forward along the facing axis, and lat shifts the lane by -1, 0 or 1
                // across it. Example facing right: tiles (sCol + step, sRow + lat).
                int cc = sCol + (ddX == -1 ? -step : ddX == 1 ? step : lat);
                int cr = sRow + (ddY == -1 ? -step : ddY == 1 ? step : lat);
                // A lane reaching a negative tile index ends the whole check.
                if (cc < 0 || cr < 0) {
                    return false;
                }
                // Stop at closed gates
                for (int i = 0; i < gateAnim.length; i++) {
                    // blocked is not reset between lanes, so once a closed gate has been seen, the
                    // remaining lanes stop at their first tile.
                    if (gateCol[i] == cc && gateRow[i] == cr && gateAnim[i] == 0) blocked = true;
                }
                // Stop at walls
                if (cc >= levelTiles[0].length || cr >= levelTiles.length ||
                    (levelTiles[cr][cc] & 0xFF) >= 66 && (levelTiles[cr][cc] & 0xFF) < 140 || blocked) {
                    // A lane stops at the map edge or at a wall tile 66..139.
                    break;
                }
                // It is a hit when the target box overlaps, on both axes, the span from the tile's
                // corner to 12 pixels in.
                if (itL <= cc * 24 + 12 && cc * 24 <= itR &&
                    itT <= cr * 24 + 12 && cr * 24 <= itB) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Sets actor.dir for the next step. Near the goal it backs off or turns to face it; otherwise
     * it follows the goal's recent tile trail, or else descends the distance map. -1 means it
     * found no way.
     */
    private void steerActor(Actor actor) {
        int tileX = (actor.x + 12) / 24;
        int tileY = (actor.y + 12) / 24;
        if (actor.goal != null) {
            int gdX = actor.x - actor.goal.x;
            int gdY = actor.y - actor.goal.y;
            int distSq = gdX * gdX + gdY * gdY;
            // Within 16 pixels, the actor picks a side of the goal tile with two free tiles, tried
            // left, right, up, then down. If none is free it keeps its current direction.
            if (distSq < 16 * 16) {
                // Very close: back off along a free line
                int itX = (actor.goal.x + 12) / 24;
                int itY = (actor.goal.y + 12) / 24;
                if (levelTiles[itY][itX - 1] < 66 && levelTiles[itY][itX - 2] < 66) {
                    actor.dir = 1;
                } else if (levelTiles[itY][itX + 1] < 66 && levelTiles[itY][itX + 2] < 66) {
                    actor.dir = 3;
                } else if (levelTiles[itY - 1][itX] < 66 && levelTiles[itY - 2][itX] < 66) {
                    actor.dir = 0;
                } else {
                    if (levelTiles[itY + 1][itX] >= 66 || levelTiles[itY + 2][itX] >= 66) {
                        return;
                    }
                    actor.dir = 2;
                }
                return;
            }

            // Close: face the goal
            if (distSq < 20 * 20) {
                // Within 20 pixels, the actor turns toward the goal.
                if (gdY <= -6) actor.dir = 2;
                else if (gdY >= 18) actor.dir = 0;
                else if (gdX < 0) actor.dir = 1;
                else actor.dir = 3;
                return;
            }

            int itX = (actor.goal.x + 12) / 24;
            int itY = (actor.goal.y + 12) / 24;
            int dX = tileX - itX;
            int dY = tileY - itY;

            int bestDir = 0;
            int[] preferred = new int[2];
            preferred[0] = dX < 0 ? 3 : 1;
            preferred[1] = dY < 0 ? 2 : 0;
            boolean foundPath = false;
            // Follow the goal's recent path if standing on or next to it
            int histIdx = -1;
            // Scans the goal's trail, newest first, for an entry on the actor's tile or on one of
            // its orthogonal neighbours.
            for (int h = 0; h < 8; h++) {
                if (tileY == actor.goal.pathRows[h] && tileX == actor.goal.pathCols[h])
                { histIdx = h; break; }
                if (tileY - 1 == actor.goal.pathRows[h] && tileX == actor.goal.pathCols[h])
                { histIdx = h; break; }
                if (tileY + 1 == actor.goal.pathRows[h] && tileX == actor.goal.pathCols[h])
                { histIdx = h; break; }
                if (tileY == actor.goal.pathRows[h] && tileX - 1 == actor.goal.pathCols[h])
                { histIdx = h; break; }
                if (tileY == actor.goal.pathRows[h] && tileX + 1 == actor.goal.pathCols[h])
                { histIdx = h; break; }
            }
            if (histIdx >= 0) {
                // Heads toward that entry. Example: actor on row 3, entry on row 4 in the same
                // column: 3 - 4 is below zero, so the direction is down (2). On the same tile both
                // differences are 0 and the result is 3.
                if (tileY - actor.goal.pathRows[histIdx] == 0) bestDir = tileX - actor.goal.pathCols[histIdx] > 0 ? 1 : 3;
                else bestDir = tileY - actor.goal.pathRows[histIdx] > 0 ? 0 : 2;
                foundPath = true;
            }
            if (foundPath) {
                actor.dir = bestDir;
                return;
            }
            // With no contact with the trail, the goal's position becomes the target and the
            // distance map decides.
            actor.targetX = actor.goal.x;
            actor.targetY = actor.goal.y;
        }

        // Distance grid: move toward lowest-distance neighbor
        byte here = distances[tileY][tileX];
        // An unreached tile (-1) gives no direction and refills the map from the actor's own tile.
        if (here == -1) {
            actor.dir = -1;
            floodFill(tileX, tileY);
            return;
        }
        int bestDir = -1;
        for (int d = 0; d < 4; d++) {
            int nx = tileX + GameMidlet.dirs[d << 1];
            int ny = tileY + GameMidlet.dirs[(d << 1) + 1];
            // Any neighbour with a distance above 1 and below the current one qualifies, and the
            // last of the four wins. The target tile, which has distance 1, is never chosen by
            // this rule.
            if (distances[ny][nx] > 1 && distances[ny][nx] < here) bestDir = d;
        }
        actor.dir = bestDir;
    }
    /** Checks whether the actor can shoot its goal. */
    private boolean reachedTarget(Actor actor) {
        // Outside camera mode, an enemy fires only while it is visible on screen.
        if (state != 1 && !actor.visible) return false;

        if (this.state != 1 && (actor.x < camera[0] || actor.y < camera[1] ||
             actor.x > camera[0] + viewWidth || actor.y > camera[1] + viewHeight)) return false;
        // A downed goal is not shot.
        if (actor.goal.state == 3) return false;
        int pxDX = actor.x - actor.goal.x;
        int absDX = pxDX < 0 ? -pxDX : pxDX;
        int pxDY = actor.y - actor.goal.y;
        // The goal must be ahead along the facing and lined up with it: within 12 pixels across
        // when facing up or down, and with a y difference between -6 and 18 when facing left or
        // right. Example facing left: a goal 40 pixels left and 4 below gives pxDX 40 >= 12 and
        // pxDY -4, so the actor fires.
        switch (actor.dir) {
            case 0: return absDX < 12 && pxDY > 24;
            case 1: return pxDY > -6 && pxDY < 18 && pxDX >= 12;
            case 2: return absDX < 12 && pxDY < 0;
            case 3: return pxDY > -6 && pxDY < 18 && pxDX <= -12;
            default: return false;
        }
    }
    /** Raises the alarm and flashes the gauge. */
    private void addAlarm(int amount) {
        // There is no cap here: update fails the level once alarm reaches 100, and the gauge caps
        // its own fill.
        alarm += amount;
        // The flash lasts 20 frames; drawHud alternates colours on odd values.
        alarmFlash = 20;
        GameMidlet.redraw = true;
        GameMidlet.fullRedraw = true;
    }
    /** Tool selection menu. */
    private void drawToolMenu(Graphics paintgraphics) {
        // The menu is drawn only when a redraw is requested, since it is static between key
        // presses.
        if (!GameMidlet.redraw) return;
        paintgraphics.setColor(0x4376DB);
        // Without image 17, the generic background is drawn in its place.
        if (GameMidlet.images[17] == null) {
            drawBackground(paintgraphics);
        } else {
            paintgraphics.setClip(0, GameMidlet.images[12].getHeight(), GameMidlet.screenWidth,
                    GameMidlet.screenHeight - GameMidlet.images[12].getHeight() - GameMidlet.images[11].getHeight());
            paintgraphics.drawImage(GameMidlet.images[17], 0, GameMidlet.images[12].getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        GameMidlet.font.maxLines = 7;
        // The panel is (maxLines + 1) lines high.
        int lvH = (GameMidlet.font.maxLines + 1) * GameMidlet.font.lineHeight;
        paintgraphics.setColor(0x000000);
        paintgraphics.fillRect(26, 70, 149, lvH);
        paintgraphics.setColor(0xCE0000);
        paintgraphics.drawRect(28, 72, 150, lvH - 2);
        // Name of the highlighted tool
        GameMidlet.font.maxWidth = 170;
        // stageNames is indexed by the cursor slot.
        GameMidlet.font.drawStringById(paintgraphics, 32, 76, stageNames[stageCursor]);
        // Key slots on the right
        int curCol = GameMidlet.screenWidth - GameMidlet.images[53].getWidth();
        int totalY = 70 + lvH + 2;
        int iconX = curCol + 5;
        for (int type = 0; type < 4; type++) {
            paintgraphics.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            paintgraphics.drawImage(GameMidlet.images[53], curCol, totalY, Graphics.TOP | Graphics.LEFT);
            curCol -= GameMidlet.images[53].getWidth();
            if (player.counters[type + 1] != 0) {
                int iconOff = (type + 1) * iconSize;
                paintgraphics.setClip(iconX, totalY + 4, iconSize, iconSize);
                paintgraphics.drawImage(GameMidlet.images[37], iconX, totalY + 4 - iconOff, Graphics.TOP | Graphics.LEFT);
                iconX -= GameMidlet.images[53].getWidth();
            }
        }
        // Owned tools stacked upwards on the left, the highlighted one wider
        int extraW = GameMidlet.images[54].getWidth() - GameMidlet.images[53].getWidth();
        int inY = totalY - GameMidlet.images[53].getHeight();
        int inX = 26 - GameMidlet.images[53].getWidth() + 3;
        // Owned tools from slot 5 stack upward, each overlapping the previous one by 5 pixels. The
        // highlighted tool uses the wider frame from images[54].
        for (int lv = 5; lv < player.counters.length; lv++) {
            if (player.counters[lv] != 0) {
                paintgraphics.setClip(inX - extraW, inY, GameMidlet.images[54].getWidth(), GameMidlet.images[53].getHeight());
                if (lv != stageCursor) {
                    paintgraphics.drawImage(GameMidlet.images[53], inX, inY, Graphics.TOP | Graphics.LEFT);
                } else {
                    paintgraphics.drawImage(GameMidlet.images[54], inX - extraW, inY, Graphics.TOP | Graphics.LEFT);
                }
                // The icon is frame lv of the strip.
                int fullH = lv * iconSize;
                paintgraphics.setClip(inX + 6, inY + 3, iconSize, iconSize);
                paintgraphics.drawImage(GameMidlet.images[37], inX + 6, inY + 3 - fullH, Graphics.TOP | Graphics.LEFT);
                inY -= GameMidlet.images[53].getHeight() - 5;
            }
        }
    }
    /** Message panel with two selectable options. */
    private static void drawMessage(Graphics g, int txt) {
        // The panel starts one eighth of the width from the left and 35 pixels down. It holds up
        // to 4 lines of text, then two option rows, with the cursor row highlighted.
        final int px = GameMidlet.screenWidth >> 3;
        GameMidlet.font.maxWidth = GameMidlet.screenWidth - px - 8;
        GameMidlet.font.maxLines = 4;
        // The option rows start 4.5 lines below the top; with a 12-pixel line that is 54 pixels.
        int ay = GameMidlet.font.lineHeight * 4 + (GameMidlet.font.lineHeight >> 1);
        final int cBaseY = 35;
        int by = cBaseY + ay;
        int cY = cBaseY + ay + GameMidlet.font.lineHeight;
        MenuScreen.fillGridPanel(g, px, cBaseY, GameMidlet.screenWidth - (px << 1), ay + GameMidlet.font.lineHeight * 3);
        GameMidlet.font.drawStringById(g, px, cBaseY + 3, txt);
        g.setColor(0xFF0000);
        g.fillRect(px, menuCursor == 0 ? by : cY, GameMidlet.screenWidth - (px << 1) - 8, GameMidlet.font.lineHeight);
        GameMidlet.font.drawStringById(g, px, by, 23);
        GameMidlet.font.drawStringById(g, px, cY, 24);
    }

    /** Text panel. */
    private static void drawPanel(Graphics g, int panelText) {
        // Up to 7 lines of text, in a panel (maxLines + 1) lines high.
        GameMidlet.font.maxWidth = GameMidlet.screenWidth - 4 - 10;
        GameMidlet.font.maxLines = 7;
        int panelH = GameMidlet.font.lineHeight * (GameMidlet.font.maxLines + 1);
        MenuScreen.fillGridPanel(g, 8, 20, GameMidlet.screenWidth - 16, panelH);
        GameMidlet.font.drawStringById(g, 8 + 6, 20 + 8, panelText);
    }

    /** Level results: time, alarm, health, score and total. */
    private static void drawResult(Graphics g) {
        // Labels sit on the left, one eighth of the width in, and values are right-aligned to the
        // same margin.
        final int cx = GameMidlet.screenWidth >> 3;
        MenuScreen.needsPaint = true;
        MenuScreen.drawBackground(g);
        GameMidlet.font.drawStringById(g, (GameMidlet.screenWidth >> 1) - (GameMidlet.font.getStringWidthById(50) >> 1), 30, 50);
        // textBuffer still holds the last remaining-time text written by updateTimer.
        int valW = GameMidlet.font.measureWidth(GameMidlet.textBuffer);
        // Time
        GameMidlet.font.drawStringById(g, cx, 55, 82);
        GameMidlet.font.drawBuffer(g, GameMidlet.screenWidth - cx - valW, 55, GameMidlet.textBuffer);
        int ly = 55 + GameMidlet.font.lineHeight;
        // Alarm
        GameMidlet.font.drawStringById(g, cx, ly, 63);
        hudBuffer.setLength(0);
        hudBuffer.append(alarm);
        valW = GameMidlet.font.measureWidth(hudBuffer);
        GameMidlet.font.drawBuffer(g, GameMidlet.screenWidth - cx - valW, ly, hudBuffer);
        ly += GameMidlet.font.lineHeight;
        // Health
        GameMidlet.font.drawStringById(g, cx, ly, 64);
        hudBuffer.setLength(0);
        hudBuffer.append(lives);
        valW = GameMidlet.font.measureWidth(hudBuffer);
        GameMidlet.font.drawBuffer(g, GameMidlet.screenWidth - cx - valW, ly, hudBuffer);
        ly += GameMidlet.font.lineHeight;
        // Score
        GameMidlet.font.drawStringById(g, cx, ly, 85);
        hudBuffer.setLength(0);
        hudBuffer.append(score);
        valW = GameMidlet.font.measureWidth(hudBuffer);
        GameMidlet.font.drawBuffer(g, GameMidlet.screenWidth - cx - valW, ly, hudBuffer);
        ly += GameMidlet.font.lineHeight;
        // Divider
        g.setColor(0xFFFFFF);
        g.fillRect(cx, ly, GameMidlet.screenWidth - (cx << 1), 1);
        ly += GameMidlet.font.lineHeight >> 1;
        // Total
        GameMidlet.font.drawStringById(g, cx, ly, 84);
        // The tutorial shows the level score; otherwise the accumulated money is shown.
        if (MenuScreen.leaving)
        {
            // Tutorial: show score
            hudBuffer.setLength(0);
            hudBuffer.append(score);
        }
        else
        {
            // Normal: show total money
            hudBuffer.setLength(0);
            hudBuffer.append(GameMidlet.money);
        }

        valW = GameMidlet.font.measureWidth(hudBuffer);
        GameMidlet.font.drawBuffer(g, GameMidlet.screenWidth - cx - valW, ly, hudBuffer);
    }

    /** Advances the level clock; fails the level when time is up. */
    private void updateTimer() {
        GameMidlet.tickClock(subclockMin, -1);
        int elapsed = subclockMin[1] * 60 + subclockMin[2]; // total elapsed seconds
        // The level fails, with alert text 22, once elapsed seconds exceed the limit.
        if (elapsed > timeLimit)
        {
            GameMidlet.alertText = 22;
            setState(6668);
        } else {
            GameMidlet.textBuffer.setLength(0);
            // The remaining time is shown as minutes and seconds. Example: limit 150 and 95
            // elapsed leave 55, shown as 0 and 55.
            BitmapFont.appendTime((timeLimit - elapsed) / 60, (timeLimit - elapsed) % 60, GameMidlet.textBuffer);
        }
    }
    // --- Particle burst effect ---
    private void spawnBurst(int x, int y, int color, int dir) {
        // A new burst replaces any running one; all 16 particles restart.
        particleActive = true;
        particleType = color;
        for (int i = 0; i < 16; i++) {
            // Particles start in an 8x2 block at (x, y).
            particleX[i] = x + (i & 7);  // position within 8px box
            particleY[i] = y + (i >> 3);
            // Direction-aware burst velocity
            int fdx = 0, fdy = 0;
            if (dir != -1) {
                fdx = GameMidlet.dirs[dir << 1];
                fdy = GameMidlet.dirs[(dir << 1) + 1];
            }
            // Zero direction -> random jitter, otherwise scaled burst
            if (fdx == 0) {
                // On an axis without a direction, the speed is -2..2 per frame, since Java's %
                // keeps the sign. Along a direction it is 0..5 times the direction's sign.
                particleDX[i] = GameMidlet.random.nextInt() % 3;
            } else {
                int rnd = GameMidlet.random.nextInt() % 6;
                particleDX[i] = (rnd < 0 ? -rnd : rnd) * fdx;
            }
            if (fdy == 0) {
                particleDY[i] = GameMidlet.random.nextInt() % 3;
            } else {
                int rnd = GameMidlet.random.nextInt() % 6;
                particleDY[i] = (rnd < 0 ? -rnd : rnd) * fdy;
            }
            int life = GameMidlet.random.nextInt() % 5;
            // Life is 5..9 frames. drawBurst sizes a particle as life >> 2, so it shrinks from 2
            // pixels to 1 and then to 0.
            particleLife[i] = (life < 0 ? -life : life) + 5;
        }
    }
    private void drawBurst(Graphics g) {
        g.setClip(viewX, viewY, viewWidth, viewHeight);
        g.setColor(particleType);
        for (int i = 0; i < 16; i++) {
            if (particleLife[i] <= 0) continue;
            int px = viewX + particleX[i] - camera[0];
            int py = viewY + particleY[i] - camera[1];
            int sz = particleLife[i] >> 2;
            g.fillRect(px, py, sz, sz);
        }
    }
    /** Leaves the game and returns to the main menu. */
    private static void resumeGame() {
        // Switches the menu to its state 4, reloads asset sequence 28 and marks the menu for
        // reload. It then makes the menu the current screen and starts sound 1 if sound is on and
        // nothing is playing.
        MenuScreen.instance.setState(4);
        GameMidlet.clearCache();
        GameCanvas.clearSoftKeys();
        short[] scriptReset = GameMidlet.readSequence("/seq.bin", 28);
        GameMidlet.applySequence(scriptReset);
        GameMidlet.sequenceDirty = true;
        MenuScreen.needsReload = true;
        GameMidlet.setScreen(MenuScreen.instance, false);
        if (SoundPlayer.enabled && !GameMidlet.sound.playing) {
            GameMidlet.sound.playOnce(1);
        }
        GameMidlet.resume();
    }
    /** Ends the game: stores the name and resets progress. */
    private void showResultPage() {
        // When RequestThread.operatorActive is set and guest mode is off, money is kept in
        // savedMoney, the menu is shown, RequestThread's player name is stored in the save slot,
        // and a menu action chosen by operatorId follows. Otherwise the name entry opens if a slot
        // was found, and the menu opens if not.
        if (RequestThread.operatorActive && !RequestThread.guestMode) {
            GameMidlet.savedMoney = GameMidlet.money;
            resumeGame();
            if (saveSlot != -1) {
                GameMidlet.saveNames[saveSlot].setLength(0);
                GameMidlet.saveNames[saveSlot].append(RequestThread.playerName.toString().trim());
                GameMidlet.saveProgress();
            }
            MenuScreen.instance.setState(4);
            switch (RequestThread.operatorId) {
                case 2:
                case 3:
                    MenuScreen.loadSequence(19);
                    break;
                default:
                    MenuScreen.instance.dispatchCommand(18, -1);
                    break;
            }
        } else {
            if (saveSlot != -1) setState(11);
            else resumeGame();
        }
        // Reset for next game
        GameMidlet.money = 0;
        // Progress is reset for the next game on both paths.
        GameMidlet.lives = 3;
        GameMidlet.level = 0;
        GameMidlet.saveProgress();
    }
    public static void drawBackground(final Graphics g) {
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        g.setColor(0x0E2676);
        g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        g.drawImage(GameMidlet.images[12], 0, 0, Graphics.TOP | Graphics.LEFT);
        final int y = GameMidlet.screenHeight - GameMidlet.images[11].getHeight();
        g.drawImage(GameMidlet.images[11], 0, y, Graphics.TOP | Graphics.LEFT);
        // Horizontal bands, narrowing then widening again
        int bandH = 7;
        // Nine bands spaced (screenHeight - 72) / 10 apart. Their heights run 7, 4, 1, -2, -2, 1,
        // 4, 7, 10, and the two negative ones draw nothing. Example: a 320-pixel screen gives a
        // spacing of 24.
        int space = (GameMidlet.screenHeight - 48 - 24) / 10;
        int posY = space + 24;
        g.setColor(0x2F458C);
        for (int i = 0; i < 9; i++) {
            g.fillRect(0, posY, GameMidlet.screenWidth, bandH);
            posY = posY + space + bandH;
            if (i < 3)
                bandH -= 3;
            else if (i != 3)
                bandH += 3;
        }
    }
}
