/*
 * Runs one timed crate-pushing level. The constructor picks a random level from a resource, finds
 * the player and centres the grid; update reads keys and advances play once per frame; paint draws
 * the result. Each grid cell is a byte of bit flags: the low three bits pick a tile frame, 0x8
 * marks a crate, 0x10 the player, and 0x20 a blinking cell whose 0x40 bit toggles while it is lit.
 * state leaves 6666 (playing) for 6667 when the board is solved, or for 6668 when a crate sits on
 * a lit blinking cell or time runs out. Shared state passes through GameMidlet statics, notably
 * redraw, which update and move set and paint clears.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Board implements Screen 
{
    /**
     * True until loading finishes; while it is set, update only drives the loader and paint only
     * draws the overlay.
     */
    private boolean firstRun = true;
    /**
     * Filled by GameMidlet.tickClock; updateTimer reads index 1 as minutes and index 2 as seconds
     * of elapsed time.
     */
    public int[] counters = {0,0,0};
    /**
     * Seconds allowed per level; 180 gives three minutes.
     */
    public static int timeLimit = 180;
    private byte[][] grid;
    public static int boardX;
    public static int boardY;
    public int playerCol;
    public int playerRow;
    /**
     * Last move direction, 0 to 3; paint also uses it to choose the player sprite frame.
     */
    public int direction = 0;
    public int levelIndex;
    public boolean finished = false;
    /**
     * Counts down on each playing update; when it goes below zero it is reset to 40 and blinking
     * cells toggle, so they flip every 41 updates, and the first flip comes on the first update.
     */
    public int blinkTimer;
    // 6666 playing, 6667 won, 6668 lost
    public int state;
    public static int variant = 0;
    
    public final int getState ()  { return this.state; }
	/**
	 * Ended states replace the soft keys with a single key in slot 0; other states leave the keys
	 * unchanged.
	 */
	public final void setState (int s) 
	{
		this.state = s;
		
		switch(state)
		{
			case 6667:
			case 6668:
				GameCanvas.clearSoftKeys();
				GameCanvas.setSoftKey(3, 0);				
				return;
		}
	}
	
	/**
	 * Forces a repaint on return to this screen and restores the soft keys for the current state,
	 * unless the game is paused.
	 */
	public final void onShow() 
	{
		GameMidlet.redraw = true;
		if (!GameMidlet.paused) 
		{
			switch(state)
			{
				case 6667:
				case 6668:
					GameCanvas.clearSoftKeys();
					GameCanvas.setSoftKey(3, 0);
					break;
				default:
					GameCanvas.setSoftKey(87, 0);
					GameCanvas.setSoftKey(4, 1);
					break;
			}
		}
	}
    
    public Board()
    {
		short[] seq = GameMidlet.readSequence("/seq.bin", 34);
		
		// The sequence is applied and marked dirty only when it is not already cached, so
		// re-entering the board skips the reload.
		if(!GameMidlet.hasCachedSequence(seq))
		{
			GameMidlet.clearCache();
			GameMidlet.applySequence(seq);
			GameMidlet.sequenceDirty = true;
			firstRun = true;	
		}

        // nextInt can be negative, so the remainder lies in -9..9 and abs maps it to 0..9; a
        // nonzero variant shifts it to 10..19.
        this.levelIndex = Math.abs(GameMidlet.random.nextInt() % 10);
        this.levelIndex += variant == 0? 0 : 10;
        this.grid = GameMidlet.loadByteGrid("/sb.bin", this.levelIndex);
        // If several cells had bit 0x10, the last one in row-major order would become the player.
        for (int r = 0; r < this.grid.length; ++r) 
        {
            for (int c = 0; c < this.grid[0].length; ++c) 
                if ((this.grid[r][c] & 0xFF & 0x10) != 0) 
                {
                    this.playerCol = c;
                    this.playerRow = r;
                }
        }
        // Subtraction binds tighter than the shift, so this centres the grid: width 240 with 8
        // columns of 24 pixels gives (240 - 192) >> 1 = 24.
        Board.boardX = GameMidlet.screenWidth - this.grid[0].length * 24 >> 1;
        Board.boardY = GameMidlet.screenHeight - this.grid.length * 24 >> 1;
        GameMidlet.fullRedraw = true;
        GameMidlet.resetClock();
        GameCanvas.setSoftKey(87, 0);
        GameCanvas.setSoftKey(4, 1);
        GameMidlet.ready = true;
    }
    
    public final boolean isFinished() {
        return this.finished;
    }
    
    public final void update() {
        // While loading, each update ticks the loader; once it stops, play begins if assets are
        // ready, otherwise the game closes.
        if (this.firstRun) {
            this.state = 6666;
	        GameMidlet.tick();
	        
	        if (!GameMidlet.loading) {
	            if (GameMidlet.assetsReady) {
	                GameMidlet.fullRedraw = true;
	                this.state = 6666;
	                this.firstRun = false;
	            } else GameMidlet.closeGame();
	            return;
	        } 
        } else {
            if (GameMidlet.paused) {
                MenuScreen.instance.returnFrom(this);
                return;
            }
            // The pause key is ignored once the level has ended.
            if (GameCanvas.isPressedNow(262144) != 0) {
            	switch(state)
    			{
    				case 6667:
    				case 6668:
    					return;
    				default:	
    	                GameMidlet.pause();
    	                return;	
    			}
            }
            // In an ended state this key marks the board finished; with a switch pending it also
            // reloads sequence 28 and returns to the menu in state 4.
            if ((state == 6667 || state == 6668) && GameCanvas.isPressedNow(131088) != 0) {
                this.finished = true;
                if (GameMidlet.switchPending) {
                    GameMidlet.clearCache();
                    short[] seq = GameMidlet.readSequence("/seq.bin", 28);
                    GameMidlet.applySequence(seq);
                    GameMidlet.sequenceDirty = true;        
                    MenuScreen.needsReload = true;
                    MenuScreen.instance.setState(4);
                    GameMidlet.setScreen(MenuScreen.instance,false);
                }
            }
            if (this.state == 6666) {
                this.blinkTimer--;
                if (this.blinkTimer < 0) 
                {
                    this.blinkTimer = 40;
                    GameMidlet.redraw = true;
                    for (int r = 0; r < this.grid.length; ++r) 
                    {
                        for (int c = 0; c < this.grid[0].length; ++c) 
                        {
                            if ((this.grid[r][c] & 0x20) != 0) 
                                this.grid[r][c] ^= 64; 
                        }
                    }
                }
                for (int r = 0; r < this.grid.length; ++r) 
                {
                    for (int c = 0; c < this.grid[0].length; ++c) 
                    {
                        // A crate on a blinking cell in its lit phase loses at once; the player
                        // bit is not checked here.
                        if ((this.grid[r][c] & 0x20) != 0 && (this.grid[r][c] & 0x40) != 0
                                && (this.grid[r][c] & 0x8) != 0) 
                        {
                            GameMidlet.alertText = 22;
                            this.setState(6668);
                            GameMidlet.redraw = true;
                            return;
                        }
                    }
                }
                
                // Restart reloads the level and rescans for the player, but the clock keeps
                // running.
                if (GameCanvas.isPressedNow(131072)  != 0) 
                {
                    this.grid = GameMidlet.loadByteGrid("/sb.bin", this.levelIndex);
                    for (int r = 0; r < this.grid.length; ++r) 
                    {
                        for (int c = 0; c < this.grid[0].length; ++c) 
                        {
                            if ((this.grid[r][c] & 0x10) != 0) 
                            {
                                this.playerCol = c;
                                this.playerRow = r;
                            }
                        }
                    }
                    GameMidlet.redraw = true;
                    return;
                }
                // Only one direction is taken per update, checked in this order; key flags 2, 1,
                // 4, 8 map to directions 2, 0, 1, 3.
                if (GameCanvas.isPressedNow(2) != 0) {
                    this.move(2);
                } else if (GameCanvas.isPressedNow(1) != 0) {
                    this.move(0);
                } else if (GameCanvas.isPressedNow(4) != 0) {
                    this.move(1);
                } else if (GameCanvas.isPressedNow(8) != 0) {
                    this.move(3);
                }
                this.updateTimer();
            }
        }
    }
    
    /**
     * GameMidlet.dirs holds column and row deltas in pairs, so direction d uses dirs[2d] for the
     * column and dirs[2d+1] for the row. A zero cell blocks movement; a crate moves only into a
     * nonzero cell without a crate. The player bit moves by subtracting 16 from the old cell and
     * adding 16 to the new one, which relies on the old cell holding bit 0x10.
     */
    private void move(final int dir) {
        // Set before the bounds check, so the player turns even when the move is refused.
        this.direction = dir;
        if (this.playerCol + GameMidlet.dirs[dir << 1] < 0 || this.playerRow + GameMidlet.dirs[(dir << 1) + 1] < 0
                || this.playerRow + GameMidlet.dirs[(dir << 1) + 1] >= this.grid.length
                || this.playerCol + GameMidlet.dirs[dir << 1] >= this.grid[0].length) {
            return;
        }
        int space = this.grid[this.playerRow + GameMidlet.dirs[(dir << 1) + 1]][this.playerCol
                + GameMidlet.dirs[dir << 1]] & 0xFF;
        if (space != 0) 
        {
            if ((space & 0x8) == 0) 
            {
                this.grid[this.playerRow][this.playerCol] -= 16;
                this.grid[this.playerRow + GameMidlet.dirs[(dir << 1) + 1]][this.playerCol + GameMidlet.dirs[dir << 1]] += 16;
                this.playerCol += GameMidlet.dirs[dir << 1];
                this.playerRow += GameMidlet.dirs[(dir << 1) + 1];
            } else {
                // the next cell holds a crate: push it one cell further
                int furtherSpace_y = this.playerRow + GameMidlet.dirs[(dir << 1) + 1]
                        + GameMidlet.dirs[(dir << 1) + 1];
                int furtherSpace_x = this.playerCol + GameMidlet.dirs[dir << 1]
                        + GameMidlet.dirs[dir << 1];
                if (furtherSpace_x < 0 || furtherSpace_y < 0 || furtherSpace_y >= this.grid.length
                        || furtherSpace_x >= this.grid[0].length) {
                    return;
                }
                int furtherSpace = this.grid[furtherSpace_y][furtherSpace_x] & 0xFF;
                if (furtherSpace != 0 && (furtherSpace & 0x8) == 0) {
                    this.grid[this.playerRow][this.playerCol] -= 16;
                    this.grid[this.playerRow + GameMidlet.dirs[(dir << 1) + 1]][this.playerCol + GameMidlet.dirs[dir << 1]] -= 8;
                    this.grid[this.playerRow + GameMidlet.dirs[(dir << 1) + 1]][this.playerCol + GameMidlet.dirs[dir << 1]] += 16;
                    this.grid[furtherSpace_y][furtherSpace_x] += 8;
                    this.playerCol += GameMidlet.dirs[dir << 1];
                    this.playerRow += GameMidlet.dirs[(dir << 1) + 1];
                }
            }
        }
        // Redraw and the win check run after any in-bounds attempt, including a blocked one.
        GameMidlet.redraw = true;
        // the level is won once no cell of value 1 or 17 is left
        for (int r = 0; r < this.grid.length; ++r) 
        {
            for (int c = 0; c < this.grid[0].length; ++c) 
            {
                // 17 is 1 plus the player bit, so a player standing on such a cell still leaves
                // the board unsolved.
                if (this.grid[r][c] == 1 || this.grid[r][c] == 17) return;
            }
        }
        GameMidlet.alertText = 223;
        this.setState(6667);
		GameCanvas.setSoftKey(3, 0);
    }
    
    /**
     * The grid and background are repainted only when redraw is set; the header image and the
     * remaining-time text are drawn on every frame.
     */
    public final void paint(final Graphics g) {
        if (this.firstRun) {
            GameMidlet.drawOverlay(g);
            return;
        }
        if (GameMidlet.paused) {
            MenuScreen.drawMenu(g);
            return;
        }
        
        if (GameMidlet.redraw) 
        {
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            // The background is bottom-aligned, and the grid starts no higher than the bottom of
            // the header image so the header does not cover it.
            int y = GameMidlet.screenHeight - GameMidlet.images[11].getHeight();
            g.drawImage(GameMidlet.images[11], 0, y, 20);
            y = Math.max(Board.boardY, GameMidlet.images[12].getHeight());
            int x = Board.boardX;
            for (int r = 0; r < this.grid.length; ++r) 
            {
                for (int c = 0; c < this.grid[0].length; ++c) 
                {
                    // Image 40 is a horizontal strip of 24-pixel frames; clipping to the cell and
                    // shifting the strip left by index times 24 shows one frame, e.g. index 3
                    // draws from x - 72.
                    int tile = this.grid[r][c] & 0x7;
                    g.setClip(x, y, 24, 24);
                    tile *= 24;
                    g.drawImage(GameMidlet.images[40], x - tile, y, 20);
                    if ((this.grid[r][c] & 0x20) != 0 && (this.grid[r][c] & 0x40) != 0) 
                    {
                        g.setClip(x, y, 24, 24);
                        // The lit phase of a blinking cell uses strip frame 8, at offset 192.
                        g.drawImage(GameMidlet.images[40], x - 192, y, 20);
                    }
                    if ((this.grid[r][c] & 0x10) != 0) 
                    {
                        int l = this.direction * 24;
                        g.setClip(x, y, 24, 24);
                        g.drawImage(GameMidlet.images[38], x - l, y, 20);
                    }
                    if ((this.grid[r][c] & 0x8) != 0) 
                    {
                        // Still clipped to the current cell by the clip set above.
                        g.drawImage(GameMidlet.images[39], x, y, 20);
                    }
                    g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                    x += 24;
                }
                y += 24;
                x = Board.boardX;
            }
            if (this.state == 6667 || this.state == 6668) 
            	MenuScreen.drawTitleBox(g, this.state, GameMidlet.alertText);
            GameMidlet.redraw = false;
        }
    
        g.drawImage(GameMidlet.images[12], 0, 0, 20);
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        g.setColor(0);
        // The black box is the text width plus 8 pixels, and the text sits 4 pixels inside it.
        g.fillRect(170, 21, GameMidlet.font.measureWidth(GameMidlet.textBuffer) + 8, GameMidlet.font.lineHeight);
        GameMidlet.font.drawBuffer(g, 174, 21, GameMidlet.textBuffer);
    }
    
    /**
     * Elapsed seconds are minutes times 60 plus seconds; going strictly past the limit plays sound
     * 4 if enabled and loses. Otherwise the remaining time goes into the shared text buffer, e.g.
     * limit 180 with 75 elapsed leaves 105, written as 1 and 45.
     */
    private void updateTimer() {
        GameMidlet.tickClock(this.counters, -1);
        int currentTime = this.counters[1] * 60 + this.counters[2];
        if (currentTime > Board.timeLimit) 
        {
        	if(SoundPlayer.enabled)
        	{
        		GameMidlet.sound.playOnce(4);
        	}
            GameMidlet.alertText = 22;
            this.setState(6668);
            GameCanvas.setSoftKey(3, 0);
            GameMidlet.redraw = true;
        } else {
            GameMidlet.textBuffer.setLength(0);
            final int min = (Board.timeLimit - currentTime) / 60;
            final int sec = (Board.timeLimit - currentTime) % 60;
            BitmapFont.appendTime(min, sec,GameMidlet.textBuffer);
        }
    }
}
