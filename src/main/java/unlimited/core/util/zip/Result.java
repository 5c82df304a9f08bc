package unlimited.core.util.zip;

/***************************************************************************
 * What compressing one block took and gave.
 **************************************************************************/
public class Result {

	/** time spent compressing, ns */
	public long nanos;
	public long inputBytes;
	public long outputBytes;
	/** outputBytes / inputBytes */
	public double ratio;

	public Result(long nanos, long inputBytes, long outputBytes) {
		this.nanos = nanos;
		this.inputBytes = inputBytes;
		this.outputBytes = outputBytes;
		// Computed as a float, so it holds float precision: 1 out of 3 gives 0.3333333432674408.
		this.ratio = ratio(outputBytes, inputBytes);
	}

	/** @return output / input, 1 when there was no input */
	public static Float ratio(long output, long input) {
		// No input gives 1 instead of dividing by zero (0/0 would be NaN).
		return input == 0 ? 1f : (float) ((double) output / input);
	}

}
