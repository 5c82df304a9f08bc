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
