/*
 * Holds the details of one pending write request for an account: the URL to reopen, the crawl
 * action, and whether the request came from a form submission. For forms, it also keeps the
 * original URL, headers and body. It carries labels and captions for a conflict-resolution dialog,
 * whose getters throw NotFoundException while unset, plus a variables map and a force-overwrite
 * flag. An optional WriteRequestConfig, read through its pending section, can override the display
 * prefix and decides visibility and whether a form request may be reopened. Identity rests on a
 * random uid, and form URLs pass through the same filter when stored and when compared.
 */
package com.velledex.common.database.cache;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.crawl.ProtocolCrawlRequest.ProtocolCrawlAction;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.http.headers.UrlMatcher;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

public class WriteRequestMetaInfo implements Serializable {

    private static final long serialVersionUID = -5451161612830910367L;
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WriteRequestMetaInfo.class.getName());

    /**
     * Default display prefixes, used by getDisplayPrefix when the config supplies none.
     */
    private static final String FILE_SAVE_DISPLAY_PREFIX = "File save";
    private static final String FORM_SUBMIT_DISPLAY_PREFIX = "Form submit";

    private int _acctUid;
    private String _resolveOriginalItemLocation;
    private String _displayName;
    /**
     * Labels and captions for the conflict-resolution dialog; each stays null until its setter
     * runs, and its getter throws until then.
     */
    private String _resolveOriginalItemName;
    private String _resolveDialogCaption;
    private String _resolveViewMineLabel;
    private String _resolveDiscardMineLabel;
    private String _resolveSaveMineAlternateLabel;
    private String _resolveOverwriteTheirsLabel;
    private String _resolveSaveAlternateLocationLabel;
    private String _resolveSaveAlternateNewNameLabel;
    private String _resolveSaveAlternateDialogCaption;
    /**
     * The crawl action this request wraps; cleanup is passed on to it.
     */
    private ProtocolCrawlAction _writeRequest;
    private String _openUrl;
    /**
     * Selects the form prefix in getDisplayPrefix and enables the original-form check in
     * getOpenUrl.
     */
    private boolean _isFormSubmission;
    /**
     * Held in filtered form when set through setOriginalFormUrl.
     */
    private String _originalFormUrl;
    private String _originalFormHeaders;
    private String _originalFormBody;
    private final int _uid;
    /**
     * Boxed, so it stays null until a value is set.
     */
    private Integer _originalWriteRequestUid;
    private long _creationTime;
    /**
     * Starts as an empty HashMap; setVariables can replace it with any map, including null.
     */
    private Map<String, String> _variables;
    private boolean _forceOverwrite = false;
    private WriteRequestConfig _writeRequestConfig;

    public WriteRequestMetaInfo(int acctUid, String openUrl, ProtocolCrawlAction writeRequest, boolean isFormSubmission) {
        _variables = new HashMap<String, String>();
        // Random id behind equals and hashCode.
        _uid = UUID.randomUUID().hashCode();
        _acctUid = acctUid;
        _openUrl = openUrl;
        _writeRequest = writeRequest;
        _isFormSubmission = isFormSubmission;
    }

    private boolean canEditWriteRequest() {
        // True only when the config and its pending section are present and that section allows
        // opening; any missing link gives false.
        return _writeRequestConfig != null && _writeRequestConfig.getPending() != null && _writeRequestConfig.getPending().isCanOpen();
    }

    private String filterUrl(AppConfig appConfig, String url) {
        try {
            // Looks up the cache get config matching the url, passing the app's ignore-case
            // setting, and lets that config filter the url.
            url = appConfig.getCache().getGetConfig(appConfig.isUrlIgnoreCase(), url, "").filterUrl(url);
        } catch (NotFoundException e) {
            // no matching config, keep the url unfiltered
        }
        return url;
    }

    public void cleanup() {
        LOGGER.debug("cleanup: entered");
        // A null write request makes cleanup a no-op.
        if (_writeRequest != null) {
            _writeRequest.cleanup();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances with the same uid are equal; otherwise falls back to identity, consistent
        // with hashCode returning the uid.
        if (obj instanceof WriteRequestMetaInfo && ((WriteRequestMetaInfo) obj).getUid() == getUid()) {
            return true;
        }
        return super.equals(obj);
    }

    /**
     * @return the acctUid
     */
    public int getAcctUid() {
        return _acctUid;
    }

    /**
     * @return the creationTime
     */
    public long getCreationTime() {
        return _creationTime;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() throws NotFoundException {
        // Unlike the plain getters, an unset name throws instead of returning null.
        if (_displayName == null) {
            throw new NotFoundException("No display name set");
        }
        return _displayName;
    }

    public String getDisplayPrefix() {
        // Each link of the config chain is checked, so a missing config, pending section, display
        // name or prefix falls back to the defaults below.
        if (_writeRequestConfig != null && _writeRequestConfig.getPending() != null && _writeRequestConfig.getPending().getDisplayName() != null
                && _writeRequestConfig.getPending().getDisplayName().getDisplayPrefix() != null) {
            return _writeRequestConfig.getPending().getDisplayName().getDisplayPrefix();
        }
        String prefix;
        // Example: with no config, a form submission shows Form submit and any other request shows
        // File save.
        if (_isFormSubmission) {
            prefix = FORM_SUBMIT_DISPLAY_PREFIX;
        } else {
            prefix = FILE_SAVE_DISPLAY_PREFIX;
        }
        return prefix;
    }

    public boolean getForceOverwrite() {
        return _forceOverwrite;
    }

    /**
     * @return the openUrl
     */
    public String getOpenUrl() {
        String openUrl = _openUrl;
        // Only form submissions whose config allows reopening need the original form; every other
        // request returns the stored URL unchanged.
        if (_isFormSubmission && canEditWriteRequest()) {
            // If any of the three original form parts is missing, the form cannot be rebuilt, so
            // null is returned. Example: canOpen true with the body unset gives null and a
            // warning. The original-form setters must therefore run before this getter is used.
            if (_originalFormUrl == null || _originalFormHeaders == null || _originalFormBody == null) {
                LOGGER.warn("Disabling open url, form can be re-opened but can't find original form");
                openUrl = null;
            }
        }
        return openUrl;
    }

    /**
     * @return the originalFormBody
     */
    public String getOriginalFormBody() {
        return _originalFormBody;
    }

    /**
     * @return the originalFormHeaders
     */
    public String getOriginalFormHeaders() {
        return _originalFormHeaders;
    }

    /**
     * @return the originalFormUrl
     */
    public String getOriginalFormUrl() {
        return _originalFormUrl;
    }

    /**
     * @return the originalWriteRequestUid
     */
    public Integer getOriginalWriteRequestUid() {
        return _originalWriteRequestUid;
    }

    /**
     * Each resolve getter from here on throws NotFoundException while its value is null, so
     * callers must either set the value first or handle the exception.
     */
    public String getResolveDialogCaption() throws NotFoundException {
        if (_resolveDialogCaption == null) {
            throw new NotFoundException("No resolve dialog caption configured");
        }
        return _resolveDialogCaption;
    }

    public String getResolveDiscardMineLabel() throws NotFoundException {
        if (_resolveDiscardMineLabel == null) {
            throw new NotFoundException("No resolve discard mine label configured");
        }
        return _resolveDiscardMineLabel;
    }

    public String getResolveOriginalItemLocation() throws NotFoundException {
        if (_resolveOriginalItemLocation == null) {
            throw new NotFoundException("No resolve original item location configured");
        }
        return _resolveOriginalItemLocation;
    }

    public String getResolveOriginalItemName() throws NotFoundException {
        if (_resolveOriginalItemName == null) {
            throw new NotFoundException("No resolve original item name configured");
        }
        return _resolveOriginalItemName;
    }

    public String getResolveOverwriteTheirsLabel() throws NotFoundException {
        if (_resolveOverwriteTheirsLabel == null) {
            throw new NotFoundException("No resolve overwrite theirs label configured");
        }
        return _resolveOverwriteTheirsLabel;
    }

    public String getResolveSaveAlternateDialogCaption() throws NotFoundException {
        if (_resolveSaveAlternateDialogCaption == null) {
            throw new NotFoundException("No resolve save alternate dialog caption configured");
        }
        return _resolveSaveAlternateDialogCaption;
    }

    public String getResolveSaveAlternateLocationLabel() throws NotFoundException {
        if (_resolveSaveAlternateLocationLabel == null) {
            throw new NotFoundException("No resolve save alternate location label");
        }
        return _resolveSaveAlternateLocationLabel;
    }

    public String getResolveSaveAlternateNewNameLabel() throws NotFoundException {
        if (_resolveSaveAlternateNewNameLabel == null) {
            throw new NotFoundException("No resolve save alternate new name label configured");
        }
        return _resolveSaveAlternateNewNameLabel;
    }

    public String getResolveSaveMineAlternateLabel() throws NotFoundException {
        if (_resolveSaveMineAlternateLabel == null) {
            throw new NotFoundException("No resolve save mine alternate label configured");
        }
        return _resolveSaveMineAlternateLabel;
    }

    public String getResolveViewMineLabel() throws NotFoundException {
        if (_resolveViewMineLabel == null) {
            throw new NotFoundException("No resolve view mine label configured");
        }
        return _resolveViewMineLabel;
    }

    /**
     * @return the uid
     */
    public int getUid() {
        return _uid;
    }

    public Map<String, String> getVariables() {
        // Returns the stored map itself, so callers' changes show up in this object.
        return _variables;
    }

    /**
     * @return the writeRequest
     */
    public ProtocolCrawlAction getWriteRequest() {
        return _writeRequest;
    }

    /**
     * @return the writeRequestConfig
     */
    public WriteRequestConfig getWriteRequestConfig() {
        return _writeRequestConfig;
    }

    @Override
    public int hashCode() {
        return _uid;
    }

    /**
     * @return the isFormSubmission
     */
    public boolean isFormSubmission() {
        return _isFormSubmission;
    }

    public boolean isOriginalFormUrlMatch(AppConfig appConfig, String url) {
        // The candidate is filtered the same way setOriginalFormUrl filtered the stored URL, so
        // UrlMatcher compares both in the same form.
        url = filterUrl(appConfig, url);
        return UrlMatcher.isSameUrl(url, _originalFormUrl);
    }

    public boolean isUserVisible() {
        // Without a config or pending section, the request is visible by default.
        if (_writeRequestConfig != null && _writeRequestConfig.getPending() != null) {
            return _writeRequestConfig.getPending().isViewable();
        }
        return true;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    public void setForceOverwrite(boolean forceOverwrite) {
        _forceOverwrite = forceOverwrite;
    }

    /**
     * @param originalFormBody the originalFormBody to set
     */
    public void setOriginalFormBody(String originalFormBody) {
        _originalFormBody = originalFormBody;
    }

    /**
     * @param originalFormHeaders the originalFormHeaders to set
     */
    public void setOriginalFormHeaders(String originalFormHeaders) {
        _originalFormHeaders = originalFormHeaders;
    }

    /**
     * @param originalFormUrl the originalFormUrl to set
     */
    public void setOriginalFormUrl(AppConfig appConfig, String originalFormUrl) {
        // When no cache config matches, the URL is stored exactly as given.
        originalFormUrl = filterUrl(appConfig, originalFormUrl);
        _originalFormUrl = originalFormUrl;
    }

    /**
     * @param originalWriteRequestUid the originalWriteRequestUid to set
     */
    public void setOriginalWriteRequestUid(Integer originalWriteRequestUid) {
        _originalWriteRequestUid = originalWriteRequestUid;
    }

    public void setResolveDialogCaption(String caption) {
        _resolveDialogCaption = caption;
    }

    public void setResolveDiscardMineLabel(String label) {
        _resolveDiscardMineLabel = label;
    }

    public synchronized void setResolveOriginalItemLocation(String originalItemLocation) {
        _resolveOriginalItemLocation = originalItemLocation;
    }

    public void setResolveOriginalItemName(String originalItemName) {
        _resolveOriginalItemName = originalItemName;
    }

    public void setResolveOverwriteTheirsLabel(String label) {
        _resolveOverwriteTheirsLabel = label;
    }

    public void setResolveSaveAlternateDialogCaption(String caption) {
        _resolveSaveAlternateDialogCaption = caption;
    }

    public void setResolveSaveAlternateLocationLabel(String label) {
        _resolveSaveAlternateLocationLabel = label;
    }

    public void setResolveSaveAlternateNewNameLabel(String label) {
        _resolveSaveAlternateNewNameLabel = label;
    }

    public void setResolveSaveMineAlternateLabel(String label) {
        _resolveSaveMineAlternateLabel = label;
    }

    public void setResolveViewMineLabel(String label) {
        _resolveViewMineLabel = label;
    }

    public void setVariables(Map<String, String> variables) {
        // Stores the map reference as given; null is accepted, and getVariables then returns null.
        _variables = variables;
    }

    public void setWriteRequestConfig(WriteRequestConfig writeRequestConfig) {
        // getDisplayPrefix, isUserVisible and getOpenUrl read this config on every call, so
        // replacing it changes their results at once.
        _writeRequestConfig = writeRequestConfig;
    }
}
