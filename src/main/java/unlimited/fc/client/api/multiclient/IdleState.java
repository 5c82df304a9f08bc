package unlimited.fc.client.api.multiclient;

import java.io.IOException;

import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.com.FCException;

/***************************************************************************
 * The workers are up and nothing is being transferred. A pushed job is
 * pre-processed in a ProcessingState and then puts the manager in a
 * TransferringState.
 **************************************************************************/
public class IdleState extends ReadyState {

	protected IdleState(ReadyState previous) {
		super(previous);
	}

	@Override
	public void getHandledBy(StateHandler handler) {
		handler.handleIdleState(this);
	}

	@Override
	public String getHumanReadableName() {
		return "IdleState";
	}

	@Override
	protected void preProcess(TransferJob job) throws FCException, IOException {
		// The pre-processing is done by a ProcessingState built from this state, not by the idle
		// state itself.
		new ProcessingState(this).preProcess(job);
	}
}
