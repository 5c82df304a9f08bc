package unlimited.core.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/***************************************************************************
 * The listeners of one object, told of each of its events at once, on the
 * thread that fires it. Unlike PropertyChangeSupport it delivers every
 * event, even one whose old value equals the new (two states of one class
 * are equal, yet the change from one to the other is news).
 **************************************************************************/
public class EventSupport extends PropertyChangeSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept here because the superclass keeps its source private.
	 */
	private final Object source;

	public EventSupport(Object source) {
		super(source);
		this.source = source;
	}

	@Override
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// Building the event directly skips the superclass's check, which drops events whose old
		// and new values are equal.
		firePropertyChange(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
	}

	@Override
	public void firePropertyChange(String propertyName, int oldValue, int newValue) {
		// Boxed so that int and boolean changes take the same path and are delivered even when
		// unchanged.
		firePropertyChange(propertyName, (Object) oldValue, (Object) newValue);
	}

	@Override
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
		firePropertyChange(propertyName, (Object) oldValue, (Object) newValue);
	}

	@Override
	public void firePropertyChange(PropertyChangeEvent event) {
		// The listeners come as an array, so a listener may remove itself while the event is
		// delivered.
		for (PropertyChangeListener listener : getPropertyChangeListeners()) {
			listener.propertyChange(event);
		}
	}

	/** Drops every listener. */
	public void dispose() {
		// Iterates an array taken beforehand, so removing listeners while looping is allowed.
		for (PropertyChangeListener listener : getPropertyChangeListeners()) {
			removePropertyChangeListener(listener);
		}
	}
}
