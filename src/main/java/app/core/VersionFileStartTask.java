/*
 * Server-executor step that passes the kept file and its version name to the manager's
 * applyFileVersion.
 */
package app.core;

class VersionFileStartTask implements Runnable {
    final VersionFileListener outer;

    VersionFileStartTask(VersionFileListener listener) {
        this.outer = listener;
    }

    @Override
    public void run() {
        ProjectManager.applyFileVersion(outer.manager, outer.file, outer.versionName);
    }
}
