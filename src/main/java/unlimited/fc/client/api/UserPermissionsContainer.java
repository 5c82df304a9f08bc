package unlimited.fc.client.api;

import java.util.LinkedHashMap;

/***************************************************************************
 * What the logged-in user may do on the server: each permission's name
 * and value as the server gives them (e.g. "write" -> "true").
 **************************************************************************/
public class UserPermissionsContainer extends LinkedHashMap<String, String> {

	/**
	 * Fixed because LinkedHashMap is Serializable. Entries keep the order in which they were put.
	 */
	private static final long serialVersionUID = 1L;

}
