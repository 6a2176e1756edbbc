// Stand-in for the BlurView library's blur algorithm type (eightbitlab.com.blurview.BlurAlgorithm).
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
