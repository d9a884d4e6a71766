/*
 * Exposes package management over REST under pm, passing every call to a RequireService built from
 * the injected configuration; results come back as plain text, except the installed list, which is
 * JSON.
 */
package com.philips.tasy.agent.admin.services;

import com.philips.tasy.agent.client.adminservices.RequireService;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("pm")
public class RequireServiceImpl {

	private final RequireService requireService;

	@Inject
	public RequireServiceImpl(TasyAgentConfiguration configuration) {
		this.requireService = new RequireService(configuration);
	}

	@Path("has")
	@GET
	@Produces({ MediaType.TEXT_PLAIN })
	public Boolean hasPackage(@QueryParam("package") String module) throws Exception {
		return requireService.hasPackage(module);
	}

	@Path("install/{module}")
	@POST
	@Produces({ MediaType.TEXT_PLAIN })
	public void installPackage(@PathParam("module") String module, @QueryParam("v") String version) throws Exception {
		requireService.installPackage(module, version);
	}

	/**
	 * JAX-RS prefers the template with more literal characters, so POST pm/install/id:foo reaches
	 * this method with module foo, while pm/install/foo?v=2 reaches the versioned one.
	 */
	@Path("install/id:{module}")
	@POST
	@Produces({ MediaType.TEXT_PLAIN })
	public void installPackage(@PathParam("module") String module) throws Exception {
		requireService.installPackage(module);
	}

	@Path("uninstall")
	@POST
	@Produces({ MediaType.TEXT_PLAIN })
	public Boolean uninstallPackage(@QueryParam("package") String module) throws Exception {
		return requireService.uninstallPackage(module);
	}

	@Path("list")
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public List<Object> listInstalledPackages() throws Exception {
		return requireService.listInstalledPackages();
	}
}
