package org.eclipse.remote.core;

/**
 * Stand-in for Eclipse Remote (org.eclipse.remote.core, not served): 
 * a connection type holding named connections.
 */
public interface IRemoteConnectionType {

	IRemoteConnection getConnection(String name);

	IRemoteConnectionWorkingCopy newConnection(String name);
}
