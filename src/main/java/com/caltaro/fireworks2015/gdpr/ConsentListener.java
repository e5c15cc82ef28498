/*
 * Callback that receives the integer answer chosen in a consent dialog.
 */
package com.caltaro.fireworks2015.gdpr;

public interface ConsentListener {
    void onConsentAnswer(int answer);
}
