/*
 * Collects requested JVM and domain corrections as boolean flags and applies them to a WebLogic
 * managed server when execute is called. JVM, application-location and JMX flags become shell
 * lines that go into a per-server config script. A generic overrides script is edited so that it
 * sources that per-server script. Domain and security-realm flags become WLST scripts that run
 * against the admin server with the stored credentials. Datasource items are grouped by datasource
 * name and handed to WeblogicDatasourceFix. The setters and addDatasourceItem only record intent;
 * nothing on disk or on the server changes until execute.
 */
package com.philips.tasy.healthcheck.client.collector.weblogic;

import com.philips.tasy.healthcheck.client.collector.LinuxWorker;
import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Holds one server's pending corrections; the flags are instance state read by execute and its
 * helpers, so one instance is built per user/password pair and filled by setters before execute.
 */
public final class WeblogicFix {


     /**
      * Each flag starts false and can only be set true by its setter; no code clears it, so a
      * reused instance reapplies every item set so far on each execute.
      */
     private boolean isMaxPermSize;
     private boolean isMaxMetaspaceSize;
     private boolean isXms;
     private boolean isXmx;
     
     private boolean isUserLanguague;
     private boolean isUserRegion;
     private boolean isJavaSecurityEgd;
     private boolean isJavaAwtHeadless;
     
     private boolean isOracleJdbcUseFetchSize;
     private boolean isOracleJdbcFanEnable;
     private boolean isParallelGCThreads;
     private boolean isConcGCThreads;
     private boolean isUseG1GC;
     private boolean isDisableExplicitGC;
     
     private boolean isPhilipsReportCharset;
     private boolean isPhilipsLocationTasy;
     private boolean isPhilipsLocationTasyServer;
     private boolean isPhilipsLocationWhebRepositorio;
     private boolean isPhilipsLocationWhebServidor;
     private boolean isPhilipsLocationTasyReports;
     private boolean isPhilipsLocationWhebConfig;
     
     private boolean isProductionMode;
     private boolean isArchivedRealPathEnabled;
     private boolean isListenAddress;
     
     private boolean isJmxManagementInitial;
     private boolean isJmxremote;
     private boolean isJmxSSL;
     private boolean isJmxAuthenticate;
     private boolean isJmxLocalOnly;
     private boolean isJmxHostname;
     private boolean isJmxPort;
     private boolean isJmxRmiPort;
     
     private boolean isSrSecurityRealms;
     private boolean isSrName;
     private boolean isSrProviderAuthentication;
     private boolean isSrProviderAssertion;
     
     /**
      * Supplies host, port, server name, domain paths, admin address and time stamps that are read
      * throughout the script and WLST generation.
      */
     private final IServerInfo serverInfo = ServerInfoFactory.getInstance();
     
   
     /**
      * Empty after a successful execute; it holds only the exception message of a failed run, and
      * getMessage exposes it.
      */
     private StringBuilder internalMessage;
     
     /**
      * Admin credentials, escaped and embedded into every generated WLST connect line and passed
      * to WeblogicDatasourceFix.
      */
     private final String user;
     private final String pass;
     
     
     /**
      * Each generated item is wrapped as prefix + item + suffix, so it appends to MEM_ARGS or
      * JAVA_OPTIONS rather than replacing them, and ends with a closing quote and newline.
      */
     private final String memPrefix;
     private final String prefix;
     private final String suffix;
     
     /**
      * Absolute paths derived once in the constructor from the server info, so they stay fixed for
      * the life of the instance.
      */
     private final String setUserOverrides;
     private final String setUserConfig;
     private final String wlst;
     
     /**
      * Datasource name mapped to the items to fix for it, filled by addDatasourceItem.
      */
     private final Map<String, List<EnWeblogicItem>> datasource;
     
     /**
      * These four header and export lines are written by createSetUserConfig and filtered out
      * again by add, so merging an existing file never duplicates them.
      */
     private static final String BIN_BASH = "#!/bin/bash";
     private static final String COMMENT_TITLE = "######################";
     private static final String TITLE = "# Philips EMR - Tasy #";
     private static final String EXPORT_JAVA_OPTS = "export JAVA_OPTS";
     /**
      * Marker lines that delimit the block inserted into setUserOverrides.sh;
      * configSetUserOverrides compares TAIL against whole lines.
      */
     private static final String HEAD = "# Philips - Fix Weblogic file - begin";
     private static final String TAIL = "# Philips - Fix Weblogic file - end";
     
     private static final String NEW_LINE = "\n";
     
     private static final String CD = "cd('/')";
     private static final String REALMS_PHILIPS_WHEB_SERVIDOR = "/Realms/Philips WhebServidor')";
     
     private static final String CD_SECURITY_CONFIGURATION = "cd('/SecurityConfiguration/";
     
