/*
 * Posts a form-encoded report of which upload files were stored and which were not to a
 * notification URL, on its own thread, so the caller waits no longer than a fixed timeout.
 * sendNotification keeps the files and URLs in fields, starts a thread running postNotification,
 * then polls every 500 ms until that thread ends or 20000 ms have passed, and interrupts it if it
 * is still alive. postNotification joins remote names with ";" into two lists, URL-encodes them,
 * adds a cookie got by reflection from a plugin cookie manager class when that lookup works, and
 * writes the body as a POST.
 */
package com.lornetor.myftpuploader.net;

import com.lornetor.myftpuploader.UploadFile;
import com.lornetor.myftpuploader.utils.Log;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends a notification specifying uploaded files and rejected files.
 * This data comes in this form uploadedFiles=file1;file2 and rejectedFiles=file1;file2
 */
public final class NotificationManager {

    // used for writing the notification data
    private OutputStream output = null;

    // the uploaded files
    private UploadFile[] files = null;

    // the timeout to wait for notification
    private int timeoutMillis = 20000;

    // the server url
    private URL serverUrl = null;

    // used for cookies. The base URL.
    private URL cookieBaseUrl = null;

    /**
     * Sends notification to the given url. Waits at most timeoutMillis for it to complete.
     * @param serverUrl - the servlet url to post the notification.
     * @param files
     * @param cookieBaseUrl - the URL used in the applet. Only used in case of session.
     */
    public final void sendNotification(final URL serverUrl, final UploadFile[] files, final URL cookieBaseUrl) {
        // The worker thread reads these fields instead of parameters, so they are set before it
        // starts.
        this.files = files;
        this.serverUrl = serverUrl;
        this.cookieBaseUrl = cookieBaseUrl;

        Runnable task = new Runnable() {
            public void run() {
                try {
                    postNotification();
                } catch (Exception ex) {
                    Log.log("NotificationManager", "notifyWebServer()", "Exception occurred: " + ex.toString());
                }
            }
        };

        Thread notification = new Thread(task);
        notification.start();

        // elapsedTime counts sleeps, not wall time, so at most 40 checks of 500 ms are made; an
        // interrupted sleep still adds 500.
        int elapsedTime = 0;
        while (elapsedTime < timeoutMillis) {
            if (notification.isAlive()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                elapsedTime += 500;
            } else {
                break;
            }
        }

        // The interrupt only requests a stop; this method returns either way and does not report
        // whether the post went out.
        if (notification.isAlive()) {
            notification.interrupt();
        }
    }

    private void postNotification() throws Exception {
        StringBuffer uploadedFiles = new StringBuffer();
        StringBuffer rejectedFiles = new StringBuffer();
        for (int i = 0; i < files.length; i++) {
            UploadFile file;
            if ((file = files[i]).isUploaded()) {
                // A separator is added only before the second and later names, so uploaded files
                // a, b, c give "a;b;c".
                if (uploadedFiles.toString().equals("")) {
                    uploadedFiles.append(file.getRemoteName());
                } else {
                    uploadedFiles.append(";");
                    uploadedFiles.append(file.getRemoteName());
                }
            } else {
                if (rejectedFiles.toString().equals("")) {
                    rejectedFiles.append(file.getRemoteName());
                } else {
                    rejectedFiles.append(";");
                    rejectedFiles.append(file.getRemoteName());
                }
            }
        }

        // create parameter list
        String params = "";
        if (!uploadedFiles.toString().equals("")) {
            try {
                // On UnsupportedEncodingException the one-argument encode is used, which applies
                // the platform default encoding.
                params += "uploadedFiles=" + URLEncoder.encode(uploadedFiles.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                params += "uploadedFiles=" + URLEncoder.encode(uploadedFiles.toString());
            }
        }
        // rejectedFiles is always sent, even when empty, with "&" only when uploadedFiles came
        // first; uploaded a and b with none rejected give "uploadedFiles=a%3Bb&rejectedFiles=".
        if (params.equals("")) {
            try {
                params += "rejectedFiles=" + URLEncoder.encode(rejectedFiles.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                params += "rejectedFiles=" + URLEncoder.encode(rejectedFiles.toString());
            }
        } else {
            try {
                params += "&rejectedFiles=" + URLEncoder.encode(rejectedFiles.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                params += "&rejectedFiles=" + URLEncoder.encode(rejectedFiles.toString());
            }
        }

        // send data
        HttpURLConnection servletTransport = (HttpURLConnection) serverUrl.openConnection();
        servletTransport.setDoOutput(true);
        servletTransport.setRequestMethod("POST");

        // get cookie information from the PluginCookieManager class
        // for java 1.4
        String cookieManagerName;
        // Only a specification version of exactly "1.4" picks the plugin class; every other
        // version uses the deploy class.
        if (System.getProperty("java.specification.version").equalsIgnoreCase("1.4")) {
            cookieManagerName = "sun.plugin.net.cookie.PluginCookieManager";
        } else {
            cookieManagerName = "com.sun.deploy.net.cookie.DeployCookieManager";
        }

        try {
            Class cls = Class.forName(cookieManagerName);
            Class[] paramTypes = new Class[1];
            paramTypes[0] = URL.class;

            Method method = cls.getMethod("getCookieInfo", paramTypes);
            Object[] args = {cookieBaseUrl};
            // getCookieInfo is called on a new instance with cookieBaseUrl as its one argument;
            // any failure, such as the class being absent, is logged and the post goes on without
            // a Cookie header.
            String cookie = (String) method.invoke(cls.newInstance(), args);
            if (cookie != null && !cookie.trim().equalsIgnoreCase("")) {
                Log.log("NotificationManager", "notifyWebServer()", "CookieInfo: " + cookie);
                servletTransport.setRequestProperty("Cookie", cookie);
            }
        } catch (Throwable th) {
            Log.log("NotificationManager", "notifyWebServer()", th.toString());
        }

        output = servletTransport.getOutputStream();
        try {
            output.write(params.getBytes());
            output.flush();
            // getResponseCode makes the connection send the request and wait for the reply; the
            // code and message are only logged, never checked.
            Log.log("NotificationManager", "notifyWebServer()", "" + servletTransport.getResponseCode() + " " + servletTransport.getResponseMessage());
        } finally {
            // The stream is closed and the connection dropped even when writing fails; that
            // exception then reaches run(), which logs it.
            output.close();
            servletTransport.disconnect();
        }
    }
}
