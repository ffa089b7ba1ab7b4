/*
 * Sends one blocking HTTP request with an optional JSON body, which can be gzip-compressed, and
 * returns an HttpResponse holding the status code, message and body text. The request method
 * configures the connection, writes the body through the gzip helper or directly, then reads the
 * reply. The code is preset so that a failure before any status arrives still returns a usable
 * object; errors are logged, not thrown.
 */
package com.tallano.location.toolkit.task;

import android.util.Log;

import com.tallano.location.WzException;
import com.tallano.location.toolkit.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

/**
 * 同步网络请求
 */
public class SyncHttp {

    /**
     * timeout, in milliseconds, applies to both connect and read; only the exact string "POST"
     * sends data, and a null data on POST ends in the catch with the preset code.
     */
    public static HttpResponse request(String url,String method,int timeout,String data,boolean gzip){
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        HttpResponse httpResponse = new HttpResponse();
        // Kept only when the request fails before getResponseCode returns, such as on connect or
        // read timeout.
        httpResponse.code = WzException.HTTP_OVERTIME;
        try {
            LogUtil.e("HTTP","[请求]request:"+data);
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            if(method.equals("POST")) {
                connection.setDoInput(true);
                connection.setDoOutput(true);
            }
            connection.setReadTimeout(timeout);
            connection.setConnectTimeout(timeout);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            LogUtil.e("HTTP","isGzip:"+gzip);
            if(gzip){
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            connection.setRequestProperty("Content-Type", "application/json");

            // Every request property is set before getOutputStream, because opening the stream
            // connects and headers can no longer change.
            if(method.equals("POST")) {
                outputStream = connection.getOutputStream();
                byte[] outdata = data.getBytes(Charset.defaultCharset());
                if(gzip){
                    gzip(outdata, outputStream);
                }else{
                    outputStream.write(outdata);
                    outputStream.flush();
                }
            }
            int statusCode = connection.getResponseCode();
            String statusMessage = connection.getResponseMessage();
            httpResponse.code = statusCode;
            httpResponse.message = statusMessage;

            LogUtil.e("HTTP","[请求]statusCode:"+statusCode+" statusMessage:"+statusMessage);
            // For statuses 400 and up getInputStream throws, so code and message are filled but
            // jsonData stays unset.
            inputStream = connection.getInputStream();
            if(inputStream !=null){
                byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while((len = inputStream.read(buffer)) != -1){
                    byteArrayOutputStream.write(buffer, 0, len);
                }
                byteArrayOutputStream.flush();
                // Decoded with the platform default charset, matching how the request body was
                // encoded.
                String result = byteArrayOutputStream.toString();
                httpResponse.jsonData = result;
                LogUtil.e("HTTP","[请求]result:"+result);
            }
        } catch (Throwable e) {
            LogUtil.e("HTTP",Log.getStackTraceString(e));
        }finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (IOException e) {
                LogUtil.e("HTTP",e.toString());
            }
        }
        return httpResponse;
    }

    /**
     * Compresses outdata into the connection's stream in 1024-byte chunks; any error is swallowed,
     * so the request goes on with whatever was written.
     */
    private static void gzip(byte[] outdata, OutputStream outputStream){
        ByteArrayInputStream in = null;
        GZIPOutputStream out = null;
        int len;
        byte[] buf = new byte[1024];
        try{
            in = new ByteArrayInputStream(outdata);
            out = new GZIPOutputStream(outputStream);
            while((len = in.read(buf)) != -1){
                out.write(buf, 0, len);
            }
            out.flush();
            // Closing finishes the gzip trailer and also closes the connection's output stream.
            out.close();
            in.close();
        }catch(Throwable e){}
    }

}
