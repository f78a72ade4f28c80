/*
 * Static helpers that read, write, append, copy, create and delete files in the app's private
 * files and cache directories. Failures are printed or swallowed rather than thrown; methods with
 * a result report them as null or false. The String overloads of writeToFile and appendToFile
 * encode with the platform default charset and delegate to the byte[] versions.
 */
package de.mitano.defiapp.controller;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileManager {

	
	
	/**
	 * Returns the whole file from the files directory as one String, or null if the file is
	 * missing or reading fails. The buffer is sized by the byte length, which for UTF-8 text is
	 * never below the decoded char count. The loop fills the buffer until it is full or the stream
	 * ends, and an empty file gives "".
	 */
	public static String readFromFile(Context context, String sourceFileName) {

		String file_content = null;
		FileInputStream fIn = null;
		InputStreamReader isr = null;
		try {
			File sourceFile = new File(context.getFilesDir().getPath()
					+ File.separator + sourceFileName);
			if (!sourceFile.exists()) {
				return file_content;
			}
			char[] inputBuffer = new char[(int) sourceFile.length()];
			// openFileInput resolves the same name against the files directory and throws for a
			// name that contains a path separator, which returns null here.
			fIn = context.openFileInput(sourceFileName);
			isr = new InputStreamReader(fIn);

			int length = 0, read;
			while (length < inputBuffer.length && (read = isr.read(inputBuffer, length, inputBuffer.length - length)) > 0) {
				length += read;
			}

			file_content = new String(inputBuffer, 0, length);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.d("Banner", ex.getMessage());

			return null;

		} finally {
			try {
				if (isr != null) isr.close();
				if (fIn != null) fIn.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return file_content;
	}
	
	/**
	 * writeToFile
	 * @param context calling context
	 * @param content Object of Content which should be written to file
	 */
	public static boolean writeToFile(Context context, String content, File filepath, String filename) {
		byte[] contentToWrite = content.getBytes();
		return FileManager.writeToFile(context, contentToWrite, filepath, filename);
	}

	/**
	 * Creates or truncates the file. The parent directory must already exist, otherwise the open
	 * fails and false is returned. True means the bytes were written, even if the later flush or
	 * close fails.
	 */
	public static boolean writeToFile(Context context, byte[] contentToWrite, File filepath, String filename) {
		File f;
		FileOutputStream fos = null;
		boolean retValue=false;
		try {
			f = new File(filepath, filename);
			fos = new FileOutputStream(f);
			fos.write(contentToWrite);
			retValue = true;
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (fos != null) fos.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return retValue;
	}

	public static boolean appendToFile(Context context, String content, File filepath, String filename) {
		byte[] contentToWrite = content.getBytes();
		return FileManager.appendToFile(context, contentToWrite, filepath, filename);
	}

	public static boolean appendToFile(Context context, byte[] contentToWrite, File filepath, String filename) {
		File f;
		FileOutputStream fos = null;
		boolean retValue=false;
		try {
			f = new File(filepath, filename);
			fos = new FileOutputStream(f, true);
			fos.write(contentToWrite);
			retValue = true;
			try {
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (fos != null) fos.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return retValue;
	}
	
	/*
	 * copyfile
	 * simple file copy
	 */
	public static final boolean copyfile(String srFile, String dtFile){
		boolean copied = false;
		InputStream in = null;
		OutputStream out = null;
	  try{
	    File f1 = new File(srFile);
	    File f2 = new File(dtFile);
	    in = new FileInputStream(f1);

	    out = new FileOutputStream(f2);

	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0){
	      out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	    copied = true;
	  }
	  catch(FileNotFoundException ex){
	  }
	  catch(IOException e){
	  }
	  finally{
	    try{
	      if (in != null) in.close();
	      if (out != null) out.close();
	    }
	    catch(IOException e){
	    }
	  }
	  return copied;
	}


	/*
	 * createFolder
	 * creates folder which doesnt exists
	 */
	public static void createFolder(Context context, String name, String mode) {
		// Only "local" and "tmp" create a folder, named app_<name>, so "docs" becomes app_docs.
		// mkdirs also creates missing parents and leaves an existing folder as it is.
		if (mode == "local") {
		   File subdir = new File(context.getFilesDir(), "app_" + name);
		   subdir.mkdirs();
		}

		if (mode == "tmp") {
			   File subdir = new File(context.getCacheDir(), "app_" + name);
			   subdir.mkdirs();
		}

		
	}
	
	/*
	 * deleteCacheFile
	 * delete cache file
	 */
	public static void deleteCacheFile(Context context, String name) {
		File dir = context.getCacheDir();
		// name is relative to the cache directory and may include a subfolder, as in
		// app_docs/feiertag.xml; whether the delete succeeded is not reported.
		File file =  new File(dir, name);
		file.delete();
	}
	
	/*
	 * deleteLocalFile
	 * delete local file
	 */
	public static void deleteLocalFile(Context context, String name) {
		File dir = context.getFilesDir();
		File file =  new File(dir, name);
		file.delete();
	}
	
	/*
	 * Check if file exists
	 * @param fname Filename to check
	 * @return boolean true: File exists false: File doesn't exists
	 */
    public static boolean fileExistance(String fname){
            // Takes a full path, unlike the helpers above that resolve names against an app
            // directory.
            File file = new File(fname);
            return file.exists();
    }
  
    /*
     * Create a new file regarding full filename
     * @param fname FileName to create
     */
    public static boolean createFile(String fname){
        File file = new File(fname);
        boolean retValue = false;
        try {
            // Returns false without an error when the file already exists; an IOException, such as
            // one from a missing parent folder, also gives false.
            retValue = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retValue;
    }

	
}
