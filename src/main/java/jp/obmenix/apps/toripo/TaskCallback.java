/*
 * Callbacks that a running ScreenshotTask makes from its worker thread.
 */
package jp.obmenix.apps.toripo;

interface TaskCallback {
    void onUpdate();
    void onSave();
    void onFinished();
}
