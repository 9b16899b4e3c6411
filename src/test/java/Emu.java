import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/**
 * Starts the game the way a user does, in MicroEmulator (headless, in this JVM, with the JAD the
 * README's start command uses), and hands back the running Game. Surefire gives each test class
 * its own JVM, so each class starts the program afresh.
 */
final class Emu {
	private static Game game;

	/**
	 * Synchronized and kept, so every test in a class shares one started program.
	 */
	static synchronized Game start() {
		if (game == null) {
			// The in-memory record store means no saved data survives from another JVM. The device
			// is 240 x 320.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
					"--propertiesjad", "src/main/jad/DCRat.jad", "DCRat" });
			// The wait is at most 200 x 50 ms = 10 s for the MIDlet to create its Game.
			for (int i = 0; i < 200 && Game.instance == null; i++)
				sleep(50);
			game = Game.instance;
		}
		return game;
	}

	/** The started game on its first screen, with its loop stopped so a test runs the frames. */
	static Game paused() {
		Game g = start();
		// Pausing waits for the first screen and for input to be ready, so keys sent later are not
		// lost.
		for (int i = 0; i < 200 && (g.shown == -1 || !Game.inputReady); i++)
			sleep(50);
		g.midlet.pauseApp();
		return g;
	}

	/** From the first screen (the sound question) through the splashes to the main menu. */
	static Game atMainMenu() {
		Game g = paused();
		// Once the question is answered, a later call in the same JVM is already at the main menu
		// and returns at once.
		if (g.shown == 7) {
			key(g, 53);
			until(g, 28);
			key(g, 53);
			until(g, 29);
			key(g, 53);
			until(g, 0);
		}
		return g;
	}

	static void key(Game g, int code) {
		// Press and release, then one 50 ms frame, so the key takes effect before the next step.
		g.keyPressed(code);
		g.keyReleased(code);
		g.step(50);
	}

	static void steps(Game g, int ms) {
		for (int t = 0; t < ms; t += 50)
			g.step(50);
	}

	/** Runs frames until `screen` is shown (at most 10 s of game time). */
	static void until(Game g, int screen) {
		for (int t = 0; t < 10000 && g.shown != screen; t += 50)
			g.step(50);
		assertEquals("screen", screen, g.shown);
	}

	/** Moves the menu selection down to `entry` with the down key, then fires it. */
	static void choose(Game g, int entry) {
		// This fails after 40 presses if the entry is never reached.
		for (int i = 0; i < 40 && g.graph.frame.selected != entry; i++)
			key(g, 56);
		assertEquals("entry", entry, g.graph.frame.selected);
		key(g, 53);
		// 200 ms lets the chosen entry's change begin before the caller waits for a screen.
		steps(g, 200);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
