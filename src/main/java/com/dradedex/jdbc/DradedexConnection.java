package com.dradedex.jdbc;

import com.dradedex.jdbc.DradedexDriver.DradedexParam;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * Connection opened through a dradedex: URL. It keeps that URL, so the driver counts it under the
 * same key, and the Dradedex parameters given with it.
 */
public class DradedexConnection extends DelegatingConnection<Connection> {

    public final String originalUrl;

    private final Map<DradedexParam, String> dradedexParams;

    private final DradedexDriver driver;

    public DradedexConnection(String originalUrl, Connection delegate, Map<DradedexParam, String> dradedexParams, DradedexDriver driver) {
        super(delegate);
        this.originalUrl = originalUrl;
        this.dradedexParams = dradedexParams;
        this.driver = driver;
    }

    public String getDradedexProperty(DradedexParam param) {
        return dradedexParams.get(param);
    }

    public void setDradedexProperty(DradedexParam param, String value) {
        dradedexParams.put(param, value);
    }

    /**
     * The driver is told before the database connection closes, so it can still clean up through
     * it. Only the first call does anything. The driver's cleanup and count decrement hold the
     * monitor of the connection counts, as connect does, so they do not interleave with a connect.
     */
    @Override
    public void close() throws SQLException {
        if (isClosedInternal()) {
            return;
        }
        synchronized (DradedexDriver.connectionCountByUrl) {
            driver.beforeDisconnect(this);
        }
        super.close();
    }
}
