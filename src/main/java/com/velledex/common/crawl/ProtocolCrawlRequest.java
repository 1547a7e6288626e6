/*
 * A crawl request whose work is an ordered array of HTTP-style actions, each holding an account
 * id, verb, URL, headers and an optional body kept in an AccountDataFile. Constructors either wrap
 * one action or copy a caller's array, and derive the request id from the account id and every
 * action's fields. duplicate rebuilds the actions for another account from their loaded body
 * bytes, while duplicateForOutbound clones actions and body files and then loads the body data.
 * finish, toString, isPendingWrite and getOpenUrl read the superclass's _metaInfo and _status,
 * falling back to the first action's URL.
 */
package com.velledex.common.crawl;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.AccountDataFile;
import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import agent.accounts.AccountManager;
import app.common.util.Encoders;
import app.core.lang.builder.HashCodeBuilder;
import app.http.headers.HttpHelper;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class ProtocolCrawlRequest extends CrawlRequest {
    public static class ProtocolCrawlAction implements Serializable, Cloneable {

		private static final long serialVersionUID = -9125058950172149775L;
		
		/**
		 * Used with find(), so it matches any string containing a carriage return or line feed
		 * anywhere, since the surrounding .* may match nothing.
		 */
		private static final Pattern	EOL_MATCHER	= Pattern.compile(".*[\\r\\n]+.*");

        /**
         * Drawn at random per instance and passed with the account id to each AccountDataFile
         * built for the body; clone copies it, so a cloned action keeps the same value.
         */
        public final int _uid = UUID.randomUUID().hashCode();
        
        public int              _acctUid;
        public String           _verb;
        public String           _url;
        public String			_headers;
        public AccountDataFile 	_bodyData;

        /**
         * contructor
         */
		public ProtocolCrawlAction()
        {
        }
		
		public void cleanup() {
			if (_bodyData != null) {
				_bodyData.cleanup();
			}
		}
		
		@Override
		public Object clone() {
			try {
				// Shallow copy: the clone shares the same _bodyData object until a caller replaces
				// it.
				return super.clone();
			} catch (CloneNotSupportedException e) {
				// Unreachable, since this class implements Cloneable.
				throw new AssertionError();
			}
		}

		public int getAcctUid() {
			return _acctUid;
		}

		public String getBody() {
			// Empty string, not null, when there is no body file or its local data is not loaded;
			// bytes are decoded with the platform default charset.
			String body = "";
			if (_bodyData != null && _bodyData.getLocalData() != null) {
				body = new String(_bodyData.getLocalData());
			}
			
			return body;
			
		}

		public AccountDataFile getBodyData() {
			return _bodyData;
		}

		public String getHeaders() {
			return _headers;
		}

		public String getUrl() {
			return _url;
		}

		public String getVerb() {
			return _verb;
		}
		
		public void setAcctUid(int acctUid) {
			this._acctUid = acctUid;
		}
		
		public void setBody(String body) {
			// Encodes with the platform default charset; a null string clears the body.
			setBody(body == null ? null : body.getBytes());
		}
		
		public void setBody(byte[] bodyData) {
			// The int account id is passed by value, so the file receives the account id held at
			// call time; call setAcctUid before setBody.
			setBodyData(bodyData == null ? null : new AccountDataFile(this._uid, this._acctUid, bodyData, true));
		}

		public void setBodyData(AccountDataFile bodyData) {
			this._bodyData = bodyData;
		}

		public void setHeaders(String headers) {
			// headers containing line breaks are stored encoded
			this._headers = EOL_MATCHER.matcher(headers).find() ? Encoders.encode(headers) : headers;
		}
	
		public void setUrl(String url) {
			this._url = url;
		}

		public void setVerb(String verb) {
			this._verb = verb;
		}

        public ProtocolCrawlAction(final int acctUid, final String verb, final String url, final String headers,
				byte[] body) throws IOException {
			this();
            
            this._acctUid = acctUid;
            this._verb = verb;
            this._url = url;
            // Headers are assigned directly rather than through setHeaders, so no encoding is
            // applied here or in the other constructors.
            this._headers = headers;
            this._bodyData = body == null ? null : new AccountDataFile(_uid, acctUid, body);
        }
        
        public ProtocolCrawlAction(final int acctUid, final String verb, final String url, final String headers) {
        	this();
        	
            this._acctUid = acctUid;
            this._verb = verb;
            this._url = url;
            this._headers = headers;
            this._bodyData = null;
        }

        public ProtocolCrawlAction(final int acctUid, final String verb, final String url, final String headers,
				byte[] body, boolean fileObfuscate) {
        	this();

            this._acctUid = acctUid;
            this._verb = verb;
            this._url = url;
            this._headers = headers;
			// Goes through setBody, so the body file is built with the four-argument
			// AccountDataFile constructor, and no checked exception is declared.
			setBody(body);
        }
        
    }

	private static final long serialVersionUID = -8406561078452863675L;

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ProtocolCrawlRequest.class.getName());
    
    /**
     * Ordered actions; index 0 supplies the fallback open URL and toString text.
     */
    public ProtocolCrawlAction[]  _sequence;
    
    public ProtocolCrawlRequest(int acctUid, Long timeout, ProtocolCrawlAction[] sequence, OPEN_ACTION openAction) {
        // The id is hashed from the caller's array before it is copied; the copy is of the array
        // only, so the actions themselves are shared, and sequence must not be null.
        super(acctUid, timeout, getCrawlRequestID(acctUid, sequence), openAction);
        this._sequence = sequence.clone();
    }
    
    /**
     * Fields are appended in action order, so the same actions in a different order give a
     * different id; the body contributes through the AccountDataFile object's own hash.
     */
    private static int getCrawlRequestID(Integer acctUid, ProtocolCrawlAction[] sequence) {
        final HashCodeBuilder hash = new HashCodeBuilder(17,37);
        hash.append(acctUid);
        if (sequence != null) {
            for (ProtocolCrawlAction action : sequence) {
                hash.append(action._verb);
                hash.append(action._url);
                hash.append(action._headers);
                hash.append(action._bodyData);
            }
        }
        
        return hash.total;
    }
    
    public ProtocolCrawlRequest(int acctUid, String verb, String url, String headers, Long timeout,
            OPEN_ACTION openAction) {
    	this(acctUid, timeout, new ProtocolCrawlAction[] { new ProtocolCrawlAction(acctUid, verb, url, headers) }, openAction);
    }
    
    public ProtocolCrawlRequest(final int acctUid, final String verb, final String url, final String headers,
			byte[] body, Long timeout, OPEN_ACTION openAction) throws IOException {
    	this(acctUid, timeout, new ProtocolCrawlAction[] { new ProtocolCrawlAction(acctUid, verb, url, headers, body) },
				openAction);
    }

	public ProtocolCrawlRequest(int acctUid, String url, HttpRequest httpRequest, Long timeout,
			OPEN_ACTION openAction) throws IOException {
		// Verb comes from the request line, headers from the header collection's string form, and
		// the body from the request.
		this(acctUid, httpRequest.getRequestLine().method, url, httpRequest.getHeaders().toString(),
				httpRequest.getBody(), null, OPEN_ACTION.NONE);
    }

	@Override
	public void cleanup() {
		// Superclass cleanup runs first, then each action releases its body file.
		super.cleanup();
		
		LOGGER.debug("cleanup: entered");
		
		if (_sequence != null) {
			for (ProtocolCrawlAction action : _sequence) {
				action.cleanup();
			}
		}
	}
	
	@Override
    public CrawlRequest duplicate(Account acct) {
    	// make copy of all requests
    	int uid = acct.getUid();
    	// Stays empty when there is no sequence; null slots in the sequence stay null in the copy.
    	ProtocolCrawlAction[] actions = new ProtocolCrawlAction[0];
    	if (_sequence != null) {
    		actions = new ProtocolCrawlAction[_sequence.length];
	    	for (int i=0; i<_sequence.length; i++) {
	    		ProtocolCrawlAction action = _sequence[i];
	    		if (action != null) {
	    			// Only bytes already loaded locally are carried over; if none are loaded the
	    			// copy has no body.
	    			byte[] body = action._bodyData != null ? action._bodyData.getLocalData() : null;
	    			try {
	    				// Rebuilding gives each copy a new random _uid and the new account's id,
	    				// so its body file is separate from the original's.
	    				actions[i] = new ProtocolCrawlAction(uid, action._verb, action._url, action._headers, body);
	    			} catch (IOException e) {
						// fall back to an action without body data
						LOGGER.warn("Error duplicating protocol crawl action for incremental sync. err="
								+ e.getMessage(), e);
	    				
	    				actions[i] = new ProtocolCrawlAction(uid, action._verb, action._url, action._headers);
	    			}
	    		}
	    	}
    	}
    	
    	// The copy has no timeout; the incremental and remote sync flags are carried over.
    	CrawlRequest dup = new ProtocolCrawlRequest(acct.getUid(), null, actions, _openAction);
    	dup.setIncrementalSync(isIncrementalSync());
    	dup.setRemoteSync(isRemoteSync());
    	
    	return dup;
    }
    
    @Override
	public CrawlRequest duplicateForOutbound() {
    	// make copy of all requests
    	ProtocolCrawlAction[] actions = new ProtocolCrawlAction[0];
    	// Remains -1 when the sequence is null or empty or slot 0 is null, since only the first
    	// action supplies the account id.
    	int uid = -1;
    	if (_sequence != null) {
    		actions = new ProtocolCrawlAction[_sequence.length];
	    	for (int i=0; i<_sequence.length; i++) {
	    		ProtocolCrawlAction action = _sequence[i];
	    		if (action != null) {
	    			if (i == 0) uid = action._acctUid;
	    			actions[i] = (ProtocolCrawlAction) action.clone();
	    			if (actions[i]._bodyData != null) {
	    				// Cloning the file as well keeps the outbound copy from sharing the
	    				// original's body file; loading then fills its local bytes.
	    				actions[i]._bodyData = (AccountDataFile) actions[i]._bodyData.clone();
	    				try {
	    					actions[i]._bodyData.loadLocalData();
	    				} catch (IOException e) {
	    					// a failure loading the body is only logged
	    					LOGGER.warn("Error loading requst body for outgoing incremental sync. err"
	    							+ e.getMessage(), e);
	    				}
	    			}
	    		}
	    	}
    	}
    	
    	return new ProtocolCrawlRequest(uid, getTimeout(), actions, getOpenAction());
    }

    /**
     * After a request completes, keeps the original response of a failed
     * single-response form submission.
     * @param status crawl status
     */
    @Override
    public void finish(CrawlStatus status) {
    	super.finish(status);

    	// Acts only on an errored result with exactly one response that is not a save conflict,
    	// and only when meta info is attached.
    	if (_metaInfo != null && _status.getResponses() != null
				&& !_status.getIsSaveConflict()
				&& _status.isError()
				&& _status.getResponses().length == 1) {
    		HttpResponse response = _status.getResponses()[0];
    		if (_metaInfo.isFormSubmission()) {
				try {
					// Decoding gzip first makes the stored headers and body reflect the decoded
					// HTML rather than the compressed bytes.
					HttpHelper.decodeGzipBody(response);
					_metaInfo.setOriginalFormHeaders(response
							.getHeadersString());
					_metaInfo.setOriginalFormBody(HttpHelper
							.getHtmlBody(response));
				} catch (NotFoundException e) {
					LOGGER.error("Error getting HTML for response: " + response, e);
				} catch (IOException e) {
					LOGGER.error("Error getting HTML for response: " + response, e);
				}
    		}
    	}
    }

    /**
     * @return open url
     * @throws NotFoundException 
     */
    @Override
    public String getOpenUrl(AccountManager manager, boolean withPlaceholder) throws NotFoundException {
    	// Returns the same result whatever withPlaceholder is.
    	return getOpenUrl(manager);
    }
    
    /**
     * @return the sequence
     */
    public ProtocolCrawlAction[] getSequence() {
        return _sequence;
    }

    @Override
    public boolean isPendingWrite() {
    	// True only when meta info is attached and the sequence has exactly one action.
    	return _metaInfo != null && _sequence != null && _sequence.length == 1;
    }
    
    public void setSequence(ProtocolCrawlAction[] sequence) {
		this._sequence = sequence;
	}
    
	@Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
    	try {
	    	if (_metaInfo != null) {
	    		if (_metaInfo.isFormSubmission()) {
	    			sb.append(_metaInfo.getDisplayPrefix() + ": ");
	    			try {
	    				sb.append(_metaInfo.getDisplayName());
	    			} catch (NotFoundException nfe) {
	    				sb.append(getUrlFileName(_sequence[0]._url));
	    			}
	    		} else {
	    			sb.append(_metaInfo.getDisplayPrefix() + ": ");
	    			try {
	    				sb.append(_metaInfo.getDisplayName());
	    			} catch (NotFoundException nfe) {
	    				sb.append("Unknown");
	    			}
	    		}	    		
	    	} else {
	    		sb.append(_sequence[0]._verb + " " + _sequence[0]._url);
	    	}
    	} catch (RuntimeException e) {
    		sb.append("(Unknown)");
    	} catch (Exception e) {
    		// Reached when getUrlFileName throws MalformedURLException; the retry parses the same
    		// URL, so it usually ends in "(unknown)".
    		try {
    			sb.append(getUrlFileName(_sequence[0]._url));
    		} catch (Exception e2) {
    			sb.append("(unknown)");
    		}
    	}
    	
    	return sb.toString();
    }

	/**
     * @return open URL
     * @throws NotFoundException if not found
     */
    @Override
    public String getOpenUrl(AccountManager manager) throws NotFoundException {
    	// Meta info's open URL takes precedence over the first action's URL.
    	if (_metaInfo != null && _metaInfo.getOpenUrl() != null) {
    		return _metaInfo.getOpenUrl();
    	} else {
    		if (_sequence.length > 0 && _sequence[0]._url != null) {
    			return _sequence[0]._url;
    		} else {
    			// The message embeds toString, which tolerates an empty sequence.
    			throw new NotFoundException("Open URL not set: " + toString());
    		}
    	}
    }
    
    private String getUrlFileName(String url) throws MalformedURLException {
		URL u = new URL(url);
		String path = u.getPath();
		int index = path.lastIndexOf('/');
		if (index != -1) {
			path = path.substring(index+1);
		}
		
		return path;
	}
}