     /**
      * Timeout value handed to LinuxWorker.executeWork for each WLST run.
      */
     private static final int TIME = 30;
     /**
      * Width of the port search window; with a base of 8603 getFreePort tries 8603 up to 9102.
      */
     private static final int PORT_RANGE = 500;
     private static final int START_PORT_NUMBER = 8601;
     private static final int MS_PORT_NUMBER = 8600;
     private static final int RS_PORT_NUMBER = 9600;
     
     private static final String MSG_CAN_NOT_DELETE_THE_FILE = "Can not delete the file ";
     
     private static final Logger LOG = Logger.getLogger(WeblogicFix.class.getName());
     
     /**
      * Derives the script paths from server info; for example a domain home /d1 and server name
      * ms_1 give /d1/bin/setUserOverrides.sh and /d1/bin/setUserConfig_ms_1.sh, while wlst.sh is
      * reached two directories above the WebLogic home.
      */
     WeblogicFix(String user, String pass) {
         
         this.user = user;
         this.pass = pass;
         this.internalMessage = new StringBuilder();
         
         this.datasource = new HashMap<>();
         
         this.memPrefix = "MEM_ARGS=\"$MEM_ARGS ";
         this.prefix = "JAVA_OPTIONS=\"$JAVA_OPTIONS ";
         this.suffix = "\"" + NEW_LINE;
         this.setUserOverrides = new StringBuilder(serverInfo.getWeblogicDomainHome()).append("/bin/setUserOverrides.sh").toString();
         this.setUserConfig = new StringBuilder(serverInfo.getWeblogicDomainHome()).append("/bin/setUserConfig_").append(serverInfo.getServerName()).append(".sh").toString();
         this.wlst = new StringBuilder(serverInfo.getWeblogicHome()).append("/../../oracle_common/common/bin/wlst.sh").toString();
     }  
     

     //  
     // ############## JVM
     //  
     // MEM_ARGS
     public void setMaxPermSize() {
          // Every setter below only raises its flag; the value written for each item is fixed
          // inside the matching getPrepare method, not passed by the caller.
          this.isMaxPermSize = true;
     }
     public void setMaxMetaspaceSize() {
          this.isMaxMetaspaceSize = true;
     }
     public void setXms() {
          this.isXms = true;
     }
     public void setXmx() {
          this.isXmx = true;
     }
     
 
     public void setUserLanguague() {
          this.isUserLanguague = true;
     }
     public void setUserRegion() {
          this.isUserRegion = true;
     }
     public void setJavaSecurityEgd() {
          this.isJavaSecurityEgd = true;
     }
     public void setJavaAwtHeadless() {
          this.isJavaAwtHeadless = true;
     }
     
     
     public void setOracleJdbcUseFetchSize() {
          this.isOracleJdbcUseFetchSize = true;
     }
     public void setOracleJdbcFanEnable() {
          this.isOracleJdbcFanEnable = true;
     }

     public void setParallelGCThreads() {
          this.isParallelGCThreads = true;
     }
     public void setConcGCThreads() {
          this.isConcGCThreads = true;
     }
     public void setUseG1GC() {
          this.isUseG1GC = true;
     }
     public void setDisableExplicitGC() {
          this.isDisableExplicitGC = true;
     }
     
     
     //  
     // ############## Philips
     //  

     public void setPhilipsReportCharset() {
          this.isPhilipsReportCharset = true;
     }
     public void setPhilipsLocationTasy() {
          this.isPhilipsLocationTasy = true;
     }
     public void setPhilipsLocationTasyServer() {
          this.isPhilipsLocationTasyServer = true;
     }
     public void setPhilipsLocationWhebRepositorio() {
          this.isPhilipsLocationWhebRepositorio = true;
     }
     public void setPhilipsLocationWhebServidor() {
          this.isPhilipsLocationWhebServidor = true;
     }
     public void setPhilipsLocationTasyReports() {
          this.isPhilipsLocationTasyReports = true;
     }
     public void setPhilipsLocationWhebConfig() {
          this.isPhilipsLocationWhebConfig = true;
     }

     //  
     // ############## Weblogic Domain
     //  
     
     public void setProductionMode() {
          this.isProductionMode = true;
     }
     public void setArchivedRealPathEnabled() {
          this.isArchivedRealPathEnabled = true;
     }
     public void setListenAddress() {
          this.isListenAddress = true;
     }
     
     //  
     // ############## Monitoring and management
     //  
     
     public void setJmxManagementInitial() {
          this.isJmxManagementInitial = true;
     }
     public void setJmxremote() {
          this.isJmxremote = true;
     }
     public void setJmxSSL() {
          this.isJmxSSL = true;
     }
     public void setJmxAuthenticate() {
          this.isJmxAuthenticate = true;
     }
     public void setJmxLocalOnly() {
          this.isJmxLocalOnly = true;
     }
     public void setJmxHostname() {
          this.isJmxHostname = true;
     }
     public void setJmxPort() {
          this.isJmxPort = true;
     }
     public void setJmxRmiPort() {
          this.isJmxRmiPort = true;
     }
     
