package com.velledex.web.http;

import com.velledex.apache.commons.IOUtils;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.HttpHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

import org.slf4j.Logger;

/**
 * HttpMessage - abstract base class for HttpRequests and HttpResponses
 * 
 */
public abstract class HttpMessage implements Cloneable, Serializable
{
	private static final long serialVersionUID = 3600560687983046825L;

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(HttpMessage.class.getName());

    private static final int CRLF_TO_CONSUME = 1; // this is for chunk processing to make sure we consume the CR and/or LF following the chunkLength
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    public static final Charset DEFAULT_CHARSET = HttpHeaders.DEFAULT_CHARSET;
    public static final String DEFAULT_VERSION = "HTTP/1.1";
    public static final String DEFAULT_CHARSET_BODY = "ISO-8859-1"; // ISO-8859-1 (ISO Latin character set 1)
    private static Charset DEFAULT_CHARSETOBJ_BODY = null;
    
    // Default to ISO-8859-1 if supported
    static {
        try { DEFAULT_CHARSETOBJ_BODY = Charset.forName(DEFAULT_CHARSET_BODY); } 
        catch (Exception e1){ 
            try{ DEFAULT_CHARSETOBJ_BODY = DEFAULT_CHARSET; } 
            catch (Exception e2){ 
                DEFAULT_CHARSETOBJ_BODY = Charset.defaultCharset(); 
            } 
        }
    }
    
    private ByteArrayOutputStream buf;
    protected HttpHeaders _headers;
    protected byte[] _body;
    protected MultiPartBody multiPartBody = null;
    public static final int MAX_BODYSTRING_LENGTH = (5 * 1024 * 1024);
    
    // Chunk processing
    
    protected boolean haveRequestLine = false;
    protected String requestLineFragment = "";
    protected String lastLineFragment = "";
    protected ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
    protected boolean headersComplete = false;
    protected boolean bodyComplete = false;
    
    // Length of the status/request line, which is not counted in _headers
    private int rawStatusLength;
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors and initialization
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * HttpMessage()
     */
    public HttpMessage()
    {
    	setHeaders(new HttpHeaders());
    }
    
    // Constructors
    /**
     * HttpMessage(inputStream)
     */
    public HttpMessage(InputStream inputStream) throws IOException, ParseException
    {
        setHeaders(inputStream);
        setRawBody(inputStream);
    }
    
