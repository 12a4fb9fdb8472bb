/*
 * Fetches the album of the member stored in PrefsUtil on its own thread and reports back through
 * the handler. fetchPhotos posts member_id and client_key as a JSON string in the dataJson form
 * field to the GetPhotoList call. It then turns each entry of the response's data array into a
 * PhotoItem. run sends any non-null result, even an empty one, as message 160.
 */
package com.garberia.infanette.fragment.main.photoalbum;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.MalformedJsonException;

import com.garberia.infanette.util.LoginException;
import com.garberia.infanette.util.PrefsUtil;
import com.garberia.infanette.util.json.InfanetteApi;
import com.garberia.infanette.web.HttpClient;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread that fetches the member's photo list and posts it to the handler as message
 * 160. A failure is printed and posted as message 2000.
 */
public class PhotoListLoader extends Thread {

    private Context context;
    private Handler handler;
    String baseUrl;

    public PhotoListLoader(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        baseUrl = "http://test.photoalbum.example/Upload/member_photos/" + PrefsUtil.getMemberId(context) + "/";
    }

    @Override
    public void run() {
        super.run();
        try {
            // An empty PhotoList (ret not 0, or an empty data array) still goes out as 160, and
            // the activity then shows its empty view.
            PhotoList photoList = fetchPhotos();
            if (photoList == null) {
                InfanetteApi.sendMessage(handler, 2000, "");
            } else {
                InfanetteApi.sendMessageObject(handler, 160, photoList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            InfanetteApi.sendMessage(handler, 2000, "");
        }
    }

    private PhotoList fetchPhotos() throws MalformedJsonException, ProtocolException, SocketException, IOException, LoginException, JSONException {

        PhotoList photoList = new PhotoList();
        ArrayList<String> urls = new ArrayList<>();

        // The raw map becomes a JSON object with member_id and client_key keys, sent as a string.
        HashMap map = new HashMap();
        map.put("member_id", PrefsUtil.getMemberId(context));
        map.put("client_key", PrefsUtil.getClientKey(context));
        JSONObject object = new JSONObject(map);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("dataJson", object.toString());
        String result = HttpClient.request("GetPhotoList", params);
        Log.i("GetPhotoList", result);
        // A null, blank or "[]" response throws. run() catches it and posts message 2000.
        if (result == null || "".equals(result.trim()) || "[]".equals(result.trim())) {
            throw new JSONException("json is null");
        }
        try {
            JSONObject o = new JSONObject(result);
            int ret = o.getInt("ret");
            // A non-zero ret is treated as having no photos: the empty list is returned without an
            // error.
            if (ret == 0) {
                JSONArray array = o.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject j = array.getJSONObject(i);
                    PhotoItem item = new PhotoItem();
                    item.setUrl(j.getString("url"));
                    item.setId(j.getInt("id"));
                    item.setName(j.getString("name"));
                    item.setMemberId(j.getInt("member_id"));
                    // urls is one list shared by every item, so after the loop each item's
                    // getUrls() holds all the urls, and index i is the url of item i.
                    urls.add(j.getString("url"));
                    item.setUrls(urls);
                    photoList.addPhoto(item);
                }
            }
        } catch (Exception e) {
            // parse errors are ignored; the photos read so far are returned
        }
        return photoList;
    }
}
