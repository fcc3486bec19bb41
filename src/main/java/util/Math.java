/*
 * Provides an inclusive random integer, a base-10 logarithm, and conversions between ints or
 * shorts and byte arrays. Int conversion is big-endian in both directions. Reading a short is
 * little-endian, while Short2ByteArray writes the high byte first.
 */
package util;

import java.util.Random;

public class Math
{
	/**
	 * Both bounds are inclusive: with min 3 and max 5, range is 3, nextInt gives 0 to 2, and the
	 * result is 3 to 5. If max is below min, range is zero or less and nextInt throws
	 * IllegalArgumentException.
	 */
	public static int RandomInt( int min, int max)
    {
    	Random rand = new Random();
    	int range = max + 1 - min;
    	int value = rand.nextInt( range);
		return value + min;
    }
	
	/**
	 * Within util, Math names this class, so RecordSound's Math.log10 comes here.
	 */
	public static double log10( double value)
	{
		return java.lang.Math.log10( value);
	}
	
	// Big-endian: bytes[0] is the most significant byte
	public static int ByteArray2Int( byte[] bytes){ 
        // A null array or one whose length is not 4 returns 0, which cannot be told apart from an
        // encoded zero.
        if ( bytes == null || bytes.length != 4) return 0; 

        int addr = bytes[3] & 0xFF; 
        addr |= ((bytes[2] << 8) & 0xFF00); 
        addr |= ((bytes[1] << 16) & 0xFF0000); 
        addr |= ((bytes[0] << 24) & 0xFF000000); 
        
        return addr;
	}

	// Little-endian: bytes[0] is the least significant byte
	public static short ByteArray2Short( byte[] bytes){ 
        short addr = (short)(bytes[0] & 0xFF); 
        addr |= ((bytes[1] << 8) & 0xFF00); 
        
        return addr;
	}
	
	public static short ByteArray2Short( byte[] bytes, int startIndex)
	{ 
        // Reads the bytes at startIndex and startIndex + 1. For example, {0x34, 0x12} gives
        // 0x1234.
        short addr = (short)(bytes[startIndex + 0] & 0xFF); 
        addr |= ((bytes[startIndex + 1] << 8) & 0xFF00); 
        
        return addr;
	}

	public static byte[] Int2ByteArray( int v){ 
		byte[] result = new byte[4]; 

		result[0] = (byte)((v >> 24) & 0xFF); 
		result[1] = (byte)((v >> 16) & 0xFF); 
		result[2] = (byte)((v >> 8) & 0xFF); 
		result[3] = (byte)((v >> 0) & 0xFF); 
		
		return result; 
	}

	public static byte[] Short2ByteArray( short v){ 
		byte[] result = new byte[2]; 

		result[0] = (byte)((v >> 8) & 0xFF); 
		result[1] = (byte)((v >> 0) & 0xFF); 
		
		return result; 
	}
}
