/*
 * File types carrying device labels such as "FILETYPE_USB", each paired with the FileKind of the
 * same name through fileTypeMap.
 */
package app.remote;

import java.util.HashMap;
import java.util.Map;

public enum FileType {
    LOSSLESS("FILETYPE_LOSSLESS"),
    SPDIF("FILETYPE_SPDIF"),
    USB("FILETYPE_USB"),
    DSD_PCM("FILETYPE_DSD_PCM"),
    NIL("FILETYPE_NIL"),
    ;

    public String label;

    FileType(String label) {
        this.label = label;
    }

    /**
     * Case-sensitive match, so "filetype_usb" returns null, as do null and unmatched labels.
     */
    static public FileType fromLabel(String label) {
        if (label == null) {
            return null;
        }

        for (FileType type : values()) {
            if (label.equals(type.getLabel())) {
                return type;
            }
        }

        return null;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Double-brace initializer creating an anonymous HashMap subclass; all five constants are
     * present, so FileKind.fromFileType never gets null for a non-null type.
     */
    public static final Map<FileType, FileKind> fileTypeMap = new HashMap<FileType, FileKind>() {
        {
            put(FileType.LOSSLESS, FileKind.LOSSLESS);
            put(FileType.SPDIF, FileKind.SPDIF);
            put(FileType.USB, FileKind.USB);
            put(FileType.DSD_PCM, FileKind.DSD_PCM);
            put(FileType.NIL, FileKind.NIL);
        }
    };

}
