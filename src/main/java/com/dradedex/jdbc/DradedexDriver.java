/*
 * Accepts JDBC URLs that begin with "dradedex:". It splits their query parameters into the ones it
 * recognises and the ones meant for the underlying database driver, then passes both the original
 * URL and the rebuilt native URL to a subclass's dradedexConnect. All of connect runs under the
 * monitor of the shared connectionCountByUrl map. It first stores a resolved native Driver in the
 * delegate field, and only after a successful connect does it raise that URL's open-connection
 * counter, which beforeDisconnect lowers again. The Driver metadata methods forward to the
 * delegate stored by the most recent connect, so they need a prior connect.
 */
package com.dradedex.jdbc;

import com.dradedex.db.licensing.api.DradedexTrueLicenseServiceFactory;
import com.dradedex.db.licensing.api.LicenseService;
import com.dradedex.jdbc.osgi.DriverConsumer;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import liquibase.database.DatabaseFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base JDBC driver for URLs prefixed with "dradedex:". It strips the Dradedex-specific query
 * parameters, picks the native driver for the remaining URL and leaves the actual connect to
 * subclasses.
 */
public abstract class DradedexDriver implements Driver {

    /**
     * Subject name that checkLicense passes to licenseIsValid.
     */
    private static final String LICENSE_SUBJECT = "Dradedex DB Accelerator";

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Open-connection counters keyed by the full dradedex URL, including its Dradedex parameters.
     * connect, and DradedexConnection.close around beforeDisconnect, read and update this map only
     * while holding the map's own monitor.
     */
    protected static final Map<String, AtomicInteger> connectionCountByUrl = new HashMap<>();

    /**
     * Static and shared by every driver instance. checkLicense sets it to the latest licensing
     * failure text, and getSetupErrorMessage returns it; it stays null until such a failure is
     * recorded.
     */
    protected static String setupErrorMessage;

    /**
     * Native driver picked by the most recent connect on this instance.
     */
    protected Driver delegate;

    /**
     * Constant names are matched case-sensitively against query parameter names in connect through
     * valueOf, so "Compress=true" is not recognised.
     */
    public enum DradedexParam {
        compress, rowsPerPage, extraDebug, dradedexSchema
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        // Only the prefix is checked here; the rest of the URL is not validated until connect
        // resolves a native driver.
        return url.startsWith("dradedex:");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // DriverManager offers every URL to every driver: other URLs are left to their drivers.
        if (!acceptsURL(url)) {
            return null;
        }
        Connection connection;
        // The map is static, so holding its monitor makes connects from every instance run one at
        // a time, and keeps the check-then-put in getConnectionCount from racing with close.
        synchronized (connectionCountByUrl) {
            boolean isLicensed = true;

            List<String> driverParams = new ArrayList<>();
            Map<DradedexParam, String> dradedexParams = new HashMap<>();

            // Split the query string into Dradedex parameters and parameters for the native driver
            String nativeUrl = url.replaceFirst("^dradedex:", "");
            // The greedy pattern strips everything up to the last '?':
            // "dradedex:jdbc:oracle:thin:@h:1521/s?compress=true&x=1" gives "compress=true&x=1".
            // With no '?', nothing is stripped, but nativeUrl is then never rebuilt, so those
            // tokens have no effect.
            String paramString = url.replaceFirst(".*\\?", "");
            // A URL ending in "?" yields one empty token, which goes to driverParams and is
            // dropped again by joinParams.
            String[] params = paramString.trim().split("&");
            for (String param : params) {
                DradedexParam dradedexParam = null;
                try {
                    // Only name=value tokens whose name exactly matches a DradedexParam constant
                    // are taken. Any other token, including an unknown name, goes to the native
                    // driver.
                    if (param.contains("=")) {
                        // The name is the text before the first '='. valueOf throws
                        // IllegalArgumentException for unknown names, and the catch below leaves
                        // dradedexParam null.
                        dradedexParam = DradedexParam.valueOf(param.replaceFirst("=.*", ""));
                    }
                }
                catch (IllegalArgumentException e) {
                }

                if (dradedexParam == null) {
                    driverParams.add(param);
                } else {
                    // Takes the text after the last '=', so "compress=a=b" gives "b".
                    String value = parseValue(param);
                    logger.info("Detected Liquibase driver parameter '" + dradedexParam.name() + "' with value '" + value + "'");
                    if (isLicensed) {
                        // A repeated Dradedex parameter overwrites the earlier value, so the last
                        // occurrence wins.
                        dradedexParams.put(dradedexParam, value);
                    } else {
                        logger.warn("Liquibase driver parameter '" + dradedexParam.name() + "' ignored - not licensed.");
                    }
                }
            }

            if (nativeUrl.contains("?")) {
                // Everything from the first '?' onward is replaced by the kept tokens;
                // quoteReplacement keeps any '$' or '\' in them literal. In the example above,
                // nativeUrl becomes "jdbc:oracle:thin:@h:1521/s?x=1". If only Dradedex parameters
                // were given, joinParams returns "" and the '?' disappears.
                nativeUrl = nativeUrl.replaceFirst("\\?.*", Matcher.quoteReplacement(joinParams(driverParams)));
            }

            try {
                // Assigned before dradedexConnect so that subclasses and the delegating Driver
                // methods see the driver for this URL. The field is overwritten on every connect.
                delegate = getCorrectDelegate(nativeUrl);

                // The original url is passed on, so counters stay keyed by it. The count rises
                // only after dradedexConnect returns. An SQLException leaves it unchanged.
                connection = dradedexConnect(url, nativeUrl, info, dradedexParams);
                // Creates the counter at zero the first time this URL connects.
                getConnectionCount(url).incrementAndGet();
            }
            catch (NoClassDefFoundError e) {
                logger.debug("caught NoClassDefFoundError " + e.getMessage());
                logger.debug("Showing OSGi Bundles");
                Bundle bundle = FrameworkUtil.getBundle(DradedexDriver.class);
                // Outside an OSGi framework there is no bundle, and no bundles to show.
                if (bundle != null) {
                    BundleContext ctx = bundle.getBundleContext();
                    Bundle[] bundles = ctx.getBundles();
                    showBundles(bundles);
                }
                // The cause stays attached, and the map's monitor is released as the exception
                // leaves the synchronized block.
                throw new RuntimeException("The Liquibase Accelerator was not able to find a class that is needed.\n" + "Please ensure that your drivers have been properly installed.\n" + "You can run the 'show bundles' command and ensure that the following\n" + "bundles are in the list of bundles, and that each has the state 'ACTIVE'.\n" + "Required bundles:\n" + "  com.dradedex.liquibase-bundle\n" + "  com.dradedex.db.drivers.DradedexJDBC\n" + "  com.dradedex.db.drivers.oracle.common", e);
            }
        }

