/*
 * Connection types are kept by id, and each maps names to connections; a connection made by
 * newConnection or getWorkingCopy stays detached until save() stores it under its name, replacing
 * any earlier one.
 */
package org.eclipse.remote.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Eclipse Remote (org.eclipse.remote.core, not served): 
 * the services manager, keeping the given connection types and their connections in memory.
 */
public class RemoteServicesManager implements IRemoteServicesManager {

	private final Map<String, Type> types = new HashMap<>();

	public RemoteServicesManager(String... typeIds) {
		for (String id : typeIds) {
			types.put(id, new Type());
		}
	}

	@Override
	public IRemoteConnectionType getConnectionType(String id) {
		return types.get(id);
	}

	private static class Type implements IRemoteConnectionType {

		private final Map<String, Connection> connections = new HashMap<>();

		@Override
		public IRemoteConnection getConnection(String name) {
			return connections.get(name);
		}

		@Override
		public IRemoteConnectionWorkingCopy newConnection(String name) {
			return new Connection(this, name);
		}
	}

	/**
	 * a connection, its working copy and its host service at once
	 */
	private static class Connection implements IRemoteConnectionWorkingCopy, IRemoteConnectionHostService {

		private final Type type;
		private final String name;
		private String hostname;
		private String username;
		private boolean usePassword;

		Connection(Type type, String name) {
			this.type = type;
			this.name = name;
		}

		@Override
		public IRemoteConnectionWorkingCopy getWorkingCopy() {
			Connection copy = new Connection(type, name);
			copy.hostname = hostname;
			copy.username = username;
			copy.usePassword = usePassword;
			return copy;
		}

		@Override
		public <T> T getService(Class<T> service) {
			return service.cast(this);
		}

		@Override
		public IRemoteConnection save() {
			type.connections.put(name, this);
			return this;
		}

		@Override
		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		@Override
		public void setUsePassword(boolean usePassword) {
			this.usePassword = usePassword;
		}

		@Override
		public void setUsername(String username) {
			this.username = username;
		}

		@Override
		public String getHostname() {
			return hostname;
		}

		@Override
		public String getUsername() {
			return username;
		}
	}
}
