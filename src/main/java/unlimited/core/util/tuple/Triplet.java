/*
 * Adds a fixed third value to a Pair; the first and second values, and replacing the first through
 * setFirst, all come from Pair.
 */
package unlimited.core.util.tuple;

/***************************************************************************
 * Three values kept together.
 **************************************************************************/
public class Triplet<A, B, C> extends Pair<A, B> {

	private static final long serialVersionUID = 1L;

	private final C third;

	public Triplet(A first, B second, C third) {
		super(first, second);
		this.third = third;
	}

	public C getThird() {
		return third;
	}
}
