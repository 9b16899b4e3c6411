/*
 * Loads a binary resource that describes menu screens and moves between them as commands arrive.
 * load reads a tile table, three entry counts, flag bytes and per-entry offsets. It then decodes
 * menu records for static screens, byte lists for event entries and two-value branches, all
 * numbered by one global entry index. buildFrame turns a menu record into a MenuItem through the
 * Listener callbacks. onEvent maps a command to a target tile, keeps a back stack and records each
 * screen's selected entry in visited. getProgressPercent reports a separate state held in the
 * progress fields.
 */
import javax.microedition.lcdui.Image;

public final class TileMap2 {
	/**
	 * Static count plus dynamic count, so branch entries start at this global index.
	 */
	int totalCount;
	int baseIndex;
	int staticCount;
	int dynamicCount;
	Listener callback;
	byte[] rawData;
	/**
	 * Positions in rawData indexed directly by the global entry number: static screens first, then
	 * event lists, then branches.
	 */
	short[] offsets;
	byte[] flags;
	int currentTile;
	int prevTile;
	boolean isActive;
	MenuItem frame;
	MenuItem[] frames;
	short[][] menuRecords;
	short[][] eventLists;
	short[][] branches;
	short[] extra;
	/**
	 * For each static screen, the entry that was selected when onEvent last left it; buildFrame
	 * passes it to buildItem.
	 */
	byte[] visited;
	boolean trackStack;
	/**
	 * Holds earlier tiles for back navigation; sized to the total entry count.
	 */
	short[] stack;
	int stackTop;
	short[] scratch;
	private short[] tileIndices;
	short[] pendingEvents;
	boolean hasProgress;
	int progressMax;
	int progressLeft;
	int progressValue;
	int progressStart;
	int remaining;
	boolean reverseProgress;

	public TileMap2(final int resourceId, final Listener listener) {
		this.prevTile = -1;
		this.currentTile = -1;
		this.load(resourceId, listener);
	}

	/**
	 * Layout: the tile count is at byte 0 and byte 1 is skipped. Then come that many big-endian
	 * tile shorts, another skipped byte, the static, dynamic and branch counts, one flag byte and
	 * one big-endian offset per entry, and the start tile. With 3 tiles the counts sit at bytes 9
	 * to 11.
	 */
	private void load(final int resourceId, final Listener callback) {
		this.callback = callback;
		final byte[] data = Display.loadResource(resourceId);
		this.rawData = data;
		final int tileCount = data[0] & 0xFF;
		int pos = 2;
		this.tileIndices = new short[tileCount];
		for (int i = 0; i < tileCount; ++i) {
			this.tileIndices[i] = (short) (((data[pos++] & 0xFF) << 8)
					| (data[pos++] & 0xFF));
		}
		++pos;
		this.staticCount = (data[pos++] & 0xFF);
		this.baseIndex = this.staticCount;
		this.dynamicCount = (data[pos++] & 0xFF);
		this.totalCount = this.baseIndex + this.dynamicCount;
		final int pairCount = data[pos++] & 0xFF;
		final int entryCount = this.staticCount + this.dynamicCount + pairCount;
		this.flags = new byte[entryCount];
		for (int i = 0; i < entryCount; ++i) {
			this.flags[i] = data[pos++];
		}
		this.offsets = new short[entryCount];
		for (int i = 0; i < entryCount; ++i) {
			this.offsets[i] = (short) (((data[pos++] & 0xFF) << 8)
					| (data[pos++] & 0xFF));
		}
		this.currentTile = (data[pos] & 0xFF);
		this.frames = new MenuItem[this.staticCount];
		this.menuRecords = new short[this.staticCount][];
		this.eventLists = new short[this.dynamicCount][];
		this.branches = new short[pairCount][];
		this.visited = new byte[this.staticCount];
		// Only the records are decoded here. buildFrame later reads labels from rawData through
		// the offsets stored in each record, so rawData has to stay loaded.
		for (int l = 0; l < this.staticCount; ++l) {
			this.decodeMenuRecord(l);
		}
		int k = this.staticCount;
		for (int l = 0; l < this.dynamicCount; ++l) {
			this.decodeEventList(k++);
		}
		for (int l = 0; l < pairCount; ++l) {
			this.decodeBranch(k++);
		}
		this.stack = new short[this.staticCount + pairCount + this.dynamicCount];
		this.stackTop = 0;
		this.trackStack = false;
	}

	final boolean isStaticTile(int index) {
		return index >= 0 && index < this.staticCount;
	}

