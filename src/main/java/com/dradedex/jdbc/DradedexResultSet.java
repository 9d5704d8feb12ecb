/*
 * Implements the JDBC ResultSet interface as a pure forwarder: each method makes one call on the
 * field delegateResultSet with the same arguments and returns its result unchanged. The
 * constructor records the query text, a prefix of at most fifty characters of it, the database
 * connection unwrapped from the given DradedexConnection, and an extraDebug flag read from that
 * connection's properties. None of the forwarding methods uses those four fields; they are kept
 * for subclasses. The field is read afresh on each call, so a new delegate takes effect from the
 * next call on. A subclass must set the delegate before any forwarded method is called, because
 * every method dereferences it without a check.
 */
package com.dradedex.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes every call to delegateResultSet, which subclasses may replace at any time. The delegate
 * may be null until a subclass sets it.
 */
public class DradedexResultSet implements ResultSet {

    /**
     * Upper bound on how many leading characters of the query go into elidedQuery. For a
     * 120-character query the prefix is characters 0 to 49. For a 30-character query the whole
     * text is kept, because Math.min picks the shorter length.
     */
    private static final int ELIDED_QUERY_LENGTH = 50;

    /**
     * Built from getClass() rather than a class literal, so an instance of a subclass logs under
     * the subclass name. It is an instance field for the same reason: a static field could not see
     * the runtime class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Not final, so a subclass can assign a different result set after construction. No method
     * here caches it; each forwarded call reads the current value.
     */
    protected ResultSet delegateResultSet;
    /**
     * The full query text as passed in. It must not be null, because the constructor calls
     * length() and substring() on it.
     */
    protected final String query;
    /**
     * Derived once in the constructor and never updated, so it stays in step with query, which is
     * final.
     */
    protected final String elidedQuery;
    /**
     * The database connection itself, not the Dradedex wrapper, so statements run on it are not
     * compressed again.
     */
    protected final Connection connection;
    /**
     * Read once when the result set is built. A later setDradedexProperty on the connection does
     * not change it for result sets that already exist.
     */
    protected final boolean extraDebug;

    /**
     * The delegate argument may be null, but query and connection may not: both are dereferenced
     * here. The DradedexConnection itself is not stored, only the connection it wraps.
     */
    public DradedexResultSet(ResultSet delegate, String query, DradedexConnection connection) {
        this.delegateResultSet = delegate;
        this.query = query;
        // Example: with a 75-character query, Math.min(75, 50) is 50, so the prefix holds the
        // first 50 characters. With an empty query, Math.min(0, 50) is 0 and the prefix is empty.
        // The end index never exceeds length(), so substring cannot throw.
        this.elidedQuery = query.substring(0, Math.min(query.length(), ELIDED_QUERY_LENGTH));
        // getDelegate returns the connection that DelegatingConnection wraps, one level down. A
        // subclass that runs statements on this field therefore bypasses DradedexConnection and
        // DradedexPreparedStatement.
        this.connection = connection.getDelegate();
        // equalsIgnoreCase on a literal receiver returns false for a null argument. So a missing
        // property means false, "TRUE" or "True" means true, and any other value such as "yes" or
        // "1" means false.
        this.extraDebug = "true".equalsIgnoreCase(connection.getDradedexProperty(DradedexDriver.DradedexParam.extraDebug));
    }

    @Override
    public boolean next() throws SQLException {
        // The cursor position lives only in the delegate. After a subclass swaps
        // delegateResultSet, the next call advances the new result set from wherever its own
        // cursor stands.
        return delegateResultSet.next();
    }

    @Override
    public void close() throws SQLException {
        // Closes only whichever result set is the delegate when close is called. The connection
        // field is left open, and nothing here tracks earlier delegates.
        delegateResultSet.close();
    }

