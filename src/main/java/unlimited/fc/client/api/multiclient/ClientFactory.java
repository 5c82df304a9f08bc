package unlimited.fc.client.api.multiclient;

import com.google.common.collect.HashBiMap;

import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileTransferMechanism;

/***************************************************************************
 * Builds the pool of a MultiClientManager: its clients keyed by their ids
 * 0..n-1.
 **************************************************************************/
public interface ClientFactory {

	/**
	 * A bimap, so a client can be found from its id and its id from the client. No two ids may
	 * share a client.
	 */
	public HashBiMap<Integer, FileTransferMechanism> get(String host, int port);

	/***************************************************************************
	 * A pool of n FCClients, each with its own connection to host:port.
	 **************************************************************************/
	public static class FCClientFactory implements ClientFactory {

		private final int numberOfClients;

		public FCClientFactory(int numberOfClients) {
			this.numberOfClients = numberOfClients;
		}

		@Override
		public HashBiMap<Integer, FileTransferMechanism> get(String host, int port) {
			// Sized for numberOfClients. A count of zero or less gives an empty pool.
			HashBiMap<Integer, FileTransferMechanism> clients = HashBiMap.create(numberOfClients);
			for (int id = 0; id < numberOfClients; id++) {
				// Each id gets a new FCClient, so the bimap's rule of distinct values always
				// holds.
				clients.put(id, new FCClient(host, port));
			}
			return clients;
		}
	}
}
