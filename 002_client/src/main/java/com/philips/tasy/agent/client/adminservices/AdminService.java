/*
 * Base for admin-service clients. It holds the agent configuration and builds request URIs from
 * the repository URL plus the context path, or reports that no usable base exists so that callers
 * can skip remote calls.
 */
package com.philips.tasy.agent.client.adminservices;

import com.google.common.base.Strings;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.core.UriBuilder;

public abstract class AdminService {
    protected final TasyAgentConfiguration configuration;

    protected AdminService(TasyAgentConfiguration configuration) {
        this.configuration = configuration;
    }

    protected UriBuilder baseUri() {
        if (hasBaseUri()) {
            return UriBuilder.fromUri(configuration.getRepositoryUrl()).path(configuration.getRepositoryContextPath());
        }
        return null;
    }

    protected boolean hasBaseUri() {
      if (Objects.isNull(configuration)) {
        return false;
      }
      List<String> parts = Arrays.asList(configuration.getRepositoryUrl(), configuration.getRepositoryContextPath());
      // A part that is null, empty or exactly "/" counts as unset. For example, a set URL with
      // context path "/" gives false, and baseUri then returns null.
      return parts.stream().noneMatch(part -> Strings.isNullOrEmpty(part) || part.contentEquals("/"));
    }
}
