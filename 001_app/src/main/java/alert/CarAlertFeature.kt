/*
 * Connects the car alert to the app. It places the two alert images in a host FrameLayout, listens
 * for broadcasts and MQTT messages, and starts or stops the AlertController in response. A
 * persisted system property holds the status. A test broadcast or an area-entry message starts the
 * alert only while the status reads "start", and a status of "stop" keeps attachLayout from
 * building any views. Tapping the second image stops the alert with its slide-out and queues a
 * close event for publishing. The feature is one shared instance, and alert stays null until
 * attachLayout builds the views, so triggers before that have no effect.
 */
package alert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.dorsazo.player.base.app.AppContext
import app.cache2.CacheManager2
import app.rensavel.ChannelManager
import app.mqtt3.MqttManager
import app.recommend.RecommendController
import app.sysservice.SystemPropertiesService
import ashy.earl.common.task.SupplierTask
import com.dorsazo.player.base.app.AppBase
import com.dorsazo.player.base.app.ScreenManager
import ipc.aidl.PlayTaskManager
import org.json.JSONObject
import resourceids.DrawableIds

class CarAlertFeature : AppBase() {
    /**
     * Creates a wrap-content image, lets configure change its id, visibility and layout params
     * before it is attached, then adds it to layout if configure did not already give it a parent.
     */
    private fun addImageView(
        layout: FrameLayout,
        drawableRes: Int,
        configure: ImageView.() -> Unit
    ): ImageView {
        return ImageView(layout.context).apply {
            setImageResource(drawableRes)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            configure()
        }.also {
            if (it.parent == null) {
                layout.addView(it)
            }
        }
    }

    /**
     * Returns an empty string when the property is unset, so only an explicit "start" or "stop"
     * changes behaviour.
     */
    private fun readStatusProperty(): String {
        return SystemPropertiesService.get("persist.sys.car.alert.status", "")!!
    }

    /**
     * Writes the same property that attachLayout, the test broadcast and the MQTT listener read,
     * so a status broadcast changes how later triggers behave.
     */
    private fun writeStatus(value: String) {
        SystemPropertiesService.getInstance()[
            "persist.sys.car.alert.status"
        ] = value
    }

    /**
     * Depends on attachLayout having stored a layout. The centered image becomes the pulsing one
     * and the corner image the tappable slide-out one; their order matches AlertController's
     * parameters.
     */
    private fun createAlertViews() {
        val currentLayout = layout ?: return
        val imgCarAlert = addImageView(
            layout = currentLayout,
            drawableRes = DrawableIds.carAlert,
            configure = ::configureCenteredImage
        )
        val imgCallService = addImageView(
            layout = currentLayout,
            drawableRes = DrawableIds.callService,
            configure = ::configureTouchImage
        )
        alert = AlertController(
            AppContext.context(),
            imgCarAlert,
            imgCallService
        )
    }

