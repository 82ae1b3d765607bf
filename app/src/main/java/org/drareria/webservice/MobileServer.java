/*
 * Starts a Jersey web service on a Grizzly HTTP container once logging, configuration, the
 * database and the fiscal signature have been prepared. main parses the arguments, picks the log4j
 * setup, loads AppConfig, checks the database through initDb, creates the signature generator,
 * resolves the service URI and hands it to start. start keeps the running SelectorThread in a
 * static field, which stop later uses to shut the endpoint down. A failed database check ends the
 * process with status 1, and a missing URI ends it with status 2.
 */
package org.drareria.webservice;

import com.sun.grizzly.http.SelectorThread;
import com.sun.jersey.api.container.grizzly.GrizzlyWebContainerFactory;
import com.sun.jersey.api.core.PackagesResourceConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.hibernate.HibernateException;
import org.drareria.basic.BasicException;
import org.drareria.fiscal.JSignatureGeneratorFactory;
import org.drareria.hibernate.HibernateUtil;
import org.drareria.hibernate.setup.DatabaseValidator;
import org.drareria.resources.AppConfig;
import org.drareria.tpv.util.AppLogLevel;

public class MobileServer extends PackagesResourceConfig {

    public MobileServer() {
        super();
    }
    /**
     * Stays null until start succeeds, so stop does nothing if the container was never created.
     */
    private static SelectorThread m_threadSelector;
    private static Logger logger = Logger.getLogger("org.drareria.webservice");
    private static AppConfig m_props;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        String propfile = null;
        String serviceuri = null;
        boolean logtofile = false;

        AppLogLevel.setLogLevel("INFO");

        for (int i = 0; i < args.length; ++i) {
            if (args[i].equals("--logToFile")) {
                logtofile = true;
            } else if (args[i].startsWith("--propLoc")) {
                // Values are given as "--propLoc=path", so "--propLoc=/tmp/a.properties" yields
                // "/tmp/a.properties".
                propfile = args[i].split("=")[1];
            } else if (args[i].startsWith("--webServiceUri")) {
                serviceuri = args[i].split("=")[1];
            } else {
                logger.info("Unknown argument: " + args[i]);
            }
        }

        // set up logging
        if (logtofile){
            // Only the file logging setup is loaded explicitly; otherwise log4j keeps its default
            // configuration.
            PropertyConfigurator.configure(MobileServer.class.getResource("/log4jToFile.properties"));
            logger.info("Logging to file (see log4jToFile.properties)");
        }else{
            logger.info("Logging to standard output (see log4j.properties)");
        }

        if (propfile != null){
            File pFile = new File(propfile);
            AppConfig.setPropFile(pFile);
            logger.info("Using property file from arg:"+propfile);
        }else{
            logger.info("Using drareria.properties from the users home dir");
        }
        m_props = AppConfig.getInstance();
        AppLogLevel.resetLogLevel();


        // try to intialize the database
        if (!initDb()){
            logger.info("Cannot initialize database. Must exit.");
            System.exit(1);
        }

        // the fiscal signer of fiscal.country, which signs the tickets numbered from now on
        try {
            JSignatureGeneratorFactory.createInstance();
        } catch (BasicException ex) {
            // A signature failure is only logged, so the server still starts without a signer.
            logger.error("Cannot start the fiscal signature: " + ex.getMessage(), ex);
        }
        
        // A URI given on the command line takes precedence over the one from the configuration.
        if (serviceuri == null){
            serviceuri = m_props.getServerURI();
            if (serviceuri == null){
                logger.info("Service URI is missing. Must exit.");
                System.exit(2);
            }
        }

        // start the http service
        start(serviceuri);
    }

    public static void start(String baseUri) {
        // resource classes are scanned from org.drareria.webservice.resources
        final Map<String, String> initParams = new HashMap<String, String>();
        initParams.put("com.sun.jersey.config.property.packages",
                "org.drareria.webservice.resources");
        
        try {
            // Exceptions from creating the container are logged and not rethrown; the server is
            // then not started.
            m_threadSelector = GrizzlyWebContainerFactory.create(baseUri, initParams);
        } catch (IOException ex) {
            Logger.getLogger(MobileServer.class.getName()).log(Level.ERROR, null, ex);
            return;
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(MobileServer.class.getName()).log(Level.ERROR, null, ex);
            return;
        }
        Logger.getLogger(MobileServer.class.getName()).log(Level.INFO, "Mobile Server Started on: " + baseUri);
    }

    public static void stop() {
        if (m_threadSelector != null) {
            m_threadSelector.stopEndpoint();
        }
    }

    /**
     * Runs in this order: create the Hibernate instance, check that the database exists, update
     * the build, then compare schema versions. Any failure, including a HibernateException from a
     * later step, returns false. The till starts its database the same way.
     */
    public static boolean initDb() {
        try {
            try {
                HibernateUtil.createInstance(AppConfig.getInstance().getProperties());
            } catch (ExceptionInInitializerError e) {
                logger.fatal("Could not initialize database" + e.getMessage());
                return false;
            }

            if (!DatabaseValidator.databaseExists()) {
                logger.fatal("Found no valid database");
                return false;
            }
            DatabaseValidator.updateBuild();
            // A positive result means the database schema is older than required, so the check
            // fails; zero or a negative value lets startup continue.
            if (DatabaseValidator.compareDatabase() > 0) {
                logger.fatal("Database schema version < required schema version. DB needs upgrading");
                return false;
            }
            return true;
        } catch (HibernateException e) {
            logger.fatal("Hibernate error: " + e.getMessage());
            return false;
        }
    }
}
