package com.drabelix.easyicam;

/**
 * The snapshots of one camera: the folder given as extra "images_path" ("snap" is not read).
 */
public class GridViewGalleryActivity extends WaterfallPhotoViewActivity {
}
