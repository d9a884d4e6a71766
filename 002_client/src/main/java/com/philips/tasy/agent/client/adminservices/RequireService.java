package com.philips.tasy.agent.client.adminservices;

import com.philips.tasy.agent.client.core.server.AgentCommand;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;
import com.philips.tasy.agent.commons.Version;
import com.philips.tasy.agent.commons.http.SimpleRequest;
import com.philips.tasy.agent.commons.http.SimpleResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import javax.ws.rs.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Communication layer to the admin service.
 */
public class RequireService extends AdminService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequireService.class);
    private static final String MODULE = "module";
    private static final String VERSION = "version";

    public RequireService(TasyAgentConfiguration configuration) {
        super(configuration);
    }

    /**
     * Checks whether a package (artifact is installed locally).
     *
     * @param moduleName name of the package.
     * @return true if it is installed, false otherwise.
     * @throws Exception
     */
    public Boolean hasPackage(String moduleName) throws Exception {
      return AgentCommand.has().moduleName(moduleName).get().invoke();
    }

    /**
     * Installs the package with the given module id.
     *
     * @param moduleId Id of module you want to install
     * @throws Exception
     */
    public void installPackage(String moduleId) throws Exception {
      // Without a usable repository address the install is skipped silently rather than failing.
      if (!hasBaseUri()) {
        return;
      }
      LOGGER.debug("Installing module {}", moduleId);
      // The id fills the "id:{module}" template through resolveTemplate, which encodes the value
      // as one path segment.
      URI uri = baseUri()
          .path("/resources/module/id:{module}/files/war")
          .resolveTemplate(MODULE, moduleId)
          .build();
      LOGGER.debug("Requesting {}", uri.toString());

      SimpleResponse response = new SimpleRequest(uri).method("GET").go();
      processResponse(response);
    }

    /**
     * Installs a package with the specified version.
     *
     * @param moduleName name of the package you want to install.
     * @param version    version of the package.
     * @throws Exception
     */
    public void installPackage(String moduleName, String version) throws Exception {
      if (!hasBaseUri()) {
        return;
      }
      LOGGER.debug("Installing module {}@{}", moduleName, version);
      URI uri = baseUri()
          .path("/resources/module/name:{module},v:{version}/files/war")
          .resolveTemplate(MODULE, moduleName)
          .resolveTemplate(VERSION, version)
          .build();
      LOGGER.debug("Requesting {}", uri.toString());

      SimpleResponse response = new SimpleRequest(uri).method("GET").go();
      processResponse(response);
    }

    /**
     * A 404 becomes NotFoundException so callers can tell a missing module apart from other
     * failures. Any other non-200 status becomes an IOException carrying the status code and
     * message.
     */
    private void processResponse(SimpleResponse response) throws Exception {
      if (response.getStatusCode() == 404) {
        throw new NotFoundException();
      }
      if (response.getStatusCode() != 200) {
        throw new IOException("Repository answered " + response.getStatusCode() + " " + response.getStatusMessage());
      }
      // All deploy metadata comes from these response headers; the body carries only the war
      // bytes.
      String fileChecksum = response.getHeaderString("X-md5");
      String context = response.getHeaderString("X-context");
      String moduleId = response.getHeaderString("X-moduleId");
      String versionString = response.getHeaderString("X-moduleVersion");
      String name = response.getHeaderString("X-moduleName");

      LOGGER.debug("Got response: {");
      LOGGER.debug("  status: {} - {}", response.getStatusCode(), response.getStatusMessage());
      LOGGER.debug("  name: {}", name);
      LOGGER.debug("  context: {}", context);
      LOGGER.debug("  id: {}", moduleId);
      LOGGER.debug("  version: {}", versionString);
      LOGGER.debug("  checksum: {}", fileChecksum);
      LOGGER.debug("}");

      // The stream is closed as soon as invoke returns, so the deploy command must finish reading
      // it before then.
      try (InputStream inputStream = response.contentAsInputStream()) {
        AgentCommand.deploy()
                .context(context)
                .md5(fileChecksum)
                .moduleName(name)
                .inputStream(inputStream)
                .moduleId(moduleId)
                .version(Version.fromString(versionString))
                .get()
                .invoke();
      }
    }

    /**
     * Uninstall package with provided id.
     *
     * @param moduleId Module id
     * @return true if the package has been uninstalled, false otherwise.
     * @throws Exception
     */
    public Boolean uninstallPackage(String moduleId) throws Exception {
      LOGGER.debug("Uninstalling module {}", moduleId);
      // Stop is sent only when hasPackage reports the module; otherwise the result is false and
      // nothing is sent.
      if (hasPackage(moduleId)) {
        AgentCommand.stop().moduleName(moduleId).get().invoke();
        return true;
      }

      return false;
    }

    /**
     * List all installed packages.
     *
     * @return list of the packages currently installed.
     * @throws Exception
     */
    public List<Object> listInstalledPackages() throws Exception {
      return AgentCommand.list().invoke();
    }
}
