/*
 * Stand-in for the game engine's native side (the C++ code is not in the tree): receives the
 * game's native calls and records them, so a run can print what reached the engine. It is
 * registered as a Robolectric shadow of UtilActivity (robolectric.properties), the host the game
 * runs under.
 */
package org.cocos2dx.lib;

import com.evvolia.utils.UtilActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(value = UtilActivity.class, isInAndroidSdk = false)
public class NativeSide extends ShadowActivity {
    /** Each call as "name(arg, ...)", in the order they came. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    static void record(String name, Object... args) {
        List<String> shown = new ArrayList<>();
        for (Object a : args) shown.add(a instanceof int[] ? Arrays.toString((int[]) a) : String.valueOf(a));
        calls.add(name + "(" + String.join(", ", shown) + ")");
    }

    @Implementation
    protected static void nativeAccountName(String _tempName) {
        record("nativeAccountName", _tempName);
    }

    @Implementation
    protected static void multiInitPlayer(String pid, String alias) {
        record("multiInitPlayer", pid, alias);
    }

    @Implementation
    protected static void multiRemovePlayer(String pid) {
        record("multiRemovePlayer", pid);
    }

    @Implementation
    protected static void multiInvitationStarted(String playerSrc, String code) {
        record("multiInvitationStarted", playerSrc, code);
    }

    @Implementation
    protected static void multiInvitationReceived(String playerSrc, String code) {
        record("multiInvitationReceived", playerSrc, code);
    }

    @Implementation
    protected static void multiInvitationRemoved(String code) {
        record("multiInvitationRemoved", code);
    }

    @Implementation
    protected static void multiInvitationClosed() {
        record("multiInvitationClosed");
    }

    @Implementation
    protected static void multiSendRandom(int mask, int random, int count) {
        record("multiSendRandom", mask, random, count);
    }

    @Implementation
    protected static void multiRecvRandom(String _pid, String alias, int[] pak) {
        record("multiRecvRandom", _pid, alias, pak);
    }

    @Implementation
    protected static void multiSendBegin(int mask, int seed, int code) {
        record("multiSendBegin", mask, seed, code);
    }

    @Implementation
    protected static void multiRecvBegin(String _pid, String alias, int[] pak) {
        record("multiRecvBegin", _pid, alias, pak);
    }

    @Implementation
    protected static void multiRecvActive(String _pid, int[] pak) {
        record("multiRecvActive", _pid, pak);
    }

    @Implementation
    protected static void multiRecvDone(String _pid, int[] pak) {
        record("multiRecvDone", _pid, pak);
    }

    @Implementation
    protected static void multiRecvAlive(String _pid, int[] pak) {
        record("multiRecvAlive", _pid, pak);
    }

    @Implementation
    protected static void nativeInterstitialAdFlag(int msg) {
        record("nativeInterstitialAdFlag", msg);
    }

    @Implementation
    protected static void nativeVideoAdFlag(int msg) {
        record("nativeVideoAdFlag", msg);
    }

    @Implementation
    protected static void nativeVideoAdReward() {
        record("nativeVideoAdReward");
    }

    @Implementation
    protected static void nativeLeaveAdMiddle() {
        record("nativeLeaveAdMiddle");
    }

    @Implementation
    protected static void nativeLeaveInterstitial() {
        record("nativeLeaveInterstitial");
    }

    @Implementation
    protected static void nativeLeaveSignIn(String player, int value) {
        record("nativeLeaveSignIn", player, value);
    }

    @Implementation
    protected static void nativeMultiState(int mGameState, int numberAlived) {
        record("nativeMultiState", mGameState, numberAlived);
    }
}
