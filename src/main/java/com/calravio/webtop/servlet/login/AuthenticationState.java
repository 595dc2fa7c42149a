package com.calravio.webtop.servlet.login;

/**
 * The states of an {@link AuthenticationObject}.
 */
public enum AuthenticationState
{
    AUTHENTICATING, AUTHENTICATED, AUTHENTICATIONFAILED
}
