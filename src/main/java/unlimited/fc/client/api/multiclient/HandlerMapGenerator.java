package unlimited.fc.client.api.multiclient;

import java.util.ArrayList;
import java.util.HashMap;

import unlimited.fc.client.api.HandlerData;

/***************************************************************************
 * The HandlerData of each client of a pool that has a transfer to show,
 * keyed by the client's id as text.
 **************************************************************************/
public class HandlerMapGenerator {

	private final MultiClientManager manager;

	public HandlerMapGenerator(MultiClientManager manager) {
		this.manager = manager;
	}

	public HashMap<String, HandlerData> getHandlerMap() {
		HashMap<String, HandlerData> handlerMap = new HashMap<String, HandlerData>();
		// The keys are copied so the loop does not walk the live map while clients are added or
		// removed.
		for (Integer id : new ArrayList<Integer>(manager.getClientMap().keySet())) {
			HandlerData data = manager.getHandlerData(id);
			// Clients with nothing to show are left out of the map.
			if (null != data) {
				handlerMap.put(String.valueOf(id), data);
			}
		}
		return handlerMap;
	}
}
