/*
 * A MenuItem is filled in a fixed order: setup sizes every per-entry array to count and marks each
 * entry UNSET, then setText, setRow and setCaption fill entries and reset laidWidth so the next
 * paint measures again. setSize or setBounds runs measure, which stores each entry's box in
 * itemBounds; draw reads those boxes, scrolls the selection into view and paints. handleKey never
 * reports directly: activate stores {selected, value, command} and starts a FLASH countdown, and
 * update hands that array out once the countdown has run down.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One menu widget: a title and a column of entries (items, toggles, paragraphs, two-line rows and
 * tables). It lays itself out, paints, moves its selection on keys and reports an activated entry
 * through update() once a short highlight has run.
 */
public class MenuItem {
	static Sprite leftKey, rightKey;

	/**
	 * UNSET entries take no height in measure and are skipped by draw. setText keeps only
	 * PARAGRAPH, TOGGLE and TABLE as given, so ROW comes only from setRow.
	 */
	private static final int UNSET = -1, ITEM = 0, PARAGRAPH = 1, TOGGLE = 2, TABLE = 6, ROW = 7;
	/**
	 * FLASH is the number of milliseconds the highlight blinks, switching every 50 ms, before
	 * update returns the activation.
	 */
	private static final int MARGIN = 4, PAD = 4, FLASH = 100;

	/**
	 * kind picks the style: 9 is framed, 3, 8 and 10 are dark, 4, 5 and 8 are centred.
	 */
	int kind;
	int count;
	int selected;
	int[] options;
	/**
	 * The displayId each entry got in setText; it is the second element of the activation result.
	 */
	int[] values;
	/**
	 * A nonzero value greys the entry and blocks fire on it.
	 */
	int[] locked;
	/**
	 * Per entry {on, off} in milliseconds: the entry shows for on, then hides for off, timed by
	 * time.
	 */
	int[][] delays;
	Sprite[] icons;
	Sprite[] subIcons;
	/**
	 * Extra width kept for a row's sub-lines and for the right-aligned placing of its sub-icon.
	 */
	int[] extents;
	/**
	 * Column widths as percentages of the inner width; drawTable uses widths[c] * w / 100.
	 */
	int[][] columnWidths;
	/**
	 * An align value of 6 right-aligns that column.
	 */
	int[][] columnAligns;
	String[][] columnTexts;
	Image[][] columnImages;
	Sprite[][] columnSprites;
	boolean hasTitleSprite;
	Sprite titleSprite;
	boolean hideTitle;
	int titleWidth;
	int titlePadding;
	/**
	 * Four ints per entry {x, y, width, height}, with y relative to the top of the content,
	 * written by measure.
	 */
	int[] itemBounds;
	int contentWidth;
	int widestEntry;
	boolean framed;
	int contentHeight;
	int maxHeight;
	int lineHeight;
	int pageHeight;
	int totalHeight;
	int layout;

	private final Font textFont = Font.getDefaultFont();
	private final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private int[] types;
	private int[] commands;
	private String[] texts;
	private Image[][] images;
	private String[][] subTexts;
	private Image[][] subImages;
	private String[][] lines;
	private String caption;
	private Image captionImage;
	private int mode;
	private int titleHeight;
	/**
	 * Width of the last measure; -1 makes the next draw measure again.
	 */
	private int laidWidth = -1;
	private int boxX, boxY, boxW, boxH;
	private boolean hasBounds;
	private int sizeW, sizeH;
	/**
	 * Pixel offset into the content; draw clamps it to 0..contentHeight - view.
	 */
	private int scroll;
	private int time;
	/**
	 * Milliseconds left of the activation highlight, -1 when none; keys are ignored while it is 0
	 * or more.
	 */
	private int pending = -1;
	private int[] result;

