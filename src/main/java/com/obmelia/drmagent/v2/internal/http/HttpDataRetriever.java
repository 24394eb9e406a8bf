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
  public static void fetch(RetrievalRequest paramRetrievalRequest, RetrievalResult paramRetrievalResult)
    throws IOException
  {
    InputStream localInputStream = null;
    boolean compressed = true;
    if (DRMAgentUtils.offlineMode)
    {
      DRMAgentLogger.w("HttpDataRetriever", "In offline mode, will not download required data");
      throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
    }
    DRMAgentLogger.v("HttpDataRetriever", "Retrieving content for: " + paramRetrievalRequest.contentId);
    DRMAgentLogger.v("HttpDataRetriever", "URL: " + paramRetrievalRequest.url);
    DRMAgentLogger.v("HttpDataRetriever", "Number of bytes: " + paramRetrievalRequest.byteCount);
    URL localURL = paramRetrievalRequest.url;
    if (DRMAgentUtils.urlRewriter != null) {
      localURL = DRMAgentUtils.urlRewriter.rewriteURL(paramRetrievalRequest.requestType, paramRetrievalRequest.url);
    }
    HttpConnectionSettings.HttpRequest localHttpRequest = new HttpConnectionSettings.HttpRequest(localURL);
    if (paramRetrievalRequest.isRangeRequest())
    {
      localHttpRequest.rangeStart = paramRetrievalRequest.rangeStart;
      localHttpRequest.byteCount = paramRetrievalRequest.byteCount;
    }
    Map<String, List<String>> localMap = new HashMap<>();
    localHttpRequest.requestHeaders = localMap;
    if (DRMAgentUtils.urlRewriter != null) {
      DRMAgentUtils.urlRewriter.addHeaders(paramRetrievalRequest.requestType, localURL, localMap);
    }
    if (paramRetrievalRequest.requestHeaders != null) {
      localMap.putAll(paramRetrievalRequest.requestHeaders);
    }
    if (DRMAgentUtils.proxyAddress != null)
    {
      DRMAgentLogger.v("HttpDataRetriever", "Proxy enabled, will add to outbound request: " + DRMAgentUtils.proxyAddress);
      localHttpRequest.proxy = DRMAgentUtils.proxyAddress;
    }
    final HttpURLConnection localHttpURLConnection = DRMAgentUtils.connectionSettings.openConnection(paramRetrievalRequest.httpMethod, localHttpRequest);
    localHttpURLConnection.setInstanceFollowRedirects(paramRetrievalRequest.followRedirects);
    if (paramRetrievalRequest.streaming) {
      paramRetrievalResult.responseStream = null;
    }
    if (DRMAgentUtils.urlRewriter != null) {
      DRMAgentUtils.urlRewriter.setupClient(localHttpURLConnection, localURL);
    }
    try
    {
      long startTime = System.currentTimeMillis();
      localHttpURLConnection.connect();
      DRMAgentLogger.d("HttpDataRetriever", "Connection opened in " + (System.currentTimeMillis() - startTime) + " millisecond(s)");
      switch (paramRetrievalRequest.httpMethod)
      {
      case POST: 
        if (paramRetrievalRequest.postBody != null)
        {
          OutputStream localOutputStream = localHttpURLConnection.getOutputStream();
          localOutputStream.write(paramRetrievalRequest.postBody);
          localOutputStream.flush();
          localOutputStream.close();
        }
        break;
      default: 
        break;
      }
      int responseCode = localHttpURLConnection.getResponseCode();
      DRMAgentLogger.d("HttpDataRetriever", "Received HTTP " + responseCode + " from server");
      if (DRMAgentUtils.urlRewriter != null) {
        DRMAgentUtils.urlRewriter.processHeaders(paramRetrievalRequest.requestType, localURL, localHttpURLConnection.getHeaderFields());
      }
      switch (responseCode)
      {
      case 200: 
      case 206: 
      {
        localInputStream = localHttpURLConnection.getInputStream();
        String contentType = localHttpURLConnection.getContentType();
        String contentLengthHeader = localHttpURLConnection.getHeaderField("Content-Length");
        long contentLength;
        if (contentLengthHeader != null)
        {
          contentLength = Long.parseLong(contentLengthHeader);
          String contentEncoding = localHttpURLConnection.getHeaderField("Content-Encoding");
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
          String transferEncoding = localHttpURLConnection.getHeaderField("Transfer-Encoding");
          if (transferEncoding != null) {
            transferEncoding.equals("chunked");
          }
          compressed = false;
          contentLength = Long.MAX_VALUE;
        }
        if (contentType != null) {
          contentType = contentType.split(";")[0].trim().toLowerCase();
        }
        String contentRange = localHttpURLConnection.getHeaderField("Content-Range");
        if (DRMAgentLogger.isLoggableV())
        {
          DRMAgentLogger.v("HttpDataRetriever", "Handling %d OK for URL: %s", Integer.valueOf(localHttpURLConnection.getResponseCode()), paramRetrievalRequest.url);
          DRMAgentLogger.v("HttpDataRetriever", "  Content Type:   %s", contentType);
          DRMAgentLogger.v("HttpDataRetriever", "  Compressed:   %s", compressed ? "yes" : "no");
          DRMAgentLogger.v("HttpDataRetriever", "  Chunked:   %s", compressed ? "yes" : "no");
          DRMAgentLogger.v("HttpDataRetriever", "  Content Length: %s", contentLength == Long.MAX_VALUE ? "Unknown" : String.valueOf(contentLength));
          if ((paramRetrievalRequest.isRangeRequest()) && (contentRange != null)) {
            DRMAgentLogger.v("HttpDataRetriever", "  Content Range:  %s", contentRange);
          }
        }
        if ((paramRetrievalRequest.isRangeRequest()) && (contentRange == null))
        {
          DRMAgentLogger.w("HttpDataRetriever", "   Content Range:  Not supported by remote server!");
          if (!DRMAgentUtils.connectionSettings.rangeFallbackAllowed) {
            throw new DRMAgentException("Remote server does not support byte-range requests", DRMError.IO_HTTP_ERROR);
          }
          // The server sent the whole content instead of the requested range
          paramRetrievalRequest.rangeStart = 0L;
          paramRetrievalRequest.byteCount = contentLength;
        }
        DRMAgentUtils.verifyConnection(localHttpURLConnection);
        paramRetrievalResult.contentType = contentType;
        paramRetrievalResult.contentLength = (int)contentLength;
        paramRetrievalResult.bytesRead = (int)contentLength;
        if (paramRetrievalRequest.httpMethod != HttpMethod.HEAD)
        {
          if ((!paramRetrievalRequest.acceptedContentTypes.isEmpty()) && ((contentType == null) || (!paramRetrievalRequest.acceptedContentTypes.contains(contentType))))
          {
            boolean useCache = paramRetrievalRequest.useCache;
            paramRetrievalRequest.useCache = false;
            try
            {
              readFromStream(paramRetrievalRequest, paramRetrievalResult, contentLength, localInputStream);
            }
            finally
            {
              paramRetrievalRequest.useCache = useCache;
            }
            throw new MediaUnexpectedContentTypeRetrievalException(paramRetrievalRequest.url, contentType, paramRetrievalResult.data);
          }
          if (paramRetrievalRequest.streaming) {
            // Closing the returned stream also releases the connection
            paramRetrievalResult.responseStream = new BufferedInputStream(localInputStream)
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
                  DRMAgentUtils.closeConnection(localHttpURLConnection, null);
                }
              }
            };
          } else {
            readFromStream(paramRetrievalRequest, paramRetrievalResult, contentLength, localInputStream);
          }
          if ((paramRetrievalRequest.isRangeRequest()) && (contentRange != null)) {
            String totalLength = contentRange.substring(contentRange.lastIndexOf('/') + 1).trim();
            if (!"*".equals(totalLength)) {
              paramRetrievalResult.bytesRead = Long.parseLong(totalLength);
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
        String location = localHttpURLConnection.getHeaderField("Location");
        if (location == null) {
          throw new DRMAgentException("No location header found on 30x redirect", DRMError.IO_HTTP_ERROR);
        }
        DRMAgentLogger.d("HttpDataRetriever", "Handling 30x for URL: " + location);
        URL redirectUrl = paramRetrievalRequest.url = new URL(paramRetrievalRequest.url, location);
        paramRetrievalResult.redirectUrls.add(redirectUrl);
        if (paramRetrievalRequest.useCache)
        {
          CacheHelper.store(CacheHelper.createEntry(paramRetrievalRequest.contentId, paramRetrievalRequest.httpMethod.name(), localHttpURLConnection.getResponseCode(), "Content-Length: 0\r\nLocation: " + location, 0, null));
          paramRetrievalRequest.contentId = CacheHelper.createCacheKey(location, "REDIRECT", null);
        }
        fetch(paramRetrievalRequest, paramRetrievalResult);
        localHttpURLConnection.disconnect();
        localInputStream = null;
        break;
      }
      case 401: 
        throw new MediaAuthenticationRequiredRetrievalException(paramRetrievalRequest.url);
      case 404: 
        throw new MediaNotFoundRetrievalException(paramRetrievalRequest.url);
      case 500: 
      case 501: 
      case 502: 
      case 503: 
      case 504: 
      case 505: 
      {
        InputStream errorStream = localHttpURLConnection.getErrorStream();
        byte[] arrayOfByte = errorStream == null ? new byte[0] : readErrorStream(errorStream);
        throw new MediaServerSideRetrievalException(paramRetrievalRequest.url, responseCode, arrayOfByte);
      }
      default: 
        throw new MediaRetrievalException(paramRetrievalRequest.url, responseCode, "Unhandled response code: " + responseCode, DRMError.IO_HTTP_ERROR);
      }
    }
    catch (SocketTimeoutException localSocketTimeoutException)
    {
      DRMAgentLogger.e("HttpDataRetriever", "Timeout during IO exception occurred: " + localSocketTimeoutException.getMessage(), localSocketTimeoutException);
      throw new DRMAgentException("Interrupted IO exception occurred: " + localSocketTimeoutException.getMessage(), DRMError.IO_HTTP_ERROR);
    }
    catch (InterruptedIOException localInterruptedIOException)
    {
      Thread.currentThread().interrupt();
      DRMAgentLogger.e("HttpDataRetriever", "Interrupted IO exception occurred: " + localInterruptedIOException.getMessage(), localInterruptedIOException);
      throw new DRMAgentException("Interrupted IO exception occurred: " + localInterruptedIOException.getMessage(), DRMError.INTERRUPTED);
    }
    catch (IOException localIOException)
    {
      DRMAgentLogger.e("HttpDataRetriever", "HTTP IO error occurred: " + localIOException.getMessage(), localIOException);
      throw new MediaRetrievalException(paramRetrievalRequest.url, 0, "HTTP error occurred: " + localIOException.getMessage(), DRMError.IO_HTTP_ERROR);
    }
    catch (DRMAgentException localDRMAgentException)
    {
      throw localDRMAgentException;
    }
    catch (Exception localException)
    {
      DRMAgentLogger.e("HttpDataRetriever", "Error occurred while making request: " + localException.getMessage(), localException);
      throw new DRMAgentException("Error occurred while making request: " + localException.getMessage(), DRMError.IO_ERROR, localException);
    }
    finally
    {
      // A handed-out stream closes the connection itself
      if ((!paramRetrievalRequest.streaming) || (paramRetrievalResult.responseStream == null)) {
        DRMAgentUtils.closeConnection(localHttpURLConnection, localInputStream);
      }
    }
  }
  
  private static byte[] readErrorStream(InputStream paramInputStream)
  {
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      try
      {
        StreamBufferUtils.copyStream(paramInputStream, localByteArrayOutputStream, 0, 8192);
        localByteArrayOutputStream.flush();
        localByteArrayOutputStream.close();
        byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
        return arrayOfByte;
      }
      finally
      {
        paramInputStream.close();
      }
    }
    catch (Exception localException)
    {
      String str = "Error while copying error stream: " + localException.getMessage();
      throw new DRMAgentException(str, DRMError.IO_HTTP_ERROR);
    }
  }
  
  private static void readFromStream(RetrievalRequest paramRetrievalRequest, RetrievalResult paramRetrievalResult, long paramLong, InputStream paramInputStream)
    throws IOException, InterruptedException
  {
    DRMAgentLogger.d("HttpDataRetriever", "Retrieving data from stream: " + (paramRetrievalRequest.byteCount == 0L ? "all" : String.valueOf(paramRetrievalRequest.byteCount)) + " byte(s) requested " + (paramRetrievalRequest.useCache ? "(caching)" : "(no caching)"));
    ByteArrayOutputStream localByteArrayOutputStream;
    if ((paramLong != Long.MAX_VALUE) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)) {
      localByteArrayOutputStream = new DRMAgentUtils.PooledByteArrayOutputStream((int)(paramRetrievalRequest.byteCount == 0L ? paramLong : paramRetrievalRequest.byteCount));
    } else {
      localByteArrayOutputStream = new ByteArrayOutputStream();
    }
    long bytesCopied = StreamBufferUtils.copyStream(paramInputStream, localByteArrayOutputStream, (int)paramRetrievalRequest.byteCount, 16192);
    DRMAgentLogger.d("HttpDataRetriever", "Data retrieved from stream: " + bytesCopied + " byte(s)");
    if ((paramRetrievalRequest.byteCount != 0L) && (paramLong != Long.MAX_VALUE) && (paramLong < paramRetrievalRequest.byteCount ? bytesCopied != paramLong : bytesCopied != paramRetrievalRequest.byteCount)) {
      throw new IOException("Read too few bytes: read " + bytesCopied + " but expected " + paramRetrievalRequest.byteCount);
    }
    if ((paramLong != Long.MAX_VALUE) && (bytesCopied != paramLong) && ((bytesCopied <= paramLong) || (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN))) {
      throw new IOException("Read too few bytes: read " + bytesCopied + " but expected " + paramLong);
    }
    byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
    paramRetrievalResult.contentLength = (int)bytesCopied;
    paramRetrievalResult.bytesRead = (int)bytesCopied;
    paramRetrievalResult.data = arrayOfByte;
    if (paramRetrievalRequest.useCache) {
      CacheHelper.store(CacheHelper.createEntry(paramRetrievalRequest.contentId, "", 200, null, paramRetrievalResult.data.length, paramRetrievalResult.data));
    }
  }
  
  public static RetrievalResult retrieveContent(final RetrievalRequest paramRetrievalRequest, MediaDataProvider paramMediaDataProvider)
    throws Exception
  {
    final RetrievalResult localRetrievalResult1 = new RetrievalResult();
    URL localURL = paramRetrievalRequest.url;
    if (DRMAgentUtils.urlRewriter != null) {
      localURL = DRMAgentUtils.urlRewriter.rewriteURL(HTTPConnectionHelper.RequestType.MEDIA_DESCRIPTOR, paramRetrievalRequest.url);
    }
    DRMAgentLogger.d("HttpDataRetriever", "Retrieving content for: " + paramRetrievalRequest.contentId);
    DRMAgentLogger.d("HttpDataRetriever", "URL: " + localURL);
    DRMAgentLogger.d("HttpDataRetriever", "Number of bytes: " + paramRetrievalRequest.byteCount);
    DRMAgentLogger.d("HttpDataRetriever", "Clear caches: " + paramRetrievalRequest.clearCache);
    RetrievalResult localRetrievalResult2;
    if (paramMediaDataProvider != null)
    {
      DRMAgentLogger.v("HttpDataRetriever", "Media data provider registered, using that");
      localRetrievalResult1.data = paramMediaDataProvider.getData();
      localRetrievalResult2 = localRetrievalResult1;
    }
    else
    {
      boolean bool = CacheHelper.isAvailable(paramRetrievalRequest.contentId);
      DRMAgentLogger.d("HttpDataRetriever", "Cached data available: " + bool);
      if ((!paramRetrievalRequest.clearCache) && (bool))
      {
        DRMAgentLogger.d("HttpDataRetriever", "Content cached already for: " + localURL);
        CachedMediaContent localCachedMediaContent = CacheHelper.getCachedContent(paramRetrievalRequest.contentId);
        switch (localCachedMediaContent.responseCode)
        {
        case 200: 
        case 206: 
          localRetrievalResult1.data = localCachedMediaContent.getData();
          localRetrievalResult2 = localRetrievalResult1;
          break;
        case 301: 
        case 302: 
        case 303: 
        case 307: 
        {
          // A cached redirect stores its target in the Location header line
          String location = DRMAgentUtils.parseHeaders(localCachedMediaContent.responseHeaders).get(1)[1];
          URL redirectUrl = paramRetrievalRequest.url = new URL(paramRetrievalRequest.url, location);
          paramRetrievalRequest.contentId = CacheHelper.createCacheKey(location, "REDIRECT", null);
          localRetrievalResult2 = retrieveContent(paramRetrievalRequest, paramMediaDataProvider);
          localRetrievalResult2.redirectUrls.add(0, redirectUrl);
          break;
        }
        default: 
          localRetrievalResult1.data = localCachedMediaContent.getData();
          localRetrievalResult2 = localRetrievalResult1;
          break;
        }
      }
      else
      {
        if ((paramRetrievalRequest.clearCache) && (bool))
        {
          DRMAgentLogger.d("HttpDataRetriever", "Cached data found for " + localURL + " but need to refresh, clearing it");
          CacheHelper.deleteCache(paramRetrievalRequest.contentId, true);
        }
        final AtomicReference localAtomicReference = new AtomicReference();
        // The request runs on its own thread and the caller waits for it
        Thread localThread = new Thread(new Runnable()
        {
          @Override
          public final void run()
          {
            try
            {
              HttpDataRetriever.fetch(paramRetrievalRequest, localRetrievalResult1);
            }
            catch (Exception localException)
            {
              localAtomicReference.set(localException);
            }
          }
        });
        localThread.start();
        localThread.join();
        if (localAtomicReference.get() != null) {
          throw ((Exception)localAtomicReference.get());
        }
        localRetrievalResult2 = localRetrievalResult1;
      }
    }
    return localRetrievalResult2;
  }
  
  public static abstract interface MediaDataProvider
  {
    public abstract byte[] getData();
  }
  
  public static final class RetrievalRequest
  {
    public long byteCount;
    public String contentId;
    public boolean clearCache;
    public HttpMethod httpMethod;
    public byte[] postBody;
    public Map<String, List<String>> requestHeaders;
    public HTTPConnectionHelper.RequestType requestType = HTTPConnectionHelper.RequestType.UNKNOWN;
    public boolean streaming;
    public boolean followRedirects = true;
    public List<String> acceptedContentTypes = Collections.emptyList();
    public boolean useCache = false;
    public long rangeStart = 0L;
    public URL url;
    
    public RetrievalRequest(HttpMethod paramHttpMethod, URL paramURL, int paramInt)
    {
      this.httpMethod = paramHttpMethod;
      this.byteCount = paramInt;
      this.url = paramURL;
    }
    
    public RetrievalRequest(String paramString, HttpMethod paramHttpMethod, URL paramURL, int paramInt, boolean paramBoolean)
    {
      this(paramHttpMethod, paramURL, paramInt);
      this.useCache = paramBoolean;
      this.contentId = paramString;
    }
    
    public final boolean isRangeRequest()
    {
      return (this.byteCount > 0L) && (this.rangeStart >= 0L);
    }
  }
  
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
