package app.action;

/**
 * The context an action is checked against: the screen (or the intro) it is started from. Each
 * user overrides only the getters it knows, so every getter reports 0 ("none") by default.
 * getItemId, getPackageId and getGuideId name the program, package and guide of that screen;
 * getTotal and getDone count the downloads the screen waits for.
 */
public abstract class ProgressSource {

    /**
     * 0 means "none": putIfMissing never copies a zero id into an action.
     */
    public int getPackageId() {
        return 0;
    }

    public int getItemId() {
        return 0;
    }

    public int getGuideId() {
        return 0;
    }

    public int getTotal() {
        return 0;
    }

    public int getDone() {
        return 0;
    }
}
