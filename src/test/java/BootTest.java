import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The program's start, in a JVM of its own: the first run's question, the splashes, the licence. */
public class BootTest {
	@Test
	public void bootAsksForSoundThenPassesSplashesAndLicenceToTheMainMenu() {
		Game g = Emu.paused();
		// The in-memory record store of a fresh JVM makes every run a first one, so the sound
		// question comes up.
		assertEquals("the first screen asks about sound", 7, g.shown);
		Emu.atMainMenu();
		assertEquals(0, g.shown);
		assertEquals("sound on (Yes)", 3, Display.getSoundMode());
		assertFalse("the licence stand-in leaves the trial", Display.getLicence().active);
	}
}
