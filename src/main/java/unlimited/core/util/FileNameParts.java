package unlimited.core.util;

/***************************************************************************
 * Splits a file name into its base and its extension.
 **************************************************************************/
public class FileNameParts {

	/**
	 * @return {base, extension with its dot}: "a.txt" gives {"a", ".txt"};
	 *         a name without extension (or only a leading dot) gives {name, ""}.
	 */
	public static String[] splitExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// Dot 0 is a leading dot, so ".bashrc" stays whole. "a." gives {"a", "."} and "a.b.c"
		// gives {"a.b", ".c"}.
		if (dot <= 0) {
			return new String[] { fileName, "" };
		}
		return new String[] { fileName.substring(0, dot), fileName.substring(dot) };
	}
}
