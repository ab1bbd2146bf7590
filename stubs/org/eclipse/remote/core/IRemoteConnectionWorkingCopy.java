package org.eclipse.remote.core;

import org.eclipse.remote.core.exception.RemoteConnectionException;

/**
 * Stand-in for Eclipse Remote (org.eclipse.remote.core, not served): 
 * a connection being edited, stored by save().
 */
public interface IRemoteConnectionWorkingCopy extends IRemoteConnection {

	IRemoteConnection save() throws RemoteConnectionException;
}
