package unlimited.core.session;

import java.util.Locale;

/***************************************************************************
 * The product extensions a server offers, as its FCFEATURES reply lists
 * them (words separated by spaces, e.g. "DECOMPRESS").
 **************************************************************************/
public class ServerFeatures {

	private final String features;

	public ServerFeatures(String features) {
		// The spaces on both sides make contains() match whole words only. Upper-casing makes the
		// match ignore case.
		this.features = " " + features.toUpperCase(Locale.ROOT) + " ";
	}

	/** The server unpacks the zip archives sent to it (".fczip") once they are complete. */
	public boolean supportsDecompression() {
		return features.contains(" DECOMPRESS ");
	}
}
