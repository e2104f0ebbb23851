package app.client.config;

import java.util.Comparator;

/**
 * Orders api domain items by ascending priority, so lower numbers come first, as
 * PriorityComparator does; the sort is stable, so equal priorities keep their server order.
 */
public final class ApiDomainComparator<T> implements Comparator {

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {

        // Integer.compare avoids overflow from subtracting priorities; a non-ClientDomainItem
        // throws ClassCastException.
        return Integer.compare(((ClientDomainItem) obj).getPriority(), ((ClientDomainItem) obj2).getPriority());

    }

}
