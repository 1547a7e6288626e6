/*
 * Holds one process-wide VpnController in a mutable static field that callers set and read.
 */
package app.dns;

public class ServiceHolder {

    public static VpnController service;

}
