/*
 * Reads status codes out of feed JSON. For rooms of kind show, parseShowStatus maps show_status or
 * showStatus onto 0, 2 or -1. Otherwise it tries, in order, the two top-level ticket-status keys,
 * a status inside a ticket given as an object or as JSON text, and the ticket's is_ticket flag. If
 * none of these settles it, it falls back to -1 or 0 depending on which keys are present.
 * optIntInRange does the lenient number parsing shared by these steps.
 */
package app.feed;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;


import org.json.JSONObject;

public final class RoomJsonKt {
    // Reads an int (number or numeric string) and accepts it only in the range 0..3.
    public static final Integer optIntInRange(JSONObject json, String key) {
        Object value;
        // A missing key and an explicit JSON null both give null.
        if (json.has(key) && !json.isNull(key)) {
            Object opt = json.opt(key);
            if (opt instanceof Number) {
                // Non-integer numbers are truncated by intValue, so 2.9 becomes 2 and is accepted.
                value = Integer.valueOf(((Number) opt).intValue());
            } else if (opt instanceof String) {
                // Strings are trimmed first, so " 3 " reads as 3, while "3.0" or "abc" give null.
                value = StringsKt.toIntOrNull(StringsKt.trim((String) opt).toString());
            } else {
                value = null;
            }
            if (value != null && ((Number) value).intValue() >= 0 && ((Number) value).intValue() < 4) {
                return (Integer) value;
            }
        }
        return null;
    }

    public static final int parseShowStatus(JSONObject json) {
        Object result;
        Intrinsics.checkNotNullParameter(json, "<this>");
        // The kind comes from live_kind and falls back to liveKind. optString gives "" when both
        // are missing, and that case takes the ticket branch.
        if (Intrinsics.areEqual(json.optString("live_kind", json.optString("liveKind")), "show")) {
            String key = "showStatus";
            // show_status wins over showStatus when both exist. If neither exists, opt returns
            // null and the result is -1.
            if (json.has("show_status")) {
                key = "show_status";
            }
            Object rawStatus = json.opt(key);
            Integer status = null;
            if (rawStatus instanceof Number) {
                status = Integer.valueOf(((Number) rawStatus).intValue());
            } else if (rawStatus instanceof String) {
                status = StringsKt.toIntOrNull(StringsKt.trim((String) rawStatus).toString());
            }
            // 2 stays 2; 0, 1, 3 and 4 become 0; anything else is -1
            if (status == null || status.intValue() != 2) {
                if (status == null || status.intValue() != 0) {
                    if (status == null || status.intValue() != 1) {
                        if (status != null) {
                            if (status.intValue() != 3) {
                                if (status != null) {
                                    if (status.intValue() != 4) {
                                        return -1;
                                    }
                                } else {
                                    return -1;
                                }
                            }
                        } else {
                            return -1;
                        }
                    }
                    return 0;
                }
                return 0;
            }
            return 2;
        }
        String[] keys = {"ticket_show_status", "ticketShowStatus"};
        // Only a value in 0..3 ends the search here. Out-of-range or unreadable values fall
        // through to the ticket: for example, ticket_show_status 5 with ticket {"status":"1"}
        // returns 1.
        for (int i = 0; i < 2; i++) {
            Integer value = optIntInRange(json, keys[i]);
            if (value != null) {
                return value.intValue();
            }
        }
        // The ticket may come as an object or as a JSON string
        Object rawTicket = json.opt("ticket");
        JSONObject ticket = null;
        if (rawTicket instanceof JSONObject) {
            ticket = (JSONObject) rawTicket;
        } else if (rawTicket instanceof String) {
            String ticketText = null;
            if (!StringsKt.isBlank((String) rawTicket)) {
                ticketText = (String) rawTicket;
            }
            if (ticketText != null) {
                try {
                    // Text that is not a JSON object leaves ticket null instead of throwing.
                    result = new JSONObject(ticketText);
                } catch (Throwable th) {
                    result = th;
                }
                if (!(result instanceof Throwable)) {
                    ticket = (JSONObject) result;
                }
            }
        }
        if (ticket != null) {
            Integer ticketStatus = optIntInRange(ticket, "status");
            if (ticketStatus != null) {
                return ticketStatus.intValue();
            }
        }
        // is_ticket defaults to true here, so only an explicit false gives 0.
        if (ticket != null && ticket.has("is_ticket") && !ticket.optBoolean("is_ticket", true)) {
            return 0;
        }
        // Reaching this point with either status key present means its value was out of range or
        // unreadable, so the result is -1.
        for (int i = 0; i < 2; i++) {
            String statusKey = keys[i];
            if (json.has(statusKey) && !json.isNull(statusKey)) {
                return -1;
            }
        }
        // With no ticket field, or a null one, the status is 0; for example, {} returns 0. A
        // ticket that is present but blank, unparsable or without usable fields gives -1.
        if (!json.has("ticket") || json.isNull("ticket")) {
            return 0;
        }
        return -1;
    }
}
