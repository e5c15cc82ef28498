package com.mopub.common.privacy;

/**
 * Stand-in for the MoPub ad SDK's consent manager. No ad server says whether GDPR applies, so
 * gdprApplies() answers null and the app's own country check decides.
 */
public class PersonalInfoManager {
    public Boolean gdprApplies() {
        return null;
    }

    public void revokeConsent() {
    }
}
