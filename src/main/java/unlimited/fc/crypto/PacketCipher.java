package unlimited.fc.crypto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/***************************************************************************
 * Encrypts (mode 0, the transmitter) or decrypts (mode 1, the receiver)
 * whole datagrams with AES, each one on its own: a datagram grows to the
 * next multiple of the cipher block size (always by 1 to 16 bytes).
 **************************************************************************/
public class PacketCipher {

	/**
	 * Any mode other than 0 decrypts.
	 */
	private static final int ENCRYPT = 0;

	private final Cipher cipher;

	/**
	 * @param key AES key of 16, 24 or 32 bytes, the same at both ends
	 * @param mode 0 to encrypt, 1 to decrypt
	 */
	public PacketCipher(byte[] key, int mode) throws NoSuchAlgorithmException {
		try {
			// With ECB each datagram is enciphered on its own, and each doFinal resets the cipher,
			// so a lost or reordered datagram does not affect the others.
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key, "AES"));
		} catch (NoSuchAlgorithmException ex) {
			throw ex;
		} catch (GeneralSecurityException ex) {
			// Key errors, such as a key of the wrong length, are reported as
			// NoSuchAlgorithmException so that callers have a single checked exception to handle.
			throw new NoSuchAlgorithmException("AES packet cipher: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Cipher objects are not thread-safe. Both directions share this one, so calls are serialized.
	 */
	public synchronized byte[] encrypt(byte[] data) throws IOException {
		try {
			return cipher.doFinal(data);
		} catch (GeneralSecurityException ex) {
			throw new IOException(ex);
		}
	}

	/** @throws IllegalArgumentException for a datagram that does not decrypt */
	public synchronized byte[] decrypt(byte[] data) {
		try {
			return cipher.doFinal(data);
		} catch (GeneralSecurityException ex) {
			// The error is unchecked, so a datagram that fails to decrypt, for example from bad
			// padding or a wrong key, should be caught and dropped by the caller.
			throw new IllegalArgumentException("packet does not decrypt: " + ex.getMessage(), ex);
		}
	}

	public int getBlockSize() {
		return cipher.getBlockSize();
	}

}
