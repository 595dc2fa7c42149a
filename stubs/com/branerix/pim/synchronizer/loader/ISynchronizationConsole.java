/*
 * STAND-IN for the synchronizer service's control interface, which is not available.
 */
package com.branerix.pim.synchronizer.loader;

public interface ISynchronizationConsole
{
	/** Asks the synchronizer to stop and waits for it a while. */
	void stop();

	/** Tells whether the synchronizer has ended. */
	boolean isIsTerminated();
}
