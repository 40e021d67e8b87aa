/*
 * Server-executor step that passes a pair download reply, with the pair's first value cast to
 * Long, to applyPairResult.
 */
package app.core;

import app.welsatra.ServerResponse;

class PairResultTask implements Runnable {
    final PairDownloadListener outer;
    final ServerResponse response;

    PairResultTask(PairDownloadListener listener, ServerResponse resp) {
        this.outer = listener;
        this.response = resp;
    }

    @Override
    public void run() {
        ProjectManager.applyPairResult(outer.manager, response, (Long) outer.pair.first);
    }
}
