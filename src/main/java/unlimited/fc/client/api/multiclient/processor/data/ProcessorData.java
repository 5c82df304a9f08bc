package unlimited.fc.client.api.multiclient.processor.data;

import unlimited.fc.client.api.HandlerData;
import unlimited.fc.client.api.multiclient.processor.Processor;

/***************************************************************************
 * What a processor was doing when the snapshot was taken, as handler data:
 * its name (HandlerData.PROCESS_NAME), status message and error, and under
 * keys of its own whether it was active, for how long, its id and how many
 * jobs it was working on.
 **************************************************************************/
public class ProcessorData extends HandlerData {

	private static final long serialVersionUID = 1L;

	public static final String PROCESSOR_ACTIVE = "ProcessorActive", PROCESSOR_DURATION = "ProcessorDuration",
			PROCESSOR_ID = "ProcessorID", PROCESSING_JOBS = "ProcessingJobs";

	/**
	 * Values are copied as strings when the snapshot is built. Later changes to the processor do
	 * not show here.
	 */
	public ProcessorData(Processor processor) {
		setProperty(PROCESS_NAME, processor.getDisplayName());
		setHandlerStatusMessage(processor.getStatusMsg());
		setTransferError(processor.isError());
		setProperty(PROCESSOR_ACTIVE, String.valueOf(processor.isActive()));
		setProperty(PROCESSOR_DURATION, processor.getTimecodeDuration());
		setProperty(PROCESSOR_ID, String.valueOf(processor.getID()));
		setProperty(PROCESSING_JOBS, String.valueOf(processor.getProcessingJobs().size()));
	}

	/** Writes the processor's name and status into the handler data of the client it works with; an error marks it too. */
	public void fill(HandlerData data) {
		data.setProperty(PROCESS_NAME, getProperty(PROCESS_NAME));
		data.setHandlerStatusMessage(getStatusMessage());
		// The target's error flag is only ever set, never cleared, so an earlier error on it
		// stays.
		if (isTransferError())
			data.setTransferError(true);
	}
}
