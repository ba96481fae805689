/*
 * Game screen in which a piece travels around each of three rings of cells while a marker on the
 * active ring runs the opposite way. A key press stops the active ring, and it counts as a hit
 * only if the piece is under the marker. update first ticks GameMidlet until loading is done, then
 * runs play state 6666. Each hit clears the active ring and moves play inward, and each miss costs
 * one of three lives. Clearing every ring leads to state 6667 and losing all lives to 6668. paint
 * does a full repaint only when needsRedraw is set; otherwise it redraws just the moving cells and
 * the marker.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
implements Screen
{
	/**
	 * Width of one of three frames laid side by side in image 31.
	 */
	public int cellWidth;  
	public int cellHeight;  
	public int offsetX;  
	public int offsetY;  
	public int markerWidth;  
	public int markerHeight;  
	public boolean needsRedraw;  
	public boolean hitFlag;  
	public int pauseTimer;  
	public int state;  
	private boolean showingIntro;  
	private int tickCount;  
	private static int stepsPerTick;  
	private int altTickCount;  
	private static int altStepsPerTick;  
	/**
	 * Cell offsets for rings of 8, 16 and 20 cells around a center at (115, 119) from the
	 * background origin. Every ring has an even cell count, which keeps the parity rule in update
	 * valid across wraparound.
	 */
	public int[][][] slotPaths = 
	{ 
        { 
            { 18, 0 }, { 13, 13 }, { 0, 18 }, { -13, 13 }, 
            { -18, 0 }, { -13, -13 }, { 0, -18 }, { 13, -13 } }, 
        { 
            { 44, -1 }, { 40, 16 }, { 30, 30 }, { 17, 40 }, 
            { 0, 44 }, { -18, 40 }, { -33, 30 }, { -43, 16 }, 
            { -45, 0 }, { -43, -16 }, { -34, -31 }, { -19, -42 }, 
            { 0, -45 }, { 18, -41 }, { 32, -31 }, { 40, -16 } }, 
        { 
            { 85, -1 }, { 81, 23 }, { 69, 47 }, { 52, 66 }, 
            { 27, 80 }, { 0, 84 }, { -28, 80 }, { -53, 66 }, 
            { -71, 47 }, { -83, 23 }, { -87, -1 }, { -83, -26 }, 
            { -73, -49 }, { -54, -69 }, { -29, -82 }, { 0, -88 }, 
            { 29, -82 }, { 53, -69 }, { 71, -49 }, { 81, -26 } } }; 
	
	public int[] slotOrder;  
	public int[] slotPositions;  
	
	/**
	 * Per ring: 0 means moving, 2 means stopped after a press and waiting on pauseTimer, and 1
	 * means cleared, which drawSlot then skips.
	 */
	public int[] slotStates;  
	/**
	 * Ring the marker is on; it starts at the 20-cell outer ring and steps inward after each hit.
	 */
	public int activeSlot;  
	public int cursor;  
	public int lives;  
	public boolean flashing;  
	public boolean toggleFlag;  
	public int cycleCount;  
	public int stepCount;  
	public boolean finished;  
	public static int difficulty;  
	public GameScreen()
	{
		needsRedraw = true;
		hitFlag = false;
		pauseTimer = 1;
		state = 6666;
		showingIntro = true;
		tickCount = 0;
		altTickCount = 0;
		slotOrder = new int[]
		{ 
            0, 1, 2 }; 
		
		slotPositions = new int[]
		{ 
            0, 0, 0 }; 
		
		slotStates = new int[]
		{ 
            0, 0, 0 }; 
		activeSlot = 2;
		cursor = 0;
		flashing = false;
		toggleFlag = true;
		cycleCount = 0;
		stepCount = 0;
		finished = false;
		// Difficulty 0 moves the cursor and the pieces every second update instead of every
		// update. Both periods are equal, so the two always step together.
		switch (difficulty)
		{
			case 0: 
				stepsPerTick = 2;
				altStepsPerTick = 2;
				break;
			default: 
				stepsPerTick = 1;
				altStepsPerTick = 1;
		}
		// Sequence block 31 is applied only when GameMidlet reports it is not already held.
		short[] seqData = GameMidlet.readSequence("/seq.bin", 31);
		if (!GameMidlet.hasCachedSequence(seqData))
		{
			GameMidlet.clearCache();
			GameMidlet.applySequence(seqData);
			GameMidlet.sequenceDirty = true;
			showingIntro = true;
		}
		GameMidlet.ready = true;
		GameCanvas.clearSoftKeys();
	}
	public final void onShow()
	{
		needsRedraw = true;
		if (GameMidlet.paused)
		{
			return;
		}
		// Despite their names, mod holds the label id and color the slot: end states get label 3
		// in slot 0, and play gets 264 in slot 0 and 4 in slot 1.
		int color = 1;
		int mod = 4;
		switch (state)
		{
			case 6667: 
			case 6668: 
				GameCanvas.clearSoftKeys();
				color = 0;
				mod = 3;
				break;
			default: 
				GameCanvas.clearSoftKeys();
				GameCanvas.setSoftKey(264, 0);
				mod = 4;
				color = 1;
		}
		GameCanvas.setSoftKey(mod, color);
	}
	public final boolean isFinished()
	{
		return finished;
	}
	public final int getState()
	{
		return state;
	}
	public final void setState(int newState)
	{
		state = newState;
		switch (state)
		{
			case 6666: 
				needsRedraw = true;
				break;
			// State 6667 leaves the labels empty because update shows label 3 only after the
			// flashing ends; state 6668 shows it at once.
			case 6667: 
				GameCanvas.clearSoftKeys();
				break;
			case 6668: 
				GameCanvas.clearSoftKeys();
				GameCanvas.setSoftKey(3, 0);
				break;
		}
	}
	public final void update()
	{
		if (showingIntro)
		{
			GameMidlet.tick();
			if (!GameMidlet.loading)
			{
				if (!GameMidlet.assetsReady)
				{
					GameMidlet.closeGame();
				}
				else
				{
					GameMidlet.fullRedraw = true;
					if (30 != GameMidlet.images.length && GameMidlet.images[30] != null)
					{
						// Centers image 30 with 48 px reserved, then moves it down 24; the
						// subtraction binds before the shift. For example, a 240x320 screen and a
						// 230x238 image give offsetX = 5 and offsetY = ((320 - 286) >> 1) + 24 =
						// 41.
						offsetX = GameMidlet.screenWidth - GameMidlet.images[30].getWidth() >> 1;
						offsetY = GameMidlet.screenHeight - (GameMidlet.images[30].getHeight() + 48) >> 1;
						offsetY += 24;
					}
					Image frameImage = GameMidlet.images[31];
					cellWidth = frameImage.getWidth() / 3;
					cellHeight = frameImage.getHeight();
					frameImage = GameMidlet.images[32];
					markerWidth = frameImage.getWidth();
					markerHeight = frameImage.getHeight();
					cursor = Math.abs(GameMidlet.random.nextInt()) % this.slotPaths[activeSlot].length;
					// Forced even to match the outer ring's even start position 0, so 13 becomes
					// 12.
					if (cursor % 2 != 0)
					{
						--cursor;
					}
					GameCanvas.setSoftKey(264, 0);
					GameCanvas.setSoftKey(4, 1);
					lives = 3;
					state = 6666;
					showingIntro = false;
				}
				return;
			}
		}
		else
		{
			if (GameMidlet.paused)
			{
				MenuScreen.instance.returnFrom(this);
				return;
			}
			if (GameCanvas.isPressedNow(262144) != 0)
			{
				// The end states ignore this bit, so the result screen cannot be paused.
				switch (state)
				{
					case 6667: 
					case 6668: 
						return;
				}
				GameMidlet.pause();
				return;
			}
			if (state == 6667 || state == 6668)
			{
				// 131088 is 131072 | 16, so either bit ends the screen. When switchPending is set,
				// menu block 28 is loaded and the menu takes over in its state 4.
				if (GameCanvas.isPressedNow(131088) != 0)
				{
					finished = true;
					if (GameMidlet.switchPending)
					{
						GameMidlet.clearCache();
						short[] menuData = GameMidlet.readSequence("/seq.bin", 28);
						GameMidlet.applySequence(menuData);
						GameMidlet.sequenceDirty = true;
						MenuScreen.needsReload = true;
						MenuScreen.instance.setState(4);
						GameMidlet.setScreen(MenuScreen.instance, false);
					}
					GameCanvas.clearSoftKeys();
				}
				// Sets every ring to frame 2 or frame 1, switching every 4 updates. After 8
				// switches (32 updates) it stops and shows label 3, and until then needsRedraw
				// keeps full repaints running.
				if (flashing)
				{
					int j;  
					if (toggleFlag)
					{
						for (j = 0; j < slotStates.length; ++j)
						{
							slotStates[j] = 2;
						}
					}
					else
					{
						for (j = 0; j < slotStates.length; ++j)
						{
							slotStates[j] = 1;
						}
					}
					++stepCount;
					if (stepCount == 4)
					{
						toggleFlag = !toggleFlag;
						++cycleCount;
						stepCount = 0;
					}
					if (cycleCount == 8)
					{
						GameCanvas.setSoftKey(3, 0);
						flashing = false;
					}
					else
					{
						needsRedraw = true;
					}
				}
			}
			if (state == 6666)
			{
				boolean advanceL1;  
				boolean advanceL2 = advanceL1 = false;
				++tickCount;
				if (tickCount == stepsPerTick)
				{
					tickCount = 0;
					advanceL2 = true;
				}
				++altTickCount;
				if (altTickCount == altStepsPerTick)
				{
					advanceL1 = true;
					altTickCount = 0;
				}
				// slotOrder is the identity, so i is also the ring index for slotStates and
				// slotPositions.
				for (int i = 0; i < slotOrder.length; ++i)
				{
					if (slotStates[i] == 0)
					{
						if (slotOrder[i] == activeSlot)
						{
							if (GameCanvas.isPressedNow(131088) != 0)
							{
								hitFlag = true;
								slotStates[activeSlot] = 2;
								pauseTimer = 10;
								break;
							}
							// The cursor moves down while the piece moves up, so each step changes
							// the gap between them by 2. Since ring sizes are even, they can only
							// meet when both have the same parity.
							if (advanceL2)
							{
								--cursor;
							}
							if (cursor < 0)
							{
								cursor = this.slotPaths[activeSlot].length - 1;
							}
						}
						if (advanceL1)
						{
							++slotPositions[i];
						}
						if (slotPositions[i] >= this.slotPaths[slotOrder[i]].length)
						{
							slotPositions[i] = 0;
						}
					}
					else if (slotStates[i] == 2)
					{
						// Only the active ring is ever in state 2, so one shared timer is enough.
						// It is set to 10 on a press and resolves on the eleventh update after it,
						// when it reaches -1.
						--pauseTimer;
						if (pauseTimer < 0)
						{
							needsRedraw = true;
							hitFlag = false;
							// A hit needs the marker exactly on the piece. The ring is cleared and
							// play moves to the next inner ring, or, after ring 0, to state 6667
							// with flashing.
							if (cursor == slotPositions[i])
							{
								slotStates[i] = 1;
								--activeSlot;
								if (activeSlot < 0)
								{
									activeSlot = this.slotPaths.length - 1;
									GameMidlet.alertText = 21;
									setState(6667);
									flashing = true;
								}
								else
								{
									cursor = Math.abs(GameMidlet.random.nextInt()) % slotPaths[activeSlot].length;
									// Ring i - 1 is the new active ring, and the cursor copies its
									// position's parity so the two can meet. For example, a draw
									// of 7 against position 4 becomes 6.
									if (cursor % 2 != 0 && slotPositions[i - 1] % 2 == 0)
									{
										--cursor;
									}
									else if (cursor % 2 == 0 && slotPositions[i - 1] % 2 != 0)
									{
										++cursor;
									}
								}
							}
							else
							{
								slotStates[i] = 0;
								--lives;
								if (lives <= 0)
								{
									GameMidlet.alertText = 20;
									setState(6668);
								}
								if (activeSlot >= slotPaths.length)
								{
									activeSlot = this.slotPaths.length - 1;
								}
								// After a miss, the cursor becomes 0 or 1 to match the parity of
								// the ring's position.
								cursor = slotPositions[activeSlot] & 1;
							}
							// Restarts the new inner ring after a hit, or the same ring after a
							// miss.
							slotStates[activeSlot] = 0;
						}
						return;
					}
				}
			}
		}
	}
	public final void paint(Graphics g)
	{
		if (showingIntro)
		{
			GameMidlet.drawOverlay(g);
			return;
		}
		if (GameMidlet.paused)
		{
			MenuScreen.drawMenu(g);
			return;
		}
		int i;  
		int y;  
		// Full repaint: background, every ring cell in its state's frame, the bars from images 12
		// and 11, and one image-19 icon per life at x = 6 + i × width; anchor 20 is TOP | LEFT.
		if (needsRedraw)
		{
			g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
			Image background = GameMidlet.images[30];
			if (30 != GameMidlet.images.length && background != null)
			{
				g.drawImage(background, offsetX, offsetY, 20);
			}
			for (i = 0; i < this.slotStates.length; ++i)
			{
				drawSlotFrames(g, i, slotStates[i]);
			}
			g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
			g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
			Image bar = GameMidlet.images[12];
			g.drawImage(bar, 0, 0, 20);
			bar = GameMidlet.images[11];
			y = GameMidlet.screenHeight - bar.getHeight();
			g.drawImage(bar, 0, y, 20);
			for (i = 0; i < lives; ++i)
			{
				g.drawImage(GameMidlet.images[19], 6 + i * (GameMidlet.images[19].getWidth() + 0), 26, 20);
			}
			needsRedraw = false;
		}
		if (state != 6667)
		{
			for (i = 0; i < slotOrder.length; ++i)
			{
				drawSlot(g, slotOrder[i]);
			}
		}
		g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		if ((state == 6667 || state == 6668) && !flashing)
		{
			MenuScreen.drawTitleBox(g, state, GameMidlet.alertText);
		}
	}
	/**
	 * Converts a path offset to screen space by adding the ring center and the background offset.
	 */
	private int slotX(int slot, int pos)
	{
		return this.slotPaths[slot][pos][0] + 115 + offsetX;
	}
	private int slotY(int slot, int pos)
	{
		return this.slotPaths[slot][pos][1] + 119 + offsetY;
	}
	private void drawSlot(Graphics g, int slot)
	{
		if (slotStates[slot] == 1)
		{
			return;
		}
		Image spriteImg = GameMidlet.images[31];
		int i;  
		int x;  
		int y;  
		if (slot == activeSlot)
		{
			// The cursor moves toward lower indices, so any marker at cursor + 2 and cursor + 1
			// (wrapping) is erased. This is done by repainting the background and cell frames
			// inside a marker-sized clip.
			i = 1;
			int j = cursor + i;
			if (j >= this.slotPaths[slot].length)
			{
				j = 0;
			}
			int k = j + 1;
			if (k >= this.slotPaths[slot].length)
			{
				k = 0;
			}
			x = slotX(slot, k) + (cellWidth - markerWidth >> 1);
			y = slotY(slot, k) + (cellHeight - markerHeight >> 1);
			g.setClip(x, y, markerWidth, markerHeight);
			if (30 != GameMidlet.images.length && GameMidlet.images[30] != null)
			{
				g.drawImage(GameMidlet.images[30], offsetX, offsetY, 20);
			}
			drawSlotFrames(g, slot, slotStates[slot]);
			int cx = cursor;  
			if (cx >= this.slotPaths[slot].length)
			{
				cx = 0;
			}
			int m = cx + 1;
			if (m >= this.slotPaths[slot].length)
			{
				m = 0;
			}
			x = slotX(slot, m) + (cellWidth - markerWidth >> 1);
			y = slotY(slot, m) + (cellHeight - markerHeight >> 1);
			g.setClip(x, y, markerWidth, markerHeight);
			if (30 != GameMidlet.images.length && GameMidlet.images[30] != null)
			{
				g.drawImage(GameMidlet.images[30], offsetX, offsetY, 20);
			}
			drawSlotFrames(g, slot, 0);
		}
		// The piece's cell gets frame 1 and the cell behind it frame 2, unless the active ring is
		// stopped. On other rings the cell two behind is reset to frame 0, so position 0 on the
		// 16-cell ring touches cells 0, 15 and 14.
		i = 1 * cellWidth;
		x = slotX(slot, slotPositions[slot]);
		y = slotY(slot, slotPositions[slot]);
		g.setClip(x, y, cellWidth, cellHeight);
		g.drawImage(spriteImg, x - i, y, 20);
		if ((i = slotPositions[slot] - 1) < 0)
		{
			i = this.slotPaths[slot].length - 1;
		}
		if (!hitFlag || slot != activeSlot)
		{
			int n = 2 * cellWidth;  
			x = slotX(slot, i);
			y = slotY(slot, i);
			g.setClip(x, y, cellWidth, cellHeight);
			g.drawImage(spriteImg, x - n, y, 20);
		}
		if (slot != activeSlot)
		{
			if ((i = i - 1) < 0)
			{
				i = this.slotPaths[slot].length - 1;
			}
			int p = 0 * cellWidth;  
			x = slotX(slot, i);
			y = slotY(slot, i);
			g.setClip(x, y, cellWidth, cellHeight);
			g.drawImage(spriteImg, x - p, y, 20);
		}
		if (slot == activeSlot)
		{
			spriteImg = GameMidlet.images[32];
			int spriteW = spriteImg.getWidth();  
			int spriteH = spriteImg.getHeight();  
			x = slotX(slot, cursor) + (cellWidth - spriteW >> 1);
			y = slotY(slot, cursor) + (cellHeight - spriteH >> 1);
			g.setClip(x, y, spriteW, spriteH);
			g.drawImage(GameMidlet.images[32], x, y, 20);
		}
	}
	/**
	 * Draws one frame of image 31 into every cell by clipping to the cell and shifting the image
	 * left. For example, offset 2 with cellWidth 20 draws at x - 40 to show the third frame.
	 */
	private void drawSlotFrames(Graphics g, int slot, int offset)
	{
		Image img = GameMidlet.images[31];
		int xOff = offset * cellWidth;  
		for (int i = 0; i < slotPaths[slot].length; ++i)
		{
			int x = slotX(slot, i);  
			int y = slotY(slot, i);  
			g.setClip(x, y, cellWidth, cellHeight);
			g.drawImage(img, x - xOff, y, 20);
		}
	}
	static
	{
		// Shared step periods until a constructor sets them from difficulty.
		stepsPerTick = 1;
		altStepsPerTick = 1;
		int[] values = 
		{ 
            3, 8, 16, 29 }; 
		
	}
}
