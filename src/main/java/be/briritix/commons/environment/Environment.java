/*
 * Picks an environment type once, when the class loads, and exposes it through one shared
 * instance. The "environment" system property wins; otherwise the local host name prefix decides;
 * otherwise the type is "unit". The constructor logs the chosen type, noting whether system
 * properties suggest a web container. Every message goes through logInfo, which uses log4j only
 * when the root logger has appenders.
 */
package be.briritix.commons.environment;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Determines the environment the application runs in. Messages go to log4j when
 * appenders are configured, otherwise to System.out.
 */
@SuppressWarnings("all")
public class Environment {
    private static final Logger LOGGER = Logger.getLogger(Environment.class);
    
    /**
     * Assigned by the static initializer before any caller can read it, so it is never null from
     * outside.
     */
    public static final Environment instance;
    
    static {
        String env = null;
        
        // First, check the system property
        String systemEnvironment = System.getProperty("environment");
        // Then the host name; an unresolvable local host gives no host environment.
        String hostEnvironment = determineEnvironmentFromHost();
        logInfo("System environment: " + systemEnvironment);
        logInfo("Host environment: " + hostEnvironment);
        if (systemEnvironment != null) {
            logInfo("Configuring the environment from system property 'environment' ");
            env = systemEnvironment;
        } else if (hostEnvironment != null) {
            env = hostEnvironment;
        } else {
            // Without the "environment" system property and a known host name the type is "unit".
            env = "unit";
        }
        
        instance = new Environment(env);
    }
    
    /**
     * Returns null when the local host cannot be resolved or its name fits none of the three
     * patterns. Because matches tests the whole name, each pattern is a case-sensitive prefix
     * test: "PVSA01" gives "acceptance", while "pvsa01" gives null.
     */
    private static String determineEnvironmentFromHost() {
        String env = null;
        
        InetAddress addr;
        try {
            addr = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return null;
        }
        
        String hostname = addr.getHostName();
        
        if (hostname.matches("PVSD(.*)")) {
            env = "development";
        } else if (hostname.matches("PVSA(.*)")) {
            env = "acceptance";
        } else if (hostname.matches("PVSP(.*)")) {
            env = "production";
        }
        
        return env;
    }
    
    private static void logInfo(String message) {
        if(Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            LOGGER.info(message);
        } else {
            System.out.println(message);
        }
    }
    
    private String type;
    /**
     * Boxed so that null means "not yet checked"; isRunningInWebContainer fills it on first use.
     */
    private Boolean runningInWebContainer;

    private Environment(String type) {
        this.type = type;
        
        String webContainerMessagePart = isRunningInWebContainer() ? " (running in a web container)" : "";
        String message = "Setting the environment to '" + type + "'" + webContainerMessagePart;
        logInfo(message);
    }
    
    public String getType() {
        return type;
    }
    
    /**
     * Host names never yield "build" or "test", so these checks can be true only through the
     * system property.
     */
    public boolean isBuild() {
        return type.equals("build");
    }
    
    public boolean isTest() {
        return type.equals("test");
    }
    
    public boolean isAcceptance() {
        return type.equals("acceptance");
    }
    
    public boolean isProduction() {
        return type.equals("production");
    }
    
    public boolean isRunningInWebContainer() {
        if(runningInWebContainer == null) {
            // Cached before the scan, so later calls return the stored result without scanning
            // again. A key such as "catalina.base" or "Tomcat.home" matches after lowercasing.
            runningInWebContainer = Boolean.FALSE;
            for(Object oPropertyName : System.getProperties().keySet()) {
                String propertyName = ((String)oPropertyName).toLowerCase();
                if(propertyName.contains("tomcat") || propertyName.contains("catalina")) {
                    runningInWebContainer = Boolean.TRUE;
                    break;
                }
            }
        }
        return runningInWebContainer;
    }

}
