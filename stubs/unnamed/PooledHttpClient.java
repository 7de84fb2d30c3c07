// Stand-in for the platform's old pooled HTTP client, which the SDK no longer has: an HttpClient
// over a thread-safe connection pool for http and https, with the given user agent, that close()
// shuts down. Only the members ImageDownloader calls.
package unnamed;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class PooledHttpClient extends DefaultHttpClient {

    private PooledHttpClient(ClientConnectionManager manager, HttpParams params) {
        super(manager, params);
    }

    public static PooledHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // Unlike the platform client, no connect or read timeout is set and redirects are
        // followed.
        return new PooledHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    /** Closes every pooled connection; the client is not used after this. */
    public void close() {
        getConnectionManager().shutdown();
    }
}
