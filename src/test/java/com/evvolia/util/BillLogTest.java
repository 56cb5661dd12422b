package com.evvolia.util;

import static org.junit.Assert.*;

import android.app.Activity;

import billlog.StandInChargeLogServer;

import com.evvolia.plugin.support.inapp.IabException;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillLogTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Polls every 20 ms for at most 250 rounds, about 5 seconds, then asserts the exact count, so
	 * an extra connection fails just as a missing one does.
	 */
	private static void waitForConnections(StandInChargeLogServer server, int count) throws InterruptedException {
		for (int i = 0; i < 250 && server.connections < count; i++) Thread.sleep(20);
		assertEquals(count, server.connections);
	}

	@Test
	public void chargeLogIsFramedMaskedAndSent() throws Exception {
		StandInChargeLogServer server = new StandInChargeLogServer(0);
		BillLog.sendLog(activity, "127.0.0.1", server.port(), "user-with-long-id", "S19X", "CHARGE-0001", 3300, BillLog.GOOGLE, false);
		waitForConnections(server, 1);
		BillLog.sendLog(activity, "127.0.0.1", server.port(), null, "S19X", "C2", 1100, 7, false);
		waitForConnections(server, 2);
		// a game id shorter than 4 cannot be copied: nothing is sent
		BillLog.sendLog(activity, "127.0.0.1", server.port(), "u", "S1", "C3", 1, BillLog.SKT, false);
		// The dropped send still counts as a third connection, but the assertion below shows it
		// adds no log line.
		waitForConnections(server, 3);
		// Each line is "MX" plus G, K or the bare store number, the user id cut to 12 characters
		// ("user-with-lo"), NULL for a null user, then game id, charge code and amount.
		assertEquals(List.of("MXG user-with-lo S19X CHARGE-0001 3300", "MX7 NULL S19X C2 1100"), server.logs);
		server.stop();
	}

	@Test
	public void fixedAddressOverloadGoesWhereTheSettingPoints() throws Exception {
		// This overload takes no port, so the server listens on a fixed one for it to reach.
		StandInChargeLogServer server = new StandInChargeLogServer(34599);
		// The static host is saved here and restored in finally, so later tests see the value
		// BillLog started with.
		String coded = BillLog.chargeLogHost;
		BillLog.chargeLogHost = "127.0.0.1";
		try {
			BillLog.sendLog(activity, "user1", "S19X", "CODE", 500, BillLog.KT, true);
			waitForConnections(server, 1);
			assertEquals(List.of("MXK user1 S19X CODE 500"), server.logs);
		} finally {
			BillLog.chargeLogHost = coded;
			server.stop();
		}
	}

	@Test
	public void iabExceptionCarriesItsResult() {
		Exception cause = new IllegalStateException("service gone");
		IabException e = new IabException(3, "Billing unavailable", cause);
		assertEquals("Billing unavailable", e.getMessage());
		assertSame(cause, e.getCause());
		assertEquals("Billing unavailable", e.getResult().getMessage());
	}
}
