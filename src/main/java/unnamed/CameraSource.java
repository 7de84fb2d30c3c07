/*
 * Describes one camera stream and builds RTSP URLs for it, either from a full raw URL or from
 * separate host, port, user and password parts. There are two sets of connection fields: the
 * unprefixed set read by buildUrl and the alt-prefixed set read by buildAltUrl, each with its own
 * flag choosing parts or raw URL. hostOf and pathOf split a URL at its first slash for the
 * part-based builds. getPreferredUrl tries the alt set first and getFallbackUrl the unprefixed set
 * first; each falls back to the other set when its first result is empty or only the bare scheme.
 */
package unnamed;

import android.util.Log;

public class CameraSource {
	public String altRawUrl;
	public String rawUrl;	
	public String altUrl;
	public String altPort;
	public String altUser;
	public String altPassword;	
	public String url;
	public String port;
    public String user;
    public String password;    
    public String label;
    public String description;    
    
    /**
     * Both flags default to true, so an instance made with the empty constructor builds from
     * parts.
     */
    public boolean buildFromParts = true;
    public boolean buildAltFromParts = true; 
    
    public int channelNumber;
    public int frameRate;
    public int sensorType;
    public int timeout;
    
    public CameraSource(String camLabel, String customUrl, String customRawUrl, String url, String port, String user,
    		String password, String secUrl, String secPort, String secUser, String secPassword, String description,
    		boolean buildFromParts, boolean buildSecFromParts,
    		int channelNumber, int frameRate, int sensorType, int timeout) {
        this.label = camLabel;  
        // Parameters fill fields crosswise: customUrl goes to altRawUrl, customRawUrl to rawUrl,
        // and url, port, user and password to the alt fields. The sec parameters go to the
        // unprefixed fields, and buildFromParts and buildSecFromParts go to buildAltFromParts and
        // buildFromParts.
        this.altRawUrl = customUrl;
        this.rawUrl = customRawUrl;
        this.altUrl = url;
        this.altPort = port;
        this.altUser = user;
        this.altPassword = password;
        this.url = secUrl;
        this.port = secPort;
        this.user = secUser;
        this.password = secPassword;  
        this.description = description;
        this.buildAltFromParts = buildFromParts;
        this.buildFromParts = buildSecFromParts;
        this.channelNumber = channelNumber;
        this.frameRate = frameRate;
        this.sensorType = sensorType;
        this.timeout = timeout;

    }
	 
    public CameraSource() {
    	
    }

    /**
     * Returns everything before the first slash, so "host/live/ch1" gives "host"; with no slash
     * the whole string comes back, and null gives an empty string.
     */
    public String hostOf(String fullUrl){
    	if(fullUrl==null) return "";
    	
    	int slash = fullUrl.indexOf('/');
    	if (slash == -1){
    		return fullUrl;
    	} else{
    		return fullUrl.substring(0, slash);
    	}
    }
    
    /**
     * Returns the rest of the string from the first slash on, slash included, so "host/live/ch1"
     * gives "/live/ch1"; no slash or null gives "", and the built URL then ends at the host or
     * port.
     */
    public String pathOf(String fullUrl){
    	if(fullUrl == null) return "";
    	
    	int slash = fullUrl.indexOf('/');
    	if (slash == -1){
    		return "";
    	} else{
    		return fullUrl.substring(slash);
    	}
    }
    
