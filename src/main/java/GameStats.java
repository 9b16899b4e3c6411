import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The on-foot game: an isometric stage on TileMap. The player walks with 2/4/6/8 (along the grid
 * axes) and holds 5 to shoot the nearest guard in range; walking onto an item picks it up and
 * reaching the exit wins. Guards stand still; a guard that sees the player raises an alarm and
 * then shoots. Health 0 loses.
 *
 * Modes: -1 committed, not loaded; 0 intro; 2 Hud prompt over the game; 1 playing; 3 won
 * (outro); 4 lost (outro); 5 fail screen (soft keys 23 retry, 13 quit); 6 finished.
 * softKeyState bits for Listener: 0x1 debug keys, 0x2 mode changed, 0x8 retry, 0x10 quit, 0x20
 * won.
 */
final class GameStats {
	int mode = -1;
	int stage;
	int trackMode;
	int softKeyState;
	/** Items of kinds 19, 20 and 21 in the stage just loaded. */
	static int stat19Total;
	static int stat20Total;
	static int stat21Total;

	private static final int STAGE_FILE = 131083;
	private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16;
	private static final int GUARD = 1;
	private static final int GUARD_HEALTH = 3;
	/** Squared distances in cells: the player's range and the guards' sight. */
	private static final int RANGE2 = 36, SIGHT2 = 25;
	private static final int STEP_MS = 200, SHOT_MS = 400, GUARD_SHOT_MS = 1000;
	/** Icon bank slots: player, guard, items of kinds 19..21 (502..504), hit. */
	private static final int ICON_PLAYER = 500, ICON_GUARD = 501, ICON_ITEM = 502, ICON_HIT = 505;
	private static final int[][] ROOFS = { { 0, 0x503828 } };

	private final Font2 textFont;
	private final Font2 smallFont;
	// Sprite banks, filled once at load step 3. TileMap keeps these arrays.
	private final Sprite[] tiles = new Sprite[6];
	private final Sprite[] facesCol = new Sprite[6];
	private final Sprite[] facesRow = new Sprite[6];
	private final Sprite[] icons = new Sprite[536];
	private boolean banksLoaded;

	private TileMap map;
	private MapObject[] objects;
	private boolean[] alarmed;
	/** Time to the next shot: [0] the player, [i] guard i. */
	private int[] cooldown;
	private int exitCol;
	private int exitRow;
	private int keys;
	private int timer;
	private boolean walking;
	private int stepX;
	private int stepY;
	private int flash;
	private int flashTimer;

	GameStats(Font2 textFont, Font2 smallFont) {
		this.textFont = textFont;
		this.smallFont = smallFont;
	}

	/** Starts the stage: it is loaded next through loadStep. */
	void startGame() {
		// Only the debug-keys bit survives a new stage.
		softKeyState &= 0x1;
		setMode(-1);
		GameStats2.resetRound();
		map = null;
		objects = null;
	}

	/** Back from the pause menu. */
	void resume() {
		keys = 0;
		softKeyState |= 0x2;
	}

	/** Turns the debug keys on: 1 wins, 3 refills health. */
	void enableDebugKeys() {
		softKeyState |= 0x1;
	}

	int getLabelId() {
		return mode == -1 ? 6 : 0;
	}

	/** The staged load of the stage. */
	void loadStep(int step) {
		if (step == 0) {
			keys = 0;
			walking = false;
			flash = 0;
			flashTimer = 0;
			stat19Total = stat20Total = stat21Total = 0;
			Hud.setLevel(stage);
		} else if (step == 1) {
			map = new TileMap();
		} else if (step == 2) {
			try {
				load();
			} catch (IOException e) {
				throw new RuntimeException("stage " + stage);
			}
		} else if (step == 3) {
			if (!banksLoaded) {
				int b = 327680;
				fill(tiles, new int[] { b + 600, b + 601, -1, -1, -1, b + 602 });
				fill(facesCol, new int[] { -1, -1, -1, b + 603, b + 604, -1 });
				fill(facesRow, new int[] { -1, -1, -1, b + 605, b + 606, -1 });
				int[] ids = new int[icons.length];
				for (int i = 0; i < ids.length; i++)
					ids[i] = -1;
				int[] slots = { 500, 501, 502, 503, 504, 505, 506, 509, 514, 519, 520, 527, 535 };
				for (int i = 0; i < slots.length; i++)
					ids[slots[i]] = b + 610 + i;
				fill(icons, ids);
				banksLoaded = true;
			}
		} else if (step == 4) {
			map.updateCover(0);
			map.centerOn(0, 0, 0);
			setMode(0);
		}
	}

