// Stand-in for the Oracle database server, which is not available here. A JDBC driver for
// jdbc:oracle:thin: URLs that hands the data work to an H2 database file in Oracle mode, and that
// understands the Oracle statements DradedexOracleDriver sends: Java sources, Java functions and
// dbms_java. Nothing else of Oracle is imitated.
package standin.oracle;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import oracle.jdbc.internal.OracleConnection;
import oracle.sql.BlobDBAccess;

import org.h2.util.JdbcUtils;
import org.h2.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleStandInDriver implements Driver {

    private static final Logger logger = LoggerFactory.getLogger(OracleStandInDriver.class);

    private static final String URL_PREFIX = "jdbc:oracle:thin:";
    private static final String DEFAULT_CONNECTION_URL = "jdbc:default:connection:";
    private static final String DATABASE_DIRECTORY = "./target/oracle-standin/";

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern CREATE_JAVA_SOURCE = Pattern.compile("\\s*CREATE OR REPLACE AND COMPILE JAVA SOURCE NAMED (\\w+)\\.(\\w+) AS\\s(.*)", FLAGS);
    private static final Pattern CREATE_JAVA_FUNCTION = Pattern.compile("\\s*CREATE OR REPLACE FUNCTION ([\\w.]+)\\s*\\(.*\\sLANGUAGE JAVA NAME '([\\w.$]+)\\.(\\w+)\\s*\\(.*", FLAGS);
    private static final Pattern DROP_FUNCTION = Pattern.compile("\\s*DROP FUNCTION ([\\w.]+)\\s*", FLAGS);
    private static final Pattern DROP_JAVA_SOURCE = Pattern.compile("\\s*DROP JAVA SOURCE (\\w+)\\.(\\w+)\\s*", FLAGS);
    private static final Pattern PURGE_RECYCLEBIN = Pattern.compile("\\s*PURGE RECYCLEBIN\\s*", FLAGS);
    private static final Pattern PUBLIC_CLASS = Pattern.compile("(?:package\\s+([\\w.]+)\\s*;)?.*?public\\s+(?:final\\s+)?class\\s+(\\w+)", Pattern.DOTALL);

    /**
     * The public class compiled from each Java source, by source name, for the JVM.
     */
    private static final Map<String, Class<?>> compiledClassBySource = new ConcurrentHashMap<>();

    static {
        try {
            DriverManager.registerDriver(new OracleStandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }

        // H2 loads the classes that its Java functions name through this factory.
        JdbcUtils.addClassFactory(new Utils.ClassFactory() {
            @Override
            public boolean match(String name) {
                return findCompiledClass(name).isPresent();
            }

            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                return findCompiledClass(name).orElseThrow(() -> new ClassNotFoundException(name));
            }
        });
    }

    private static Optional<Class<?>> findCompiledClass(String name) {
        return compiledClassBySource.values().stream().filter(compiled -> compiled.getName().equals(name)).findFirst();
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith(URL_PREFIX) || url.equals(DEFAULT_CONNECTION_URL);
    }

    /**
     * Each URL is one database file, named from the text after '@'. The user and password are
     * H2's.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (url.equals(DEFAULT_CONNECTION_URL)) {
            // Inside a Java function, H2 hands over the connection of the session that calls it.
            return wrap(org.h2.Driver.load().connect("jdbc:default:connection", info));
        }
        if (!url.startsWith(URL_PREFIX)) {
            return null;
        }

        // The text before '@' is ignored, and the rest, with non-word characters turned into '_',
        // names a local H2 file. Oracle instead reads the text after '@' as the server to reach.
        String databaseName = url.substring(url.indexOf('@') + 1).replaceAll("\\W", "_");
        Connection h2Connection = org.h2.Driver.load().connect("jdbc:h2:" + DATABASE_DIRECTORY + databaseName + ";MODE=Oracle;DEFAULT_CONNECTION=TRUE", info);
        try (Statement statement = h2Connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS ALL_ERRORS (OWNER VARCHAR(128), NAME VARCHAR(128), TYPE VARCHAR(12), SEQUENCE INT, LINE INT, POSITION INT, TEXT VARCHAR(4000))");
            statement.execute("CREATE SCHEMA IF NOT EXISTS DBMS_JAVA");
            statement.execute("CREATE ALIAS IF NOT EXISTS DBMS_JAVA.LONGNAME FOR 'standin.oracle.OracleStandInDriver.longname'");
        }
        return wrap(h2Connection);
    }

    /**
     * dbms_java.longname: this database keeps Java names as given.
     */
    public static String longname(String name) {
        return name;
    }

    private static Connection wrap(Connection h2Connection) {
        return (Connection) Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] {OracleConnection.class}, (proxy, method, args) -> {
            if (method.getName().equals("getCurrentSchema")) {
                return h2Connection.getSchema();
            } else if (method.getName().equals("physicalConnectionWithin")) {
                return proxy;
            } else if (method.getName().equals("createBlobDBAccess")) {
                return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] {BlobDBAccess.class}, (blobProxy, blobMethod, blobArgs) -> {
                    if (blobMethod.getName().equals("createTemporaryBlob")) {
                        return new StandInBlob();
                    }
                    // Only temporary BLOB creation works in this stub; every other BLOB access
                    // method throws. Oracle's driver implements these methods.
                    throw new SQLFeatureNotSupportedException(blobMethod.getName() + " is not imitated by the Oracle stand-in");
                });
            } else if (method.getName().equals("createStatement") && args == null) {
                Statement h2Statement = h2Connection.createStatement();
                return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class<?>[] {Statement.class}, (statementProxy, statementMethod, statementArgs) -> {
                    if (statementMethod.getName().equals("execute") && statementArgs.length == 1 && executeOracleStatement((String) statementArgs[0], h2Connection)) {
                        return false;
                    }
                    return invoke(h2Statement, statementMethod, statementArgs);
                });
            }
            return invoke(h2Connection, method, args);
        });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Returns false for a statement that H2 runs as it is.
     */
    private static boolean executeOracleStatement(String sql, Connection h2Connection) throws SQLException {
        Matcher createJavaSource = CREATE_JAVA_SOURCE.matcher(sql);
        Matcher createJavaFunction = CREATE_JAVA_FUNCTION.matcher(sql);
        Matcher dropFunction = DROP_FUNCTION.matcher(sql);
        Matcher dropJavaSource = DROP_JAVA_SOURCE.matcher(sql);
        if (createJavaSource.matches()) {
            compileJavaSource(createJavaSource.group(1).toUpperCase(), createJavaSource.group(2).toUpperCase(), createJavaSource.group(3), h2Connection);
        } else if (createJavaFunction.matches()) {
            try (Statement statement = h2Connection.createStatement()) {
                statement.execute("DROP ALIAS IF EXISTS " + createJavaFunction.group(1));
                statement.execute("CREATE ALIAS " + createJavaFunction.group(1) + " FOR '" + createJavaFunction.group(2) + "." + createJavaFunction.group(3) + "'");
            }
        } else if (dropFunction.matches()) {
            try (Statement statement = h2Connection.createStatement()) {
                statement.execute("DROP ALIAS " + dropFunction.group(1));
            }
        } else if (dropJavaSource.matches()) {
            String sourceName = (dropJavaSource.group(1) + "." + dropJavaSource.group(2)).toUpperCase();
            if (compiledClassBySource.remove(sourceName) == null) {
                throw new SQLException("Java source " + sourceName + " does not exist");
            }
        } else if (!PURGE_RECYCLEBIN.matcher(sql).matches()) {
            return false;
        }
        return true;
    }

    /**
     * Compiles against the running classpath. Each diagnostic replaces the source's earlier rows in
     * ALL_ERRORS, and the statement succeeds even when the source does not compile.
     */
    private static void compileJavaSource(String owner, String name, String source, Connection h2Connection) throws SQLException {
        String sourceName = owner + "." + name;
        Matcher publicClass = PUBLIC_CLASS.matcher(source);
        if (!publicClass.find()) {
            throw new SQLException("Java source " + sourceName + " declares no public class");
        }
        String className = (publicClass.group(1) == null ? "" : publicClass.group(1) + ".") + publicClass.group(2);
        Path directory = Paths.get(DATABASE_DIRECTORY, "java", sourceName);

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null)) {
            Path sourceFile = directory.resolve(publicClass.group(2) + ".java");
            Files.createDirectories(directory);
            Files.writeString(sourceFile, source);
            List<String> options = List.of("-d", directory.toString(), "-classpath", System.getProperty("java.class.path"));
            compiledClassBySource.remove(sourceName);
            if (compiler.getTask(null, fileManager, diagnostics, options, null, fileManager.getJavaFileObjects(sourceFile)).call()) {
                URLClassLoader classLoader = new URLClassLoader(new java.net.URL[] {directory.toUri().toURL()}, OracleStandInDriver.class.getClassLoader());
                compiledClassBySource.put(sourceName, classLoader.loadClass(className));
                logger.debug("Compiled Java source " + sourceName);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new SQLException(e);
        }

        try (PreparedStatement delete = h2Connection.prepareStatement("DELETE FROM ALL_ERRORS WHERE OWNER = ? AND NAME = ? AND TYPE = 'JAVA SOURCE'");
             PreparedStatement insert = h2Connection.prepareStatement("INSERT INTO ALL_ERRORS (OWNER, NAME, TYPE, SEQUENCE, LINE, POSITION, TEXT) VALUES (?, ?, 'JAVA SOURCE', ?, ?, ?, ?)")) {
            delete.setString(1, owner);
            delete.setString(2, name);
            delete.executeUpdate();
            int sequence = 0;
            for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                String message = diagnostic.getMessage(Locale.ROOT);
                insert.setString(1, owner);
                insert.setString(2, name);
                insert.setInt(3, ++sequence);
                insert.setLong(4, diagnostic.getLineNumber());
                insert.setLong(5, diagnostic.getColumnNumber());
                insert.setString(6, diagnostic.getKind() == Diagnostic.Kind.ERROR ? message : "Note: " + message);
                insert.executeUpdate();
            }
        }
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // Reports H2's version numbers, not those of Oracle's driver.
        return org.h2.Driver.load().getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return org.h2.Driver.load().getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
