/*
 * Matches an exception against an optional simple class name and an optional message regex, and
 * can limit matching to secure (tunneled) traffic. isBlocked applies the traffic filter first and
 * then isExceptionMatch, where an unset type or pattern matches anything. Only the three-argument
 * constructor and validate compile the message pattern. After the no-argument constructor and the
 * setters are used, validate must run before isBlocked applies the regex.
 */
package com.velledex.common.config;

import app.util.text.TextBuilders;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Used to detect blocked traffic to be used for blocked traffic detection
 */
public class FenraNixExceptionConfig implements MoboConfigBase {
    /**
     * True by default, so non-secure traffic never matches unless this flag is cleared.
     */
    private boolean tunneledTrafficOnly = true;
    
    private String exceptionType;
    private String exceptionMessageRegEx;
    private Pattern exceptionMessagePattern;
    
    public FenraNixExceptionConfig() {
        // nop
    }
    
    public FenraNixExceptionConfig(boolean tunneledTrafficOnly, String exceptionType, String exceptionMessageRegEx) 
        throws PatternSyntaxException 
    {
        this.tunneledTrafficOnly = tunneledTrafficOnly;
        this.exceptionType = exceptionType;
        this.exceptionMessageRegEx = exceptionMessageRegEx;
        
        setExceptionMessagePattern();
    }
    
    /**
     * The pattern uses matches(), so the whole message must fit the regex; a match on a substring
     * is not enough.
     */
    private boolean isExceptionMatch(Exception e) {
        if (null == e) {    // null is false!
            return false;
        }
        
        if (null != exceptionType) {
            // The comparison uses the simple name without the package, so a subclass of the
            // configured type has a different name and does not match.
            String exceptionClazzName = e.getClass().getSimpleName();
            
            // if set but not match, then false
            if (!exceptionClazzName.equals(exceptionType)) {
                return false;
            }
        }
        
        // an exception without a message cannot match the message pattern
        return (null == exceptionMessagePattern
                || (null != e.getMessage() && exceptionMessagePattern.matcher(e.getMessage()).matches()));
    }
    
    private void setExceptionMessagePattern() throws PatternSyntaxException {
        // A null or empty regex leaves the pattern unset, and isExceptionMatch then accepts any
        // message.
        if (null != exceptionMessageRegEx && !exceptionMessageRegEx.isEmpty()) {
            this.exceptionMessagePattern = Pattern.compile(exceptionMessageRegEx);
        }
    }

    public String getExceptionMessageRegEx() {
        return exceptionMessageRegEx;
    }
    
    public String getExceptionType() {
        return exceptionType;
    }
    
    /**
     * Example: with the default tunneledTrafficOnly of true and isSecure false, the result is
     * false and the exception is never inspected.
     */
    public boolean isBlocked(boolean isSecure, Exception e) {
        // if tunneled traffic only is enabled, then no match if not tunneled
        return (!tunneledTrafficOnly || isSecure) && isExceptionMatch(e);
    }
    
    public boolean isTunneledTrafficOnly() {
        return tunneledTrafficOnly;
    }

    public void setExceptionMessageRegEx(String exceptionMessageRegEx) {
        this.exceptionMessageRegEx = exceptionMessageRegEx;
    }
    
    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public void setTunneledTrafficOnly(boolean tunneledTrafficOnly) {
        this.tunneledTrafficOnly = tunneledTrafficOnly;
    }
    
    /**
     * @throws IllegalArgumentException if exceptionMessageRegEx is not 
     * a valid regex
     */
    public void validate() throws IllegalArgumentException {
        // The constructor lets PatternSyntaxException escape, but here a bad regex is wrapped in
        // an IllegalArgumentException whose message carries the regex text.
        if (null != this.exceptionMessageRegEx) {
            try {
                setExceptionMessagePattern();
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException(TextBuilders.newStringBuilder("Invalid regex: ").append(this.exceptionMessageRegEx).toString());
            }
        }
    }
}
