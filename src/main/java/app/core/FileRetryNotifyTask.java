/*
 * Last step of a file-download retry: puts the failed request back on the request queue.
 */
package app.core;

class FileRetryNotifyTask implements Runnable {
    final FileRetryTask outer;

    FileRetryNotifyTask(FileRetryTask retry) {
        this.outer = retry;
    }

    @Override
    public void run() {
        ProjectManager.getRequestQueue(outer.outer.manager).enqueue(outer.request);
    }
}
