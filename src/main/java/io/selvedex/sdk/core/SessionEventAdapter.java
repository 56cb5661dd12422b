package io.selvedex.sdk.core;

import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

/**
 * What a session start asks of the core: the remote config, in-app messages, the DFN id and the
 * beacon for it.
 */
public class SessionEventAdapter {
    /**
     * Each method hands on to the one core call it wraps and adds nothing of its own.
     */
    private final SdkCore core;

    public SessionEventAdapter(SdkCore core) {
        this.core = core;
    }

    public void requestSegmentation() {
        core.syncAppConfig();
    }

    public void fetchInAppMessage(Completion<Result<Empty>> completion) {
        core.requestInAppMessages(completion);
    }

    public void requestMlRetention() {
        core.requestDfnId();
    }

    public void saveDfnId(String dfnId) {
        core.startPingBeacon(dfnId);
    }
}
