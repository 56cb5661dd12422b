package com.evvolia.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.NativeSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameMultiplayerTest extends GameTestBase {
	/**
	 * Gives every participant id except the signed-in player's, in the room's order. The player id
	 * is the one signIn uses.
	 */
	private List<String> peers() {
		String me = GamesServer.room().getParticipantId("player:alice@example.com");
		return GamesServer.room().getParticipants().stream().map(Participant::getParticipantId)
				.filter(id -> !id.equals(me)).collect(Collectors.toList());
	}

	/**
	 * Every peer sends the same ints, encoded with the activity's int2byte. The main looper is
	 * then drained so the native calls are recorded.
	 */
	private void allPeersSend(int... packet) {
		for (String pid : peers()) GamesServer.peerSends(pid, ((UtilActivity) game).int2byte(packet));
		idle();
	}

	private boolean called(String call) {
		return NativeSide.calls.contains(call);
	}

	/** The waiting room opened for the room; the player confirms it. */
	private void waitingRoomConfirmed() {
		// The waiting room must be the next activity started for a result, with RC_WAITING_ROOM.
		// RESULT_OK confirms it.
		ShadowActivity.IntentForResult waiting = nextForResult();
		assertEquals(RealTimeMultiplayerClient.ACTION_WAITING_ROOM, waiting.intent.getAction());
		assertEquals(UtilActivity.RC_WAITING_ROOM, waiting.requestCode);
		shadowOf(game).receiveResult(waiting.intent, Activity.RESULT_OK, new Intent());
		idle();
	}

	@Test
	public void quickGameRunsThroughItsStatesAndCloses() throws Exception {
		signIn();
		NativeSide.calls.clear();
		NativeUtils.startQuickGame();
		idle();
		List<String> peers = peers();
		// The quick game auto-matches three other players.
		assertEquals(3, peers.size());
		assertTrue(NativeSide.calls.get(0).startsWith("multiInitPlayer(p_"));
		waitingRoomConfirmed();
		assertTrue(NativeSide.calls.stream().anyMatch(c -> c.startsWith("multiSendRandom(-1, ") && c.endsWith(", 3)")));

		// the engine sends its random packet to everyone: reliable messages
		post(1001, -1, new int[] {0, 7, 3});
		// The packet goes out once per peer, three reliable messages, and it decodes back to the
		// same ints.
		assertEquals(3, GamesServer.sent.size());
		assertTrue(GamesServer.sent.stream().allMatch(s -> s.reliable && peers.contains(s.to)));
		assertArrayEquals(new int[] {0, 7, 3}, ((UtilActivity) game).byte2int(GamesServer.sent.get(0).data));

		allPeersSend(0, 5, 3);
		// Peers are reported with their id and a positional name, "Player 1" for the first.
		assertTrue(called("multiRecvRandom(" + peers.get(0) + ", Player 1, [0, 5, 3])"));
		// Once every random packet is in, the engine is asked to send its begin packet. State 3
		// then reports three players.
		waitFor(() -> NativeSide.calls.stream().anyMatch(c -> c.startsWith("multiSendBegin(-1, ")));
		waitFor(() -> called("nativeMultiState(3, 3)"));
		allPeersSend(1, 0, 4);
		assertTrue(called("multiRecvBegin(" + peers.get(1) + ", Player 2, [1, 0, 4])"));
		waitFor(() -> called("nativeMultiState(4, 3)"));

		// in play: moves go unreliably; the peers' moves, alive signs and results come in
		GamesServer.sent.clear();
		post(1001, -1, new int[] {2, 11, 12});
		// During play nothing goes out reliably.
		assertTrue(GamesServer.sent.stream().noneMatch(s -> s.reliable));
		allPeersSend(2, 30, 40);
		allPeersSend(10);
		assertTrue(called("multiRecvActive(" + peers.get(2) + ", [2, 30, 40])"));
		assertTrue(called("multiRecvAlive(" + peers.get(2) + ", [10])"));
		allPeersSend(3, 900);
		assertTrue(called("multiRecvDone(" + peers.get(0) + ", [3, 900])"));
		// Every peer's result has arrived, so the state moves to 5.
		waitFor(() -> called("nativeMultiState(5, 3)"));

		post(1006, 0, null);
		idle();
		// 1006 leaves the room. After that, sends reach nobody.
		assertNull(GamesServer.room());
		GamesServer.sent.clear();
		post(1001, -1, new int[] {2, 1});
		assertTrue(GamesServer.sent.isEmpty());
	}

	@Test
	public void cancelledWaitingRoomLeavesTheRoomSoTheNextQuickGameWaits() {
		signIn();
		NativeUtils.startQuickGame();
		idle();
		ShadowActivity.IntentForResult waiting = nextForResult();
		shadowOf(game).receiveResult(waiting.intent, Activity.RESULT_CANCELED, new Intent());
		idle();
		// Cancelling the waiting room leaves the room, so the next start opens a new waiting room.
		assertNull(GamesServer.room());
		NativeUtils.startQuickGame();
		idle();
		waitingRoomConfirmed();
		// Each test leaves its room, because startGame does not reset the room.
		post(1006, 0, null);
	}

	@Test
	public void peerLeavingBeforePlayIsRemoved() throws Exception {
		signIn();
		NativeUtils.startQuickGame();
		idle();
		waitingRoomConfirmed();
		String gone = peers().get(1);
		GamesServer.peerLeaves(gone);
		idle();
		assertTrue(called("multiRemovePlayer(" + gone + ")"));
		// the other two answer; the game begins with them alone
		for (String pid : peers()) if (!pid.equals(gone)) GamesServer.peerSends(pid, ((UtilActivity) game).int2byte(new int[] {0, 1, 3}));
		// The state's second number counts the players still in: 2 once one has left.
		waitFor(() -> called("nativeMultiState(3, 2)"));
		post(1006, 0, null);
	}

	@Test
	public void roomLostDuringTheRandomExchangeEndsWithNoParticipant() throws Exception {
		signIn();
		NativeUtils.startQuickGame();
		idle();
		waitingRoomConfirmed();
		GamesServer.disconnect();
		idle();
		NativeSide.calls.clear();
		// idleFor moves the main looper clock 5 seconds ahead, past the 4-second wait.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		waitFor(() -> called("nativeMultiState(3, 0)")); // the random wait runs out after 4 seconds
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		waitFor(() -> called("nativeMultiState(14, 0)")); // and the begin wait after 4 more
		// No peer answered, so no begin packet is ever asked for.
		assertTrue(NativeSide.calls.stream().noneMatch(c -> c.startsWith("multiSendBegin(")));
	}

	@Test
	public void friendGameInvitesTheChosenPlayer() {
		signIn();
		game.startFriendsGame();
		idle();
		ShadowActivity.IntentForResult select = nextForResult();
		assertEquals(RealTimeMultiplayerClient.ACTION_SELECT_OPPONENTS, select.intent.getAction());
		shadowOf(game).receiveResult(select.intent, Activity.RESULT_CANCELED, new Intent());
		// Cancelling the opponent picker reports the close at once, without idling.
		assertTrue(called("multiInvitationClosed()"));

		game.startFriendsGame();
		idle();
		select = nextForResult();
		ArrayList<String> chosen = new ArrayList<>(List.of("bob"));
		shadowOf(game).receiveResult(select.intent, Activity.RESULT_OK, new Intent().putExtra(Games.EXTRA_PLAYER_IDS, chosen));
		idle();
		assertNotNull(GamesServer.room().getParticipantId("bob"));
		assertEquals(3, peers().size()); // bob and two auto-matched players
		assertEquals(RealTimeMultiplayerClient.ACTION_WAITING_ROOM, nextForResult().intent.getAction());
		post(1006, 0, null);
	}

	@Test
	public void invitationIsReceivedAcceptedOrDeclined() {
		signIn();
		String declined = GamesServer.invite("Carol");
		idle();
		assertTrue(called("multiInvitationReceived(Carol, " + declined + ")"));
		// 1007 with the invitation id in obj declines that invitation.
		post(1007, 0, declined);
		assertEquals(List.of(declined), GamesServer.declined);

		String withdrawn = GamesServer.invite("Erin");
		GamesServer.withdraw(withdrawn);
		idle();
		int received = NativeSide.calls.indexOf("multiInvitationReceived(Erin, " + withdrawn + ")");
		// An invitation withdrawn before the looper runs is still reported as received, then
		// removed, in that order.
		assertTrue(NativeSide.calls.toString(), received >= 0 && NativeSide.calls.indexOf("multiInvitationRemoved(" + withdrawn + ")") > received);

		String accepted = GamesServer.invite("Dave");
		idle();
		game.startInvitationGame();
		idle();
		ShadowActivity.IntentForResult inbox = nextForResult();
		shadowOf(game).receiveResult(inbox.intent, Activity.RESULT_OK,
				new Intent().putExtra(Multiplayer.EXTRA_INVITATION, GamesServer.invitation(accepted)));
		idle();
		// Accepting joins the inviter's room, where the inviter is the first participant.
		assertEquals("host:Dave", GamesServer.room().getParticipants().get(0).getPlayerId());
		assertTrue(NativeSide.calls.stream().anyMatch(c -> c.startsWith("multiInitPlayer(")));
		assertEquals(RealTimeMultiplayerClient.ACTION_WAITING_ROOM, nextForResult().intent.getAction());
		post(1006, 0, null);
	}
}
