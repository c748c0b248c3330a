package com.velledex.web.http;

import com.velledex.apache.commons.IOUtils;
import org.apache.commons.io.LineIterator;
import com.velledex.utilities.StringHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.HttpHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * An HTTP response.
 */
public class HttpResponse extends HttpMessage
{
  /** a constant representing the charset in an HTTP header. */
  private static final String CHARSETTOKEN = "charset=";
  private static final long serialVersionUID = -8292423737427137006L;

  private HttpStatusLine _statusLine;
  
  /**
   * Created lazily by the synchronized addIncrementalData overload. isResponseComplete reads only
   * this field.
   */
  private IncrementalWorkVars incrementalWorkVars;
  
  /**
   * Set to false for HEAD requests. setBody then skips reading, because such responses carry
   * headers only.
   */
  private boolean bodyAllowed = true;
  
  private HttpRequest associatedRequest;

  /**
   * Creates an empty HTTP response.
   */
  public HttpResponse()
  {
    super();
  }

  /**
   * Creates an HTTP response.
   * 
   * @param nStatusCode
   *          the HTTP status code of the response (e.g., 200).
   * @param sReason
   *          the reason supplied by the server along with the status code.
   * @param strHeaders
   *          the headers for the response.
   * @param body
   *          the body of the response.
   * 
   * @throws ParseException
   *           if an error occurs while parsing the headers (the remaining data stream is not
   *           closed).
   */
  public HttpResponse(int nStatusCode, String sReason, String strHeaders, byte[] body)
      throws ParseException
  {
    super(strHeaders, body);
    setStatusLine("HTTP/1.1", nStatusCode, sReason);
  }
  
  /**
   * Will initialize the object such that this body can be handled on an incremental basis.
   */
  public HttpResponse(HttpRequest request)
  {
    bodyAllowed = isBodyAllowed(request);
    associatedRequest = request;
  }
  
  /**
   * Will initialize the object such that this body can be handled on an incremental basis.
   */
  public HttpResponse(HttpRequest request, int nStatusCode, String sReason, String strHeaders, byte[] body)
      throws ParseException 
  {
    super(strHeaders, body);
    bodyAllowed = isBodyAllowed(request);
    associatedRequest = request;
    setStatusLine("HTTP/1.1", nStatusCode, sReason);
  }

  
  /**
   * Parses a file and creates an HTTP response representation of it.
   * 
   * @param cacheFile
   *          the file to parse.
   * 
   * @throws IOException
   *           if an I/O error occurs.
   * @throws ParseException
   *           if the HTTP message cannot be parsed correctly (e.g., headers are not formatted
   *           correctly).
   */
  public HttpResponse(File cacheFile) throws IOException, ParseException
  {
    // Only the status line and headers are read from the file; the body is not loaded. The stream
    // is closed on every path.
    try (InputStream inStream = new BufferedInputStream(new FileInputStream(cacheFile)))
    {
      LineIterator headerIterator = IOUtils.lineIterator(inStream, DEFAULT_CHARSET);

      setStatusLine(headerIterator.nextLine());
      setHeaders(new HttpHeaders(headerIterator));
    }
  }

  /**
   * Creates an HTTP response from specified raw HTTP response.
   * 
   * @param strRaw
   *          the raw HTTP response.
   * 
   * @throws ParseException
   */
  public HttpResponse(String strRaw) throws ParseException
  {
    setHttpResponse(strRaw);
  }
  
  public HttpResponse(String strRaw, Charset charset) throws ParseException
  {
    setHttpResponse(strRaw, charset);
  }

  /**
   * Determines whether or not the request will have a message body returned in the response.
   * 
   * @param request
   *          the request which was sent.
   * 
   * @return <code>true</code> if the request will have a body; <code>false</code> otherwise.
   */
  public static boolean isBodyAllowed(HttpRequest request)
  {
    return !HttpHelper.isHeadRequest(request);
  }

  /**
   * Creates an HTTP response.
   * 
   * @param inData
   *          the data stream for the response.
   * 
   * @throws IOException
   *           if an I/O error occurs (the data stream is not closed).
   * @throws ParseException
   *           if an error occurs while parsing the headers (the remaining data stream is not
   *           closed).
   */
  public HttpResponse(HttpRequest request, InputStream inData) throws IOException, ParseException
  {
    this(request);
    try
    {
      setStatusLine(new String(HttpUtils.readRawLine(inData), DEFAULT_CHARSET));
      setHeaders(inData);
      // A response to HEAD has no body
      if (bodyAllowed)
        setRawBody(inData);
    }
    catch (NullPointerException e)
    {
      // A NullPointerException during parsing is reported as an empty response.
      throw new IOException("empty response");
    }
  }

