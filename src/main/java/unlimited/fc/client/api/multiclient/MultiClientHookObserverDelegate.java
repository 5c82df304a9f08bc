package unlimited.fc.client.api.multiclient;

import java.util.Observable;
import java.util.Observer;

/***************************************************************************
 * Holds the observers of a MultiClientTransferHook. It observes the hooks
 * of the clients that are transferring and passes each of their changes
 * on to those observers.
 **************************************************************************/
@SuppressWarnings("deprecation")
public class MultiClientHookObserverDelegate extends Observable implements Observer {

	@Override
	public void update(Observable hook, Object arg) {
		// Observable.notifyObservers does nothing unless setChanged was called first.
		setChanged();
		// The client hook's argument is passed on unchanged.
		notifyObservers(arg);
	}

	/** tells the observers that the multi-client hook changed */
	public void updateObservers() {
		setChanged();
		// The no-argument form passes null to each observer's update.
		notifyObservers();
	}
}
