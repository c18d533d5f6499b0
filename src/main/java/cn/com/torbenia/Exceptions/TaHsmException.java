package cn.com.torbenia.Exceptions;

/**
 * Exception Class of HSMChannel
 */
public class TaHsmException extends PKIException {
	
	/**
	 * Changing this value breaks deserialization of instances serialized earlier.
	 */
	private static final long serialVersionUID = -3734856062735006691L;
	
	/**
	 * Zero means success, and every failure code below is a non-zero 16-bit value starting with
	 * 0xe. The high byte marks the group: 0xe3 public, 0xe4 key management, 0xe5 data, 0xe6 MAC,
	 * 0xe7 PIN block, 0xe8 RSA.
	 */
	protected static final int TAJRR_SUCCESS = 0x0; //success

	/**
	 * 0xe103 is 57603 in decimal. It lies outside the 0xe3..0xe9 groups below and is a different
	 * value from TAJRR_PARAMETER_ERROR (0xe901, 59649).
	 */
	protected final static int TAJRR_PARAMETER = 0xe103; 
	
	// ////////////////////////////////////////////////////
	// The following is the module error return value of
	// hard encryption device
	// ////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////
	// Public return value
	// ////////////////////////////////////////////////////
	protected static final int TAJRR_CFGFILE_NONE = 0xe300; // Config file does
															// not exist
	protected static final int TAJRR_MEM_MALLOC = 0xe301; // Allocate memory
															// error
	protected static final int TAJRR_CONNECT_INVALID = 0xe302; // Connection
																// invalid
	protected static final int TAJRR_SESSION_INVALID = 0xe303; // Session
																// invalid
	protected static final int TAJRR_RANDOM_INVALID = 0xe304; // The length of
																// random number is
																// invalid

	// ////////////////////////////////////////////////////
	// Key Management
	// ////////////////////////////////////////////////////
	protected static final int TAJRR_KEY_LIMITED = 0xe402; // Key saved cannot
															// exceed the maximum
															// capacity
	protected static final int TAJRR_KEY_NONE = 0xe403; // Specified key does
														// not exist
	protected static final int TAJRR_KEY_TYPEINVALID = 0xe405; // Invalid key
																// type
	protected static final int TAJRR_KEY_LENINVALID = 0xe406; // Invalid Key
																// Length
	protected static final int TAJRR_KEY_DSPLIMIT = 0xe409; // Key has reached the
															// maximum number of
															// uses.
	protected static final int TAJRR_KEY_ATTRBINVALID = 0xe40a; // Invalid key
																// attributes
	protected static final int TAJRR_KEY_DELINVALID = 0xe40b; // Delete key error
	/**
	 * Create, write and read failures take consecutive values 0xe40c to 0xe40e; 0xe40c is 58380.
	 */
	protected static final int TAJRR_KEY_CREATEINVALID = 0xe40c; // Create key
																	// error
	protected static final int TAJRR_KEY_WRITEINVALID = 0xe40d; // Write key error
	protected static final int TAJRR_KEY_READINVALID = 0xe40e; // Read key error

	// ////////////////////////////////////////////////////
	// Data encryption calculation
	// ////////////////////////////////////////////////////
	protected static final int TAJRR_DATA_TOOLONG = 0xe501; // Data is too long
	/**
	 * Too-long data (0xe501) and a wrong length (0xe502) are distinct values, and 0xe503 is not
	 * defined here.
	 */
	protected static final int TAJRR_DATA_LENGTH = 0xe502; // Invalid data length
	protected static final int TAJRR_PACK_INVALID = 0xe504; // Invalid packet type

	// ////////////////////////////////////////////////////
	// MAC Calculation
	// ////////////////////////////////////////////////////
	protected static final int TAJRR_MAC_VERIFYFAILED = 0xe601; // MAC
																// verification
																// failed

	// ////////////////////////////////////////////////////
	// PIN Block Calculation
	// ////////////////////////////////////////////////////
	protected static final int TAJRR_PINBLOCK_TYPEINVALID = 0xe701; // Invalid PIN
																	// Block
																	// Type
	protected static final int TAJRR_PINBLOCK_PINLENLIMITED = 0xe702; // Invalid PIN
																		// length
	protected static final int TAJRR_PINBLOCK_PANLENLIMITED = 0xe703; // Invalid
																		// Main
																		// account
																		// length
	protected static final int TAJRR_PINBLOCK_PBLENLIMITED = 0xe704; // Invalid
																		// PIN
																		// Block
																		// length
	protected static final int TAJRR_PINBLOCK_PINNOTDIGITAL = 0xe705; // PIN
																		// Contains
																		// Non-
																		// Digital
																		// Characters
	protected static final int TAJRR_PINBLOCK_PANNOTDIGITAL = 0xe706; // Main
																		// account
																		// contains
																		// non-
																		// digital
																		// characters
	protected static final int TAJRR_PINBLOCK_BLOCKINVALID = 0xe707; // Invalid
																		// PIN
																		// Block

	// ////////////////////////////////////////////////////
	// RSA public key algorithm
	// ////////////////////////////////////////////////////
	protected static final int TAJRR_RSA_KEYEINVALID = 0xe801; // Invalid RSA key
	/**
	 * 0xe801 covers an invalid key and 0xe802 an invalid key ID, so keep them apart when mapping
	 * RSA failures.
	 */
	protected static final int TAJRR_RSA_KEYIDINVALID = 0xe802; // Invalid RSA key
																// ID
	protected static final int TAJRR_RSA_GENKEYFAILED = 0xe803; // Generate key
																// Failed
	protected static final int TAJRR_CUSTOM_PRIKEYFAILED = 0xe804; // Custom
																// private key
																// failed
	protected static final int TAJRR_DERENCODEFAILED = 0xe805; // DER package
																// Encode failed
	protected static final int TAJRR_RSA_SIGNMODEINVALID = 0xe806; // Invalid RSA
																// signature
																// Algorithm mode
	protected static final int TAJRR_RSA_VERIFYFAILED = 0xe807; // RSA Verify
																// failed
	protected static final int TAJRR_RSA_KEYLENINVALID = 0xe808; // Invalid RSA key
																	// length
	protected static final int TAJRR_PARAMETER_ERROR = 0xe901; // Parameter error
	
	/**
	 * Constructor with only description parameter.
	 *
	 * @param _errDesc Error description.
	 */
	public TaHsmException(String _errDesc) {
		// Description only; no code is set.
		super(_errDesc);
	}

	/**
	 * Constructor with error code and error description parameters.
	 *
	 * @param _errCode Error code.
	 * @param _errDesc Error description.
	 */
	public TaHsmException(String _errCode, String _errDesc) {
		// These int constants are not accepted by any constructor here, so a code is passed as a
		// String.
		super(_errCode, _errDesc);
	}

	/**
	 * Constructor with only description and history parameters.
	 *
	 * @param _errDesc    Error description.
	 * @param _history Exception old exception history.
	 */
	public TaHsmException(String _errDesc, Exception _history) {
		// The first argument reaches PKIException's (code, history) constructor, so it is held as
		// the error code, not as a description.
		super(_errDesc, _history);
	}
}
