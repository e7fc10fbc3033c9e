package net.youmi.android;

/**
 * Stand-in for the ad SDK, which is not rebuilt here: it holds the one call that bookContent
 * makes, and shows no ads.
 */
public class AdManager {
	public static void init(String appId, String appSecret, int interval, boolean testMode,
			String version) {
	}
}
