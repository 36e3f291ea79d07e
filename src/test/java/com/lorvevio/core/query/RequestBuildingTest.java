/*
 * Builds REST requests from query objects without sending them and compares address, verb and
 * parameters with what each query class and request builder should produce. build() fills a fresh
 * RestRequest in the order URL, then method, then parameters, and map() makes the expected
 * parameter maps. The settings are initialised first, and the test expects every address to be
 * joined under the API endpoint string it holds.
 */
package com.lorvevio.core.query;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.lorvevio.auth.session.LorvevioSettings;
import com.lorvevio.auth.session.QueryDeleteUser;
import com.lorvevio.auth.session.QuerySignIn;
import com.lorvevio.chat.request.DialogRequestBuilder;
import com.lorvevio.chat.request.MessageUpdateBuilder;
import com.lorvevio.core.RestMethod;
import com.lorvevio.core.request.GenericQueryRule;
import com.lorvevio.core.request.PagedRequestBuilder;
import com.lorvevio.core.request.QueryRule;
import com.lorvevio.core.request.RequestGetBuilder;
import com.lorvevio.core.rest.RestRequest;
import com.lorvevio.users.model.LorvevioUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What a query sends: the address, verb and parameters its class and its request builder give. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestBuildingTest {

    /**
     * Fills the request the way a query does before sending: URL first, then verb, then
     * parameters.
     */
    private static RestRequest build(JsonQuery<?> query) {
        RestRequest request = new RestRequest();
        request.setUrl(query.getUrl());
        query.setMethod(request);
        query.setParams(request);
        return request;
    }

    /**
     * Takes alternating keys and values, so it expects an even number of arguments with a String
     * at every even index.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void queriesAndBuildersMakeTheRequest() throws Exception {
        // Initialised first because the queries build their addresses from the SDK's settings.
        LorvevioSettings.getInstance().init(RuntimeEnvironment.getApplication(), "YOUR_APP_ID", "YOUR_AUTH_KEY", "YOUR_AUTH_SECRET");
        String api = "https://api.lorvevio.example";

        // sign-in by login, and by email when there is no login
        RestRequest byLogin = build(new QuerySignIn(new LorvevioUser("staff1", "pw")));
        assertEquals(api + "/login", byLogin.getUrl());
        assertEquals(RestMethod.POST, byLogin.getMethod());
        // The parameter keys carry the user[...] form and the values as given.
        assertEquals(map("user[login]", "staff1", "user[password]", "pw"), byLogin.getParameters());
        LorvevioUser byEmailUser = new LorvevioUser();
        byEmailUser.setEmail("staff1@hotel.example");
        byEmailUser.setPassword("pw");
        // No login is set, so user[email] is sent in place of user[login].
        assertEquals(map("user[email]", "staff1@hotel.example", "user[password]", "pw"), build(new QuerySignIn(byEmailUser)).getParameters());

        // path parts joined under the API endpoint
        LorvevioUser external = new LorvevioUser();
        external.setExternalId("ext-7");
        RestRequest delete = build(new QueryDeleteUser(external, QueryDeleteUser.BY_EXTERNAL_USER_ID));
        // With BY_EXTERNAL_USER_ID the external id becomes the last path part.
        assertEquals(api + "/users/external/ext-7", delete.getUrl());
        assertEquals(RestMethod.DELETE, delete.getMethod());

        // a page and the caller's bundle become parameters; the query string is form-encoded
        PagedQuery<LorvevioUser> page = new PagedQuery<>();
        page.setRequestBuilder(new PagedRequestBuilder(2, 5));
        Bundle bundle = new Bundle();
        bundle.putString("order", "asc id");
        page.setBundle(bundle);
        RestRequest pageRequest = build(page);
        // Page numbers become strings, and the bundle's entries are merged in beside them.
        assertEquals(map("page", "2", "per_page", "5", "order", "asc id"), pageRequest.getParameters());
        // Form encoding turns the space into '+', and the pairs keep the order page, per_page,
        // order.
        assertEquals("page=2&per_page=5&order=asc+id", pageRequest.getParamsString());

        // read rules are field[operator]; a list query never sends count
        IgnoredCountParameterQuery<Void> list = new IgnoredCountParameterQuery<>();
        list.setRequestBuilder(new RequestGetBuilder() {
            {
                // The count rule has an empty operator; the list query drops it, while created_at
                // with gt becomes created_at[gt].
                addRule("count", "", 1);
                addRule("created_at", "gt", 1700000000);
            }
        });
        assertEquals(map("created_at[gt]", "1700000000"), build(list).getParameters());

        // update rules are operator[field][]; plain rules are the bare field
        DialogRequestBuilder dialog = new DialogRequestBuilder();
        // Each added or removed id becomes a rule of its own, so two added users give two entries.
        dialog.addUsers(3, 5);
        dialog.removeUsers(7);
        List<String> update = new ArrayList<>();
        for (GenericQueryRule rule : dialog.getRules()) {
            // Cast to QueryRule for the update form of the key; the value comes from the generic
            // rule.
            update.add(((QueryRule) rule).getRulesAsRequestParamUpdateQuery() + "=" + rule.getRuleAsRequestValue());
        }
        assertEquals(Arrays.asList("push_all[occupants_ids][]=3", "push_all[occupants_ids][]=5",
                "pull_all[occupants_ids][]=7"), update);
        Map<String, Object> message = new HashMap<>();
        // markRead adds read=1 and updateText adds the message text, both written into the
        // caller's map.
        new MessageUpdateBuilder().markRead().updateText("hi").fillParametersMap(message);
        assertEquals(map("read", "1", "message", "hi"), message);
    }
}
