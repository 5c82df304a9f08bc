package unlimited.core.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import unlimited.fc.client.api.CancelHandler;

/***************************************************************************
 * Packs files into a macOS disk image with the system's own tool,
 * hdiutil: the files are gathered in a folder, keeping their paths below
 * a base folder, and the image is made of that folder. macOS only.
 **************************************************************************/
public final class DmgCreator {

	private DmgCreator() {
	}

	/**
	 * Makes the disk image dir/name of the files.
	 *
	 * @param baseDir the files keep their paths below this folder in the image
	 * @param handler when it is cancelled the tool is stopped
	 */
	public static void create(List<Path> files, String name, String dir, String baseDir, CancelHandler handler)
			throws IOException, InterruptedException {
		if (!Platform.isMac()) {
			throw new IOException("disk images are made on macOS only");
		}
		Path image = FileUtils.toPath(dir).resolve(name);
		// The staging folder is removed in the finally block whether the image is made, fails or
		// is cancelled.
		Path staging = Files.createTempDirectory("dmg");
		try {
			Path base = FileUtils.toPath(baseDir).toAbsolutePath();
			for (Path file : files) {
				Path absolute = file.toAbsolutePath();
				// A file outside base keeps only its name at the top of the image, and a later
				// file of the same name replaces an earlier one.
				Path copy = staging.resolve(absolute.startsWith(base) ? base.relativize(absolute) : absolute.getFileName());
				Files.createDirectories(copy.getParent());
				Files.copy(absolute, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
			// "Backup.dmg" gives the volume name "Backup".
			String volume = name.endsWith(".dmg") ? name.substring(0, name.length() - 4) : name;
			// -ov lets hdiutil overwrite an image already at that path. Output is discarded
			// because nothing reads it, and an unread pipe could fill and stall the tool.
			Process hdiutil = new ProcessBuilder("hdiutil", "create", "-ov", "-volname", volume, "-srcfolder",
					staging.toString(), "-format", "UDZO", image.toString()).redirectErrorStream(true)
							.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			while (hdiutil.isAlive()) {
				if (handler.isCancelled()) {
					hdiutil.destroy();
					return;
				}
				// Polls every 200 ms, so a cancel is noticed within that time.
				hdiutil.waitFor(200, java.util.concurrent.TimeUnit.MILLISECONDS);
			}
			if (hdiutil.exitValue() != 0) {
				throw new IOException("hdiutil could not make " + image + " (exit code " + hdiutil.exitValue() + ")");
			}
		} finally {
			try (Stream<Path> walk = Files.walk(staging)) {
				// Reverse order puts children before their folders, so each folder is empty when
				// its turn comes.
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
