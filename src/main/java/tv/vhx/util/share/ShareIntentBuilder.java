/*
 * Builds a grid bottom sheet that shares a plain-text message pointing to a video or collection
 * page. Each public builder formats the message from the item name and page link. createShareSheet
 * then refills the shareOptions list with the activities that accept the send intent and whose
 * package holds the internet permission, and adds one grid cell per option. Cell ids are list
 * positions, so the click listener maps the tapped id back to the same list entry and targets that
 * exact activity. The listener reads the field at tap time, so it uses whichever list the latest
 * build produced.
 */
package tv.vhx.util.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import com.cocosw.bottomsheet.BottomSheet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.vhx.R;
import tv.vhx.VHXApplication;
import tv.vhx.api.models.collection.Collection;
import tv.vhx.api.models.video.Video;
import tv.vhx.video.ShareOption;

public class ShareIntentBuilder {

    /*
     * Members
     */
    private ArrayList<ShareOption> shareOptions;


    public BottomSheet buildForVideo(@NonNull Context context, @NonNull Video video) {
        /*
         * Share the video page URI
         */
        Intent intent;
        // The string resource takes the item name first and the prepared link second. It is
        // resolved through the application context rather than the passed one.
        String shareString = VHXApplication.Companion.getContext().getString(R.string.item_details_share_message_text, video.getName(), prepareUriForSharing(video.getLinks().getVideoPage().getHref()));
        intent = new Intent(Intent.ACTION_SEND);
        // The plain text type lets every text-receiving app match in the activity query.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareString);

        return createShareSheet(context, intent);
    }

    public BottomSheet buildForCollection(@NonNull Context context, @NonNull Collection collection) {
        /*
         * Share the collection page URI
         */
        Intent intent;
        // Same message format as for videos, but using the collection page link.
        String shareString = VHXApplication.Companion.getContext().getString(R.string.item_details_share_message_text, collection.getName(), prepareUriForSharing(collection.getLinks().getCollectionPage().getHref()));
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareString);

        return createShareSheet(context, intent);
    }

    private BottomSheet createShareSheet(Context c, Intent shareIntent) {
        // Extract all activities as options for sharing
        PackageManager pm = c.getPackageManager();
        initShareOptions(pm, shareIntent);

        // The listener outlives this call, so it holds the context only weakly. If the context is
        // gone by the time of the tap, the share is silently dropped.
        WeakReference<Context> contextRef = new WeakReference<>(c);

        BottomSheet.Builder builder = new BottomSheet.Builder(c, R.style.BottomSheet_StyleDialog)
                .grid()
                .listener((dialog, which) -> {
                    try {
                        // which is the id assigned in populateShareSheet, that is, the option's
                        // index in shareOptions.
                        String pkgName = shareOptions.get(which).getPackageName();
                        shareIntent.setPackage(pkgName);
                        // Setting both package and class makes the intent explicit, so it goes
                        // straight to the chosen activity with no system chooser.
                        shareIntent.setClassName(pkgName, shareOptions.get(which).getActivityName());

                        /*
                         * Google Drive only receives the bare URL extracted from the share text.
                         */
                        if ("com.google.android.apps.docs".equals(pkgName)) {
                            String docsText = shareIntent.getStringExtra(Intent.EXTRA_TEXT);
                            // The greedy leading .* makes the group capture the last http or https
                            // link. For example, "Watch Show at " followed by a link becomes just
                            // the link. Text with no link does not match, so it is left unchanged.
                            String fixedText = docsText.replaceFirst(".*(https?://[^ ]+).*", "$1");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, fixedText);
                        }

                        Context ctx = contextRef.get();
                        if (ctx != null) {
                            ctx.startActivity(shareIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, including a target activity that cannot be started, is
                        // reported as a toast naming the chosen app's label instead of crashing.
                        VHXApplication.Companion.showToast(VHXApplication.Companion.getContext().getString(R.string.general_errors_video_share_error, shareOptions.get(which).getTitle()));
                    }
                });
        populateShareSheet(builder);
        return builder.build();
    }

    /**
     * Wire up the grid icons and titles
     */
    private void populateShareSheet(BottomSheet.Builder sheetBuilder) {
        // Ids start at 0 and rise by one per option, so each id equals the list index the click
        // listener reads.
        int id = 0;
        for (ShareOption shareOption : shareOptions) {
            sheetBuilder.sheet(id, shareOption.getIcon(), shareOption.getTitle());
            id++;
        }
    }

    private void initShareOptions(PackageManager pm, Intent targetedShareIntent) {
        // Call flag since Build.VERSION_CODES.M
        int intentSupportFlag = PackageManager.MATCH_DEFAULT_ONLY;
        // MATCH_ALL, available from API 23, also returns activities that are not default handlers.
        // Older versions fall back to default-only matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            intentSupportFlag = PackageManager.MATCH_ALL;

        List<ResolveInfo> resInfos = pm.queryIntentActivities(targetedShareIntent, intentSupportFlag);
        shareOptions = new ArrayList<>();

        for (ResolveInfo resInfo : resInfos) {
            // The permission is checked per target package. A package without it is left out of
            // the sheet entirely.
            boolean hasInternetPermission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.INTERNET", resInfo.activityInfo.packageName));

            /*
             * Only allow the user to select share targets that have internet permissions.
             */
            if (hasInternetPermission) {
                ShareOption option = new ShareOption();
                option.setTitle(String.valueOf(resInfo.activityInfo.loadLabel(pm)));
                option.setIcon(resInfo.activityInfo.loadIcon(pm));
                option.setPackageName(resInfo.activityInfo.packageName);
                // The activity name is kept alongside the package so that a click targets this
                // exact entry, even when one package offers several share activities.
                option.setActivityName(resInfo.activityInfo.name);
                shareOptions.add(option);
            }
        }
    }

    /**
     * Replaces the first "https" in the URI with "http".
     */
    private String prepareUriForSharing(String uri) {
        String preparedUri = null;
        if (uri != null) {
            // Only the first occurrence is replaced, wherever it sits in the string. An
            // https-scheme link thus becomes http, and null input returns null.
            preparedUri = uri.replaceFirst("https", "http");
        }
        return preparedUri;
    }

}
