package app.proxy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The JVM-wide proxy set by SystemProxy bypasses the hosts the caller excludes. */
public class SystemProxyTest {

    @Test
    public void callersExclusionListIsWritten() {
        SystemProxy proxy = new SystemProxy();
        try {
            proxy.enableProxy(null, "localhost", 8080, "intranet.example");
            assertEquals("intranet.example", System.getProperty("http.nonProxyHosts"));
        } finally {
            proxy.disableProxy(null);
        }
    }
}
