/*
 * Persistence contract for client domain configuration: the cached domain response with its save
 * time, the seed domain list, and the active base URLs.
 */
package app.client.config;

import java.util.List;

public interface ClientConfigStore {

    long getDomainsSavedAt();

    ClientDomainsResponse loadDomains();

    List<SeedEntry> loadSeedDomains();

    void saveActiveBaseUrl(String str);

    void saveActiveResourceBaseUrl(String str);

    void saveDomains(ClientDomainsResponse clientDomainsResponse);

    void saveSeedDomains(List<SeedEntry> list);

}
