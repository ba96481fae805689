/*
 * Runs one round of a side-scrolling mini-game in which the player holds a key to rise and
 * releases it to fall while one of five maps scrolls past. The constructor picks the map and
 * starts asset loading if needed, and update then moves through three phases: polling the load, a
 * blinking intro message, and play. During play each frame moves the player, scrolls the map and
 * calls checkCollision, which sets blocked or switches to the win state 6667. Being blocked leads,
 * after five frames, to the loss state 6668. paint follows the same phases and state values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen3 implements Screen {
	public GameScreen3() {
		short[] seq;
		// When the sequence is not already cached it is applied and loading is set, so update
		// polls GameMidlet until the assets are ready before play starts.
		if (!GameMidlet.hasCachedSequence(seq = GameMidlet.readSequence("/seq.bin", 33)))
		{
			GameMidlet.clearCache();
			GameMidlet.applySequence(seq);
			GameMidlet.sequenceDirty = true;
			loading = true;
		}
		setState(6666);
		// Java's % can return a negative value, so abs maps the remainder range -4..4 onto map
		// indices 0..4.
		map = GameMidlet.loadByteGrid("/cp.bin",
			Math.abs(GameMidlet.random.nextInt() % 5));
		// Scroll limit in pixels, found from the map width minus the columns that fit on screen.
		// Example: a 176-pixel screen holds 7 columns, so a 40-column map gives (40-7)*24 = 792.
		maxScroll = (map[0].length - GameMidlet.screenWidth / 24) * 24;
		GameCanvas.setSoftKey(4, 1);
		reset();
		GameMidlet.ready = true;
		GameCanvas.clearSoftKeys();
	}

    public final void onShow() {
        if(!GameMidlet.paused)
            switch(state) {
            case 6667: 
            case 6668: 
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(3, 0);
                break;
            default:
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(4, 1);
                break;
        }
    }
	
	/**
	 * Only the two end states change the soft keys here; other states leave them as they are.
	 */
	public final void setState(int i)
    {
        state = i;
        switch(state)
        {
        case 6667:
        case 6668:
            GameCanvas.clearSoftKeys();
            GameCanvas.setSoftKey(3, 0);
            break;
        default:
            break;
        }
    }
	
	public final int getState()
    {
        return state;
    }
	public final boolean isFinished()
    {
        return finished;
    }
	public final void update(){
		if (loading) {
        	state = 6666;
            GameMidlet.tick();
            if (!GameMidlet.loading) 
                if (GameMidlet.assetsReady) {
                	state = 6666;
                    loading = false;
                    // Image 46 holds three animation frames stacked vertically and image 47 holds
                    // five bands, so the heights are divided to get one cell. Example: a
                    // 60-pixel-tall image 46 gives cellHeight 20.
                    cellWidth = GameMidlet.images[46].getWidth();
                    cellHeight = GameMidlet.images[46].getHeight() / 3;
                    bandHeight = GameMidlet.images[47].getHeight() / 5;
                    bandWidth = GameMidlet.images[47].getWidth();
                } else {
                	GameMidlet.closeGame();
                }
            return;
        } else if (GameMidlet.paused) {
            MenuScreen.instance.returnFrom(this);
            return;
        }
        GameMidlet.repaintNeeded = true;
        // The pause key is ignored in the end states, so the result box stays on screen.
        if (GameCanvas.isPressedNow(0x40000) != 0) {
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
        
        // Play does not start until updateBlink has finished the intro and set ended.
        if (!ended) {
            updateBlink();
            return;
        } 
        if (state == 6667 || state == 6668) {
            if (GameCanvas.isPressedNow(0x20010) != 0) {
                finished = true;
                if (GameMidlet.switchPending) {
				    GameMidlet.clearCache();
				    GameMidlet.applySequence(GameMidlet.readSequence("/seq.bin", 28));
				    GameMidlet.sequenceDirty = true;
				
				    MenuScreen.needsReload = true;
				    MenuScreen.instance.setState(4);
				    GameMidlet.setScreen(MenuScreen.instance, false);
                }
            }
            return;
        }
         
        // While blocked, fallCount counts frames, and paint steps through the band frames of image
        // 47 until the loss state is set on the fifth.
        if (blocked) 
        {
	        if (++fallCount >= 5) {
	        	setState(6668);
	        	GameMidlet.alertText = 89;
	        }
            return;
        } else if (GameCanvas.isHeld(17) != 0) {
	        if (!climbing) {
	        	speed = 1;
	        	climbing = true;	
	        } else if (speed < 8) {
	        	speed++;
	        }
	        drawY = spriteY;
	        spriteY = baseY;
	        baseY = baseY - speed;	
        } else {
        	if (climbing) {
        		speed = 1;
        		climbing = false;
        	} else if (speed < 8) {
        		speed++;
        	}
        	drawY = spriteY;
        	spriteY = baseY;
        	baseY = baseY + speed;
        }

        ++frame;
        if (frame >= 3) frame = 0;

        // scroll the map until its end, then move the player instead
        if (scrollDistance < maxScroll) {
        	// The offset cycles 0, -6, -12, -18 and then back to 0. drawMap combines this with the
        	// start column scrollDistance/24, so the tiles move smoothly.
        	tileOffsetX -= 6;
            if (tileOffsetX <= -24) {
            	tileOffsetX = tileOffsetX + 24;
            }
            scrollDistance += 6;
        } else {
        	// Once the map stops at maxScroll, the player and its trail move right instead.
        	drawX += 6;
            spriteX += 6;
            startX += 6;
        }
        checkCollision();
    }
	
	public final void paint(Graphics g) {
	    if (loading) {
	    	GameMidlet.drawOverlay(g);

	    } else if (GameMidlet.paused) {
	    	MenuScreen.drawMenu(g);

	    } else {
	    	drawMap(g);

	    	g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);	    
	    	g.drawImage(GameMidlet.images[12], 0, 0, 20);	    
	    	int bottomY = GameMidlet.screenHeight - GameMidlet.images[11].getHeight();
	    	g.drawImage(GameMidlet.images[11], 0, bottomY, 20);

	    	if (blocked) {
	    		if (fallCount <= 5) {
	    			// The subtraction is done before the shift, so pad is half of the height
	    			// difference and centres the taller band on the cell.
	    			int pad = bandHeight - cellHeight >> 1;
	    			g.setClip(startX, baseY - pad, bandWidth, bandHeight);	    			
	    			// The clip shows one band. Shifting the image up by fallCount bands selects
	    			// which band is visible.
	    			g.drawImage(GameMidlet.images[47], startX, baseY - fallCount * bandHeight - pad, 20);
	    		}
	    	}
	    	else {
	    		g.setClip(startX, baseY, cellWidth, cellHeight);
	    		g.drawImage(GameMidlet.images[46], startX, baseY - frame * cellHeight, 20);
	    		g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
	    		g.drawImage(GameMidlet.images[41], spriteX, spriteY, 20);
	    		g.drawImage(GameMidlet.images[41], drawX, drawY, 20);
	    	}

	    	if (state == 6667 || state == 6668) {
	    		MenuScreen.drawTitleBox(g, state, GameMidlet.alertText);
	    	}

	    	g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

	    	if (!ended) {
	    		drawMessage(g);	    			
	    	}
	    }
	}
	private void drawMap(Graphics g) {
		int x = tileOffsetX;
		// The grid is centred vertically and then moved down by the height of the header image.
		// Example: a 208-pixel screen and 5 rows give (208-168)/2 = 20, plus the header height.
		int y = (GameMidlet.screenHeight - (48 + map.length * 24) >> 1) + GameMidlet.images[12].getHeight();

		for (int i = 0; i < map.length; i++) {
			for (int j = scrollDistance / 24; j < map[i].length && x < GameMidlet.screenWidth; j++, x += 24) {
				// Tile 14 is drawn without a tile clip, with its bottom on the cell's bottom edge,
				// so it can cover neighbouring cells.
				if (map[i][j] == 14) {
					g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
					g.drawImage(GameMidlet.images[45], x - 24 + 4, y - GameMidlet.images[45].getHeight() + 24, 20);
				} else if (map[i][j] == 15) {
					g.setClip(x, y, 24, 24);
					g.drawImage(GameMidlet.images[42], x, y, 20);
				} else if (map[i][j] <= 0) {
					// continue still runs the loop update, so x advances past empty cells.
					continue;
				} else {
					g.setClip(x, y, 24, 24);
					// Values 1-7 come from the first row of the sheet and 8 and above from the
					// second. Example: value 9 gives mx 24 and my 24.
					int mx = map[i][j] < 8 ? (map[i][j] - 1) * 24 : (map[i][j] - 8) * 24;
					int my = map[i][j] < 8 ? 0 : 24;
					g.drawImage(GameMidlet.images[44], x - mx, y - my, 20);
				}
			}

			y += 24;
			x = tileOffsetX;
		}
	}
	private void checkCollision() {
		int row = (GameMidlet.screenHeight - (48 + map.length * 24) >> 1) + GameMidlet.images[12].getHeight();			
		// The column is taken at the player's right edge in map coordinates. Example: startX 20,
		// scrollDistance 96 and cellWidth 20 give 136/24 = 5.
		int gridX = (startX + scrollDistance + cellWidth) / 24;
		int gridYTop = (baseY - row) / 24;
		int gridYBottom = (baseY - row + cellHeight) / 24;

		// a row outside the map holds nothing (0)
		int bottom = gridYBottom < map.length && gridYBottom >= 0 ? map[gridYBottom][gridX] : 0;
		int top = gridYTop < map.length && gridYTop >= 0 ? map[gridYTop][gridX] : 0;

		// The blocking tiles are checked first, so a cell pair holding both 1 and 15 counts as
		// blocked.
		if (bottom == 1 || bottom == 14 || top == 1 || top == 14) {
			blocked = true;
		} else if (bottom == 15 || top == 15) {
			setState(6667);
			GameMidlet.alertText = 88;
		}
	}
	private void drawMessage(Graphics g) {
		if (visible) {
			g.setColor(0);
			int w = GameMidlet.font.getStringWidthById(105);
			// The box is 10 pixels wider than message 105 and 30 pixels tall, centred on the
			// screen.
			g.fillRect((GameMidlet.screenWidth >> 1) - (w >> 1) - 5, (GameMidlet.screenHeight >> 1) - 15, w + 10, 30);
			g.setColor(0xff0000);
			g.drawRect((GameMidlet.screenWidth >> 1) - (w >> 1) - 5, (GameMidlet.screenHeight >> 1) - 15, w + 10, 30);
			GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - w >> 1, (GameMidlet.screenHeight >> 1) - 5, 105);
		}
	}
	private void updateBlink() {
		// visible toggles every 6 ticks. After 5 toggles (about 30 calls) the next call ends the
		// intro and restores the soft keys through onShow.
		if (blinkCount == 5) {
			ended = true;
			GameMidlet.resetClock();
			onShow();
		}

		tick++;

		if (tick == 6) {
			visible = !visible;
			blinkCount++;
			tick = 0;
			GameMidlet.refresh();
		}
	}
	private void reset() {
		tick = 0;
		blinkCount = 0;
		visible = true;
		ended = false;
		GameMidlet.refresh();
	}
	/**
	 * These static sizes are shared by every instance and are set only when loading completes.
	 */
	private static int cellWidth;
	private static int cellHeight;
	private static int bandHeight;
	private static int bandWidth;
	public boolean blocked = false;
	private int speed = 1;
	private boolean climbing = false;
	private byte[][] map;
	public boolean finished = false;
	private int startX = 20;
	/**
	 * Start height is scaled to the screen: 100 pixels on a screen 176 pixels tall.
	 */
	private int baseY = 100 * GameMidlet.screenHeight / 176;
	private int spriteX = startX;
	private int spriteY = baseY;
	private int drawX = 0;
	private int drawY = baseY;
	private int frame = 0;
	private int fallCount = 0;
	private int tileOffsetX = 0;
	private int scrollDistance = 0;
	private int maxScroll;
	private int state;
	private boolean loading;
	public boolean visible = true;
	public int tick = 0;
	public int blinkCount = 0;
	public boolean ended = false;
}
