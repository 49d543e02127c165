/*
 * Two static fields: a monitor object and an int starting at zero.
 */
package app.conference.util;

/**
 * The process-wide counter behind local stream ids; read and incremented only under lock.
 */
public class LocalStreamCounter {
    public static final Object lock = new Object();
    public static int count;
}
