/*
 * Groups the blocked-traffic detection settings: an enabled flag, arrays of response and exception
 * matchers, a test URL and an HTTPS connection timeout override. isFenraNixException and
 * isFenraNixResponse return false when detection is disabled or when their input or matcher array
 * is null. Otherwise each returns true as soon as any one matcher matches. validate delegates to
 * every matcher, and that is where FenraNixExceptionConfig compiles a message regex given through
 * its setter.
 */
package com.velledex.common.config;

import com.velledex.web.http.HttpResponse;

public class FenraNixDetectionConfig implements MoboConfigBase {
    /**
     * Off by default, so both checks return false until setEnabled(true) is called.
     */
    private boolean enabled = false;
    private FenraNixResponseConfig[] fenraNixResponseConfigs = new FenraNixResponseConfig[0];
    private FenraNixExceptionConfig[] fenraNixExceptionConfigs = new FenraNixExceptionConfig[0];
    private String testUrl = "http://www.gstatic.com/generate_204";
    private long overrideHttpsConnectionTimeout = 10000L;
    
    public FenraNixDetectionConfig() {
        
    }
    
    public FenraNixExceptionConfig[] getFenraNixExceptionConfigs() {
        return fenraNixExceptionConfigs;
    }
    
    public FenraNixResponseConfig[] getFenraNixResponseConfigs() {
        return fenraNixResponseConfigs;
    }
    
    public long getOverrideHttpsConnectionTimeout() {
        return overrideHttpsConnectionTimeout;
    }
    
    public String getTestUrl() {
        return testUrl;
    }
    
    public boolean isFenraNixException(boolean isSecure, Exception e) {
        if (!enabled || null == e || null == fenraNixExceptionConfigs) {
            return false;
        }
        
        for (FenraNixExceptionConfig btec : fenraNixExceptionConfigs) {
            if (btec.isBlocked(isSecure, e)) {
                return true;
            }
        }
        
        return false;
    }
    
    public boolean isFenraNixResponse(HttpResponse httpResponse) {
        if (!enabled || null == httpResponse || null == fenraNixResponseConfigs) {
            return false;
        }
        
        for (FenraNixResponseConfig btrc : fenraNixResponseConfigs) {
            // Passing null for the request and the result array skips the browser user-agent step
            // inside FenraNixResponseConfig.isBlocked, so only the status, header and body rules
            // decide the result.
            if (btrc.isBlocked(httpResponse, null, null)) {
                return true;
            }
        }
        
        return false;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setFenraNixExceptionConfigs(FenraNixExceptionConfig[] fenraNixExceptionConfigs) {
        this.fenraNixExceptionConfigs = fenraNixExceptionConfigs;
    }
    
    public void setFenraNixResponseConfigs(FenraNixResponseConfig[] fenraNixResponseConfigs) {
        this.fenraNixResponseConfigs = fenraNixResponseConfigs;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public void setOverrideHttpsConnectionTimeout(long overrideHttpsConnectionTimeout) {
        this.overrideHttpsConnectionTimeout = overrideHttpsConnectionTimeout;
    }
    
    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }
    
    /**
     * Validation runs even while detection is disabled, and the first invalid entry throws and
     * stops the loop.
     */
    public void validate() throws IllegalArgumentException {
        if (null != this.fenraNixResponseConfigs) {
            for (FenraNixResponseConfig btc : this.fenraNixResponseConfigs) {
                btc.validate();
            }
        }
        
        if (null != this.fenraNixExceptionConfigs) {
            for (FenraNixExceptionConfig bte : this.fenraNixExceptionConfigs) {
                bte.validate();
            }
        }
    }
    
}
