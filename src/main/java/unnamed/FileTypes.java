/*
 * Classifies an image file with a label string, first by its lowercase extension and then by its
 * leading bytes, and also splits file names into base and extension. describeFile labels some raw
 * kinds from the extension alone, without opening the file. Otherwise it reads the first 32 bytes
 * and tests for JPEG and FITS signatures, then requires a TIFF header, inside which a "CR" marker
 * or the extension picks the label. Any path that matches nothing, and any exception while opening
 * or reading, yields "unsupported image", the same label the null guard gives.
 */
package unnamed;

import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.stream.FileImageInputStream;

public class FileTypes {

  public FileTypes() {}

  /**
   * The labels returned here are the exact strings loadByFormat compares against, so changing one
   * needs the matching change there.
   */
  public static String describeFile(File f) {
    String result = "";

    if (f == null) {
      result = "unsupported image";
      return result;
    }
    String extension = fileExtension(f);

    // These seven extensions are labelled without reading the file, so even an empty or unreadable
    // file with one of them gets a raw label.
    if (extension.equals("cr3")) {
      result = "Canon CR3 image";
      return result;
    }

    if (extension.equals("orf")) {
      result = "Olympus ORF image";
      return result;
    }

    if (extension.equals("rwl")) {
      result = "Leica RWL image";
      return result;
    }

    if (extension.equals("raw")) {
      result = "RAW image";
      return result;
    }

    if (extension.equals("rw2")) {
      result = "Panasonic RW2 image";
      return result;
    }

    if (extension.equals("fff")) {
      result = "Hasselblad FFF image";
      return result;
    }

    if (extension.equals("3fr")) {
      result = "Hasselblad 3FR image";
      return result;
    }

    try {
      try (RandomAccessFile rfile = new RandomAccessFile(f, "r");
          FileImageInputStream stream = new FileImageInputStream(rfile);
          FileByteSource s = new FileByteSource(stream)) {
        // Read the first 32 bytes both as raw bytes and as characters
        byte bytes[] = new byte[32];
        char chars[] = new char[32];
        String sout = "";
        s.seek(0);
        // A byte of 0x80 or above casts to a char above 0x7F, so only ASCII bytes can match the
        // string tests below.
        for (int ii = 0; ii < 32; ii++) {
          byte b = s.readByte();
          chars[ii] = (char) b;
          bytes[ii] = b;
          sout += chars[ii];
        }

        // Checking for JPEG marker
        if (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8) {
          result = "JPEG image";
          return result;
        }

        // Checking for FITS marker
        if (sout.startsWith("SIMPLE")) {
          result = "FITS image";
          return result;
        }

        // Check for TIFF marker
        s.seek(0);
        // Seeking back to 0 is needed because the loop left the position at 32; the short at the
        // offset readHeaderOffset returns must be 0x002A for the file to count as TIFF.
        if (TiffHeaderUtil.readShortAt(s, TiffHeaderUtil.readHeaderOffset(s)) != 0x002A) {
          return "unsupported image";
        }

        sout = "";
        // Uses bytes 8 and 9 of the header already read; "CR" there gives the CR2 label whatever
        // the extension.
        for (int ii = 8; ii < 10; ii++) {
          sout += chars[ii];
        }
        if (sout.equals("CR")) {
          result = "Canon CR2 image";
          return result;
        }

        // A file with a valid TIFF header but an extension not listed here leaves the try and ends
        // as unsupported.
        if (extension.equals("tif") || extension.equals("tiff")) {
          result = "TIFF image";
          return result;
        }
        if (extension.equals("nef")) {
          result = "Nikon NEF image";
          return result;
        }
        if (extension.equals("pef")) {
          result = "Pentax PEF image";
          return result;
        }
        if (extension.equals("arw")) {
          result = "Sony ARW image";
          return result;
        }
        if (extension.equals("dng")) {
          result = "Adobe DNG image";
          return result;
        }
      }
    } catch (Exception ex) {
      // files that cannot be opened or read are reported as unsupported
      result = "unsupported image";
      return result;
    }

    result = "unsupported image";
    return result;
  }

  public static String fileExtension(File f) {
    String ext = null;
    String s = f.getName();
    int i = s.lastIndexOf('.');

    // The dot must be among the last five characters and not the last one, so the extension is one
    // to four characters: "a.tiff" gives "tiff", while "a.jpeg2" and "photo." give "".
    if (i >= 0 && i >= s.length() - 5 && i < s.length() - 1) {
      ext = s.substring(i + 1).toLowerCase();
    }
    return ((ext == null) ? "" : ext);
  }

  public static String stripExtension(String s) {
    String result = null;
    int i = s.lastIndexOf('.');
    if (i == -1) {
      return s;
    }

    // Same one-to-four-character rule as fileExtension: "scan.tiff" becomes "scan", while
    // "v1.2.backup" is returned whole because its last dot is too far from the end.
    if (i >= s.length() - 5 && i < s.length() - 1) {
      result = s.substring(0, i);
    } else {
      result = s;
    }

    return result;
  }
}
