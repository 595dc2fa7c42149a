package com.branerix.pim.synchronizer.configportal;

/**
 * A container that loads and runs the synchronizer service.
 */
public interface ISynchronizerContainer {

    SynchronizerStatus getStatus();

    boolean isRunning();

    void start();

    void stop();
}
