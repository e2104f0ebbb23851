/*
 * Implements ClientConfigStore on one private SharedPreferences file, storing the domain response
 * and the seed list as JSON strings. Saves go through edit().apply(), which updates the in-memory
 * preferences at once and writes to disk in the background. Loads parse those strings back and
 * fall back to null or an empty list when a value is absent or unreadable. saveDomains also
 * records the revision and the wall-clock save time that getDomainsSavedAt returns.
 */
package app.client.config;

import kotlin.Result;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SharedPrefsClientConfigStore implements ClientConfigStore {

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {

            this();

        }

        public Companion() {

        }

    }

    public static final Companion Companion = new Companion(null);

    private static final String KEY_ACTIVE_BASE_URL = "client.active_base_url";

    private static final String KEY_ACTIVE_RESOURCE_BASE_URL = "client.active_resource_base_url";

    private static final String KEY_DOMAINS_JSON = "client.domains_json";

    private static final String KEY_DOMAINS_REVISION = "client.domains_revision";

    private static final String KEY_DOMAINS_SAVED_AT = "client.domains_saved_at";

    private static final String KEY_SEED_DOMAINS = "client.seed_domains";

    public final SharedPreferences prefs;

    public SharedPrefsClientConfigStore(Context context) {

        Intrinsics.checkNotNullParameter(context, "context");

        // Using the application context means the store does not hold on to the context it was
        // given; mode 0 is MODE_PRIVATE.
        this.prefs = context.getApplicationContext().getSharedPreferences("live_sdk_client_config", 0);

    }

    @Override // app.client.config.ClientConfigStore
    public ClientDomainsResponse loadDomains() {

        Object obj;

        String string = this.prefs.getString(KEY_DOMAINS_JSON, null);

        if (string == null) {

            return null;

        }

        try {

            Result.Companion companion = Result.Companion;

            obj = ClientDomainsResponse.Companion.fromJson(new JSONObject(string));

        } catch (Throwable th) {

            Result.Companion companion2 = Result.Companion;

            obj = null;

        }

        return (ClientDomainsResponse) obj;

    }

    @Override // app.client.config.ClientConfigStore
    public long getDomainsSavedAt() {

        // Stays 0 until saveDomains has run; after that it holds System.currentTimeMillis from the
        // most recent save.
        return this.prefs.getLong(KEY_DOMAINS_SAVED_AT, 0L);

    }

    @Override // app.client.config.ClientConfigStore
    public List<SeedEntry> loadSeedDomains() {

        Object obj;

        try {

            Result.Companion companion = Result.Companion;

            String string = this.prefs.getString(KEY_SEED_DOMAINS, null);

            if (string == null) {

                string = "[]";

            }

            JSONArray jSONArray = new JSONArray(string);

            Iterable indices = RangesKt.until(0, jSONArray.length());

            Collection collection = new ArrayList();

            Iterator it = indices.iterator();

            while (it.hasNext()) {

                JSONObject jSONObjectOptJSONObject = jSONArray.optJSONObject(((IntIterator) it).nextInt());

                SeedEntry seed = jSONObjectOptJSONObject != null ? SeedEntry.Companion.fromJson(jSONObjectOptJSONObject) : null;

                if (seed != null) {

                    collection.add(seed);

                }

            }

            obj = collection;

        } catch (Throwable th) {

            Result.Companion companion2 = Result.Companion;

            obj = null;

        }

        return obj == null ? CollectionsKt.emptyList() : (List) obj;

    }

    @Override // app.client.config.ClientConfigStore
    public void saveActiveBaseUrl(String str) {

        this.prefs.edit().putString(KEY_ACTIVE_BASE_URL, str != null ? StringsKt.trimEnd(str, '/') : null).apply();

    }

    @Override // app.client.config.ClientConfigStore
    public void saveActiveResourceBaseUrl(String str) {

        this.prefs.edit().putString(KEY_ACTIVE_RESOURCE_BASE_URL, str != null ? StringsKt.trimEnd(str, '/') : null).apply();

    }

    @Override // app.client.config.ClientConfigStore
    public void saveDomains(ClientDomainsResponse response) {

        Intrinsics.checkNotNullParameter(response, "response");

        // The JSON, revision and save time go through one editor, so they are applied together.
        this.prefs.edit().putString(KEY_DOMAINS_JSON, response.toJson().toString()).putLong(KEY_DOMAINS_REVISION, response.getRevision()).putLong(KEY_DOMAINS_SAVED_AT, System.currentTimeMillis()).apply();

    }

    @Override // app.client.config.ClientConfigStore
    public void saveSeedDomains(List<SeedEntry> list) {

        Intrinsics.checkNotNullParameter(list, "seeds");

        JSONArray jSONArray = new JSONArray();

        Iterator<SeedEntry> it = list.iterator();

        // If any toJson fails, nothing is written and the previously saved list stays in place.
        try {

            while (it.hasNext()) {

                jSONArray.put(it.next().toJson());

            }

        } catch (JSONException e) {

            throw sneakyThrow(e);

        }

        this.prefs.edit().putString(KEY_SEED_DOMAINS, jSONArray.toString()).apply();

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {

        throw (T) thrown;

    }

}
