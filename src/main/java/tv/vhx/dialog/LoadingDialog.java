/*
 * Shows a non-cancelable, window-filling loading overlay whose backdrop fades in and out. `show`
 * builds and shows the `Dialog`, then fades the `shadow_screen` backdrop from alpha 0 to 1 over
 * 300 ms. `dismiss` fades it back to 0, and this class, registered as the animation listener,
 * dismisses the `Dialog` when that fade ends or is cancelled. A null context makes `show` return
 * null.
 */
package tv.vhx.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import tv.vhx.R;

public class LoadingDialog implements ViewPropertyAnimatorListener {

  private Dialog dialog;
  private View shadowScreen;

  private LoadingDialog(Context context, boolean fullscreen) {
    if(context == null) {
      return;
    }

    if(Looper.myLooper() == null) {
      Looper.prepare();
    }

    final int theme = fullscreen ? R.style.FullscreenDialog : R.style.Dialog;
    dialog = new Dialog(context, theme);
    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View layout = inflater.inflate(R.layout.loading_overlay, null);

    dialog.setContentView(layout);

    // The system dim is cleared because the backdrop view provides the darkening through its
    // alpha.
    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    final Window window = dialog.getWindow();
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // The content is laid out behind the system bars so the backdrop covers the whole screen.
    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    shadowScreen = layout.findViewById(R.id.shadow_screen);
    // The backdrop starts fully transparent so that `showAnimated` can fade it in.
    shadowScreen.setAlpha(0f);

    // Back press and outside taps cannot close the overlay; only `dismiss` can.
    dialog.setCancelable(false);

    // Skip showing only when the owning activity is already finishing
    if(!(context instanceof Activity) || !((Activity)context).isFinishing()) {
      dialog.show();
    }
  }

  public static LoadingDialog show(Context context) {
    return show(context, false);
  }

  public static LoadingDialog show(final Context context, boolean fillScreen) {
    if(context != null) {
      LoadingDialog loadingDialog = new LoadingDialog(context, fillScreen);
      loadingDialog.showAnimated();
      return loadingDialog;
    } else {
      return null;
    }
  }

  public void dismiss() {
    dismissAnimated();
  }

  private void showAnimated() {
    if (shadowScreen != null) {
      // The listener is cleared so the end of the fade-in does not trigger `onAnimationEnd` and
      // dismiss the dialog.
      ViewCompat.animate(shadowScreen).alpha(1).setDuration(300).setListener(null);
    }
  }

  private void dismissAnimated() {
    if (shadowScreen != null) {
      // Registering this object means the `Dialog` is dismissed when the fade-out ends, and also
      // when the fade-out is cancelled.
      ViewCompat.animate(shadowScreen).alpha(0).setDuration(300).setListener(this);
    }
  }

  private boolean isShowing() {
    // Any alpha above 0 counts as showing, so a half-finished fade in either direction counts too.
    return shadowScreen != null && ViewCompat.getAlpha(shadowScreen) > 0;
  }

  @Override public void onAnimationStart(View view) {

  }

  @Override public void onAnimationEnd(View view) {
    try {
      dialog.dismiss();
    } catch (Exception e) {
    }
  }

  /**
   * A cancelled fade-out still dismisses the `Dialog`, so the overlay does not stay open when the
   * animation is interrupted.
   */
  @Override public void onAnimationCancel(View view) {
    try {
      dialog.dismiss();
    } catch (Exception e) {
    }
  }
}
