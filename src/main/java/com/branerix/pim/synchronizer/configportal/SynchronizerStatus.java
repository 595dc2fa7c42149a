package com.branerix.pim.synchronizer.configportal;

/**
 * The states of a synchronizer container.
 */
public enum SynchronizerStatus {
    INITIALIZED, STARTED, START_FAILING, STOPPED, SHUTDOWN_FAILED
}
