package com.dradedex.jdbc.oracle;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.GZIPOutputStream;

import oracle.jdbc.rowset.OracleWebRowSet;
import oracle.sql.BLOB;

/**
 * Compiled and run by the database as DRADEDEX_COMPRESS. It runs the query on the calling
 * session's own connection and returns the rows as gzip-compressed row set XML. Java 5 syntax,
 * since older database JVMs compile it.
 */
public class DradedexCompressStoredFunction {

    public static BLOB compress(String query) throws Exception {
        // The session's connection stays open: it belongs to the caller.
        Connection connection = DriverManager.getConnection("jdbc:default:connection:");
        Statement statement = connection.createStatement();
        try {
            ResultSet resultSet = statement.executeQuery(query);
            try {
                BLOB blob = BLOB.createTemporary(connection, true, BLOB.DURATION_CALL);
                // The XML declares UTF-8, so it is written in UTF-8 whatever the JVM's default is.
                Writer out = new OutputStreamWriter(new GZIPOutputStream(blob.setBinaryStream(1L)), "UTF-8");
                try {
                    new OracleWebRowSet().writeXml(resultSet, out);
                } finally {
                    out.close();
                }
                return blob;
            } finally {
                resultSet.close();
            }
        } finally {
            statement.close();
        }
    }
}
