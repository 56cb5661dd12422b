/*
 * Builds and shows a sliding sticky-banner dialog for an in-app message and reports its impression
 * and clicks to analytics observers. createMessageView inflates the layout and posts showMessage
 * to the UI thread. showMessage fills in the image and text, places the window at the top or
 * bottom with a swipe listener, shows it, and only then sends the impression. When the message has
 * no bitmap yet, setupImage starts a CountDownTimer that retries loading on the imageLoader
 * executor. The countDownTimer field is shared by setupImage, the click handlers and
 * dismissDialog, and the close paths end in dismissDialog, which cancels it and releases the
 * foreground showing flag.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.socket.ObservableSource;
import io.selvedex.sdk.socket.ActionHandler;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.SelvedexController;
import io.selvedex.sdk.domain.function.ThrowingFunction;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.functional.Supplier;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.config.ForegroundState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SlideUpMessageFactory implements MessageFactory {
    /**
     * Receivers of every impression and click event. The constructor registers the controller
     * singleton first, and notifyObservers calls them in list order.
     */
    public List<IObserver<AnalyticsEvent>> observers = new ArrayList<>();
    public InAppMessageDao imageLoader;
    /**
     * Retry timer for a missing image, or null when no retry is pending. setupImage, loadImage,
     * onImageClicked and dismissDialog cancel it and set it to null, and loadImage treats null as
     * its signal to stop.
     */
    public CountDownTimer countDownTimer;

    public SlideUpMessageFactory(InAppMessageDao imageLoader) {
        addObserver(SelvedexController.ControllerHolder.INSTANCE);
        this.imageLoader = imageLoader;
    }

    /**
     * Runs on the UI thread, posted by createMessageView. If the foreground state already marks a
     * message as showing, nothing is built. Otherwise it wires up the dialog, picks the tap
     * action, shows the dialog, and once it is showing sends one impression event and hands the
     * dialog to observer.
     */
    private void showMessage(Activity activity, View view, IObserver observer, DfnInAppMessage raw){
        if (ForegroundState.Holder.INSTANCE.isShowingMessage.get()) {
            // 이미 표시된 메세지가 있을 때
            AbxLog.d("InAppMessage already shown", true);
        } else {
            try {
                final SlideUpDialog dialog = new SlideUpDialog(activity);
                dialog.setContentView(view);
                // Touches outside the banner must not close it; with FLAG_NOT_TOUCH_MODAL set
                // below, they reach the activity behind instead. Both cancel and dismiss are
                // routed to dismissDialog, so every way of closing clears the showing flag, stops
                // the retry timer and reports null to observer.
                dialog.setCanceledOnTouchOutside(false);

                // dialog 취소 시 정리
                dialog.setOnCancelListener(dialogInterface -> dismissDialog(observer));
                // dialog 종료 시 정리
                dialog.setOnDismissListener(dialogInterface -> dismissDialog(observer));

                // 화면 방향에 따라 이미지 설정
                boolean isPort = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                // Portrait selects the portrait bitmap and any other orientation the landscape
                // one. The same isPort value later decides which image fields go into the
                // impression.
                setupImage(view, isPort, raw, dialog, activity);

                // The default tap action only logs. It is replaced below for known action types
                // and handed to the swipe listener, whose onTap runs it before cancelling the
                // dialog.
                Runnable dismiss = () -> {
                    AbxLog.d("StickyBanner : unknown button action", true);
                };

                // 버튼 설정
                if ("close".equals(raw.getStickBannerClickActionActionType())) {
                    // "close" goes through onCloseClicked, which dismisses the dialog, reports the
                    // click and dispatches the action.
                    dismiss = () -> {
                        onCloseClicked(dialog, raw);
                    };
                } else if ("deeplink_and_close".equals(raw.getStickBannerClickActionActionType())
                        || "weblink".equals(raw.getStickBannerClickActionActionType())
                        || "weblink_and_close".equals(raw.getStickBannerClickActionActionType())
                ) {
                    // The link types open the action argument as a view intent. The swipe
                    // listener's onTap then cancels the dialog, including for "weblink", which has
                    // no "_and_close".
                    dismiss = () -> {
                        openLink(raw, view);
                    };
                } else {
                    AbxLog.d("StickyBannerMessageViewFactory: unknown button action '" + raw.getStickBannerClickActionActionType() + "'", true);
                }

                // Sticky banner 텍스트 설정
                setupText(view, raw);

                // Sticky Banner Dialog 설정
                Window window;
                // Any align value other than "top", including null, gives the bottom layout. The
                // two branches differ only in animation style, gravity and listener class. In
                // both, dimming is cleared, touches outside the window pass through to the
                // activity, and the window spans the full width at its content height.
                if ("top".equals(raw.getStickyBannerAlign())) {
                    window = dialog.getWindow();
                    window.getAttributes().windowAnimations = R.style.TopSlideUpAnimation;
                    window.getDecorView().setOnTouchListener(new TopSwipeTouchListener(this, dialog, observer, dismiss));
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.TOP;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    window = dialog.getWindow();
                    window.getAttributes().windowAnimations = R.style.BottomSlideUpAnimation;
                    window.getDecorView().setOnTouchListener(new BottomSwipeTouchListener(this, dialog, observer, dismiss));
                    WindowManager.LayoutParams wlp = window.getAttributes();
                    wlp.gravity = Gravity.BOTTOM;
                    wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                // dialog 띄우기
                dialog.show();
                // dialog가 show가 성공적으로 되었을 때만 impression 이벤트 전송
                if(dialog.isShowing()) {
                    // If the growth-event parameters are present and convert to JSON, they seed
                    // the event body. A missing parameter or a failed conversion falls back to an
                    // empty map. Every event this class sends starts from this same pipeline.
                    Map<String, Object> impressionBodyMap = ObservableSource.toResult(() -> raw.growthEventParam)
                            .map((ThrowingFunction<DfnGrowthEventParam, JSONObject, ?>) DfnGrowthEventParam::getJson)
                            .map(CommonUtils::getMapFromJSONObject)
                            .orElseGet((Supplier<Map<String, Object>>) HashMap::new);

                    // A campaign id already carried in the growth parameters is kept; the
                    // message's own id only fills the gap when none is there.
                    if (!impressionBodyMap.containsKey("abx:gf:campaign_id")) {
                        impressionBodyMap.put("abx:gf:campaign_id", raw.getCampaignId());
                    }

                    impressionBodyMap.put("abx:gf:event_type", "impression");
                    // Image fields are added only when the bitmap for the current orientation
                    // exists. While the image is still loading, the impression carries no
                    // image_url, is_image_downloaded or image_size.
                    if (isPort) {
                        // Port
                        if (raw.getPortraitImage() != null) {
                            impressionBodyMap.put("abx:gf:image_url", raw.getPortraitImageURL());
                            impressionBodyMap.put("abx:gf:is_image_downloaded", raw.getsIsPortraitImageDownloaded());
                            // getAllocationByteCount exists from API 19 and reports the memory
                            // reserved for the bitmap, which can exceed getByteCount for a reused
                            // bitmap. Older devices report getByteCount instead.
                            if (Build.VERSION.SDK_INT >= 19) {
                                impressionBodyMap.put("abx:gf:image_size", raw.getPortraitImage().getAllocationByteCount());
                            } else {
                                impressionBodyMap.put("abx:gf:image_size", raw.getPortraitImage().getByteCount());
                            }
                        }

                    } else {
                        // Land
                        if (raw.getLandScapeImage() != null) {
                            impressionBodyMap.put("abx:gf:image_url", raw.getLandscapeImageURL());
                            impressionBodyMap.put("abx:gf:is_image_downloaded", raw.getsIsLandscapeImageDownloaded());
                            if (Build.VERSION.SDK_INT >= 19) {
                                impressionBodyMap.put("abx:gf:image_size", raw.getLandScapeImage().getAllocationByteCount());
                            } else {
                                impressionBodyMap.put("abx:gf:image_size", raw.getLandScapeImage().getByteCount());
                            }
                        }
                    }

                    // The body's values are typed by key prefix through parseValueWithDataType
                    // before the event reaches every observer, including the controller registered
                    // in the constructor.
                    notifyObservers(new AnalyticsEvent(
                            "abx",
                            "in_app_message_action",
                            CommonUtils.parseValueWithDataType(impressionBodyMap, CommonUtils.FixType.PREFIX),
                            0L,
                            0L
                    ));

                    // 정상적으로 show 한 경우만 observer update
                    observer.update(dialog);
                }
            } catch (NullPointerException | IllegalArgumentException e) {
                // A missing value or a malformed color in setup or show is swallowed, so the
                // banner is silently skipped.
                AbxLog.d("CreateInAppMessage : nullPointerException\n " + e, true);
            }
        }
    }

    /**
     * Given to ButtonClickListener as its callback when the image has an action id. It records a
     * click with the image action id, and for action types that close the banner it also stops any
     * pending image retry.
     */
    private void onImageClicked(DfnInAppMessage raw) {
        Map<String, Object> clickBodyMap = ObservableSource.toResult(() -> raw.growthEventParam)
                .map((ThrowingFunction<DfnGrowthEventParam, JSONObject, ?>) DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet((Supplier<Map<String, Object>>) HashMap::new);

        if (!clickBodyMap.containsKey("abx:gf:campaign_id")) {
            clickBodyMap.put("abx:gf:campaign_id", raw.getCampaignId());
        }

        clickBodyMap.put("abx:gf:action_id", raw.getImageClickActionId());
        clickBodyMap.put("abx:gf:event_type", "click");

        notifyObservers(new AnalyticsEvent(
                "abx",
                "in_app_message_action",
                CommonUtils.parseValueWithDataType(clickBodyMap, CommonUtils.FixType.PREFIX),
                0L,
                0L
        ));

        if ("close".equals(raw.getImageClickActionType())
            || "weblink_and_close".equals(raw.getImageClickActionType())
            || "deeplink_and_close".equals(raw.getImageClickActionType())
            || "dont_show_me_today_and_close".equals(raw.getImageClickActionType())) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Can run several times for one close: the swipe listener calls it directly, and the dialog's
     * cancel and dismiss listeners call it again. Each run clears the shared showing flag, cancels
     * a pending image retry and calls update(null) on observer.
     */
    public final void dismissDialog(IObserver<SlideUpDialog> observer){
        ForegroundState.Holder.INSTANCE.isShowingMessage.getAndSet(false);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (observer != null) {
            observer.update(null);
        }
    }

    /**
     * Only the inflate runs on the calling thread, without a parent view; building and showing the
     * dialog is posted to the UI thread.
     */
    @Override
    public void createMessageView(Activity activity, DfnInAppMessage raw, IObserver<SlideUpDialog> observer) {
        // layout 셋팅
        View view = activity.getLayoutInflater().inflate(R.layout.layout_slideup_message, null);
        // show layout
        activity.runOnUiThread(() -> showMessage(activity, view, observer, raw));
    }

    /**
     * The tap action for "close". Dismissing first triggers the dismiss listener's cleanup; then a
     * click with the banner action id is reported, and the action is dispatched with its type and
     * argument.
     */
    private void onCloseClicked(SlideUpDialog dialog, DfnInAppMessage raw) {
        dialog.dismiss();
        Map<String, Object> clickBodyMap = ObservableSource.toResult(() -> raw.growthEventParam)
                .map((ThrowingFunction<DfnGrowthEventParam, JSONObject, ?>) DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet((Supplier<Map<String, Object>>) HashMap::new);

        if (!clickBodyMap.containsKey("abx:gf:campaign_id")) {
            clickBodyMap.put("abx:gf:campaign_id", raw.getCampaignId());
        }

        clickBodyMap.put("abx:gf:event_type", "click");
        clickBodyMap.put("abx:gf:action_id", raw.getStickBannerClickActionActionID());

        notifyObservers(new AnalyticsEvent(
                "abx",
                "in_app_message_action",
                CommonUtils.parseValueWithDataType(clickBodyMap, CommonUtils.FixType.PREFIX),
                0L,
                0L
        ));
        // 클릭 액션 호출
        ActionHandler.ActionNotifierHolder.INSTANCE.dispatchAction(raw.getStickBannerClickActionActionID(), raw.getStickBannerClickActionActionType(), raw.getStickBannerClickOptionActionArg(), true);
    }

    /**
     * 딥링크 / 웹 링크 열기
     */
    private void openLink(DfnInAppMessage raw, View view) {
        // A null or empty action argument still builds the intent, as an empty link. A missing
        // target app is caught as ActivityNotFoundException.
        String urlAction = raw.getStickBannerClickOptionActionArg();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAction == null ? "" : urlAction));

        // The click event is sent before the activity start is tried, so it is recorded even when
        // no app handles the link.
        Map<String, Object> clickBodyMap = ObservableSource.toResult(() -> raw.growthEventParam)
                .map((ThrowingFunction<DfnGrowthEventParam, JSONObject, ?>) DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet((Supplier<Map<String, Object>>) HashMap::new);

        if (!clickBodyMap.containsKey("abx:gf:campaign_id")) {
            clickBodyMap.put("abx:gf:campaign_id", raw.getCampaignId());
        }

        clickBodyMap.put("abx:gf:event_type", "click");
        clickBodyMap.put("abx:gf:action_id", raw.getStickBannerClickActionActionID());

        notifyObservers(new AnalyticsEvent(
                "abx",
                "in_app_message_action",
                CommonUtils.parseValueWithDataType(clickBodyMap, CommonUtils.FixType.PREFIX),
                0L,
                0L
        ));

        // The action is dispatched afterwards whether or not an activity was found.
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // 딥링크의 앱이 없으면
            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + urlAction, true);
        }
        // 액션 호출
        ActionHandler.ActionNotifierHolder.INSTANCE.dispatchAction(raw.getStickBannerClickActionActionID(), raw.getStickBannerClickActionActionType(), raw.getStickBannerClickOptionActionArg(), true);
    }

    /**
     * Either shows the bitmap or starts a retry loop. Example without a bitmap:
     * CountDownTimer(9000, 3000) ticks about every 3 s, and each tick while the dialog is showing
     * submits loadImage to imageLoader's executor. If no load succeeds within 9 s, onFinish shows
     * the default image.
     */
    public final void setupImage(View view, boolean isPort, DfnInAppMessage raw, SlideUpDialog dialog, Activity activity) {
        Bitmap image = (isPort) ? raw.getPortraitImage() : raw.getLandScapeImage();
        ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_imageview);
        FrameLayout progressbarLayout = view.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout);
        FrameLayout defaultImageLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_default_imageview_layout);

        // While the image is loading, only the progress bar is visible.
        if (image == null) {
            progressbarLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageLayout.setVisibility(View.GONE);

            countDownTimer = new CountDownTimer(9000, 3000) {
                public void onTick(long millisUntilFinished) {
                    if (dialog != null && dialog.isShowing()) {
                        // Each tick submits a new attempt off the UI thread, even if an earlier
                        // attempt is still running.
                        imageLoader.executor.submit(() -> loadImage(raw, isPort, activity, view, dialog));
                    }
                }
                // If the dialog is still showing when the 9 s run out, the default image replaces
                // the progress bar. Clicking it calls setupImage again, which starts a new 9 s
                // cycle if the bitmap is still missing.
                public void onFinish() {
                    if (dialog != null && dialog.isShowing()) {
                        // 실패 이미지 set
                        activity.runOnUiThread(() -> {
                            defaultImageLayout.setVisibility(View.VISIBLE);
                            progressbarLayout.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);
                        });
                        // 다시 로드 버튼
                        defaultImageLayout.setOnClickListener(view1 -> activity.runOnUiThread(() -> setupImage(view, isPort, raw, dialog, activity)));
                    }
                    // Stops this timer object; the countDownTimer field keeps referring to it
                    // until another path clears it.
                    cancel();
                }

                private void loadImage(DfnInAppMessage raw, boolean isPort, Activity activity, View view, SlideUpDialog dialog) {
                    // A null field means the retry was cancelled, by a successful load, a
                    // close-type image click or dismissDialog, so a late attempt stops before
                    // fetching.
                    if (countDownTimer == null) return;
                    HashMap<String, Object> map = imageLoader.getAndSaveImageInfo(raw.getCampaignId(), isPort ? "portrait" : "landscape", true);
                    // A null map means the fetch failed; the timer keeps ticking, and the next
                    // tick tries again.
                    if (map != null) {
                        // 이미지 로드 성공시
                        if (isPort) {
                            raw.setPortraitImage((Bitmap) map.get("imageBitmap"));
                            raw.setPortraitImageURL((String) map.get("imageURL"));
                            raw.setIsPortraitImageDownloaded((Boolean) map.get("isDownLoaded"));
                        } else {
                            raw.setLandscapeImage((Bitmap) map.get("imageBitmap"));
                            raw.setLandscapeImageURL((String) map.get("imageURL"));
                            raw.setIsLandscapeImageDownloaded((Boolean) map.get("isDownLoaded"));
                        }
                        // After the bitmap, URL and download flag for this orientation are copied
                        // into raw, setupImage is reposted so the UI thread shows the image; that
                        // call also clears countDownTimer.
                        raw.setImageClickAction((String) map.get("clickAction"));
                        activity.runOnUiThread(() -> setupImage(view, isPort, raw, dialog, activity));
                        // cancel timer
                        if(countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                    }
                }
            }.start();
        } else {
            // A bitmap is present, so any retry started by an earlier call is stopped.
            if(countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            // 이미지 로드 성공시
            progressbarLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            defaultImageLayout.setVisibility(View.GONE);
            imageView.setImageBitmap(image);

            // Without an image action id, the image gets no click listener.
            if (raw.getImageClickActionId() != null) {
                imageView.setOnClickListener(new ButtonClickListener(
                        raw.getCampaignId(),
                        raw.getImageClickActionId(),
                        raw.getImageClickActionType(),
                        raw.getImageClickActionArg(),
                        dialog, () -> onImageClicked(raw),
                        imageLoader
                ));
            }
        }

    }

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed or null color; showMessage
     * catches it and skips the banner.
     */
    public final void setupText(View view, DfnInAppMessage raw) {
        TextView text = view.findViewById(R.id.com_selvedex_inappmessage_slideup_textview);
        text.setText(raw.getBodyText());
        text.setTextColor(Color.parseColor(raw.getBodyTextColor()));

        // setTextAlignment exists from API 17. On older devices, and for align values other than
        // the three below, the layout's default alignment stays. "right" and "left" map to view
        // end and start, which swap under a right-to-left layout direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if ("center".equals(raw.getTextAlign())) {
                text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else if ("right".equals(raw.getTextAlign())) {
                text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            } else if ("left".equals(raw.getTextAlign())) {
                text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            }
        }

        LinearLayout frame = view.findViewById(R.id.com_selvedex_inappmessage_slideup_frame);
        // Same parse rule as the text color; a bad background color aborts the whole banner in
        // showMessage.
        frame.setBackgroundColor(Color.parseColor(raw.getBgColor()));
    }

    public void addObserver(IObserver<AnalyticsEvent> observer) {
        this.observers.add(observer);
    }

    /**
     * Observers run synchronously in registration order, so an exception from one stops the ones
     * after it.
     */
    public void notifyObservers(AnalyticsEvent event) {
        for (IObserver<AnalyticsEvent> observer : observers) {
            observer.update(event);
        }
    }
}
