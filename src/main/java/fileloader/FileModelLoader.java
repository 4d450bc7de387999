/*
 * Loader that accepts every File and returns it wrapped in a FileResource, whatever size or
 * options are requested.
 */
package fileloader;

import load.ModelLoader;
import load.Options;

import engine.PlaceholderProvider;

import java.io.File;

public class FileModelLoader implements ModelLoader<File, FileResource> {
    @Override
    public PlaceholderProvider loadResource(File model, int resizeX, int resizeY, Options options) {
        return new FileResource(model);
    }

    @Override
    public boolean canHandle(File image, Options options) {
        return true;
    }
}
