/*
 * Runs a query through a stored database function and serves its rows from the decompressed
 * result, optionally one page at a time. The constructor reads the schema and page size from
 * connection properties and fetches the first page. performQuery builds the function call,
 * inflates the returned Blob, parses the row set XML into the delegate result set and advances the
 * page window. next() counts the rows served from the current page and calls performQuery again
 * when a full page runs out. getMetaData hides the row number column that paging adds.
 */
package com.dradedex.jdbc.oracle;

import com.dradedex.jdbc.DradedexConnection;
import com.dradedex.jdbc.DradedexDriver;
import com.dradedex.jdbc.DradedexResultSet;
import com.dradedex.jdbc.TimeStatistics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

import oracle.jdbc.rowset.DaticalOracleWebRowSet;

/**
 * Runs the query through the DRADEDEX_COMPRESS database function, which returns the rows as
 * gzip-compressed row set XML in one Blob. When ROWS_PER_PAGE is above zero, the rows are fetched
 * one page at a time.
 */
public class CompressedResultSet extends DradedexResultSet {

    /**
     * Schema that qualifies the DRADEDEX_COMPRESS call, read from the property the driver stored
     * on the connection.
     */
    private final String procedureSchema;
    /**
     * Rows returned by next() from the current page; each performQuery resets it to zero, and it
     * is compared with ROWS_PER_PAGE to decide whether another page may exist.
     */
    private long currentResultSetSeenRows;
    /**
     * Page size; zero or a negative value turns paging off, so the whole query is sent in one
     * call.
     */
    private final int ROWS_PER_PAGE;
    /**
     * startRow is the exclusive lower bound and endRow the inclusive upper bound of the next
     * rownum window; with 10000 rows per page the first fetch covers rows 1 to 10000, and
     * performQuery then moves the bounds to 10000 and 20000.
     */
    private int startRow;
    private int endRow;

    public CompressedResultSet(String query, DradedexConnection connection)
        throws SQLException
    {
        super(null, query, connection);

        this.procedureSchema = connection.getDradedexProperty(DradedexDriver.DradedexParam.dradedexSchema);

        String rowsPerPage = connection.getDradedexProperty(DradedexDriver.DradedexParam.rowsPerPage);

        // Without the property the page size defaults to 10000; a value that is not an integer
        // makes parseInt throw NumberFormatException out of the constructor.
        if (rowsPerPage == null) {
            ROWS_PER_PAGE = 10000;
        }
        else {
            ROWS_PER_PAGE = Integer.parseInt(rowsPerPage);
        }

        this.startRow = 0;
        this.endRow = ROWS_PER_PAGE;

        // The first page, or the whole result, is fetched eagerly, so construction fails if the
        // query or decompression fails.
        performQuery();
    }

