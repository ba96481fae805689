/*
 * Runs one round of a switch-routing puzzle. The constructor sets random switches and a target
 * receiver. update() first waits for loading to end and derives the layout from image sizes, then
 * handles input, the countdown and the travelling surge. paint() draws everything from the same
 * nodeX/nodeY geometry. The flipped array in heap order is the only puzzle state, and route() and
 * release() walk it the same way, so the drawn path ends at the receiver route() reports. Only
 * after loading has ended are the layout fields that nodeX and nodeY read filled in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Surge router: a tree of switches leads from the source on the left to numbered receivers on
 * the right. The display shows the receiver to power; up/down picks a switch, fire flips it and
 * the left soft key sends the surge along the way the switches set.
 */
public final class MapScreen implements Screen {

    // 0, or 2 past level 10 (set by GameScreen2): mode 2 has a third level of switches
    public static int    mode          = 0;
    /**
     * State codes: 6666 while playing, 6667 when the surge reached the target, 6668 when it
     * reached another receiver or time ran out; setState, onShow, update and paint all branch on
     * these.
     */
    public int           state         = 6666;
    public boolean       finished      = false;
    /**
     * True until update() sees GameMidlet.loading end and computes the layout; while true, update
     * and paint do nothing else.
     */
    private boolean      loading       = true;
    /**
     * Filled by GameMidlet.tickClock; updateTimer reads item 1 as minutes and item 2 as seconds.
     */
    public int[]         counters      = {0, 0, 0};
    public static int    timeLimit     = 60;
    private int          depth;
    // one per switch in heap order: switch i leads to 2i+1 (up) or, flipped, to 2i+2 (down)
    private boolean[]    flipped;
    /**
     * Heap index of the highlighted switch; selection wraps across all levels.
     */
    private int          selected      = 0;
    /**
     * Receiver to reach, counted from 0 at the top; the display shows target + 1.
     */
    private int          target;
    private boolean      released      = false;
    /**
     * Receiver the surge reached, -1 until it arrives; paint lights it and stops drawing the
     * moving head.
     */
    private int          receiver      = -1;
    private int[]        pathX, pathY;
    private int          pathLength;
    /**
     * Pixels of the path covered so far, growing by 8 each frame after release.
     */
    private int          travelled     = 0;
    private int          frame         = 0;
    /**
     * Layout filled once loading ends: top edge, receiver pitch, source x and column width.
     */
    private int          top, spacing, sourceX, columnW;

    // lit segments a..g of the digits 0..9
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    public MapScreen() {
        short[] seq;
        // The sequence read here is applied only when GameMidlet.hasCachedSequence returns false,
        // and sequenceDirty then marks the change.
        if (!GameMidlet.hasCachedSequence(seq = GameMidlet.readSequence("/seq.bin", 32))) {
            GameMidlet.clearCache();
            GameMidlet.applySequence(seq);
            GameMidlet.sequenceDirty = true;
        }

        // Depth 2 gives 3 switches and 4 receivers; depth 3 gives 7 and 8.
        this.depth = mode == 0 ? 2 : 3;
        this.flipped = new boolean[(1 << this.depth) - 1];
        for (int i = 0; i < this.flipped.length; ++i) {
            this.flipped[i] = GameMidlet.random.nextInt() < 0;
        }
        // The remainder can be negative, so abs keeps it in 0..2^depth-1, e.g. -3 becomes 3 for
        // depth 2.
        this.target = Math.abs(GameMidlet.random.nextInt() % (1 << this.depth));
        // Flipping the root sends the surge into the other half of the tree, so a round never
        // starts already solved.
        if (this.route() == this.target) {
            this.flipped[0] = !this.flipped[0];
        }
        GameMidlet.resetClock();
        GameCanvas.clearSoftKeys();
        GameMidlet.redraw = true;
        GameMidlet.ready = true;
    }

    public final int getState() {
        return state;
    }

    public final void setState(int newState) {
        state = newState;
        // A result leaves only soft key 3 set.
        switch (state) {
            case 6667:
            case 6668:
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(3, 0);
                break;
            default:
                break;
        }
    }

