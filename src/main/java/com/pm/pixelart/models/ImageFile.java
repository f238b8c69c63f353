/*
 * Record of one image: its file name, earlier path, source and time added; it is serializable, and
 * its natural order puts the most recently added images first.
 */
package com.pm.pixelart.models;

import java.io.Serializable;
import java.util.Date;

public class ImageFile implements Comparable<ImageFile>, Serializable {
    public String file_name;
    public String path_before;
    public String source;
    public Date added;

    public ImageFile(String file_name, String path_before, String source) {
        this.file_name = file_name;
        this.path_before = path_before;
        this.source = source;
        // Without a date the image gets the epoch, so it sorts behind any image added after it.
        this.added = new Date(0);
    }

    public ImageFile(String file_name, String path_before, String source, Date added) {
        this.file_name = file_name;
        this.path_before = path_before;
        this.source = source;
        this.added = added;
    }

    @Override
    public int compareTo(ImageFile o) {
        return o.added.compareTo(this.added);
    }
}
