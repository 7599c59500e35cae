/*
 * Shows in-app messages as bottom-anchored dialogs over whichever activity is current, which it
 * tracks through application lifecycle callbacks and holds only weakly. showAlertDialog builds the
 * template view, wraps it in a rounded container and hands it to showDialog, which shows it, sizes
 * the window, slides it in and reports appearance and dismissal to the listener. The fields
 * canShowInAppMessage, inAppMessageContent and inAppDialog are shared state: showDialog clears the
 * flag, and the dismiss listener sets it again and clears the content and dialog. On rotation,
 * whether seen by the orientation listener or by activity recreation, a showing dialog is
 * dismissed with its listener detached and rebuilt with isRotated true, so onAppeared is not
 * reported twice. It also opens links in another app or in ZTHtmlActivity.
 */
package net.dorletia.app.zetacore.inappmessage

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import java.lang.ref.WeakReference

import kotlin.Pair

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import net.dorletia.app.zetacore.R
import net.dorletia.app.zetacore.common.Utils
import net.dorletia.app.zetacore.constants.ZTInAppConstant
import net.dorletia.app.zetacore.inappmessage.inappcomponent.ZTLayoutStyle
import net.dorletia.app.zetacore.inappmessage.inappcomponent.ZTTemplateConfig
import net.dorletia.app.zetacore.inappmessage.inappcomponent.template.ZTInAppTemplate
import net.dorletia.app.zetacore.inappmessage.inappcomponent.template.ZTTemplate01
import net.dorletia.app.zetacore.inappmessage.model.ZTInAppWebViewConfig
import net.dorletia.app.zetacore.logger.ZTLogger
import net.dorletia.app.zetacore.ui.ZTHtmlActivity

