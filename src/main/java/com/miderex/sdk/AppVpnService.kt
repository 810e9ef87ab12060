/*
 * Runs an Android VPN service that keeps a foreground notification built from subclass-supplied
 * RemoteViews and reports live traffic to the subclass. showNotification posts the first
 * notification and starts two coroutines. One calls updateRealtimeTrafficLog on a fixed four-step
 * schedule. The other polls traffic once a second, rebuilds the notification when needed and
 * reposts it. The running flag and the two Job fields tie this loop to closeResource, which must
 * stop it before the notification is cancelled. The class also supplies the app lists handed to
 * the base service, merging a built-in package list with the subclass's lists.
 */
package com.miderex.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews
import androidx.annotation.Keep
import androidx.core.app.NotificationCompat
import com.miderex.core.BaseVpnService
import com.miderex.core.analyse.Traffic
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Subclasses provide the notification layouts, the small icon, the user app lists and the
 * onNotificationUpdate callback; everything else here drives when those are used.
 */
@Keep
abstract class AppVpnService : BaseVpnService(){

    /**
     * Pending coroutine that removes the notification after a delay; delayDisappearJob replaces it
     * and cancelDelayDisappearJob clears it.
     */
    private var delayJob: Job? = null
    /**
     * Holds the four-step updateRealtimeTrafficLog schedule so closeResource can cancel it and
     * wait for it.
     */
    private var realtimeTrafficJob: Job? = null
    /**
     * Holds the once-a-second traffic and notification loop started by showNotification.
     */
    private var looper: Job? = null
    /**
     * Latest result of requestTraffic; its first element supplies the upload and download rates
     * given to onNotificationUpdate.
     */
    private var pair: Pair<Traffic, Boolean>? = null
    private val TAG = "AppVpnService"
    /**
     * Last drop rate recorded by showNeed2FixVPN, alongside the error rate and DNS result below.
     */
    private var currentDropRate = 0f
    private var currentErrorRate = 0f
    private var systemDnsOk = true
    private var lastShowFixTime = AtomicLong(System.currentTimeMillis())
    private var shownFixVpn = AtomicBoolean(false)
    /**
     * Loop condition for looper; closeResource sets it false and each new loop sets it true again.
     */
    private var running = true
    /**
     * Starts empty; getWhiteListApps fills it from userWhiteListApps.
     */
    private var whiteListApps = ArrayList<String>()
    /**
     * Built-in package names that getBlackListApps returns together with userBlackListApps.
     */
    private var blackListApps = arrayListOf(
        "com.delphicoder.flud.paid",
        "com.foossi.bitcloud",
        "com.frostwire.android",
        "com.kexmon.bittorent",
        "com.jnsberg.movies.browser",
        "com.biglybt.android.client",
        "idm.internet.download.manager",
        "lt.yts", "com.amnis",
        "com.content.magnetsearch",
        "com.content.magnetsearch",
        "idm.internet.download.manager.plus",
        "com.asterisklab.tornado",
        "com.AndroidA.DroiDownloader",
        "com.technoxyz.android",
        "com.jonas.berg.moviedownloader",
        "movie.tvshow.details",
        "com.yts.latest_movies",
        "org.itsasoftware.dast",
        "com.siberianwildapps.tapeer",
        "idm.internet.download.manager.adm.lite",
        "reminder.todo.list.com",
        "com.techbii.seedr",
        "net.yupol.transmissionremote.app",
        "org.equeim.tremotesf",
        "com.tomas.berg.movies",
        "org.transdroid.lite",
        "org.freedownloadmanager.fdm",
        "org.jsp.wide",
        "com.markhollis.nzb360",
        "mx.yts.sabinapp.yify",
        "app1337xfree.movies.tvseries.music.free.app.nw",
        "org.viento.breeze",
        "org.acestream.media",
        "com.resilio.sync",
        "cn.rootvip.download",
        "org.viento.probreeze",
        "com.linuscodes.yts_browser",
        "com.lorenzo.aria2app",
        "com.ytsmoviedownload.moviedownloader",
        "com.movie.skd.downloader",
        "com.ss.video",
        "com.portcase.player.android",
        "com.movie.hd.movies",
        "org.acestream.media.atv",
        "com.masterwok.shrimplesearch",
        "app.no.ytsnoads",
        "com.neogb.rtac",
        "com.tutor93.tovplay",
        "movie.show.moviedownloader",
        "free.freemovies.moviedownloader.yts",
        "com.uzbeckyi.gambit",
        "nl.peterdijk.nzbmanager",
        "com.rsa.transgui",
        "com.kexmon.theMovieApp",
        "com.flowapp.tvmagnet",
        "demo.magnet.glitter",
        "com.rsa.transguip",
        "com.gbsoft.transmission",
        "com.downloadmanager.moviedownloader",
        "com.sg.moviesindex",
        "cili.niao.search.bt.ci.li",
        "com.redhat.movie_downloader",
        "com.flowapp.tvmagnet2",
        "com.horizonhigh.webseriesdownloader",
        "com.efs.movietime",
        "com.sancel.vlmediaplayer",
        "com.revolgenx.lemillion",
        "Bitport.io",
        "io.bitport.app",
        "topl.app.player.android",
        "com.logiclooper.idm",
        "com.rubycell.apps.internet.download.manager",
        "com.skaytouch.skydownloader",
        "idm.full.free",
        "com.appybuilder.ideaberry0.tolink",
        "it.emrc.android",
        "com.internet.delivered",
        "com.ap.transmission.btc",
        "com.box.video.downloader",
        "org.dkf.jmule",
        "org.dkfsoft.AndroidMuleFree",
        "org.dkfsoft.AMule",
        "org.anacletus.geted2k",
        "com.devwom.amldonkey",
        "org.genux.muledroid",
        "zerolab.android.pdown",
        "com.delphicoder.flud",
        "com.vuze.android.remote",
        "com.jonas.coding.muvi",
        )


