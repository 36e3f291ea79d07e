/*
 * Sends HTTP POST and GET requests with the app's session headers, and returns the response body
 * together with the status code. postRequest writes the body, reads the status code, and reads the
 * body only when the code equals the expected success code; otherwise it returns an empty string.
 * While they wait for a status code, chat-history, contact-search and timeline POSTs are held in
 * three public lists, one per request kind. The lists are copy-on-write, so they can be read from
 * other threads. getRequest reads the body of every non-error response, and reads the error stream
 * for a 401.
 */
package my.altetia.roomietools.utils;

import android.os.Build;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import my.altetia.roomietools.core.Core;

public class NetConnection {
    private volatile long globalReqID = 0;
    /**
     * This is in milliseconds, and is used for both the connect and read timeouts: always in
     * getRequest, and in postRequest when the timeout passed is 0.
     */
    private final static int TIME_OUT = 30 * 1000;
    private final static String onesignalHeaderName = "onesignalId";
    private String osHeader = "Android " + Build.VERSION.RELEASE;
    private String langIdStr = "";

    public volatile List<HttpURLConnection> search_conn_queue = new CopyOnWriteArrayList<>();
    public volatile List<HttpURLConnection> timeline_conn_queue = new CopyOnWriteArrayList<>();
    public volatile List<HttpURLConnection> chatHistory_conn_queue = new CopyOnWriteArrayList<>();

    /**
     * Synchronized, so two threads that call at once each get a distinct, increasing ID.
     */
    private synchronized long syncIncrementReqID() {
        globalReqID++;
        return globalReqID;
    }


    /**
     * The first argument selects which list, if any, the connection joins. isAPI adds a JSON
     * content type, and isRoomReg adds the using_wifi header. A timeout of 0 means the 30 s
     * default; for example, 5000 sets 5 s for both connect and read.
     */
    public Pair<String, Integer> postRequest(String calledMethodNameWithInt, String content, String url, int succStatusCode, boolean isAPI, boolean isRoomReg, String usingWifi, final int timeout) throws IOException {

        syncIncrementReqID();
        final URL urlObject = new URL(url);
        final URLConnection urlConnection = urlObject.openConnection();
        final HttpURLConnection connection;


        if (urlConnection instanceof HttpsURLConnection) {
            connection = (HttpsURLConnection) urlConnection;
        } else {
            connection = (HttpURLConnection) urlConnection;
        }

        int code = 0;

        // The connection is added before any I/O, and removed once the first response-code read
        // ends, whether it succeeded or failed.
        switch (calledMethodNameWithInt) {
            case "53_getChatHistory":
                chatHistory_conn_queue.add(connection);
                break;
            case "63_getSearchContact":
                search_conn_queue.add(connection);
                break;
            case "65_getTimeLine":
                timeline_conn_queue.add(connection);
                break;
        }

        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        if (timeout == 0) {
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);
        } else {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
        }
        if (isAPI)
            connection.setRequestProperty("Content-Type", "application/json");
        connection.addRequestProperty("lang", langIdStr);
        // The uuid, user ID and session are read fresh from Core's data holder on each call, so
        // they reflect the current login.
        connection.addRequestProperty("uuid", Core.getInstance().getDataHolder().getLoginData().getUuid());
        connection.addRequestProperty(onesignalHeaderName, Core.getInstance().getDataHolder().getUserId());
        connection.addRequestProperty("session", Core.getInstance().getDataHolder().getSession());
        connection.addRequestProperty("gatewayMac", "");
        connection.addRequestProperty("device", osHeader);
        // Asks the server to close the connection after the response, instead of keeping it open
        // for reuse.
        connection.addRequestProperty("Connection", "close");

        if (isRoomReg) {
            connection.addRequestProperty("using_wifi", usingWifi);
        }

        // No charset is given, so the body is encoded in the platform default charset, while the
        // response is decoded as UTF-8 below.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
        writer.write(content);
        writer.flush();
        writer.close();

        InputStreamReader inputStreamReader = null;

