// Stand-in for play-services-appindexing's Action (not served): a plain builder.
package com.google.android.gms.appindexing;

/**
 * Keeps the type, object and status exactly as set. build() checks none of them, so an Action can
 * have a null object or status.
 */
public final class Action {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    final String type;
    final Thing object;
    final String status;

    private Action(Builder builder) {
        type = builder.type;
        object = builder.object;
        status = builder.status;
    }

    public static final class Builder {
        private final String type;
        private Thing object;
        private String status;

        public Builder(String type) {
            this.type = type;
        }

        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        public Builder setActionStatus(String status) {
            this.status = status;
            return this;
        }

        public Action build() {
            return new Action(this);
        }
    }
}
