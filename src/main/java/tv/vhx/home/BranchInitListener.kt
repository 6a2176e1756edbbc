/*
 * Handles the end of Branch session setup on the home screen. Valid deep link params open the
 * linked collection or video. The splash then either schedules the subscription gate after the
 * splash duration or is dismissed at once. The gate is tried only when the welcome gate is not
 * hidden and the launch did not come from a clicked Branch link.
 */
package tv.vhx.home

import android.os.Handler

import io.branch.referral.Branch
import io.branch.referral.BranchError

import org.json.JSONException
import org.json.JSONObject

import tv.vhx.extension.debugLog
import tv.vhx.util.Branded

internal class BranchInitListener(val activity: HomeActivity) : Branch.BranchReferralInitListener {
    override fun onInitFinished(branchParams: JSONObject?, error: BranchError?) {
        // Stays true on an error, null params or failed parsing, so the gate is still tried in
        // those cases.
        var shouldLaunchGate = true
        //Deep linking implementation
        if (branchParams != null && error == null) {
            try {
                if (!branchParams.has("+non_branch_link")) {
                    // Collection wins when both keys exist; each path clears the stack and shows a
                    // loader before fetching.
                    if (branchParams.has("collection")) {
                        val collectionId: Long = branchParams.getLong("collection")
                        activity.clearNavigationStack()
                        activity.showLoadingDialog()
                        activity.fetchAndOpenCollection(collectionId)
                    } else if (branchParams.has("video")) {
                        val videoId: Long = branchParams.getLong("video")
                        activity.clearNavigationStack()
                        activity.showLoadingDialog()
                        activity.fetchAndOpenVideo(videoId)
                    }
                }

                shouldLaunchGate = if (branchParams.has("+clicked_branch_link")) {
                    !branchParams.getBoolean("+clicked_branch_link")
                } else {
                    true
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            HomeActivity.debugLog(branchParams.toString())
        } else if (error != null) {
            error.message?.let { message ->
                HomeActivity.debugLog("Branch Error: $message")
            }
        }

        activity.branchSessionStarted = true
        HomeActivity.debugLog("Should try to launch IAS Gate: $shouldLaunchGate")
        if (!Branded.hideWelcomeGate && shouldLaunchGate) {
            val handler = Handler()
            handler.postDelayed(SplashGateRunnable(this), HomeActivity.SPLASH_SCREEN_DURATION.toLong())
        } else {
            activity.dismissSplashScreen()
        }
    }

}
