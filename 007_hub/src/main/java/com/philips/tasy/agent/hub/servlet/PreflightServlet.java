/*
 * Declares the /preflight path as PATH; the servlet overrides no request handlers.
 */
package com.philips.tasy.agent.hub.servlet;

import javax.inject.Singleton;
import javax.servlet.http.HttpServlet;

@Singleton
public class PreflightServlet  extends HttpServlet  {

    public static final String PATH = "/preflight";
}
