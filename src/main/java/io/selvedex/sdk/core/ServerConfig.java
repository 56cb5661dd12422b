package io.selvedex.sdk.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK's server addresses, set by CoreWrapper.setServerMode for the server mode and region. A
 * run or test points them all at a server of its own with the system property "selvedex.server"
 * (for example "http://127.0.0.1:8080"), which replaces the scheme and host of each address.
 */
public final class ServerConfig {
    /**
     * Read once, when the class loads, so setting the property later has no effect.
     */
    public static String server = System.getProperty("selvedex.server");

    public static String eventUrl;
    public static String iamUrl;
    public static String gdprUrl;
    public static String webApiUrl;
    public static String eventPath = "/api/v6/event";
    public static String eventUrlFull;
    public static String configUrl;
    public static String gdprRequestUrl;
    public static String bulkEventUrl;
    public static String deferredDeeplinkUrl;
    public static String drworksUrl;
    public static String actionHistoryListUrl;
    public static String actionHistoryDeviceUrl;
    public static String actionHistoryUserUrl;

    /** The addresses setServerMode has yet to set. */
    public static List<String> allUrls = new ArrayList<>(Arrays.asList("eventUrl", "iamUrl", "gdprUrl", "webApiUrl",
            "configUrl"));

    /** The url on the set server: its scheme and host replaced, its path kept; unchanged without a server. */
    public static String onServer(String url) {
        if (server == null || url == null) return url;
        int path = url.indexOf('/', url.indexOf("//") + 2);
        return server + (path < 0 ? "" : url.substring(path));
    }
}
