package unnamed;

/** One character of the main game map (player, enemy, hostage, target); GameScreen2 runs it. */
public final class Actor {

    /** Top-left pixel of the 24x24 cell */
    public int x, y;
    /** Position before the last move */
    public int prevX, prevY;
    /** Home position; wandering enemies snap back there */
    public int seedX, seedY;
    /** Facing: 0 up, 1 left, 2 down, 3 right; -1 = no path */
    public int dir;
    /** Facing restored on snapping home */
    public int homeDir;
    /** Behaviour state (-1 removed, 0 idle/patrol, 1 shooting, 2 hit, 3 down, ...) */
    public int state;
    /** State entered when the current animation ends (-1 = none) */
    public int nextState = -1;
    /** Offset of the current animation in the animation data (-1 = none yet) */
    public int anim = -1;
    /** Frame count, ticks per frame, ticks left and current frame of the animation */
    public int animLen, animStep, animDelay, animTick;
    /** Size of the last drawn frame */
    public int spriteW, spriteH;
    /** Hostile: runs the enemy AI and drops what it carries */
    public boolean active;
    /** Escortee: waits, then follows the arrow tiles to an exit */
    public boolean talker;
    /** Assassination target */
    public boolean marked;
    /** Going down the first time starts the board puzzle */
    public boolean startsPuzzle;
    /** Inside the camera rectangle this frame */
    public boolean visible;
    /** Carried items: health, yellow, green, red, blue key, sniper, pistol, decoy, takedown */
    public int[] counters = new int[9];
    /** Actor seen or chased */
    public Actor goal;
    /** Point of interest (-1 = none) */
    public int targetX = -1, targetY = -1;
    /** Frames to the next sight check */
    public int waitTimer;
    /** Corner pause, reaction delay or wander step */
    public int stepTimer;
    /** Chase persistence; below 0 the chase is given up */
    public int chaseTimer;
    /** Last 8 tiles visited, newest first (-1 = none) */
    public int[] pathRows = { -1, -1, -1, -1, -1, -1, -1, -1 };
    public int[] pathCols = { -1, -1, -1, -1, -1, -1, -1, -1 };
}
