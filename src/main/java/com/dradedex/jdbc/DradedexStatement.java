package com.dradedex.jdbc;

import com.dradedex.jdbc.oracle.CompressedResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp2.DelegatingStatement;

/**
 * Runs queries through CompressedResultSet when the connection's compress property is "true",
 * ignoring case. Every other call goes to the delegate.
 */
public class DradedexStatement extends DelegatingStatement {

    protected final DradedexConnection connection;

    public DradedexStatement(Statement delegate, DradedexConnection connection) {
        super(connection, delegate);
        this.connection = connection;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        if ("true".equalsIgnoreCase(connection.getDradedexProperty(DradedexDriver.DradedexParam.compress))) {
            return new CompressedResultSet(sql, connection);
        }
        return super.executeQuery(sql);
    }
}
