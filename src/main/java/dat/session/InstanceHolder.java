/*
 * Declares only a static instance field, which is null until assigned.
 */
package dat.session;

public class InstanceHolder {
    public static InstanceHolder instance;
}
