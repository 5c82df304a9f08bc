package fcserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;

import unlimited.core.session.FCClientSession;
import unlimited.core.util.DeltaUtils;
import unlimited.core.util.IdGenerator;
import unlimited.core.util.RsyncUtils;
import unlimited.fc.transmit.TransferConfig;
import unlimited.fc.transmit.UDPReceiver;
import unlimited.fc.transmit.UDPTransmitter;
import unlimited.core.util.zip.ZipArchiver;
import unlimited.fc.client.transfer.AbstractTransfer;

/***************************************************************************
 * Stands in for the transfer side of the product's server: the extension
 * commands an upload (and a download) sends. UDP transfers run the
 * project's own UDPReceiver and UDPTransmitter, deltas the project's own
 * RsyncUtils. The commands and their replies are listed in FCServer.
 **************************************************************************/
final class TransferCommands {

	private static final Pattern TWO_QUOTED = Pattern.compile("\"((?:[^\"]|\"\")*)\"\\s+\"((?:[^\"]|\"\")*)\"");
	private static final Pattern ARCHIVE = Pattern.compile(".*\\.fczip(\\.\\d+)?");

	// session attributes
	private static final String RECEIVER = "fcserver.udp.receiver";
	private static final String TRANSMITTER = "fcserver.udp.transmitter";
	private static final String SIGNATURES = "fcserver.delta.signatures";
	private static final String UNPACKING = "fcserver.unpacking";

	private TransferCommands() {
	}

	/** FCFEATURES: 200 DECOMPRESS. */
	static void features(FtpIoSession session, FtpServerContext context, FtpRequest request) {
		session.resetState();
		FCServer.reply(session, 200, "DECOMPRESS");
	}

	/** The file on disk a path names, seen from the session's directory, whether it exists or not. */
	static File target(FtpIoSession session, String path) throws FtpException {
		FtpFile file = session.getFileSystemView().getFile(path.trim());
		return ((NativeFtpFile) file).getPhysicalFile();
	}

	/** The path the client sees for a file on disk. */
	static String clientPath(FtpIoSession session, File file) throws FtpException {
		Path home = new File(session.getUser().getHomeDirectory()).toPath().toAbsolutePath().normalize();
		return "/" + home.relativize(file.toPath().toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/');
	}

	private static String[] words(FtpRequest request, int count) {
		String argument = request.getArgument();
		return (argument == null) ? new String[0] : argument.trim().split(" ", count);
	}

	/**
	 * FCUDPUP offset length path: a UDPReceiver writes the blocks into the
	 * file cut at offset; first 200 "id port,port", then 226 when every block
	 * is written, 426 when aborted, 451 when it failed.
	 */
	static void udpUpload(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		session.resetState();
		String[] args = words(request, 3);
		if (args.length != 3) {
			FCServer.reply(session, 501, "FCUDPUP offset length path");
			return;
		}
		long offset = Long.parseLong(args[0]);
		long length = Long.parseLong(args[1]);
		File file = target(session, args[2]);
		Path parent = file.toPath().getParent();
		if (parent != null) {
			Files.createDirectories(parent);
		}
		try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			channel.truncate(offset);
		}
		UDPReceiver rx = new UDPReceiver(file.toPath(), length, new int[] { -1, -1 }, new TransferConfig(), () -> FCClientSession.UDP_VERSION);
		int id = IdGenerator.newId();
		rx.setSessionId(id);
		rx.setTransferName(args[2]);
		if (!rx.initialize(args[2])) {
			FCServer.reply(session, 425, "No UDP sockets.");
			return;
		}
		session.setAttribute(RECEIVER, rx);
		int[] ports = rx.getPorts();
		FCServer.reply(session, 200, id + " " + ports[0] + "," + ports[1]);
		Thread thread = new Thread(() -> {
			rx.run();
			session.removeAttribute(RECEIVER, rx);
			if (rx.isAborted()) {
				FCServer.reply(session, 426, "Transfer aborted.");
			} else if (rx.getPendingCompleteAtEnd() && !rx.isFailedAtEnd()) {
				FCServer.reply(session, 226, "Transfer complete.");
			} else {
				FCServer.reply(session, 451, "Transfer failed: " + rx.getErrorMessage());
			}
		}, "fcserver UDP receiver " + id);
		thread.start();
	}

	/** FCUDPABORT: 200; the UDP upload running ends with 426. */
	static void udpAbort(FtpIoSession session, FtpServerContext context, FtpRequest request) {
		session.resetState();
		UDPReceiver rx = (UDPReceiver) session.getAttribute(RECEIVER);
		if (rx != null) {
			rx.setAborted(true);
		}
		FCServer.reply(session, 200, (rx != null) ? "Aborting." : "No UDP transfer running.");
	}

