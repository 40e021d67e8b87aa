/*
 * AsyncTask that attaches a batch of BaseResource objects to a database at level 2 on a background
 * thread. start copies the collection into an array and executes it; doInBackground calls loadAll,
 * which opens the database, attaches and queues each resource, and closes it. On normal completion
 * the task marks itself done and notifies its TaskListener; on cancellation it releases level 2 on
 * every resource it had queued instead.
 */
package app.model;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Iterator;

import app.content.BaseResource;
import app.content.LoadTarget;
import app.db.DatabaseManager;
import app.db.JGDatabase;

public class LoadTask extends AsyncTask {
    private final int level;
    private final ArrayDeque results;
    private final TaskListener listener;
    private boolean done;

    public LoadTask(int level, TaskListener taskListener, LevelListener levelListener) {
        this.level = level;
        this.listener = taskListener;
        this.results = new ArrayDeque(1);
        // A given LevelListener becomes the only initial element of the deque returned by
        // getResults.
        if (levelListener != null) {
            this.results.add(levelListener);
        }
        this.done = false;
    }

    /**
     * Returns false once onPostExecute has run; otherwise asks for cancellation without
     * interrupting the thread and returns true, even if already cancelled.
     */
    public boolean cancelIfNotDone() {
        if (this.done) {
            return false;
        }
        if (!isCancelled()) {
            cancel(false);
        }
        return true;
    }

    protected ArrayDeque loadAll(BaseResource... resources) {
        ArrayDeque queue = new ArrayDeque();
        // No resources, or a database that is missing or fails to open, gives an empty queue.
        if (resources == null || resources.length <= 0) {
            return queue;
        }
        // Level 7 picks its database by the key of the first resource's target.
        JGDatabase db = (this.level == 7) ? DatabaseManager.getInstance().getOpenDatabase(this.level, ((LoadTarget) resources[0].getTarget()).getLevel()) : DatabaseManager.getInstance().getDatabase(this.level);
        if (db == null || !db.open()) {
            return queue;
        }
        for (BaseResource resource : resources) {
            resource.attachTo(db, 2);
            // Each resource is queued right after being attached, so onCancelled releases exactly
            // the attached ones.
            queue.add(resource);
            // Cancellation is checked only after a resource is attached, so at least the first
            // resource is always attached.
            if (isCancelled()) {
                break;
            }
        }
        // Also runs when the loop stops early for cancellation.
        db.close();
        return queue;
    }

    public void start(Collection collection) {
        BaseResource[] resources = new BaseResource[collection.size()];
        // Every element must be a BaseResource or toArray throws ArrayStoreException; AsyncTask
        // allows one execute per task, on the main thread.
        collection.toArray(resources);
        super.execute(resources);
    }

    public ArrayDeque getResults() {
        return this.results;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The cast holds because start passes a BaseResource array as the params.
        return loadAll((BaseResource[]) params);
    }

    protected void releaseResults(ArrayDeque queue) {
        if (queue != null) {
            Iterator it = queue.iterator();
            while (it.hasNext()) {
                ((BaseResource) it.next()).releaseLevel(2);
            }
        }
    }

    protected void finishTask(ArrayDeque queue) {
        // Set before notifying, so the listener already sees cancelIfNotDone return false.
        this.done = true;
        if (this.listener != null) {
            this.listener.onTaskDone(this);
        }
    }

    @Override
    protected void onCancelled(Object result) {
        // The listener is not notified on cancellation; this only releases level 2 on the
        // resources loadAll queued.
        releaseResults((ArrayDeque) result);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishTask((ArrayDeque) result);
    }
}
