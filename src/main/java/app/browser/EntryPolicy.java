package app.browser;

/**
 * Page-entry decision based on the initial-load state, embed mode and entry page.
 */
public final class EntryPolicy {

    public static final EntryPolicy instance = new EntryPolicy();

    /**
     * True only when all three hold:
     * <ul>
     *   <li>the initial load has not been consumed yet</li>
     *   <li>embedMode = TOP_TABS</li>
     *   <li>entry page = HOME</li>
     * </ul>
     */
    public boolean isHomeWithTopTabs(
        boolean initialLoadConsumed,
        EmbedMode embedMode,
        ContainerPage entryPage
    ) {
        // Once the initial load is consumed, this stays false for every later entry, even on HOME
        // with top tabs.
        return !initialLoadConsumed
            && embedMode == EmbedMode.TOP_TABS
            && entryPage == ContainerPage.HOME;
    }
}
