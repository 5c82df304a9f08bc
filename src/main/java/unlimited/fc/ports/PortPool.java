package unlimited.fc.ports;

import java.util.TreeSet;

/***************************************************************************
 * A range of local ports handed out for UDP receivers and given back when
 * their sockets close.
 **************************************************************************/
public class PortPool {

	/**
	 * Ports free to hand out. It is a set, so releasing a port twice keeps one entry.
	 */
	private final TreeSet<Integer> free = new TreeSet<Integer>();
	private final int first;
	private final int last;

	/**
	 * @param first lowest port of the pool
	 * @param last highest port of the pool
	 */
	public PortPool(int first, int last) {
		this.first = first;
		this.last = last;
		// Both ends are included; with first above last the pool starts empty.
		for (int port = first; port <= last; port++) {
			free.add(port);
		}
	}

	/** Gives a port back to the pool; ports outside its range are ignored. */
	public synchronized void release(int port) {
		if (port >= first && port <= last) {
			free.add(port);
		}
	}

}
