/*
 * Holds an image and an optional message for sharing. The nested Builder collects a bitmap, a
 * local file path and a message, and build() passes the builder to the private constructor. The
 * constructor keeps a supplied bitmap and decodes the file path only when no bitmap was set.
 */
package com.obterex.sdk.social.vk.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class VkPhoto implements Shareable {

    private Bitmap bitmap;
    private String message;

    private VkPhoto(Builder builder) {
        bitmap = builder.bitmap;
        message = builder.message;

        // BitmapFactory.decodeFile returns null when the file cannot be decoded, so getBitmap may
        // return null.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(builder.imageLocalPath);
        }
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public String getMessage() {
        return this.message;
    }

    public static final class Builder {

        private Bitmap bitmap;
        private String message;
        private String imageLocalPath;

        public Builder() {
        }

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setImageLocalPath(String localPath) {
            this.imageLocalPath = localPath;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public VkPhoto build() {
            return new VkPhoto(this);
        }
    }
}
