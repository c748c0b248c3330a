package com.velledex.web.http;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.DebugHelper;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.web.net.SocketUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * Interface for performing HTTP(S) requests.
 */
public interface HttpRequesterAPI
{
  /** a constant indicating the body length should be automatically determined */
  public static final int BODYLENGTH_AUTO = -1;

  /**
   * Check support for explicit connection by proxy
   * 
   * @return supports SSL Tunneling
   */
  public boolean isExplicitConnectionTypeSupported();
  
  /**
   * Creates a proxy connection to the HTTP(S) server.
   * 
   * @param sProxyHost
   *          host name of the SSL tunnel connection
   * @param sHost
   *          the HTTP/HTTPS server host name
   * @param nPort
   *          the port number to connect to
   * @param sUsername
   *          the username used for authentication, if no authentication is required this may be
   *          <code>null</code>.
   * @param sPassword
   *          the password used for authentication, if no authentication is required this value is
   *          ignored.
   * @param secure
   *          <code>true</code> to indicate a secure website is being accessed; <code>false</code>
   *          otherwise.
   * 
   * @return an open session to the HTTP/HTTPS server which may be reused.
   * 
   * @throws IOException
   *           if an error occurred while trying to open a connection.
   */
  public HttpSessionAPI openProxySession(String sProxyHost, String sHost, int nPort,
      String sUsername, String sPassword, boolean secure) throws IOException;

  /**
   * Creates a connection to the HTTP/HTTPS server.
   * 
   * @param paletteId
   *          The paletteId used to to load the UserProfile for the calling thread.
   * @param sHost
   *          the HTTP/HTTPS server host name
   * @param nPort
   *          the port number to connect to
   * @param sUsername
   *          the username used for authentication, if no authentication is required this may be
   *          <code>null</code>.
   * @param sPassword
   *          the password used for authentication, if no authentication is required this value is
   *          ignored.
   * @param secure
   *          <code>true</code> to indicate a secure website is being accessed; <code>false</code>
   *          otherwise.
   * 
   * @return an open session to the HTTP/HTTPS server which may be reused.
   * 
   * @throws IOException
   *           if an error occurred while trying to open a connection.
   */
  public HttpSessionAPI openSession(String paletteId, String sHost, int nPort, String sUsername,
      String sPassword, boolean secure) throws IOException;

  /**
   * Creates a connection to the HTTP/HTTPS server.
   * 
   * @param paletteId
   *          The paletteId used to to load the UserProfile for the calling thread.
   * @param sHost
   *          the HTTP/HTTPS server host name
   * @param nPort
   *          the port number to connect to
   * @param sUsername
   *          the username used for authentication, if no authentication is required this may be
   *          <code>null</code>.
   * @param sPassword
   *          the password used for authentication, if no authentication is required this value is
   *          ignored.
   * @param secure
   * @param prepSocket
   *          an optional object which will have a chance to modify the socket prior to connecting
   *          it (this may be <code>null</code>)
   * 
   * 
   * @return an open session to the HTTP/HTTPS server which may be reused.
   * 
   * @throws IOException
   *           if an error occurs while trying to open a connection.
   */
  public HttpSessionAPI openSession(String paletteId, String sHost, int nPort, String sUsername,
      String sPassword, boolean secure, SocketUtils.PrepSocketAPI prepSocket) throws IOException;

  /**
   * Connect to a proxy, make a request to a website using a proxy, return a result using a proxy.
   * This will contain logic to handle redirects.
   * 
   * @param connectionType
   *          ConnectionType used to connect to proxy (Implicit/Explicit)
   * @param sProxyHost
   *          If ConnectionType is explicit this needs to be set.
   * @param sTalkToHost
   *          IP to connect to (proxy IP or origin server Ip)
   * @param nPort
   *          port
   * @param request
   *          full request
   * @param nTimeout
   *          The number of milliseconds to allow for the response to arrive before the connection
   *          is closed. A value of 0 indicates no timeout.
   * @return HttpResponse
   * @throws IOException
   *           if an I/O error occurs.
   * @throws TimeoutException
   * @throws ParseException
   */
  public HttpResponse request(ConnectionType connectionType, String sProxyHost, String sTalkToHost,
      int nPort, HttpRequest request, long nTimeout) throws IOException, TimeoutException,
      ParseException;

  /**
   * Sets the username and password applied when authenticating to a proxy.
   */
  public void setProxyAuth(String sUsername, String sPassword);

  /**
   * Requests a response to the given request using the specified session.
   * <p>
   * <strong>Note:</strong> the session must be open (or opened using
   * {@link #openSession(String, String, int, String, String, boolean)}) <strong>before</strong>
   * calling this method or an {@link IllegalStateException} will be thrown.
   * 
   * @param session
   *          the connection to request the response through.
   * @param request
   *          the request to get a response for.
   * @param nTimeout
   *          The number of milliseconds to allow for the response to arrive before the connection
   *          is closed. A value of 0 indicates no timeout.
   * @param nFlags
   *          the bit masked flags to apply to the request, see {@link Flag}.
   * @param pinning
   *          the pinning strategy to apply to the request, if any.
   * @param bypassRedirectUrls
   *          any URLs which should bypass redirects. This may be <code>null</code>.
   * @param userData
   *          Any user data will get passed to the onRequestSent
   * @param callback
   *          contains the callbacks to be called during requests
   */
  public void request(HttpSessionAPI session, HttpRequest request, long nTimeout, int nFlags,
      PinningAPI pinning, Set<String> bypassRedirectUrls, Object userData, HttpCallback callback);

