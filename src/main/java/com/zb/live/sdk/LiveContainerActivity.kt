/*
 * Hosts the live container fragment full screen in its own activity. createIntent stores theme,
 * page and navigation mode as enum names, and onCreate reads them back with valueOf, so all three
 * extras must be present. The fragment is built only on first creation. After recreation the
 * fragment manager restores it under FRAGMENT_TAG, which container() looks up.
 */
package com.zb.live.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.bridge.NavigationMode
import app.browser.BackPressHandler
import app.browser.ContainerPage
import app.chrome.SystemBarStyler

/** Hosts [LiveContainerFragment] full screen; back goes to the container first. */
class LiveContainerActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bars are styled dark only when the theme extra names DARK.
        SystemBarStyler.apply(window, intent.getStringExtra(EXTRA_THEME) == LiveTheme.DARK.name)
        if (savedInstanceState == null) {
            val fragment = LiveContainerFragment.create(
                LiveTheme.valueOf(intent.getStringExtra(EXTRA_THEME)!!),
                true,
                ContainerPage.valueOf(intent.getStringExtra(EXTRA_PAGE)!!),
                navigationMode = NavigationMode.valueOf(intent.getStringExtra(EXTRA_MODE)!!),
            )
            // commitNow adds the fragment at once, so container() can find it before onCreate
            // returns.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment, FRAGMENT_TAG).commitNow()
        }
        // Back the container does not consume goes on to the default: finishing this activity.
        onBackPressedDispatcher.addCallback(this, BackPressHandler(onBackPressedDispatcher) { container()?.onSdkBack() == true })
    }

    internal fun container(): LiveContainerFragment? =
        supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as? LiveContainerFragment

    companion object {
        private const val FRAGMENT_TAG = "live_container"
        private const val EXTRA_THEME = "theme"
        private const val EXTRA_PAGE = "page"
        private const val EXTRA_MODE = "navigationMode"

        /**
         * Each enum is stored by name, matching the valueOf reads in onCreate.
         */
        fun createIntent(activity: Activity, theme: LiveTheme, page: ContainerPage, mode: NavigationMode): Intent =
            Intent(activity, LiveContainerActivity::class.java)
                .putExtra(EXTRA_THEME, theme.name)
                .putExtra(EXTRA_PAGE, page.name)
                .putExtra(EXTRA_MODE, mode.name)
    }
}
