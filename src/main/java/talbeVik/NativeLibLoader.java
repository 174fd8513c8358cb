/*
 * Copies LibRaw-based native libraries, bundled as class-path resources, into a new folder under
 * java.io.tmpdir, loads them with System.load and records progress in TalbeVik.log. initialize
 * picks a branch from substrings of TalbeVik.osName. On Windows one library goes through
 * loadSingleLibrary, while Linux and macOS go through loadLibraryPair, which loads the LibRaw
 * library before the converter library. Both loaders name their folder with a fixed prefix plus
 * six letters from randomSuffix. They publish the resulting File objects, absolute paths and the
 * libLoaded flag in static fields of TalbeVik, so osName has to be set before initialize is
 * called.
 */
package talbeVik;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/******************************************************************************
*   This class contains methods to dynamically load native libraries.         *
******************************************************************************/
public class NativeLibLoader {	
	/********************************************************************************
	* initialize reads the OS name and reports in log. 
	* It loads the platform specific LibRaw libraries used for raw conversion.
	********************************************************************************/
	protected static void initialize() {
		// This is a plain assignment, not an append, so any earlier text in TalbeVik.log is
		// discarded; every later message in this class is appended to it.
		TalbeVik.log = "LibRaw 201910 snapshot : trying to load LibRaw library..." + System.lineSeparator();
		TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : for raw conversion of Sony ARW, Adobe DNG files" + System.lineSeparator();
		
		// The tests are case-sensitive substring matches, so osName has to hold lower-case text.
		// The first matching branch wins, and if none matches, no library is copied and libLoaded
		// keeps whatever value it already had.
		if (TalbeVik.osName.contains("win")) {
			TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : Windows OS detected" + System.lineSeparator();
			// On Windows only the converter library is copied and loaded; its location ends up in
			// converterFile and converterPath.
			loadSingleLibrary("resources/libRawConverter.dll", 
					          "AstroPPLib", 
			                  "libRawConverter.dll");
		}
		else if (TalbeVik.osName.contains("lin")) {
			TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : Linux OS detected" + System.lineSeparator();
			// On Linux the LibRaw library is a separate file; it is passed together with the
			// converter so that both land in the same temporary folder.
			loadLibraryPair("resources/libRawConverter.so", 
			                "libRawConverter.so", 
			                "resources/libraw.so.19.0.0", 
			                "libraw.so.19.0.0", 
			                "AstroPPLib");
		}
		else if (TalbeVik.osName.contains("mac") || TalbeVik.osName.contains("osx")) {
			// Either "mac" or "osx" in the name selects the macOS file names.
			TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : MacOS detected" + System.lineSeparator();
			loadLibraryPair("resources/libRawConverter.jnilib", 
			                "libRawConverter.jnilib", 
			                "resources/libraw.19.dylib", 
			                "libraw.19.dylib", 
			                "AstroPPLib");
		}
		
		// Only a false flag is reported here, because the loaders have already appended their
		// success messages.
		if (!TalbeVik.libLoaded) {
			TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot loading failed... ";
		}
	}
	
	/********************************************************************************
	* randomSuffix generates 6 random letters to extend a directory name.
	********************************************************************************/
	private static String randomSuffix() {
		int i;
		
		// create random text to extend directory name
		StringBuilder builder = new StringBuilder();
		int n = 6;
		for( i = 0; i < n; i++ ) {
			// Each letter comes from scaling Math.random(), which lies in [0, 1), by the
			// 52-character alphabet length and truncating, giving an index from 0 to 51. For
			// example, 0.5 gives 26.0, which is index 26, the first lower-case letter.
			builder.append("ABCDEFGHIJKLMNOPQRSTUVWXUZabcdefghijklmnopqrstuvwxyz".charAt((int) ("ABCDEFGHIJKLMNOPQRSTUVWXUZabcdefghijklmnopqrstuvwxyz".length()*Math.random())));
		}
		
		return builder.toString();
	}

