/*
 * Saves, loads, deletes, lists and renames files under the external storage root through one
 * shared instance. GetInstance creates that instance on its first call and, on every call,
 * rechecks whether external storage is mounted, storing the result in a static flag. Each file
 * operation reads that flag first and returns false or null without touching storage when it is
 * unset, so GetInstance or SetSdCardMounted must run before use. Paths are built as root + "/" +
 * filePath + fileName, so filePath needs its own trailing separator. Exceptions are caught, logged
 * and returned as false or null.
 */
package util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileStorage
{
	private static FileStorage FILE_STORAGE = null;
	/**
	 * Static and shared by all callers; a value set through SetSdCardMounted lasts only until the
	 * next GetInstance call overwrites it.
	 */
	private static boolean SD_CARD_MOUNTED = false;
	
	private FileStorage()
	{}
	
	/**
	 * Creates the instance lazily, but refreshes the mount flag on every call, so calling it again
	 * picks up storage that was mounted or removed since.
	 */
	public static final FileStorage GetInstance()
	{
		if ( FILE_STORAGE == null)
			FILE_STORAGE = new FileStorage();
		
		if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED))
		{
			SD_CARD_MOUNTED = true;
		}
		else
		{
			SD_CARD_MOUNTED = false;
		}
		
		return FILE_STORAGE;
	}
	
	public boolean GetSdCardMounted()
	{
		return SD_CARD_MOUNTED;
	}
	
	public void SetSdCardMounted( boolean sdCardMounted)
	{
		SD_CARD_MOUNTED = sdCardMounted;
	}
	
	/**
	 * Writes content to a new file, replacing any existing one, and returns false if storage is
	 * unmounted or any step throws.
	 */
	public boolean Save( String filePath, String fileName, byte[] content)
	{	
		if ( !SD_CARD_MOUNTED)
		{
			return false;
		}
		
		try
		{
			String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath;	
			File path = new File( sdDir);
			// File.mkdir creates only the last directory level, so the parents of filePath must
			// already exist.
			if ( ! path.exists())
				path.mkdir();
			
			// No separator is added here: with filePath "rec/" and fileName "a.pcm", the file is
			// root + "/rec/a.pcm".
			sdDir += fileName;
			File file = new File( sdDir);
			// Deleting first and then recreating makes sure the new content fully replaces the old
			// bytes, with no leftover tail from a longer earlier file.
			if ( file.exists())
				file.delete();
			file.createNewFile();

			FileOutputStream outStream = new FileOutputStream( file);
			outStream.write( content);
			outStream.close();
		}
		catch( Throwable e)
		{
			Log.v( "MyDebug", "FileStorage-Save: " + e.toString());
			return false;
		}
		
		return true;
	}
		
	/**
	 * Sizes the array from the file's length. A missing file makes FileInputStream throw, which
	 * returns null.
	 */
	public byte[] Load( String filePath, String fileName)
	{
		byte[] content = null;
		
		if ( !SD_CARD_MOUNTED)
		{
			return null;
		}
		
		try
		{
			String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath;
			sdDir += fileName;
			File file = new File( sdDir);
			FileInputStream inStream = new FileInputStream( file);
			content = new byte[(int)file.length()];
			int readSize = 0;
			while ( readSize != content.length && readSize != -1)
				readSize = inStream.read( content);
			inStream.close();
		}
		catch( Throwable e)
		{
			Log.v( "MyDebug", "FileStorage-Load: " + e.toString());
			content = null;
		}
		
		return content;
	}
	
	/**
	 * Returns an array of exactly size bytes. If the file is shorter, the bytes past its end stay
	 * zero, which lets callers read a fixed-length header.
	 */
	public byte[] Load( String filePath, String fileName, int size)
	{
		byte[] content = null;
		
		if ( !SD_CARD_MOUNTED)
			return null;
		
		try
		{
			String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath;
			sdDir += fileName;
			File file = new File( sdDir);
			content = new byte[size];
			FileInputStream inStream = new FileInputStream( file);
			int readSize = 0;
			while ( readSize != size && readSize != -1)
				readSize = inStream.read( content);
			inStream.close();
		}
		catch( Throwable e)
		{
			Log.v( "MyDebug", "FileStorage-Load: " + e.toString());
			content = null;
		}
		
		return content;
	}
	
	/**
	 * Takes the File as given, without building a path from the storage root, yet still returns
	 * null when the mount flag is unset.
	 */
	public byte[] Load( File file, int size)
	{
		byte[] content = null;
		if ( !SD_CARD_MOUNTED)
			return null;
		
		try
		{
			content = new byte[size];
			FileInputStream inStream = new FileInputStream( file);
			int readSize = 0;
			while ( readSize != size && readSize != -1)
				readSize = inStream.read( content);
			inStream.close();
		}
		catch( Throwable e)
		{
			Log.v( "MyDebug", "FileStorage-Load: " + e.toString());
			content = null;
		}
		
		return content;
	}
	
	/**
	 * Returns the result of File.delete, which is false when the file does not exist.
	 */
	public boolean Delete( String filePath, String fileName)
	{
		if ( !SD_CARD_MOUNTED)
			return false;
		
		try
		{
			String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath;
			sdDir += fileName;
			File file = new File( sdDir);
			return file.delete();
		}
		catch( Throwable e)
		{
			Log.v( "MyDebug", "FileStorage-Delete: " + e.toString());
			return false;
		}
	}
	
	public boolean Delete( File file)
	{
		if ( !SD_CARD_MOUNTED)
			return false;
		
		try
		{
			return file.delete();
		}
		catch( Throwable e)
		{
			Log.v( "MyDebug", "FileStorage-Delete: " + e.toString());
			return false;
		}
	}
	
	/**
	 * File.listFiles returns null when the path is missing or is not a directory, so null does not
	 * only mean that storage is unmounted.
	 */
	public File[] ListFile( String filePath)
	{
		if ( !SD_CARD_MOUNTED)
			return null;
		try
		{
			String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath;
			File file = new File( sdDir);
			return file.listFiles();
		}
		catch( Throwable e)
		{
			Log.v( "MyDebug", "FileStorage-ListFile: " + e.toString());
			return null;
		}
	}
	
	public String[] ListFileName( String filePath)
	{
		if ( !SD_CARD_MOUNTED)
			return null;
		try
		{
			String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath;
			File file = new File( sdDir);
			return file.list();
		}
		catch( Throwable e)
		{
			Log.v( "MyDebug", "FileStorage-ListFileName: " + e.toString());
			return null;
		}
	}
	
	/**
	 * Both names are resolved inside the same filePath directory. The result is whatever
	 * File.renameTo reports.
	 */
	public boolean Rename( String filePath, String oldFileName, String newFileName)
	{
		if ( !SD_CARD_MOUNTED)
			return false;
		
		try
		{
			String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath;
			File oldFile = new File( sdDir + oldFileName);
			File newFile = new File( sdDir + newFileName);
			return oldFile.renameTo( newFile);
		}
		catch( Throwable e)
		{
			Log.v( "MyDebug", "FileStorage-Load: " + e.toString());
			return false;
		}
	}
}
