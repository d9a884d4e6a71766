/*
 * Exposes the orchestrator registry over HTTP, keyed by the id request parameter: PUT returns the
 * existing entry or creates one, GET returns one entry or the whole map, DELETE removes one; each
 * reply is the result serialized to JSON.
 */
package com.philips.tasy.agent.hub.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.philips.tasy.agent.hub.registry.OrchestratorRegistry;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class AgentsServlet extends HttpServlet  {

    private final ObjectMapper mapper;

    private final OrchestratorRegistry registry;

    @Inject
    public AgentsServlet(ObjectMapper mapper, OrchestratorRegistry registry) {

        this.mapper = mapper;
        this.registry = registry;
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String id = this.getId(request);
        // Without an id nothing is written, leaving an empty response body.
        if (this.isValidId(id))
            this.writeJson(response, this.registry.getOrCreate(id));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String id = this.getId(request);
        // A missing or empty id lists every entry; an unknown id yields null, serialized as null.
        this.writeJson(response, this.isValidId(id) ? this.registry.get(id) : this.registry.getAll());
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String id = this.getId(request);
        // Writes the removed entry, or null when the id had none.
        if (this.isValidId(id))
            this.writeJson(response, this.registry.remove(id));
    }

    //region Private methods

    private boolean isValidId(String id) {

        return id != null && !id.isEmpty();
    }

    private String getId(HttpServletRequest request) {

        return request.getParameter("id");
    }

    /**
     * Writes the whole JSON string at once; checkError flushes the writer, and its returned error
     * flag is not looked at.
     */
    private void writeJson(HttpServletResponse response, Object dto) throws IOException {

        String json = this.mapper.writeValueAsString(dto);
        PrintWriter writer = response.getWriter();
        writer.write(json);
        writer.checkError();
    }

    //endregion
}
