import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: builds the fonts, the Listener, the screen graph and the canvas, and runs the loop.
 */
public final class DCRat extends MIDlet {
	/** The screen graph resource read by TileMap2. */
	private static final int GRAPH = 131077;
	private Game game;

	protected void startApp() throws MIDletStateChangeException {
		// startApp runs again after pauseApp; building only once keeps the screen and listener
		// state across a resume.
		if (game == null) {
			game = new Game(this);
			Display.init(this, game);
			try {
				Font2 title = new Font2(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xffffff, 0);
				Font2 text = new Font2(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0xffffff, 0);
				Font2 spare = new Font2(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xffffff, 0);
				Font2 small = new Font2(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xffffff, 0);
				Listener listener = new Listener(this, title, text, spare, small);
				game.boot(listener, new TileMap2(GRAPH, listener));
			} catch (IOException e) {
				// Failing startApp this way tells the platform the MIDlet could not start.
				throw new MIDletStateChangeException(e.getMessage());
			}
		}
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(game);
		game.start();
	}

	protected void pauseApp() {
		game.stop();
		game.listener.setPaused(game.shown, true);
	}

	protected void destroyApp(boolean unconditional) {
		game.stop();
	}

	/** Switches the texts to language `index` of Display.getLanguages(). */
	void setLanguage(int index) {
		Display.setLanguage(Display.getLanguages()[index][1]);
	}

	/** Ends the MIDlet (the graph's exit screen). */
	void exit() {
		// The loop is stopped before the platform is told; stop() does not wait when this runs on
		// the loop's own thread.
		destroyApp(true);
		notifyDestroyed();
	}
}
