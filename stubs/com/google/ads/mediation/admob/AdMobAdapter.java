/* Stand-in for the mobile ads SDK (not served): ads load and show at once and fire their callbacks. */
package com.google.ads.mediation.admob;

/** Names the network whose extras a request carries. */
public final class AdMobAdapter {
}
