/*
 * Two mutable boolean flags, both false until set, reachable through AppState.captureFlags.
 */
package jp.obmenix.apps.toripo;

public class CaptureFlags {
    public boolean firstFlag = false;
    public boolean secondFlag = false;

    public CaptureFlags() {}
}
