/*
 * Models an HTTP response as a status line plus the headers and body that the superclass holds. A
 * response can be read from a stream, loaded from a saved file, parsed from text or built from
 * parts. It can also be fed in pieces through addIncrementalData, which moves from status line to
 * headers to body and keeps its progress in inherited flags and a ChunkState. A flag taken from
 * the request (false for HEAD) and the status code decide whether a body is read. It also picks
 * the charset from Content-Type and can build a copy with the content decoded.
 */
package com.velledex.web.http;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;

import app.common.util.DatResponseMapper;
import app.http.client.ChunkState;
import app.http.client.ResponseBodyReader;
import app.http.client.ResponseListener;
import app.http.client.SslUtils;
import app.http.client.status.StatusReasons;
import app.http.headers.HttpHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * A server's response to a request. includes a status code and reason
 */
public class HttpResponse extends HttpMessage {

	private static final long	serialVersionUID					= -8292423737427137006L;

	/**
	 * Parameter name that getCharset searches for in each Content-Type value.
	 */
	private static final String	CHARSETTOKEN						= "charset=";

	/////
	// Nested class(es)
	/////
	public static class HttpStatusLine implements Serializable {

		private static final long	serialVersionUID	= -6762883784051810861L;

		/**
		 * Version, code and reason are split by single spaces, and the reason may itself hold
		 * spaces. For example, "HTTP/1.1 404 Not Found\r\n" gives "HTTP/1.1", "404" and "Not
		 * Found".
		 */
		private static final Pattern PATTERN				= Pattern.compile( "([^\\s]+) ([^\\s]+) (.*)[\\r\\n]*" );		//$NON-NLS-1$

		/**
		 * Fallback for a status line with no reason, such as "HTTP/1.1 200".
		 */
		private static final Pattern PATTERN_NOREASON	= Pattern.compile( "([^\\s]+) ([^\\s]+)[\\r\\n]*" );			//$NON-NLS-1$

		/**
		 * Lazily built text for toString. The other fields are final, so once built it never goes
		 * stale.
		 */
		private String	_full		= null;

		private final String	_version;

		private final int _status;

		private final String	_reason;

		/**
		 * Stores the values as given, with no checks, so nulls and a zero code are accepted here.
		 */
		public HttpStatusLine(String version, int status, String reason) {

			super();
			_version = version;
			_status = status;
			_reason = reason;
		}

		/**
		 * Tries the full pattern first and then the no-reason pattern. Any failure becomes a
		 * ParseException.
		 */
		public HttpStatusLine(String statusLine) throws ParseException {
			Matcher m = PATTERN.matcher( statusLine );
			if( !m.matches() ) {
				m = PATTERN_NOREASON.matcher( statusLine );
				if( !m.matches() ) {
					throw new ParseException( "Unable to parse status line: " + statusLine, 0 );	//$NON-NLS-1$
				}
			}
			// Becomes the ParseException error offset: 1 while the version is read, 2 once the
			// code is parsed. For example, "HTTP/1.1 abc OK" fails in parseInt and reports offset
			// 2.
			int pos = 1;
			try {
				_version = m.group( 1 );
				pos = 2;
				_status = Integer.parseInt( m.group( 2 ) );
				String reason;
				try {
					// A match of the no-reason pattern has only two groups, so group 3 throws, and
					// the reason becomes empty.
					reason = m.group( 3 );
				} catch( final IndexOutOfBoundsException e ) {
					reason = "";	//$NON-NLS-1$
				}
				_reason = reason;
			} catch( final Exception e ) {
				throw new ParseException( "Unable to parse status line: " + statusLine, pos ); //$NON-NLS-1$
			}

			// A code of 0 is rejected even though it parses, as in "HTTP/1.1 0 X".
			if( _status == 0 || _version == null || _reason == null ) {
				throw new ParseException( "Unable to parse status line: " + statusLine, 0 ); //$NON-NLS-1$
			}
		}