open class ZTInAppMessageUICommunicator(context: Context):
    Application.ActivityLifecycleCallbacks, ZTInAppMessageHandler {
    /**
     * Only the application context is kept, so an activity passed to the constructor is not held
     * by this long-lived object.
     */
    private val applicationContext: Context = context.applicationContext
    /**
     * Set on every activity create and resume, and cleared only when that same activity is
     * destroyed; while it is null, showAlertDialog shows nothing.
     */
    var currentActivityRef: WeakReference<Activity>? = null
    var inAppDialog: AlertDialog? = null
    open var inAppCommunicatorListener: ZTInAppCommunicatorListener? = null
    var inAppMessageContent: ZTInAppUIMessage? = null
    private val mainScope = MainScope()
    /**
     * Gate for showAlertDialog: showDialog sets it to false, the dismiss listener sets it back to
     * true, and destroying the tracked activity sets it to false until the next onActivityCreated
     * recomputes it.
     */
    var canShowInAppMessage = true
    private var inAppMessageScrollerView: ZTInAppMessageScrollerView? = null
    /**
     * Holds a Configuration.orientation value; -1 means none is known yet.
     */
    private var lastKnownOrientation = -1
    private var ztInAppWebViewConfig: ZTInAppWebViewConfig? = null

    companion object {
        @Volatile
        private var instance: ZTInAppMessageUICommunicator? = null

        fun getInstance(): ZTInAppMessageUICommunicator? {
            return instance
        }
        fun setInstance(instance: ZTInAppMessageUICommunicator?) {
            this.instance = instance
        }
        fun getInstance(context: Context): ZTInAppMessageHandler {
            return instance ?: synchronized(this) {
                instance ?: ZTInAppMessageUICommunicator(context).also {
                    setInstance(it)
                }
            }
        }
    }

    /**
     * Sensor callbacks arrive for small angle changes too; handleOrientationChange filters them by
     * comparing configuration orientation, so only a real switch acts. ORIENTATION_UNKNOWN comes
     * while the device lies flat.
     */
    internal val orientationEventListener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN) return
            handleOrientationChange()
        }
    }

    init {
        val app = applicationContext as? Application
        // Lifecycle tracking, and so any dialog, works only when the application context is an
        // Application.
        app?.registerActivityLifecycleCallbacks(this)

        lastKnownOrientation = applicationContext.resources.configuration.orientation
        orientationEventListener.enable()
    }

    private fun handleOrientationChange() {
        // The current activity's configuration is preferred and the application's is the fallback.
        val currentOrientation = currentActivityRef?.get()?.resources?.configuration?.orientation ?: applicationContext.resources.configuration.orientation

        // For example, with last 1 and current 1 nothing happens; with last 1 and current 2 the
        // value is stored and the dialog is rebuilt.
        if (lastKnownOrientation != -1 && lastKnownOrientation == currentOrientation){
            return
        }
        lastKnownOrientation = currentOrientation

        // When no dialog is showing, only the stored orientation is updated.
        val wasDialog = inAppDialog?.isShowing == true
        inAppMessageContent?.let { content ->
            if (!wasDialog)  return
            // Always dismiss and recreate the dialog on rotation
            inAppDialog?.setOnDismissListener(null)
            // The dismiss listener is detached first; otherwise it would report onDismissed and
            // clear inAppMessageContent for a message that is about to reappear.
            inAppDialog?.dismiss()
            inAppDialog = null

            getCurrentActivity()?.runOnUiThread {
                // Posting queues the rebuild behind work already queued on the main thread instead
                // of building it within the rotation callback.
                getCurrentActivity()?.window?.decorView?.post {
                    content.let {
                        // The flag is still false from showDialog, and the detached listener never
                        // reset it, so without this showAlertDialog would return at once.
                        canShowInAppMessage = true
                        showAlertDialog(it, true)
                    }
                }
            }
        }
    }

    val communicator =
        object : ZTTemplate01.TemplateCommunicator {

            // Clicking reports onClicked, and the dismiss that follows fires the dismiss listener,
            // so the listener always gets onClicked before onDismissed.
            override fun onClicked() {
                inAppMessageContent?.let { content ->
                    inAppCommunicatorListener?.onClicked(content)
                }
                inAppDialog?.dismiss()
            }
        }

    //get current activity of the app.
    private fun getCurrentActivity() = currentActivityRef?.get()

    override fun showAlertDialog(zTInAppUIMessage: ZTInAppUIMessage, isRotated: Boolean) {
        if (!canShowInAppMessage) return
        val activity = getCurrentActivity() ?: return
        // A finishing or destroyed activity cannot host a dialog window.
        if (activity.isFinishing || activity.isDestroyed) return

        // trigger within main safe coroutine scope so that we are not worried about it
        // getting handled or to be handled on UI thread.
        if (canShowInAppMessage) {
            mainScope.launch {
                val themedContext = ContextThemeWrapper(activity, R.style.MyTransparentDialogTheme)
                val dialogBuilder = AlertDialog.Builder(themedContext)
                // Stored before showDialog runs so that onAppeared and the dismiss listener find
                // this message.
                inAppMessageContent = zTInAppUIMessage
                // Create the template view and container
               val (view, config) =  setTemplateView(zTInAppUIMessage.content.templateId, activity, zTInAppUIMessage)
                val container = createContainerView(view, themedContext, config.layout)
                //show the in-app message to user
                showDialog(dialogBuilder, container, isRotated)
                // The owner lets onActivityDestroyed match the dialog to its activity after
                // another activity has become current.
                inAppDialog?.setOwnerActivity(activity)
            }
        }
    }
    /**
     * Both branches build the same view, so every templateId, matched or not, yields the template
     * 01 view and config.
     */
    private fun setTemplateView(templateId: String, activity: Activity, inAppMessageContent: ZTInAppUIMessage): Pair<View, ZTTemplateConfig> {
        return if (templateId == "zt-template-01") {
            val templateView = ZTTemplate01(
                activity = activity,
                config = ZTInAppTemplate.getTemplate01Config(),
                inAppMessageContent = inAppMessageContent.content,
                templateCommunicator = communicator
            ).getTemplateView() as ZTInAppMessageScrollerView
            Pair(templateView, ZTInAppTemplate.getTemplate01Config())
        } else {
            val templateView = ZTTemplate01(
                activity = activity,
                config = ZTInAppTemplate.getTemplate01Config(),
                inAppMessageContent = inAppMessageContent.content,
                templateCommunicator = communicator
            ).getTemplateView() as ZTInAppMessageScrollerView
           Pair(templateView, ZTInAppTemplate.getTemplate01Config())
        }
    }

    internal fun createContainerView(view: View, context: Context, layoutStyle: ZTLayoutStyle): FrameLayout {
        val container = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            background = GradientDrawable().apply {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // so the style's color must be in a format it accepts.
                setColor(Color.parseColor(layoutStyle.color))
                cornerRadius = Utils.dpToPx(layoutStyle.cornerRadius, context).toFloat()
            }
            // Clips the template view to the rounded outline of the background so its corners do
            // not stick out.
            clipToOutline = true
            addView(view)
        }
        return container
    }

    /**
     * The order matters: the dialog is shown first so its window exists to configure, and the flag
     * is cleared only once the dialog is up.
     */
    fun showDialog(dialogBuilder: AlertDialog.Builder, container: FrameLayout, isDialogRotated:Boolean = false) {
        val dialog = dialogBuilder
            .setView(container)
            .create()
        dialog.show()
        val window = dialog.window
        if (window != null) {
            configureDialogWindow(window, container)
        }
        // Slide the container up into place
        animateDialog(container)
        // Runs for every dismiss, including a click, the back key and the dismisses from activity
        // destruction, unless it was detached first.
        dialog.setOnDismissListener {
            // Reset before onDismissed, which can show the next message at once from another thread.
            canShowInAppMessage = true
            inAppMessageContent?.let { content ->
                inAppCommunicatorListener?.onDismissed(content)
            }
            inAppMessageContent = null
            inAppDialog = null
        }
        canShowInAppMessage = false

        inAppMessageContent?.let {
            // Rebuilds after rotation or recreation pass true, so onAppeared fires once per
            // message.
            if (!isDialogRotated) {
                inAppCommunicatorListener?.onAppeared(it)
            }
        }
        inAppDialog = dialog
    }

    fun animateDialog(container: View) {
        // The container starts offset by the constant and animates back to 0, and the overshoot
        // carries it a little past its place before it settles.
        container.translationY = ZTInAppConstant.TRANSLATIONAL_Y_OFFSET
        val animation = ObjectAnimator.ofFloat(container, "translationY", 0f).apply {
            duration = ZTInAppConstant.TIME_DURATION.toLong()
            interpolator = OvershootInterpolator()
        }
        animation.start()
    }

    fun configureDialogWindow(window: Window, container: FrameLayout) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setDimAmount(0f)
        val sidePadding = Utils.dpToPx(16, window.context)
        // For example, if 16 dp converts to 42 px on a 1080 px wide screen, the dialog is 1080 -
        // 84 = 996 px wide.
        val dialogWidth = window.context.resources.displayMetrics.widthPixels - sidePadding * 2
        window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)

        val bottomOffset = Utils.dpToPx(16, window.context)
        val params = window.attributes.apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            width = dialogWidth
            // Add bottom inset (notch/navigation bar height)
            val insets = ViewCompat.getRootWindowInsets(window.decorView)?.getInsets(WindowInsetsCompat.Type.systemBars())
            // With bottom gravity, y is the distance from the bottom edge; with the same 42 px
            // offset and a 126 px navigation bar it is 168 px, and with no insets yet it is only
            // 42 px.
            y = if (insets != null) bottomOffset + insets.bottom else bottomOffset
        }
        window.attributes = params

        // Re-request insets and relayout once the decor view is ready
        window.decorView.post {
            // Runs once the decor view has been laid out, so the window insets can be requested
            // and applied again.
            ViewCompat.requestApplyInsets(window.decorView)
            container.requestLayout()
        }
    }

    override fun setInAppLifeCycle(listener: ZTInAppCommunicatorListener?) {
        inAppCommunicatorListener = listener
    }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val dialogWasShowing = savedInstanceState?.getBoolean("dialog_shown") ?: false
        // Recomputed for each new activity, which restores the flag that onActivityDestroyed
        // cleared.
        canShowInAppMessage = inAppDialog?.isShowing != true
        currentActivityRef = WeakReference(activity)
        // Reshows a message that was visible when the previous activity saved its state, as a
        // rotation, so onAppeared is not repeated.
        if (dialogWasShowing && canShowInAppMessage) {
            inAppMessageContent?.let { showAlertDialog(it, true) }
        }
    }
    override fun onActivityResumed(activity: Activity) {
        currentActivityRef = WeakReference(activity)
    }
    override fun onActivityPaused(p0: Activity) {}
    override fun onActivityStopped(p0: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Same key that onActivityCreated reads when the activity is recreated.
        outState.putBoolean("dialog_shown", inAppDialog?.isShowing == true)
    }
    override fun onActivityDestroyed(activity: Activity) {
        // The tracked activity's destruction tears the dialog down. On a configuration change the
        // listener is detached, so inAppMessageContent survives and onActivityCreated can show it
        // again when the saved state says it was showing. An activity that finishes for good
        // dismisses it through its listener, so the next message can show.
        if (currentActivityRef?.get() == activity) {
            if (activity.isChangingConfigurations) inAppDialog?.setOnDismissListener(null)
            inAppDialog?.dismiss()
            inAppDialog = null
            // Stays false until some activity is created, which blocks new messages while no
            // activity is tracked.
            canShowInAppMessage = false
            currentActivityRef?.clear()
            currentActivityRef = null
            inAppMessageScrollerView = null
        } else if (inAppDialog?.ownerActivity == activity) {
            // The dialog's activity went away after another one came to the front: the dialog
            // goes with it, through its dismiss listener, so the next message can show.
            inAppDialog?.dismiss()
        }
    }
    override fun onActivityStarted(p0: Activity) {}

    //InAppWebView callback
    override fun launchExternalBrowser(deeplinkUrl: String) {
        // The activity is looked up again on the UI thread, so the link starts from whichever
        // activity is current then.
        currentActivityRef?.get()?.runOnUiThread {
            val deepLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl))
            try {
                getCurrentActivity()?.startActivity(deepLinkIntent)
            } catch (e: ActivityNotFoundException) {
                // No installed app handles the link's scheme.
                ZTLogger.log(message = "No activity to open $deeplinkUrl")
            }
        }
    }

    /**
     * Kept so it can be passed to ZTHtmlActivity; it stays null if never set.
     */
    override fun setInAppWebViewConfig(ztInAppWebViewConfig: ZTInAppWebViewConfig) {
        this@ZTInAppMessageUICommunicator.ztInAppWebViewConfig = ztInAppWebViewConfig
    }

    override fun launchHtmlActivity(deeplinkUrl: String) {
        // Does nothing while no activity is tracked.
        getCurrentActivity()?.let {
            val intent = Intent(it, ZTHtmlActivity::class.java).apply {
                putExtra("web_url", deeplinkUrl)
                putExtra("in-app_web_view_config",ztInAppWebViewConfig)
            }
            it.startActivity(intent)
        }
    }
}