    protected void performQuery() throws SQLException {
        // The SQL text goes to the function as a string parameter, and the function returns its
        // result as a single Blob.
        try (TimeStatistics ignored = new TimeStatistics("Fetching \"" + elidedQuery + "...\" starting at row " + this.startRow);
            PreparedStatement statement = connection.prepareStatement("SELECT " + procedureSchema + ".DRADEDEX_COMPRESS(?) FROM DUAL")) {
            if (isPaginating()) {
                // Oracle's rownum numbers the rows and is exposed as a trailing row_num column,
                // which the outer filter uses to keep only the current window; with bounds 10000
                // and 20000 it keeps rows 10001 to 20000.
                statement.setString(1, "select * from (select q.*, rownum row_num from (" + query + ") q) where row_num > " + startRow + " and row_num <= " + endRow);
            } else {
                statement.setString(1, query);
            }
            try (ResultSet compressedRS = statement.executeQuery()) {
                compressedRS.next();
                Blob result = compressedRS.getBlob(1);
                try (InputStream stream = result.getBinaryStream();
                    GZIPInputStream gzipInputStream = new GZIPInputStream(stream)) {
                    DaticalOracleWebRowSet rowSet = new DaticalOracleWebRowSet();
                    StringBuilder xml = new StringBuilder();
                    try {
                        // With extraDebug the whole XML is first copied into memory so it can be
                        // logged if parsing fails; otherwise it is parsed straight from the gzip
                        // stream and there is nothing to log.
                        if (extraDebug) {
                            try (BufferedReader xmlReader = new BufferedReader(new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8))) {
                                String line;
                                while ((line = xmlReader.readLine()) != null) {
                                    xml.append(line).append("\n");
                                }
                                rowSet.readXml(new StringReader(xml.toString()));
                            }
                        } else {
                            rowSet.readXml(new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8));
                        }
                    }
                    catch (Throwable e) {
                        // Parse failures are logged with the query and rethrown, and the enclosing
                        // catch wraps any Exception in SQLException.
                        logger.error("Exception parsing XML from " + query, e);
                        if (xml.length() > 0) {
                            logger.error(xml.toString());
                        }
                        throw e;
                    }
                    // The parsed rows replace the previous page's delegate. The page counters move
                    // only after the reflection in populateMetaData succeeds, so a failed fetch
                    // leaves the window unchanged.
                    this.delegateResultSet = rowSet.getOriginal();
                    populateMetaData(this.delegateResultSet, rowSet);

                    currentResultSetSeenRows = 0;
                    startRow = endRow;
                    endRow = startRow + ROWS_PER_PAGE;
                } catch (Exception e) {
                    throw new SQLException(e);
                } finally {
                    result.free();
                }
            }
        }
    }

    /**
     * Copies the parsed row set's column names into fields named metaData and colCount on the
     * delegate's own class. getDeclaredField looks only at that exact class, so a missing field
     * throws NoSuchFieldException, which performQuery wraps. With three columns, metaData becomes
     * a three-element array of names and colCount becomes 3.
     */
    protected void populateMetaData(ResultSet resultSetToPopulate, DaticalOracleWebRowSet source) throws SQLException, NoSuchFieldException, IllegalAccessException {
        int columnCount = source.getMetaData().getColumnCount();
        String[] metaData = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            metaData[i] = source.getMetaData().getColumnName(i+1);
        }
        Field metaDataField = resultSetToPopulate.getClass().getDeclaredField("metaData");
        metaDataField.setAccessible(true);
        metaDataField.set(resultSetToPopulate, metaData);

        Field colCountField = resultSetToPopulate.getClass().getDeclaredField("colCount");
        colCountField.setAccessible(true);
        colCountField.set(resultSetToPopulate, columnCount);
    }

    private boolean isPaginating() {
        return ROWS_PER_PAGE > 0;
    }

    @Override
    public boolean next() throws SQLException {
        // When paging is off, the base result is returned as is.
        boolean next = super.next();

        if (!isPaginating()) {
            return next;
        }

        if (next) {
            currentResultSetSeenRows += 1;
            return true;
        }
        // A page that returned exactly ROWS_PER_PAGE rows may be followed by more, so the next
        // window is fetched; a shorter page means the end was reached. With 25000 rows and pages
        // of 10000, the third page yields 5000 rows and no fourth query runs. With exactly 20000
        // rows, a third query returns an empty page and next() returns false.
        if (currentResultSetSeenRows == ROWS_PER_PAGE) {
            performQuery();
            // The new delegate is advanced directly and its first row counted, so the caller gets
            // that row from this same call.
            boolean returnValue = delegateResultSet.next();
            if (returnValue) {
                currentResultSetSeenRows += 1;
            }
            return returnValue;
        }
        return false;
    }

    @Override
    public ResultSetMetaData getMetaData () throws SQLException {
        return new CompressedResultSetMetaData(delegateResultSet.getMetaData());
    }

    /**
     * Because row_num is the last column of the paging query, lowering the count by one hides it,
     * and every other method passes the column index through unchanged. With four query columns
     * the delegate reports five and getColumnCount returns four.
     */
    public class CompressedResultSetMetaData implements ResultSetMetaData {
        public ResultSetMetaData delgate;

        public CompressedResultSetMetaData(ResultSetMetaData delgate) {
            this.delgate = delgate;
        }

        @Override
        public int getColumnCount() throws SQLException {
            int columnCount = delgate.getColumnCount();
            if (isPaginating()) {
                columnCount -= 1;
            }

            return columnCount;
        }

        @Override
        public boolean isAutoIncrement(int column) throws SQLException {
            return delgate.isAutoIncrement(column);
        }

        @Override
        public boolean isCaseSensitive(int column) throws SQLException {
            return delgate.isCaseSensitive(column);
        }

        @Override
        public boolean isSearchable(int column) throws SQLException {
            return delgate.isSearchable(column);
        }

        @Override
        public boolean isCurrency(int column) throws SQLException {
            return delgate.isCurrency(column);
        }

        @Override
        public int isNullable(int column) throws SQLException {
            return delgate.isNullable(column);
        }

        @Override
        public boolean isSigned(int column) throws SQLException {
            return delgate.isSigned(column);
        }

        @Override
        public int getColumnDisplaySize(int column) throws SQLException {
            return delgate.getColumnDisplaySize(column);
        }

        @Override
        public String getColumnLabel(int column) throws SQLException {
            return delgate.getColumnLabel(column);
        }

        @Override
        public String getColumnName(int column) throws SQLException {
            return delgate.getColumnName(column);
        }

        @Override
        public String getSchemaName(int column) throws SQLException {
            return delgate.getSchemaName(column);
        }

        @Override
        public int getPrecision(int column) throws SQLException {
            return delgate.getPrecision(column);
        }

        @Override
        public int getScale(int column) throws SQLException {
            return delgate.getScale(column);
        }

        @Override
        public String getTableName(int column) throws SQLException {
            return delgate.getTableName(column);
        }

        @Override
        public String getCatalogName(int column) throws SQLException {
            return delgate.getCatalogName(column);
        }

        @Override
        public int getColumnType(int column) throws SQLException {
            return delgate.getColumnType(column);
        }

        @Override
        public String getColumnTypeName(int column) throws SQLException {
            return delgate.getColumnTypeName(column);
        }

        @Override
        public boolean isReadOnly(int column) throws SQLException {
            return delgate.isReadOnly(column);
        }

        @Override
        public boolean isWritable(int column) throws SQLException {
            return delgate.isWritable(column);
        }

        @Override
        public boolean isDefinitelyWritable(int column) throws SQLException {
            return delgate.isDefinitelyWritable(column);
        }

        @Override
        public String getColumnClassName(int column) throws SQLException {
            return delgate.getColumnClassName(column);
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            return delgate.unwrap(iface);
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return delgate.isWrapperFor(iface);
        }
    }
}
