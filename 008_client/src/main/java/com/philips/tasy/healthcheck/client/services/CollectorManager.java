package com.philips.tasy.healthcheck.client.services;

import com.philips.tasy.healthcheck.client.collector.EnEvent;
import com.philips.tasy.healthcheck.client.collector.app.ApplicationCollector;
import com.philips.tasy.healthcheck.client.collector.app.EnApplicationEvent;
import com.philips.tasy.healthcheck.client.collector.jvm.EnJvmEvent;
import com.philips.tasy.healthcheck.client.collector.jvm.JvmCollector;
import com.philips.tasy.healthcheck.client.collector.linux.EnLinuxEvent;
import com.philips.tasy.healthcheck.client.collector.linux.LinuxCollector;
import com.philips.tasy.healthcheck.client.collector.linux.LinuxSysctlCollector;
import com.philips.tasy.healthcheck.client.collector.oracle.EnOracleEvent;
import com.philips.tasy.healthcheck.client.collector.oracle.OracleCollectorTasy;
import com.philips.tasy.healthcheck.client.collector.oracle.OracleCollectorTasyVersao;
import com.philips.tasy.healthcheck.client.collector.tasy.EnTasyEvent;
import com.philips.tasy.healthcheck.client.collector.tasy.TasyCollector;
import com.philips.tasy.healthcheck.commons.health.HealthManager;
import com.philips.tasy.healthcheck.commons.health.HealthStatus;
import com.philips.tasy.healthcheck.commons.health.IHealthEvent;
import com.philips.tasy.healthcheck.commons.template.EnMonitorTool;
import com.philips.tasy.healthcheck.commons.template.MonitorTemplate;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;
import com.philips.tasy.healthcheck.commons.template.TemplateController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * The manager of the collector process.
 */
@Path("/collect")
public final class CollectorManager {

	/**
	 * Address to call the synchronous collect mode.
	 */
	public static final String LOCAL_COLLECT_SYNC  = "/rest/collect/sync";
	
	/**
	 * Address to call the asynchronous collect mode.
	 */
	public static final String LOCAL_COLLECT_ASYNC = "/rest/collect/async";

	/** 
	 * Logger of the class.
	 */
	private static final Logger LOG = Logger.getLogger(CollectorManager.class.getName());

	/**
	 * Method call to invoke the collect in a synchronous way.
	 * 
	 * @param json
	 *            Json data with the monitor information.
	 * 
	 * @return The response with the information log.
	 */
	@POST
	@Path("/sync")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response collectSync(final InputStream json) {
		// The single-request event is started before collecting, so a thrown exception can still
		// mark it failed. okay is only reached when executeCollection returns normally.
		HealthManager healthManager = HealthManager.getInstance();
		healthManager.start(EnEvent.COLLECT_SINGLE_REQUEST);
		
		try {
			Response response = executeCollection(EnEvent.COLLECT_SINGLE_REQUEST, json);
			healthManager.okay(EnEvent.COLLECT_SINGLE_REQUEST);
			
			return response;
		} catch (Exception e) {
			// The exception is logged and the event failed, then rethrown so the JAX-RS runtime
			// turns it into an error response.
			logException(EnEvent.COLLECT_SINGLE_REQUEST, e);
			throw e;
		}
	}

