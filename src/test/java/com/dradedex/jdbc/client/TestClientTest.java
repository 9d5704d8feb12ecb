/*
 * Runs TestClient.main with command-line arguments. It checks that a wrong argument count and an
 * unknown command are refused. It then checks that data from createData is read back in full
 * through a compressed query.
 */
package com.dradedex.jdbc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Starts TestClient as its users do, on the Oracle database stand-in from stubs/.
 */
class TestClientTest {

    private static final String NATIVE_URL = "jdbc:oracle:thin:@test-client-test";

    @Test
    void wrongArgumentsAreRefused() {
        // Four arguments give the count error. Five arguments with an unrecognised command name
        // give the command error.
        assertEquals("Requires 5 arguments", assertThrows(RuntimeException.class, () -> TestClient.main(new String[] {"dradedex:" + NATIVE_URL, "sa", "", "getTables"})).getMessage());
        assertEquals("Unknown command: dropEverything", assertThrows(RuntimeException.class, () -> TestClient.main(new String[] {"dradedex:" + NATIVE_URL, "sa", "", "dropEverything", "x"})).getMessage());
    }

    @Test
    void createdDataIsReadBackCompressed() throws Exception {
        // createData starts on a database without test_data.
        try (Connection connection = DriverManager.getConnection(NATIVE_URL, "sa", ""); Statement statement = connection.createStatement()) {
            // The native URL without the dradedex: prefix drops the table directly, outside the
            // driver under test.
            statement.execute("drop table if exists test_data");
        }
        // createData ignores nothing visible here: the fifth argument is simply left empty.
        TestClient.main(new String[] {"dradedex:" + NATIVE_URL, "sa", "", "createData", ""});

        PrintStream standardOutput = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer so that the row count TestClient prints can be
        // checked. The true argument flushes on each println.
        System.setOut(new PrintStream(output, true));
        try {
            TestClient.main(new String[] {"dradedex:" + NATIVE_URL + "?compress=true&rowsPerPage=500", "sa", "", "executeQuery", "select * from test_data"});
        } finally {
            System.setOut(standardOutput);
        }
        // Reading all 2000 rows at rowsPerPage=500 takes more than one page, so the total shows
        // every page was fetched.
        assertTrue(output.toString().contains("Read 2000 rows"), output.toString());
    }
}
