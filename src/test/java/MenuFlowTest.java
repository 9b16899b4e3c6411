/*
 * Each test starts at the main menu and moves only by key codes through Emu, which runs 50 ms
 * frames and asserts each screen it waits for, so a run fails at the first screen that differs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The menus as a user walks them, from the program's start, with keys (loop paused, frames run here). */
public class MenuFlowTest {
	@Test
	public void helpPagesTurnWithLeftAndRightAndBackReturnsToTheMainMenu() {
		Game g = Emu.atMainMenu();
		Emu.choose(g, 8);
		Emu.until(g, 21);
		Emu.key(g, 54);
		Emu.until(g, 22);
		Emu.key(g, 52);
		Emu.until(g, 21);
		// Left from the first help page goes on to screen 25 instead of returning to the menu;
		// only the right soft key (-7) gets back to screen 0.
		Emu.key(g, 52);
		Emu.until(g, 25);
		Emu.key(g, -7);
		Emu.until(g, 0);
	}

	@Test
	public void optionsToggleSoundAndVibrationAndVibrationComesBackAtTheNextStart() throws Exception {
		Game g = Emu.atMainMenu();
		Emu.choose(g, 6);
		Emu.until(g, 4);
		Emu.choose(g, 0);
		assertEquals("sound off", 0, Display.getSoundMode());
		Emu.choose(g, 3);
		assertTrue("vibration on", Display.isVibrationOn());
		Emu.key(g, -7);
		Emu.until(g, 0);

		// Vibration is switched off in memory first, so it can only read true after the new
		// Listener is built if that value came back from the settings record.
		Display.setVibration(false);
		Font2 font = new Font2(null, null, Font.getDefaultFont(), 0xffffff, 0);
		new Listener(g.midlet, font, font, font, font);
		assertTrue("read back from the settings record", Display.isVibrationOn());
	}

	@Test
	public void theCodeOnTheMainMenuOpensEveryStageInLevelSelect() {
		Game g = Emu.atMainMenu();
		int[] code = { 51, 50, 52, 54, 50, 54 };
		for (int i = 0; i < code.length; i++)
			Emu.key(g, code[i]);
		// The overlay is up; a rebuilt main menu shows level select.
		Emu.choose(g, 6);
		Emu.until(g, 4);
		Emu.key(g, -7);
		Emu.until(g, 0);
		Emu.choose(g, 4);
		Emu.until(g, 15);
		MenuItem select = g.graph.frame;
		for (int stage = 0; stage < select.count; stage++)
			assertEquals("stage " + stage + " open", 0, select.locked[stage]);
		assertNotNull(Display.getText(430 + 29));
		Emu.key(g, -7);
		Emu.until(g, 0);
	}
}
