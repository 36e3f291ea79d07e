package com.lorvevio.users.query;

import android.text.TextUtils;

import com.lorvevio.core.query.PagedQuery;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioUser;
import com.lorvevio.users.model.LorvevioUserPaged;

import java.util.Collection;

/**
 * One page of the users a filter selects: the filter prefix (type, field and operator, such as
 * "number id in ") followed by the comma-joined criteria, sent as filter[].
 */
public class QueryGetUsersByParameters extends PagedQuery<LorvevioUser> {

    private final Collection<?> criteria;
    private final String filterPrefix;

    public QueryGetUsersByParameters(Collection<?> criteria, String filterPrefix, PagedRequestBuilder pagedRequestBuilder) {
        this.criteria = criteria;
        this.filterPrefix = filterPrefix;
        setRequestBuilder(pagedRequestBuilder);
        getParser().setDeserializer(LorvevioUserPaged.class);
    }

    @Override
    public String getUrl() {
        return buildQueryUrl("users");
    }

    @Override
    protected void setParams(RestRequest request) {
        super.setParams(request);
        // Example: prefix "number id in " with criteria 1, 2, 3 gives "number id in 1,2,3". Each
        // criterion is joined by its toString, so the prefix must end with its own separator.
        putValue(request.getParameters(), "filter[]", filterPrefix + TextUtils.join(",", criteria));
    }
}
