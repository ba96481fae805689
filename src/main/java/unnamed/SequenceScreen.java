/*
 * Runs a timed digit game. The board highlights the next digit of a random five-digit sequence,
 * and the player must press that digit's key before a countdown runs out. The constructor loads
 * the sequence and the digit positions from /seq.bin. update first waits for loading; in state
 * 6666 it checks digit keys, restarts after a wrong key or 15 idle ticks, and counts down. States
 * 6667 (all five matched, with a blinking bonus) and 6668 (time up) wait for a key to finish.
 * paint draws the board, the highlight, the digits entered and the remaining time held in
 * GameMidlet.textBuffer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SequenceScreen implements Screen {

    /**
     * 6666 while playing, 6667 after all five digits match, 6668 once time runs out.
     */
    public int           state        = 6666;
    private boolean      initPending  = true;
    /**
     * Index in targetDigits of the next digit to press, from 0 to 5.
     */
    public int           matchedCount = 0;
    public int[]         targetDigits = new int[5];
    /**
     * Update ticks since the last correct digit; reaching 15 restarts the sequence.
     */
    private int          idleTicks    = 0;
    private boolean      bonusActive  = false;
    private boolean      blinkOn      = true;
    private int          blinkFrames  = 0;
    private int          blinkCycles  = 0;
    /**
     * Set for one frame after a correct digit; the highlight is hidden then, so a digit that
     * repeats visibly flashes off and on.
     */
    private boolean      awaitingInput = true;
    public boolean      finished      = false;
    /**
     * Filled by GameMidlet.tickClock; index 1 is read as minutes and index 2 as seconds.
     */
    public static int[]  timeParts     = {0, 0, 0};
    /**
     * Seconds allowed before the game ends in state 6668.
     */
    public static int    timeLimit     = 60;
    public int[][]		 digitPositions;
    
    public SequenceScreen() {
        short[] seq;
        // If the sequence read from /seq.bin is not already cached, the cache is cleared and the
        // sequence is applied and marked dirty.
        if (!GameMidlet.hasCachedSequence(seq = GameMidlet.readSequence("/seq.bin", 30))) {
            GameMidlet.clearCache();
            GameMidlet.applySequence(seq);
            GameMidlet.sequenceDirty = true;
            this.initPending = true;
        }

        this.randomizeTargets();
        GameMidlet.resetClock();
        GameCanvas.clearSoftKeys();
        int[] points;
        points = GameMidlet.readIntSequence("/seq.bin", 57);
        this.digitPositions = new int[10][2];
        int j = 0;
        int i = 0;

        //points hold x/y pairs, one per digit
        for (; i < points.length; i += 2) {
            // Stored coordinates are shifted by 32 and 43; the pair (10, 5) gives (42, 48), and
            // paint adds boardY to y.
            this.digitPositions[j][0] = points[i] + 32;
            this.digitPositions[j][1] = points[i + 1] + 43;
            ++j;
        }

        SequenceScreen.timeParts[0] = 0;
        SequenceScreen.timeParts[1] = 0;
        SequenceScreen.timeParts[2] = 0;
        GameMidlet.redraw      = true;
        GameMidlet.ready = true;
    }
	
	public final int getState() {
	  return state;
	}
	
	public final void setState(int newState) {
	  // State 6667 clears the soft keys; 6668 also sets soft key 3 in mode 0; other states leave
	  // them alone.
	  state          = newState;
	  GameMidlet.redraw = true;
	  switch (state) {
      case 6667:
        GameCanvas.clearSoftKeys();
        break;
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
        // While playing, soft key 4 is shown in mode 1; both end states fall through with key 3 in
        // mode 0.
        int softKey = 4;
        int softKeyMode = 1;

        switch (state) {
            case 6667:
            case 6668:
                softKey     = 3;
                softKeyMode = 0;
            default:
                break;
        }

        GameCanvas.clearSoftKeys();
        GameCanvas.setSoftKey(softKey, softKeyMode);
	  }	
	}
  	
	public final boolean isFinished() {
	  return finished;
	}
	
    public final void update() {
        if (this.initPending) {
        	state = 6666;
            // GameMidlet.tick advances loading; when it stops, play starts if assets are ready,
            // and otherwise the game closes.
            GameMidlet.tick();
            if (!GameMidlet.loading) {
                if (GameMidlet.assetsReady) {
                    GameMidlet.fullRedraw = true;
                    GameCanvas.setSoftKey(4, 1);
                    state = 6666;
                    this.initPending = false;
                } else {
                    GameMidlet.closeGame();
                }
            }

            return;
        }

        //redraw only on the first frame after new input
        GameMidlet.redraw = this.awaitingInput;
        this.awaitingInput = false;

        // A pause hands control back to the menu screen.
        if (GameMidlet.paused) {
            MenuScreen.instance.returnFrom(this);
            return;
        }

        // Mask 262144 pauses during play but is ignored on the end screens.
        if (GameCanvas.isPressedNow(262144) != 0) {
            switch (this.state) {
                case 6667:
                case 6668:
                    return;
                default:
                    GameMidlet.pause();
                    return;
            }
        } else {
            switch (this.state) {
                case 6666:
                    int digit;
                    if ((digit = GameCanvas.getDigitKey()) != -1) {
                        // A correct digit advances; a wrong one draws five new digits and starts
                        // again from the first.
                        if (this.targetDigits[this.matchedCount] == digit) {
                            ++this.matchedCount;
                            this.idleTicks = 0;
                            this.awaitingInput = true;
                            GameMidlet.redraw  = true;
                            // After the fifth match, the bonus blink starts and the success state
                            // shows alert text 21.
                            if (this.matchedCount == 5) {
                                this.bonusActive = true;
                                setState(6667);
                                GameMidlet.alertText = 21;
                            }
                        } else {
                            GameMidlet.redraw = true;
                            this.randomizeTargets();
                            this.matchedCount = 0;
                        }
                    }

                    // Idle ticks count only when no correct digit came this update, so each
                    // correct digit restarts the count from zero.
                    if (!this.awaitingInput) {
                        ++this.idleTicks;
                    }

                    //too long without the next digit: start over with a new sequence
                    if (this.idleTicks == 15) {
                        this.awaitingInput = true;
                        this.idleTicks     = 0;
                        this.matchedCount  = 0;
                        this.randomizeTargets();
                        GameMidlet.redraw  = true;
                    }

                    this.updateCountdown();
                    return;
                case 6667:
			    case 6668:
                    if (this.bonusActive) {
                        ++this.blinkFrames;
                        // The blink flips every 8 frames; after 6 flips (48 frames) the bonus ends
                        // with blinkOn true again and soft key 3 shown.
                        if (this.blinkFrames == 8) {
                            ++this.blinkCycles;
                            this.blinkOn = !this.blinkOn;
                            this.blinkFrames = 0;
                            if (this.blinkCycles == 6) {
                                this.blinkCycles = 0;
                                this.bonusActive = false;
                                GameCanvas.setSoftKey(3, 0);
                            }
                        }

                        GameMidlet.redraw = true;
                    }

                    // Mask 131088 finishes the screen; if switchPending is set, another sequence
                    // is applied and the menu is shown again in state 4.
                    if (GameCanvas.isPressedNow(131088) != 0) {
                    	finished = true;
                        if (GameMidlet.switchPending) {
                            GameMidlet.clearCache();
                            short[] seq;
                            GameMidlet.applySequence(seq = GameMidlet.readSequence("/seq.bin", 28));
                            GameMidlet.sequenceDirty = true;
                            MenuScreen.needsReload = true;
                            MenuScreen.instance.setState(4);
                            GameMidlet.setScreen(MenuScreen.instance, false);
                        }

                        GameCanvas.clearSoftKeys();
                    }

                    return;
                default:
                    return;
            }
        }
    }

    public final void paint(Graphics g) {
        if (this.initPending) {
            GameMidlet.drawOverlay(g);
        } else if (GameMidlet.paused) {
            MenuScreen.drawMenu(g);
        } else {
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            if (GameMidlet.redraw) {

                //the digit strip holds ten frames stacked vertically
                int imgH = GameMidlet.images[35].getHeight() / 10;
                int boardY;
                // The board is centered in the height left after 48 pixels, then drawn 24 lower: a
                // 208-pixel screen and 120-pixel board give boardY 20 and imgY 44.
                int imgY = (boardY = GameMidlet.screenHeight - (48 + GameMidlet.images[34].getHeight()) >> 1) + 24;
                g.drawImage(GameMidlet.images[34], 0, imgY, 20);
                imgY = GameMidlet.screenHeight - GameMidlet.images[11].getHeight();
                g.drawImage(GameMidlet.images[11], 0, imgY, 20);

                int highlight;
                for (int i = 0; i < 10; i++) {
                    g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                    highlight = this.state == 6666 && !this.awaitingInput && this.targetDigits[this.matchedCount] == i ? 1 : 0;
                    if (highlight != 0 || this.blinkOn && this.bonusActive) {
                    	// Clipping to one frame and shifting the strip up by imgH * i shows only
                    	// digit i at its board spot.
                    	g.setClip(this.digitPositions[i][0], this.digitPositions[i][1] + boardY, GameMidlet.images[35].getWidth(), imgH);
                        g.drawImage(GameMidlet.images[35], this.digitPositions[i][0], this.digitPositions[i][1] - imgH * i + boardY, 20);
                    }
                }

                for (int i = 0; i < this.matchedCount; ++i) {
                    // Entered digits run left from x 61, y 75; during the bonus they show only in
                    // the off phase, so they alternate with the lit board digits.
                    g.setClip(61 + GameMidlet.images[35].getWidth() * i, 75 + boardY, GameMidlet.images[35].getWidth(), imgH);
                    if (!this.blinkOn || !this.bonusActive)
                        g.drawImage(GameMidlet.images[35], 61 + GameMidlet.images[35].getWidth() * i, 75 - this.targetDigits[i] * imgH + boardY, 20);
                }

                // The end-state box appears only once the bonus blink is over.
                if ((this.state == 6667 || this.state == 6668) && !this.bonusActive) {
                    MenuScreen.drawTitleBox(g, this.state, GameMidlet.alertText);
                }
            }

            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            // The top HUD and the time text are drawn on every frame, outside the redraw check, in
            // a black box 8 pixels wider than the text.
            g.drawImage(GameMidlet.images[12], 0, 0, 20);
            g.setColor(0);
            g.fillRect(170, 21, GameMidlet.font.measureWidth(GameMidlet.textBuffer) + 8, GameMidlet.font.lineHeight - 1);
            GameMidlet.font.drawBuffer(g, 174, 21, GameMidlet.textBuffer);
        }
    }

    private void randomizeTargets() {
        for (int i = 0; i < targetDigits.length; ++i) {
            // The remainder keeps the sign of a negative nextInt, so Math.abs is needed to get 0
            // to 9.
            this.targetDigits[i] = Math.abs(GameMidlet.random.nextInt() % 10);
        }

    }

    private void updateCountdown() {
        GameMidlet.tickClock(SequenceScreen.timeParts, -1);
        int elapsed;
        // Example: 0 minutes and 45 seconds elapsed against a limit of 60 leaves 15 shown as 0:15;
        // from 61 elapsed, sound 4 plays and state 6668 shows alert 22.
        if ((elapsed = SequenceScreen.timeParts[1] * 60 + SequenceScreen.timeParts[2]) > SequenceScreen.timeLimit) {
            if (SoundPlayer.enabled) {
                GameMidlet.sound.playOnce(4);
            }

            GameMidlet.alertText = 22;
            setState(6668);
            GameMidlet.redraw = true;
        } else {
            GameMidlet.textBuffer.setLength(0);
            BitmapFont.appendTime((SequenceScreen.timeLimit - elapsed) / 60, (SequenceScreen.timeLimit - elapsed) % 60, GameMidlet.textBuffer);
        }

    }
}
