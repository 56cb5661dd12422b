/*
 * Connects a native game engine activity to Google Mobile Ads and to Google Play Games sign-in,
 * leaderboards, achievements, invitations and real-time multiplayer. Native code posts numbered
 * messages to a static handler, which shows, hides or loads ads, sends packets or closes the room;
 * each of these is skipped when the play-pass check returns 2. Sign-in runs silently on each
 * resume, or interactively through RC_SIGN_IN. It builds the Games clients and then replays a
 * request saved in valueKey, valueId and valueNo. A match starts in startQuickGame, which builds a
 * room config and a half-second polling thread. Room callbacks and incoming packets fill
 * mParticipantsState, and the poller moves mGameState from matching through the random-number and
 * begin exchanges to active, done or an end state, reporting each tick to native code.
 */
package com.evvolia.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesCallbackStatusCodes;
import com.google.android.gms.games.InvitationsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.RealTimeMultiplayerClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.OnRealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateCallback;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.evvolia.s1945iii_gg.R;
import com.evvolia.s1945iii_gg.Strikers1945iii;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The activity is itself the real-time message listener: startQuickGame passes `this` to every
 * RoomConfig it builds, so incoming packets arrive at onRealTimeMessageReceived.
 */
public class UtilActivity extends Cocos2dxActivity  implements OnRealTimeMessageReceivedListener{
    public static final String TAG = "## UtilActivity";
    /**
     * Request codes stored in valueKey while sign-in is pending. AfterSignin has a case only for
     * values 1 to 7; any other value reaches nativeLeaveSignIn with no Games call made first.
     */
    public static final int SUBMIT_SCORE = 1;
    public static final int UNLOCK_ACHIEVEMENT = 2;
    public static final int ENTERMULTIGAME = 8;
    public static final int INCREMENT_ACHIEVEMENT = 3;
    public static final int SHOW_ACHIEVEMENTS = 4;
    public static final int SHOW_LEADERBOARDS = 5;
    public static final int SHOW_LEADERBOARD = 6;
    public static final int STARTMULTIGAME = 7;
    public static final int LOGINPOPUP = 9;
    public static final int FRIEND_MULTIGAME = 10;
    public static final int INVITATION_MULTIGAME = 11;
    public static final int GIFTS_POPUP = 12;

    /**
     * Static, so native-side code can reach it without an instance. Each onCreate replaces it, and
     * messages run on the thread that created it, which is the main thread because onCreate runs
     * there.
     */
    public static Handler handlerUtil;

    //ADMOB
    private boolean mIsInitializedMobileAds = false;
    /**
     * Bottom-centred banner, built once by _initAdMob and kept GONE until showBannerAd.
     */
    private AdView mBannderAd = null;
    /**
     * 250 by 250 ad laid over the content; showAd and hideAd toggle its visibility.
     */
    private AdView mAdMiddle = null;
    private long mAdTime = 0L;
    /**
     * Stays null until an InterstitialAdLoadCallback stores a loaded ad; showInterstitialAd falls
     * back to _initAdMob while it is null.
     */
    private InterstitialAd mInterstitial = null;

    /**
     * Set only by a rewarded load callback; showRewardAd and preloadRewardAd branch on whether it
     * is null.
     */
    private  RewardedAd mRewardedVideoAd;
    /**
     * Lock held around nativeVideoAdFlag(2) after a rewarded load, and around the reload request
     * in preloadRewardAd.
     */
    private final Object mVideoLock = new Object();

    /**
     * Set in onCreate and handed back to native code by getJavaActivity.
     */
    static Activity actInstance;
    /**
     * Non-null means signed in: onConnected sets it and signOutGooglePlay clears it.
     */
    GoogleSignInAccount mSignedInAccount = null;

    /** Client used to interact with the real time multiplayer system. */
    private RealTimeMultiplayerClient mRealTimeMultiplayerClient = null;
    // Client used to interact with the invitation system.
    private InvitationsClient mInvitationsClient = null;

    /**
     * Filled asynchronously by the current-player lookup in onConnected. Rooms use it to resolve
     * this device's participant id, so until that lookup succeeds mMyId may not resolve.
     */
    String mCurrentPlayerId = "";

    private LeaderboardsClient mLeaderboardsClient = null;
    private AchievementsClient mAchievementsClient = null;

    /**
     * Deferred request: valueKey holds a request code, while valueId and valueNo carry its
     * leaderboard or achievement id and number. AfterSignin consumes and resets valueKey to 0, and
     * so does a failed sign-in.
     */
    public int valueKey = 0;
    public String valueId;
    public int valueNo;

    GoogleSignInClient mGoogleSignInClient;
    String clientID;

    // Request codes we use when invoking an external activity.
    static final int RC_SELECT_PLAYERS = 10000;
    static final int RC_INVITATION_INBOX = 10001;
    static final int RC_WAITING_ROOM = 10002;
    static final int RC_SIGN_IN = 9001;
    /**
     * Gates the extra room and result logging.
     */
    static final boolean ENABLE_DEBUG = true;

    boolean bInitAds = false;

    /**
     * Room fields: mRoomId is set on onConnectedToRoom and cleared on leave or disconnect. Most
     * multiplayer methods return early while it is null.
     */
    String mRoomId = null;
    String mMyId = null;
    String mIncomingInvitationId = null;
    ArrayList<Participant> mParticipants = null;
    /**
     * Per-peer state keyed by participant id. startQuickGame creates it fresh, and it is nulled
     * whenever the room is left, so it is accessed only after an mRoomId check or a null check.
     */
    Map<String, ParticipantState> mParticipantsState = null;
    /**
     * Largest participant count any peer has announced in a random packet. While it exceeds the
     * known entries, mGameStart stays false.
     */
    int mParticipantsCount;

    /**
     * One of the kGameState values. The poller treats anything at or above kGameStateEndNone as
     * final.
     */
    int mGameState;
    boolean mGameStart;
    boolean mGameExit;
    /**
     * mMyRandom is this device's random draw. mGameSeed starts equal to it and only ever falls to
     * the smallest random or seed seen. mGameTimer is the uptime in milliseconds at which the
     * current phase began.
     */
    int mMyRandom;
    int mGameSeed;
    long mGameTimer;

    RoomConfig mRoomConfig;
    /**
     * True only while the waiting-room screen opened by showWaitingRoom is up. It decides whether
     * an RC_WAITING_ROOM result or an early random packet is acted on.
     */
    boolean mShowRoom;
    ConnectivityManager connectivityManager = null;

    /**
     * The first int of every packet is its type. onRealTimeMessageReceived dispatches on it, and
     * sendData uses it to choose unreliable or reliable delivery.
     */
    final static int kMessageTypeRandom = 0;
    final static int kMessageTypeBegin = 1;
    final static int kMessageTypeActive = 2;
    final static int kMessageTypeDone = 3;
    final static int kMessageTypeAlive = 10;
    final static int kMessageTypeParticipantRequest = 11;
    final static int kMessageTypeParticipantReply = 12;
    final static int kMessageTypeHooking = 13;
    final static int kMessageTypeHooked = 14;
    final static int kMessageTypeStoped = 15;
    final static int kMessageType2Active = 12;
    final static int kMessageType2Done = 13;

    /**
     * Stages a peer's headway passes through, ordered so that a test of ">=" means the peer has
     * reached at least that stage. Dead is 0, so any stage above 0 counts as alive.
     */
    final static int kParticipantsDead = 0;
    final static int kParticipantsMatch = 1;
    final static int kParticipantsRandom = 2;
    final static int kParticipantsBegin = 3;
    final static int kParticipantsActive = 4;
    final static int kParticipantsDone = 5;

