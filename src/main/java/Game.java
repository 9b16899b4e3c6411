import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and main loop. Each frame it feeds the keys and the tick to the Listener, follows the
 * screen graph (TileMap2) when the Listener or a menu fires an event, runs the load steps of a new
 * screen's group, and paints. Screens 0..S-1 are menus built from the graph, S..S+D-1 are painted
 * by the Listener, and the rest are condition nodes resolved with Listener.isEnabled.
 */
public final class Game extends Canvas implements Runnable {
	/** Set by the Listener once it has run a tick; keys are ignored until then. */
	static boolean inputReady;
	/**
	 * keys is a Vector because the event thread adds while the loop thread removes.
	 */
	static final SessionStats sessionStats = new SessionStats();
	static final MemoryMonitor memoryMonitor = new MemoryMonitor();
	static Game instance;

	/** Graph entry flags: bits 0..3 the load group (15 keeps the current one), then these. */
	private static final int PUSH = 0x10, ROOT = 0x20, TRANSIT = 0x40, EXIT = 0x80;
	/** Load steps of each group. */
	private static final int[] STEPS = { 1, 1, 6, 5, 2, 1, 2, 0, 0, 1, 0, 1 };
	/** Soft-key commands of the menu screens. */
	static final int SELECT = -10, BACK = -11;

	final DCRat midlet;
	Listener listener;
	TileMap2 graph;
	int shown = -1;
	private int group = 3;
	private int target = -1;
	private int loadStep;
	private int back = -1;
	private int coolDown;
	private int pendingFire = -1;
	private int lastDt;
	private final Vector keys = new Vector();
	private volatile boolean running;
	private Thread thread;

	Game(DCRat midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		instance = this;
	}

	/** Boot: the Hud's fonts (group 11) and the licence and sound groups (3), then the start entry. */
	void boot(Listener listener, TileMap2 graph) {
		this.listener = listener;
		this.graph = graph;
		// Both run before the loop starts; group starts at 3, so a first screen of group 3 is not
		// loaded again.
		listener.onLoad(11, 0);
		for (int i = 0; i < STEPS[3]; i++)
			listener.onLoad(3, i);
	}

	void start() {
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	/** Stops the loop and waits for it to end. */
	void stop() {
		running = false;
		Thread t = thread;
		thread = null;
		// exit() reaches here on the loop thread itself, and joining it would wait for ever.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// dt is clamped to 0..1000 ms, so a clock jump or a long stall gives no negative or
			// huge step.
			step((int) Math.max(0, Math.min(now - last, 1000)));
			last = now;
			repaint();
			serviceRepaints();
			long spent = System.currentTimeMillis() - now;
			try {
				// Aims at 50 ms frames, but sleeps at least 10 ms so other threads run.
				Thread.sleep(Math.max(10, 50 - spent));
			} catch (InterruptedException e) {
			}
		}
	}

	/** One frame: a load step, or the keys, the tick and a transition. */
	void step(int dt) {
		lastDt = dt;
		if (target != -1) {
			// One load step per frame, so the progress bar is painted between steps; onLoad gets
			// 0..STEPS-1.
			graph.progressValue = ++loadStep;
			listener.onLoad(group, loadStep - 1);
			if (loadStep >= STEPS[group])
				enter(target);
			return;
		}
		// shown is -1 only before the first screen; this resolves the start entry.
		if (shown == -1) {
			transition();
			return;
		}
		MenuItem menu = shown < graph.staticCount ? graph.frame : null;
		if (coolDown > 0)
			coolDown -= dt;
		while (!keys.isEmpty()) {
			int[] key = (int[]) keys.elementAt(0);
			keys.removeElementAt(0);
			// Keys before the first tick or during the cool-down are dropped, not held back.
			if (!inputReady || coolDown > 0)
				continue;
			if (menu == null)
				listener.handleInput(shown, key[0], key[1]);
			else if (key[1] != 3) {
				menu.handleKey(key[0], key[1]);
				listener.handleInput(shown, key[0], key[1]);
			} else if (key[0] == SELECT)
				menu.handleKey(KEY_NUM5, 0);
			else if (key[0] == BACK)
				pendingFire = back;
		}
		int event = listener.tick(shown, dt);
		if (event == -1 && menu != null) {
			int[] done = menu.update(dt);
			if (done != null)
				event = done[2];
		}
		// The listener's event wins, then the menu's; a queued BACK or TRANSIT fires only when
		// both gave none, and is cleared either way.
		if (event == -1) {
			event = pendingFire;
		}
		pendingFire = -1;
		fire(event);
		if (graph.currentTile != shown)
			transition();
	}

	private void fire(int event) {
		// -3 is ignored with an empty stack.
		if (event == -1 || (event == -3 && graph.stackTop == 0))
			return;
		graph.onEvent(event);
	}

