/*
 * Drives a game whose screens are identified by integer ids: tick advances the current screen and
 * returns -1 when nothing changes, or else a screen id or a negative code (-2, -3); paint and
 * paintMenu draw the screen, handleInput feeds it key events, and enterScreen runs the side
 * effects of each transition. Lasting progress lives in progressFlags, maxLevel and levelIndex,
 * which saveState writes to the "gamedata" record and loadState reads back, while language and
 * vibration go to the "settings" record. Both play engines receive the same stage number: stages
 * accepted by isOnFootStage run in GameStats on screen 34, and all other stages run in GameWorld
 * on screen 40. onLoad builds a level over numbered events, one of which parses a binary level
 * file into the world's map, path nodes, buildings and pickups.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Listener {
	/**
	 * The midlet given to the constructor; it is used here only to switch the language.
	 */
	private DCRat device;
	private GameStats stats;
	private GameWorld world;
	private Image image;
	/**
	 * Countdown in ms for the splash screens 28 and 29. It starts at 3000, enterScreen(29) sets it
	 * to 5000, tick subtracts the frame time, and a dismiss key sets it to 0.
	 */
	private int timeLimit = 3000;
	private Sprite sprite;
	private String label;
	/**
	 * The menu passed to the latest enterScreen; handleCommand reads its selected row and options.
	 */
	private MenuItem currentMenu;
	/**
	 * The screen entered last. fillItem uses it to preselect a row when a menu is rebuilt after
	 * screen 30 or the pages 21..25.
	 */
	private int lastMode;
	/**
	 * Set by resumed() and consumed by the next tick, which may send screen 34 to 5 or screen 40
	 * to 14 instead of continuing. While it is set, updateMusic picks no track for screens 34 and
	 * 40.
	 */
	private boolean resumePending;
	/**
	 * The sound id last passed to playSound, or -1 when none is known to be playing. updateMusic
	 * restarts playback only when the chosen id differs from it.
	 */
	private int musicTrack = -1;
	/**
	 * True after the link screen 30 ended by opening a link; enterScreen and updateMusic then
	 * leave the music alone on transitions to or from screen 30.
	 */
	private boolean linkOpened;
	private int previousScreen;
	/**
	 * -1 while no language has been chosen; isEnabled(42) and isVisibleKey use that value to offer
	 * the language choice.
	 */
	private int language = -1;
	/**
	 * The key sequence that screen 0 compares against the last keys typed, oldest first.
	 */
	private static final int[] CHEAT_CODE = { 51 , 50 , 52 , 54 , 50 , 54 };
	/**
	 * Static, so it holds for the whole run. Once set, stage-select limits are lifted and
	 * saveState writes nothing.
	 */
	private static boolean codeUnlocked;
	/**
	 * Ring buffer of the last CHEAT_CODE.length key codes, allocated on the first key press on
	 * screen 0; codeIndex counts every key stored and so picks the slot.
	 */
	private int[] codeBuf;
	private int codeIndex;
	/**
	 * Message box drawn on screen 0 for overlayTimer ms after the sequence is matched; tick
	 * releases it when the timer runs out.
	 */
	private MenuItem overlayItem;
	private int overlayTimer;
	private boolean extraMenuEnabled;
	/**
	 * Bit 0x1 is set by a press of the left page key and bit 0x2 by the right one on pages 21..25;
	 * tick consumes the flags.
	 */
	private int keyFlags = 0 ;
	/**
	 * Remaining ms during which the left or right page arrow is drawn pressed: 250 on a press,
	 * decreasing in tick down to 0.
	 */
	private int leftHold = 0 ;
	private int rightHold = 0 ;
	/**
	 * True only when the licence reports the full state (4), either at construction or from
	 * licence.getState in tick.
	 */
	private boolean fullVersion = false ;
	private Trial licence;
	private boolean inputReady;
	/**
	 * Result of licence.request(2) taken at onLoad(3, 0); onLoad(3, 1) activates the licence only
	 * when it is true, and isEnabled(43) reports it.
	 */
	private boolean allowX;
	/**
	 * Set by resume(); the next tick returns 0 before doing anything else.
	 */
	private boolean pendingBack;
	private Font2 titleFont,textFont,smallFont;
	/**
	 * 0 when stages are played in sequence (commands 3 and 21), 1 when a stage was picked from the
	 * list (command 23). Only sequence play advances levelIndex and maxLevel.
	 */
	private int trackMode;
	/**
	 * Bits 0x1, 0x2 and 0x4 mark the three parts as started and are cleared on screen 20. 0xc0
	 * with 0x10000, 0x300 with 0x8000 and 0xc00 with 0x4000 record the three endings. 0x1000 and
	 * 0x2000 record the stat thresholds, and 0x20000 is the only bit resetAll keeps.
	 */
	private int progressFlags;
	/**
	 * Highest stage index open in the stage list, -1 when none, and never above 26.
	 */
	private int maxLevel = -1;
	/**
	 * Next stage to play in sequence; 0 means a fresh run, which makes command 3 or 21 reset the
	 * stats first.
	 */
	private int levelIndex;

	public Listener(DCRat midlet,Font2 titleFont, Font2 textFont, Font2 spareFont, Font2 smallFont)
	{
		device = midlet;
		stats = new GameStats(textFont,smallFont);
		world = new GameWorld(textFont,smallFont);
		this.titleFont = titleFont;
		this.textFont = textFont;
		this.smallFont = smallFont;
		extraMenuEnabled = (Display.getProperty(5)!=null);
		licence = Display.getLicence();
		// licence.active maps to 4 or 2, so fullVersion is simply licence.active at this point;
		// tick can change it later.
		fullVersion = (licence.active ? 4 : 2) == 4;
		try {
			new Font2(null,null,Font.getFont(32,0,8),0xffffff,0xffffffff);
		} catch(IOException io) {}
		// A missing or unreadable "gamedata" record leads to resetAll(true), which clears progress
		// and writes a fresh record but leaves the settings record untouched.
		if (!loadState())
		resetAll(true);
		musicTrack = -1;

		// Language choice: property 7 forces the default language, and a single available language
		// means index 0; otherwise language stays -1 until the user picks one or the settings
		// record below supplies it.
		if(Display.getProperty(7)!=null)
		language = Display.getDefaultLanguage();
		else if(Display.getLanguages().length == 1)
		 language = 0 ;

		byte[] settings;
		// The settings record overrides the choice above. Byte 0 is the language index and byte 2
		// is 1 for vibration on, the layout save() writes.
		if ( (settings = Display.readRecord("settings")) != null ) {
			language = settings[0];
			device.setLanguage(language);
			Display.setVibration( settings[2] == 1 ? true : false);
		}

		TrigUtil.init();

		this.textFont.clear();
	}

	public final void resumed()
	{
		resumePending = true;
		musicTrack = -1;
	}

	/**
	 * Called once per frame with the current screen and the elapsed ms. It returns -1 to stay on
	 * the screen, a screen id to switch to, -2 when a splash or licence screen is done, or -3 when
	 * screen 30 or 33 is done.
	 */
	public final int tick(int screen, int duration){
		if (!inputReady) {
			Game.inputReady = true;
		}
		// pendingBack is handled before the resume redirect, so a resume() that arrives together
		// with resumed() yields 0 on that frame and leaves the redirect for the next one.
		if (pendingBack) {
			pendingBack = false;
			return 0 ;
		}
		// After resumed(), gameplay screens 34 and 40 are sent to 5 and 14 right away; any other
		// screen only has its music chosen again, because musicTrack was cleared to -1.
		if (resumePending) {
			resumePending = false;

			if (screen == 34)
				return 5 ;

			if (screen == 40)
				return 14 ;

			updateMusic(screen);
		}

		switch(screen) {
			case 10:
				Hud.tick(duration);
				break;
			case 21:
				// Flag bit 1 means the left key was pressed and bit 2 the right key (set in
				// handleInput). Each page 21..25 maps to a different neighbour page; the flags
				// are cleared whichever way the test goes, so one key press turns only one page.
				if ((keyFlags & 0x1) != 0) {
					keyFlags = 0 ;
					return 27 ;
				} else if ( (keyFlags & 0x2) != 0) {
					keyFlags = 0 ;
					return 24 ;
				}
				keyFlags = 0 ;
				// The hold timers decay only while no page key is pending. For example, a 250 ms
				// hold with 50 ms frames keeps the arrow pressed for five frames.
				leftHold = Math.max(0, leftHold -= duration) ;
				rightHold = Math.max(0, rightHold -= duration) ;
				break;
			case 22:
				if ((keyFlags & 0x1) != 0) {
					keyFlags = 0 ;
					return 28 ;
				} else if ( (keyFlags & 0x2) != 0) {
					keyFlags = 0 ;
					return 25 ;
				}
				keyFlags = 0 ;
				leftHold = Math.max(0, leftHold -= duration) ;
				rightHold = Math.max(0, rightHold -= duration) ;
				break;
			case 23:
				if ((keyFlags & 0x1) != 0) {
					keyFlags = 0 ;
					return 24 ;
				} else if ( (keyFlags & 0x2) != 0) {
					keyFlags = 0 ;
					return 26 ;
				}
				keyFlags = 0 ;
				leftHold = Math.max(0, leftHold -= duration) ;
				rightHold = Math.max(0, rightHold -= duration) ;
				break;
			case 24:
				if ((keyFlags & 0x1) != 0) {
					keyFlags = 0 ;
					return 25 ;
				} else if ( (keyFlags & 0x2) != 0) {
					keyFlags = 0 ;
					return 27 ;
				}
				keyFlags = 0 ;
				leftHold = Math.max(0, leftHold -= duration) ;
				rightHold = Math.max(0, rightHold -= duration) ;
				break;
			case 25:
				if ((keyFlags & 0x1) != 0) {
					keyFlags = 0 ;
					return 26 ;
				} else if ( (keyFlags & 0x2) != 0) {
					keyFlags = 0 ;
					return 28 ;
				}
				keyFlags = 0 ;
				leftHold = Math.max(0, leftHold -= duration) ;
				rightHold = Math.max(0, rightHold -= duration) ;
				break;
			case 28:
			case 29:
				// Splash screens end when their time runs out; handleInput sets timeLimit to 0 to
				// skip ahead.
				if ((timeLimit -= duration) < 0)
					return -2;
				break;
			// Link screen. AdMenu.selectedIndex is the wanted item: 0 or more picks an entry of
			// AdMenu.items, -1 the open-failed message and -2 the no-link message. activeItem and
			// shownIndex hold what is currently on screen.
			case 30: {
				int elapsed = duration;
				Game.inputReady = true;
				int result = 0;
				AdMenu.animTime += elapsed;
				int outcome;

				// With no urls at all the screen ends at once with outcome 2, which counts as no
				// link opened.
				if (AdMenu.urls.length == 0) {
					outcome = 2;
				} else {
					MenuItem anchor = null ;

					if (AdMenu.selectedIndex >= 0)
						anchor = AdMenu.items[AdMenu.selectedIndex];
					else if (AdMenu.selectedIndex == -1)
						anchor = AdMenu.openFailedMessage;
					else if (AdMenu.selectedIndex == -2)
						anchor = AdMenu.noLinkMessage;

					// When the wanted item differs from the displayed one, the else branch swaps
					// it in and resets it, so arrow keys changing selectedIndex take effect on the
					// next frame.
					if (AdMenu.activeItem != null && AdMenu.activeItem == anchor) {
						int[] ac;
						// update returns non-null once the item has produced a command. From a
						// message (shownIndex below 0), the no-link message returns to the
						// remembered entry while the failed message ends the screen. From an
						// entry, only AdMenu.openCommand tries to open the url.
						if ((ac = AdMenu.activeItem.update(elapsed)) != null) {
							if (AdMenu.shownIndex < 0) {
								if (AdMenu.shownIndex == -2)
									AdMenu.selectedIndex = AdMenu.returnIndex;
								else
									result = 2;
							} else if (ac[1] == AdMenu.openCommand) {
								AdMenu.url = AdMenu.urls[AdMenu.shownIndex];
								// The url "nolink" shows the no-link message and remembers the
								// entry in returnIndex; a failed Game.open shows the failed
								// message instead, and both keep the screen running.
								if (AdMenu.url.equals("nolink")) {
									AdMenu.returnIndex = AdMenu.shownIndex;
									AdMenu.selectedIndex = -2;
								} else if (Game.open(AdMenu.url)) {
									result = 1;
								} else {
									AdMenu.selectedIndex = -1;
								}
							} else {
								result = 2;
							}
						}
					} else {
						AdMenu.shownIndex = AdMenu.selectedIndex;
						AdMenu.activeItem = anchor;
						anchor.reset();
					}

					// Any final result clears all shared AdMenu references so its images can be
					// collected. linkOpened then records whether a link was opened (result 1).
					if (result != 0) {
						AdMenu.shownIndex = 0;
						AdMenu.selectedIndex = 0;
						Display.clearSoftKeys();

						AdMenu.activeItem = null;
						AdMenu.items = null;
						AdMenu.openFailedMessage = null;
						AdMenu.noLinkMessage = null;
						AdMenu.leftIcon = null;
						AdMenu.rightIcon = null;
					}
					outcome = result;
				}
				// Outcome 1 (link opened) and outcome 2 (closed) both leave with -3; linkOpened
				// keeps the difference for the music logic.
				if (outcome != 0) {
					linkOpened = outcome == 1;
					return -3;
				}
				break;
			}
			case 31:
			case 32:
			case 33:
			case 35:
			case 36: {
				int state;
				// getState returns 0 while the licence flow is still running; any other value ends
				// these screens, and 4 marks the full version.
				if ((state = licence.getState(duration)) != 0) {
					fullVersion = state == 4 ;
					if (screen == 33)
						return -3 ;

					return -2 ;
				}
				break;
			}
			case 34: {
				// The bits 0x4, 0x8, 0x10 and 0x20 ask for screens 5, 7, 8 and 6, checked in that
				// order; only the first set bit is cleared per frame, so any others are handled on
				// later frames. handleInput sets 0x4 for soft key 9.
				if ( (stats.softKeyState & 0x4) != 0) {
					stats.softKeyState &= ~0x4;
					return 5 ;
				} else if ( (stats.softKeyState & 0x8) != 0) {
					stats.softKeyState &= ~0x8;
					return 7 ;
				} else if ( (stats.softKeyState & 0x10) != 0) {
					stats.softKeyState &= ~0x10;
					return 8 ;
				} else if ( (stats.softKeyState & 0x20) != 0) {
					stats.softKeyState &= ~0x20;
					return 6 ;
				}

				// Bit 0x2 asks for the soft keys to be rebuilt for the current mode: mode 2 stops
				// the Hud, mode 5 gets keys 23 and 13, modes 3, 4 and 6 get none, and every other
				// mode gets key 9.
				if ( (stats.softKeyState & 0x2) != 0) {
					Display.clearSoftKeys();

					if (stats.mode == 2)
						Hud.stop();
					else if (stats.mode == 5) {
						Display.setSoftKey(23,0);
						Display.setSoftKey(13,0);
					} else if (stats.mode != 5 && stats.mode != 6 && stats.mode != 3 && stats.mode != 4)
						Display.setSoftKey(9,0);

					stats.softKeyState &= ~0x2;
				}

				int oldMode = stats.mode;
				// Time is capped at 150 ms and fed in slices of at most 50 ms, stopping as soon as
				// the mode changes. For example, 130 ms gives updates of 50, 50 and 30, but if the
				// first update changes the mode the rest is dropped.
				duration = Math.min(duration,150);
				// advance in steps of at most 50 ms while the mode stays the same
				for (int i = duration ; i > 0 && oldMode == stats.mode ; i -= 50)
					stats.update(Math.min(i,50));
				break;
			}
			case 38: {
				int hs;
				// consumePending returns 1, 2 or 3 for screens 18, 20 and 19, and anything else
				// keeps screen 38.
				if ((hs = MenuScreen.consumePending(duration)) == 1)
					return 18;
				else if (hs == 2)
					return 20;
				else if (hs == 3)
					return 19;
				break;
			}
			case 40:
				// Same request protocol as screen 34 but on world.flags: 0x4, 0x8, 0x10 and 0x20
				// lead to 14, 16, 17 and 15, and 0x2 rebuilds the soft keys by world.state.
				if ( (world.flags & 0x4) != 0) {
					world.flags &= ~0x4;
					return 14 ;
				} else if ( (world.flags & 0x8) != 0) {
					world.flags &= ~0x8;
					return 16 ;
				} else if ( (world.flags & 0x10) != 0) {
					world.flags &= ~0x10;
					return 17 ;
				} else if ( (world.flags & 0x20) != 0) {
					world.flags &= ~0x20;
					return 15 ;
				}

				if ( (world.flags & 0x2) != 0) {
					Display.clearSoftKeys();

					if (world.state == 3)
						Hud.stop();
					else if (world.state == 6) {
						Display.setSoftKey(23,0);
						Display.setSoftKey(13,0);
					} else if (world.state != 6 && world.state != 7 && world.state != 5 && world.state != 4)
						Display.setSoftKey(9,0);

					world.flags &= ~0x2;
				}
				// Unlike screen 34, the world gets one update of up to 150 ms rather than 50 ms
				// slices.
				duration = Math.min(duration,150);
				world.update(duration);
				break;
			default:
				break;
		}

		// The overlay countdown runs on every screen, so the message box disappears even if screen
		// 0 is left before its 500 ms end.
		if (overlayTimer>0 && (overlayTimer-= duration) <= 0 && overlayItem != null) {
			overlayItem.release();

			overlayItem = null ;
		}
		return -1;
	}

	/**
	 * Draws the non-menu screens by id; screens 37, 39 and 41 draw nothing here, and menu screens
	 * are drawn by paintMenu.
	 */
	public final void paint(int mode,Graphics graphics)
	{
		int width = Display.getWidth();
		int height = Display.getHeight();

		switch(mode) {
			case 28:
				graphics.setColor(0xffffff);
				graphics.fillRect(0,0,width,height);
				graphics.drawImage(image,width>>1,height>>1,Graphics.VCENTER | Graphics.HCENTER);
				return;
			case 29:
				graphics.setColor(0x000000);
				graphics.fillRect(0,0,width,height);
				sprite.paint(graphics,width>>1,height>>1);
				return;
			case 30:
				paintBackground(graphics);
				if (AdMenu.shownIndex < 0) {
					if (AdMenu.shownIndex == -1)
						AdMenu.openFailedMessage.paintAt(graphics,0,0);
					if (AdMenu.shownIndex == -2)
						 AdMenu.noLinkMessage.paintAt(graphics,0,0);
					return;
				}

				if (AdMenu.activeItem != null) {
					// With more than one entry, the item is shifted right by the arrow width plus
					// 5 px to leave room for the left arrow.
					int offset = 0;
					if (AdMenu.itemCount > 1)
						offset = AdMenu.rightIcon.getWidth() + 5;

					AdMenu.activeItem.paintAt(graphics,offset,0);

					if (AdMenu.shownIndex > -1 && AdMenu.itemCount > 1) {
						// The arrows bounce 0..4 px, one step every 120 ms of AdMenu.animTime.
						int bounce = (AdMenu.animTime/120)%5;

						graphics.drawImage(AdMenu.leftIcon, 5 - bounce,
								Display.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
						graphics.drawImage(AdMenu.rightIcon,
								Display.getWidth() - 5 + bounce,
								Display.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
					}
				}
				break;
			case 31:
			case 32:
			case 33:
			case 35:
			case 36:
				paintBackground(graphics);
				if (licence.active && !licence.hidden) {
					if(licence.menu != null)
						licence.menu.paintAt(graphics,0,0);
				}
				return;
			case 34:
				stats.paint(graphics);
				return;
			case 37:
			case 39:
			case 41:
				return;
			case 38:
				MenuScreen.paintScreen(graphics);
				return;
			case 40: {
				GameWorld ls = world;
				// World states -1 and 0 draw nothing. States 1 and 4 to 7 draw only the map and
				// its objects, with no arrows, HUD or translucent player, while states 2 and 3 get
				// the full scene below.
				if (ls.state == -1 || ls.state == 0)
					return;

				if (ls.state != 2 && ls.state != 3) {
					if (ls.state == 1 || ls.state == 4 || ls.state == 5 || ls.state == 6 || ls.state == 7) {
						ls.paintTiles(graphics);
						graphics.setClip(0, 0, ls.screenWidth, ls.screenHeight);
						ls.paintPickups(graphics);
						ls.paintCars(graphics, true);
						ls.paintObstacles(graphics);
						ls.paintBuildings(graphics);
					}
					return;
				}

				ls.paintTiles(graphics);

				// The view is centred on camera. Tile coordinates are fixed point with 9 fractional
				// bits, and +256 is half a tile, the tile centre. For example, tile 3 becomes
				// (3<<9)+256 = 1792.
				int viewX = ls.camera[0] - (ls.screenWidth >> 1);
				int viewY = ls.camera[1] - (ls.screenHeight >> 1);
				int viewW = ls.screenWidth;
				int viewH = ls.screenHeight;

				// direction arrow towards the next node of the track
				if ((ls.gameType == 5 || ls.gameType == 1) && ls.state == 2) {
					int currX = 0;
					int currY = 0;
					if (ls.gameType == 1) {
						// For game type 1, checkpointOrder holds row-major tile indices, so with
						// mapWidth 10 the entry 23 gives column 3 and row 2. For type 5 it holds
						// indices into the checkpoints table, whose rows give x and y.
						int d = ls.checkpointOrder[ls.playerCar.getCheckpoint()];
						currX = ((d % ls.mapWidth) << 9) + 256;
						currY = ((d / ls.mapWidth) << 9) + 256;
					} else if (ls.gameType == 5) {
						int d = ls.checkpointOrder[ls.playerCar.getCheckpoint()];
						currX = (ls.checkpoints[d][0] << 9) + 256;
						currY = (ls.checkpoints[d][1] << 9) + 256;
					}
					int next = ls.playerCar.getCheckpoint() + 1;
					int frame;

					if ((ls.gameType == 5 && next < ls.checkpointOrder.length)
							|| (ls.gameType == 1 && ls.progress < ls.goal - 1)) {
						int nextNode = ls.checkpointOrder[next];
						int xn = 0;
						int yn = 0;
						if (ls.gameType == 1) {
							xn = ((nextNode % ls.mapWidth) << 9) + 256;
							yn = ((nextNode / ls.mapWidth) << 9) + 256;
						} else if (ls.gameType == 5) {
							xn = (ls.checkpoints[nextNode][0] << 9) + 256;
							yn = (ls.checkpoints[nextNode][1] << 9) + 256;
						}
						// The larger axis of the step to the next node picks the frame: 15 or 13
						// for left or right, 12 or 14 for up or down. For example, from
						// (1792,1792) to (2816,1792) dx is 1024 and dy is 0, so frame 13.
						if (Math.abs(xn - currX) > Math.abs(yn - currY)) {
							if (xn - currX < 0)
								frame = 15;
							else
								frame = 13;
						} else {
							if (yn - currY < 0)
								frame = 12;
							else
								frame = 14;
						}
					} else
						frame = 16;
					int w = ls.sprites[frame].getWidth();
					int h = ls.sprites[frame].getHeight();
					int x = GameWorld.toCell(currX);
					int y = GameWorld.toCell(currY);

					// The marker is drawn only when its centre lies inside the view widened by
					// half the sprite size on each side, so a partly visible marker still appears.
					if (x >= viewX - (w >> 1) && x < viewX + viewW + (w >> 1)
						&& y >= viewY - (h >> 1) && y < viewY + viewH + (h >> 1)) {
						int drawX = (ls.screenWidth >> 1) + (x - ls.camera[0]);
						int drawY = (ls.screenHeight >> 1) + (y - ls.camera[1]);
						ls.sprites[frame].paint(graphics, drawX, drawY);
					}
				}

				// target drawing
				if (ls.gameType == 2 && ls.finished) {
					int currX = (ls.waypoints[0][0] << 9) + 256;
					int currY = (ls.waypoints[0][1] << 9) + 256;

					int x = GameWorld.toCell(currX);
					int y = GameWorld.toCell(currY);
					int drawX = (ls.screenWidth >> 1) + (x - ls.camera[0]);
					int drawY = (ls.screenHeight >> 1) + (y - ls.camera[1]);
					ls.sprites[16].paint(graphics, drawX, drawY);
				}

				// Layer order: ground particles, pickups, cars, upper particles, obstacles, then
				// buildings, so buildings cover the cars.
				ls.paintParticles(graphics, 0);
				ls.paintPickups(graphics);
				ls.paintCars(graphics, true);
				ls.paintParticles(graphics, 1);
				ls.paintObstacles(graphics);
				ls.paintBuildings(graphics);

				// player behind a building is drawn translucent
				if (ls.playerCar != null && ls.buildings != null) {
					int px = GameWorld.toCell(ls.playerCar.getX());
					px = (ls.screenWidth >> 1) + (px - ls.camera[0]);
					int py = GameWorld.toCell(ls.playerCar.getY());
					py = (ls.screenHeight >> 1) + (py - ls.camera[1]);
					int frame = 0 + ls.playerCar.getModel();
					int w = ls.sprites[frame].getWidth();
					for (int i = 0; i < ls.buildings.length; i++) {
						int bx = GameWorld.toCell(ls.buildings[i][0]);
						int by = GameWorld.toCell(ls.buildings[i][1]);
						int bw = GameWorld.toCell(ls.buildings[i][2]);
						int bh = GameWorld.toCell(ls.buildings[i][3]);
						int drawX = (ls.screenWidth >> 1) + (bx - ls.camera[0]);
						int drawY = (ls.screenHeight >> 1) + (by - ls.camera[1]);
						// The player counts as hidden when its screen position lies inside a
						// building's rectangle widened by the car sprite width on every side. The
						// first such building causes the car to be redrawn at alpha 128 over it,
						// with its health, and the search stops.
						if (px < drawX + bw + w && px > drawX - w &&
								py < drawY + bh + w && py > drawY - w) {
							int n = ls.playerCar.getFrameIndex();
							ls.sprites[frame].setFrame(n);
							ls.sprites[frame].paintAlpha(graphics, px, py, 128);
							ls.paintCarHealth(graphics, ls.playerCar, px, py);
							break;
						}
					}
				}

				graphics.setClip(0, 0, ls.screenWidth, ls.screenHeight);

				// All HUD elements and offscreen markers are drawn only while the world timer is
				// positive.
				if (ls.timer > 0) {
					if (ls.popupTimer > 0) {
						int cx = (ls.screenWidth >> 1) + (GameWorld.toCell(ls.playerCar.getX()) - ls.camera[0]);
						int cy = (ls.screenHeight >> 1) + (GameWorld.toCell(ls.playerCar.getY()) - ls.camera[1]);

						int spriteHeight = ls.sprites[35].getHeight();
						int startY = cy - (spriteHeight >> 1);
						// The popup rises three sprite heights while popupTimer runs from 1000
						// down to 0. At popupTimer 500, halfway, it sits 1.5 sprite heights above
						// its start.
						int y = TrigUtil.interpolate(startY, startY - spriteHeight * 3, 1000 - ls.popupTimer, 1000);
						if (ls.popupEvent == 2)
							ls.sprites[35].paint(graphics, cx, y);
					}

					if (ls.gameType != 0) {
						if (ls.gameType == 1) {
							ls.paintSpeedPanel(graphics);
							ls.paintTimer(graphics);
							ls.paintLapCounter(graphics, ls.progress, ls.goal);
						} else if (ls.gameType == 2) {
							ls.paintSpeedPanel(graphics);
							// In type 2, progress and goal are shown divided by 1000 until the
							// course is finished or hardMode is on. For example, 4500 of 10000 is
							// shown as 4 of 10.
							if (ls.finished || ls.hardMode)
								ls.paintLapCounter(graphics, ls.progress, ls.goal);
							else
								ls.paintLapCounter(graphics, ls.progress / 1000, ls.goal / 1000);
						} else if (ls.gameType == 3) {
							ls.paintSpeedPanel(graphics);
							ls.paintTimer(graphics);
							ls.paintLapCounter(graphics, ls.progress, ls.goal);
						} else if (ls.gameType == 4) {
							ls.paintSpeedPanel(graphics);
						} else if (ls.gameType == 5) {
							ls.paintSpeedPanel(graphics);
							ls.paintLapCounter(graphics, ls.playerRank, ls.opponentCount + 1);
						} else if (ls.gameType == 6) {
							ls.paintSpeedPanel(graphics);
							ls.paintLapCounter(graphics, ls.progress, ls.goal);
						}
					}

					// Offscreen markers point at the next checkpoint (types 1 and 5), the return
					// target (type 2 once finished), the focus car (types 3 and 6) or other cars
					// (types 2 and 4). The last argument selects the marker style.
					if (ls.state == 2) {
						if (ls.gameType == 5 || ls.gameType == 1) {
							if (ls.playerCar.getCheckpoint() < ls.checkpointOrder.length) {
								int xn = 0;
								int yn = 0;
								if (ls.gameType == 1) {
									int d = ls.checkpointOrder[ls.playerCar.getCheckpoint()];
									xn = ((d % ls.mapWidth) << 9) + 256;
									yn = ((d / ls.mapWidth) << 9) + 256;
								} else if (ls.gameType == 5) {
									int d = ls.checkpointOrder[ls.playerCar.getCheckpoint()];
									xn = (ls.checkpoints[d][0] << 9) + 256;
									yn = (ls.checkpoints[d][1] << 9) + 256;
								}
								ls.paintOffscreenMarker(graphics, xn, yn, 0);
							}
						} else if (ls.gameType == 2 && ls.finished) {
							ls.paintOffscreenMarker(graphics, (ls.waypoints[0][0] << 9) + 256, (ls.waypoints[0][1] << 9) + 256, 0);
						} else if (ls.gameType == 6) {
							ls.paintOffscreenMarker(graphics, ls.focusCar.getX(), ls.focusCar.getY(), 3);
						} else if (ls.gameType == 4 || ls.gameType == 2) {
							Kart[] objects = ls.cars.getAllUnits();
							if (ls.focusCar == ls.playerCar) {
								// The unit array may be only partly filled, so the loop stops at
								// the first null. When the camera follows the player, every unit
								// in mode 5 whose phase equals the game type gets a marker;
								// otherwise only the followed car does.
								for (int i = 0; i < objects.length && objects[i] != null; i++) {
									Kart object = objects[i];
									if (object.getMode() == 5 && object.getPhase() == ls.gameType)
										ls.paintOffscreenMarker(graphics, object.getX(), object.getY(), 1);
								}
							} else
								ls.paintOffscreenMarker(graphics, ls.focusCar.getX(), ls.focusCar.getY(), 2);
						}

						if (ls.gameType == 3)
							ls.paintOffscreenMarker(graphics, ls.focusCar.getX(), ls.focusCar.getY(), 0);
					}
				}

				// the Hud prompt
				if (ls.state == 3) {
					Hud.paint(graphics);
					return;
				}
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Runs the side effects of moving from screen from to screen to; menu becomes currentMenu and
	 * to becomes lastMode at the end.
	 */
	public final void enterScreen(int from, int to, MenuItem menu)
	{
		if (from==10)
		Hud.flush();

		switch(to) {
			case 0:
				// Leaving screen 4 for 0 writes the settings record, after language or vibration
				// may have changed there.
				if (from == 4)
					save();

				inputReady = false;
				break;
			case 10:
				inputReady = false;
				break;
			case 11:
				inputReady = false;
				break;
			case 16:
				// Entering screen 16 marks the current part as started; toPart returns -1 for
				// stages that begin no part, and those set no bit.
				if (toPart(stats.stage) == 0)
					progressFlags |= 1;
				if (toPart(stats.stage) == 1)
					progressFlags |= 2;
				if (toPart(stats.stage) == 2)
					progressFlags |= 4;
				break;
			case 20:
				// Entering screen 20 records the ending for the stage in levelIndex, then sets
				// levelIndex back to 0 and clears the three part bits, so the next sequence play
				// starts a fresh run. The new state is saved at once.
				if (toFlag(levelIndex) == 4) {
					progressFlags |= 0xc0;
					progressFlags |= 0x10000;
				}
				if (toFlag(levelIndex) == 5) {
					progressFlags |= 0x300;
					progressFlags |= 0x8000;
				}
				if (toFlag(levelIndex) == 6) {
					progressFlags |= 0xc00;
					progressFlags |= 0x4000;
				}
				levelIndex = 0;
				progressFlags &= ~7;
				saveState();
				break;
			case 21:
				// Pages 21..25 share one title: text 10 followed by the page number out of 5.
				label = new StringBuffer().append(Display.getText(10)).append(" 1/5").toString();
				// Coming from screen 14, stale page-key flags and arrow holds are cleared so the
				// first page does not turn at once.
				if (from == 14) {
					keyFlags = 0 ;
					leftHold = 0 ;
					rightHold = 0 ;
				}
				break;
			case 22:
				label = new StringBuffer().append(Display.getText(10)).append(" 2/5").toString();
				break;
			case 23:
				label = new StringBuffer().append(Display.getText(10)).append(" 3/5").toString();
				break;
			case 24:
				label = new StringBuffer().append(Display.getText(10)).append(" 4/5").toString();
				break;
			case 25:
				label = new StringBuffer().append(Display.getText(10)).append(" 5/5").toString();
				break;
			case 29:
				timeLimit = 5000;
				break;
			case 34:
				inputReady = true;
				Hud.start();
				break;
			case 38:
				inputReady = false;
				// The screen-38 MenuScreen is shown in variant 0 for stages handled by GameStats
				// and variant 1 for world stages.
				if (isOnFootStage(stats.stage))
					MenuScreen.show(smallFont,textFont,trackMode,0);
				else
					MenuScreen.show(smallFont,textFont,trackMode,1);
				break;
			case 40:
				Game.sessionStats.reset();
				inputReady = true;
				Hud.start();
				break;
			default:
				break;
		}

		previousScreen = from;

		// After a link was opened, leaving screen 30 keeps whatever sound is current rather than
		// switching tracks.
		if (!(linkOpened && from == 30)) {
			updateMusic(to);
		}
		currentMenu = menu;
		lastMode = to;
	}

	/**
	 * Routes one key event for the given screen. type is the raw key and b the event kind: 0 and 1
	 * are handled as press and release of the steering keys, and 3 is used together with soft-key
	 * slots.
	 */
	public final void handleInput(int mode,int type,int b)
	{
		int virt = Display.getKeyCode(type);
		boolean dismiss;

		// dismiss covers a press of virtual key 53 or a soft key in slot 0; only screens 28 and 29
		// use it, to end the splash at once.
		dismiss = (b == 0 && virt == 53) || (b == 3 && Display.getSoftKeySlot(type) == 0);

		switch(mode) {
			case 0:
				// The key sequence is checked only when property 16 is present; otherwise key
				// presses on screen 0 fall through untouched.
				if (b==0 && Display.getProperty(16)!=null) {
					if (codeBuf == null)
						codeBuf = new int[ CHEAT_CODE.length  ];
					// Each key goes into slot codeIndex % length, and the comparison starts at the
					// slot after it, the oldest key. For example, with length 6 and codeIndex 7
					// the key lands in slot 1 and slots 2, 3, 4, 5, 0, 1 are compared with the
					// sequence in order, so the newest key must match the last element.
					codeBuf[codeIndex % CHEAT_CODE.length ] = virt;
					int state = 0 ;
					// compare the last keys typed with the cheat sequence
					for (int i = 0 ; i < CHEAT_CODE.length && state == 0 ; i++)
						if (codeBuf[(codeIndex+i+1)%CHEAT_CODE.length]!= CHEAT_CODE[i] )  state = 1 ;
					if (state == 0) {
						// unlock code
						codeUnlocked = true ;
						stats.enableDebugKeys();
						world.enableDebugKeys();
						int screenWidth = Display.getWidth();
						int screenHeight = Display.getHeight();
						// The message box takes three quarters of the width and height, less the
						// soft-key bar, centred. For example, on 240x320 with a 20 px bar it is
						// 180x220 at (30,50).
						int boxWidth = screenWidth - (screenWidth>>2);
						int boxHeight = screenHeight - (screenHeight>>2)-Display.getSoftKeyHeight();
						int boxX = (screenWidth-boxWidth)>>1;
						int boxY = (screenHeight - boxHeight)>>1;
						overlayTimer = 500;
						overlayItem = new MenuItem();
						overlayItem.setup(1, 1, 3);
						overlayItem.setText(0, 1, Display.getText(12), null, -1);
						overlayItem.values[0] = 1 ;
						overlayItem.setMode(4);
						overlayItem.setBounds(boxX, boxY, boxWidth, boxHeight);
					}

					codeIndex++;
					return;
				}
				break;
			case 7:
				return;
			case 8:
				// On the language list, keys 50 and 56 apply the highlighted language at once as a
				// preview; the choice itself is committed by command 35 or 40.
				if (b==0 && (virt==50 || virt == 56)) {
					int selected = currentMenu.selected;
					Display.setLanguage(Display.getLanguages()[selected][1]);
					return;
				}
				break;
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				// Only presses count, and each one sets exactly one direction, giving that arrow
				// 250 ms of pressed look and clearing the other.
				if (b == 0) {
					keyFlags = 0 ;
					if (virt == 52) {
						keyFlags |= 0x01 ;
						leftHold = 250 ;
						rightHold = 0 ;
					}
					if (virt == 54) {
						keyFlags |= 0x02 ;
						rightHold = 250 ;
						leftHold = 0 ;
					}
				}
				break;
			case 28:
			case 29:
				if (dismiss) {
					timeLimit = 0;
					return;
				}
				break;
			case 30:
				if (AdMenu.activeItem != null) {
					if (AdMenu.items != null) {
						int key = 0;
						if (b == 0)
							key = Display.getKeyCode(type);
						// Left and right keys wrap the wanted entry around the list: left from
						// entry 0 goes to the last one. They are ignored while a message is shown
						// (shownIndex below 0).
						if (AdMenu.shownIndex >= 0) {
							if (key == 52) {
								if (--AdMenu.selectedIndex < 0)
									AdMenu.selectedIndex = AdMenu.items.length - 1;
							} else if (key == 54)
								if (++AdMenu.selectedIndex > AdMenu.items.length - 1)
									AdMenu.selectedIndex = 0;
						}
					}
					// Every key also reaches the displayed item, and that is how it produces the
					// command tick reads back through update.
					AdMenu.activeItem.handleKey(type,b);
				}
				return;
			case 31:
			case 32:
			case 33:
			case 35:
			case 36:
				if (licence.active && !licence.hidden) {
					if(licence.menu != null)
						licence.menu.handleKey(type,b);
				}
				return;
			case 34:
				// Soft key type 9 during play sets request bit 0x4, which the next tick turns into
				// screen 5 (or screen 14 on screen 40).
				if (b==3 && type==9) {
					stats.softKeyState |= 4;
					return;
				}
				stats.handleKey(type,b);
				return;
			case 37:
			case 39:
			case 41:
				return;
			case 38:
				MenuScreen.handleKey(type,b);
				return;
			case 40: {
				if (b==3 && type==9) {
					world.flags |= 4;
					return;
				}
				GameWorld ls = this.world;

				// While the world is in state 3, keys go to the Hud prompt only; steering is read
				// only in state 2.
				if (ls.state == 3) {
					Hud.handleKey(type,b);
					return;
				}

				virt = Display.getKeyCode(type);
				// Pressing one steering key clears the other, releasing either clears both, and
				// inputChanged tells the world to reread them. The brake key holds braking only
				// while it is down.
				if (ls.state == 2) {
					if (b == 0) {
						switch(virt) {
							case 52:
								ls.leftPressed = true ;
								ls.rightPressed = false ;
								ls.inputChanged = true ;
								break;
							case 54:
								ls.rightPressed = true;
								ls.leftPressed = false ;
								ls.inputChanged = true ;
								break;
							case 56:
								ls.playerCar.braking = true;
								break;
							default:
								break;
						}
					} else if (b == 1) {
						switch (virt) {
							case 52:
							case 54:
								ls.inputChanged = true ;
								ls.rightPressed = false ;
								ls.leftPressed = false;
								break;
							case 56:
								ls.playerCar.braking = false;
								break;
							default:
								break;
						}
					}

					// debug keys
					if ((ls.flags & 0x1) != 0 && b == 0) {
						if (type == 49)
							ls.progress += Math.max(ls.goal/4,1);
						if (type == 51)
							ls.playerCar.damage = 0;
						if (type == 55)
							ls.timer += 10000;
					}
				}
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Answers whether a numbered menu feature is available; every id not listed returns false.
	 */
	public final boolean isEnabled(int mode)
	{
		switch(mode) {
			case 42:
				if (language == -1)
					return true;
				return false;
			case 43:
				return allowX;
			case 44:
				return true;
			case 45:
				return licence.request(3);
			case 46:
				return licence.request(5);
			case 47:
			case 48:
				return false;
			case 49:
				// Feature 49 is offered only in sequence play on the first stage of a part whose
				// started bit is still clear; stages 0, 8 and 21 start parts 0, 1 and 2.
				if (toPart(stats.stage) >=0 && trackMode == 0 ) {
					if ( ( progressFlags & 0x1 ) == 0 && toPart(stats.stage) == 0)
						return true;
					else if ( ( progressFlags & 0x2 ) == 0 && toPart(stats.stage) == 1)
						return true;
					else if ( ( progressFlags & 0x4 ) == 0 && toPart(stats.stage) == 2)
						return true;
					return false;
				}
				return false;
			case 50:
				if (toFlag(stats.stage) >= 0)
					return true;
				return false;
			case 51:
				return false;
			case 52:
			case 53:
				if ( !isOnFootStage(world.selectedLevel))
					return true;
				return false;
			case 54:
				return true;
			case 55:
				return false;
			default:
				return false;
		}
	}

	/**
	 * Maps the first stage of each of the three parts (0, 8, 21) to the part index 0, 1 or 2, and
	 * every other stage to -1.
	 */
	private static int toPart(int stage) {
		if (stage == 0)
			return 0 ;
		if (stage == 8)
			return 1 ;
		if (stage == 21)
			return 2 ;
		return -1 ;
	}

	/**
	 * Maps the three ending stages 29, 28 and 27 to codes 4, 5 and 6, and any other stage to -1;
	 * handleCommand picks one of these stages by rating after stage 26.
	 */
	private static int toFlag(int stage) {
		if (stage == 29)
			return 4 ;
		if (stage == 28)
			return 5 ;
		if (stage == 27)
			return 6 ;
		return -1 ;
	}

	/**
	 * Draws a menu screen: first a background chosen by the menu kind, then the menu itself, then
	 * any overlay that belongs to the screen.
	 */
	public final void paintMenu(int state,Graphics graphics,MenuItem mBackground){
		int width = Display.getWidth();
		int height = Display.getHeight();

		int type = mBackground.kind;

		// Kinds 4 and 5 get a plain white screen; layout centres their box instead of filling the
		// screen.
		boolean blank = isBlank(mBackground);

		if (blank) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, width, height);
		} else {
				if (type == 3 || type==10 ) {
					graphics.setColor(0x0);
					graphics.fillRect(0,0,width,height);
				} else if (type==9) {
					graphics.setColor(0x0);
					graphics.fillRect(0, 0, width, height);
					graphics.setColor(0xf3efe5);

					// Kind 9 draws a frame from the sprite set 2: parts 7 and 8 are tiled down the
					// left and right edges, 1 and 2 are the top corners with 3 tiled between them,
					// 4 and 5 are the bottom corners with 6 tiled between them, and 0 sits in the
					// middle. The clips keep the tiled pieces from covering the right corners.
					Sprite[] frameParts = SceneLoader.getSprites(2);
					graphics.fillRect(frameParts[7].getWidth(),0,width-(frameParts[7].getWidth()<<1),height);
					frameParts[0].paint(graphics, width >> 1, height >> 1);
					for (int ia = 0; ia < height; ia += frameParts[7].getHeight()) {
						frameParts[7].paint(graphics, 0, ia);
						frameParts[8].paint(graphics, width, ia);
					}
					frameParts[1].paint(graphics, 0, 0);
					int left = frameParts[1].getWidth();
					int right = width - frameParts[2].getWidth();
					graphics.setClip(left,0,right-left, height);
					for (int ia = left; ia < right; ia += frameParts[3].getWidth())
						frameParts[3].paint(graphics, ia, 0);
					graphics.setClip(0, 0, width, height);
					frameParts[2].paint(graphics, width, 0);

					frameParts[4].paint(graphics, 0, height);
					left = frameParts[4].getWidth();
					right = width - frameParts[5].getWidth();
					graphics.setClip(left,0,right-left, height);
					for (int ia = left; ia < right; ia += frameParts[6].getWidth())
						frameParts[6].paint(graphics, ia, height);
					graphics.setClip(0, 0, width, height);
					frameParts[5].paint(graphics, width, height);

				} else {
					paintBackground(graphics);
				}

		}
		// Kind 8 is painted over whatever background came before: a black screen with a logo
		// header and a strip tiled from sprite 7 below it, which starts logoSize + 5 px from the
		// top.
		if (type == 8) {
			Sprite[] theSprite = SceneLoader.getSprites(0);
			int logoSize = theSprite[0].getHeight();

			graphics.setColor(0x0);
			graphics.fillRect(0, 0, width, height);
			theSprite[1].paint(graphics, width >> 1, logoSize);

			theSprite[3].paint(graphics, width, 5);

			graphics.setColor(0x0);
			graphics.fillRect(0, 5, width, logoSize);

			theSprite[0].paint(graphics, width >> 1, 5 + (logoSize >> 1));

			int offsetY = logoSize + 5;
			theSprite[5].paint(graphics, 0, offsetY);

			int x = theSprite[5].getWidth();
			graphics.setClip(x,0,width - theSprite[6].getWidth(),height);
			for (; x < width; x += theSprite[7].getWidth())
				theSprite[7].paint(graphics, x, offsetY);
			graphics.setClip(0, 0, width, height);
			theSprite[6].paint(graphics, width, offsetY);
		}

		mBackground.paint(graphics);

		// On screen 10 the Hud overlay is the last layer, and on screen 0 the message box replaces
		// the page arrows.
		if (state == 10) {
			Hud.paintOverlay(graphics);
			return;
		}

		if (state == 0 && overlayItem != null) {
			overlayItem.paint(graphics);
			return;
		}

		switch(state) {
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				// The page arrows show frame 1 while their hold timer runs and frame 0 otherwise.
				if (MenuItem.leftKey != null) {
					if(leftHold>0) MenuItem.leftKey.setAnimation(1, 1, true) ;
					else MenuItem.leftKey.setAnimation(0, 1, true);
					MenuItem.leftKey.paint(graphics,MenuItem.leftKey.getWidth(),MenuItem.leftKey.getHeight());
				}

				if (MenuItem.rightKey != null) {
					if (rightHold>0) MenuItem.rightKey.setAnimation(1, 1, true) ;
					else   MenuItem.rightKey.setAnimation(0, 1, true);
					MenuItem.rightKey.paint(graphics,Display.getWidth()-MenuItem.rightKey.getWidth(),MenuItem.rightKey.getHeight());
				}

				if (state == 21) {
					titleFont.drawString(graphics,label, Display.getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
				} else if(state == 22) {
					titleFont.drawString(graphics,label, Display.getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
				} else if(state == 23) {
					titleFont.drawString(graphics,label, Display.getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
				} else if(state == 24) {
					titleFont.drawString(graphics,label, Display.getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
				} else if(state == 25) {
					titleFont.drawString(graphics,label, Display.getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
				}

				break;
			default:
				break;
		}
	}

	private static void paintBackground(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, Display.getWidth(), Display.getHeight());
	}

	/**
	 * Applies a menu command. Cases that break (1, 6 and 15) fall through to saveState at the end;
	 * every other case returns and saves only if it does so itself.
	 */
	public final void handleCommand(int title)
	{
		switch( title ) {
			case 1:
				progressFlags |= 0x20000;
				break;
			// Unlock
			case 2:
				currentMenu.options[2] = 1 ;
				codeUnlocked = true ;
				stats.enableDebugKeys();
				world.enableDebugKeys();
				return;
			case 3:
			case 21: {
				// levelIndex 0 means a fresh run, so stats are reset and saved before the first
				// stage starts.
				if (levelIndex == 0) {
					GameStats2.resetAll();
					saveState();
				}

				selectStage(levelIndex);
				trackMode = 0;
				stats.trackMode = 0;
				startLevel();
				return;
			}
			case 4:
				Game.sessionStats.pending = true;
				return;
			case 6:
			case 15: {
				GameStats2.commitRound(trackMode);
				// Once the combined stat reaches 35, or stat 19 reaches 25, a permanent progress
				// flag is set that drives the menu texts in getLabel and isEntryShown.
				int total = GameStats2.getStat(0,false) + GameStats2.getStat(1,false);
				if (total >= 35)
					progressFlags |= 0x1000;

				int rank = GameStats2.getStat(19,false);
				if (rank >= 25)
					progressFlags |= 0x2000;

				if (trackMode == 0) {
					// Sequence play moves on to stage + 1. Reaching 27 picks the ending stage by
					// rating instead: 0 gives 29, 1 gives 28 and 2 gives 27. Stages 27 and above
					// leave levelIndex unchanged.
					if (stats.stage < 27) {
						levelIndex = stats.stage+1;
						if (levelIndex == 27) {
							int c1 = GameStats2.getRating();
							if (c1 == 0)
								levelIndex = 29;
							else if (c1 == 1)
								levelIndex = 28;
							else if (c1 == 2)
								levelIndex = 27;
						}
					}
					// maxLevel opens the stage just finished, capped at 26. For example, finishing
					// stage 5 sets levelIndex 6 and raises maxLevel to at least 5, and an ending
					// stage such as 29 still leaves it at 26.
					maxLevel = Math.min(26, Math.max(maxLevel, levelIndex-1));
				}
				break;
			}
			case 7:
			case 16:
			case 29:
				startLevel();
				return;
			case 9: {
				// Stages run by GameStats are simply resumed. For world stages, the player's
				// checkpoint goes back to 0, steering is cleared and bit 0x2 makes the next tick
				// rebuild the soft keys.
				if(isOnFootStage(stats.stage)) {
					stats.resume();
					return;
				}
				GameWorld ls = this.world;
				if (ls.playerCar != null)
					ls.playerCar.setCheckpoint(0);
				ls.leftPressed = false;
				ls.rightPressed = false;
				ls.flags |= 2;
				return;
			}
			case 10:
			case 31:
				// Command 31 reads option 0 and command 10 reads option 2, the slots fillItem
				// fills with the sound state for menus 4 and 10. A sample sound confirms the
				// change.
				setSound( currentMenu.options[(title==31)?0:2] != 0);
				Display.playSound(131076,1);
				return;
			case 11:
			case 13:
			case 32:
			case 34:
				// Command 34 reads option 3 and the others read option 5, matching the vibration
				// slots fillItem fills for menus 4 and 10. A 200 ms vibration confirms the change,
				// and the settings record is written.
				Display.setVibration( currentMenu.options[(title==34)?3:5]!=0 );
				Display.vibrate(200);
				save();
				return;
			case 12:
			case 33:
			case 36:
				resetAll(false);
				return;
			case 23: {
				int level = currentMenu.selected;
				// Without the unlock, the list selection is clamped to maxLevel, so picking 9 with
				// maxLevel 4 starts stage 4.
				if (  !codeUnlocked ) {
					level = Math.min(this.maxLevel,level);
				}

				selectStage(level);
				trackMode = 1;
				stats.trackMode = 1;
				startLevel();
				return;
			}
			case 35:
				language = currentMenu.selected;
				// Picking the default language changes nothing here, and save is skipped too.
				if (language != Display.getDefaultLanguage()) {
					device.setLanguage(language);
					save();
					Hud.reload();
				}
				return;
			case 38:
				setSound(true);
				return;
			case 39:
				setSound(false);
				return;
			case 40:
				language = currentMenu.selected;
				device.setLanguage(language);
				Hud.reload();
				save();
				return;
			default:
				return;
		}
		saveState();
	}

	/**
	 * Both engines receive the stage so that startLevel, the menus and onLoad agree on which one
	 * is in play.
	 */
	private void selectStage(int stage) {
		stats.stage = stage;
		this.world.selectedLevel = stage;
	}

	private void startLevel() {
		if(isOnFootStage(stats.stage))
			stats.startGame();
		else
			world.startGame();
	}

	/**
	 * False only for the ten listed stages, which run in GameWorld; every other stage, including
	 * negative ones, runs in GameStats.
	 */
	private static boolean isOnFootStage(int stage) {
		if (stage == 2 || stage == 4 || stage == 6 || stage == 10 || stage == 13 || stage == 15 || stage == 17 || stage == 20 || stage == 21 || stage == 25 )
			return false ;
		return true ;
	}

	/**
	 * Returns the text for a menu entry. Most cases only substitute or format the text index given
	 * by the caller; title 0, id 10 yields null.
	 */
	public final String getLabel(int title,int index,int id)
	{
		// With the full version, entry 0 of menu 3 shows text 335 instead of the given one.
		if (title == 3) {
			if(id == 0 && fullVersion)
				index = 335;
		} else if (title == 0) {
			if (id == 3) {
				if (levelIndex == 0)
					return Display.getText(6);
				else
					return Display.getText(7);
			}
			else if (id == 0)
				return licence.getText();
			else if (id == 10) {
				return null ;
			}
		} else if (title == 15 && index!=-1 ) {
			// Stage-list entries get a 1-based number prefix, and ids beyond maxLevel show text 49
			// instead of their name until the unlock; a negative id gets no prefix.
			String prefix = new StringBuffer().append(Integer.toString(id+1)).append(" ").toString();
			if (id < 0 ) prefix = "";
			if ( !codeUnlocked && id > maxLevel )
			return new StringBuffer().append(prefix).append(Display.getText(49)).toString();
			return new StringBuffer().append(prefix).append(Display.getText(index)).toString();
		} else if (title==16) {
			if (id == 0) {
				int level = toPart(stats.stage) +1;
				// The part number shown is 1-based, so stage 8 reads as part 2.
				return Display.format(Display.getText(index),new String[] { Integer.toString(level) });
			}

		} else if (title == 22) {
			if (id == 0 ) {
				// The arguments are the current value and its threshold given twice; 25 and 35 are
				// the same thresholds handleCommand uses to set flags 0x2000 and 0x1000.
				return Display.format(
						Display.getText(index),new String[] { Integer.toString(GameStats2.getStat(19,false)), Integer.toString( 25 ) , Integer.toString(25)})
				;
			}
		} else if (title == 21) {
			if (id == 0 ) {
				return Display.format(
					Display.getText(index),new String[] { Integer.toString(GameStats2.getStat(0,false) +GameStats2.getStat(1,false)), Integer.toString( 35 ) , Integer.toString(35)})
				;
			}
		}

		return Display.getText(index);
	}

	public final void fillItem(int title,MenuItem menu,int index)
	{
		// Index 1 fills the statistics menus 19 and 27: one row of label and value pairs in two
		// columns with widths 80 and 20, and the column arrays are allocated once per menu size.
		if (index == 1) {
			switch(title) {
				case 19:
				case 27: {
					String[] steps = new String[] {
						Display.getText(54), Integer.toString(GameStats2.getStat(0,false)),
						Display.getText(55), Integer.toString(GameStats2.getStat(1,false)),
						Display.getText(56), Integer.toString(GameStats2.getStat(2,false)),
						Display.getText(57), Integer.toString(GameStats2.getStat(19,false)),
						Display.getText(58), Integer.toString(GameStats2.getStat(20,false)),
						Display.getText(59), Integer.toString(GameStats2.getStat(21,false)),
						Display.getText(60), Integer.toString(GameStats2.getStat(7,false)),
						Display.getText(61), Integer.toString(GameStats2.getStat(8,false)),
						Display.getText(62), Integer.toString(GameStats2.getStat(9,false)),
						Display.getText(63), Integer.toString(GameStats2.getStat(10,false)),
						Display.getText(64), Integer.toString(GameStats2.getStat(11,false)),
						Display.getText(65), Integer.toString(GameStats2.getStat(12,false)),
						Display.getText(66), Integer.toString(GameStats2.getStat(13,false)),
						Display.getText(67), Integer.toString(GameStats2.getStat(14,false)),
						Display.getText(68), Integer.toString(GameStats2.getStat(16,false)),
						Display.getText(69), Integer.toString(GameStats2.getStat(17,false)),
						Display.getText(70), Integer.toString(GameStats2.getStat(18,false))
					};
					int[] widths = {80, 20 };
					int[] aligns = {2, 6 };

					menu.setText(0,6,null,null,-1);
					if (menu.columnWidths==null) {
						menu.columnWidths = new int[menu.count][] ;
						menu.columnAligns = new int[menu.count][] ;
						menu.columnTexts = new String[menu.count][] ;
						menu.columnImages = new Image[menu.count][] ;
					}
					if (menu.columnSprites == null)
						menu.columnSprites = new Sprite[menu.count][] ;
					menu.columnWidths[0] = widths;
					menu.columnAligns[0] = aligns;
					menu.columnTexts[0] = steps;
					menu.columnImages[0] = null ;
					menu.columnSprites[0] = null;
					break;
				}
				default:
					break;
			}
			return;
		}
		// Index 2 copies the current sound state (0 for off, 1 otherwise) and the vibration state
		// into the option slots the sound and vibration commands read back.
		if (index == 2) {
			int level = Display.getSoundMode() == 0 ?  0 : 1;
			switch(title) {
				case 0:
					// Coming back from the link screen preselects entry 7 of the main menu.
					if (lastMode == 30) {
						menu.setSelected(7);
						return;
					}
					break;
				case 4:
					menu.options[0] = level;
					level = Display.isVibrationOn() ? 1 : 0;
					menu.options[3] = level;
					return;
				case 10:
					menu.options[2] = level;
					level = Display.isVibrationOn() ? 1 : 0;
					menu.options[5] = level;
					return;
				case 14:
					// Coming back from any of the pages 21..25 preselects entry 2 of menu 14.
					if (lastMode==24 || lastMode ==23 || lastMode==22 || lastMode == 21 || lastMode==25) {
						menu.setSelected(2);
					}
					break;
				default:
					break;
			}
		}
	}

	public final boolean isVisibleKey(int index)
	{
		// Entries 8 and 9 are hidden when only one language exists, and entry 8 also once a
		// language has been chosen.
		if (index==8 || index == 9) {

			if (index==8 && language != -1 )
				return false;

			if (Display.getLanguages().length == 1) {
				return false;
			}
		}

		return true ;
	}

	/**
	 * True only for entries 0 and 2 of category 1 and entry 2 of category 11.
	 */
	public static boolean isModeKey(int index,int category) {
		if (category == 1) {
			if (index ==0 || index ==2 )
				return true ;
			return false ;
		} else if (category == 11 ) {
			if (index == 2)
				return true ;
			return false ;
		}

		return false ;
	}

	/**
	 * Maps a soft-key set to a label id, with 0 for none. Set 2 asks the running engine: GameStats
	 * supplies its own id, and the world gives 6 before it starts (state -1) and 0 after.
	 */
	public final int softKeyFor(int setId)
	{
		int id = 0;
		switch(setId) {
			case 0:
			case 1:
				id = 5;
				break;
			case 2:
				if (isOnFootStage(stats.stage))
					id = stats.getLabelId();
				else
					id = world.state == -1 ?  6 : 0 ;

				break;
			case 3:
				id = 5;
				break;
			case 4:
				id = 20;
				break;
			case 5:
				break;
			case 6:
				id = 5;
				break;
			case 9:
				id = 1;
				break;
			case 11:
				id = 1;
				break;
			default:
				break;
		}
		return id;
	}

	/**
	 * Loading happens in numbered steps: for title 2, event 0 prepares the world, 1 creates the
	 * car units, 2 reads the level file, 3 loads sprites once, 4 sets state 1 and 5 runs one 1000
	 * ms update. Stages run by GameStats hand every event to stats.loadStep instead.
	 */
	public final void onLoad(int title,int event)
	{
		switch(title) {
			case 0:
			case 1:
				SceneLoader.load(0);
				SceneLoader.load(2);
				SceneLoader.load(3);
				break;
			case 2:
				if (event == 0 )
				Hud.release();
				if(isOnFootStage(stats.stage)) {
					stats.loadStep(event);
					return;
				}
				GameWorld ls = this.world;
				if (event==0) {
					Hud.setLevel(ls.selectedLevel);
					ls.gameType = 0;
					ls.inputChanged = false;

					ls.particles = new int[20][6];
					for (int i = 0; i < 20; i++) {
						ls.particles[i][4] = 0;
					}

					// sine table built by rotating a fixed-point vector
					if (GameWorld.sineTable==null) {
						GameWorld.sineTable = new int[256];
						int sin = 0 ;
						int cos = 32768;
						int angle;
						for (angle = 0 ; angle < 128 ; angle++) {
							GameWorld.sineTable[angle] = (sin<<1);
							cos -= (sin*804)>>15;
							sin += (cos*804)>>15;
						}
						for ( ; angle < 256 ; angle++) {
							if (angle < 128)
								GameWorld.sineTable[angle] = GameWorld.sineTable[63-(angle-64)];
							else
								GameWorld.sineTable[angle] = -GameWorld.sineTable[angle-128];
						}
					}

				} else if (event==1) {
					ls.cars = new ArenaUnits(ls);
					ls.cars.reset();
				} else if (event==2) {
					try {
						// The file begins with one skipped byte and a table of 4-byte offsets, one
						// per level. The loop skips stage entries, reads this level's offset and
						// skips that many bytes past the entry; for stage 3 it skips 12 bytes and
						// reads the fourth int.
						DataInputStream in = Display.openLevel(131079);

						int stage = ls.selectedLevel;
						in.read();

						// skip the offset table and the preceding levels
						in.skip(stage<<2);
						in.skip(in.readInt());

						int cols = in.read();
						int rows = in.read();

						ls.trackMap = null;
						System.gc();

						ls.mapWidth = cols;
						ls.mapHeight = rows;
						// Each map cell spans 40 world units, so a 20x15 map gives an 800x600
						// world.
						ls.worldWidth = ls.mapWidth * 40;
						ls.worldHeight = ls.mapHeight * 40;

						ls.trackMap = new byte[ls.mapWidth* ls.mapHeight ];
						for (int i = 0 ; i < ls.mapWidth* ls.mapHeight ; i++) ls.trackMap[i] = -1;

						for (int j = 0 ; j < rows ; j++) {
							for (int i = 0 ; i < cols ; i++) {
								byte code = in.readByte();
								if ((ls.trackMap[j*ls.mapWidth+i]&255)!=code
										&& (i>=0&&i<ls.mapWidth&&j>=0&&j<ls.mapHeight)) {
									ls.trackMap[j*ls.mapWidth+i] = code;
								}
							}
						}

						// Four count bytes follow the map: path nodes, waypoints, buildings and
						// pickups. Then comes a short object count, and each object starts with a
						// type byte.
						int nodeCount = in.read();
						ls.waypoints = new int[in.read()][2];
						ls.buildings = new int[in.read()][8];
						ls.pickups = new int[in.read()][5];
						int countA = 0;
						int countB = 0;

						if (nodeCount>0)
							ls.checkpoints = new int[nodeCount][6];

						short objectCount = in.readShort();
						for (int i = 0 ; i < objectCount ; i++) {
							int objectType = in.read();

							switch(objectType)
							{
								case 0: // player start
									// Start values are tile coordinates turned into fixed point
									// with 9 fractional bits, carCount is clamped to 0..30, and
									// the time limit is stored in seconds and kept in ms.
									ls.startX = in.read()<<9;
									ls.startY = in.read()<<9;
									ls.startAngle = in.read();
									ls.playerIndex = in.read();

									ls.carCount = Math.max(0 , Math.min(in.read(),30));
									ls.enemyIndex = in.read();
									// enemyIndex is stored as a signed byte, so 255 becomes -1,
									// and -1 means "same as the start direction".
									if (ls.enemyIndex>127) ls.enemyIndex -= 256;
									if (ls.enemyIndex == -1)
									ls.enemyIndex = ls.startAngle;

									ls.timeLimit = in.read()*1000;
									ls.timer = ls.timeLimit;
									ls.gameType = in.read();
									ls.progress = 0;
									ls.goal = in.read();
									break;
								case 1: { // path node
									int x = in.read();
									int y = in.read();

									// Node numbers and links are 1-based in the file. A link of 0
									// takes the value of the first link, and after subtracting 1
									// an absent first link becomes -1.
									int idx = in.read()-1;
									int link0 = in.read();
									int link1 = in.read();
									int link2 = in.read();
									int link3 = in.read();

									if (link1 == 0) link1 = link0;
									if (link2 == 0) link2 = link0;
									if (link3 == 0) link3 = link0;

									ls.checkpoints[idx][0] = x;
									ls.checkpoints[idx][1] = y;
									ls.checkpoints[idx][2] = link0-1;
									ls.checkpoints[idx][3] = link1-1;
									ls.checkpoints[idx][4] = link2-1;
									ls.checkpoints[idx][5] = link3-1;
									break;
								}
								case 2: { // checkpoint
									int id = in.read();
									ls.waypoints[id][0] = in.read();
									ls.waypoints[id][1] = in.read();
									break;
								}
								case 3: { // building
									// The first four values become fixed point with <<9, and the
									// last two bytes are stored in columns 7 and 6, in that order.
									ls.buildings[countA][0] = in.read()<<9;
									ls.buildings[countA][1] = in.read()<<9;
									ls.buildings[countA][2] = in.read()<<9;
									ls.buildings[countA][3] = in.read()<<9;
									ls.buildings[countA][4] = in.read();
									ls.buildings[countA][5] = in.read();
									ls.buildings[countA][7] = in.read();
									ls.buildings[countA][6] = in.read();

									countA ++;
									break;
								}
								case 4: {
									ls.pickups[countB][0] = in.read()<<9;
									ls.pickups[countB][1] = in.read()<<9;
									ls.pickups[countB][2] = in.read()<<9;
									ls.pickups[countB][3] = in.read()<<9;
									ls.pickups[countB][4] = in.read();

									countB++;
									break;
								}
								default:
									throw new IllegalArgumentException(new StringBuffer().append("objectType == ").append(objectType).append(" not supported").toString());
							}
						}

						// link each node to its nearest neighbour up, right, down and left
						for (int i = 0 ; i < ls.checkpoints.length ; i++) {
							// Each node's four stored links are sorted into up, right, down and
							// left slots by the sign of dy and dx; a diagonal link can fill both a
							// vertical and a horizontal slot. In each slot the code keeps the node
							// that lies furthest in that direction: with links at y 3 and y 1 from
							// a node at y 5, up becomes the y 1 node.
							int[] path = new int[] {-1,-1,-1,-1};
							for (int j = 0 ; j < 4 ; j++)
							if (ls.checkpoints[i][j+2] != -1) {
								int idx = ls.checkpoints[i][j+2];
								int dx = ls.checkpoints[idx][0]-ls.checkpoints[i][0];
								int dy = ls.checkpoints[idx][1]-ls.checkpoints[i][1];
								if (dy < 0) {
									// up
									if (path[0]==-1)
									path[0] = idx;
									else {
									// replace
									if (ls.checkpoints[path[0]][1]>ls.checkpoints[idx][1])
											path[0] = idx;
									}

								} else if (dy>0) {
									if (path[2]==-1) path[2] = idx; else
									if (ls.checkpoints[path[2]][1]<ls.checkpoints[idx][1])
											path[2] = idx;
								}

								if (dx<0 ) {
									if (path[3]==-1) path[3] = idx; else
									if (ls.checkpoints[path[3]][0]>ls.checkpoints[idx][0])
											path[3] = idx;
								} else if (dx>0) {
									if (path[1]==-1) path[1] = idx; else
									if (ls.checkpoints[path[1]][0]<ls.checkpoints[idx][0])
											path[1] = idx;
								}
							}

							ls.checkpoints[i][2] = path[0];
							ls.checkpoints[i][3] = path[1];
							ls.checkpoints[i][4] = path[2];
							ls.checkpoints[i][5] = path[3];
						}

						in.close();

					} catch(IOException ioe) {

					}
				}
				else if (event==3) {
					// Sprites are loaded only on the first pass; the loaded flag keeps later level
					// loads from loading them again.
					if (!ls.loaded) {
						ls.loadSprites(true);
						ls.loaded = true ;
					}
				} else if (event==4) {
					ls.needsReload = true;
					ls.setState(1);
				} else if(event==5) {
					ls.update(1000);
				}

				System.gc();
				return;
			// Trial
			case 3:
				// Licence steps: event 0 asks whether activation is allowed, event 1 activates the
				// licence when it is, and event 4 reloads the Hud texts.
				if ( event == 0 ) {
					allowX = this.licence.request(2);
				} else if (event == 1 && allowX) {
					licence.activate();
				} else if (event==3) {
					int[] codeList = {
					65544,
					65545,
					65546,
					65547,
					131072,
					65548,
					131073,
					131074,
					131075
					};
				}
				else if (event == 4) {
					Hud.reload();
				}

				break;
			case 4:
				if (event==0) {
					image = Assets.loadImage(131088,0,1024);
				} else if (event==1 && sprite == null) {
					sprite = new Sprite(Assets.load(131100,false),false);
				}
				break;
			case 5:
				break;
			case 6:
				MenuScreen.loadStep(event);
				break;
			case 9:
				break;
			case 11:
				Hud.init(textFont);
				break;
			default:
				break;
		}

	}

	public final void onUnload(int title,int event)
	{
		switch(title) {
			case 0:
				// Events 1 and 7 keep scene 0 loaded; any other unload of title 0 releases it.
				if (event == 1 || event == 7)
					break;
				SceneLoader.unload(0);
				break;
			case 2:
				Hud.unload();
				break;
			case 4:
				image = null;
				sprite.release();
				sprite = null;
				break;
			case 6:
				MenuScreen.unload();
				break;
			case 9:
				break;
			default:
				break;
		}
	}

	/**
	 * Screens 30 and 33 report 100 and every other screen 0.
	 */
	public static int getCoolDown(int mode)
	{
		switch(mode) {
			case 30:
			case 33:
				return 100;
			default:
				return 0;
		}
	}

	/**
	 * Indexes 49 and 0 report 5 and everything else 75.
	 */
	public static int getDelay(int index)
	{
		if (index == 49 || index == 0) {
			return 5 ;
		}

		return 75;
	}

	public final void setPaused(int mode,boolean paused)
	{
		// Pausing stops the sound and forgets the track, so updateMusic starts it again on the
		// next transition; only mode 45 passes the current stage to the Hud.
		if (paused) {
			int stage = -1 ;
			if (mode == 45) {
				stage = stats.stage;
			}

			Hud.setPausedStage(stage);

			Display.stopSound();
			musicTrack = -1;
		}
		else {
			Game.sessionStats.reset();
		}
	}

	public final void setMenu(int mode,int op)
	{
		switch(mode) {
			case 30:
				if (op == 1) {
					// The resource starts with a count byte len, followed by len groups of four
					// ints, stored transposed into ids[4][len]. With len 2, eight ints are read,
					// and the second group fills ids[0..3][1].
					byte[] data = Display.loadResource(131082);

					ByteArrayInputStream bar = new ByteArrayInputStream(data);
					DataInputStream dar = new DataInputStream(bar);
					try {
						byte len = dar.readByte();

						AdMenu.ids = new int[4][len];
						for (int j = 0 ; j < len ; j++) for (int i = 0 ; i < 4 ; i++) {
							AdMenu.ids[i][j] = dar.readInt();
						}
						dar.close();
						bar.close();
					} catch (IOException ioe) {}
					 Display.addSoftKey(34,375,null, 0);
					 Display.addSoftKey(Game.BACK,414,null, 0);
					 String[] titles = AdMenu.parseLinks();
					 // The link menu is built from the four id rows in the order 1, 3, 0, 2,
					 // together with the titles parsed from the links and the two soft keys added
					 // just above.
					 AdMenu.buildMenu(AdMenu.ids[1],AdMenu.ids[3],AdMenu.ids[0],AdMenu.ids[2],titles,34,5);
				}

				break;
			case 33:
				if ( op == 1 ) {
					licence.request(4);
					licence.activate() ;
				}
				break;
			default:
				break;
		}
	}

	private static void setSound(boolean on) {
		Display.setSoundMode(on?3:0);
	}

	/**
	 * Picks the music for a screen: one track for the listed menu screens, two stage-dependent
	 * tracks for screen 34, one track for screen 40, and silence for everything else.
	 */
	private void updateMusic(int mode) {
		if (linkOpened && (mode==30 || previousScreen==30) ) {

			return ;}

		int k  = -1;
		switch(mode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 27:
			case 29:
			case 37:
			case 38:
			case 39:
			case 41:
			case 65536:
				k=65544;
				break;
			case 34:
				if (!resumePending)
				if (stats.stage != 0 && stats.stage != 3 && stats.stage != 5 && stats.stage != 11 && stats.stage != 12 && stats.stage != 18 && stats.stage != 19 && stats.stage < 27) {
					k=65546;
				} else {
					k=65545;
				}
				break;
			case 40:
				if (!resumePending)
				k=65547;
				break;
			default:
				break;
		}
		if (k==-1) {
			Display.stopSound();
		} else if (k!= musicTrack) {
			Display.playSound(k,-1);
		}
		musicTrack = k;
	}

	/**
	 * The record is laid out as byte 0 = language and byte 2 = vibration flag; the
	 * constructor reads it in the same layout.
	 */
	private void save() {
		byte[] data = new byte[4];
		data[0] = (byte)language;

		data[2] = (byte)(Display.isVibrationOn()?1:0);

		Display.writeRecord("settings",data,1);
	}

	/**
	 * Clears all progress except flag 0x20000. Only a user reset (reset false) also turns
	 * vibration off and writes the settings record; the constructor's call leaves the settings
	 * alone.
	 */
	private void resetAll(boolean reset) {
		progressFlags &= 0x20000;
		levelIndex = 0;
		maxLevel = -1;

		GameStats2.resetAll();

		if(!reset) {
			Display.setVibration(false);
			save();
		}

		saveState();
	}

	private void saveState() {
		// After the unlock nothing is written, so the last record saved before the unlock is what
		// loadState finds on the next start.
		if (!codeUnlocked) {
			ByteArrayOutputStream bis = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bis);
			try {
				// The field order here is the order loadState reads back, followed by the
				// GameStats2 and Hud blocks.
				dos.writeInt(progressFlags);
				dos.writeInt(maxLevel);
				dos.writeInt(levelIndex);
				GameStats2.save(dos);
				Hud.save(dos);
				dos.close();
				Display.writeRecord("gamedata", bis.toByteArray(), 0);
			} catch (IOException e) {}
		}
	}

	/**
	 * The read order must match saveState: flags, maxLevel, levelIndex, GameStats2, Hud. Returns
	 * false on a missing or short record, and the constructor then resets.
	 */
	private boolean loadState() {

		byte[] data;
		if ( (data = Display.readRecord("gamedata")) != null ) {

			try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			progressFlags = dis.readInt();
			maxLevel = dis.readInt();
			levelIndex = dis.readInt();
			GameStats2.load(dis);
			Hud.load(dis);
			} catch(IOException ioe) {
			return false ;
			}

			return true;
		}
		return false ;
	}

	/**
	 * Makes the next tick return 0 before any other screen logic runs.
	 */
	public final void resume() {
		pendingBack = true ;
	}

	private static boolean isBlank(MenuItem mBackground) {
		if (mBackground.kind == 4 || mBackground.kind==5)
			return true;
		return false;
	}

	/**
	 * Decides whether entry option of menu level is added; any pair not listed is shown.
	 */
	private boolean isEntryShown(int level,int option) {
		switch(level) {
			case 0:
				if (option == 1) {
					// Entries 1 and 7 of the main menu take turns: 1 is shown until command 1 sets
					// flag 0x20000, and 7 after that, both only when property 5 was present at
					// construction.
					if(extraMenuEnabled && (progressFlags & 0x20000) == 0) return true;
					return false  ;
				}
				else if (option == 7) {
					if(extraMenuEnabled && (progressFlags & 0x20000) != 0) return true;
					return false  ;
				}
				else if (option == 4) {
					// The stage-list entry appears once a stage is open (maxLevel 0 or more) or
					// after the unlock.
					if (maxLevel < 0 && !codeUnlocked)
					return false;
					return true ;
				}
				else if (option == 5) {
					return false ;
				}
				else if (option== 0) {
				return licence.getText() != null ;
				}
				else if (option == 10) {
				return false ;
				}
				else if (option == 2) {
				return false ;}
				break;
			case 4:
				if (option == 0) return true ;
				else if (option == 1) return false ;
				else if (option == 3) return true ;
				else if (option == 2) return false ;
				else if (option == 4) {
				return Display.getLanguages().length > 1;
				}
				break;
			case 10:
				if (option==2)
				return true;
				else if (option==3)
				return false;
				else if (option==5)
				return true;
				else if (option==4)
				return false;

				break;
			case 14:
				if (option==2) return true;
				break;
			case 16:
				// Menu 16 shows the one row that belongs to the current part, and menu 20 the one
				// row that belongs to the current ending.
				if (option == 1)
				return toPart(stats.stage) == 0 ;
				else if (option == 2)
				return toPart(stats.stage) == 1 ;
				else if (option == 3)
				return toPart(stats.stage) == 2 ;
				break;
			case 20:
				if (option == 0)
				return toFlag(stats.stage) == 4 ;
				else if (option == 1)
				return toFlag(stats.stage) == 5 ;
				else if (option == 2)
				return toFlag(stats.stage) == 6 ;
				break;
			case 21:
				// Menus 21 to 25 each hang on one flag: entry 0 is shown before it is set, entries
				// 1 and 3 after, and entry 2 never.
				if (option == 0)
				return (progressFlags & 0x1000) == 0 ;
				else if (option == 1 || option == 3)
				return (progressFlags & 0x1000) != 0 ;
				else if (option == 2) return false ;
				break;
			case 22:
				if (option == 0)
				return ( (progressFlags & 0x2000) == 0) ;
				else if (option == 1 || option == 3)
				return ( (progressFlags & 0x2000) != 0) ;
				else if (option == 2) return false ;
				break;
			case 23:
				if (option == 0)
				return ( (progressFlags & 0x4000) == 0) ;
				else if (option == 1 || option == 3)
				return ( (progressFlags & 0x4000) != 0) ;
				else if (option == 2) return false ;
				break;
			case 24:
				if (option == 0)
				return ( (progressFlags & 0x8000) == 0) ;
				else if (option == 1 || option == 3)
				return ( (progressFlags & 0x8000) != 0 ) ;
				else if (option == 2) return false ;
				break;
			case 25:
				if (option == 0)
				return ( (progressFlags & 0x10000) == 0) ;
				else if (option == 1 || option == 3)
				return ( (progressFlags & 0x10000) != 0) ;
				else if (option == 2) return false ;
				break;
			default:
				break;
		}
		return true ;
	}

	public final void buildItem(int title,MenuItem menu,int type,int page,int _index)
	{
		// Language menus get one row per available language, styled 40 for menu 8 and 35 for menu
		// 9; the statistics menus always get 16 rows.
		if (title == 8 || title==9) {
			String[][] table =  Display.getLanguages();
			menu.setup(type,table.length,_index);
			int style = (title==8)?40:35;
			for (int i = 0 ; i < table.length ; i++) {
				menu.setText(i , 0, table[i][0],null,style);
			}

		} else if (title == 19 || title == 27 ) {
			menu.setup(1,16,0);
			return ;
		} else {
			menu.setup(type,page,_index);
		}
	}

	public final void setLabel(MenuItem menu,String label,Sprite bkgd,int type)
	{
		// A title sprite replaces the text caption. Kind 8 menus get neither, and hasTitleSprite
		// stays true once any sprite was given.
		String text = bkgd==null?label:null;

		if (menu.kind != 8) {
			menu.setCaption(
				text,
				null,
				type
			);

			menu.hasTitleSprite = menu.hasTitleSprite||bkgd!=null;
			menu.titleSprite = bkgd;
		}
	}

	public static void setImageLabel(MenuItem gui,String text,Image c,int type)
	{
		gui.setCaption(c==null?text:null, c, type);
	}

	public final void setValue(MenuItem menu,int displayId,int _index)
	{
		menu.values[_index] = displayId;
	}

	public final void addEntry(int cat,MenuItem gui,int m,int displayId,String a,Sprite buff,Image[] b1,int type)
	{
		// Hidden entries get no text, but the delay and lock settings below are still applied by
		// entry index.
		boolean key = isEntryShown(cat,m);
		if (key) {
			if (buff != null) {
				gui.setText(m,displayId,a,null,type );
				gui.icons[m] = buff;

			} else gui.setText(m,displayId,a,b1,type);
		}
		// Main-menu entry 1 gets two 500 ms delays and returns before the lock check.
		if (cat == 0 && m== 1) {
			int[] delays = new int[] { 500, 500 };
			if (gui.delays == null)
				gui.delays = new int[gui.count][];
			gui.delays[m] = delays;
			return;
		}
		// In the stage list, entries beyond maxLevel are marked locked until the unlock.
		if (cat == 15 && codeUnlocked == false && m>this.maxLevel) {
			gui.locked[m] = 1 ;
		}
	}

	public final void addRow(int cat,MenuItem gui,int m,String a,Sprite buff,Image[] b1, String[] subText,Sprite buff2,Image[] b2,int type)
	{
		boolean key = isEntryShown(cat,m);
		if (key) {
			 // Rows with sprites get no images; the sub-sprite's extent can widen the row's extent
			 // but never shrink it.
			 if (buff==null && buff2==null) {
				 gui.setRow(m,a,b1,subText,b2,type);
				 return ;
			 }
			 gui.setRow(m,a,null, subText, null,type);

			 gui.extents[m] = Math.max(gui.extents[m],buff2!=null?buff2.extent():0);

			 gui.icons[m] = buff;
			 gui.subIcons[m] = buff2;
		}
	}

	public static void setMode(MenuItem gui,int type)
	{
		gui.setMode(type);
	}

	/**
	 * Sets the menu bounds. Blank kinds are sized to their content and centred above the soft
	 * keys, kind 8 takes the lower half of the screen, kind 9 sits inside the frame edges, and
	 * other kinds fill the screen.
	 */
	public final void layout(int mode,MenuItem menu)
	{
		int width = Display.getWidth();
		int height= Display.getHeight();
		int x = 0;
		int y = 0;
		int w = width;
		int y2= height;
		int type = menu.kind;
		if (isBlank(menu)) {
			int available = height - Display.getSoftKeyHeight() ;
			// A first pass at unlimited height measures the content. The width then becomes the
			// larger of the title width and the content width less the gap between the widest
			// entry and the largest item bound, plus 8 when framed.
			menu.setSize(width,Integer.MAX_VALUE,true);

			int titleWidth = 0;
			if (!menu.hideTitle)
				titleWidth = Math.max(0,menu.titleWidth + menu.titlePadding);

			int offsetTitle = 0;

			for (int i = 0 ; i < menu.count ; i++) {
				offsetTitle = Math.max(offsetTitle,menu.itemBounds[(i<<2) + 2 ]  );
			}
			w = Math.max(titleWidth,menu.contentWidth-(menu.widestEntry-offsetTitle));

			if (menu.framed) w += 8;

			menu.setSize(w,available,true);

			// visible height is rounded down to whole lines or pages
			int visible = Math.min(menu.contentHeight,menu.maxHeight);
			if (menu.layout == 1) {
				int sh = menu.lineHeight+4;
				// The visible height is rounded down to whole rows. For example, lineHeight 16
				// gives 20 px rows, so 130 px of content shows 120.
				visible = (visible/sh)*sh;
			} else if (menu.layout == 0) {
				int page = menu.pageHeight;
				visible = (visible/page)*page;
			}

			// The box height is the full height minus the content that does not fit, so scrolling
			// rows stay inside the box.
			y2 = menu.totalHeight - (menu.contentHeight-visible);
			if (menu.framed) y2 += 8;

			x = (width-w)>>1;
			y = (available-y2)>>1;
		} else if (type ==8 ) {
			y = height>>1;
			y2 = height - y;
		} else if (type == 9) {
			Sprite edge = SceneLoader.getSprites(2)[3];
			y = edge.getHeight() - edge.getAnchorY();
			y2= height - y-(edge.getHeight() - edge.getAnchorY());
		}
		if (mode==10) {
			// Screen 10 shortens the menu by the Hud height plus an eighth of the screen, leaving
			// room for the Hud overlay paintMenu draws.
			y2-=(Hud.height() + (Display.getHeight()>>3));
		}

		menu.setBounds(x,y,w,y2);
	}

	public static boolean isFullscreen(int state)
	{
		// Screens 7, 8, 28 and 29 report false and every other screen true.
		switch(state) {
			case 7:
			case 8:
				return false ;
			case 28:
			case 29:
				return false ;
			default:
				return true ;
		}
	}

	/**
	 * Clears the screen to black, then lets the Hud draw the loading display for the given state.
	 */
	public final void paintOverlay(Graphics graphics,int state)
	{
		int width = Display.getWidth();
		int height = Display.getHeight();
			graphics.setColor(0x000000);
			graphics.fillRect(0,0,width,height);

		Hud.paintLoading(graphics,state);
	}

}
