package com.st.stm32cube.common.logger;

/**
 * Stand-in for ST's logger plug-in (com.st.stm32cube.common.logger): prints to stderr
 * the plug-in id, the message and the stack trace.
 */
public class MCULoggerPlugin {

	public static void logException(String pluginId, Throwable e) {
		logException(pluginId, e, e.toString());
	}

	public static void logException(String pluginId, Throwable e, String message) {
		logWarningMessage(pluginId, message);
		e.printStackTrace();
	}

	public static void logWarningMessage(String pluginId, String message) {
		System.err.println("[" + pluginId + "] " + message);
	}
}
