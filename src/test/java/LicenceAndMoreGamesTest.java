import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The purchase screen through the licence stand-in, and "more games" with the JAD's links. */
public class LicenceAndMoreGamesTest {
	@Test
	public void linksGetTheirParametersAndNolinkStays() {
		Emu.start();
		// Each link gets the JAD's parameters appended. The "nolink" entry stays bare.
		assertArrayEquals(new String[] {
				"http://localhost:8080/games/1?id=1&aid=APP_ID&clk=0&car=local&lng=en",
				"http://localhost:8080/games/2?id=2&aid=APP_ID&clk=0&car=local&lng=en",
				"nolink" }, AdMenu.parseLinks());
	}

	@Test
	public void buyingTheFullVersionIsRefusedAndReturnsToTheMainMenu() {
		Game g = Emu.atMainMenu();
		// Entry 0 leads to the purchase screen, 33.
		Emu.choose(g, 0);
		// Trial refuses once its 500 ms wait is over, and the game goes back to the main menu.
		Emu.until(g, 33);
		Emu.until(g, 0);
		assertFalse(Display.getLicence().active);
		assertEquals("the about text stays the trial's", Display.getText(417), g.listener.getLabel(3, 417, 0));
	}

	@Test
	public void moreGamesTurnsBetweenItemsOpensALinkAndBackLeavesWithoutOne() {
		Game g = Emu.atMainMenu();
		Emu.choose(g, 1);
		Emu.until(g, 30);
		Emu.steps(g, 100);
		// The items include the "nolink" one.
		assertEquals(3, AdMenu.items.length);
		Emu.key(g, 54);
		Emu.steps(g, 100);
		assertEquals(1, AdMenu.shownIndex);
		Emu.key(g, 53);
		Emu.until(g, 0);
		assertEquals(AdMenu.parseLinks()[1], AdMenu.url);

		// Once visited, "More games" stands at entry 7; its right soft key leaves with no link.
		AdMenu.url = null;
		Emu.choose(g, 7);
		Emu.until(g, 30);
		Emu.steps(g, 100);
		// -7 is the right soft key.
		Emu.key(g, -7);
		Emu.until(g, 0);
		// url was cleared above, so null here means Back opened no link.
		assertNull(AdMenu.url);
	}
}
