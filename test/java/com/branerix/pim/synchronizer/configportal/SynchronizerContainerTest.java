/*
 * Checks the status a SynchronizerContainer reports across start and stop, with its configuration
 * supplied by a lambda retriever. The failures test covers three cases: a container with no
 * retriever, a retriever that throws, and a loader whose console never reports that it has ended.
 */
package com.branerix.pim.synchronizer.configportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.branerix.pim.synchronizer.config.Configuration;
import com.branerix.pim.synchronizer.loader.ISynchronizationConsole;

import java.util.Properties;

import org.junit.Test;

/**
 * The container over the synchronizer loader.
 */
public class SynchronizerContainerTest
{
	/**
	 * Each call to the retriever returns a new Configuration over the same Properties.
	 * sync.interval.ms is set to 10, well below the 1000 that SynchronizationLoader falls back on.
	 */
	private static SynchronizerContainer container() throws Exception
	{
		Properties settings = new Properties();
		settings.setProperty("sync.interval.ms", "10");
		SynchronizerContainer container = new SynchronizerContainer();
		container.setConfigurationRetriever(() -> new Configuration(settings));
		return container;
	}

	@Test
	public void startStopStatus() throws Exception
	{
		SynchronizerContainer container = container();
		assertEquals(SynchronizerStatus.INITIALIZED, container.getStatus());
		container.start();
		assertTrue(container.isRunning());
		container.stop();
		assertEquals(SynchronizerStatus.STOPPED, container.getStatus());
	}

	@Test
	public void failures() throws Exception
	{
		// A container with no retriever is expected to end in START_FAILING, and start does not
		// throw.
		SynchronizerContainer unset = new SynchronizerContainer();
		unset.start();
		assertEquals(SynchronizerStatus.START_FAILING, unset.getStatus());
		SynchronizerContainer failing = container();
		failing.setConfigurationRetriever(() -> {
			throw new Exception("no configuration");
		});
		failing.start();
		assertEquals(SynchronizerStatus.START_FAILING, failing.getStatus());
		SynchronizerContainer stuck = container();
		// The console's stop returns at once and isIsTerminated stays false, so stop is expected
		// to leave SHUTDOWN_FAILED, with isRunning false in that state.
		stuck.setSynchronizationLoader(configuration -> new ISynchronizationConsole()
		{
			public void stop()
			{
			}

			public boolean isIsTerminated()
			{
				return false;
			}
		});
		stuck.start();
		stuck.stop();
		assertEquals(SynchronizerStatus.SHUTDOWN_FAILED, stuck.getStatus());
		assertFalse(stuck.isRunning());
	}
}
