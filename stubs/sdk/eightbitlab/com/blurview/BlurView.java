// Stand-in for the BlurView library's view (eightbitlab.com.blurview.BlurView): a renderer's stand-in
// that blurs nothing and draws its overlay colour behind its children, over what lies beneath it.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private int overlayColor = Color.TRANSPARENT;

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /** Sets the view up over root; only the overlay colour takes effect, as nothing is blurred. */
    public BlurViewFacade setupWith(ViewGroup root) {
        return new BlurViewFacade() {
            @Override
            public BlurViewFacade blurAlgorithm(BlurAlgorithm algorithm) {
                return this;
            }

            @Override
            public BlurViewFacade blurRadius(float radius) {
                return this;
            }

            @Override
            public BlurViewFacade setOverlayColor(int color) {
                overlayColor = color;
                invalidate();
                return this;
            }

            @Override
            public BlurViewFacade setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
                return this;
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(overlayColor);
    }
}
