package fcserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.MLSD;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile;
import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRateRequest;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.usermanager.impl.WriteRequest;
import org.apache.ftpserver.util.DateUtils;
import org.apache.ftpserver.ftplet.UserManager;

/***************************************************************************
 * Stands in for the product's own file-transfer server (the FileCatalyst
 * server), which is not part of this project: Apache FtpServer on
 * 127.0.0.1 with one user, plus one command of its own for each product
 * extension the client sends. Plain FTP (MLSD/MLST, SIZE, MDTM, MD5,
 * MKD, RMD, DELE, RNFR/RNTO, CWD/CDUP/PWD, PASV, STOR/RETR/REST/APPE, ...)
 * is FtpServer's own.
 *
 * Extension commands and their replies (FtpServer reads a command whose
 * name starts with X as the same command without the X, so none does):
 *   FCVERSION         200 v3.0.0                         the server's version
 *   FCFLUSH           200 Caches flushed.                this server keeps no caches
 *   PRMS <path>       200 <rwxr-xr-x> <owner> <group>    the file's permissions
 *                     550 <path>: No such file or directory.
 *   FCFEATURES        200 DECOMPRESS                     it unpacks the .fczip archives sent
 *   FCUDPUP <offset> <length> <path>                     UDP upload into the file cut at offset:
 *                     200 <id> <port>,<port>             its UDPReceiver's transfer id and ports, then
 *                     226 Transfer complete.             every block is written
 *                     426 Transfer aborted. / 451 ...    aborted (FCUDPABORT) / failed
 *   FCUDPABORT        200 Aborting.                      ends the UDP upload running (with 426)
 *   FCUDPDOWN <id> <offset> <length> <kbit/s, 0: no limit> <port>,<port> <path>
 *                     200 Sending.                       a UDPTransmitter sends to the client's ports
 *   FCUDPDONE         226 Transfer complete.             the client has the blocks: it stops
 *   FCSIGS <path>     200 <count> "<path>.fcsigs"        rdiff signatures of the file (RsyncUtils)
 *   FCDELTA <count> <0|1 compressed> <0|1 keep> "<delta>" "<path>"
 *                     250 "<rebuilt path>"               the file rebuilt from the deltas (RsyncUtils);
 *                     450 <path> changed since ...       keep 1: beside the old copy
 *   FCCOMPLETE <path> 200 Noted.                         a file sent is complete; a .fczip(.N) is unpacked
 *   FCBUSY            200 BUSY | 200 IDLE                whether an archive is being unpacked
 *   FCMD5 <offset> <length> <path>  200 <md5 hex>        MD5 of a piece of the file
 *   CHMOD <octal> "<path>"          200 Permissions set.
 *   CHOWN <owner>[:<group>] "<path>" 200 Owner set. / 550 Cannot change the owner: ...
 *   FCCONFIG [<key>]  200 <value>, or all "key=value"    the server's settings
 *   FCUSER EMAIL|NAME [<value>]  200 <value>             the user's e-mail address, full name
 *   FCUSER PERMS      200 "key=value" lines              what the user may do
 *   FCWEBLINK to=.. subject=.. message=.. file=..  200 Weblink <id> + paths
 *   FCMAIL to=.. type=.. message=..  200 Message ... written to <file>.
 *   FCNOTICE START|FINISH  200 Transfer ... recorded.    transfer notices
 *   FCFSSCAN          200 <n> changes found.             looks for changes
 *   FCFSEVENTS <ms>   200 "<seen> <size> <modified> <path>" lines  changes seen after
 *   FCSPEED UP|DOWN <bytes>  150, data, 226              speed test data
 *   FCUDP             200 UDP transfers offered ...      it runs UDP transfers
 *   MFMT <yyyyMMddHHmmss> <path>  213 Modify=<time>; <path>  in place of FtpServer's own, which
 *                     550 <path>: No such file ...       refuses folders: a file's or a folder's time
 *   MLSD <path>       550 <path>: No such file ...       for a missing path, in place of FtpServer's empty
 *                                                        listing; else FtpServer's own MLSD
 * (the README gives each reply in full)
 *
 * With a keystore (file and password) it offers FTP over TLS as well (AUTH TLS,
 * PBSZ, PROT: FtpServer's own explicit SSL).
 *
 * Usage: FCServer <user> <password> <home folder> <port> [<keystore> <keystore password>]   (port 0: any free)
 **************************************************************************/
