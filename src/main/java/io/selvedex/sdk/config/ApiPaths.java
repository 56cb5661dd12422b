package io.selvedex.sdk.config;

/**
 * Paths of the web API host (ServerConfig.webApiUrl).
 */
public final class ApiPaths {
    /**
     * Two %s each, filled in order by String.format, then appended to webApiUrl; the last two
     * paths have no placeholders and are used as they are.
     */
    public static final String ACTION_HISTORY_ADID_PATH = "/api/v6/actionhistory/%s/device/%s";
    public static final String ACTION_HISTORY_USER_ID_PATH = "/api/v6/actionhistory/%s/user/%s";
    public static final String ACTION_HISTORY_QUERY_PATH = "/api/v6/ActionHistory/List";
    public static final String INIT_PATH = "/api/v6/dfn/init";
}
