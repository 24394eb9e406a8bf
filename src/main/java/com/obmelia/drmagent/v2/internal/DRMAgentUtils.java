package com.obmelia.drmagent.v2.internal;

import android.content.Context;

import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.internal.exoplayer.upstream.HttpLoggingDataSource;
import com.obmelia.drmagent.v2.internal.http.HttpConnectionSettings;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent's shared settings (set by the agent from its configuration) and small helpers.
 */
public final class DRMAgentUtils {

	/** The running agent's configuration. */
	public static DRMAgentConfiguration agentConfig;
	/** No network requests are made in offline mode. */
	public static boolean offlineMode;
	/** The application's hooks for the agent's HTTP requests, if any. */
	public static HTTPConnectionHelper urlRewriter;
	/** The proxy requests go through, if any. */
	public static InetSocketAddress proxyAddress;
	public static int connectTimeoutSeconds = 30;
	public static int readTimeoutSeconds = 30;
	/** Opens the agent's HTTP connections. */
	public static HttpConnectionSettings connectionSettings = new HttpConnectionSettings();

	private DRMAgentUtils() {
	}

	/** Refuses a null argument with INVALID_PARAMETER, naming it. */
	public static void checkNotNull(String name, Object value) {
		if (value == null) {
			throw new DRMAgentException(name + " must not be null", DRMError.INVALID_PARAMETER);
		}
	}

	/** The directory the agent keeps its store in. */
	public static String getApplicationDirectory(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * The directory the application's native libraries are in: the application's own native
	 * library directory, else the first directory the VM loads libraries from.
	 */
	public static String getLibraryDirectory(Context context) {
		String directory = context.getApplicationInfo().nativeLibraryDir;
		if (directory == null || !new File(directory).isDirectory()) {
			directory = System.getProperty("java.library.path", "").split(File.pathSeparator)[0];
		}
		if (directory.isEmpty()) {
			throw new IllegalStateException("No native library directory");
		}
		return directory;
	}

	public static String getUserAgent() {
		return agentConfig != null ? agentConfig.getUserAgent() : "DRMAgent";
	}

	/** The player the contents are played with. */
	/** HTTP data sources with the agent's user agent and timeouts, logging what they open. */
	public static DataSource.Factory createHttpDataSourceFactory() {
		return new DataSource.Factory() {
			@Override
			public DataSource createDataSource() {
				return new HttpLoggingDataSource(getUserAgent(), null, connectTimeoutSeconds * 1000, readTimeoutSeconds * 1000);
			}
		};
	}

	/** The DRMAgentException in the cause chain of the throwable, or null. */
	public static DRMAgentException findDRMAgentException(Throwable throwable) {
		for (Throwable t = throwable; t != null; t = t.getCause()) {
			if (t instanceof DRMAgentException) {
				return (DRMAgentException) t;
			}
		}
		return null;
	}

	public static PlayerType getPlayerTypeInfo() {
		return agentConfig != null ? agentConfig.getPlayerType() : PlayerType.EXOPLAYER;
	}

	/** Refuses to go on when no agent has been initialized. */
	public static void verifyAgentState() {
		if (agentConfig == null) {
			throw new DRMAgentException("The DRM agent is not initialized", DRMError.INVALID_STATE);
		}
	}

	public static boolean isRemoteUri(URI uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	public static boolean isFileUri(URI uri) {
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	/** Refuses a connection that ended on something other than HTTP(S). */
	public static void verifyConnection(HttpURLConnection connection) throws IOException {
		if (!connection.getURL().getProtocol().startsWith("http")) {
			throw new IOException("Not an HTTP connection: " + connection.getURL());
		}
	}

	/** A byte array stream sized for the body it receives. */
	public static final class PooledByteArrayOutputStream extends ByteArrayOutputStream {
		public PooledByteArrayOutputStream(int size) {
			super(size);
		}
	}

	/** The charset of XML data: UTF-16 when it starts with a byte order mark or a zero byte, else UTF-8. */
	public static Charset detectCharset(byte[] data) {
		if (data.length >= 2 && ((data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff || data[0] == 0)) {
			return StandardCharsets.UTF_16BE;
		}
		if (data.length >= 2 && ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe || data[1] == 0)) {
			return StandardCharsets.UTF_16LE;
		}
		return StandardCharsets.UTF_8;
	}

	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** The big-endian number in the (at most 8) bytes. */
	public static long bytesToLong(byte[] bytes) {
		long value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	/** The number as the given count of big-endian bytes. */
	public static byte[] longToBytes(long value, int count) {
		byte[] bytes = new byte[count];
		for (int i = count - 1; i >= 0; i--, value >>>= 8) {
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	/** Writes the number as 4 little-endian bytes (the envelope header's order). */
	public static void writeInt(DataOutputStream out, int value) throws IOException {
		out.writeInt(Integer.reverseBytes(value));
	}

	/** Writes the number as 2 little-endian bytes. */
	public static void writeShort(DataOutputStream out, int value) throws IOException {
		out.writeShort(Short.reverseBytes((short) value));
	}

	/** Reverses the bytes in place. */
	public static void reverseBytes(byte[] bytes) {
		for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
			byte b = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = b;
		}
	}

	/** Splits "Name: value" lines into {name, value} pairs. */
	public static List<String[]> parseHeaders(String headers) {
		List<String[]> result = new ArrayList<String[]>();
		if (headers != null) {
			for (String line : headers.split("\r?\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					result.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
				}
			}
		}
		return result;
	}

	public static void closeConnection(HttpURLConnection connection, InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
		}
		if (connection != null) {
			connection.disconnect();
		}
	}

	public static String formatBytes(long bytes) {
		return bytes < 1024 ? bytes + " B" : bytes < 1024 * 1024 ? (bytes / 1024) + " kB" : (bytes / (1024 * 1024)) + " MB";
	}

	/** A log entry of the native layer (level as a DRMLogLevel ordinal). */
	public static void logNative(int level, String tag, String message) {
		DRMAgentLogger.storeNativeLogEvent(level, tag, message);
	}
}
