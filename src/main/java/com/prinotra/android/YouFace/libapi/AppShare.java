/*
 * Keeps one unlocked flag per feature in a static array that is mirrored to PrefSave under a key
 * per feature. init reads the flags, setShared and resetShared write both the array and the store,
 * and isFeaLock and isShow5Star read only the array. The feature constants double as indexes into
 * both arrays, so slot 0 is unused.
 */
package com.prinotra.android.YouFace.libapi;

/** Share-to-unlock state of the makeup and cosplay looks, persisted in PrefSave. Starts locked. */
public class AppShare {
    public static final int FEATURE_MAKEUP = 1;
    public static final int SHARE_COSPLAY = 2;
    private static final String[] KEYS = {null, "Shared_Makeup", "Shared_Cosplay"};
    /**
     * Static and shared by all callers. Every slot is false until init runs, so every feature
     * counts as locked.
     */
    private static final boolean[] shared = new boolean[3];
    private static AppShare instance;

    public static AppShare getInstance() {
        if (instance == null) instance = new AppShare();
        return instance;
    }

    /** Loads the state from PrefSave (which must be initialised). */
    public static void init() {
        // Only a stored 1 counts as shared; any other stored value leaves the feature locked.
        for (int f = FEATURE_MAKEUP; f <= SHARE_COSPLAY; f++) shared[f] = PrefSave.getInt(KEYS[f], 0) == 1;
    }

    public static boolean isFeaLock(int feature) { return !shared[feature]; }

    public static void setShared(int feature) {
        shared[feature] = true;
        PrefSave.setInt(KEYS[feature], 1);
    }

    public static void resetShared() {
        for (int f = FEATURE_MAKEUP; f <= SHARE_COSPLAY; f++) {
            shared[f] = false;
            PrefSave.setInt(KEYS[f], 0);
        }
    }

    /** The rate button shows while a feature is still locked. */
    public static boolean isShow5Star() {
        return isFeaLock(FEATURE_MAKEUP) || isFeaLock(SHARE_COSPLAY);
    }
}
