import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's static facade over the device: screen, texts, keys, soft keys, resources, records,
 * sound, vibration and the application properties. Resource `id` is the classpath file /r/id
 * (images /r/id.png, sounds /r/id.wav); texts come from /lang/code.txt, one "id TAB text" a line.
 */
public final class Display {
	private static final String[][] LANGUAGES = { { "English", "en" } };
	private static DCRat midlet;
	private static Canvas canvas;
	private static Hashtable texts = new Hashtable();
	private static Trial licence;
	private static int soundMode = 3;
	private static boolean vibration;
	private static Player music;
	private static Player effect;
	private static int musicId = -1;
	/** Soft-key commands, left then right; -1 is a free slot. */
	static final int[] softKeys = { -1, -1 };
	static final String[] softLabels = new String[2];
	private static String points;
	private static int pointsTime;

	static void init(DCRat m, Canvas c) {
		midlet = m;
		canvas = c;
		setLanguage(LANGUAGES[getDefaultLanguage()][1]);
	}

	public static int getWidth() {
		// 240x320 stands in until init gives the canvas.
		return canvas != null ? canvas.getWidth() : 240;
	}

	public static int getHeight() {
		return canvas != null ? canvas.getHeight() : 320;
	}

	public static int getSoftKeyHeight() {
		return getFontHeight() + 4;
	}

	public static int getFontHeight() {
		return Font.getDefaultFont().getHeight();
	}

	public static String getText(int id) {
		return (String) texts.get(new Integer(id));
	}

