/*
 * Oracle metadata wrapper that adds nothing and hands the native metadata and connection to the
 * base class.
 */
package com.dradedex.jdbc.oracle;

import com.dradedex.jdbc.DradedexConnection;
import com.dradedex.jdbc.DradedexDatabaseMetaData;

import java.sql.DatabaseMetaData;

public class DradedexOracleDatabaseMetaData extends DradedexDatabaseMetaData {
    public DradedexOracleDatabaseMetaData(DatabaseMetaData delegate, DradedexConnection connection) {
        super(delegate, connection);
    }
}
