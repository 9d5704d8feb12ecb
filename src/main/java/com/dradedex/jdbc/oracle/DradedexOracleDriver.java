/*
 * Wraps Oracle connections and manages a database-side compression function for them.
 * dradedexConnect opens the native connection, wraps it and takes the procedure schema from the
 * parameter or from the session's current schema. When compress is true and the database can run
 * Java, it compiles a Java source from the classpath and creates DRADEDEX_COMPRESS over it,
 * checking ALL_ERRORS after each step. An install problem sets the connection's compress property
 * to false instead of failing the connect. beforeDisconnect drops both objects using the schema
 * stored on the connection.
 */
package com.dradedex.jdbc.oracle;

import com.dradedex.jdbc.DradedexConnection;
import com.dradedex.jdbc.DradedexDriver;
import com.dradedex.jdbc.TimeStatistics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.jdbc.OracleConnection;

/**
 * On connect it can install a Java source and a DRADEDEX_COMPRESS function in the procedure schema.
 * It drops them when the last connection to that URL disconnects.
 */
public class DradedexOracleDriver extends DradedexDriver {

    /**
     * Seconds allowed for each drop statement during disconnect cleanup.
     */
    private static final int DEFAULT_QUERY_TIMEOUT_SECONDS = 10;
    /**
     * Appended to the warning logged when a drop fails.
     */
    private static final String NO_WORRIES_MESSAGE = "This is a transient error and no action is required";
    /**
     * These fields are static and shared by every connection in the JVM. The Java check runs once.
     * Installs are recorded by URL, like the connection counts, and procedureSchema is the schema
     * of the latest connect.
     */
    private static Boolean supportsCompression;

    /**
     * URLs whose install finished without an exception; beforeDisconnect checks it to decide
     * whether anything needs dropping.
     */
    private static final Set<String> compressionStoredProceduresInstalled = new HashSet<>();
    /**
     * installCompressFunction and checkCreateErrors read this field rather than taking the schema
     * as an argument, so it must be set before either runs.
     */
    private static String procedureSchema = null;

    @Override
    protected Connection dradedexConnect(String originalUrl, String nativeUrl, Properties info, Map<DradedexParam,String> dradedexParams) throws SQLException {
        // The setup and install queries below run directly on this native connection, not through
        // the wrapper.
        Connection delegateConnection = delegate.connect(nativeUrl, info);

        DradedexOracleConnection dradedexConnection = null;
        if (getConnectionCount(originalUrl).get() == 0 || dradedexConnection == null) {
            // Object counts per owner and type are logged only at trace level, and any failure is
            // logged and ignored so it cannot block the connect.
            if (logger.isTraceEnabled()) {
                try (TimeStatistics ignored = new TimeStatistics("Finding object counts");
                     Statement statement = delegateConnection.createStatement();
                     ResultSet rs = statement.executeQuery("select object_type, owner, count(*) as total_count from all_objects group by owner, object_type order by owner, total_count desc")) {
                    while (rs.next()) {
                        logger.trace("Total " + rs.getString("owner") + "." + rs.getString("object_type") + " Count: " + rs.getInt("total_count"));
                    }
                } catch (Exception e) {
                    logger.trace("Cannot log total count", e);
                }
            }

            dradedexConnection = new DradedexOracleConnection(originalUrl, delegateConnection, dradedexParams, this);

            // Without the schema parameter the session's current schema is used; the cast requires
            // the native connection to be an OracleConnection.
            procedureSchema = dradedexParams.get(DradedexParam.dradedexSchema);
            if (procedureSchema == null) {
                procedureSchema = ((OracleConnection) delegateConnection).getCurrentSchema();
            }

            // Stored on the connection so that CompressedResultSet and beforeDisconnect use this
            // connection's schema, not the static field that the next connect overwrites.
            dradedexConnection.setDradedexProperty(DradedexParam.dradedexSchema, procedureSchema);

            String compressValue = dradedexParams.get(DradedexParam.compress);
            // Only the value true, in any letter case, enables compression; a missing or different
            // value just logs a warning.
            if (compressValue != null && compressValue.equalsIgnoreCase("true")) {
                if (databaseSupportsJava(delegateConnection)) {
                    try {
                        installCompressFunction(delegateConnection);
                        // The URL is recorded only after installCompressFunction returns, so a
                        // failed install is never dropped at disconnect.
                        compressionStoredProceduresInstalled.add(originalUrl);
                    } catch (SQLException e) {
                        // Install failures are downgraded: the message is kept in
                        // setupErrorMessage, compress is set to false on this connection, and the
                        // connect still succeeds.
                        setupErrorMessage = "Not using compression due to exception installing stored procedure";
                        logger.warn(setupErrorMessage, e);
                        dradedexConnection.setDradedexProperty(DradedexParam.compress, "false");
                    }
                } else {
                    setupErrorMessage = "Database and/or your user does not support Java. Disabling compression";
                    logger.warn(setupErrorMessage);
                    dradedexConnection.setDradedexProperty(DradedexParam.compress, "false");
                }

            } else {
                logger.warn("Not using compression because parameter is set to false.");
            }
        }

        logger.debug("connection SUCCESSFUL " + dradedexConnection);
        return dradedexConnection;
    }

