/*
 * Builds and shows a full-screen in-app message dialog, and reports its impressions and clicks as
 * analytics events. createMessageView inflates one of three layouts, chosen by the message's
 * layout string, and posts showMessage to the UI thread. showMessage wires the image, buttons,
 * text and close button into a SlideUpDialog; trackImpression then shows the dialog, and the
 * dialog is handed to the callback observer. When the bitmap for the current orientation is not
 * loaded yet, setupImage starts the shared countDownTimer, whose ticks fetch the image through the
 * manager's executor and redraw the view once it arrives. Click and dismiss paths cancel that
 * timer, and every analytics event fans out to the observers list.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.socket.ObservableSource;
import io.selvedex.sdk.config.ForegroundState;
import io.selvedex.sdk.configuration.SelvedexController;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.DfnGrowthEventParam;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.event.AnalyticsEvent;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullScreenMessageViewFactory implements MessageFactory {
    /**
     * Receivers of every impression and click event. addObserver fills this list, and
     * notifyObservers reads it in order.
     */
    public List<IObserver<AnalyticsEvent>> observers = new ArrayList<>();

    /**
     * The image retry timer that setupImage started, or null when no retry is pending. setupImage,
     * loadImage, dismiss and both click trackers set it to null after cancelling it, and loadImage
     * checks for null so it stops working once a retry has been called off.
     */
    public CountDownTimer countDownTimer;

    /**
     * Supplies the executor that retries run on and the image lookup, and is handed to each
     * ButtonClickListener.
     */
    public InAppMessageDao manager;

    public FullScreenMessageViewFactory(InAppMessageDao manager){
        // The controller singleton is registered at construction, so every instance reports its
        // events to it without further setup.
        addObserver(SelvedexController.ControllerHolder.INSTANCE);
        this.manager = manager;
    }


    /**
     * Runs on the UI thread. The dialog is fully configured before trackImpression shows it, and
     * the observer receives it only after that. Any exception on the way is logged, and the dialog
     * then stays unshown; a malformed color string passed to Color.parseColor in the setup steps
     * is one such case.
     */
    private void showMessage(final Activity activity, final View view,
                             final IObserver<SlideUpDialog> observer,
                             final DfnInAppMessage inAppMessage) {
        // do not create more than one in app message at a time.
        if (ForegroundState.Holder.INSTANCE.isShowingMessage.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }
        try {
            final SlideUpDialog dialog = new SlideUpDialog(activity, android.R.style.Theme_Light);
            // requestWindowFeature has to run before setContentView, because Android rejects
            // window features that are requested after content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            // Both a back-press cancel and any dismissal go through dismiss. dismiss clears the
            // showing flag, stops the retry timer and notifies the observer with null.
            dialog.setOnCancelListener(dialogInterface -> dismiss(observer));
            dialog.setOnDismissListener(dialogInterface -> dismiss(observer));

            /** Set Image. Default image check is built in */
            boolean isPortrait = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

            // The orientation decides which of the message's two bitmaps is shown and which one is
            // later reported in the impression.
            setupImage(view, isPortrait, inAppMessage, dialog, activity);

            final int MONO_BUTTON = 1;
            final int DUAL_BUTTON = 2;
            // With zero buttons, both button rows are hidden. With one, only the single row is
            // shown, using button index 0. With two, the work goes to setupDualButtons. Any other
            // count hides both rows and logs an error, but the message is still shown.
            switch (inAppMessage.getNumberOfButtons()) {
                case 0:
                    hideButtons(view);
                    break;
                case MONO_BUTTON:
                    LinearLayout singleButtonLayout = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
                    LinearLayout dualButtonLayout = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
                    dualButtonLayout.setVisibility(View.GONE);
                    singleButtonLayout.setVisibility(View.VISIBLE);
                    setupButton(dialog, view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single), inAppMessage, 0);
                    break;
                case DUAL_BUTTON:
                    setupDualButtons(view, dialog, inAppMessage, activity);
                    break;
                default:
                    hideButtons(view);
                    AbxLog.e("createInAppMessage: Invalid button number!", true);
                    break;
            }

            // Text is filled only for the exact layout value image_and_text. Other values that
            // fall back to the text layout in createMessageView leave its views unfilled.
            if (inAppMessage.getLayout().equals("image_and_text")) {
                setupText(view, inAppMessage);
            }

            setupCloseButton(view, dialog, inAppMessage, observer);
            // trackImpression is also what calls show, so it must stay after every setup step.
            trackImpression(dialog, inAppMessage, isPortrait);
            // The observer receives the dialog only after show. A later dismiss sends it null.
            observer.update(dialog);
        } catch (Exception e) {
            AbxLog.e("createInAppMessage: " + Arrays.toString(e.getStackTrace()) + "\n" + e, true);
        }
    }

    /**
     * Reports a tap on the main image as a click event carrying the image's action id. The base
     * attributes come from the message's growth event JSON, or from an empty map when that JSON is
     * unavailable. campaign_id is added only if the JSON lacks it. For the four closing action
     * types, the retry timer is also stopped, so no late image load redraws a dialog that is going
     * away.
     */
    private void trackImageClick(DfnInAppMessage inAppMessage){
        Map<String, Object> attrMap = ObservableSource.toResult(() -> inAppMessage.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);

        if(!attrMap.containsKey("abx:gf:campaign_id")){
            attrMap.put("abx:gf:campaign_id", inAppMessage.getCampaignId());
        }

        attrMap.put("abx:gf:action_id", inAppMessage.getImageClickActionId());

        attrMap.put("abx:gf:event_type", "click");

        notifyObservers(new AnalyticsEvent("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(attrMap, CommonUtils.FixType.PREFIX), 0, 0));

        if ("close".equals(inAppMessage.getImageClickActionType()) ||
                "weblink_and_close".equals(inAppMessage.getImageClickActionType()) ||
                "deeplink_and_close".equals(inAppMessage.getImageClickActionType()) ||
                "dont_show_me_today_and_close".equals(inAppMessage.getImageClickActionType())) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Ends the showing state: it clears the shared foreground flag so another message can be
     * shown, cancels any image retry, and notifies the observer with null. It can run more than
     * once per dialog, because the close button cancels the dialog (which fires the listeners set
     * in showMessage) and then calls this method directly. On the repeat calls the flag and timer
     * steps change nothing, while the observer is notified each time.
     */
    public final void dismiss(IObserver<SlideUpDialog> observer) {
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
     * Inflates the layout on the calling thread and defers building and showing the dialog to the
     * activity's UI thread. The layout value image or scrollable_image picks its own layout; any
     * other value, including image_and_text, falls back to the image-with-text layout.
     */
    @Override
    public void createMessageView(Activity activity, DfnInAppMessage selveDexInAppMessage, IObserver<SlideUpDialog> callBack) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = null;
        if (selveDexInAppMessage.getLayout().equals("image")) {
            dialogView = inflater.inflate(R.layout.layout_full_message_image, null);
        } else if (selveDexInAppMessage.getLayout().equals("scrollable_image")) {
            dialogView = inflater.inflate(R.layout.layout_full_message_scrollable_image, null);
        } else {
            dialogView = inflater.inflate(R.layout.layout_full_message_image_with_text, null);
        }
        final View finalDialogView = dialogView;
        activity.runOnUiThread(() -> showMessage(activity, finalDialogView, callBack, selveDexInAppMessage));
    }

    /**
     * Shows the dialog, then sends an impression event only if the dialog is actually showing. The
     * image URL, download flag and size are added only when the bitmap for the current orientation
     * exists, so an impression logged while the image is still loading carries no image fields.
     */
    public final void trackImpression(SlideUpDialog dialog, DfnInAppMessage inAppMessage, boolean isPortrait) {
        dialog.show();
        if (!dialog.isShowing()) {
            return;
        }
        Map<String, Object> attrMap = ObservableSource.toResult(() -> inAppMessage.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);

        if(!attrMap.containsKey("abx:gf:campaign_id")){
            attrMap.put("abx:gf:campaign_id", inAppMessage.getCampaignId());
        }

        attrMap.put("abx:gf:event_type", "impression");

        if (isPortrait){
            if(inAppMessage.getPortraitImage() != null){
                attrMap.put("abx:gf:image_url", inAppMessage.getPortraitImageURL());
                attrMap.put("abx:gf:is_image_downloaded", inAppMessage.getsIsPortraitImageDownloaded());
                // The allocation size is read from KitKat on, since getAllocationByteCount exists
                // only from there; older systems report getByteCount. For example, an ARGB_8888
                // bitmap of 1080 by 1920 pixels gives 1080 × 1920 × 4 = 8,294,400 bytes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    attrMap.put("abx:gf:image_size", inAppMessage.getPortraitImage().getAllocationByteCount());
                }
                else {
                    attrMap.put("abx:gf:image_size", inAppMessage.getPortraitImage().getByteCount());
                }
            }
        }
        else {
            if(inAppMessage.getLandScapeImage() != null){
                attrMap.put("abx:gf:image_url", inAppMessage.getLandscapeImageURL());
                attrMap.put("abx:gf:is_image_downloaded", inAppMessage.getsIsLandscapeImageDownloaded());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    attrMap.put("abx:gf:image_size", inAppMessage.getLandScapeImage().getAllocationByteCount());
                }
                else {
                    attrMap.put("abx:gf:image_size", inAppMessage.getLandScapeImage().getByteCount());
                }
            }
        }

        notifyObservers(new AnalyticsEvent("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(attrMap, CommonUtils.FixType.PREFIX), 0, 0));
    }

    /**
     * Wires the close button and tints it with two of the message's colors. The X takes the close
     * color and its border drawable takes the background color. Both use SRC_IN, so only the drawn
     * pixels take the color.
     */
    public final void setupCloseButton(View rootView, SlideUpDialog dialog, DfnInAppMessage inAppMessage, IObserver<SlideUpDialog> callback) {
        final ImageButton closeButton = rootView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_close_button);
        // Cancelling the dialog already runs dismiss through the cancel listener. The direct call
        // also covers the case where the dialog is null.
        closeButton.setOnClickListener(view -> {
            if (null != dialog) {
                dialog.cancel();
            }
            dismiss(callback);
        });

        int closeXColor = Color.parseColor(inAppMessage.getDefaultCloseButtonColor());

        // BlendModeColorFilter exists only from Android Q, so older versions use the PorterDuff
        // mode instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            closeButton.setColorFilter(closeXColor, PorterDuff.Mode.SRC_IN);
        }
        else{
            BlendModeColorFilter blendModeColorFilter = new BlendModeColorFilter(closeXColor, BlendMode.SRC_IN);
            closeButton.setColorFilter(blendModeColorFilter);
        }

        int closeColor = Color.parseColor(inAppMessage.getDefaultCloseButtonBgColor());

        Drawable drawable = rootView.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            drawable.setColorFilter(closeColor, PorterDuff.Mode.SRC_IN);
        } else {
            BlendModeColorFilter blendModeColorFilter = new BlendModeColorFilter(closeColor, BlendMode.SRC_IN);
            drawable.setColorFilter(blendModeColorFilter);
        }

        closeButton.setBackgroundDrawable(drawable);
    }

    /**
     * Shows the bitmap for the current orientation. When that bitmap is still null, it shows a
     * progress view instead and starts a retry timer. The method is re-entered from the timer,
     * from a successful load and from a tap on the default image, so each call sets the visibility
     * of all four view groups rather than relying on the previous state.
     */
    public final void setupImage(View view, boolean isPortrait, DfnInAppMessage inAppMessage, SlideUpDialog dialog, Activity activity) {
        ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview);
        ProgressBar progressBar = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar);
        FrameLayout progressBarLayout = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar_layout);
        ImageView defaultImageView = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview);
        LinearLayout defaultImageLayout = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview_layout);
        Bitmap bitmap = isPortrait ? inAppMessage.getPortraitImage() : inAppMessage.getLandScapeImage();

        if (bitmap == null) {
            // Image가 아직 받아오지 않음
            progressBar.setVisibility(View.VISIBLE);
            progressBarLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageLayout.setVisibility(View.GONE);

            // retry loading the image every 3 seconds for 9 seconds.
            countDownTimer = new CountDownTimer(9000, 3000) {
                // Each tick queues one load attempt on the manager's executor, off the UI thread,
                // but only while the dialog is still on screen. If the dialog has closed, the
                // timer simply runs out.
                @Override
                public void onTick(long l) {
                    if (dialog == null || !dialog.isShowing()) {
                        return;
                    }

                    manager.executor.submit(() -> loadImage(inAppMessage, isPortrait, activity, view, dialog));
                }

                @Override
                public void onFinish() {
                    // After the last tick with no image, the progress view is replaced by the
                    // default image. Tapping that image calls setupImage again, which starts a
                    // fresh timer cycle if the bitmap is still missing.
                    if (dialog != null && dialog.isShowing()) {
                        activity.runOnUiThread(() -> {
                            defaultImageLayout.setVisibility(View.VISIBLE);
                            progressBarLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);
                        });

                        // show the default image; tapping it retries loading.
                        defaultImageView.setOnClickListener( imageView-> {
                            activity.runOnUiThread(() -> {
                                        setupImage(view , isPortrait, inAppMessage, dialog, activity);
                                    }
                            );
                        });
                    }

                    // finish anyway.
                    this.cancel();
                }

                // Runs on the executor thread. A null timer means the load was already satisfied
                // or called off, so nothing is fetched. A null result leaves the retry to the next
                // tick. Otherwise the bitmap, URL, downloaded flag and click action are stored on
                // the message, setupImage is rerun on the UI thread so it takes the bitmap branch,
                // and the timer is stopped so no further attempts follow.
                private void loadImage(DfnInAppMessage inAppMessage, boolean isPortrait, Activity activity, View view, SlideUpDialog dialog) {
                    if(countDownTimer == null){
                        return;
                    }
                    // The result map is read by the keys imageBitmap, imageURL, isDownLoaded and
                    // clickAction, and the orientation string chooses which of the message's image
                    // fields they fill.
                    HashMap<String, Object> imageMap = manager.getAndSaveImageInfo(inAppMessage.getCampaignId(), isPortrait ? "portrait" : "landscape", true);

                    if (imageMap == null) return;

                    if (isPortrait) {
                        inAppMessage.setPortraitImage((Bitmap) imageMap.get("imageBitmap"));
                        inAppMessage.setPortraitImageURL((String) imageMap.get("imageURL"));
                        inAppMessage.setIsPortraitImageDownloaded((Boolean) imageMap.get("isDownLoaded"));
                    } else {
                        inAppMessage.setLandscapeImage((Bitmap) imageMap.get("imageBitmap"));
                        inAppMessage.setLandscapeImageURL((String) imageMap.get("imageURL"));
                        inAppMessage.setIsLandscapeImageDownloaded((Boolean) imageMap.get("isDownLoaded"));
                    }

                    inAppMessage.setImageClickAction((String) imageMap.get("clickAction"));

                    activity.runOnUiThread(() -> {
                        setupImage(view, isPortrait, inAppMessage, dialog, activity);
                    });

                    if(countDownTimer != null){
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                }
            }.start();

        } else {
            // A bitmap is present, so any pending retry is stopped before the image is shown.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            progressBar.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            defaultImageLayout.setVisibility(View.GONE);

            // Other layouts crop the bitmap to fill the view. Only scrollable_image compares
            // aspect ratios to decide how the image is aligned.
            if (!"scrollable_image".equals(inAppMessage.getLayout())) {
                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                // Without a window manager the screen size is unknown, so the code falls back to
                // the same crop the other layouts use.
                if (windowManager == null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    Display display = windowManager.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // Both ratios are height over width. For example, a 1080 by 1920 display gives
                    // about 1.78. A 1000 by 3000 image gives 3.0, which is taller than the screen,
                    // so it is pinned to the top. A 1000 by 1000 image gives 1.0, so it follows
                    // the center or top alignment option.
                    double displayRatio = (double) size.y / (double) size.x;
                    double imageRatio = (double) bitmap.getHeight() / (double) bitmap.getWidth();
                    if (imageRatio > displayRatio) {
                        // Image 높이가 화면 높이보다 클 때는 상단에 고정
                        imageView.setImageBitmap(bitmap);
                        setImageGravity(imageView, Gravity.TOP);
                    } else {
                        if ("center".equals(inAppMessage.getScrollableImageOptionAlign())) {
                            setImageGravity(imageView, Gravity.CENTER);
                        } else {
                            setImageGravity(imageView, Gravity.TOP);
                        }
                        imageView.setImageBitmap(bitmap);
                        ScrollView scrollView = view.findViewById(R.id.com_selvedex_inappmessage_fullscreen_scrollable_image_scrollview);
                        // A shorter image leaves part of the scroll view uncovered, and that part
                        // gets the message's background color.
                        scrollView.setBackgroundColor(Color.parseColor(inAppMessage.getBgColor()));
                    }
                }
            }

            // Only an image with a click action id becomes tappable. Its listener runs the action
            // first and then trackImageClick.
            if(inAppMessage.getImageClickActionId() != null) {
                imageView.setOnClickListener(new ButtonClickListener(inAppMessage.getCampaignId(),
                        inAppMessage.getImageClickActionId(), inAppMessage.getImageClickActionType(),
                        inAppMessage.getImageClickActionArg(), dialog, () -> {
                    trackImageClick(inAppMessage);
                }, manager));
            }
        }
    }

    /**
     * Assumes the image view's parent is a FrameLayout; with any other parent the layout params
     * cast fails.
     */
    public final void setImageGravity(ImageView imageView, int gravity) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.gravity = gravity;
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Fills the title and body text and their colors. Alignment changes only for center, right or
     * left; any other value keeps the gravity set by the layout.
     */
    public final void setupText(View rootView, DfnInAppMessage inAppMessage) {
        RelativeLayout textLayout = rootView.findViewById(R.id.com_selvedex_inappmessage_text_layout);
        TextView titleTextView = rootView.findViewById(R.id.com_selvedex_inappmessage_title);
        titleTextView.setText(inAppMessage.getTitleText());
        titleTextView.setTextColor(Color.parseColor(inAppMessage.getTitleTextColor()));

        TextView bodyTextView = rootView.findViewById(R.id.com_selvedex_inappmessage_body);
        bodyTextView.setText(inAppMessage.getBodyText());
        bodyTextView.setTextColor(Color.parseColor(inAppMessage.getBodyTextColor()));

        if ("center".equals(inAppMessage.getTextAlign())) {
            titleTextView.setGravity(Gravity.CENTER);
            bodyTextView.setGravity(Gravity.CENTER);
        } else if ("right".equals(inAppMessage.getTextAlign())) {
            titleTextView.setGravity(Gravity.RIGHT);
            bodyTextView.setGravity(Gravity.RIGHT);
        } else if ("left".equals(inAppMessage.getTextAlign())) {
            titleTextView.setGravity(Gravity.LEFT);
            bodyTextView.setGravity(Gravity.LEFT);
        }

        textLayout.setBackgroundColor(Color.parseColor(inAppMessage.getBgColor()));
    }

    public final void hideButtons(View rootView) {
        LinearLayout singleButtonLayout = rootView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
        LinearLayout dualButtonLayout = rootView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
        singleButtonLayout.setVisibility(View.GONE);
        dualButtonLayout.setVisibility(View.GONE);
    }

    /**
     * Shows the dual row, hides the single row, and configures the row's two buttons from message
     * button indexes 0 and 1.
     */
    public void setupDualButtons(View rootView, SlideUpDialog dialog, DfnInAppMessage inAppMessage, Activity activity) {
        LinearLayout singleButtonLayout = rootView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
        LinearLayout dualButtonLayout = rootView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
        dualButtonLayout.setVisibility(View.VISIBLE);
        singleButtonLayout.setVisibility(View.GONE);

        Button button = rootView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_first);
        Button button2 = rootView.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_second);

        setupButton(dialog, button, inAppMessage, 0);
        setupButton(dialog, button2, inAppMessage, 1);
    }

    /**
     * Styles one button from the message's settings at the given index. That covers the text and
     * its color, and a rectangular background with a 5 px border and a fill color. A tap runs the
     * configured action through ButtonClickListener and then records the click through
     * trackButtonClick with the same index.
     */
    public void setupButton(SlideUpDialog dialog, Button button, DfnInAppMessage inAppMessage, int index) {
        button.setText(inAppMessage.getButtonText(index));
        button.setTextColor(Color.parseColor(inAppMessage.getButtonTextColor(index)));

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(5, Color.parseColor(inAppMessage.getButtonBoarderColor(index)));
        gradientDrawable.setColor(Color.parseColor(inAppMessage.getButtonBackgroundColor(index)));

        // setBackground exists only from Jelly Bean, so earlier versions use the older
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(gradientDrawable);
        } else {
            button.setBackgroundDrawable(gradientDrawable);
        }

        button.setOnClickListener(new ButtonClickListener(inAppMessage.getCampaignId(),
                inAppMessage.getButtonActionID(index), inAppMessage.getButtonActionType(index),
                inAppMessage.getButtonActionArgument(index), dialog, () -> {
            trackButtonClick(inAppMessage, index);
        }, manager));
    }

    /**
     * Builds the same event as trackImageClick, but with the action id of the button at this
     * index. It also stops the timer for the same closing action types.
     */
    private void trackButtonClick(DfnInAppMessage inAppMessage, int index) {
        Map<String, Object> attrMap = ObservableSource.toResult(() -> inAppMessage.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);

        if(!attrMap.containsKey("abx:gf:campaign_id")){
            attrMap.put("abx:gf:campaign_id", inAppMessage.getCampaignId());
        }

        attrMap.put("abx:gf:event_type", "click");
        attrMap.put("abx:gf:action_id", inAppMessage.getButtonActionID(index));

        notifyObservers(new AnalyticsEvent("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(attrMap, CommonUtils.FixType.PREFIX), 0, 0));

        if ("close".equals(inAppMessage.getButtonActionType(index)) ||
                "weblink_and_close".equals(inAppMessage.getButtonActionType(index)) ||
                "deeplink_and_close".equals(inAppMessage.getButtonActionType(index)) ||
                "dont_show_me_today_and_close".equals(inAppMessage.getButtonActionType(index))) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    public void addObserver(IObserver<AnalyticsEvent> observer) {
        observers.add(observer);
    }

    /**
     * Delivers the event to each observer synchronously, on the calling thread, in registration
     * order.
     */
    public void notifyObservers(AnalyticsEvent data) {
        for (IObserver<AnalyticsEvent> o : observers) {
            o.update(data);
        }
    }
}