	private static void fill(Sprite[] bank, int[] ids) {
		Sprite[] s = TrigUtil.createSprites(ids);
		System.arraycopy(s, 0, bank, 0, s.length);
	}

	/** Reads this stage's record (see tools/stages.py) and builds the map and its objects. */
	private void load() throws IOException {
		DataInputStream in = Display.openLevel(STAGE_FILE);
		// A header byte, then one 4-byte offset per stage; the offset counts from the byte after
		// its own entry. Stage 2 skips 8 bytes and reads bytes 9..12.
		in.read();
		in.skip(stage << 2);
		in.skip(in.readInt());
		// Each field is one unsigned byte, 0..255.
		int cols = in.read();
		int rows = in.read();
		int ground = in.read();
		int[][] regions = new int[in.read()][];
		for (int i = 0; i < regions.length; i++) {
			int[] r = new int[10];
			for (int j = 0; j < 10; j++)
				r[j] = in.read();
			// 10 region bytes, then r[9] doorway pairs of column and row.
			regions[i] = new int[10 + 2 * r[9]];
			System.arraycopy(r, 0, regions[i], 0, 10);
			for (int j = 10; j < regions[i].length; j++)
				regions[i][j] = in.read();
		}
		int col = in.read();
		int row = in.read();
		int health = in.read();
		exitCol = in.read();
		exitRow = in.read();
		// The stored count excludes the player, who is object 0.
		objects = new MapObject[in.read() + 1];
		alarmed = new boolean[objects.length];
		cooldown = new int[objects.length];
		MapObject p = objects[0] = place(col, row, cols);
		p.flags = 0x10;
		p.health = p.maxHealth = health;
		p.bodySprite = ICON_PLAYER;
		for (int i = 1; i < objects.length; i++) {
			int kind = in.read();
			col = in.read();
			row = in.read();
			MapObject o = objects[i] = place(col, row, cols);
			o.type = kind;
			if (kind == GUARD) {
				o.flags = 0x10;
				o.health = o.maxHealth = GUARD_HEALTH;
				o.bodySprite = ICON_GUARD;
			} else {
				// Kinds 19..21 use icons 502..504; any kind other than 1, 19 and 20 is counted
				// with 21.
				o.bodySprite = ICON_ITEM + kind - 19;
				if (kind == 19)
					stat19Total++;
				else if (kind == 20)
					stat20Total++;
				else
					stat21Total++;
			}
		}
		in.close();

		map.init(objects, tiles, facesCol, facesRow, icons, ROOFS, Display.getWidth(),
				Display.getHeight() - Display.getSoftKeyHeight(), cols, rows);
		map.fillTiles(0, 0, cols, rows, ground);
		for (int i = 0; i < regions.length; i++) {
			int[] r = regions[i];
			map.buildRegion(r[0], r[1], r[2], r[3], r[4], r[5], r[6], new int[] { r[7], r[7], r[7] }, r[8]);
		}
		// doorways
		for (int i = 0; i < regions.length; i++) {
			int[] r = regions[i];
			for (int j = 10; j < r.length; j += 2)
				map.openDoorway(r[j], r[j + 1], 1, 1, r[4], r[5]);
		}
		map.rebuildRegions();
		map.effects = new int[40][8];
		for (int i = 0; i < 40; i++)
			map.effects[i][0] = -1;
		map.markers = new int[10][12];
		map.bullets = new int[5][14];
		int[] exit = map.markers[0];
		exit[0] = 1;
		// Cell positions are 16.16 fixed point with 0x8000 the cell's middle: column 3 is 0x38000.
		exit[1] = exitCol << 16 | 0x8000;
		exit[2] = exitRow << 16 | 0x8000;
	}

	private static MapObject place(int col, int row, int cols) {
		MapObject o = new MapObject();
		o.posX = col << 16 | 0x8000;
		o.posY = row << 16 | 0x8000;
		o.cellIndex = row * cols + col;
		return o;
	}

	private void setMode(int m) {
		mode = m;
		keys = 0;
		softKeyState |= 0x2;
		// 1000 ms for the intro, 1500 ms for the outros.
		timer = m == 0 ? 1000 : 1500;
	}

