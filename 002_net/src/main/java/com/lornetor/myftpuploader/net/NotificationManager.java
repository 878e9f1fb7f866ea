package com.lornetor.myftpuploader.net;

import com.lornetor.myftpuploader.UploadFile;
import com.lornetor.myftpuploader.utils.Logger;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Responsible for notifying Web server upon completion of upload.
 */
public final class NotificationManager
{
  /** Request body */
  private OutputStream requestBody = null;

  /** Files that were in the upload session */
  private UploadFile[] files       = null;

  /** Time to wait for the notification thread, in milliseconds */
  private int          timeoutMs   = 20000;

  /** Target URL to be notified */
  private URL          notificationUrl  = null;

  /** Cookie retrieval URL */
  private URL          cookieUrl   = null;

  /**
   * Sends notification to server.
   */
  public final void sendNotification ( URL url, UploadFile[] files, URL cookieUrl )
  {
    this.files = files;
    this.notificationUrl = url;
    this.cookieUrl = cookieUrl;

    // Post the data
    Runnable r = new Runnable ()
    {
      public final void run ()
      {
        try
        {
          postNotification ();
        }
        catch ( Exception iox )
        {
          Logger.log ( "NotificationManager", "notifyWebServer()", "Exception occurred: " + iox.toString () );
        }
      }
    };

    // Run it in a thread
    Thread postNotification = new Thread ( r );
    // The caller is held while the post runs: up to timeoutMs, polled every 500 ms, so 20,000 ms
    // means at most 40 checks.
    postNotification.start ();

    // Wait timeoutMs milliseconds
    for ( int i = 0; i < timeoutMs && postNotification.isAlive (); i += 500 )
    {
      try
      {
        // An InterruptedException is ignored and the wait goes on.
        Thread.sleep ( 500L );
      }
      catch ( InterruptedException intx ) {}
    }

    if ( postNotification.isAlive () )
    {
      // interrupt() only asks the thread to stop; a post blocked in network I/O may keep running
      // after this returns.
      postNotification.interrupt ();
    }
  }

  /**
   * Posts the data to notification servlet.
   */
  private void postNotification ()
    throws Exception
  {
    String params = "";

    // Buffer to store uploaded file names
    StringBuffer uploadedFileNames = new StringBuffer ();

    // Buffer to store rejected file names
    StringBuffer rejectedFileNames = new StringBuffer ();

    // Formulate the query string from the list of files
    for ( int i = 0; i < files.length; i++ )
    {
      UploadFile file = files [ i ];

      // Check upload status:
      if ( file.isUploaded () )
      {
        // The file has been uploaded; add its name to the uploadedFileNames buffer.

        if ( uploadedFileNames.toString ().equals ( "" ) )
          uploadedFileNames.append ( file.getRemoteName () );
        else
        {
          // Names are joined with ";" and the whole list is URL-encoded afterwards, so ";" is sent
          // as %3B.
          uploadedFileNames.append ( ";" );
          uploadedFileNames.append ( file.getRemoteName () );
        }
      }
      else
      {
        // The file has been rejected; add its name to the rejectedFileNames buffer.

        if ( rejectedFileNames.toString ().equals ( "" ) )
        {
          rejectedFileNames.append ( file.getRemoteName () );
        }
        else
        {
          rejectedFileNames.append ( ";" );
          rejectedFileNames.append ( file.getRemoteName () );
        }
      }
    }

    // Append uploadedFiles string to param query
    if ( !uploadedFileNames.toString ().equals ( "" ) )
    {
      try
      {
        params += "uploadedFiles=" + URLEncoder.encode ( uploadedFileNames.toString (), "UTF-8" );
      }
      catch ( UnsupportedEncodingException ex )
      {
        params += "uploadedFiles=" + URLEncoder.encode ( uploadedFileNames.toString () );
      }
    }

    // Append rejectedFiles string to param query
    if ( params.equals ( "" ) )
    {
      // rejectedFiles is always sent, empty when every file was uploaded. Example: a and b
      // uploaded, c rejected gives "uploadedFiles=a%3Bb&rejectedFiles=c".
      try
      {
        params += "rejectedFiles=" + URLEncoder.encode ( rejectedFileNames.toString (), "UTF-8" );
      }
      catch ( UnsupportedEncodingException ex )
      {
        params += "rejectedFiles=" + URLEncoder.encode ( rejectedFileNames.toString () );
      }
    }
    else
    {
      try
      {
        params += "&rejectedFiles=" + URLEncoder.encode ( rejectedFileNames.toString (), "UTF-8" );
      }
      catch ( UnsupportedEncodingException ex )
      {
        params += "&rejectedFiles=" + URLEncoder.encode ( rejectedFileNames.toString () );
      }
    }

    // Create the connection object
    HttpURLConnection conn = ( HttpURLConnection ) notificationUrl.openConnection ();
    conn.setDoOutput ( true );
    conn.setRequestMethod ( "POST" );

    // If the applet is maintaining a cookie, get it from the cookie manager
    Class cookieManager = null;
    String className = null;

    // Since CookieManager uses Sun's classes, we have to reference them through reflection
    if ( System.getProperty ( "java.specification.version" ).equalsIgnoreCase ( "1.4" ) )
      className = "sun.plugin.net.cookie.PluginCookieManager";
    else
      className = "com.sun.deploy.net.cookie.DeployCookieManager";

    // Class.forName throws when the chosen plugin class is absent. The failure is only logged and
    // the request is sent without a cookie.
    try
    {
      cookieManager = Class.forName ( className );
      Method method = cookieManager.getMethod ( "getCookieInfo",
          new Class[]
          {
            URL.class
          } );

      Object[] arguments = new Object []
        {
          cookieUrl
        };

      // Get the cookie info
      String cookieInfo = ( String ) method.invoke ( cookieManager.newInstance (), arguments );

      // Apply the cookie to connectiion header if necessary
      if ( cookieInfo != null && !cookieInfo.trim ().equalsIgnoreCase ( "" ) )
      {
        // Only a placeholder is logged, never the cookie value.
        Logger.log ( "NotificationManager", "notifyWebServer()", "CookieInfo: (hidden)" );
        conn.setRequestProperty ( "Cookie", cookieInfo );
      }
    }
    catch ( Throwable error )
    {
      Logger.log ( "NotificationManager", "notifyWebServer()", error.toString () );
    }

    // Get the body stream
    requestBody = conn.getOutputStream ();

    try
    {
      // Write the data
      requestBody.write ( params.getBytes () );
      requestBody.flush ();

      // Read response message so that POST request will happen
      Logger.log ( "NotificationManager", "notifyWebServer()", conn.getResponseCode () + " " + conn.getResponseMessage () );
    }
    finally
    {
      requestBody.close ();
      conn.disconnect ();
    }
  }
}
