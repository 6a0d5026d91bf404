/*
 * Stand-in for Google's mobile ads service: an ad request (the service that would fill it is not
 * here, so nothing in it is kept).
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
