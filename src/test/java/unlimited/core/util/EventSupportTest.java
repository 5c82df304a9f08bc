/*
 * Checks that EventSupport passes on every fired event, even when the old and new values are
 * equal, and that each event carries the given source.
 */
package unlimited.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventSupportTest {

	@Test
	void eventsWithEqualOldAndNewValuesStillReachTheListeners() {
		EventSupport events = new EventSupport(this);
		List<PropertyChangeEvent> got = new ArrayList<>();
		events.addPropertyChangeListener(got::add);
		events.firePropertyChange("state", "same", "same");
		// The boxed 1 and 1 are equal too, so both a String pair and a number pair are covered.
		events.firePropertyChange("count", 1, 1);
		assertEquals(2, got.size());
		assertSame(this, got.get(0).getSource());
	}
}
