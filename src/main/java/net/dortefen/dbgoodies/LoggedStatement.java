/*
 * Wraps a Statement in a dynamic proxy that prints each execution to standard output as the thread
 * id, the SQL and the bound parameter values. Calls are recognised by method name: setNull and
 * other set calls with an Integer index record a value in params, and addBatch with a String
 * replaces the remembered SQL. Any execute call prints a line, and every call is then forwarded to
 * the real statement. Recorded values stay until overwritten, so later executions print earlier
 * bindings too.
 */
package net.dortefen.dbgoodies;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class LoggedStatement implements InvocationHandler {
    public static final String ADD_BATCH = "addBatch";
    public static final String SET_NULL = "setNull";
    public static final String SET = "set";
    public static final String EXECUTE = "execute";
    private Statement statement;
    private String sql;
    /**
     * TreeMap keeps parameters ordered by index, so values print as 1, 2, 3 whatever order they
     * were bound in.
     */
    private TreeMap<Integer, Object> params;

    public LoggedStatement(Statement statement, String sql) {
        this.statement = statement;
        this.sql = sql;
        params = new TreeMap<Integer, Object>();
    }

    public static Statement createProxy(Statement statement, String sql) throws Exception {
        List<Class<?>> interfaces = new ArrayList<Class<?>>();
        interfaces = getInterfaces(interfaces, statement.getClass());
        Class<?>[] interfacesArray = new Class<?>[interfaces.size()];
        interfaces.toArray(interfacesArray);
        return (Statement) Proxy.newProxyInstance(statement.getClass().getClassLoader(), interfacesArray, new LoggedStatement(statement, sql));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // executeBatch takes no arguments, so its line prints the SQL of the last
            // addBatch(String).
            if (method.getName().equals(ADD_BATCH) && firstArgString(args)) {
                sql = (String) args[0];
            }
            //Improve by get using argument class type instead of method name.
            if (method.getName().equals(SET_NULL)) {
                // Tested before the general set branch because setNull also starts with set, and
                // its second argument is a type code rather than a value.
                if (firstArgInt(args)) {
                    int paramIndex = (Integer) args[0];
                    params.put(paramIndex, null);
                }
            }
            else if (method.getName().startsWith(SET)) {
                // Single-argument setters such as setMaxRows(10) fail the second-argument check
                // and are not recorded.
                if (firstArgInt(args) && secondArgExists(args)) {
                    int paramIndex = (Integer) args[0];
                    Object value = args[1];
                    params.put(paramIndex, value);
                }
            }
            else if (method.getName().startsWith(EXECUTE)) {
                StringBuilder sqlString = new StringBuilder();
                // Example: setInt(1, 5) and setString(2, "x") followed by executeQuery() on thread
                // 12 print "[Thread 12] " then the SQL then " [5,"x"]".
                sqlString.append("[Thread " + Thread.currentThread().getId() + "] ");
                // execute(String) on a plain Statement prints its own SQL instead of the
                // remembered one.
                if (firstArgString(args)) {
                    sqlString.append(args[0]);
                }
                else {
                    sqlString.append(sql);
                }
                if (!params.isEmpty()) {
                    sqlString.append(" [");
                    boolean first = true;
                    for (int paramIndex: params.keySet()) {
                        Object value = params.get(paramIndex);
                        if (value instanceof String) {
                            value = "\"" + value + "\"";
                        }
                        if (!first) {
                            sqlString.append(",");
                        }
                        sqlString.append(value);
                        first = false;
                    }
                    sqlString.append("]");
                }
                System.out.println(sqlString);
            }
            // Logging happens before forwarding, so a line is printed even for an execution that
            // then fails.
            return method.invoke(statement, args);
        }
        catch (InvocationTargetException ex) {
            // Unwrapping lets callers see the statement's own exception, such as SQLException,
            // rather than the reflection wrapper.
            throw ex.getTargetException();
        }
    }

    public static List<Class<?>> getInterfaces(List<Class<?>> interfaces, Class<?> clazz) {
        if (clazz == null) {
            return interfaces;
        }
        for (Class<?> interf: clazz.getInterfaces()) {
            // Each interface once: Proxy refuses one that a class and its superclass both declare.
            if (!interfaces.contains(interf)) {
                interfaces.add(interf);
            }
        }
        return getInterfaces(interfaces, clazz.getSuperclass());
    }

    private boolean firstArgString(Object[] args) {
        return args != null && args.length > 0 && args[0] != null && args[0] instanceof String;
    }

    private boolean firstArgInt(Object[] args) {
        return args != null && args.length > 0 && args[0] != null && args[0] instanceof Integer;
    }

    private boolean secondArgExists(Object[] args) {
        return args != null && args.length > 1;
    }

}
