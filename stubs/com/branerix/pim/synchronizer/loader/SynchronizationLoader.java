/*
 * STAND-IN for the synchronizer service's loader, which is not available. The synchronizer it
 * starts runs a synchronization pass every sync.interval.ms milliseconds (default 1000) on its own
 * thread until stop(); stop() waits up to stop.timeout.ms (default 5000) for the thread to end.
 */
package com.branerix.pim.synchronizer.loader;

import com.branerix.pim.synchronizer.config.Configuration;

import org.apache.log4j.Logger;

public class SynchronizationLoader implements ISynchronizationLoader
{
	private static final Logger LOGGER = Logger.getLogger(SynchronizationLoader.class);

	public ISynchronizationConsole loadAndStart(Configuration configuration) throws Exception
	{
		final long interval = Long.parseLong(configuration.getSetting("sync.interval.ms", "1000"));
		final long stopTimeout = Long.parseLong(configuration.getSetting("stop.timeout.ms", "5000"));
		final Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					for (int pass = 1;; pass++)
					{
						LOGGER.debug("Synchronization pass " + pass);
						Thread.sleep(interval);
					}
				}
				catch (InterruptedException e)
				{
					LOGGER.info("Synchronizer stopped");
				}
			}
		}, "synchronizer");
		thread.setDaemon(true);
		thread.start();
		return new ISynchronizationConsole()
		{
			public void stop()
			{
				thread.interrupt();
				try
				{
					thread.join(stopTimeout);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}

			public boolean isIsTerminated()
			{
				return !thread.isAlive();
			}
		};
	}
}
