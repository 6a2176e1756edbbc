// Stand-in for the BlurView library's setup chain (eightbitlab.com.blurview.BlurViewFacade).
package eightbitlab.com.blurview;

public interface BlurViewFacade {
    BlurViewFacade blurAlgorithm(BlurAlgorithm algorithm);

    BlurViewFacade blurRadius(float radius);

    BlurViewFacade setOverlayColor(int overlayColor);

    BlurViewFacade setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix);
}
