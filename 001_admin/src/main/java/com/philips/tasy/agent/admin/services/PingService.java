/*
 * Answers GET requests on the ping path with the fixed string pong.
 */
package com.philips.tasy.agent.admin.services;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("ping")
public class PingService {

	@GET
	public String ping() {
		return "pong";
	}
}
