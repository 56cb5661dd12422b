package io.selvedex.sdk.request;

import io.selvedex.sdk.domain.model.IDataModel;

/**
 * A request body sent to a path of the web API host.
 */
public interface ApiRequest extends IDataModel {
    /**
     * Appended directly to ServerConfig.webApiUrl, with no separator added.
     */
    String getPath();
}