	/********************************************************************************
	* loadLibraryPair copies the LibRaw library and the raw converter library 
	* from the resources to a temporary folder and loads them.
	********************************************************************************/
	private static void loadLibraryPair(String converterLibResourcePath, String converterLibName, 
	                                    String rawLibResourcePath, String rawLibName, String libFolderName) {
		// One input stream, one output stream and one 1024-byte buffer are shared by both copy
		// steps; each step reopens the streams for its own file.
		InputStream is = null;
		FileOutputStream fos = null;
		byte[] buffer = new byte[1024];
		int readBytes = -1;
		
		// temporary directory		
		String tempDirectory = System.getProperty("java.io.tmpdir");
		
		// create random file folder name		
		String randomDirName = libFolderName+randomSuffix();
				
		// create folder for storing lib files
		File localDir = new File(tempDirectory, randomDirName);
		
		// mkdir returns true only when it created the folder, which is the usual case for a fresh
		// random name. A false result leads to the else branch, which reuses the folder only if it
		// already exists.
		if (localDir.mkdir()) {
			// try to load LibRaw ?.dylib (or .so, or .dll)
			// reserve the lib file name
			TalbeVik.rawLibFile = new File(localDir, rawLibName);
			try {
				// copy lib file to temp directory
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream(rawLibResourcePath);
				// getResourceAsStream returns null for a missing resource; throwing here sends
				// that case to the same log message and flag reset as a missing file.
				if (is == null) throw new FileNotFoundException(rawLibResourcePath);
				fos = new FileOutputStream(TalbeVik.rawLibFile);
				// read returns the size of each chunk and -1 at the end; writing only readBytes
				// bytes keeps stale buffer bytes out of the last, partly filled chunk.
				while( (readBytes = is.read(buffer)) != -1) {
					fos.write(buffer, 0, readBytes);
				}
						
				// flush and close the stream
				fos.close();
				is.close();
						
				// load dynamic link library
				TalbeVik.rawLibPath = TalbeVik.rawLibFile.getAbsolutePath();
				// The output stream is closed before loading so that the whole library is on disk;
				// System.load needs an absolute path, hence getAbsolutePath.
				System.load(TalbeVik.rawLibPath);
						
				// In this branch the converter step below can only clear the flag, so libLoaded
				// ends true only when both loads succeed.
				TalbeVik.libLoaded = true;
						
				TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot" 
				                                                  + " : loaded successfully : "
				                                                  + TalbeVik.rawLibFile + System.lineSeparator();
			} catch (FileNotFoundException e) {
				// Each failure appends its own message and clears the flag, but execution
				// continues to the converter step either way.
				TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : File not Found Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			} catch (IOException e) {
				// A read or write error during the copy ends up here, and the partly written file
				// stays in the folder.
				TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : IO Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			} catch (UnsatisfiedLinkError e) {
				TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : UnsatisfiedLinkError " 
				                                                  + e.getMessage() + System.lineSeparator();
				TalbeVik.libLoaded = false;
			}
			
			// reserve the lib file name
			TalbeVik.converterFile = new File(localDir, converterLibName);
			// The converter library is copied and loaded next, into the same folder, whatever the
			// outcome of the LibRaw step.
			try {
				// copy lib file to temp directory
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream(converterLibResourcePath);
				if (is == null) throw new FileNotFoundException(converterLibResourcePath);
				fos = new FileOutputStream(TalbeVik.converterFile);
				while( (readBytes = is.read(buffer)) != -1) {
					fos.write(buffer, 0, readBytes);
				}
						
				// flush and close the stream
				fos.close();
				is.close();
						
				// load dynamic link library
				TalbeVik.converterPath = TalbeVik.converterFile.getAbsolutePath();
				System.load(TalbeVik.converterPath);
						
				TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot" 
				                                                  + " : loaded successfully : "
				                                                  + TalbeVik.converterFile;
			} catch (FileNotFoundException e) {
				TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : File not Found Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			} catch (IOException e) {
				TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : IO Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			} catch (UnsatisfiedLinkError e) {
				TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : UnsatisfiedLinkError " 
				                                                  + e.getMessage() + System.lineSeparator();
				TalbeVik.libLoaded = false;
			}
		}
		else {
			// The folder could not be created. If it already exists, its libraries are replaced;
			// otherwise the method copies nothing and logs nothing.
			if (localDir.exists()) {
				// load LibRaw *.dylib (or .so, or .dll), replacing an old copy
				// reserve the lib file name
				TalbeVik.rawLibFile = new File(localDir, rawLibName);
			
				// An existing copy is deleted so the file is written fresh from the resource; the
				// result of delete is not checked.
				if (TalbeVik.rawLibFile.exists()) {
					TalbeVik.rawLibFile.delete();
					TalbeVik.rawLibFile = null;
				}
					
				// reserve the lib file name
				TalbeVik.rawLibFile = new File(localDir, rawLibName);
				// This is the same copy-and-load sequence as in the new-folder branch.
				try {
					// copy lib file to temp directory
					is = Thread.currentThread().getContextClassLoader().getResourceAsStream(rawLibResourcePath);
					if (is == null) throw new FileNotFoundException(rawLibResourcePath);
					fos = new FileOutputStream(TalbeVik.rawLibFile);
					while( (readBytes = is.read(buffer)) != -1) {
						fos.write(buffer, 0, readBytes);
					}
						
					// flush and close the stream
					fos.close();
					is.close();
						
					// load dynamic link library
					TalbeVik.rawLibPath = TalbeVik.rawLibFile.getAbsolutePath();
					System.load(TalbeVik.rawLibPath);
						
					TalbeVik.libLoaded = true;
						
					TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot" 
							                                          + " : loaded successfully : "
							                                          + TalbeVik.rawLibFile + System.lineSeparator();
				} catch (FileNotFoundException e) {
					TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : File not Found Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				} catch (IOException e) {
					TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : IO Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				} catch (UnsatisfiedLinkError e) {
					TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : UnsatisfiedLinkError " 
					                                                  + e.getMessage() + System.lineSeparator();
					TalbeVik.libLoaded = false;
				}
					
				// reserve the lib file name
				TalbeVik.converterFile = new File(localDir, converterLibName);
					
				// The converter copy is replaced the same way as the LibRaw copy above.
				if (TalbeVik.converterFile.exists()) {
					TalbeVik.converterFile.delete();
					TalbeVik.converterFile = null;
				}
					
				// reserve the lib file name
				TalbeVik.converterFile = new File(localDir, converterLibName);
				try {
					// copy lib file to temp directory
					is = Thread.currentThread().getContextClassLoader().getResourceAsStream(converterLibResourcePath);
					if (is == null) throw new FileNotFoundException(converterLibResourcePath);
					fos = new FileOutputStream(TalbeVik.converterFile);
					while( (readBytes = is.read(buffer)) != -1) {
						fos.write(buffer, 0, readBytes);
					}
						
					// flush and close the stream
					fos.close();
					is.close();
						
					// load dynamic link library
					TalbeVik.converterPath = TalbeVik.converterFile.getAbsolutePath();
					System.load(TalbeVik.converterPath);
						
					// Here a successful converter load sets the flag again, so libLoaded ends up
					// reflecting the converter step.
					TalbeVik.libLoaded = true;
					
					TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot" 
							                                          + " : loaded successfully : "
							                                          + TalbeVik.converterFile;
				} catch (FileNotFoundException e) {
					TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : File not Found Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				} catch (IOException e) {
					TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : IO Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				} catch (UnsatisfiedLinkError e) {
					TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : UnsatisfiedLinkError " 
					                                                  + e.getMessage() + System.lineSeparator();
					TalbeVik.libLoaded = false;
				}
			}
		}
		localDir = null;
	}