  /**
   * Sets this HTTP response from the specified raw HTTP response.
   * 
   * @param strRaw
   *          the raw HTTP response.
   * @param charset
   * 
   * @throws ParseException
   */
  public void setHttpResponse(String strRaw, Charset charset) throws ParseException
  {
    // The split stops at the first CRLF. The input must contain one, and everything after it is
    // handed to the header parser.
    String[] parts = strRaw.split("\r\n", 2);

    setStatusLine(parts[0]);
    setHeaders(parts[1], charset);
  }

  /**
   * Sets this HTTP response from the specified raw HTTP response.
   * 
   * @param strRaw
   *          the raw HTTP response.
   * 
   * @throws ParseException
   */
  public void setHttpResponse(String strRaw) throws ParseException
  {
    this.setHttpResponse(strRaw, DEFAULT_CHARSET);
  }

  /**
   * Returns the HTTP status line for this response.
   * 
   * @return the HTTP status line for this response.
   */
  public HttpStatusLine getStatusLine()
  {
    return _statusLine;
  }

  /**
   * Sets the HTTP status line for this response.
   * 
   * @param version
   *          the HTTP version.
   * @param statusCode
   *          the HTTP status code.
   * @param reason
   *          the reason for the status code, or <code>null</code> to get a standardized reason based
   *          upon the status code specified.
   */
  public void setStatusLine(String version, int statusCode, String reason) throws ParseException
  {
    // A null reason is looked up from the status code. An unknown code raises a ParseException
    // whose offset is the status code.
    if (reason == null)
    {
      // try to determine the reason from the status code
      reason = HttpUtils.getStatusText(statusCode, Locale.US);
      if (reason == null)
      {
        throw new ParseException("No reason specified and unable to determine from status code: "
            + statusCode, statusCode);
      }
    }

    _statusLine = new HttpStatusLine(version, statusCode, reason);
  }

  /**
   * Sets the HTTP status line for this response.
   * 
   * @param line
   *          the HTTP status line for this response.
   */
  public void setStatusLine(HttpStatusLine line)
  {
    _statusLine = line;
  }

  /**
   * Sets the HTTP status line for this response.
   * 
   * @param strStatusLine
   *          the HTTP status line for this response string (with trailing CRLF).
   * 
   * @throws ParseException
   */
  public void setStatusLine(String strStatusLine) throws ParseException
  {
    _statusLine = new HttpStatusLine(strStatusLine);

    // Only this overload marks the first line as read, so incremental parsing will skip that
    // stage.
    haveRequestLine = true;
  }

  @Override
  public String toString()
  {
    return _statusLine + super.toString();
  }

  public String getHeadersString()
  {
    // Returns an empty string when the status line or headers are missing.
    String headers = "";
    try
    {
      headers = _statusLine.toString() + getHeaders().toString() + "\r\n";
    }
    catch (NullPointerException ne)
    {

    }
    return headers;
  }


