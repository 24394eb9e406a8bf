/*
 * Part of the backend stand-in (see BackendServer): the parental services of each account (check
 * the PIN, change it, get and set the parental level), under /parental. The account is the one of
 * the request's sign-in token (Sessions); a wrong PIN is refused with a 403.
 */
package com.solvodor.duview.backend;

import org.json.JSONObject;

class ParentalHandler extends Route {

    private final DataSet data;

    ParentalHandler(DataSet data) {
        this.data = data;
    }

    @Override
    void serve(Request request) throws Exception {
        String user = Sessions.userOf(request);
        if (user == null) {
            return;
        }
        JSONObject account = null;
        for (JSONObject candidate : data.getAccounts()) {
            if (candidate.getString("userName").equals(user)) {
                account = candidate;
            }
        }
        String path = request.exchange.getRequestURI().getPath();
        if (path.endsWith("/level")) {
            request.reply(200, new JSONObject().put("parentalLevel", account.getInt("parentalLevel")));
            return;
        }
        String pin = path.endsWith("/changePin") ? request.param("currentParentalPinCode") : request.param("parentalPinCode");
        if (!account.getString("parentalPin").equals(pin)) {
            request.error(403, "InvalidPinException", "wrong parental PIN");
            return;
        }
        if (path.endsWith("/changePin")) {
            String newPin = request.param("newParentalPinCode");
            if (newPin == null || !newPin.matches("\\d{4}")) {
                throw new Request.BadRequest("the PIN has four digits");
            }
            account.put("parentalPin", newPin);
        } else if (path.endsWith("/setLevel")) {
            try {
                account.put("parentalLevel", Integer.parseInt(request.param("parentalLevel")));
            } catch (NumberFormatException e) {
                throw new Request.BadRequest("no parental level");
            }
        }
        request.reply(200, new JSONObject().put("responseCode", 200).put("value", "OK"));
    }
}
