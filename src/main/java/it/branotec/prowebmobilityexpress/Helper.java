/*
 * Static state and helpers shared by the screens. resumeActivity and pauseActivity set a
 * visibility flag. A second flag records whether the Google id must be sent again, and a field
 * holds the current meter session. The other helpers read resources and package info through the
 * ConnectionController instance, check connectivity, format dates, decode or delete photo files,
 * and dim the window behind a popup.
 */
package it.branotec.prowebmobilityexpress;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static state and utilities shared by the screens: the visibility flag of the current activity,
 * the push id flag, the current meter session and the web service links.
 */
public class Helper {

    private static boolean activityVisible;
    /**
     * Starts as true, so the first check after the process starts asks for an update. The tests
     * set it back to true before each test because statics outlive a single test.
     */
    private static boolean needGoogleIdUpdate = true;
    private static SessioneAttivitaMisuratore sessioneAttivitaMisuratore;

    public static void resumeActivity() {
        activityVisible = true;
    }

    public static void pauseActivity() {
        activityVisible = false;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that case counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getDate(long millis, String pattern) {
        // Makes a new formatter on each call with the default locale. For example, pattern
        // yyyyMMdd with 0 millis gives 19700101 in the UTC time zone.
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    // versionCode of the manifest
    public static int getPrivateVersion() {
        // Reads through the Application instance, which is null before
        // ConnectionController.onCreate has run.
        Context con = ConnectionController.getInstance();
        try {
            return con.getPackageManager().getPackageInfo(con.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 is returned when the lookup of the app's own package name fails.
            return 0;
        }
    }

    public static String getRedirectLink() {
        // The web service addresses come from string resources, so each build flavour or resource
        // set can change them.
        return ConnectionController.getInstance().getString(R.string.redirect_link);
    }

    public static String getDbLink() {
        return ConnectionController.getInstance().getString(R.string.db_link);
    }

    public static boolean needGoogleIdUpdate() {
        return needGoogleIdUpdate;
    }

    public static void setNeedGoogleIdUpdate(boolean need) {
        needGoogleIdUpdate = need;
    }

    public static SessioneAttivitaMisuratore getSessioneAttivitaMisuratore() {
        return sessioneAttivitaMisuratore;
    }

    public static void setSessioneAttivitaMisuratore(SessioneAttivitaMisuratore sessione) {
        sessioneAttivitaMisuratore = sessione;
    }

    public static Bitmap getBitmapFromPath(String path) {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded as
        // an image.
        return BitmapFactory.decodeFile(path);
    }

    //--------------------------Delete foto------------------------------------------
    public static void deletePhoto(String photoPath){
        File fdelete = new File(photoPath);
        // A missing file is skipped without a message. A failed delete is only printed and never
        // thrown, so callers cannot tell the outcomes apart.
        if (fdelete.exists()) {
            if (fdelete.delete()) {
                System.out.println("file Deleted :" + photoPath);
            } else {
                System.out.println("file not Deleted :" + photoPath);
            }
        }
    }

    // Dims the window behind a popup that is showing
    public static void dimBehind(PopupWindow popupWindow) {
        View container = popupWindow.getContentView().getRootView();
        WindowManager wm = (WindowManager) popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
        // The root view of a popup that is showing is the window the popup added, so its params
        // are WindowManager.LayoutParams. updateViewLayout then applies the dim flag at half
        // strength.
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = 0.5f;
        wm.updateViewLayout(container, p);
    }
}
