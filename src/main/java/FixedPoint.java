/**
 * Q12 fixed-point helpers where 4096 is one; fromRatio(1, 6) gives 682.
 */
public final class FixedPoint {
	public static final int divide(int numerator, int denominator) {
		return (int) (((long) numerator << 12) / denominator);
	}

	public static final int multiply(int a, int b) {
		return (int) (((long) a * b) >> 12);
	}

	public static final int fromRatio(int numerator, int denominator) {
		numerator <<= 12;
		denominator <<= 12;
		return divide(numerator, denominator);
	}
}
