/*
 * Stand-in for the ad service's AdRequest (the ad SDK is an outside service that is not rebuilt here).
 */
package com.google.ads;

public class AdRequest {
    public enum Gender {
        UNKNOWN, MALE, FEMALE
    }

    private Gender mGender = Gender.UNKNOWN;

    public void setGender(Gender gender) {
        // Stored but never read in this stub; the SDK sends it with the request.
        mGender = gender;
    }
}
