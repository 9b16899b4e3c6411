import javax.microedition.lcdui.Graphics;

/**
 * A thing on the on-foot map: the player, a guard or an item. Positions are 16.16 fixed point in
 * cells (posX >> 16 is the column). Sprites are indices into the map's icon bank, -1 for none.
 */
final class MapObject {
	int flags;
	int posX;
	int posY;
	int destX;
	int destY;
	int width = 1;
	int depth = 1;
	int type;
	int cellIndex;
	int health;
	int maxHealth;
	int baseSprite = -1;
	int bodySprite = -1;
	int topSprite = -1;
	int baseFrame;
	int bodyFrame;
	int topFrame;
	/** Object index of the current target (drawn with icon 535), -1 for none. */
	int targetIndex = -1;

	void drawSprite(Graphics g, Sprite s, int x, int y, int frame) {
		// Animation 0 is selected first, so the frame index refers to its frames.
		s.setAnimation(0);
		// A growing frame counter wraps into the sprite's frames. Example: frame 7 on a 3-frame
		// sprite shows frame 1.
		s.setFrame(frame % s.getFrameCount());
		s.paint(g, x, y);
	}

	/** Every object stands on its cell, so it sorts by its cell. */
	boolean occupiesCells() {
		return true;
	}
}
