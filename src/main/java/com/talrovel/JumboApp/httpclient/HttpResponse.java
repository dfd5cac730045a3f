package com.talrovel.JumboApp.httpclient;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Status, headers and body of a finished request. For statuses of 400 and above the body is the
 * server's error body.
 */
public class HttpResponse {
    private final int mStatus;
    private final Map<String, List<String>> mHeaders;
    private final byte[] mBody;

    /**
     * Header names are matched without regard to case, as HTTP defines them: a server may send
     * "x-auth-token" where callers ask for "X-Auth-Token". Entries without a name (the status
     * line) are left out.
     */
    public HttpResponse(int status, Map<String, List<String>> headers, byte[] body) {
        mStatus = status;
        TreeMap<String, List<String>> named = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() != null) {
                    named.put(entry.getKey(), entry.getValue());
                }
            }
        }
        mHeaders = Collections.unmodifiableMap(named);
        mBody = body != null ? body : new byte[0];
    }

    public int getStatus() {
        return mStatus;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    /**
     * The backend sends JSON, which is UTF-8. An empty body gives "".
     */
    public String getBodyAsString() {
        return new String(mBody, StandardCharsets.UTF_8);
    }
}
