/*
 * Builds a fixed set of 32 event name strings. Each new instance fills its own HashSet from the
 * literals in the constructor, so a membership check with names.contains is a constant-time
 * lookup.
 */
package io.selvedex.sdk.collector;

import java.util.HashSet;

public class EventNames {

    /**
     * The set is public and mutable, so a caller that adds or removes a name changes only this
     * instance's copy.
     */
    public HashSet<String> names;
    public EventNames() {
        names = new HashSet<>();
        names.add("start_session");
        names.add("end_session");
        names.add("daily_first_open");
        names.add("user_property_changed");
        names.add("login");
        names.add("logout");
        names.add("deeplink_open");
        names.add("adid_changed");
        names.add("level_achieved");
        names.add("tutorial_completed");
        names.add("character_created");
        names.add("stage_cleared");
        names.add("sign_up");
        names.add("use_credit");
        names.add("app_update");
        names.add("invite");
        names.add("purchase");
        names.add("refund");
        names.add("add_to_cart");
        names.add("add_to_wishlist");
        names.add("product_view");
        names.add("category_view");
        names.add("review_order");
        names.add("search");
        names.add("share");
        names.add("view_home");
        names.add("list_view");
        names.add("cart_view");
        names.add("paymentinfo_added");
        names.add("set_push");
        names.add("open_push");
        names.add("in_app_message_action");
    }

}
