import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The prompt box of a driving game (GameWorld state 3): the stage briefing, the progress messages
 * of game type 2 and the result of a stage. Also the objective panel under the in-game options
 * menu (screen 10) and the loading screen.
 *
 * A prompt opens through checkCode or trigger. The player closes it with fire (a failure prompt
 * first chooses Retry or Quit with the direction keys), and the next update returns the outcome
 * to GameWorld. GameWorld leaves state 1 only through a prompt, so checkCode(0, level) opens a
 * prompt at every stage start: the briefing the first time, later only "Press fire".
 */
public class Hud {
	private static final int NONE = 0;
	private static final int BRIEFING = 1;
	private static final int PROGRESS = 2;
	private static final int SUCCESS = 3;
	private static final int FAILURE = 4;

	/** Box colours under the white text font. */
	private static final int BOX = 0x202040;
	private static final int EDGE = 0xffffff;
	private static final int MARK = 0x6060a0;

	private static Font2 font;
	/** Stage given by setLevel, -1 when none. */
	private static int stage = -1;
	/** Stage the application was paused in (setPausedStage), -1 when none. */
	private static int pausedStage = -1;
	/** Bit s set once the briefing of stage s was shown. Saved in "gamedata". */
	private static int seen;

	private static int kind = NONE;
	private static int titleId = -1;
	private static int textId = -1;
	private static String title;
	private static String[] lines;
	private static String[] choices;
	private static int choice;
	private static boolean closed;

	/** Lines of the objective panel for screen 10: "Paused", then the briefing; null until built. */
	private static String[] panel;

	public static void init(Font2 f) {
		font = f;
		// The font is set first because refresh wraps the open prompt's text with it.
		refresh();
		panel = null;
	}

	/** A game screen starts. An open prompt stays: GameWorld is still in state 3 waiting for it. */
	public static void start() {
		choice = 0;
	}

	/** The game has just entered its prompt state: the prompt takes the keys from its first choice. */
	public static void stop() {
		choice = 0;
	}

	/** Per-frame tick of screen 10: builds the objective panel once. */
	public static void tick(int ms) {
		panel();
	}

	/** Leaving screen 10. */
	public static void flush() {
		panel = null;
	}

	public static void setLevel(int s) {
		stage = s;
		// Dropping the panel makes the next panel() call rebuild it for the new stage.
		panel = null;
	}

	public static void setPausedStage(int s) {
		pausedStage = s;
		panel = null;
	}

	/** Load step 0 of a stage: the previous stage's prompt and panel are gone. */
	public static void release() {
		// The bitmask seen is kept, so a briefing shown once is not shown again after a reload or
		// a new stage.
		kind = NONE;
		closed = false;
		choice = 0;
		stage = -1;
		pausedStage = -1;
		panel = null;
	}

	/** The game's load group is left. */
	public static void unload() {
		release();
	}

	/** The language changed: fetch the texts again. */
	public static void reload() {
		refresh();
		panel = null;
	}

	public static void save(DataOutputStream out) throws IOException {
		// Only the briefing bitmask persists; the open prompt and the stage are not saved.
		out.writeInt(seen);
	}

	public static void load(DataInputStream in) throws IOException {
		seen = in.readInt();
	}

	/**
	 * Code 0: a stage starts (always opens; the briefing text only the first time). Code 2: a
	 * milestone (game type 2's hunters, a lap, a truck down); code 3: drive back to the start.
	 */
	public static boolean checkCode(int code, int level) {
		if (code == 0) {
			// Only levels 0..29 have a bit in seen and a briefing text (500 + level). Any other
			// level always gets the short prompt.
			if (level >= 0 && level < 30 && (seen & (1 << level)) == 0) {
				seen |= 1 << level;
				open(BRIEFING, 530, 500 + level);
			} else {
				// This is a stage already briefed, or a level out of range. The prompt opens
				// without title or text ids, leaving only the fire choice.
				open(BRIEFING, -1, -1);
			}
			return true;
		}
		if (code == 2 || code == 3) {
			// Text 537 is for a milestone and text 538 for the drive back. A progress prompt has
			// no title.
			open(PROGRESS, -1, code == 2 ? 537 : 538);
			return true;
		}
		return false;
	}

	/** 131072: the goal was reached. 131073: time ran out or the car was wrecked. */
	public static boolean trigger(int code) {
		if (code == 131072) {
			open(SUCCESS, 531, -1);
			return true;
		}
		if (code == 131073) {
			open(FAILURE, 532, -1);
			return true;
		}
		return false;
	}

	/**
	 * Integer.MIN_VALUE while a prompt is open. Once it is closed: MIN+1 back to the race, MIN+2
	 * stage won, MIN+3 quit, MIN+4 retry. MIN+1 when no prompt is open.
	 */
	public static int update(int ms) {
		// With no prompt open, this reports "back to the race" on every call, so GameWorld can
		// keep polling.
		if (kind == NONE)
			return Integer.MIN_VALUE + 1;
		if (!closed)
			return Integer.MIN_VALUE;
		// The prompt is cleared before returning, so each outcome is reported exactly once.
		int k = kind;
		kind = NONE;
		closed = false;
		if (k == SUCCESS)
			return Integer.MIN_VALUE + 2;
		if (k == FAILURE)
			return choice == 0 ? Integer.MIN_VALUE + 4 : Integer.MIN_VALUE + 3;
		return Integer.MIN_VALUE + 1;
	}

	/** b 0: key pressed (raw code in type). Fire closes the prompt; the direction keys switch choice. */
	public static void handleKey(int type, int b) {
		// Once closed, further keys are ignored until update has taken the outcome.
		if (b != 0 || kind == NONE || closed)
			return;
		int key = Display.getKeyCode(type);
		// Key 53 is fire. Any of the four direction codes flips between the two choices, and only
		// a failure prompt has two.
		if (key == 53)
			closed = true;
		else if (choices.length == 2 && (key == 50 || key == 52 || key == 54 || key == 56))
			choice = 1 - choice;
	}

