/*
 * Last step of a pair-download retry: re-enqueues the failed request on the request queue.
 */
package app.core;

class PairRetryNotifyTask implements Runnable {
    final PairRetryTask outer;

    PairRetryNotifyTask(PairRetryTask retry) {
        this.outer = retry;
    }

    @Override
    public void run() {
        ProjectManager.getRequestQueue(outer.outer.manager).enqueue(outer.request);
    }
}
