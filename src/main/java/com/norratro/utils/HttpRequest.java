/*
 * Performs one HTTP request built from the constructor fields and keeps the body for later
 * reading. getOAuthToken parses that stored text body as XML. Call execute first: until it
 * succeeds with a type other than "BUFFER", response stays null and getOAuthToken has nothing to
 * parse. The connection is held in a field so the finally block in execute can disconnect it on
 * every path.
 */
package com.norratro.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.norratro.utils.android.Logger;

public class HttpRequest {
    Context context;
    String url;
    String authorization;
    String body;
    String method;
    
    HttpURLConnection connection;
    
    /**
     * Set only by execute for types other than "BUFFER"; getOAuthToken reads it.
     */
    private String response;
    /**
     * Filled only when execute is called with "BUFFER".
     */
    private byte [] responseBytes;
    
    public HttpRequest(Context context, String url, String authorization, String body, String method) {
        this.context = context;
        this.url = url;
        this.authorization = authorization;
        this.body = body;
        this.method = method;
    }
    
    public String getResponse() {
        return response;
    }
    
    public byte[] getResponseBytes(){
    	return responseBytes;
    }
    
    /**
     * Returns the text of the first oauth_parameter element, in document order at any depth, that
     * has any attribute whose value is exactly "oauth_token". It returns null when nothing matches
     * or parsing fails, and the failure is logged. Example: <r><oauth_parameter
     * name="oauth_token">abc</oauth_parameter></r> gives "abc".
     */
    public String getOAuthToken() {
    	String token = null;

		// DocumentBuilder を作成
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(response)));
			Element root = doc.getDocumentElement();
			// <oauth_parameter> 取得
			NodeList nl = root.getElementsByTagName("oauth_parameter");
			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) {
					// NamedNodeMap を取得
					Node node = nl.item(i);
					NamedNodeMap map = node.getAttributes();
					// Attribute values are compared, not names, so any attribute holding
					// "oauth_token" selects the element.
					for (int j = 0; j < map.getLength(); j++) {
						String attr = map.item(j).getNodeValue();
						if (attr.equals("oauth_token")) {
							// Takes the value of the first child only, which is the text when the
							// element starts with a text node.
							token = node.getFirstChild().getNodeValue();
							return token;
						}
					}
				}
			}
		} catch (SAXException e) {
			Logger.error("Exception :: " + e.toString());
		} catch (IOException e) {
			Logger.error("Exception :: " + e.toString());
		} catch (ParserConfigurationException e) {
			Logger.error("Exception :: " + e.toString());
		}



		return token;
    }
    
    /**
     * Returns 0 on HTTP 200 with the body stored, and the status code for any other response. It
     * returns -1 when the URL lacks the "http" prefix, no connection opens, or a
     * non-authentication exception occurs. "BUFFER" keeps raw bytes; any other responseType,
     * including null, keeps text.
     */
    public int execute(String responseType) {
        // A URL without this prefix skips the whole try block and ends at return -1.
        boolean isHttp = url.startsWith("http");
        try {
            if (isHttp) {
                URL objUrl = new URL(url);
                connection = (HttpURLConnection)objUrl.openConnection();
                if (connection == null) {
                    return -1;
                }
                Logger.info(url);
                
                connection.setRequestMethod(method);
                connection.setUseCaches(false);
                // These headers are set only with an authorization value, so a body sent without
                // one carries no Content-Type.
                if (authorization != null) {
                    connection.setRequestProperty("USER-AGENT", "Example Studio Ltd.");
                    connection.setRequestProperty("Authorization", authorization);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                // The body must be written before getResponseCode, which sends the request.
                // writeBytes keeps only the low byte of each char, so characters above 0xFF are
                // altered.
                if (body != null) {
                    connection.setDoOutput(true);
                    DataOutputStream dos = new DataOutputStream (connection.getOutputStream());
                    // write
                    dos.writeBytes(body);
                    dos.flush();
                    dos.close();
                }else{
                    connection.setDoOutput(false);
                }
                    
                int rc = connection.getResponseCode();
                if (rc == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is), 1024);
                    StringBuffer buf = new StringBuffer();
                    String line;
                    // Reads the stream in 1024-byte chunks into a buffer with an initial capacity
                    // of 100 KiB, keeping binary bodies byte-exact.
                    if("BUFFER".equals(responseType)){
                        ByteArrayBuffer temp = new ByteArrayBuffer(1024*100);
                        while(true){
                        	byte[] b = new byte[1024];
                            int size = is.read(b); 
                            if (size == -1) break;
                            temp.append(b,0,size);
                        }
                        responseBytes = temp.toByteArray();
                    }
                    else{
                    	// readLine drops line terminators and the lines are joined with nothing
                    	// between them, so "a\nb" becomes "ab". Decoding uses the platform default
                    	// charset.
                    	while ((line = br.readLine()) != null) {
                            buf.append(line);
                        }
                        response = buf.toString();
                    }
                    
                    is.close();
                    // Success is reported as 0, not 200, so callers can tell it apart from other
                    // status codes.
                    return 0;
                } else {
                    Logger.info(connection.getResponseMessage());
                    return rc;
                }
            }
        } catch (Exception e) {
            Logger.error("Exception e:" + e.toString());
            // An exception whose text contains "authentication" reaches the caller as
            // IllegalArgumentException after the finally block runs. All other exceptions end at
            // return -1.
            if (e.toString().indexOf("authentication") != -1) {
                throw new IllegalArgumentException();
            } else {
                try {
                    throw new IOException();
                } catch (IOException ignored) {
                }
            }
        } finally {
            // Runs on every exit, including the returns and the thrown IllegalArgumentException.
            if (connection != null) {
                connection.disconnect();
            }
        }
        
        return -1;
    }
}
