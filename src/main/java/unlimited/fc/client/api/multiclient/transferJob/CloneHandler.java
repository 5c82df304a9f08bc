package unlimited.fc.client.api.multiclient.transferJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/***************************************************************************
 * Makes a copy of the job it visits: an empty clone holding a copy of the
 * work, so that taking work out of the copy leaves the original alone.
 **************************************************************************/
class CloneHandler<T extends TransferJob> extends EmptyCloneHandler<T> {

	@Override
	protected <F> Set<F> workOf(ListJob<F> job) {
		// A copy of the set, so taking work out of the clone leaves the original's set alone.
		return job.getFileSetCopy();
	}

	@Override
	protected <F> F workOf(TransferAsJob<F> job) {
		// The item object itself is shared with the original, not copied.
		return job.getFileType();
	}

	@Override
	protected List<String> listOf(List<String> files) {
		// A new modifiable list holding the same names.
		return new ArrayList<String>(files);
	}
}
