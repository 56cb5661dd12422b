/*
 * Shows a modal in-app message inside a full-screen translucent dialog and reports what the user
 * sees and taps as analytics events. showModal reads the message's layout string, inflates one of
 * three views, fills in the image, text, buttons and close button, sizes the modal, and then shows
 * it. When the image bitmap is still missing, a countdown timer fetches it off the UI thread and
 * re-enters setupImage once it arrives. The timer field is shared across methods: dismissal, a
 * successful load, the image branch and closing clicks all cancel it. The caller's observer gets
 * the dialog once it is shown and null once it is dismissed.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance holds a single timer field, so only the most recently started image retry is
 * tracked and can be cancelled.
 */
public class ModalMessagePresenter implements MessageFactory {
    /**
     * Image retry countdown. It is null when no retry is pending and is reset to null at each
     * place that cancels it.
     */
    public CountDownTimer timer;
    /**
     * Analytics listeners. Every impression and click event is delivered to each entry in the
     * order it was added.
     */
    public List<IObserver<AnalyticsEvent>> observers = new ArrayList<>();
    /**
     * Supplies the executor and the image fetch used by the retry timer, and is handed to every
     * click listener.
     */
    public InAppMessageDao loader;

    public ModalMessagePresenter(InAppMessageDao loader) {
        // The controller singleton is registered in the constructor, so every presenter reports
        // its events to it with no extra wiring.
        addObserver(SelvedexController.ControllerHolder.INSTANCE);
        this.loader = loader;
    }

    @Override
    public void createMessageView(Activity activity, DfnInAppMessage message, IObserver<SlideUpDialog> observer) {
        // runOnUiThread runs the work at once when already on the UI thread, and posts it
        // otherwise, so all view work below happens on the main thread.
        activity.runOnUiThread(() -> showModal(activity, observer, message));
    }

