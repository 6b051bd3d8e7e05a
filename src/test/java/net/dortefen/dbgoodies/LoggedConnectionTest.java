/*
 * Checks LoggedConnection.createProxy against a real PostgreSQL connection. One test checks that
 * its statements print their SQL to System.out; the other checks that it can wrap a connection
 * whose class repeats an interface of its superclass.
 */
package net.dortefen.dbgoodies;

import static net.dortefen.dbgoodies.TestServers.PG;
import static net.dortefen.dbgoodies.TestServers.newHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.Test;

public class LoggedConnectionTest {

    @Test
    public void statementsPrintTheirSqlAndParameters() throws Exception {
        newHome("<db name=\"pg\" " + PG + "/>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is captured in memory and restored in the finally block, so later tests print to
        // the real console.
        System.setOut(new PrintStream(out, true));
        try (Connection connection = LoggedConnection.createProxy(Db.createDataSource("pg").getConnection())) {
            PreparedStatement ps = connection.prepareStatement("select ?::int, ?::text");
            // The parameters are set out of index order, yet they print as [5,"b"]: ordered by
            // index, with the text quoted.
            ps.setString(2, "b");
            ps.setInt(1, 5);
            ps.executeQuery().close();
            Statement statement = connection.createStatement();
            statement.execute("create temp table t (i int)");
            statement.addBatch("insert into t values (1)");
            statement.addBatch("insert into t values (2)");
            // The expectation holds one line for the batch: the last statement added.
            statement.executeBatch();
        }
        finally {
            System.setOut(stdout);
        }
        // Each logged line starts with the id of the thread that ran the statement.
        String thread = "[Thread " + Thread.currentThread().getId() + "] ";
        String nl = System.lineSeparator();
        assertEquals(thread + "select ?::int, ?::text [5,\"b\"]" + nl
                + thread + "create temp table t (i int)" + nl
                + thread + "insert into t values (2)" + nl, out.toString());
    }

    @Test
    public void classesRedeclaringAnInterfaceOfTheirSuperclassAreWrapped() throws Exception {
        newHome("<db name=\"pg\" " + PG + "/>");
        try (Connection connection = LoggedConnection.createProxy(
                serializable(Connection.class, Db.createDataSource("pg").getConnection()))) {
            // Passes when preparing and running a statement through both proxy layers returns a
            // row.
            assertTrue(connection.prepareStatement("select 1").executeQuery().next());
        }
    }

    /**
     * Delegates to target through a proxy class that declares Serializable, which its superclass
     * Proxy declares as well; prepared statements are handed out the same way.
     */
    private static <T> T serializable(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type, Serializable.class},
                (proxy, method, args) -> {
                    Object result = method.invoke(target, args);
                    // Wrapping the returned statement as well means createProxy also meets a
                    // statement class that redeclares Serializable.
                    return result instanceof PreparedStatement ? serializable(PreparedStatement.class, result) : result;
                }));
    }
}
