package com.belmefen.phone;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Belongs to this activity instance, as its window does; the insets listener and the focus
     * handler both read it.
     */
    boolean full = false;                        // full-screen (immersive) mode is on
    /**
     * Captured on the first toggle and never reset, so turning full screen off restores the mode
     * that was set before the first entry.
     */
    private Integer cutMode0;                    // the cutout mode to restore when full screen ends
    /**
     * Starts empty, so the first message is always sent.
     */
    private String cutSent = "";                 // last cutout message told to the page

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge and loads the registered
        // plugins.
        registerPlugin(Ring101Plugin.class);
        super.onCreate(savedInstanceState);

        // Phones stay portrait
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        android.webkit.WebSettings ws = bridge.getWebView().getSettings();
        // media plays without a user gesture first
        ws.setMediaPlaybackRequiresUserGesture(false);
        // app version in the user agent
        String ver = "?";
        try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        ws.setUserAgentString(ws.getUserAgentString() + " RING-101-Android/" + ver);
        // no pinch/zoom or on-screen zoom buttons
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);

        // keep the WebView clear of the system bars
        fitSystemBars();

        // keep the renderer at important priority, also while not visible
        if (Build.VERSION.SDK_INT >= 26)
            bridge.getWebView().setRendererPriorityPolicy(android.webkit.WebView.RENDERER_PRIORITY_IMPORTANT, false);

        // Back goes to the plugin; without it the app moves to the background
        // instead of closing the activity
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With no Ring101 plugin, the task goes to the background instead of the activity
                // finishing.
                com.getcapacitor.PluginHandle h = bridge.getPlugin("Ring101");
                if (h != null) ((Ring101Plugin) h.getInstance()).back();
                else moveTaskToBack(true);
            }
        });
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // the app follows the system: when the handset flips light <-> dark, retheme the page without a reload
        boolean dark = (newConfig.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // The page checks RTheme and RTheme.device itself, so a page that lacks them ignores the
        // call.
        try { bridge.getWebView().post(() -> bridge.getWebView().evaluateJavascript(
            "window.RTheme&&RTheme.device&&RTheme.device(" + dark + ")", null)); } catch (Exception ignored) {}
    }

    // -- system bars: dark fill behind them, the WebView inset by margins --
    private void fitSystemBars() {
        View wv = bridge.getWebView();
        ((View) wv.getParent()).setBackgroundColor(0xFF25124F);
        getWindow().getDecorView().setBackgroundColor(0xFF25124F);
        // keep the status/nav icons light on our dark themes
        WindowInsetsControllerCompat ic =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        ic.setAppearanceLightStatusBars(false);
        ic.setAppearanceLightNavigationBars(false);

        ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
            // outside full screen the WebView also stays clear of the display cutout
            Insets ins = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | (full ? 0 : WindowInsetsCompat.Type.displayCutout())
                | WindowInsetsCompat.Type.ime());
            // The page gets cutout values only in full screen; null clears them.
            tellCutout(full ? insets.getInsets(WindowInsetsCompat.Type.displayCutout()) : null);
            // subtract the padding the ancestors already apply
            int pl = 0, pt = 0, pr = 0, pb = 0;
            for (android.view.ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
                pl += ((View) p).getPaddingLeft();  pt += ((View) p).getPaddingTop();
                pr += ((View) p).getPaddingRight(); pb += ((View) p).getPaddingBottom();
            }
            // For example, a status inset of 80 px with 24 px of parent padding gives a 56 px top
            // margin; the result never drops below 0.
            int l = Math.max(0, ins.left - pl), top = Math.max(0, ins.top - pt),
                r = Math.max(0, ins.right - pr), b = Math.max(0, ins.bottom - pb);
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // Params are only reset on a change, because setLayoutParams requests a new layout on
            // every call.
            if (mp.leftMargin != l || mp.topMargin != top || mp.rightMargin != r || mp.bottomMargin != b) {
                mp.setMargins(l, top, r, b); v.setLayoutParams(mp);
            }
            // Consumed, so descendants do not apply the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(wv);
    }

    /** Full screen: hides the system bars and draws over the camera cutout; off restores both. */
    void fullScreen(boolean on) {
        // Repeat calls do nothing, so the cutout mode and bar state are not applied twice.
        if (full == on) return;
        full = on;
        WindowInsetsControllerCompat ic =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (Build.VERSION.SDK_INT >= 28) {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            if (cutMode0 == null) cutMode0 = lp.layoutInDisplayCutoutMode;
            // API 30 and later use ALWAYS; on API 28–29 SHORT_EDGES is used.
            lp.layoutInDisplayCutoutMode = on ? (Build.VERSION.SDK_INT >= 30
                    ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
                : cutMode0;
            getWindow().setAttributes(lp);
        }
        if (on) { ic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                  ic.hide(WindowInsetsCompat.Type.systemBars()); }
        else ic.show(WindowInsetsCompat.Type.systemBars());
        // Reruns the insets listener, so the margins and the cutout message follow the new mode.
        ViewCompat.requestApplyInsets(bridge.getWebView());
    }

    /** Hands the cutout insets (in dp) to the page as CSS variables, or clears them;
        an unchanged message is not sent again. Posted: insets dispatch mid-layout. */
    private void tellCutout(Insets cut) {
        // Pixels are converted to CSS px: a 96 px top cutout at density 3 becomes 32px.
        final float d = getResources().getDisplayMetrics().density;
        final String js = cut == null
            ? "(()=>{const s=document.documentElement;s.classList.remove('immersive');"
              + "['t','r','b','l'].forEach(k=>s.style.removeProperty('--cut-'+k));})()"
            : "(()=>{const s=document.documentElement;s.classList.add('immersive');"
              + "s.style.setProperty('--cut-t','" + Math.round(cut.top / d) + "px');"
              + "s.style.setProperty('--cut-r','" + Math.round(cut.right / d) + "px');"
              + "s.style.setProperty('--cut-b','" + Math.round(cut.bottom / d) + "px');"
              + "s.style.setProperty('--cut-l','" + Math.round(cut.left / d) + "px');})()";
        if (js.equals(cutSent)) return;
        cutSent = js;
        final android.webkit.WebView wv = bridge.getWebView();
        wv.post(() -> wv.evaluateJavascript(js, null));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // hide the bars again when focus returns in full screen
        if (hasFocus && full)
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Pip.leaving(this);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, android.content.res.Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        Ring101Plugin.pipChanged(inPip);
    }

    @Override
    public void onPause() {
        super.onPause();
        // keep the WebView's timers running while paused
        if (bridge != null && bridge.getWebView() != null)
            bridge.getWebView().resumeTimers();
    }
}