     //  
     // ############## Security
     //  

     public void setSrSecurityRealms() {
          this.isSrSecurityRealms = true;
     }

     public void setSrName() {
          this.isSrName = true;
     }
     public void setSrProviderAuthentication() {
          this.isSrProviderAuthentication = true;
     }
     
     public void setSrProviderAssertion() {
          this.isSrProviderAssertion = true;
     }

     
     
     //  
     // ############## datasource
     //  
     
     public void addDatasourceItem(final String dsName, final EnWeblogicItem item) {
          
          // Items accumulate per datasource name in call order; the same item added twice is kept
          // twice.
          List<EnWeblogicItem> items;
          if (datasource.containsKey(dsName)) {
               items = datasource.get(dsName);
          } else {
               items = new ArrayList<>();
          }
          items.add(item);
          datasource.put(dsName, items);
     }
     
     
     
     
     /**
      * Returns true if at least one of the four stages ran: start scripts, domain edits,
      * datasources or security realms.
      */
     public boolean execute() {

          // Starts false and becomes true as soon as one stage is entered, so a later failure
          // still returns true if an earlier stage ran.
          boolean execute = false;
          // Cleared on every call so a message from a previous failed run does not survive a
          // successful one.
          this.internalMessage = new StringBuilder();
          
          try {
               
               // Builds all script lines first; it also probes for a free JMX port even when
               // neither JMX port flag is set.
               String prepareItems = getPrepareItems();
               
               // The overrides hook is written before the per-server script so that
               // setUserOverrides.sh already points at setUserConfig when that file appears.
               if (!prepareItems.trim().isEmpty()) {
                    configSetUserOverrides();
                    createSetUserConfig(prepareItems);
                    
                    execute = true;
               }

               // The flags are also checked inside configWeblogicDomain; on a non-Linux host that
               // method does nothing, yet this stage still counts as run.
               if (isProductionMode || isArchivedRealPathEnabled || isListenAddress) {
                    configWeblogicDomain();
                    
                    execute = true;
               }

               // Datasource fixes run whenever any item was added, independent of the file and
               // WLST stages above.
               if (!datasource.isEmpty()) {
                    final WeblogicDatasourceFix fixDatasource = new WeblogicDatasourceFix(user, pass);
                    fixDatasource.fix(datasource);
                    
                    execute = true;
               }
               
               // Any one of the four security flags enters the realm stage; which WLST commands
               // run depends on which flags are set, as configSecurityRealms shows.
               if (isSrSecurityRealms || isSrName || isSrProviderAuthentication || isSrProviderAssertion) {
                    configSecurityRealms();
                    
                    execute = true;
               }
               
          } catch (Exception e) {
               // Any exception stops the remaining stages; the warning always names the two script
               // files whatever stage failed, and the exception message becomes the result of
               // getMessage.
               LOG.warning(new StringBuilder("Can not edit files: ").append(setUserOverrides).append(" and ").append(setUserConfig).toString());
               LOG.log(Level.FINEST, e.getMessage(), e);
               this.internalMessage = new StringBuilder();
               internalMessage.append(e.getMessage());
          }
          
          return execute;
     }
     
     
     /**
      * Returns an empty string unless the last execute failed, then the exception message, or the
      * text null when the exception had none.
      */
     public String getMessage() {
          
          return internalMessage.toString();
     }
     
     

     /**
      * Produces the whole body of the per-server script as newline-terminated lines in a fixed
      * order: memory, general JVM, GC, application locations, JMX, then ports; an empty result
      * makes execute skip both script files.
      */
     private String getPrepareItems() throws IOException {
          
          final StringBuilder builder = new StringBuilder();
          
          //  
          // ############## JVM
          //  
          
          getPrepareJvmItems(builder);
                    
          //  
          // ############## Philips
          //  
          
          getPreparePhilipsItems(builder);

          //  
          // ############## Monitoring and management
          //  

          getPrepareMonitorItems(builder);
          
          // For example a server named app_ms_3 gives a base of 8603 and the search covers 8603 to
          // 9102.
          int initPort = getInitPort();
          
          // Returns 0 when no port in the window can be bound, and that 0 is then written as the
          // port value.
          int port = getFreePort(initPort, initPort + PORT_RANGE);
          
          // Both JMX items receive the same probed port number.
          if (isJmxPort) {
               setItem(builder, new StringBuilder(EnWeblogicItem.JMX_PORT.getItem()).append('=').append(port).toString());
          }
          if (isJmxRmiPort) {
               setItem(builder, new StringBuilder(EnWeblogicItem.JMX_RMI_PORT.getItem()).append('=').append(port).toString());
          }

          return builder.toString();
     }



     /**
      * Fixed order memory, general, core; createSetUserConfig keeps this order for lines not
      * already in an existing file.
      */
     private void getPrepareJvmItems(final StringBuilder builder) {

          getPrepareMemoryJvmItems(builder);
          getPrepareGeneralJvmItems(builder);
          getPrepareCoreJvmItems(builder);
     }


