/*
 * Checks the methods BaseActivity offers the game engine: answers read from resources, the
 * locale-to-language mapping, the OnInit and ValidatePurchase messages, the reference-counted
 * keep-screen-on flag and the single purchase-validation listener. Engine messages are seen
 * through the log, since UnityPlayer.UnitySendMessage writes each call under the UnityPlayer tag.
 */
package com.rensarix.dtr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest
{
	/**
	 * Drives the activity through create, start and resume, so each call gets a fresh, visible
	 * instance.
	 */
	private static BaseActivity launch()
	{
		return Robolectric.buildActivity(BaseActivity.class).setup().get();
	}

	private static String lastEngineMessage()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
		// The newest entry is the last one; with no entry for the tag, get(-1) throws and the test
		// fails.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void answersTheEnginesQueriesFromResources()
	{
		BaseActivity activity = launch();
		assertArrayEquals(new String[]{"lang=auto", "sound=1", "notification=1"}, activity.GetStartupConfig());
		assertEquals("In-app billing is not available.", activity.GetIabError());
		assertEquals("com.rensarix.dtr.BaseActivity", activity.GetClassName());
	}

	@Test
	public void getLangMapsChineseRegionsAndOtherLanguages()
	{
		String[][] cases = {{"zh-rCN", "CHS"}, {"zh-rTW", "CHT"}, {"fr-rFR", "EN"}};
		for(String[] c: cases)
		{
			RuntimeEnvironment.setQualifiers(c[0]);
			// Qualifiers are set before launching so the new activity's resources follow that
			// locale; c[0] doubles as the failure message.
			assertEquals(c[0], c[1], launch().GetLang());
		}
	}

	@Test
	public void initSendsOnInitToGameManager()
	{
		launch().Init("start");
		assertEquals("UnitySendMessage: GameManager.OnInit()", lastEngineMessage());
	}

	@Test
	public void setScreenKeepCountsReferences()
	{
		BaseActivity activity = launch();
		// The leading false must not drive the count below zero: had it gone to -1, two trues and
		// one false would end at zero and the next assertion would fail; here the count goes 0, 1,
		// 2, 1, then 0 on the last false.
		activity.SetScreenKeep(false);
		activity.SetScreenKeep(true);
		activity.SetScreenKeep(true);
		activity.SetScreenKeep(false);
		assertTrue(keepsScreenOn(activity));
		activity.SetScreenKeep(false);
		assertFalse(keepsScreenOn(activity));
	}

	private static boolean keepsScreenOn(BaseActivity activity)
	{
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void purchaseValidationReachesOnlyTheLatestListener()
	{
		BaseActivity activity = launch();
		final List<String> answers = new ArrayList<String>();
		activity.requestPurchaseValidation("old", response -> answers.add("first " + response));
		// The second request replaces the first listener, so the result 1 reaches only this one.
		activity.requestPurchaseValidation("receipt-42", response -> answers.add("latest " + response));
		assertEquals("UnitySendMessage: GameManager.ValidatePurchase(receipt-42)", lastEngineMessage());
		activity.OnValidatePurchase(1);
		assertEquals(List.of("latest 1"), answers);
	}
}