    private void showModal(Activity activity, IObserver observer, DfnInAppMessage message) {
        // An early return here leaves the observer without any update, so the caller hears nothing
        // when another message is already showing.
        if (ForegroundState.Holder.INSTANCE.isShowingMessage.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }
        try {
            SlideUpDialog dialog = new SlideUpDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            // Cancel and dismiss both route to onModalDismissed, and the close button calls it as
            // well, so it can run more than once per dialog; its flag reset and timer null-check
            // repeat harmlessly.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener((DialogInterface dialogInterface) -> onModalDismissed(observer));
            dialog.setOnDismissListener((DialogInterface dialogInterface) -> onModalDismissed(observer));

            // Any orientation other than portrait, including undefined, takes the landscape path
            // for image choice and sizing.
            boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            View view;

            // image_and_text runs both the image and the text setup. An unknown layout returns
            // before setContentView, so nothing is shown and the observer is not updated.
            if ("image_and_text".equals(message.getLayout())) {
                view = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image_and_text, null);
                setupImage(view, isPortrait, message, dialog, activity);
                setupTextLayout(view, message);
            } else if ("image".equals(message.getLayout())) {
                view = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image, null);
                setupImage(view, isPortrait, message, dialog, activity);
            } else if ("text".equals(message.getLayout())) {
                view = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_text, null);
                setupTextLayout(view, message);
            } else {
                AbxLog.d("createInAppMessage: unknown modal layout type", true);
                return;
            }

            dialog.setContentView(view);

            RelativeLayout container = view.findViewById(R.id.com_selvedex_inappmessage_modal_container);
            // Color.parseColor throws IllegalArgumentException on a malformed colour string; the
            // outer catch then logs it and the dialog is never shown.
            container.setBackgroundColor(Color.parseColor(message.getOverlayColor()));

            // A count of 0 hides both button rows, 1 uses the single row with button index 0, and
            // 2 uses the dual row with indices 0 and 1. Any other count hides both rows and logs
            // an error, but the modal is still shown.
            int numberOfButtons = message.getNumberOfButtons();
            switch (numberOfButtons) {
                case 0:
                    hideButtons(view);
                    break;
                case 1:
                    LinearLayout buttonSingleLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
                    LinearLayout buttonDualLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
                    buttonSingleLayout.setVisibility(View.VISIBLE);
                    buttonDualLayout.setVisibility(View.GONE);
                    setupButton(dialog, view.findViewById(R.id.com_selvedex_inappmessage_modal_button_single), message, 0);
                    break;
                case 2:
                    setupDualButtons(view, dialog, message, activity);
                    break;
                default:
                    hideButtons(view);
                    AbxLog.e("CreateInAppMessage : Invalid button number!", true);
                    break;
            }
            setupCloseButton(view, dialog, message, observer);
            // Sizing runs after the content is set and before show, so the first layout pass
            // already uses the computed width and height.
            resizeModal(view, isPortrait, activity, message);

            // The dialog is shown before the observer is updated, so the observer receives a
            // dialog that is already on screen.
            showAndTrackImpression(dialog, message, isPortrait);
            observer.update(dialog);

        } catch (Exception e) {
            // Any failure is swallowed here, including a missing view or a bad colour. The dialog
            // may already exist but stays unshown, and the observer is not updated.
            AbxLog.e("CreateInAppMessage : exception\n " + e, true);
        }
    }

    /**
     * Clears the showing flag so a later message can appear. It cancels the retry timer so no
     * further image fetches run, then tells the observer the dialog is gone by passing null.
     */
    public final void onModalDismissed(IObserver<SlideUpDialog> observer) {
        ForegroundState.Holder.INSTANCE.isShowingMessage.getAndSet(false);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (observer != null) {
            observer.update(null);
        }
    }

    /**
     * Measures the text at most 85% of the default display width, with unbounded height, and
     * returns the wrapped height. For example, a 1080 px wide display allows 918 px per line.
     */
    public static int measureTextHeight(TextView tv) {
        WindowManager wm = (WindowManager) tv.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = (int) (size.x * 0.85);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthSpec, heightSpec);
        return tv.getMeasuredHeight();
    }

    /**
     * Portrait sets the width to 85% of the screen width. Text layouts start square and grow to
     * 1.5 times the width when the text is tall: at 1080 px the modal is 918 px wide, and 600 px
     * of text keeps a text modal 918 px tall (threshold 642.6) but makes an image_and_text modal
     * 1377 px tall (threshold 550.8).
     */
    public void resizeModal(View view, boolean isPortrait, Activity activity, DfnInAppMessage message) {
        RelativeLayout modalLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal);

        if (isPortrait) {
            int displayWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            modalLayout.getLayoutParams().width = displayWidth;

            if ("image_and_text".equals(message.getLayout()) || "text".equals(message.getLayout())) {
                modalLayout.getLayoutParams().height = displayWidth;
                TextView headerText = view.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
                TextView messageText = view.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);
                int headerHeight = 0;
                int messageHeight = 0;
                try {
                    headerHeight = measureTextHeight(headerText);
                    messageHeight = measureTextHeight(messageText);
                } catch (NullPointerException nullPointerException) {
                    AbxLog.d("InAppMessage setText : " + nullPointerException, true);
                }
                if (headerHeight + messageHeight > 0.7 * displayWidth && "text".equals(message.getLayout())) {
                    modalLayout.getLayoutParams().height = (int) (displayWidth * 1.5);
                } else if (headerHeight + messageHeight > 0.6 * displayWidth && "image_and_text".equals(message.getLayout())) {
                    modalLayout.getLayoutParams().height = (int) (displayWidth * 1.5);
                }
            }

        } else {
            // Landscape fixes the height at 85% of the screen height. Text layouts are square, and
            // the image layout follows the landscape bitmap's aspect ratio: with 918 px of height,
            // a 1600x900 bitmap gives a width of about 1632 px.
            int displayHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.85);
            modalLayout.getLayoutParams().height = displayHeight;

            if ("image_and_text".equals(message.getLayout()) || "text".equals(message.getLayout())) {
                modalLayout.getLayoutParams().width = displayHeight;
            } else if (message.getLandScapeImage() != null) {
                modalLayout.getLayoutParams().width =
                        (int) (displayHeight * ((float) message.getLandScapeImage().getWidth() / (float) message.getLandScapeImage().getHeight()));
            } else {
                modalLayout.getLayoutParams().width = displayHeight;
            }
        }
    }

    /**
     * Picks the bitmap for the current orientation. When it is absent, a spinner shows and the
     * retry timer starts; when it is present, the image shows and its click action is bound.
     */
    public void setupImage(View modalMessage, boolean isPortrait, DfnInAppMessage message, SlideUpDialog dialog, Activity activity) {
        Bitmap bitmap;

        if (isPortrait) {
            bitmap = message.getPortraitImage();
        } else {
            bitmap = message.getLandScapeImage();
        }

        ImageView imageView = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
        ProgressBar progressBar = modalMessage.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar);
        ImageView defaultImageView = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview);
        LinearLayout defaultImageviewLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview_layout);
        FrameLayout progressBarLayout = modalMessage.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar_layout);

        if (bitmap == null) {
            progressBarLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageviewLayout.setVisibility(View.GONE);

            // Retry loading the image every 3 seconds for up to 9 seconds
            timer = new CountDownTimer(9000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // A tick whose dialog is no longer showing does nothing, but the countdown
                    // keeps running until it finishes or is cancelled.
                    if (dialog == null || !dialog.isShowing()) { return; }

                    // The fetch runs on the loader's executor to keep network and disk work off
                    // the UI thread. The timer null-check drops work that was queued before a
                    // cancel.
                    loader.executor.submit(() -> {
                        if (timer == null) { return; }
                        HashMap<String, Object> imageInfo = loader.getAndSaveImageInfo(message.getCampaignId(), isPortrait ? "portrait" : "landscape", true);

                        // A null result leaves the message unchanged, so the next tick tries
                        // again.
                        if (imageInfo != null) {
                            if (isPortrait) {
                                message.setPortraitImage((Bitmap) imageInfo.get("imageBitmap"));
                                message.setPortraitImageURL((String) imageInfo.get("imageURL"));
                                message.setIsPortraitImageDownloaded((Boolean) imageInfo.get("isDownLoaded"));
                            } else {
                                message.setLandscapeImage((Bitmap) imageInfo.get("imageBitmap"));
                                message.setLandscapeImageURL((String) imageInfo.get("imageURL"));
                                message.setIsLandscapeImageDownloaded((Boolean) imageInfo.get("isDownLoaded"));
                            }
                            message.setImageClickAction((String) imageInfo.get("clickAction"));
                            // Resized and re-entered on the UI thread: with the bitmap now set,
                            // setupImage takes the image branch instead of starting another timer.
                            activity.runOnUiThread(() -> {
                                resizeModal(modalMessage, isPortrait, activity, message);
                                setupImage(modalMessage, isPortrait, message, dialog, activity);
                            });
                            // Cancelling after a success stops the remaining ticks and onFinish,
                            // so the placeholder never replaces the loaded image.
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    });
                }

                @Override
                public void onFinish() {
                    // If no image arrived in time, the spinner is swapped for the default
                    // placeholder. Tapping it re-enters setupImage, which, while the bitmap is
                    // still null, starts a fresh 9-second retry.
                    if (dialog != null && dialog.isShowing()) {
                        activity.runOnUiThread(() -> {
                            defaultImageviewLayout.setVisibility(View.VISIBLE);
                            progressBarLayout.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.GONE);

                        });
                        defaultImageView.setOnClickListener((view) ->
                                activity.runOnUiThread(() -> setupImage(modalMessage, isPortrait, message, dialog, activity))
                        );
                    }
                    this.cancel();
                }
            }.start();
        } else {
            // Any pending retry is cancelled here, which covers the re-entry that follows a
            // successful load.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
            defaultImageviewLayout.setVisibility(View.GONE);
            // CENTER_CROP fills the image view and crops any overflow, so bitmaps with other
            // aspect ratios leave no gaps.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(bitmap);
            // The image is only clickable when the message has an image action id; the listener's
            // callback records the click before the action runs.
            if (message.getImageClickActionId() != null) {
                ButtonClickListener clickListener = new ButtonClickListener(
                        message.getCampaignId(),
                        message.getImageClickActionId(),
                        message.getImageClickActionType(),
                        message.getImageClickActionArg(),
                        dialog,
                        () -> trackImageClick(message),
                        loader
                );
                imageView.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * Sets text and colours and applies the background to the text-and-button area. An alignment
     * other than center, right or left keeps the gravity from the layout XML.
     */
    public void setupTextLayout(View modalMessage, DfnInAppMessage message) {
        RelativeLayout textAndButtonLayout = modalMessage.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout);
        TextView headerText = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
        TextView messageText = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);

        headerText.setText(message.getTitleText());
        headerText.setVisibility(View.VISIBLE);
        headerText.setTextColor(Color.parseColor(message.getTitleTextColor()));

        messageText.setText(message.getBodyText());
        messageText.setVisibility(View.VISIBLE);
        messageText.setTextColor(Color.parseColor(message.getBodyTextColor()));

        if ("center".equals(message.getTextAlign())) {
            headerText.setGravity(Gravity.CENTER);
            messageText.setGravity(Gravity.CENTER);
        } else if ("right".equals(message.getTextAlign())) {
            headerText.setGravity(Gravity.RIGHT);
            messageText.setGravity(Gravity.RIGHT);
        } else if ("left".equals(message.getTextAlign())) {
            headerText.setGravity(Gravity.LEFT);
            messageText.setGravity(Gravity.LEFT);
        }

        textAndButtonLayout.setBackgroundColor(Color.parseColor(message.getBgColor()));

    }

    /**
     * Hides both button rows, for a count of 0 or an invalid count.
     */
    public final void hideButtons(View modalMessage) {
        LinearLayout buttonSingleLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout buttonDualLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
        buttonSingleLayout.setVisibility(View.GONE);
        buttonDualLayout.setVisibility(View.GONE);
    }

    /**
     * Shows only the dual row; button index 0 goes to the first button and index 1 to the second.
     */
    public void setupDualButtons(View modalMessage, SlideUpDialog dialog, DfnInAppMessage message, Activity activity) {
        LinearLayout buttonSingleLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout buttonDualLayout = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
        buttonSingleLayout.setVisibility(View.GONE);
        buttonDualLayout.setVisibility(View.VISIBLE);

        Button firstButton = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first);
        Button secondButton = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second);
        setupButton(dialog, firstButton, message, 0);
        setupButton(dialog, secondButton, message, 1);
    }

    /**
     * Builds a rectangle background with a 5 px border from the message's colours for this button
     * index, and binds a listener whose callback records the click.
     */
    public void setupButton(SlideUpDialog dialog, Button button, DfnInAppMessage message, int order) {
        button.setText(message.getButtonText(order));
        button.setTextColor(Color.parseColor(message.getButtonTextColor(order)));

        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setShape(GradientDrawable.RECTANGLE);
        buttonBackground.setStroke(5, Color.parseColor(message.getButtonBoarderColor(order)));
        buttonBackground.setColor(Color.parseColor(message.getButtonBackgroundColor(order)));

        // setBackground needs API 16 or higher; older versions fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(buttonBackground);
        } else {
            button.setBackgroundDrawable(buttonBackground);
        }
        ButtonClickListener clickButtonListener = new ButtonClickListener(
                message.getCampaignId(),
                message.getButtonActionID(order),
                message.getButtonActionType(order),
                message.getButtonActionArgument(order),
                dialog,
                () -> trackButtonClick(message, order),
                loader
        );
        button.setOnClickListener(clickButtonListener);
    }

    /**
     * Starts from the growth event parameters' JSON as a map, or falls back to an empty HashMap
     * through orElseGet. A campaign id already in that map is kept, while the action id and event
     * type are always overwritten.
     */
    private void trackImageClick(DfnInAppMessage message) {
        Map<String, Object> clickMap = ObservableSource.toResult(() -> message.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);
        if (!clickMap.containsKey("abx:gf:campaign_id")) {
            clickMap.put("abx:gf:campaign_id", message.getCampaignId());
        }
        clickMap.put("abx:gf:action_id", message.getImageClickActionId());
        clickMap.put("abx:gf:event_type", "click");

        notifyObservers(new AnalyticsEvent(
                "abx",
                "in_app_message_action",
                CommonUtils.parseValueWithDataType(clickMap, CommonUtils.FixType.PREFIX),
                0, 0
        ));

        // The four closing action types cancel any pending image retry, because the modal is about
        // to close; other types leave the timer running.
        if ("close".equals(message.getImageClickActionType()) ||
                "weblink_and_close".equals(message.getImageClickActionType()) ||
                "deeplink_and_close".equals(message.getImageClickActionType()) ||
                "dont_show_me_today_and_close".equals(message.getImageClickActionType())) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Works the same as trackImageClick but takes the action id and type from the button at this
     * index.
     */
    private void trackButtonClick(DfnInAppMessage message, int order) {
        Map<String, Object> clickMap = ObservableSource.toResult(() -> message.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);
        if (!clickMap.containsKey("abx:gf:campaign_id")) {
            clickMap.put("abx:gf:campaign_id", message.getCampaignId());
        }
        clickMap.put("abx:gf:event_type", "click");
        clickMap.put("abx:gf:action_id", message.getButtonActionID(order));

        notifyObservers(new AnalyticsEvent(
                "abx",
                "in_app_message_action",
                CommonUtils.parseValueWithDataType(clickMap, CommonUtils.FixType.PREFIX),
                0, 0
        ));

        if ("close".equals(message.getButtonActionType(order)) ||
                "weblink_and_close".equals(message.getButtonActionType(order)) ||
                "deeplink_and_close".equals(message.getButtonActionType(order)) ||
                "dont_show_me_today_and_close".equals(message.getButtonActionType(order))) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * A click dismisses the dialog and then calls onModalDismissed directly. Both colours are
     * applied with SRC_IN, so only the glyph and border shapes take the configured colour.
     */
    public void setupCloseButton(View modalMessage, SlideUpDialog dialog, DfnInAppMessage message, IObserver<SlideUpDialog> observer) {
        ImageButton closeButton = modalMessage.findViewById(R.id.com_selvedex_inappmessage_modal_close_button);
        closeButton.setOnClickListener((View v) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            onModalDismissed(observer);
        });

        int closeColor = Color.parseColor(message.getDefaultCloseButtonColor());

        // BlendModeColorFilter exists from API 29, so older versions use the PorterDuff overload.
        if (Build.VERSION.SDK_INT < 29) {
            closeButton.setColorFilter(closeColor, PorterDuff.Mode.SRC_IN);
        } else {
            closeButton.setColorFilter(new BlendModeColorFilter(closeColor, BlendMode.SRC_IN));
        }

        int bgColor = Color.parseColor(message.getDefaultCloseButtonBgColor());

        Drawable closeBackground = modalMessage.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);

        if (Build.VERSION.SDK_INT < 29) {
            closeBackground.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
        } else {
            closeBackground.setColorFilter(new BlendModeColorFilter(bgColor, BlendMode.SRC_IN));
        }

        closeButton.setBackgroundDrawable(closeBackground);
    }

    /**
     * Shows the dialog and sends an impression event only if it is actually showing afterwards.
     */
    public void showAndTrackImpression(SlideUpDialog dialog, DfnInAppMessage message, boolean isPortrait) {
        dialog.show();
        if (!dialog.isShowing()) {
            return;
        }
        Map<String, Object> impressionMap = ObservableSource.toResult(() -> message.growthEventParam)
                .map(DfnGrowthEventParam::getJson)
                .map(CommonUtils::getMapFromJSONObject)
                .orElseGet(HashMap::new);
        if (!impressionMap.containsKey("abx:gf:campaign_id")) {
            impressionMap.put("abx:gf:campaign_id", message.getCampaignId());
        }
        impressionMap.put("abx:gf:event_type", "impression");

        // The layout string is non-null here, since showModal has already returned for unknown
        // layouts. Image fields are added only when the bitmap for the current orientation exists,
        // so an image still loading reports no URL or size.
        if (!message.getLayout().equals("text")) {
            if (isPortrait && message.getPortraitImage() != null) {
                impressionMap.put("abx:gf:image_url", message.getPortraitImageURL());
                impressionMap.put("abx:gf:is_image_downloaded", message.getsIsPortraitImageDownloaded());
                // getAllocationByteCount exists from API 19; earlier versions report getByteCount
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    impressionMap.put("abx:gf:image_size", message.getPortraitImage().getAllocationByteCount());
                } else {
                    impressionMap.put("abx:gf:image_size", message.getPortraitImage().getByteCount());
                }
            } else if (!isPortrait && message.getLandScapeImage() != null) {
                impressionMap.put("abx:gf:image_url", message.getLandscapeImageURL());
                impressionMap.put("abx:gf:is_image_downloaded", message.getsIsLandscapeImageDownloaded());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    impressionMap.put("abx:gf:image_size", message.getLandScapeImage().getAllocationByteCount());
                } else {
                    impressionMap.put("abx:gf:image_size", message.getLandScapeImage().getByteCount());
                }
            }
        }

        notifyObservers(new AnalyticsEvent(
                "abx",
                "in_app_message_action",
                CommonUtils.parseValueWithDataType(impressionMap, CommonUtils.FixType.PREFIX),
                0, 0
        ));
    }

    /**
     * Observers are appended with no duplicate check, so adding one twice delivers each event to
     * it twice.
     */
    public void addObserver(IObserver<AnalyticsEvent> observer) {
        observers.add(observer);
    }

    /**
     * Delivers the event to each observer on the calling thread; for clicks, that is the thread on
     * which the click listener runs its callback.
     */
    public void notifyObservers(AnalyticsEvent data) {
        for (IObserver<AnalyticsEvent> observer : observers) {
            observer.update(data);
        }
    }
}
