package com.lorvevio.core.query;

import android.os.Bundle;
import android.util.Pair;

import com.lorvevio.auth.session.LorvevioSession;
import com.lorvevio.auth.session.LorvevioSessionManager;
import com.lorvevio.auth.session.LorvevioSettings;
import com.lorvevio.auth.session.QueryCreateSession;
import com.lorvevio.core.EntityCallback;
import com.lorvevio.core.PerformProcessor;
import com.lorvevio.core.RequestCanceler;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.helper.CommonUtils;
import com.lorvevio.core.parser.JsonParser;
import com.lorvevio.core.request.RequestBuilder;
import com.lorvevio.core.rest.HTTPTask;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.core.rest.RestResponse;
import com.lorvevio.core.server.HttpRequestTask;
import com.lorvevio.core.server.Performer;
import com.lorvevio.core.server.RestRequestCallback;
import com.lorvevio.core.server.ThreadPoolIntentService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base of every REST query. A subclass names the address (getUrl), the verb (setMethod) and the
 * parameters (setParams); the base adds the session token, sends the request, reads a 2xx body
 * with the parser and turns any other answer into a ResponseException carrying the server's
 * errors. Unless isShouldCreateSession() says no, a session is created first when there is no
 * valid one.
 */
public abstract class JsonQuery<T> implements Performer<T> {

    public static final String TOKEN_HEADER = "Lorvevio-Token";

    private JsonParser<T> parser;
    private Object originalObject;
    private Bundle bundle;
    private RequestBuilder requestBuilder;
    private T result;
    /**
     * Volatile, because cancel may run on another thread than the one that delivers the response.
     */
    private volatile boolean canceled;
    /**
     * Refers to the work in flight: first the session query, then the HTTP service.
     */
    private RequestCanceler canceler;

    public JsonQuery() {
        // The default parser has no deserializer, so results are null until a subclass sets one.
        parser = new JsonParser<>(this);
    }

    @Override
    public T perform() throws ResponseException {
        if (isSessionMissing()) {
            // A failure here propagates as a ResponseException before any request is built.
            new QueryCreateSession().perform();
        }
        // Built after the session step so that the new token goes into the header.
        RestRequest request = buildRequest();
        RestResponse response = HttpRequestTask.executeRest(new HTTPTask(request), UUID.randomUUID(),
                isDownloadQuery(), request.getProgressCallback());
        return completeRequest(response);
    }

    /**
     * The callback runs on the thread that called this, which must have a Looper.
     */
    @Override
    public void performAsync(final EntityCallback<T> callback) {
        // With a valid session, or when none is needed, the request goes out directly.
        if (!isSessionMissing()) {
            sendAsync(callback);
            return;
        }
        QueryCreateSession sessionQuery = new QueryCreateSession();
        // cancel passes on to this canceler while the session query runs.
        canceler = new RequestCanceler(sessionQuery);
        sessionQuery.performAsync(new EntityCallback<LorvevioSession>() {
            @Override
            public void onSuccess(LorvevioSession session, Bundle params) {
                // Checked again because cancel may come while the session is being created.
                if (!canceled) {
                    sendAsync(callback);
                }
            }

            @Override
            public void onError(ResponseException e) {
                if (!canceled) {
                    CommonUtils.notifyEntityCallbackOnError(e, callback);
                }
            }
        });
    }

    @Override
    public <R> R convertTo(PerformProcessor<?> performProcessor) {
        return (R) performProcessor.process(this);
    }

    /**
     * An async query that is canceled never calls its callback.
     */
    @Override
    public void cancel() {
        // Set before the in-flight work is canceled, so a response that arrives meanwhile is
        // dropped.
        canceled = true;
        if (canceler != null) {
            canceler.cancel();
        }
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    public Object getOriginalObject() {
        return originalObject;
    }

    public JsonParser<T> getParser() {
        return parser;
    }

    /**
     * Its entries are sent as extra request parameters and handed back to the callback's onSuccess.
     */
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setOriginalObject(Object originalObject) {
        this.originalObject = originalObject;
    }

    public void setParser(JsonParser<T> parser) {
        this.parser = parser;
    }

    /**
     * Its rules are sent as request parameters by the base setParams.
     */
    public void setRequestBuilder(RequestBuilder requestBuilder) {
        this.requestBuilder = requestBuilder;
    }

    /**
     * The API endpoint and the parts joined by "/", e.g. ("users", 5) gives .../users/5.
     */
    protected String buildQueryUrl(Object... parts) {
        // No trailing slash is added; with no parts the result is the endpoint itself.
        StringBuilder url = new StringBuilder(LorvevioSettings.getInstance().getApiEndpoint());
        for (Object part : parts) {
            // Parts are appended unescaped by String.valueOf, so a null part becomes "null".
            url.append('/').append(part);
        }
        return url.toString();
    }

    /**
     * Called with the error before perform throws it or the callback receives it.
     */
    protected void doneError(ResponseException e) {
    }

    /**
     * Called after a successful response is parsed, before the caller gets the result.
     */
    protected void doneSuccess() {
    }

    /**
     * The parsed result of the successful response, for doneSuccess.
     */
    protected T getResult() {
        return result;
    }

    protected String getUrl() {
        return buildQueryUrl();
    }

    protected boolean isDownloadQuery() {
        return false;
    }

    protected boolean isShouldCreateSession() {
        return true;
    }

    /**
     * Adds a parameter that may repeat; null values are left out.
     */
    protected void putIdenticalValue(List<Pair<String, Object>> params, String key, Object value) {
        if (value != null) {
            params.add(new Pair<>(key, value));
        }
    }

    /**
     * Null values are left out.
     */
    protected void putValue(Map<String, Object> params, String key, Object value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    protected void setMethod(RestRequest request) {
        request.setMethod(RestMethod.GET);
    }

    /**
     * The base parameters: the request builder's rules, then the bundle's entries.
     */
    protected void setParams(RestRequest request) {
        Map<String, Object> parameters = request.getParameters();
        // The builder's rules go first, so a bundle entry with the same key overrides them.
        if (requestBuilder != null) {
            requestBuilder.fillParametersMap(parameters);
        }
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Null bundle values are skipped.
                putValue(parameters, key, bundle.get(key));
            }
        }
    }

