/*
 * Glide ResourceDecoder that passes a File through unchanged by wrapping it in a FileResource.
 * handles returns true for every source and option set, so this decoder accepts any File it is
 * offered.
 */
package app.image;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.file.FileResource;

import java.io.File;

public class FileModelLoaderFactory implements ResourceDecoder<File, File> {

    @Override
    public Resource<File> decode(@NonNull File source, int width, int height, @NonNull Options options) {
        // width and height are ignored, because no decoding or resizing happens.
        return new FileResource(source);
    }

    @Override
    public boolean handles(@NonNull File source, @NonNull Options options) {
        return true;
    }

}
