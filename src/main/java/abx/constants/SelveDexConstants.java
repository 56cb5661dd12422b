package abx.constants;

/**
 * Definition of constants.
 *
 */
public class SelveDexConstants {
    /**
     * Holder for constants only; the private constructor keeps it from being instantiated.
     */
    private SelveDexConstants() {
    }

    // Defined properties key
    public static final String LEVEL_KEY = "abx:level";
    /**
     * Every property key carries the "abx:" prefix. Code matches keys by the string value, not the
     * constant name.
     */
    public static final String STAGE_KEY = "abx:stage";
    public static final String PREV_VERSION_KEY = "abx:prev_ver";
    public static final String CURR_VERSION_KEY = "abx:curr_ver";
    public static final String ITEM_ID_KEY = "abx:item_id";
    public static final String PRODUCT_ID_KEY = "abx:product_id";
    public static final String PRODUCT_NAME_KEY = "abx:product_name";
    public static final String PRICE_KEY = "abx:price";
    public static final String QUANTITY_KEY = "abx:quantity";
    public static final String DISCOUNT_KEY = "abx:discount";
    public static final String SALES_KEY = "abx:sales";
    public static final String CURRENCY_KEY = "abx:currency";
    public static final String CATEGORY_KEY = "abx:category";
    public static final String ITEMS_KEY = "abx:items";
    public static final String ORDER_ID_KEY = "abx:order_id";
    public static final String DELIVERY_CHARGE_KEY = "abx:delivery_charge";
    public static final String PENALTY_CHARGE_KEY = "abx:penalty_charge";
    public static final String KEYWORD_KEY = "abx:keyword";
    public static final String SHARING_CHANNEL_KEY = "abx:sharing_channel";
    public static final String PAYMENT_METHOD_KEY = "abx:payment_method";
    public static final String SIGN_CHANNEL_KEY = "abx:sign_channel";
    public static final String INVITE_CHANNEL_KEY = "abx:invite_channel";
    public static final String ORDER_SALES_KEY = "abx:order_sales";
	public static final String IS_SKIP_KEY = "abx:is_skip";

    //Default Event names
    public static final String EVENT_VIEW_HOME = "view_home";
    /**
     * Event names are lower snake case with no "abx:" prefix, unlike the property keys above.
     */
    public static final String EVENT_LIST_VIEW = "list_view";
    public static final String EVENT_CATEGORY_VIEW = "category_view";
    public static final String EVENT_PRODUCT_VIEW = "product_view";
    public static final String EVENT_CART_VIEW = "cart_view";
    public static final String EVENT_ADD_TO_CART = "add_to_cart";
    public static final String EVENT_ADD_TO_WISHLIST = "add_to_wishlist";
    public static final String EVENT_REVIEW_ORDER = "review_order";
    /**
     * The string is "paymentinfo_added", with no underscore between payment and info, even though
     * the constant name has one.
     */
    public static final String EVENT_PAYMENT_INFO_ADDED = "paymentinfo_added";
    public static final String EVENT_PURCHASE = "purchase";
    public static final String EVENT_SHARE = "share";
    public static final String EVENT_INVITE = "invite";
    public static final String EVENT_SEARCH = "search";
    public static final String EVENT_REFUND = "refund";
    public static final String EVENT_SIGN_UP = "sign_up";
    public static final String EVENT_USE_CREDIT = "use_credit";
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_APP_UPDATE = "app_update";
    public static final String EVENT_USER_PROPERTY_CHANGED = "user_property_changed";
    public static final String EVENT_LEVEL_ACHIEVED = "level_achieved";
    public static final String EVENT_TUTORIAL_COMPLETED = "tutorial_completed";
    public static final String EVENT_CHARACTER_CREATED = "character_created";
    public static final String EVENT_STAGE_CLEARED = "stage_cleared";

    //Push events
    public static final String CLIENT_PUSH_RECEIVE_ACTION = "com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE";
    /**
     * This is the platform's push receive action. The other actions here are named under the
     * library's own package.
     */
    public static final String C2DM_RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * PushScheduler builds intents with CLIENT_PUSH_RECEIVE_ACTION both when scheduling and when
     * cancelling. A cancel only finds its alarm if both use the same action string.
     */
    public static final String REMOTE_PUSH_OPEN_ACTION = "com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED";
    public static final String LOCAL_PUSH_OPEN_ACTION = "com.igaworks.v2.core.pushServiceImplement.LOCAL_PUSH_OPEN_CLICKED";
    public static final String PUSH_BUTTON_CLICKED_ACTION = "com.igaworks.v2.core.pushServiceImplement.PUSH_BUTTON_CLICKED";

    /**
     * createNotificationBuilder in AbxUtils passes its own literal channel id, not this constant.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "selvedex_notification_v2_channel";

    public static final int DEFAULT_RECORD_LIMIT = 100;

    public static final String DEFAULT_CHANNEL_TITLE ="Default Channel Notification";

    /**
     * Push options
     */
    public static final String SMALL_ICON_KEY = "smallIcon";
    /**
     * This key is snake case while the other option keys are camel case. Keys are matched exactly,
     * so keep the spelling as it is.
     */
    public static final String LARGE_ICON_KEY = "large_icon";
    /**
     * PushScheduler puts the alarm intent's extras under ALWAYS_IS_SHOWN_KEY, STYLE_KEY and the
     * two BIG_*_PROPERTIES_KEY values. Changing a value changes the extras key.
     */
    public static final String ALWAYS_IS_SHOWN_KEY = "alwaysIsShown";
    public static final String APP_NAME_KEY = "appName";
    public static final String ARGB_KEY = "argb";
    public static final String PRIORITY_KEY = "priority";
    public static final String VISIBILITY_KEY = "visibility";
    public static final String STYLE_KEY = "style";
    /**
     * STYLE_KEY holds one of these two values: big text or big picture.
     */
    public static final String BIG_TEXT_STYLE_VALUE = "BIG_TEXT_STYLE";
    public static final String BIG_PICTURE_STYLE_VALUE = "BIG_PICTURE_STYLE";
    public static final String BIG_PUSH_PROPERTIES_KEY = "bigPushProperties";
    public static final String BIG_PICTURE_PROPERTIES_KEY = "bigPictureProperties";
}
