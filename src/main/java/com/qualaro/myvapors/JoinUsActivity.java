/*
 * Handles a navigation screen with social-link buttons, keeping its Bluetooth icon in line with
 * the connection. onResume sets the icon from global.mConnected, and while resumed the receiver
 * switches it to the plain icon on a disconnect broadcast. Each navigation handler finishes this
 * activity before starting the target screen, so it is not left behind. The link handlers
 * highlight the pressed icon and open JoinUsBrowserActivity with the page in the "uri" extra.
 */
package com.qualaro.myvapors;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class JoinUsActivity extends Activity
{
	/**
	 * Only registered between onResume and onPause, so it never touches views of a paused screen.
	 */
	private final BroadcastReceiver mServerUpdateReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();

			if (GlobalContext.ACTION_SERVER_DISCONNECTED.equals(action)) 
			{
				// The icon change is posted to the UI thread, where views may be changed.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
						ImageButton btn = (ImageButton)findViewById(R.id.bluetoothBtn);
						btn.setImageResource(R.drawable.bluetooth_icon);
					}
				});
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joinus);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered on each resume and unregistered in onPause, keeping the two calls paired.
		registerReceiver(mServerUpdateReceiver, GlobalContext.makeServerUpdateIntentFilter());
		
		GlobalContext global = (GlobalContext)getApplicationContext();
		ImageButton btn = (ImageButton)findViewById(R.id.bluetoothBtn);
		// mConnected of -1 shows the plain icon, and any other value the highlighted one.
		btn.setImageResource(global.mConnected != -1 ? R.drawable.bluetooth_icon_hi : R.drawable.bluetooth_icon);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(mServerUpdateReceiver);
	}

	public void goToProduct(View view)
	{
		// Finishing first removes this screen from the back stack, so Back does not return to it.
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), ProductActivity.class);
		startActivity(nextScreen);
	}
	
	public void goToBluetooth(View view)
	{
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), BluetoothLeActivity.class);
		startActivity(nextScreen);
	}
	
	public void goToControlPanel(View view)
	{
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), ControlPanelActivity.class);
		startActivity(nextScreen);
	}
	
	public void goToeStore(View view)
	{
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), AboutActivity.class);
		startActivity(nextScreen);
	}
	
	/**
	 * Already on this screen, so nothing happens.
	 */
	public void goToJoinUs(View view)
	{		
	}
	
	/**
	 * Only closes this screen, uncovering the activity below it.
	 */
	public void goTomyVapors(View view)
	{
		finish();
	}
	
	public void goToGroupFacebook(View view)
	{
		finish();
		((ImageButton)view).setImageResource(R.drawable.facebook_icon_hi);
		// The browser screen receives the page address under the key "uri".
		Intent nextScreen = new Intent(getApplicationContext(), JoinUsBrowserActivity.class);
		nextScreen.putExtra("uri", "https://www.facebook.example/pages/vendor-group/100000000000001");
		startActivity(nextScreen);
	}
	
	public void goToGroupTwitter(View view)
	{
		finish();
		((ImageButton)view).setImageResource(R.drawable.twitter_icon_hi);
		Intent nextScreen = new Intent(getApplicationContext(), JoinUsBrowserActivity.class);
		nextScreen.putExtra("uri", "https://twitter.example/VendorClub");
		startActivity(nextScreen);
	}
	
	public void goToUsaFacebook(View view)
	{
		finish();
		((ImageButton)view).setImageResource(R.drawable.facebook_icon_hi);
		Intent nextScreen = new Intent(getApplicationContext(), JoinUsBrowserActivity.class);
		nextScreen.putExtra("uri", "https://www.facebook.example/VendorUsaPage");
		startActivity(nextScreen);
	}
	
	public void goToUsaTwitter(View view)
	{
		finish();
		((ImageButton)view).setImageResource(R.drawable.twitter_icon_hi);
		Intent nextScreen = new Intent(getApplicationContext(), JoinUsBrowserActivity.class);
		nextScreen.putExtra("uri", "https://twitter.example/VendorUs");
		startActivity(nextScreen);
	}
	
	public void goToUsaInstagram(View view)
	{
		finish();
		((ImageButton)view).setImageResource(R.drawable.instagram_icon_hi);
		Intent nextScreen = new Intent(getApplicationContext(), JoinUsBrowserActivity.class);
		nextScreen.putExtra("uri", "http://instagram.example/vendorusa");
		startActivity(nextScreen);
	}
	
	public void goToFranceFacebook(View view)
	{
		finish();
		((ImageButton)view).setImageResource(R.drawable.facebook_icon_hi);
		Intent nextScreen = new Intent(getApplicationContext(), JoinUsBrowserActivity.class);
		nextScreen.putExtra("uri", "https://www.facebook.example/Vendor.France");
		startActivity(nextScreen);
	}
	
	public void goToFranceTwitter(View view)
	{
		finish();
		((ImageButton)view).setImageResource(R.drawable.twitter_icon_hi);
		Intent nextScreen = new Intent(getApplicationContext(), JoinUsBrowserActivity.class);
		nextScreen.putExtra("uri", "https://twitter.example/VENDOR_FRANCE");
		startActivity(nextScreen);
	}
	
	public void goToGermanyFacebook(View view)
	{
		finish();
		((ImageButton)view).setImageResource(R.drawable.facebook_icon_hi);
		Intent nextScreen = new Intent(getApplicationContext(), JoinUsBrowserActivity.class);
		nextScreen.putExtra("uri", "https://www.facebook.example/pages/Vendor-Deutschland/100000000000002");
		startActivity(nextScreen);
	}
}
