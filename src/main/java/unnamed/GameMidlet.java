/*
 * The game's canvas runs the frame loop, loads sets of images, pages a dialog, keeps the clock and
 * reads and writes saved data. The constructor loads sounds and saved progress, then the fonts and
 * the strings of the saved language, and shows the main menu. After start(), run() updates the
 * screen once per frame and paint() draws it; both hold the lock on GameCanvas.instance, so an
 * update and a paint never overlap. An image set is loaded in steps: applySequence chooses the
 * set, each tick() loads one image, and drawOverlay shows the progress. Settings, the player name
 * and the password live in record store "24II" as records 1, 2 and 3.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.ixtatec._24II._24II;

/**
 * The engine: the canvas that runs the frames, loads the asset sets, shows the paged dialog,
 * keeps the clock and the saved data.
 */
public class GameMidlet extends GameCanvas implements Runnable
{
	public static MIDlet midlet;
	public static int screenWidth, screenHeight;
	public static Image[] images;
	public static Random random;
	/**
	 * Four x,y steps in the order of Actor.dir: up (0,-1), left (-1,0), down (0,1), right (1,0).
	 */
	public static final int[] dirs = { 0, -1, -1, 0, 0, 1, 1, 0 };
	public static final int[] dirIndex = { 0, 1, 2, 3 };
	public static Screen screen;
	public static BitmapFont font, bigFont;
	public static SoundPlayer sound;
	public static boolean redraw, fullRedraw, repaintNeeded;
	public static StringBuffer textBuffer = new StringBuffer();

	public static boolean loading, assetsReady, sequenceDirty;
	/**
	 * The image indices of the set being loaded; loadIndex is the next position in it to load.
	 */
	private static short[] currentSet;
	private static int loadIndex;

	private static StringBuffer dialogText;
	private static int dialogX, dialogLines, dialogPage, dialogOffset, dialogFrame;
	/**
	 * True while no dialog is waiting; isTransitionDone returns it.
	 */
	private static boolean dialogDone = true;

	public static boolean paused, pauseMenuPending, switchPending, menuOpen;
	public static boolean inTransition, ready, hudVisible, hintVisible, soundOn, soundEnabled = true;
	public static int helpTextId, alertText;

	public static long elapsedMillis;
	/**
	 * Target frame length: run() sleeps for whatever this leaves after the update and paint.
	 */
	public static int frameMillis = 80;
	private static long frameTime;
	private static int frameCount;
	private static boolean running;

	public static int lives = 3, level, money, savedMoney, languageIndex;
	public static StringBuffer[] saveNames = new StringBuffer[5];
	public static int[] slotIds = new int[5];
	public static String optionsInfo;

	private static final String STORE = "24II";
	/**
	 * Indexed by the saved languageIndex; indices 0 and 1 both load English.
	 */
	private static final String[] LANGUAGES = { "/en.dat", "/en.dat", "/fr.dat", "/it.dat", "/de.dat", "/es.dat" };

	public GameMidlet(MIDlet m)
	{
		midlet = m;
		GameCanvas.instance = this;
		screenWidth = getWidth();
		screenHeight = getHeight();
		random = new Random();
		images = new Image[ImagePaths.imagePaths.length];
		sound = new SoundPlayer();
		sound.resize(5);
		for (int i = 0; i < 5; i++)
		{
			sound.load(i, SoundPlayer.soundPaths[i]);
		}
		optionsInfo = m.getAppProperty("MIDlet-Info-URL");
		// Must come before setActive and loadStrings, because it sets soundEnabled and
		// languageIndex.
		loadProgress();
		sound.setActive(soundEnabled);
		font = new BitmapFont(28, "/font.bin");
		font.loadStrings(LANGUAGES[languageIndex]);
		bigFont = new BitmapFont(25, "/numbers.bin");
		// The same characters Pack renders numbers.bin with; glyph i of the metrics file draws
		// charset character i.
		bigFont.charset = "0123456789:";
		frameTime = GameCanvas2.elapsedMillis();
		// fresh is true, so onShow is not called at this point.
		setScreen(new MainMenuScreen(), true);
	}

	public void start()
	{
		running = true;
		new Thread(this).start();
		new Thread(new GameCanvas2(this)).start();
	}

	public void showNotify()
	{
		resumeGame();
	}

	public void hideNotify()
	{
		pauseGame();
	}

	public static void release()
	{
		running = false;
		sound.stop();
		saveProgress();
	}

