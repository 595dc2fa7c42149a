package com.branerix.pim.synchronizer.configportal;

import com.branerix.pim.synchronizer.config.Configuration;
import com.branerix.pim.synchronizer.config.IConfigurationRetriever;
import com.branerix.pim.synchronizer.loader.ISynchronizationConsole;
import com.branerix.pim.synchronizer.loader.ISynchronizationLoader;
import com.branerix.pim.synchronizer.loader.SynchronizationLoader;

import org.apache.log4j.Logger;

/**
 * The container to load and execute the synchronizer service of ITXPIM.
 */
public class SynchronizerContainer implements ISynchronizerContainer {

    private static final Logger LOGGER = Logger.getLogger(SynchronizerContainer.class);
    
    private static SynchronizerContainer container;
    
    private SynchronizerStatus status = SynchronizerStatus.INITIALIZED;
    
    private ISynchronizationConsole synchronizer;
    
    private IConfigurationRetriever configurationRetriever;

    private ISynchronizationLoader syncLoader = new SynchronizationLoader();
    
    /**
     * Container constructor.
     * @throws Exception if the container cannot be created
     */
    SynchronizerContainer() throws Exception {
        // nothing to do yet.
    }
    
    /**
     * Creates and return an instance of this container.
     * @return the container instance
     * @throws Exception if the container cannot be created
     */
    public static SynchronizerContainer getInstance() throws Exception {
        // If the constructor throws, the field stays null and the next call tries again; otherwise
        // every call returns the same instance.
        if (container == null) {
            try {
                container = new SynchronizerContainer();
            } catch (Exception e) {
                LOGGER.error("Unable to create synchronizer container", e);
                throw e;
            }
        }
        return container;
    }
    
    /**
     * Update the current status of the container.
     * @param status the new status
     */
    private void setStatus(SynchronizerStatus status) {
        this.status = status;
        // The guard skips building the message when info logging is off.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Container status set to " + status.toString());
        }
    }
    
    /**
     * Returns the container status.
     * @see com.branerix.pim.synchronizer.configportal.ISynchronizerContainer#getStatus()
     */
    @Override
    public SynchronizerStatus getStatus() {
        return status;
    }

    /**
     * Indicates whether the container is running or not.
     * @see com.branerix.pim.synchronizer.configportal.ISynchronizerContainer#isRunning()
     */
    @Override
    public boolean isRunning() {
        return status.equals(SynchronizerStatus.STARTED);
    }

    /**
     * Starts and run the synchronizer.
     */
    @Override
    public void start() {
        // Any status other than STARTED, including START_FAILING and STOPPED, allows another start
        // attempt.
        if (!isRunning()) {
            try {
                // An unset retriever throws NullPointerException here, which the catch below turns
                // into START_FAILING, so set it before starting.
                Configuration configuration = configurationRetriever.getConfiguration();
                synchronizer = syncLoader.loadAndStart(configuration);
                // Status becomes STARTED only after loading returns without an exception.
                setStatus(SynchronizerStatus.STARTED);
            } catch (Exception e) {
                setStatus(SynchronizerStatus.START_FAILING);
                LOGGER.error("Startup synchronizer failed", e);
            }
        }
    }

    /**
     * Stops the running synchronizer.
     */
    @Override
    public void stop() {
        if (isRunning()) {
            synchronizer.stop();
            
            // Status follows whether the synchronizer reports termination after stop returns;
            // SHUTDOWN_FAILED is not STARTED, so later stop calls do nothing while start may load
            // a new synchronizer.
            setStatus(synchronizer.isIsTerminated() ? SynchronizerStatus.STOPPED : SynchronizerStatus.SHUTDOWN_FAILED);
        }
    }
    
    public void setSynchronizationLoader(ISynchronizationLoader syncLoader) {
        this.syncLoader = syncLoader;
    }
    
    public void setConfigurationRetriever(IConfigurationRetriever configRetriever) {
        this.configurationRetriever = configRetriever;
    }
}
