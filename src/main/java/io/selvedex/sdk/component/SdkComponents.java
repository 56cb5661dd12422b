package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.event.AppSession;
import io.selvedex.sdk.event.DailyFirstOpenGenerator;
import io.selvedex.sdk.event.DeeplinkHandler;
import io.selvedex.sdk.socket.EventBuffer;
import io.selvedex.sdk.socket.SamplingFilter;
import io.selvedex.sdk.socket.UserPropertyStore;

/**
 * The SDK's parts, made when first asked for.
 */
public interface SdkComponents {
    /** A part could not be made (the SDK has not started). */
    class InitException extends Exception {
        public InitException(String message) {
            super(message);
        }
    }

    /** A part is not there (not made yet, or dropped when the SDK was disabled). */
    class ComponentException extends InitException {
        public ComponentException(String message) {
            super(message);
        }
    }

    /** The controller could not start. */
    class StartException extends Exception {
        public StartException(String message) {
            super(message);
        }
    }

    /**
     * Only the context and registry getters throw InitException; the other part getters throw only
     * ComponentException.
     */
    Context getContext() throws InitException;

    Context context() throws InitException;

    DataRegistry getDataRegistry() throws InitException;

    DataRegistry dataRegistry() throws InitException;

    UserPropertyStore getUserPropertyStore() throws ComponentException;

    EventBuffer getEventBuffer() throws ComponentException;

    SamplingFilter getSamplingFilter() throws ComponentException;

    AppSession appSession() throws ComponentException;

    DeeplinkHandler deeplinkHandler() throws ComponentException;

    DailyFirstOpenGenerator dailyFirstOpenGenerator() throws ComponentException;
}
