/*
 * Oracle statement wrapper that only hands the native statement and Oracle connection to the base
 * class.
 */
package com.dradedex.jdbc.oracle;

import com.dradedex.jdbc.DradedexStatement;

import java.sql.Statement;

public class DradedexOracleStatement extends DradedexStatement {

    public DradedexOracleStatement(Statement delegate, DradedexOracleConnection connection) {
        super(delegate, connection);
    }

}
