/*
 * Shows the app's about screen with the installed version, then checks a remote version number on
 * a background thread and shows whether an update is available. The installed and remote numbers
 * are kept as floats in oldf and newf, which later decide whether the upgrade button does
 * anything. Pressing upgrade queues an APK download through the system DownloadManager and records
 * its id in mId and its target path in uri. When a matching download-complete broadcast arrives,
 * the file is opened in the package installer, but only if its package name and signatures equal
 * those of this app.
 */
package com.qualaro.myvapors;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;

public class AboutActivity extends Activity {
	
	private Thread mThread = null;
	/**
	 * Both start at 1.0, so until the remote check succeeds newf only exceeds oldf if the
	 * installed version parses below 1.0.
	 */
	private float oldf = 1.0f, newf = 1.0f;
	/**
	 * Id of the pending DownloadManager request; -1 means nothing has been queued yet.
	 */
	private long mId = -1;
	/**
	 * Shared with mDownloadReceiver, which opens whatever path this holds when the queued download
	 * finishes, so it must match the file chosen in upgradeBtnClicked.
	 */
	private String uri = Environment.getExternalStorageDirectory()+"/download/" +"myVapors.apk" ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		TextView ts = (TextView) findViewById(R.id.bottomTxt3);
		ts.setMovementMethod(LinkMovementMethod.getInstance());
		ts = (TextView) findViewById(R.id.bottomTxt4);
		ts.setMovementMethod(LinkMovementMethod.getInstance());
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    TextView text = (TextView)findViewById(R.id.topTxt1);
		    text.setText(getResources().getString(R.string.version) + pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(pInfo != null){
			// versionName is read as a float, so a name such as 1.2 becomes 1.2f for the numeric
			// comparison with the remote value.
			oldf = Float.parseFloat(pInfo.versionName);
		}
		// fetch the latest published version number and compare with the installed one
		new Thread(){
			
			@Override
			public void run(){
				String path = "http://www.vendor.example/myvapors/versions.html";
				try {
					URL mUrl = new URL(path); 
					HttpURLConnection mHttpURLConnection = (HttpURLConnection) mUrl.openConnection();
					mHttpURLConnection.setRequestMethod("GET");
					mHttpURLConnection.connect();
					InputStream mInputStream = mHttpURLConnection.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int count;
					// Reads the whole response body into memory in 1 KB chunks until the stream
					// reports end of data.
					while ((count = mInputStream.read(buffer)) != -1)
						baos.write(buffer, 0, count);
					mInputStream.close();
					mHttpURLConnection.disconnect();
					String newStr = baos.toString(); 
					// Drops the first character of the body and parses the rest, so a body made of
					// one leading character followed by 2.1 gives newf = 2.1.
					newf = Float.parseFloat(newStr.substring(1));
					baos.close();
					// The view updates must run on the UI thread because this code runs on the
					// network thread.
					AboutActivity.this.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	TextView tx = (TextView)findViewById(R.id.newVersionTxt);
					    	// A strict greater-than means equal versions show the up-to-date text
					    	// and hide the marker image.
					    	tx.setText(getResources().getString(newf > oldf ? R.string.newversionavailable : R.string.latestversion));
	                    	ImageView iv = (ImageView)findViewById(R.id.newVersionImg);
	    		    		iv.setVisibility(newf > oldf ? View.VISIBLE : View.INVISIBLE);
	    		    		
	                    }
	                });
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Both receivers are registered here and removed in onPause, so broadcasts are only
		// handled while this screen is in the foreground.
		registerReceiver(mServerUpdateReceiver, GlobalContext.makeServerUpdateIntentFilter());
		registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		GlobalContext gc = (GlobalContext) getApplicationContext();
		ImageButton bi = (ImageButton) findViewById(R.id.bluetoothBtn);
		// The plain icon is shown when mConnected is -1 and the highlighted icon for any other
		// value.
		bi.setImageResource(gc.mConnected == -1 ? R.drawable.bluetooth_icon : R.drawable.bluetooth_icon_hi);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(mDownloadReceiver);
		unregisterReceiver(mServerUpdateReceiver);
	}
	
