package com.belmefen.phone;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Ring101")
public class Ring101Plugin extends Plugin {
    static volatile Ring101Plugin instance;
    static volatile Context appCtx;
    static volatile String lastVia = "";
    static volatile boolean lastVideo, ringing;
    static volatile long callStart;
    static void diag(Context c, String what, String detail) {}
    static String base(Context c) { return ""; }
    static boolean inFront(Context c) { return false; }
    static boolean telecomOn(Context c) { return false; }
    static String viaOf(String line, String did) { return ""; }
    static void showRing(Context c, String who, String number, String said, boolean screen) {}
    static void sipWake(Context c) {}
    static void pushArrived(Context c, JSObject d) {}
    static void pushCancel(Context c, JSObject d) {}
    static void seen(Context c, String tags) {}
    static void kindNotice(Context c, String kind, String title, String body, String tag, String number, String ref) {}
    static void plain(Context c, String title, String body, String tag) {}
    static void callChannel(Context c) {}
    static void tokenChanged(String t) {}
    static void declined(Context c) {}
    static void answered(Context c) {}
    static void hungUp(Context c) {}
    static void silenceRing() {}
    static void muted(Context c, boolean on) {}
    static void callBack(Context c, String to, int note) {}
    static boolean dialNow(String n) { return false; }
    static void fromTelecom(String w) {}
    static void routeChanged(String r, boolean m) {}
    static void telecomRefused() {}
    static void pipChanged(boolean p) {}
    void back() {}
    void action(String a) {}
    void fromDialer(String id, String number) {}
}
