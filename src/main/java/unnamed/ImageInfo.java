/*
 * Holds display metadata for one image file, filled by load from a RawFileInfo. The load method
 * first resets each field to a default and then overwrites only those that RawFileInfo reports as
 * non-zero or non-null. The getters then return whatever the last load left.
 */
package unnamed;

import java.io.File;

/**
 *<p>
 * Holds the metadata values read from an image file.
 *</p>
 */
public class ImageInfo
{
  private String pixelFormat;
  private int[] dimensions;
  private String sizeMb;
  private String encoded;
  private String cameraMake;
  private double exposureTime = 0.000;
  private double apertureValue = 0.000;
  private String lensModel;
  private String model;
  /**
   * 1 is the fallback when no orientation is reported.
   */
  private int orientation = 1;

  public String getSizeMb()
  {
    return sizeMb;
  }

  public String getPixelFormat()
  {
    return pixelFormat;
  }

  public int[] getDimensions()
  {
    return dimensions;
  }

  public String getEncoded()
  {
    return encoded;
  }

  public String getModel()
  {
    return model;
  }

  public int getOrientation()
  {
    return orientation;
  }

  public String getCameraMake()
  {
    return cameraMake;
  }

  public double getExposureTime()
  {
    return exposureTime;
  }

  public double getApertureValue()
  {
    return apertureValue;
  }

  public String getLensModel()
  {
    return lensModel;
  }

  /**
   * Only the reference fields are nulled; exposureTime, apertureValue, model and orientation keep
   * their values.
   */
  public void clear()
  {
    pixelFormat = null;
    dimensions = null;
    sizeMb = null;
    cameraMake = null;
    encoded = null;
    lensModel = null;
  }

  public void load(File file)
  {
    // Integer division rounds down, so a 5,500,000-byte file gives "5" and anything under 1 MiB
    // gives "0".
    sizeMb = Long.toString(file.length()/(1024l*1024l));
    exposureTime = 0.000;
    apertureValue = 0.000;
    encoded = "no";
    lensModel = "N/A";
    cameraMake = "notAvailable";
    orientation = 1;

   RawFileInfo rawFileInfo    = new RawFileInfo(file);
   model                      = rawFileInfo.model;
  // Each copy below is guarded, so a zero or null from RawFileInfo keeps the default set above.
  if(rawFileInfo.orientation != 0)orientation                          = rawFileInfo.orientation;
  if(rawFileInfo.exposureTime!= 0.0)exposureTime                         = rawFileInfo.exposureTime;
  if(rawFileInfo.apertureValue!= 0.0)apertureValue                        = rawFileInfo.apertureValue;
  if(rawFileInfo.lensModel!= null)lensModel                            = rawFileInfo.lensModel;
  if(rawFileInfo.cameraMake!= null)cameraMake      = rawFileInfo.cameraMake;
  if(rawFileInfo.encoded!= null)encoded       = rawFileInfo.encoded;

    // number of color components decides the color space name
  int components = 0;
  if(rawFileInfo.components != 0) components =  rawFileInfo.components;
  String cSpace    = null; if(rawFileInfo.colorSpace!= null)cSpace    =  rawFileInfo.colorSpace;
  int bitDepth = 0;
  if(rawFileInfo.bitDepth!= 0)bitDepth =  rawFileInfo.bitDepth;

  // One component always gives GRAY and three keep the reported color space or fall back to RGB.
  // Any other count, including 0, gives "???" even when a color space was reported. Example: 14
  // bits, 3 components, no color space gives "14b RGB".
  if (components == 1) cSpace = "GRAY";
else if (components == 3)
{
  if (cSpace == null)
  {
    cSpace = "RGB";
  }
}
else cSpace = "???";
pixelFormat = bitDepth + "b " + cSpace;

// The size defaults to 0 by 0 when RawFileInfo reports no width or height.
dimensions              	= new int[2];
dimensions[0]             = 0;
dimensions[1]            = 0;

      if(rawFileInfo.width != 0)dimensions[0]=rawFileInfo.width; 
      if(rawFileInfo.height!= 0)dimensions[1]=rawFileInfo.height;
    // The RawFileInfo is cleared once its values have been copied and is not kept.
    rawFileInfo.clear()    ; rawFileInfo            = null;
  }

}
