package unlimited.fc.client.api.multiclient.processor;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import unlimited.core.util.ExceptionMessages;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.common.NamedThreadPoolExecutor;
import unlimited.fc.logging.ErrorLogger;

/***************************************************************************
 * Tells the registered listeners what the processors of a ProcessManager
 * do. The events are delivered in order on a thread of their own, so a
 * listener never holds up or deadlocks a processor; the values that change
 * (status message, activity) are taken when the event is fired. Firing
 * never throws. shutdown() lets the events already fired be delivered and
 * ends the thread; the next event starts a new one.
 **************************************************************************/
public class ProcessEventDispatch {

	/**
	 * Copy-on-write, so Event.run walks a snapshot while listeners are added or removed on other
	 * threads. addIfAbsent makes a second registration of the same listener deliver only once.
	 */
	private final CopyOnWriteArrayList<ProcessEventListener> listeners = new CopyOnWriteArrayList<ProcessEventListener>();
	/**
	 * Guarded by this. It is null before the first event and after shutdown().
	 */
	private ExecutorService executor = null;

	/** @param manager the manager whose processors fire the events; the dispatch needs nothing from it */
	public ProcessEventDispatch(ProcessManager manager) {
	}

	public void addProcessEventListener(ProcessEventListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeProcessEventListener(ProcessEventListener listener) {
		listeners.remove(listener);
	}

	public void fireProcessorStart(final Processor processor, final TransferJob job) {
		dispatch(new Event() {
			@Override
			void deliver(ProcessEventListener listener) {
				listener.processorStarted(processor, job);
			}
		});
	}

	public void fireProcessorFinish(final Processor processor, final TransferJob job) {
		dispatch(new Event() {
			@Override
			void deliver(ProcessEventListener listener) {
				listener.processorFinished(processor, job);
			}
		});
	}

	public void fireStatusChange(final Processor processor) {
		// Read now, on the firing thread, so a later status change cannot alter this event.
		final String statusMsg = processor.getStatusMsg();
		dispatch(new Event() {
			@Override
			void deliver(ProcessEventListener listener) {
				listener.statusChanged(processor, statusMsg);
			}
		});
	}

	public void fireProcessorActivity(final Processor processor) {
		final boolean active = processor.isActive();
		dispatch(new Event() {
			@Override
			void deliver(ProcessEventListener listener) {
				listener.processorActivity(processor, active);
			}
		});
	}

	public void fireUnhandledProcessException(final Processor processor, final TransferJob job, final FileTransferMechanism mech,
			final Exception exception) {
		dispatch(new Event() {
			@Override
			void deliver(ProcessEventListener listener) {
				listener.unhandledProcessException(processor, job, mech, exception);
			}
		});
	}

	/** Ends the delivery thread once the events already fired are delivered. */
	public synchronized void shutdown() {
		if (executor != null) {
			executor.shutdown();
			// Dropping the reference makes the next dispatch start a fresh thread. The old one
			// finishes what is queued.
			executor = null;
		}
	}

	private void dispatch(Event event) {
		// With no listeners, nothing is queued and no thread is started. A listener added later
		// never sees earlier events.
		if (listeners.isEmpty())
			return;
		try {
			executor().execute(event);
		} catch (RejectedExecutionException e) {
			// The executor was shut down between executor() and execute. The event is delivered on
			// the caller's thread instead of being lost, possibly ahead of events still queued.
			event.run();
		}
	}

	private synchronized ExecutorService executor() {
		if (executor == null)
			executor = new NamedThreadPoolExecutor(1);
		return executor;
	}

	private abstract class Event implements Runnable {

		abstract void deliver(ProcessEventListener listener);

		@Override
		public void run() {
			for (ProcessEventListener listener : listeners) {
				try {
					deliver(listener);
				} catch (Throwable t) {
					ErrorLogger.log(t);
				}
			}
		}
	}

	/***************************************************************************
	 * Hears what the processors of a MultiClientManager do.
	 **************************************************************************/
	public interface ProcessEventListener {

		void processorStarted(Processor processor, TransferJob job);

		void processorFinished(Processor processor, TransferJob job);

		void statusChanged(Processor processor, String statusMsg);

		void processorActivity(Processor processor, boolean active);

		void unhandledProcessException(Processor processor, TransferJob job, FileTransferMechanism mech, Exception exception);

		/** A listener that prints every event to System.out. */
		static ProcessEventListener getPrinter() {
			return new ProcessEventListener() {
				@Override
				public void processorStarted(Processor processor, TransferJob job) {
					System.out.println(processor.getDisplayName() + " started on " + job);
				}

				@Override
				public void processorFinished(Processor processor, TransferJob job) {
					System.out.println(processor.getDisplayName() + " finished " + job);
				}

				@Override
				public void statusChanged(Processor processor, String statusMsg) {
					System.out.println(processor.getDisplayName() + ": " + statusMsg);
				}

				@Override
				public void processorActivity(Processor processor, boolean active) {
					System.out.println(processor.getDisplayName() + (active ? " is active" : " is idle"));
				}

				@Override
				public void unhandledProcessException(Processor processor, TransferJob job, FileTransferMechanism mech,
						Exception exception) {
					System.out.println(processor.getDisplayName() + " failed on " + job + ": " + ExceptionMessages.getMessage(exception));
				}
			};
		}
	}
}