    /**
     * Order matters: the poller compares with ">= kGameStateWaitingForRandom" and ">=
     * kGameStateEndNone", and showGameError compares with "<= kGameStateActive".
     */
    final static int kGameStateWaitingForMatch = 0;
    final static int kGameStateWaitingForRoom = 1;
    final static int kGameStateWaitingForRandom = 2;
    final static int kGameStateWaitingForBegin = 3;
    final static int kGameStateActive = 4;
    final static int kGameStateDone = 5;
    final static int kGameStateEndNone = 10;
    final static int kGameStateEndStop = 11;
    final static int kGameStateEndUnusual = 12;
    final static int kGameStateEndTimeout = 13;
    final static int kGameStateEndNoParticipant = 14;
    final static int kGameStateEndDisconnect = 15;

    /**
     * Set once the room is already gone, after a disconnect or a left-room result. closeRoom then
     * skips its own leave call, and startQuickGame resets it.
     */
    static boolean mGameLeave = false;

    /**
     * Registered in onConnected and unregistered in onPause. Incoming and removed invitations are
     * forwarded to native code, with "..." standing in when the inviter is unknown.
     */
    private InvitationCallback mInvitationCallback = new InvitationCallback() {

        /**
         * Called when an invitation is received.
         * @param invitation
         */
        @Override
        public void onInvitationReceived(@NonNull Invitation invitation) {
            String inviterName = "";
            Participant inviter = invitation.getInviter();
            if (inviter != null) {
                inviterName = inviter.getDisplayName();
            }
            else {
                inviterName = "...";
            }
            String invitationId = invitation.getInvitationId();
            multiInvitationReceived(inviterName, invitationId);
        }

        @Override
        public void onInvitationRemoved(@NonNull String invitationId) {
            multiInvitationRemoved(invitationId);
        }
    };

    /**
     * Room lifecycle callbacks. Creating or joining a room opens the waiting room; any non-OK
     * status goes through showGameError, which also closes the room.
     */
    private RoomUpdateCallback mRoomUpdateCallback = new RoomUpdateCallback() {
        @Override
        public void onRoomCreated(int statusCode, @Nullable Room room) {
            if (statusCode != GamesCallbackStatusCodes.OK) {
                if (ENABLE_DEBUG) {
                    Log.e(TAG, "*** Error: onRoomCreated, status " + statusCode);
                }
                showGameError();
                return;
            }
            showWaitingRoom(room);
        }

        @Override
        public void onJoinedRoom(int statusCode, @Nullable Room room) {
            if (statusCode != GamesCallbackStatusCodes.OK) {
                if (ENABLE_DEBUG) {
                    Log.e(TAG, "*** Error: onRoomConnected, status " + statusCode);
                }
                showGameError();
                return;
            }
            showWaitingRoom(room);
        }

        // Clears the room fields only if a room was recorded, so a late leave notice after
        // closeRoom has already cleared them changes nothing.
        @Override
        public void onLeftRoom(int statusCode, @NonNull String roomId) {
            Log.d(TAG, "onLeftRoom, code " + statusCode);
            if (mRoomId != null) {
                mRoomId = null;
                mParticipantsState = null;
                mParticipants = null;
                mRoomConfig = null;
            }
        }

        // A full connection refreshes participants through updateRoom, which registers any peer
        // not yet in mParticipantsState.
        @Override
        public void onRoomConnected(int statusCode, @Nullable Room room) {
            if (statusCode != GamesCallbackStatusCodes.OK) {
                if (ENABLE_DEBUG) {
                    Log.e(TAG, "*** Error: onRoomConnected, status " + statusCode);
                }
                showGameError();
                return;
            }
            updateRoom(room);
        }
    };

    /**
     * Most status changes just resync through updateRoom. Declines and peers leaving are left to
     * the poller, which reads each participant's status on every tick.
     */
    private RoomStatusUpdateCallback mRoomStatusUpdateCallback = new RoomStatusUpdateCallback() {
        @Override
        public void onRoomConnecting(@Nullable Room room) {
            updateRoom(room);
        }

        @Override
        public void onRoomAutoMatching(@Nullable Room room) {
            updateRoom(room);
        }

        @Override
        public void onPeerInvitedToRoom(@Nullable Room room, @NonNull List<String> list) {
            updateRoom(room);
        }

        @Override
        public void onPeerDeclined(@Nullable Room room, @NonNull List<String> list) {
        }

        @Override
        public void onPeerJoined(@Nullable Room room, @NonNull List<String> list) {
            updateRoom(room);
        }

        @Override
        public void onPeerLeft(@Nullable Room room, @NonNull List<String> list) {
        }

        // Runs when this device joins the room's network. A match that already timed out, or one
        // whose state map is gone, is abandoned by leaving at once.
        @Override
        public void onConnectedToRoom(@Nullable Room room) {
            if (ENABLE_DEBUG) {
                Log.d(TAG, "onConnectedToRoom.");
            }

            if (mGameState==kGameStateEndTimeout || mParticipantsState==null) {
                mRealTimeMultiplayerClient.leave(mRoomConfig, room.getRoomId());
                return;
            }

            mRoomId = room.getRoomId();
            mParticipants = room.getParticipants();
            mMyId = room.getParticipantId(mCurrentPlayerId);
            if (ENABLE_DEBUG) {
                Log.d(TAG, "Room ID: " + mRoomId);
                Log.d(TAG, "My ID " + mMyId);
                Log.d(TAG, "<< CONNECTED TO ROOM>>");
            }

            // Falls back to "Me~!" when no participant matches this device's id, then tells native
            // code who the local player is.
            String alias = "Me~!";
            for (Participant p : mParticipants) {
                if (p.getParticipantId().equals(mMyId)) {
                    alias = p.getDisplayName();
                }
            }
            multiInitPlayer(mMyId, alias);
            updateRoom(room);
        }

        // The room is gone on the service side, so the fields are cleared here and mGameLeave
        // stops closeRoom from calling leave on it again.
        @Override
        public void onDisconnectedFromRoom(@Nullable Room room) {
            Log.d("onDisconnectedFromRoom", " ");
            mRoomId = null;
            mRoomConfig = null;
            mParticipants = null;
            mParticipantsState = null;
            mGameLeave = true;
        }

        @Override
        public void onPeersConnected(@Nullable Room room, @NonNull List<String> list) {
            updateRoom(room);
        }

        @Override
        public void onPeersDisconnected(@Nullable Room room, @NonNull List<String> list) {
        }

        // A direct connection registers the peer with sending enabled (force true); losing it
        // marks the peer dead.
        @Override
        public void onP2PConnected(@NonNull String participantId) {
            connectedParticipant(participantId, true);
        }

        @Override
        public void onP2PDisconnected(@NonNull String participantId) {
            disconnectedParticipant(participantId);
        }
    };


