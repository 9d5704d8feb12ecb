package com.dradedex.jdbc;

import com.dradedex.jdbc.oracle.CompressedResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp2.DelegatingPreparedStatement;

/**
 * Runs its sql through CompressedResultSet when the connection's compress property is "true",
 * ignoring case. Every other call goes to the delegate.
 */
public class DradedexPreparedStatement extends DelegatingPreparedStatement {

    protected final DradedexConnection connection;

    protected String sql;

    public DradedexPreparedStatement(PreparedStatement delegate, DradedexConnection connection) {
        super(connection, delegate);
        this.connection = connection;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        if ("true".equalsIgnoreCase(connection.getDradedexProperty(DradedexDriver.DradedexParam.compress))) {
            return new CompressedResultSet(sql, connection);
        }
        return super.executeQuery();
    }
}
