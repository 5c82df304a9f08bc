/*
 * Holds the deflate level, method and strategy used to pack files, and moves them between a
 * FileTransferData client, a property set and other ArchiveSettings. Fields start at the
 * java.util.zip defaults; loadFromProperties falls back to those defaults for missing keys, and
 * saveToProperties writes the same three keys.
 */
package unlimited.fc.com;

import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

import unlimited.core.util.PropertyBase;
import unlimited.fc.client.api.FileTransferData;
import unlimited.fc.logging.ErrorLogger;

/***************************************************************************
 * How files are packed before they are sent: the deflate level, method and strategy. configured is set once the
 * settings are given on purpose (update), so that they win over the automatic ones.
 **************************************************************************/
public class ArchiveSettings {

	public int level = Deflater.DEFAULT_COMPRESSION;
	public int method = ZipEntry.DEFLATED;
	public int strategy = Deflater.DEFAULT_STRATEGY;
	public boolean configured = false;

	public void copyFrom(ArchiveSettings other) {
		level = other.level;
		method = other.method;
		strategy = other.strategy;
		configured = other.configured;
	}

	public void update(ArchiveSettings other) {
		copyFrom(other);
		// Set after copyFrom, which would otherwise carry over the other object's flag even when
		// that flag is false.
		configured = true;
	}

	/**
	 * Leaves configured as it was, so values read from a client do not count as given on purpose.
	 */
	public void loadFromClient(FileTransferData client) {
		level = client.getCompLevel();
		method = client.getCompMethod();
		strategy = client.getCompStrategy();
	}

	public void applyTo(FileTransferData client) {
		try {
			client.setCompLevel(level);
			client.setCompMethod(method);
			client.setCompStrategy(strategy);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public static ArchiveSettings loadFromProperties(PropertyBase properties) {
		ArchiveSettings settings = new ArchiveSettings();
		settings.level = properties.getVal("CompLevel", settings.level);
		settings.method = properties.getVal("CompMethod", settings.method);
		settings.strategy = properties.getVal("CompStrategy", settings.strategy);
		return settings;
	}

	public void saveToProperties(Properties properties) {
		properties.setProperty("CompLevel", String.valueOf(level));
		properties.setProperty("CompMethod", String.valueOf(method));
		properties.setProperty("CompStrategy", String.valueOf(strategy));
	}

}