		public String getReasonPhrase() {
			return _reason;
		}

		public int getStatusCode() {
			return _status;
		}

		/*
		 * @see java.lang.Object#toString()
		 */
		@Override
		public synchronized String toString() {
			if( _full == null ) {
				_full = _version + " " + _status + " " + _reason + "\r\n";	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return _full;
		}

	}

	/**
	 * Null until some setStatusLine overload runs. getHeadersString needs it set.
	 */
	private HttpStatusLine	_statusLine;

	/**
	 * False only when the response was built for a HEAD request. Both setBody overrides check it.
	 */
	private boolean bodyAllowed					= true;

	public HttpResponse() {
		super();
	}

	public HttpResponse(final HttpRequest request) {
		super();
		bodyAllowed = isBodyAllowed( request );
	}

	/**
	 * The version is fixed at HTTP/1.1. A null reason is looked up from the status code.
	 */
	public HttpResponse(final HttpRequest request, int statusCode, String reason, String headersAsString, byte[] body) throws ParseException {

		super( headersAsString, body );
		bodyAllowed = isBodyAllowed( request );
		setStatusLine( "HTTP/1.1", statusCode, reason ); //$NON-NLS-1$

	}

	public HttpResponse(final HttpRequest request, InputStream inps) throws IOException, ParseException {

		// Sets bodyAllowed first, so the setBody call below already knows whether the request was
		// HEAD.
		this( request );

		try {

			// If readLine yields null, new String throws NullPointerException, which the catch
			// below reports as an empty response.
			final String line = new String( SslUtils.readLine( inps ), DEFAULT_CHARSET );
			setStatusLine( line );
			setHeaders( inps );
			// Calls the override, so HEAD, 1xx, 204 and 304 responses leave the body unread.
			setBody( inps );

		} catch( NullPointerException e ) {

			throw new IOException( "empty response" );

		}

	}

	/**
	 * Reads only the status line and headers through DatResponseMapper. No body is loaded from the
	 * file.
	 */
	public HttpResponse(File file) throws IOException, ParseException {

		FileInputStream fis = new FileInputStream( file );

		InputStream bis = new BufferedInputStream( fis );

		Charset charset = DEFAULT_CHARSET;

		// Falls back to the platform charset if DEFAULT_CHARSET is null.
		InputStreamReader reader = new InputStreamReader( bis, charset == null ? Charset.defaultCharset() : charset );

		DatResponseMapper mapper = new DatResponseMapper( reader );

		setStatusLine( mapper.nextLine() );

		setHeaders( new HttpHeaders( mapper ) );

		bis.close();

		fis.close();

	}

	/**
	 * No request is given, so bodyAllowed stays true.
	 */
	public HttpResponse(final int statusCode, final String reason, final String headersAsString, final byte[] body) throws ParseException {
		super( headersAsString, body );
		setStatusLine( "HTTP/1.1", statusCode, reason ); //$NON-NLS-1$
	}

	public HttpResponse(final String text) throws ParseException {
		super();
		setHttpResponse( text );
	}

	public HttpResponse(final String headersAsString, final Charset encoding) throws ParseException {
		super();
		setHttpResponse( headersAsString, encoding );
	}

	/**
	 * Returns false only when the request, its request line and its method are all non-null and
	 * the method is exactly "HEAD" (case-sensitive). A null request gives true.
	 */
	public static boolean isBodyAllowed(final HttpRequest request) {

		// HEAD responses do not return a body
		final boolean is = request != null && request.getRequestLine() != null && request.getRequestLine().method != null
				&& request.getRequestLine().method.equals( "HEAD" );	//$NON-NLS-1$
		return !is;
	}