    @Override
    public boolean wasNull() throws SQLException {
        // JDBC ties wasNull to the last getter called on the same result set. If the delegate is
        // replaced between a getter and this call, the answer comes from the new delegate's state,
        // not from the value just read.
        return delegateResultSet.wasNull();
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        // The index is passed through unchanged, so JDBC's 1-based numbering applies. Column 1 is
        // the first column of the current delegate's row.
        return delegateResultSet.getString(columnIndex);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        return delegateResultSet.getBoolean(columnIndex);
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        return delegateResultSet.getByte(columnIndex);
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        return delegateResultSet.getShort(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        return delegateResultSet.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        return delegateResultSet.getLong(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        return delegateResultSet.getFloat(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        return delegateResultSet.getDouble(columnIndex);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        // The scale argument goes to the delegate unchanged, and no rounding is done here.
        return delegateResultSet.getBigDecimal(columnIndex, scale);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        return delegateResultSet.getBytes(columnIndex);
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        return delegateResultSet.getDate(columnIndex);
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        return delegateResultSet.getTime(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return delegateResultSet.getTimestamp(columnIndex);
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        // The stream comes straight from the delegate, so its lifetime follows the delegate's row
        // and cursor, not this wrapper's.
        return delegateResultSet.getAsciiStream(columnIndex);
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        // Passed through like every other getter. Any error for an unsupported column type comes
        // from the delegate.
        return delegateResultSet.getUnicodeStream(columnIndex);
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        return delegateResultSet.getBinaryStream(columnIndex);
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        // The delegate resolves the column label, so matching rules such as case sensitivity are
        // its own.
        return delegateResultSet.getString(columnLabel);
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        return delegateResultSet.getBoolean(columnLabel);
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        return delegateResultSet.getByte(columnLabel);
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        return delegateResultSet.getShort(columnLabel);
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        return delegateResultSet.getInt(columnLabel);
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        return delegateResultSet.getLong(columnLabel);
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        return delegateResultSet.getFloat(columnLabel);
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        return delegateResultSet.getDouble(columnLabel);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return delegateResultSet.getBigDecimal(columnLabel, scale);
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        return delegateResultSet.getBytes(columnLabel);
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        return delegateResultSet.getDate(columnLabel);
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        return delegateResultSet.getTime(columnLabel);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return delegateResultSet.getTimestamp(columnLabel);
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return delegateResultSet.getAsciiStream(columnLabel);
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return delegateResultSet.getUnicodeStream(columnLabel);
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return delegateResultSet.getBinaryStream(columnLabel);
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // Only warnings raised on the current delegate are seen. Warnings from a delegate that has
        // since been replaced are no longer reachable through this object.
        return delegateResultSet.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        delegateResultSet.clearWarnings();
    }

    @Override
    public String getCursorName() throws SQLException {
        return delegateResultSet.getCursorName();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Describes the columns of the current delegate. If a subclass swaps in a result set with
        // different columns, the column count and types reported here change with it.
        return delegateResultSet.getMetaData();
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // Type mapping for the returned object is decided wholly by the delegate's driver.
        return delegateResultSet.getObject(columnIndex);
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        return delegateResultSet.getObject(columnLabel);
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Index lookup is done by the delegate. The returned index is only valid for that
        // delegate, so it goes stale if the delegate is replaced.
        return delegateResultSet.findColumn(columnLabel);
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        return delegateResultSet.getCharacterStream(columnIndex);
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return delegateResultSet.getCharacterStream(columnLabel);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return delegateResultSet.getBigDecimal(columnIndex);
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return delegateResultSet.getBigDecimal(columnLabel);
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // This and the other position checks below report the delegate's cursor, with no position
        // kept by the wrapper.
        return delegateResultSet.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return delegateResultSet.isAfterLast();
    }

    @Override
    public boolean isFirst() throws SQLException {
        return delegateResultSet.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException {
        return delegateResultSet.isLast();
    }

    @Override
    public void beforeFirst() throws SQLException {
        // Scrolling moves the delegate's cursor. Under JDBC, a forward-only delegate answers with
        // a SQLException, which reaches the caller unchanged.
        delegateResultSet.beforeFirst();
    }

    @Override
    public void afterLast() throws SQLException {
        delegateResultSet.afterLast();
    }

    @Override
    public boolean first() throws SQLException {
        return delegateResultSet.first();
    }

    @Override
    public boolean last() throws SQLException {
        return delegateResultSet.last();
    }

    @Override
    public int getRow() throws SQLException {
        return delegateResultSet.getRow();
    }

    @Override
    public boolean absolute(int row) throws SQLException {
        // The row number is the delegate's own. Under JDBC, negative values count back from the
        // last row.
        return delegateResultSet.absolute(row);
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        return delegateResultSet.relative(rows);
    }

    @Override
    public boolean previous() throws SQLException {
        return delegateResultSet.previous();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Fetch direction and fetch size are set on the current delegate only. A delegate assigned
        // later keeps its own settings, not the ones set here.
        delegateResultSet.setFetchDirection(direction);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return delegateResultSet.getFetchDirection();
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        delegateResultSet.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException {
        return delegateResultSet.getFetchSize();
    }

    @Override
    public int getType() throws SQLException {
        // Type, concurrency and holdability are those of the delegate, so they decide which of the
        // scroll and update calls will succeed.
        return delegateResultSet.getType();
    }

    @Override
    public int getConcurrency() throws SQLException {
        return delegateResultSet.getConcurrency();
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        // Row-change flags describe the delegate's current row, as its driver tracks them.
        return delegateResultSet.rowUpdated();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return delegateResultSet.rowInserted();
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return delegateResultSet.rowDeleted();
    }

    @Override
    public void updateNull(int columnIndex) throws SQLException {
        // This and the other update methods change only the delegate's buffered row. Under JDBC,
        // nothing reaches the database until updateRow or insertRow is called on the same
        // delegate, so replacing the delegate first drops those changes from view.
        delegateResultSet.updateNull(columnIndex);
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        delegateResultSet.updateBoolean(columnIndex, x);
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        delegateResultSet.updateByte(columnIndex, x);
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        delegateResultSet.updateShort(columnIndex, x);
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        delegateResultSet.updateInt(columnIndex, x);
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        delegateResultSet.updateLong(columnIndex, x);
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        delegateResultSet.updateFloat(columnIndex, x);
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        delegateResultSet.updateDouble(columnIndex, x);
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        delegateResultSet.updateBigDecimal(columnIndex, x);
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        delegateResultSet.updateString(columnIndex, x);
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        delegateResultSet.updateBytes(columnIndex, x);
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        delegateResultSet.updateDate(columnIndex, x);
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        delegateResultSet.updateTime(columnIndex, x);
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        delegateResultSet.updateTimestamp(columnIndex, x);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        delegateResultSet.updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        delegateResultSet.updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        delegateResultSet.updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        delegateResultSet.updateObject(columnIndex, x, scaleOrLength);
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        delegateResultSet.updateObject(columnIndex, x);
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        delegateResultSet.updateNull(columnLabel);
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        delegateResultSet.updateBoolean(columnLabel, x);
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        delegateResultSet.updateByte(columnLabel, x);
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        delegateResultSet.updateShort(columnLabel, x);
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        delegateResultSet.updateInt(columnLabel, x);
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        delegateResultSet.updateLong(columnLabel, x);
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        delegateResultSet.updateFloat(columnLabel, x);
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        delegateResultSet.updateDouble(columnLabel, x);
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        delegateResultSet.updateBigDecimal(columnLabel, x);
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        delegateResultSet.updateString(columnLabel, x);
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        delegateResultSet.updateBytes(columnLabel, x);
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        delegateResultSet.updateDate(columnLabel, x);
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        delegateResultSet.updateTime(columnLabel, x);
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        delegateResultSet.updateTimestamp(columnLabel, x);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        delegateResultSet.updateAsciiStream(columnLabel, x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        delegateResultSet.updateBinaryStream(columnLabel, x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        delegateResultSet.updateCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        delegateResultSet.updateObject(columnLabel, x, scaleOrLength);
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        delegateResultSet.updateObject(columnLabel, x);
    }

    @Override
    public void insertRow() throws SQLException {
        // Writes the delegate's insert row, which must first have been entered with
        // moveToInsertRow on that same delegate.
        delegateResultSet.insertRow();
    }

    @Override
    public void updateRow() throws SQLException {
        // Sends the buffered column updates of the delegate's current row. The delegate's
        // concurrency decides whether this is allowed.
        delegateResultSet.updateRow();
    }

    @Override
    public void deleteRow() throws SQLException {
        delegateResultSet.deleteRow();
    }

    @Override
    public void refreshRow() throws SQLException {
        delegateResultSet.refreshRow();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        delegateResultSet.cancelRowUpdates();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        // The insert row and the remembered current row belong to the delegate. Returning with
        // moveToCurrentRow restores its cursor, not any position held here.
        delegateResultSet.moveToInsertRow();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        delegateResultSet.moveToCurrentRow();
    }

    @Override
    public Statement getStatement() throws SQLException {
        // Returns whatever statement the delegate reports. This class keeps no statement reference
        // of its own.
        return delegateResultSet.getStatement();
    }

    @Override
    public Object getObject(int columnIndex, Map<String,Class<?>> map) throws SQLException {
        // The type map is handed to the delegate, which alone applies it.
        return delegateResultSet.getObject(columnIndex, map);
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        return delegateResultSet.getRef(columnIndex);
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        // LOB handles come from the delegate. Their validity is tied to its transaction and row,
        // as JDBC defines.
        return delegateResultSet.getBlob(columnIndex);
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
        return delegateResultSet.getClob(columnIndex);
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        return delegateResultSet.getArray(columnIndex);
    }

    @Override
    public Object getObject(String columnLabel, Map<String,Class<?>> map) throws SQLException {
        return delegateResultSet.getObject(columnLabel, map);
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        return delegateResultSet.getRef(columnLabel);
    }

    @Override
    public Blob getBlob(String columnLabel) throws SQLException {
        return delegateResultSet.getBlob(columnLabel);
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
        return delegateResultSet.getClob(columnLabel);
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        return delegateResultSet.getArray(columnLabel);
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        // The Calendar is forwarded as given. Time-zone conversion, if any, happens in the
        // delegate.
        return delegateResultSet.getDate(columnIndex, cal);
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return delegateResultSet.getDate(columnLabel, cal);
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return delegateResultSet.getTime(columnIndex, cal);
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return delegateResultSet.getTime(columnLabel, cal);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return delegateResultSet.getTimestamp(columnIndex, cal);
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return delegateResultSet.getTimestamp(columnLabel, cal);
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        // URL parsing of the column value is done by the delegate. A malformed value fails there
        // with a SQLException.
        return delegateResultSet.getURL(columnIndex);
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        return delegateResultSet.getURL(columnLabel);
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        delegateResultSet.updateRef(columnIndex, x);
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        delegateResultSet.updateRef(columnLabel, x);
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        delegateResultSet.updateBlob(columnIndex, x);
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        delegateResultSet.updateBlob(columnLabel, x);
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        delegateResultSet.updateClob(columnIndex, x);
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
        delegateResultSet.updateClob(columnLabel, x);
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        delegateResultSet.updateArray(columnIndex, x);
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        delegateResultSet.updateArray(columnLabel, x);
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        // Row identifiers are those of the delegate's driver and passed through unchanged.
        return delegateResultSet.getRowId(columnIndex);
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        return delegateResultSet.getRowId(columnLabel);
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        delegateResultSet.updateRowId(columnIndex, x);
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        delegateResultSet.updateRowId(columnLabel, x);
    }

    @Override
    public int getHoldability() throws SQLException {
        return delegateResultSet.getHoldability();
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Reports only whether the current delegate is closed. A wrapper whose delegate was
        // swapped for an open one reports false.
        return delegateResultSet.isClosed();
    }

    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        // National-character updates are forwarded like the other update calls, and buffered by
        // the delegate until the row is written.
        delegateResultSet.updateNString(columnIndex, nString);
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        delegateResultSet.updateNString(columnLabel, nString);
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        delegateResultSet.updateNClob(columnIndex, nClob);
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        delegateResultSet.updateNClob(columnLabel, nClob);
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        return delegateResultSet.getNClob(columnIndex);
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        return delegateResultSet.getNClob(columnLabel);
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        return delegateResultSet.getSQLXML(columnIndex);
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return delegateResultSet.getSQLXML(columnLabel);
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        delegateResultSet.updateSQLXML(columnIndex, xmlObject);
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        delegateResultSet.updateSQLXML(columnLabel, xmlObject);
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        return delegateResultSet.getNString(columnIndex);
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        return delegateResultSet.getNString(columnLabel);
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return delegateResultSet.getNCharacterStream(columnIndex);
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return delegateResultSet.getNCharacterStream(columnLabel);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        // This overload and those that follow take a long length and reach the matching
        // long-length method of the delegate, separate from the int overloads above.
        delegateResultSet.updateNCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        delegateResultSet.updateNCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        delegateResultSet.updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        delegateResultSet.updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        delegateResultSet.updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        delegateResultSet.updateAsciiStream(columnLabel, x, length);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        delegateResultSet.updateBinaryStream(columnLabel, x, length);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        delegateResultSet.updateCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        delegateResultSet.updateBlob(columnIndex, inputStream, length);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        delegateResultSet.updateBlob(columnLabel, inputStream, length);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        delegateResultSet.updateClob(columnIndex, reader, length);
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        delegateResultSet.updateClob(columnLabel, reader, length);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        delegateResultSet.updateNClob(columnIndex, reader, length);
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        delegateResultSet.updateNClob(columnLabel, reader, length);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        // The overloads from here on take no length. The delegate reads the stream or reader to
        // its end when it needs the data.
        delegateResultSet.updateNCharacterStream(columnIndex, x);
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        delegateResultSet.updateNCharacterStream(columnLabel, reader);
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        delegateResultSet.updateAsciiStream(columnIndex, x);
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        delegateResultSet.updateBinaryStream(columnIndex, x);
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        delegateResultSet.updateCharacterStream(columnIndex, x);
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        delegateResultSet.updateAsciiStream(columnLabel, x);
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        delegateResultSet.updateBinaryStream(columnLabel, x);
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        delegateResultSet.updateCharacterStream(columnLabel, reader);
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        // Blob and clob updates from a stream likewise leave reading and buffering to the
        // delegate.
        delegateResultSet.updateBlob(columnIndex, inputStream);
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        delegateResultSet.updateBlob(columnLabel, inputStream);
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        delegateResultSet.updateClob(columnIndex, reader);
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        delegateResultSet.updateClob(columnLabel, reader);
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        delegateResultSet.updateNClob(columnIndex, reader);
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        delegateResultSet.updateNClob(columnLabel, reader);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Under JDBC, conversion to the requested class is up to the delegate, which throws a
        // SQLException if it cannot convert.
        return delegateResultSet.getObject(columnIndex, type);
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return delegateResultSet.getObject(columnLabel, type);
    }

    @Override
    public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
        // The SQLType overloads pass the target type through unchanged. A delegate that does not
        // support them may throw a SQLFeatureNotSupportedException, as JDBC permits.
        delegateResultSet.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
        delegateResultSet.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void updateObject(int columnIndex, Object x, SQLType targetSqlType) throws SQLException {
        delegateResultSet.updateObject(columnIndex, x, targetSqlType);
    }

    @Override
    public void updateObject(String columnLabel, Object x, SQLType targetSqlType) throws SQLException {
        delegateResultSet.updateObject(columnLabel, x, targetSqlType);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The delegate answers the unwrap request, and this object's own class is not checked
        // first. So unwrapping to a type that only this wrapper implements gets the delegate's
        // reply.
        return delegateResultSet.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Like unwrap, answered solely by the delegate, so the result reflects what the delegate
        // wraps, not this class.
        return delegateResultSet.isWrapperFor(iface);
    }
}