    private RestRequest buildRequest() {
        RestRequest request = new RestRequest();
        request.setUrl(getUrl());
        setMethod(request);
        String token = LorvevioSessionManager.getInstance().getToken();
        // Without a token no header is sent.
        if (token != null) {
            request.getHeaders().put(TOKEN_HEADER, token);
        }
        // Parameters are set last, after the URL, verb and token header.
        setParams(request);
        return request;
    }

    private T completeRequest(RestResponse response) throws ResponseException {
        ResponseException error = null;
        // A transport failure wins over the status; with no response the status is 0.
        if (response.getException() != null) {
            error = new ResponseException(response.getException().toString());
        } else if (!response.isSuccess()) {
            error = new ResponseException(response.getStatusCode(), readErrors(response));
        }
        if (error != null) {
            // doneError runs before the error reaches the caller, on both the sync and the async
            // path.
            doneError(error);
            throw error;
        }
        // The parser gets the query's own bundle and may add entries to it.
        result = parser.parse(response, bundle);
        // The result is stored first so that doneSuccess can read it with getResult.
        doneSuccess();
        return result;
    }

    private boolean isSessionMissing() {
        // A query that opts out never creates a session, even when none is active.
        return isShouldCreateSession() && !LorvevioSessionManager.getInstance().isValidActiveSession();
    }

    private void sendAsync(final EntityCallback<T> callback) {
        RestRequest request = buildRequest();
        ThreadPoolIntentService service = new ThreadPoolIntentService();
        service.executeRest(new RestRequestCallback() {
            @Override
            public void completedWithResponse(RestResponse response) {
                // A canceled query drops the response, whether success or error.
                if (canceled) {
                    return;
                }
                try {
                    T result = completeRequest(response);
                    // Bundle.EMPTY stands in for a missing bundle, so onSuccess never gets null.
                    CommonUtils.notifyEntityCallbackOnSuccess(result, bundle != null ? bundle : Bundle.EMPTY, callback);
                } catch (ResponseException e) {
                    CommonUtils.notifyEntityCallbackOnError(e, callback);
                }
            }
        }, UUID.randomUUID(), new HTTPTask(request), request.getProgressCallback(), isDownloadQuery());
        // Replaces the session canceler, so cancel now goes to the HTTP request.
        canceler = new RequestCanceler(service);
    }

    /**
     * The error strings of a body such as {"errors": ["Unauthorized"]} or
     * {"errors": {"email": ["has already been taken"]}} (as "email has already been taken"); a body
     * without them gives itself, or the status when empty.
     */
    private static List<String> readErrors(RestResponse response) {
        List<String> errors = new ArrayList<>();
        String body = response.getRawBody();
        try {
            JsonElement root = new Gson().fromJson(body, JsonElement.class);
            // Errors are looked for only under an object root; any other root falls back to the
            // body below.
            JsonElement list = root != null && root.isJsonObject() ? root.getAsJsonObject().get("errors") : null;
            if (list != null && list.isJsonArray()) {
                for (JsonElement error : list.getAsJsonArray()) {
                    errors.add(error.getAsString());
                }
            } else if (list != null && list.isJsonObject()) {
                for (Map.Entry<String, JsonElement> field : list.getAsJsonObject().entrySet()) {
                    // Field errors are prefixed with the field name and base errors are not, e.g.
                    // {"base": ["x"]} gives "x".
                    String prefix = "base".equals(field.getKey()) ? "" : field.getKey() + " ";
                    for (JsonElement error : field.getValue().getAsJsonArray()) {
                        errors.add(prefix + error.getAsString());
                    }
                }
            } else if (list != null) {
                // A scalar value, e.g. {"errors": "Forbidden"}, gives that one string.
                errors.add(list.getAsString());
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            // A body that is not JSON, or has an unexpected shape, drops any partial errors and
            // uses the fallback below.
            errors.clear();
        }
        if (errors.isEmpty()) {
            // An empty body with status 500 gives "HTTP 500"; otherwise the raw body is the single
            // error.
            errors.add(body.isEmpty() ? "HTTP " + response.getStatusCode() : body);
        }
        return errors;
    }
}