	/**
	 * Each label is a 4-byte id plus a type byte; the return value is the offset just past them.
	 * Results go out through one-slot arrays, which are cleared first, so both stay null when
	 * every id is -1. A type 2 or 3 anywhere makes the whole group one combined Sprite. Otherwise
	 * type 0 uses Display.getImage, type 1 uses Assets.loadImage, and any other type leaves its
	 * slot null.
	 */
	static int readLabels(final byte[] data, int offset, final int count,
			final Image[][] images, final Sprite[] sprites) {
		images[0] = null;
		sprites[0] = null;
		final int[] ids = new int[count];
		final byte[] types = new byte[count];
		int useSprite = 0;
		int hasAny = 0;
		for (int i = 0; i < count; ++i) {
			ids[i] = readInt32(data, offset);
			offset += 4;
			hasAny |= ((ids[i] != -1) ? 1 : 0);
			types[i] = data[offset++];
			useSprite |= ((types[i] == 2 || types[i] == 3) ? 1 : 0);
		}
		if (hasAny != 0) {
			if (useSprite != 0) {
				sprites[0] = new Sprite(Assets.loadCombinedSpriteData(ids), true);
			} else {
				images[0] = new Image[count];
				for (int j = 0; j < count; ++j) {
					Image image = null;
					if (types[j] == 0) {
						image = Display.getImage(ids[j]);
					} else if (types[j] == 1) {
						image = Assets.loadImage(ids[j], 0, 1024);
					}
					images[0][j] = image;
				}
			}
		}
		return offset;
	}

	/**
	 * A static (menu) record: kind, soft-key set, back command, s16 title text, title labels, then
	 * per entry s16 text, display kind, command and labels. Commands 255 mean none (-1) and 253
	 * mean back (-3). Decoded as kind, soft-key set, back, title text, title label offset and count,
	 * entry count, then five shorts per entry: text, display kind, command, label offset and count.
	 */
	final void decodeMenuRecord(final int index) {
		int pos = this.offsets[index];
		final byte[] data = this.rawData;
		// The title text's high byte is not masked, so the text id is read as a signed 16-bit
		// value.
		final short[] head = { (short) (data[pos++] & 0xFF), (short) (data[pos++] & 0xFF),
				toCommand(data[pos++]), (short) ((data[pos++] << 8) | (data[pos++] & 0xFF)) };
		final int titleLabels = data[pos++] & 0xFF;
		final int titleOffset = pos;
		// The title labels are skipped here; buildFrame reads them later from titleOffset.
		pos += titleLabels * 5;
		final int entries = data[pos++] & 0xFF;
		// Two entries give a 17-short record, with entry 1 starting at index 12.
		final short[] record = new short[7 + entries * 5];
		System.arraycopy(head, 0, record, 0, 4);
		record[4] = (short) titleOffset;
		record[5] = (short) titleLabels;
		record[6] = (short) entries;
		for (int i = 0; i < entries; ++i) {
			final int at = 7 + i * 5;
			record[at] = (short) ((data[pos++] << 8) | (data[pos++] & 0xFF));
			record[at + 1] = (short) (data[pos++] & 0xFF);
			record[at + 2] = toCommand(data[pos++]);
			// The label count is read before the offset is taken, so record[at + 3] points just
			// past the count byte, where this entry's labels begin.
			record[at + 4] = (short) (data[pos++] & 0xFF);
			record[at + 3] = (short) pos;
			pos += record[at + 4] * 5;
		}
		this.menuRecords[index] = record;
	}

	/**
	 * onEvent treats -3 as back and -1 as no action.
	 */
	private static short toCommand(final byte b) {
		return (b & 0xFF) == 253 ? -3 : toUnsignedShort(b);
	}

	/**
	 * Builds static screen `index` through the Listener's callbacks and keeps it in frames.
	 */
	final MenuItem buildFrame(final int index) {
		final short[] record = this.menuRecords[index];
		final MenuItem menu = new MenuItem();
		final Image[][] images = new Image[1][];
		final Sprite[] sprites = new Sprite[1];
		// Callback order: buildItem with the kind, the entry count and the saved selection;
		// fillItem stage 1; the title; addEntry and setValue for each entry; fillItem stage 2;
		// mode 0; then layout.
		this.callback.buildItem(index, menu, record[0], record[6], this.visited[index]);
		this.callback.fillItem(index, menu, 1);
		readLabels(this.rawData, record[4], record[5], images, sprites);
		final String title = this.callback.getLabel(index, record[3], -1);
		// An image title is used only when its first image loaded; otherwise setLabel receives the
		// combined sprite, which may be null.
		if (images[0] != null && images[0][0] != null) {
			Listener.setImageLabel(menu, title, images[0][0], 0);
		} else {
			this.callback.setLabel(menu, title, sprites[0], 0);
		}
		for (int i = 0; i < record[6]; ++i) {
			final int at = 7 + i * 5;
			readLabels(this.rawData, record[at + 3], record[at + 4], images, sprites);
			final String text = this.callback.getLabel(index, record[at], i);
			this.callback.addEntry(index, menu, i, record[at + 1], text, sprites[0], images[0],
					record[at + 2]);
			this.callback.setValue(menu, record[at + 1], i);
		}
		this.callback.fillItem(index, menu, 2);
		Listener.setMode(menu, 0);
		this.callback.layout(index, menu);
		this.frames[index] = menu;
		return menu;
	}

