// Stand-in for the ads SDK's AdSize: only the banner size the activities ask for.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
