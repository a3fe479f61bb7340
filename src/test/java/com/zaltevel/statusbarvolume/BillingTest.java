/*
 * Exercises the purchase flow of UnlockTrialActivity through IabHelper's test hooks.
 * setOwnedSkuForTest marks a SKU as owned, answerNextPurchaseForTest sets the next purchase's
 * reply, and with no reply set the purchase ends in an error alert. Each test opens settings, taps
 * trial_status, starts the activity that settings asked for, then checks the premium flag, the
 * result handed back and the enabled switch.
 */
package com.zaltevel.statusbarvolume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.SwitchPreference;

import com.zaltevel.statusbarvolume.billing.IabHelper;
import com.zaltevel.statusbarvolume.trial.UnlockTrialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BillingTest extends AppCase {

	private UnlockTrialActivity open(Intent intent) {
		// setup() runs create through resume, and the idle lets dialogs and purchase callbacks
		// posted at start run.
		UnlockTrialActivity unlock = Robolectric.buildActivity(UnlockTrialActivity.class, intent).setup().get();
		idle();
		return unlock;
	}

	/** Opens the purchase from the trial-status tap; returns the settings screen that asked for it. */
	private UnlockTrialActivity buyFrom(SettingsActivity settings) {
		// The tap makes settings start the purchase for a result; that recorded intent is replayed
		// into a new activity.
		tap(settings, "trial_status");
		return open(shadowOf(settings).getNextStartedActivityForResult().intent);
	}

	private static String alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert's message, or null when no alert was ever shown.
		return alert == null ? null : shadowOf(alert).getMessage().toString();
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void premiumCheckWhenSettingsOpen() {
		// With the trial-ended flag set and no owned SKU, the enabled switch must be greyed out.
		prefs().setNotifiedTrialEnded(true);
		SwitchPreference enabled = (SwitchPreference) settings().findPreference("enabled");
		assertFalse(prefs().getIsPremium() || enabled.isEnabled());

		// An owned SKU found at the next settings open sets premium, enables the switch and
		// removes trial_status.
		IabHelper.setOwnedSkuForTest("pro");
		enabled = (SwitchPreference) settings().findPreference("enabled");
		assertTrue(prefs().getIsPremium() && enabled.isEnabled());
		assertNull(settings().findPreference("trial_status"));
	}

	@Test
	public void unpaidPurchaseEndsInTheErrorAlert() {
		UnlockTrialActivity unlock = buyFrom(settings());
		// Only the prefix is checked; the rest of the message comes from the billing error.
		assertTrue(alert().startsWith("Error: Error purchasing: "));
		click(DialogInterface.BUTTON_NEUTRAL);
		// The neutral button finishes the activity, and premium stays false.
		assertTrue(unlock.isFinishing());
		assertFalse(prefs().getIsPremium());
	}

	@Test
	public void completedPurchaseIsStoredAndReturned() {
		prefs().setNotifiedTrialEnded(true);
		SettingsActivity settings = settings();
		// An OK reply with a null payload passes verification, as the assertions below show.
		IabHelper.answerNextPurchaseForTest(IabHelper.BILLING_RESPONSE_RESULT_OK, null);
		ShadowActivity unlock = shadowOf(buyFrom(settings));
		assertTrue(prefs().getIsPremium());
		assertEquals("Thank you! The full version is unlocked.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, unlock.getResultCode());
		assertTrue(unlock.getResultIntent().getBooleanExtra("result", false));
		// The settings screen that was already open enables the switch without being reopened.
		assertTrue(settings.findPreference("enabled").isEnabled());
	}

	@Test
	public void purchaseWithAnotherPayloadFailsVerification() {
		// A reply whose payload differs from the expected one must fail verification and leave
		// premium unset.
		IabHelper.answerNextPurchaseForTest(IabHelper.BILLING_RESPONSE_RESULT_OK, "FORGED00");
		buyFrom(settings());
		assertEquals("Error: Error purchasing. Authenticity verification failed.", alert());
		assertFalse(prefs().getIsPremium());
	}

	@Test
	public void alreadyOwnedAndCancelledFinishWithoutAlert() {
		prefs().setNotifiedTrialEnded(true);
		SettingsActivity settings = settings();
		// Reply 7 finishes the activity cancelled with already_owned set and no alert.
		IabHelper.answerNextPurchaseForTest(7, null);
		UnlockTrialActivity owned = buyFrom(settings);
		ShadowActivity unlock = shadowOf(owned);
		assertTrue(owned.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, unlock.getResultCode());
		assertTrue(unlock.getResultIntent().getBooleanExtra("already_owned", false));
		assertNull(alert());
		// The result is fed back to settings by hand; settings then treats already_owned as
		// premium.
		shadowOf(settings).receiveResult(new Intent(app, UnlockTrialActivity.class), unlock.getResultCode(), unlock.getResultIntent());
		assertTrue(prefs().getIsPremium() && settings.findPreference("enabled").isEnabled());

		// Reply 1 also finishes with no alert, but without already_owned.
		IabHelper.answerNextPurchaseForTest(1, null);
		UnlockTrialActivity cancelled = buyFrom(settings);
		assertTrue(cancelled.isFinishing());
		unlock = shadowOf(cancelled);
		assertFalse(unlock.getResultIntent().hasExtra("already_owned"));
		assertNull(alert());
	}

	@Test
	public void notificationOpensTheExplanationFirst() {
		// EXTRA_SHOW_EXPLANATION shows the "Trial ended" dialog before any purchase. Negative
		// finishes the activity; positive goes on to a purchase, which fails here because no reply
		// is set.
		Intent fromNotification = new Intent(app, UnlockTrialActivity.class).putExtra(UnlockTrialActivity.EXTRA_SHOW_EXPLANATION, true);
		UnlockTrialActivity unlock = open(fromNotification);
		assertEquals("Trial ended", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(unlock.isFinishing());

		unlock = open(fromNotification);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(alert().startsWith("Error: Error purchasing: "));
	}
}
