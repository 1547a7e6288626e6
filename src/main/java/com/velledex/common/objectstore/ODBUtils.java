/*
 * Opens NeoDatis databases through ODBFactory, with or without credentials, and creates an empty
 * database file at a new temporary path.
 */
package com.velledex.common.objectstore;

import app.util.text.TextBuilders;

import java.io.File;
import java.io.IOException;

import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBFactory;
import org.neodatis.odb.ODBRuntimeException;

/* ODB utilities. 
 */
public final class ODBUtils 
  {
  
  private ODBUtils()
    {
    }
  
  // creates an empty ODB file at a fresh temp location
  public static File createTempOdbFile(String prefix, String suffix)
    throws IOException, ODBRuntimeException
    {
    File file = File.createTempFile(prefix, suffix);
    // The reserved temp file is deleted so that opening and closing the path lets ODB create the
    // file itself; a failed delete stops with IOException.
    if (!file.delete())
      throw new IOException(TextBuilders.newStringBuilder("Could not re-initialize temp file: ").append(file.getPath()).toString());
    ODBUtils.openDb(file.getPath()).close();
    return file;
    }

  public static ODB openDb(String file, String user, String pw)
    {
    return ODBFactory.open(file, user, pw);
    }
  
  public static ODB openDb(String file)
    {
    return ODBFactory.open(file);
    }

  }
