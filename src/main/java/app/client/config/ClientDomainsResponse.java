/*
 * Holds one domain-list response and splits it into per-kind views. fromJson turns the JSON object
 * into an immutable value whose domains are ClientDomainItems. getApiDomains, getResourceDomains
 * and getWebsocketDomains each filter that list by type and non-blank base URL, then return a
 * newly sorted list, leaving domains as it was. toJson writes the same keys fromJson reads, which
 * lets SharedPrefsClientConfigStore store a response as a string and rebuild it later.
 */
package app.client.config;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClientDomainsResponse {

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {

            this();

        }

        public Companion() {

        }

        /**
         * Each missing number defaults to 0. A domains key that is missing or not an array yields
         * an empty list.
         */
        public final ClientDomainsResponse fromJson(JSONObject json) {

            Intrinsics.checkNotNullParameter(json, "json");

            JSONArray jSONArray = json.optJSONArray("domains");

            if (jSONArray == null) {

                jSONArray = new JSONArray();

            }

            Collection arrayList = new ArrayList(jSONArray.length());

            int length = jSONArray.length();

            for (int i = 0; i < length; i++) {

                // Entries that are not JSON objects make optJSONObject return null and are
                // dropped, so the list can be shorter than the array.
                JSONObject jSONObjectOptJSONObject = jSONArray.optJSONObject(i);

                if (jSONObjectOptJSONObject != null) {

                    arrayList.add(ClientDomainItem.Companion.fromJson(jSONObjectOptJSONObject));

                }

            }

            return new ClientDomainsResponse(json.optLong("revision", 0L), json.optLong("server_time", 0L), (List) arrayList, json.optLong("expires_at", 0L));

        }

    }

    public static final Companion Companion = new Companion(null);

    // Kotlin callers name the companion's methods on the class.
    public static ClientDomainsResponse fromJson(JSONObject json) {

        return Companion.fromJson(json);

    }

    public final long revision;

    public final long serverTime;

    public final List<ClientDomainItem> domains;

    public final long expiresAt;

    public ClientDomainsResponse(long revision, long serverTime, List<ClientDomainItem> domains, long expiresAt) {

        Intrinsics.checkNotNullParameter(domains, "domains");

        this.revision = revision;

        this.serverTime = serverTime;

        this.domains = domains;

        this.expiresAt = expiresAt;

    }

    /**
     * Fills the copy arguments from a bitmask: bit 1 keeps revision, 2 keeps serverTime, 4 keeps
     * domains and 8 keeps expiresAt from the source. Example: mask 5 keeps revision and domains
     * and takes the passed serverTime and expiresAt.
     */
    public static ClientDomainsResponse copy$default(ClientDomainsResponse clientDomainsResponse, long revision, long serverTime, List list, long expiresAt, int i, Object obj) {

        if ((i & 1) != 0) {

            revision = clientDomainsResponse.revision;

        }

        if ((i & 2) != 0) {

            serverTime = clientDomainsResponse.serverTime;

        }

        if ((i & 4) != 0) {

            list = clientDomainsResponse.domains;

        }

        if ((i & 8) != 0) {

            expiresAt = clientDomainsResponse.expiresAt;

        }

        return clientDomainsResponse.copy(revision, serverTime, list, expiresAt);

    }

    /**
     * Keeps items whose type is api in any letter case and whose base URL is not blank, then
     * returns them as a new list sorted by ApiDomainComparator.
     */
    public final List<ClientDomainItem> getApiDomains() {

        Iterable iterable = this.domains;

        Collection arrayList = new ArrayList();

        Iterator it = iterable.iterator();

        while (true) {

            // Reset to true for each element; only a matching item clears it, so every other item
            // is skipped.
            boolean excluded = true;

            if (!it.hasNext()) {

                break;

            }

            Object next = it.next();

            ClientDomainItem clientDomainItem = (ClientDomainItem) next;

            if (StringsKt.equals(clientDomainItem.getType(), "api", true) && !StringsKt.isBlank(clientDomainItem.getBaseUrl())) {

                excluded = false;

            }

            if (!excluded) {

                arrayList.add(next);

            }

        }

        return CollectionsKt.sortedWith((List) arrayList, new ApiDomainComparator<>());

    }

    public final List<ClientDomainItem> getDomains() {

        return this.domains;

    }

    public final long getExpiresAt() {

        return this.expiresAt;

    }

    public final long getRevision() {

        return this.revision;

    }

    /**
     * Same filter as getApiDomains but for type resource, sorted by ResourceDomainComparator.
     */
    public final List<ClientDomainItem> getResourceDomains() {

        Iterable iterable = this.domains;

        Collection arrayList = new ArrayList();

        Iterator it = iterable.iterator();

        while (true) {

            boolean excluded = true;

            if (!it.hasNext()) {

                break;

            }

            Object next = it.next();

            ClientDomainItem clientDomainItem = (ClientDomainItem) next;

            if (StringsKt.equals(clientDomainItem.getType(), "resource", true) && !StringsKt.isBlank(clientDomainItem.getBaseUrl())) {

                excluded = false;

            }

            if (!excluded) {

                arrayList.add(next);

            }

        }

        return CollectionsKt.sortedWith((List) arrayList, new ResourceDomainComparator<>());

    }

    public final List<ClientDomainItem> getWebsocketDomains() {

        Iterable iterable = this.domains;

        Collection arrayList = new ArrayList();

        Iterator it = iterable.iterator();

        while (true) {

            boolean excluded = true;

            if (!it.hasNext()) {

                break;

            }

            Object next = it.next();

            ClientDomainItem clientDomainItem = (ClientDomainItem) next;

            if (StringsKt.equals(clientDomainItem.getType(), "websocket", true) && !StringsKt.isBlank(clientDomainItem.getBaseUrl())) {

                excluded = false;

            }

            if (!excluded) {

                arrayList.add(next);

            }

        }

        // PriorityComparator puts lower priority numbers first. sortedWith is stable, so websocket
        // items with equal priority keep their order from domains.
        return CollectionsKt.sortedWith((List) arrayList, new PriorityComparator<>());

    }

    /**
     * Writes every domain, including those the typed getters filter out, so a round trip through
     * fromJson keeps the full list.
     */
    public final JSONObject toJson() {

        try {

            JSONArray jSONArray = new JSONArray();

            Iterator<ClientDomainItem> it = this.domains.iterator();

            while (it.hasNext()) {

                jSONArray.put(it.next().toJson());

            }

            JSONObject jSONObjectPut = new JSONObject().put("revision", this.revision).put("server_time", this.serverTime).put("domains", jSONArray).put("expires_at", this.expiresAt);

            Intrinsics.checkNotNullExpressionValue(jSONObjectPut, "put(...)");

            return jSONObjectPut;

        } catch (Throwable th) {

            // JSONObject.put declares JSONException. The caught throwable is rethrown unchanged,
            // and the returned value is never reached.
            throw sneakyThrow(th);

        }

    }

    public String toString() {

        return "ClientDomainsResponse(revision=" + this.revision + ", serverTime=" + this.serverTime + ", domains=" + this.domains + ", expiresAt=" + this.expiresAt + ")";

    }

    public int hashCode() {

        // Uses all four fields, consistent with equals; the list part relies on element-wise
        // ClientDomainItem hashing.
        return (((((Long.hashCode(this.revision) * 31) + Long.hashCode(this.serverTime)) * 31) + this.domains.hashCode()) * 31) + Long.hashCode(this.expiresAt);

    }

    public boolean equals(Object other) {

        if (this == other) {

            return true;

        }

        if (!(other instanceof ClientDomainsResponse)) {

            return false;

        }

        ClientDomainsResponse clientDomainsResponse = (ClientDomainsResponse) other;

        if (this.revision != clientDomainsResponse.revision) {

            return false;

        }

        if (this.serverTime != clientDomainsResponse.serverTime) {

            return false;

        }

        if (!Intrinsics.areEqual(this.domains, clientDomainsResponse.domains)) {

            return false;

        }

        return this.expiresAt == clientDomainsResponse.expiresAt;

    }

    /**
     * Returns a new instance, but the domains list passed in is stored as is and not copied.
     */
    public final ClientDomainsResponse copy(long revision, long serverTime, List<ClientDomainItem> domains, long expiresAt) {

        Intrinsics.checkNotNullParameter(domains, "domains");

        return new ClientDomainsResponse(revision, serverTime, domains, expiresAt);

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {

        // The cast to T is unchecked and erased, so the original throwable, checked or not, leaves
        // the method unchanged. The RuntimeException return type only lets callers write throw in
        // front of the call.
        throw (T) thrown;

    }

}
