// Stand-in for the Facebook SDK's Profile (com.facebook). There is no current profile unless a test
// or run sets one.
package com.facebook;

import android.net.Uri;

import com.facebook.internal.ImageRequest;

public final class Profile {

    private static Profile currentProfile;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = currentProfile;
        currentProfile = profile;
        // Trackers hear at once on this thread, even when the same profile is set again, whereas
        // the SDK broadcasts only a real change, and asynchronously.
        ProfileTracker.notifyChanged(oldProfile, profile);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return ImageRequest.getProfilePictureUri(id, width, height);
    }
}
