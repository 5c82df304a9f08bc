package unlimited.core.util.compression;

/***************************************************************************
 * What decompressing one block took and gave.
 **************************************************************************/
public class ZipStats {

	/** time spent decompressing, ns */
	public long nanos;
	/** bytes produced */
	public long count;
	/** compressed bytes read */
	public long bytes;

	/**
	 * Values are stored as given; nothing checks their signs or relations.
	 */
	public ZipStats(long nanos, long count, long bytes) {
		this.nanos = nanos;
		this.count = count;
		this.bytes = bytes;
	}

	/** @return part / whole, 1 when whole is 0 */
	public static Float ratio(long part, long whole) {
		// Computed in double and narrowed to float, e.g. ratio(3, 4) gives 0.75; a zero whole
		// gives 1 instead of dividing.
		return whole == 0 ? 1f : (float) ((double) part / whole);
	}

}
