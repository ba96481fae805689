/*
 * Drives the operator build through an emulator against a local HTTP server that runs as a
 * separate Java process for the whole class, checking menu pages, stored names and the data the
 * server records. Each test instance gets its own Emulator and a distinct user id from a shared
 * counter, and the After hook fails the test if the emulator logged errors. Tests seed other
 * players or read the server's state directly: post writes the same binary envelope the client
 * sends, and listing reads the plain-text dump. Navigation helpers poll MenuScreen fields by name;
 * a page counts only in state 4, once the menu is initialized and not reloading.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.lcdui.Image;

import org.junit.*;

/**
 * The operator build (24II-operator.jad, SPR) against stubs/StandInServer.java, which runs as a child process on
 * a free loopback port for the whole class. Each test is a player with his own UNITYUSERID; other players, when
 * a test needs them, are made with requests framed as the client frames them.
 */
public class OnlineTest {
	private static Process server;
	private static int port;
	/**
	 * The counter is static because JUnit builds a new instance per test, while the server and its
	 * data live for the whole class, so each test needs a user id no other test has used.
	 */
	private static final AtomicInteger ids = new AtomicInteger();

	/**
	 * The prefix is six characters, so substring(6) elsewhere gives the number alone: "player3"
	 * becomes "3" and the nickname "Agent3".
	 */
	private final String user = "player" + ids.incrementAndGet();
	private final Emulator emu = new Emulator(GAME, new File("24II-operator.jad"));

	@BeforeClass
	public static void startServer() throws Exception {
		// The port is only known to be free when freePort closes its socket; the child binds it
		// afterwards.
		port = freePort();
		// Runs the server source file directly with the port as its argument, and merges stderr
		// into stdout so a startup failure shows up in the first line read below.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java", "" + port)
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the child prints a line; if the process exits first, readLine returns null
		// and the assertion fails with that null.
		String line = out.readLine(); // printed once it listens
		assertTrue("the stand-in did not start: " + line, line != null && line.startsWith("stand-in"));
		// Keeps draining the child's output for the rest of the run, so a full pipe buffer cannot
		// stall the server; as a daemon it does not keep the JVM alive.
		Thread log = new Thread(() -> {
			try { for (String l; (l = out.readLine()) != null;) System.out.println("[stand-in] " + l); } catch (IOException e) { }
		});
		log.setDaemon(true);
		log.start();
	}

	@AfterClass
	public static void stopServer() { server.destroy(); }

	@After
	public void close() {
		// The check sits in try so that the emulator is closed even when the assertion fails.
		try {
			assertTrue("MicroEmulator logged " + emu.errors, emu.errors.isEmpty());
		} finally {
			emu.close();
		}
	}

	private static int freePort() throws IOException {
		// Binding port 0 on loopback lets the OS pick a port, and closing the socket frees it; a
		// test also uses this to get a port where nothing listens.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
	}

	private void start() { start(port); }

	private void start(int serverPort) {
		emu.property("UNITYENTRYPOINT", "http://127.0.0.1:" + serverPort + "/").property("UNITYUSERID", user).start();
	}

	/** A request framed as the client frames it, for userId; returns the payload after the envelope. */
	private static DataInputStream post(String userId, String command, Object... args) throws IOException {
		// Game 24 is the default board; the high-score test passes 77 to use a board no other test
		// touches.
		return post(24, userId, command, args);
	}