public class FCServer {

	/** The version FCVERSION reports. */
	public static final String VERSION = "v3.0.0";

	private final String user;
	private final String password;
	private final Path home;
	private final int requestedPort;
	private final Path keystore;
	private final String keystorePassword;
	private FtpServer server;
	private Listener listener;

	/** Setting names FCCONFIG knows. */
	public static final String WEBLINKS_ENABLED = "WeblinksEnabled";
	public static final String MAIL_FOLDER = "MailFolder";

	/** The server's settings (FCCONFIG); the commands read them when they run. */
	private final Map<String, String> config = Collections.synchronizedMap(new LinkedHashMap<>());
	/** The user's details (FCUSER EMAIL, FCUSER NAME). */
	private volatile String email = "";
	private volatile String fullName = "";
	/** The transfer notices received (FCNOTICE), in order: "<user> START|FINISH <time ms>". */
	private final List<String> transferNotices = new CopyOnWriteArrayList<>();
	/** What the home folder held at the last scan, by path ("/a/b", folders "/a/"): size and modification time. */
	private final Map<String, long[]> scanned = new HashMap<>();
	/** The changes found by the scans, oldest first. */
	private final List<FsEvent> events = new ArrayList<>();
	private long lastStamp;

	/** A change under the home folder: when it was seen (ms, each later than the one before), size (-1: deleted), modification time. */
	private record FsEvent(long stamp, long size, long modified, String path) {
	}

	public FCServer(String user, String password, Path home, int port) {
		this(user, password, home, port, null, null);
	}

	/** With a keystore (null: none), explicit FTP over TLS is offered too. */
	public FCServer(String user, String password, Path home, int port, Path keystore, String keystorePassword) {
		this.user = user;
		this.password = password;
		this.home = home.toAbsolutePath();
		this.requestedPort = port;
		this.keystore = keystore;
		this.keystorePassword = keystorePassword;
		config.put("ServerVersion", VERSION);
		config.put(WEBLINKS_ENABLED, "true");
		config.put(MAIL_FOLDER, this.home.resolve(".fcmail").toString());
	}

	/** Changes one of the server's settings. */
	public void setConfig(String key, String value) {
		config.put(key, value);
	}

	/** The transfer notices received, oldest first. */
	public List<String> getTransferNotices() {
		return new ArrayList<>(transferNotices);
	}

	/** The extension commands by name; each later extension adds its line here. */
	Map<String, Command> extensionCommands() {
		Map<String, Command> commands = new LinkedHashMap<>();
		// Always answers with the fixed VERSION, whatever build is running; the product's server
		// reports its own version.
		commands.put("FCVERSION", (session, context, request) -> reply(session, 200, VERSION));
		// Flushes nothing and always answers 200, since this server keeps no caches; the product's
		// server clears its caches on this command.
		commands.put("FCFLUSH", (session, context, request) -> reply(session, 200, "Caches flushed."));
		commands.put("PRMS", FCServer::permissions);
		commands.put("FCFEATURES", TransferCommands::features);
		commands.put("FCUDPUP", TransferCommands::udpUpload);
		commands.put("FCUDPABORT", TransferCommands::udpAbort);
		commands.put("FCUDPDOWN", TransferCommands::udpDownload);
		commands.put("FCUDPDONE", TransferCommands::udpDone);
		commands.put("FCSIGS", TransferCommands::signatures);
		commands.put("FCDELTA", TransferCommands::applyDeltas);
		commands.put("FCCOMPLETE", TransferCommands::complete);
		commands.put("FCBUSY", TransferCommands::busy);
		commands.put("FCMD5", TransferCommands::md5);
		commands.put("CHMOD", TransferCommands::chmod);
		commands.put("CHOWN", TransferCommands::chown);
		commands.put("FCCONFIG", this::configuration);
		commands.put("FCUSER", this::account);
		commands.put("FCWEBLINK", this::weblink);
		commands.put("FCMAIL", this::mail);
		commands.put("FCNOTICE", this::notice);
		commands.put("FCFSSCAN", this::fileSystemScan);
		commands.put("FCFSEVENTS", this::fileSystemEvents);
		commands.put("FCSPEED", FCServer::speedTest);
		commands.put("FCUDP", (session, context, request) -> reply(session, 200, "UDP transfers offered (FCUDPUP, FCUDPDOWN)."));
		commands.put("MFMT", FCServer::modificationTime);
		commands.put("MLSD", FCServer::listing);
		return commands;
	}