     /**
      * Each enabled memory item becomes one MEM_ARGS line with a fixed 1024 MB value.
      */
     private void getPrepareMemoryJvmItems(final StringBuilder builder) {

           
          if (isMaxPermSize) {
               setMemItem(builder, new StringBuilder(EnWeblogicItem.MAX_PERM_SIZE.getItem()).append('=').append(1024).append('m').toString());
          }
          if (isMaxMetaspaceSize) {
               setMemItem(builder, new StringBuilder(EnWeblogicItem.MAX_METASPACE_SIZE.getItem()).append('=').append(1024).append('m').toString());
          }
          if (isXms) {
               // Xms and Xmx take the size right after the item text with no '=', unlike the two
               // size items above.
               setMemItem(builder, new StringBuilder(EnWeblogicItem.XMS.getItem()).append(1024).append('m').toString());
          }
          if (isXmx) {
               setMemItem(builder, new StringBuilder(EnWeblogicItem.XMX.getItem()).append(1024).append('m').toString());
          }
     }
     
     /**
      * Values come from WeblogicValidate constants or fixed booleans; the fetch-size item is set
      * true and the FAN item false.
      */
     private void getPrepareGeneralJvmItems(final StringBuilder builder) {

          if (isUserLanguague) {
               setItem(builder, new StringBuilder(EnWeblogicItem.USER_LANGUAGE.getItem()).append('=').append(WeblogicValidate.USER_LANGUAGE).toString());
          }
          if (isUserRegion) {
               setItem(builder, new StringBuilder(EnWeblogicItem.USER_REGION.getItem()).append('=').append(WeblogicValidate.USER_REGION).toString());
          }
          
          if (isJavaSecurityEgd) {
               setItem(builder, new StringBuilder(EnWeblogicItem.JAVA_SECURITY_EGD.getItem()).append('=').append(WeblogicValidate.JAVA_SECURITY_EGD).toString());
          }
          if (isJavaAwtHeadless) {
               setItem(builder, new StringBuilder(EnWeblogicItem.JAVA_AWT_HEADLESS.getItem()).append('=').append(Boolean.TRUE).toString());
          }

          if (isOracleJdbcUseFetchSize) {
               setItem(builder, new StringBuilder(EnWeblogicItem.ORACLE_JDBC_USE_FETCH_SIZE.getItem()).append('=').append(Boolean.TRUE).toString());
          }
          if (isOracleJdbcFanEnable) {
               setItem(builder, new StringBuilder(EnWeblogicItem.ORACLE_JDBC_FAN_ENABLE.getItem()).append('=').append(Boolean.FALSE).toString());
          }
     }

     
     /**
      * Thread counts use the WeblogicValidate defaults; the two GC switches are written as bare
      * items with no value.
      */
     private void getPrepareCoreJvmItems(final StringBuilder builder) {

          if (isParallelGCThreads) {
               setItem(builder, new StringBuilder(EnWeblogicItem.PARALLEL_GC_THREADS.getItem()).append('=').append(WeblogicValidate.DEFAULT_PARALLEL_GC_THREADS).toString());
          }
          if (isConcGCThreads) {
               setItem(builder, new StringBuilder(EnWeblogicItem.CONC_GC_THREADS.getItem()).append('=').append(WeblogicValidate.DEFAULT_CONC_GC_THREADS).toString());
          }
          // Bare items carry no '=value' part, so setItem adds only the option text.
          if (isUseG1GC) {
               setItem(builder, EnWeblogicItem.USE_G1GC.getItem());
          }
          if (isDisableExplicitGC) {
               setItem(builder, EnWeblogicItem.DISABLE_EXPLICIT_GC.getItem());
          }
     }
     
     
     
     
     /**
      * Each location item points at a context path on this server's own host and port, built by
      * getUrl.
      */
     private void getPreparePhilipsItems(final StringBuilder builder) {
          
          if (isPhilipsReportCharset) {
               setItem(builder, new StringBuilder(EnWeblogicItem.PHILIPS_REPORT_CHARSET.getItem()).append('=').append(WeblogicValidate.PHILIPS_REPORT_CHARSET).toString());
          }

          // If getUrl fails the line is still written, with an empty value after '='.
          if (isPhilipsLocationTasy) {
               setItem(builder, new StringBuilder(EnWeblogicItem.PHILIPS_LOCATION_TASY.getItem()).append('=').append(getUrl("/Tasy")).toString());
          }
          if (isPhilipsLocationTasyServer) {
               setItem(builder, new StringBuilder(EnWeblogicItem.PHILIPS_LOCATION_TASY_SERVER.getItem()).append('=').append(getUrl("/TasyAppServer")).toString());
          }
          if (isPhilipsLocationWhebRepositorio) {
               setItem(builder, new StringBuilder(EnWeblogicItem.PHILIPS_LOCATION_WHEBREPOSITORIO.getItem()).append('=').append(getUrl("/WhebRepositorio")).toString());
          }
          if (isPhilipsLocationWhebServidor) {
               setItem(builder, new StringBuilder(EnWeblogicItem.PHILIPS_LOCATION_WHEBSERVIDOR.getItem()).append('=').append(getUrl("/WhebServidor")).toString());
          }
          if (isPhilipsLocationTasyReports) {
               setItem(builder, new StringBuilder(EnWeblogicItem.PHILIPS_LOCATION_TASY_REPORTS.getItem()).append('=').append(getUrl("/TasyReports")).toString());
          }
          if (isPhilipsLocationWhebConfig) {
               setItem(builder, new StringBuilder(EnWeblogicItem.PHILIPS_LOCATION_WHEB_CONFIG.getItem()).append('=').append(getUrl("/Wheb_Config")).toString());
          }
     }

     
     /**
      * Turns the JMX flags into JAVA_OPTIONS lines; SSL, authentication and local-only are all
      * written as false, and the host name comes from server info.
      */
     private void getPrepareMonitorItems(final StringBuilder builder) {

          if (isJmxManagementInitial) {
               setItem(builder, new StringBuilder(EnWeblogicItem.JMX_MANAGEMENT_INITIAL.getItem()).append('=').append(WeblogicValidate.JMX_WEBLOGIC_MANAGEMENT).toString());
          }
          // Written as a bare item with no value.
          if (isJmxremote) {
               setItem(builder, new StringBuilder(EnWeblogicItem.JMX_REMOTE.getItem()).toString());
          }
          if (isJmxSSL) {
               setItem(builder, new StringBuilder(EnWeblogicItem.JMX_SSL.getItem()).append('=').append(Boolean.FALSE).toString());
          }
          
          if (isJmxAuthenticate) {
               setItem(builder, new StringBuilder(EnWeblogicItem.JMX_AUTHENTICATE.getItem()).append('=').append(Boolean.FALSE).toString());
          }
          if (isJmxLocalOnly) {
               setItem(builder, new StringBuilder(EnWeblogicItem.JMX_LOCAL_ONLY.getItem()).append('=').append(Boolean.FALSE).toString());
          }
          if (isJmxHostname) {
               setItem(builder, new StringBuilder(EnWeblogicItem.JMX_HOSTNAME.getItem()).append('=').append(serverInfo.getHost()).toString());
          }
     }
     
     
     /**
      * Example: item X becomes the line MEM_ARGS="$MEM_ARGS X" followed by a newline, so each line
      * extends the earlier value.
      */
     private void setMemItem(final StringBuilder builder, final String item) {
          
          builder.append(this.memPrefix);
          builder.append(item);
          builder.append(this.suffix);
     }
     /**
      * Same shape as setMemItem but extends JAVA_OPTIONS, for example JAVA_OPTIONS="$JAVA_OPTIONS
      * X".
      */
     private void setItem(final StringBuilder builder, final String item) {
          
          builder.append(this.prefix);
          builder.append(item);
          builder.append(this.suffix);
     }

   
     