	private static DataInputStream post(int game, String userId, String command, Object... args) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
			// The fields must be written in this order, ahead of the command, because the server
			// parses the envelope positionally.
			out.writeInt(70001); out.writeUTF(userId); out.writeInt(1); out.writeInt(game); out.writeUTF("en"); out.writeInt(1);
			out.writeUTF(command);
			// Integer arguments go out as writeInt and everything else as writeUTF, so any
			// argument that is neither an Integer nor a String throws ClassCastException.
			for (Object a : args) if (a instanceof Integer) out.writeInt((Integer) a); else out.writeUTF((String) a);
		}
		// Any status other than 200 fails the calling test here, before the body is read.
		assertEquals(200, c.getResponseCode());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(c.getInputStream().readAllBytes()));
		// Skips the response envelope (a long, an int, a UTF string, an int) so the caller reads
		// the payload first.
		in.readLong(); in.readInt(); in.readUTF(); in.readInt();
		return in;
	}

	/** The stand-in's plain-text listing of its data. */
	private static String listing() throws IOException {
		try (InputStream in = new URL("http://127.0.0.1:" + port + "/").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void registered(String userId, String name) throws IOException {
		// A positive first int means success; the four-character password gets past the length
		// check that rejects "123" in the register test.
		assertTrue(post(userId, "M7Register", name, "1234").readInt() > 0);
	}

	private boolean at(int s) {
		// The casts unbox Booleans, so a field that is not yet set throws instead of reading as
		// false.
		return (Boolean) emu.get("MenuScreen.instance.initialized") && !(Boolean) emu.get("MenuScreen.needsReload")
				&& emu.getInt("MenuScreen.state") == s;
	}

	private boolean onPage(int page) { return at(4) && emu.getInt("MenuScreen.sequenceData[0]") == page; }
	private void waitState(int s) { emu.waitUntil("menu state " + s, () -> at(s)); }
	private void waitPage(int page) { emu.waitUntil("menu page " + page, () -> onPage(page)); }
	private String string(int id) { return (String) emu.get("BitmapFont.strings[" + id + "]"); }

	/** Waits for the message box of state 81 and returns its text. */
	private String message() {
		emu.waitFor("MenuScreen.state", 81);
		emu.frames(2);
		return String.valueOf(emu.get("MenuScreen.textBuffer"));
	}

	/** Fire through page 17's Continue, the sound question, legal, splash, intro, title and transition. */
	private void toMainMenu() {
		// Bounded by TIMEOUT so a flow that stalls, or a MIDlet that was destroyed, fails instead
		// of looping.
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!onPage(0)) {
			assertTrue("main menu not reached", System.currentTimeMillis() < end && !emu.isDestroyed());
			Object s = emu.get("MenuScreen.state");
			// FIRE is pressed only while the current state accepts keys; otherwise one frame runs
			// so that loading or a transition can finish.
			if (s != null && at(((Number) s).intValue())) emu.press(FIRE); else emu.frames(1);
		}
	}

	/** A registered player at the operator's community page 13 (main menu: the Online entry is the last but one). */
	private void toCommunityPage() throws IOException {
		// Registers only when the lookup returns a negative code, so a test that has already
		// registered this user (the high-score test) does not register him twice.
		if (post(user, "LookupUserProp", "nickname").readInt() < 0) registered(user, "Agent" + user.substring(6));
		start();
		waitPage(17);
		toMainMenu();
		// Eight entries with the operator items, against seven in guest mode; from cursor 0, UP
		// wraps to 7, and a second UP lands on 6, the Online entry.
		assertEquals(8, emu.getInt("MenuScreen.sequenceData[5]"));
		emu.press(UP, UP, FIRE);
		waitPage(13);
	}

	@Test
	public void lookupOfAKnownUserWelcomesHimByName() throws Exception {
		registered(user, "Walter");
		start(); // nothing stored: the wait message, then the lookup
		waitPage(17);
		assertEquals("Walter", String.valueOf(emu.get("RequestThread.playerName")));
		assertEquals("Walter", String.valueOf(emu.call("GameMidlet.loadPlayerName")));
		assertEquals(string(212), string(emu.getInt("MenuScreen.sequenceData[2]")));
	}

	@Test
	public void lookupOfAnUnknownUserOpensTheRegisterPage() {
		start();
		waitPage(18);
		assertEquals(string(208), String.valueOf(emu.get("MenuScreen.textBuffer"))); // the wait message was up
		assertNull(emu.call("GameMidlet.loadPlayerName"));
		assertFalse((Boolean) emu.get("RequestThread.guestMode"));
	}

	@Test
	public void registerShowsTheErrorBackInTheFormThenSucceedsAndStoresTheName() throws Exception {
		start();
		waitPage(18);
		emu.press(FIRE);
		waitState(83);
		emu.press('2', '2', '3', '3', '6', '6', DOWN, '1', '2', '3'); // multi-tap B E N, then the password field
		assertEquals("BEN", String.valueOf(emu.get("MenuScreen.tapBuffer")));
		assertEquals("123", String.valueOf(emu.get("MenuScreen.numberBuffer")));
		emu.press(SOFT_LEFT);
		assertEquals(string(203), message()); // -1002: password too short
		emu.press(FIRE);
		waitState(83);
		emu.press('4', SOFT_LEFT);
		assertEquals(string(205), message());
		emu.press(FIRE);
		waitPage(3);
		assertEquals("BEN", String.valueOf(emu.call("GameMidlet.loadPlayerName")));
		DataInputStream in = post(user, "LookupUserProp", "nickname");
		assertTrue(in.readInt() > 0);
		assertEquals("BEN", in.readUTF());

		// Restarts on the same record store, so the name saved by registration is found.
		emu.start(); // the stored name: no lookup, the welcome page at once
		waitPage(17);
		assertEquals("BEN", String.valueOf(emu.get("RequestThread.playerName")));
	}

	@Test
	public void playAsGuestHidesTheOnlineEntries() {
		start();
		waitPage(18);
		emu.press(DOWN, FIRE);
		waitPage(3);
		assertTrue((Boolean) emu.get("RequestThread.guestMode"));
		assertEquals("guest", String.valueOf(emu.get("RequestThread.playerName")));
		toMainMenu();
		assertEquals(7, emu.getInt("MenuScreen.sequenceData[5]"));
	}

	@Test
	public void rateSendsTheRatingAndThanksWithItsLabel() throws Exception {
		toCommunityPage();
		emu.press(DOWN, FIRE);
		waitPage(15);
		emu.press(DOWN, FIRE); // 2 - Fair
		waitPage(23);
		assertEquals(string(66), String.valueOf(emu.get("GameMidlet.font.macros[5]")));
		assertTrue(listing().contains(user + "=2"));
		emu.press(FIRE);
		waitPage(15);
	}

	@Test
	public void recommendIsSentAndReturnsToTheCommunityPage() throws Exception {
		toCommunityPage();
		emu.press(DOWN, DOWN, FIRE);
		assertEquals(string(200), message());
		assertTrue(listing().contains(user + "=1"));
		emu.press(FIRE);
		waitPage(13);
	}

	@Test
	public void highScoresShowTheTopFiveAndTheOwnRankBelowThem() throws Exception {
		for (int i = 1; i <= 6; i++) {
			registered(user + "o" + i, "Rival" + i + user.substring(6));
			// Scores of 1000 to 6000 put six rivals ahead, so the player's 500 ranks seventh,
			// outside the top five.
			post(77, user + "o" + i, "addHighScore", 1000 * i, i == 6 ? "\u0141ukasz" : "", ""); // a name the font lacks a letter of
		}
		registered(user, "Agent" + user.substring(6));
		post(77, user, "addHighScore", 500, "", ""); // seventh on a board of its own
		// Set before toCommunityPage starts the emulator, so the client asks for board 77.
		emu.property("UNITYGAMEID", "77");
		toCommunityPage();
		emu.press(FIRE);
		waitState(46);
		assertEquals(5, emu.getInt("RequestThread.highScores.count"));
		assertEquals(6000, emu.getInt("RequestThread.highScores.scores[0]"));
		// Because the player is below the shown five, his entry travels separately, as index 0
		// with rank 7.
		assertEquals(0, emu.getInt("RequestThread.ownEntry.ownIndex"));
		assertEquals(7, emu.getInt("RequestThread.ownEntry.ownRank"));
		assertEquals(500, emu.getInt("RequestThread.ownEntry.scores[0]"));
		emu.frames(2);
		// Paints under the emulator's lock so the call cannot race its own frame thread; this
		// draws the name with the missing glyph.
		synchronized (emu.lock()) { emu.call("GameMidlet.screen.paint", Image.createImage(240, 320).getGraphics()); }
		emu.press(SOFT_RIGHT);
		waitPage(13);
	}

	@Test
	public void theScoreIsSubmittedAtTheEndOfAGame() throws Exception {
		toCommunityPage();
		emu.press(SOFT_RIGHT);
		waitPage(0);
		emu.press(FIRE); // new game
		emu.waitUntil("the mission briefing", () -> emu.get("GameMidlet.screen").getClass().getSimpleName()
				.equals("GameScreen2") && emu.getInt("GameMidlet.screen.state") == 6);
		// Changes the money and the state together under the lock, so no frame runs between the
		// two.
		synchronized (emu.lock()) { // all tries used up, with these points
			emu.set("GameMidlet.money", 4321);
			emu.call("GameMidlet.screen.setState", 9);
		}
		emu.frames(2);
		emu.press(SOFT_RIGHT); // no continue
		assertTrue(message().startsWith("New best score 4321."));
		assertTrue(listing().contains("Agent" + user.substring(6) + " 4321"));
		emu.press(FIRE);
		waitPage(0);
	}

	@Test
	public void lobbyEntryHandsTheLobbyAddressToThePlatformAndQuits() throws Exception {
		emu.property("PCS-Game-Lobby-URI", "http://127.0.0.1:" + port + "/lobby/").property("PCS-Game-Main", "24II");
		toCommunityPage();
		emu.press(UP, UP, FIRE); // More services
		waitPage(14);
		emu.keyPressed(FIRE); // Game lobby
		emu.awaitDestroyed();
		// The recorded request is the lobby URI with PCS-Game-Main appended.
		assertEquals(Arrays.asList("http://127.0.0.1:" + port + "/lobby/24II"), emu.platformRequests);
	}

	@Test
	public void withTheStandInDownEachTaskShowsItsFailureAndReturnsToTheCommunityPage() throws Exception {
		toCommunityPage(); // stores the name
		// A fresh free port has no listener, so every request fails, while the stored name still
		// leads straight to page 17.
		start(freePort());
		waitPage(17);
		toMainMenu();
		emu.press(UP, UP, FIRE);
		waitPage(13);
		emu.press(FIRE);
		assertEquals(string(238), message());
		emu.press(FIRE);
		waitPage(13);
		emu.press(DOWN, FIRE, FIRE);
		assertEquals(string(206), message());
		emu.press(FIRE);
		waitPage(13);
		// The failure path must leave exactly one page (the main menu) on the stack, so Back still
		// works.
		assertEquals(0, emu.getInt("MenuScreen.stackTop"));
		emu.press(DOWN, DOWN, FIRE);
		assertEquals(string(199), message());
		emu.press(FIRE);
		waitPage(13);
	}

	@Test
	public void ipcReachesItsPagesAndRegistersWithoutAPassword() throws Exception {
		emu.property("OPERATORCOMMUNITY", "IPC");
		start();
		waitPage(18);
		emu.press(FIRE);
		waitState(83);
		emu.press('5', '2', '6', DOWN, '8'); // J A M, no password field: T
		emu.press(SOFT_LEFT);
		assertEquals(string(237), message());
		emu.press(FIRE);
		waitPage(3);
		toMainMenu();
		emu.press(UP, UP, FIRE);
		waitPage(21);
		emu.press(UP, UP, FIRE);
		waitPage(22);
	}
}
