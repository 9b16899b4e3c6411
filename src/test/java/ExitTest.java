import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Exit from the main menu, confirmed, ends the MIDlet (its own JVM: nothing runs after it). */
public class ExitTest {
	@Test
	public void exitConfirmedEndsTheMidlet() throws Exception {
		Game g = Emu.atMainMenu();
		Emu.choose(g, 12);
		Emu.until(g, 1);
		Emu.choose(g, 0);
		Emu.until(g, 26);
		// notifyDestroyed shows only in this private MIDlet field, so it is read by reflection.
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue("notifyDestroyed was called", destroyed.getBoolean(g.midlet));
	}
}
