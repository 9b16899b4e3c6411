import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text font: an lcdui font drawn in one colour. The glyph image and metrics of a bitmap font are
 * accepted but not used; text is always drawn with the lcdui font.
 */
public class Font2 {
	private final Font font;
	private final int colour;
	private final Hashtable widths = new Hashtable();

	public Font2(Image glyphs, Object metrics, Font font, int colour, int outline) throws IOException {
		this.font = font != null ? font : Font.getDefaultFont();
		// Only 0xRRGGBB is kept.
		this.colour = colour & 0xffffff;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s == null)
			return;
		Font oldFont = g.getFont();
		int oldColour = g.getColor();
		g.setFont(font);
		g.setColor(colour);
		// Anchor 0 means top-left.
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		// Restored so the caller's font and colour are unchanged.
		g.setFont(oldFont);
		g.setColor(oldColour);
	}

	public Font getFont() {
		return font;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String s) {
		if (s == null)
			return 0;
		Integer w = (Integer) widths.get(s);
		if (w == null) {
			w = new Integer(font.stringWidth(s));
			// The cache holds at most 64 strings and is emptied whole when full.
			if (widths.size() >= 64)
				widths.clear();
			widths.put(s, w);
		}
		return w.intValue();
	}

	public void clear() {
		widths.clear();
	}
}
