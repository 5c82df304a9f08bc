package fcexample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import unlimited.core.session.FCClientSession;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.multiclient.MultiClientManager;
import unlimited.fc.client.api.multiclient.MultiClientTransferHook;

/***************************************************************************
 * The steps of MultiClientManager's class comment, done for real: a pool
 * of three clients logs in to a server (the stand-in in stubs/fcserver),
 * uploads a local folder, lists it on the server, downloads it back into
 * a new local folder and finishes, printing what each transfer's hook
 * reports.
 *
 * Usage: MultiClientExample <host> <port> <user> <password> <local folder> [tcp|udp]
 **************************************************************************/
public class MultiClientExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 5 || args.length > 6) {
			System.err.println("usage: MultiClientExample <host> <port> <user> <password> <local folder> [tcp|udp]");
			System.exit(2);
		}
		Path folder = Paths.get(args[4]).toAbsolutePath().normalize();
		String name = folder.getFileName().toString();
		boolean tcp = args.length == 6 && args[5].equalsIgnoreCase("tcp");

		MultiClientManager manager = new MultiClientManager(args[0], Integer.parseInt(args[1]), 3);
		try {
			manager.setMode(tcp ? FCClientSession.MODE_TCP : FCClientSession.MODE_UDP);
			manager.login(args[2], args[3]);
			manager.start();
			System.out.println("logged in to " + args[0] + ":" + args[1] + " as " + args[2] + ", "
					+ manager.getPoolSize() + " clients, " + (tcp ? "TCP" : "UDP") + " mode");

			System.out.println("upload " + folder);
			report(waitFor(manager.upload(folder)));

			FileListData remote = manager.list(name);
			System.out.println("remote folder " + name + ":");
			for (FileListDataItem item : remote)
				System.out.println("  " + item.getName() + (item.isDirectory() ? "/" : "  " + item.getSize() + " bytes"));

			Path back = Files.createTempDirectory(name + "-download-");
			System.out.println("download " + name + " into " + back);
			manager.getTransferHook().clearOldTransferData(); // the pool's hook sums every transfer until cleared
			report(waitFor(manager.download(name, back.toString())));
			System.out.println("downloaded copy: " + back.resolve(name));
		} finally {
			manager.finish();
		}
	}

	/** waits until the hook says the transfer is over, printing its progress */
	private static TransferHook waitFor(TransferHook hook) throws InterruptedException {
		int percent = -1;
		while (!hook.isTransferComplete()) {
			if (hook.getPercent() != percent) {
				percent = hook.getPercent();
				System.out.println("  " + percent + "%, " + hook.getBytesSoFarAllFiles() + " of " + hook.getSizeAllFiles() + " bytes");
			}
			Thread.sleep(100);
		}
		return hook;
	}

	private static void report(TransferHook hook) {
		List<String> files = hook.getFilesTransferredLocal();
		for (String file : files)
			System.out.println("  " + file);
		System.out.println("  " + files.size() + " files transferred; hook: "
				+ hook.getBytesSoFarAllFiles() + " of " + hook.getSizeAllFiles() + " bytes, "
				+ (hook.isTransferCancelled() ? "cancelled" : hook.isTransferError() ? "failed: " + hook.getErrorMessage()
						: "complete"));
		// a job that failed after its retries is counted apart, with its errors
		if (hook instanceof MultiClientTransferHook pool && pool.getFailedJobCount() > 0) {
			System.out.println("  " + pool.getFailedJobCount() + " jobs failed:");
			for (ErrorCodes error : pool.getAllErrorMessages())
				System.out.println("    " + error);
		}
	}
}