        try {
            code = connection.getResponseCode();


            switch (calledMethodNameWithInt) {
                case "53_getChatHistory":
                    chatHistory_conn_queue.remove(connection);
                    break;
                case "63_getSearchContact":
                    search_conn_queue.remove(connection);
                    break;
                case "65_getTimeLine":
                    timeline_conn_queue.remove(connection);
                    break;
            }


        } catch (IOException e) {
            switch (calledMethodNameWithInt) {
                case "53_getChatHistory":
                    chatHistory_conn_queue.remove(connection);
                    break;
                case "63_getSearchContact":
                    search_conn_queue.remove(connection);
                    break;
                case "65_getTimeLine":
                    timeline_conn_queue.remove(connection);
                    break;
            }

            // On an I/O error the code is read again, once the connection is off its queue. Only a
            // 401 lets the method go on; any other failure is thrown wrapped.
            code = connection.getResponseCode();

            if (!isSessionExpired(code)) {
                throw new IOException(e);
            }
        }
        // Any code other than the expected success code, including a 401 that got through the
        // catch, returns an empty body with that code. For example, expecting 200 and receiving
        // 201 gives ("", 201).
        if (code >= 400 || code != succStatusCode) {
            return new Pair<>("", code);
        }

        final InputStream inputStream = connection.getInputStream();
        inputStreamReader = new InputStreamReader(inputStream, "utf-8");

        //status ok
        final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();
        try {
            String response = null;
            // readLine strips line breaks, so a response spread over several lines is joined into
            // one string with no separators.
            while ((response = bufferedReader.readLine()) != null) {
                sb.append(response);
            }
        } catch (Exception e) {
            // a body cut off while reading is a failed request, not a short success
            throw new IOException(e);
        } finally {
            bufferedReader.close();
        }
        final String json = sb.toString();


        inputStreamReader.close();
        return new Pair<>(json, code);
    }


    /**
     * This sends the same identity headers as postRequest, with fixed 30 s timeouts. The click
     * header is added only when clicked is true.
     */
    public Pair<String, Integer> getRequest(String calledMethodNameWithInt, String urlLink, int succStatusCode, boolean clicked) throws URISyntaxException, IOException {
        syncIncrementReqID();
        final URL urlObject = new URL(urlLink);
        final URLConnection urlConnection = urlObject.openConnection();
        final HttpURLConnection connection;

        if (urlConnection instanceof HttpsURLConnection) {
            connection = (HttpsURLConnection) urlConnection;
        } else {
            connection = (HttpURLConnection) urlConnection;
        }

        connection.setReadTimeout(TIME_OUT);
        connection.setConnectTimeout(TIME_OUT);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.addRequestProperty("lang", langIdStr);
        if (clicked) {
            connection.addRequestProperty("click", "1");
        }
        connection.addRequestProperty("session", Core.getInstance().getDataHolder().getSession());
        connection.addRequestProperty("uuid", Core.getInstance().getDataHolder().getLoginData().getUuid());
        connection.addRequestProperty(onesignalHeaderName, Core.getInstance().getDataHolder().getUserId());
        connection.addRequestProperty("gatewayMac", "");
        connection.addRequestProperty("device", osHeader);
        connection.addRequestProperty("Connection", "close");

        // Opens the connection explicitly before the status code is read.
        connection.connect();

        final int code = connection.getResponseCode();
        InputStream stream=null;
        // On 401 the body is read from the error stream, and a 401 without a body gives an empty
        // one; any other error code makes getInputStream throw.
        if(code != 401) {
             stream = connection.getInputStream();
        } else{
             stream = connection.getErrorStream();
             if (stream == null) return new Pair<>("", code);
        }

        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();

        try {
            String response = null;
            while ((response = bufferedReader.readLine()) != null) {
                sb.append(response);
            }
        } finally {
            bufferedReader.close();
        }

        stream.close();
        return new Pair<>(sb.toString(), code);
    }

    /**
     * 401 is the only status treated as an expired session.
     */
    private static boolean isSessionExpired(int code) {
        return code == 401;
    }


}