    /**
     * Both layout factories receive state == 2 as the connection flag and are called again each
     * time the notification is rebuilt.
     */
    abstract fun getCustomContentView(isVpnConnected: Boolean): RemoteViews
    abstract fun getCustomBigContentView(isVpnConnected: Boolean): RemoteViews
    /**
     * Called with only the flag from showKeepAliveNotification, leaving the other fields at their
     * null or -1 defaults. The per-second loop passes every value.
     */
    abstract fun onNotificationUpdate(
        isVpnConnected: Boolean,
        duration: Long? = null,
        uploadSpeed: Long? = null,
        downloadSpeed: Long? = null,
        countryName: String? = null,
        groupId: Int = -1
    )

    /**
     * Stops a pending removal so a notification that should stay is not taken down by an earlier
     * timer.
     */
    private fun cancelDelayDisappearJob() {
        delayJob?.cancel()
        delayJob = null
    }

    /**
     * The flag is cleared before cancelAndJoin so the loop exits, and both joins finish before the
     * cancel. This ordering keeps a late notify from re-posting the notification after it has been
     * removed.
     */
    override suspend fun closeResource() {
        running = false
        looper?.cancelAndJoin()
        realtimeTrafficJob?.cancelAndJoin()
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.cancel(
            ONGOING_NOTIFICATION_ID
        )
    }

