package com.mopub.common.privacy;

/**
 * Stand-in for the MoPub ad SDK's consent manager. No ad server says whether GDPR applies, so
 * gdprApplies() answers null and the app's own country check decides. It keeps the consent the
 * app grants or revokes.
 */
public class PersonalInfoManager {
    private boolean consentGranted;

    public Boolean gdprApplies() {
        return null;
    }

    public boolean canCollectPersonalInformation() {
        return consentGranted;
    }

    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }
}
