package com.evvolia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.evvolia.s1945iii_gg.Strikers1945iii;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.GamesServer;

import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.NativeSide;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts the game's launcher activity with the stand-ins and plays the engine's part. */
public abstract class GameTestBase {
	protected ActivityController<Strikers1945iii> controller;
	protected Strikers1945iii game;

	@Before
	public void startGame() {
		// NativeSide and GamesServer keep static state across tests. It is cleared before the
		// activity starts, so each test sees only its own calls.
		NativeSide.calls.clear();
		GamesServer.scores.clear();
		GamesServer.achievementSteps.clear();
		GamesServer.unlocked.clear();
		GamesServer.sent.clear();
		GamesServer.declined.clear();
		controller = Robolectric.buildActivity(Strikers1945iii.class).setup();
		game = controller.get();
		idle();
	}

	@After
	public void endGame() {
		// These static flags outlive the activity and are reset so the next test starts without a
		// pass or consent.
		Strikers1945iii.setPlayPassUser(0);
		Strikers1945iii.setAgreeGDPR(false);
	}

	/**
	 * Runs only the main looper tasks that are due now. It never moves the clock.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The engine posts a request to the game's handler. */
	protected static void post(int what, int arg1, Object obj) {
		// The message is handled, and then any follow-up work, before post returns, so assertions
		// can follow straight away.
		UtilActivity.handlerUtil.sendMessage(Message.obtain(null, what, arg1, 0, obj));
		idle();
	}

	/**
	 * Tries for at most 300 rounds of 20 ms, about 6 seconds, idling each round so that background
	 * work posted to the main looper runs. A failure lists the native calls so far.
	 */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue("native calls: " + NativeSide.calls, condition.getAsBoolean());
	}

	protected ShadowActivity.IntentForResult nextForResult() {
		return shadowOf(game).getNextStartedActivityForResult();
	}

	/** The sign-in screen answers: an account, or none when the player cancels. */
	protected void signInScreenAnswers(String email) {
		// The sign-in screen must be the next activity started for a result.
		ShadowActivity.IntentForResult request = nextForResult();
		assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.getAction());
		Intent data = new Intent();
		// A cancel carries no account extra.
		if (email != null) data.putExtra(GoogleSignIn.EXTRA_ACCOUNT, email);
		shadowOf(game).receiveResult(request.intent, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
		idle();
	}

	protected void signIn() {
		game.signInGooglePlay();
		signInScreenAnswers("alice@example.com");
	}
}