    private fun configureCenteredImage(view: ImageView) {
        view.id = View.generateViewId()
        view.visibility = View.INVISIBLE

        (view.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
    }

    private fun configureTouchImage(view: ImageView) {
        view.id = View.generateViewId()
        view.visibility = View.INVISIBLE

        // Sizes the view to half the drawable's intrinsic size, for example 200x120 becomes
        // 100x60, pinned to the top end corner; if the drawable is null the view keeps
        // wrap-content and default gravity.
        val drawable = ContextCompat.getDrawable(view.context, DrawableIds.callService)
        drawable?.let {
            val scale = 0.5f
            val scaledWidth = (it.intrinsicWidth * scale).toInt()
            val scaledHeight = (it.intrinsicHeight * scale).toInt()

            (view.layoutParams as FrameLayout.LayoutParams).apply {
                width = scaledWidth
                height = scaledHeight
                gravity = Gravity.TOP or Gravity.END
            }
        }

        view.setOnClickListener {
            onAlertClicked(view)
        }
    }

    private fun onAlertClicked(view: View) {
        alert?.stop()
        reportCloseHint()
    }

    /**
     * Publishing is queued on the work loop rather than run inside the click handler.
     */
    private fun reportCloseHint() {
        AppContext.workLoop().postTask(
            SupplierTask {
                sendCloseEvent()
            }
        )
    }

    /**
     * Builds the close-event payload; of its fields, only event_tm changes from one call to the
     * next.
     */
    private fun sendCloseEvent() {
        val json = JSONObject().apply {
            put("code", "close_car_in_hint")
            put("type", 4001)
            put("event_id", "uuid")
            put("event_tm", System.currentTimeMillis())
            put("from", "SmartCam")
            put("version", "1.0.0")
        }
        messenger.publish(
            "/carline/event/",
            json.toString()
        )
    }

    /**
     * Set once by attachLayout; later layouts are ignored.
     */
    private var layout: FrameLayout? = null
    private var alert: AlertController? = null
    /**
     * On API 33 and above a receiver must declare whether it is exported; RECEIVER_EXPORTED lets
     * broadcasts from other apps reach it.
     */
    override fun init() {
        markInited()

        val filter = IntentFilter().apply {
            addAction("com.broadcast.car.alert_test")
            addAction("com.broadcast.car.alert_status")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppContext.context().registerReceiver(
                alertReceiver,
                filter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            AppContext.context().registerReceiver(
                alertReceiver,
                filter
            )
        }
        messenger.setListener(msgListener)
    }

    /**
     * Although declared after init, it is assigned during construction like the receiver and
     * listener below, so all are set before init runs.
     */
    private val messenger: MqttManager = MqttManager.getInstance()

    override fun start() {
        val screenManager = ScreenManager.getInstance()
        val cacheManager = CacheManager2.getInstance()
        val playTaskMgr = PlayTaskManager.getInstance()
        val recommendCtl = RecommendController.getInstance()
        val carlineChannelMgr = ChannelManager.getInstance()
        initAfter(
            screenManager,
            cacheManager,
            playTaskMgr,
            recommendCtl,
            carlineChannelMgr
        )
    }

    /**
     * Uses stop's default, so a running alert ends with the slide-out animation.
     */
    fun dismiss() {
        alert?.stop()
    }

    /**
     * Does nothing when the status is "stop"; otherwise only the first layout is kept and the
     * alert views are built once.
     */
    fun attachLayout(layout: FrameLayout) {
        val status = readStatusProperty()
        if (status == "stop") {
            return
        }
        if (this.layout == null) {
            this.layout = layout
            createAlertViews()
        }
    }

    private val alertReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The test action starts the alert if the stored status is "start" and stops it
            // otherwise; the status action stores the "status" extra, writing an empty string when
            // it is absent.
            when (intent?.action) {
                "com.broadcast.car.alert_test" -> {
                    val status = readStatusProperty()
                    if (status == "start") {
                        alert?.start()
                    } else {
                        alert?.stop()
                    }
                }

                "com.broadcast.car.alert_status" -> {
                    val statusValue = intent.getStringExtra("status") ?: ""
                    writeStatus(statusValue)
                }
            }
        }
    }

    private val msgListener = object : MqttManager.MessageListener {
        override fun onNewMsg(topic: String?, payload: String?) {
            val t = topic ?: return
            val p = payload ?: return

            // Starts the alert only when the payload begins with car_in_area_entry while the
            // status reads "start"; the start is posted to the main loop because it changes views
            // and animators.
            if (t.startsWith("carline/event/")) {
                val status = readStatusProperty()
                if (p.startsWith("car_in_area_entry") && status == "start") {
                    AppContext.mainLoop().postTask(SupplierTask {
                        alert?.start()
                    })
                }
            }
        }
    }

    companion object {
        /**
         * Created eagerly on class load; obtain always returns this same instance.
         */
        private val INSTANCE = CarAlertFeature()

        @JvmStatic
        fun obtain() = INSTANCE
    }
}