    /**
     * Creates the message handler and the sign-in client, and hands the activity to NativeUtils.
     * Sign-in itself waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "UtilActivity - onCreate");
        super.onCreate(savedInstanceState);

        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread, so every case below touches views and clients on it.
        handlerUtil = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1002: // NativeUtils.HANDLER_SHOW_AD
                        // For a play-pass value of 2 no ad is shown: native code is told at once
                        // that the interstitial has ended (flag 4), so it does not wait on an ad.
                        if(Strikers1945iii.getPlayPassUser()!=2){
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_SHOW_AD");
                            showAd();
                        }else{
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_SHOW_AD_NATIVE_FLAG");
                            nativeLeaveInterstitial();
                            nativeInterstitialAdFlag(4);
                        }
                        break;
                    case 1003: // NativeUtils.HANDLER_HIDE_AD
                        if(Strikers1945iii.getPlayPassUser()!=2){
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_HIDE_AD");
                            hideAd();
                        }
                        break;
                    case 1310: // NativeUtils.HANDLER_SHOW_BANNER_AD
                        if (Strikers1945iii.getPlayPassUser() != 2) {
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_SHOW_BANNER_AD");
                            showBannerAd();
                        } else {
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_SHOW_BANNER_AD_NATIVE_FLAG");
                            nativeLeaveInterstitial();
                            nativeInterstitialAdFlag(4);
                        }
                        break;
                    case 1311: // NativeUtils.HANDLER_HIDE_BANNER_AD
                        if(Strikers1945iii.getPlayPassUser()!=2){
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_HIDE_BANNER_AD");
                            hideBannerAd();
                        }
                        break;
                    case 1004: // NativeUtils.HANDLER_LOAD_INTERSTITIAL
                        if (Strikers1945iii.getPlayPassUser() != 2) {
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_LOAD_INTERSTITIAL");
                            preloadInterstitialAd();
                        }
                        break;
                    case 1005: // NativeUtils.HANDLER_SHOW_INTERSTITIAL
                        if (Strikers1945iii.getPlayPassUser() != 2){
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_SHOW_INTERSTITIAL");
                            showInterstitialAd();
                        }else{
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_SHOW_INTERSTITIAL_NATIVE_FLAG");
                            nativeLeaveInterstitial();
                            nativeInterstitialAdFlag(4);
                        }
                        break;
                    case 1300: // NativeUtils.HANDLER_LOAD_REWARD_AD
                        if (Strikers1945iii.getPlayPassUser() != 2) {
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_LOAD_REWARD_AD");
                            preloadRewardAd();
                        }
                        break;
                    case 1301: // NativeUtils.HANDLER_SHOW_REWARD_AD
                        if(Strikers1945iii.getPlayPassUser()!=2){
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_SHOW_REWARD_AD");
                            showRewardAd();
                        }else{
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_SHOW_REWARD_AD_NATIVE_FLAG");
                            nativeLeaveInterstitial();
                            nativeInterstitialAdFlag(4);
                        }
                        break;
                    case 1001: // NativeUtils.HANDLER_MULTI_SENDDATA
                        if (Strikers1945iii.getPlayPassUser() != 2) {
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_MULTI_SENDDATA");
                            // msg.arg1 is the destination bitmask matched against each peer's
                            // bitone, and msg.obj is the int packet whose first entry is the
                            // message type.
                            sendData(msg.arg1, (int[]) msg.obj);
                        }
                        break;
                    case 1006: // NativeUtils.HANDLER_CLOSE_ROOM
                        if (Strikers1945iii.getPlayPassUser() != 2) {
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_CLOSE_ROOM");
                            closeRoom();
                        }
                        break;
                    case 1200: // NativeUtils.HANDLER_INIT_ADMOB
                        if (Strikers1945iii.getPlayPassUser() != 2) {
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_INIT_ADMOB");
                            _initAdMob();
                        }
                        break;
                    case 1201: // NativeUtils.HANDLER_RELOAD_ADMOB
                        if (Strikers1945iii.getPlayPassUser() != 2) {
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_RELOAD_ADMOB");
                            reloadAdmob();
                        }
                        break;
                    case 1007: // NativeUtils.HANDLER_CLEAR_INVITE
                        if (Strikers1945iii.getPlayPassUser() != 2) {
                            Log.d(TAG, "Order Checking...NativeUtils.HANDLER_CLEAR_INVITE");
                            // msg.obj carries the invitation id to decline.
                            clearInvite((String) msg.obj);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        mSignedInAccount = null;

        actInstance = this;
        // Create the client used to sign in to Google services.
        clientID = getString(R.string.app_id);

        // Requests the lite games scope plus the email address; onConnected later forwards that
        // email to native code.
        mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Games.SCOPE_GAMES_LITE).requestEmail().build());

        NativeUtils.configure(this);
    }

    /**
     * Ad units are built only after the SDK reports initialization complete: _initAdMob checks
     * mIsInitializedMobileAds, so calls made before completion do nothing, and the completion
     * handler calls _initAdMob itself.
     */
    protected void initializeMobileAdsSDK() {
        Log.d(TAG, "initializeMobileAdsSDK");

        mIsInitializedMobileAds = false;

        if (Strikers1945iii.getPlayPassUser() != 2) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d(TAG, "MobileAds.initialize - onInitializationComplete");
                    mIsInitializedMobileAds = true;

                    // Registers one device as a test device before any request is built, so
                    // requests made in _initAdMob already carry this configuration.
                    List<String> testDeviceIds = Arrays.asList("1CF255FFB78C8DD22425B139997CE617");
                    RequestConfiguration configuration =
                            new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                    MobileAds.setRequestConfiguration(configuration);

                    _initAdMob();
                }
            });
        }
    }

    /**
     * With consent recorded, a plain request is returned. Otherwise the AdMob adapter gets the
     * "npa" extra set to "1", which asks for non-personalized ads.
     */
    protected AdRequest _getAdRequest() {
        if (Strikers1945iii.getAgreeGDPR()) {
            return new AdRequest.Builder().build();
        }

        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }
    /**
     * Each of the four ad units is set up only when its field is still null and the SDK is
     * initialized, so repeated calls skip units that already exist. The interstitial and rewarded
     * fields are filled only when their asynchronous loads succeed, so a second call before that
     * starts another load.
     */
    public void _initAdMob() {
        Log.d(TAG, "_initAdMob");

        // Bannder ad
        if (mBannderAd == null && mIsInitializedMobileAds) {
            Log.d(TAG, "Load mBannderAd");
            mBannderAd = new AdView(this);
            mBannderAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "mBannderAd onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                    Log.d(TAG, "mBannderAd onAdFailedToLoad");
                }
            });
            mBannderAd.setAdSize(AdSize.BANNER);
            mBannderAd.setAdUnitId(getResources().getString(R.string.ADX_UNIT_BANNER_ID));
            mBannderAd.loadAd(_getAdRequest());
            mBannderAd.setVisibility(View.GONE);
            // The banner sits in its own LinearLayout, added over the engine's content view and
            // pinned to the bottom centre.
            FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            adParams.setMargins(0, 0, 0, 0);
            adParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            LinearLayout layout = new LinearLayout(this);
            addContentView(layout, adParams);
            layout.addView(mBannderAd);
        }

        // Middle
        if (mAdMiddle == null && mIsInitializedMobileAds) {
            Log.d(TAG, "Load mAdMiddle");
            mAdMiddle = new AdView(this);
            mAdMiddle.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "mAdMiddle onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                    Log.d(TAG, "mAdMiddle onAdFailedToLoad");
                }
            });
            mAdMiddle.setAdSize(new AdSize(250, 250));
            mAdMiddle.setAdUnitId(getResources().getString(R.string.ADX_UNIT_MIDDLE_ID));
            mAdMiddle.loadAd(_getAdRequest());
            mAdMiddle.setVisibility(View.GONE);
            // The middle ad's layout fills the screen vertically, and the ad starts hidden until
            // showAd.
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            layout.addView(mAdMiddle);
        }

        // Interstitial ad
        if (mInterstitial == null && mIsInitializedMobileAds) {
            Log.d(TAG, "Load mInterstitial");

            // On success the ad is stored, its show-event callback is attached and native code
            // receives flag 2. A failure is only logged, so native code hears nothing.
            InterstitialAd.load(this, getResources().getString(R.string.ADX_UNIT_INTERSTITIAL_ID), _getAdRequest(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            Log.d(TAG, "InterstitialAd - onAdLoaded");
                            mInterstitial = interstitialAd;

                            mInterstitial.setFullScreenContentCallback(getFullScreenContentCallbackInterstitial());
                            super.onAdLoaded(interstitialAd);
                            nativeInterstitialAdFlag(2);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            Log.d(TAG, "InterstitialAd - onAdFailedToLoad");
                            super.onAdFailedToLoad(adError);
                        }
                    }
            );
        }

        // Reward ad
        if (mRewardedVideoAd == null && mIsInitializedMobileAds) {
            Log.d(TAG, "Load mRewardedVideoAd");

            if (mRewardedVideoAd == null) {
                RewardedAd.load(this, getResources().getString(R.string.ADX_UNIT_REWARD_ID), _getAdRequest(),
                        new RewardedAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                                Log.d(TAG, "RewardedAd - onAdLoaded");
                                mRewardedVideoAd = rewardedAd;
                                mRewardedVideoAd.setFullScreenContentCallback(getFullScreenContentCallback());

                                // A successful rewarded load reports flag 2 and a failed one
                                // reports 0, so native code can tell whether a video is ready.
                                synchronized (mVideoLock) {
                                    nativeVideoAdFlag(2);
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                nativeVideoAdFlag(0);
                            }
                        }
                );
            }
        }
    }

    /**
     * Refreshes the middle ad. A new interstitial is requested only when one has already been
     * loaded and the SDK is initialized.
     */
    public void reloadAdmob() {
        Log.d(TAG, "UtilActivity - reloadAdmob");
        if (mAdMiddle != null)
            mAdMiddle.loadAd(_getAdRequest());

        if (mInterstitial != null && mIsInitializedMobileAds) {
            InterstitialAd.load(this, getResources().getString(R.string.ADX_UNIT_INTERSTITIAL_ID), _getAdRequest(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            super.onAdFailedToLoad(adError);
                        }
                    }
            );
        }
    }

    /** Returns whether or not the user is signed in. This is based on the existence of a valid GoogleSignInAccount instance. */
    public boolean getSignedIn() {
        return mSignedInAccount != null;
    }

    /**
     * Same intent as interactiveSignIn; the result returns through onActivityResult under
     * RC_SIGN_IN.
     */
    public void signInGooglePlay() {
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * The account is cleared at once, while the multiplayer and invitation clients are cleared
     * only when the sign-out task completes.
     */
    public void signOutGooglePlay() {
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // at this point, the user is signed out.
                        onDisconnected();
                    }
                });
        mSignedInAccount = null;
    }

    /**
     * Order matters here: the account is stored first because every Games client below is built
     * from it. The invitation callback is registered, the email goes to native code, the
     * leaderboard and achievement clients are created, the player lookup starts, and then the
     * saved request is replayed.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        mSignedInAccount = googleSignInAccount;

        mRealTimeMultiplayerClient = Games.getRealTimeMultiplayerClient(this, mSignedInAccount);

        mInvitationsClient = Games.getInvitationsClient(this, mSignedInAccount);
        mInvitationsClient.registerInvitationCallback(mInvitationCallback);

        if (ENABLE_DEBUG) {
            Log.d(TAG, "LogIn Success.");
        }

        // Any exception while reading the email is swallowed, so sign-in still completes without
        // it.
        try  {
            String _tempName = mSignedInAccount.getEmail();
            if (_tempName != null)  {
                nativeAccountName(_tempName);
            }
        }   catch (Exception ex) {  }

        mLeaderboardsClient = Games.getLeaderboardsClient(this, mSignedInAccount);

        mAchievementsClient = Games.getAchievementsClient(this, mSignedInAccount);

        // Asynchronous: AfterSignin runs before this succeeds, so the id it passes to
        // nativeLeaveSignIn is whatever mCurrentPlayerId held before this lookup.
        Games.getPlayersClient(this, mSignedInAccount).getCurrentPlayer().addOnSuccessListener(new OnSuccessListener<Player>() {
            @Override
            public void onSuccess(Player player) {
                mCurrentPlayerId = player.getPlayerId();
                Log.d(TAG, player.getDisplayName());
            }
        });

        AfterSignin();
    }

    private void onDisconnected() {
        mRealTimeMultiplayerClient = null;
        mInvitationsClient = null;
    }

    /** Tries to sign in without user interaction. */
    public void signInSilently() {
        // Called on every resume. Success goes through onConnected; failure drops the saved
        // request and reports an empty player with value -1 to native code.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInSilently");
                            onConnected(task.getResult());
                        } else {
                            valueKey = 0;
                            nativeLeaveSignIn("",-1);
                            onDisconnected();
                        }
                    }
                });
    }

    public void interactiveSignIn() {
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Does nothing until _initAdMob has created the banner.
     */
    public void showBannerAd() {
        Log.d(TAG, "showBannerAd - Start");
        if (mBannderAd != null) {
            mBannderAd.setVisibility(View.VISIBLE);
        }
    }

    public void hideBannerAd() {
        Log.d(TAG, "hideBannerAd - Start");
        if (mBannderAd != null)
            mBannderAd.setVisibility(View.GONE);
    }

    /**
     * Same guard for the middle ad: nothing happens before _initAdMob has created it.
     */
    public void showAd() {
        Log.d(TAG, "showAd - Start");
        if (mAdMiddle != null) {
            mAdMiddle.setVisibility(View.VISIBLE);
        }
    }

    public void hideAd() {
        Log.d(TAG, "hideAd - Start");
        if (mAdMiddle != null)
            mAdMiddle.setVisibility(View.GONE);
    }

    /**
     * Maps interstitial events to native flags: failure to show sends 0, shown sends 3, and
     * dismissed sends 4. An impression also calls nativeLeaveInterstitial and sends 4.
     */
    public FullScreenContentCallback getFullScreenContentCallbackInterstitial() {
        return new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                nativeInterstitialAdFlag(0);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                nativeInterstitialAdFlag(3);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                nativeInterstitialAdFlag(4);
            }

            @Override
            public void onAdImpression() {
                nativeLeaveInterstitial();
                nativeInterstitialAdFlag(4);
            }
        };
    }

    /**
     * Loads with no null check, so on success the new ad replaces mInterstitial and native code
     * gets flag 2.
     */
    public void preloadInterstitialAd() {
        Log.d(TAG, "preloadInterstitialAd - Start");
        InterstitialAd.load(this, getResources().getString(R.string.ADX_UNIT_INTERSTITIAL_ID), _getAdRequest(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        Log.d(TAG, "InterstitialAd - onAdLoaded");
                        mInterstitial = interstitialAd;

                        mInterstitial.setFullScreenContentCallback(getFullScreenContentCallbackInterstitial());
                        super.onAdLoaded(interstitialAd);
                        nativeInterstitialAdFlag(2);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.d(TAG, "InterstitialAd - onAdFailedToLoad");
                        super.onAdFailedToLoad(adError);
                    }
                }
        );
    }

    /**
     * With no loaded ad, this only starts a load through _initAdMob; nothing is shown and native
     * code is not notified on this path.
     */
    public void showInterstitialAd() {
        Log.d(TAG, "showInterstitialAd - Start");
        if (mInterstitial == null) {
            _initAdMob();
        } else {
            mInterstitial.show(this);
        }
    }

    /**
     * Rewarded events map to native flags: failure to show sends 0, shown sends 3, dismissed sends
     * 4, and an impression sends 0.
     */
    public FullScreenContentCallback getFullScreenContentCallback() {
        return new FullScreenContentCallback() {

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                nativeVideoAdFlag(0);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                nativeVideoAdFlag(3);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                nativeVideoAdFlag(4);
            }

            @Override
            public void onAdImpression() {
                nativeVideoAdFlag(0);
            }
        };
    }

    /**
     * With no rewarded ad yet, this triggers _initAdMob and reports 0 at once. Otherwise it
     * requests a fresh one, which replaces the field and reports 2 on success.
     */
    public void preloadRewardAd() {
        Log.d(TAG, "preloadRewardAd - Start");

        if (mRewardedVideoAd == null) {
            _initAdMob();
            nativeVideoAdFlag(0);
        } else {
            synchronized (mVideoLock) {
                Bundle extras = new Bundle();
                if (Strikers1945iii.getAgreeGDPR() == false) {
                    extras.putString("npa", "1");
                }

                AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

                RewardedAd.load(this, getResources().getString(R.string.ADX_UNIT_REWARD_ID), _getAdRequest(),
                        new RewardedAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                                mRewardedVideoAd = rewardedAd;
                                mRewardedVideoAd.setFullScreenContentCallback(getFullScreenContentCallback());

                                synchronized (mVideoLock) {
                                    nativeVideoAdFlag(2);
                                }

                                Log.d(TAG, "##preloadRewardAd - loaded");
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                nativeVideoAdFlag(0);
                            }
                        }
                );
            }
        }
    }


    /**
     * Playback starts only with a loaded ad; earning the reward calls nativeVideoAdReward, and
     * display events go through getFullScreenContentCallback.
     */
    public void showRewardAd() {
        Log.d(TAG, "showRewardAd - Start");
        if (mRewardedVideoAd == null) {
            _initAdMob();
            return;
        }

        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    nativeVideoAdReward();
                }
            });
        }
    }

    /**
     * Unregisters the invitation callback; onResume signs in again, and onConnected then registers
     * it anew.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mInvitationsClient != null) {
            mInvitationsClient.unregisterInvitationCallback(mInvitationCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        signInSilently();
    }

    /**
     * The AdViews are destroyed before super.onDestroy, while the activity that owns them is still
     * alive.
     */
    @Override
    protected void onDestroy() {
        if (mBannderAd != null) {
            mBannderAd.destroy();
        }
        if (mAdMiddle != null) {
            mAdMiddle.destroy();
        }

        super.onDestroy();
    }

    // Leave the room.
    @Override
    protected void onStop() {
        // Leaves the room first, and closeRoom also sets mGameExit, so the poller stops. EndStop
        // then makes a tick that is still queued report the stop without calling closeRoom again.
        closeRoom();
        super.onStop();
        mGameState = kGameStateEndStop;
    }

    /**
     * Called when we get an activity result, usually from user taking action on
     * an activity we started (Activity#startActivityForResult).
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        if (ENABLE_DEBUG) {
            Log.d(TAG, "*** Test, status " + requestCode + ":" + responseCode);
        }
        switch (requestCode) {
            // Acted on only while mShowRoom is true. A random packet can close the screen early,
            // clearing mShowRoom first, so the late result that follows is ignored.
            case RC_WAITING_ROOM:
                if (mShowRoom==false) {
                    break;
                }
                mShowRoom = false;
                if (responseCode == Activity.RESULT_OK) {
                    if (ENABLE_DEBUG) {
                        Log.d(TAG, "Starting game (waiting room returned OK).");
                    }
                    waitingRoomResult();
                }
                else if (responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
                    Log.d("onActivityResult", "responseCode == GamesActivityResultCodes.RESULT_LEFT_ROOM");
                    mGameLeave=true;
                    closeRoom();
                    mGameState = kGameStateEndUnusual;
                }
                else if (responseCode == Activity.RESULT_CANCELED) {
                    Log.d("onActivityResult", "responseCode == Activity.RESULT_CANCELED");
                    closeRoom();
                    mGameState = kGameStateEndNone;
                }
                else
                {
                    Log.d("onActivityResult", "responseCode == None");
                    mGameState = kGameStateEndNone;
                }
                break;
            case RC_SELECT_PLAYERS:
                // we got the result from the "select players" UI -- ready to create the room
                if (responseCode == Activity.RESULT_OK) {
                    if (ENABLE_DEBUG) {
                        Log.d(TAG, "Starting game (select players OK).");
                    }
                    // Mode 1 reads the chosen player ids from this intent.
                    startQuickGame(1, null, intent);
                }
                else {
                    multiInvitationClosed();
                }
                break;
            case RC_INVITATION_INBOX:
                // we got the result from the "select invitation" UI
                // (invitation inbox). We're
                // ready to accept the selected invitation:
                if (responseCode == Activity.RESULT_OK) {
                    if (ENABLE_DEBUG) {
                        Log.d(TAG, "Starting game (invitation inbox OK).");
                    }
                    // The inbox returns the chosen invitation as a parcelable extra, and mode 2
                    // joins it.
                    Bundle extras = intent.getExtras();
                    Invitation invitation = extras.getParcelable(Multiplayer.EXTRA_INVITATION);
                    startQuickGame(2, invitation.getInvitationId(), null);
                }
                else {
                    multiInvitationClosed();
                }
                break;
            case RC_SIGN_IN:
                // Success goes through onConnected. Failure mirrors signInSilently: the saved
                // request is dropped, and native code receives an empty player with -1.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

                if (result.isSuccess()) {
                    // The signed in account is stored in the result.
                    Log.d(TAG, "onActivityResult");
                    onConnected(result.getSignInAccount());
                } else {
                    Log.d(TAG, "LogIn Fail.");

                    String message = result.getStatus().getStatusMessage();
                    int statuscode = result.getStatus().getStatusCode();
                    valueKey = 0;
                    nativeLeaveSignIn("",-1);
                    onDisconnected();
                }
        }
    }

    /**
     * Replays the action saved before sign-in, using valueId and valueNo as its arguments; a score
     * submit also opens that leaderboard. Native code then gets the player id and the request
     * code, and the code is reset so it runs once.
     */
    private void AfterSignin() {
        switch (valueKey) {
            case SUBMIT_SCORE:
                NativeUtils.submitScore(valueId, valueNo);
                NativeUtils.showLeaderboard(valueId);
                break;
            case UNLOCK_ACHIEVEMENT:
                NativeUtils.unlockAchievement(valueId);
                break;
            case INCREMENT_ACHIEVEMENT:
                NativeUtils.incrementAchievement(valueId, valueNo);
                break;
            case SHOW_ACHIEVEMENTS:
                NativeUtils.showAchievements();
                break;
            case SHOW_LEADERBOARDS:
                NativeUtils.showLeaderboards();
                break;
            case SHOW_LEADERBOARD:
                NativeUtils.showLeaderboard(valueId);
                break;
            case STARTMULTIGAME:
                NativeUtils.startQuickGame();
                break;
            default:
                break;
        }
        nativeLeaveSignIn(mCurrentPlayerId, valueKey);
        valueKey = 0;
    }

    /*
     * GAME LOGIC SECTION. Methods that implement the game's rules.
     */


    int wholeParticipantCount() {
        // Counts every entry, dead or alive, which is what a peer's announced count is compared
        // with.
        if (mParticipantsState != null) {
            return mParticipantsState.size();
        }
        return 0;
    }

    /**
     * Enters the random phase and restarts every peer's timer. The mask -1 has all bits set, so
     * the random goes to every peer holding a bit. This expects mParticipantsState to be present.
     */
    void waitingRoomResult() {
        Log.d(TAG, "waitingRoomResult");
        mGameState = kGameStateWaitingForRandom;
        mGameTimer = SystemClock.uptimeMillis();
        for (String pid : mParticipantsState.keySet()) {
            mParticipantsState.get(pid).timer = mGameTimer;
        }
        multiSendRandom(-1, mMyRandom, mParticipantsState.size());
    }

    /**
     * Sets the shared seed to the smallest random held: own 50 with peers at 20 and 90 gives 20.
     * Every entry counts, dead ones included, and an entry that never sent a random still holds 0.
     */
    void waitingToBegin() {
        Log.d(TAG, "waitingToBegin");
        mGameState = kGameStateWaitingForBegin;
        mGameTimer = SystemClock.uptimeMillis();
        if (mParticipantsState == null) {
            // The room is gone: nothing is sent, and the wait ends with no participant.
            return;
        }
        for (String pid : mParticipantsState.keySet()) {
            ParticipantState cu = mParticipantsState.get(pid);
            if (mGameSeed > cu.random) {
                mGameSeed = cu.random;
            }
            cu.timer = mGameTimer;
        }
        // Sends the seed to all peers, with the room id's hash as a code they all compute alike.
        multiSendBegin(-1, mGameSeed, mRoomId.hashCode());
    }

    boolean getConnectivityStatus() {
        // Only Wi-Fi and mobile count as connected. connectivityManager is set in startQuickGame,
        // so this is only valid after a match has started.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return true;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return true;
        }
        return false;
    }

    /**
     * The picker lets the player choose one to three opponents, and its result arrives under
     * RC_SELECT_PLAYERS.
     */
    public void startFriendsGame() {
        // launch the player selection screen
        // minimum: 1 other player; maximum: 3 other players
        mRealTimeMultiplayerClient.getSelectOpponentsIntent(1, 3)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_SELECT_PLAYERS);
                    }
                });
    }

    public void startInvitationGame() {
        // Load the invitation inbox UI screen
        mInvitationsClient.getInvitationInboxIntent().addOnSuccessListener(
                new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        startActivityForResult(intent, RC_INVITATION_INBOX);
                    }
                });
    }

    /**
     * Resets all match state, then creates or joins a room. Mode 0 auto-matches three others, mode
     * 1 invites the picked players and auto-matches the remaining seats, and mode 2 accepts
     * invitationId. Any other mode builds no room, but the poller still starts.
     */
    public void startQuickGame(int mode, String invitationId, Intent intent) {
        mMyId = null;

        // The random draw is exchanged with peers; the smallest one becomes the shared seed in
        // waitingToBegin.
        mMyRandom = (new Random()).nextInt();
        mGameState = kGameStateWaitingForMatch;
        mGameSeed = mMyRandom;
        mGameStart = true;
        mGameExit = false;
        mGameLeave = false;
        mGameTimer = SystemClock.uptimeMillis();

        mParticipants = null;
        // A new map each match, so entries and bit masks from an earlier room do not carry over.
        mParticipantsState = new HashMap<String, ParticipantState>();
        mParticipantsCount = 0;

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (mode==0) {
            Bundle autoMatchCriteria
                    = RoomConfig.createAutoMatchCriteria(3, 3, 0);

            mRoomConfig = RoomConfig.builder(mRoomUpdateCallback)
                .setOnMessageReceivedListener(this)
                .setRoomStatusUpdateCallback(mRoomStatusUpdateCallback)
                .setAutoMatchCriteria(autoMatchCriteria)
                .setVariant(3).build();
            mRealTimeMultiplayerClient.create(mRoomConfig);
        } else if (mode==1) {
            ArrayList<String> invitees = intent.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

            // get automatch criteria
            Bundle autoMatchCriteria = null;
            // Fills the table to three others: one invitee gives a minimum and maximum of 2
            // auto-matched players, and three invitees give 0, so no auto-match criteria are set.
            int minAutoMatchPlayers = 3 - invitees.size();
            if (minAutoMatchPlayers > 0) {
                autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
                        minAutoMatchPlayers, minAutoMatchPlayers, 0);
            }

            // create and start the game!
            RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(mRoomUpdateCallback);
            roomConfigBuilder.addPlayersToInvite(invitees);
            roomConfigBuilder.setOnMessageReceivedListener(this);
            roomConfigBuilder.setRoomStatusUpdateCallback(mRoomStatusUpdateCallback);
            if (autoMatchCriteria != null) {
                roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
            }
            // Every path uses variant 3, so only players asking for the same variant are matched
            // together.
            roomConfigBuilder.setVariant(3);
            mRoomConfig = roomConfigBuilder.build();
            mRealTimeMultiplayerClient.create(mRoomConfig);
        } else if (mode==2) {
            mRoomConfig = RoomConfig.builder(mRoomUpdateCallback)
                .setInvitationIdToAccept(invitationId)
                .setOnMessageReceivedListener(this)
                .setRoomStatusUpdateCallback(mRoomStatusUpdateCallback)
                .setInvitationIdToAccept(invitationId)
                .setVariant(3)
                .build();
            mRealTimeMultiplayerClient.join(mRoomConfig)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Room Joined Successfully!");
                    }
                });
        }

        mShowRoom = false;

        // Polls every 500 ms and posts each tick to the UI thread, so state changes made by ticks
        // happen there. The loop ends once mGameExit is true, checked after each tick has been
        // posted.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        java.lang.Thread.sleep(500);
                        if (!Thread.interrupted()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Log.d(TAG, "nativeMultiState send");
                                long current = SystemClock.uptimeMillis();
                                int numberAlived = 0;
                                int numberMoved = 0;
                                if (mParticipantsState != null) {
                                    if (mParticipants != null) {
                                        // Once the random phase has started, peers the room
                                        // reports as left or unresponsive are marked dead on each
                                        // tick.
                                        if (mGameState >= kGameStateWaitingForRandom) {
                                            for (Participant p : mParticipants) {
                                                String pid = p.getParticipantId();
                                                if (mMyId != null && mMyId.equals(pid)) {
                                                    continue;
                                                }

                                                ParticipantState ps = mParticipantsState.get(pid);
                                                if (ps == null || ps.headway == kParticipantsDead) {
                                                    continue;
                                                }

                                                if (p.getStatus() == Participant.STATUS_LEFT ||
                                                        p.getStatus() == Participant.STATUS_UNRESPONSIVE) {
                                                    disconnectedParticipant(pid);
                                                }
                                            }
                                        }
                                    }

                                    // Counts live peers and those that have reached the stage the
                                    // current phase needs; the active phase counts only peers that
                                    // have finished.
                                    for (String pid : mParticipantsState.keySet()) {
                                        ParticipantState ps = mParticipantsState.get(pid);
                                        if (ps.headway == kParticipantsDead) {
                                            continue;
                                        }
                                        numberAlived++;
                                        if (mGameState == kGameStateWaitingForRandom) {
                                            if (ps.headway >= kParticipantsRandom) {
                                                numberMoved++;
                                            }
                                        }
                                        else if (mGameState == kGameStateWaitingForBegin) {
                                            if (ps.headway >= kParticipantsBegin) {
                                                numberMoved++;
                                            }
                                        }
                                        else if (mGameState == kGameStateActive) {
                                            if (ps.headway == kParticipantsDone) {
                                                numberMoved++;
                                            }
                                        }
                                    }
                                }

                                // Matching has 20 seconds to reach the random phase; after that
                                // the match ends as a timeout.
                                if (mGameState == kGameStateWaitingForMatch) {
                                    if (current - mGameTimer > 20000) {
                                        Log.d(TAG, "nativeMultiState timeout!!!");
                                        mGameState = kGameStateEndTimeout;
                                    }
                                }
                                else if (mGameState == kGameStateWaitingForRandom) {
                                    // Advances when every live peer has sent its random, or after
                                    // 4 s. With 3 alive and 2 moved, it waits for the third or for
                                    // the timer.
                                    if (numberAlived > 0 && numberAlived == numberMoved ||
                                            current - mGameTimer > 4000) {
                                        waitingToBegin();
                                    }
                                }
                                else if (mGameState == kGameStateWaitingForBegin) {
                                    // Besides every live peer having begun, mGameStart must also
                                    // hold. A timeout with no one alive ends the match with no
                                    // participant.
                                    if ((numberAlived > 0 && numberAlived == numberMoved && mGameStart) ||
                                            current - mGameTimer > 4000) {
                                        if (numberAlived == 0) {
                                            mGameState = kGameStateEndNoParticipant;
                                        }
                                        else {
                                            mGameState = kGameStateActive;
                                        }
                                    }
                                }
                                else if (mGameState == kGameStateActive) {
                                    // Done when every live peer has sent a done packet; with no
                                    // live peers, 0 equals 0, so it ends at once.
                                    if (numberAlived == numberMoved) {
                                        mGameState = kGameStateDone;
                                    }
                                }

                                // Losing Wi-Fi or mobile data during play ends the match as a
                                // disconnect.
                                if (mGameState == kGameStateActive && !getConnectivityStatus()) {
                                    mGameState = kGameStateEndDisconnect;
                                }

                                nativeMultiState(mGameState, numberAlived);

                                Log.d(TAG, "mGameState : " + mGameState + " : " + numberAlived);
                                // End states close the room, except EndStop, where onStop has
                                // already closed it. mGameExit then stops the thread.
                                if (mGameState >= kGameStateEndNone) {
                                    if (mGameState != kGameStateEndStop) {
                                        closeRoom();
                                    }
                                    mGameExit = true;
                                }
                            }
                        });
                        }
                    } catch (InterruptedException e) {
                    }

                    if (mGameExit) {
                        break;
                    }
                }
            }
        });
        thread.start();
    }

    @Override
    public void onRealTimeMessageReceived(@NonNull RealTimeMessage realTimeMessage) {
        byte[] buf = realTimeMessage.getMessageData();
        String sender = realTimeMessage.getSenderParticipantId();

        // Ignored outside a room. An unknown sender is registered here with sending left off.
        if (mRoomId == null) {
            return;
        }

        connectedParticipant(sender, false);

        ParticipantState cu = mParticipantsState.get(sender);
        // Packets from peers already marked dead are dropped.
        if (cu.headway == kParticipantsDead) {
            return;
        }

        cu.timer = SystemClock.uptimeMillis();
        // Packets are little-endian ints. Trailing bytes beyond a multiple of four are dropped,
        // and an empty packet is ignored.
        final int[] pak = byte2int(buf);
        if (pak.length == 0) {
            return;
        }
        // A random packet holds the type, the sender's random and its participant count. A larger
        // count than the known entries holds back the start until enough peers connect.
        if (pak[0] == kMessageTypeRandom) {
            if (pak.length < 3) {
                return;
            }
            Log.d(TAG, "Received random number:" + pak[1] + ", count:" + pak[2]);

            cu.random = pak[1];
            if (cu.headway < kParticipantsRandom) {
                cu.headway = kParticipantsRandom;
            }
            cu.setDisplayName();
            multiRecvRandom(sender, cu.alias, pak);

            if (mParticipantsCount < pak[2]) {
                mParticipantsCount = pak[2];
            }

            if (mParticipantsCount > wholeParticipantCount()) {
                mGameStart = false;
            }

            // A peer has already moved on, so the waiting room is closed here. mShowRoom is
            // cleared first so the cancelled result is ignored, and then the random phase starts.
            if (mShowRoom) {
                if (ENABLE_DEBUG) {
                    Log.d(TAG, "Starting game (force close).");
                }

                // The waiting room is still open, therefore force to close it
                mShowRoom = false;
                finishActivity(RC_WAITING_ROOM);

                waitingRoomResult();
            }
        }
        else if (pak[0] == kMessageTypeBegin) {
            if (pak.length < 3) {
                return;
            }
            // The seed is at index 2 of a begin packet; the lowest seed seen is kept.
            Log.d(TAG, "Begin message received - seed:" + pak[2]);
            if (mGameSeed > pak[2]) {
                mGameSeed = pak[2];
            }
            if (cu.headway < kParticipantsBegin) {
                cu.headway = kParticipantsBegin;
            }
            cu.setDisplayName();
            multiRecvBegin(sender, cu.alias, pak);
        }
        else if (pak[0] == kMessageTypeActive || pak[0] == kMessageType2Active) {
            // Runs on the UI thread; pak and cu are captured from this call.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Move message received");
                    if (cu.headway < kParticipantsActive) {
                        cu.headway = kParticipantsActive;
                    }
                    multiRecvActive(sender, pak);
                }
            });
        }
        else if (pak[0] == kMessageTypeDone || pak[0] == kMessageType2Done) {
            Log.d(TAG, "Game over message received");
            if (cu.headway < kParticipantsDone) {
                cu.headway = kParticipantsDone;
            }
            multiRecvDone(sender, pak);
        }
        else if (pak[0] == kMessageTypeAlive) {
            Log.d(TAG, "Alive message received");
            multiRecvAlive(sender, pak);
        }
    }

    void showGameError() {
        // Only states up to active become a disconnect, so an end state already recorded is kept;
        // the room is closed either way.
        if (mGameState <= kGameStateActive) {
            mGameState = kGameStateEndDisconnect;
        }
        closeRoom();
    }

    // Show the waiting room UI to track the progress of other players as they enter the
    // room and get connected.
    void showWaitingRoom(Room room) {
        // Rejects a room once the match timed out or its state map is gone, and also a room other
        // than the one already recorded, leaving it at once.
        if (mGameState==kGameStateEndTimeout || mParticipantsState==null || (mRoomId!=null && !mRoomId.equals(room.getRoomId()))) {
            if (ENABLE_DEBUG) {
                Log.d(TAG, "showWaitingRoom failed!!!");
            }
            mRealTimeMultiplayerClient.leave(mRoomConfig, room.getRoomId());
            return;
        }
        
        if (ENABLE_DEBUG) {
            Log.d(TAG, "showWaitingRoom success...");
        }

        // A minimum of Integer.MAX_VALUE keeps the screen from closing itself when enough players
        // arrive. It closes by user action, or by finishActivity when a random packet comes first.
        final int MIN_PLAYERS = Integer.MAX_VALUE;
        mRealTimeMultiplayerClient.getWaitingRoomIntent(room, MIN_PLAYERS)
            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    if (intent != null) {
                        startActivityForResult(intent, RC_WAITING_ROOM);
                        mGameState = kGameStateWaitingForRoom;
                        mShowRoom = true;
                    }
                }
            });

        updateRoom(room);
    }

    /**
     * Refreshes the list and own id, registering new peers with sending on. A peer that is already
     * known and alive only gets sending enabled, and a dead peer stays off.
     */
    void updateRoom(Room room) {
        if (room != null) {
            mParticipants = room.getParticipants();
            if (mMyId == null) {
                mMyId = room.getParticipantId(mCurrentPlayerId);
            }

            for (Participant p : mParticipants) {
                if (!connectedParticipant(p.getParticipantId(), true)) {
                    ParticipantState ps = mParticipantsState.get(p.getParticipantId());
                    if (ps == null) {
                        continue;
                    }
                    if (ps.headway > kParticipantsDead) {
                        ps.dosend = true;
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a new entry was made; it is false outside a room, for this device, or
     * for a peer already known.
     */
    boolean connectedParticipant(String pid, boolean force) {
        if (mRoomId == null) {
            return false;
        }
        if (mMyId != null) {
            if (mMyId.equals(pid)) {
                return false;
            }
        }
        if (mParticipantsState.containsKey(pid)) {
            return false;
        }

        ParticipantState cu = new ParticipantState(pid, kParticipantsMatch);
        cu.dosend = force;
        mParticipantsState.put(pid, cu);

        // A late joiner gets the current phase's packet addressed to its own bit alone, so it
        // catches up without resending to others.
        if (mGameState == kGameStateWaitingForRandom) {
            multiSendRandom(cu.bitone, mMyRandom, alivedParticipantCount());
        }
        else if (mGameState == kGameStateWaitingForBegin) {
            multiSendBegin(cu.bitone, mGameSeed, mRoomId.hashCode());

            // Lets the game start again once the known entries reach the largest count a peer
            // announced.
            if (!mGameStart && mParticipantsCount <= mParticipantsState.size()) {
                mGameStart = true;
            }
        }
        return true;
    }

    /**
     * Marks the peer dead but keeps its entry, so its bit stays reserved. Native code is told to
     * remove it only before play becomes active.
     */
    void disconnectedParticipant(String pid) {
        if (mRoomId == null) {
            return;
        }
        if (mMyId != null) {
            if (mMyId.equals(pid)) {
                return;
            }
        }
        if (mParticipantsState.containsKey(pid)) {
            ParticipantState cu = mParticipantsState.get(pid);
            if (cu.headway > kParticipantsDead) {
                cu.headway = kParticipantsDead;
                if (mGameState < kGameStateActive) {
                    multiRemovePlayer(pid);
                }
            }
        }
    }

    /**
     * Counts only entries past the dead stage; this is the count sent in a late joiner's random
     * packet.
     */
    int alivedParticipantCount() {
        int count = 0;
        if (mParticipantsState != null) {
            for (String pid : mParticipantsState.keySet()) {
                ParticipantState p = mParticipantsState.get(pid);
                if (p.headway > kParticipantsDead) {
                    count++;
                }
            }
        }
        return count;
    }

    // int->byte
    byte[] int2byte(int[] res) {
        // Little-endian: 0x01020304 becomes the bytes 04, 03, 02, 01; each int takes four bytes.
        byte[] targets = new byte[res.length * 4];

        int j = 0;
        for (int i = 0; i < res.length; i++) {
            int h = res[i];
            targets[j++] = (byte) (h >>> 0);
            targets[j++] = (byte) (h >>> 8);
            targets[j++] = (byte) (h >>> 16);
            targets[j++] = (byte) (h >>> 24);
        }
        return targets ;
    }

    int[] byte2int(byte[] res) {
        // Reverse of int2byte: a 10-byte buffer gives 2 ints, and the last 2 bytes are dropped.
        // The top byte needs no mask because shifting it left by 24 discards the sign bits.
        int[] targets = new int[res.length / 4];

        int j = 0;
        for (int i = 0; i + 3 < res.length; i += 4) {
            targets[j++] = (res[i] & 0xff) | ((res[i + 1] & 0xff) << 8)
                    | ((res[i + 2] & 0xff) << 16) | ((res[i + 3]) << 24);
        }
        return targets;
    }

    // byte->int
    int[] byte2int(byte[] res, int startpos) {
        // Same decoding, starting at startpos; for example, 12 bytes from position 4 give 2 ints.
        int[] targets = new int[(res.length - startpos) / 4];
        int j = 0;
        for (int i = startpos; i + 3 < res.length; i += 4) {
            targets[j++] = (res[i] & 0xff) | ((res[i + 1] & 0xff) << 8)
                    | ((res[i + 2] & 0xff) << 16) | ((res[i + 3]) << 24);
        }
        return targets;
    }

    /**
     * dstNo is a bitmask: 0b0101 reaches the peers whose bitone is 1 or 4, and -1 reaches every
     * peer holding a bit. Dead peers and peers with sending off are skipped.
     */
    public void sendData(int dstNo, int[] buf) {

        if (mRoomId == null) {
            return;
        }

        byte[] bytes = int2byte(buf);
        for (String pid : mParticipantsState.keySet()) {
            ParticipantState p = mParticipantsState.get(pid);
            if (p.headway == kParticipantsDead || !p.dosend) {
                continue;
            }
            if (p.bitone == 0 || (p.bitone & dstNo) == 0) {
                continue;
            }

            // Active and alive packets go unreliably, and all other types go reliably.
            if (buf[0] == kMessageTypeActive || buf[0] == kMessageType2Active ||
                buf[0] == kMessageTypeAlive) {
                mRealTimeMultiplayerClient.sendUnreliableMessage(bytes, mRoomId, pid);
            }
            else {
                mRealTimeMultiplayerClient.sendReliableMessage(bytes, mRoomId, pid, null);
            }
        }
    }

    /**
     * Lets native code get the activity instance recorded in onCreate.
     */
    public static Object getJavaActivity() {
        return actInstance;
    }

    /**
     * Leaves only when a room is recorded and not already left, and clears the fields when the
     * leave completes. mGameExit is set in every case, so the poller stops.
     */
    public void closeRoom() {
        if (mRoomId != null) {
            if (ENABLE_DEBUG) {
                Log.d(TAG, "closeRoom success...");
            }
            if (!mGameLeave) {
                mRealTimeMultiplayerClient.leave(mRoomConfig, mRoomId)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            mRoomId = null;
                            mRoomConfig = null;
                            mParticipantsState = null;
                            mParticipants = null;
                        }
                    });
            }
        }
        mGameExit = true;
    }

    public void inCloudLoad(int state) {
    }

    public void inCloudSaveOrUpdate(int length, byte[] macHash) {
    }

    public void clearInvite(String invitationId) {
        // Declines the invitation on the service through the multiplayer client set up in
        // onConnected.
        mRealTimeMultiplayerClient.declineInvitation(invitationId);
    }

    public void onSignInFailed() {

    }

    public void onSignInSucceeded() {
    }

    /**
     * Null until onConnected has run.
     */
    public LeaderboardsClient getLeaderboardsClient() {
        return mLeaderboardsClient;
    }

    public AchievementsClient getAchievementsClient() {
        return mAchievementsClient;
    }

    /**
     * Per-peer record. bitone is a single bit no other entry holds, used as the peer's address in
     * send masks. The constructor reads mParticipantsState, so that map must exist first.
     */
    class ParticipantState {
        String pid;
        int headway;
        boolean dosend;
        String alias;
        int random;
        int bitone = 0;
        int hooking = 0;
        int hooked = 0;
        long timer = SystemClock.uptimeMillis();

        ParticipantState(String id, int status) {
            pid = id;
            headway = status;
            dosend = false;
            int used = 0;
            // ORs together the bits already taken: with bits 1, 2 and 4 used, the loop picks 8. If
            // all 32 bits are taken, bitone stays 0 and sendData skips the peer.
            for (String _pid : mParticipantsState.keySet()) {
                used |= mParticipantsState.get(_pid).bitone;
            }

            // Get a free integer which set a bit
            for (int i = 0; i < 32; i++) {
                if ((used & (1 << i)) == 0) {
                    bitone = 1 << i;
                    break;
                }
            }

            alias = "Unknown";
            setDisplayName();
        }

        /**
         * Keeps "Unknown" until the room's participant list holds this id, and is called again
         * when random and begin packets arrive.
         */
        void setDisplayName() {
            if (mParticipants == null) {
                return;
            }
            for (Participant p : mParticipants) {
                if (p.getParticipantId().equals(pid)) {
                    alias = p.getDisplayName();
                    break;
                }
            }
        }
    }

    /**
     * Implemented in native code and registered with the engine; the calls above report sign-in,
     * invitation, multiplayer and ad events to it.
     */
    static native void nativeAccountName(String _tempName);

    static native void multiInitPlayer(String pid, String alias);

    static native void multiRemovePlayer(String pid);

    static native void multiInvitationStarted(String playerSrc, String code);

    static native void multiInvitationReceived(String playerSrc, String code);

    static native void multiInvitationRemoved(String code);

    static native void multiInvitationClosed();

    /**
     * mask is a bitmask of peer bitone values; the calls here pass -1 for everyone or a single new
     * peer's bit.
     */
    static native void multiSendRandom(int mask, int random, int count);

    static native void multiRecvRandom(String _pid, String alias, int[] pak);

    static native void multiSendBegin(int mask, int seed, int code);

    static native void multiRecvBegin(String _pid, String alias, int[] pak);

    static native void multiRecvActive(String _pid, int[] pak);

    static native void multiRecvDone(String _pid, int[] pak);

    static native void multiRecvAlive(String _pid, int[] pak);

    /**
     * Receives the numbered ad states sent above: 0, 2, 3 and 4 for interstitial events, and the
     * same values for rewarded video.
     */
    public native static void nativeInterstitialAdFlag(int msg);

    public native static void nativeVideoAdFlag(int msg);
    public native static void nativeVideoAdReward();
    native static void nativeLeaveAdMiddle();
    native static void nativeLeaveInterstitial();
    native static void nativeLeaveSignIn(String player, int value);
    /**
     * Called on each poller tick with the current state and the number of live peers.
     */
    native static void nativeMultiState(int mGameState, int numberAlived);
}
