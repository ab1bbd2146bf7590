package org.eclipse.remote.core;

/**
 * Stand-in for Eclipse Remote (org.eclipse.remote.core, not served): 
 * a saved connection.
 */
public interface IRemoteConnection {

	IRemoteConnectionWorkingCopy getWorkingCopy();

	<T> T getService(Class<T> service);
}
