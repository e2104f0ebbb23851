/*
 * Sends each new resource base URL as a "resource_domain" event.
 */
package app.bridge

internal object ResourceDomainUpdater : (String) -> Unit {
    override fun invoke(baseUrl: String) {
        SdkRuntime.dispatchEvent("resource_domain", mapOf("resourceBaseUrl" to baseUrl))
    }
}
