package unlimited.fc.client.api.multiclient.processor.info;

import java.util.HashMap;

import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.MultiClientManager;
import unlimited.fc.client.api.multiclient.processor.PostProcessor;
import unlimited.fc.client.api.multiclient.processor.PreProcessor;
import unlimited.fc.client.api.multiclient.processor.ProcessManager;
import unlimited.fc.client.api.multiclient.processor.Processor;
import unlimited.fc.client.api.multiclient.processor.data.ProcessorData;

/***************************************************************************
 * Snapshots of the processors of a manager that are at work.
 **************************************************************************/
public class ProcessorInfoCollector {

	private final ProcessManager processManager;

	/** Built while the manager is being built; it keeps only its ProcessManager. */
	public ProcessorInfoCollector(MultiClientManager manager, ProcessManager processManager) {
		this.processManager = processManager;
	}

	/** The active pre- and post-processors, keyed by display name and id ("name#id"). */
	public HashMap<String, ProcessorData> collect() {
		HashMap<String, ProcessorData> result = new HashMap<String, ProcessorData>();
		// Only pre-processors in getFirst() are looked at. Both lists are copied into arrays
		// before the loop.
		for (PreProcessor pre : processManager.getPreProcessors().getFirst().toArray(new PreProcessor[0]))
			addIfActive(result, pre);
		for (PostProcessor<?> post : processManager.getPostProcesses().toArray(new PostProcessor<?>[0]))
			addIfActive(result, post);
		return result;
	}

	private void addIfActive(HashMap<String, ProcessorData> result, Processor processor) {
		// The id in the key keeps two instances of the same class from overwriting each other.
		if (processor.isActive())
			result.put(processor.getDisplayName() + "#" + processor.getID(), processor.getProcessorData());
	}

	/** The post-processor at work on a job of the client, or null when none is. */
	public ProcessorData collectFor(FileTransferMechanism client) {
		// The first post-processor that matches wins. Pre-processors are never considered here.
		for (PostProcessor<?> post : processManager.getPostProcesses().toArray(new PostProcessor<?>[0]))
			if (post.isWorkingWith(client))
				return post.getProcessorData();
		return null;
	}
}