	/**
	 * Any earlier entries are dropped because every array is new. The selection is clamped: with
	 * count 3 and selected 7 it becomes 2, and with count 0 it is 0.
	 */
	public void setup(int kind, int count, int selected) {
		this.kind = kind;
		this.count = count;
		options = new int[count];
		values = new int[count];
		locked = new int[count];
		icons = new Sprite[count];
		subIcons = new Sprite[count];
		extents = new int[count];
		itemBounds = new int[count << 2];
		types = new int[count];
		commands = new int[count];
		texts = new String[count];
		images = new Image[count][];
		subTexts = new String[count][];
		subImages = new Image[count][];
		lines = new String[count][];
		for (int i = 0; i < count; i++) {
			types[i] = UNSET;
			commands[i] = -1;
		}
		delays = null;
		columnWidths = null;
		columnAligns = null;
		columnTexts = null;
		columnImages = null;
		columnSprites = null;
		hasTitleSprite = false;
		titleSprite = null;
		caption = null;
		captionImage = null;
		hideTitle = true;
		framed = kind == 9;
		mode = 0;
		hasBounds = false;
		laidWidth = -1;
		this.selected = count > 0 ? Math.max(0, Math.min(count - 1, selected)) : 0;
		reset();
	}

	public void setText(int entry, int displayId, String text, Image[] images, int command) {
		// For example displayId 2 makes a TOGGLE, while displayId 5 makes an ITEM whose values
		// entry still holds 5.
		types[entry] = displayId == PARAGRAPH || displayId == TOGGLE || displayId == TABLE ? displayId : ITEM;
		values[entry] = displayId;
		texts[entry] = text;
		this.images[entry] = images;
		commands[entry] = command;
		laidWidth = -1;
	}

	public void setRow(int entry, String text, Image[] images, String[] subText, Image[] subImages, int command) {
		setText(entry, ITEM, text, images, command);
		// setText stored ITEM in values, so a row reports value 0.
		types[entry] = ROW;
		subTexts[entry] = subText;
		this.subImages[entry] = subImages;
	}

