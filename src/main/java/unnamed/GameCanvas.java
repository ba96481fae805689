/*
 * Full-screen MIDP canvas base that turns key events into bit masks and draws two soft-key labels.
 * keyPressed and keyReleased OR bits into pending masks as events arrive. latchMasks, called once
 * per frame, folds them into a held mask and a pressed-this-frame mask, which isHeld, isPressedNow
 * and getDigitKey read. All of this state is static, and swapSoftKeys exchanges left and right for
 * both input bits and labels.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas
	extends Canvas
{
	public static GameCanvas instance;  
	private static int pressedMask;  
	private static int heldMask;  
	private static int framePressedMask;  
	private static int releasedMask;  
	private static int leftSoftKey = -1;  
	private static int rightSoftKey = -1;  
	public static boolean swapSoftKeys;  
	/**
	 * Twenty rows of four ints; the last column rises by one per row, from 36 to 55.
	 */
	public static final int[][] levelTable = 
	{ 
        { 3, 4, 5, 36 }, { 6, 7, 8, 37 }, { 6, 7, 9, 38 }, { 10, 11, 12, 39 }, 
        { 10, 11, 13, 40 }, { 10, 11, 14, 41 }, { 15, 16, 17, 42 }, { 15, 16, 18, 43 }, 
        { 19, 20, 21, 44 }, { 22, 23, 24, 45 }, { 25, 26, 27, 46 }, { 28, 29, 30, 47 }, 
        { 28, 29, 31, 48 }, { 25, 26, 32, 49 }, { 33, 34, 35, 50 }, { 36, 37, 38, 51 }, 
        { 36, 37, 39, 52 }, { 22, 23, 40, 53 }, { 3, 4, 41, 54 }, { 42, 43, 44, 55 } }; 
	public GameCanvas()
	{
		setFullScreenMode(true);
	}
	/**
	 * Call once per frame before any query. A key pressed and released since the last call still
	 * shows in framePressedMask for this frame but not in heldMask. The pending masks are then
	 * emptied for the next frame.
	 */
	public static final void latchMasks()
	{
		framePressedMask = pressedMask;
		heldMask = (heldMask | pressedMask) & ~releasedMask;
		pressedMask = releasedMask = 0;
	}
	public static final int isHeld(int k)
	{
		return heldMask & k;
	}
	public static final int isPressedNow(int k)
	{
		return framePressedMask & k;
	}
	/**
	 * @param keyCode physical keyboard key identifier
	 */
	public void keyPressed(int keyCode)
	{
		// Codes 48 to 57, 42 and 35 are the MIDP KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND
		// values. Digits 2, 4, 5, 6 and 8 also set one of the low bits 1, 2, 4, 8 or 16 that the
		// ±1 to ±5 codes set. For example, 50 sets 513 = 512 | 1.
		switch (keyCode)
		{
			case -7: 
			case 7: 
				// With the swap on, this key sets 131072 instead of 262144, so code reading those
				// bits sees the sides exchanged.
				if (swapSoftKeys)
				{
					pressedMask |= 131072;
				}
				else
				{
					pressedMask |= 262144;
				}
				break;
			case -6: 
			case 6: 
				if (swapSoftKeys)
				{
					pressedMask |= 262144;
				}
				else
				{
					pressedMask |= 131072;
				}
				break;
			case -5: 
			case 5: 
				pressedMask |= 268435472;
				break;
			case -4: 
			case 4: 
				pressedMask |= 8388616;
				break;
			case -3: 
			case 3: 
				pressedMask |= 4194308;
				break;
			case -2: 
			case 2: 
				pressedMask |= 2097154;
				break;
			case -1: 
			case 1: 
				pressedMask |= 1048577;
				break;
			case 35: 
				pressedMask |= 128;
				break;
			case 42: 
				pressedMask |= 32;
				break;
			case 48: 
				pressedMask |= 64;
				break;
			case 49: 
				pressedMask |= 256;
				break;
			case 50: 
				pressedMask |= 513;
				break;
			case 51: 
				pressedMask |= 1024;
				break;
			case 52: 
				pressedMask |= 2052;
				break;
			case 53: 
				pressedMask |= 4112;
				break;
			case 54: 
				pressedMask |= 8200;
				break;
			case 55: 
				pressedMask |= 16384;
				break;
			case 56: 
				pressedMask |= 32770;
				break;
			case 57: 
				pressedMask |= 65536;
		}
	}
	/**
	 * @param keyCode physical keyboard key identifier
	 */
	public void keyReleased(int keyCode)
	{
		// Sets the same bits keyPressed sets for each code, so latchMasks clears exactly what was
		// held.
		switch (keyCode)
		{
			case -7: 
			case 7: 
				if (swapSoftKeys)
				{
					releasedMask |= 131072;
				}
				else
				{
					releasedMask |= 262144;
				}
				break;
			case -6: 
			case 6: 
				if (swapSoftKeys)
				{
					releasedMask |= 262144;
				}
				else
				{
					releasedMask |= 131072;
				}
				break;
			case -5: 
			case 5: 
				releasedMask |= 268435472;
				break;
			case -4: 
			case 4: 
				releasedMask |= 8388616;
				break;
			case -3: 
			case 3: 
				releasedMask |= 4194308;
				break;
			case -2: 
			case 2: 
				releasedMask |= 2097154;
				break;
			case -1: 
			case 1: 
				releasedMask |= 1048577;
				break;
			case 35: 
				releasedMask |= 128;
				break;
			case 42: 
				releasedMask |= 32;
				break;
			case 48: 
				releasedMask |= 64;
				break;
			case 49: 
				releasedMask |= 256;
				break;
			case 50: 
				releasedMask |= 513;
				break;
			case 51: 
				releasedMask |= 1024;
				break;
			case 52: 
				releasedMask |= 2052;
				break;
			case 53: 
				releasedMask |= 4112;
				break;
			case 54: 
				releasedMask |= 8200;
				break;
			case 55: 
				releasedMask |= 16384;
				break;
			case 56: 
				releasedMask |= 32770;
				break;
			case 57: 
				releasedMask |= 65536;
		}
	}
	/**
	 * Drops pending, held and latched bits, so a key still down is not seen as held until it is
	 * pressed again.
	 */
	public static void clearMasks()
	{
		pressedMask = 0;
		heldMask = 0;
		framePressedMask = 0;
		releasedMask = 0;
	}
	/**
	 * Digits 1 to 9 are checked before 0, so if several are pressed in one frame the lowest
	 * nonzero digit wins; -1 means none.
	 */
	public static final int getDigitKey()
	{
		if (isPressedNow(256) != 0)
		{
			return 1;
		}
		if (isPressedNow(512) != 0)
		{
			return 2;
		}
		if (isPressedNow(1024) != 0)
		{
			return 3;
		}
		if (isPressedNow(2048) != 0)
		{
			return 4;
		}
		if (isPressedNow(4096) != 0)
		{
			return 5;
		}
		if (isPressedNow(8192) != 0)
		{
			return 6;
		}
		if (isPressedNow(16384) != 0)
		{
			return 7;
		}
		if (isPressedNow(32768) != 0)
		{
			return 8;
		}
		if (isPressedNow(65536) != 0)
		{
			return 9;
		}
		if (isPressedNow(64) != 0)
		{
			return 0;
		}
		return -1;
	}
	/**
	 * Slot 0 is the left label and slot 1 the right, unless swapSoftKeys is set; other slots are
	 * ignored. An id of -2 is stored as -1, which hides the label.
	 */
	public static void setSoftKey(int textId, int slot)
	{
		if (textId == -2)
		{
			textId = -1;
		}
		if ((!swapSoftKeys && slot == 0) || (swapSoftKeys && slot == 1))
		{
			leftSoftKey = textId;
		}
		else if ((!swapSoftKeys && slot == 1) || (swapSoftKeys && slot == 0))
		{
			rightSoftKey = textId;
		}
	}
	public static void paintSoftKeys(Graphics g)
	{
		// The clip is reset so that clipping left by earlier drawing cannot hide the labels. Each
		// label keeps a 2 px margin from its screen edge.
		g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
		if (leftSoftKey != -1)
		{
			GameMidlet.font.drawStringById(g, 2, GameMidlet.screenHeight - GameMidlet.font.lineHeight + 1, leftSoftKey);
		}
		if (rightSoftKey != -1)
		{
			GameMidlet.font.drawStringById(g, GameMidlet.screenWidth - GameMidlet.font.getStringWidthById(rightSoftKey) - 2, GameMidlet.screenHeight - GameMidlet.font.lineHeight + 1, rightSoftKey);
		}
	}
	public static void clearSoftKeys()
	{
		leftSoftKey = -1;
		rightSoftKey = -1;
	}
	public static int getSoftKey(int slot)
	{
		if ((!swapSoftKeys && slot == 0) || (swapSoftKeys && slot == 1))
		{
			return leftSoftKey;
		}
		if ((!swapSoftKeys && slot == 1) || (swapSoftKeys && slot == 0))
		{
			return rightSoftKey;
		}
		return -1;
	}
	/**
	 * Returns 2 when platformRequest returns true, which in MIDP means the MIDlet must exit before
	 * the request is served. Returns 1 when it returns false, and 0 if the call throws.
	 */
	public static int openUrl(String url)
	{
		try
		{
			if (!GameMidlet.midlet.platformRequest(url))
			{
				return 1;
			}
			return 2;
		}
		catch (ConnectionNotFoundException e)
		{
			return 0;
		}
		catch (Exception ex)
		{
			return 0;
		}
	}
}