	void update(int dt) {
		switch (mode) {
		case 0:
			if ((timer -= dt) <= 0)
				setMode(Hud.checkCode(0, stage) ? 2 : 1);
			break;
		case 2: {
			int r = Hud.update(dt);
			// MIN_VALUE means the prompt is still open; +3 quits, +4 retries, anything else plays.
			if (r == Integer.MIN_VALUE)
				break;
			if (r == Integer.MIN_VALUE + 3) {
				softKeyState |= 0x10;
				setMode(6);
			} else if (r == Integer.MIN_VALUE + 4) {
				softKeyState |= 0x8;
				setMode(6);
			} else {
				setMode(1);
			}
			break;
		}
		case 1:
			play(dt);
			break;
		case 3:
			if ((timer -= dt) <= 0) {
				softKeyState |= 0x20;
				setMode(6);
			}
			break;
		case 4:
			if ((timer -= dt) <= 0)
				setMode(5);
			break;
		default:
			break;
		}
	}

	private void play(int dt) {
		MapObject p = objects[0];
		walk(p, dt);
		// walk may have reached the exit and switched to mode 3.
		if (mode != 1)
			return;
		// target: the nearest living guard in range with a clear line
		int best = -1;
		// One past the range, so a guard at exactly 36 (6 cells straight) qualifies; 3 across and
		// 5 down gives 34, in range.
		int bestDist = RANGE2 + 1;
		for (int i = 1; i < objects.length; i++) {
			int d = dist2(objects[i], p);
			if (isGuard(i) && d < bestDist && clearLine(p, objects[i])) {
				best = i;
				bestDist = d;
			}
		}
		p.targetIndex = best;
		// The cool-down keeps falling while not firing, so a shot goes out as soon as 5 is held.
		cooldown[0] -= dt;
		if ((keys & FIRE) != 0 && best > 0 && cooldown[0] <= 0) {
			shoot(p, best, 1);
			cooldown[0] = SHOT_MS;
		}
		for (int i = 1; i < objects.length; i++) {
			MapObject g = objects[i];
			// A guard's cool-down runs only while he sees the player.
			if (!isGuard(i) || dist2(g, p) > SIGHT2 || !clearLine(g, p))
				continue;
			if (!alarmed[i]) {
				alarmed[i] = true;
				GameStats2.addStat(2, 1);
				// The first shot comes 500 ms after the alarm.
				cooldown[i] = GUARD_SHOT_MS / 2;
			} else if ((cooldown[i] -= dt) <= 0) {
				shoot(g, 0, 4);
				cooldown[i] = GUARD_SHOT_MS;
			}
		}
		effects(dt);
		if (flashTimer > 0) {
			flashTimer -= dt;
		} else {
			// A new event is taken only after the last one has shown for a second.
			flash = GameStats2.pollEvent();
			if (flash != 0)
				flashTimer = 1000;
		}
		if (p.health <= 0)
			setMode(4);
	}

	/** Moves the player one cell at a time along the held direction. */
	private void walk(MapObject p, int dt) {
		// A new step starts only when the last one is done; with several keys held, up wins, then
		// right, down, left.
		if (!walking) {
			int dc = 0;
			int dr = 0;
			if ((keys & UP) != 0) {
				dr = -1;
				p.bodyFrame = 0;
			} else if ((keys & RIGHT) != 0) {
				dc = 1;
				p.bodyFrame = 1;
			} else if ((keys & DOWN) != 0) {
				dr = 1;
				p.bodyFrame = 2;
			} else if ((keys & LEFT) != 0) {
				dc = -1;
				p.bodyFrame = 3;
			} else {
				return;
			}
			int col = (p.posX >> 16) + dc;
			int row = (p.posY >> 16) + dr;
			if (!isFree(col, row))
				return;
			stepX = col << 16 | 0x8000;
			stepY = row << 16 | 0x8000;
			walking = true;
		}
		// One cell per 200 ms: dt 50 gives 16384, a quarter cell. dt is at most 1000, so dt *
		// 65536 fits an int.
		int move = dt * 65536 / STEP_MS;
		p.posX = approach(p.posX, stepX, move);
		p.posY = approach(p.posY, stepY, move);
		// The cell index switches when the position crosses the cell boundary, before the step
		// ends.
		p.cellIndex = (p.posY >> 16) * map.cols + (p.posX >> 16);
		map.updateCover(0);
		map.centerOn(0, 0, 0);
		if (p.posX != stepX || p.posY != stepY)
			return;
		walking = false;
		for (int i = 1; i < objects.length; i++) {
			MapObject o = objects[i];
			// Flag 0x2000 marks an item taken or a guard dead; items are taken only at the end of
			// a step.
			if (o.type >= 19 && (o.flags & 0x2000) == 0 && o.cellIndex == p.cellIndex) {
				o.flags |= 0x2000;
				GameStats2.addStat(o.type, 1);
			}
		}
		if (p.cellIndex == exitRow * map.cols + exitCol)
			setMode(3);
	}

