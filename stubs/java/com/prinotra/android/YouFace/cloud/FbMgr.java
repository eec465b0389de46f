/*
 * All state is static and lasts across tests: listener, signed-in name and share answer stay until
 * changed, and without a listener sign-in and shares report nothing.
 */
package com.prinotra.android.YouFace.cloud;

import android.content.Context;
import android.content.Intent;

import com.prinotra.android.YouFace.libapi.Log;

import java.io.File;

/**
 * STAND-IN for Facebook sign-in and posting: the Facebook SDK is not available here.
 * signIn signs a local user in; every share or post answers failure ("not available"), so it
 * never unlocks anything. Only a test's own call of setShareAnswerForTest(true) makes it answer success.
 */
public class FbMgr {
    public interface AuthListener {
        void onSignedIn(String name);
        void onSignInError(String error);
        void onShareResult(boolean success, String message);
    }

    private static FbMgr instance;
    private static AuthListener listener;
    private static String userName;
    private static boolean shareAnswer;

    public static FbMgr getInstance() {
        if (instance == null) instance = new FbMgr();
        return instance;
    }

    public static void init(Context ctx, boolean gold) { Log.d("FbMgr", "stand-in: local sign-in, no posting"); }
    public static void setContext(Context ctx) { Log.d("FbMgr", "context " + ctx); }
    public static void setAuthListener(AuthListener l) { listener = l; }
    public static boolean isSignedIn() { return userName != null; }
    public static String getUserName() { return userName; }

    public static void signIn() {
        userName = "YouFace user";
        if (listener != null) listener.onSignedIn(userName);
    }

    public static void signOut() { userName = null; }

    public static void shareOnWall(String title, String link) { answer(shareAnswer, "Facebook sharing is not available"); }

    public static void postPhotoToWall(String path, String comment) {
        if (path == null || !new File(path).isFile()) answer(false, "No photo to post");
        else answer(shareAnswer, "Facebook sharing is not available");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /** Tests only: makes shares and posts answer success (true) or failure (false, the default). */
    public static void setShareAnswerForTest(boolean success) { shareAnswer = success; }

    private static void answer(boolean ok, String failure) {
        if (listener != null) listener.onShareResult(ok, ok ? "Shared on Facebook" : failure);
    }
}
