/*
 * Checks JoinUsActivity's navigation. Each social button starts JoinUsBrowserActivity with an
 * intent that makes its WebView load that button's page, and the product button starts
 * ProductActivity. Robolectric does not launch started activities, so each test rebuilds the
 * target from the recorded intent.
 */
package com.qualaro.myvapors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoinUsProductTest {

	@Test
	public void eachSocialButtonOpensItsPageInTheBrowser() {
		// Pairs each button id with the page the browser must load.
		Object[][] buttons = {
			{R.id.group_facebook, "https://www.facebook.example/pages/vendor-group/100000000000001"},
			{R.id.group_twitter, "https://twitter.example/VendorClub"},
			{R.id.usa_facebook, "https://www.facebook.example/VendorUsaPage"},
			{R.id.usa_twitter, "https://twitter.example/VendorUs"},
			{R.id.usa_instagram, "http://instagram.example/vendorusa"},
			{R.id.france_facebook, "https://www.facebook.example/Vendor.France"},
			{R.id.france_twitter, "https://twitter.example/VENDOR_FRANCE"},
			{R.id.germany_facebook, "https://www.facebook.example/pages/Vendor-Deutschland/100000000000002"},
		};
		for (Object[] b : buttons) {
			// A fresh screen per button, so getNextStartedActivity returns only this click's
			// intent.
			JoinUsActivity joinUs = Robolectric.setupActivity(JoinUsActivity.class);
			joinUs.findViewById((Integer) b[0]).performClick();

			Intent next = shadowOf(joinUs).getNextStartedActivity();
			assertEquals(JoinUsBrowserActivity.class.getName(), next.getComponent().getClassName());
			JoinUsBrowserActivity browser = Robolectric.buildActivity(JoinUsBrowserActivity.class, next).setup().get();
			WebView page = (WebView) browser.findViewById(R.id.mybrowser);
			// The shadow WebView records the last URL it was asked to load.
			assertEquals(b[1], shadowOf(page).getLastLoadedUrl());
		}
	}

	@Test
	public void productButtonOfTheBarOpensTheProductScreen() {
		JoinUsActivity joinUs = Robolectric.setupActivity(JoinUsActivity.class);
		joinUs.findViewById(R.id.productBtn).performClick();

		Intent next = shadowOf(joinUs).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), next.getComponent().getClassName());
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class, next).setup().get();
		// The product screen has its own productBtn view.
		assertNotNull(product.findViewById(R.id.productBtn));
	}
}
