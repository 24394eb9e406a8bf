/*
 * Fetches media data over HTTP for the DRM agent. retrieveContent uses a registered data provider
 * if there is one, then the response cache, following cached redirects recursively. Otherwise it
 * runs fetch on a separate thread, waits for it, and rethrows whatever fetch threw. fetch applies
 * the global settings in DRMAgentUtils (offline mode, URL rewriter hooks, proxy, connection
 * settings) and sends the request. It buffers or streams success bodies, recurses on redirects,
 * and turns error codes into typed retrieval exceptions. RetrievalRequest is changed along the way
 * (URL, content id, range), while RetrievalResult collects the data, lengths, content type and
 * redirect URLs.
 */
package com.obmelia.drmagent.v2.internal.http;

import android.os.Build;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.exceptions.MediaAuthenticationRequiredRetrievalException;
import com.obmelia.drmagent.v2.exceptions.MediaNotFoundRetrievalException;
import com.obmelia.drmagent.v2.exceptions.MediaRetrievalException;
import com.obmelia.drmagent.v2.exceptions.MediaServerSideRetrievalException;
import com.obmelia.drmagent.v2.exceptions.MediaUnexpectedContentTypeRetrievalException;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.cache.CacheHelper;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaContent;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.util.StreamBufferUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class HttpDataRetriever
{
  /**
   * Fills result from one HTTP exchange and calls itself again for each redirect hop, so one call
   * can span several connections.
   */
  public static void fetch(RetrievalRequest request, RetrievalResult result)
    throws IOException
  {
    InputStream input = null;
    // Stays true only when Content-Encoding is gzip; it is cleared for a missing or identity
    // encoding and when Content-Length is absent.
    boolean compressed = true;
    // Offline mode is checked before any URL rewriting or connection work.
    if (DRMAgentUtils.offlineMode)
    {
      DRMAgentLogger.w("HttpDataRetriever", "In offline mode, will not download required data");
      throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
    }
    DRMAgentLogger.v("HttpDataRetriever", "Retrieving content for: " + request.contentId);
    DRMAgentLogger.v("HttpDataRetriever", "URL: " + request.url);
    DRMAgentLogger.v("HttpDataRetriever", "Number of bytes: " + request.byteCount);
    URL url = request.url;
    if (DRMAgentUtils.urlRewriter != null) {
      // The rewritten URL is used for the connection only; request.url keeps the original for
      // logging and for resolving relative redirect locations.
      url = DRMAgentUtils.urlRewriter.rewriteURL(request.requestType, request.url);
    }
    HttpConnectionSettings.HttpRequest httpRequest = new HttpConnectionSettings.HttpRequest(url);
    if (request.isRangeRequest())
    {
      httpRequest.rangeStart = request.rangeStart;
      httpRequest.byteCount = request.byteCount;
    }
    // Rewriter headers go in first, then putAll overwrites any entry with the same name, so a
    // header given on the request wins over one the rewriter added.
    Map<String, List<String>> headers = new HashMap<>();
    httpRequest.requestHeaders = headers;
    if (DRMAgentUtils.urlRewriter != null) {
      DRMAgentUtils.urlRewriter.addHeaders(request.requestType, url, headers);
    }
    if (request.requestHeaders != null) {
      headers.putAll(request.requestHeaders);
    }
    if (DRMAgentUtils.proxyAddress != null)
    {
      DRMAgentLogger.v("HttpDataRetriever", "Proxy enabled, will add to outbound request: " + DRMAgentUtils.proxyAddress);
      httpRequest.proxy = DRMAgentUtils.proxyAddress;
    }
    final HttpURLConnection connection = DRMAgentUtils.connectionSettings.openConnection(request.httpMethod, httpRequest);
    // With followRedirects true, HttpURLConnection follows same-protocol redirects itself; 30x
    // codes that still come back are handled by the redirect case below.
    connection.setInstanceFollowRedirects(request.followRedirects);
    if (request.streaming) {
      // Clears any stream from an earlier call, so the check in the finally block only sees a
      // stream handed out by this call.
      result.responseStream = null;
    }
    if (DRMAgentUtils.urlRewriter != null) {
      DRMAgentUtils.urlRewriter.setupClient(connection, url);
    }
    try
    {
      long startTime = System.currentTimeMillis();
      connection.connect();
      DRMAgentLogger.d("HttpDataRetriever", "Connection opened in " + (System.currentTimeMillis() - startTime) + " millisecond(s)");
      switch (request.httpMethod)
      {
      case POST: 
        if (request.postBody != null)
        {
          // The body is written only for POST with a non-null body; GET and HEAD send no body.
          OutputStream output = connection.getOutputStream();
          output.write(request.postBody);
          output.flush();
          output.close();
        }
        break;
      default: 
        break;
      }
      int responseCode = connection.getResponseCode();
      DRMAgentLogger.d("HttpDataRetriever", "Received HTTP " + responseCode + " from server");
      if (DRMAgentUtils.urlRewriter != null) {
        // The rewriter sees the response headers before the status code is acted on, including for
        // errors and redirects.
        DRMAgentUtils.urlRewriter.processHeaders(request.requestType, url, connection.getHeaderFields());
      }
      switch (responseCode)
      {
      case 200: 
      case 206: 
      {
        input = connection.getInputStream();
        String contentType = connection.getContentType();
        String contentLengthHeader = connection.getHeaderField("Content-Length");
        long contentLength;
        // For example, Content-Length 1024 with no encoding gives length 1024. With gzip the
        // header counts compressed bytes, so the length becomes unknown (Long.MAX_VALUE). Any
        // other non-identity encoding throws IllegalStateException.
        if (contentLengthHeader != null)
        {
          contentLength = Long.parseLong(contentLengthHeader);
          String contentEncoding = connection.getHeaderField("Content-Encoding");
          if ((contentEncoding != null) && (!"identity".equalsIgnoreCase(contentEncoding)))
          {
            if (!"gzip".equalsIgnoreCase(contentEncoding)) {
              throw new IllegalStateException("Unsupportd compression algorithm: " + contentEncoding);
            }
            // The decompressed length is not known in advance
            contentLength = Long.MAX_VALUE;
          }
          else
          {
            compressed = false;
          }
        }
        else
        {
          String transferEncoding = connection.getHeaderField("Transfer-Encoding");
          if (transferEncoding != null) {
            transferEncoding.equals("chunked");
          }
          // Without Content-Length the body length is unknown and treated as uncompressed.
          compressed = false;
          contentLength = Long.MAX_VALUE;
        }
        if (contentType != null) {
          // Keeps only the lower-cased media type, so "Text/XML; charset=utf-8" becomes "text/xml"
          // for the accepted-types check.
          contentType = contentType.split(";")[0].trim().toLowerCase();
        }
        String contentRange = connection.getHeaderField("Content-Range");
        if (DRMAgentLogger.isLoggableV())
        {
          DRMAgentLogger.v("HttpDataRetriever", "Handling %d OK for URL: %s", Integer.valueOf(connection.getResponseCode()), request.url);
          DRMAgentLogger.v("HttpDataRetriever", "  Content Type:   %s", contentType);
          DRMAgentLogger.v("HttpDataRetriever", "  Compressed:   %s", compressed ? "yes" : "no");
          DRMAgentLogger.v("HttpDataRetriever", "  Chunked:   %s", compressed ? "yes" : "no");
          DRMAgentLogger.v("HttpDataRetriever", "  Content Length: %s", contentLength == Long.MAX_VALUE ? "Unknown" : String.valueOf(contentLength));
          if ((request.isRangeRequest()) && (contentRange != null)) {
            DRMAgentLogger.v("HttpDataRetriever", "  Content Range:  %s", contentRange);
          }
        }
        if ((request.isRangeRequest()) && (contentRange == null))
        {
          DRMAgentLogger.w("HttpDataRetriever", "   Content Range:  Not supported by remote server!");
          // A missing Content-Range is accepted only when the connection settings allow range
          // fallback; otherwise the request fails.
          if (!DRMAgentUtils.connectionSettings.rangeFallbackAllowed) {
            throw new DRMAgentException("Remote server does not support byte-range requests", DRMError.IO_HTTP_ERROR);
          }
          // The server sent the whole content instead of the requested range
          request.rangeStart = 0L;
          // Turns the request into a whole-body read, so readFromStream's length checks use the
          // full content length.
          request.byteCount = contentLength;
        }
        DRMAgentUtils.verifyConnection(connection);
        result.contentType = contentType;
        result.contentLength = (int)contentLength;
        result.bytesRead = (int)contentLength;
        if (request.httpMethod != HttpMethod.HEAD)
        {
          // An empty accepted list accepts any type. On a mismatch the body is still read, without
          // caching, so the exception can carry it, and the caller's useCache flag is restored
          // even if the read fails.
          if ((!request.acceptedContentTypes.isEmpty()) && ((contentType == null) || (!request.acceptedContentTypes.contains(contentType))))
          {
            boolean useCache = request.useCache;
            request.useCache = false;
            try
            {
              readFromStream(request, result, contentLength, input);
            }
            finally
            {
              request.useCache = useCache;
            }
            throw new MediaUnexpectedContentTypeRetrievalException(request.url, contentType, result.data);
          }
          if (request.streaming) {
            // Closing the returned stream also releases the connection
            result.responseStream = new BufferedInputStream(input)
            {
              @Override
              public final void close()
                throws IOException
              {
                try
                {
                  super.close();
                }
                finally
                {
                  DRMAgentUtils.closeConnection(connection, null);
                }
              }
            };
          } else {
            readFromStream(request, result, contentLength, input);
          }
          if ((request.isRangeRequest()) && (contentRange != null)) {
            // Takes the total after the slash, e.g. "bytes 0-99/5000" sets bytesRead to 5000; an
            // unknown total "*" leaves the count from the read.
            String totalLength = contentRange.substring(contentRange.lastIndexOf('/') + 1).trim();
            if (!"*".equals(totalLength)) {
              result.bytesRead = Long.parseLong(totalLength);
            }
          }
        }
        break;
      }
      case 301: 
      case 302: 
      case 303: 
      case 307: 
      {
        String location = connection.getHeaderField("Location");
        if (location == null) {
          throw new DRMAgentException("No location header found on 30x redirect", DRMError.IO_HTTP_ERROR);
        }
        DRMAgentLogger.d("HttpDataRetriever", "Handling 30x for URL: " + location);
        URL redirectUrl = request.url = new URL(request.url, location);
        result.redirectUrls.add(redirectUrl);
        if (request.useCache)
        {
          // The redirect is cached under the old key with a header string whose second line is
          // Location. The key then switches to one derived from the target, which lets
          // retrieveContent follow the chain from the cache.
          CacheHelper.store(CacheHelper.createEntry(request.contentId, request.httpMethod.name(), connection.getResponseCode(), "Content-Length: 0\r\nLocation: " + location, 0, null));
          request.contentId = CacheHelper.createCacheKey(location, "REDIRECT", null);
        }
        // The recursive call fills the same result; this connection is only disconnected after it
        // returns, and input is cleared so the finally block closes no stream.
        fetch(request, result);
        connection.disconnect();
        input = null;
        break;
      }
      case 401: 
        throw new MediaAuthenticationRequiredRetrievalException(request.url);
      case 404: 
        throw new MediaNotFoundRetrievalException(request.url);
      case 500: 
      case 501: 
      case 502: 
      case 503: 
      case 504: 
      case 505: 
      {
        InputStream errorStream = connection.getErrorStream();
        // The error stream can be null, in which case the exception carries an empty body.
        byte[] errorBody = errorStream == null ? new byte[0] : readErrorStream(errorStream);
        throw new MediaServerSideRetrievalException(request.url, responseCode, errorBody);
      }
      default: 
        throw new MediaRetrievalException(request.url, responseCode, "Unhandled response code: " + responseCode, DRMError.IO_HTTP_ERROR);
      }
    }
    catch (SocketTimeoutException e)
    {
      DRMAgentLogger.e("HttpDataRetriever", "Timeout during IO exception occurred: " + e.getMessage(), e);
      throw new DRMAgentException("Interrupted IO exception occurred: " + e.getMessage(), DRMError.IO_HTTP_ERROR);
    }
    catch (InterruptedIOException e)
    {
      // Restores the thread's interrupt flag, which the exception handling would otherwise lose.
      Thread.currentThread().interrupt();
      DRMAgentLogger.e("HttpDataRetriever", "Interrupted IO exception occurred: " + e.getMessage(), e);
      throw new DRMAgentException("Interrupted IO exception occurred: " + e.getMessage(), DRMError.INTERRUPTED);
    }
    catch (IOException e)
    {
      DRMAgentLogger.e("HttpDataRetriever", "HTTP IO error occurred: " + e.getMessage(), e);
      throw new MediaRetrievalException(request.url, 0, "HTTP error occurred: " + e.getMessage(), DRMError.IO_HTTP_ERROR);
    }
    catch (DRMAgentException e)
    {
      // Passes agent errors through as they are, so the general handler below does not wrap them a
      // second time.
      throw e;
    }
    catch (Exception e)
    {
      DRMAgentLogger.e("HttpDataRetriever", "Error occurred while making request: " + e.getMessage(), e);
      throw new DRMAgentException("Error occurred while making request: " + e.getMessage(), DRMError.IO_ERROR, e);
    }
    finally
    {
      // A handed-out stream closes the connection itself
      if ((!request.streaming) || (result.responseStream == null)) {
        DRMAgentUtils.closeConnection(connection, input);
      }
    }
  }
  
  /**
   * Copies the error body into a byte array and closes the source stream even if copying fails;
   * any failure becomes a DRMAgentException with IO_HTTP_ERROR.
   */
  private static byte[] readErrorStream(InputStream input)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
        StreamBufferUtils.copyStream(input, out, 0, 8192);
        out.flush();
        out.close();
        return out.toByteArray();
      }
      finally
      {
        input.close();
      }
    }
    catch (Exception e)
    {
      String message = "Error while copying error stream: " + e.getMessage();
      throw new DRMAgentException(message, DRMError.IO_HTTP_ERROR);
    }
  }
  
  private static void readFromStream(RetrievalRequest request, RetrievalResult result, long contentLength, InputStream input)
    throws IOException, InterruptedException
  {
    DRMAgentLogger.d("HttpDataRetriever", "Retrieving data from stream: " + (request.byteCount == 0L ? "all" : String.valueOf(request.byteCount)) + " byte(s) requested " + (request.useCache ? "(caching)" : "(no caching)"));
    ByteArrayOutputStream out;
    // With a known length above API level 16, a pooled buffer is presized, e.g. byteCount 0 and
    // Content-Length 4096 give a 4096-byte buffer. Otherwise a growing buffer is used.
    if ((contentLength != Long.MAX_VALUE) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)) {
      out = new DRMAgentUtils.PooledByteArrayOutputStream((int)(request.byteCount == 0L ? contentLength : request.byteCount));
    } else {
      out = new ByteArrayOutputStream();
    }
    long bytesCopied = StreamBufferUtils.copyStream(input, out, (int)request.byteCount, 16192);
    DRMAgentLogger.d("HttpDataRetriever", "Data retrieved from stream: " + bytesCopied + " byte(s)");
    // For a sized request with a known length, the copy must match the smaller of the two. For
    // example, byteCount 1000 with length 600 expects 600, and byteCount 1000 with length 5000
    // expects 1000.
    if ((request.byteCount != 0L) && (contentLength != Long.MAX_VALUE) && (contentLength < request.byteCount ? bytesCopied != contentLength : bytesCopied != request.byteCount)) {
      throw new IOException("Read too few bytes: read " + bytesCopied + " but expected " + request.byteCount);
    }
    // Separately, a known length must also match the copied count: a shortfall always fails, while
    // an excess fails only above API level 16.
    if ((contentLength != Long.MAX_VALUE) && (bytesCopied != contentLength) && ((bytesCopied <= contentLength) || (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN))) {
      throw new IOException("Read too few bytes: read " + bytesCopied + " but expected " + contentLength);
    }
    byte[] data = out.toByteArray();
    // Replaces the header-based lengths with the number of bytes actually copied.
    result.contentLength = (int)bytesCopied;
    result.bytesRead = (int)bytesCopied;
    result.data = data;
    if (request.useCache) {
      // The body is cached as a 200 entry with no method or headers, under the current content id,
      // which after a redirect is the target's key.
      CacheHelper.store(CacheHelper.createEntry(request.contentId, "", 200, null, result.data.length, result.data));
    }
  }
  
  /**
   * Returns provider data, cached data or freshly fetched data; cached redirects are followed
   * until a non-redirect entry or a cache miss.
   */
  public static RetrievalResult retrieveContent(final RetrievalRequest request, MediaDataProvider provider)
    throws Exception
  {
    final RetrievalResult result = new RetrievalResult();
    URL url = request.url;
    if (DRMAgentUtils.urlRewriter != null) {
      // This rewritten URL is used only in the log lines; fetch does its own rewrite with the
      // request's type.
      url = DRMAgentUtils.urlRewriter.rewriteURL(HTTPConnectionHelper.RequestType.MEDIA_DESCRIPTOR, request.url);
    }
    DRMAgentLogger.d("HttpDataRetriever", "Retrieving content for: " + request.contentId);
    DRMAgentLogger.d("HttpDataRetriever", "URL: " + url);
    DRMAgentLogger.d("HttpDataRetriever", "Number of bytes: " + request.byteCount);
    DRMAgentLogger.d("HttpDataRetriever", "Clear caches: " + request.clearCache);
    RetrievalResult returned;
    if (provider != null)
    {
      DRMAgentLogger.v("HttpDataRetriever", "Media data provider registered, using that");
      result.data = provider.getData();
      returned = result;
    }
    else
    {
      boolean cacheAvailable = CacheHelper.isAvailable(request.contentId);
      DRMAgentLogger.d("HttpDataRetriever", "Cached data available: " + cacheAvailable);
      if ((!request.clearCache) && (cacheAvailable))
      {
        DRMAgentLogger.d("HttpDataRetriever", "Content cached already for: " + url);
        CachedMediaContent cached = CacheHelper.getCachedContent(request.contentId);
        // Cached 200 and 206 entries and any non-redirect code all return the stored bytes as they
        // are.
        switch (cached.responseCode)
        {
        case 200: 
        case 206: 
          result.data = cached.getData();
          returned = result;
          break;
        case 301: 
        case 302: 
        case 303: 
        case 307: 
        {
          // A cached redirect stores its target in the Location header line
          String location = DRMAgentUtils.parseHeaders(cached.responseHeaders).get(1)[1];
          URL redirectUrl = request.url = new URL(request.url, location);
          request.contentId = CacheHelper.createCacheKey(location, "REDIRECT", null);
          // The redirect target is prepended after recursion, so for A to B to C the list ends up
          // as [B, C].
          returned = retrieveContent(request, provider);
          returned.redirectUrls.add(0, redirectUrl);
          break;
        }
        default: 
          result.data = cached.getData();
          returned = result;
          break;
        }
      }
      else
      {
        if ((request.clearCache) && (cacheAvailable))
        {
          DRMAgentLogger.d("HttpDataRetriever", "Cached data found for " + url + " but need to refresh, clearing it");
          // clearCache drops the existing entry first, so the fetch below starts from an empty
          // cache slot.
          CacheHelper.deleteCache(request.contentId, true);
        }
        // Exceptions from the worker thread are captured here and rethrown on the caller's thread
        // after join; an interrupt during join propagates as InterruptedException.
        final AtomicReference error = new AtomicReference();
        // The request runs on its own thread and the caller waits for it
        Thread thread = new Thread(new Runnable()
        {
          @Override
          public final void run()
          {
            try
            {
              HttpDataRetriever.fetch(request, result);
            }
            catch (Exception e)
            {
              error.set(e);
            }
          }
        });
        thread.start();
        // join makes the worker's writes to result visible to this thread before it is returned.
        thread.join();
        if (error.get() != null) {
          throw ((Exception)error.get());
        }
        returned = result;
      }
    }
    return returned;
  }
  
  public static abstract interface MediaDataProvider
  {
    public abstract byte[] getData();
  }
  
  /**
   * Mutable request state that fetch updates on redirects and range fallback. A byteCount of 0
   * asks for the whole body, and an empty acceptedContentTypes list accepts any type.
   */
  public static final class RetrievalRequest
  {
    public long byteCount;
    public String contentId;
    public boolean clearCache;
    public HttpMethod httpMethod;
    public byte[] postBody;
    public Map<String, List<String>> requestHeaders;
    /**
     * Passed to the URL rewriter hooks so they can tell request kinds apart.
     */
    public HTTPConnectionHelper.RequestType requestType = HTTPConnectionHelper.RequestType.UNKNOWN;
    public boolean streaming;
    public boolean followRedirects = true;
    public List<String> acceptedContentTypes = Collections.emptyList();
    public boolean useCache = false;
    /**
     * Defaults to 0, so any positive byteCount makes the request a range request unless rangeStart
     * is set negative.
     */
    public long rangeStart = 0L;
    public URL url;
    
    public RetrievalRequest(HttpMethod httpMethod, URL url, int byteCount)
    {
      this.httpMethod = httpMethod;
      this.byteCount = byteCount;
      this.url = url;
    }
    
    public RetrievalRequest(String contentId, HttpMethod httpMethod, URL url, int byteCount, boolean useCache)
    {
      this(httpMethod, url, byteCount);
      this.useCache = useCache;
      this.contentId = contentId;
    }
    
    public final boolean isRangeRequest()
    {
      // For example, byteCount 500 with rangeStart 0 is a range request, while byteCount 0 is not.
      return (this.byteCount > 0L) && (this.rangeStart >= 0L);
    }
  }
  
  /**
   * bytesRead can hold the full resource size taken from Content-Range rather than the number of
   * bytes in data, and responseStream is set only for streaming requests.
   */
  public static final class RetrievalResult
  {
    public long bytesRead;
    public byte[] data;
    public int contentLength;
    public String contentType;
    public List<URL> redirectUrls = new ArrayList();
    public InputStream responseStream;
  }
  
  public enum HttpMethod
  {
    GET,
    HEAD,
    POST
  }
}