	/********************************************************************************
	* loadSingleLibrary copies the raw converter library from the resources
	* to a temporary folder and loads it.
	********************************************************************************/
	private static void loadSingleLibrary(String libResourcePath, 
			                              String libFolderName, String libName) {
		InputStream is = null;
		FileOutputStream fos = null;
		byte[] buffer = new byte[1024];
		int readBytes = -1;
		
		// temporary directory		
		String tempDirectory = System.getProperty("java.io.tmpdir");
		
		// create random file folder name		
		String randomDirName = libFolderName + randomSuffix();
		
		// create folder for storing lib files :
		File localDir = new File(tempDirectory, randomDirName);
		
		// A newly created folder receives the single library, and libLoaded is set true only after
		// System.load returns without error.
		if (localDir.mkdir()) {
			TalbeVik.converterFile = new File(localDir, libName);
			
			try {
				// copy lib file to temp directory
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream(libResourcePath);
				if (is == null) throw new FileNotFoundException(libResourcePath);
				fos = new FileOutputStream(TalbeVik.converterFile);
				while( (readBytes = is.read(buffer)) != -1) {
					fos.write(buffer, 0, readBytes);
				}
			
				// flush and close the stream
				fos.close();
				is.close();
			
				// load dynamic link library :
				TalbeVik.converterPath = TalbeVik.converterFile.getAbsolutePath();
				// System.load throws UnsatisfiedLinkError, an Error rather than an Exception, when
				// the file cannot be linked, so it needs its own catch clause below.
				System.load(TalbeVik.converterPath);
			
				TalbeVik.libLoaded = true;
			
				TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot" 
				                                                  + " : loaded successfully : "
				                                                  + TalbeVik.converterFile;
			} catch (FileNotFoundException e) {
				TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : File not Found Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			} catch (IOException e) {
				TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : IO Exception" + System.lineSeparator();
				TalbeVik.libLoaded = false;
			} catch (UnsatisfiedLinkError e) {
				TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : UnsatisfiedLinkError " 
				+ e.getMessage() + System.lineSeparator();
				TalbeVik.libLoaded = false;
			}
			localDir = null;
		}
		else {
			// mkdir failed, so the existing folder is reused only if it is present; otherwise
			// nothing is copied, logged or flagged.
			if (localDir.exists()) {
				// The folder path is written into the java.library.path system property before the
				// library is replaced.
				System.setProperty("java.library.path", localDir.getAbsolutePath());

				// reserve the lib file name:
				TalbeVik.converterFile = new File(localDir, libName);
				
				// A previous copy is deleted first so that the resource is written into a fresh
				// file.
				if (TalbeVik.converterFile.exists()) {
					TalbeVik.converterFile.delete();
					TalbeVik.converterFile = null;
				}
				
				// reserve the lib file name:
				TalbeVik.converterFile = new File(localDir, libName);
				
				try {
					// copy lib file to temp directory
					is = Thread.currentThread().getContextClassLoader().getResourceAsStream(libResourcePath);
					if (is == null) throw new FileNotFoundException(libResourcePath);
					fos = new FileOutputStream(TalbeVik.converterFile);
					while( (readBytes = is.read(buffer)) != -1) {
						fos.write(buffer, 0, readBytes);
					}
				
					// flush and close the stream
					fos.close();
					is.close();
				
					// load dynamic link library :
					TalbeVik.converterPath = TalbeVik.converterFile.getAbsolutePath();
					System.load(TalbeVik.converterPath);
				
					TalbeVik.libLoaded = true;
				
					TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot" 
					                                                  + " : loaded successfully : "
					                                                  + TalbeVik.converterFile;
				} catch (FileNotFoundException e) {
					TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : File not Found Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				} catch (IOException e) {
					TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : IO Exception" + System.lineSeparator();
					TalbeVik.libLoaded = false;
				} catch (UnsatisfiedLinkError e) {
					TalbeVik.log = TalbeVik.log + "LibRaw 201910 snapshot : UnsatisfiedLinkError " 
						                                                  + e.getMessage() + System.lineSeparator();
					TalbeVik.libLoaded = false;
				}
				localDir = null;
			}
		}
	}
}
