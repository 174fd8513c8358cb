/*
 * Names the two compression kinds, lossy and lossless, that CompressionSetting holds.
 */
package fenviVex;

public enum CompressionType {
	
	LOSSY,
	LOSSLESS;
	
}