	/** Puts args[i] in place of each %i (i = 0..9). */
	public static String format(String text, String[] args) {
		if (text == null)
			return null;
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only one digit follows '%', so "%10" is argument 1 then '0'; a '%' at the end, or
			// before a digit not below args.length, is copied as is. format("%0 of %1", {"3",
			// "5"}) gives "3 of 5".
			int n = i + 1 < text.length() ? text.charAt(i + 1) - '0' : -1;
			if (c == '%' && n >= 0 && n < args.length) {
				out.append(args[n]);
				i++;
			} else
				out.append(c);
		}
		return out.toString();
	}

	/** The text put after each "more games" label. */
	public static String getLabelSuffix(int id) {
		String s = getText(379 + id);
		return s == null ? "" : s;
	}

	public static String[][] getLanguages() {
		return LANGUAGES;
	}

	/** The language of the platform's locale, else the first. */
	public static int getDefaultLanguage() {
		String locale = System.getProperty("microedition.locale");
		// Prefix match, so a locale "en-US" picks "en".
		for (int i = 0; locale != null && i < LANGUAGES.length; i++)
			if (locale.startsWith(LANGUAGES[i][1]))
				return i;
		return 0;
	}

	/** Switches the text table to the language with this code. */
	public static void setLanguage(String code) {
		byte[] data = read("/lang/" + code + ".txt");
		// A missing file keeps the current table.
		if (data == null)
			return;
		Hashtable table = new Hashtable();
		String all;
		try {
			all = new String(data, "UTF-8");
		} catch (IOException e) {
			// Unsupported UTF-8 falls back to the platform's default encoding.
			all = new String(data);
		}
		int start = 0;
		while (start < all.length()) {
			int end = all.indexOf('\n', start);
			if (end < 0)
				end = all.length();
			String line = all.substring(start, end);
			int tab = line.indexOf('\t');
			// tab > 0 needs a non-empty id; lines starting with '#' are skipped. The id must be a
			// decimal integer. trim also drops the '\r' of CRLF lines.
			if (tab > 0 && line.charAt(0) != '#')
				table.put(Integer.valueOf(line.substring(0, tab)), unescape(line.substring(tab + 1).trim()));
			start = end + 1;
		}
		// The table is swapped in whole, so getText never sees a half-filled one.
		texts = table;
	}

	private static String unescape(String s) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			// Only "\n" is an escape; any other backslash stays.
			if (s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				out.append('\n');
				i++;
			} else
				out.append(s.charAt(i));
		}
		return out.toString();
	}

	/** Maps number keys and game actions to the number codes: up 50, left 52, fire 53, right 54, down 56. */
	public static int getKeyCode(int key) {
		// Digits pass through, so number keys and game actions reach the game as the same codes.
		if ((key >= 48 && key <= 57) || canvas == null)
			return key;
		int action = 0;
		try {
			action = canvas.getGameAction(key);
		} catch (IllegalArgumentException e) {
			return key;
		}
		switch (action) {
			case Canvas.UP:
				return 50;
			case Canvas.LEFT:
				return 52;
			case Canvas.FIRE:
				return 53;
			case Canvas.RIGHT:
				return 54;
			case Canvas.DOWN:
				return 56;
			default:
				return key;
		}
	}

	/** The soft key a command sits on: 0 left (positive), 1 right, -1 when not registered. */
	public static int getSoftKeySlot(int command) {
		for (int i = 0; i < softKeys.length; i++)
			if (softKeys[i] == command)
				return i;
		return -1;
	}

	/** Puts the command on the next free soft key, labelled with the text of the same id. */
	public static void setSoftKey(int command, int flags) {
		addSoftKey(command, command, null, flags);
	}

	public static void addSoftKey(int command, int textId, Image icon, int flags) {
		// The first free slot takes the command; when both are taken it is dropped.
		for (int i = 0; i < softKeys.length; i++)
			if (softKeys[i] == -1) {
				softKeys[i] = command;
				softLabels[i] = getText(textId);
				return;
			}
	}

	public static void clearSoftKeys() {
		for (int i = 0; i < softKeys.length; i++) {
			softKeys[i] = -1;
			softLabels[i] = null;
		}
	}

	private static byte[] read(String path) {
		InputStream in = Display.class.getResourceAsStream(path);
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] loadResource(int id) {
		return read("/r/" + id);
	}

	public static DataInputStream openLevel(int id) throws IOException {
		byte[] data = loadResource(id);
		if (data == null)
			throw new IOException("no resource " + id);
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public static Image getImage(int id) {
		if (id == -1)
			return null;
		try {
			return Image.createImage("/r/" + id + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/** The record of store `name`, or null when there is none. */
	public static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// A store written by writeRecord holds its data as record 1.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (RecordStoreException e) {
			return null;
		}
	}

	/** Keeps `data` as the one record of store `name`; `kind` tells settings (1) from progress (0). */
	public static void writeRecord(String name, byte[] data, int kind) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// The first write adds record 1; later writes overwrite it.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	/** Plays sound `id` `loops` times; -1 loops it for ever as the music. */
	public static void playSound(int id, int loops) {
		// The music id is kept even with sound off, so setSoundMode can restart it.
		if (loops == -1) {
			stopSound();
			musicId = id;
		}
		if (soundMode == 0)
			return;
		InputStream in = Display.class.getResourceAsStream("/r/" + id + ".wav");
		if (in == null)
			return;
		try {
			Player player = Manager.createPlayer(in, "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
			if (loops == -1)
				music = player;
			else {
				// One effect at a time: a new one closes the previous player.
				if (effect != null)
					effect.close();
				effect = player;
			}
		} catch (IOException e) {
		} catch (MediaException e) {
		} catch (RuntimeException e) {
			// a device without an audio line plays nothing
		}
	}

	public static void stopSound() {
		if (music != null)
			music.close();
		music = null;
		musicId = -1;
	}

	/** 0 is off; turning it on again restarts the music that was playing. */
	public static void setSoundMode(int mode) {
		// Read before the close below; with mode 0 musicId stays set, so turning sound on later
		// restarts it.
		int id = musicId;
		soundMode = mode;
		if (music != null)
			music.close();
		music = null;
		if (mode != 0 && id != -1)
			playSound(id, -1);
	}

	public static int getSoundMode() {
		return soundMode;
	}

	/** Whether vibration is on. */
	public static boolean isVibrationOn() {
		return vibration;
	}

	public static void setVibration(boolean on) {
		vibration = on;
	}

	/** Vibrates for `ms` when vibration is on. */
	public static void vibrate(int ms) {
		if (vibration && midlet != null)
			javax.microedition.lcdui.Display.getDisplay(midlet).vibrate(ms);
	}

	/** Application property n, "DC-n" in the JAD or manifest, or null. */
	public static String getProperty(int n) {
		return midlet == null ? null : midlet.getAppProperty("DC-" + n);
	}

	public static Trial getLicence() {
		if (licence == null)
			licence = new Trial();
		return licence;
	}

	/** Shows the points of a collision for a second over the game. */
	public static void showPoints(int value) {
		points = "+" + value;
		pointsTime = 1000;
	}

	static void paintPoints(Graphics g, int elapsed) {
		if (pointsTime <= 0)
			return;
		// The time runs down by the dt of painted frames: 1000 is about a second of painting.
		pointsTime -= elapsed;
		g.setColor(0xffff00);
		g.setFont(Font.getDefaultFont());
		g.drawString(points, getWidth() >> 1, getHeight() / 3, Graphics.TOP | Graphics.HCENTER);
	}
}
