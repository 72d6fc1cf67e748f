package library.video;

/**
 * The video library's own FileProvider, declared in the manifest with the meta-data
 * library.video.FILE_PROVIDER_AUTHORITIES that library.video.utils.Utils reads.
 */
public class FileProvider extends androidx.core.content.FileProvider {
}
