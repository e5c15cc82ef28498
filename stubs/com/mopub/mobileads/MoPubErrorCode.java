package com.mopub.mobileads;

/**
 * Stand-in for the MoPub ad SDK's error codes.
 */
public enum MoPubErrorCode {
    UNSPECIFIED, NETWORK_NO_FILL
}