  /**
   * Requests a response to the given request using the specified session.
   * <p>
   * <strong>Note:</strong> the session must be open (or opened using
   * {@link #openSession(String, String, int, String, String, boolean)}) <strong>before</strong>
   * calling this method or an {@link IllegalStateException} will be thrown.
   * 
   * @param session
   *          the connection to request the response through.
   * @param request
   *          the request to get a response for.
   * @param nTimeout
   *          The number of milliseconds to allow for the response to arrive before the connection
   *          is closed. A value of 0 indicates no timeout.
   * @param nMaxRedirects
   *          The maximum number of redirects to follow. Any non-positive value disables redirect
   *          auto-following.
   * @param nFlags
   *          the bit masked flags to apply to the request, see {@link Flag}.
   * @param pinning
   *          the pinning strategy to apply to the request, if any.
   * @param bypassRedirectUrls
   *          any URLs which should bypass redirects. This may be <code>null</code>.
   * @param userData
   *          Any user data will get passed to the onRequestSent
   * @param callback
   *          contains the callbacks to be called during requests
   */
  public void request(HttpSessionAPI session, HttpRequest request, long nTimeout,
      int nMaxRedirects, int nFlags, PinningAPI pinning, Set<String> bypassRedirectUrls,
      Object userData, HttpCallback callback);

  /**
   * Blocking form of the callback request. The response is returned instead of being delivered to
   * a callback, and I/O, timeout and parse failures are thrown.
   */
  public HttpResponse request(HttpSessionAPI session, HttpRequest request, long nTimeout,
      int nFlags, PinningAPI pinning, Set<String> bypassRedirectUrls, Object userData)
      throws IOException, TimeoutException, ParseException;

  /**
   * Blocking form that also takes nMaxRedirects, with the same meaning as in the callback
   * overload.
   */
  public HttpResponse request(HttpSessionAPI session, HttpRequest request, long nTimeout,
      int nMaxRedirects, int nFlags, PinningAPI pinning, Set<String> bypassRedirectUrls,
      Object userData) throws IOException, TimeoutException, ParseException;

  /**
   * Base callbacks for HTTP requests.
   */
  static public class HttpRequestCallback implements SimpleCallbackAPI<Object>
  {
    /**
     * The generic callback is not part of this class's contract. Subclasses receive events through
     * onRequestSent, onError and onData, so reaching this method trips an assertion.
     */
    @Override
    public void callback(Object value)
    {
      DebugHelper.assertTrue(false);
    }


    /**
     * The request was sent
     * 
     * @param requestHeaders
     *          the list of headers for the request made
     */
    public void onRequestSent(Map<String, String> requestHeaders)
    {

    }


    /**
     * Called with an error code.
     * 
     * @param errorCode
     *          the error code
     */
    public boolean onError(long errorCode)
    {
      // The default returns false for every error code.
      return false;
    }


    /**
     * Use to receive data
     * 
     * @param dataReceived
     * @return true to continue receiving data or false if you should stop
     */
    public boolean onData(long dataReceived)
    {
      // The default keeps receiving data.
      return true;
    }
  }

  /**
   * Each constant stands for one bit, 1 << ordinal: FORCE_ORIGIN=1, IS_SECURE=2,
   * REFRESH_SETTINGS=4, NO_AUTO_REDIRECT=8, HTTP_DECODING=16. Reordering or inserting constants
   * changes the masks, and with them the meaning of every int flag value already passed around. At
   * most 32 constants fit in an int.
   */
  public enum Flag
  {
    FORCE_ORIGIN, // do not use a proxy
    IS_SECURE, // use SSL to communicate with the original host
    REFRESH_SETTINGS, // force the HttpAgent to reload the domain settings being accessed
    NO_AUTO_REDIRECT, // do not auto-redirect
    HTTP_DECODING; // decode responses based on the HTTP Content-Encoding header

    private final int _mask;


    /**
     * Constructor.
     */
    private Flag()
    {
      _mask = 1 << ordinal();
    }


    /**
     * Retrieves the bit masked this flag represents.
     * 
     * @return the bit masked this flag represents.
     */
    public int getMask()
    {
      return _mask;
    }


    /**
     * Indicates whether the flag is set in the specified set of bit masked flags.
     * 
     * @param flags
     *          the set of bit masked flags to check the flag against.
     * 
     * @return <code>true</code> if the flag is set in the specified set of bit masked flags;
     *         <code>false</code> otherwise.
     */
    public boolean isFlagSet(int flags)
    {
      // True when the flag's bit is set, whatever other bits are set.
      return ((flags & _mask) != 0);
    }


    /**
     * Creates a bit masked integer containing all of the specified flags.
     * 
     * @param flags
     *          the flags to include in the bit masked integer.
     * 
     * @return a bit masked integer containing all of the specified flags.
     */
    public static int createMask(Flag... flags)
    {
      // With no arguments the result is 0. Repeating a flag does not change the result, since OR
      // is idempotent. For example, createMask(IS_SECURE, HTTP_DECODING) = 2 | 16 = 18.
      int mask = 0;

      for (Flag flag : flags)
      {
        mask |= flag.getMask();
      }

      return mask;
    }
  }
}
