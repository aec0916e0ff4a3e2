/* Stand-in for the old AdMob SDK (not served here): the ad callbacks. */
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);

    void onPresentScreen(Ad ad);
}
