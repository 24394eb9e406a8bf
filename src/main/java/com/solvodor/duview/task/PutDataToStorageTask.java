/*
 * Writes either a string or a byte array to a named file inside a shared cache directory,
 * replacing any earlier content, and then finishes. The constructor used decides the payload: text
 * is written through an OutputStreamWriter and bytes straight to the FileOutputStream. The write
 * runs synchronously inside onExecute; IO failures are recorded with setError, and both streams
 * are closed in the finally block before finish is called.
 */
package com.solvodor.duview.task;

import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.DeviceInfo;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class PutDataToStorageTask extends Task {
  /**
   * Copied from DebugLog once, at class load; changing DebugLog.debugLogging afterwards does not
   * change this flag.
   */
  public static boolean logEnabled = DebugLog.debugLogging;

  private String fileName;
  /**
   * Each constructor leaves one payload null; onExecute writes the text whenever textData is
   * non-null and the bytes otherwise.
   */
  private byte[] byteData = null;
  private String textData;
  /**
   * Resolved once from DeviceInfo when the class loads and shared by every instance.
   */
  public static String storageDir = DeviceInfo.getInstance().getCacheDirectory();

  public PutDataToStorageTask(String filename, String data) {
    if(logEnabled) {
      DebugLog.logDebugValue("TaskPutDataToStorage", this, "ctor(String)");
    }
    fileName = filename;
    byteData = null;
    textData = data;
  }

  public PutDataToStorageTask(String filename, byte[] data) {
    if(logEnabled) {
      DebugLog.logDebugValue("TaskPutDataToStorage", this, "ctor(byte[])");
    }
    fileName = filename;
    byteData = data;
    textData = null;
  }

  @Override
  protected void onExecute() {
    if(logEnabled) {
      DebugLog.logDebugValue("TaskPutDataToStorage", this, "onExecute");
    }

    // Plain concatenation: storageDir "/cache" with fileName "feed" gives "/cache/feed".
    String path = storageDir + "/" + fileName;
    FileOutputStream out = null;
    OutputStreamWriter writer = null;

    try {
      if(logEnabled) {
        DebugLog.logDebug("TaskPutDataToStorage", "writing file: " + path);
      }
      File f = new File(path);
      if(f.exists() && !f.isDirectory()) {
      }
      // A FileOutputStream opened without append truncates an existing file, so each write
      // replaces the previous copy.
      out = new FileOutputStream(f);
      if (textData != null) {
        // No charset is given, so the text is encoded with the platform's default encoding.
        writer = new OutputStreamWriter(out);
        writer.write(textData);
        // Flushing the writer pushes its buffered characters into the underlying stream before
        // that stream is flushed.
        writer.flush();
        if(logEnabled) {       
          DebugLog.logDebug("TaskPutDataToStorage", "Data:\n " + textData);
        }
      } else {
        out.write(byteData);
        if(logEnabled) {
          DebugLog.logDebug("TaskPutDataToStorage", "Data: []byte size=" + byteData.length);
        }
      }
      out.flush();
    } catch (FileNotFoundException e) {
      if(logEnabled) {
        DebugLog.logDebug("TaskPutDataToStorage", "error:  " + path);
      }
      // An unopenable file is published as a result. Other IO errors are published as well, and
      // the task still finishes.
      setError(new TypedValue2(TypedValue2.Origin.Processing, e));
    } catch (IOException e) {
      if(logEnabled) {
        DebugLog.logDebug("TaskPutDataToStorage", "error:  " + path);
      }
      ThrowableExtension.printStackTrace(e);
      setError(new TypedValue2(TypedValue2.Origin.Processing, e));
    } finally {
      // The writer is closed first because it wraps the file stream; closing the file stream again
      // afterwards is harmless.
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException e) {
          ThrowableExtension.printStackTrace(e);
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          ThrowableExtension.printStackTrace(e);
        }
      }
    }

    finish();
  }
}
