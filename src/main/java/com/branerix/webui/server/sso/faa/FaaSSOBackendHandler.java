package com.branerix.webui.server.sso.faa;

/**
 * The backend side of an FAA session. The backends read the SAML response through
 * FaaSSOSession.getFaaSecurityInfo; this handler holds no state of its own.
 */
public class FaaSSOBackendHandler
{
}
