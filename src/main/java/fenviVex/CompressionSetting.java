/*
 * Immutable value that pairs a compression type with a bit count; equality, hashing and text use
 * only those two fields, and the NikonColorData reference takes no part.
 */
package fenviVex;

public class CompressionSetting {
	
	private final CompressionType mode;
	private final int bits;

	
final NikonColorData converter; 
	
	public CompressionSetting(NikonColorData converter, CompressionType mode, int bits) {
		
		this.converter = converter;
		this.mode = mode;
		this.bits = bits;
	}

	
	@Override
	public boolean equals(Object obj){
	 
		if (obj == null) {
	        return false;
	    }
	    if (getClass() != obj.getClass()) {
	        return false;
	    }
	    
	    final CompressionSetting other = (CompressionSetting) obj;
	    
	  // converter is ignored, so settings held by different converters compare equal.
	  return this.mode == other.mode && this.bits== other.bits;

	}
	
	
	@Override
    public int hashCode() {
        int hash = 7;
        // mode must be non-null, or hashCode throws NullPointerException.
        hash = 47 * hash + this.mode.hashCode();
        hash = 47 * hash + this.bits;
        return hash;
    }
	
	@Override
	public String toString() {
		// For example, 14 bits with LOSSLESS prints as [14 bits, LOSSLESS].
		return	String.format("[%d bits, %s]", bits, mode);
	}

}
