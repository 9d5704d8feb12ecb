/*
 * Oracle prepared statement wrapper that passes the native statement and connection to the base
 * class and keeps the SQL text in the inherited sql field.
 */
package com.dradedex.jdbc.oracle;

import com.dradedex.jdbc.DradedexConnection;
import com.dradedex.jdbc.DradedexPreparedStatement;

import java.sql.PreparedStatement;

public class DradedexOraclePreparedStatement extends DradedexPreparedStatement {
    public DradedexOraclePreparedStatement(PreparedStatement delegate, String sql, DradedexConnection connection) {
        super(delegate, connection);
        this.sql = sql;
    }
}
