import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shipped placeholder data feeds GameWorld: every car model gives a 4-corner collision
 * outline (top, right, bottom, left) per heading, read the way loadShapes reads it, and the HUD
 * panel gives 7 digit slots inside itself.
 */
public class SpriteDataTest {
	@Test
	public void carOutlinesAndHudSlotsComeOutOfTheData() {
		int[] cars = {197584, 197585, 197586, 197587, 197588, 262144, 262145, 262146, 262147, 262148};
		for (int c = 0; c < cars.length; c++) {
			Sprite car = new Sprite(Assets.load(cars[c], false), false);
			short[] data = car.getData();
			// 8 frames, one per heading.
			assertEquals(8, data[4]);
			for (int f = 0; f < data[4]; f++) {
				car.setFrame(f);
				int o = car.getRecordListOffset();
				assertEquals(4, data[o]);
				int[][] p = new int[4][];
				for (int m = 0; m < 4; m++) {
					// Fields +1 to +4 are x, y, width and height, and the point is the record's
					// centre.
					int r = o + 1 + 5 * m;
					p[m] = new int[] {data[r + 1] + data[r + 3] / 2, data[r + 2] + data[r + 4] / 2};
				}
				for (int m = 0; m < 4; m++) {
					// Point 0 is the topmost, 1 the rightmost, 2 the lowest and 3 the leftmost.
					assertTrue(p[0][1] <= p[m][1] && p[1][0] >= p[m][0]
							&& p[2][1] >= p[m][1] && p[3][0] <= p[m][0]);
					// Opposite corners of a 20x12 car lie a diagonal (about 23 px) apart.
					int dx = p[m][0] + p[(m + 2) & 3][0];
					int dy = p[m][1] + p[(m + 2) & 3][1];
					assertTrue(Math.abs(dx) <= 1 && Math.abs(dy) <= 1);
					// Opposite corners sum to within 1 of zero, so the outline is centred on the
					// pivot.
					int len = p[m][0] * p[m][0] + p[m][1] * p[m][1];
					// A 20 x 12 car has half sizes 10 and 6, so 100 + 36 = 136, and 125..145
					// allows for rounding.
					assertTrue(len >= 125 && len <= 145);
				}
			}
		}
		// Frame 0 faces up (Kart maps heading 192 to frame 0).
		Sprite car = new Sprite(Assets.load(197584, false), false);
		car.setFrame(0);
		assertEquals(-6 - 1, car.getData()[car.getRecordOffset(0)]);
		assertEquals(-10 - 1, car.getData()[car.getRecordOffset(0) + 1]);

		Sprite panel = new Sprite(Assets.load(262169, false), false);
		short[] data = panel.getData();
		int o = panel.getRecordListOffset();
		assertEquals(7, data[o]);
		// getRecordOffset(4) is o + 2 + 5 x 4 = o + 22.
		for (int i = 0; i < 7; i++) {
			int x = data[panel.getRecordOffset(i)];
			int y = data[panel.getRecordOffset(i) + 1];
			// Each 8 x 12 digit slot must lie inside the panel.
			assertTrue(x >= 0 && y >= 0 && x + 8 <= panel.getWidth() && y + 12 <= panel.getHeight());
			// Slots 0 and 4 each start a run, and within a run x must grow.
			if (i != 0 && i != 4) {
				assertTrue(x > data[panel.getRecordOffset(i - 1)]);
			}
		}
		// paintSpeedPanel reads the speed slots 22 shorts into the list.
		assertEquals(data[panel.getRecordOffset(4)], data[o + 22]);
	}
}
