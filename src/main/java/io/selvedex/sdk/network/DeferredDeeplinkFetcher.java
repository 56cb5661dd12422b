package io.selvedex.sdk.network;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.Error;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;

/**
 * The SDK's HTTP client. fetchResult sends a request and waits for the answer; fetchAsync, fetch
 * and request send on a thread of their own and tell the listener. A 2xx answer is a success.
 */
public class DeferredDeeplinkFetcher {
    /**
     * Applied to the connect and to each read separately, not to the whole request.
     */
    public static final int TIMEOUT_MILLIS = 10000;

    public static class Response {
        public final String body;
        public final int code;

        public Response(String body, int code) {
            this.body = body;
            this.code = code;
        }
    }

    public interface ResponseListener {
        void onSuccess(String body, int code);

        void onFailure(int code);
    }

    private final ResponseListener listener;

    public DeferredDeeplinkFetcher() {
        this(null);
    }

    public DeferredDeeplinkFetcher(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Blocks the calling thread. Exceptions are not thrown; they come back as an Error result.
     */
    public Result<Response> fetchResult(DeferredDeeplinkResolver resolver) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resolver.url).openConnection();
            connection.setRequestMethod(resolver.method.name());
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> header : resolver.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // GET never carries a body, because setDoOutput would turn a GET into a POST.
            if (resolver.method != DeferredDeeplinkResolver.HttpMethod.GET && resolver.body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(resolver.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Codes from 400 up keep their body on the error stream, and getInputStream would
            // throw for them.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // getErrorStream gives null when the server sent no body; the body is then the empty
            // text.
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                in.close();
            }
            String body = bytes.toString("UTF-8");
            // 3xx codes the connection did not follow land here and come back as an Error with
            // their body.
            if (code >= 200 && code < 300) {
                return Success.of(new Response(body, code));
            }
            return Error.of("HTTP " + code + " from " + resolver.url + ": " + body);
        } catch (Exception e) {
            AbxLog.w("Request to " + resolver.url + " failed: " + e, true);
            return Error.of(e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Failures always report -1, even when the server answered with an HTTP error code.
     */
    private void tell(Result<Response> result) {
        if (listener == null) return;
        if (result.isSucceeded()) {
            Response response = ((Success<Response>) result).value;
            listener.onSuccess(response.body, response.code);
        } else {
            listener.onFailure(-1);
        }
    }

    public void fetchAsync(DeferredDeeplinkResolver resolver) {
        // One new thread per request, so the listener is called on that thread, not on the
        // caller's.
        new Thread(() -> tell(fetchResult(resolver)), "selvedex-http").start();
    }

    public void fetch(DeferredDeeplinkResolver resolver) {
        fetchAsync(resolver);
    }

    /** Sends a request DeferredDeeplinkResolver.encode wrote. */
    public void request(String encodedRequest) {
        try {
            // Text that decode cannot read starts no request; the listener hears -1 at once, on
            // the calling thread.
            fetchAsync(DeferredDeeplinkResolver.decode(encodedRequest));
        } catch (JSONException e) {
            AbxLog.e("Cannot read the request: " + e, true);
            if (listener != null) listener.onFailure(-1);
        }
    }
}
