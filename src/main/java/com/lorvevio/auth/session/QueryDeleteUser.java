/*
 * Sends a DELETE for a user, addressed by external id or by numeric id, and drops the stored
 * session parameters when the deleted user is the current session's user.
 */
package com.lorvevio.auth.session;

import com.lorvevio.core.RestMethod;
import com.lorvevio.core.query.JsonQuery;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioUser;

public class QueryDeleteUser extends JsonQuery<Void> {

    public static final int BY_EXTERNAL_USER_ID = 0;
    private LorvevioUser user;

    public QueryDeleteUser() {
        super();
        this.user = new LorvevioUser();
        // The no-argument form targets the user of the current session; with no session parameters
        // the id is not set here.
        if (LorvevioSessionManager.getInstance().getSessionParameters() != null) {
            user.setId(LorvevioSessionManager.getInstance().getSessionParameters().getUserId());
        }
    }

    private Integer filterType;

    public QueryDeleteUser(LorvevioUser user, Integer filterType) {
        this.user = user;
        this.filterType = filterType;
    }


    @Override
    protected void doneSuccess() {

        if (LorvevioSessionManager.getInstance().getSessionParameters() != null) {
            // Session parameters are removed only when the deleted user's id matches the session
            // user id; deleting another user leaves them in place.
            if (user.getId() != null && LorvevioSessionManager.getInstance().getSessionParameters().getUserId() == (user.getId())) {
                LorvevioSessionManager.getInstance().deleteSessionParameters();
            }
        }
    }

    @Override
    public String getUrl() {
        // A filterType of BY_EXTERNAL_USER_ID (0) selects the segments users, external and the
        // external id; any other value or null falls back to users and the numeric id, e.g.
        // filterType 1 with id 42 gives users and 42.
        if (filterType != null) {
            if (filterType == BY_EXTERNAL_USER_ID) {
                return buildQueryUrl("users", "external", user.getExternalId());
            } else {
                return buildQueryUrl("users", user.getId());
            }
        }
        return buildQueryUrl("users", user.getId());
    }

    /**
     * sets method in {@link RestRequest} to DELETE.
     *
     * @param restRequest reference to request that should be prepared
     */
    @Override
    protected void setMethod(RestRequest restRequest) {
        restRequest.setMethod(RestMethod.DELETE);
    }
}
