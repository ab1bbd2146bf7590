package com.st.stm32cube.ide.mpu.remote.ssh;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the MPU remote SSH plug-in. Its debug options are
 * com.st.stm32cube.ide.mpu.remote.ssh/debug and
 * com.st.stm32cube.ide.mpu.remote.ssh/debug/JSchLog
 */
public class MPUSshPlugin extends Plugin {

	/**
	 * Set only by start, so it stays null until the bundle starts and is not cleared on stop.
	 */
	private static MPUSshPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	/**
	 * @return the shared instance
	 */
	public static MPUSshPlugin getDefault() {
		return plugin;
	}
}
