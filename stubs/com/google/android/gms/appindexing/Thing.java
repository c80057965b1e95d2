// Stand-in for play-services-appindexing's Thing (not served): a plain builder.
package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Keeps only the name and URL as set. build() checks neither, so both may be null.
 */
public final class Thing {
    final String name;
    final Uri url;

    private Thing(Builder builder) {
        name = builder.name;
        url = builder.url;
    }

    public static final class Builder {
        private String name;
        private Uri url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Thing build() {
            return new Thing(this);
        }
    }
}
