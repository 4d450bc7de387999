/*
 * Contract for a record whose file can be fetched: public URL, name, modification time and local
 * target.
 */
package com.belvania.fieldtrials.backend.db.models;

import java.io.File;
import java.util.Date;

public interface DownloadableFile {
    public String getFilePublicURL();

    public String getFileName();

    public Date getLastModified();

    public File getOutputFile();
}
