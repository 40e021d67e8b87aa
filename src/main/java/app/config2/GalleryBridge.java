/*
 * Interface through which fragments call into their hosting activity for images, messages, network
 * and file checks, map positions, navigation visibility and saved records. It holds no behavior or
 * state; each caller gets whatever its implementation does.
 */
package app.config2;

import app.view.BaseFragment;
import app.data.WelsaTra;
import app.data.SendaItem;
import app.db.JGDatabase;
import app.gallery2.CachedImage;
import app.action.PendingAction;
import app.action.ProgressSource;

public interface GalleryBridge {
    void setLoading(boolean loading);
    boolean checkAccess(BaseFragment fragment, String url, int id, int minDate);
    MainActivity.BackStackEntry getSettings(String pStackName);
    boolean isImageCached(int idImage);
    void showMessage(final SendaItem pSenda, int newImageID, int newPoiID, String pHeader);
    void loadImages(CachedImage[] pImages, JGDatabase filterDB, int filterImageID);
    void showImage(int index);
    WelsaTra getImageAt(int index);
    void selectImage(WelsaTra map);

    boolean hasNetwork();
    boolean isFileAvailable(String pName);

    void setFlag(int flag, boolean set);
    void clearScreen();

    void reportLocation(double newLatitude, double newLongitude, String newLabel);
    /**
     * Each corner is passed longitude first, while reportLocation takes latitude first.
     */
    void reportBounds(double leftLongitude, double bottomLatitude, double rightLongitude, double topLatitude, String newLabel);

    boolean matchesFilter(PendingAction pAction, ProgressSource pSet);

    /**
     * Takes a second flag that is passed along with the visibility itself.
     */
    void setNavigationVisible(boolean visible, boolean fullscreenOnly);
    void saveRecord(String pState, int sheetPhase, int setResourceId, int songId, int optionValue, String sheetLabel, String categoryLabel, String caption);
    BaseFragment getAlbum(String pState);
}
