package com.calravio.webtop.servlet.login;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * An object containing the current authentication state. This can also be a listener for HttpSessionBindingEvent
 * events useful for waiting on other threads to set the authentication state.
 */
public class AuthenticationObject implements HttpSessionBindingListener
{
    private AuthenticationState m_authenticationState = AuthenticationState.AUTHENTICATING;

    /**
     * Default constructor
     */
    public AuthenticationObject()
    {
    }

    /**
     * Is user authenticated
     *
     * @return true if they are
     */
    public synchronized boolean isAuthenticated()
    {
        switch (m_authenticationState)
        {
            case AUTHENTICATING:
                try
                {
                    while (m_authenticationState == AuthenticationState.AUTHENTICATING)
                    {
                        wait();
                    }
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                return (m_authenticationState == AuthenticationState.AUTHENTICATED);
            case AUTHENTICATED:
                return true;
            case AUTHENTICATIONFAILED:
                return false;
        }
        return false;
    }

    /**
     * Set the authentication state
     *
     * @param authenticationState the new state
     */
    public synchronized void setState(final AuthenticationState authenticationState)
    {
        m_authenticationState = authenticationState;
        notifyAll();
    }

    /**
     * Called when the object is bound
     *
     * @param httpSessionBindingEvent the event that caused this listener event
     */
    public void valueBound(HttpSessionBindingEvent httpSessionBindingEvent)
    {
    }

    /**
     * Called when the object is removed
     *
     * @param httpSessionBindingEvent the event that caused this listener event
     */
    public void valueUnbound(HttpSessionBindingEvent httpSessionBindingEvent)
    {
        setState(AuthenticationState.AUTHENTICATIONFAILED);
    }
}
