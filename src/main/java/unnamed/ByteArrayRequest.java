/*
 * Volley request that delivers the raw response body as a byte array. Volley calls
 * parseNetworkResponse first, on its worker thread; it copies the response headers into the public
 * responseHeaders field and wraps the body. deliverResponse then hands the bytes to the listener.
 * Every request sends a JSON content type and a Basic Authorization header built in getHeaders,
 * while getParams returns the map given to the constructor.
 */
package unnamed;

import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class ByteArrayRequest extends Request<byte[]> {
	private final Response.Listener<byte[]> listener;
	private Map<String, String> headers;
	public Map<String, String> responseHeaders;

	/**
	 * Stores the request headers as passed; getParams() returns this same map.
	 */
	public ByteArrayRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String, String> headers) {
		super(method, url, errorListener);
		// With caching off, every call goes to the network, even though parseCacheHeaders still
		// attaches cache metadata to each response.
		setShouldCache(false);
		this.listener = listener;
		this.headers = headers;
	}
	
    @Override
    public Map<String, String> getParams() {
        return headers;
    }

	@Override
	protected void deliverResponse(byte[] response) {
		listener.onResponse(response);
	}
	
	@Override
	public Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		responseHeaders = response.headers;
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}
	
	@Override 
	public Map<String, String> getHeaders() { 
	    Map<String, String>  params = new HashMap<String, String>(); 
	 
	    // The user:password string is Base64-encoded with NO_WRAP so that no newline is appended,
	    // since a newline would break the header value.
	    String creds = String.format("%s:%s","API_USER","API_PASSWORD");
	    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
	    params.put("Content-Type", "application/json"); 
	    params.put("Authorization", auth);
	 
	    return params;  
	} 
	 
}