    public String buildUrl(){
    	// A null url returns an empty string before the flag is checked, even when the raw branch
    	// would have used rawUrl.
    	if (url == null){
    		return "";
    	}
    	
    	String preferredUrl = "";
    	if (buildFromParts){
    		if(url.startsWith("rtsp://")){
	    		try{    			
	    			String urlWithoutProtocol = url.substring(7);
	    			
	    			String host = hostOf(urlWithoutProtocol);
	    			String path = pathOf(urlWithoutProtocol);
	    			
	    			if(user != null && !user.equals("")){	
	    				if(port != null && !port.equals("")){
	    					preferredUrl = "rtsp://" + user + ":" + password + "@" + host + ":" + port + path;
	    				} else{
	    					preferredUrl = "rtsp://" + user + ":" + password + "@" + host + path;
	    				}
	    				
	    			} else{    				
	    				if(port != null && !port.equals("")){
	    					preferredUrl = "rtsp://" + host + ":" + port + path;
	    				} else{
	    					preferredUrl = "rtsp://" + host + path;
	    				}    						
	    			}			
	    		} catch(Exception ex){
	    			// On any exception the error is logged and the result stays empty, which
	    			// getPreferredUrl and getFallbackUrl treat as no URL.
	    			Log.e("***Camera", "Error parsing url: " + ex.getMessage());
	    		}

    		} else{
    			try{
    				String host = hostOf(url);
	    			String path = pathOf(url);
	    			
	    			if(user != null && !user.equals("")){	
	    				if(port != null && !port.equals("")){
	    					preferredUrl = "rtsp://" + user + ":" + password + "@" + host + ":" + port + path;
	    				} else{
	    					preferredUrl = "rtsp://" + user + ":" + password + "@" + host + path;
	    				}
	    				
	    			} else{    				
	    				if(port != null && !port.equals("")){
	    					preferredUrl = "rtsp://" + host + ":" + port + path;
	    				} else{
	    					preferredUrl = "rtsp://" + host + path;
	    				} 
	    			}
    			} catch(Exception ex){
	    			Log.e("***Camera", "Error parsing url: " + ex.getMessage());
	    		}
    		}    		

    	} else{
    		if(!rawUrl.startsWith("rtsp://")){
    			preferredUrl = "rtsp://" + rawUrl;
    		} else{ 
    			preferredUrl = rawUrl;
    		}    		
    	}
    	
    	return preferredUrl;
    }
    
    /**
     * Mirrors buildUrl, reading altUrl, altRawUrl, altUser, altPassword, altPort and the
     * buildAltFromParts flag instead.
     */
    public String buildAltUrl(){
    	if (altUrl == null){
    		return "";
    	}
    	
    	String preferredUrl = "";
    	if (buildAltFromParts){
    		if(altUrl.startsWith("rtsp://")){
	    		try{    			
	    			String urlWithoutProtocol = altUrl.substring(7);
	    			
	    			String host = hostOf(urlWithoutProtocol);
	    			String path = pathOf(urlWithoutProtocol);
	    			
	    			if(altUser != null && !altUser.equals("")){	
	    				if(altPort != null && !altPort.equals("")){
	    					preferredUrl = "rtsp://" + altUser + ":" + altPassword + "@" + host + ":" + altPort + path;
	    				} else{
	    					preferredUrl = "rtsp://" + altUser + ":" + altPassword + "@" + host + path;
	    				}
	    				
	    			} else{    				
	    				if(altPort != null && !altPort.equals("")){
	    					preferredUrl = "rtsp://" + host + ":" + altPort + path;
	    				} else{
	    					preferredUrl = "rtsp://" + host + path;
	    				}    						
	    			}			
	    		} catch(Exception ex){
	    			Log.e("***Camera", "Error parsing url: " + ex.getMessage());
	    		}

    		} else{
    			try{
    				String host = hostOf(altUrl);
	    			String path = pathOf(altUrl);
	    			
	    			if(altUser != null && !altUser.equals("")){	
	    				if(altPort != null && !altPort.equals("")){
	    					preferredUrl = "rtsp://" + altUser + ":" + altPassword + "@" + host + ":" + altPort + path;
	    				} else{
	    					preferredUrl = "rtsp://" + altUser + ":" + altPassword + "@" + host + path;
	    				}
	    				
	    			} else{    				
	    				if(altPort != null && !altPort.equals("")){
	    					preferredUrl = "rtsp://" + host + ":" + altPort + path;
	    				} else{
	    					preferredUrl = "rtsp://" + host + path;
	    				} 
	    			}
    			} catch(Exception ex){
	    			Log.e("***Camera", "Error parsing url: " + ex.getMessage());
	    		}
    		}    		

    	} else{
    		if(!altRawUrl.startsWith("rtsp://")){
    			preferredUrl = "rtsp://" + altRawUrl;
    		} else{ 
    			preferredUrl = altRawUrl;
    		}    		
    	}
    	
    	return preferredUrl;
    }
   
      
    public String getPreferredUrl(){
    	String preferred = buildAltUrl();
    	
    	if(preferred == null || preferred.equals("rtsp://") || preferred.equals("")){
    		preferred = buildUrl();
    	}

    	if(preferred == null) preferred = "";

    	return preferred;
    }
    
    public String getFallbackUrl(){
    	String fallback = buildUrl();

    	// Same fallback as getPreferredUrl with the order reversed: the unprefixed set first, then
    	// the alt set.
    	if(fallback == null || fallback.equals("rtsp://") || fallback.equals("")){
    		fallback = buildAltUrl();
    	}

    	if(fallback == null) fallback = "";

    	return fallback;
    }
}
