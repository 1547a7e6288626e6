/*
 * Empty marker type; LogWriterFactory gives each LoggingWriter it creates one shared anonymous
 * instance.
 */
package app.account;

public interface LogListener {

}