	/**
	 * Each navigation handler finishes this screen before starting the next one, so the about
	 * screen does not stay in the back stack.
	 */
	public void goToBluetooth(View view) {
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), BluetoothLeActivity.class);
        startActivity(nextScreen);
	}
	
	public void goToControlPanel(View view) {
        myDialog myD = new myDialog(this);
        myD.show();
	}
	
	public void goToClock(View view) {
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), ClockActivity.class);
        startActivity(nextScreen);
	}
	
	public void goToStatistic(View view) {
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), StatisticActivity.class);
        startActivity(nextScreen);
	}
	
	/**
	 * Only finishes, which returns to whatever activity is below this one in the task.
	 */
	public void goTomyVapors(View view) {
		finish();
	}
	
	public void goToeStore(View view) {
	}
	
	public void goToMap(View view) {
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), MapActivity.class);
        startActivity(nextScreen);
	}
	
	public void goToProduct(View view) {
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), ProductActivity.class);
        startActivity(nextScreen);
	}
	
	public void goToJoinUs(View view) {
		finish();
		Intent nextScreen = new Intent(getApplicationContext(), JoinUsActivity.class);
        startActivity(nextScreen);
	}

	public void upgradeBtnClicked(View view) {
		// Does nothing unless the remote check found a larger version number.
		if(newf > oldf){
			uri = Environment.getExternalStorageDirectory() + "/download/" + "myVapors.apk";
			String remoteFileURI = "http://www.vendor.example/download/app/myVapors.apk";
			File file = new File(uri);
			int index = 1;
			// pick a file name that does not exist yet
			while(file.exists()){
    			uri = Environment.getExternalStorageDirectory()+ "/download/"+ "myVapors(" + index + ")"+".apk";
    			file = new File(uri);
    			index++;
    		}
			GlobalContext.debugLog("upgradeBtnClicked: " + uri);
			DownloadManager mgr = (DownloadManager)getBaseContext().getSystemService(Context.DOWNLOAD_SERVICE);
			
			Uri downloadUri = Uri.parse(remoteFileURI);
			Uri destinationUri = Uri.fromFile(file);
			DownloadManager.Request request = new DownloadManager.Request(downloadUri);
			request.setTitle(file.getName());
			request.setDestinationUri(destinationUri);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// include in scanner
			request.allowScanningByMediaScanner();
			// The returned id is stored so mDownloadReceiver can ignore completions of other
			// downloads.
			mId = mgr.enqueue(request);
		}
	}
	
	private final BroadcastReceiver mServerUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the disconnect action changes the screen, resetting the Bluetooth button to its
            // plain icon.
            if (GlobalContext.ACTION_SERVER_DISCONNECTED.equals(action)){
            	AboutActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageButton bi = (ImageButton) findViewById(R.id.bluetoothBtn);
                		bi.setImageResource(R.drawable.bluetooth_icon);
                    }
                });
            }
        }
    };
    
    public final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        //check if the broadcast message is for our enqueued download
	        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
	        // Completion broadcasts are sent for every download; only the one queued by
	        // upgradeBtnClicked matches.
	        if(referenceId == mId)
	        {
	        	File apk = new File(uri);
	        	// The installer is never launched for a file whose package name or signatures
	        	// differ from this app's.
	        	if(!isSignedLikeThisApp(apk)){
	        		GlobalContext.debugLog("downloaded package signature does not match: " + uri);
	        		return;
	        	}
	        	Intent myIntent = new Intent(Intent.ACTION_VIEW);
	    		myIntent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
	    		// NEW_TASK is set because the intent is started from a receiver callback.
	    		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(myIntent);
	        }
	    }
    };

    /**
     * Reads the archive's signatures and returns false if the archive can't be parsed, has no
     * signatures, or declares another package name. Otherwise it returns true only when the
     * archive's signature array equals the installed app's, element by element and in the same
     * order.
     */
    private boolean isSignedLikeThisApp(File apk) {
    	PackageManager pm = getPackageManager();
    	PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
    	if(archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)){
    		return false;
    	}
    	try {
    		PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    		return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
    	} catch (PackageManager.NameNotFoundException e) {
    		return false;
    	}
    }
}
