package unlimited.fc.client.api;

import java.util.Observable;

/***************************************************************************
 * The handle of one transfer, through which its caller follows and
 * cancels it; observers hear of its progress.
 **************************************************************************/
@SuppressWarnings("deprecation")
public class TransferHook extends Observable {

	public TransferHook() {
	}
}