        return connection;
    }

    /**
     * The result is never null, because a zero counter is created on first lookup, and no entry is
     * ever removed. Callers must hold the map's monitor, as connect does.
     */
    protected AtomicInteger getConnectionCount(String dradedexUrl) {
        if (!connectionCountByUrl.containsKey(dradedexUrl)) {
            connectionCountByUrl.put(dradedexUrl, new AtomicInteger(0));
        }

        return connectionCountByUrl.get(dradedexUrl);
    }

    /**
     * Counts match the ones connect raised only if originalUrl equals the url that was given to
     * connect.
     */
    protected AtomicInteger getConnectionCount(DradedexConnection conn) {
        return getConnectionCount(conn.originalUrl);
    }

    /**
     * Returns false and records setupErrorMessage when no license service can be obtained or the
     * subject's license is invalid; in the latter case it also logs the installed licenses.
     */
    private boolean checkLicense() {
        boolean isLicensed = true;
        LicenseService licenseService = getLicenseService();
        if (licenseService == null) {
            isLicensed = false;
            setupErrorMessage = "Could not access the licensing service. Compressed communications with the database is disabled.";
            logger.warn(setupErrorMessage);
        } else if (!licenseService.licenseIsValid(LICENSE_SUBJECT)) {
            isLicensed = false;
            setupErrorMessage = "The required license for DradedexJDBC (Dradedex DB Accelerator) was not found, or is invalid.  Compressed communications with the database is disabled.";
            logger.warn(setupErrorMessage);
            String licenseInfo = licenseService.getLicenseInfo();
            logger.warn("Currently installed licenses:\n" + licenseInfo);
        }

        return isLicensed;
    }

