package io.selvedex.sdk.builder;

import io.selvedex.sdk.component.SdkComponents;

/**
 * The signed-in user's id: the "user_id" user property without its type prefix.
 */
final class UserIds {
    static String of(SdkComponents components) {
        try {
            Object userId = components.getUserPropertyStore().provide().properties.get("user_id");
            // "string:abc" gives "abc"; replace drops every "string:", not only a leading one.
            return userId == null ? null : userId.toString().replace("string:", "");
        } catch (SdkComponents.ComponentException e) {
            // With the SDK disabled the store is gone, and that reads as nobody signed in.
            return null;
        }
    }
}