    /**
     * HttpMessage(headerStr, bodyBytes)
     */
    public HttpMessage(String headerStr, byte[] bodyBytes) throws ParseException
    {
          setHeaders(headerStr);
          setBody(bodyBytes);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Static methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
	 * Charset from the Content-Type header, or the default body charset.
	 */
	public static Charset getCharset(HttpHeaders headers) {
		List<String> contentTypeCharsets = headers.getSubValues(HttpHeaders.HttpHeaderType.CONTENT_TYPE, "charset");
        Charset charset = DEFAULT_CHARSETOBJ_BODY;
		if (contentTypeCharsets.size() == 1) {
			try {
				charset = Charset.forName(contentTypeCharsets.get(0));
			} catch (RuntimeException e) {
			}
		}
	    
		return charset;
	}
    /**
     *  bodyString()
     */
    public static String bodyToString(byte[] body) {
		int length = Math.min(body.length, MAX_BODYSTRING_LENGTH);
		return new String(body, 0, length, DEFAULT_CHARSET); // horrible messages can be truncated
    }

    public static String bodyToString(byte[] body, Charset charset) {
		int length = Math.min(body.length, MAX_BODYSTRING_LENGTH);
        return new String(body, 0, length, charset); // horrible messages can be truncated
    }
  
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Header variables getters and setters
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * HttpMessage::getHeaders - getter for HttpHeaders (full headers)
     */
    public HttpHeaders getHeaders()
    { 
        return _headers;
    }
    /**
     * HttpMessage::setHeaders
     */
    public void setHeaders(HttpHeaders httpHeaders)
    {
        _headers = httpHeaders;
    }
    /**
     * HttpMessage::setHeaders
     */
    public void setHeaders(String headerStr) throws ParseException
    {
        setHeaders(headerStr, DEFAULT_CHARSET);
    }
    /**
     * HttpMessagesetHeaders
     */
    public void setHeaders(String[] headerLines) throws ParseException{
    	if(headerLines==null){
    		_headers = new HttpHeaders();
    		return;
    	}
    	_headers = new HttpHeaders(headerLines);
    }
    
    /**
     * HttpMessage::setHeaders(headerStr, charset)
     */
    public void setHeaders(String headerStr, Charset charset) throws ParseException{
    	if(headerStr == null){
            _headers = new HttpHeaders();
    	}else{
            _headers = new HttpHeaders(headerStr, charset);
    	}
    }
    /**
     * HttpMessage::setHeaders(InputStream)
     */
    public void setHeaders(InputStream inputStream) throws IOException, ParseException
    {
        _headers = new HttpHeaders(inputStream, DEFAULT_CHARSET);
    }
    
    /**
     * HttpMessage::setHeadersIncremental
     * @param inputStream
     * @return false if not complete
     * @throws IOException
     * @throws ParseException
     */
    public boolean setHeadersIncremental(InputStream inputStream) throws IOException, ParseException{
    	if(_headers==null){
    		_headers = new HttpHeaders();
    	}
        return _headers.addHeadersIncremental(inputStream, DEFAULT_CHARSET, lineBuffer);
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Body getters and setters
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * HttpMessage::getBody
     */
    public byte[] getBody()
    {
        DebugHelper.assertTrue(multiPartBody==null);
        if(_body==null) {
			if(buf==null){
				_body = new byte[0];
    		}else {
				_body = buf.toByteArray();
				buf = null;
			}
        }
        return _body;
    }
    
    public InputStream getBodyStream() throws NotFoundException
    {
    	//TODO support streaming body
        DebugHelper.assertTrue(multiPartBody==null);
        if(_body==null) {
            throw new NotFoundException("No body");
        }
        return new BufferedInputStream(new ByteArrayInputStream(_body));
    }
    /**
     * HttpMessage::getBodyString
     */
    public String getBodyString()
    {
        DebugHelper.assertTrue(multiPartBody==null);
        if(_body==null){
        	return null;
        }
        return bodyToString(_body, getCharset(_headers));
    }
    
    
    /**
     * HttpMessage::getBodyString(charsetName)
     */
    public String getBodyString(String charsetName)
    {
    	DebugHelper.assertTrue(multiPartBody==null);
    	if(_body==null){
    		return null;
    	}
        return bodyToString(_body, Charset.forName(charsetName));
    }
    
    /**
     * HttpMessage::setBody(bodyBytes)
     */
    public void setBody(byte[] bodyBytes){
        DebugHelper.assertTrue(multiPartBody==null);
        _body = bodyBytes;
    }
    
    /**
     * isNoBodyExpectedMethod
     */
    private static boolean isNoBodyExpectedMethod(String method) {
    	return method.equals("GET") || method.equals("HEAD") || method.equals("DELETE");
    }
    
    /**
     * HttpMessage::setBody(InputStream)
     */
    public void setBody(InputStream bodyStream) throws IOException
    {
       DebugHelper.assertTrue(multiPartBody==null);
       int contentLength = -1;
       try{ 
            contentLength = HttpHelper.getContentLength(_headers);
       }catch(NotFoundException ne){
    	   // No Content-Length: a response reads until EOF, a request has no body
       }
       if (this instanceof HttpResponse) {
           // Handle those 204 types
    	   HttpResponse httpResponse = (HttpResponse)this;
    	   int responseCode = httpResponse.getStatusLine().getStatusCode();
    	   if(isNoBodyExpectedStatusCode(responseCode)) {
    		   contentLength=0;
    	   }
       } else if (this instanceof HttpRequest) {
           HttpRequest httpRequest = (HttpRequest)this;
           HttpRequest.HttpRequestLine requestLine = httpRequest.getRequestLine();    		   
    	   String method = requestLine.getMethod();
    	   if(isNoBodyExpectedMethod(method) || contentLength == -1) {
    		   contentLength=0;
    	   }
       }  
       if(contentLength!=0){
           if(contentLength>0){
               int bufSize = Math.min(contentLength, 8192);
               ByteArrayOutputStream received = new ByteArrayOutputStream(bufSize);
               byte[] buf = new byte[bufSize];
               int totalRead = 0;
               while(totalRead < contentLength){
                   int lastRead = bodyStream.read(buf, 0, Math.min(buf.length, contentLength-totalRead));
                   if(lastRead == -1){
                	   break;
                   }
                   received.write(buf, 0, lastRead);
                   totalRead+=lastRead;
               }
               if(totalRead==0){
            	   LOGGER.warn("setBody - reading InputStream - expected={}, read={}", contentLength, totalRead);
         	       throw new IOException("No data received but contentLength=" + contentLength);
               }
               this._body = received.toByteArray();
           }else{
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               while(true) {
                   int eachByte = bodyStream.read();
                   if(eachByte==-1) break;
                   baos.write(eachByte);
               }
               this._body = baos.toByteArray();
           } 
       }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Incremental Processing - SocketChannelListener
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Reads the body of a raw message whose headers were just read from the stream: a chunked body
     * through the chunk decoder, any other as setBody(InputStream) does. setBody itself takes a
     * body as it comes, as from HttpURLConnection, which has decoded it already.
     */
    protected void setRawBody(InputStream inputStream) throws IOException
    {
        if (isBodyChunked())
            setBodyIncremental(inputStream, new IncrementalWorkVars(), LOGGER, DefaultIncrementalBodyHandler.INSTANCE);
        else
            setBody(inputStream);
    }

    /**
     * HttpMessage::setBodyIncremental
     * Purpose: handle incremental reading of Body content, both chunked and not-chunked
     * @param inputStream
     * @param _incrementalWorkVars
     * @return IncrementalWorkVars optionally updated variables
     * @throws IOException
     */
    public IncrementalWorkVars setBodyIncremental(InputStream inputStream, IncrementalWorkVars _incrementalWorkVars, Logger logger, IncrementalBodyHandlerAPI incrementalBodyHandlerAPI) throws IOException{
    	DebugHelper.assertTrue(multiPartBody==null);
        _incrementalWorkVars.setInputHasRemaining(true);

    	// -------------------------------------------------------------------------------------------------
        // Get and/or set Content-Length and isChunked (from headers)
        // -------------------------------------------------------------------------------------------------
        if(_incrementalWorkVars.isChunked()==null) {	
        	_incrementalWorkVars.setContentLen(-2);	
	    	try{ 
	    	    _incrementalWorkVars.setContentLen(HttpHelper.getContentLength(getHeaders())); 
	    	}catch(NotFoundException ne){
	    	    // No Content-Length: if this is a response, check for a Status Code that indicates there should not be a body
	    	    if (this instanceof HttpResponse) {
	    	        HttpResponse httpResponse = (HttpResponse) this;
	    	        if (isNoBodyExpectedStatusCode(httpResponse.getStatusLine().getStatusCode())) {
	    	            _incrementalWorkVars.setContentLen(0);
	    	        }
	    	    }
	    	}
	    	// Response Overrides: responses to HEAD have no body
	    	if(incrementalBodyHandlerAPI.getHttpRequest()!=null && incrementalBodyHandlerAPI.getHttpRequest().getRequestLine().getMethod().equals("HEAD")){
	    		_incrementalWorkVars.setContentLen(0);
	    	}
	    	
	    	// Request Overrides: GET and HEAD messages can not have a body
	    	if(this instanceof HttpRequest){
	    		HttpRequest request = (HttpRequest)this;
	    		if(request.getRequestLine()!=null && request.getRequestLine().getMethod()!=null){
	    			String method = request.getRequestLine().getMethod();
	    			if(method.equals("GET") || method.equals("HEAD")){
						_incrementalWorkVars.setContentLen(0);
					}
	    		}
	    	}
	    	_incrementalWorkVars.setChunked(isBodyChunked());           	    
	    	if(logger.isDebugEnabled()){
	    		logger.debug("setBodyIncremental - Content-Length: "+_incrementalWorkVars.getContentLen()+" isChunked: "+_incrementalWorkVars.isChunked());
	    	}
	    	if(_incrementalWorkVars.getContentLen()== 0 && !_incrementalWorkVars.isChunked()){
	        	if(logger.isDebugEnabled()){
	        		logger.debug("setBodyIncremental - No body expected ");
	        	}
	        	_incrementalWorkVars.setRequestComplete(true);
	    		return _incrementalWorkVars;
	    	}
        }
    	
        // A complete body stays as it is: later calls read no more of it.
        if(_incrementalWorkVars.isRequestComplete()){
            return _incrementalWorkVars;
        }

    	// -------------------------------------------------------------------------------------------------
    	// Reading begins here
        // -------------------------------------------------------------------------------------------------
    	int lastRead = 0;
    	if(buf==null){
			buf = new ByteArrayOutputStream();
			lastRead=0;
   		}else{
			lastRead = buf.size();
		}
        
        // -------------------------------------------------------------------------------------------------
        // Chunked
        // -------------------------------------------------------------------------------------------------
        if(_incrementalWorkVars.isChunked()){   

			while (true) { // for as long as we get good data
    			// First, check if we need to get a chunk length
    			if(_incrementalWorkVars.getChunkLength()==-1){
    				logger.debug("Need chunk length");
    				while (true) { // for as long as we have data get chunk length

    					int eachByte = inputStream.read();
    					if(eachByte==-1){
    						_incrementalWorkVars.setInputHasRemaining(false);
    						break;
    					}
    					if(_incrementalWorkVars.isSkipCRLF() && ((eachByte==10) || (eachByte==13))){
    						continue; // consumes chars till we get to real data
    					}
    					_incrementalWorkVars.setSkipCRLF(false);
    					if(eachByte==13){
    						_incrementalWorkVars.setSkipCRLF(true);
    						_incrementalWorkVars.setCrlfConsumed(0);
    						
    						if((_incrementalWorkVars.getChunkBuilder().length()==0)){
    							_incrementalWorkVars.setRequestComplete(true);
    					    	if(logger.isDebugEnabled()){
    					    		logger.debug("setBodyIncremental - request complete: Chunked found closing chunk");
    					    	}
    							break; // got true end
    						}else{
    							// A chunk extension after ';' is not part of the size
    							String chunkSizeText = _incrementalWorkVars.getChunkBuilder().toString().toUpperCase().split(";")[0].trim();
    							_incrementalWorkVars.getChunkBuilder().setLength(0);
    	
    							try {
    								_incrementalWorkVars.setChunkLength(Integer.parseInt(chunkSizeText, 16));
    							} catch (NumberFormatException ne) {
    								logger.error("Error parsing chunk header: " + chunkSizeText, ne);
    								_incrementalWorkVars.setChunkLength(0);
    							}
    							if(logger.isDebugEnabled()) logger.debug("Chunk length=" + _incrementalWorkVars.getChunkLength());
    							_incrementalWorkVars.setChunkConsumed(0);
    							break;
    						}
    					}else{
    						_incrementalWorkVars.getChunkBuilder().append((char)eachByte);
    					}
    				} // end getting chunk length
    			} // end need chunk length
    			
    			// Second, is request complete?  Do we have data?  Do we have chunk length?
    			if((!_incrementalWorkVars.isRequestComplete()) && (_incrementalWorkVars.isInputHasRemaining()) && (_incrementalWorkVars.getChunkLength()!=-1)){
    				// Third, read incrementally
                    // -------------------------------------
                    // read the data
                	// Look for chunkLen == 0
                    // -------------------------------------
                	int bytesRead = 0;
                	// We know we have have chunk length, so lets read data until we hit it!
                	while(true) { // for as long as we have data in this chunk
                		int eachByte = inputStream.read();
                		if(eachByte==-1){
                			if(logger.isDebugEnabled()) logger.debug("Read EOF: last={} consumed={}", bytesRead, eachByte);
                    		_incrementalWorkVars.setInputHasRemaining(false);
                    		break;
                		}

						if(_incrementalWorkVars.isSkipCRLF() && _incrementalWorkVars.getCrlfConsumed()<CRLF_TO_CONSUME && ((eachByte==10) || (eachByte==13))){
	    					_incrementalWorkVars.incrementCrlfConsumed();
	    					if(_incrementalWorkVars.getCrlfConsumed()>=CRLF_TO_CONSUME && _incrementalWorkVars.getChunkLength()==0){
	    						_incrementalWorkVars.setRequestComplete(true);
	    				    	if(logger.isDebugEnabled()){
	    				    		logger.debug("setBodyIncremental - request complete: Chunked found chunk length = 0");
	    				    	}
	    				    	break;
	    					}
	    					continue;
						}
						
						// read data
						_incrementalWorkVars.setSkipCRLF(false);
						buf.write(eachByte);
						_incrementalWorkVars.incrementChunkConsumer();
						++bytesRead;
						// hit end of chunk
	    				if(_incrementalWorkVars.getChunkConsumed()==_incrementalWorkVars.getChunkLength()){
	    					if(logger.isDebugEnabled()) logger.debug("Done reading chunk {}, chunkLength={}", _incrementalWorkVars.getChunkNumber(), _incrementalWorkVars.getChunkLength());
	    					_incrementalWorkVars.incrementChunkNumber();
	    					_incrementalWorkVars.incrementBodyLength(_incrementalWorkVars.getChunkLength());
	    					_incrementalWorkVars.setSkipCRLF(true);
	    					_incrementalWorkVars.setChunkLength(-1);
	    					break;
	    				}
    			    }
            		// There is no more ready data this time around, but we're not done yet, just need to come back for more
					if(!_incrementalWorkVars.isInputHasRemaining()){
						return _incrementalWorkVars;
					}
				}else{
					break;
				}
			}
			logger.debug("Read body complete");
			if(_incrementalWorkVars.isRequestComplete()){
				// Kept as for a plain body, so the body getters and toString show it.
				_body = buf.toByteArray();
				buf = null;
			}
			return _incrementalWorkVars;
    	}
    	// -------------------------------------------------------------------------------------------------
    	// Not chunked
        // -------------------------------------------------------------------------------------------------
    	// read up to Content-Length, or until EOF if there is none
    	if(incrementalBodyHandlerAPI.beforeReadBodyNotChunked(_incrementalWorkVars)){
	    	while((_incrementalWorkVars.getContentLen()==-2) || (lastRead<_incrementalWorkVars.getContentLen())) {
	            int eachByte = inputStream.read();
	            if(eachByte==-1) break;
	            buf.write(eachByte);
	            ++lastRead;
	    	}
	    	_incrementalWorkVars.setBodyLength(lastRead);
    	}else{
    		_incrementalWorkVars.incrementBodyLength(incrementalBodyHandlerAPI.readBodyNotChunked(inputStream, logger));
            lastRead = _incrementalWorkVars.getBodyLength();
    	}
    	
    	
    	// Equals: 0 or EOF with at least 1 read 
		// > : want all we can get
		// < : want some more
		// ContentLen -2 means no Content-Length header was supplied
    	_incrementalWorkVars.setInputHasRemaining(false);
    	if((_incrementalWorkVars.getContentLen()<=0) && (lastRead==0)) {// we read most of what we think we should have, request is complete
        	if(logger.isDebugEnabled()){
        		logger.debug("setBodyIncremental - request complete: ContentLen() <= 0 &&  buf.size() == 0");
        	}
    		_incrementalWorkVars.setRequestComplete(true);
        	buf = null;
    	}else if(_incrementalWorkVars.getContentLen()==(lastRead)) {// we read most of what we think we should have, request is complete
        	if(logger.isDebugEnabled()){
        		logger.debug("setBodyIncremental - request complete: getContentLen() == buf.size()");
        	}
    		_body = buf.toByteArray();
        	buf = null;
    		_incrementalWorkVars.setRequestComplete(true);
    	}else{ // more input to process
        	if(logger.isDebugEnabled()){
            	logger.debug("setBodyIncremental - not-chunked waiting for more body...");
        	}
    	}
        return _incrementalWorkVars;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Incremental Processing
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * HttpMessage::setBody(ByteBuffer)
     */
    public void setBody(ByteBuffer bodyBuffer, int off, int len){
        DebugHelper.assertTrue(multiPartBody==null);
        _body = null;
        if(len>0){
	        _body = new byte[len];
	        try{
	            // The body is the len bytes from index off of the buffer
	            bodyBuffer.position(off);
	            bodyBuffer.get(_body, 0, len);
	        }catch(BufferUnderflowException e) {
	            _body = null;
	            throw e;
	        }catch(IndexOutOfBoundsException e) {
	            _body = null;
	            throw e;
	        }
        }
    }
    
    /**
     * HttpMessage::setBody(InputStream)
     * Note: ASSUMES NO Transfer-Encoding: chunked
     */
    public void setBody(InputStream bodyStream, int len) throws IOException
    {
        DebugHelper.assertTrue(multiPartBody==null);
        _body = null;
        if(len>0){
        	_body = new byte[len];
        	// A stream may hand the body over in several reads
        	IOUtils.readFully(bodyStream, _body);
        }
    }

    /**
     * HttpMessage::setBody
     */
    public void setBody(String bodyString)
    {
        DebugHelper.assertTrue(multiPartBody==null);
        _body = bodyString.getBytes(getCharset(_headers));
    }
    /**
     * HttpMessage::setBody
     */
    public void setBody(String bodyString, Charset cs){
    	DebugHelper.assertTrue(multiPartBody==null);
    	_body = bodyString.getBytes(cs);
    }
    
    /**
     * HttpMessage::setMultiPartBody
     */
    public void setMultiPartBody(MultiPartBody multiPartBody){
        DebugHelper.assertTrue(_body==null);
        this.multiPartBody = multiPartBody;
    }
    
    public boolean hasMultiPartBody(){
        return multiPartBody!=null;
    }

    /**
     * HttpMessage::writeMultiPartBody
     */
    public void writeMultiPartBody(OutputStream outputStream) throws IOException
    {
        DebugHelper.assertTrue(_body==null);
        multiPartBody.writeToStream(outputStream);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Miscellaneous Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * HttpMessage::clone
     */
    @Override
    public HttpMessage clone()
    {
        try{
        	return (HttpMessage)super.clone();
        }catch(CloneNotSupportedException e){
        	throw new AssertionError();  // Can't happen
        }
    }
    
    /**
     * HttpMessage::toString
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(_headers.toString());
        sb.append("\r\n");
        if(_body!=null){
            sb.append(getBodyString());
        }
        return sb.toString();
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Chunk processor support
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
    public boolean isHaveRequestLine() { return haveRequestLine; }
    public boolean isHeadersComplete() { return headersComplete; }
    public boolean isBodyComplete() { return bodyComplete; }
    
    public boolean isBodyChunked() {
    	return isBodyChunked(getHeaders());
    }
    
    public static boolean isBodyChunked(HttpHeaders headers) {
    	String transferEncoding = headers.getHeaderLine(HttpHeaders.HttpHeaderType.TRANSFER_ENCODING);
        return ((transferEncoding !=null) && transferEncoding.contains("chunked")) ? true: false;        
    }
    
    /**
     * HttpMessage::setStatusLineIncremental
     * @param inputStream
     * @param charset
     * @return true once the first line is complete, false if the input ran out first
     * @throws IOException
     * @throws ParseException
     */
    public boolean setStatusLineIncremental(InputStream inputStream, Charset charset) throws ParseException, IOException
    {
    	Boolean retVal = null;
		while (retVal == null) { // for as long as we get good data
			int eachByte = inputStream.read();
			if (eachByte < 0) {
				retVal = false; // not complete error
				break;
			}
			lineBuffer.write(eachByte);
			if (eachByte == '\n') { // end of line, returns true if success, otherwise false and continue to outer while
				// first response line
				if (eachByte != '\n') {
					retVal = false;
				} else {
					requestLineFragment = new String(lineBuffer.toByteArray(), charset);
					// Factor in the first line length that is outside _headers
					rawStatusLength = lineBuffer.size();
					retVal = true;
					lineBuffer.reset();
				}

			}
		}
		return retVal;
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Chunk processor support
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
	/**
	 * Better RawHeader processing
	 */
    public int getRawHeadersLength() {
			return rawStatusLength + (_headers!=null ? _headers.getRawLength() : 0);
	}
	
	/**
	 * Status codes that never carry a body
	 */
	private static boolean isNoBodyExpectedStatusCode(int statusCode) {
		return (statusCode == 204 || statusCode == 304 || (statusCode >= 100 && statusCode < 200));
	}
}
