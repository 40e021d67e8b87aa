/*
 * Empty implementation of every ServerEventListener callback, so a subclass overrides only the
 * events it needs.
 */
package app.core;

import java.util.Set;

import app.data.SendaItem;
import app.welsatra.GuideDownload;
import app.params.ParamMap;
import app.session.User;

/**
 * Declared abstract without any abstract methods, so it can only be used through a subclass.
 */
public abstract class ServerEventAdapter implements ServerEventListener {
    @Override
    public void onStatus(ProjectManager project, int status) {
    }

    @Override
    public void onError(ProjectManager project, int phase, int retriesLeft) {
    }

    /**
     * FileDownloadListener calls onProgress on every registered listener, so this no-op ignores
     * progress unless overridden.
     */
    @Override
    public void onProgress(ProjectManager project, float fraction) {
    }

    @Override
    public void onRequestStart(ProjectManager project, SendaItem item, int phase) {
    }

    @Override
    public void onChecked(ProjectManager project, boolean ok) {
    }

    @Override
    public void onResponseCode(ProjectManager project, int code, ParamMap params) {
    }

    @Override
    public void onStage(ProjectManager project, int stage) {
    }

    @Override
    public void onTransferReady(ProjectManager project, SendaItem item, GuideDownload download) {
    }

    @Override
    public void onConfigLoaded(ProjectManager project, User user) {
    }

    /**
     * The default answers false, so a subclass declines retries unless it overrides this.
     */
    @Override
    public boolean shouldRetry(ProjectManager project, SendaItem item) {
        return false;
    }

    @Override
    public void onStart(ProjectManager project) {
    }

    @Override
    public void onNamesResolved(ProjectManager project, int resolvedCount, Set names) {
    }

    @Override
    public void onFinish(ProjectManager project) {
    }
}
