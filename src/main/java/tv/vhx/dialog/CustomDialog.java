/*
 * Builds a window-filling overlay `Dialog` from a layout resource and animates its content in and
 * out. The layout supplies `R.id.dialog_layout`, the animated panel, and `R.id.shadow_screen`, the
 * backdrop used in windowed mode. `show` chooses the fullscreen or windowed entrance from the
 * `fullscreen` flag. `dismiss` plays the exit animations and then dismisses the `Dialog` after a
 * delay. A cancelable windowed dialog gets tap-to-dismiss on its root view, but only once the
 * slide-in has finished.
 */
package tv.vhx.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import tv.vhx.R;
import tv.vhx.util.ui.LegacyDisableViewClickHelper;

public class CustomDialog {

  public static class Builder {

    final Dialog dialog;
    final View layout;
    protected final View rootView;
    private boolean cancelable;
    private boolean fullscreen;
    private Animation fadeOut;
    private final View shadowScreen;
    private Animation slideOut;

    protected Builder(Context context, int layoutResId) {
      this(context, layoutResId, false);
    }

    public Builder(Context context, int layoutResId, boolean fillScreen) {
      // `Dialog` needs a `Looper` on the constructing thread, so one is prepared if the calling
      // thread has none.
      if(Looper.myLooper() == null) {
        Looper.prepare();
      }

      final int theme = fillScreen ? R.style.FullscreenOverlayDialog : R.style.OverlayDialog;
      dialog = new Dialog(context, theme);

      // The owner activity is set only when the context is an `Activity`; other contexts leave the
      // dialog without an owner.
      if (context instanceof Activity) {
        dialog.setOwnerActivity((Activity) context);
      }

      final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      rootView = inflater.inflate(layoutResId, null);
      dialog.setContentView(rootView);

      shadowScreen = rootView.findViewById(R.id.shadow_screen);
      layout = rootView.findViewById(R.id.dialog_layout);
      // The window fills the screen, and the translucent status flag lets it extend under the
      // status bar. `ADJUST_PAN` pans the content rather than resizing it when the keyboard opens.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      // The defaults are cancelable and windowed. `show` reads `fullscreen` when it is called,
      // while `cancelable` is read later, when the delayed runnable in `showWindowed` fires.
      setCancelable(true);
      setFullscreen(false);
    }

    public void setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
    }

    public void setFullscreen(boolean fillScreen) {
      this.fullscreen = fillScreen;
    }

    public void dismiss() {
      // `fadeOut` also serves as a once-only guard: after the first call it stays non-null, so
      // later calls do nothing.
      if(fadeOut == null) {
        fadeOut = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.fade_out);
        slideOut = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.push_down_out);
        // The backdrop fade starts 100 ms after the slide-out ends. For example, with a 300 ms
        // slide it starts at 400 ms, and a 200 ms fade means the dialog is dismissed at 600 ms.
        fadeOut.setStartOffset(slideOut.getDuration() + 100);

        layout.startAnimation(slideOut);
        // Setting the panel invisible keeps it hidden once the slide-out ends, while the running
        // animation still draws it until then.
        layout.setVisibility(View.INVISIBLE);

        if(!fullscreen) {
          shadowScreen.startAnimation(fadeOut);
          shadowScreen.postDelayed(new Runnable() {
            public void run() {
              try {
                dialog.dismiss();
              } catch (Exception e) {}
            }
          }, fadeOut.getDuration() + fadeOut.getStartOffset());
        } else {
          // Fullscreen mode has no backdrop fade, so the dialog is dismissed as soon as the
          // slide-out duration has passed.
          layout.postDelayed(new Runnable() {
            public void run() {
              try {
                dialog.dismiss();
              } catch (Exception e) {}
            }
          }, slideOut.getDuration());
        }
      }
    }

    public void show() {
      if(fullscreen) {
        showFullscreen();
      } else {
        showWindowed();
      }
    }

    private void showFullscreen() {
      // The fullscreen entrance only slides the panel up; the backdrop is not animated.
      final Animation attachInReverse = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.push_up_in);

      layout.startAnimation(attachInReverse);

      try {
        dialog.show();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    private void showWindowed() {
      final Animation fadeIn = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.fade_in);
      final Animation slideIn = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.push_down_in);
      // The slide-in waits for the backdrop fade-in to finish, so the two animations run one after
      // the other.
      slideIn.setStartOffset(fadeIn.getDuration());

      if (shadowScreen != null) {
        shadowScreen.startAnimation(fadeIn);
        shadowScreen.setVisibility(View.VISIBLE);
      }

      layout.startAnimation(slideIn);

      // The panel becomes visible only when its delayed slide-in starts.
      layout.postDelayed(new Runnable() {
        public void run() {
          layout.setVisibility(View.VISIBLE);
        }
      }, slideIn.getStartOffset());
      // Tap-to-dismiss is attached only after the slide-in ends, so a tap during the entrance
      // cannot start the exit early.
      layout.postDelayed(new Runnable() {
        public void run() {
          if (cancelable) {
            rootView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // The tapped view is disabled right away so that repeated taps do not queue more
                // dismiss calls.
                LegacyDisableViewClickHelper.INSTANCE.disableMultipleClicks(v);
                try {
                  dismiss();
                } catch (Exception e) {}
              }
            });
          }
        }
      }, slideIn.getStartOffset() + slideIn.getDuration());

      try {
        dialog.show();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }


    /**
     * Stays true while the exit animations play, until the delayed `dialog.dismiss()` runs.
     */
    public boolean isShowing() {
      return dialog.isShowing();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
      dialog.setOnDismissListener(listener);
    }

    void setCancelListener(DialogInterface.OnCancelListener listener) {
      dialog.setOnCancelListener(listener);
    }

    void setOnKeyListener(DialogInterface.OnKeyListener listener) {
      dialog.setOnKeyListener(listener);
    }
  }
}
