package net.dortefen.dbgoodies;

import static net.dortefen.dbgoodies.TestServers.PG;
import static net.dortefen.dbgoodies.TestServers.newHome;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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
        System.setOut(new PrintStream(out, true));
        try (Connection connection = LoggedConnection.createProxy(Db.createDataSource("pg").getConnection())) {
            PreparedStatement ps = connection.prepareStatement("select ?::int, ?::text");
            ps.setString(2, "b");
            ps.setInt(1, 5);
            ps.executeQuery().close();
            Statement statement = connection.createStatement();
            statement.execute("create temp table t (i int)");
            statement.addBatch("insert into t values (1)");
            statement.addBatch("insert into t values (2)");
            statement.executeBatch();
        }
        finally {
            System.setOut(stdout);
        }
        String thread = "[Thread " + Thread.currentThread().getId() + "] ";
        String nl = System.lineSeparator();
        assertEquals(thread + "select ?::int, ?::text [5,\"b\"]" + nl
                + thread + "create temp table t (i int)" + nl
                + thread + "insert into t values (2)" + nl, out.toString());
    }
}
