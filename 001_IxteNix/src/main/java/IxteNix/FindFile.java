package IxteNix;

import java.io.File;

/**
 * Finds a queued download that may have moved since it was queued: where it was stored, then in
 * the company's storage folder and its per-vehicle/driver sub-folders, then in the FTP move folder
 * and its sub-folders.
 */
public class FindFile {

    private final File file;
    private final CompanySettings settings;

    public FindFile(File file, CompanySettings settings) {
        this.file = file;
        this.settings = settings;
    }

    /**
     * @return the file where it is now, or null when it is found nowhere
     */
    public File locatefile() {
        if (file.exists()) {
            return file;
        }
        File found = locatefile(settings.getStorageDirectory());
        if (found == null) {
            found = locatefile(settings.getFTPMoveDirectory());
        }
        if (found != null) {
            Main.getLogger().info("File {} was found as {}", file.getAbsolutePath(), found.getAbsolutePath());
        }
        return found;
    }

    private File locatefile(String directory) {
        if (directory == null || directory.isEmpty()) {
            return null;
        }
        File f = new File(directory, file.getName());
        if (f.isFile()) {
            return f;
        }
        File[] folders = new File(directory).listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                f = new File(folder, file.getName());
                if (f.isFile()) {
                    return f;
                }
            }
        }
        return null;
    }
}
