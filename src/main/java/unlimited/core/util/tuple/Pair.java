package unlimited.core.util.tuple;

import java.io.Serializable;

/***************************************************************************
 * Two values kept together; the first can be replaced.
 **************************************************************************/
public class Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private A first;
	/**
	 * Only the first value can change; the second is fixed, so create(first) always keeps a null
	 * second.
	 */
	private final B second;

	/**
	 * Writing a pair needs both values Serializable, though any types compile.
	 */
	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> create(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	/** A pair with no second value, used as a holder for the first. */
	public static <A, B> Pair<A, B> create(A first) {
		return new Pair<A, B>(first, null);
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public void setFirst(A first) {
		this.first = first;
	}
}
