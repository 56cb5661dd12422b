package io.selvedex.sdk.network;

import android.content.Context;

import io.selvedex.sdk.core.ServerConfig;
import io.selvedex.sdk.dataregistry.DataRegistry;
import io.selvedex.sdk.domain.model.DeferredDeeplinkRequest;
import io.selvedex.sdk.request.ApiRequest;
import io.selvedex.sdk.request.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one HTTP request of the SDK: its method, URL, headers and JSON body. A Request names its
 * full URL; an ApiRequest a path of the web API host.
 */
public class DeferredDeeplinkResolver {
    public enum HttpMethod {
        GET, POST, DELETE
    }

    public final DataRegistry storage;
    public final Context context;
    public String url;
    /**
     * POST unless a with method or decode sets another.
     */
    public HttpMethod method = HttpMethod.POST;
    public HashMap<String, String> headers = new HashMap<>();
    public String body;

    public DeferredDeeplinkResolver(DataRegistry storage, Context context) {
        this.storage = storage;
        this.context = context;
    }

    /**
     * A model whose JSON cannot be built is sent as an empty object instead of failing the
     * request.
     */
    private static String json(io.selvedex.sdk.domain.model.IDataModel model) {
        try {
            return model.getJson().toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public DeferredDeeplinkResolver withBody(Request request) {
        url = request.getUrl();
        method = HttpMethod.POST;
        body = json(request);
        return this;
    }

    public DeferredDeeplinkResolver withBody(ApiRequest request) {
        // The path is appended as is; no separator is added after webApiUrl.
        url = ServerConfig.webApiUrl + request.getPath();
        method = HttpMethod.POST;
        body = json(request);
        return this;
    }

    /**
     * DELETE still carries the JSON body, since the fetcher writes a body for every method but
     * GET.
     */
    public DeferredDeeplinkResolver withDeleteRequest(ApiRequest request) {
        url = ServerConfig.webApiUrl + request.getPath();
        method = HttpMethod.DELETE;
        body = json(request);
        return this;
    }

    public DeferredDeeplinkResolver resolve(DeferredDeeplinkRequest request) {
        return withBody(request);
    }

    /** The whole request as one text ({"method", "url", "headers", "body"}), for DeferredDeeplinkFetcher.request. */
    public String encode(Request request) throws JSONException {
        withBody(request);
        // Headers set before the call are kept. The raw Map cast lets JSONObject take the HashMap.
        return new JSONObject().put("method", method.name()).put("url", url).put("headers", new JSONObject((Map) headers))
                .put("body", body).toString();
    }

    /** A request as encode wrote it. */
    static DeferredDeeplinkResolver decode(String encoded) throws JSONException {
        JSONObject json = new JSONObject(encoded);
        // Built without storage or context; a decoded request carries only what fetchResult reads.
        DeferredDeeplinkResolver resolver = new DeferredDeeplinkResolver(null, null);
        // Needs the exact constant name that encode wrote, e.g. "POST".
        resolver.method = HttpMethod.valueOf(json.getString("method"));
        resolver.url = json.getString("url");
        // encode drops a null body from the JSON, so it comes back missing and is null here; no
        // body is then written.
        resolver.body = json.optString("body", null);
        JSONObject headers = json.optJSONObject("headers");
        if (headers != null) {
            for (java.util.Iterator<String> it = headers.keys(); it.hasNext(); ) {
                String key = it.next();
                resolver.headers.put(key, headers.getString(key));
            }
        }
        return resolver;
    }
}
