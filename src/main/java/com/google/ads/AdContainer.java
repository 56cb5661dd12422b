package com.google.ads;

import com.google.ads.internals.AdInfo;

/**
 * A holder for the ad that is waiting to be shown.
 */
class AdContainer {
  private AdInfo _Ad;

  /**
   * Associates an ad (or null) with this element.
   */
  public void setAd(AdInfo adInfo) {
    _Ad = adInfo;
  }

  /** Checks whether we have an associated ad with this element. */
  public boolean hasAd() {
    return _Ad != null;
  }

  /**
   * Returns the associated ad, or null if none was set.
   */
  public AdInfo get() {
    return _Ad;
  }
}
