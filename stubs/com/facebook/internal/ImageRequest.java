// Stand-in for the Facebook SDK's ImageRequest (com.facebook.internal): a picture URL with the
// callback that ImageDownloader answers.
package com.facebook.internal;

import android.content.Context;
import android.net.Uri;

public class ImageRequest {

    public interface Callback {
        void onCompleted(ImageResponse response);
    }

    private final Context context;
    private final Uri imageUri;
    private final Callback callback;
    private final Object callerTag;

    private ImageRequest(Builder builder) {
        this.context = builder.context;
        this.imageUri = builder.imageUri;
        this.callback = builder.callback;
        this.callerTag = builder.callerTag;
    }

    /** The profile picture URL of a Facebook user; building it makes no request. */
    public static Uri getProfilePictureUri(String userId, int width, int height) {
        // Width and height are always added, even at 0 or below, and userId is not checked; the
        // SDK checks userId, requires a positive size and omits an unset dimension.
        return Uri.parse("https://graph.facebook.com").buildUpon()
                .appendPath(userId)
                .appendPath("picture")
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public Callback getCallback() {
        return callback;
    }

    public static class Builder {
        private final Context context;
        private final Uri imageUri;
        private Callback callback;
        private Object callerTag;

        public Builder(Context context, Uri imageUri) {
            this.context = context;
            this.imageUri = imageUri;
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setCallerTag(Object callerTag) {
            this.callerTag = callerTag;
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(this);
        }
    }
}
