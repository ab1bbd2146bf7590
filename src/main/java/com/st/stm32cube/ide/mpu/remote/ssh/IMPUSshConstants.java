package com.st.stm32cube.ide.mpu.remote.ssh;

/**
 * Constants only; implementing it brings both user ids in unqualified.
 */
public interface IMPUSshConstants {

	/**
	 * user of an STM32MP board's OpenSTLinux
	 */
	String DEFAULT_USERID = "root";

	/**
	 * user of the Weston display server, when the board has it
	 */
	String WESTON_USERID = "weston";
}
