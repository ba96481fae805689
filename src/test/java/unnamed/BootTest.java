package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** Smoke test of the Emulator harness: the game boots to its first menu and takes a key. */
public class BootTest {
	private final Emulator emu = new Emulator();

	@After
	public void close() {
		emu.close();
	}

	@Test
	public void firstStartShowsTheLanguageListAndFirePicksALanguage() {
		emu.start();
		// the page shows while its data still loads (needsReload): keys count once handleInput set textReady
		emu.waitUntil("the language list (menu state 4, page 4) taking keys", () -> emu.get("MenuScreen.instance") != null
				&& emu.getInt("MenuScreen.instance.state") == 4 && emu.getInt("MenuScreen.sequenceData[0]") == 4
				&& !(Boolean) emu.get("MenuScreen.needsReload") && (Boolean) emu.get("MenuScreen.textReady"));
		assertEquals(0, emu.getInt("GameMidlet.languageIndex"));
		emu.press(Emulator.FIRE);
		// the first entry is picked and, the back stack being empty, page 3 follows
		emu.waitUntil("a language chosen", () -> emu.getInt("GameMidlet.languageIndex") > 0
				&& emu.getInt("MenuScreen.sequenceData[0]") == 3);
		emu.screenshot("boot");
		assertFalse(emu.isDestroyed());
	}
}
