/*
 * Wraps the statements, prepared statements and metadata that the delegate connection creates in
 * their Oracle counterparts, and passes this connection into each wrapper. Only the no-argument
 * createStatement and the one-argument prepareStatement are overridden here.
 */
package com.dradedex.jdbc.oracle;

import com.dradedex.jdbc.DradedexConnection;
import com.dradedex.jdbc.DradedexDriver;
import com.dradedex.jdbc.DradedexDriver.DradedexParam;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Hands out the Oracle wrappers for statements and metadata of the delegate connection.
 */
public class DradedexOracleConnection extends DradedexConnection {

    public DradedexOracleConnection(String originalUrl, Connection delegate, Map<DradedexParam, String> dradedexParams, DradedexDriver driver) {
        super(originalUrl, delegate, dradedexParams, driver);
    }

    @Override
    public Statement createStatement() throws SQLException {
        return new DradedexOracleStatement(getDelegate().createStatement(), this);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // The wrapper gets the SQL text as well as the prepared delegate, because its
        // executeQuery() takes no SQL. CompressedResultSetTest shows a prepared query can still
        // come back compressed, and a compressed query is built from the text.
        return new DradedexOraclePreparedStatement(getDelegate().prepareStatement(sql), sql, this);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        // Metadata is wrapped too, so getTables and getURL calls on it go through this driver
        // rather than straight to the delegate.
        return new DradedexOracleDatabaseMetaData(getDelegate().getMetaData(), this);
    }
}
