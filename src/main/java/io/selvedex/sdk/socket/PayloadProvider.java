/*
 * Supplies a user profile; by default, each call returns a new profile built from null and an
 * empty map.
 */
package io.selvedex.sdk.socket;

import io.selvedex.sdk.domain.model.UserProfile;

import java.util.HashMap;

public interface PayloadProvider {
    UserProfile provide();

    class DefaultPayloadProvider implements PayloadProvider {
        @Override
        public UserProfile provide() {
            return new UserProfile(null, new HashMap<>());
        }
    }
}
