package com.lorratec.streamz;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the state that the screens share, and the one request queue.
 */
public class SolidIPTV extends Application {

    /** The API link whose data the lists below hold, followed by its mode. */
    public static String currentLoadedApiLink;
    public static RequestQueue globalRequestQueue;
    /** Both start null; SectionFragment creates them on its first load. */
    public static List<Channel> theChannelList;
    public static List<Category> theCategoryList;
    public static UserInfo theUserInfo;
    public static ServerInfo theServerInfo;
    /** Ids of locked categories that are unlocked for this run. */
    public static List<Integer> globalUnlockedCategoryIdsList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        globalRequestQueue = Volley.newRequestQueue(this);
    }
}
