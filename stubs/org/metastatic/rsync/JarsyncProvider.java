package org.metastatic.rsync;

import java.security.Provider;

/***************************************************************************
 * Stands in for Jarsync's org.metastatic.rsync.JarsyncProvider (Jarsync is
 * not served by any registry here). Written from RsyncUtils' use of it.
 *
 * Registers the MD4 message digest that Rdiff's signatures use (the JDK
 * publishes none); the digest itself is BouncyCastle's.
 **************************************************************************/
public class JarsyncProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public JarsyncProvider() {
		super("JARSYNC", "1.0", "MD4 message digest for rdiff signatures");
		put("MessageDigest.MD4", "org.bouncycastle.jcajce.provider.digest.MD4$Digest");
	}
}
