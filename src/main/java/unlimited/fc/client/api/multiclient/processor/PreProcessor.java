package unlimited.fc.client.api.multiclient.processor;

import unlimited.fc.client.api.FileCatalystFileFilter;

/***************************************************************************
 * A step run on a pushed job before it is queued: it takes the work its
 * filter accepts (handing it back when it is a pass-through step) while
 * the ProcessManager runs it on its own thread.
 **************************************************************************/
public abstract class PreProcessor extends Processor {

	/**
	 * The filter and passThrough are kept and applied by Processor. Unlike PostProcessor, there is
	 * no constructor without them.
	 */
	public PreProcessor(FileCatalystFileFilter<?> filter, boolean passThrough) {
		super(filter, passThrough);
	}
}
