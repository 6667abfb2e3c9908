/*
 * Downloads one URL into an app-private file and records the response's ETag and Expires headers.
 * open() checks the URL, then builds and opens the HttpConnection that addIntParam fills with
 * name/value pairs. execute() connects, reads the status and both headers, and on 200 streams the
 * body into fileName. All three share the connection field, so open() must succeed before
 * addIntParam or execute is called.
 */
package com.norratro.sns;

import android.content.Context;

import com.norratro.utils.android.Logger;
import com.norratro.utils.support.HttpConnection;
import com.norratro.webapi.WebApiRequestBase;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class CachedResourceRequest extends WebApiRequestBase {
    private Context context;
    /**
     * Stays -1 until execute() reads the status.
     */
    private int responseCode = -1;
    private HttpConnection connection;
    /**
     * Both headers start empty and are overwritten by every execute(), whatever the status, so
     * they describe the latest response.
     */
    private String Etag = "";
    private String Expires = "";
    private String url;
    private String fileName;

    /**
     * コンストラクタ
     * 
     * @param context
     * @param url
     * @param fileName
     */
    public CachedResourceRequest(Context context, String url, String fileName) {
        super(context, url, "");
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    public String getEtag() {
        return Etag;
    }

    public String getExpires() {
        return Expires;
    }    
    
    @Override
    public WebApiResultCode open() {
        WebApiResultCode ret = WebApiResultCode.RESULT_OK;
        // A null or empty URL fails before any connection is created.
        if ((url == null) || (url.length() == 0)) {
            return WebApiResultCode.PARAMETER_ERROR;
        }
        connection = new HttpConnection(0);
        connection.setContext(context);
        connection.setOption(-1);
        connection.setContext(context);
        connection.setTimeouts(5000, 10000);
        // A non-zero result from open is reported as PARAMETER_ERROR, and setConnection is
        // skipped.
        if (connection.open(url, 0, 2, 0) != 0) {
            return WebApiResultCode.PARAMETER_ERROR;
        }
        setConnection(connection);
        return ret;
    }    
    

    @Override
    public boolean addIntParam(String keyName, int value) {
        int ret;

        // Without a prior open() there is no connection to add the pair to.
        if (connection == null) {
            return false;
        }

        // Name and value are added in two calls; if the name fails, the value is never added, and
        // any non-zero status gives false.
        ret = connection.addParamName(keyName);
        if (ret != 0) {
            return false;
        }
        
        ret = connection.addParamValue(Integer.toString(value));
        if (ret != 0) {
            return false;
        }

        return true;
    }
    
    protected WebApiResultCode run2() {
        Logger.debug("run()");
        return execute();
    }    
    /**
     * APIを実行する
     * 
     * @return 通信結果
     */
    @Override
    public WebApiResultCode execute() {
        WebApiResultCode ret = WebApiResultCode.RESULT_OK;

        Logger.debug("runHttpRequest()");
        
        // Relies on open() having set connection; called first, this dereferences null.
        connection.connect();
        responseCode = connection.getResponseCode();
        Logger.debug("mHttpResponseCode:" + responseCode);
        Etag = connection.getHeader("ETag");
        Expires = connection.getHeader("Expires");
        if (HttpURLConnection.HTTP_OK == responseCode) {
            Logger.debug("ETag:" + Etag + " Expires:" + Expires);
            FileOutputStream fout = null;
            // FileNotFoundException must be caught before IOException because it is a subclass of
            // it; both map to FILE_IO_ERROR.
            try {
                // MODE_PRIVATE replaces any earlier file with this name, so a 200 response always
                // rewrites the cached copy from scratch.
                fout = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                // Copies chunk by chunk until the connection reports nothing left; each chunk is
                // written before nextChunk advances.
                while (connection.available() > 0) {
                    fout.write(connection.readChunk());
                    connection.nextChunk();
                }
            } catch (FileNotFoundException e) {
                Logger.debug("FileNotFoundException");
                ret = WebApiResultCode.FILE_IO_ERROR;
            } catch (IOException e) {
                Logger.debug("IOException");
                ret = WebApiResultCode.FILE_IO_ERROR;
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        Logger.debug("IOException");
                        // A failed close overrides whatever result the write produced.
                        return WebApiResultCode.FILE_IO_ERROR;
                    }
                }
            }
        } else if (HttpURLConnection.HTTP_NOT_MODIFIED == responseCode) {
            // On 304 nothing is written, so an earlier file under fileName is kept unchanged.
            ret = WebApiResultCode.HTTP_304_NOT_MODIFIED;
        } else if ((HttpURLConnection.HTTP_BAD_REQUEST <= responseCode)
                && (499 >= responseCode)) {
            // Ranges here and below are inclusive: 404 is a client error and 503 a server error,
            // while codes such as 206 or 302 fall to the last branch.
            ret = WebApiResultCode.HTTP_CLIENT_ERROR;
        } else if ((HttpURLConnection.HTTP_INTERNAL_ERROR <= responseCode)
                && (599 >= responseCode)) {
            ret = WebApiResultCode.HTTP_SERVER_ERROR;
        } else {
            ret = WebApiResultCode.HTTP_OTHER_RESPONSE_CODE;
        }
        return ret;
    }
}