     private String getUrl(final String context) {
          
          try {
               return new URL("http", serverInfo.getHost(), serverInfo.getPort(), context).toString();
          } catch (MalformedURLException e) {
               LOG.warning(new StringBuilder("Can not create url to ").append(context).toString());
               LOG.log(Level.FINEST, e.getMessage(), e);
          }
          // Reached only after a MalformedURLException; callers get an empty string instead of an
          // exception.
          return "";
     }
     
     
     
     
     // Base JMX port derived from the numeric suffix of the server name (ms_N / rs_N).
     private int getInitPort() {
          
          // Used when the name carries no ms_ or rs_ marker, for example app_5 parses but keeps
          // 8601.
          int defaut = START_PORT_NUMBER;

          
          try {
               String serverName = serverInfo.getServerName();
               // Takes the text after the last underscore, so rs_2 yields 2 and a base of 9602; a
               // name without a numeric tail throws and falls back to 8601.
               int port = Integer.parseInt(serverName.substring(serverName.lastIndexOf('_') + 1));
               // ms_ is tested first, so a name containing both markers gets the ms_ base.
               if (serverName.contains("ms_")) {
                    defaut = (MS_PORT_NUMBER + port);
               } else if (serverName.contains("rs_")) {
                    defaut = (RS_PORT_NUMBER + port);
               }
          } catch (Exception e) {
               // Any failure, including a null server name, resets the base to the default instead
               // of propagating.
               LOG.warning("Can not get the port number to set jm.");
               LOG.log(Level.FINEST, e.getMessage(), e);
               defaut = START_PORT_NUMBER;
          }
          return defaut;
     }
     
     
     
     
     /**
      * Probes ports from initPort inclusive to endPort exclusive by trying to bind each one; the
      * socket is closed before returning, so the port is only checked, not held.
      */
     private int getFreePort(final int initPort, final int endPort) throws IOException {
          
         
          for (int port = initPort; port < endPort; port++) {
               ServerSocket socket = null;
               try {
                    // A bind failure on a port in use lands in the catch and the loop moves to the
                    // next port.
                    socket = new ServerSocket(port);
                    return port;

               } catch (Exception e) {
                    LOG.warning("Trying to use another port.");
                    LOG.log(Level.FINEST, e.getMessage(), e);
               } finally {
                    // The finally runs before the return completes, releasing the probe socket; an
                    // IOException from close propagates to the caller.
                    if (socket != null) {
                         socket.close();
                    }
               }
          }
          // Reached only when every port in the window failed to bind.
          return 0;
     }

     
     /**
      * Makes setUserOverrides.sh source the per-server config script only when SERVER_NAME equals
      * this server's name and the script exists, so other servers in the domain are not affected.
      */
     private void configSetUserOverrides() throws IOException {
          
          final StringBuilder setSetenvContent = new StringBuilder();
           
          // The generated block is five shell lines: an outer name test, an inner existence test,
          // the source command and two closing fi lines.
          setSetenvContent.append("if [ \"${SERVER_NAME}\" = \"").append(serverInfo.getServerName()).append("\" ] ; then").append(NEW_LINE);
          setSetenvContent.append("  if [ -e ").append(this.setUserConfig).append(" ] ; then").append(NEW_LINE);
          setSetenvContent.append("     . ").append(this.setUserConfig).append(NEW_LINE);
          setSetenvContent.append("  fi").append(NEW_LINE);
          setSetenvContent.append("fi").append(NEW_LINE);
          
          
          final File setUserOver = new File(this.setUserOverrides);
          
          // A missing file, or a path that is not a regular file, goes to the else branch and is
          // written with the block alone.
          if (setUserOver.isFile() && setUserOver.exists()) {
               
               final String content = FileUtils.readFileToString(setUserOver, StandardCharsets.UTF_8.name());
               // If the file already mentions the config script path nothing is rewritten, so
               // repeated runs are idempotent.
               if (!content.contains(this.setUserConfig)) {

                    // The backup copy gets a suffix from serverInfo.currentTime and is made before
                    // any change.
                    final File setenvBkp = new File(new StringBuilder(this.setUserOverrides).append(".bkp.").append(serverInfo.currentTime()).toString());
                    FileUtils.copyFile(setUserOver, setenvBkp);

                    StringBuilder builder;
                    
                    // An existing marked section is reused so the new block lands inside it
                    // instead of adding a second section.
                    if (content.contains(HEAD)) {
         
                         builder = new StringBuilder();
                         // Splitting drops trailing empty lines and the loop appends a newline
                         // after every line, so the rewritten file always ends with one newline.
                         final String[] split = content.split(NEW_LINE);
                         for (final String line : split) {
                              // The block goes just before each line that exactly equals TAIL; a
                              // TAIL line with extra spaces is not matched.
                              if (TAIL.equals(line)) {
                                   builder.append(setSetenvContent);
                                   builder.append(TAIL).append(NEW_LINE);
                              } else {
                                   builder.append(line).append(NEW_LINE);
                              }
                         }
                         
                    } else {
                         // Without markers the whole block, with HEAD and TAIL, is appended after
                         // the current content and one blank line.
                         builder = new StringBuilder(content).append(NEW_LINE);
                         
                         builder.append(HEAD).append(NEW_LINE);
                         builder.append(setSetenvContent);
                         builder.append(TAIL).append(NEW_LINE);
                    }
                    
                    FileUtils.writeStringToFile(setUserOver, builder.toString(), StandardCharsets.UTF_8.name());
               }
               
          } else {
               // Nothing is backed up on this path because no regular file existed to copy.
               FileUtils.writeStringToFile(setUserOver, setSetenvContent.toString(), StandardCharsets.UTF_8.name());
          }
     }

     
     /**
      * Writes the per-server script as a header, the item lines and a closing export line, merging
      * with an existing file so earlier items are kept.
      */
     private void createSetUserConfig(final String prepareItems) throws IOException {

          final StringBuilder builder = new StringBuilder();
          
          builder.append(BIN_BASH).append(NEW_LINE);
          builder.append(COMMENT_TITLE).append(NEW_LINE);
          builder.append(TITLE).append(NEW_LINE);
          builder.append(COMMENT_TITLE).append(NEW_LINE);
          
          final File setUserConfigPhilips = new File(this.setUserConfig);
          // New file case: the prepared lines are written as they are, in generation order.
          if (!setUserConfigPhilips.isFile() || !setUserConfigPhilips.exists()) {
               
               builder.append(prepareItems);

          } else {
               
               final String prepareItemsOld = FileUtils.readFileToString(setUserConfigPhilips, StandardCharsets.UTF_8.name());
               
               // The old file is removed only after its content is in memory; if deletion fails an
               // IOException aborts this stage and execute.
               boolean delete = setUserConfigPhilips.delete();
               if (!delete) {
                    throw new IOException(MSG_CAN_NOT_DELETE_THE_FILE + this.setUserConfig);
               }
               
               // Insertion-ordered set: old lines keep their positions, new lines follow, and only
               // identical lines collapse, so an item whose value differs from a stored line is
               // added after it.
               final Set<String> items = new LinkedHashSet<>();
               
               // Old lines go in before new ones, which fixes where duplicates keep their place.
               add(prepareItemsOld.split(NEW_LINE), items);
               add(prepareItems.split(NEW_LINE), items);
               
               for (String line : items) {
                    builder.append(line).append(NEW_LINE);
               }
          }
          
          // Always the last line, written after the merged items; add removes the earlier copy
          // during merging.
          builder.append(EXPORT_JAVA_OPTS).append(NEW_LINE);
          
          FileUtils.writeStringToFile(setUserConfigPhilips, builder.toString(), StandardCharsets.UTF_8.name());
     }
     
