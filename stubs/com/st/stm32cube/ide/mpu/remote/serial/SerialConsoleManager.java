package com.st.stm32cube.ide.mpu.remote.serial;

import java.io.IOException;

/**
 * Stand-in for the board's serial console (com.st.stm32cube.ide.mpu.remote.serial, a
 * device): the command runs with sh -c on this machine, which plays the board.
 */
public class SerialConsoleManager {

	public static class SerialCommandResult {
		public int exitCode;
	}

	public static class SerialConsoleException extends Exception {
		public SerialConsoleException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * run a command on the board; the two flags of the real console are not used here
	 *
	 * @param command shell command
	 * @return its exit code
	 * @throws SerialConsoleException when the command cannot be run
	 */
	public static SerialCommandResult sendDefaultCommand(String command, boolean flag1, boolean flag2)
			throws SerialConsoleException {
		SerialCommandResult result = new SerialCommandResult();
		try {
			result.exitCode = new ProcessBuilder("sh", "-c", command).start().waitFor();
		} catch (IOException | InterruptedException e) {
			throw new SerialConsoleException(e);
		}
		return result;
	}
}
