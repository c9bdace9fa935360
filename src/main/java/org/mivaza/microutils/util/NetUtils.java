/*
 * Blocking HTTP helpers that fetch or post JSON and return the response body as a string, or null
 * after logging a failure. downloadJson delegates to downloadJsonWithTimeout, which reads the
 * reply through URLConnection; postJson sends a JSON body with Apache HttpClient. Logger.debug and
 * Logger.info produce no output, so only the error paths leave a trace.
 */
package org.mivaza.microutils.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Various Network utils
 */  
public final class NetUtils {

    /* Public and static methods */
    
    /************************************************************************
     * downloadJson
     * 
     * get a Json response from URL as a string
     * @return the response, or null on error
     ************************************************************************/
    public static String downloadJson(URL sourceUrl) {
        // The defaults are 30000 ms to connect and 120000 ms to read.
        return downloadJsonWithTimeout(sourceUrl, 30000, 120000);
    }
   
    public static String downloadJsonWithTimeout(URL sourceUrl, int connTimeout, int readTimeout) {
        Logger.debug("[UNet::downloadJson] Downloading from URL: ", sourceUrl.toString() );
        
        try {
            URLConnection connection = sourceUrl.openConnection();

            // The timeouts are set before getInputStream, which is where the connection is
            // actually opened and the connect timeout applies.
            connection.setConnectTimeout( connTimeout );
            connection.setReadTimeout( readTimeout );

            // Try and get the json response from the server
            StringBuilder serverReply = new StringBuilder();
            String line;
            BufferedReader bufferedStream = null;
            
            try {
                bufferedStream = new BufferedReader( new InputStreamReader( connection.getInputStream() ) );

                // readLine drops line terminators, so the lines are joined with nothing between
                // them and a multi-line body comes back as one line.
                while ( ( line = bufferedStream.readLine() ) != null ) {
                    serverReply.append( line );
                }

                String json = serverReply.toString();
                Logger.info("[UNet::downloadJson] Server response: ", json );
                // The finally block still closes the reader before this value is returned; an
                // IOException from close replaces the return, lands in the outer catch and gives
                // null.
                return json;
            } catch (IOException e) {
                Logger.error("[UNet::downloadJson] Cannot fetch the Json response at URL: " + 
                        sourceUrl.toString() + " with error: " + e.getMessage() );
            } finally {
                if ( bufferedStream != null ) {
                    bufferedStream.close();
                }
            }
        } catch (Exception e) {
            // Catches failures from openConnection and close as well as runtime errors; both catch
            // paths end in return null.
            Logger.error("[UNet::downloadJson] Cannot fetch the Json response at URL: " + 
                    sourceUrl.toString() + " with error: " + e.getMessage() );
        }

        return null;
    }
    
    /************************************************************************
     * postJson
     * 
     * upload a Json object to a server
     * 
     * @return the server response, or null on error
     ************************************************************************/
    public static String postJson( URL destinationUrl, JSONObject jsonObject ) {
        try {
            HttpClient httpclient = new DefaultHttpClient();
            // toURI throws URISyntaxException for URLs that are not valid URIs, and the catch
            // below turns that into null.
            HttpPost httppost = new HttpPost( destinationUrl.toURI() );
            StringEntity jsonObjectSE = new StringEntity( jsonObject.toString(), "UTF-8" );

            httppost.setEntity( jsonObjectSE );
            
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");

            Logger.debug("[UNet::postJson] Sending data: " + jsonObject.toString() );

            ResponseHandler<String> resHandler = new BasicResponseHandler();
            // BasicResponseHandler returns the body for status codes below 300 and throws
            // HttpResponseException otherwise, so error statuses also yield null.
            return httpclient.execute(httppost, resHandler);
        } catch (Exception e) {
            Logger.error("[UNet::postJson] Cannot upload the Json data at URL: " + 
                    destinationUrl.toString() + " with error: " + e.getMessage() );
            return null;
        }     
    }
}
