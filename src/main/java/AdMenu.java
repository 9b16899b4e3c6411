/*
 * Builds a paged link menu from a system property. parseLinks splits the property into one slot
 * per link and adds any missing query parameters. buildMenu turns the non-null slots into MenuItem
 * pages with captions, icons and optional left and right icons, plus two message pages, one for a
 * missing link and one for a failed open. All state lives in static fields shared with the code
 * that drives the menu; run opens url on its own thread and reports a failure through returnIndex.
 */
import javax.microedition.lcdui.Image;

public final class AdMenu implements Runnable {
	static int selectedIndex;
	static int openCommand;
	static int[][] ids;
	static MenuItem[] items;
	static int itemCount;
	/**
	 * Replaced by buildMenu with only the non-null links, so urls[i] belongs to items[i].
	 */
	static String[] urls;
	/**
	 * run opens this value, so it has to be assigned before the thread starts.
	 */
	static String url;
	static int animTime;
	static Image leftIcon;
	static Image rightIcon;
	static MenuItem noLinkMessage;
	static MenuItem openFailedMessage;
	static MenuItem activeItem;
	static int returnIndex;
	public static int shownIndex;

	public final void run() {
		// A failed open sets returnIndex to -1 so the menu can react; this runs on its own thread
		// through Runnable.
		if (!Game.openUrl(AdMenu.url)) {
			AdMenu.returnIndex = -1;
		}
	}

	/**
	 * The first loop only counts the parts between "!.!" separators. For "a!.!none!.!" it finds
	 * separators at 1 and 8 and reaches the end after two parts, so the result has two slots. A
	 * missing property gives the single slot "none".
	 */
	public static String[] parseLinks() {
		final String links = Display.getProperty(5);
		if (links == null) {
			return new String[]{"none"};
		}
		int count = 0;
		int found = 0;
		int i = 0;
		while (i < links.length()) {
			++count;
			i = (found = links.indexOf("!.!", i)) + "!.!".length();
			if (found == -1) {
				break;
			}
		}
		final String[] result = new String[count];
		int start = 0;
		final String language = Display.getText(376);
		for (int j = 0; j < count;) {
			int end = links.indexOf("!.!", start);
			if (end == -1) {
				end = links.length();
			}
			if (start < end) {
				String urlPart = links.substring(start, end);
				// "none" becomes null, and buildMenu drops null slots; "nolink" and empty parts
				// keep the "nolink" marker.
				if ("none".equals(urlPart)) {
					result[j] = null;
				} else if (!"nolink".equals(urlPart)) {
					// Each key is appended only when absent, so "x?p=1" gains &aid=APP_ID, &clk=0,
					// &car= followed by property 2, and &lng= followed by text 376. The lng test
					// has no "=", so any "lng" substring skips it.
					if (urlPart.indexOf("aid=") == -1) {
						urlPart = urlPart + "&aid=APP_ID";
					}
					if (urlPart.indexOf("clk=") == -1) {
						urlPart += "&clk=0";
					}
					if (urlPart.indexOf("car=") == -1) {
						urlPart = urlPart + "&car=" + Display.getProperty(2);
					}
					if (urlPart.indexOf("lng") == -1) {
						urlPart = urlPart + "&lng=" + language;
					}
					result[j] = urlPart;
				} else {
					result[j] = "nolink";
				}
			} else {
				result[j] = "nolink";
			}
			start = end + "!.!".length();
			++j;
		}
		return result;
	}

