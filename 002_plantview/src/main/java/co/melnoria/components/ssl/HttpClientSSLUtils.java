package co.melnoria.components.ssl;

import javax.net.ssl.SSLContext;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * HttpClient socket factories that accept every server certificate and host name (setting
 * {@code httpclient.ssl.trust_all}).
 */
public final class HttpClientSSLUtils {

	private HttpClientSSLUtils() {
	}

	public static SSLConnectionSocketFactory sslTrustAllConnectionFactory() {
		try {
			SSLContext sslContext = SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build();
			return new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot build the trust-all SSL context", e);
		}
	}

	public static Registry<ConnectionSocketFactory> sslTrustAllRegistry() {
		return RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", sslTrustAllConnectionFactory())
				.build();
	}

}
