/**
 * Tile tables of the on-foot map (TileMap). Tile ids: 0 ground, 1 room floor, 3 back wall, 4 front
 * wall; tile sprite 5 is the top of a wall.
 */
final class Globals {
	/** Per tile id: the tile sprite drawn on top of the wall, -128 for none. */
	static final byte[] tileFloor = { 0, 1, -128, 5, 5, -128 };
	/** Per tile id: the tile sprite drawn under a wall without a top, -128 for none. */
	static final byte[] tileUnderlay = { -128, -128, -128, -128, -128, -128 };
	/** Level-0 tiles that count as marked when seen. */
	static final int[] markedTiles = {};

	/** The frame's box {x, y, w, h} relative to the pivot. */
	static int[] frameBounds(Sprite s, int frame) {
		// The box is centred horizontally on the pivot and starts anchorY above it. A 21-wide
		// sprite with anchor 30 gives {-10, -30, 21, h}, so the odd column falls right.
		return new int[] { -(s.getWidth() >> 1), -s.getAnchorY(), s.getWidth(), s.getHeight() };
	}
}