	/** The open prompt, a centred box: title, text, then the choices or "Press fire". */
	public static void paint(Graphics g) {
		if (kind == NONE || font == null)
			return;
		int w = Display.getWidth();
		int fh = font.getHeight();
		int pad = fh >> 1;
		int boxW = boxWidth();
		// The rows are the title (if any), the wrapped text and one row of choices.
		int rows = lines.length + 1 + (title != null ? 1 : 0);
		// Three pads sit above the title, between text and choices, and below. Example: fh 12, a
		// title and 3 lines give 5 * 12 + 3 * 6 = 78.
		int boxH = rows * fh + 3 * pad;
		int x = (w - boxW) >> 1;
		int y = (Display.getHeight() - boxH) >> 1;
		frame(g, x, y, boxW, boxH);
		y += pad;
		if (title != null) {
			font.drawString(g, title, w >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += fh;
		}
		for (int i = 0; i < lines.length; i++, y += fh)
			font.drawString(g, lines[i], w >> 1, y, Graphics.TOP | Graphics.HCENTER);
		y += pad;
		int n = choices.length;
		for (int i = 0; i < n; i++) {
			// This is the centre of the i-th of n equal slots. For a 200-wide box with two
			// choices, the centres are x + 50 and x + 150.
			int cx = x + boxW * (2 * i + 1) / (2 * n);
			if (n > 1 && i == choice) {
				// The highlight is wider than the text by one font height, half on each side.
				int cw = font.stringWidth(choices[i]) + fh;
				g.setColor(MARK);
				g.fillRect(cx - (cw >> 1), y, cw, fh);
			}
			font.drawString(g, choices[i], cx, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** The objective panel in the space the options menu leaves at the bottom of screen 10. */
	public static void paintOverlay(Graphics g) {
		if (font == null)
			return;
		String[] p = panel();
		int w = Display.getWidth();
		int fh = font.getHeight();
		int boxW = boxWidth();
		int h = height();
		int x = (w - boxW) >> 1;
		// The panel sits above the soft-key bar, with a gap of one sixteenth of the screen height.
		int y = Display.getHeight() - Display.getSoftKeyHeight() - h - (Display.getHeight() >> 4);
		frame(g, x, y, boxW, h);
		y += fh >> 1;
		for (int i = 0; i < p.length; i++, y += fh)
			font.drawString(g, p[i], w >> 1, y, Graphics.TOP | Graphics.HCENTER);
	}

	/** Height of the objective panel. */
	public static int height() {
		if (font == null)
			return 0;
		// The extra row gives half a font height of padding above and below the lines.
		return (panel().length + 1) * font.getHeight();
	}

	/** The loading screen over black: "Loading" and a bar for percent (0..100, -1 unknown). */
	public static void paintLoading(Graphics g, int percent) {
		int w = Display.getWidth();
		int h = Display.getHeight();
		int barW = w >> 1;
		int barH = Math.max(4, h >> 5);
		int x = (w - barW) >> 1;
		int y = h >> 1;
		g.setColor(0xffffff);
		String text = Display.getText(536);
		if (text != null)
			g.drawString(text, w >> 1, y - 4, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawRect(x, y, barW - 1, barH - 1);
		// A percent of 0 or -1 leaves the bar empty, and values over 100 are capped. The fill sits
		// 2 pixels inside the outline. Example: barW 120 at 50 percent fills 116 * 50 / 100 = 58.
		if (percent > 0)
			g.fillRect(x + 2, y + 2, (barW - 4) * Math.min(percent, 100) / 100, barH - 4);
	}

	/**
	 * This replaces any prompt already open and starts on the first choice.
	 */
	private static void open(int newKind, int newTitleId, int newTextId) {
		kind = newKind;
		titleId = newTitleId;
		textId = newTextId;
		choice = 0;
		closed = false;
		refresh();
	}

	/** Fetches the open prompt's texts and wraps them to the box. */
	private static void refresh() {
		// With no prompt open there is nothing to fetch, so init and reload do nothing here.
		if (kind == NONE)
			return;
		title = Display.getText(titleId);
		lines = wrap(Display.getText(textId));
		if (kind == FAILURE)
			choices = new String[] { Display.getText(533), Display.getText(534) };
		else
			choices = new String[] { Display.getText(535) };
	}

	private static String[] panel() {
		if (panel == null) {
			// The stage from setLevel wins; the paused stage is used only when there is none.
			int s = stage >= 0 ? stage : pausedStage;
			String[] body = wrap(s >= 0 && s < 30 ? Display.getText(500 + s) : null);
			panel = new String[body.length + 1];
			// Text 539 heads the panel, and the stage briefing follows from row 1.
			panel[0] = Display.getText(539);
			System.arraycopy(body, 0, panel, 1, body.length);
		}
		return panel;
	}

	private static int boxWidth() {
		int w = Display.getWidth();
		// The box is seven eighths of the screen width. Example: 240 gives 210.
		return w - (w >> 3);
	}

	private static void frame(Graphics g, int x, int y, int w, int h) {
		g.setColor(BOX);
		g.fillRect(x, y, w, h);
		g.setColor(EDGE);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Splits text at its line breaks and between words to fit inside the box. */
	private static String[] wrap(String text) {
		// One font height is taken off the width, leaving half a font height of margin on each
		// side of the box.
		return font == null ? new String[0] : MenuItem.wrap(text, font.getFont(), boxWidth() - font.getHeight());
	}
}
