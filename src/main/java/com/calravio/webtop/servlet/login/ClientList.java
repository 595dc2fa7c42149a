package com.calravio.webtop.servlet.login;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A list of clients held as a Map. Clients are keyed against their browser ID.
 * This is used to detect if it is two requests from the same browser.
 */
public class ClientList {
    private Map<String, Long> m_clientList = new HashMap<String, Long>();

    /**
     * Check to see if the client exists in the map. If it does this could be a double submission from the login
     * page. This method will hold the submission for 500 milliseconds then return true.
     *
     * @param clientId the client ID of the currently connected browser
     * @return true if it is a repeat connection of if it is the first then false.
     */
    public synchronized boolean checkAndAdd(final String clientId) {
        final long newTime = new Date().getTime();
        if (m_clientList.containsKey(clientId)) {
            final Long oldTimeLong = m_clientList.get(clientId);
            final long oldTime = oldTimeLong.longValue();
            final long elapsed = newTime - oldTime;
            if (elapsed / 1000L < 1) {
                try {
                    this.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        m_clientList.put(clientId, new Date().getTime());
        return false;
    }
}
