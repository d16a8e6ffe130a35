/*
 * Applies the user's saved language and sets up app-wide services when the process starts.
 * attachBaseContext wraps the context through LanguageUtils, installs MultiDex and creates a
 * lifecycle delegate. onCreate publishes the static instance, initializes SPUtil, forwards to the
 * delegate and reapplies any saved "language" value to the framework and AppCompat locales.
 */
package com.obsarel.ppycrm

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.multidex.MultiDex
import dora.lifecycle.application.AppDelegate
import dora.lifecycle.application.ApplicationLifecycleCallbacks
import dora.util.LanguageUtils
import dora.util.TextUtils

class CargoApp : Application() {
    private var mAppDelegate: ApplicationLifecycleCallbacks? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LanguageUtils.attachBaseContext(base))
        // Before any class of a secondary dex file is used.
        MultiDex.install(this)
        if (mAppDelegate == null) {
            // The delegate receives the unwrapped base context, not the language-wrapped one.
            mAppDelegate = AppDelegate(base)
        }
        mAppDelegate?.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        // Reading instance before this line throws, because it is lateinit.
        instance = this
        SPUtil.init(this)
        mAppDelegate?.onCreate(this)
        val language = SPUtil.getString("language")
        // If no language is stored, the system locale stays in effect.
        if (TextUtils.isNotEmpty(language)) {
            LanguageUtils.updateLang(this, language)
            //androidx语言修改

            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(
                    language
                )
            )

        }
    }

    companion object {
        lateinit var instance: CargoApp
    }
}
