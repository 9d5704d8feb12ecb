// Stand-in for a temporary BLOB of the Oracle database server, which is not available here. It
// holds its bytes in memory, written once from position 1.
package standin.oracle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import oracle.sql.BLOB;

public class StandInBlob extends BLOB {

    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    @Override
    public OutputStream setBinaryStream(long position) throws SQLException {
        if (position != 1) {
            throw new SQLFeatureNotSupportedException("The stand-in BLOB is written from position 1 only");
        }
        return content;
    }

    @Override
    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(content.toByteArray());
    }

    @Override
    public long length() {
        return content.size();
    }
}
