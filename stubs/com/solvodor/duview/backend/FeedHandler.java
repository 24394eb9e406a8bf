/*
 * Part of the backend stand-in (see BackendServer): a feed over a list of entries, answering the
 * feed queries the app sends. byId ("a|b"), byCategories (groups joined by ',' must all match;
 * "a|b" within a group is either; "scheme:name" or a bare name, a parent category takes its
 * children), byCustomValue ("{field}{value}", "{field}{~max}", "{field}{min~}", "{field}{a~b}"),
 * q (text in title or description), sort ("field", "field|desc", ":customField", joined by ','),
 * range ("first-last", from 1), fields (keeps only those keys). totalResults (all the matching
 * entries) comes with every page: the channel and category loaders read their pages up to it without
 * asking for count. schema, form and count are accepted as the app sends them.
 */
package com.solvodor.duview.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

class FeedHandler extends Route {

    private final Supplier<List<JSONObject>> entries;

    FeedHandler(Supplier<List<JSONObject>> entries) {
        this.entries = entries;
    }

    @Override
    void serve(Request request) throws Exception {
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject entry : entries.get()) {
            if (matchesIds(entry, request.param("byId"))
                    && matchesCategories(entry, request.param("byCategories"))
                    && matchesCustomValue(entry, request.param("byCustomValue"))
                    && matchesField(entry, "added", request.param("byAdded"))
                    && matchesField(entry, "scheme", request.param("byScheme"))
                    && startsWith(entry, "fullTitle", request.param("byfullTitlePrefix"))
                    && startsWith(entry, "fullTitle", request.param("byFullTitlePrefix"))
                    && matchesText(entry, request.param("q"))) {
                selected.add(entry);
            }
        }
        if (request.param("sort") != null) {
            selected.sort(comparator(request.param("sort")));
        }
        int first = 1;
        int last = Integer.MAX_VALUE;
        String range = request.param("range");
        if (range != null) {
            String[] ends = range.split("-", -1);
            try {
                first = Math.max(1, ends[0].isEmpty() ? 1 : Integer.parseInt(ends[0].trim()));
                last = ends.length < 2 || ends[1].isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(ends[1].trim());
            } catch (NumberFormatException e) {
                throw new Request.BadRequest("range must be first-last: " + range);
            }
        }
        JSONArray page = new JSONArray();
        for (int i = first; i <= last && i <= selected.size(); i++) {
            page.put(project(selected.get(i - 1), request.param("fields")));
        }
        JSONObject reply = new JSONObject();
        reply.put("startIndex", first);
        reply.put("itemsPerPage", page.length());
        reply.put("entryCount", page.length());
        reply.put("totalResults", selected.size());
        reply.put("entries", page);
        request.reply(200, reply);
    }

    private static boolean matchesIds(JSONObject entry, String ids) {
        if (ids == null) {
            return true;
        }
        String id = entry.optString("id");
        for (String wanted : ids.split("\\|")) {
            if (wanted.equals(id) || id.endsWith("/" + wanted)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesCategories(JSONObject entry, String query) {
        if (query == null || query.isEmpty()) {
            return true;
        }
        for (String group : query.split(",")) {
            boolean any = false;
            for (String term : group.split("\\|")) {
                any |= hasCategory(entry, term.trim());
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasCategory(JSONObject entry, String term) {
        JSONArray categories = entry.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            String name = category.optString("name");
            String full = category.optString("scheme") + ":" + name;
            if (within(name, term) || within(full, term)) {
                return true;
            }
        }
        return false;
    }

    private static boolean within(String category, String term) {
        return category.equalsIgnoreCase(term) || category.toLowerCase().startsWith(term.toLowerCase() + "/");
    }

    static boolean matchesCustomValue(JSONObject entry, String query) throws Request.BadRequest {
        if (query == null) {
            return true;
        }
        if (!query.matches("\\{[^}]+\\}\\{[^}]*\\}")) {
            throw new Request.BadRequest("byCustomValue must be {field}{value}: " + query);
        }
        int split = query.indexOf("}{");
        String field = customKey(entry, query.substring(1, split));
        String wanted = query.substring(split + 2, query.length() - 1);
        Object value = field != null ? entry.opt(field) : null;
        for (String alternative : wanted.split("\\|")) {
            if (value != null && matchesValue(value, alternative)) {
                return true;
            }
        }
        return false;
    }

    /** The field's value matches wanted (a value, "a|b" or a range "min~max"), or nothing is wanted. */
    private static boolean matchesField(JSONObject entry, String field, String wanted) throws Request.BadRequest {
        return wanted == null || matchesCustomValue(entry, "{" + field + "}{" + wanted + "}");
    }

    private static boolean startsWith(JSONObject entry, String field, String prefix) {
        String key = prefix == null ? null : customKey(entry, field);
        return prefix == null || (key != null && entry.optString(key).startsWith(prefix));
    }

    private static boolean matchesValue(Object value, String wanted) throws Request.BadRequest {
        int tilde = wanted.indexOf('~');
        if (tilde < 0) {
            return String.valueOf(value).equals(wanted);
        }
        try {
            double number = Double.parseDouble(String.valueOf(value));
            String low = wanted.substring(0, tilde);
            String high = wanted.substring(tilde + 1);
            return (low.isEmpty() || number >= bound(low))
                    && (high.isEmpty() || number <= bound(high));
        } catch (NumberFormatException | java.text.ParseException e) {
            throw new Request.BadRequest("range value must be numeric or a date and time: " + wanted);
        }
    }

    /** A range end: a number, or a local "yyyy-MM-dd'T'HH:mm:ss" as milliseconds (byAdded). */
    private static double bound(String end) throws java.text.ParseException {
        if (!end.contains("T")) {
            return Double.parseDouble(end);
        }
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
        format.setLenient(false);
        return format.parse(end).getTime();
    }

    /** The entry's key for a field given as "name", ":name" or "namespace$name". */
    private static String customKey(JSONObject entry, String field) {
        String name = field.startsWith(":") ? field.substring(1) : field;
        if (entry.has(name)) {
            return name;
        }
        for (java.util.Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.endsWith("$" + name)) {
                return key;
            }
        }
        return null;
    }

    private static boolean matchesText(JSONObject entry, String text) {
        if (text == null || text.isEmpty()) {
            return true;
        }
        String wanted = text.toLowerCase();
        return entry.optString("title").toLowerCase().contains(wanted)
                || entry.optString("description").toLowerCase().contains(wanted);
    }

    private static Comparator<JSONObject> comparator(String sort) {
        Comparator<JSONObject> order = null;
        for (String part : sort.split(",")) {
            String[] fieldAndWay = part.split("\\|");
            String field = fieldAndWay[0].trim();
            Comparator<JSONObject> next = (a, b) -> compare(a.opt(keyOf(a, field)), b.opt(keyOf(b, field)));
            if (fieldAndWay.length > 1 && "desc".equalsIgnoreCase(fieldAndWay[1].trim())) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        return order;
    }

    private static String keyOf(JSONObject entry, String field) {
        String key = customKey(entry, field);
        return key != null ? key : field;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    private static JSONObject project(JSONObject entry, String fields) throws JSONException {
        if (fields == null || fields.isEmpty()) {
            return entry;
        }
        JSONObject projected = new JSONObject();
        for (String field : fields.split(",")) {
            String key = keyOf(entry, field.trim());
            if (entry.has(key)) {
                projected.put(key, entry.get(key));
            }
        }
        return projected;
    }
}
