import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Texts come from the text table, by id, with their arguments put in by the program's own calls. */
public class TextsTest {
	@Test
	public void helpPageTitlesTakeTheirProgressAndMissingIdsAreNull() {
		Game g = Emu.atMainMenu();
		// A new career's progress is 0.
		assertEquals("Take down 35 guards to open this page. So far: 0.", g.listener.getLabel(21, 473, 0));
		assertEquals("Collect 25 documents to open this page. So far: 0.", g.listener.getLabel(22, 476, 0));
		assertEquals("Part 1", g.listener.getLabel(16, 460, 0));
		// An unknown id gives null and does not fail.
		assertNull(Display.getText(-1));
	}
}
