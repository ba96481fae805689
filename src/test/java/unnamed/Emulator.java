package unnamed;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.util.JadProperties;

/**
 * Runs the real MIDlet in MicroEmulator 2.0.4 inside the JUnit JVM, headless (as org.microemu.app.Headless
 * does), with {@code --rms memory} on a 240x320 device. Every start() loads the MIDlet through a fresh
 * MicroEmulator MIDletClassLoader (its default for a MIDlet class name), so the game's statics start clean;
 * the test reaches them by reflection with paths such as {@code "MenuScreen.instance.state"}: a class of
 * package unnamed (or a full class name), then fields, {@code name[i]} for array items. The in-memory record
 * store belongs to this Emulator and survives restarts; a new Emulator has an empty one (a test may also use
 * javax.microedition.rms.RecordStore itself). Use one Emulator at a time, and close() it.
 */
public final class Emulator implements AutoCloseable {
	public static final String GAME = "com.ixtatec._24II._24II";
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
			STAR = 42, POUND = 35; // digits are '0'..'9' (48..57)
	public static final long TIMEOUT = Long.getLong("emu.timeout", 30000L);

	/** URLs the MIDlet passed to platformRequest, in order (the headless device opens none). */
	public final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
	/** Throwables MicroEmulator logged since start(): a MIDletThread that throws is only logged. */
	public final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

	private static volatile Emulator current;
	static {
		// MicroEmulator's class loader turns the MIDlet's new Thread into MIDletThread; once the MIDlet is
		// destroyed its terminator waits this grace period (5000 ms by default) for them to end, then
		// interrupts them: a thread waiting in Canvas.serviceRepaints is never woken otherwise (the
		// display's event thread is gone), and GameCanvas2's loop never ends at all.
		MIDletThread.graceTerminationPeriod = 500;
		Logger.addAppender(e -> {
			String m = String.valueOf(e.getMessage()); // skip noise, and the threads above
			if (m.startsWith("Loading MIDlet class") || m.contains("] still running")) return;
			if (e.getThrowable() == null && e.getLevel() < LoggingEvent.WARN) return;
			System.err.println("[emu] " + m);
			if (e.getThrowable() != null) e.getThrowable().printStackTrace();
			if (e.getThrowable() != null && current != null) current.errors.add(e.getThrowable());
		});
	}

	private final String midletClass;
	private final Map<String, String> props = new LinkedHashMap<String, String>();
	private final Context context = new Context();
	private final Host host = new Host(context);
	private MIDlet midlet;

	/** The game, with the properties of 24II.jad (Maven runs tests in the project directory). */
	public Emulator() { this(GAME, new File("24II.jad")); }

