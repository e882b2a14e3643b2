/*
 * Application subclass that, when the process starts, stores itself in a static field and creates
 * the shared auth, storage and analytics objects, exposing them through static getters. Every
 * getter returns null until onCreate has run.
 */
package com.elrenix.myplaces;

import android.app.Application;
import android.content.Context;

import com.elrenix.myplaces.analytics.MyPlacesAnalytics;
import com.elrenix.myplaces.auth.MyPlacesAuth;
import com.elrenix.myplaces.storage.MyPlacesStorage;

public class AppSingleton extends Application {

    private static AppSingleton instance;
    private static MyPlacesAuth myPlacesAuth;
    private static MyPlacesStorage myPlacesStorage;
    private static MyPlacesAnalytics myPlacesAnalytics;

    public static AppSingleton getInstance() {
        return instance;
    }

    public static Context getContext(){
        return instance;
    }

    public static MyPlacesAuth getMyPlacesAuth() {
        return myPlacesAuth;
    }

    public static MyPlacesStorage getMyPlacesStorage() {
        return myPlacesStorage;
    }

    public static MyPlacesAnalytics getMyPlacesAnalytics() {
        return myPlacesAnalytics;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first because the analytics object is built from getContext(), which returns
        // this field.
        instance = this;
        myPlacesAuth = new MyPlacesAuth();
        myPlacesAuth.init();
        myPlacesStorage = new MyPlacesStorage();
        myPlacesAnalytics = new MyPlacesAnalytics(getContext());
    }
}
