package org.eclipse.remote.core.exception;

/**
 * Stand-in for Eclipse Remote (org.eclipse.remote.core, not served): 
 * a connection failure.
 */
public class RemoteConnectionException extends Exception {
}