    public final void onShow() {
        GameMidlet.redraw = true;
        if (!GameMidlet.paused) {
            GameCanvas.clearSoftKeys();
            // Rebuilds the soft keys to match the state; key 3 is left out once the surge is
            // released.
            if (state == 6667 || state == 6668) {
                GameCanvas.setSoftKey(3, 0);
            } else {
                if (!this.released) {
                    GameCanvas.setSoftKey(3, 0);
                }
                GameCanvas.setSoftKey(4, 1);
            }
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void update() {
        // The layout is computed here, not in the constructor, because it needs the sizes of the
        // loaded images.
        if (this.loading) {
            GameMidlet.tick();
            if (!GameMidlet.loading) {
                if (GameMidlet.assetsReady) {
                    Image[] img = GameMidlet.images;
                    this.top = img[12].getHeight();
                    // The free height between the top and bottom images gets one slot per
                    // receiver, e.g. 200 px at depth 2 gives 50.
                    this.spacing = (GameMidlet.screenHeight - img[11].getHeight() - this.top) >> this.depth;
                    this.sourceX = 8 + (img[5].getHeight() >> 1);
                    // The width left after the margins, the digit strip and a quarter of the
                    // receiver image is split into depth + 1 columns: one up to the first switch,
                    // one per level after it.
                    this.columnW = (GameMidlet.screenWidth - 8 - img[0].getWidth() - (img[6].getWidth() >> 2) - this.sourceX) / (this.depth + 1);
                    GameMidlet.fullRedraw = true;
                    this.loading = false;
                    this.updateTimer();
                    this.onShow();
                } else {
                    GameMidlet.closeGame();
                }
            }

            return;
        }

        if (GameMidlet.paused) {
            MenuScreen.instance.returnFrom(this);
            return;
        }

        GameMidlet.repaintNeeded = true;
        ++this.frame;
        // Checked before the result handling; during a result it is swallowed, so the result
        // stays.
        if (GameCanvas.isPressedNow(262144) != 0) {
            if (this.state == 6666) {
                GameMidlet.pause();
            }
            return;
        }

        if (this.state == 6667 || this.state == 6668) {
            if (GameCanvas.isPressedNow(131088) != 0) {
                finished = true;
                // When a switch is pending, another sequence from the same file is applied and the
                // menu is shown in state 4.
                if (GameMidlet.switchPending) {
                    GameMidlet.clearCache();
                    GameMidlet.applySequence(GameMidlet.readSequence("/seq.bin", 28));
                    GameMidlet.sequenceDirty = true;
                    MenuScreen.needsReload = true;
                    MenuScreen.instance.setState(4);
                    GameMidlet.setScreen(MenuScreen.instance, false);
                }

                GameCanvas.clearSoftKeys();
            }
            return;
        }

        // Switches take input only until release. After that, update only advances the surge, and
        // the clock stops because updateTimer is no longer called.
        if (!this.released) {
            if (GameCanvas.isPressedNow(1) != 0) {
                // Adding length - 1 instead of subtracting 1 keeps the remainder non-negative, so
                // from 0 the selection wraps to the last switch.
                this.selected = (this.selected + this.flipped.length - 1) % this.flipped.length;
            } else if (GameCanvas.isPressedNow(2) != 0) {
                this.selected = (this.selected + 1) % this.flipped.length;
            }
            if (GameCanvas.isPressedNow(16) != 0) {
                this.flipped[this.selected] = !this.flipped[this.selected];
            }
            if (GameCanvas.isPressedNow(131072) != 0) {
                this.release();
                return;
            }
            this.updateTimer();
        } else if ((this.travelled += 8) >= this.pathLength) {
            this.receiver = this.route();
            GameMidlet.alertText = this.receiver == this.target ? 21 : 22;
            setState(this.receiver == this.target ? 6667 : 6668);
        }
    }

    // the receiver the switches lead to
    private int route() {
        // Descends from the root until the index passes the switches; at depth 2, root unflipped
        // goes to 1, and switch 1 flipped goes to 4, giving receiver 4 - 3 = 1.
        int node = 0;
        while (node < this.flipped.length) {
            node = 2 * node + (this.flipped[node] ? 2 : 1);
        }
        return node - this.flipped.length;
    }

    private int nodeX(int level) {
        return this.sourceX + (level + 1) * this.columnW;
    }

    // a node sits in the middle of the receivers below it
    private int nodeY(int level, int j) {
        // A node spans the slots of all receivers below it, e.g. spacing 40, top 30, depth 2:
        // level 0 spans 160 and sits at 110, while receiver 1 sits at 90.
        int n = this.spacing << (this.depth - level);
        return this.top + j * n + (n >> 1);
    }

    // the surge's way, corner by corner; the switches lock
    private void release() {
        this.released = true;
        GameCanvas.setSoftKey(-1, 0);
        // Two corners from the source to the first switch, then two per level: along the switch's
        // column to the child's row, then across to the next column, so 6 points at depth 2.
        this.pathX = new int[2 * this.depth + 2];
        this.pathY = new int[2 * this.depth + 2];
        this.pathX[0] = this.sourceX;
        this.pathX[1] = this.nodeX(0);
        this.pathY[0] = this.pathY[1] = this.nodeY(0, 0);
        int j = 0;
        for (int k = 0; k < this.depth; ++k) {
            // j is the chosen node within level k; (1 << k) - 1 is the heap index of that level's
            // first switch.
            j = 2 * j + (this.flipped[(1 << k) - 1 + j] ? 1 : 0);
            this.pathX[2 * k + 2] = this.nodeX(k);
            this.pathX[2 * k + 3] = this.nodeX(k + 1);
            this.pathY[2 * k + 2] = this.pathY[2 * k + 3] = this.nodeY(k + 1, j);
        }
        this.pathLength = 0;
        for (int i = 1; i < this.pathX.length; ++i) {
            // Each leg is horizontal or vertical, so the abs of dx + dy is its length.
            this.pathLength += Math.abs(this.pathX[i] - this.pathX[i - 1] + this.pathY[i] - this.pathY[i - 1]);
        }
    }

    public final void paint(Graphics g) {
        if (this.loading) {
            GameMidlet.drawOverlay(g);
        } else if (GameMidlet.paused) {
            MenuScreen.drawMenu(g);
        } else {
            Image[] img = GameMidlet.images;
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            int bottom = GameMidlet.screenHeight - img[11].getHeight();
            // The background is centred between the top and bottom bars.
            g.drawImage(img[4], GameMidlet.screenWidth - img[4].getWidth() >> 1, this.top + (bottom - this.top - img[4].getHeight() >> 1), 20);

            //the conduits: source to the first switch, then each switch to its two outlets
            int rootY = this.nodeY(0, 0);
            drawWire(g, img[3], this.sourceX, rootY, this.nodeX(0), rootY);
            for (int k = 0; k < this.depth; ++k) {
                for (int j = 0; j < 1 << k; ++j) {
                    for (int c = 2 * j; c <= 2 * j + 1; ++c) {
                        drawWire(g, img[3], this.nodeX(k), this.nodeY(k, j), this.nodeX(k), this.nodeY(k + 1, c));
                        drawWire(g, img[3], this.nodeX(k), this.nodeY(k + 1, c), this.nodeX(k + 1), this.nodeY(k + 1, c));
                    }
                }
            }

            //the powered way, up to the head of the surge
            int headX = this.sourceX;
            int headY = rootY;
            if (this.released) {
                int left = this.travelled;
                // Draws whole legs, then part of the last, e.g. travelled 50 on legs of 40 and 30:
                // the first leg whole, the second 10/30 of the way. headX/headY end at the surge
                // head.
                for (int i = 1; i < this.pathX.length && left > 0; ++i) {
                    int dx = this.pathX[i] - this.pathX[i - 1];
                    int dy = this.pathY[i] - this.pathY[i - 1];
                    int length = Math.abs(dx + dy);
                    int run = Math.min(left, length);
                    headX = this.pathX[i - 1] + dx * run / length;
                    headY = this.pathY[i - 1] + dy * run / length;
                    drawWire(g, img[1], this.pathX[i - 1], this.pathY[i - 1], headX, headY);
                    left -= run;
                }
            }

            Image sw = img[2];
            // The switch image holds two frames side by side, and flipped switches use offset fw.
            int fw = sw.getWidth() >> 1;
            int fh = sw.getHeight();
            for (int k = 0; k < this.depth; ++k) {
                for (int j = 0; j < 1 << k; ++j) {
                    int i = (1 << k) - 1 + j;
                    int x = this.nodeX(k) - (fw >> 1);
                    GameMidlet.drawSprite(g, sw, x, this.nodeY(k, j) - (fh >> 1), fw, fh, this.flipped[i] ? fw : 0, 0);
                    if (i == this.selected && !this.released) {
                        g.drawImage(img[24], x - img[24].getWidth() - 2, this.nodeY(k, j) - (img[24].getHeight() >> 1), 20);
                    }
                }
            }

            //receivers, lit when the surge reached them, numbered 1.. from the top
            Image rc = img[6];
            int rw = rc.getWidth() >> 1;
            int rh = rc.getHeight();
            // The number image is a column of ten digit rows; row j + 1 gives the receiver's
            // number.
            int nh = img[0].getHeight() / 10;
            for (int j = 0; j < 1 << this.depth; ++j) {
                int x = this.nodeX(this.depth);
                int y = this.nodeY(this.depth, j);
                GameMidlet.drawSprite(g, rc, x - (rw >> 1), y - (rh >> 1), rw, rh, j == this.receiver ? rw : 0, 0);
                GameMidlet.drawSprite(g, img[0], x + (rw >> 1) + 2, y - (nh >> 1), img[0].getWidth(), nh, 0, (j + 1) * nh);
            }

            Image surge = img[5];
            int s = surge.getHeight();
            // The surge image is a strip of square frames that the frame counter cycles through.
            int f = this.frame % (surge.getWidth() / s) * s;
            GameMidlet.drawSprite(g, surge, this.sourceX - (s >> 1), rootY - (s >> 1), s, s, f, 0);
            if (this.released && this.receiver < 0) {
                GameMidlet.drawSprite(g, surge, headX - (s >> 1), headY - (s >> 1), s, s, f, 0);
            }

            drawDigit(g, 8, this.top + 8, this.target + 1);

            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            // The bars are drawn last, over anything that spilled past the play area.
            g.drawImage(img[11], 0, bottom, 20);
            g.drawImage(img[12], 0, 0, 20);
            g.setColor(0);
            // Black box behind the remaining-time text, sized to its measured width.
            g.fillRect(170, 21, GameMidlet.font.measureWidth(GameMidlet.textBuffer) + 8, GameMidlet.font.lineHeight - 1);
            GameMidlet.font.drawBuffer(g, 174, 21, GameMidlet.textBuffer);
            if (this.state == 6667 || this.state == 6668) {
                MenuScreen.drawTitleBox(g, this.state, GameMidlet.alertText);
            }
        }
    }

    // a straight run of conduit between two points on one line: frame 0 lies across, frame 1 stands
    private static void drawWire(Graphics g, Image img, int x1, int y1, int x2, int y2) {
        int t = img.getHeight();
        int x = Math.min(x1, x2) - (t >> 1);
        int y = Math.min(y1, y2) - (t >> 1);
        int w = Math.abs(x2 - x1) + t;
        int h = Math.abs(y2 - y1) + t;
        // Steps along the run in pieces of thickness t, cutting the last one short. A horizontal
        // run of 50 px with t 8 gives w 58, pieces at 0..56, and a last piece 2 px wide.
        for (int p = 0; p < w + h - t; p += t) {
            if (y1 == y2) {
                GameMidlet.drawSprite(g, img, x + p, y, Math.min(t, w - p), t, 0, 0);
            } else {
                GameMidlet.drawSprite(g, img, x, y + p, t, Math.min(t, h - p), t, 0);
            }
        }
    }

    // a seven-segment digit: digi_H/digi_V for the lit segments, digi_H_dim/digi_V_dim for the others
    private static void drawDigit(Graphics g, int x, int y, int d) {
        Image[] img = GameMidlet.images;
        int hw = img[13].getWidth();
        int hh = img[13].getHeight();
        int vw = img[14].getWidth();
        int vh = img[14].getHeight();
        // Offsets of segments a..g: top, upper right, lower right, bottom, lower left, upper left,
        // middle.
        int[] sx = {vw, vw + hw, vw + hw, vw, 0, 0, vw};
        int[] sy = {0, hh, 2 * hh + vh, 2 * hh + 2 * vh, 2 * hh + vh, hh, hh + vh};
        for (int i = 0; i < 7; ++i) {
            // Segments a, d and g use image 13, the rest 14, and the dim image sits two indexes
            // further on. Digit 1, 0x06, lights only b and c.
            int image = i == 0 || i == 3 || i == 6 ? 13 : 14;
            g.drawImage(img[(SEGMENTS[d] >> i & 1) != 0 ? image : image + 2], x + sx[i], y + sy[i], 20);
        }
    }

    private void updateTimer() {
        GameMidlet.tickClock(this.counters, -1);
        int elapsed;
        // The test is strictly greater, so the shown time reaches 0:00 before the round is lost.
        if ((elapsed = this.counters[1] * 60 + this.counters[2]) > MapScreen.timeLimit) {
            if (SoundPlayer.enabled) {
                GameMidlet.sound.playOnce(4);
            }

            GameMidlet.alertText = 22;
            setState(6668);
        } else {
            GameMidlet.textBuffer.setLength(0);
            // With limit 60 and 15 s elapsed this shows 0 minutes and 45 seconds.
            BitmapFont.appendTime((MapScreen.timeLimit - elapsed) / 60, (MapScreen.timeLimit - elapsed) % 60, GameMidlet.textBuffer);
        }
    }
}
