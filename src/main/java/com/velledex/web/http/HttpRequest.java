/*
 * Models an HTTP request as a request line on top of the headers and body kept by HttpMessage,
 * built either at once from a stream or string, or piece by piece from stream data as it arrives.
 * Incremental parsing runs in a fixed order across calls to addIncrementalData: first the request
 * line, then headers through setHeadersIncremental, then the body through setBodyIncremental. The
 * flags haveRequestLine, headersComplete and bodyComplete record progress between calls. The
 * nested HttpRequestLine parses and rebuilds the first line, keeping both the raw target and a
 * normalized path, and getHeadersStringForProxy uses it to emit an absolute-form line.
 */
package com.velledex.web.http;

import org.apache.commons.lang3.StringEscapeUtils;
import com.velledex.web.net.UrlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class HttpRequest extends HttpMessage implements Cloneable
{
  private static final long serialVersionUID = -2134239317032186488L;

  /**
   * Null until a constructor or setter assigns it, and the no-argument constructor leaves it
   * unset. getHeadersString and setHeadersIncremental dereference it, so it must be set before
   * either is called.
   */
  private HttpRequestLine   _requestLine;
  
  //Indicates the presence of a blank line which would indicate that the 
  //entire HttpHeaders section has been read.
  private boolean headersComplete = false;
  
  @Override
  public boolean isHeadersComplete()
  {
    return headersComplete;
  }

  public void setHeadersComplete(boolean headersComplete)
  {
    this.headersComplete = headersComplete;
  }

  public HttpRequest()
  {
    super();
  }

  public HttpRequest(InputStream inData) throws IOException, ParseException
  {
    // The three reads share one stream position, so they must run in this order: the first raw
    // line, then header lines up to the blank line, then whatever follows as the body.
    setRequestLine(new String(HttpUtils.readRawLine(inData), DEFAULT_CHARSET));
    setHeaders(inData);
    setRawBody(inData);
  }

  public HttpRequest(String method, String uri)
  {
    super();
    setRequestLine(method, uri);
  }

  public HttpRequest(String method, String uri, String strHeaders, byte[] body) throws ParseException
  {
    super(strHeaders, body);
    setRequestLine(method, uri);
  }

  public HttpRequest(String method, String uri, String[] headers) throws ParseException
  {
    super();
    setRequestLine(method, uri);
    setHeaders(headers);
  }

  public HttpRequest(String reqString, boolean escaped) throws ParseException
  {
    super();
    // When escaped is true, Java escapes written as text, such as \r\n, become real characters
    // before the split; the split keeps everything after the first CRLF together as the header
    // block.
    String[] parts = (escaped ? StringEscapeUtils.unescapeJava(reqString) : reqString).split("\r\n", 2);
    setRequestLine(parts[0]);
    setHeaders(parts[1], DEFAULT_CHARSET);
  }

  public HttpRequest(String reqString) throws ParseException
  {
    this(reqString, false);
  }

  public HttpRequestLine getRequestLine()
  {
    return _requestLine;
  }

  public void setRequestLine(String method, String uri)
  {
    _requestLine = new HttpRequestLine(method, uri, "HTTP/1.1");
  }

  public void setRequestLine(String method, String uri, String version)
  {
    _requestLine = new HttpRequestLine(method, uri, version);
  }

  public void setRequestLine(HttpRequestLine requestLine)
  {
    _requestLine = requestLine;
  }

  public void setRequestLine(String strRequestLine) throws ParseException
  {
    _requestLine = new HttpRequestLine(strRequestLine);
  }

  @Override
  public HttpRequest clone()
  {
    return (HttpRequest) super.clone();
  }

  @Override
  public String toString()
  {
    // The request line text already ends in CRLF, so HttpMessage's own text follows it directly.
    return _requestLine + super.toString();
  }

  public String getHeadersString()
  {
    return getHeadersString(false);
  }

  public String getHeadersString(boolean fullUrl)
  {
    // fullUrl chooses between the raw target and its path for the first line; the trailing CRLF
    // adds the blank line that ends the header block.
    return _requestLine.toString(fullUrl) + getHeaders().toString() + "\r\n";
  }

  public String getHeadersStringForProxy()
  {
    HttpRequestLine requestLine = getRequestLine();
    if (requestLine.isFullyQualifiedUrl())
    {
      return getHeadersString(true);
    }
    else
    {
      StringBuilder sb;
      HttpHeaders headers;
      String url;
      sb = new StringBuilder();
      headers = getHeaders();

      url = requestLine.getUri();
      // a relative uri gets the host prepended.
      sb.append(requestLine.getMethod() + " ");
      if (url.startsWith("/"))
      {
        sb.append("http://" + headers.getValue(HttpHeaders.HttpHeaderType.HOST));
      }
      sb.append(url + " " + requestLine.getVersion() + "\r\n");
      sb.append(headers.toString() + "\r\n");

      return sb.toString();
    }
  }

  public static class HttpRequestLine
  {
    public static final Pattern PATTERN = Pattern.compile("([^\\s]+) (.+) (HTTP/\\d\\.\\d)[\\r\\n]*");

    /**
     * Holds the text last built by toString(boolean), and every call overwrites it.
     */
    private String              _full           = null;
    private boolean             fullyQualifiedUrl = false;
    
    /**
     * The target exactly as given, before normalization; toString rebuilds the line from this, not
     * from _uri.
     */
    private String url = null;
    
    private final String        _method;
    private final String        _uri;
    private final String        _version;

    public HttpRequestLine(String strRequestLine) throws ParseException
    {
      Matcher matcher = PATTERN.matcher(strRequestLine);
      if (!matcher.matches())
      {
        throw new ParseException("Unable to parse request line: " + strRequestLine, 0);
      }

      // the step is reported as the error offset if parsing fails
      int step = 1;
      try
      {
        _method = matcher.group(1);
        step = 2;
        url = matcher.group(2);
        // A normalized target not starting with "/" is treated as a full URL, reduced through
        // UrlHelper.hrefToFile and flagged, so _uri holds the reduced form while url keeps the
        // original.
        String regMatch = UrlHelper.normalizeUri(url);
        //Check to see if the url is fully qualified and if it is
        //strip it down to just a file name.
        if (!regMatch.startsWith("/"))
        {
          regMatch = UrlHelper.hrefToFile(regMatch);
          fullyQualifiedUrl = true;
        }
        else
        {
          fullyQualifiedUrl = false;
        }
        
        _uri = regMatch;

        step = 3;
        _version = matcher.group(3);
      }
      catch (Exception eNum)
      {
        // Any failure in the steps above, including one from the URL helpers, is reported with the
        // step reached as the error offset: 1 for the method, 2 for the target, 3 for the version.
        throw new ParseException("Unable to parse request line: " + strRequestLine, step);
      }

      // final check
      if (_method == null || _uri == null || _version == null)
      {
        throw new ParseException("Unable to parse request line: " + strRequestLine, 0);
      }
    }

    /**
     * Applies the same normalization as the parsing constructor but no pattern check, so any
     * method or version string is accepted.
     */
    public HttpRequestLine(String method, String uri, String version)
    {
      _method = method;
      url = uri;
      String normalizedUri = UrlHelper.normalizeUri(uri);

      if (!normalizedUri.startsWith("/"))
      {
        normalizedUri = UrlHelper.hrefToFile(normalizedUri);
        fullyQualifiedUrl = true;
      }
      else
      {
        fullyQualifiedUrl = false;
      }

      _uri = normalizedUri;
      _version = version;
    }

    public String getMethod()
    {
      return _method;
    }

    public String getUri()
    {
      return _uri;
    }
    
    public String getUrl()
    {
      return url;
    }

    public String getVersion()
    {
      return _version;
    }
    
	public boolean isFullyQualifiedUrl() {
		return fullyQualifiedUrl;
	}

    @Override
    public synchronized String toString()
    {
    	return toString(false);
    }
    
    public synchronized String toString(boolean fullUrl)
    {
      try
      {
        URL url2 = new URL(this.url);
        if (url2.getFile().isEmpty() && !fullUrl)
        {
          _full = _method + ' ' + '/' + ' ' + _version + "\r\n";
        }
        else
          _full = _method + ' ' + (fullUrl? this.url: url2.getFile()) + ' ' + _version + "\r\n";
      }
      catch (MalformedURLException e)
      {
        // A target java.net.URL cannot parse, such as a bare "/x" with no scheme, is written back
        // unchanged.
        _full = _method + ' ' + this.url + ' ' + _version + "\r\n";
      }
      
      return _full;
    }
  }

  /**
   * Incrementally reads lines until a blank line signals the headers are all transmitted.
   * 
   * @param inStream
   *          the stream to read the headers from.
   * @return true if the headers are complete, false otherwise
   */
  @Override
  public boolean setHeadersIncremental(InputStream inStream) throws IOException, ParseException
  {
    // The request line must already be set, because its method decides whether the fast path is
    // tried.
    String sMethod = _requestLine.getMethod();
    boolean pieceMealRequired = true;
    if ((_headers == null) && (sMethod.equals("GET")))
    {
      // The fast path runs only for a GET whose headers have not started: if all bytes available
      // now end in a blank line, the whole block is parsed in one go.
      int streamLen = inStream.available();

      //The stream must end with a blank line (CRLF CRLF) for the whole
      //headers block to be read at once, so check the last 4 characters.
      if (streamLen >= 4)
      {
        // mark, skip and reset peek at the last four bytes without consuming them, so the stream
        // must support mark.
        inStream.mark(streamLen);

        inStream.skip(streamLen - 4);
        int pass = 0;
        // pass counts LF bytes and ignores CR, and any other byte resets it to 0. So "\r\n\r\n" or
        // "ab\n\n" end with pass 2, while "a\r\nb" ends with 0.
        for (int i = 0; i < 4; i++)
        {
          int x = inStream.read();
          if (x == '\n')
          {
            pass++;
          }
          else if (x != '\r')
          {
            pass = 0;
          }
        }
        inStream.reset();

        if (pass == 2)
        {
          // Because the available block ends at the blank line, reading all of it takes in exactly
          // the header lines.
          byte[] pieceMeal = new byte[streamLen];
          inStream.read(pieceMeal);
          String headersString = new String(pieceMeal, DEFAULT_CHARSET);

          _headers = new HttpHeaders();
          _headers.addHeaders(headersString);
          pieceMealRequired = false;
        }
      }
    }

    if (pieceMealRequired)
    {
      // The headers require line by line processing.
      if (_headers == null)
        _headers = new HttpHeaders();

      // lineBuffer carries a partial line between calls. addHeadersIncremental returns true once
      // the blank line arrives, so this method returns false while more header lines are still
      // needed.
      pieceMealRequired = !_headers.addHeadersIncremental(inStream, DEFAULT_CHARSET, lineBuffer);
    }
    return !pieceMealRequired;
  }

  /**
   * Reads the request line, the headers and the body from the stream as far as the data allows.
   * @param inStream
   * @param workVars
   * @param PRINT
   * @param incrementalBodyHandler
   * @return true if the request is complete
   * @throws ParseException
   * @throws IOException
   */
  public boolean addIncrementalData(InputStream inStream, IncrementalWorkVars workVars,  Logger PRINT, IncrementalBodyHandlerAPI incrementalBodyHandler) throws ParseException, IOException
  {
	  boolean streamDataRemaining = true;
	  if(!haveRequestLine)
	  {
		  // setStatusLineIncremental collects text into requestLineFragment across calls and
		  // returns true only when the full line has arrived; the fragment is then parsed and
		  // cleared.
		  haveRequestLine = setStatusLineIncremental(inStream, DEFAULT_CHARSET);
		  if(haveRequestLine)
		  {
			  setRequestLine(requestLineFragment);
			  requestLineFragment = "";
			  
			  if(PRINT.isDebugEnabled())
				  PRINT.debug("HttpRequest.addIncrementalData: Request Line: " + this.getRequestLine());
		  }
		  else
			  streamDataRemaining = false;
		  
	  }
	  
	  // A false streamDataRemaining means this call ran out of data, so the later phases wait for
	  // the next call.
	  if((streamDataRemaining) && (!headersComplete))
	  {
		  headersComplete = setHeadersIncremental(inStream);
		  if(headersComplete)
		  {
			  if(PRINT.isDebugEnabled())
			  {
				  PRINT.debug("url: {}", _requestLine._uri);
				  PRINT.debug("addIncrementalData: Headers complete: " + this.getHeadersString());
			  }
		  }
		  else
			  streamDataRemaining = false;
	  }
	  
	  //If we have all the headers call the body handler
	  if((streamDataRemaining))
	  {
		  IncrementalWorkVars bodyWorkVars = setBodyIncremental(inStream, workVars, PRINT, incrementalBodyHandler);
		  // From here the flag means the request is complete, and that is what the method returns.
		  streamDataRemaining = bodyWorkVars.isRequestComplete();
		  // Once a chunked body is complete, the headers are rewritten to describe a plain body:
		  // Transfer-Encoding is dropped and Content-Length is set to the body length held in the
		  // work vars.
		  if((streamDataRemaining)  && (bodyWorkVars.isChunked()))
		  {
			 //Remove the 'Transfer-Encoding' header
			  getHeaders().remove(HttpHeaders.HttpHeaderType.TRANSFER_ENCODING);
			  
			  if(PRINT.isDebugEnabled())
				  PRINT.debug("HttpRequest.addIncrementalData: 'Removed the Transfer-Encoding header'");
				  
			  //Add or replace the 'Content-Length' header with the correct content length
			  getHeaders().setValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH, Integer.toString(bodyWorkVars.getBodyLength()));
		  }
	  }
	  
	  return streamDataRemaining;
  }

  /**
   * Clears only the progress flags so parsing starts over; the request line, headers, fragment and
   * any body already stored stay in place.
   */
  public void reset()
  {
    bodyComplete = false;
    headersComplete = false;
    haveRequestLine = false;
  }
}
