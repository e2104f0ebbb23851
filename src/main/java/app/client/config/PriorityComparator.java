/*
 * Orders ClientDomainItems by ascending priority; Integer.compare gives correct signs even for
 * extreme values.
 */
package app.client.config;

import java.util.Comparator;

public final class PriorityComparator<T> implements Comparator {

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {

        return Integer.compare(((ClientDomainItem) obj).getPriority(), ((ClientDomainItem) obj2).getPriority());

    }

}
