import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays ending stage 27 (tools/stages.py: 10x10, start (1,1), exit (8,1) along +col, a document at
 * (3,1), a guard at (1,8)) the way Listener drives GameStats: commit, load steps 0..5, then frames
 * of update/paint and key events.
 */
public class GameStatsTest {
	/**
	 * One offscreen 240 x 320 surface takes every paint.
	 */
	private static Graphics g;

	@BeforeClass
	public static void startProgram() {
		Emu.start();
		g = Image.createImage(240, 320).getGraphics();
	}

	private static GameStats load(int stage) throws Exception {
		GameStats s = new GameStats(new Font2(null, null, null, 0xFFFFFF, 0), new Font2(null, null, null, 0xFFFFFF, 0));
		s.stage = stage;
		s.startGame();
		// The load steps run 0 to 5 in order, as Listener runs them.
		for (int e = 0; e <= 5; e++)
			s.loadStep(e);
		// intro, then the briefing prompt, closed with fire
		for (int i = 0; i < 100 && s.mode != 1; i++) {
			if (s.mode == 2)
				s.handleKey(53, 0);
			frame(s);
		}
		// The loop allows at most 100 frames of 50 ms for the intro and the briefing.
		assertEquals(1, s.mode);
		return s;
	}

	private static void frame(GameStats s) {
		s.update(50);
		s.paint(g);
	}

	@Test
	public void walkingToTheExitWinsTheStage() throws Exception {
		GameStats s = load(27);
		s.handleKey(54, 0); // 6: walk along +col
		// Bit 0x20 of softKeyState marks the stage won. The wait is at most 200 frames, 10 s.
		for (int i = 0; i < 200 && (s.softKeyState & 0x20) == 0; i++)
			frame(s);
		assertTrue((s.softKeyState & 0x20) != 0);
		assertEquals(1, GameStats2.getStat(19, true));
		assertEquals(1, GameStats.stat19Total);
		assertEquals(0, GameStats2.getStat(2, true));
	}

	@Test
	public void losingAllHealthOffersRetryAndQuit() throws Exception {
		GameStats s = load(27);
		s.handleKey(56, 0); // 8: walk along +row, into the guard's sight
		// Mode 5 comes on losing all health. The wait is at most 600 frames, 30 s.
		for (int i = 0; i < 600 && s.mode != 5; i++)
			frame(s);
		assertEquals(5, s.mode);
		assertEquals(1, GameStats2.getStat(2, true));
		// In mode 5, key 23 sets bit 0x8 and key 13 sets bit 0x10.
		s.handleKey(23, 3);
		assertTrue((s.softKeyState & 0x8) != 0);

		// A fresh load is needed because the first prompt has already been answered.
		s = load(27);
		s.handleKey(56, 0);
		for (int i = 0; i < 600 && s.mode != 5; i++)
			frame(s);
		s.handleKey(13, 3);
		assertTrue((s.softKeyState & 0x10) != 0);
	}
}