	private static int approach(int v, int to, int step) {
		return v < to ? Math.min(v + step, to) : Math.max(v - step, to);
	}

	private boolean isFree(int col, int row) {
		// Cells outside the map are blocked.
		if (col < 0 || row < 0 || col >= map.cols || row >= map.rows)
			return false;
		int cell = row * map.cols + col;
		if (map.isBlocked(cell, 0))
			return false;
		// Only living guards block a cell; dead ones and items do not.
		for (int i = 1; i < objects.length; i++)
			if (isGuard(i) && objects[i].cellIndex == cell)
				return false;
		return true;
	}

	private boolean isGuard(int i) {
		MapObject o = objects[i];
		return o.type == GUARD && o.health > 0;
	}

	/**
	 * Whole cells only; the fraction of a moving object is ignored.
	 */
	private static int dist2(MapObject a, MapObject b) {
		int dc = (a.posX >> 16) - (b.posX >> 16);
		int dr = (a.posY >> 16) - (b.posY >> 16);
		return dc * dc + dr * dr;
	}

	/** No wall on the cells between the two objects' cells (tools/stages.py checks the same). */
	private boolean clearLine(MapObject a, MapObject b) {
		int c0 = a.posX >> 16;
		int r0 = a.posY >> 16;
		int dc = (b.posX >> 16) - c0;
		int dr = (b.posY >> 16) - r0;
		int n = Math.max(Math.abs(dc), Math.abs(dr));
		// Only the cells strictly between are tested, so neighbours always see each other. For dc
		// 4, dr 2 the tested offsets are (1,1), (2,1), (3,2).
		for (int i = 1; i < n; i++) {
			int col = ((c0 << 16) + 0x8000 + (dc << 16) * i / n) >> 16;
			int row = ((r0 << 16) + 0x8000 + (dr << 16) * i / n) >> 16;
			if (map.isBlocked(row * map.cols + col, 0))
				return false;
		}
		return true;
	}

	/**
	 * A shot of the kind (1 player, 4 guard) flying from the shooter to the target's place, which
	 * it hits on arrival. Bullet row: [0] kind, [1],[2] position, [3],[4] pixel offset, [5],[6]
	 * start, [7],[8] end, [9] flight ms, [10] elapsed ms, [11] frame, [12] target.
	 */
	private void shoot(MapObject from, int target, int kind) {
		// With all 5 slots in flight the shot is dropped, but the caller still resets the
		// cool-down.
		for (int i = 0; i < 5; i++) {
			int[] b = map.bullets[i];
			if (b[0] != 0)
				continue;
			MapObject to = objects[target];
			b[0] = kind;
			b[1] = b[5] = from.posX;
			b[2] = b[6] = from.posY;
			b[3] = 0;
			b[4] = -16;
			// Aimed where the target is now; on arrival the target is hit wherever it has moved
			// to.
			b[7] = to.posX;
			b[8] = to.posY;
			// 60 ms plus 40 ms per cell along the longer axis: 3 cells take 180 ms.
			b[9] = 60 + 40 * Math.max(Math.abs(b[7] - b[5]), Math.abs(b[8] - b[6])) / 65536;
			b[10] = 0;
			b[11] = 0;
			b[12] = target;
			return;
		}
	}

	private void effects(int dt) {
		for (int i = 0; i < 5; i++) {
			int[] b = map.bullets[i];
			if (b[0] == 0)
				continue;
			b[10] += dt;
			b[11]++;
			// f runs 0..256 over the flight; the position is the start plus that fraction of the
			// way.
			int f = Math.min(b[10], b[9]) * 256 / b[9];
			b[1] = b[5] + ((b[7] - b[5]) * f >> 8);
			b[2] = b[6] + ((b[8] - b[6]) * f >> 8);
			if (b[10] >= b[9]) {
				b[0] = 0;
				hit(b[12]);
			}
		}
		for (int i = 0; i < 40; i++) {
			int[] e = map.effects[i];
			if (e[0] != -1) {
				e[7]++;
				if ((e[3] -= dt) <= 0)
					e[0] = -1;
			}
		}
	}