	/**
	 * Resumes at whichever stage is unfinished and returns false early while the status line or
	 * headers are still incomplete. After that, every call invokes onResponse again, parses
	 * Content-Length again and reads more body when a bodyReader is given. The result is
	 * state.headersRead, which the log treats as the body being complete.
	 */
	public boolean addIncrementalData(final InputStream is, ChunkState state, final Logger log, ResponseBodyReader bodyReader, final ResponseListener callback)
			throws ParseException, IOException {

		boolean complete = false;

		if( !haveRequestLine ) {
			// Once this returns true, requestLineFragment holds the whole line, which is parsed
			// and then cleared.
			haveRequestLine = setStatusLineIncremental( is, DEFAULT_CHARSET );
			if( haveRequestLine ) {
				setStatusLine( requestLineFragment );
				requestLineFragment = ""; //$NON-NLS-1$
				if( log.isDebugEnabled() ) {
					log.debug("HttpResponse.addIncrementalData: Request Line: " + getStatusLine());	//$NON-NLS-1$
				}
			} else {
				return complete;
			}
		}

		if( !headersComplete ) {
			headersComplete = setHeadersIncremental( is );
			if( headersComplete ) {
				if( log.isDebugEnabled() ) {
					log.debug("HttpResponse.addIncrementalData: 'Headers Complete' \n ********* Begin Headers *********\n" + getHeadersString() + "\n ********* End Headers *********\n");	//$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				return complete;
			}
		}

		if( headersComplete ) {

			if( callback!=null ) {
				callback.onResponse( this );
			}

			final String s = getHeaders().getValue( HttpHeaderType.CONTENT_LENGTH );
			if( s != null ) {
				try {
					// A Content-Length that is not a number is ignored, and contentLength keeps
					// its earlier value.
					state.contentLength = Integer.valueOf( s );
				} catch( final NumberFormatException e ) {
				}
			}

		}

		if( bodyReader != null ) {

			// Uses the state that setBodyIncremental returns from here on, for the checks below.
			state = setBodyIncremental( is, state, log, bodyReader);

		}

		if( state.headersRead && log.isDebugEnabled() ) {
			log.debug( "HttpResponse.addIncrementalData: 'Body Complete' ");	//$NON-NLS-1$
		}

		if( state.headersRead && callback!=null ) {
			callback.onProgress(this, state.chunkCount);
		}

		return state.headersRead;

	}

	/**
	 * The first Content-Type value that names a supported charset wins. Unsupported names move on
	 * to the next value, and if none match, the platform default is returned.
	 */
	public Charset getCharset(){
		
		Charset cs = Charset.defaultCharset();
		
		List<String> lst = getHeaders().getValues( HttpHeaderType.CONTENT_TYPE );
	
		if( lst != null ){
		
			for( String s : lst ){
				
				if( s != null ){
				
					if( s.contains( CHARSETTOKEN ) ) {
					
						// Takes the value after the last "charset=", up to any further parameter and
						// without quotes, so "text/html; charset=UTF-8" yields "UTF-8".
						s = s.substring( s.lastIndexOf( CHARSETTOKEN )+CHARSETTOKEN.length() ).split( ";" )[0].trim().replace( "\"", "" );	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					
						if( s != null && Charset.isSupported( s ) ){
						
							return Charset.forName( s );
						
						}
						
					}
				
				}
			
			}
		
		}
		
		return cs;
		
	}
	
	/**
	 * The copy is parsed from getHeadersString, so it starts with the same status line and headers
	 * and no body. Its body is the text from HttpHelper.getHtmlBody, encoded with the platform
	 * default charset.
	 */
	public HttpResponse getContentDecodedResponse() throws ParseException, IOException {
		
		HttpResponse res = new HttpResponse(getHeadersString());
		
		try {
			
			byte[] data = HttpHelper.getHtmlBody(this).getBytes();
			
			res.setBody(data);
			
			// Content-Encoding is dropped only when the decoded length differs from the raw
			// length. Equal lengths are treated as not decoded.
			if( res.getBody().length != getBody().length ){
				
				res.getHeaders().remove( HttpHeaderType.CONTENT_ENCODING );
				
			}
			
		} catch( NotFoundException e ){
			
			// the response is returned without a body
		
		}
		
		return res;
		
	}
	
	/**
	 * Returns the headers, status line, and trailing CRLF as a String
	 * 
	 * @return the headers, status line, and trailing CRLF as a String
	 */
	public String getHeadersString() {
		return _statusLine.toString() + getHeaders().toString() + "\r\n"; //$NON-NLS-1$
	}

	public HttpStatusLine getStatusLine() {
		return _statusLine;
	}

	/** Bytes of the status line and header block, with the blank line that ends them. */
	public int getRawHeadersLength() {
		// Counts bytes in DEFAULT_CHARSET, so non-ASCII header text can make this larger than the
		// character count.
		return getHeadersString().getBytes( DEFAULT_CHARSET ).length;
	}

	/**
	 * Sets the body if the response allows one.
	 * 
	 * @param body
	 * @throws IOException
	 */
	@Override
	public void setBody(final InputStream body) throws IOException {
		// 1xx, 204 and 304 responses never carry a body: reading one would wait for the server to close.
		int code = getStatusLine() == null ? 200 : getStatusLine().getStatusCode();
		if( bodyAllowed && code >= 200 && code != 204 && code != 304 ) {
			super.setBody( body );
		}
	}

	/**
	 * Sets the http response.
	 * 
	 * @param httpResponse
	 *            the http response
	 * @throws ParseException
	 */
	public void setHttpResponse(final String httpResponse, Charset encoding) throws ParseException {
		// A limit of 2 keeps every later CRLF in the header part. The text needs at least one CRLF
		// after the status line, or parts[1] is missing.
		final String[] parts = httpResponse.split( "\r\n", 2 ); //$NON-NLS-1$
		setStatusLine( parts[0] );
		setHeaders( parts[1], encoding );
	}

	/**
	 * Sets the status line.
	 * 
	 * @param httpVersion
	 *            the http version
	 * @param code
	 *            the code
	 * @param reasonPhrase
	 *            the reason phrase
	 * @throws ParseException
	 */
	public void setStatusLine(final String httpVersion, final int code, String reasonPhrase) throws ParseException {
		// The reason is looked up only when none is given. A negative code throws an unchecked
		// IllegalArgumentException, while a code with no known reason throws a ParseException
		// whose offset is the code.
		if( reasonPhrase == null ) {
			if( code < 0 ) {
				throw new IllegalArgumentException( "Status code may not be negative. sc=" + code );	//$NON-NLS-1$
			}
			try {
				reasonPhrase = StatusReasons.INSTANCE.getReason(code);
			} catch( final IllegalArgumentException e ) {
				reasonPhrase = null;
			}
			if( reasonPhrase == null ) {
				throw new ParseException(
						"No reason specified and unable to determine from status code: " + code, code );	//$NON-NLS-1$
			}
		}
		_statusLine = new HttpStatusLine( httpVersion, code, reasonPhrase );
	}

	/**
	 * Stores the line as given. Null clears it.
	 */
	public void setStatusLine(HttpStatusLine httpstat){
		_statusLine = httpstat;
	}

	/* (non-Javadoc)
	 * @see com.velledex.web.http.HttpMessage#setBody(java.io.InputStream, int)
	 */
	@Override
	public void setBody(InputStream body, int len) throws IOException {
		// Checks only the HEAD flag. Unlike the single-argument overload, it does not look at the
		// status code.
		if( bodyAllowed ) {
			super.setBody(body, len);
		}
	}

	public void setHttpResponse(String text) throws ParseException {
		setHttpResponse(text,DEFAULT_CHARSET);
	}

	public void setStatusLine(String line) throws ParseException{
		_statusLine = new HttpStatusLine( line );
		// Marks the status line as read, so addIncrementalData skips that stage.
		haveRequestLine = true;
	}

	@Override
	public String toString() {
		// A missing status line prints as "null" ahead of the superclass text.
		return _statusLine + super.toString();
	}

}
