package unnamed;

import android.util.Base64;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

public class ByteArrayRequest extends Request<byte[]> {
	private final nd.b<byte[]> listener;
	private Map<String, String> headers;
	public Map<String, String> responseHeaders;

	/**
	 * Stores the request headers as passed; m() returns this same map.
	 */
	public ByteArrayRequest(int method, String url, nd.b<byte[]> listener, nd.a errorListener, HashMap<String, String> headers) {
		super(method, url, errorListener);
		a(false);
		this.listener = listener;
		this.headers = headers;
	}
	
    @Override
    public Map<String, String> m() {
        return headers;
    }

	@Override
	protected void a(byte[] response) {
		listener.a(response);
	}
	
	@Override
	public nd<byte[]> a(nb response) {
		// Keeps the response headers so callers can read them after delivery.
		responseHeaders = response.c;
		return nd.a(response.b, nl.a(response));
	}
	
	@Override 
	public Map<String, String> h() { 
	    Map<String, String>  params = new HashMap<String, String>(); 
	 
	    String creds = String.format("%s:%s","API_USER","API_PASSWORD");
	    String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
	    params.put("Content-Type", "application/json"); 
	    params.put("Authorization", auth);
	 
	    return params;  
	} 
	 
}
