package org.eclipse.remote.core;

/**
 * Stand-in for Eclipse Remote (org.eclipse.remote.core, not served): 
 * the service that gives the connection types.
 */
public interface IRemoteServicesManager {

	IRemoteConnectionType getConnectionType(String id);
}
