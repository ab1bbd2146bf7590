package com.st.stm32cube.ide.mpu.remote.ssh.utils;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Logger;
import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.SerialConsoleManager;
import com.st.stm32cube.ide.mpu.remote.ssh.IMPUSshConstants;
import com.st.stm32cube.ide.mpu.remote.ssh.MPUSshPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionHostService;
import org.eclipse.remote.core.IRemoteConnectionType;
import org.eclipse.remote.core.IRemoteConnectionWorkingCopy;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.eclipse.remote.core.exception.RemoteConnectionException;
import org.eclipse.ui.IStartup;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class RemoteUtil implements IStartup {

	/**
	 * command used to check if the weston user exists
	 */
	public static final String WESTON_EXISTS_COMMAND = "id weston";

	/**
	 * cache timeout
	 */
	public static final long CACHE_TTL = 2000;

	/**
	 * debug flag
	 */
	public static final boolean DEBUG = false;

	/**
	 * pattern used to extract IPv4 addresses
	 */
	private static Pattern ipPattern = Pattern
				.compile(Optional.ofNullable(
						System.getProperty("com.st.stm32cube.ide.mpu.remote.ssh.utils.ipPattern"))
					.orElse("inet (addr:)?(([0-9]{1,3}\\.){3}[0-9]{1,3})"));

	private static final String LOCALHOST = "127.0.0.1";

	/**
	 * test whether a given address is reachable. in case we are debugging, shows test
	 * duration in log
	 *
	 * @param ip address to test
	 * @return true when ip is seen as reachable by the system, else false
	 */
	public static boolean isReachable(String ip) {
		long startTime = System.currentTimeMillis();
		boolean ret = false;
		final String[] cmd;

		// the address is passed as a single argument so it cannot add options to ping
		if (Platform.getOS().equals(Platform.OS_WIN32)) {
			cmd = new String[] { "ping", "-n", "1", String.valueOf(ip) };
		} else {
			cmd = new String[] { "ping", "-c", "1", String.valueOf(ip) };
		}

		try {
			Process p = Runtime.getRuntime().exec(cmd);
			// The && keeps exitValue() from being called on a process still running after the 500
			// ms wait, which would throw.
			ret = p.waitFor(500, TimeUnit.MILLISECONDS) && p.exitValue() == 0;
			p.destroy();
		} catch (IOException | InterruptedException e) {
			MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote.ssh", e);
		}

		// Timing is printed only when DEBUG is also set to true.
		if (DEBUG && MPUSshPlugin.getDefault().isDebugging()) {
			System.out.println(System.currentTimeMillis() - startTime + "ms to get " + (ret?"yes":"no") + " for " + ip);
		}

		return ret;
	}

	/**
	 * extract an IPv4 address from an output using a regex.
	 *
	 * @param output tested output
	 * @return the first reachable non-loopback IPv4 address found as string. If none is
	 *            found, empty string is returned
	 */
	public static String extractIpFromOutput(String output) {
		String strIp;
		Matcher m = ipPattern.matcher(output);

		// Each candidate may cost up to 500 ms of ping, so output with many addresses is slow. The
		// first reachable one wins.
		while (m.find()) {
			strIp = m.group(2);
			if ((strIp != null) && !strIp.equals(LOCALHOST) && isReachable(strIp)) {
				return strIp;
			}
		}

		MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mpu.remote.ssh","Failed to extract inet addr from output:\n" + output);
		return "";
	}

	/**
	 * Print the stack trace up to the last frame belonging to a com.st class,
	 * skipping the deeper unrelated frames.
	 */
	protected static void printStackToLastSt() {
		StackTraceElement[] sTrace = new Exception().getStackTrace();
		int lastIndex = sTrace.length - 1;

		for (int i = 0; i < sTrace.length; i++) {
			if (sTrace[i].getClassName().startsWith("com.st")) {
				lastIndex = i;
			}
		}

		// Starting at 1 skips this method's own frame. Frame 0 is always a com.st frame, so
		// lastIndex is at least 0.
		for (int i = 1; i <= lastIndex; i++) {
			System.out.println("\t" + sTrace[i].toString());
		}
	}

	private static IRemoteServicesManager getServicesManager() {
		BundleContext context = MPUSshPlugin.getDefault().getBundle().getBundleContext();
		ServiceReference<IRemoteServicesManager> ref = context.getServiceReference(IRemoteServicesManager.class);
		return context.getService(ref);
	}

	/**
	 * return a connection to be used as host for following ssh commands.
	 *
	 * @param inetAddr network address of the target
	 * @param doCreation If true, create connection name when it does not exist
	 * @return the remote host connection
	 */
	public static IRemoteConnection getHostConnection(String inetAddr, boolean doCreation) {
		IRemoteConnection connection = null;
		IRemoteConnection connectionWeston = null;
		IRemoteServicesManager servicesManager;
		IRemoteConnectionWorkingCopy conWc;

		servicesManager = getServicesManager();

		if (servicesManager != null) {
			IRemoteConnectionType type = servicesManager.getConnectionType("org.eclipse.remote.JSch");

			if (type != null) {
				connection = type.getConnection("MPU SSH");
				// An existing connection only gets its host updated, so its user and
				// authentication settings are kept. If saving fails, the unsaved connection is
				// returned.
				if (connection != null) {
					conWc = connection.getWorkingCopy();
					IRemoteConnectionHostService hostService = conWc.getService(IRemoteConnectionHostService.class);
					hostService.setHostname(inetAddr);
					try {
						connection = conWc.save();
					} catch (RemoteConnectionException e) {
						MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote.ssh", e, "getHostConnection(), update ip");
					}
				} else if (doCreation) {
					try {
						conWc = type.newConnection("MPU SSH");
						IRemoteConnectionHostService hostService = conWc.getService(IRemoteConnectionHostService.class);
						hostService.setHostname(inetAddr);
						hostService.setUsePassword(false);
						hostService.setUsername(IMPUSshConstants.DEFAULT_USERID);
						connection = conWc.save();
					} catch (RemoteConnectionException e) {
						MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote.ssh", e, "getHostConnection(), new connection");
					}
				}

				/* Prepare a connection for weston user if it exists */
				try {
					// This runs over the serial console even when no "MPU SSH" connection exists.
					// The Weston connection is saved in the services manager but never returned.
					SerialConsoleManager.SerialCommandResult result = SerialConsoleManager.sendDefaultCommand(WESTON_EXISTS_COMMAND, false, true);
					if (result != null && result.exitCode == 0) {
						connectionWeston = type.getConnection("MPU SSH Weston");
						if (connectionWeston != null) {
							conWc = connectionWeston.getWorkingCopy();
							IRemoteConnectionHostService hostServiceWs = conWc.getService(IRemoteConnectionHostService.class);
							hostServiceWs.setHostname(inetAddr);
							try {
								connectionWeston = conWc.save();
							} catch (RemoteConnectionException e) {
								MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote.ssh", e,
										"getHostConnection(), update weston ip");
							}
						} else if (doCreation) {
							try {
								conWc = type.newConnection("MPU SSH Weston");
								IRemoteConnectionHostService hostServiceWs = conWc
										.getService(IRemoteConnectionHostService.class);
								hostServiceWs.setHostname(inetAddr);
								hostServiceWs.setUsePassword(false);
								hostServiceWs.setUsername(IMPUSshConstants.WESTON_USERID);
								connectionWeston = conWc.save();
							} catch (RemoteConnectionException e) {
								MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote.ssh", e,
										"getHostConnection(), new Weston connection");
							}
						}
					}
				} catch (SerialConsoleManager.SerialConsoleException e) {
					MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote.ssh", e,
							"getHostConnection(), weston user existence test");
				}
			}
		}

		// Null when there is no services manager or JSch type, or when the connection is absent
		// and doCreation is false or its creation failed.
		return connection;
	}

	/**
	 * convert CRLF file to LF only (dos to unix)
	 *
	 * @param path
	 *            path to file which has to be converted
	 * @throws IOException
	 *             on error
	 */
	public static void dos2unix(String path) throws IOException {
		Path nioPath;
		// A workspace path is tried first; anything not found there is taken as a file system
		// path.
		IResource r = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		if (r != null) {
			nioPath = r.getLocation().toFile().toPath();
		} else {
			nioPath = new File(path).toPath();
		}
		// readAllLines splits on CRLF, CR and LF alike and drops the terminators. The file is read
		// as UTF-8 and this throws if the content is not valid UTF-8.
		List<String> lines = Files.readAllLines(nioPath);
		// Matches only when the file ends in CR or LF. Adding an empty line makes the join emit a
		// trailing "\n", so "a\r\nb\r\n" becomes "a\nb\n", while "a\r\nb" becomes "a\nb". An empty
		// file is written back empty.
		if (Files.readString(nioPath).matches("(?s).*[\r\n]")) {
			lines.add(""); // keep the final newline
		}
		Files.write(nioPath, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
	}

	private HashMap<String, Tuple<Long, Boolean>> reachableCache = new HashMap<>();

	/**
	 * test whether a given address is reachable. in case we have cached result young
	 * enough (< CACHE_TTL), take this result instead
	 *
	 * @param ip address to test
	 * @return true if ip is seen as reachable by the system, else false
	 */
	public boolean isReachableCached(String ip) {

		Tuple<Long, Boolean> t = reachableCache.get(ip);
		// Entries younger than CACHE_TTL ms are reused. Stored at 1000 and checked at 2500 (1500
		// elapsed), the cached value is returned. At 3000 (2000 elapsed) the address is pinged
		// again. Old entries are overwritten, never removed.
		if (t != null && (System.currentTimeMillis() - t.x) < CACHE_TTL) {
			return t.y;
		}

		boolean ret = isReachable(ip);
		reachableCache.put(ip, new Tuple<>(System.currentTimeMillis(), ret));
		return ret;

	}

	/**
	 * x is the store time in milliseconds and y the reachability result.
	 */
	public class Tuple<X, Y> {
		public final X x;
		public final Y y;

		public Tuple(X x, Y y) {
			this.x = x;
			this.y = y;
		}
	}

	private static Logger jschLogger;

	/**
	 * Configure JSch logging when debug is set up for it. See {@link MPUSshPlugin}
	 */
	@Override
	public void earlyStartup() {
		if (MPUSshPlugin.getDefault().isDebugging()
				&& Boolean.parseBoolean(
						Platform.getDebugOption("com.st.stm32cube.ide.mpu.remote.ssh/debug/JSchLog"))) {
			// The static logger is installed at most once. It needs both plugin debugging and the
			// JSchLog debug option.
			if (jschLogger == null) {
				jschLogger = new Logger() {

					@Override
					public void log(int level, String message) {
						System.out.format("[%s] %s\n", getLevelLabel(level), message);
					}

					@Override
					public boolean isEnabled(int level) {
						// Every level is passed through. Labels are padded to five characters so
						// messages line up.
						return true;
					}

					private String getLevelLabel(int level) {
						switch (level) {
						case DEBUG:
							return "DEBUG";
						case INFO:
							return "INFO ";
						case WARN:
							return "WARN ";
						case ERROR:
							return "ERROR";
						case FATAL:
							return "FATAL";
						default:
							return Integer.toString(level);
						}
					}
				};
				JSch.setLogger(jschLogger);
			}
		}
	}
}
