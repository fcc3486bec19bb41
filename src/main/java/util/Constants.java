/*
 * Holds the banner and interstitial ad unit IDs, each with a separate HD variant, as string
 * constants.
 */
package util;

public class Constants {
	public static final String INTERSTITIAL = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	
	public static final String BANNER = "YOUR_BANNER_AD_UNIT_ID";
	
	public static final String BANNER_HD= "YOUR_BANNER_HD_AD_UNIT_ID";
	public static final String INTERSTITIAL_HD = "YOUR_INTERSTITIAL_HD_AD_UNIT_ID";
}
