package org.eclipse.remote.core;

/**
 * Stand-in for Eclipse Remote (org.eclipse.remote.core, not served): 
 * the host and user of a connection.
 */
public interface IRemoteConnectionHostService {

	void setHostname(String hostname);

	void setUsePassword(boolean usePassword);

	void setUsername(String username);

	String getHostname();

	String getUsername();
}