     // Collects the lines, skipping the generated header and the export line.
     private void add(final String[] itemsInLine, final Set<String> items) {
          
          for (String item : itemsInLine) {
               
               // Header and export lines are matched ignoring case and only as whole lines; blank
               // lines still pass and collapse to one in the set.
               if (!BIN_BASH.equalsIgnoreCase(item) && !COMMENT_TITLE.equalsIgnoreCase(item) && !TITLE.equalsIgnoreCase(item) && !EXPORT_JAVA_OPTS.equalsIgnoreCase(item)) {
                    items.add(item);
               }
          }
     }
     
     // Escapes a value for use inside a single-quoted WLST (Python) string literal.
     static String escapeScript(final String value) {
          
          // A null input returns null, which StringBuilder then appends as the text null.
          if (value == null) {
               return null;
          }
          // Backslashes are doubled first so the escapes added afterwards are not doubled again;
          // for example it's becomes it\'s and a newline becomes the two characters backslash and
          // n.
          return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
     }
     
     /**
      * Runs a WLST script from a new temp file with an unpredictable name that only its owner can
      * read, because the script holds the credentials; the file is deleted even when the WLST run
      * fails.
      */
     static void runScript(final String wlst, final String prefix, final String script) throws IOException {
          
          // Files.createTempFile places the file in the default temp directory with a random name
          // between prefix and the .config suffix.
          final File tmpFile = Files.createTempFile(prefix, ".config").toFile();
          final String tmpFileName = tmpFile.getPath();
          try {
               FileUtils.writeStringToFile(tmpFile, script, StandardCharsets.UTF_8.name());
               
               // The command is passed as an array, so no shell parses the path; wlst.sh runs the
               // file with -i.
               LinuxWorker.executeWork(Runtime.getRuntime().exec(new String[] { wlst, "-i", tmpFileName }), TIME);
          } finally {
               // A failed delete raises an IOException, which execute reports as a failure.
               if (!tmpFile.delete()) {
                    throw new IOException(MSG_CAN_NOT_DELETE_THE_FILE + tmpFileName);
               }
          }
     }
     
     
     /**
      * Runs only on Linux and only when a domain flag is set. It writes a WLST script to a new
      * temp file, runs it with a 30-unit timeout through LinuxWorker, then deletes the script
      * because it contains the credentials.
      */
     private void configWeblogicDomain() throws IOException {
          
          // On any other OS no script is generated or run, and no error is raised.
          if (serverInfo.isLinux()) {
               // Repeats the check in execute so the method does nothing when called with no
               // domain flag set.
               if (isProductionMode || isArchivedRealPathEnabled || isListenAddress) {
                    final StringBuilder builder = new StringBuilder();
                    
                    // Connects over t3 to the admin server's host and port; the credentials go
                    // through escapeScript so a quote in them cannot end the string literal early.
                    builder.append("connect('").append(escapeScript(user)).append("','").append(escapeScript(pass)).append("','t3://").append(serverInfo.getAdminHost()).append(":").append(serverInfo.getAdminPort()).append("')").append(NEW_LINE);
                    builder.append("edit()").append(NEW_LINE);
                    builder.append("startEdit()").append(NEW_LINE);
                    
                    // Each block starts from the root with cd('/') because the previous block may
                    // have moved into a sub-path.
                    if (isProductionMode) {
                         builder.append(CD).append(NEW_LINE);
                         builder.append("cmo.setProductionModeEnabled(true)").append(NEW_LINE);
                    }
                    
                    if (isArchivedRealPathEnabled) {
                         builder.append(CD).append(NEW_LINE);
                         // The web-app container bean is addressed by the domain name taken from
                         // server info.
                         builder.append("cd('WebAppContainer/").append(serverInfo.getWeblogicDomainName()).append("')").append(NEW_LINE);
                         builder.append("set('ShowArchivedRealPathEnabled', 'true')").append(NEW_LINE);
                    }
                    
                    if (isListenAddress) {
                         builder.append(CD).append(NEW_LINE);
                         // Sets this server's ListenAddress to an empty string.
                         builder.append("cd('/Servers/").append(serverInfo.getServerName()).append("')").append(NEW_LINE);
                         builder.append("set('ListenAddress','')").append(NEW_LINE);
                    }
                    
                    // activate commits the edit session opened by edit and startEdit; without it
                    // the queued changes would not take effect.
                    builder.append("activate()").append(NEW_LINE);
                    builder.append("disconnect()").append(NEW_LINE);
                    builder.append("exit()").append(NEW_LINE);
                    
                    runScript(wlst, "tasy-healthcheck_weblogic-domain", builder.toString());
               }
          }
     }
     
