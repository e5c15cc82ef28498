package com.mopub.common;

/**
 * Stand-in for the MoPub ad SDK's configuration; the stand-in SDK needs nothing from it.
 */
public class SdkConfiguration {

    public static class Builder {
        public Builder(String adUnitId) {
        }

        public Builder withLegitimateInterestAllowed(boolean allowed) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
