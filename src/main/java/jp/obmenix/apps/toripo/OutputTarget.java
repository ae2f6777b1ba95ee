/*
 * Describes one output file as a directory plus a file name, and checks whether that file can be
 * written. Every check goes through isDirectoryWritable, which first creates the directory if it
 * is missing and tries to make it readable and writable.
 */
package jp.obmenix.apps.toripo;

import java.io.File;

/**
 * Output情報
 */
public class OutputTarget {
    public String directory = null;
    public String fileName = null;

    public OutputTarget() {
    }

    public String getDirectory() {
        return directory;
    }

    public OutputTarget setDirectory(String dir) {
        directory = dir;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean hasDirectory() {
        return (directory != null);
    }

    public boolean hasFileName() {
        return (fileName != null);
    }

    /**
     * The results of mkdirs and the permission setters are not used here; isDirectoryWritable
     * checks the outcome afterwards.
     */
    public void ensureDirectory() {
        File dir = new File(directory);
        if (!dir.exists())
            dir.mkdirs();
        if (!dir.canRead())
            dir.setReadable(true);
        if (!dir.canWrite())
            dir.setWritable(true);
    }

    public boolean isDirectoryWritable() {
        boolean result = false;
        if (hasDirectory()) {
            ensureDirectory();
            File dir = new File(directory);
            result = (dir.exists() && dir.isDirectory()
                    && dir.canRead() && dir.canWrite());
        }
        return result;
    }

    /**
     * Returns false when the directory is not writable, even if the file is present.
     */
    public boolean fileExists() {
        boolean result = false;
        if (hasFileName() && isDirectoryWritable()) {
            File candidate = new File(directory, fileName);
            result = candidate.exists();
        }
        return result;
    }

    /**
     * True only when the directory is usable and no file of that name exists yet.
     */
    public boolean isNewFileWritable() {
        boolean result = false;
        if (hasFileName() && isDirectoryWritable()) {
            File candidate = new File(directory, fileName);
            result = !candidate.exists();
        }
        return result;
    }

}
