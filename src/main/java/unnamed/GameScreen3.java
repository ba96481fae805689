package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen3 implements Screen {
	public GameScreen3() {
		short[] sound;
		if (!Game.isSoundPlaying(sound = Game.loadSound("/seq.bin", 33)))
		{
			Game.stopSound();
			Game.playSound(sound);
			Game.soundStarted = true;
			loading = true;
		}
		setState(6666);
		map = Game.loadMap("/cp.bin",
			Math.abs(Game.random.nextInt() % 5));
		maxScroll = (map[0].length - Game.width / 24) * 24;
		Device.playMusic(4, 1);
		reset();
		Game.screenReady = true;
		Device.stopMusic();
	}

    public final void onShow() {
        if(!Game.paused)
            switch(state) {
            case 6667: 
            case 6668: 
                Device.stopMusic();
                Device.playMusic(3, 0);
                break;
            default:
                Device.stopMusic();
                Device.playMusic(4, 1);
                break;
        }
    }
	
	public final void setState(int i)
    {
        state = i;
        switch(state)
        {
        case 6667: // '\u1A0B'
        case 6668: // '\u1A0C'
            Device.stopMusic();
            Device.playMusic(3, 0);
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
            Game.loadStep();
            if (!Game.loadPending) 
                if (Game.loadDone) {
                	state = 6666;
                    loading = false;
                    cellWidth = Game.images[46].getWidth();
                    cellHeight = Game.images[46].getHeight() / 3;
                    bandHeight = Game.images[47].getHeight() / 5;
                    bandWidth = Game.images[47].getWidth();
                } else {
                	Game.continueLoading();
                }
            return;
        } else if (Game.paused) {
            Menu.instance.updatePaused(this);
            return;
        }
        Game.active = true;
        if (Device.isPressed(0x40000) != 0) {
            switch(state)
            {
            case 6667:  
            case 6668:
            	return;
            default:
                Game.pause();
                return;
            }
        }
        
        if (!ended) {
            updateBlink();
            return;
        } 
        if (state == 6667 || state == 6668) {
            if (Device.isPressed(0x20010) != 0) {
                finished = true;
                if (Game.returnToMenu) {
				    Game.stopSound();
				    Game.playSound(Game.loadSound("/seq.bin", 28));
				    Game.soundStarted = true;
				
				    Menu.fromGame = true;
				    Menu.instance.setPage(4);
				    Game.setScreen(Menu.instance, false);
                }
            }
            return;
        }
         
        if (blocked) 
        {
	        if (++fallCount >= 5) {
	        	setState(6668);
	        	Game.messageId = '\u0059';
	        }
            return;
        } else if (Device.isHeld(17) != 0) {
	        if (!movingLeft) {
	        	speed = 1;
	        	movingLeft = true;	
	        } else if (speed < 8) {
	        	speed++;
	        }
	        drawY = spriteY;
	        spriteY = baseY;
	        baseY = baseY - speed;	
        } else {
        	if (movingLeft) {
        		speed = 1;
        		movingLeft = false;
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
        if (scrollY < maxScroll) {
        	scrollX -= 6;
            if (scrollX <= -24) {
            	scrollX = scrollX + 24;
            }
            scrollY += 6;
        } else {
        	drawX += 6;
            spriteX += 6;
            startX += 6;
        }
        checkCollision();
    }
	
	public final void paint(Graphics g) {
	    if (loading) {
	    	Game.paintLoading(g);

	    } else if (Game.paused) {
	    	Menu.paintPaused(g);

	    } else {
	    	drawMap(g);

	    	g.setClip(0, 0, Game.width, Game.height);	    
	    	g.drawImage(Game.images[12], 0, 0, 20);	    
	    	int bottomY = Game.height - Game.images[11].getHeight();
	    	g.drawImage(Game.images[11], 0, bottomY, 20);

	    	if (blocked) {
	    		if (fallCount <= 5) {
	    			int pad = bandHeight - cellHeight >> 1;
	    			g.setClip(startX, baseY - pad, bandWidth, bandHeight);	    			
	    			g.drawImage(Game.images[47], startX, baseY - fallCount * bandHeight - pad, 20);
	    		}
	    	}
	    	else {
	    		g.setClip(startX, baseY, cellWidth, cellHeight);
	    		g.drawImage(Game.images[46], startX, baseY - frame * cellHeight, 20);
	    		g.setClip(0, 0, Game.width, Game.height);
	    		g.drawImage(Game.images[41], spriteX, spriteY, 20);
	    		g.drawImage(Game.images[41], drawX, drawY, 20);
	    	}

	    	if (state == 6667 || state == 6668) {
	    		Menu.paintResult(g, state, Game.messageId);
	    	}

	    	g.setClip(0, 0, Game.width, Game.height);

	    	if (!ended) {
	    		drawMessage(g);	    			
	    	}
	    }
	}
	private void drawMap(Graphics g) {
		int x = 0 + scrollX;
		int y = (Game.height - (48 + map.length * 24) >> 1) + Game.images[12].getHeight();

		for (int i = 0; i < map.length; i++) {
			for (int j = scrollY / 24; j < map[i].length && x < Game.width; j++, x += 24) {
				if (map[i][j] == 14) {
					g.setClip(0, 0, Game.width, Game.height);
					g.drawImage(Game.images[45], x - 24 + 4, y - Game.images[45].getHeight() + 24, 20);
				} else if (map[i][j] == 15) {
					g.setClip(x, y, 24, 24);
					g.drawImage(Game.images[42], x, y, 20);
				} else if (map[i][j] <= 0) {
					continue;
				} else {
					g.setClip(x, y, 24, 24);
					int mx = map[i][j] < 8 ? (map[i][j] - 1) * 24 : (map[i][j] - 8) * 24;
					int my = map[i][j] < 8 ? 0 : 24;
					g.drawImage(Game.images[44], x - mx, y - my, 20);
				}
			}

			y += 24;
			x = 0 + scrollX;
		}
	}
	private void checkCollision() {
		int row = (Game.height - (48 + map.length * 24) >> 1) + Game.images[12].getHeight();			
		int gridX = (startX + scrollY + cellWidth) / 24;
		int gridYTop = (baseY - row) / 24;
		int gridYBottom = (baseY - row + cellHeight) / 24;

		if (gridYBottom < map.length && gridYBottom >= 0 && (map[gridYBottom][gridX] == 1 || map[gridYBottom][gridX] == 14) || gridYTop < map.length && gridYTop >= 0 && map[gridYTop][gridX] == 1 || map[gridYTop][gridX] == 14) {
			blocked = true;
		} else if (map[gridYBottom][gridX] == 15 || map[gridYTop][gridX] == 15) {
			setState(6667);
			Game.messageId = 88;
		}
	}
	private void drawMessage(Graphics g) {
		if (visible) {
			g.setColor(0);
			int w = Game.font.stringWidth(105);
			g.fillRect((Game.width >> 1) - (w >> 1) - 5, (Game.height >> 1) - 15, w + 10, 30);
			g.setColor(0xff0000);
			g.drawRect((Game.width >> 1) - (w >> 1) - 5, (Game.height >> 1) - 15, w + 10, 30);
			Game.font.drawString(g, Game.width - w >> 1, (Game.height >> 1) - 5, 105);
		}
	}
	private void updateBlink() {
		if (blinkCount == 5) {
			ended = true;
			Game.finishIntro();
			onShow();
		}

		tick++;

		if (tick == 6) {
			visible = !visible;
			blinkCount++;
			tick = 0;
			Game.requestRepaint();
		}
	}
	private void reset() {
		tick = 0;
		blinkCount = 0;
		visible = true;
		ended = false;
		Game.requestRepaint();
	}
	private static int cellWidth;
	private static int cellHeight;
	private static int bandHeight;
	private static int bandWidth;
	public boolean blocked = false;
	private int speed = 1;
	private boolean movingLeft = false;
	private byte[][] map;
	public boolean finished = false;
	private int startX = 20;
	private int baseY = 100 * Game.height / 176;
	private int spriteX = startX;
	private int spriteY = baseY;
	private int drawX = 0;
	private int drawY = baseY;
	private int frame = 0;
	private int fallCount = 0;
	private int scrollX = 0;
	private int scrollY = 0;
	private int maxScroll;
	private int state;
	private boolean loading;
	public boolean visible = true;
	public int tick = 0;
	public int blinkCount = 0;
	public boolean ended = false;
}
