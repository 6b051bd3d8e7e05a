/*
 * Wraps a JDBC Connection in a dynamic proxy that forwards each call to the real connection. Any
 * Statement result comes back wrapped by LoggedStatement, which is handed the call's first
 * argument as SQL when that argument is a String. The proxy implements every interface found on
 * the connection's class and its superclasses, so driver-specific interfaces can still be cast to.
 * Any failure, including one thrown by the connection, surfaces as DbGoodiesException.
 */
package net.dortefen.dbgoodies;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class LoggedConnection implements InvocationHandler {
    private Connection connection;

    public LoggedConnection(Connection connection) {
        this.connection = connection;
    }

    public static Connection createProxy(Connection connection) {
        List<Class<?>> interfaces = new ArrayList<Class<?>>();
        interfaces = getInterfaces(interfaces, connection.getClass());
        Class<?>[] interfacesArray = new Class<?>[interfaces.size()];
        interfaces.toArray(interfacesArray);
        return (Connection) Proxy.newProxyInstance(connection.getClass().getClassLoader(), interfacesArray, new LoggedConnection(connection));
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            String sql = null;
            // For createStatement() there is no String argument, so sql stays null and
            // LoggedStatement prints the SQL given later to execute.
            if (firstArgString(args)) {
                sql = (String) args[0];
            }
            Object result = method.invoke(connection, args);
            if (result instanceof Statement) {
                result = LoggedStatement.createProxy((Statement) result, sql);
            }
            return result;
        }
        catch (Throwable ex) {
            // A driver SQLException arrives wrapped in InvocationTargetException, and that wrapper
            // becomes the cause.
            throw new DbGoodiesException(ex);
        }
    }

    private static List<Class<?>> getInterfaces(List<Class<?>> interfaces, Class<?> clazz) {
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
}
