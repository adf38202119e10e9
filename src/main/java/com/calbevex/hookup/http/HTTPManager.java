/*
 * Static helpers that send HTTP requests to the backend through AndroidAsync's AsyncHttpClient and
 * receive JSON replies. Every request goes through buildRequest. It URL-encodes optional form
 * parameters, rebuilds the shared defaultHeaders from the app id, the WebSocket session id and
 * challenge and the device info, then adds the caller's headers. post and uploadFile build on it.
 * Activation reports its outcome through NotificationCenter, while uploads hand the JSON callback
 * straight to the caller.
 */
package com.calbevex.hookup.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.Config;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.websocket.PacketMap;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.body.FileBody;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class HTTPManager {
    private final static String TAG = "HTTPManager";


    /**
     * Passed a development address; every endpoint URL below is built from this value with
     * AppUtilities.buildUrl.
     */
    public static final String BASE_URL = Config.serverUrl("http://dev.app-backend.example/");
    private final static String UPLOAD_TYPE_PROFILE = "profile";
    private final static String UPLOAD_TYPE_PHOTO = "photo";
    private static final String UPLOAD_TYPE_CHAT = "chat";

    public final static String HEADER_FILENAME = "x-filename";
    public final static String HEADER_APPCHALLENGE = "x-app-challenge";
    public final static String HEADER_APPID = "x-app-id";
    public final static String HEADER_PHONE = "x-phone";
    public final static String HEADER_UPLOADTYPE = "x-upload-type";
    public final static String HEADER_SESSIONID = "x-session-id";
    public static final String HEADER_DEVICE = "x-app-device";
    private static final String HEADER_ROOM_ID = "x-room-id";
    private static final String HEADER_REF = "ref";

    /**
     * Shared and replaced on every init() call, so it always holds the headers of the most
     * recently built request.
     */
    public static PacketMap defaultHeaders;

    /**
     * Creates a fresh map on each call, so a session id or challenge that has since become empty
     * does not linger. Those two headers are added only when the WebSocket manager exists and the
     * value is non-empty.
     */
    public static void init() {
        defaultHeaders = new PacketMap();
        defaultHeaders.put(HEADER_APPID, Config.getAppId());


        WebSocketManager wsManager = WebSocketManager.getInstance();
        if (wsManager != null) {
            if (!TextUtils.isEmpty(wsManager.getSessionId()))
                defaultHeaders.put(HEADER_SESSIONID, WebSocketManager.getInstance().getSessionId());
            if (!TextUtils.isEmpty(wsManager.getLastChallenge()))
                defaultHeaders.put(HEADER_APPCHALLENGE, wsManager.getLastChallenge());
        }
        defaultHeaders.put(HEADER_DEVICE, AppUtilities.getDeviceInfo());
    }

    public static void post(String url, final AsyncHttpClient.JSONObjectCallback callback) {
        post(url, callback, null, null);
    }

    public static void post(String url, AsyncHttpClient.JSONObjectCallback callback, HashMap<String, String> paramsHash) {
        post(url, callback, paramsHash, null);
    }

    /**
     * Builds a request with an optional form body, the default headers and extra headers.
     *
     * @param url        Request direction
     * @param method     HTTP method
     * @param paramsHash body parameters
     * @param headers    header parameters
     */
    public static AsyncHttpRequest buildRequest(String url, String method,
                                                HashMap<String, String> paramsHash, HashMap<String, String> headers) {
        AsyncHttpRequest req = new AsyncHttpRequest(Uri.parse(url), method);

        //Build form params
        if (paramsHash != null && paramsHash.size() > 0) {
            Multimap params = new Multimap();
            for (String k : paramsHash.keySet()) {
                params.add(k, paramsHash.get(k));
            }
            UrlEncodedFormBody body = new UrlEncodedFormBody(params);
            req.setBody(body);
        }

        //Build standard headerfields
        init();
        Iterator<String> it = defaultHeaders.getMap().keySet().iterator();
        while (it.hasNext()) {
            String k = it.next();
            String h = (String) defaultHeaders.get(k);
            req.addHeader(k, h);
        }

        //Build dynamic headerfields
        if (headers != null && headers.size() > 0) {
            it = headers.keySet().iterator();
            while (it.hasNext()) {
                String k = it.next();
                String h = headers.get(k);
                req.addHeader(k, h);
            }
        }
        return req;
    }

    public static void post(String url, final AsyncHttpClient.JSONObjectCallback callback,
                            HashMap<String, String> paramsHash, HashMap<String, String> headers) {

        Log(TAG, "Sending post request :" + url);
        AsyncHttpRequest req = buildRequest(url, "POST", paramsHash, headers);
        call(req, callback);
    }

    private static void call(AsyncHttpRequest req, AsyncHttpClient.JSONObjectCallback callback) {
        // Runs asynchronously; the callback later receives the parsed JSON or an exception.
        AsyncHttpClient.getDefaultInstance().executeJSONObject(req, callback);
    }

    public static void get(String url, AsyncHttpClient.JSONObjectCallback callback) {

    }

    public static void activateUser(String code, String phone) {
        Log(TAG, "Activating user");

        HashMap<String, String> paramsHash = new HashMap<String, String>();
        paramsHash.put("code", code);
        paramsHash.put("phone", phone);

        String url = AppUtilities.buildUrl(BASE_URL, "/activate");

        post(url, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, JSONObject jsonObject) {
                if (jsonObject != null) {
                    Log(TAG, "Activation response: " + jsonObject);
                    boolean success = false;
                    try {
                        // Only a "success" value of exactly 1 counts. Any other number, or a
                        // missing or non-integer field (JSONException), leaves success false.
                        success = jsonObject.getInt("success") == 1 ? true : false;
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Observers of notification 1025 get the boolean. If both the JSON and the
                    // exception are null, no notification is posted.
                    NotificationCenter.getInstance().postNotificationName(1025, success);
                } else if (e != null) {
                    Log(TAG, "Error in activation " + (e.getMessage() != null ? e.getMessage() : "none"));
                    NotificationCenter.getInstance().postNotificationName(1025, false);
                }
            }
        }, paramsHash);

    }

    public static void Log(String tag, String value) {
        BeepApplication.Log(tag, value);
    }

    public static void uploadFile(final String url, String uri, String ext, String uploadType,
                                  AsyncHttpClient.JSONObjectCallback callback, HashMap<String, String> headers) {

        Log(TAG, "Uploading file: " + uri + " to url: " + url);

        // A map passed in is filled in place, so afterwards the caller's map also holds the phone,
        // filename and upload-type headers.
        if (headers == null)
            headers = new HashMap<String, String>();
        headers.put(HTTPManager.HEADER_PHONE, "" + UserSettings.getInstance().getHashedPhone());
        // A fixed base name plus the caller's extension: ext "jpg" gives "myfile.jpg", while
        // ".jpg" would give "myfile..jpg".
        headers.put(HTTPManager.HEADER_FILENAME, "myfile." + ext);
        headers.put(HTTPManager.HEADER_UPLOADTYPE, uploadType);

        // No form params are given, so the file body set next is the request's only body.
        AsyncHttpRequest request = buildRequest(url, "POST", null, headers);

        // The uri string is used as a plain filesystem path for java.io.File.
        FileBody fileBody = new FileBody(new File(uri));
        request.setBody(fileBody);

        call(request, callback);
    }

    public static void uploadProfilePicture(String uri, String ext, AsyncHttpClient.JSONObjectCallback callback) {
        String url = AppUtilities.buildUrl(BASE_URL, "/upload");
        // Profile and photo uploads share the /upload endpoint and differ only in the
        // x-upload-type header.
        uploadFile(url, uri, ext, UPLOAD_TYPE_PROFILE, callback, null);
    }

    public static void uploadPhoto(String uri, String ext, AsyncHttpClient.JSONObjectCallback callback) {
        String url = AppUtilities.buildUrl(BASE_URL, "/upload");
        uploadFile(url, uri, ext, UPLOAD_TYPE_PHOTO, callback, null);
    }

    public static void uploadChatPhoto(String uri, String ext, String roomId, String ref,
                                       AsyncHttpClient.JSONObjectCallback callback) {

        // Chat uploads carry the ref and room id as extra headers on top of those uploadFile adds.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_REF, ref);
        headers.put(HEADER_ROOM_ID, roomId);
        String url = AppUtilities.buildUrl(BASE_URL, "/upload");
        uploadFile(url, uri, ext, UPLOAD_TYPE_CHAT, callback, headers);
    }

    public static void saveCompressedPhoto(String filePath, String destFile, int quality) {
        Log("HTTPManager", "Saving compressed file: " + filePath + " to dest file: " + destFile);
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, and that null is
        // passed on unchanged.
        Bitmap bmp = BitmapFactory.decodeFile(filePath);
        AppUtilities.saveCompressedPhoto(bmp, destFile, quality);
    }


}
