/*
 * Shows the help screen: after the base setup the help layout becomes the activity's whole
 * content.
 */
package pl.mb.montana;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity
{

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);
	}

}
