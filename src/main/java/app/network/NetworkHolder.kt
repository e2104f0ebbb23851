package app.network

/** Immutable snapshot of one value (the default network seen last); null when there is none. */
internal class NetworkHolder<T>(val value: T?)
