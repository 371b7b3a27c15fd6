package app.remote;

/**
 * File kinds coded 0 to 4.
 */
public enum FileKind {
    LOSSLESS(0),
    SPDIF(1),
    USB(2),
    DSD_PCM(3),
    NIL(4),;

    public int value;

    FileKind(int value) {
        this.value = value;
    }

    /**
     * Looks the kind up in FileType.fileTypeMap, which covers every FileType, so only null input
     * gives null.
     */
    public static FileKind fromFileType(FileType fileType) {
        if (fileType == null) {
            return null;
        }

        return FileType.fileTypeMap.get(fileType);
    }

    public int getValue() {
        return value;
    }
}