	/** Resolves nodes, then loads the new screen's group step by step or enters it at once. */
	private void transition() {
		int t = graph.currentTile;
		// Ids from totalCount up are condition nodes followed until a screen; -1 stays on the
		// current screen. A cycle of nodes never ends.
		while (t >= graph.totalCount) {
			short[] pair = graph.branches[t - graph.totalCount];
			t = listener.isEnabled(t) ? pair[0] : pair[1];
			if (t == -1) {
				t = shown;
				break;
			}
		}
		graph.currentTile = t;
		if (t == shown)
			return;
		int flags = graph.flags[t];
		int next = flags & 15;
		// Reload when the group changes, or always for a TRANSIT screen; 15 keeps the current
		// group.
		if (next != 15 && (next != group || (flags & TRANSIT) != 0)) {
			listener.onUnload(group, next);
			group = next;
			target = t;
			loadStep = 0;
			graph.hasProgress = true;
			graph.progressMax = STEPS[next];
			graph.progressValue = 0;
			if (STEPS[next] > 0)
				return;
		}
		enter(t);
	}

	private void enter(int t) {
		int flags = graph.flags[t];
		int old = shown;
		target = -1;
		graph.hasProgress = false;
		setFullScreenMode(Listener.isFullscreen(t));
		// Cleared before enterScreen so the listener can put its own keys, and the menu keys below
		// go after them.
		Display.clearSoftKeys();
		MenuItem menu = null;
		if (t < graph.staticCount) {
			menu = graph.buildFrame(t);
			graph.frame = menu;
			graph.pendingEvents = null;
		} else {
			graph.frame = null;
			graph.pendingEvents = graph.eventLists[t - graph.staticCount];
		}
		listener.enterScreen(old, t, menu);
		if (menu == null)
			listener.setMenu(t, 1);
		else {
			short[] record = graph.menuRecords[t];
			int label = listener.softKeyFor(record[1]);
			if (label != 0)
				Display.addSoftKey(SELECT, label, null, 0);
			back = record[2];
			if (back != -1) {
				// BACK always takes the right slot, over whatever the listener put there.
				Display.softKeys[1] = BACK;
				Display.softLabels[1] = Display.getText(414);
			}
		}
		shown = t;
		graph.prevTile = t;
		graph.trackStack = (flags & PUSH) != 0;
		if ((flags & ROOT) != 0)
			graph.stackTop = 0;
		// The old menu frame is released only after the new one is built.
		if (old >= 0 && old < graph.staticCount && old != t)
			graph.releaseFrame(old);
		coolDown = Listener.getCoolDown(t);
		// Keys pressed during the load are dropped.
		keys.removeAllElements();
		if ((flags & TRANSIT) != 0)
			pendingFire = -2;
		if ((flags & EXIT) != 0) {
			running = false;
			midlet.exit();
		}
	}

	protected void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.setClip(0, 0, w, h);
		if (target != -1 || shown == -1) {
			listener.paintOverlay(g, graph.getProgressPercent());
			return;
		}
		if (shown < graph.staticCount)
			listener.paintMenu(shown, g, graph.frame);
		else
			listener.paint(shown, g);
		// The listener's painting may leave a smaller clip.
		g.setClip(0, 0, w, h);
		Display.paintPoints(g, lastDt);
		if (Display.softLabels[0] != null || Display.softLabels[1] != null) {
			Font font = Font.getDefaultFont();
			int bar = Display.getSoftKeyHeight();
			g.setFont(font);
			g.setColor(0x000000);
			g.fillRect(0, h - bar, w, bar);
			g.setColor(0xffffff);
			if (Display.softLabels[0] != null)
				g.drawString(Display.softLabels[0], 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
			if (Display.softLabels[1] != null)
				g.drawString(Display.softLabels[1], w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	protected void keyPressed(int key) {
		queue(key, 0);
	}

	protected void keyReleased(int key) {
		queue(key, 1);
	}

	/** The soft keys (-6 left, -7 right) fire the command on them; other keys go as they are. */
	private void queue(int key, int b) {
		// -6 and -7 are the usual soft-key codes; only the press fires the command.
		int slot = key == -6 ? 0 : key == -7 ? 1 : -1;
		if (slot == -1)
			keys.addElement(new int[] { key, b });
		else if (b == 0 && Display.softKeys[slot] != -1)
			keys.addElement(new int[] { Display.softKeys[slot], 3 });
	}

	protected void hideNotify() {
		if (listener != null)
			listener.setPaused(shown, true);
	}

	protected void showNotify() {
		if (listener != null) {
			listener.setPaused(shown, false);
			listener.resumed();
		}
	}

	/** Opens `url` on a thread of its own (AdMenu's), so the game goes on meanwhile. */
	static boolean open(String url) {
		AdMenu.url = url;
		new Thread(new AdMenu()).start();
		return true;
	}

	/** Asks the platform to open `url`; false when it cannot. */
	static boolean openUrl(String url) {
		try {
			instance.midlet.platformRequest(url);
			return true;
		} catch (ConnectionNotFoundException e) {
			return false;
		}
	}

	/** The running session: `pending` is set when the player asks to submit it. */
	static final class SessionStats {
		boolean pending;

		void reset() {
			pending = false;
		}
	}

	/** Called after each large buffer is allocated: collects garbage when the heap runs low. */
	static final class MemoryMonitor {
		void onAllocation() {
			Runtime runtime = Runtime.getRuntime();
			// Collects when less than an eighth of the heap is free.
			if (runtime.freeMemory() < runtime.totalMemory() / 8)
				System.gc();
		}
	}
}
