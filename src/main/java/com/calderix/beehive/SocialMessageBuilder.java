/*
 * Builds the Bundle messages exchanged between clients and SocialService, with one chained setter
 * per key named in SocialPortal. build returns the builder's own Bundle, so further setter calls
 * on the same builder change a bundle already handed out.
 */
package com.calderix.beehive;

import android.os.Bundle;

public class SocialMessageBuilder {

    private Bundle bundle;

    public SocialMessageBuilder () {
        bundle = new Bundle();
    }

    /**
     * Static factory so a whole message fits in one chained expression.
     */
    public static SocialMessageBuilder New() {
        return new SocialMessageBuilder();
    }

    public SocialMessageBuilder setType(String type) {
        // Calling a setter twice keeps only the last value.
        bundle.remove(SocialPortal.TYPE);
        bundle.putString(SocialPortal.TYPE, type);
        return this;
    }

    public SocialMessageBuilder setReason(String reason) {
        bundle.remove(SocialPortal.REASON);
        bundle.putString(SocialPortal.REASON, reason);
        return this;

    }
    public SocialMessageBuilder setVersion(String version) {
        bundle.remove(SocialPortal.VERSION);
        bundle.putString(SocialPortal.VERSION, version);
        return this;
    }

    public SocialMessageBuilder setGameVersion(String gameVersion) {
        bundle.remove(SocialPortal.GAME_VERSION);
        bundle.putString(SocialPortal.GAME_VERSION, gameVersion);
        return this;
    }

    public SocialMessageBuilder setTarget(String target) {
        bundle.remove(SocialPortal.TARGET);
        bundle.putString(SocialPortal.TARGET, target);
        return this;
    }

    public Bundle build () {
        return bundle;
    }

}