	final void decodeEventList(final int index) {
		// Since baseIndex equals staticCount, this index works out to index itself.
		int pos = this.offsets[this.staticCount + (index - this.baseIndex)];
		// A count byte is followed by one byte per value, and 255 becomes -1.
		final short[] values = new short[this.rawData[pos++] & 0xFF];
		for (int i = 0; i < values.length; ++i) {
			values[i] = toUnsignedShort(this.rawData[pos++]);
		}
		this.eventLists[index - this.baseIndex] = values;
	}

	// 255 marks an empty entry
	static short toUnsignedShort(final byte b) {
		final short value = (short) (b & 0xFF);
		if (value == 255) {
			return -1;
		}
		return value;
	}

	public static int readInt32(final byte[] data, final int offset) {
		// Big-endian. Four 0xFF bytes read as -1, the id readLabels treats as no label.
		return data[offset] << 24 | (data[offset + 1] & 0xFF) << 16
				| (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
	}

	final void decodeBranch(final int index) {
		// As with event lists, this index works out to the global index itself.
		int pos = this.offsets[this.staticCount + this.dynamicCount
				+ (index - this.totalCount)];
		final short[] pair = { toUnsignedShort(this.rawData[pos++]),
				toUnsignedShort(this.rawData[pos]) };
		this.branches[index - this.totalCount] = pair;
	}

	/**
	 * previous is the tile on top of the back stack, or -1 when the stack is empty.
	 */
	final void onEvent(final int event) {
		int previous = -1;
		if (this.stackTop > 0) {
			previous = this.stack[this.stackTop - 1];
		}
		switch (event) {
		// Back: return to the stacked tile and pop it.
		case -3: {
			this.isActive = false;
			this.currentTile = previous;
			--this.stackTop;
			break;
		}
		case -1: {
			return;
		}
		case -2: {
			if (this.pendingEvents != null && this.pendingEvents.length > 0) {
				// Forwards to the first pending event as if that event had arrived.
				this.onEvent(this.pendingEvents[0]);
				return;
			}
			break;
		}
		default: {
			// Commands of 0 or more index tileIndices. A -1 there leaves the tile unchanged, but
			// handleCommand still runs. Events below -3 do nothing.
			if (event >= 0) {
				final int target;
				if ((target = this.tileIndices[event]) != -1) {
					this.isActive = true;
					this.currentTile = target;
					// Records the selection of the static screen being left so that buildFrame can
					// pass it back later.
					if (this.isStaticTile(this.prevTile)) {
						this.visited[this.prevTile] = (byte) this.frame.selected;
					}
					// Going to the tile already on top of the stack counts as going back and pops
					// it instead of pushing. So A to B pushes A, and B back to A empties the stack
					// again.
					if (previous == target) {
						this.isActive = false;
						--this.stackTop;
					} else if (this.trackStack) {
						this.stack[this.stackTop++] = (short) this.prevTile;
					}
				}
				this.callback.handleCommand(event);
				break;
			}
			break;
		}
		}
	}

	/**
	 * An empty slot is skipped, so a second call does nothing.
	 */
	final void releaseFrame(final int index) {
		if (this.frames[index] != null) {
			this.frames[index].release();
			this.frames[index] = null;
		}
	}

	/**
	 * Returns -1 when there is no progress. Reverse mode adds the scaled value to 100 -
	 * progressLeft. Forward mode scales 100 - progressLeft by value/max and returns 100 once value
	 * reaches max and Assets reports load state 0. For progressLeft 20, max 50 and value 25,
	 * reverse gives 80 + 10 = 90 and forward gives 40.
	 */
	public final int getProgressPercent() {
		int percent = -1;
		if (this.hasProgress) {
			int base = 100 - this.progressLeft;
			if (this.reverseProgress) {
				percent = base + this.progressValue * this.progressLeft / this.progressMax;
			} else {
				percent = base * this.progressValue / this.progressMax;
				if (this.progressValue == this.progressMax
						&& Assets.getLoadState() == 0) {
					percent = 100;
				}
			}
		}
		return percent;
	}
}
