/*
 * Calls Listener's commands directly from the main menu, reads the saved "gamedata" record with
 * DataInputStream, then builds a second Listener on the same MIDlet so its constructor reads that
 * record back, and compares the menu and level-select labels before and after.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** A career step: a new game, its first stage won, saved in "gamedata" and read at the next start. */
public class CareerTest {
	@Test
	public void aWonStageMovesTheCareerOnAndTheNextStartContinuesThere() throws Exception {
		Game g = Emu.atMainMenu();
		assertEquals(Display.getText(6), g.listener.getLabel(0, 6, 3));
		g.listener.handleCommand(3);
		g.listener.handleCommand(6);

		// The record's first int is read and dropped; only the two ints after it are checked.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Display.readRecord("gamedata")));
		in.readInt();
		assertEquals("highest stage open in level select", 0, in.readInt());
		assertEquals("next stage", 1, in.readInt());

		Font2 font = new Font2(null, null, Font.getDefaultFont(), 0xffffff, 0);
		Listener next = new Listener(g.midlet, font, font, font, font);
		assertEquals(Display.getText(7), next.getLabel(0, 6, 3));
		assertEquals("1 " + Display.getText(430), next.getLabel(15, 430, 0));
		assertEquals("2 " + Display.getText(49), next.getLabel(15, 431, 1));
	}
}
