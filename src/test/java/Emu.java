import org.microemu.app.Headless;

/**
 * Starts the game the way a user does, in MicroEmulator (headless, in this JVM, with the JAD the
 * README's start command uses), and hands back the running Game. Surefire gives each test class
 * its own JVM, so each class starts the program afresh.
 */
final class Emu {
	private static Game game;

	static synchronized Game start() {
		if (game == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					"--propertiesjad", "src/main/jad/DCRat.jad", "DCRat" });
			for (int i = 0; i < 200 && Game.instance == null; i++)
				sleep(50);
			game = Game.instance;
		}
		return game;
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
