/*
 * Callback that receives one BannerInfo result.
 */
package app.gallery;

import app.banner.BannerInfo;

public interface ResultListener {
    void onResult(BannerInfo bannerInfo);
}
