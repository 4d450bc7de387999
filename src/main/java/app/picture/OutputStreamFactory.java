package app.picture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * Opening may fail with FileNotFoundException, which callers must handle.
 */
public interface OutputStreamFactory {

  OutputStream openOutputStream(File file) throws FileNotFoundException;

}
