package unlimited.core.util.weblink;

import java.util.List;

/***************************************************************************
 * A link the server made to let others fetch files without an account:
 * its id and the files it gives, as the server names them.
 **************************************************************************/
public class Weblink {

	private final String id;
	private final List<String> files;

	public Weblink(String id, List<String> files) {
		this.id = id;
		// The list is kept as given, not copied: later changes to it show through getFiles.
		this.files = files;
	}

	public String getId() {
		return id;
	}

	public List<String> getFiles() {
		return files;
	}
}
