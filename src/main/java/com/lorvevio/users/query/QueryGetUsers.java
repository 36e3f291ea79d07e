/*
 * Fetches one page of users from one of three URLs, chosen by the optional filter the constructor
 * set: tags, full name or none. Each filtering constructor delegates to the plain one, so all
 * three get the same paging builder and LorvevioUserPaged parser.
 */
package com.lorvevio.users.query;

import android.text.TextUtils;

import com.lorvevio.core.query.PagedQuery;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.users.model.LorvevioUserPaged;

import java.util.Collection;
import java.util.Map;

/**
 * One page of all users, of the users with any of the given tags, or of the users whose full name
 * contains the given text.
 */
public class QueryGetUsers extends PagedQuery<LorvevioUser> {

    private Collection<String> tags;
    private String fullName;

    public QueryGetUsers(PagedRequestBuilder pagedRequestBuilder) {
        setRequestBuilder(pagedRequestBuilder);
        getParser().setDeserializer(LorvevioUserPaged.class);
    }

    public QueryGetUsers(Collection<String> tags, PagedRequestBuilder pagedRequestBuilder) {
        this(pagedRequestBuilder);
        this.tags = tags;
    }

    public QueryGetUsers(String fullName, PagedRequestBuilder pagedRequestBuilder) {
        this(pagedRequestBuilder);
        this.fullName = fullName;
    }

    @Override
    public String getUrl() {
        // Tags are checked first, though each constructor sets at most one of the two fields.
        if (tags != null) {
            return buildQueryUrl("users", "by_tags");
        }
        if (fullName != null) {
            return buildQueryUrl("users", "by_full_name");
        }
        return buildQueryUrl("users");
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        Map<String, Object> parameters = request.getParameters();
        if (tags != null) {
            // Tags are sent as one comma-joined value, e.g. ["a", "b"] is sent as "a,b".
            putValue(parameters, "tags", TextUtils.join(",", tags));
        }
        putValue(parameters, "full_name", fullName);
    }
}
