/*
 * Holds a text post for VK sharing that is assembled through the nested Builder, whose setters
 * each return the builder so calls can be chained. The constructor copies the title, message and
 * link, and decodes the image file when build is called, so the bitmap shows the file as it was at
 * that moment.
 */
package com.obterex.sdk.social.vk.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class VkText implements Shareable {

    private String title;
    private String message;
    private String link;
    private Bitmap bitmap;

    private VkText(Builder builder) {
        title = builder.title;
        message = builder.message;
        link = builder.link;
        // Decoding runs on the thread that calls build. BitmapFactory.decodeFile returns null for
        // a file it can't decode, so getBitmap may return null.
        bitmap = BitmapFactory.decodeFile(builder.imageLocalPath);
    }

    public String getTitle() {
        return this.title;
    }

    public String getMessage() {
        return this.message;
    }

    public String getLink() {
        return this.link;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public static final class Builder {

        private String title;
        private String message;
        private String link;
        private String imageLocalPath;

        public Builder() {
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setLink(String link) {
            this.link = link;
            return this;
        }

        public Builder setImageLocalPath(String localPath) {
            this.imageLocalPath = localPath;
            return this;
        }

        public VkText build() {
            return new VkText(this);
        }
    }
}
