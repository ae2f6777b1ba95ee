/*
 * Holds a task's finished flag and last failure message; subclasses decide how progress messages
 * are shown.
 */
package jp.obmenix.apps.toripo;

public abstract class TaskReporter {
    private boolean finished = false;
    private String message   = null;

    public void markDone() {
        finished = true;
        message  = null;
    }

    public abstract void showMessage(String s);

    public void setMessage(String s) {
        finished = false;
        message  = s;
    }
}
