/*
 * Extends Triplet with a fourth value that is fixed once built, so of the four values only the
 * first can ever be replaced, through setFirst.
 */
package unlimited.core.util.tuple;

/***************************************************************************
 * Four values kept together.
 **************************************************************************/
public class Quad<A, B, C, D> extends Triplet<A, B, C> {

	private static final long serialVersionUID = 1L;

	private final D fourth;

	public Quad(A first, B second, C third, D fourth) {
		super(first, second, third);
		this.fourth = fourth;
	}

	public D getFourth() {
		return fourth;
	}
}
