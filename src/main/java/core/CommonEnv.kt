package core

import android.annotation.SuppressLint
import android.content.Context

/** Holds the application context, set by the Application at start. */
@SuppressLint("StaticFieldLeak")
object CommonEnv {
    private lateinit var context: Context

    /** Takes the application (or, in a test, a context standing in for it). */
    fun init(context: Context) {
        this.context = context
    }

    fun getContext(): Context = context

    fun getApplicationContext(): Context = context
}
