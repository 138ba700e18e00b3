/*
 * Carries a file path and a target item width from the caller of ImageLoaderTask.execute to the
 * task's background and post-execute steps.
 */
package com.drabelix.widget.waterfall;

public class TaskParam {
    private String filename;
    private int ItemWidth;

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setItemWidth(int itemWidth) {
        ItemWidth = itemWidth;
    }

    public String getFilename() {
        return filename;
    }

    public int getItemWidth() {
        return ItemWidth;
    }
}
