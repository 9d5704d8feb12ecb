/*
 * Command-line timing client that registers the Oracle dradedex driver, connects with the given
 * URL and credentials, and runs one named command. Three commands read data: an SQL query, a
 * prepared SQL query, or all table metadata. Each logs step times through TimeStatistics and reads
 * every value returned. The fourth command, createData, rebuilds a test_data table filled with
 * random word rows.
 */
package com.dradedex.jdbc.client;

import com.dradedex.jdbc.TimeStatistics;
import com.dradedex.jdbc.oracle.DradedexOracleDriver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Command-line timing client for dradedex: URLs.
 */
public class TestClient {

    public static void main(String[] args) throws Exception {
        // Arguments in order: url, username, password, command, and commandArg, which is the SQL
        // text for the query commands and is ignored by the others.
        if (args.length != 5) {
            throw new RuntimeException("Requires 5 arguments");
        }

        // Registration lets DriverManager resolve dradedex: URLs to this driver.
        DriverManager.registerDriver(new DradedexOracleDriver());
        String url = args[0];
        String username = args[1];
        String password = args[2];
        String command = args[3];
        String commandArg = args[4];

        // Resources close in reverse order, so the connection closes first and then stats logs a
        // total that includes the close.
        try (TimeStatistics stats = new TimeStatistics("TestClient");
             Connection connection = DriverManager.getConnection(url, username, password)) {

            stats.logStepTime("Connected to database");

            if (command.equals("executeQuery")) {
                try (  Statement statement = connection.createStatement();
                        ResultSet resultSet = statement.executeQuery(commandArg)) {

                    stats.logStepTime("Query executed");
                    readResultSet(resultSet);
                    stats.logStepTime("Results read");
                }
            } else if (command.equals("getTables")) {
                // null arguments leave catalog, schema, table name and table type unfiltered, so
                // all tables visible to the user are listed.
                ResultSet tables = connection.getMetaData().getTables(null, null, null, null);

                stats.logStepTime("Query executed");
                readResultSet(tables);
                stats.logStepTime("Results read");
            } else if (command.equals("executePreparedQuery")) {
                try (PreparedStatement statement = connection.prepareStatement(commandArg);
                        ResultSet resultSet = statement.executeQuery()) {

                    stats.logStepTime("Query executed");
                    readResultSet(resultSet);
                    stats.logStepTime("Results read");
                }
            } else if (command.equals("createData")) {
                try(Statement stmt = connection.createStatement()) {

                    try {
                        stmt.execute("drop table test_data");
                    } catch (SQLException e) {
                        // A new schema has no test_data yet. Any other problem shows in the create.
                    }
                    // Empties the Oracle recycle bin, where the dropped table would otherwise
                    // stay.
                    stmt.execute("purge recyclebin");

                    stmt.execute("create table test_data (id long, words varchar(500))");

                    List<String> words = new ArrayList<>();
                    // words.txt must be on the classpath; if it is missing, getResourceAsStream
                    // returns null and InputStreamReader throws NullPointerException.
                    try (BufferedReader wordFile = new BufferedReader(new InputStreamReader(TestClient.class.getClassLoader().getResourceAsStream("words.txt")))) {
                        String line = null;
                        while ((line = wordFile.readLine()) != null) {
                            words.add(line.trim());
                        }
                    }

                    Random random = new Random();
                    // Inserts 2000 rows, each holding 20 words drawn at random, with repeats
                    // allowed.
                    long ROWS = 2000;
                    for (long i=0; i<ROWS; i++) {
                        String wordData = "";
                        for (int j = 0; j < 20; j++) {
                            wordData += words.get(random.nextInt(words.size())) + " ";
                        }
                        // Doubling single quotes keeps the SQL string literal intact, and trim
                        // drops the trailing space left by the loop.
                        wordData = wordData.replace("'", "''").trim();
                        // Each row is sent as its own statement, so the run makes 2000 separate
                        // round trips.
                        stmt.execute("insert into test_data (id, words) VALUES (" + i + ", '" + wordData + "') ");
                    }
                }
            } else {
                throw new RuntimeException("Unknown command: "+command);
            }
        }
    }

    /**
     * Fetches every column of every row with getObject, using 1-based indices, so the whole
     * transfer happens inside the timed step; only the row count is printed.
     */
    protected static void readResultSet(ResultSet resultSet) throws SQLException {
        int columnCount = resultSet.getMetaData().getColumnCount();

        int rowCount = 0;
        while (resultSet.next()) {
            for (int i=1; i<=columnCount; i++) {
                resultSet.getObject(i);
            }
            rowCount++;
        }
        System.out.println("Read "+rowCount+" rows");
    }


}
