package core

import android.annotation.SuppressLint
import android.content.Context

/** Holds the application context, set by the Application at start. */
@SuppressLint("StaticFieldLeak")
object CommonEnv {
    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun getContext(): Context = context

    fun getApplicationContext(): Context = context
}
