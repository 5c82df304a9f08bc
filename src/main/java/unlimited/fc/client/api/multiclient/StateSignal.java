package unlimited.fc.client.api.multiclient;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unlimited.fc.client.api.multiclient.listener.MultiClientEvent;
import unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter;

/***************************************************************************
 * Lets a thread wait until the manager enters one of the given kinds of
 * state. Register it with MultiClientManager.registerStateSignal before
 * the change it waits for.
 **************************************************************************/
public class StateSignal {

	private final Class<? extends MultiClientState>[] states;
	/**
	 * Fires once. States entered after the first match are ignored.
	 */
	private final CountDownLatch latch = new CountDownLatch(1);
	/**
	 * Written by the thread that changes the state, read by the waiting thread.
	 */
	private volatile MultiClientState state;

	@SafeVarargs
	public StateSignal(Class<? extends MultiClientState>... states) {
		// With no kinds given, the signal never fires.
		this.states = states;
	}

	/**
	 * @return true, once the manager has entered a state of a given kind
	 */
	boolean signal(MultiClientState newState) {
		for (Class<? extends MultiClientState> wanted : states) {
			// Subclasses count too: a signal for ReadyState fires on IdleState or
			// TransferringState.
			if (wanted.isInstance(newState)) {
				// Set before the count down, so await returns it and not null.
				state = newState;
				latch.countDown();
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the state entered, or null if none of the given kinds was
	 *         entered in time
	 */
	public MultiClientState await(long timeout, TimeUnit unit) throws InterruptedException {
		// The result of await is not used. A null state is what tells a timeout.
		latch.await(timeout, unit);
		return state;
	}

	/***************************************************************************
	 * Offers each state the manager enters to the signals registered, and
	 * drops a signal once it has fired.
	 **************************************************************************/
	public static class StateListener extends MultiClientListenerAdapter {

		/**
		 * A copy-on-write set lets handleStateMachineEvent remove signals while it loops over
		 * them.
		 */
		private final Set<StateSignal> signals = new CopyOnWriteArraySet<StateSignal>();

		public void registerStateSignal(StateSignal signal) {
			signals.add(signal);
		}

		public void deRegisterStateSignal(StateSignal signal) {
			signals.remove(signal);
		}

		@Override
		public void handleStateMachineEvent(MultiClientEvent.StateMachineEvent event) {
			for (StateSignal signal : signals) {
				// A signal registered after its state was entered waits for the next matching
				// state.
				if (signal.signal(event.getNewValue())) {
					signals.remove(signal);
				}
			}
		}
	}
}