    /**
     * Any Throwable is turned into null, including class-loading errors when the licensing library
     * is absent, and checkLicense treats null as unlicensed.
     */
    private LicenseService getLicenseService() {
        try {
            LicenseService licenseService = (new DradedexTrueLicenseServiceFactory()).getLicenseService();
            logger.info("Found a License Service using the classpath");

            return licenseService;
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * Decrements without a lower bound, so a second close of the same connection would drive the
     * count below its true value.
     */
    public void beforeDisconnect(DradedexConnection connection) throws SQLException {
        getConnectionCount(connection).decrementAndGet();
    }

    /**
     * Tries DriverManager first. On failure it asks Liquibase's DatabaseFactory for a default
     * driver class name for the URL and instantiates that class via DriverConsumer, falling back
     * to reflection.
     */
    private Driver getCorrectDelegate(String nativeUrl) {
        try {
            Driver driver = DriverManager.getDriver(nativeUrl);
            logger.debug("found correct delegate driver using DriverManager.");
            return driver;
        }
        catch (SQLException e1) {
            logger.debug("DriverManager does not have correct delegate. Will try to load driver via DatabaseFactory.");
            try {
                DatabaseFactory factory = DatabaseFactory.getInstance();
                String driverClassName = factory.findDefaultDriver(nativeUrl);

                // This RuntimeException is caught by the catch below and rewrapped, so every
                // fallback failure surfaces as "Cannot find database driver".
                if (driverClassName == null) {
                    throw new RuntimeException("Driver class was not specified and could not be determined from the url (" + nativeUrl + ")");
                }

                Driver driverObject = DriverConsumer.createDriverInstanceOrNull(driverClassName);
                if (driverObject == null) {
                    // Class.newInstance needs an accessible no-argument constructor.
                    driverObject = (Driver) Class.forName(driverClassName).newInstance();
                    logger.debug("Database Driver loaded using Class.forName().");
                }
                else {
                    logger.debug("Database Driver loaded from DatabaseFactory.");
                }
                return driverObject;
            }
            catch (Exception e) {
                throw new RuntimeException("Cannot find database driver for " + nativeUrl, e);
            }
        }
    }

    /**
     * Receives the URL with Dradedex parameters, the URL without them, and the parsed Dradedex
     * values. The delegate is already set when this is called.
     */
    protected abstract Connection dradedexConnect(String url, String nativeUrl, Properties info, Map<DradedexParam, String> dradedexParams) throws SQLException;

    /**
     * Joins the tokens with '&' and prefixes a '?' only when the result is non-empty:
     * ["x=1","y=2"] gives "?x=1&y=2", while [] or [""] gives "".
     */
    private String joinParams(List<String> params) {
        String returnString = "";

        if (params.size() > 0) {
            for (String param : params) {
                returnString += param + "&";
            }
            returnString = returnString.replaceFirst("&$", "");
        }

        if (returnString.length() > 0) {
            returnString = "?" + returnString;
        }

        return returnString;
    }

    /**
     * The greedy pattern keeps only the text after the last '='.
     */
    private String parseValue(String paramString) {
        return paramString.replaceFirst(".*=", "");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        // This and the following Driver methods answer for the delegate chosen by the last
        // connect.
        return delegate.getPropertyInfo(url, info);
    }

    @Override
    public int getMajorVersion() {
        return delegate.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return delegate.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return delegate.jdbcCompliant();
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return delegate.getParentLogger();
    }

    public String getSetupErrorMessage() {
        return setupErrorMessage;
    }

    private void showBundles(Bundle[] bundles) {
        // Right-aligned ID (5 wide), State (15) and Version (30) columns, followed by the symbolic
        // name.
        String format = "%5s%15s %30s  %s";
        logger.debug("There are {} bundles in the context:", bundles.length);
        logger.debug(String.format(format, "ID", "State", "Version", "Bundle"));
        for (Bundle bundle : bundles) {
            logger.debug(String.format(format, bundle.getBundleId(), getStateDescription(bundle.getState()), bundle.getVersion(), bundle.getSymbolicName()));
        }
    }

    /**
     * Appends the name of each state bit that is set, with no separator; a single state such as
     * Bundle.ACTIVE gives "ACTIVE", and no known bits give "".
     */
    private String getStateDescription(int state) {
        StringBuffer description = new StringBuffer();
        if ((Bundle.UNINSTALLED & state) > 0) {
            description.append("UNINSTALLED");
        }
        if ((Bundle.INSTALLED & state) > 0) {
            description.append("INSTALLED");
        }
        if ((Bundle.RESOLVED & state) > 0) {
            description.append("RESOLVED");
        }
        if ((Bundle.STARTING & state) > 0) {
            description.append("STARTING");
        }
        if ((Bundle.STOPPING & state) > 0) {
            description.append("STOPPING");
        }
        if ((Bundle.ACTIVE & state) > 0) {
            description.append("ACTIVE");
        }
        return description.toString();
    }

}
