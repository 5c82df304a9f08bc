/*
 * Arithmetic follows the runtime class of the first operand alone, and the result is boxed in that
 * class; other Number types throw IllegalArgumentException.
 */
package unlimited.core.util;

/***************************************************************************
 * Arithmetic on boxed numbers that keeps the runtime type of the first
 * operand (an Integer sum stays an Integer, a Double sum a Double).
 **************************************************************************/
public final class NumberUtils {

	private NumberUtils() {
	}

	@SuppressWarnings("unchecked")
	public static <T extends Number> T add(T a, T b) {
		// A null operand yields the other, so two nulls give null.
		if (a == null)
			return b;
		if (b == null)
			return a;
		Number sum;
		// b is converted to a's type: with T as Number, add(2, 2.9) gives Integer 4; int and long
		// sums wrap on overflow.
		if (a instanceof Integer)
			sum = Integer.valueOf(a.intValue() + b.intValue());
		else if (a instanceof Long)
			sum = Long.valueOf(a.longValue() + b.longValue());
		else if (a instanceof Float)
			sum = Float.valueOf(a.floatValue() + b.floatValue());
		else if (a instanceof Double)
			sum = Double.valueOf(a.doubleValue() + b.doubleValue());
		else
			throw new IllegalArgumentException("cannot add " + a.getClass().getName());
		return (T) sum;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Number> T divide(T a, int divisor) {
		Number quotient;
		// Integer and Long division truncate (7 / 2 is 3) and throw ArithmeticException for
		// divisor 0; Float and Double give Infinity or NaN.
		if (a instanceof Integer)
			quotient = Integer.valueOf(a.intValue() / divisor);
		else if (a instanceof Long)
			quotient = Long.valueOf(a.longValue() / divisor);
		else if (a instanceof Float)
			quotient = Float.valueOf(a.floatValue() / divisor);
		else if (a instanceof Double)
			quotient = Double.valueOf(a.doubleValue() / divisor);
		else
			throw new IllegalArgumentException("cannot divide " + (a == null ? "null" : a.getClass().getName()));
		return (T) quotient;
	}
}
