/*
 * Checks compressed queries against the jdbc:oracle:thin: database. Rows come back as a
 * CompressedResultSet, complete and in order, for plain and prepared statements and for page sizes
 * 2 and 0. The DRADEDEX_COMPRESS function stays installed until the last compress connection to
 * its URL closes. A failed install turns compression off. All tests share the fruit table, which
 * is built once over the native URL.
 */
package com.dradedex.jdbc.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.jdbc.DradedexConnection;
import com.dradedex.jdbc.DradedexDriver;
import com.dradedex.jdbc.DradedexDriver.DradedexParam;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs compressed queries on the Oracle database stand-in from stubs/.
 */
class CompressedResultSetTest {

    private static final String NATIVE_URL = "jdbc:oracle:thin:@compressed-result-set-test";
    /**
     * "o'clock" carries a quote, so the data must survive SQL quoting and the row set XML.
     */
    private static final List<String> NAMES = List.of("apple", "pear", "plum", "fig", "o'clock");

    @BeforeAll
    static void createData() throws SQLException {
        DriverManager.registerDriver(new DradedexOracleDriver());
        try (Connection connection = DriverManager.getConnection(NATIVE_URL, "sa", ""); Statement statement = connection.createStatement()) {
            statement.execute("drop table if exists fruit");
            statement.execute("create table fruit (id int, name varchar(20))");
            for (int i = 0; i < NAMES.size(); i++) {
                // Doubling the quote escapes it inside the SQL string literal, so o'clock is
                // stored as written.
                statement.execute("insert into fruit values (" + i + ", '" + NAMES.get(i).replace("'", "''") + "')");
            }
        }
    }

    private static List<String> readNames(ResultSet resultSet, int columnCount) throws SQLException {
        assertTrue(resultSet instanceof CompressedResultSet);
        // The query selects two columns, and the count must stay 2. Any extra paging column the
        // compressed query adds must not show through.
        assertEquals(columnCount, resultSet.getMetaData().getColumnCount());
        List<String> names = new ArrayList<>();
        while (resultSet.next()) {
            names.add(resultSet.getString(2));
        }
        return names;
    }

    private static int compressFunctionCount() throws SQLException {
        // Counts the routine by its name in information_schema.routines, over a separate native
        // connection, to see whether the function is installed.
        try (Connection connection = DriverManager.getConnection(NATIVE_URL, "sa", "");
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("select count(*) from information_schema.routines where routine_name = 'DRADEDEX_COMPRESS'")) {
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    @Test
    void pagesReturnAllRowsInOrderAndHideRowNum() throws SQLException {
        // With 5 rows and rowsPerPage=2, the rows arrive in pages of 2, 2 and 1, and all five must
        // come back in id order.
        try (Connection connection = DriverManager.getConnection("dradedex:" + NATIVE_URL + "?compress=true&rowsPerPage=2", "sa", "");
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("select id, name from fruit order by id")) {
            assertEquals(NAMES, readNames(resultSet, 2));
        }
    }

    @Test
    void zeroRowsPerPageFetchesOnePageWithExtraDebug() throws SQLException {
        // rowsPerPage=0 puts all five rows in one page. The prepared statement path and
        // extraDebug=true are exercised at the same time.
        try (Connection connection = DriverManager.getConnection("dradedex:" + NATIVE_URL + "?compress=true&rowsPerPage=0&extraDebug=true", "sa", "");
             PreparedStatement statement = connection.prepareStatement("select id, name from fruit order by id");
             ResultSet resultSet = statement.executeQuery()) {
            assertEquals(NAMES, readNames(resultSet, 2));
        }
    }

    @Test
    void theFunctionIsDroppedWhenTheLastConnectionCloses() throws SQLException {
        String url = "dradedex:" + NATIVE_URL + "?compress=true";
        Connection first = DriverManager.getConnection(url, "sa", "");
        Connection second = DriverManager.getConnection(url, "sa", "");
        // A plain connection to another URL, connected last with its own schema, closes first.
        DriverManager.getConnection("dradedex:" + NATIVE_URL + "?dradedexSchema=NO_SUCH_SCHEMA", "sa", "").close();
        first.close();
        // first and second share a URL. After first closes, the count for that URL is 1, so the
        // function is still there.
        assertEquals(1, compressFunctionCount());
        second.close();
        // Closing the last connection to the URL drops the function.
        assertEquals(0, compressFunctionCount());
    }

    @Test
    void anInstallErrorTurnsCompressionOff() throws SQLException {
        // NO_SUCH_SCHEMA makes installing the stored function fail. The connection still opens,
        // but with compress set to "false" and the install error kept on the driver.
        String url = "dradedex:" + NATIVE_URL + "?compress=true&dradedexSchema=NO_SUCH_SCHEMA";
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            assertEquals("false", ((DradedexConnection) connection).getDradedexProperty(DradedexParam.compress));
            assertTrue(((DradedexDriver) DriverManager.getDriver(url)).getSetupErrorMessage().contains("installing stored procedure"));
        }
    }
}