	/**
	 * links is read up to its own length but the per-slot text and image arrays are sized by
	 * titleIds, so links must be no longer than titleIds; only non-null links become pages, in
	 * their original order.
	 */
	public static void buildMenu(final int[] titleIds, final int[] iconIds, final int[] labelIds,
			final int[] labelIconIds, final String[] links, final int x, final int y) {
		final int length = titleIds.length;
		final String[] titleTexts = new String[length];
		final Image[] icons = new Image[length];
		final String[] labelTexts = new String[length];
		final Image[] labelIcons = new Image[length];
		for (int i = 0; i < length; ++i) {
			titleTexts[i] = Display.getText(titleIds[i]);
			icons[i] = Display.getImage(iconIds[i]);
			labelTexts[i] = Display.getText(labelIds[i]);
			labelIcons[i] = Display.getImage(labelIconIds[i]);
		}
		AdMenu.urls = links;
		AdMenu.itemCount = 0;
		for (int j = 0; j < links.length; ++j) {
			if (links[j] != null) {
				++AdMenu.itemCount;
			}
		}
		AdMenu.openCommand = 34;
		int iconsWidth = 0;
		// The left and right icons are loaded only for more than one page; their widths plus 10
		// are taken off every page's width.
		if (AdMenu.itemCount > 1) {
			AdMenu.leftIcon = Display.getImage(131080);
			AdMenu.rightIcon = Display.getImage(131081);
			iconsWidth = AdMenu.leftIcon.getWidth() + AdMenu.rightIcon.getWidth() + 10;
		}
		// Replaces the links array stored above with a compact copy that runs parallel to items.
		AdMenu.urls = new String[AdMenu.itemCount];
		AdMenu.items = new MenuItem[AdMenu.itemCount];
		int index = 0;
		for (int l = 0; l < links.length; ++l) {
			if (links[l] != null) {
				AdMenu.urls[index] = links[l];
				int hasLabelIcon = 0;
				Image icon = null;
				if (icons[l] != null) {
					icon = icons[l];
				}
				String title = null;
				if (titleTexts[l] != null) {
					title = titleTexts[l];
				}
				Image labelIcon = null;
				if (labelIcons[l] != null) {
					labelIcon = labelIcons[l];
					hasLabelIcon = 1;
				}
				String label = null;
				if (labelTexts[l] != null) {
					label = labelTexts[l] + Display.getLabelSuffix(2);
				}
				final MenuItem item = new MenuItem();
				item.setup(1, 2, hasLabelIcon);
				item.setCaption(title, icon, 1);
				// With a label icon the page uses two text slots, the icon at 0 and the label at
				// 1, which matches hasLabelIcon passed to setup; without one the label takes slot
				// 0.
				if (labelIcon != null) {
					item.setText(0, 1, null, new Image[]{labelIcon}, 0);
					item.setText(1, 1, label, null, 0);
				} else {
					item.setText(0, 1, label, null, 0);
				}
				// Slot 0 holds openCommand (34) as the page's command value, and slot 1 holds 5.
				item.values[0] = AdMenu.openCommand;
				item.values[1] = 5;
				item.setSize(Display.getWidth() - iconsWidth, Display.getHeight(), false);
				AdMenu.items[index] = item;
				index++;
			}
		}
		final String softKeyTitle = Display.getText(3);
		// Both message pages share the caption from text 3, span the full screen width and put 1
		// in slot 0.
		AdMenu.noLinkMessage = new MenuItem();
		AdMenu.noLinkMessage.setup(1, 1, 0);
		AdMenu.noLinkMessage.setCaption(softKeyTitle, null, 1);
		AdMenu.noLinkMessage.setText(0, 1, Display.getText(377), null, 0);
		AdMenu.noLinkMessage.values[0] = 1;
		AdMenu.noLinkMessage.setSize(Display.getWidth(), Display.getHeight(), false);
		AdMenu.openFailedMessage = new MenuItem();
		AdMenu.openFailedMessage.setup(1, 1, 0);
		AdMenu.openFailedMessage.setCaption(softKeyTitle, null, 1);
		AdMenu.openFailedMessage.setText(0, 1, Display.getText(378), null, 0);
		AdMenu.openFailedMessage.values[0] = 1;
		AdMenu.openFailedMessage.setSize(Display.getWidth(), Display.getHeight(), false);
	}
}
