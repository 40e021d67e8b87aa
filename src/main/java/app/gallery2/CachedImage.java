/*
 * Describes one gallery image whose pixels come either from a stored resource id or from a file,
 * together with optional URL strings and cached pixel dimensions, and carries it between Android
 * components as a Parcel. The stored flag decides which source field is meaningful and which one
 * is written to and read from the parcel. writeToParcel and the Parcel constructor must keep the
 * same order: flag int, then the long id or a nullable path string, then url, altUrl, previewUrl
 * and fullUrl. The dimensions are not parcelled, so a copy rebuilt from a parcel starts with null
 * dimensions and has them measured again on load.
 */
package app.gallery2;

import android.os.Parcel;
import android.os.Parcelable;

import app.diag.BitmapCache.BitmapSize;

import java.io.File;

public class CachedImage implements Parcelable {

    /**
     * When true, resourceId names the source and file is null; when false, file is the source and
     * resourceId is 0.
     */
    private boolean stored;

    private File file;
    private long resourceId;

    private String url;
    private String altUrl;

    private String previewUrl;
    private String fullUrl;

    // resource dimensions
    private BitmapSize drawable;

    public CachedImage(long resourceId) {
        this.stored = true;
        this.resourceId = resourceId;
        this.file = null;
    }

    public CachedImage(File file) {
        this.stored = false;
        this.file = file;
        this.resourceId = 0;
    }

    public String getUrl() {
        return url;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public BitmapSize getDrawable() {
        return drawable;
    }

    /**
     * altUrl is not consulted here, and an empty string counts the same as null.
     */
    public boolean hasAnyUrl() {
        return hasText(url) || hasText(previewUrl) || hasText(this.fullUrl);
    }

    public void setAltUrl(String altUrl) {
        this.altUrl = altUrl;
    }

    private boolean hasText(String str) {
        return (str != null) && (str.length() > 0);
    }

    public boolean isStored() {
        return stored;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public void setDrawable(BitmapSize drawable) {
        this.drawable = drawable;
    }

    public File getFile() {
        return file;
    }

    // Parcelable Interface

    public static final Parcelable.Creator<CachedImage> CREATOR = new Parcelable.Creator<CachedImage>() {

        public CachedImage createFromParcel(Parcel in) {
            return new CachedImage(in);
        }

        public CachedImage[] newArray(int size) {
            return new CachedImage[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The stored flag goes first because the reader needs it to know whether a long or a path
     * value follows; writeValue lets null strings round-trip.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stored ? 1 : 0);
        if (stored) {
            dest.writeLong(resourceId);
        } else {
            dest.writeValue(file != null ? file.getAbsolutePath() : null);
        }

        dest.writeValue(url);
        dest.writeValue(altUrl);

        dest.writeValue(previewUrl);
        dest.writeValue(fullUrl);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; the field for the unused source
     * keeps its default, 0 for resourceId or null for file.
     */
    public CachedImage(Parcel in) {
        stored = in.readInt() != 0;
        if (stored) {
            this.resourceId = in.readLong();
        } else {
            String sz = (String)in.readValue(String.class.getClassLoader());
            file = (sz != null) ? new File(sz) : null;
        }

        url = (String)in.readValue(String.class.getClassLoader());
        altUrl = (String)in.readValue(String.class.getClassLoader());

        previewUrl = (String)in.readValue(String.class.getClassLoader());
        fullUrl = (String)in.readValue(String.class.getClassLoader());
    }
}