	/**
	 * FCUDPDOWN id offset length rate port,port path: a UDPTransmitter sends
	 * length bytes of the file from offset to the client's ports, at most at
	 * rate kbit/s (0: no limit); 200 as it starts. FCUDPDONE stops it: 226.
	 */
	static void udpDownload(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		session.resetState();
		String[] args = words(request, 6);
		File file = (args.length == 6) ? FCServer.physicalFile(session, args[5]) : null;
		if (file == null) {
			FCServer.reply(session, 550, "FCUDPDOWN id offset length rate port,port path: no such file.");
			return;
		}
		String[] ports = args[4].split(",");
		String host = ((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress();
		TransferConfig config = new TransferConfig();
		config.maxRate = Integer.parseInt(args[3]);
		UDPTransmitter tx = new UDPTransmitter(host, file.toPath(), Long.parseLong(args[2]), Long.parseLong(args[1]),
				new int[] { -1, -1 }, new int[] { Integer.parseInt(ports[0]), Integer.parseInt(ports[1]) },
				config, () -> FCClientSession.UDP_VERSION);
		tx.setTransferId(Integer.parseInt(args[0]));
		tx.setAckEnabled(true);
		if (!tx.initialize(args[5])) {
			FCServer.reply(session, 425, "No UDP sockets.");
			return;
		}
		Thread thread = new Thread(tx, "fcserver UDP transmitter " + args[0]);
		session.setAttribute(TRANSMITTER, new Object[] { tx, thread });
		thread.start();
		FCServer.reply(session, 200, "Sending.");
	}

	/** FCUDPDONE: the client has every block (or gave up); the transmitter stops. 226. */
	static void udpDone(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
		session.resetState();
		Object[] running = (Object[]) session.removeAttribute(TRANSMITTER);
		if (running != null) {
			UDPTransmitter tx = (UDPTransmitter) running[0];
			tx.setComplete(true);
			try {
				((Thread) running[1]).join(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			tx.releaseThreads();
		}
		FCServer.reply(session, 226, "Transfer complete.");
	}

	/** FCSIGS path: the rdiff signatures of the file, in "path.fcsigs": 200 count "signature path". */
	static void signatures(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		session.resetState();
		File file = FCServer.physicalFile(session, request.getArgument());
		if (file == null || !file.isFile()) {
			FCServer.reply(session, 550, request.getArgument() + ": No such file.");
			return;
		}
		Path sig = file.toPath().resolveSibling(file.getName() + RsyncUtils.SIGNATURE_EXTENSION);
		try {
			Files.deleteIfExists(sig);
			RsyncUtils.writeSignatures(file.toPath(), sig);
		} catch (NoSuchAlgorithmException e) {
			FCServer.reply(session, 451, "No MD4 here: " + e.getMessage());
			return;
		}
		int count = DeltaUtils.countSignatures(sig);
		signatureCounts(session).put(file.toPath(), count);
		FCServer.reply(session, 200, count + " \"" + clientPath(session, sig.toFile()) + "\"");
	}

	/** The signature counts made in this session, by file. */
	@SuppressWarnings("unchecked")
	private static Map<Path, Integer> signatureCounts(FtpIoSession session) {
		session.setAttributeIfAbsent(SIGNATURES, new HashMap<Path, Integer>());
		return (Map<Path, Integer>) session.getAttribute(SIGNATURES);
	}

	/**
	 * FCDELTA count compressed keep "delta" "file": rebuilds the file from
	 * its old copy and the deltas (made against count signatures of it);
	 * keep 1 leaves the old copy and writes the new one beside it.
	 * 250 "rebuilt file"; 450 when the file changed since its signatures.
	 */
	static void applyDeltas(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		session.resetState();
		String[] args = words(request, 4);
		Matcher m = (args.length == 4) ? TWO_QUOTED.matcher(args[3]) : null;
		if (m == null || !m.matches()) {
			FCServer.reply(session, 501, "FCDELTA count compressed keep \"delta\" \"file\"");
			return;
		}
		File delta = FCServer.physicalFile(session, m.group(1).replace("\"\"", "\""));
		File file = FCServer.physicalFile(session, m.group(2).replace("\"\"", "\""));
		if (delta == null || file == null) {
			FCServer.reply(session, 550, "No such file: " + args[3]);
			return;
		}
		Integer made = signatureCounts(session).remove(file.toPath());
		if (made == null || made != Integer.parseInt(args[0])) {
			FCServer.reply(session, 450, m.group(2) + " changed since its signatures were made.");
			return;
		}
		String rebuilt = RsyncUtils.rebuildFile(file.toPath(), delta.toPath(), 0, args[1].equals("1"), args[2].equals("1"), null);
		FCServer.reply(session, 250, "\"" + clientPath(session, new File(rebuilt)).replace("\"", "\"\"") + "\"");
	}

	/** FCCOMPLETE path: 200. A complete zip archive sent (".fczip", ".fczip.N") is unpacked beside it, then deleted. */
	static void complete(FtpIoSession session, FtpServerContext context, FtpRequest request) throws FtpException {
		session.resetState();
		File file = FCServer.physicalFile(session, request.getArgument());
		if (file == null) {
			FCServer.reply(session, 550, request.getArgument() + ": No such file.");
			return;
		}
		if (ARCHIVE.matcher(file.getName()).matches()) {
			AtomicInteger unpacking = unpacking(session);
			unpacking.incrementAndGet();
			new Thread(() -> {
				try {
					ZipArchiver.unpack(file.toPath());
				} catch (IOException e) {
					System.err.println("fcserver: could not unpack " + file + ": " + e);
				} finally {
					unpacking.decrementAndGet();
				}
			}, "fcserver unzip " + file.getName()).start();
		}
		FCServer.reply(session, 200, "Noted.");
	}

	private static AtomicInteger unpacking(FtpIoSession session) {
		session.setAttributeIfAbsent(UNPACKING, new AtomicInteger());
		return (AtomicInteger) session.getAttribute(UNPACKING);
	}

	/** FCBUSY: 200 BUSY while an archive is being unpacked, else 200 IDLE. */
	static void busy(FtpIoSession session, FtpServerContext context, FtpRequest request) {
		session.resetState();
		FCServer.reply(session, 200, (unpacking(session).get() > 0) ? "BUSY" : "IDLE");
	}

	/** FCMD5 offset length path: 200 and the MD5 (hex) of length bytes of the file from offset. */
	static void md5(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		session.resetState();
		String[] args = words(request, 3);
		File file = (args.length == 3) ? FCServer.physicalFile(session, args[2]) : null;
		if (file == null) {
			FCServer.reply(session, 550, "FCMD5 offset length path: no such file.");
			return;
		}
		try {
			FCServer.reply(session, 200, AbstractTransfer.md5(file.toPath(), Long.parseLong(args[0]), Long.parseLong(args[1]), null));
		} catch (NoSuchAlgorithmException e) {
			FCServer.reply(session, 451, "No MD5 here.");
		}
	}

	/** CHMOD octal "path": 200, or 550. */
	static void chmod(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		session.resetState();
		String[] args = words(request, 2);
		File file = (args.length == 2) ? FCServer.physicalFile(session, unquote(args[1])) : null;
		if (file == null) {
			FCServer.reply(session, 550, "CHMOD octal \"path\": no such file.");
			return;
		}
		int bits = Integer.parseInt(args[0], 8);
		Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
		PosixFilePermission[] all = PosixFilePermission.values(); // owner, group, others; read to execute
		for (int i = 0; i < all.length; i++) {
			if ((bits & (1 << (all.length - 1 - i))) != 0) {
				permissions.add(all[i]);
			}
		}
		Files.setPosixFilePermissions(file.toPath(), permissions);
		FCServer.reply(session, 200, "Permissions set.");
	}

	/** CHOWN owner[:group] "path": 200, or 550 when not allowed. */
	static void chown(FtpIoSession session, FtpServerContext context, FtpRequest request) throws FtpException {
		session.resetState();
		String[] args = words(request, 2);
		File file = (args.length == 2) ? FCServer.physicalFile(session, unquote(args[1])) : null;
		if (file == null) {
			FCServer.reply(session, 550, "CHOWN owner[:group] \"path\": no such file.");
			return;
		}
		String[] names = args[0].split(":");
		try {
			UserPrincipalLookupService lookup = file.toPath().getFileSystem().getUserPrincipalLookupService();
			PosixFileAttributeView view = Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class);
			view.setOwner(lookup.lookupPrincipalByName(names[0]));
			if (names.length > 1) {
				GroupPrincipal group = lookup.lookupPrincipalByGroupName(names[1]);
				view.setGroup(group);
			}
			FCServer.reply(session, 200, "Owner set.");
		} catch (IOException | UnsupportedOperationException e) {
			FCServer.reply(session, 550, "Cannot change the owner: " + e);
		}
	}

	private static String unquote(String path) {
		String p = path.trim();
		return (p.length() > 1 && p.startsWith("\"") && p.endsWith("\"")) ? p.substring(1, p.length() - 1) : p;
	}
}
