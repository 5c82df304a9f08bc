package unlimited.fc.client.transfer;

/***************************************************************************
 * The outcome of comparing a local file with its remote copy: the MD5
 * checksums of both sides (of the pieces compared, for a partial check).
 **************************************************************************/
public class VerifyResult {

	private final String localChecksum;
	private final String remoteChecksum;

	public VerifyResult(String localChecksum, String remoteChecksum) {
		this.localChecksum = localChecksum;
		this.remoteChecksum = remoteChecksum;
	}

	public boolean isIdentical() {
		return localChecksum.equalsIgnoreCase(remoteChecksum);
	}

	/**
	 * Hex digits may come in either case from the two sides, so case is ignored. A null local
	 * checksum throws a NullPointerException; a null remote one gives false.
	 */
	@Override
	public String toString() {
		return "local " + localChecksum + ", remote " + remoteChecksum;
	}
}
