/*
 * Working replacement for the cloud client's ContentType type, written from its callers: the
 * content types of cloud thumbnails and media.
 */
package com.peldevo.cloud;

public enum ContentType {
    JPEG("jpg"),
    GIF("gif"),
    PNG("png"),
    EPUB("epub"),
    PDF("pdf");

    private final String extension;

    ContentType(String extension) {
        this.extension = extension;
    }

    /**
     * @return the file name extension for this type, without the dot
     */
    public String fileExtension() {
        return extension;
    }
}