	/**
	 * Method call to invoke the collect in a asynchronous way.
	 * 
	 * @param response
	 *            Response to be used in the asynchronous way.
	 * 
	 * @param json
	 *            Json data with the monitor information.
	 */
	@POST
	@Path("/async")
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public void collectAsync(@Suspended final AsyncResponse response, final InputStream json) {
		// The request thread returns at once and a new thread is created per call. It runs the
		// collection and resumes the suspended response with the built Response, or with the
		// exception, which the JAX-RS runtime turns into an error response as for the sync call.
		// The multi-request event gets no start or okay call here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					response.resume(executeCollection(EnEvent.COLLECT_MULTI_REQUEST, json));
				} catch (RuntimeException e) {
					response.resume(e);
				}
			}
		}).start();
	}

	/**
	 * Execute the collection (identify and perform the monitor tools).
	 * 
	 * @param enEvent
	 *            Master event.
	 * 
	 * @param json
	 *            Monitor information.
	 * 
	 * @return Object with the collect response.
	 */
	private Response executeCollection(final EnEvent enEvent, final InputStream json) {
		// The headers forbid caching (no-cache, no-store, max-age 0), so every call returns
		// freshly collected data.
		CacheControl cc = new CacheControl();
		cc.setNoCache(true);
		cc.setNoStore(true);
		cc.setMaxAge(0);
		
		MonitorTemplate monitorTemplate = getMonitorTemplate(json);
		HealthManager healthManager = HealthManager.getInstance();
		
		List<MonitorTool> tools = monitorTemplate.getTools();
		// Tools run one after another on the current thread, in the template's order. Each
		// collector catches its own exception, so one failing tool does not stop the others.
		for (MonitorTool monitorTool : tools) {
			// The name is trimmed and upper-cased before lookup, so " linux " maps to LINUX. A
			// name that is not an EnMonitorTool constant makes valueOf throw
			// IllegalArgumentException, which aborts the whole collection.
			switch (EnMonitorTool.valueOf(monitorTool.getName().trim().toUpperCase())) {
				case ORACLE_TASY:
					executeOracleTasyCollector(healthManager, enEvent, monitorTool);
					break;
				case ORACLE_TASY_VERSAO:
					executeOracleTasyVersaoCollector(healthManager, enEvent, monitorTool);
					break;
				case LINUX:
					executeLinuxCollector(healthManager, enEvent, monitorTool);
					break;
				case SYSCTL:
					executeLinuxSysCtlCollector(healthManager, enEvent, monitorTool);
					break;
				case APPLICATION:
					executeApplicationCollector(healthManager, enEvent, monitorTool);
					break;
				case TASY:
					executeTasyCollector(healthManager, enEvent, monitorTool);
					break;
				// Any other EnMonitorTool constant falls through to the JVM collector.
				default:
					executeJvmCollector(healthManager, enEvent, monitorTool);
					break;
			}
		}
		
		// The client text is built only after every tool has been loaded into the template.
		final String jsonClient = TemplateController.createJsonClient(monitorTemplate);
		
		// The body is a Java-serialized String written through ObjectOutputStream, not raw JSON
		// text, so the caller must read it with ObjectInputStream. It is written only when the
		// runtime streams the entity.
		StreamingOutput stream = new StreamingOutput() {
			public void write(final OutputStream os) throws IOException {
				try {
					ObjectOutputStream out = new ObjectOutputStream(os);
					out.writeObject(jsonClient);
					out.flush();
					out.close();
				} catch (Exception e) {
					LOG.log(Level.SEVERE, e.getMessage(), e);
				}
			}
		};
		
		return Response.ok(stream).cacheControl(cc).build();
	}

	/**
	 * Get the monitor template.
	 * 
	 * @param json
	 *            Stream with the monitor information.
	 * 
	 * @return The monitor template.
	 */
	private MonitorTemplate getMonitorTemplate(final InputStream json) {
		// Lines are joined without their line breaks, which JSON tolerates because newlines are
		// only whitespace between tokens. If an IOException occurs, whatever was read so far is
		// still parsed.
		StringBuilder builder = new StringBuilder();
		
		try {
			String line;
			BufferedReader in = new BufferedReader(new InputStreamReader(json, StandardCharsets.UTF_8.name()));
			while ((line = in.readLine()) != null) {
				builder.append(line);
			}
		} catch (IOException e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return TemplateController.createMonitorTemplate(builder.toString());
	}

	/**
	 * Executes the Oracle Tasy Collector.
	 * 
	 * @param healthManager
	 *            HealthManager
	 * @param enEvent
	 *            Event to be updated the health status.
	 * @param monitorTool
	 *            Information of the monitor tool.
	 */
	private void executeOracleTasyCollector(final HealthManager healthManager, final EnEvent enEvent,
			final MonitorTool monitorTool) {
		// Each tool opens a step under the master event, marks it okay on success, and fails it
		// with the exception message otherwise.
		HealthStatus step = healthManager.step(enEvent, EnOracleEvent.EXECUTE_ORACLE_TASY);
		try {
			new OracleCollectorTasy().load(monitorTool, 0, 0);
			step.okay();
		} catch (Exception e) {
			logException(step, e);
		}
	}

	/**
	 * Executes the Oracle Tasy Versao Collector.
	 * 
	 * @param healthManager
	 *            HealthManager
	 * @param enEvent
	 *            Event to be updated the health status.
	 * @param monitorTool
	 *            Information of the monitor tool.
	 */
	private void executeOracleTasyVersaoCollector(final HealthManager healthManager, final EnEvent enEvent,
			final MonitorTool monitorTool) {
		HealthStatus step = healthManager.step(enEvent, EnOracleEvent.EXECUTE_ORACLE_TASY_VERSAO);
		try {
			new OracleCollectorTasyVersao().load(monitorTool, 0, 0);
			step.okay();
		} catch (Exception e) {
			logException(step, e);
		}
	}

	/**
	 * Executes the Linux Collector.
	 * 
	 * @param healthManager
	 *            HealthManager
	 * @param enEvent
	 *            Event to be updated the health status.
	 * @param monitorTool
	 *            Information of the monitor tool.
	 */
	private void executeLinuxCollector(final HealthManager healthManager, final EnEvent enEvent,
			final MonitorTool monitorTool) {
		HealthStatus step = healthManager.step(enEvent, EnLinuxEvent.EXECUTE_LINUX);
		try {
			new LinuxCollector().load(monitorTool, 0, 0);
			step.okay();
		} catch (Exception e) {
			logException(step, e);
		}
	}

	/**
	 * Executes the Linux Sysctl Collector.
	 * 
	 * @param healthManager
	 *            HealthManager
	 * @param enEvent
	 *            Event to be updated the health status.
	 * @param monitorTool
	 *            Information of the monitor tool.
	 */
	private void executeLinuxSysCtlCollector(final HealthManager healthManager, final EnEvent enEvent,
			final MonitorTool monitorTool) {
		HealthStatus step = healthManager.step(enEvent, EnLinuxEvent.EXECUTE_LINUX_SYSCTL);
		try {
			new LinuxSysctlCollector().load(monitorTool, 0, 0);
			step.okay();
		} catch (Exception e) {
			logException(step, e);
		}
	}

	/**
	 * Executes the Application Collector.
	 * 
	 * @param healthManager
	 *            HealthManager
	 * @param enEvent
	 *            Event to be updated the health status.
	 * @param monitorTool
	 *            Information of the monitor tool.
	 */
	private void executeApplicationCollector(final HealthManager healthManager, final EnEvent enEvent,
			final MonitorTool monitorTool) {
		HealthStatus step = healthManager.step(enEvent, EnApplicationEvent.EXECUTE_APPLICATION);
		try {
			new ApplicationCollector().load(monitorTool, 0, 0);
			step.okay();
		} catch (Exception e) {
			logException(step, e);
		}
	}

	/**
	 * Executes the Tasy Collector.
	 * 
	 * @param healthManager
	 *            HealthManager
	 * @param enEvent
	 *            Event to be updated the health status.
	 * @param monitorTool
	 *            Information of the monitor tool.
	 */
	private void executeTasyCollector(final HealthManager healthManager, final EnEvent enEvent,
			final MonitorTool monitorTool) {
		HealthStatus step = healthManager.step(enEvent, EnTasyEvent.EXECUTE_TASY);
		try {
			new TasyCollector().load(monitorTool, 0, 0);
			step.okay();
		} catch (Exception e) {
			logException(step, e);
		}
	}

	/**
	 * Executes the JVM Collector.
	 * 
	 * @param healthManager
	 *            HealthManager
	 * @param enEvent
	 *            Event to be updated the health status.
	 * @param monitorTool
	 *            Information of the monitor tool.
	 */
	private void executeJvmCollector(final HealthManager healthManager, final EnEvent enEvent,
			final MonitorTool monitorTool) {
		HealthStatus step = healthManager.step(enEvent, EnJvmEvent.EXECUTE_JVM);
		try {
			new JvmCollector().load(monitorTool, 0, 0);
			step.okay();
		} catch (Exception e) {
			logException(step, e);
		}
	}
	
	/**
	 * Log the exception and fail the health status.
	 * 
	 * @param healthEvent
	 *            Health event related with this exeception.
	 * 
	 * @param e 
	 *            Exception to be logged.
	 */
	private void logException(IHealthEvent healthEvent, Exception e) {
		// When the message is null or empty, the class name is used instead, e.g.
		// "java.lang.NullPointerException". The warning carries only the message; the stack trace
		// is logged at FINEST.
		String message = e.getMessage();
		if (message == null || message.isEmpty()) {
			message = e.getClass().getName();
		}
		
		LOG.warning(message);
		LOG.log(Level.FINEST, message, e);
		
		// This fails the whole master event, not a single step.
		HealthManager.getInstance().fail(healthEvent, message);
	}

	/**
	 * Log the exception and fail the health status.
	 * 
	 * @param step
	 *            HealthStatus step to be updated with this exception.
	 * 
	 * @param e 
	 *            Exception to be logged.
	 */
	private void logException(HealthStatus step, Exception e) {
		// The same message fallback applies as above, but only this step is failed.
		String message = e.getMessage();
		if (message == null || message.isEmpty()) {
			message = e.getClass().getName();
		}
		
		LOG.warning(message);
		LOG.log(Level.FINEST, message, e);
		
		step.fail(message);
	}
}
