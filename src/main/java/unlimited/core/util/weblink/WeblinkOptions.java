package unlimited.core.util.weblink;

import java.util.List;
import java.util.Set;

/***************************************************************************
 * What a weblink is asked for with: the recipients' e-mail addresses, the
 * subject and message of their notice, and the remote files.
 **************************************************************************/
public class WeblinkOptions {

	private final List<String> emails;
	private final String subject;
	private final String message;
	/**
	 * A set, so a remote file named twice is asked for once.
	 */
	private final Set<String> fileNames;

	/**
	 * Nothing is checked or copied: a null stays null and later changes to the collections show
	 * here.
	 */
	public WeblinkOptions(List<String> emails, String subject, String message, Set<String> fileNames) {
		this.emails = emails;
		this.subject = subject;
		this.message = message;
		this.fileNames = fileNames;
	}

	public List<String> getEmails() {
		return emails;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public Set<String> getFileNames() {
		return fileNames;
	}
}
