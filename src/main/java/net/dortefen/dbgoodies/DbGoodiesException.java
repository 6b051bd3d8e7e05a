/*
 * Wraps library failures in an unchecked exception; the cause-only form has a null message and
 * sets its cause through initCause.
 */
package net.dortefen.dbgoodies;

/**
 * Exception fired by DbGoodies during execution.
 */
public class DbGoodiesException extends RuntimeException {
    public DbGoodiesException(String msg){
        super(msg);
    }
    public DbGoodiesException(String msg, Throwable ex){
        super (msg, ex);
    }
    public DbGoodiesException(Throwable ex) {
        initCause(ex);
    }
}
