/*
 * Told which capture session a tapped thumbnail belongs to.
 */
package jp.obmenix.apps.toripo;

public interface ThumbnailClickListener {
    public void onTakeshotSelected(CaptureSession takeshot);
}
