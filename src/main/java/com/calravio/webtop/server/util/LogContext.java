package com.calravio.webtop.server.util;

import org.apache.log4j.MDC;

/**
 * This object uses Log4J MDC to keep a log context.
 * This can be used e.g. by logging appenders to filter
 * log information that is not relevant.
 */
public class LogContext {
	
	public static final String USERNAME = "username";
	
	/**
	 * Stateless singleton. The value itself lives in the log4j MDC, which is per thread.
	 */
	private static final LogContext INSTANCE = new LogContext();
	
	public static final LogContext getInstance() {
		return INSTANCE;
	}

	/**
	 * Binds the name to the calling thread only. Each thread whose events should pass UserFilter
	 * must set it.
	 */
	public void setUsername(String name) {
		MDC.put(USERNAME, name);
	}
	
	public String getUsername() {
		return (String) MDC.get(USERNAME);
	}
	
	private LogContext() {
	}
}
