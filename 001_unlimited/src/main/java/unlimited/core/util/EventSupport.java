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

	public EventSupport(Object source) {
		super(source);
	}

	@Override
	public void firePropertyChange(PropertyChangeEvent event) {
		for (PropertyChangeListener listener : getPropertyChangeListeners()) {
			listener.propertyChange(event);
		}
	}

	/** Drops every listener. */
	public void dispose() {
		for (PropertyChangeListener listener : getPropertyChangeListeners()) {
			removePropertyChangeListener(listener);
		}
	}
}
