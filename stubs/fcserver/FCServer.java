package fcserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;

/***************************************************************************
 * Stands in for the product's own file-transfer server (the FileCatalyst
 * server), which is not part of this project: Apache FtpServer on
 * 127.0.0.1 with one user, plus one command of its own for each product
 * extension the client sends. Plain FTP (MLSD/MLST, SIZE, MDTM/MFMT, MD5,
 * MKD, RMD, DELE, RNFR/RNTO, CWD/CDUP/PWD, PASV, STOR/RETR/REST/APPE, ...)
 * is FtpServer's own.
 *
 * Extension commands and their replies (FtpServer reads a command whose
 * name starts with X as the same command without the X, so none does):
 *   FCVERSION         200 v3.0.0                         the server's version
 *   FCFLUSH           200 Caches flushed.                this server keeps no caches
 *   PRMS <path>       200 <rwxr-xr-x> <owner> <group>    the file's permissions
 *                     550 <path>: No such file or directory.
 *
 * Usage: FCServer <user> <password> <home folder> <port>   (port 0: any free)
 **************************************************************************/
public class FCServer {

	/** The version FCVERSION reports. */
	public static final String VERSION = "v3.0.0";

	private final String user;
	private final String password;
	private final Path home;
	private final int requestedPort;
	private FtpServer server;
	private Listener listener;

	public FCServer(String user, String password, Path home, int port) {
		this.user = user;
		this.password = password;
		this.home = home.toAbsolutePath();
		this.requestedPort = port;
	}

	/** The extension commands by name; each later extension adds its line here. */
	static Map<String, Command> extensionCommands() {
		Map<String, Command> commands = new LinkedHashMap<>();
		commands.put("FCVERSION", (session, context, request) -> reply(session, 200, VERSION));
		commands.put("FCFLUSH", (session, context, request) -> reply(session, 200, "Caches flushed."));
		commands.put("PRMS", FCServer::permissions);
		return commands;
	}

	public void start() throws FtpException, IOException {
		Files.createDirectories(home);
		FtpServerFactory factory = new FtpServerFactory();

		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(requestedPort);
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
	}

	/** The port it listens on (the free one chosen when it was asked for port 0). */
	public int getPort() {
		return listener.getPort();
	}

	public Path getHome() {
		return home;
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

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: FCServer <user> <password> <home folder> <port>");
			System.exit(2);
		}
		FCServer server = new FCServer(args[0], args[1], Paths.get(args[2]), Integer.parseInt(args[3]));
		server.start();
		System.out.println("FCServer listening on 127.0.0.1:" + server.getPort() + ", home " + server.getHome());
	}
}
