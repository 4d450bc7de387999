/*
 * Resource subclass that passes the given File straight to its superclass.
 */
package fileloader;

import java.io.File;

import resource.Resource;

public  class FileResource extends Resource {

  public FileResource(File resource) {
    super(resource);
  }
}