	public void start() throws FtpException, IOException {
		Files.createDirectories(home);
		FtpServerFactory factory = new FtpServerFactory();

		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(requestedPort);
		if (keystore != null) {
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(keystore.toFile());
			ssl.setKeystorePassword(keystorePassword);
			listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
			listenerFactory.setImplicitSsl(false);
		}
		listener = listenerFactory.createListener();
		factory.addListener("default", listener);

		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(home.toString());
		account.setAuthorities(Arrays.asList(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
		userManager.save(account);
		factory.setUserManager(userManager);
		factory.setFileSystem(new NativeFileSystemFactory());

		CommandFactoryFactory commands = new CommandFactoryFactory();
		extensionCommands().forEach(commands::addCommand);
		factory.setCommandFactory(commands.createCommandFactory());

		server = factory.createServer();
		server.start();
		synchronized (this) {
			// what is there at the start is no change
			scanHome();
			events.clear();
		}
	}

	/** The port it listens on (the free one chosen when it was asked for port 0). */
	public int getPort() {
		return listener.getPort();
	}

	public Path getHome() {
		return home;
	}

	/** Closes every open control connection, as a network failure would; the server goes on listening. */
	public void dropConnections() {
		for (FtpIoSession session : listener.getActiveSessions())
			session.closeNow().awaitUninterruptibly();
	}

	/** True when there are open control connections and each is TLS, its data connections too (PROT P). */
	public boolean allSessionsSecure() {
		Collection<FtpIoSession> sessions = listener.getActiveSessions();
		return !sessions.isEmpty() && sessions.stream().allMatch(s -> s.isSecure() && s.getDataConnection().isSecure());
	}

	public void stop() {
		if (server != null)
			server.stop();
	}

	/** Writes a one-line reply (a message with "\n" in it makes a multi-line one). */
	static void reply(FtpIoSession session, int code, String message) {
		session.write(new DefaultFtpReply(code, message));
	}

	/** The file on disk that a path argument names, seen from the session's directory; null when none. */
	static File physicalFile(FtpIoSession session, String path) throws FtpException {
		if (path == null)
			return null;
		FtpFile file = session.getFileSystemView().getFile(path.trim());
		return (file instanceof NativeFtpFile && file.doesExist()) ? ((NativeFtpFile) file).getPhysicalFile() : null;
	}

	private static void permissions(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		session.resetState();
		File file = physicalFile(session, request.getArgument());
		if (file == null) {
			reply(session, 550, request.getArgument() + ": No such file or directory.");
			return;
		}
		PosixFileAttributes attributes = Files.readAttributes(file.toPath(), PosixFileAttributes.class);
		reply(session, 200, PosixFilePermissions.toString(attributes.permissions()) + " " + attributes.owner().getName() + " "
				+ attributes.group().getName());
	}

	/** MFMT <yyyyMMddHHmmss> <path> (UTC): sets the modification time of a file or a folder. */
	private static void modificationTime(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		session.resetState();
		String[] args = String.valueOf(request.getArgument()).split(" ", 2);
		File file = (args.length == 2) ? physicalFile(session, args[1]) : null;
		if (file == null) {
			reply(session, 550, request.getArgument() + ": No such file or directory.");
			return;
		}
		try {
			Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(DateUtils.parseFTPDate(args[0]).getTime()));
		} catch (ParseException e) {
			reply(session, 501, "MFMT <yyyyMMddHHmmss> <path>: " + e.getMessage());
			return;
		}
		reply(session, 213, "Modify=" + args[0] + "; " + args[1]);
	}

	/** MLSD of a path that does not exist: 550, as the product's server answers (FtpServer's own lists nothing); else FtpServer's MLSD. */
	private static void listing(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		String path = request.getArgument();
		if (path != null && physicalFile(session, path) == null) {
			session.resetState();
			session.getDataConnection().closeDataConnection();
			reply(session, 550, path + ": No such file or directory.");
			return;
		}
		new MLSD().execute(session, context, request);
	}

	/** FCCONFIG <key>: the setting's value; FCCONFIG: every setting, one "key=value" a line. */
	private void configuration(FtpIoSession session, FtpServerContext context, FtpRequest request) {
		session.resetState();
		String key = request.getArgument();
		if (key == null) {
			StringBuilder all = new StringBuilder("Server settings\n");
			synchronized (config) {
				config.forEach((k, v) -> all.append(k).append('=').append(v).append('\n'));
			}
			reply(session, 200, all.append("End").toString());
			return;
		}
		String value = config.get(key.trim());
		if (value == null)
			reply(session, 550, key.trim() + ": No such setting.");
		else
			reply(session, 200, value);
	}

	/** FCUSER EMAIL|NAME [<value>]: the user's e-mail address or full name, set first when a value is given; FCUSER PERMS: what the user may do. */
	private void account(FtpIoSession session, FtpServerContext context, FtpRequest request) {
		session.resetState();
		String[] args = String.valueOf(request.getArgument()).split(" ", 2);
		String what = args[0].toUpperCase(Locale.ROOT);
		if (what.equals("EMAIL")) {
			if (args.length > 1)
				email = args[1];
			reply(session, 200, email);
		} else if (what.equals("NAME")) {
			if (args.length > 1)
				fullName = args[1];
			reply(session, 200, fullName);
		} else if (what.equals("PERMS") && args.length == 1) {
			User account = session.getUser();
			TransferRateRequest rates = (TransferRateRequest) account.authorize(new TransferRateRequest());
			reply(session, 200, "Permissions of " + account.getName() + "\nwrite=" + (account.authorize(new WriteRequest()) != null)
					+ "\nmaxUploadRate=" + ((rates == null) ? 0 : rates.getMaxUploadRate()) + "\nmaxDownloadRate="
					+ ((rates == null) ? 0 : rates.getMaxDownloadRate()) + "\nmaxIdleTime=" + account.getMaxIdleTime() + "\nEnd");
		} else
			reply(session, 501, "Usage: FCUSER EMAIL|NAME [<value>], FCUSER PERMS");
	}

	/**
	 * FCWEBLINK to=<address>... subject=<text> message=<text> file=<path>...
	 * (values URL-encoded): a weblink to the files, its notice written as a
	 * mail to each recipient; the reply names the link and its files.
	 */
	private void weblink(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		session.resetState();
		if (!Boolean.parseBoolean(config.get(WEBLINKS_ENABLED))) {
			reply(session, 550, "Weblinks are disabled on this server.");
			return;
		}
		Map<String, List<String>> args = formArguments(request.getArgument());
		List<String> files = new ArrayList<>();
		for (String name : args.getOrDefault("file", List.of())) {
			FtpFile file = session.getFileSystemView().getFile(name);
			if (file == null || !file.doesExist()) {
				reply(session, 550, name + ": No such file or directory.");
				return;
			}
			files.add(file.getAbsolutePath());
		}
		if (files.isEmpty()) {
			reply(session, 501, "A weblink needs at least one file.");
			return;
		}
		String id = UUID.randomUUID().toString();
		String body = first(args, "message") + "\n\nWeblink " + id + ":\n" + String.join("\n", files);
		for (String to : args.getOrDefault("to", List.of()))
			writeMail(session.getUser().getName(), to, "Subject: " + first(args, "subject"), body);
		reply(session, 200, "Weblink " + id + "\n" + String.join("\n", files) + "\nEnd");
	}

	/** FCMAIL to=<address> type=<n> message=<text> (values URL-encoded): the message written as a mail into the mail folder. */
	private void mail(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
		session.resetState();
		Map<String, List<String>> args = formArguments(request.getArgument());
		if (first(args, "to").isEmpty()) {
			reply(session, 501, "Usage: FCMAIL to=<address> type=<n> message=<text>");
			return;
		}
		Path mail = writeMail(session.getUser().getName(), first(args, "to"), "Type: " + first(args, "type"), first(args, "message"));
		reply(session, 200, "Message to " + first(args, "to") + " written to " + mail.getFileName() + ".");
	}

	private Path writeMail(String from, String to, String header, String body) throws IOException {
		Path folder = Paths.get(config.get(MAIL_FOLDER));
		Files.createDirectories(folder);
		Path mail = Files.createTempFile(folder, "mail-", ".txt");
		Files.write(mail, ("From: " + from + "\nTo: " + to + "\n" + header + "\n\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
		return mail;
	}

	/** "key=value key=value ..." with URL-encoded values, as lists of values by key. */
	private static Map<String, List<String>> formArguments(String argument) {
		Map<String, List<String>> args = new HashMap<>();
		for (String pair : String.valueOf(argument).split(" ")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				args.computeIfAbsent(pair.substring(0, eq), k -> new ArrayList<>()).add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return args;
	}

	private static String first(Map<String, List<String>> args, String key) {
		List<String> values = args.get(key);
		return (values == null) ? "" : values.get(0);
	}

	/** FCNOTICE START|FINISH: records that the client's transfer started or finished. */
	private void notice(FtpIoSession session, FtpServerContext context, FtpRequest request) {
		session.resetState();
		String what = String.valueOf(request.getArgument()).trim().toUpperCase(Locale.ROOT);
		if (!what.equals("START") && !what.equals("FINISH")) {
			reply(session, 501, "Usage: FCNOTICE START|FINISH");
			return;
		}
		transferNotices.add(session.getUser().getName() + " " + what + " " + System.currentTimeMillis());
		reply(session, 200, "Transfer " + what.toLowerCase(Locale.ROOT) + " recorded.");
	}

	/** FCFSSCAN: looks for changes under the home folder now. */
	private void fileSystemScan(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
		session.resetState();
		reply(session, 200, scanHome() + " changes found.");
	}

	/** FCFSEVENTS <after>: the changes seen after that time (ms), one "<seen> <size> <modified> <path>" a line; a deleted path has size -1. */
	private void fileSystemEvents(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
		session.resetState();
		long after;
		try {
			after = Long.parseLong(String.valueOf(request.getArgument()).trim());
		} catch (NumberFormatException e) {
			reply(session, 501, "Usage: FCFSEVENTS <time in ms>");
			return;
		}
		StringBuilder text = new StringBuilder("Changes after " + after + "\n");
		synchronized (this) {
			scanHome();
			for (FsEvent event : events) {
				if (event.stamp() > after)
					text.append(event.stamp()).append(' ').append(event.size()).append(' ').append(event.modified()).append(' ').append(event.path()).append('\n');
			}
		}
		reply(session, 200, text.append("End").toString());
	}

	/** Compares the home folder with the last scan and records what was created, changed or deleted since; returns how many. */
	private synchronized int scanHome() throws IOException {
		Map<String, long[]> now = new HashMap<>();
		try (Stream<Path> all = Files.walk(home)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				if (p.equals(home))
					continue;
				String name = "/" + home.relativize(p).toString().replace(File.separatorChar, '/');
				BasicFileAttributes attributes = Files.readAttributes(p, BasicFileAttributes.class);
				if (attributes.isDirectory())
					now.put(name + "/", new long[] { 0, attributes.lastModifiedTime().toMillis() });
				else
					now.put(name, new long[] { attributes.size(), attributes.lastModifiedTime().toMillis() });
			}
		}
		int found = events.size();
		for (Map.Entry<String, long[]> entry : now.entrySet()) {
			long[] before = scanned.get(entry.getKey());
			// a folder changes only by coming or going
			if (before == null || (!entry.getKey().endsWith("/") && !Arrays.equals(before, entry.getValue())))
				events.add(new FsEvent(nextStamp(), entry.getValue()[0], entry.getValue()[1], entry.getKey()));
		}
		for (String gone : scanned.keySet()) {
			if (!now.containsKey(gone)) {
				long stamp = nextStamp();
				events.add(new FsEvent(stamp, -1, stamp, gone));
			}
		}
		scanned.clear();
		scanned.putAll(now);
		return events.size() - found;
	}

	private long nextStamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return lastStamp;
	}

	/**
	 * FCSPEED UP: takes what the client sends over the data connection;
	 * FCSPEED DOWN <bytes>: sends it that many bytes. For speed tests: no
	 * file is read or written.
	 */
	private static void speedTest(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
		try {
			String[] args = String.valueOf(request.getArgument()).trim().split(" ");
			boolean up = args[0].equalsIgnoreCase("UP") && args.length == 1;
			long bytes = 0;
			try {
				if (!up && args[0].equalsIgnoreCase("DOWN") && args.length == 2)
					bytes = Long.parseLong(args[1]);
				else if (!up)
					throw new NumberFormatException();
			} catch (NumberFormatException e) {
				reply(session, 501, "Usage: FCSPEED UP, FCSPEED DOWN <bytes>");
				return;
			}
			reply(session, 150, "Opening data connection for the speed test.");
			DataConnection data;
			try {
				data = session.getDataConnection().openConnection();
			} catch (Exception e) {
				reply(session, 425, "Cannot open the data connection.");
				return;
			}
			long moved;
			try {
				moved = up ? data.transferFromClient(session.getFtpletSession(), OutputStream.nullOutputStream())
						: data.transferToClient(session.getFtpletSession(), zeros(bytes));
			} catch (IOException e) {
				reply(session, 426, "Data connection closed; speed test ended.");
				return;
			}
			reply(session, 226, moved + " bytes " + (up ? "received." : "sent."));
		} finally {
			session.resetState();
			session.getDataConnection().closeDataConnection();
		}
	}

	/** A stream of that many zero bytes. */
	private static InputStream zeros(long bytes) {
		return new InputStream() {
			private long left = bytes;

			@Override
			public int read() {
				return (left-- > 0) ? 0 : -1;
			}

			@Override
			public int read(byte[] buffer, int offset, int length) {
				if (left <= 0)
					return -1;
				int n = (int) Math.min(length, left);
				Arrays.fill(buffer, offset, offset + n, (byte) 0);
				left -= n;
				return n;
			}
		};
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4 && args.length != 6) {
			System.err.println("usage: FCServer <user> <password> <home folder> <port> [<keystore> <keystore password>]");
			System.exit(2);
		}
		FCServer server = new FCServer(args[0], args[1], Paths.get(args[2]), Integer.parseInt(args[3]),
				(args.length == 6) ? Paths.get(args[4]) : null, (args.length == 6) ? args[5] : null);
		server.start();
		System.out.println("FCServer listening on 127.0.0.1:" + server.getPort() + ", home " + server.getHome());
	}
}
