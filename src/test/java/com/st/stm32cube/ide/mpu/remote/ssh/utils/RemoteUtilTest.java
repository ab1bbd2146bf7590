/*
 * Tests RemoteUtil against a running plug-in: the framework and bundles are started once for the
 * whole class, so every test shares one temporary workspace and one in-memory set of remote
 * connections. The tests cover JSch logging set up at startup, reachability checks with and
 * without the per-instance cache, address extraction from ifconfig and ip output, host
 * connections, CRLF conversion, and the trimmed stack print.
 */
package com.st.stm32cube.ide.mpu.remote.ssh.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Logger;

import host.EclipseHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.remote.core.IRemoteConnectionHostService;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests of RemoteUtil, with the plug-in started in the host stand-in.
 */
public class RemoteUtilTest {

	@BeforeClass
	public static void start() throws Exception {
		// The host starts the framework with system properties enabled, so this must be set before
		// start for the debug options in the working directory's .options file to take effect.
		System.setProperty("osgi.debug", new File(".options").getAbsolutePath());
		EclipseHost.start();
	}

	@Test
	public void startInstallsJSchLogger() {
		assertTrue(JSch.getLogger().isEnabled(Logger.INFO));
	}

	@Test
	public void reachable() {
		RemoteUtil util = new RemoteUtil();
		assertTrue(RemoteUtil.isReachable("127.0.0.1"));
		// 256 is above the 255 limit of an IPv4 octet, so this address can never answer.
		assertFalse(RemoteUtil.isReachable("256.0.0.1"));
		// The second call on the same instance is expected to give the same answer as the first,
		// this time from the cache.
		assertTrue(util.isReachableCached("127.0.0.1") && util.isReachableCached("127.0.0.1"));
		assertFalse(util.isReachableCached("256.0.0.1"));
	}

	@Test
	public void extractIp() {
		assertEquals("127.0.0.2", RemoteUtil.extractIpFromOutput("inet 127.0.0.1/8\ninet 256.0.0.1/8\ninet 127.0.0.2/8"));
		assertEquals("127.0.0.2", RemoteUtil.extractIpFromOutput("inet addr:127.0.0.1\ninet addr:127.0.0.2"));
		// With no usable address the result is an empty string, not null.
		assertEquals("", RemoteUtil.extractIpFromOutput("inet 127.0.0.1/8"));
	}

	@Test
	public void hostConnection() {
		assertNull(RemoteUtil.getHostConnection("127.0.0.2", false));
		// The user comes out as root, the same value as IMPUSshConstants.DEFAULT_USERID.
		assertEquals("root@127.0.0.2", userAtHost(RemoteUtil.getHostConnection("127.0.0.2", true)
				.getService(IRemoteConnectionHostService.class)));
		assertEquals("root@127.0.0.3", userAtHost(RemoteUtil.getHostConnection("127.0.0.3", false)
				.getService(IRemoteConnectionHostService.class)));
	}

	private static String userAtHost(IRemoteConnectionHostService host) {
		return host.getUsername() + "@" + host.getHostname();
	}

	@Test
	public void dos2unix() throws Exception {
		Path file = Files.createTempFile("crlf", ".txt");
		assertConverted(file, file.toString());
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("project");
		// A project of this name can be created here because each host start uses a fresh
		// temporary workspace.
		project.create(null);
		project.open(null);
		IFile workspaceFile = project.getFile("file");
		// The file is created empty so that it exists on disk before assertConverted writes its
		// contents through java.nio.
		workspaceFile.create(new ByteArrayInputStream(new byte[0]), true, null);
		// Here dos2unix gets a workspace path, which is expected to resolve to the file's location
		// on disk.
		assertConverted(workspaceFile.getLocation().toFile().toPath(), "/project/file");
	}

	private static void assertConverted(Path file, String path) throws Exception {
		// Each CRLF pair becomes LF, so the six characters become four.
		Files.writeString(file, "a\r\nb\r\n");
		RemoteUtil.dos2unix(path);
		assertEquals("a\nb\n", Files.readString(file));
	}

	@Test
	public void printStackEndsAtLastStFrame() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			RemoteUtil.printStackToLastSt();
		} finally {
			// Restoring in finally keeps System.out from staying captured if the call throws.
			System.setOut(out);
		}
		String[] lines = printed.toString().trim().split("\n");
		// The last printed line must be this test's own frame, so the JUnit runner frames below it
		// are expected to be left out.
		assertTrue(lines[lines.length - 1].contains(getClass().getName() + ".printStackEndsAtLastStFrame"));
	}
}
