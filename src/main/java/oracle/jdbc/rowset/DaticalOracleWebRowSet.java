package oracle.jdbc.rowset;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads row set XML without the JAXP system property that OracleWebRowSet requires, and without
 * validating against the schema on the internet. It lives in Oracle's package to reach the
 * package-private OracleWebRowSetXmlReaderContHandler. readXml(InputStream) passes through here.
 */
public class DaticalOracleWebRowSet extends OracleWebRowSet {

    public DaticalOracleWebRowSet() throws SQLException {
        super();
    }

    @Override
    public void readXml(Reader reader) throws SQLException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setValidating(false);
            XMLReader xmlReader = factory.newSAXParser().getXMLReader();
            xmlReader.setContentHandler(new OracleWebRowSetXmlReaderContHandler(this));
            xmlReader.parse(new InputSource(reader));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new SQLException("Cannot read row set XML: " + e.getMessage(), e);
        }
    }
}
