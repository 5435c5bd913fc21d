package com.model.cjx;

import android.app.Activity;
import android.app.Application;

import com.model.cjx.util.MyLog;

/**
 * The app's Application: one instance, reached from anywhere, that says how the base library looks
 * (colours, toolbar) and how a login is kept and asked for.
 */
public abstract class MyApplication extends Application {

    public static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public void setDebug(boolean debug) {
        MyLog.setDebug(debug);
    }

    /** Null logs out. */
    public abstract void setUser(Object user);

    public abstract void startLogin(Activity activity);

    public abstract boolean isLogin();

    public abstract int getColorPrimary();

    public abstract int getColorPrimaryDark();

    public abstract int getToolbarBg();

    public abstract int getBackRes();

    public abstract int getToolbarLayout();
}