    @Override
    public void beforeDisconnect(DradedexConnection connection) throws SQLException {

        // Cleanup runs only when the function was installed for this connection's URL and this is
        // the only connection to it still counted. The drops use the schema stored on the
        // connection. The function is dropped before the Java source it calls. Each drop failure is
        // logged and ignored.
        if (compressionStoredProceduresInstalled.contains(connection.originalUrl) && getConnectionCount(connection).get() == 1) {
            // Read from the connection because the static procedureSchema may hold the schema of a
            // later connect.
            String procedureSchema = connection.getDradedexProperty(DradedexParam.dradedexSchema);

            try (Statement statement = connection.getDelegate().createStatement()) {
                statement.setQueryTimeout(DEFAULT_QUERY_TIMEOUT_SECONDS);

                final String dropFunctionSql = "DROP FUNCTION " + procedureSchema + ".DRADEDEX_COMPRESS";
                try (TimeStatistics ignored = new TimeStatistics("Dropping " + procedureSchema + ".DRADEDEX_COMPRESS function")) {
                    statement.execute(dropFunctionSql);
                } catch (SQLException e) {
                    String message = String.format("Unable to drop compression function with '%s'\n%s", dropFunctionSql, NO_WORRIES_MESSAGE);
                    logger.warn(message);
                }

                statement.setQueryTimeout(DEFAULT_QUERY_TIMEOUT_SECONDS);
                final String dropJavaSql = "DROP JAVA SOURCE " + procedureSchema + ".DRADEDEX_COMPRESS";
                try (TimeStatistics ignored = new TimeStatistics("Dropping " + procedureSchema + ".DRADEDEX_COMPRESS java")) {
                    statement.execute(dropJavaSql);
                } catch (SQLException e) {
                    String message = String.format("Unable to drop java compression method with '%s'\n%s", dropJavaSql, NO_WORRIES_MESSAGE);
                    logger.warn(message);
                }
            }

            // The URL is cleared even if a drop failed, so later disconnects do not retry.
            compressionStoredProceduresInstalled.remove(connection.originalUrl);
        }

        // Base-class disconnect handling runs after the drops.
        super.beforeDisconnect(connection);
    }

    /**
     * Calls dbms_java.longname as a probe, and any SQLException counts as no Java support.
     * Whichever connection calls first fixes the answer, true or false, for every later
     * connection, including those to other URLs.
     */
    private boolean databaseSupportsJava(Connection connection) {
        if (supportsCompression == null) {
            try (Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("select dbms_java.longname('check_java') from dual")) {
                rs.next();
                supportsCompression = true;
            } catch (SQLException e) {
                logger.info("Error calling dbjs_java.longname", e);
                supportsCompression = false;
            }
        }

        return supportsCompression;
    }

