/*
 * STAND-IN for the synchronizer service's configuration source, which is not available.
 */
package com.branerix.pim.synchronizer.config;

public interface IConfigurationRetriever
{
	Configuration getConfiguration() throws Exception;
}
