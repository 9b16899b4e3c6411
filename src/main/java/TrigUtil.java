/*
 * Integer math helpers in Q12, where 4096 is one. init must run before sin, sqrt or interpolate,
 * because it fills a 360-entry sine table, a 128-entry arcsine-based table and a 256-entry
 * square-root seed table. randomBelow, approxDistance and the two sprite helpers do not depend on
 * those tables.
 */
import java.util.Random;

public final class TrigUtil {
	private static final Random random;
	/**
	 * In Q12, sqrtHalf works out to 2896 and twoPi to 25735.
	 */
	private static final int sqrtHalf;
	private static final int twoPi;
	private static int[] waveTable;
	private static int angleCount;
	private static short[] sineTable;
	private static short[] sqrtTable;

	public static final void init() {
		int x = 0;
		TrigUtil.angleCount = 360;
		TrigUtil.sineTable = new short[TrigUtil.angleCount];
		// One degree in radians, in Q12: 257351680 / 3600000 gives 71.
		int coeff = ((62830 << 12) / (10000 * TrigUtil.angleCount));
		int c1 = 0;
		int c2 = 4096;
		// first quarter of the sine wave by stepwise rotation, the rest by symmetry
		for (int j = 0; j < TrigUtil.angleCount / 4; j++) {
			TrigUtil.sineTable[j] = (short) c1;
			// The rotation starts at sine 0 and cosine 4096, and c1 steps with the c2 just
			// updated.
			c2 -= (c1 * coeff) >> 12;
			c1 += (c2 * coeff) >> 12;
		}
		// Entries 90 to 179 mirror the first quarter, and entries 180 to 359 are the first half
		// negated.
		for (int j = TrigUtil.angleCount / 4; j < TrigUtil.angleCount; j++) {
			if (j < TrigUtil.angleCount / 2) {
				TrigUtil.sineTable[j] = TrigUtil.sineTable[TrigUtil.angleCount / 4 - 1 - (j - TrigUtil.angleCount / 4)];
			} else {
				TrigUtil.sineTable[j] = (short) (-TrigUtil.sineTable[j - TrigUtil.angleCount / 2]);
			}
		}
		// arcsine series x + x^3/6 + 3x^5/40 + 15x^7/336, scaled by 1/(2*pi)
		TrigUtil.waveTable = new int[128];
		for (int j = 0; j < 128; j++) {
			// The input climbs from 0 towards √½ in 128 steps: j = 64 gives 2896 · 64 / 128 =
			// 1448.
			TrigUtil.waveTable[j] = FixedPoint.divide(FixedPoint.multiply(TrigUtil.sqrtHalf, j << 12), 128 << 12);
			final int value = TrigUtil.waveTable[j];
			final int square = FixedPoint.multiply(value, value);
			final int cube = FixedPoint.multiply(square, value);
			final int fifth = FixedPoint.multiply(cube, square);
			final int seventh = FixedPoint.multiply(fifth, square);
			TrigUtil.waveTable[j] = FixedPoint.divide(
					value + FixedPoint.multiply(FixedPoint.fromRatio(1, 6), cube)
							+ FixedPoint.multiply(FixedPoint.fromRatio(3, 40), fifth)
							+ FixedPoint.multiply(FixedPoint.fromRatio(15, 336), seventh),
					TrigUtil.twoPi);
		}
		// seed table for the integer square root, found bit by bit
		TrigUtil.sqrtTable = new short[256];
		for (int j = 0; j < 256; j++) {
			// Each seed is the largest x with x² ≤ 256·j, so the table holds 16·√j rounded down; j
			// = 4 gives 32.
			final int c = j << 8;
			x = 0;
			for (int t = 256; t != 0; t >>= 1) {
				x ^= t;
				if (x * x > c) {
					x ^= t;
				}
			}
			TrigUtil.sqrtTable[j] = (short) x;
		}
	}

	/**
	 * Returns 0 for a bound of 0 or less, otherwise the remainder of a random int's magnitude
	 * divided by bound.
	 */
	public static final int randomBelow(final int bound) {
		if (bound <= 0) {
			return 0;
		}
		return Math.abs(TrigUtil.random.nextInt()) % bound;
	}

	/**
	 * With 360 entries the index equals the normalised degree, so -90 reads entry 270.
	 */
	private static int sin(int degrees) {
		degrees %= 360;
		if (degrees < 0) {
			degrees += 360;
		}
		int radians = TrigUtil.angleCount * degrees / 360;
		radians = Math.abs(radians);
		final int sine = TrigUtil.sineTable[radians];
		return sine;
	}

