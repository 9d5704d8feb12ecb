/*
 * Checks the dradedex: driver end to end on in-memory H2. The URL is split into Dradedex
 * parameters and the native URL, and plain queries, prepared queries and metadata all pass through
 * the wrappers. compress falls back to false when the database has no Java, and a URL no native
 * driver serves fails. URLs without the prefix are declined, and each closed connection lowers the
 * per-URL count once. Each test names its own in-memory database, so none sees another's tables.
 */
package com.dradedex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradedex.jdbc.DradedexDriver.DradedexParam;
import com.dradedex.jdbc.oracle.CompressedResultSet;
import com.dradedex.jdbc.oracle.DradedexOracleDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the driver on H2 as the native database, registered as TestClient does.
 */
class DradedexDriverTest {

    @BeforeAll
    static void registerDriver() throws SQLException {
        // Registering the driver lets DriverManager resolve the dradedex: URLs used below.
        DriverManager.registerDriver(new DradedexOracleDriver());
    }

    static List<String> readColumn(ResultSet resultSet, String column) throws SQLException {
        List<String> values = new ArrayList<>();
        // try (resultSet) closes the result set after reading, also when next or getString throws.
        try (resultSet) {
            while (resultSet.next()) {
                values.add(resultSet.getString(column));
            }
        }
        return values;
    }

    @Test
    void connectSplitsTheUrlAndQueriesRunThroughTheWrapper() throws SQLException {
        // rowsPerPage and dradedexSchema are Dradedex parameters, while native stays with H2. Its
        // value holds $ and a backslash, which Java regex replacement strings treat specially, so
        // the check also shows that rebuilding the URL keeps such text literally.
        try (Connection connection = DriverManager.getConnection("dradedex:jdbc:h2:mem:split?dradedexSchema=PUBLIC&rowsPerPage=7&native=$1\\", "sa", "")) {
            assertEquals("7", ((DradedexConnection) connection).getDradedexProperty(DradedexParam.rowsPerPage));
            // The metadata reports the native URL: the dradedex: prefix and both Dradedex
            // parameters are gone, and native=$1\ is unchanged.
            assertEquals("jdbc:h2:mem:split?native=$1\\", connection.getMetaData().getURL());

            try (Statement statement = connection.createStatement()) {
                statement.execute("create table fruit (id int, name varchar(20))");
                statement.execute("insert into fruit values (1, 'apple'), (2, 'pear')");
                assertEquals(List.of("apple", "pear"), readColumn(statement.executeQuery("select name from fruit order by id"), "name"));
            }
            try (PreparedStatement statement = connection.prepareStatement("select name from fruit where id = ?")) {
                statement.setInt(1, 2);
                assertEquals(List.of("pear"), readColumn(statement.executeQuery(), "name"));
            }
            assertEquals(List.of("FRUIT"), readColumn(connection.getMetaData().getTables(null, "PUBLIC", null, null), "TABLE_NAME"));
        }
    }

    @Test
    void compressionIsTurnedOffWhenTheDatabaseHasNoJava() throws SQLException {
        String url = "dradedex:jdbc:h2:mem:nojava?dradedexSchema=PUBLIC&compress=TRUE";
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            // compress=TRUE was asked for in upper case, yet it reads "false". Plain H2 cannot run
            // the Java stored function, so the driver turns compression off and records why.
            assertEquals("false", ((DradedexConnection) connection).getDradedexProperty(DradedexParam.compress));
            assertTrue(((DradedexDriver) DriverManager.getDriver(url)).getSetupErrorMessage().contains("does not support Java"));

            // With compression off, executeQuery goes to the delegate and returns H2's own result
            // set.
            try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery("select 'plain' as answer from dual")) {
                assertFalse(resultSet instanceof CompressedResultSet);
                assertEquals(List.of("plain"), readColumn(resultSet, "answer"));
            }
        }
    }

    @Test
    void aUrlThatNoDriverKnowsFails() {
        // No driver accepts jdbc:nosuchdb:, and the failure surfaces as a RuntimeException rather
        // than an SQLException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> DriverManager.getConnection("dradedex:jdbc:nosuchdb:test", "sa", ""));
        assertTrue(e.getMessage().startsWith("Cannot find database driver"), e.getMessage());
    }

    @Test
    void urlsWithoutThePrefixAreLeftToTheirDrivers() throws SQLException {
        // Returning null for a URL without the dradedex: prefix lets DriverManager try its other
        // drivers.
        assertNull(new DradedexOracleDriver().connect("jdbc:h2:mem:other", new Properties()));
    }

    @Test
    void closingLowersTheUrlCountOnce() throws SQLException {
        String url = "dradedex:jdbc:h2:mem:count?dradedexSchema=PUBLIC";
        try (Connection first = DriverManager.getConnection(url, "sa", ""); Connection second = DriverManager.getConnection(url, "sa", "")) {
            // Both connections share one URL key, so the count is 2. Closing first twice lowers it
            // only to 1. When try-with-resources closes second (and first a third time), it
            // reaches 0.
            assertEquals(2, DradedexDriver.connectionCountByUrl.get(url).get());
            first.close();
            first.close();
            assertEquals(1, DradedexDriver.connectionCountByUrl.get(url).get());
        }
        assertEquals(0, DradedexDriver.connectionCountByUrl.get(url).get());
    }
}
