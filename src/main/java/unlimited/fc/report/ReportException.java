/*
 * A checked exception built only from a message and the underlying cause, such as the IOException
 * from making the report folder.
 */
package unlimited.fc.report;

/***************************************************************************
 * A transfer report could not be written.
 **************************************************************************/
public class ReportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReportException(String message, Throwable cause) {
		super(message, cause);
	}
}
