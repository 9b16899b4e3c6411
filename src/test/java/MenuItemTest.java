/*
 * Lays out and paints a hand-built MenuItem once, so key handling and update timing run on a
 * sized, drawn menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuItemTest {
	@Test
	public void downSkipsHiddenEntryAndFireFlipsToggleThenReportsCommand() {
		Emu.start();
		MenuItem m = new MenuItem();
		m.setup(1, 4, 1);
		m.setCaption("Options", null, 0);
		m.setText(0, 1, "Some words to read above the entries.", null, -1);
		m.setText(1, 0, "Play", null, 10);
		m.setText(3, 2, "Sound", null, 12);
		m.setSize(240, Integer.MAX_VALUE, true);
		m.setBounds(0, 0, 240, 300);
		m.paint(Image.createImage(240, 320).getGraphics());

		m.handleKey(56, 0);
		assertEquals(3, m.selected);
		m.handleKey(53, 0);
		assertEquals(1, m.options[3]);
		// The array repeats entry 3's setText arguments, index, 2 and 12; it arrives on the second
		// update and not again.
		assertNull(m.update(50));
		assertArrayEquals(new int[] { 3, 2, 12 }, m.update(60));
		assertNull(m.update(50));
	}
}