    private void installCompressFunction(Connection connection) throws SQLException {
        // The statement is the DDL header followed by each line of the classpath resource plus a
        // newline. The resource is read in the platform default charset, and a missing resource
        // becomes an SQLException.
        final StringBuffer compileJavaSql = new StringBuffer("CREATE OR REPLACE AND COMPILE JAVA SOURCE NAMED " + procedureSchema + ".DRADEDEX_COMPRESS AS\n");
        try (InputStream sourceStream = this.getClass().getClassLoader().getResourceAsStream("com/dradedex/jdbc/oracle/DradedexCompressStoredFunction.java")) {
            if (sourceStream == null) {
                throw new SQLException("Could not find DradedexCompressStoredFunction source");
            }

            try (BufferedReader sourceReader = new BufferedReader(new InputStreamReader(sourceStream))) {
                String line;
                while ((line = sourceReader.readLine()) != null) {
                    compileJavaSql.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }


        // Maps a VARCHAR2 query to the static compress method of the compiled class and returns
        // its BLOB.
        final String createFunctionSql = "CREATE OR REPLACE FUNCTION " + procedureSchema + ".DRADEDEX_COMPRESS(QUERY VARCHAR2) RETURN BLOB AS LANGUAGE JAVA NAME 'com.dradedex.jdbc.oracle.DradedexCompressStoredFunction.compress (java.lang.String) return oracle.sql.BLOB';";

        try (TimeStatistics stats = new TimeStatistics("Installing compression functions");
            Statement statement = connection.createStatement()) {
            // Escape processing is off so the driver sends the Java source and DDL verbatim
            // instead of rewriting brace escape syntax.
            statement.setEscapeProcessing(false);

            try {
                statement.execute(compileJavaSql.toString());
                // checkCreateErrors throws an SQLException listing the ALL_ERRORS rows, and the
                // catch below also receives that exception.
                checkCreateErrors("JAVA SOURCE", connection);
                stats.logStepTime("Installed " + procedureSchema + ".DRADEDEX_COMPRESS java");

            } catch (SQLException e) {
                // Only an abstract-method compile error triggers the retry, whether the text comes
                // from the driver or from the list built by checkCreateErrors. Any other error is
                // rethrown, and the function is then not created.
                if (!e.getMessage().contains("is not abstract and does not override abstract method")) {
                    throw e;
                }
                logger.info("Error installing standard procedure looks like issue with a 1.5 JDBC driver with 1.6 JavaVM. Inserting missing methods and trying again.");
                // JDBCConnection 1.5 does not match JDK 1.6, Java compliance level
                StringBuffer jdbc16Methods = new StringBuffer();
                try (InputStream sourceStream = this.getClass().getClassLoader().getResourceAsStream("com/dradedex/jdbc/oracle/jdbc-1_6-methods.txt")) {
                    if (sourceStream == null) {
                        throw new SQLException("Could not find jdbc-1_6-methods.txt");
                    }

                    try (BufferedReader sourceReader = new BufferedReader(new InputStreamReader(sourceStream))) {
                        String line;
                        while ((line = sourceReader.readLine()) != null) {
                            jdbc16Methods.append(line).append("\n");
                        }
                    }
                } catch (IOException ex) {
                    throw new SQLException(ex);
                }

                // Recompiles with the contents of jdbc-1_6-methods.txt in place of the marker
                // comment; if the marker is absent, the same source is compiled again, and a
                // failure here propagates.
                statement.execute(compileJavaSql.toString().replace("//Insert jdbc 1.6 methods here if needed", jdbc16Methods.toString()));
                checkCreateErrors("JAVA SOURCE", connection);
                stats.logStepTime("Installed " + procedureSchema + ".DRADEDEX_COMPRESS java");

            }

            // The function is created only after the Java source compiled without errors, since it
            // calls into that class.
            statement.execute(createFunctionSql);
            checkCreateErrors("FUNCTION", connection);
            stats.logStepTime("Installed " + procedureSchema + ".DRADEDEX_COMPRESS function");
        }
    }

    /**
     * Reads the ALL_ERRORS rows for DRADEDEX_COMPRESS of the given type in the static
     * procedureSchema, in SEQUENCE order. Rows starting with Note: are only logged. Every other
     * row adds an indented line of its text followed by, for example, (Line: 3, Position 7), and
     * any such line makes the method throw with the lowercased type in the message.
     */
    private void checkCreateErrors(String type, Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT * FROM ALL_ERRORS WHERE OWNER='" + procedureSchema + "' AND NAME='DRADEDEX_COMPRESS' AND TYPE='" + type + "' ORDER BY SEQUENCE")) {
            String error = "";
            while (resultSet.next()) {
                String text = resultSet.getString("TEXT");
                if (text.startsWith("Note:")) {
                    logger.info(text);
                } else {
                    error += "    " + text + " (Line: " + resultSet.getInt("LINE") + ", Position " + resultSet.getInt("POSITION") + ")\n";
                }
            }

            if (error.length() != 0) {
                throw new SQLException("Error installing " + type.toLowerCase() + ":\n" + error);
            } else {
                logger.info("Successfully installed DradedexJDBC " + type.toLowerCase());
            }
        }
    }
}