    /**
     * Throws below API 26, so callers check the SDK level first. It is called on every build;
     * passing the same channel ID again does not add a second channel.
     */
    private fun createNotificationChannel(): String {
        val NOTIFICATION_CHANNEL_ID = "sailing service"
        val channelName = "VPN STATUS"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw IllegalStateException("createNotificationChannel can not called below 29")
        }
        val chan = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return NOTIFICATION_CHANNEL_ID
    }

    /**
     * Cancelling the old job first leaves only the newest timer running. After 5 s on Android 10+
     * (2 s otherwise), the service leaves the foreground state and its notification is cancelled.
     */
    private fun delayDisappearJob() {
        delayJob?.cancel()
        delayJob = GlobalScope.launch(Dispatchers.Main) {
            delay(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 5000 else 2000)
            stopForeground(true)
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(
                ONGOING_NOTIFICATION_ID
            )
        }
    }

    /**
     * Returns null for every lookup, and insertHost below stores nothing.
     */
    override fun getHost(host: String, requestAddress: String): List<String>? {
       return  null
    }

    override fun insertHost(host: String, requestAddress: String, ips: List<String>) {

    }


    private fun notificationTextColorUpdate(vararg remoteViews: RemoteViews) {

    }

    /**
     * Delegates to the base service's stopVpn with the code 13.
     */
    fun stopVpnConnection() {
        this.stopVpn(13)
    }

    override val SESSION: String
        get() = "VPN"
    abstract val smallIcon: Int
    abstract val userWhiteListApps: List<String>
    abstract val userBlackListApps: List<String>

    /**
     * Appends the subclass's list to the built-in list and returns that same mutable list object.
     */
    @Deprecated("please use getNotUsingProxyApps() instead")
    override fun getBlackListApps() : List<String>? {
        blackListApps.addAll(userBlackListApps)
        return blackListApps
    }

    /**
     * Fills the initially empty list from userWhiteListApps and returns that same list object.
     */
    @Deprecated("please use getUserWhiteListApps() instead")
    override fun getWhiteListApps() : List<String>? {
        whiteListApps.addAll(userWhiteListApps)
        return whiteListApps
    }


    /**
     * Only records the drop rate, error rate and DNS result; medianPing is not kept, and the
     * result is true for any input.
     */
    override fun showNeed2FixVPN(dropRate: Float, errorRate: Float, medianPing : Float, systemDnsSuccess : Boolean): Boolean {
        currentDropRate = dropRate
        currentErrorRate = errorRate
        systemDnsOk = systemDnsSuccess
        return true
    }


    /**
     * oneShot is true until hasShownAllTimeNotification is set, so the notification is removed
     * again after the delay.
     */
    override fun showAllTimeNotification(pendingIntent: PendingIntent?) {
        showKeepAliveNotification(
            pendingIntent = pendingIntent,
            content = "Tap to connect",
            oneShot = !hasShownAllTimeNotification
        )
    }

    override fun showConnectingNotification(pendingIntent: PendingIntent?) {
        showKeepAliveNotification(
            pendingIntent = pendingIntent,
            content = "Connecting...",
            oneShot = !hasShownAllTimeNotification
        )
    }

    /**
     * Views are fetched with state == 2, and the subclass is told the VPN is disconnected before
     * the notification is built. The service then goes foreground and either schedules removal or
     * keeps the notification by cancelling any pending removal.
     */
    override fun showKeepAliveNotification(
        pendingIntent: PendingIntent?,
        content: String,
        oneShot: Boolean
    ) {
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(
                    this,
                    createNotificationChannel()
                )
            } else {
                NotificationCompat.Builder(
                    this,
                    "sailing service"
                )
            }
        var contentView = getCustomBigContentView(state == 2)
        var smallContentView = getCustomContentView(state == 2)

        onNotificationUpdate(false)

        builder.setSmallIcon(smallIcon)
            ?.setContentIntent(pendingIntent)
            ?.setCustomBigContentView(contentView)
            ?.setCustomContentView(smallContentView)
        var notification = builder.build()
        // Assigning the field replaces any flags the builder set with FLAG_ONGOING_EVENT alone.
        notification?.flags = Notification.FLAG_ONGOING_EVENT
        startForeground(
            ONGOING_NOTIFICATION_ID,
            notification
        )
        // Example: with hasShownAllTimeNotification false, oneShot is true, so on Android 10+ the
        // notification disappears 5 s later even if notifications are enabled.
        if (oneShot || !enableNotification) {
            delayDisappearJob()
        } else {
            cancelDelayDisappearJob()
        }
    }

    override fun showStoppingNotification(pendingIntent: PendingIntent?) {
        showKeepAliveNotification(pendingIntent = pendingIntent, content = "Disconnecting...", oneShot = !hasShownAllTimeNotification)
    }


    /**
     * Posts the first notification only when notifications are enabled and the all-time
     * notification has been shown; the loop below builds and posts one in the other cases once
     * they are enabled.
     */
    override fun showNotification(pendingIntent: PendingIntent?) {
        var notification  : Notification ?= null
        var builder: NotificationCompat.Builder? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                var NOTIFICATION_CHANNEL_ID = createNotificationChannel()
                NotificationCompat.Builder(
                    this,
                    NOTIFICATION_CHANNEL_ID
                )
            } else {
                NotificationCompat.Builder(
                    this,
                    "sailing service"
                )
            }

        var contentView = getCustomBigContentView(state == 2)
        var smallContentView = getCustomContentView(state == 2)

        builder?.setSmallIcon(smallIcon)
            ?.setContentIntent(pendingIntent)
            ?.setCustomBigContentView(contentView)
            ?.setCustomContentView(smallContentView)
        notification = builder?.build()
        notification?.flags = Notification.FLAG_ONGOING_EVENT

        if (enableNotification && hasShownAllTimeNotification){
            startForeground(
                ONGOING_NOTIFICATION_ID,
                notification
            )
        }
        // Delays add up, so the indexes 1 to 4 run about 0.5 s, 15.5 s, 465.5 s and 1815.5 s after
        // launch.
        realtimeTrafficJob = GlobalScope.launch(Dispatchers.IO) {
                for (i in 1..4){
                    val delayTime = when(i){
                        1->500L
                        2->15000L //15s
                        3->450000L //7.5min
                        4->1350000L//22.5min
                        else->1000L
                    }
                    delay(delayTime)
                    updateRealtimeTrafficLog(i)
                }
            }


        // Refreshes traffic data once a second and rebuilds the notification every 300 ticks or when required
        looper = GlobalScope.launch(Dispatchers.IO) {
            // Reset here so a loop started after an earlier closeResource runs again.
            running = true
            var period = 0
            var iCounter = 0
            while (running) {
                // While canShowAds is false the counter rises once per tick. When it reaches 60,
                // on the 61st tick, the flag is set back to true; while the flag is true the
                // counter stays at 0.
                if (canShowAds){
                    iCounter = 0
                }else{
                    if (iCounter >=60  ){
                        canShowAds = true
                    }
                    iCounter+=1
                }


                // Traffic is requested and shared with other pages on every tick, even when the
                // notification is disabled.
                pair = requestTraffic()
                requestOtherPageUpdate(pair?.first)

                // period advances only on enabled ticks, so the 300-tick rebuild is about five
                // minutes of shown notification.
                if (enableNotification) {
                    period++
                    delay(1000)
                } else {


                    // With notifications disabled, the foreground state and notification are
                    // dropped on every tick. Setting builder to null forces a full rebuild on the
                    // first tick after they are enabled again.
                    stopForeground(true)
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.cancel(BaseVpnService.ONGOING_NOTIFICATION_ID)

                    builder = null
                    delay(1000)

                    continue
                }


                // A rebuild also happens on the first enabled tick after a disable, because
                // builder was cleared then.
                if (period >= 300 || builder == null || needUpdateNotification) {
                    contentView = getCustomBigContentView(state == 2)
                    smallContentView = getCustomContentView(state == 2)

                    builder =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            var NOTIFICATION_CHANNEL_ID = createNotificationChannel()
                            NotificationCompat.Builder(
                                this@AppVpnService,
                                NOTIFICATION_CHANNEL_ID
                            )
                        } else {
                            NotificationCompat.Builder(
                                this@AppVpnService,
                                "sailing service"
                            )
                        }


                    builder?.setSmallIcon(smallIcon)
                        ?.setContentIntent(pendingIntent)
                        ?.setCustomBigContentView(contentView)
                        ?.setCustomContentView(smallContentView)
                    notification = builder?.build()
                    notification?.flags = Notification.FLAG_ONGOING_EVENT
                    startForeground(
                        ONGOING_NOTIFICATION_ID,
                        notification
                    )
                    period = 0
                }

                // Missing traffic data is reported as 0 for both rates rather than null.
                val isConnected = state == 2
                onNotificationUpdate(
                    isVpnConnected = isConnected,
                    duration = requestTime(),
                    uploadSpeed = pair?.first?.txRate ?: 0L,
                    downloadSpeed = pair?.first?.rxRate ?: 0L,
                    countryName = requestProxyCountry(),
                    groupId = getProxyGroupId()
                )
                // Reposting under the same ID refreshes the existing notification. If notify
                // throws a RuntimeException, period is set to 300 so the next tick builds a fresh
                // notification.
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                try {
                    manager?.notify(ONGOING_NOTIFICATION_ID, notification)
                }catch (e : RuntimeException){
                    period = 300
                    continue
                }

            }
            return@launch
        }
    }
}
