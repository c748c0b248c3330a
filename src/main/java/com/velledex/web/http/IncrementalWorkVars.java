/*
 * Holds the mutable progress state for incremental HTTP message handling: buffer size, completion
 * flags, Content-Length, CRLF skipping, chunk counters and buffers, header and body progress.
 * Every field is reached only through getters, setters and a few increment helpers, and no method
 * is synchronized, so callers decide the order of updates and whether an instance is shared
 * between steps.
 */
package com.velledex.web.http;

import java.nio.ByteBuffer;

public class IncrementalWorkVars {

	// general
	private int bufferSize = 0;
	private boolean requestComplete = false;
	private boolean requestProcessed = false;
	
	// Content-Length 
	private int contentLen = -1;
	
	// looking for CRLF
	private boolean skipCRLF = false;
	/**
	 * Starts true, unlike the other flags, so input counts as having bytes left until a caller
	 * clears it.
	 */
	private boolean inputHasRemaining = true;
	
	// chunk reading vars
	private int chunkLength = -1;
	private int chunkNumber = 0;
	private int chunkConsumed = 0;
	private ByteBuffer chunkBuffer = null;
	/**
	 * A Boolean rather than a boolean, so null can mean that chunking is not decided yet; it stays
	 * null until setChunked is called.
	 */
	private Boolean chunked = null;
	/**
	 * Created lazily by the first setChunked call, so getChunkBuilder returns null before then.
	 */
	private StringBuilder chunkBuilder = null;
	private byte[] chunk;
	
	// Buffers - set externally by handler
	private ByteBuffer buffer = null; 
	/**
	 * Starts at -1, like contentLen and chunkLength, so an unset value can be told apart from a
	 * real count of zero.
	 */
	private int bytesWritten = -1;
	private int headerRemaining = 0;
	
	// body vars
	private boolean bodyStarted = false;
	private int bodyLength = 0;
	private int crlfConsumed = 0; 

	public int getCrlfConsumed() {
		return crlfConsumed;
	}

	public void setCrlfConsumed(int crlfConsumed) {
		this.crlfConsumed = crlfConsumed;
	}
	
	/**
	 * Adds one per call; setCrlfConsumed is the only way to reset or jump the count.
	 */
	public void incrementCrlfConsumed() {
		this.crlfConsumed++;
	}

	public boolean isRequestProcessed() {
		return requestProcessed;
	}

	public void setRequestProcessed(boolean requestProcessed) {
		this.requestProcessed = requestProcessed;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	
	public boolean isRequestComplete() {
		return requestComplete;
	}

	public void setRequestComplete(boolean requestComplete) {
		this.requestComplete = requestComplete;
	}
	
	public int getContentLen() {
		return contentLen;
	}

	public void setContentLen(int contentLen) {
		this.contentLen = contentLen;
	}

	public boolean isSkipCRLF() {
		return skipCRLF;
	}

	public void setSkipCRLF(boolean skipCRLF) {
		this.skipCRLF = skipCRLF;
	}

	public int getChunkLength() {
		return chunkLength;
	}

	public void setChunkLength(int chunkLength) {
		this.chunkLength = chunkLength;
	}

	public int getChunkConsumed() {
		return chunkConsumed;
	}

	public void setChunkConsumed(int chunkConsumed) {
		this.chunkConsumed = chunkConsumed;
	}

	/**
	 * Despite its name, this raises chunkConsumed by one.
	 */
	public void incrementChunkConsumer() {
		this.chunkConsumed++;
	}

	/**
	 * May return null before setChunked runs, and unboxing that null in a boolean test throws
	 * NullPointerException.
	 */
	public Boolean isChunked() {
		return chunked;
	}

	/**
	 * The builder is created only if absent, so repeated calls keep the same builder and its
	 * contents; passing null still creates it.
	 */
	public void setChunked(Boolean chunked) {
		this.chunked = chunked;
		if (this.chunkBuilder == null) {
			this.chunkBuilder = new StringBuilder();
		}
	}
	
	public ByteBuffer getChunkBuffer() {
		return chunkBuffer;
	}

	public void setChunkBuffer(ByteBuffer chunkBuffer) {
		this.chunkBuffer = chunkBuffer;
	}

	public StringBuilder getChunkBuilder() {
		return chunkBuilder;
	}
	
	public boolean isInputHasRemaining() {
		return inputHasRemaining;
	}

	public void setInputHasRemaining(boolean inputHasRemaining) {
		this.inputHasRemaining = inputHasRemaining;
	}

	public int getBytesWritten() {
		return bytesWritten;
	}

	public void setBytesWritten(int bytesWritten) {
		this.bytesWritten = bytesWritten;
	}
	
	public int getChunkNumber() {
		return chunkNumber;
	}

	public void setChunkNumber(int chunkNumber) {
		this.chunkNumber = chunkNumber;
	}

	/**
	 * Returns the value from before the increment: with chunkNumber at 0, the call returns 0 and
	 * leaves it at 1.
	 */
	public int incrementChunkNumber() {
		return chunkNumber++;
	}

	public byte[] getChunk() {
		return chunk;
	}

	public void setChunk(byte[] chunk) {
		this.chunk = chunk;
	}

	public int getHeaderRemaining() {
		return headerRemaining;
	}

	public void setHeaderRemaining(int headerRemaining) {
		this.headerRemaining = headerRemaining;
	}
	
	public ByteBuffer getBuffer() {
		return buffer;
	}

	public void setBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public boolean isBodyStarted() {
		return bodyStarted;
	}

	public void setBodyStarted(boolean bodyStarted) {
		this.bodyStarted = bodyStarted;
	}

	public int getBodyLength() {
		return bodyLength;
	}

	public void setBodyLength(int bodyLength) {
		this.bodyLength = bodyLength;
	}

	/**
	 * Adds len to the running total with no bounds check, so a negative len lowers it and int
	 * arithmetic wraps past Integer.MAX_VALUE.
	 */
	public void incrementBodyLength(final int len) {
		this.bodyLength += len;
	}
}