  /**
   * Returns a new HttpResponse with the same headers and the decoded body; the
   * "content-encoding" header is removed, and a "content-length" set to the decoded length, when
   * decoding changed the body length.
   * If a NotFoundException comes from HttpHelper.getHtml, the returned response has only the
   * headers.
   * 
   * @return The HttpResponse with a fully decoded body
   * @throws ParseException 
   */
  public HttpResponse getContentDecodedResponse() throws ParseException, IOException
  {
    // Built from the status line and headers only; the body is set separately below.
    HttpResponse returnResponse = new HttpResponse(this.getHeadersString());
    
    try
    {
      returnResponse.setBody(HttpHelper.getHtml(this).getBytes(StringHelper.CHARSET_UTF_8));
      // A change in length is taken as the sign that the body was decoded. A decoded body of the
      // same length keeps its Content-Encoding header. The body is stored as UTF-8 bytes.
      if(returnResponse.getBody().length != this.getBody().length)
      {
        //This means that the body is being decoded, and the header should be removed
        returnResponse.getHeaders().remove(HttpHeaders.HttpHeaderType.CONTENT_ENCODING);
        if (returnResponse.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH) != null)
          returnResponse.getHeaders().setValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH, Integer.toString(returnResponse.getBody().length));
      }
    }
    catch (NotFoundException e)
    {
      // the returned response keeps only the headers
    }

    return returnResponse;
  }

  /**
   * Falls back to the JVM default charset. The first Content-Type value whose charset is supported
   * wins, and the name is everything after the last "charset=". For example, "text/html;
   * charset=UTF-8" gives UTF-8.
   */
  public Charset getCharset()
  {
    Charset charset = Charset.defaultCharset();
    List<String> contentTypeValues = this.getHeaders().getValues(HttpHeaders.HttpHeaderType.CONTENT_TYPE);

    if (contentTypeValues != null)
    {
      for (String contentType : contentTypeValues)
      {
        if (contentType != null && contentType.contains(CHARSETTOKEN))
        {
          // we got content type header that has charset
          String strCharset = contentType.substring(contentType.lastIndexOf(CHARSETTOKEN)
              + CHARSETTOKEN.length());
          try
          {
            if (strCharset != null && Charset.isSupported(strCharset))
            {
              charset = Charset.forName(strCharset);
              break;
            }
          }
          catch (IllegalArgumentException e)
          {
            // illegal charset name, keep looking
          }
        }
      }
    }
    return charset;
  }
  
  
  /**
   * Synchronized because parsing state lives in this object across calls.
   */
  public synchronized boolean addIncrementalData(InputStream inStream, Logger PRINT,  IncrementalBodyHandlerAPI incrementalBodyHandler, ResponseHandler handler) throws ParseException, IOException
  {
	  if(incrementalWorkVars == null)
		  incrementalWorkVars = new IncrementalWorkVars();
	  
	  return addIncrementalDataImpl(inStream, incrementalWorkVars, PRINT, incrementalBodyHandler, handler);
  }

  /**
   * Feeds a whole byte array, using the default body handler and no ResponseHandler.
   */
  public boolean addIncrementalData(byte[] body) throws ParseException, IOException
  {
    return addIncrementalData(new ByteArrayInputStream(body),
        MoboLogger.INSTANCE.getLogger(HttpResponse.class.getSimpleName()),
        DefaultIncrementalBodyHandler.INSTANCE, null);
  }

  /**
   * The caller owns workVars here, so incrementalWorkVars stays unset and isResponseComplete
   * throws NotFoundException unless the other overload is also used.
   */
  @Deprecated
  public boolean addIncrementalData(InputStream inStream, IncrementalWorkVars workVars,  Logger PRINT, IncrementalBodyHandlerAPI incrementalBodyHandler, ResponseHandler handler) throws ParseException, IOException
  {
	 return addIncrementalDataImpl(inStream, workVars, PRINT, incrementalBodyHandler, handler);
  }
  
  /**
   * Stages run in order: status line, headers, body. A false return means more data is needed, and
   * the next call resumes at the first unfinished stage.
   */
  private boolean addIncrementalDataImpl(InputStream inStream, IncrementalWorkVars workVars,  Logger PRINT, IncrementalBodyHandlerAPI incrementalBodyHandler, ResponseHandler handler) throws ParseException, IOException
  {
	  if(!haveRequestLine)
	  {
		  haveRequestLine = setStatusLineIncremental(inStream, DEFAULT_CHARSET);
		  if(!haveRequestLine)
			  return false;

		  setStatusLine(requestLineFragment);
		  requestLineFragment = "";
		  
		  if(PRINT.isDebugEnabled())
			  PRINT.debug("HttpResponse.addIncrementalData: Request Line: " + this.getStatusLine());
	  }
	  
	  // The handler hears of the headers once, on the call that completes them.
	  boolean headersArrive = !headersComplete;
	  if(!headersComplete)
	  {
		  headersComplete = setHeadersIncremental(inStream);
		  if(!headersComplete)
			  return false;

		  if(PRINT.isDebugEnabled())
			  PRINT.debug("HttpResponse.addIncrementalData: 'Headers Complete' \n ********* Begin Headers *********\n" + this.getHeadersString() + "\n ********* End Headers *********\n");
	  }
	  
	  //If we have all the headers notify the handler and pick up the content length.
	  if(headersComplete)
	  {
	    if(handler != null && headersArrive)
	      handler.onResponseHeaders(this);

	    String contentLengthStr = this.getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH);
      if(contentLengthStr != null)
      {
        try
        {
          int contentLenInt = Integer.parseInt(contentLengthStr);
          workVars.setContentLen(contentLenInt);
                
        }
        catch (NumberFormatException e){}
      }
	  }
    
	  // With no body handler the stream is not read for body data, and completion depends only on
	  // the state already in workVars. A response to HEAD has no body, whatever its headers say.
	  if(!bodyAllowed)
	    workVars.setRequestComplete(true);
	  else if(incrementalBodyHandler != null)
	  {
      workVars = setBodyIncremental(inStream, workVars, PRINT, incrementalBodyHandler);
	  }

    if(workVars.isRequestComplete() && PRINT.isDebugEnabled())
      PRINT.debug("HttpResponse.addIncrementalData: 'Body Complete' ");

    // Fires on every call that finds the body complete, not just the first.
    if (workVars.isRequestComplete() && handler != null)
      handler.onResponseComplete(this, workVars.getBodyLength());

	  
	  return workVars.isRequestComplete();
  }
  
  @Override
  public void setBody(InputStream inData) throws IOException
  {
	  if(bodyAllowed)
	    super.setBody(inData);
  }

  @Override 
  public void setBody(InputStream inData, int len) throws IOException
  {
    if(bodyAllowed)
      super.setBody(inData, len);
  }
  
  /**
   * A 2xx answer to CONNECT is complete as soon as its headers are in, because no body follows.
   * Throws if only the deprecated overload was used.
   */
  public synchronized boolean isResponseComplete() throws NotFoundException
  {
    boolean ret = false;
    
    if(incrementalWorkVars == null)
    {
      throw new NotFoundException("No response parsing state (use new addIncrementalData method)");
    }
    else if( this.associatedRequest != null && this.associatedRequest.getRequestLine() != null && 
              "CONNECT".equals(this.associatedRequest.getRequestLine().getMethod()) &&
              this.isHeadersComplete() && 
              this.getStatusLine().getStatusCode() >= 200 && this.getStatusLine().getStatusCode() < 300 )
    {
      ret = true;
    }
    else
    {
      ret = this.incrementalWorkVars.isRequestComplete();
    }
    
    return ret;
  }
  
  

  /**
   * Stores the components of an HTTP status line.
   */
  public static class HttpStatusLine implements Serializable
  {
    private static final long   serialVersionUID = -6762883784051810861L;

    /**
     * The reason is the rest of the line and may contain spaces. A space after the code is
     * required, so "HTTP/1.1 200 " matches with an empty reason.
     */
    private static final Pattern PATTERN = Pattern.compile("([^\\s]+) ([^\\s]+) (.*)[\\r\\n]*");

    /**
	 * Matches status lines where no reason is returned.
	 */
    private static final Pattern PATTERN_NOREASON = 
    								Pattern.compile("([^\\s]+) ([^\\s]+)[\\r\\n]*");

    private String              _full            = null;

    private final String        _version;

    private final int           _status;

    private final String        _reason;

    /**
     * Constructor.
     */
    public HttpStatusLine(String strStatusLine) throws ParseException
    {
      Matcher matcher = PATTERN.matcher(strStatusLine);
      if (!matcher.matches())
      {
        matcher = PATTERN_NOREASON.matcher(strStatusLine);
        if (!matcher.matches())
        {
          // status line is not formatted correctly
          throw new ParseException("Unable to parse status line: " + strStatusLine, 0);
        }
      }

      // parse status code as an integer we don't need to cleanup resources so it's okay if we
      // throw an exception (let the caller close our resources)
      String reason;
      // The ParseException offset is 1 when reading the version fails and 2 when the status code
      // is not an integer.
      int step = 1;
      try
      {
        _version = matcher.group(1);

        step = 2;

        _status = Integer.parseInt(matcher.group(2));
        reason = "";
      }
      catch (Exception eNum)
      {
        throw new ParseException("Unable to parse status line: " + strStatusLine, step);
      }
      
      try
      {
        // A match from PATTERN_NOREASON has no group 3, so this throws and the reason stays "".
        reason = matcher.group(3);
      }
      catch (IndexOutOfBoundsException e)
      {
    	// There is no Reason attribute present in status line, this is acceptable
      }
      _reason = reason;

      // final check
      if (_status == 0 || _version == null || _reason == null)
      {
        // status line is not formatted correctly
        throw new ParseException("Unable to parse status line: " + strStatusLine, 0);
      }
    }

    /**
     * Constructor.
     */
    public HttpStatusLine(String version, int status, String reason)
    {
      _version = version;
      _status = status;
      _reason = reason;
    }

    public int getStatusCode()
    {
      return _status;
    }

    public String getReasonPhrase()
    {
      return _reason;
    }

    @Override
    public synchronized String toString()
    {
      // Cached on the first call. All fields are final, so the cached text stays valid, and
      // synchronization guards the lazy write.
      if (_full == null)
      {
        _full = _version + " " + _status + " " + _reason + "\r\n";
      }
      return _full;
    }

  }

}
