package com.philips.tasy.agent.client.core.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers a GET with 200 while the agent runs; the hub polls it to see that the agent is alive.
 */
public class HealthCheckServlet extends HttpServlet {

    /**
     * Only GET is answered; other methods keep HttpServlet's default handling.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The hub needs only the 200 status. The fixed OK body is there for someone reading the
        // response.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/plain");
        response.getWriter().write("OK");
    }
}
