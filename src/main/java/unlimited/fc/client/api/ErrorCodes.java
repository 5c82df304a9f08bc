package unlimited.fc.client.api;

/***************************************************************************
 * An error a transfer or a processing step reports: a code and its text.
 * Two errors are equal when their codes are, so a set of them holds each
 * kind of error once.
 **************************************************************************/
public class ErrorCodes {

	/** A pre- or post-processing step failed. */
	public static final ErrorCodes PROCESS_FAILURE = new ErrorCodes(30, "Processing of the transferred files failed");

	/** A transferred file does not match its source. */
	public static final ErrorCodes FAILED_INTEGRITY_CHECK = new ErrorCodes(32, "File failed the integrity check");

	private final int code;
	private final String message;

	public ErrorCodes(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the code counts, not the text: two errors of one code with different messages are
		// equal, and a set keeps the one added first.
		return obj instanceof ErrorCodes && ((ErrorCodes) obj).code == code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	@Override
	public String toString() {
		// e.g. "32: File failed the integrity check".
		return code + ": " + message;
	}
}
