/*
 * Gives scripts an XMLHttpRequest-like object that makes HTTP and HTTPS requests through
 * HttpURLConnection. A script calls open to check and store the method, URL, credentials and async
 * flag, then calls send with a headers object and a body. send runs the whole request on the
 * calling thread and fills the status, header and body fields that the getters read. Each state
 * change goes through readyStateChange, which sets readyState and then calls the
 * onreadystatechange handler, so a script sees OPENED, HEADERS_RECEIVED, LOADING and DONE in that
 * order. abort puts the object back to UNSENT, and open calls it before storing new values.
 */
package xsr.javascript.classes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;

import xsr.XSRScriptableObject;
import xsr.XSRShell;

public class XMLHttpRequest extends XSRScriptableObject {

	/**
	 * readyState values exposed to scripts; a request moves upward from 0 to 4, and the status and
	 * statusText getters need at least 2.
	 */
	public static final int js_UNSENT=0;
	public static final int js_OPENED=1;
	public static final int js_HEADERS_RECEIVED=2;
	public static final int js_LOADING=3;
	public static final int js_DONE=4;
	/**
	 * Matches one or more characters outside the excluded controls, space, DEL and separators such
	 * as parentheses, angle brackets, slash, colon and braces; open uses it to reject a method
	 * like "GET /".
	 */
	private static final Pattern rfcToken = Pattern.compile("[^\\x00-\\x20\\x7f\\x28\\x29\\x3c\\x3e\\x40\\x2c\\x3b\\x3a\\x5c\\x22\\x5b\\x5d\\x2f\\x3f\\x3d\\x7b\\x7d]+");
	
	private int readyState=js_UNSENT;
	/**
	 * open upper-cases any method found here, case-insensitively; a method outside the list, such
	 * as "patch", keeps the case it was given.
	 */
	private static String[] supportedRequestMethods = {
		"CONNECT", "DELETE", "GET", "HEAD", "OPTIONS", "POST", "PUT", "TRACE", "TRACK"
	};
	/**
	 * Checked case-sensitively, which works because open upper-cases listed methods first, so
	 * "connect" becomes "CONNECT" and is refused.
	 */
	private static String[] unsupportedRequestMethods = {
		"CONNECT", "TRACE", "TRACK"
	};
	private static String[] supportedURLSchemes = {
		"http", "https"
	};
	
	private NativeFunction onReadyStateChange=null;
	private URL requestURL = null;
	private String requestMethod = null;
	private String requestUser = null;
	private String requestPassword = null;
	private Boolean requestAsync = null;
	private Scriptable requestHeaders = null;
	/**
	 * Maps each header name to its first value; parseResponseHeaders refills it on every request.
	 */
	private Map responseHeaders = new HashMap();
	private int responseStatus = 0;
	private String responseMessage = "";
	private String requestBody = "";
	private Boolean errorFlag = false;
	private Boolean sendFlag = false;
	
	private HttpURLConnection urlConnection;
	
	private String responseText=null;
	
	private Boolean isValidRFCToken(String token)
	{
		return rfcToken.matcher(token).matches();
	}
	
