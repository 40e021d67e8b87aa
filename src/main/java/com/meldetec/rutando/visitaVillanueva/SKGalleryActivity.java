/*
 * Gives the app its own gallery activity, with all behaviour inherited from GalleryActivity.
 */
package com.meldetec.rutando.visitaVillanueva;

import app.config2.GalleryActivity;

public class SKGalleryActivity extends GalleryActivity
{
}
