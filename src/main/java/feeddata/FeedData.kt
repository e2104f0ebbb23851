package feeddata

/** An idle preload still applies when not suspended, still on its page and its token is current. */
fun shouldReload(suspended: Boolean, targetIndex: Int, centerIndex: Int, tokenOk: Boolean): Boolean =
    !suspended && targetIndex == centerIndex && tokenOk
