package host;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.st.stm32cube.ide.mpu.remote.ssh.utils.RemoteUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.felix.atomos.Atomos;
import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.remote.core.IRemoteConnectionHostService;
import org.eclipse.remote.core.IRemoteServicesManager;
import org.eclipse.remote.core.RemoteServicesManager;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Eclipse workbench, the host of the plug-in: boots the OSGi framework
 * from the class path, starts the bundles, registers the Eclipse Remote stand-in and calls
 * the startup classes of the plug-in's plugin.xml.
 */
public class EclipseHost {

	private static final String[] START_ORDER = { "org.apache.felix.scr", "org.eclipse.equinox.common",
			"org.eclipse.equinox.registry", "org.eclipse.equinox.preferences", "org.eclipse.core.jobs",
			"org.eclipse.core.contenttype", "org.eclipse.core.runtime", "org.eclipse.core.resources",
			"com.st.stm32cube.ide.mpu.remote.ssh" };

	private static final RemoteServicesManager REMOTE = new RemoteServicesManager("org.eclipse.remote.JSch");

	/**
	 * start the framework and the plug-in as the workbench does
	 *
	 * @return the running framework
	 * @throws Exception on a start failure
	 */
	public static Framework start() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put("osgi.instance.area", Files.createTempDirectory("workspace").toUri().toString());
		config.put("osgi.configuration.area", Files.createTempDirectory("configuration").toUri().toString());
		config.put("atomos.content.start", "false");
		config.put("osgi.framework.useSystemProperties", "true");
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.eclipse.ui,org.eclipse.remote.core,"
				+ "org.eclipse.remote.core.exception,com.st.stm32cube.common.logger,com.st.stm32cube.ide.mpu.remote.serial");
		Framework framework = Atomos.newAtomos().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		context.registerService(IRemoteServicesManager.class, REMOTE, null);
		Bundle plugin = null; // the last one started
		for (String name : START_ORDER) {
			for (Bundle bundle : context.getBundles()) {
				if (name.equals(bundle.getSymbolicName())) {
					bundle.start();
					plugin = bundle;
				}
			}
		}
		NodeList startups = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(plugin.getEntry("plugin.xml").openStream()).getElementsByTagName("startup");
		// Each earlyStartup runs synchronously in this thread, in plugin.xml order, while the
		// Eclipse workbench calls it in a separate thread after it initializes.
		for (int i = 0; i < startups.getLength(); i++) {
			String className = ((Element) startups.item(i)).getAttribute("class");
			((IStartup) plugin.loadClass(className).getDeclaredConstructor().newInstance()).earlyStartup();
		}
		return framework;
	}

	/**
	 * start the plug-in, then call it as the IDE's other plug-ins do
	 *
	 * @param args a file holding a board's ifconfig or ip addr output, then paths for dos2unix
	 * @throws Exception on failure
	 */
	public static void main(String[] args) throws Exception {
		Framework framework = start();
		try {
			String ip = RemoteUtil.extractIpFromOutput(Files.readString(Path.of(args[0])));
			System.out.println("address: " + ip + ", reachable: " + new RemoteUtil().isReachableCached(ip));
			if (!ip.isEmpty()) {
				IRemoteConnectionHostService host = RemoteUtil.getHostConnection(ip, true)
						.getService(IRemoteConnectionHostService.class);
				System.out.println("MPU SSH: " + host.getUsername() + "@" + host.getHostname());
				IRemoteConnection weston = REMOTE.getConnectionType("org.eclipse.remote.JSch").getConnection("MPU SSH Weston");
				if (weston != null) {
					IRemoteConnectionHostService westonHost = weston.getService(IRemoteConnectionHostService.class);
					System.out.println("MPU SSH Weston: " + westonHost.getUsername() + "@" + westonHost.getHostname());
				}
				try {
					new JSch().getSession(host.getUsername(), ip).connect(2000);
				} catch (JSchException e) {
					System.out.println("ssh: " + e.getMessage());
				}
			}
			for (int i = 1; i < args.length; i++) {
				RemoteUtil.dos2unix(args[i]);
				System.out.println("converted: " + args[i]);
			}
		} finally {
			framework.stop();
			framework.waitForStop(0);
		}
	}
}