	/**
	 * Returns 0 for negatives. Larger inputs are shifted into the seed table's range, the seed is
	 * scaled back, then one or two Newton steps and a final check refine it. For 1000000 the seed
	 * is sqrtTable[244] << 2 = 996, and (996 + 1 + 1004) >> 1 gives 1000.
	 */
	public static final int sqrt(final int n) {
		if (n < 0) {
			return 0;
		}
		if (n >= 65536) {
			if (n >= 16777216) {
				int x;
				if (n >= 268435456) {
					if (n >= 1073741824) {
						x = TrigUtil.sqrtTable[n >> 24] << 8;
					} else {
						x = TrigUtil.sqrtTable[n >> 22] << 7;
					}
				} else if (n >= 67108864) {
					x = TrigUtil.sqrtTable[n >> 20] << 6;
				} else {
					x = TrigUtil.sqrtTable[n >> 18] << 5;
				}
				x = (x + 1 + n / x) >> 1;
				x = (x + 1 + n / x) >> 1;
				if (x * x > n) {
					--x;
				}
				return x;
			}
			int x;
			if (n >= 1048576) {
				if (n >= 4194304) {
					x = TrigUtil.sqrtTable[n >> 16] << 4;
				} else {
					x = TrigUtil.sqrtTable[n >> 14] << 3;
				}
			} else if (n >= 262144) {
				x = TrigUtil.sqrtTable[n >> 12] << 2;
			} else {
				x = TrigUtil.sqrtTable[n >> 10] << 1;
			}
			x = (x + 1 + n / x) >> 1;
			if (x * x > n) {
				--x;
			}
			return x;
		}
		// Inputs from 256 to 65535 get a scaled-down seed and one correction: 300 gives (138 >> 3)
		// + 1 = 18, and since 18² > 300 it drops to 17.
		if (n >= 256) {
			int x;
			if (n >= 4096) {
				if (n >= 16384) {
					x = TrigUtil.sqrtTable[n >> 8] + 1;
				} else {
					x = (TrigUtil.sqrtTable[n >> 6] >> 1) + 1;
				}
			} else if (n >= 1024) {
				x = (TrigUtil.sqrtTable[n >> 4] >> 2) + 1;
			} else {
				x = (TrigUtil.sqrtTable[n >> 2] >> 3) + 1;
			}
			if (x * x > n) {
				--x;
			}
			return x;
		}
		// Below 256 the table's 16·√n only needs a shift by 4: 255 gives 255 >> 4 = 15.
		return TrigUtil.sqrtTable[n] >> 4;
	}

	/**
	 * Larger plus half the smaller, so (3, 4) gives 4 + 1 = 5.
	 */
	public static final int approxDistance(final int dx, final int dy) {
		final int absY = (dy < 0) ? (-dy) : dy;
		final int absX = (dx < 0) ? (-dx) : dx;
		int larger;
		int smaller;
		if (absY < absX) {
			larger = absX;
			smaller = absY;
		} else {
			larger = absY;
			smaller = absX;
		}
		return larger + (smaller >> 1);
	}

	/**
	 * An id of -1 leaves that slot null.
	 */
	public static final Sprite[] createSprites(final int[] ids) {
		final Sprite[] sprites = new Sprite[ids.length];
		for (int i = 0; i < ids.length; ++i) {
			if (ids[i] != -1) {
				sprites[i] = new Sprite(Assets.load(ids[i], false), true);
			}
		}
		return sprites;
	}

	/**
	 * Releases each sprite that is present and nulls every slot; a null array is ignored.
	 */
	public static final void releaseSprites(final Sprite[] sprites) {
		if (sprites != null) {
			for (int i = 0; i < sprites.length; ++i) {
				if (sprites[i] != null) {
					sprites[i].release();
				}
				sprites[i] = null;
			}
		}
	}

	/**
	 * Eases along a quarter sine. step/steps maps to 0 to 90 degrees, and the result moves
	 * sin(angle)/sin(90) of the distance, so halfway (45 degrees) covers roughly 70 percent. A
	 * step at or beyond steps returns `to` exactly.
	 */
	public static final int interpolate(final int from, final int to, final int step, final int steps) {
		if (step >= steps) {
			return to;
		}
		final int c2 = sin(step * (TrigUtil.angleCount >> 2) / steps);
		return from + FixedPoint.multiply(c2, to - from << 12) / sin(TrigUtil.angleCount >> 2);
	}

	static {
		random = new Random();
		sqrtHalf = FixedPoint.divide(70710 << 12, 100000 << 12);
		twoPi = FixedPoint.divide(62831 << 12, 10000 << 12);
	}
}
