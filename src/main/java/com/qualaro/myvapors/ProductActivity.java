/*
 * Products screen that keeps the shared bar in step with the connection. Its Bluetooth button
 * shows the state read from GlobalContext on each resume, and it turns plain when
 * ACTION_SERVER_DISCONNECTED arrives while the screen is visible. The go* methods are the bars'
 * click handlers. Moving to another screen finishes this one first so the home screen stays
 * beneath, while the control-panel button opens myDialog on top instead.
 */
package com.qualaro.myvapors;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

/**
 * Products screen: shows the product images of activity_product, with the title and bottom bars.
 */
public class ProductActivity extends Activity
{
	private final BroadcastReceiver mServerUpdateReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();

			if (GlobalContext.ACTION_SERVER_DISCONNECTED.equals(action)) 
			{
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
		setContentView(R.layout.activity_product);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The receiver is registered only while the screen is resumed and is paired with onPause.
		// A disconnect that happens during a pause is caught by the state check just below.
		registerReceiver(mServerUpdateReceiver, GlobalContext.makeServerUpdateIntentFilter());
		
		GlobalContext global = (GlobalContext)getApplicationContext();
		ImageButton btn = (ImageButton)findViewById(R.id.bluetoothBtn);
		// mConnected is -1 when no device is connected; any other value shows the highlighted
		// icon.
		btn.setImageResource(global.mConnected != -1 ? R.drawable.bluetooth_icon_hi : R.drawable.bluetooth_icon);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(mServerUpdateReceiver);
	}

	/**
	 * Already on this screen, so there is nothing to do.
	 */
	public void goToProduct(View view)
	{
	}
	
	public void goToBluetooth(View view)
	{
		// Finishing before starting the next screen keeps this one out of the back stack.
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), BluetoothLeActivity.class);
		startActivity(nextScreen);
	}
	
	public void goToControlPanel(View view)
	{
		myDialog dialog = new myDialog(this);
		dialog.show();
	}
	
	public void goToeStore(View view)
	{
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), AboutActivity.class);
		startActivity(nextScreen);
	}
	
	public void goToJoinUs(View view)
	{
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), JoinUsActivity.class);
		startActivity(nextScreen);
	}
	
	public void goTomyVapors(View view)
	{
		// This only finishes, which uncovers the home screen below.
		finish();
	}
}