	/** Any MIDlet class on the class path; the JAD file (may be null) gives the application properties. */
	public Emulator(String midletClass, File jad) {
		this.midletClass = midletClass;
		host.initParams(new ArrayList<String>(Arrays.asList("--resizableDevice", "240", "320", "--rms", "memory",
				Boolean.getBoolean("emu.verbose") ? "--headless" : "--quiet", midletClass)),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		if (jad != null && jad.isFile())
			for (String line : attempt("read " + jad, () -> Files.readAllLines(jad.toPath()))) {
				int i = line.indexOf(':');
				if (i > 0) props.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
	}

	/** Sets (or with null removes) an application property, for the following start()s. */
	public Emulator property(String key, String value) {
		if (value == null) props.remove(key); else props.put(key, value);
		return this;
	}

	public Emulator properties(Map<String, String> more) { more.forEach(this::property); return this; }

	/** (Re)starts the MIDlet, first stopping a running one; returns once startApp has returned. */
	public Emulator start() {
		if (midlet != null && !isDestroyed()) stop();
		host.jad().clear();
		for (Map.Entry<String, String> p : props.entrySet()) host.jad().getMainAttributes().putValue(p.getKey(), p.getValue());
		errors.clear();
		current = this;
		run("start", () -> host.initMIDlet(true));
		MIDlet m = MIDletBridge.getCurrentMIDlet(); // MicroEmulator logs a failed start and runs its launcher
		if (m == null || m == midlet || !m.getClass().getName().equals(midletClass))
			throw new AssertionError("MIDlet did not start; logged " + errors, errors.isEmpty() ? null : errors.get(0));
		midlet = m;
		return this;
	}

	/** Closes the MIDlet as a phone does, destroyApp(true), then waits for MicroEmulator to end its threads. */
	public void stop() {
		MIDletContext c = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
		if (c != null) run("destroyApp", () -> c.getMIDletAccess().destroyApp(true));
		joinThreads();
	}

	/** stop(), and ends the emulator's own timer thread. */
	public void close() { stop(); context.input.dispose(); }

	/** True once the MIDlet was destroyed: it called notifyDestroyed, or stop() ran. */
	public boolean isDestroyed() { return midlet != null && MIDletBridge.getMIDletContext(midlet) == null; }

	/** Waits until the MIDlet has quit by itself, then for its threads to end. */
	public void awaitDestroyed() {
		waitUntil("MIDlet destroyed", this::isDestroyed);
		joinThreads();
	}

	public MIDlet midlet() { return midlet; }
	/** The class loader of this start's MIDlet classes. */
	public ClassLoader loader() { return midlet.getClass().getClassLoader(); }
	/** GameCanvas.instance, the frame thread's lock. */
	public Object lock() { return get("GameCanvas.instance"); }
	public void keyPressed(int code) { key("keyPressed", code); }
	public void keyReleased(int code) { key("keyReleased", code); }

	private void key(String method, int code) {
		Object c = Objects.requireNonNull(lock(), "GameCanvas.instance");
		synchronized (c) { invoke(c, c.getClass(), method, code); }
	}

	/** For each key: pressed, one frame, released, one frame. */
	public void press(int... codes) {
		for (int code : codes) { keyPressed(code); frames(1); keyReleased(code); frames(1); }
	}

	/** Waits until the frame thread has begun n more frames (GameMidlet.frameCount). */
	public void frames(int n) {
		int start = getInt("GameMidlet.frameCount");
		waitUntil(n + " frame(s)", () -> getInt("GameMidlet.frameCount") - start >= n);
	}

	public void waitUntil(String what, Callable<Boolean> condition) { waitUntil(what, TIMEOUT, condition); }

	/** Polls the condition (an exception counts as false) until it holds; fails the test after timeoutMillis. */
	public void waitUntil(String what, long timeoutMillis, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		for (Throwable last = null;; run("sleep", () -> Thread.sleep(10))) {
			try {
				if (Boolean.TRUE.equals(condition.call())) return;
			} catch (Throwable t) {
				last = t;
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMillis
					+ " ms waiting for " + what + (isDestroyed() ? " (MIDlet destroyed)" : "") + "; logged " + errors, last);
		}
	}

	/** Waits until get(path) equals expected, compared as text (so int 4 matches a byte or short 4). */
	public void waitFor(String path, Object expected) {
		waitUntil(path + " == " + expected, () -> String.valueOf(get(path)).equals(String.valueOf(expected)));
	}

	/** Reads a path, e.g. "MenuScreen.instance.state", "GameMidlet.saveNames[0]"; null if a link is null. */
	public Object get(String path) {
		Object[] at = resolve(path);
		return at == null ? null : value((Class<?>) at[0], at[1], (String) at[2]);
	}

	public int getInt(String path) { return ((Number) get(path)).intValue(); }

	/** Writes the field that ends the path (hold lock() where the frame thread must not interleave). */
	public void set(String path, Object v) {
		Object[] at = resolve(path);
		run("set " + path, () -> field((Class<?>) at[0], (String) at[2]).set(at[1], v));
	}

	/** Calls the method that ends the path, e.g. call("GameMidlet.saveProgress"). */
	public Object call(String path, Object... args) {
		Object[] at = resolve(path);
		return invoke(at[1], (Class<?>) at[0], (String) at[2], args);
	}

	// {class, owner (null: static), last name}; null when a link before the last is null
	private Object[] resolve(String path) {
		String[] s = path.split("\\.");
		int k = 0;
		Class<?> c = null;
		while (c == null && ++k < s.length) {
			String name = String.join(".", Arrays.copyOf(s, k));
			c = k == 1 ? tryClass("unnamed." + name) : null;
			if (c == null) c = tryClass(name);
		}
		if (c == null) throw new AssertionError("no class in path " + path);
		Object o = null;
		for (; k < s.length - 1; k++, c = o.getClass())
			if ((o = value(c, o, s[k])) == null) return null;
		return new Object[] { c, o, s[s.length - 1] };
	}

	private Class<?> tryClass(String name) {
		try { return Class.forName(name, true, loader()); } catch (ClassNotFoundException | NoClassDefFoundError e) { return null; }
	}

	private static Object value(Class<?> c, Object owner, String part) {
		int b = part.indexOf('[');
		Object v = attempt("read " + part, () -> field(c, b < 0 ? part : part.substring(0, b)).get(owner));
		for (int i = b; i >= 0 && v != null; i = part.indexOf('[', i + 1))
			v = Array.get(v, Integer.parseInt(part.substring(i + 1, part.indexOf(']', i))));
		return v;
	}

	private static Field field(Class<?> c, String name) {
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			for (Field f : k.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new AssertionError("no field " + name + " in " + c.getName());
	}

	private static Object invoke(Object target, Class<?> c, String name, Object... args) {
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			for (Method m : k.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					// a method handle, not m.invoke: after 15 calls Method.invoke generates an accessor class
					// that the MIDletClassLoader then fails to define (IllegalAccessError on JDK 17)
					return attempt("call " + name, () -> {
						java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
						try {
							return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
						} catch (Exception | Error e) { throw e; } catch (Throwable t) { throw new UndeclaredThrowableException(t); }
					});
				}
		throw new AssertionError("no method " + name + " in " + c.getName());
	}

	// see the static block: the terminator is done once the threads ended or the grace period passed
	private void joinThreads() {
		waitUntil("the destroyed MIDlet's threads", 5000, () -> !MIDletThread.hasRunningThreads(null));
	}

	private interface Step { void run() throws Exception; }
	private static void run(String what, Step s) { attempt(what, () -> { s.run(); return null; }); }

	private static <T> T attempt(String what, Callable<T> c) {
		try { return c.call(); } catch (AssertionError e) { throw e; } catch (Throwable t) {
			throw new AssertionError(what + " failed", t instanceof InvocationTargetException ? t.getCause() : t);
		}
	}

	/** The device of org.microemu.app.Headless, recording platformRequest. */
	private final class Context implements EmulatorContext {
		final NoUiDisplayComponent display = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		final FontManager fonts = new J2SEFontManager();
		public DisplayComponent getDisplayComponent() { return display; }
		public InputMethod getDeviceInputMethod() { return input; }
		public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
		public FontManager getDeviceFontManager() { return fonts; }
		public boolean platformRequest(String url) { return !platformRequests.add(url); }
		public InputStream getResourceAsStream(String n) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n); }
	}

	private static final class Host extends Common {
		Host(EmulatorContext c) { super(c); }
		JadProperties jad() { return jad; }
	}
}
