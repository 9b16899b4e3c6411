/*
 * Shows a statistics screen with an optional animated score bar. loadStep(0) and loadStep(1) load
 * scene 1's sprites and the label texts. show needs those labels to fill the rows and choose a
 * font and margins. paintScreen then draws from that state on every frame. handleKey only sets
 * pending flags, and consumePending turns them into one result per call while it counts the bar
 * animation down. unload frees the sprites and labels.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
	/**
	 * 0 draws the score bar and sets soft keys 15 and 13; any other value hides the bar and sets
	 * soft keys 1 and 13.
	 */
	private static int mode;
	private static Font2 boldFont;
	private static Font2 normalFont;
	private static final int[] labelIds;
	private static String[] labels;
	/**
	 * Label and value pairs; paintScreen skips any row whose label is still null.
	 */
	private static String[][] rows;
	private static int valueWidth;
	private static int marginX;
	private static boolean useBoldFont;
	private static boolean pendingLeft;
	private static boolean pendingRight;
	private static boolean pendingSelect;
	/**
	 * Counts down from 1000 to 0; 1000 minus this value is the step passed to TrigUtil.interpolate
	 * for the bar marker.
	 */
	private static int animProgress;

	/**
	 * Returns 3 for right, 1 for left and 2 for select, in that priority, one per call, and clears
	 * the flag it returns. The animation advances only when nothing is pending: with 1000 left and
	 * elapsed 40 it drops to 960, and it is clamped at 0.
	 */
	public static final int consumePending(final int elapsed) {
		if (MenuScreen.pendingRight) {
			MenuScreen.pendingRight = false;
			return 3;
		}
		if (MenuScreen.pendingLeft) {
			MenuScreen.pendingLeft = false;
			return 1;
		}
		if (MenuScreen.pendingSelect) {
			MenuScreen.pendingSelect = false;
			return 2;
		}
		if (MenuScreen.animProgress > 0) {
			MenuScreen.animProgress -= elapsed;
			if (MenuScreen.animProgress < 0) {
				MenuScreen.animProgress = 0;
			}
		}
		return 0;
	}

	public static final void paintScreen(final Graphics graphics) {
		final int width = Display.getWidth();
		final int height = Display.getHeight();
		final int softKeyHeight = Display.getSoftKeyHeight();
		final int left = width >> 3;
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);
		final Sprite[] sprites = SceneLoader.getSprites(1);
		final int titleY = sprites[1].getHeight() + 2;
		final int barY = height - softKeyHeight - sprites[1].getHeight();
		sprites[0].paint(graphics, width >> 1, height >> 1);
		sprites[1].paint(graphics, left, titleY);
		// Sprite 3 is tiled between the left and right caps; the clip stops the last tile from
		// painting past the right cap.
		int tileX = left + sprites[1].getWidth();
		final int tileEnd = width - left - sprites[2].getWidth();
		graphics.setClip(tileX, 0, tileEnd - tileX, height);
		for (; tileX <= tileEnd; tileX += sprites[3].getWidth()) {
			sprites[3].paint(graphics, tileX, titleY);
		}
		graphics.setClip(0, 0, width, height);
		sprites[2].paint(graphics, width - left, titleY);
		sprites[4].paint(graphics, left, titleY);
		sprites[4].paint(graphics, width - left, titleY);
		// The title is raised by half the font height so that it is centred on titleY.
		MenuScreen.boldFont.drawString(graphics, MenuScreen.labels[0], width >> 1, titleY
				- (MenuScreen.boldFont.getHeight() >> 1), 17);
		int lineHeight;
		if (MenuScreen.useBoldFont) {
			lineHeight = MenuScreen.boldFont.getHeight();
		} else {
			lineHeight = MenuScreen.normalFont.getHeight();
		}
		// The shift halves the whole remainder, which centres rows.length lines above the soft
		// keys. For example, height 320, soft keys 20 and five rows of 15-pixel text give (320 -
		// 20 - 80) / 2 = 110.
		int rowY = (height - softKeyHeight - MenuScreen.rows.length * (lineHeight + 1) >> 1);
		for (int j = 0; j < MenuScreen.rows.length; ++j) {
			if (MenuScreen.rows[j][0] != null) {
				if (MenuScreen.useBoldFont) {
					MenuScreen.boldFont.drawString(graphics, MenuScreen.rows[j][0],
							MenuScreen.marginX, rowY, 20);
					// Every value starts at the same x, so the widest value ends marginX from the
					// right edge.
					MenuScreen.boldFont.drawString(graphics, MenuScreen.rows[j][1], width
							- MenuScreen.valueWidth - MenuScreen.marginX, rowY, 20);
				} else {
					MenuScreen.normalFont.drawString(graphics, MenuScreen.rows[j][0],
							MenuScreen.marginX, rowY, 20);
					MenuScreen.normalFont.drawString(graphics, MenuScreen.rows[j][1], width
							- MenuScreen.valueWidth - MenuScreen.marginX, rowY, 20);
				}
				rowY += lineHeight + 1;
			}
		}
		if (MenuScreen.mode == 0) {
			sprites[5].paint(graphics, width >> 1, barY);
			// Entries 0, 2 and 3 of sprite 5's first record give the bar's x offset from the
			// centre, its width and its height.
			final short[] frameData = sprites[5].getData();
			final int offset = sprites[5].getRecordOffset(0);
			final short barX = frameData[offset];
			final short barWidth = frameData[offset + 2];
			final short barHeight = frameData[offset + 3];
			// The marker slides from the cached score to the newly computed one as animProgress
			// falls. The score is treated as thousandths of barWidth, so barX -50, barWidth 100
			// and score 500 place it exactly at the centre.
			sprites[6].paint(
					graphics,
					(width >> 1) + barX
							+ TrigUtil.interpolate(GameStats2.getCachedScore(), GameStats2.computeScore(), 1000
									- MenuScreen.animProgress, 1000)
							* barWidth / 1000, barY);
			MenuScreen.boldFont.drawString(graphics, MenuScreen.labels[1], width >> 1,
					barY + (barHeight >> 1), 17);
		}
	}

	/**
	 * Reads labels, so it must follow loadStep(1).
	 */
	public static final void show(final Font2 boldFont,
			final Font2 normalFont, final int mode, final int page) {
		MenuScreen.boldFont = boldFont;
		MenuScreen.normalFont = normalFont;
		MenuScreen.mode = mode;
		final int width = Display.getWidth();
		// Page 0 always shows the rows for labels 4 and 2. The three "done/total" rows appear only
		// when their totals are positive, otherwise they stay null. Any other page gets two rows.
		if (page == 0) {
			(MenuScreen.rows = new String[5][2])[0][0] = MenuScreen.labels[4];
			MenuScreen.rows[0][1] = Integer.toString(GameStats2.getStat(0, true));
			MenuScreen.rows[1][0] = MenuScreen.labels[2];
			MenuScreen.rows[1][1] = Integer.toString(GameStats2.getStat(2, true));
			if (GameStats.stat19Total > 0) {
				MenuScreen.rows[2][0] = MenuScreen.labels[3];
				MenuScreen.rows[2][1] = Integer.toString(GameStats2.getStat(19, true))
						+ "/" + GameStats.stat19Total;
			}
			if (GameStats.stat20Total > 0) {
				MenuScreen.rows[3][0] = MenuScreen.labels[5];
				MenuScreen.rows[3][1] = Integer.toString(GameStats2.getStat(20, true))
						+ "/" + GameStats.stat20Total;
			}
			if (GameStats.stat21Total > 0) {
				MenuScreen.rows[4][0] = MenuScreen.labels[6];
				MenuScreen.rows[4][1] = Integer.toString(GameStats2.getStat(21, true))
						+ "/" + GameStats.stat21Total;
			}
		} else {
			(MenuScreen.rows = new String[2][2])[0][0] = MenuScreen.labels[7];
			MenuScreen.rows[0][1] = Integer.toString(GameStats2.getStat(14, true));
			MenuScreen.rows[1][0] = MenuScreen.labels[8];
			MenuScreen.rows[1][1] = Integer.toString(GameStats2.getStat(16, true));
		}
		// Restarts the bar animation from its full length.
		MenuScreen.animProgress = 1000;
		int max = 0;
		MenuScreen.valueWidth = 0;
		MenuScreen.useBoldFont = false;
		for (int i = 0; i < MenuScreen.rows.length; ++i) {
			if (MenuScreen.rows[i][0] != null) {
				max = Math.max(max,
						MenuScreen.boldFont.stringWidth(MenuScreen.rows[i][0]));
				MenuScreen.valueWidth = Math
						.max(MenuScreen.valueWidth,
								MenuScreen.boldFont.stringWidth(MenuScreen.rows[i][1]));
			}
		}
		// Bold text is kept when the widest label plus the widest value still leave width/8
		// margins; failing that, it is kept when 5 pixels remain, with a 2-pixel margin. For width
		// 240, label 100 and value 60: 240 - 100 - 60 - 60 + 1 = 21 > 0, so the margin is 30.
		if (width - max - MenuScreen.valueWidth - (width >> 2) + 1 > 0) {
			MenuScreen.marginX = width >> 3;
			MenuScreen.useBoldFont = true;
		} else if (width - max - MenuScreen.valueWidth - 5 > 0) {
			MenuScreen.marginX = 2;
			MenuScreen.useBoldFont = true;
		}
		// Otherwise the widths are measured again with the normal font and the same two tests run,
		// with a zero margin as the last resort.
		if (!MenuScreen.useBoldFont) {
			for (int i = 0; i < MenuScreen.rows.length; ++i) {
				max = Math.max(max,
						MenuScreen.normalFont.stringWidth(MenuScreen.rows[i][0]));
				MenuScreen.valueWidth = Math
						.max(MenuScreen.valueWidth,
								MenuScreen.normalFont.stringWidth(MenuScreen.rows[i][1]));
			}
			if (width - max - MenuScreen.valueWidth - (width >> 2) + 1 > 0) {
				MenuScreen.marginX = width >> 3;
			} else if (width - max - MenuScreen.valueWidth - 5 > 0) {
				MenuScreen.marginX = 2;
			} else {
				MenuScreen.marginX = 0;
			}
		}
		// The soft keys set here are the ones handleKey reacts to in each mode.
		Display.clearSoftKeys();
		if (MenuScreen.mode == 0) {
			Display.setSoftKey(15, 0);
			Display.setSoftKey(13, 0);
		} else {
			Display.setSoftKey(1, 0);
			Display.setSoftKey(13, 0);
		}
	}

	/**
	 * For action 3, key 15 means left, 13 means right and 1 means select; other keys are ignored.
	 * For action 0, only key code 53 counts, as left in mode 0 and as select otherwise. Any other
	 * action does nothing.
	 */
	public static final void handleKey(final int key, final int action) {
		final int keyCode = Display.getKeyCode(key);
		if (action == 3) {
			if (key == 15) {
				MenuScreen.pendingLeft = true;
				return;
			}
			if (key == 13) {
				MenuScreen.pendingRight = true;
				return;
			}
			if (key != 1) {
				return;
			}
		} else {
			if (action != 0 || keyCode != 53) {
				return;
			}
			if (MenuScreen.mode == 0) {
				MenuScreen.pendingLeft = true;
				return;
			}
		}
		MenuScreen.pendingSelect = true;
	}

	/**
	 * Step 0 loads scene 1's sprites and step 1 reads the nine label texts; any other step does
	 * nothing.
	 */
	public static final void loadStep(final int step) {
		switch (step) {
		case 1: {
			MenuScreen.labels = new String[MenuScreen.labelIds.length];
			for (int i = 0; i < MenuScreen.labelIds.length; ++i) {
				MenuScreen.labels[i] = Display.getText(MenuScreen.labelIds[i]);
			}
			break;
		}
		case 0: {
			SceneLoader.load(1);
			break;
		}
		}
	}

	/**
	 * Once this runs, show and paintScreen need both load steps again before use.
	 */
	public static final void unload() {
		SceneLoader.unload(1);
		MenuScreen.labels = null;
	}

	static {
		MenuScreen.boldFont = null;
		MenuScreen.normalFont = null;
		// Per show and paintScreen: index 0 is the title, 1 the bar caption, and the rest are row
		// labels.
		labelIds = new int[]{52, 53, 56, 57, 54, 58, 59, 67, 68};
		MenuScreen.labels = null;
		pendingLeft = false;
		pendingRight = false;
		pendingSelect = false;
		animProgress = 0;
	}
}
