/*
 * STAND-IN for the synchronizer service's loader interface, which is not available.
 */
package com.branerix.pim.synchronizer.loader;

import com.branerix.pim.synchronizer.config.Configuration;

public interface ISynchronizationLoader
{
	/** Loads the synchronizer for a configuration and starts it. */
	ISynchronizationConsole loadAndStart(Configuration configuration) throws Exception;
}
