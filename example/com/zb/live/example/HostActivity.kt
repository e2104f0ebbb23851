package com.zb.live.example

import android.app.Activity
import android.os.Bundle
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveSDK

/**
 * The example host app's screen: it starts the SDK with the app's credentials and the seed domain it
 * is given, then opens the live container. That is all a host does.
 */
class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = LiveConfig(
            appId = "app-demo-01",
            hostUid = "host-1001",
            appSecret = "s3cret-demo-01",
            debuggable = false,
            seedDomain = intent.getStringExtra(EXTRA_SEED_DOMAIN),
        )
        // open is called as soon as initialize returns, without waiting for its callback to report
        // success.
        LiveSDK.initialize(this, config) { success, error -> println("host: initialize success=$success error=$error") }
        LiveSDK.open(this)
    }

    companion object {
        /**
         * The intent extra the start run fills with the backend's first base URL, which becomes
         * the seed domain.
         */
        const val EXTRA_SEED_DOMAIN = "seedDomain"
    }
}
