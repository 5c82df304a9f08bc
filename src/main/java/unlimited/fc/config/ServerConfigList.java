package unlimited.fc.config;

import java.util.LinkedHashMap;

/***************************************************************************
 * The settings of a file-transfer server that a client may read: each
 * setting's name and value, in the server's order.
 **************************************************************************/
public class ServerConfigList extends LinkedHashMap<String, String> {

	/**
	 * LinkedHashMap is serializable. Setting a name a second time replaces its value but keeps its
	 * first place in the order.
	 */
	private static final long serialVersionUID = 1L;

}
