package unlimited.core.util;

import java.nio.file.FileSystems;
import java.util.Locale;

/***************************************************************************
 * What the client needs to know about the machine it runs on: the
 * operating system, the file system, and the sizes it uses for sockets
 * and packets (each can be set with a system property).
 **************************************************************************/
public final class Platform {

	/**
	 * Lowercased with Locale.ROOT so the prefix tests don't depend on the default locale; a
	 * missing property makes all three tests false.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	/** Default UDP socket buffer size; the OS may cap it. */
	private static final int DEFAULT_SOCKET_BUFFER = 4 * 1024 * 1024;

	private Platform() {
	}

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isMac() {
		return OS.startsWith("mac");
	}

	public static boolean isLinux() {
		return OS.startsWith("linux");
	}

	/** True when the default file system has no POSIX owners and permission bits. */
	public static boolean isNonPosix() {
		// Not cached: each call asks the default file system again.
		return !FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
	}

	/** True when packets must fit a small MTU (1024 data bytes instead of 1400). */
	public static boolean usesSmallPackets() {
		return Flags.getBoolean("unlimited.fc.direct.small_packets", false);
	}

	public static int getSendBufferSize() {
		// Integer.getInteger falls back to the default when the property is missing or not a
		// decimal integer; the default is 4194304 bytes.
		return Integer.getInteger("unlimited.fc.direct.udp_send_buffer", DEFAULT_SOCKET_BUFFER);
	}

	public static int getReceiveBufferSize() {
		return Integer.getInteger("unlimited.fc.direct.udp_receive_buffer", DEFAULT_SOCKET_BUFFER);
	}
}
