// Stand-in for the BlurView library's RenderScript blur (eightbitlab.com.blurview.RenderScriptBlur):
// this build's BlurView blurs nothing, so the algorithm has nothing to compute.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur implements BlurAlgorithm {
    public RenderScriptBlur(Context context) {
    }
}
