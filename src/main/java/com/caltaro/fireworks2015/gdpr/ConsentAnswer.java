package com.caltaro.fireworks2015.gdpr;

/**
 * Names a stored consent answer for the log: -1 none, 0 agreed, 1 declined, 2 not required.
 */
public class ConsentAnswer {
    public static String describe(int answer) {
        switch (answer) {
            case -1: return "none";
            case 0: return "agreed";
            case 1: return "declined";
            case 2: return "not required";
            default: return "unknown " + answer;
        }
    }
}