	private void hit(int target) {
		MapObject o = objects[target];
		// A second bullet to a dead guard does nothing.
		if (o.health <= 0 || (o.flags & 0x2000) != 0)
			return;
		o.health--;
		for (int i = 0; i < 40; i++) {
			int[] e = map.effects[i];
			if (e[0] == -1) {
				e[0] = ICON_HIT;
				e[1] = o.posX;
				e[2] = o.posY;
				e[3] = 300;
				e[7] = 0;
				break;
			}
		}
		// The player is never flagged; play ends the game on health 0.
		if (o.health <= 0 && target != 0) {
			o.flags |= 0x2000;
			GameStats2.addStat(0, 1);
		}
	}

	/** b 0 press / 1 release (raw key code), b 3 soft-key command. */
	void handleKey(int type, int b) {
		// While the prompt is up, every key goes to the Hud.
		if (mode == 2) {
			Hud.handleKey(type, b);
			return;
		}
		if (b == 3) {
			if (mode == 5 && type == 23) {
				softKeyState |= 0x8;
				setMode(6);
			} else if (mode == 5 && type == 13) {
				softKeyState |= 0x10;
				setMode(6);
			}
			return;
		}
		if (mode != 1)
			return;
		// The debug keys are raw codes 49 and 51, checked before mapping.
		if (b == 0 && (softKeyState & 0x1) != 0) {
			if (type == 49) {
				setMode(3);
				return;
			}
			if (type == 51)
				objects[0].health = objects[0].maxHealth;
		}
		int key = Display.getKeyCode(type);
		int bit = key == 50 ? UP : key == 56 ? DOWN : key == 52 ? LEFT : key == 54 ? RIGHT : key == 53 ? FIRE : 0;
		// Press sets the bit, release clears it; setMode and resume clear them all, so a key held
		// across a change does not stick.
		if (b == 0)
			keys |= bit;
		else if (b == 1)
			keys &= ~bit;
	}

	/** The whole screen: the map, the health and item counts, and the mode's text or prompt. */
	void paint(Graphics g) {
		int w = Display.getWidth();
		int h = Display.getHeight();
		// Black until the stage is loaded.
		if (mode < 0 || map == null) {
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			return;
		}
		map.paint(g);
		g.setClip(0, 0, w, h);
		int fh = smallFont.getHeight();
		text(g, smallFont, Display.format(Display.getText(600), new String[] { String.valueOf(Math.max(0, objects[0].health)) }), 2, 2, Graphics.TOP | Graphics.LEFT);
		int y = 2;
		int[] totals = { stat19Total, stat20Total, stat21Total };
		for (int k = 0; k < 3; k++) {
			// Only kinds present in the stage get a count.
			if (totals[k] > 0) {
				String s = Display.format(Display.getText(601 + k), new String[] { String.valueOf(GameStats2.getStat(19 + k, true)), String.valueOf(totals[k]) });
				text(g, smallFont, s, w - 2, y, Graphics.TOP | Graphics.RIGHT);
				y += fh;
			}
		}
		if (mode == 1 && flashTimer > 0 && flash != 0)
			text(g, textFont, Display.getText(flash == 2 ? 607 : 608), w >> 1, h >> 2, Graphics.TOP | Graphics.HCENTER);
		// Intro, won, and lost or fail texts; none while playing.
		int id = mode == 0 ? 604 : mode == 3 ? 605 : mode == 4 || mode == 5 ? 606 : -1;
		if (id >= 0)
			text(g, textFont, Display.getText(id), w >> 1, h / 3, Graphics.TOP | Graphics.HCENTER);
		if (mode == 2)
			Hud.paint(g);
	}

	/** Draws the text, one line per '\n'. */
	private static void text(Graphics g, Font2 f, String s, int x, int y, int anchor) {
		if (s == null)
			return;
		int start = 0;
		while (true) {
			int end = s.indexOf('\n', start);
			f.drawString(g, end < 0 ? s.substring(start) : s.substring(start, end), x, y, anchor);
			if (end < 0)
				return;
			start = end + 1;
			y += f.getHeight();
		}
	}
}
