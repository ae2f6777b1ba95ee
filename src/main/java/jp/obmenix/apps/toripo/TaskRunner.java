/*
 * Runs ScreenshotTasks one at a time, each on a new thread, and passes their callbacks through a
 * Handler. enqueue only queues a task; startNextTask must be called to begin, and each finished
 * task then starts the next. Update, save-request and idle events reach the listener on the thread
 * that created this runner.
 */
package jp.obmenix.apps.toripo;

import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;

public class TaskRunner implements TaskCallback {
    private LinkedBlockingQueue<ScreenshotTask> taskQueue = new LinkedBlockingQueue<ScreenshotTask>();
    private ScreenshotTask currentTask = null;
    private TaskRunnerListener listener = null;
    /**
     * new Handler() binds to the constructing thread's Looper, so the runner must be built on a
     * thread that has one.
     */
    private Handler handler = new Handler();

    public TaskRunner() {

    }

    /**
     * Returns at once while a task is running, so at most one task is active at a time.
     */
    public void startNextTask() {
        if(currentTask != null)
            return;

        currentTask = taskQueue.poll();
        if(currentTask != null) {
            currentTask.setListener(this);
            if(listener != null) listener.onTaskStarted(this, currentTask);
            new Thread(currentTask).start();
        }
    }

    public void enqueue(ScreenshotTask task) {
        // mark as waiting
        task.setStatus(1);
        taskQueue.add(task);
    }

    public void setListener(TaskRunnerListener listener) {
        this.listener = listener;
    }

    public void notifyUpdated() {
        if(listener != null) listener.onTaskUpdated(this, currentTask);
    }

    public void notifySaveRequest() {
        if(listener != null) listener.onTaskRequest(this, currentTask);
    }

    /**
     * Posts from one thread run in order, so updates posted before onFinished still see this task
     * as currentTask. Clearing it here is what lets startNextTask take the next task.
     */
    public void onTaskFinished() {
        currentTask = null;
        if(listener != null) listener.onIdle(this);
        startNextTask();
    }

    @Override
    public void onUpdate() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyUpdated();
            }
        });
    }

    @Override
    public void onSave() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifySaveRequest();
            }
        });
    }

    @Override
    public void onFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onTaskFinished();
            }
        });
    }
}
