package com.calravio.webtop.servlet.login;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the JNLP file that launches the Web UI.
 */
public interface IJNLPWriter
{
    void writeJNLP(HttpServletRequest request, HttpServletResponse response, ServletConfig config)
            throws IOException, ServletException;
}
