package unlimited.core.util.transfer;

/***************************************************************************
 * The names one file has in a transfer: the name it was uploaded as and
 * the name it was downloaded as; the one not used is null.
 **************************************************************************/
public class TransferFilePair {

	/**
	 * Both start null; a caller sets the one its direction uses.
	 */
	public String uploadFilename;
	public String downloadFilename;

}
