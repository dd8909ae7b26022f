package unnamed;

/**
 * A file on the phone: FileHandle reaches it through the Motorola file API.
 */
public abstract class FileAccess {
}