	public static void closeGame()
	{
		((_24II) midlet).shutdown();
	}

	public void run()
	{
		while (running)
		{
			long start = System.currentTimeMillis();
			// The time is sampled before the update so that tickClock and resetClock see this
			// frame's time.
			frameTime = GameCanvas2.elapsedMillis();
			synchronized (GameCanvas.instance)
			{
				frameCount++;
				GameCanvas.latchMasks();
				screen.update();
			}
			repaint();
			serviceRepaints();
			// Example: at 80 ms a frame that took 30 ms sleeps 50 ms; one that took 75 ms sleeps
			// the 10 ms minimum.
			long wait = frameMillis - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 10 ? wait : 10);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	protected void paint(Graphics g)
	{
		synchronized (GameCanvas.instance)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			// A full clear happens only on request; otherwise the screen paints over the previous
			// frame.
			if (repaintNeeded || fullRedraw)
			{
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				repaintNeeded = fullRedraw = false;
			}
			screen.paint(g);
			font.maxWidth = screenWidth; // a width a panel narrows lasts for its own drawing only
			GameCanvas.paintSoftKeys(g);
		}
	}

	long getFrameDelay()
	{
		return 2000L;
	}

	void pauseGame()
	{
		synchronized (GameCanvas.instance)
		{
			sound.stop();
			// Pauses only a playing screen: not menus, not GameScreen2 with its HUD hidden, not
			// during loading, and never twice.
			if (screen != null && !(screen instanceof MenuScreen) && !(screen instanceof GameScreen2 && !hudVisible) && !loading && !paused)
			{
				pause();
			}
		}
	}

	void resumeGame()
	{
		synchronized (GameCanvas.instance)
		{
			fullRedraw = true;
			redraw = true;
			if (screen != null)
			{
				screen.onShow();
			}
		}
	}