	private Boolean isSupportedRequestMethod(String requestMethod)
	{
		Boolean result = false;
		for (int c=0; c<supportedRequestMethods.length; c++)
		{
			if (requestMethod.equalsIgnoreCase(supportedRequestMethods[c]))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	private Boolean isUnsupportedRequestMethod(String requestMethod)
	{
		Boolean result = false;
		for (int c=0; c<unsupportedRequestMethods.length; c++)
		{
			if (requestMethod.equals(unsupportedRequestMethods[c]))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	private Boolean isSupportedURLScheme(String urlScheme)
	{
		Boolean result = false;
		for (int c=0; c<supportedURLSchemes.length; c++)
		{
			if (urlScheme.equalsIgnoreCase(supportedURLSchemes[c]))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	public void jsFunction_open(Object requestMethod, String requestURL, Object requestAsync, Object requestUser, Object requestPassword)
	{
		URL reqURL=null;
		String reqMethod = null;
		String reqUser = null;
		String reqPassword = null;
		Boolean reqAsync = true;
		// All checks run before abort and before the fields are set, so an open call that fails
		// leaves the earlier request's state as it was.
		if (checkType(requestMethod, UNDEFINED) || checkType(requestMethod, NULL))
		{
			throw Context.reportRuntimeError("SYNTAX_ERR");		
		}
		else
		{
			reqMethod = requestMethod.toString();
		}
		if (!isValidRFCToken(reqMethod))
		{
			throw Context.reportRuntimeError("SYNTAX_ERR");
		}
		if (isSupportedRequestMethod(reqMethod))
		{
			reqMethod = reqMethod.toUpperCase();
			if (isUnsupportedRequestMethod(reqMethod))
			{
				throw Context.reportRuntimeError("SECURITY_ERR");
			}
		}
		try
		{
			reqURL = new URL(requestURL.split("#")[0]);
			if (!isSupportedURLScheme(reqURL.getProtocol()))
			{
				throw Context.reportRuntimeError("NOT_SUPPORTED_ERR");
			}
			if (reqURL.getUserInfo() != null)
			{
				// Appending ":" and keeping trailing empty strings guarantees at least two elements,
				// so userInfo[1] always exists. For example, "user" gives ["user", ""], and the empty
				// password stays null.
				String[] userInfo=reqURL.getUserInfo().concat(":").split(":", -1);
				if (!userInfo[0].isEmpty())
				{
					reqUser = userInfo[0];
				}
				if (!userInfo[1].isEmpty())
				{
					reqPassword = userInfo[1];
				}
			}
		}
		catch (MalformedURLException e)
		{
			throw Context.reportRuntimeError("SYNTAX_ERR");
		}
		// An undefined async argument keeps the default of true.
		if (!checkType(requestAsync, UNDEFINED))
		{
			reqAsync = Context.toBoolean(requestAsync);
		}
		// Explicit arguments override credentials taken from the URL: undefined keeps the URL's
		// value, null clears it, and any other value is converted to a string.
		if (!checkType(requestUser, UNDEFINED))
		{
			if (checkType(requestUser, NULL))
			{
				reqUser = null;
			}
			else
			{
				reqUser = Context.toString(requestUser);
			}
		}
		if (!checkType(requestPassword, UNDEFINED))
		{
			if (checkType(requestPassword, NULL))
			{
				reqPassword = null;
			}
			else
			{
				reqPassword = Context.toString(requestPassword);
			}
		}
		
		// Resetting through abort can fire DONE for a request still in progress before the handler
		// sees OPENED.
		jsFunction_abort();
		
		sendFlag = false;
		
		this.requestMethod = reqMethod;
		this.requestURL = reqURL;
		this.requestUser = reqUser;
		this.requestPassword = reqPassword;
		this.requestAsync = reqAsync;
		readyStateChange(js_OPENED);
		
	}
	
	public void jsFunction_send(Object requestHeaders, Object requestBody)
	{
		// send works only right after open; once a request completes, readyState is DONE, so a
		// second send fails.
		if (readyState == js_OPENED && !sendFlag)
		{
			// The headers argument must be a script object, since doRequest reads its property
			// ids.
			this.requestHeaders = (Scriptable)requestHeaders;
			this.requestBody = Context.toString(requestBody);
			doRequest();
		}
		else
		{
			throw Context.reportRuntimeError("INVALID_STATE_ERR");
		}
	}
	
	private void doRequest()
	{
		try
		{
			urlConnection = (HttpURLConnection)this.requestURL.openConnection();
			urlConnection.setRequestMethod(requestMethod);
			// The user and password from open or the URL are sent as Basic credentials.
			if (this.requestUser != null)
			{
				String credentials = this.requestUser + ":" + (this.requestPassword == null ? "" : this.requestPassword);
				urlConnection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
			}
			
			// Each property id of the headers object becomes a header, with its value converted by
			// toString; {"Accept": "text/xml"} sets Accept: text/xml.
			for (int c=0; c<this.requestHeaders.getIds().length; c++)
			{
				String key = this.requestHeaders.getIds()[c].toString();
				String value = this.requestHeaders.get(key, this.requestHeaders).toString();
				urlConnection.setRequestProperty(key, value);
			}
			
			urlConnection.setDoInput(true);
			// Only POST writes the body, using the platform default charset; other methods send no
			// body.
			if (requestMethod.equals("POST"))
			{
				// Send data.
				urlConnection.setDoOutput(true);
				Writer outputStreamWriter=new OutputStreamWriter(urlConnection.getOutputStream());
				outputStreamWriter.write(this.requestBody);
				outputStreamWriter.flush();
				outputStreamWriter.close();
			}
			
			// Reading the header fields opens the connection if it is not already open, so a
			// network failure shows up here as an IOException.
			parseResponseHeaders();
			// Both states fire one after the other, before any of the body is read.
			readyStateChange(js_HEADERS_RECEIVED);
			readyStateChange(js_LOADING);
			
			// Read response; HttpURLConnection keeps the body of an error status in its error
			// stream, which is null when there is no body.
			InputStream inputStream = urlConnection.getResponseCode() < 400
					? urlConnection.getInputStream() : urlConnection.getErrorStream();
			responseText = inputStream == null ? "" : readReader(new InputStreamReader(inputStream), 1024);
			readyStateChange(js_DONE);
		}
		catch (IOException e)
		{
			// Any I/O failure becomes a script error named IOException, and readyState stays at
			// the last state it reached.
			throw Context.reportRuntimeError("IOException");
		}
	}
	
	private void parseResponseHeaders()
	{
		// Cleared first so that headers from an earlier request on the same object are not kept.
		this.responseHeaders.clear();
		Map responseMap = urlConnection.getHeaderFields();
		Iterator iterator = responseMap.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = (String)iterator.next();
			// Only the first value of a repeated header is kept.
			String value= ((List)responseMap.get(key)).get(0).toString();
			// status line has no key
			if (key == null)
			{
				parseResponseStatusLine(value);
			}
			else
			{
				this.responseHeaders.put(key, value);
			}
		}
	}
	
	private void parseResponseStatusLine(String responseStatusLine)
	{
		// A whitespace split into at most three parts keeps the reason phrase whole: "HTTP/1.1 404
		// Not Found" gives status 404 and the message "Not Found".
		String[] responseStatusParts = responseStatusLine.split("\\s", 3);
		if (responseStatusParts.length > 1)
		{
			this.responseStatus = Integer.parseInt(responseStatusParts[1]);
		}
		if (responseStatusParts.length > 2)
		{
			this.responseMessage = responseStatusParts[2]; 
		}
	}
	
	/**
	 * Reads to end of stream, doubling the buffer whenever it fills, and closes the reader; with
	 * 1024 chars read, it grows to 2048.
	 */
	private static String readReader(Reader reader, int initialBufferSize) throws IOException
	{
		char[] buffer = new char[initialBufferSize];
		int offset = 0;
		for (;;)
		{
			int n = reader.read(buffer, offset, buffer.length-offset);
			if (n < 0)
			{
				break;
			}
			offset += n;
			// The buffer grows as soon as it is full, which keeps the next read length above zero;
			// a zero-length read would return 0, and the loop would never reach end of stream.
			if (offset == buffer.length)
			{
				char[] tmp = new char[buffer.length * 2];
				System.arraycopy(buffer, 0, tmp, 0, offset);
				buffer = tmp;				
			}
		}
		
		reader.close();
		return new String(buffer, 0, offset);
	}
	
	public String jsGet_responseText()
	{
		return responseText;
	}
	
	public void jsFunction_abort()
	{
		errorFlag = true;
		// Only a request already past OPENED gets a DONE notice; the drop back to UNSENT is set
		// directly and calls no handler.
		if ((readyState==js_OPENED && sendFlag) || readyState==js_HEADERS_RECEIVED || readyState == js_LOADING)
		{
			sendFlag = false;
			readyStateChange(js_DONE);
		}
		readyState = js_UNSENT;
	}

	
	private void readyStateChange()
	{
		// If a handler is set, it is called with this object as both scope and this, and with one
		// undefined value for each parameter it declares.
		if (checkType(onReadyStateChange, NULL))
		{
			return;
		}
		if (checkType(onReadyStateChange, FUNCTION))
		{
			int expArgsCount = onReadyStateChange.getArity();
			Object[] args=new Object[expArgsCount];
			for (int c=0; c<expArgsCount; c++)
			{
				args[c]=Context.getUndefinedValue();
			}
			onReadyStateChange.call(Context.getCurrentContext(), this, this, args);
		}
	}

	
	private void readyStateChange(int readyState)
	{
		// The state is set before the handler runs, so the handler reads the new readyState.
		this.readyState = readyState;
		readyStateChange();
	}
	
	public int jsGet_readyState()
	{
		return readyState;
	}
	
	public NativeFunction jsGet_onreadystatechange()
	{
		return onReadyStateChange;
	}
	
	public void jsSet_onreadystatechange(Object value)
	{
		// Setting null or a value that is not a function leaves any earlier handler in place.
		if (checkType(value, NULL))
		{
			return;
		}
		if (checkType(value, FUNCTION))
		{
			onReadyStateChange = (NativeFunction)value;
		}
	}
	
	public int jsGet_status()
	{
		// Before headers arrive there is no status yet, so reading it raises INVALID_STATE_ERR;
		// statusText does the same.
		if (readyState < js_HEADERS_RECEIVED)
		{
			throw Context.reportRuntimeError("INVALID_STATE_ERR");
		}
		
		return responseStatus;
	}
	
	public Object jsGet_responseHeaders()
	{
		Object[] args={};
		// Each read builds a new String object in the global scope and copies every stored header
		// onto it as a property, giving a fresh snapshot.
		Scriptable result = XSRShell.globalContext.newObject(XSRShell.globalScope, "String", args);
		Iterator iterator=responseHeaders.keySet().iterator();
		while (iterator.hasNext())
		{
			String key = (String)iterator.next();
			Object val = responseHeaders.get(key);
			result.put(key, result, val);
		}
		return result;
	}
	
	public String jsGet_statusText()
	{
		if (readyState < js_HEADERS_RECEIVED)
		{
			throw Context.reportRuntimeError("INVALID_STATE_ERR");
		}
		
		return responseMessage;
	}
}
