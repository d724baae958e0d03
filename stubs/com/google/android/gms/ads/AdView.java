// Stand-in for the ad service's banner view, which no registry serves: it shows nothing and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public class AdView extends View
{
	public AdView( Context context )
	{
		super(context);
	}

	public void setAdUnitId( String adUnitId )
	{
	}

	public void setAdSize( AdSize adSize )
	{
	}

	public void loadAd( AdManagerAdRequest request )
	{
	}
}
