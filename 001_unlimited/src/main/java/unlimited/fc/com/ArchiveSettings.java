package unlimited.fc.com;

import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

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
		configured = true;
	}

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

	public static ArchiveSettings loadFromProperties(Properties properties) {
		ArchiveSettings settings = new ArchiveSettings();
		settings.level = intProperty(properties, "CompLevel", settings.level);
		settings.method = intProperty(properties, "CompMethod", settings.method);
		settings.strategy = intProperty(properties, "CompStrategy", settings.strategy);
		return settings;
	}

	public void saveToProperties(Properties properties) {
		properties.setProperty("CompLevel", String.valueOf(level));
		properties.setProperty("CompMethod", String.valueOf(method));
		properties.setProperty("CompStrategy", String.valueOf(strategy));
	}

	private static int intProperty(Properties properties, String key, int def) {
		try {
			return Integer.parseInt(properties.getProperty(key, String.valueOf(def)).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

}
