package com.dradedex.jdbc;

import java.sql.DatabaseMetaData;

import org.apache.commons.dbcp2.DelegatingDatabaseMetaData;

/**
 * Database metadata of a Dradedex connection. Every call goes to the delegate.
 */
public class DradedexDatabaseMetaData extends DelegatingDatabaseMetaData {

    public DradedexDatabaseMetaData(DatabaseMetaData delegate, DradedexConnection connection) {
        super(connection, delegate);
    }
}
