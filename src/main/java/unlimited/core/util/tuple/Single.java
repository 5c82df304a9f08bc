/*
 * Holds one value that can be read and replaced, like Pair without its second slot; serializing it
 * fails at run time unless the held value is itself Serializable.
 */
package unlimited.core.util.tuple;

import java.io.Serializable;

/***************************************************************************
 * A holder of one value that can be replaced.
 **************************************************************************/
public class Single<A> implements Serializable {

	private static final long serialVersionUID = 1L;

	private A first;

	public Single(A first) {
		this.first = first;
	}

	public static <A> Single<A> create(A first) {
		return new Single<A>(first);
	}

	public A getFirst() {
		return first;
	}

	public void setFirst(A first) {
		this.first = first;
	}
}
