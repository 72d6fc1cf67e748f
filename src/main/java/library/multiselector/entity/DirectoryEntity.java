package library.multiselector.entity;

/**
 * One folder of the media list: its name, its path, and the path of the picture shown for it.
 */
public class DirectoryEntity {

    private String dirName;

    private String dirPath;

    private String dirThumbnailPath;

    public String getDirName() {
        return dirName;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public String getDirPath() {
        return dirPath;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public String getDirThumbnailPath() {
        return dirThumbnailPath;
    }

    public void setDirThumbnailPath(String dirThumbnailPath) {
        this.dirThumbnailPath = dirThumbnailPath;
    }
}
