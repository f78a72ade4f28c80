package de.mitano.defiapp

import android.support.multidex.MultiDexApplication

import com.activeandroid.ActiveAndroid
import com.crashlytics.android.Crashlytics

import de.mitano.defiapp.controller.ContextHelper

import io.fabric.sdk.android.Fabric

import net.danlew.android.joda.JodaTimeAndroid

class DefiApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        JodaTimeAndroid.init(this)
        // HelperLib reads through ContextHelper, also in services started without MainActivity
        ContextHelper.getInstance().context = applicationContext
        Fabric.with(this, Crashlytics())

        // remove these database files before ActiveAndroid is initialized
        deleteDatabase("defi.db")
        deleteDatabase("defibrillatoren.db")
        deleteDatabase("defibrillatoren2.db")
        deleteDatabase("defibrillatoren2-2-9.db")

        // Runs after the deletions so it never opens one of the removed files; deleting an absent
        // file just returns false.
        ActiveAndroid.initialize(this)
    }

    companion object
}
