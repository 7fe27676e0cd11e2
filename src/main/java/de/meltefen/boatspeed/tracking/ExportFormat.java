/*
 * Lists the export file types, each holding the MIME type string used for it.
 */
package de.meltefen.boatspeed.tracking;

/**
 * Export formats.
 */
public enum ExportFormat {

    gpx("application/gpx+xml"),
    csv("text/comma-separated-values"),
    jpg("image/jpeg");

    public String mimeType;

    ExportFormat(String mimeType) {
        this.mimeType = mimeType;
    }
}
