/*
 * Full-screen share sheet that lists apps able to handle a share intent in a three-column grid.
 * The static init must run before show, since it sets the intent and the option list that each new
 * dialog's adapter reads. Showing is a two-stage animation chained through onAnimationEnd: the
 * shadow fades in, then the grid slides up. Dismissing slides the grid down, then fades the shadow
 * and closes the dialog. The same object also supplies span sizes, handles keys and takes taps on
 * the shadow.
 */
package tv.vhx.api;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tv.vhx.R;
import tv.vhx.util.ui.LegacyDisableViewClickHelper;
import tv.vhx.video.ShareAdapter;
import tv.vhx.video.ShareOption;

public class ShareDialog extends GridLayoutManager.SpanSizeLookup implements ViewPropertyAnimatorListener, DialogInterface.OnKeyListener, View.OnClickListener {

    /**
     * Each animation stage runs for half of this, 200 ms.
     */
    private final int DURATION = 400;

    /* ---- Static variables ---- */
    private static Intent shareIntent;
    private static ArrayList<ShareOption> mailList;
    private static ArrayList<ShareOption> shareOptions;

    /* ---- Inner variables ---- */
    private final Dialog dialog;
    private final RecyclerView grid;
    private final int height;
    private final View shadowScreen;
    private final ShareAdapter adapter;
    /**
     * Tells onAnimationEnd which stage comes next: true slides the grid in, false fades the shadow
     * and closes the dialog.
     */
    private boolean onShow;

    /* ---- Constructors ---- */
    private ShareDialog(Context context) {
        /* Prepare a looper if this thread has none */
        if (Looper.myLooper() == null) {
            // A Dialog creates a Handler, which needs a Looper on the current thread.
            Looper.prepare();
        }

        dialog = new Dialog(context, R.style.Dialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.share_overlay, null);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        // No system dim, a full-screen window, and drawing behind the system bars, so the shadow
        // view provides the dimming.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Lay out behind the system bars
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        grid = layout.findViewById(R.id.share_grid);
        shadowScreen = layout.findViewById(R.id.shadow_screen);
        // Starts transparent so the fade-in has an effect; isShowing also reads this alpha.
        ViewCompat.setAlpha(shadowScreen, 0);
        dialog.show();
        dialog.setOnKeyListener(this);
        shadowScreen.setOnClickListener(this);

        WindowManager windowManager = (WindowManager) grid.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The full display height in pixels, used as the off-screen offset for sliding.
        this.height = size.y;

        View navigation = layout.findViewById(R.id.navigation_overlay);
        // The navigation overlay and the grid start one display height down, below the screen.
        ViewCompat.setTranslationY(navigation, this.height);
        ViewCompat.setTranslationY(grid, this.height);

        // Three columns, matching the full-row span returned by getSpanSize.
        GridLayoutManager layoutManager = new GridLayoutManager(grid.getContext(), 3);
        // Reads the static fields set by init; without a prior init, both are null.
        adapter = new ShareAdapter(this, shareOptions, shareIntent);
        layoutManager.setSpanSizeLookup(this);
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(adapter);
    }

    /* ---- Getters & Setters ---- */
    public Context getContext() {
        if(dialog != null) {
            return dialog.getContext();
        }
        else {
            return null;
        }
    }

    /* ---- Public interface ---- */
    public static void init(PackageManager packageManager, Intent shareIntent) {
        ShareDialog.shareIntent = shareIntent;
        initShareOptions(packageManager, shareIntent);
    }

    public static void show(Context context) {
        // Each call builds a new dialog; no instance is reused.
        new ShareDialog(context).showAnimated();
    }

    public boolean dismiss() {
        // Starts the exit sequence; the dialog itself closes when the slide-down ends.
        dismissAnimated();
        return true;
    }

    private void showAnimated() {
        onShow = true;
        if (shadowScreen != null) {
            // The listener makes onAnimationEnd start the grid slide once the fade finishes.
            ViewCompat.animate(shadowScreen).alpha(1).setDuration(DURATION / 2).setListener(this);
        }
    }

    private void dismissAnimated() {
        onShow = false;
        if (grid != null) {
            // Slides the grid back to one display height down; the fade and close follow in
            // onAnimationEnd.
            ViewCompat.animate(grid).translationY(height).setDuration(DURATION / 2).setListener(this);
        }
    }

    public boolean isShowing() {
        // Counts as showing while the shadow is at all visible.
        return shadowScreen != null && ViewCompat.getAlpha(shadowScreen) > 0;
    }

    @Override
    public void onAnimationStart(View view) {
        // do nothing
    }

    @Override
    public void onAnimationEnd(View view) {
        if (onShow) {
            // Places the grid's bottom at the display's bottom: a 1920 display and a 600 grid give
            // 1320. A null listener ends the chain here.
            int translationY = height - grid.getHeight();
            ViewCompat.animate(grid).translationY(translationY).setDuration(DURATION / 2).setListener(null);
        } else {
            // The fade starts, but dialog.dismiss() is called at once without waiting for it.
            ViewCompat.animate(shadowScreen).alpha(0).setDuration(DURATION / 2).setListener(null);
            dialog.dismiss();
        }
    }

    @Override
    public void onAnimationCancel(View view) {
        // A cancelled stage closes the dialog straight away, whichever stage it was.
        dialog.dismiss();
    }

    private static void initShareOptions(PackageManager packageManager, Intent shareIntent) {
        // The option list is rebuilt from scratch on each init.
        List<ResolveInfo> allShareOptions = packageManager.queryIntentActivities(shareIntent, PackageManager.GET_INTENT_FILTERS);
        shareOptions = new ArrayList<>();

        for (ResolveInfo resolveInfo : allShareOptions) {

            int hasPermission = packageManager.checkPermission("android.permission.INTERNET", resolveInfo.activityInfo.packageName);

            // only applications with INTERNET permission are offered
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                ShareOption shareOption = new ShareOption();
                // The app's label and icon are shown; the package name identifies which app to
                // send the share to.
                shareOption.setTitle(String.valueOf(resolveInfo.activityInfo.loadLabel(packageManager)));
                shareOption.setIcon(resolveInfo.activityInfo.loadIcon(packageManager));
                shareOption.setPackageName(resolveInfo.activityInfo.packageName);

                shareOptions.add(shareOption);
            }
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Back closes the sheet only on key up. The method returns true for every key, so all key
        // events, including back down, are consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dismiss();
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Blocks repeated taps on the shadow before the exit sequence starts.
        LegacyDisableViewClickHelper.INSTANCE.disableMultipleClicks(v);
        dismiss();
    }

    @Override
    public int getSpanSize(int position) {
        // A share item takes one column; any other type spans all three.
        if (adapter.getItemViewType(position) != ShareAdapter.SHARE_ITEM) {
            return 3;
        }
        return 1;
    }
}