	public void setCaption(String text, Image icon, int style) {
		caption = text;
		captionImage = icon;
		hideTitle = text == null && icon == null;
		laidWidth = -1;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setSelected(int v) {
		if (v >= 0 && v < count)
			selected = v;
	}

	/**
	 * The 8 extra pixels leave room for the frame border; the height never goes above maxH.
	 */
	public void setSize(int maxW, int maxH, boolean flag) {
		sizeW = maxW;
		measure(maxW, maxH);
		sizeH = Math.min(maxH, totalHeight + (framed ? 8 : 0));
	}

	public void setBounds(int x, int y, int w, int h) {
		boxX = x;
		boxY = y;
		boxW = w;
		// The box ends above the soft-key bar that Game paints over the bottom of the screen.
		boxH = Math.min(h, Display.getHeight() - Display.getSoftKeyHeight() - y);
		hasBounds = true;
		measure(w, boxH);
	}

	public void paint(Graphics g) {
		if (!hasBounds)
			setBounds(0, 0, Display.getWidth(), Display.getHeight());
		draw(g, boxX, boxY, boxW, boxH);
	}

	public void paintAt(Graphics g, int x, int y) {
		if (hasBounds)
			draw(g, boxX + x, boxY + y, boxW, boxH);
		else {
			// sizeW is 0 or less only when setSize has not run yet.
			if (sizeW <= 0)
				setSize(Display.getWidth(), Display.getHeight(), true);
			draw(g, x, y, sizeW, sizeH);
		}
	}

	public void handleKey(int type, int b) {
		if (pending >= 0 || count == 0)
			return;
		// Button code 3 activates the current selection at once, with the key code as value and no
		// command.
		if (b == 3) {
			activate(type, -1);
			return;
		}
		if (b != 0)
			return;
		fixSelection();
		int key = Display.getKeyCode(type);
		// Keys 50 and 56 step up and down and wrap around, so going down from the last selectable
		// entry reaches the first one.
		if (key == 50 || key == 56) {
			int step = key == 50 ? -1 : 1;
			if (isSelectable(selected)) {
				for (int i = 1; i < count; i++) {
					int e = (selected + step * i + count) % count;
					if (isSelectable(e)) {
						selected = e;
						break;
					}
				}
			} else {
				// With no selectable entry, for example a page of paragraphs only, the keys scroll
				// by one line unit, and draw clamps the result.
				scroll += step * (lineHeight + 4);
			}
		} else if (key == 53 && selected < count && locked[selected] == 0) {
			if (types[selected] == TOGGLE)
				options[selected] = options[selected] == 0 ? 1 : 0;
			activate(values[selected], commands[selected]);
		}
	}

	/**
	 * time grows on every call, even with no activation, because the delays blink uses it. With
	 * pending 100 and 40 ms frames the countdown reads 60, then 20, then -20, so the result is
	 * returned on the third call and only once.
	 */
	public int[] update(int elapsedMs) {
		time += elapsedMs;
		if (pending < 0)
			return null;
		pending -= elapsedMs;
		if (pending > 0)
			return null;
		int[] r = result;
		pending = -1;
		result = null;
		return r;
	}

	/**
	 * Also drops an activation that was not yet returned.
	 */
	public void reset() {
		pending = -1;
		result = null;
		time = 0;
		scroll = 0;
	}

	public void release() {
		for (int i = 0; i < count; i++) {
			icons[i] = null;
			subIcons[i] = null;
			images[i] = null;
			subImages[i] = null;
		}
		columnImages = null;
		columnSprites = null;
		titleSprite = null;
		hasTitleSprite = false;
		captionImage = null;
	}

	private void activate(int value, int command) {
		result = new int[] { selected, value, command };
		pending = FLASH;
	}

	/**
	 * Paragraphs, tables and UNSET entries are passive: they can be shown but never selected.
	 */
	private boolean isSelectable(int e) {
		return e >= 0 && e < count && (types[e] == ITEM || types[e] == TOGGLE || types[e] == ROW);
	}

	/** Moves the selection off a hidden or passive entry: to the first selectable one, else the first shown one. */
	private void fixSelection() {
		if (isSelectable(selected))
			return;
		// The scan runs from last to first, so the final selectable hit is the lowest index. -2
		// records that hit, so later passive entries no longer change shown. With types
		// {PARAGRAPH, ITEM, PARAGRAPH} the result is 1. With {UNSET, PARAGRAPH, PARAGRAPH} it is
		// also 1, the first shown entry.
		int shown = -1;
		for (int i = count - 1; i >= 0; i--) {
			if (isSelectable(i)) {
				selected = i;
				shown = -2;
			} else if (shown != -2 && types[i] != UNSET)
				shown = i;
		}
		if (shown >= 0)
			selected = shown;
	}

	private int margin() {
		return framed ? 12 : MARGIN;
	}

	/**
	 * Every height is counted in units of lineHeight + 4. A title sprite comes before a caption
	 * image, which comes before caption text. An entry's height is rounded up to whole units, so
	 * 37 pixels with a unit of 16 becomes 48. A table uses ceil(cells / cols) rows: 7 cells in 3
	 * columns give 3 rows.
	 */
	private void measure(int w, int h) {
		laidWidth = w;
		lineHeight = textFont.getHeight();
		int unit = lineHeight + 4;
		int m = margin();
		int inner = Math.max(8, w - (m << 1));

		int tw = 0, th = 0;
		if (hasTitleSprite && titleSprite != null) {
			tw = titleSprite.getWidth();
			th = titleSprite.getHeight();
		} else if (captionImage != null) {
			tw = captionImage.getWidth();
			th = captionImage.getHeight();
		} else if (caption != null) {
			tw = titleFont.stringWidth(caption);
			th = titleFont.getHeight();
		}
		// The title shows only when something was measured, whatever setCaption set.
		hideTitle = th == 0;
		titleWidth = tw;
		titlePadding = m << 1;
		titleHeight = hideTitle ? 0 : th + PAD;

		int y = 0, widest = 0;
		for (int i = 0; i < count; i++) {
			int t = types[i];
			int ew = 0, eh = 0;
			lines[i] = null;
			if (t == TABLE) {
				int cols = columnWidths != null && columnWidths[i] != null ? columnWidths[i].length : 1;
				int cells = columnTexts != null && columnTexts[i] != null ? columnTexts[i].length : 0;
				ew = inner;
				eh = (cells + cols - 1) / cols * unit;
			} else if (t != UNSET) {
				int lead = leadWidth(i);
				int extra = 0;
				if (t == TOGGLE)
					extra = 8 + Math.max(textFont.stringWidth(onOff(0)), textFont.stringWidth(onOff(1)));
				lines[i] = wrap(texts[i], textFont, Math.max(8, inner - lead - extra));
				for (int k = 0; k < lines[i].length; k++)
					ew = Math.max(ew, textFont.stringWidth(lines[i][k]));
				ew += lead + extra;
				eh = Math.max(lines[i].length * unit, Math.max(imageHeight(images[i]),
						icons[i] != null ? icons[i].getHeight() : 0) + 4);
				if (t == ROW && subTexts[i] != null) {
					for (int k = 0; k < subTexts[i].length; k++) {
						int sw = 8 + textFont.stringWidth(subTexts[i][k]) + extents[i]
								+ (subImages[i] != null && k < subImages[i].length && subImages[i][k] != null
										? subImages[i][k].getWidth() + 2 : 0);
						ew = Math.max(ew, sw);
					}
					eh += subTexts[i].length * unit;
				}
				eh = (eh + unit - 1) / unit * unit;
			}
			int o = i << 2;
			itemBounds[o] = 0;
			itemBounds[o + 1] = y;
			itemBounds[o + 2] = Math.min(ew, inner);
			itemBounds[o + 3] = eh;
			widest = Math.max(widest, itemBounds[o + 2]);
			y += eh;
		}
		contentHeight = y;
		widestEntry = widest;
		contentWidth = widest + (m << 1);
		totalHeight = titleHeight + contentHeight + (PAD << 1);
		maxHeight = Math.max(0, h - titleHeight - (PAD << 1) - (framed ? 8 : 0));
		// pageHeight is a whole number of units and at least one unit.
		pageHeight = Math.max(unit, maxHeight / unit * unit);
		layout = 1;
	}

	/**
	 * Width taken before the text: the icon plus 4, then each image plus 2.
	 */
	private int leadWidth(int i) {
		int w = icons[i] != null ? icons[i].getWidth() + 4 : 0;
		if (images[i] != null)
			for (int k = 0; k < images[i].length; k++)
				if (images[i][k] != null)
					w += images[i][k].getWidth() + 2;
		return w;
	}

	private static int imageHeight(Image[] a) {
		int h = 0;
		if (a != null)
			for (int k = 0; k < a.length; k++)
				if (a[k] != null)
					h = Math.max(h, a[k].getHeight());
		return h;
	}

	private static String onOff(int v) {
		String s = Display.getText(v != 0 ? 403 : 404);
		return s != null ? s : "";
	}

	/** Splits text at line breaks and wraps it at spaces (or anywhere, for long words) to width. */
	static String[] wrap(String text, Font font, int width) {
		Vector out = new Vector();
		if (text != null) {
			int start = 0, len = text.length();
			while (start <= len) {
				int nl = text.indexOf('\n', start);
				if (nl < 0)
					nl = len;
				String para = text.substring(start, nl);
				while (para.length() > 1 && font.stringWidth(para) > width) {
					int cut = para.length() - 1;
					while (cut > 1 && font.substringWidth(para, 0, cut) > width)
						cut--;
					int sp = para.lastIndexOf(' ', cut);
					if (sp > 0)
						cut = sp;
					out.addElement(para.substring(0, cut));
					para = para.substring(cut).trim();
				}
				out.addElement(para);
				start = nl + 1;
			}
		}
		String[] a = new String[out.size()];
		out.copyInto(a);
		return a;
	}

	/**
	 * Mode 4 paints a white box, so it turns off the dark style.
	 */
	private boolean dark() {
		return mode != 4 && (kind == 3 || kind == 8 || kind == 10);
	}

	private int textColour() {
		if (dark())
			return 0xffffff;
		return kind == 9 && mode != 4 ? 0x3a2a1a : 0x000000;
	}

	private boolean centred() {
		return kind == 4 || kind == 5 || kind == 8 || mode == 4;
	}

	/**
	 * Only a change of width triggers a new measure here. The caller's clip is saved first and
	 * restored at the end. If contentHeight is smaller than view, the clamp gives a scroll of 0.
	 */
	private void draw(Graphics g, int x, int y, int w, int h) {
		if (laidWidth != w)
			measure(w, h);
		fixSelection();
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		if (mode == 4) {
			g.setColor(0xffffff);
			g.fillRect(x, y, w, h);
			g.setColor(0x000000);
			g.drawRect(x, y, w - 1, h - 1);
		}
		int colour = textColour();
		int top = y + PAD + (framed ? 4 : 0);
		if (!hideTitle) {
			if (hasTitleSprite && titleSprite != null)
				paintSprite(g, titleSprite, x + ((w - titleSprite.getWidth()) >> 1), top);
			else if (captionImage != null)
				g.drawImage(captionImage, x + (w >> 1), top, Graphics.TOP | Graphics.HCENTER);
			else {
				g.setFont(titleFont);
				g.setColor(colour);
				g.drawString(caption, x + (w >> 1), top, Graphics.TOP | Graphics.HCENTER);
			}
			top += titleHeight;
		}
		int view = Math.max(0, y + h - PAD - (framed ? 4 : 0) - top);
		if (isSelectable(selected)) {
			int et = itemBounds[(selected << 2) + 1], eb = et + itemBounds[(selected << 2) + 3];
			if (et < scroll)
				scroll = et;
			if (eb > scroll + view)
				scroll = eb - view;
		}
		scroll = Math.max(0, Math.min(scroll, contentHeight - view));
		g.clipRect(x, top, w, view);
		int m = margin();
		for (int i = 0; i < count; i++) {
			int o = i << 2;
			int ey = top + itemBounds[o + 1] - scroll;
			if (types[i] == UNSET || ey >= top + view || ey + itemBounds[o + 3] <= top)
				continue;
			int c = colour;
			if (i == selected && isSelectable(i)) {
				// While an activation is pending, the highlight turns white for 50 ms out of every
				// 100 ms.
				boolean flash = pending >= 0 && (pending / 50 & 1) == 0;
				g.setColor(flash ? 0xffffff : dark() ? 0xffcc00 : 0x2050a0);
				g.fillRect(x + 2, ey, w - 4, itemBounds[o + 3]);
				c = dark() || flash ? 0x000000 : 0xffffff;
			}
			if (locked[i] != 0)
				c = 0x808080;
			if (delays != null && delays[i] != null) {
				int on = delays[i][0], period = on + delays[i][1];
				// With on 300 and off 200 the entry shows for time % 500 in 0..299 and is hidden
				// for 300..499.
				if (period > 0 && time % period >= on)
					continue;
			}
			g.setColor(c);
			g.setFont(textFont);
			if (types[i] == TABLE)
				drawTable(g, i, x + m, ey, w - (m << 1));
			else
				drawEntry(g, i, x + m, ey, w - (m << 1));
		}
		if (contentHeight > view && view > 0) {
			g.setColor(colour);
			// The thumb is in proportion to the view: with view 100, content 400 and scroll 150 it
			// starts 37 pixels down and is 25 pixels tall.
			g.fillRect(x + w - 3, top + scroll * view / contentHeight, 2, Math.max(4, view * view / contentHeight));
		}
		g.setClip(cx, cy, cw, ch);
	}

	private void drawEntry(Graphics g, int i, int x, int y, int w) {
		int unit = lineHeight + 4;
		String[] ls = lines[i];
		int lead = leadWidth(i);
		String value = types[i] == TOGGLE ? onOff(options[i]) : null;
		int first = ls.length > 0 ? textFont.stringWidth(ls[0]) : 0;
		int lx = x;
		if (centred())
			lx = x + ((w - lead - first - (value != null ? 8 + textFont.stringWidth(value) : 0)) >> 1);
		// The row is at least one unit tall and grows to fit its icon or images; the text is
		// centred inside it.
		int rowH = Math.max(unit, lead > 0 ? Math.max(imageHeight(images[i]), icons[i] != null ? icons[i].getHeight() : 0) + 4 : 0);
		if (icons[i] != null) {
			paintSprite(g, icons[i], lx, y + ((rowH - icons[i].getHeight()) >> 1));
			lx += icons[i].getWidth() + 4;
		}
		if (images[i] != null)
			for (int k = 0; k < images[i].length; k++)
				if (images[i][k] != null) {
					g.drawImage(images[i][k], lx, y + (rowH >> 1), Graphics.VCENTER | Graphics.LEFT);
					lx += images[i][k].getWidth() + 2;
				}
		int ty = y + ((rowH - unit) >> 1) + 2;
		for (int k = 0; k < ls.length; k++) {
			int kx = lx;
			// When centred, the first line follows the lead icons and images, and each later line
			// is centred on its own.
			if (centred() && k > 0)
				kx = x + ((w - textFont.stringWidth(ls[k])) >> 1);
			g.drawString(ls[k], kx, ty + k * unit, Graphics.TOP | Graphics.LEFT);
		}
		if (value != null) {
			if (centred())
				g.drawString(value, lx + first + 8, ty, Graphics.TOP | Graphics.LEFT);
			else
				g.drawString(value, x + w, ty, Graphics.TOP | Graphics.RIGHT);
		}
		if (types[i] == ROW && subTexts[i] != null) {
			// Sub-lines start below the wrapped text, and at least one unit down even when there
			// are no lines.
			int sy = ty + Math.max(1, ls.length) * unit;
			for (int k = 0; k < subTexts[i].length; k++, sy += unit) {
				int sx = x + 8;
				if (subImages[i] != null && k < subImages[i].length && subImages[i][k] != null) {
					g.drawImage(subImages[i][k], sx, sy + (lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
					sx += subImages[i][k].getWidth() + 2;
				}
				if (subTexts[i][k] != null)
					g.drawString(subTexts[i][k], sx, sy, Graphics.TOP | Graphics.LEFT);
			}
			if (subIcons[i] != null)
				paintSprite(g, subIcons[i], x + w - Math.max(extents[i], subIcons[i].getWidth()),
						y + Math.max(1, ls.length) * unit);
		}
	}

	/**
	 * Cells fill the table row by row: cell k goes in column k % cols of row k / cols. Text comes
	 * before an image, which comes before a sprite. With widths {50, 30, 20} and w 200, column 2
	 * starts 160 pixels in and is 40 wide.
	 */
	private void drawTable(Graphics g, int i, int x, int y, int w) {
		if (columnTexts == null || columnWidths == null || columnWidths[i] == null)
			return;
		int[] widths = columnWidths[i];
		int[] aligns = columnAligns != null ? columnAligns[i] : null;
		String[] cells = columnTexts[i];
		Image[] imgs = columnImages != null ? columnImages[i] : null;
		Sprite[] sprites = columnSprites != null ? columnSprites[i] : null;
		int unit = lineHeight + 4;
		int cols = widths.length;
		for (int k = 0; cells != null && k < cells.length; k++) {
			int col = k % cols;
			int cy = y + k / cols * unit + 2;
			int left = x;
			for (int c = 0; c < col; c++)
				left += widths[c] * w / 100;
			int cw = widths[col] * w / 100;
			boolean right = aligns != null && col < aligns.length && aligns[col] == 6;
			if (cells[k] != null)
				g.drawString(cells[k], right ? left + cw : left, cy, Graphics.TOP | (right ? Graphics.RIGHT : Graphics.LEFT));
			else if (imgs != null && k < imgs.length && imgs[k] != null)
				g.drawImage(imgs[k], right ? left + cw : left, cy, Graphics.TOP | (right ? Graphics.RIGHT : Graphics.LEFT));
			else if (sprites != null && k < sprites.length && sprites[k] != null)
				paintSprite(g, sprites[k], right ? left + cw - sprites[k].getWidth() : left, cy);
		}
	}

	/** Paints a sprite with its frame's top-left corner at (left, top). */
	private static void paintSprite(Graphics g, Sprite s, int left, int top) {
		s.paint(g, left + s.getData()[2], top + s.getAnchorY());
	}
}
