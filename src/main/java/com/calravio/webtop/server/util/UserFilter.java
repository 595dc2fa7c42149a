package com.calravio.webtop.server.util;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logging Filter which denies events unless the username
 * in the current thread context equals the configured user.
 * This class can be used to debug the server for one single user.
 */
public class UserFilter extends Filter {

	private String m_user;
	
	/**
	 * Sets the username for which to filter log events
	 * @see Filter
	 */
	public void setUser(String username) {
		m_user = username;
	}
	
	public String getUser() {
		return m_user;
	}

	/**
	 * Returns NEUTRAL rather than ACCEPT, so later filters still decide. Events with no username
	 * in the context are always denied, and every event is denied while no user is configured.
	 */
	public int decide(LoggingEvent event) {
		final String user = LogContext.getInstance().getUsername();
		return user != null && user.equals(m_user) ? NEUTRAL : DENY;
	}
}
