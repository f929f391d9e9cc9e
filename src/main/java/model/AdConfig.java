package model;

/**
 * Provider ids: 1 InterstitialAdManager, 2 StartAppAdManager, 3 UnityAdManager, other: none.
 */
public record AdConfig(long intervalSeconds, int bannerProvider, int interstitialProvider,
                       String adId, String startAppId, String unityId) {
}
