/*
 * Part of the backend stand-in (see BackendServer): the account's subscribed TV packages,
 * {"subscriptions":[...]} from the account's entry in the data set.
 */
package com.solvodor.duview.backend;

import org.json.JSONObject;

class SubscriptionsHandler extends Route {

    private final DataSet data;

    SubscriptionsHandler(DataSet data) {
        this.data = data;
    }

    @Override
    void serve(Request request) throws Exception {
        String user = Sessions.userOf(request);
        if (user == null) {
            return;
        }
        for (JSONObject account : data.getAccounts()) {
            if (account.getString("userName").equals(user)) {
                request.reply(200, new JSONObject().put("subscriptions", account.getJSONArray("subscriptions")));
                return;
            }
        }
        request.error(404, "ObjectNotFoundException", "no account " + user);
    }
}
