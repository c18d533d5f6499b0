package cn.com.torbenia.Exceptions;

import java.util.Hashtable;

/**
 * Base Error Code Object.
 */
public class kitErrorCode {
    
	public static final int kitR_OK = 0;
	/**
	 * Codes are offsets from 0x00010000 (65536): socket errors 65536..65541, sync 65552, resource
	 * 65568, parameter 65569. kitR_socketError equals the base itself.
	 */
	public static final int kitR_BaseError = 0x00010000;
    /**
     * standard Socket Error
     */
    public static final int kitR_socketError = kitR_BaseError;
    /**
     * Socket Error By Create 
     */
    public static final int kitR_socketCreateError  = kitR_socketError +1;
    /**
     * host unknown
     */
    public static final int kitR_socketUnknown      = kitR_socketError +2;
    /**
     * Socket Error By Write
     */
    public static final int kitR_socketWrite        = kitR_socketError +3;
    /**
     * Socket Error By Read 
     */
    public static final int kitR_socketRead         = kitR_socketError +4;
    
    
    /**
     * Socket Read Buffer Error
     */
    public static final int kitR_socketReadBuff      = kitR_socketError +5;
    
    
    
    
    /**
     * Thread sync Error
     */
    public static final int kitR_synchronismError    = kitR_BaseError +16 ; 
    
    
    /**
     * resource is Occupied
     */
    public static final int kitR_resourceOccupied    = kitR_BaseError + 32 ;  
    /**
     * parameters input  is Invalid
     */
    public static final int kitR_parameterInput      = kitR_BaseError + 33 ;  
    
    
    // Error code list
    protected static Hashtable<Integer, String> errCode = new Hashtable<Integer, String>();

    static {
    	// Every code that getErrorDescribe should describe must be put here. Any other number,
    	// including a new constant left out, yields "Unkown Error."
    	errCode.put(kitR_OK,           "No Error." );
    	
    	errCode.put(kitR_socketError, "Socket Error." );
    	errCode.put(kitR_socketCreateError, "Create Socket Failed." );
    	errCode.put(kitR_socketUnknown, "Unknown socket host." );
    	errCode.put(kitR_socketWrite, "Socket Write Failed.." );
    	errCode.put(kitR_socketRead, "Socket Read Failed." );
    	errCode.put(kitR_socketReadBuff, "Socket Read buffer Error.." );
    	errCode.put(kitR_synchronismError, "Device Synchronize Error." );
    	errCode.put(kitR_resourceOccupied, "resource is Occupied." );
    	errCode.put(kitR_parameterInput, "parameters input  is Invalid." );    	
    }

    /**
     * get Error Describe String By ErrorNo
     * 
     * @param errNo
     *            Error No.
     * @return Error describe String, "Unkown Error." when not found.
     */
    public static String getErrorDescribe(int errNo) {
        String errdes = null;
        // The int is boxed to Integer and matched by value. Hashtable holds no null values, so
        // null here only means the code is absent.
        if ((errdes = errCode.get(errNo)) == null) {
            return "Unkown Error.";
        }
        return errdes;
    }
}
