package app.browser

/** Page the container opens on; [page] is its name in the H5 front-end. */
enum class ContainerPage(val page: String) {
    /**
     * The page strings must match the H5 front-end's page names exactly.
     */
    HOME("home"),
    RECHARGE("recharge"),
}
