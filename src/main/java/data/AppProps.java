/*
 * Properties that persist themselves to a file. construct loads the file if it exists, and each
 * put of a new or different value rewrites the whole table to that file. isLoading suppresses
 * those writes while load runs, because Properties.load routes each entry through put.
 */
package data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class AppProps extends Properties {
protected File propFile;
boolean isLoading = false;

public void load(InputStream inStream) throws IOException {
  try {
    isLoading = true;
    super.load(inStream);
  } finally {
    isLoading = false;
  }
}

protected void construct(String filePath) throws IOException {
  propFile = new File(filePath);
  if(propFile.exists()) {
    InputStream in = new BufferedInputStream(new FileInputStream(propFile));
    try {
      load(in);
    } finally {
      in.close();
    }
  }
}

/**
 * Swallows any failure from safePut, including file write errors, and then returns null.
 */
public Object put(Object key, Object val) {
  Object ret = null;
  try {
    ret = safePut(key, val);
  } catch (Throwable t) {}
  return ret;
}

public Object safePut(Object key, Object val) throws IOException {
  Object ret = get(key);
  // An equal existing value skips both the map update and the file write, and the method returns
  // the given value.
  if(ret != null && val != null && ret.equals(val)) { // ret not null
    ret = val;
  } else {
    ret = super.put(key, val);
    // Outside load, every change rewrites the full file under the fixed header comment.
    if(!isLoading) {
      OutputStream out = new BufferedOutputStream(
                                     new FileOutputStream(propFile));
      try {
        store(out, "Application properties");
      } finally {
        out.close();
      }
    }
  }
  return ret;
}

public AppProps(String filePath) throws IOException {
  construct(filePath);
}

public AppProps(String filePath, Properties postDef) throws IOException {
  super(postDef);
  construct(filePath);
}

}
