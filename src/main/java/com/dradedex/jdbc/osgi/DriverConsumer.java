package com.dradedex.jdbc.osgi;

import java.sql.Driver;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates native drivers from the bundles of the OSGi framework this driver runs in.
 */
public class DriverConsumer {

    private static final Logger logger = LoggerFactory.getLogger(DriverConsumer.class);

    /**
     * Outside an OSGi framework no bundle holds this class, and the answer is null. Inside one, the
     * driver comes from the first installed bundle that can load the class, else null.
     */
    public static Driver createDriverInstanceOrNull(String driverClassName) {
        Bundle ownBundle = FrameworkUtil.getBundle(DriverConsumer.class);
        if (ownBundle == null || ownBundle.getBundleContext() == null) {
            return null;
        }

        for (Bundle bundle : ownBundle.getBundleContext().getBundles()) {
            try {
                Driver driver = (Driver) bundle.loadClass(driverClassName).getDeclaredConstructor().newInstance();
                logger.debug("Created " + driverClassName + " from bundle " + bundle.getSymbolicName());
                return driver;
            }
            catch (ReflectiveOperationException e) {
                logger.trace("Bundle " + bundle.getSymbolicName() + " cannot create " + driverClassName, e);
            }
        }
        return null;
    }
}
