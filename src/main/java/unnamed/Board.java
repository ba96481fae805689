package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Board implements Screen 
{
    private boolean firstRun = true;
    public int[] counters = {0,0,0};
    public static int timeLimit = 180;
    private byte[][] grid;
    public static int boardX;
    public static int boardY;
    public int playerCol;
    public int playerRow;
    public int direction = 0;
    public int levelIndex;
    public boolean finished = false;
    public int blinkTimer;
    // 6666 playing, 6667 won, 6668 lost
    public int state;
    public static int variant = 0;
    
    public final int getState ()  { return this.state; }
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
	
	public final void restoreSoftKeys() 
	{
		Game.redraw = true;
		if (!Game.dialogOpen) 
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
		short[] seq = Game.readShorts("/seq.bin", 34);
		
		if(!Game.isValidSeq(seq))
		{
			Game.reset();
			Game.applySeq(seq);
			Game.seqLoaded = true;
			firstRun = true;	
		}

        this.levelIndex = Math.abs(Game.random.nextInt() % 10);
        this.levelIndex += variant == 0? 0 : 10;
        this.grid = Game.loadBoard("/sb.bin", this.levelIndex);
        for (int r = 0; r < this.grid.length; ++r) 
        {
            for (int c = 0; c < this.grid[0].length; ++c) 
                if ((this.grid[r][c] & 0xFF & 0x10) != 0) 
                {
                    this.playerCol = c;
                    this.playerRow = r;
                }
        }
        Board.boardX = Game.screenWidth - this.grid[0].length * 24 >> 1;
        Board.boardY = Game.screenHeight - this.grid.length * 24 >> 1;
        Game.needsRefresh = true;
        Game.refreshBoard();
        GameCanvas.setSoftKey(87, 0);
        GameCanvas.setSoftKey(4, 1);
        Game.started = true;
    }
    
    public final boolean isFinished() {
        return this.finished;
    }
    
    public final void update() {
        if (this.firstRun) {
            this.state = 6666;
	        Game.prepareIntro();
	        
	        if (!Game.introReady) {
	            if (Game.introDone) {
	                Game.needsRefresh = true;
	                this.state = 6666;
	                this.firstRun = false;
	            } else Game.advance();
	            return;
	        } 
        } else {
            if (Game.dialogOpen) {
                Dialog.current.update(this);
                return;
            }
            if (GameCanvas.isPressedNow(262144) != 0) {
            	switch(state)
    			{
    				case 6667:
    				case 6668:
    					return;
    				default:	
    	                Game.restart();
    	                return;	
    			}
            }
            if ((state == 6667 || state == 6668) && GameCanvas.isPressedNow(131088) != 0) {
                this.finished = true;
                if (Game.canRestart) {
                    Game.reset();
                    short[] seq = Game.readShorts("/seq.bin", 28);
                    Game.applySeq(seq);
                    Game.seqLoaded = true;        
                    Dialog.ready = true;
                    Dialog.current.open(4);
                    Game.play(Dialog.current,false);
                }
            }
            if (this.state == 6666) {
                this.blinkTimer--;
                if (this.blinkTimer < 0) 
                {
                    this.blinkTimer = 40;
                    Game.redraw = true;
                    for (int r = 0; r < this.grid.length; ++r) 
                    {
                        for (int c = 0; c < this.grid[0].length; ++c) 
                        {
                            if ((this.grid[r][c] & 0x20) != 0) 
                                this.grid[r][c] ^= (byte)64; 
                        }
                    }
                }
                for (int r = 0; r < this.grid.length; ++r) 
                {
                    for (int c = 0; c < this.grid[0].length; ++c) 
                    {
                        if ((this.grid[r][c] & 0x20) != 0 && (this.grid[r][c] & 0x40) != 0
                                && (this.grid[r][c] & 0x8) != 0) 
                        {
                            Game.messageId = 22;
                            this.setState(6668);
                            Game.redraw = true;
                            return;
                        }
                    }
                }
                
                if (GameCanvas.isPressedNow(131072)  != 0) 
                {
                    this.grid = Game.loadBoard("/sb.bin", this.levelIndex);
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
                    Game.redraw = true;
                    return;
                }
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
    
    private void move(final int dir) {
        this.direction = dir;
        if (this.playerCol + Game.dirOffsets[dir << 1] < 0 || this.playerRow + Game.dirOffsets[(dir << 1) + 1] < 0
                || this.playerRow + Game.dirOffsets[(dir << 1) + 1] >= this.grid.length
                || this.playerCol + Game.dirOffsets[dir << 1] >= this.grid[0].length) {
            return;
        }
        int space = this.grid[this.playerRow + Game.dirOffsets[(dir << 1) + 1]][this.playerCol
                + Game.dirOffsets[dir << 1]] & 0xFF;
        if (space != 0) 
        {
            if ((space & 0x8) == 0) 
            {
                final byte[] array = this.grid[this.playerRow];
                final int playerCol = this.playerCol;
                array[playerCol] -= 16;
                final byte[] array2 = this.grid[this.playerRow + Game.dirOffsets[(dir << 1) + 1]];
                final int n = this.playerCol + Game.dirOffsets[dir << 1];
                array2[n] += 16;
                this.playerCol += Game.dirOffsets[dir << 1];
                this.playerRow += Game.dirOffsets[(dir << 1) + 1];
            } else {
                // the next cell holds a crate: push it one cell further
                int furtherSpace_y = this.playerRow + Game.dirOffsets[(dir << 1) + 1]
                        + Game.dirOffsets[(dir << 1) + 1];
                int furtherSpace_x = this.playerCol + Game.dirOffsets[dir << 1]
                        + Game.dirOffsets[dir << 1];
                if (furtherSpace_x < 0 || furtherSpace_y < 0 || furtherSpace_y >= this.grid.length
                        || furtherSpace_x >= this.grid[0].length) {
                    return;
                }
                int furtherSpace = this.grid[furtherSpace_y][furtherSpace_x] & 0xFF;
                if (furtherSpace != 0 && (furtherSpace & 0x8) == 0) {
                    final byte[] array3 = this.grid[this.playerRow];
                    final int playerCol2 = this.playerCol;
                    array3[playerCol2] -= 16;
                    final byte[] array4 = this.grid[this.playerRow + Game.dirOffsets[(dir << 1) + 1]];
                    final int n3 = this.playerCol + Game.dirOffsets[dir << 1];
                    array4[n3] -= 8;
                    final byte[] array5 = this.grid[this.playerRow + Game.dirOffsets[(dir << 1) + 1]];
                    final int n5 = this.playerCol + Game.dirOffsets[dir << 1];
                    array5[n5] += 16;
                    final byte[] array6 = this.grid[furtherSpace_y];
                    final int n7 = furtherSpace_x;
                    array6[n7] += 8;
                    this.playerCol += Game.dirOffsets[dir << 1];
                    this.playerRow += Game.dirOffsets[(dir << 1) + 1];
                }
            }
        }
        Game.redraw = true;
        // the level is won once no cell of value 1 or 17 is left
        for (int r = 0; r < this.grid.length; ++r) 
        {
            for (int c = 0; c < this.grid[0].length; ++c) 
            {
                if (this.grid[r][c] == 1 || this.grid[r][c] == 17) return;
            }
        }
        Game.messageId = 223;
        this.setState(6667);
		GameCanvas.setSoftKey(3, 0);
    }
    
    public final void paint(final Graphics g) {
        if (this.firstRun) {
            Game.paint(g);
            return;
        }
        if (Game.dialogOpen) {
            Dialog.paint(g);
            return;
        }
        
        if (Game.redraw) 
        {
            g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            int y = Game.screenHeight - Game.images[11].getHeight();
            g.drawImage(Game.images[11], 0, y, 20);
            y = Math.max(Board.boardY, Game.images[12].getHeight());
            int x = Board.boardX;
            for (int r = 0; r < this.grid.length; ++r) 
            {
                for (int c = 0; c < this.grid[0].length; ++c) 
                {
                    int tile = this.grid[r][c] & 0x7;
                    g.setClip(x, y, 24, 24);
                    tile *= 24;
                    g.drawImage(Game.images[40], x - tile, y, 20);
                    if ((this.grid[r][c] & 0x20) != 0 && (this.grid[r][c] & 0x40) != 0) 
                    {
                        g.setClip(x, y, 24, 24);
                        g.drawImage(Game.images[40], x - 192, y, 20);
                    }
                    if ((this.grid[r][c] & 0x10) != 0) 
                    {
                        int l = this.direction * 24;
                        g.setClip(x, y, 24, 24);
                        g.drawImage(Game.images[38], x - l, y, 20);
                    }
                    if ((this.grid[r][c] & 0x8) != 0) 
                    {
                        g.drawImage(Game.images[39], x, y, 20);
                    }
                    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    x += 24;
                }
                y += 24;
                x = Board.boardX;
            }
            if (this.state == 6667 || this.state == 6668) 
            	Dialog.drawMessage(g, this.state, Game.messageId);
            Game.redraw = false;
        }
    
        g.drawImage(Game.images[12], 0, 0, 20);
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0);
        g.fillRect(170, 21, Game.timerFont.stringWidth(Game.timerText) + 8, Game.timerFont.lineHeight);
        Game.timerFont.draw(g, 174, 21, Game.timerText);
    }
    
    private void updateTimer() {
        Game.readCounters(this.counters, -1);
        int currentTime = this.counters[1] * 60 + this.counters[2];
        if (currentTime > Board.timeLimit) 
        {
        	if(SoundPlayer.enabled)
        	{
        		Game.soundPlayer.playOnce(4);
        	}
            Game.messageId = 22;
            this.setState(6668);
            GameCanvas.setSoftKey(3, 0);
            Game.redraw = true;
        } else {
            Game.timerText.setLength(0);
            final int min = (Board.timeLimit - currentTime) / 60;
            final int sec = (Board.timeLimit - currentTime) % 60;
            Strings.formatTime(min, sec,Game.timerText);
        }
    }
}