     /**
      * Edits the security configuration only on Linux; otherwise it returns quietly while execute
      * still reports the stage as run.
      */
     private void configSecurityRealms() throws IOException {
          
          if (serverInfo.isLinux()) {
               
               final StringBuilder builder = new StringBuilder();
               
               builder.append("connect('").append(escapeScript(user)).append("','").append(escapeScript(pass)).append("','t3://").append(serverInfo.getAdminHost()).append(":").append(serverInfo.getAdminPort()).append("')").append(NEW_LINE);
               builder.append("edit()").append(NEW_LINE);
               builder.append("startEdit()").append(NEW_LINE);
                    
               
               // With the realm or name flag the realm is created from scratch with both
               // providers, whatever the two provider flags say.
               if (isSrSecurityRealms || isSrName) {

                    builder.append(CD_SECURITY_CONFIGURATION);
                    builder.append(serverInfo.getWeblogicDomainName());
                    builder.append("')").append(NEW_LINE);

                    // Creates the realm, sets DeployCredentialMappingIgnored to false, adds the
                    // default authenticator with ControlFlag OPTIONAL, then returns to the realm
                    // to add the identity asserter.
                    builder.append("create('Philips WhebServidor', 'Realm')").append(NEW_LINE);
                    builder.append(CD_SECURITY_CONFIGURATION).append(serverInfo.getWeblogicDomainName());
                    builder.append(REALMS_PHILIPS_WHEB_SERVIDOR).append(NEW_LINE);
                    builder.append("set('DeployCredentialMappingIgnored', 'false')").append(NEW_LINE);
                    
                    builder.append("create('DefaultAuthenticator','weblogic.security.providers.authentication.DefaultAuthenticator','AuthenticationProvider')").append(NEW_LINE);

                    builder.append(CD_SECURITY_CONFIGURATION).append(serverInfo.getWeblogicDomainName()).append("/Realms/Philips WhebServidor/AuthenticationProviders/DefaultAuthenticator')").append(NEW_LINE);
                    builder.append("set('ControlFlag', 'OPTIONAL')").append(NEW_LINE);
                    
                    builder.append(CD_SECURITY_CONFIGURATION).append(serverInfo.getWeblogicDomainName());
                    builder.append(REALMS_PHILIPS_WHEB_SERVIDOR).append(NEW_LINE);
                    
                    builder.append("create('DefaultIdentityAsserter','weblogic.security.providers.authentication.DefaultIdentityAsserter','AuthenticationProvider')").append(NEW_LINE);
                    
               } else {

                    // Without the realm flags the script assumes the realm already exists and adds
                    // only the providers whose flags are set.
                    builder.append(CD_SECURITY_CONFIGURATION);
                    builder.append(serverInfo.getWeblogicDomainName());
                    builder.append(REALMS_PHILIPS_WHEB_SERVIDOR).append(NEW_LINE);
            
                    if (isSrProviderAuthentication) {
                         builder.append("create('DefaultAuthenticator','weblogic.security.providers.authentication.DefaultAuthenticator','AuthenticationProvider')").append(NEW_LINE);

                         builder.append(CD_SECURITY_CONFIGURATION).append(serverInfo.getWeblogicDomainName()).append("/Realms/Philips WhebServidor/AuthenticationProviders/DefaultAuthenticator')").append(NEW_LINE);
                         builder.append("set('ControlFlag', 'OPTIONAL')").append(NEW_LINE);
                    }
                    
                    if (isSrProviderAssertion) {
                         builder.append(CD_SECURITY_CONFIGURATION).append(serverInfo.getWeblogicDomainName());
                         builder.append(REALMS_PHILIPS_WHEB_SERVIDOR).append(NEW_LINE);
                         builder.append("create('DefaultIdentityAsserter','weblogic.security.providers.authentication.DefaultIdentityAsserter','AuthenticationProvider')").append(NEW_LINE);
                    }
               }
               
               
               // Both branches end the same way: commit the edit session, disconnect, then exit
               // WLST.
               builder.append("activate()").append(NEW_LINE);
               builder.append("disconnect()").append(NEW_LINE);
               builder.append("exit()").append(NEW_LINE);
               
               runScript(wlst, "tasy-healthcheck_weblogic-security", builder.toString());
          }
     }
     
     
}
