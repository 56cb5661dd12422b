/*
 * Holds one factory per in-app message type, all built with the same manager, and returns the one
 * that matches a message's type string.
 */
package io.selvedex.sdk.inappmessage;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

public class InAppMessageFactoryProvider {
    public final FullScreenMessageViewFactory fullScreenFactory;
    public final ModalMessagePresenter modalFactory;
    public final SlideUpMessageFactory stickyBannerFactory;

    public InAppMessageFactoryProvider(InAppMessageDao manager){
        fullScreenFactory = new FullScreenMessageViewFactory(manager);
        modalFactory = new ModalMessagePresenter(manager);
        stickyBannerFactory = new SlideUpMessageFactory(manager);
    }

    /**
     * An unknown type is logged and yields null, so callers must check the result before calling
     * createMessageView.
     */
    public MessageFactory getFactory(DfnInAppMessage inAppMessage){
        switch (inAppMessage.getType()){
            case "full_screen":
                return fullScreenFactory;
            case "modal":
                return modalFactory;
            case "sticky_banner":
                return stickyBannerFactory;
            default:{
                AbxLog.w("Invalid in app message type. Cannot get factory.", true);
                return null;
            }
        }
    }
}
