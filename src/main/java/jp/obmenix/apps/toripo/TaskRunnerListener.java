/*
 * Receives a TaskRunner's events: a task starting, updating, asking for a save, and the runner
 * going idle.
 */
package jp.obmenix.apps.toripo;

interface TaskRunnerListener {
    void onIdle(TaskRunner runner);
    void onTaskStarted(TaskRunner runner, ScreenshotTask task);
    void onTaskUpdated(TaskRunner runner, ScreenshotTask task);
    void onTaskRequest(TaskRunner runner, ScreenshotTask task);
}
