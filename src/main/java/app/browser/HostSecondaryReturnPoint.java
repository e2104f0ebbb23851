package app.browser;

import kotlin.jvm.internal.Intrinsics;

/**
 * Return point for a secondary web page: its history index, URL and page.
 */
public final class HostSecondaryReturnPoint {

    public final int historyIndex;
    public final String url;
    public final String page;

    public HostSecondaryReturnPoint(int historyIndex, String url, String page) {
        this.historyIndex = historyIndex;
        this.url = url;
        this.page = page;
    }

    public int getHistoryIndex() {
        return historyIndex;
    }

    public String getUrl() {
        return url;
    }

    public String getPage() {
        return page;
    }

    /**
     * Offset from the current history index back to this point (zero or negative), or null when
     * this point has no valid index, lies ahead of the current index or the URL differs.
     */
    public Integer distanceTo(int currentIndex, String currentUrl) {
        // A negative index marks an unusable point; a current index below it means history was
        // popped past it.
        if (historyIndex < 0 || currentIndex < historyIndex || !Intrinsics.areEqual(currentUrl, url)) {
            return null;
        }
        // For example, point index 2 and current index 5 give -3, a value suited to going back
        // three entries.
        return historyIndex - currentIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HostSecondaryReturnPoint)) return false;
        HostSecondaryReturnPoint that = (HostSecondaryReturnPoint) other;
        // All three fields take part in equality, so points with the same URL on different pages
        // differ.
        if (historyIndex != that.historyIndex) return false;
        if (!Intrinsics.areEqual(url, that.url)) return false;
        return Intrinsics.areEqual(page, that.page);
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(historyIndex);
        // Assumes url and page are non-null, while equals compares them null-safely; a null here
        // throws.
        result = 31 * result + url.hashCode();
        result = 31 * result + page.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "HostSecondaryReturnPoint(historyIndex=" + historyIndex + ", url=" + url + ", page=" + page + ")";
    }
}
