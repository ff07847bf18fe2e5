/*
 * POSTs a JSON string to a URL and returns the response body as a string. sendData uses one
 * timeout for both connecting and reading, adds an Upload-Json header built from the event tag,
 * and writes the bytes. It reads the body through readString and readBytes only when the status is
 * 200. Any exception is logged and swallowed, so the caller gets an empty string both for failures
 * and for non-200 replies. The finally block disconnects the connection and closes both streams.
 */
package com.testin.agent.core;

import com.testin.agent.e.DebugLog;
import com.testin.agent.e.UploadHeader;
import com.testin.agent.log.AgentLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpSender
{
  public static String sendData(String url, String postData,String event, int timeOut)
  {
    URL httpURL = null;
    HttpURLConnection conn = null;
    OutputStream outStream = null;
    InputStream inStream = null;
    String resultString = "";
    // Content-Length is taken from this byte count, so the header matches exactly what is written.
    byte[] b = postData.getBytes();
    try {
      DebugLog.log("sendData url:" + url);
      DebugLog.log("sendData postData:" + postData);
      DebugLog.log("sendData reqTag:" + event);
      httpURL = new URL(url);
      conn = (HttpURLConnection)httpURL.openConnection();
      conn.setDoOutput(true);
      conn.setUseCaches(false);
      // timeOut is in milliseconds, and HttpURLConnection treats 0 as no timeout.
      conn.setConnectTimeout(timeOut);
      conn.setReadTimeout(timeOut);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Connection", "Keep-Alive");

      conn.setRequestProperty("Charset", "UTF-8");
      conn.setRequestProperty("Content-Length", 
        String.valueOf(b.length));
      conn.setRequestProperty("Content-Type", "application/json");
      conn.addRequestProperty("Upload-Json", UploadHeader.forEvent(event));
      
      outStream = conn.getOutputStream();
      outStream.write(b);
      // For error statuses such as 404, getInputStream throws, which lands in the catch and leaves
      // resultString empty.
      inStream = conn.getInputStream();
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
      {

        resultString = readString(inStream);
        DebugLog.log("sendData succeed with response:" + resultString);
      }
    }
    catch (Exception e)
    {
      DebugLog.log("sendData exception:" + e.toString());
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
      if (outStream != null) {
        try {
          outStream.close();
        } catch (IOException e) {
          AgentLog.logException(e);
        }
      }
      if (inStream != null) {
        try {
          inStream.close();
        } catch (IOException e) {
          AgentLog.logException(e);
        }
      }
    }
    return resultString;
  }
  
  private static String readString(InputStream is)throws IOException
  {
    // The bytes are decoded with the platform default charset.
    return new String(readBytes(is));
  }
  
  private static byte[] readBytes(InputStream input)
    throws IOException
  {
    byte[] buffer = new byte[1024];
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // The loop copies chunks of at most 1024 bytes until read returns -1 at end of stream; for
    // example, a 2500-byte body may arrive as 1024, 1024 and 452.
    for (;;)
    {
      int read = input.read(buffer);
      if (read == -1) {
        break;
      }
      output.write(buffer, 0, read);
    }
    output.close();
    return output.toByteArray();
  }
}