	public static Image loadImage(int index)
	{
		try
		{
			return Image.createImage(ImagePaths.imagePaths[index]);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void setScreen(Screen s, boolean fresh)
	{
		screen = s;
		redraw = true;
		fullRedraw = true;
		if (!fresh)
		{
			s.onShow();
		}
	}

	public static void refresh()
	{
		fullRedraw = true;
	}

	public static boolean drawSprite(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY)
	{
		// The frame is the w×h area at srcX,srcY of img, drawn at x,y by shifting the whole image
		// and clipping to the frame. Example: a frame at srcX 24 drawn at x 100 places the image
		// at 76. The caller's clip is restored afterwards. The result says whether any part fell
		// inside the clip, even when img is null.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		boolean visible = g.getClipWidth() > 0 && g.getClipHeight() > 0;
		if (visible && img != null)
		{
			g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(cx, cy, cw, ch);
		return visible;
	}

	// Asset sets: /seq.bin and /anim.bin hold a short record count, then per record an int
	// byte length and the bytes. The grid files hold a short count, then per grid its rows,
	// its columns and rows*cols bytes.

	private static DataInputStream openRecord(String file, int index) throws Exception
	{
		InputStream in = GameMidlet.class.getResourceAsStream(file);
		DataInputStream din = new DataInputStream(in);
		// Skips the record count, then each earlier record by its int byte length. An index past
		// the end throws, and the callers turn that into null.
		din.readShort();
		for (int i = 0; i < index; i++)
		{
			din.skipBytes(din.readInt());
		}
		return din;
	}

	public static short[] readSequence(String file, int index)
	{
		try
		{
			DataInputStream in = openRecord(file, index);
			// The length is in bytes: 10 bytes give 5 shorts. readIntSequence divides by 4 for the
			// records that Pack writes as ints.
			short[] data = new short[in.readInt() / 2];
			for (int i = 0; i < data.length; i++)
			{
				data[i] = in.readShort();
			}
			in.close();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static int[] readIntSequence(String file, int index)
	{
		try
		{
			DataInputStream in = openRecord(file, index);
			int[] data = new int[in.readInt() / 4];
			for (int i = 0; i < data.length; i++)
			{
				data[i] = in.readInt();
			}
			in.close();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static byte[][] loadByteGrid(String file, int index)
	{
		try
		{
			DataInputStream in = new DataInputStream(GameMidlet.class.getResourceAsStream(file));
			in.readShort();
			for (int i = 0; i < index; i++)
			{
				// Skips rows*cols bytes of each earlier grid; 12 rows by 16 columns skip 192
				// bytes.
				in.skipBytes(in.readUnsignedByte() * in.readUnsignedByte());
			}
			// Java evaluates the dimensions left to right, so the rows byte is read before the
			// columns byte, in the order they were written.
			byte[][] grid = new byte[in.readUnsignedByte()][in.readUnsignedByte()];
			for (int r = 0; r < grid.length; r++)
			{
				in.readFully(grid[r]);
			}
			in.close();
			return grid;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static boolean sameSet(short[] a, short[] b)
	{
		if (a == null || b == null || a.length != b.length)
		{
			return false;
		}
		for (int i = 0; i < a.length; i++)
		{
			if (a[i] != b[i])
			{
				return false;
			}
		}
		return true;
	}

	public static boolean hasCachedSequence(short[] set)
	{
		// True only when the set matches the current one element by element and every image of it
		// has been loaded.
		return sameSet(set, currentSet) && loadIndex >= currentSet.length;
	}

	public static void applySequence(short[] set)
	{
		currentSet = set;
		loadIndex = 0;
		loading = true;
		assetsReady = false;
	}

	public static void clearCache()
	{
		for (int i = 0; i < images.length; i++)
		{
			images[i] = null;
		}
		currentSet = null;
		System.gc();
	}

	/** Releases the images of set that the current set does not use. */
	public static void cacheSequence(short[] set)
	{
		// Each image of set that the current set does not also list is dropped. When currentSet is
		// null, every image of set is dropped.
		for (int i = 0; i < set.length; i++)
		{
			boolean used = false;
			for (int j = 0; currentSet != null && j < currentSet.length; j++)
			{
				used |= currentSet[j] == set[i];
			}
			if (!used)
			{
				images[set[i]] = null;
			}
		}
	}

	public static void tick()
	{
		if (currentSet != null && loadIndex < currentSet.length)
		{
			// One image per call spreads the loading over frames. A failed load ends it with
			// assetsReady false and drops the set.
			int index = currentSet[loadIndex++];
			if (images[index] == null)
			{
				images[index] = loadImage(index);
				if (images[index] == null)
				{
					currentSet = null;
					loading = false;
					assetsReady = false;
					return;
				}
			}
		}
		// A null or empty set counts as loaded at once.
		if (currentSet == null || loadIndex >= currentSet.length)
		{
			loading = false;
			assetsReady = true;
		}
	}

	/** The loading screen: a progress bar on black; it draws no image of a set. */
	public static void drawOverlay(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// total is at least 1, so the division is defined. Example: screen width 240 gives barW
		// 160; with 5 of 20 images loaded the bar is (157*5)/20 = 39 pixels wide.
		int total = currentSet == null || currentSet.length == 0 ? 1 : currentSet.length;
		int barW = screenWidth * 2 / 3;
		int barX = (screenWidth - barW) / 2, barY = screenHeight / 2;
		g.setColor(0xFFFFFF);
		g.drawRect(barX, barY, barW, 8);
		g.fillRect(barX + 2, barY + 2, (barW - 3) * Math.min(loadIndex, total) / total, 5);
	}

	// The paged dialog: lines per page, wrapped from x to screenWidth - x.

	public static void showDialog(int lines, int x, StringBuffer text, int softKey)
	{
		dialogText = text;
		dialogX = x;
		dialogLines = lines;
		dialogPage = 0;
		dialogOffset = 0;
		dialogDone = false;
		dialogFrame = frameCount;
		font.maxLines = lines;
		GameCanvas.setSoftKey(softKey, 1);
	}

	public static void drawOverlay(Graphics g, int y)
	{
		if (dialogText != null)
		{
			// The narrower width lasts only while the dialog is drawn; paint() restores
			// screenWidth as well.
			int width = font.maxWidth;
			font.maxLines = dialogLines;
			font.maxWidth = screenWidth - dialogX;
			font.drawBuffer(g, dialogX, y, dialogText, dialogOffset);
			font.maxWidth = width;
		}
	}

	public static boolean isTransitionDone()
	{
		// A key press in the frame that opened the dialog is ignored. A negative offset for the
		// next page means the text has ended.
		if (!dialogDone && frameCount != dialogFrame && GameCanvas.isPressedNow(16 | 131072 | 262144) != 0)
		{
			int width = font.maxWidth;
			font.maxLines = dialogLines;
			font.maxWidth = screenWidth - dialogX;
			int next = font.lineStartOffset(dialogX, 0, dialogText, ++dialogPage);
			font.maxWidth = width;
			if (next < 0)
			{
				dialogDone = true;
			}
			else
			{
				dialogOffset = next;
				redraw = true;
			}
		}
		return dialogDone;
	}

	// Pause, flow and the clock.

	public static void pause()
	{
		paused = true;
		pauseMenuPending = true;
	}

	public static void resume()
	{
		paused = false;
		pauseMenuPending = false;
		// menuOpen makes the next tickClock restart the clock, so the time spent paused is not
		// counted.
		menuOpen = true;
		redraw = fullRedraw = true; // the pause panel leaves no remnants
	}

	public static void openMenu()
	{
		menuOpen = true;
	}

	public static void resetClock()
	{
		elapsedMillis = frameTime;
	}

	public static void tickClock(int[] hms, int mode)
	{
		if (menuOpen)
		{
			menuOpen = false;
			elapsedMillis = frameTime;
			return;
		}
		// Only whole seconds are counted, and the remainder carries over. Example: 2500 ms
		// advances elapsedMillis by 2000 and adds 2 seconds. From {23,59,58} that gives {0,0,0} in
		// mode 0, and {24,0,0} in other modes.
		long secs = (frameTime - elapsedMillis) / 1000;
		if (secs <= 0)
		{
			return;
		}
		elapsedMillis += secs * 1000;
		hms[2] += (int) secs;
		hms[1] += hms[2] / 60;
		hms[2] %= 60;
		hms[0] += hms[1] / 60;
		hms[1] %= 60;
		if (mode == 0)
		{
			hms[0] %= 24;
		}
	}

	// Saved data: record 1 the settings, progress and score table, 2 the player name, 3 the password.

	private static byte[] readRecord(int id)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(STORE, false);
			// Record ids start at 1. A missing store or a missing record gives null.
			return rs.getNumRecords() >= id ? rs.getRecord(id) : null;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			close(rs);
		}
	}

	private static void writeRecord(int id, byte[] data)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(STORE, true);
			// Adds empty records until there are at least id of them, so setRecord has a record to
			// replace.
			while (rs.getNumRecords() < id)
			{
				rs.addRecord(new byte[0], 0, 0);
			}
			rs.setRecord(id, data, 0, data.length);
		}
		catch (Exception e)
		{
		}
		finally
		{
			close(rs);
		}
	}

	private static void close(RecordStore rs)
	{
		try
		{
			if (rs != null)
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
	}

	private static void loadProgress()
	{
		for (int i = 0; i < saveNames.length; i++)
		{
			// Defaults for all five names. A missing or cut-short record leaves these and any
			// fields not yet read.
			saveNames[i] = new StringBuffer("AAA");
		}
		byte[] data = readRecord(1);
		if (data == null || data.length == 0)
		{
			return;
		}
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The fields are read in exactly the order saveProgress writes them; any change must
			// be made in both.
			languageIndex = in.readByte();
			soundEnabled = in.readBoolean();
			soundOn = in.readBoolean();
			lives = in.readInt();
			level = in.readInt();
			money = in.readInt();
			savedMoney = in.readInt();
			for (int i = 0; i < slotIds.length; i++)
			{
				slotIds[i] = in.readInt();
				saveNames[i].setLength(0);
				saveNames[i].append(in.readUTF());
			}
		}
		catch (Exception e)
		{
		}
	}

	public static void saveProgress()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(languageIndex);
			out.writeBoolean(soundEnabled);
			out.writeBoolean(soundOn);
			out.writeInt(lives);
			out.writeInt(level);
			out.writeInt(money);
			out.writeInt(savedMoney);
			for (int i = 0; i < slotIds.length; i++)
			{
				out.writeInt(slotIds[i]);
				out.writeUTF(saveNames[i].toString());
			}
			writeRecord(1, bytes.toByteArray());
		}
		catch (Exception e)
		{
		}
	}

	public static StringBuffer loadPlayerName()
	{
		byte[] data = readRecord(2);
		// Decoded with the platform default encoding, the same one savePlayerName uses to encode.
		return data == null || data.length == 0 ? null : new StringBuffer(new String(data));
	}

	public static void savePlayerName(StringBuffer name)
	{
		writeRecord(2, name.toString().getBytes());
	}

	public static void savePassword(StringBuffer password)
	{
		writeRecord(3, password.toString().getBytes());
	}
}
