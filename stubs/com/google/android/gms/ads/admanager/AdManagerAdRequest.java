// Stand-in for the ad service's request: it carries nothing, since the stand-in AdView loads nothing.
package com.google.android.gms.ads.admanager;

public final class AdManagerAdRequest
{
	public static final class Builder
	{
		public AdManagerAdRequest build()
		{
			return new AdManagerAdRequest();
		}
	}
}
