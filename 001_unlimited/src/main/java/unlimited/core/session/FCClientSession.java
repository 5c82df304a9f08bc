package unlimited.core.session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unlimited.core.util.PathUtils;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.com.FCException;

/***************************************************************************
 * The control connection to a file-transfer server, spoken as FTP (RFC
 * 959): commands and their replies (multi-line ones too), passive data
 * connections, and machine listings (MLSD/MLST, RFC 3659) read into
 * FileListDataItems. A reply of 4xx is an FCException, one of 5xx an
 * FCException.Unrecoverable. One command runs at a time; a data transfer
 * still open when the next command comes is ended first. Observers of a
 * session are the transfers that run on it.
 **************************************************************************/
@SuppressWarnings("deprecation")
public class FCClientSession extends Observable {

	private static final Pattern PASV_ADDRESS = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
	private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"]|\"\")*)\"");

	private final String host;
	private final int port;
	private Socket socket;
	private BufferedReader in;
	private Writer out;
	private int connectTimeout = 30000;
	private int readTimeout = 30000;
	private boolean greeted;
	private Socket dataSocket;
	private volatile boolean busy;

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
			return code < 400;
		}

		/** The text of the first line after its code. */
		public String getMessage() {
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
		this(controlSocket.getInetAddress().getHostAddress(), controlSocket.getPort());
		this.socket = controlSocket;
	}

	public void setTimeouts(int connectTimeoutMillis, int readTimeoutMillis) {
		this.connectTimeout = connectTimeoutMillis;
		this.readTimeout = readTimeoutMillis;
	}

	/** Connects (unless the session was given its socket) and returns the server's greeting. */
	public synchronized Reply open() throws IOException {
		if (socket == null) {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
		}
		socket.setSoTimeout(readTimeout);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		Reply greeting = readReply();
		// 120: ready in a few minutes, the real greeting follows
		while (greeting.getCode() == 120)
			greeting = readReply();
		greeted = greeting.getCode() == 220;
		if (!greeted) {
			close();
			throw failure("connect to " + host + ":" + port, greeting);
		}
		return greeting;
	}

	public boolean isConnected() {
		Socket s = socket;
		return greeted && s != null && s.isConnected() && !s.isClosed();
	}

	/** True when no command or data transfer is running. */
	public boolean isIdle() {
		return !busy && dataSocket == null;
	}

	/** Sends a command and returns the server's reply, whatever its code. */
	public synchronized Reply command(String line) throws IOException {
		if (!isConnected())
			throw new FCException("not connected to the server");
		if (dataSocket != null) {
			try {
				finishDataTransfer();
			} catch (FCException e) {
				// the server's complaint about a data transfer given up does not concern this command
			}
		}
		busy = true;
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
		Reply pasv = sendCommand("PASV");
		Matcher m = PASV_ADDRESS.matcher(pasv.getMessage());
		if (!m.find())
			throw new FCException("unreadable PASV reply: " + pasv);
		String address = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
		int dataPort = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
		Socket data = new Socket();
		try {
			data.connect(new InetSocketAddress(address, dataPort), connectTimeout);
			data.setSoTimeout(readTimeout);
			Reply reply = command(line);
			if (reply.getCode() >= 200)
				throw failure(line, reply);
		} catch (IOException e) {
			data.close();
			throw e;
		}
		dataSocket = data;
		busy = true;
		return data;
	}

	/** Closes the open data connection, if any, and reads the server's reply that ends the transfer. */
	public synchronized Reply finishDataTransfer() throws FCException, IOException {
		Socket data = dataSocket;
		if (data == null)
			return null;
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
		sendCommand("RNFR " + from);
		sendCommand("RNTO " + to);
	}

	/** The MD5 checksum of a remote file (MD5 command), in hex. */
	public String getMD5(String remoteFile) throws FCException, IOException {
		String message = sendCommand("MD5 " + remoteFile).getMessage().trim();
		return message.substring(message.lastIndexOf(' ') + 1);
	}

	/** What the server knows of one remote file or folder (MLST); null when there is no such thing. */
	public FileListDataItem getFileInfo(String remote) throws FCException, IOException {
		Reply reply = command("MLST " + remote);
		if (reply.getCode() == 501 || reply.getCode() == 550)
			return null;
		if (!reply.isPositive())
			throw failure("MLST " + remote, reply);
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
			while (!done && (line = reader.readLine()) != null) {
				if (line.isEmpty())
					continue;
				FileListDataItem item = parseFacts(line);
				if (item != null) {
					item.setRealPath(PathUtils.join(dir, item.getName()));
					return item;
				}
			}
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
			synchronized (FCClientSession.this) {
				if (done)
					return;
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
		if (first.length() > 3 && first.charAt(3) == '-') {
			String end = first.substring(0, 3) + " ";
			String line;
			do {
				line = readLine();
				lines.add(line);
			} while (!line.startsWith(end));
		}
		Reply reply = new Reply(code, lines);
		if (code == 421)
			close();
		return reply;
	}

	private String readLine() throws IOException {
		String line = in.readLine();
		if (line == null) {
			close();
			throw new FCException("the server closed the connection");
		}
		return line;
	}

	private static FCException failure(String line, Reply reply) {
		String shown = line.startsWith("PASS ") ? "PASS" : line;
		String message = shown + ": " + reply;
		return (reply.getCode() >= 500) ? new FCException.Unrecoverable(message) : new FCException(message);
	}

	/** An entry of an MLSD/MLST listing ("fact=value;...; name"); null for the folder itself and its parent. */
	static FileListDataItem parseFacts(String line) throws FCException {
		int space = line.indexOf(' ');
		if (space < 0)
			throw new FCException("unreadable listing line: " + line);
		String name = line.substring(space + 1);
		long size = 0;
		long modified = 0;
		int type = FileListDataItem.UNKNOWN;
		for (String fact : line.substring(0, space).split(";")) {
			int eq = fact.indexOf('=');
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
			String fraction = (text.substring(dot + 1) + "000").substring(0, 3);
			millis += Integer.parseInt(fraction);
		}
		return millis;
	}

	static String formatTime(long millis) {
		return utcFormat().format(new Date(millis));
	}

	private static SimpleDateFormat utcFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}

	/**
	 * Has the server wait for a data connection from another server (PASV),
	 * for a copy between the two; returns the address in the form PORT
	 * takes ("h1,h2,h3,h4,p1,p2").
	 */
	public synchronized String listenForServer() throws FCException, IOException {
		Reply pasv = sendCommand("PASV");
		Matcher m = PASV_ADDRESS.matcher(pasv.getMessage());
		if (!m.find())
			throw new FCException("unreadable PASV reply: " + pasv);
		return m.group();
	}

	/**
	 * Sends a command that starts a transfer over a data connection this
	 * client does not hold (one between two servers, after PORT or PASV) and
	 * returns its preliminary reply; awaitTransferEnd() reads the last one.
	 */
	public synchronized Reply startTransfer(String line) throws FCException, IOException {
		Reply reply = command(line);
		if (reply.getCode() >= 200)
			throw failure(line, reply);
		busy = true;
		return reply;
	}

	/** Waits (up to timeoutMillis) for the reply that ends a transfer started with startTransfer(). */
	public synchronized Reply awaitTransferEnd(int timeoutMillis) throws FCException, IOException {
		try {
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
