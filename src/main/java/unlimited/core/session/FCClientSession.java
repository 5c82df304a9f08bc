package unlimited.core.session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import unlimited.core.util.ExceptionMessages;
import unlimited.core.util.IdGenerator;
import unlimited.core.util.PathUtils;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.UDPTransferMetricsContainer;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.com.FCException;
import unlimited.fc.transmit.TransferConfig;
import unlimited.fc.transmit.UDPReceiver;
import unlimited.fc.transmit.UDPTransmitter;

/***************************************************************************
 * The control connection to a file-transfer server, spoken as FTP (RFC
 * 959; over TLS, RFC 4217, when setUseSSL asks for it): commands and their replies (multi-line ones too), passive data
 * connections, and machine listings (MLSD/MLST, RFC 3659) read into
 * FileListDataItems. A reply of 4xx is an FCException, one of 5xx an
 * FCException.Unrecoverable. One command runs at a time; a data transfer
 * still open when the next command comes is ended first. Observers of a
 * session are the transfers that run on it.
 **************************************************************************/
@SuppressWarnings("deprecation")
public class FCClientSession extends Observable {

	private static final Pattern PASV_ADDRESS = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
	/**
	 * A quoted name in which a doubled quote stands for one: "/a ""b""" is /a "b".
	 */
	private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"]|\"\")*)\"");

	private final String host;
	private final int port;
	private Socket socket;
	private BufferedReader in;
	private Writer out;
	private int connectTimeout = 30000;
	private int readTimeout = 30000;
	private boolean greeted;
	/** FTP over TLS (RFC 4217): AUTH TLS after the greeting, then PBSZ 0 and PROT P, so the data connections are TLS too. */
	private boolean useSSL;
	private Socket dataSocket;
	private volatile boolean busy;
	/** A file goes up or down (over UDP the control connection is quiet meanwhile). */
	private volatile boolean transferring;

	/***************************************************************************
	 * One reply of the server: its code and its lines as sent.
	 **************************************************************************/
	public static class Reply {

		private final int code;
		private final List<String> lines;

		Reply(int code, List<String> lines) {
			this.code = code;
			this.lines = Collections.unmodifiableList(lines);
		}

		public int getCode() {
			return code;
		}

		/** True for a 1xx, 2xx or 3xx reply. */
		public boolean isPositive() {
			// 1xx counts as positive, so sendCommand() lets a preliminary reply through.
			return code < 400;
		}

		/** The text of the first line after its code. */
		public String getMessage() {
			// There is always a first line, as readReply() adds it before anything else. "257 x"
			// gives "x"; a bare "200" gives "".
			String first = lines.get(0);
			return (first.length() > 4) ? first.substring(4) : "";
		}

		public List<String> getLines() {
			return lines;
		}

		/** The first "quoted" name in the reply, as PWD and MKD give it; null when none. */
		public String getQuoted() {
			Matcher m = QUOTED.matcher(getMessage());
			return m.find() ? m.group(1).replace("\"\"", "\"") : null;
		}

		/** The reply as the server sent it, lines separated by "\n". */
		@Override
		public String toString() {
			return String.join("\n", lines);
		}
	}

	public FCClientSession(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** A session on a control connection that is already open; open() reads its greeting. */
	public FCClientSession(Socket controlSocket) {
		// The socket has to be connected, since its address and port name the host.
		this(controlSocket.getInetAddress().getHostAddress(), controlSocket.getPort());
		this.socket = controlSocket;
	}

	public void setTimeouts(int connectTimeoutMillis, int readTimeoutMillis) {
		this.connectTimeout = connectTimeoutMillis;
		this.readTimeout = readTimeoutMillis;
	}

	/** Whether open() secures the session with TLS; the JDK's default trust decides which servers are trusted, and their certificate must name the host. */
	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	/** The socket wrapped in TLS as the client end, with the JDK's default SSLContext; the server's certificate must name host (as HTTPS checks it). */
	private static SSLSocket tls(Socket plain, String host, int port) throws IOException {
		// true: closing the TLS socket closes plain too.
		SSLSocket socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host, port, true);
		SSLParameters parameters = socket.getSSLParameters();
		// Checks that the certificate names host; without it, any certificate the default trust
		// accepts would do.
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		socket.setSSLParameters(parameters);
		return socket;
	}

	/** Connects (unless the session was given its socket) and returns the server's greeting. */
	public synchronized Reply open() throws IOException {
		if (socket == null) {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
		}
		// The read timeout applies to a socket given in the constructor too.
		socket.setSoTimeout(readTimeout);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		Reply greeting = readReply();
		// 120: ready in a few minutes, the real greeting follows
		while (greeting.getCode() == 120)
			greeting = readReply();
		// Only 220 is a greeting; anything else closes the connection and throws.
		greeted = greeting.getCode() == 220;
		if (!greeted) {
			close();
			throw failure("connect to " + host + ":" + port, greeting);
		}
		if (useSSL) {
			try {
				sendCommand("AUTH TLS");
				// AUTH TLS must be accepted before the handshake. The reader and writer are made
				// anew on the TLS socket, since the old ones would go on reading and writing plain
				// text.
				socket = tls(socket, host, port);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				// PBSZ has to come before PROT; PROT P makes the data connections TLS.
				sendCommand("PBSZ 0");
				sendCommand("PROT P");
			} catch (IOException e) {
				close();
				throw e;
			}
		}
		return greeting;
	}

	public boolean isConnected() {
		Socket s = socket;
		return greeted && s != null && s.isConnected() && !s.isClosed();
	}

	/** True when no command or data transfer is running. */
	public boolean isIdle() {
		// dataSocket counts too, as a listing or transfer may hold it between commands.
		return !busy && !transferring && dataSocket == null;
	}

	/** Sends a command and returns the server's reply, whatever its code. */
	public synchronized Reply command(String line) throws IOException {
		if (!isConnected())
			throw new FCException("not connected to the server");
		// An open data transfer still has a closing reply due. It is read first, else every later
		// command would get the reply meant for the one before.
		if (dataSocket != null) {
			try {
				finishDataTransfer();
			} catch (FCException e) {
				// the server's complaint about a data transfer given up does not concern this command
			}
		}
		busy = true;
		// Kept so reconnect() can log in again the same way.
		if (line.startsWith("USER "))
			loginUser = line;
		else if (line.startsWith("PASS "))
			loginPassword = line;
		try {
			out.write(line + "\r\n");
			out.flush();
			return readReply();
		} finally {
			busy = false;
		}
	}

	/** Sends a command; a 4xx reply throws an FCException, a 5xx one an FCException.Unrecoverable. */
	public synchronized Reply sendCommand(String line) throws FCException, IOException {
		Reply reply = command(line);
		if (!reply.isPositive())
			throw failure(line, reply);
		return reply;
	}

	/**
	 * Opens a passive data connection and sends the command that uses it
	 * (LIST, MLSD, RETR, STOR, ...). The caller reads or writes the socket,
	 * then calls finishDataTransfer().
	 */
	public synchronized Socket openDataConnection(String line) throws FCException, IOException {
		return openDataConnection(line, 0);
	}

	/** As openDataConnection(line), the transfer starting at byte offset of the file (REST, sent after PASV). */
	private Socket openDataConnection(String line, long offset) throws FCException, IOException {
		String[] h = listenForServer().split(",");
		String address = h[0] + "." + h[1] + "." + h[2] + "." + h[3];
		// p1*256+p2, e.g. 19,137 gives port 5001.
		int dataPort = Integer.parseInt(h[4]) * 256 + Integer.parseInt(h[5]);
		Socket data = new Socket();
		try {
			data.connect(new InetSocketAddress(address, dataPort), connectTimeout);
			data.setSoTimeout(readTimeout);
			if (useSSL)
				data = tls(data, host, dataPort);
			// REST goes right before the command it applies to, after PASV.
			if (offset > 0)
				sendCommand("REST " + offset);
			Reply reply = command(line);
			// A 1xx reply means the transfer started. Any final reply, even a 2xx, means it did
			// not, and the data socket is closed.
			if (reply.getCode() >= 200)
				throw failure(line, reply);
			// the server starts its end once it has the command; an empty file or listing has TLS too
			if (useSSL)
				((SSLSocket) data).startHandshake();
		} catch (IOException e) {
			// dataSocket is not set, so the next command does not wait for a transfer end that
			// will never come.
			data.close();
			throw e;
		}
		dataSocket = data;
		// Stays busy until finishDataTransfer() reads the closing reply.
		busy = true;
		return data;
	}

	/** Closes the open data connection, if any, and reads the server's reply that ends the transfer. */
	public synchronized Reply finishDataTransfer() throws FCException, IOException {
		Socket data = dataSocket;
		if (data == null)
			return null;
		// Cleared before anything can throw, so a failed close or reply leaves no data connection
		// behind. Closing first tells the server a STOR is complete; its reply follows.
		dataSocket = null;
		try {
			data.close();
			Reply reply = readReply();
			if (!reply.isPositive())
				throw failure("data transfer", reply);
			return reply;
		} finally {
			busy = false;
		}
	}

	/** The remote working directory (PWD). */
	public String getWorkingDirectory() throws FCException, IOException {
		Reply reply = sendCommand("PWD");
		String dir = reply.getQuoted();
		if (dir == null)
			throw new FCException("unreadable PWD reply: " + reply);
		// Remembered for reconnect().
		workingDir = dir;
		return dir;
	}

	public void changeWorkingDirectory(String dir) throws FCException, IOException {
		sendCommand("CWD " + dir);
	}

	/** The size of a remote file (SIZE), as a decimal string. */
	public String getFileLength(String remoteFile) throws FCException, IOException {
		return sendCommand("SIZE " + remoteFile).getMessage().trim();
	}

	/** The modification time of a remote file or folder (MDTM), in ms. */
	public long getModificationTime(String remote) throws FCException, IOException {
		Reply reply = sendCommand("MDTM " + remote);
		try {
			return parseTime(reply.getMessage().trim());
		} catch (ParseException e) {
			throw new FCException("unreadable MDTM reply: " + reply, e);
		}
	}

	/** Sets the modification time of a remote file (MFMT). */
	public void setModificationTime(String remote, Date time) throws FCException, IOException {
		sendCommand("MFMT " + formatTime(time.getTime()) + " " + remote);
	}

	public void deleteFile(String remote) throws FCException, IOException {
		sendCommand("DELE " + remote);
	}

	public void rename(String from, String to) throws FCException, IOException {
		// RNTO goes out only when RNFR was accepted.
		sendCommand("RNFR " + from);
		sendCommand("RNTO " + to);
	}

	/** The MD5 checksum of a remote file (MD5 command), in hex. */
	public String getMD5(String remoteFile) throws FCException, IOException {
		String message = sendCommand("MD5 " + remoteFile).getMessage().trim();
		return message.substring(message.lastIndexOf(' ') + 1);
	}

	/** The permissions of a remote file (PRMS): its mode (e.g. "rw-r--r--"), owner and group. */
	public String[] getPermissions(String remote) throws FCException, IOException {
		return sendCommand("PRMS " + remote).getMessage().trim().split(" ");
	}

	/** What the server knows of one remote file or folder (MLST); null when there is no such thing. */
	public FileListDataItem getFileInfo(String remote) throws FCException, IOException {
		// command(), not sendCommand(): 501 and 550 mean no such file and give null rather than an
		// exception.
		Reply reply = command("MLST " + remote);
		if (reply.getCode() == 501 || reply.getCode() == 550)
			return null;
		if (!reply.isPositive())
			throw failure("MLST " + remote, reply);
		// MLST puts its fact line between the first and last lines of the reply, after a space,
		// hence the trim.
		for (String line : reply.getLines().subList(1, reply.getLines().size() - 1)) {
			if (line.indexOf('=') >= 0) {
				FileListDataItem item = parseFacts(line.trim());
				item.setRealPath(remote);
				return item;
			}
		}
		throw new FCException("unreadable MLST reply: " + reply);
	}

	/**
	 * Starts the listing of a remote folder (MLSD); the Listing gives its
	 * entries as they arrive, with their real paths under the folder.
	 */
	public synchronized Listing openListing(String remoteDir) throws FCException, IOException {
		// Null or empty means the working directory, asked with PWD; the real paths are built from
		// what PWD gives.
		String dir = (remoteDir == null || remoteDir.isEmpty()) ? getWorkingDirectory() : remoteDir;
		Socket data = openDataConnection("MLSD " + dir);
		return new Listing(data, dir);
	}

	/***************************************************************************
	 * The entries of a folder as an MLSD listing brings them; the folder
	 * itself and its parent are left out. At the end, or when closed, the
	 * data transfer is finished.
	 **************************************************************************/
	public class Listing implements StreamProducer<FileListDataItem> {

		private final BufferedReader reader;
		private final String dir;
		private boolean done;

		Listing(Socket data, String dir) throws IOException {
			this.reader = new BufferedReader(new InputStreamReader(data.getInputStream(), StandardCharsets.UTF_8));
			this.dir = dir;
		}

		/** The next entry, or null at the end of the listing. */
		public FileListDataItem read() throws FCException, IOException {
			String line;
			// done is checked first, so a finished listing reads nothing more from its closed
			// socket.
			while (!done && (line = reader.readLine()) != null) {
				if (line.isEmpty())
					continue;
				FileListDataItem item = parseFacts(line);
				if (item != null) {
					item.setRealPath(PathUtils.join(dir, item.getName()));
					return item;
				}
			}
			// Reaching the end reads the server's closing reply too.
			finish();
			return null;
		}

		@Override
		public FileListDataItem next() throws StreamClosedException {
			try {
				return read();
			} catch (IOException e) {
				throw new StreamClosedException(e);
			}
		}

		/** Ends the listing and its data transfer. */
		public void finish() throws FCException, IOException {
			// The session's lock: finishing reads a reply and must not interleave with another
			// command.
			synchronized (FCClientSession.this) {
				if (done)
					return;
				// Set before finishing, so a second call does nothing even when the first threw.
				done = true;
				finishDataTransfer();
			}
		}

		@Override
		public void close() {
			try {
				finish();
			} catch (IOException e) {
				// the listing was given up; the server's complaint about it does not matter
			}
		}
	}

	// ---- data transfers: uploads and downloads, TCP and UDP -------------------------------

	/** Data move over passive TCP data connections (STOR, RETR, REST). */
	public static final int MODE_TCP = 1;

	/** Data move as UDP blocks between the project's UDPTransmitter and UDPReceiver. */
	public static final int MODE_UDP = 4;

	/** What both ends of a UDP transfer run. */
	public static final ServiceVersion UDP_VERSION = new ServiceVersion(true, true, true, false);

	private volatile boolean cancelled;
	private volatile boolean transferError;
	private volatile String errorText = "";
	private volatile long dataStart;
	private volatile long dataBytes;
	private volatile UDPTransmitter transmitter;
	private volatile UDPReceiver receiver;
	private volatile boolean compression;
	private int compressionLevel = Deflater.DEFAULT_COMPRESSION;
	private ServerFeatures features;
	private String loginUser;
	private String loginPassword;
	private String workingDir;
	private final Object abortLock = new Object();
	private boolean udpWaiting;
	private boolean abortSent;
	private boolean binaryType;

	/** Clears the cancelled and error states of the last data transfer. */
	public void reset() {
		cancelled = false;
		transferError = false;
		errorText = "";
	}

	/** Stops the data transfer running: its data connection closes, or its UDP transfer is aborted. */
	public void cancel() {
		// Not synchronized: upload() and download() hold the session's lock for the whole
		// transfer. cancelled is set first, so the loops stop and failed() stays quiet about the
		// broken connection.
		cancelled = true;
		UDPTransmitter tx = transmitter;
		if (tx != null) {
			tx.cancel(true);
			sendAbort();
		}
		UDPReceiver rx = receiver;
		if (rx != null) {
			rx.setAborted(true);
		}
		// A read or write blocked on the data socket fails at once.
		closeQuietly(dataSocket);
	}

	public boolean wasCancelled() {
		return cancelled;
	}

	public boolean hasError() {
		return transferError;
	}

	public String getErrorText() {
		return errorText;
	}

	/** The rate of the data transfer running (or last run), in kbit/s. */
	public double getCurrentRate() {
		long millis = System.currentTimeMillis() - dataStart;
		// Bits per ms are kbit/s: 1,000,000 bytes in 2000 ms give 4000.
		return (dataStart == 0 || millis <= 0) ? 0 : dataBytes * 8.0 / millis;
	}

	/** Of the last UDP upload: the share of the packets sent that were reported missing, in percent. */
	public double getPacketLossPercent() {
		UDPTransmitter tx = transmitter;
		return (tx == null) ? 0 : tx.getAckPercent();
	}

	/** Of the last UDP upload, in ms. */
	public int getRoundTripTime() {
		UDPTransmitter tx = transmitter;
		return (tx == null) ? 0 : tx.getRoundTripTime();
	}

	/** Of the last UDP upload; null when there was none. */
	public UDPTransferMetricsContainer getTransferMetrics() {
		UDPTransmitter tx = transmitter;
		return (tx == null) ? null : tx.getTransferMetrics();
	}

	/** What the server offers (FCFEATURES), asked once; nothing while it cannot be asked. */
	public synchronized ServerFeatures getServerFeatures() {
		// Cached even when refused (no features). An I/O failure is not cached, so the next call
		// asks again.
		if (features == null) {
			try {
				Reply reply = command("FCFEATURES");
				features = new ServerFeatures(reply.isPositive() ? reply.getMessage() : "");
			} catch (IOException e) {
				return new ServerFeatures("");
			}
		}
		return features;
	}

	/** The deflate level for archives and compressed deltas. */
	public int getCompressionLevel() {
		return compressionLevel;
	}

	public void setCompressionLevel(int level) {
		this.compressionLevel = level;
	}

	/** Whether UDP uploads compress their blocks. */
	public void setCompression(boolean compression) {
		this.compression = compression;
	}

	/**
	 * The server makes the signatures of its copy of a file (FCSIGS).
	 *
	 * @return the number of signatures and the quoted signature file, e.g. '3 "/a/b.txt.fcsigs"'
	 */
	public String generateSignatures(String remoteFile, String cwd) throws FCException, IOException {
		// A relative name is taken under cwd.
		return sendCommand("FCSIGS " + (remoteFile.startsWith("/") ? remoteFile : PathUtils.join(cwd, remoteFile))).getMessage();
	}

	/**
	 * The server rebuilds its file from its old copy and the deltas sent (FCDELTA).
	 *
	 * @param signatureCount the number of signatures the deltas were made against
	 * @param compressed the deltas are deflated (level: the level they were made with; inflating needs none)
	 * @param keepOldFile the old copy stays; the new one gets a free name beside it
	 * @return the remote name of the rebuilt file
	 */
	public String applyDeltas(String remoteFile, String remoteDeltaFile, int signatureCount, boolean compressed,
			int level, boolean keepOldFile) throws FCException, IOException {
		Reply reply = sendCommand("FCDELTA " + signatureCount + " " + (compressed ? 1 : 0) + " " + (keepOldFile ? 1 : 0)
				+ " " + quote(remoteDeltaFile) + " " + quote(remoteFile));
		String name = reply.getQuoted();
		if (name == null)
			throw new FCException("unreadable FCDELTA reply: " + reply);
		return name;
	}

	private static String quote(String name) {
		// A quote in the name is doubled: a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/** Tells the server a file is complete (FCCOMPLETE): it then unpacks an archive sent. */
	public void fileComplete(String remoteFile) throws FCException, IOException {
		sendCommand("FCCOMPLETE " + remoteFile);
	}

	/** True while the server is busy with files sent (FCBUSY), e.g. unpacking an archive. */
	public boolean isServerBusy() throws FCException, IOException {
		return sendCommand("FCBUSY").getMessage().trim().startsWith("BUSY");
	}

	/** The MD5 (hex) of length bytes from offset of a remote file (FCMD5). */
	public String getMD5(String remoteFile, long offset, long length) throws FCException, IOException {
		return sendCommand("FCMD5 " + offset + " " + length + " " + remoteFile).getMessage().trim();
	}

	/** The size of a remote file, as a decimal string; FileTransfer asks it of files only (recursive false). */
	public String querySize(String remote, boolean recursive) throws FCException, IOException {
		return getFileLength(remote);
	}

	/** Opens the control connection again, logs in as before and returns to the last working directory known. */
	public synchronized void reconnect() throws IOException {
		close();
		binaryType = false;
		socket = null;
		open();
		if (loginUser != null)
			command(loginUser);
		if (loginPassword != null)
			sendCommand(loginPassword);
		// workingDir is what getWorkingDirectory() last read.
		if (workingDir != null)
			changeWorkingDirectory(workingDir);
	}

	/**
	 * Uploads length bytes of the local file from offset into the remote
	 * file at offset (the remote file is cut there first). In UDP mode the
	 * server receives with a UDPReceiver and the blocks go from a
	 * UDPTransmitter; an empty file goes over TCP. Observers hear of each
	 * piece of bytes sent (a Long). A cancel ends it quietly (see
	 * wasCancelled()); a failure sets hasError() and throws.
	 *
	 * @param bandwidth the rate limit in kbit/s, 0 for none
	 * @param chunks the stand-in serves one data connection per session, so
	 *            chunks, connections and parts make one data stream
	 * @param growing when not null, the file may still grow while this says
	 *            so: over TCP its new bytes are sent as they come, over UDP
	 *            the upload waits until it stops growing
	 */
	public synchronized void upload(Path local, String remote, int bandwidth, long offset, long length, int chunks,
			int connections, int parts, int mode, BooleanSupplier growing) throws FCException, IOException {
		transferring = true;
		try {
			startData();
			// A growing file goes over UDP only once it has stopped; its length is then taken
			// again from its final size.
			if (mode == MODE_UDP && growing != null) {
				while (growing.getAsBoolean() && !cancelled)
					pause(100);
				length = Files.size(local) - offset;
				growing = null;
			}
			// A zero length goes over TCP even in UDP mode.
			if (mode == MODE_UDP && length > 0)
				uploadUdp(local, remote, bandwidth, offset, length);
			else
				uploadTcp(local, remote, bandwidth, offset, length, growing);
		} catch (IOException e) {
			failed(e);
		} finally {
			transferring = false;
		}
	}

	/**
	 * Downloads length bytes of the remote file from offset into the local
	 * file at offset (the local file is cut there first), over TCP or UDP
	 * as upload() does. Arguments as for upload().
	 */
	public synchronized void download(Path local, String remote, int bandwidth, long offset, long length, int chunks,
			int connections, int parts, int mode) throws FCException, IOException {
		transferring = true;
		try {
			startData();
			// The local file is cut or grown to offset before any byte arrives.
			cut(local, offset);
			if (mode == MODE_UDP && length > 0)
				downloadUdp(local, remote, bandwidth, offset, length);
			else
				downloadTcp(local, remote, bandwidth, offset, length);
		} catch (IOException e) {
			failed(e);
		} finally {
			transferring = false;
		}
	}

	/** Before the first data transfer of the connection: binary type (TYPE I), else FTP's ASCII type changes line ends. */
	private void startData() throws IOException {
		if (!binaryType) {
			sendCommand("TYPE I");
			binaryType = true;
		}
		transferError = false;
		errorText = "";
		dataBytes = 0;
		dataStart = System.currentTimeMillis();
	}

	/** A data transfer failed: quietly when it was cancelled, else as an error. */
	private void failed(IOException e) throws IOException {
		if (dataSocket != null) {
			try {
				finishDataTransfer();
			} catch (IOException ignored) {
				// the server's complaint about the transfer broken off
			}
		}
		if (cancelled)
			return;
		transferError = true;
		errorText = ExceptionMessages.format(e);
		throw e;
	}

	/** Bytes moved: observers hear of them. */
	private void moved(long bytes) {
		dataBytes += bytes;
		setChanged();
		notifyObservers(Long.valueOf(bytes));
	}

	/** Waits as long as the data went faster than bandwidth kbit/s. */
	private void throttle(int bandwidth) {
		if (bandwidth > 0) {
			// The ms the bytes should take at bandwidth kbit/s, less the ms passed. 65536 bytes at
			// 1000 kbit/s take 524 ms; after 200 ms it sleeps 324.
			long ahead = dataBytes * 8 / bandwidth - (System.currentTimeMillis() - dataStart);
			if (ahead > 0)
				pause(ahead);
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller still sees it.
			Thread.currentThread().interrupt();
		}
	}

	private static void cut(Path file, long size) throws IOException {
		// getParent() is null for a bare file name; nothing to create then.
		if (file.getParent() != null)
			Files.createDirectories(file.getParent());
		try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
			// Drops whatever lies past size but never lengthens. A 40-byte file with size 100
			// stays 40 bytes until the write below makes it 100, bytes 40 to 99 zero.
			channel.truncate(size);
			// a shorter file grows to size: the bytes from size land there (a UDPReceiver writes at the end)
			if (channel.size() < size)
				channel.write(ByteBuffer.allocate(1), size - 1);
		}
	}

	private void uploadTcp(Path local, String remote, int bandwidth, long offset, long length, BooleanSupplier growing)
			throws IOException {
		Socket data = openDataConnection("STOR " + remote, offset);
		try (SeekableByteChannel in = Files.newByteChannel(local)) {
			in.position(offset);
			OutputStream out = data.getOutputStream();
			ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
			// While growing, the end is where the file stops growing, not length.
			long left = (growing == null) ? length : Long.MAX_VALUE;
			while (left > 0 && !cancelled) {
				buffer.clear();
				// Never reads past the bytes still to send.
				buffer.limit((int) Math.min(buffer.capacity(), left));
				int n = in.read(buffer);
				// End of the file: wait while it still grows, else done.
				if (n <= 0) {
					if (growing != null && growing.getAsBoolean()) {
						pause(100);
						continue;
					}
					break;
				}
				out.write(buffer.array(), 0, n);
				left -= n;
				moved(n);
				throttle(bandwidth);
			}
			out.flush();
		}
		// After the stream is flushed and the file closed; closing the data socket ends the STOR.
		finishDataTransfer();
	}

	private void downloadTcp(Path local, String remote, int bandwidth, long offset, long length) throws IOException {
		Socket data = openDataConnection("RETR " + remote, offset);
		// A negative length reads to the end of the remote file.
		long left = (length < 0) ? Long.MAX_VALUE : length;
		try (FileChannel out = FileChannel.open(local, StandardOpenOption.WRITE)) {
			out.position(offset);
			InputStream in = data.getInputStream();
			byte[] buffer = new byte[64 * 1024];
			int n;
			while (left > 0 && !cancelled && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
				out.write(ByteBuffer.wrap(buffer, 0, n));
				left -= n;
				moved(n);
				throttle(bandwidth);
			}
		}
		try {
			finishDataTransfer();
		} catch (FCException e) {
			// a range that ends before the file does closes the data connection early: the server complains
			if (left > 0 || cancelled)
				throw e;
		}
	}

	/**
	 * FCUDPUP: the server starts a UDPReceiver and answers with its transfer
	 * id and ports; the blocks go from a UDPTransmitter; the server's second
	 * reply says every block is written (226) or not (4xx).
	 */
	private void uploadUdp(Path local, String remote, int bandwidth, long offset, long length) throws IOException {
		Reply ports = sendCommand("FCUDPUP " + offset + " " + length + " " + remote);
		// The reply is "id port,port", e.g. "17 5000,5001".
		String[] words = ports.getMessage().trim().split(" ");
		int id = Integer.parseInt(words[0]);
		int[] remotePorts = Arrays.stream(words[1].split(",")).mapToInt(Integer::parseInt).toArray();
		TransferConfig config = new TransferConfig();
		config.maxRate = bandwidth;
		// The blocks go to the control connection's peer.
		UDPTransmitter tx = new UDPTransmitter(socket.getInetAddress().getHostAddress(), local, length, offset,
				new int[] { -1, -1 }, remotePorts, config, () -> UDP_VERSION);
		tx.setTransferId(id);
		tx.setTransferName(remote);
		tx.setAckEnabled(true);
		if (compression) {
			tx.setRateLimited(true);
			tx.setCompressionLevel(compressionLevel);
		}
		// Published before initialize() so cancel() can reach it.
		transmitter = tx;
		if (!tx.initialize(remote)) {
			// the server's receiver waits: abort it
			awaitUdpEnd(tx, 0, true);
			throw new FCException("UDP upload of " + remote + ": no UDP sockets here");
		}
		Thread thread = new Thread(tx, "UDP upload " + remote);
		thread.start();
		Reply end;
		try {
			end = awaitUdpEnd(tx, length, false);
		} finally {
			// Always, even when waiting failed: the transmitter is told to stop, its thread gets
			// 10 s, and its threads are released.
			tx.setComplete(true);
			try {
				thread.join(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			tx.releaseThreads();
		}
		if (end.getCode() != 226) {
			// A cancelled upload ends quietly, whatever the reply.
			if (cancelled)
				return;
			throw failure("UDP upload of " + remote, end);
		}
		// Observers hear of the rest, so the pieces add up to length.
		if (dataBytes < length)
			moved(length - dataBytes);
	}

	/** Writes FCUDPABORT while a UDP upload waits for its end, once. */
	private void sendAbort() {
		synchronized (abortLock) {
			// Runs from cancel() on another thread while upload() holds the session's lock, so it
			// writes to out directly. abortLock and abortSent allow one FCUDPABORT per wait, and
			// none when no UDP upload is waiting.
			if (udpWaiting && !abortSent) {
				abortSent = true;
				try {
					out.write("FCUDPABORT\r\n");
					out.flush();
				} catch (IOException e) {
					// the connection is gone: waiting for the end fails the same way
				}
			}
		}
	}

	/**
	 * Waits for the server's reply that ends a UDP upload, telling the
	 * observers how far the transmitter got meanwhile. An abort sent while
	 * waiting has its own reply (200), read here too.
	 */
	private Reply awaitUdpEnd(UDPTransmitter tx, long length, boolean abort) throws IOException {
		synchronized (abortLock) {
			// From here on, cancel() may write FCUDPABORT.
			udpWaiting = true;
		}
		if (abort)
			sendAbort();
		try {
			Reply end = null;
			boolean acked = false;
			while (true) {
				// while blocks are still on their way, poll; once all are sent the reply comes soon
				while (!in.ready() && !tx.hasError() && tx.getBytesTransferred() < length) {
					// Capped at length, so observers never hear of more than length.
					long sent = Math.min(length, tx.getBytesTransferred());
					if (sent > dataBytes)
						moved(sent - dataBytes);
					pause(100);
				}
				// A failing transmitter has the server's receiver aborted too.
				if (tx.hasError())
					sendAbort();
				Reply reply = readReply();
				// 226, 4xx or 5xx ends the upload; any other reply is taken as the answer to the
				// abort.
				if (reply.getCode() == 226 || reply.getCode() >= 400)
					end = reply;
				else
					acked = true;
				synchronized (abortLock) {
					// With an abort written, its own reply must be read too before returning; left
					// unread, it would be taken as the reply to the next command.
					if (end != null && (!abortSent || acked)) {
						udpWaiting = false;
						abortSent = false;
						return end;
					}
				}
			}
		} finally {
			// Reset on every exit, a thrown one too, so a later cancel() writes no abort.
			synchronized (abortLock) {
				udpWaiting = false;
				abortSent = false;
			}
		}
	}

	/**
	 * The mirror of uploadUdp: a UDPReceiver here, FCUDPDOWN has the server
	 * send the blocks with a UDPTransmitter, and FCUDPDONE stops it once
	 * every block is written (or the receiver gave up).
	 */
	private void downloadUdp(Path local, String remote, int bandwidth, long offset, long length) throws IOException {
		UDPReceiver rx = new UDPReceiver(local, length, new int[] { -1, -1 }, new TransferConfig(), () -> UDP_VERSION);
		// The id of this transfer, told to the server with the receiver's ports.
		int id = IdGenerator.newId();
		rx.setSessionId(id);
		rx.setTransferName(remote);
		if (!rx.initialize(remote))
			throw new FCException("UDP download of " + remote + ": no UDP sockets here");
		receiver = rx;
		int[] ports = rx.getPorts();
		try {
			sendCommand("FCUDPDOWN " + id + " " + offset + " " + length + " " + bandwidth + " " + ports[0] + "," + ports[1] + " " + remote);
		} catch (IOException e) {
			// The server refused; the receiver's sockets are freed, as its thread never runs.
			rx.closeSockets();
			throw e;
		}
		Thread thread = new Thread(rx, "UDP download " + remote);
		thread.start();
		try {
			// Observers hear of progress every 100 ms until the receiver's thread ends.
			while (thread.isAlive()) {
				thread.join(100);
				long got = rx.getCompletedBytes();
				if (got > dataBytes)
					moved(got - dataBytes);
			}
		} catch (InterruptedException e) {
			// The receiver is aborted; FCUDPDONE still goes out below.
			rx.setAborted(true);
			Thread.currentThread().interrupt();
		}
		// Sent even after a cancel, so the server's transmitter stops.
		sendCommand("FCUDPDONE");
		if (cancelled)
			return;
		// Only a receiver that ended complete and not failed counts as done.
		if (!rx.getPendingCompleteAtEnd() || rx.isFailedAtEnd())
			throw new FCException("UDP download of " + remote + ": " + rx.getErrorMessage());
		if (dataBytes < length)
			moved(length - dataBytes);
	}

	/** Sends QUIT (when still connected) and closes the connection. */
	public synchronized void quit() throws IOException {
		try {
			if (isConnected())
				command("QUIT");
		} finally {
			close();
		}
	}

	/** Closes the data and control connections without a word to the server. */
	public synchronized void close() {
		// Cleared first, so isConnected() is false at once.
		greeted = false;
		closeQuietly(dataSocket);
		dataSocket = null;
		closeQuietly(socket);
		busy = false;
	}

	private static void closeQuietly(Socket s) {
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	/** Reads one reply; a multi-line one runs to the line that starts with its code and a space. */
	private Reply readReply() throws IOException {
		String first = readLine();
		if (first.length() < 3 || !Character.isDigit(first.charAt(0)))
			throw new FCException("unreadable reply from the server: " + first);
		int code;
		try {
			code = Integer.parseInt(first.substring(0, 3));
		} catch (NumberFormatException e) {
			throw new FCException("unreadable reply from the server: " + first);
		}
		List<String> lines = new ArrayList<>();
		lines.add(first);
		// "211-" starts a multi-line reply. It ends at the line that starts "211 "; lines between
		// may begin with anything.
		if (first.length() > 3 && first.charAt(3) == '-') {
			String end = first.substring(0, 3) + " ";
			String line;
			do {
				line = readLine();
				lines.add(line);
			} while (!line.startsWith(end));
		}
		Reply reply = new Reply(code, lines);
		// 421 means the server is closing the connection, so this end closes too and isConnected()
		// turns false.
		if (code == 421)
			close();
		return reply;
	}

	private String readLine() throws IOException {
		String line = in.readLine();
		// null is the end of the stream; the connection is closed so later commands fail at once.
		if (line == null) {
			close();
			throw new FCException("the server closed the connection");
		}
		return line;
	}

	private static FCException failure(String line, Reply reply) {
		// The password never goes into an exception message.
		String shown = line.startsWith("PASS ") ? "PASS" : line;
		String message = shown + ": " + reply;
		return (reply.getCode() >= 500) ? new FCException.Unrecoverable(message) : new FCException(message);
	}

	/** An entry of an MLSD/MLST listing ("fact=value;...; name"); null for the folder itself and its parent. */
	static FileListDataItem parseFacts(String line) throws FCException {
		int space = line.indexOf(' ');
		if (space < 0)
			throw new FCException("unreadable listing line: " + line);
		// The name is everything after the first space, spaces kept. "type=file;size=12; a b.txt"
		// gives "a b.txt", size 12.
		String name = line.substring(space + 1);
		long size = 0;
		long modified = 0;
		int type = FileListDataItem.UNKNOWN;
		for (String fact : line.substring(0, space).split(";")) {
			int eq = fact.indexOf('=');
			// A fact without a value is skipped.
			if (eq < 0)
				continue;
			String key = fact.substring(0, eq).toLowerCase(Locale.ROOT);
			String value = fact.substring(eq + 1);
			try {
				if (key.equals("size"))
					size = Long.parseLong(value);
				else if (key.equals("modify"))
					modified = parseTime(value);
				else if (key.equals("type")) {
					String t = value.toLowerCase(Locale.ROOT);
					if (t.equals("cdir") || t.equals("pdir"))
						return null;
					// Other types, such as links, are UNKNOWN.
					type = t.equals("dir") ? FileListDataItem.DIR : t.equals("file") ? FileListDataItem.FILE : FileListDataItem.UNKNOWN;
				}
			} catch (NumberFormatException | ParseException e) {
				throw new FCException("unreadable listing line: " + line, e);
			}
		}
		return new FileListDataItem(name, size, modified, type);
	}

	/** A time as FTP writes it (UTC yyyyMMddHHmmss, maybe with .fraction) in ms. */
	static long parseTime(String text) throws ParseException {
		int dot = text.indexOf('.');
		String whole = (dot < 0) ? text : text.substring(0, dot);
		long millis = utcFormat().parse(whole).getTime();
		if (dot >= 0) {
			// The fraction is cut or padded to ms: ".5" adds 500, ".25" adds 250, ".1234" adds
			// 123.
			String fraction = (text.substring(dot + 1) + "000").substring(0, 3);
			millis += Integer.parseInt(fraction);
		}
		return millis;
	}

	static String formatTime(long millis) {
		return utcFormat().format(new Date(millis));
	}

	private static SimpleDateFormat utcFormat() {
		// A new format each call, as SimpleDateFormat is not thread-safe. Not lenient, so month 13
		// is an error instead of rolling over.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}

	/**
	 * Has the server wait for a data connection (PASV): from this client, or
	 * from another server for a copy between the two; returns the address in
	 * the form PORT takes ("h1,h2,h3,h4,p1,p2").
	 */
	public synchronized String listenForServer() throws FCException, IOException {
		Reply pasv = sendCommand("PASV");
		Matcher m = PASV_ADDRESS.matcher(pasv.getMessage());
		if (!m.find())
			throw new FCException("unreadable PASV reply: " + pasv);
		// Only the six numbers, whatever text surrounds them.
		return m.group();
	}

	/**
	 * Sends a command that starts a transfer over a data connection this
	 * client does not hold (one between two servers, after PORT or PASV) and
	 * returns its preliminary reply; awaitTransferEnd() reads the last one.
	 */
	public synchronized Reply startTransfer(String line) throws FCException, IOException {
		Reply reply = command(line);
		// Only a 1xx reply means the transfer started.
		if (reply.getCode() >= 200)
			throw failure(line, reply);
		// busy stays set until awaitTransferEnd() reads the last reply.
		busy = true;
		return reply;
	}

	/** Waits (up to timeoutMillis) for the reply that ends a transfer started with startTransfer(). */
	public synchronized Reply awaitTransferEnd(int timeoutMillis) throws FCException, IOException {
		try {
			// A transfer between servers may outlast the normal read timeout. The timeout is set
			// back afterwards unless the connection was closed meanwhile.
			socket.setSoTimeout(timeoutMillis);
			Reply reply = readReply();
			if (!reply.isPositive())
				throw failure("data transfer", reply);
			return reply;
		} finally {
			busy = false;
			if (isConnected())
				socket.setSoTimeout(readTimeout);
		}
	}
}
