/*
 * Sets the activity_joinusbrowser layout and points its mybrowser WebView at the intent's address
 * once, at creation; nothing reloads it later.
 */
package com.qualaro.myvapors;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page whose address JoinUsActivity passes in the "uri" extra.
 */
public class JoinUsBrowserActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joinusbrowser);
		
		WebView browser = (WebView)findViewById(R.id.mybrowser);
		browser.loadUrl(getIntent().getStringExtra("uri"));
	}
}
