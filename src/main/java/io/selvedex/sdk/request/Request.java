package io.selvedex.sdk.request;

import io.selvedex.sdk.domain.model.IDataModel;

/**
 * A request body sent to the full URL it names.
 */
public interface Request extends IDataModel {
    /**
     * The whole URL, used as is; no host is put in front.
     */
    String getUrl();
}
