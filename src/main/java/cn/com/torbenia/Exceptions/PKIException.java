/*
 * Defines the PKI library's exception type and a catalogue of string error codes, each paired with
 * a `*_DES` description constant. Most codes are built by string concatenation from the module
 * prefix "42", then a category digit, then an operation digit, so ENCRYPT is "42" + "2" + "0" =
 * "4220". Callers pick a code and its matching description and pass them to a constructor, and
 * each constructor hands its arguments unchanged to the matching IDAException constructor.
 */
package cn.com.torbenia.Exceptions;

/**
 * Exception Class of PKILib
 */
public class PKIException extends IDAException {
	/**
	 * Fixed serial version so serialized instances stay compatible while this value is unchanged.
	 */
	private static final long serialVersionUID = -5903307838813400713L;

	// Public Module
	private static final String		PKI_MODULE					= "42" ;
	/**
	 * Holds "85", a second module prefix; none of the codes shown are built from it.
	 */
	private static final String		PKI_MODULE1					= "85" ;
	/**
	 * The three argument and config codes are bare single digits, not built from PKI_MODULE, so
	 * they cannot share a prefix with the "42"-based codes.
	 */
	public static final String		ILLEGAL_ARGUMENT			= "9" ;															// Illegal Argument
	public static final String		ILLEGAL_ARGUMENT_DES		= "Parameters input cannot be  NULL." ;
	public static final String		INVALID_ARGUMENT			= "8" ;															// Error Argument
	public static final String		INVALID_ARGUMENT_DES		= "Parameters input Invalid." ;
	public static final String 		WORK_TYPE_INVALID 	 		= "7" ;															// Invalid workType of HSM.conf
	public static final String		WORK_TYPE_INVALID_DES		= "worktype in config file is invalid.";
	
	// JavaCrypto,OpenDevice,CloseDevice,OpenSession
	public static final String		JCRYPTO 					= PKI_MODULE + "0" ;	// 42-0
	/**
	 * INIT becomes "4200", FINI "4201" and OPSESSION "4202".
	 */
	public static final String		INIT						= JCRYPTO + "0" ;		// 42-0-0
	public static final String		INIT_DES					= "OpenDevice Failed." ;
	public static final String		FINI						= JCRYPTO + "1" ;		// 42-0-1
	public static final String		FINI_DES					= "CloseDevice Failed." ;
	public static final String		OPSESSION					= JCRYPTO + "2" ;		// 42-0-2
	public static final String		OPSESSION_DES				= "Not OpenSession yet." ;
	
	// Generate Key,
	public static final String 		KEYGEN						= PKI_MODULE + "1" ;	// 42-1
	public static final String		SYM_KEY						= KEYGEN + "0" ;		// 42-1-0
	public static final String		SYM_KEY_DES					= "Genearete Symmetric Key Failed." ;
	public static final String		KEY_PAIR					= KEYGEN + "1" ;		// 42-1-1
	public static final String		KEY_PAIR_DES				= "Generate Asymmetric Key Failed." ;
	public static final String		PBE_KEY						= KEYGEN + "2" ;		// 42-1-2
	public static final String		PBE_KEY_DES					= "Generate PBE Key Failed." ;
	public static final String		RANDOM						= KEYGEN + "3" ;		// 42-1-3
	public static final String		RANDOM_DES					= "Generate Randome Failed" ;
	public static final String		KEY_DISPER					= KEYGEN + "4" ;		// 42-1-4
	public static final String		KEY_DISPER_DES				= "Disper Key Failed." ;
	public static final String		KEY_DATA					= KEYGEN + "5" ;		// 42-1-5
	public static final String		KEY_DATA_DES				= "Key Data Invalid." ;
	public static final String		KEY_ATTRB					= KEYGEN + "6" ;		// 42-1-6
	public static final String		KEY_ATTRB_DES				= "Key Attributes Invalid." ;
	public static final String		KEY_TYPE					= KEYGEN + "7" ;		// 42-1-7
	public static final String		KEY_TYPE_DES				= "Key Type Invalid." ;	
	
	// JSofeCrypto,Encrypt,Decrypt,Digest,Mac,Sign,VerifySign,VerifyMac
	public static final String 		JSOFTLIB					= PKI_MODULE + "2" ;	// 42-2
	public static final String		ENCRYPT						= JSOFTLIB + "0" ;		// 42-2-0
	public static final String		ENCRYPT_DES					= "Encrypt Failed." ;
	public static final String		DECRYPT						= JSOFTLIB + "1" ;		// 42-2-1
	public static final String		DECRYPT_DES					= "Decrypt Failed." ;
	public static final String		DIGEST						= JSOFTLIB + "2" ;		// 42-2-2
	public static final String		DIGEST_DES					= "Generate HASH Failed" ;
	public static final String		MAC							= JSOFTLIB + "3" ;		// 42-2-3
	public static final String		MAC_DES						= "Generate MAC Failed." ;
	public static final String		VERIFY_MAC					= JSOFTLIB + "4" ;		// 42-2-4
	public static final String		VERIFY_MAC_DES				= "Verify MAC Failed." ;
	public static final String		SIGN						= JSOFTLIB + "5" ;		// 42-2-5
	public static final String		SIGN_DES					= "Sign message Failed." ;
	public static final String		VERIFY_SIGN					= JSOFTLIB + "6" ;		// 42-2-6
	public static final String		VERIFY_SIGN_DES				= "Verify Signature Failed." ;
	/**
	 * Description-only constant with no code of its own, so callers must pair it with some
	 * existing code.
	 */
	public static final String		NOT_SUP_DES					= "The Operation not support this ALG" ;

	// Parser
	public static final String		PARSER						= PKI_MODULE + "3" ;	// 42-3
	public static final String		COV_KEY						= PARSER + "0" ;		// 42-3-0
	public static final String		COV_KEY_DES					= "Conver Key Failed." ;
	public static final String		COV_SYM_KEY					= PARSER + "1" ;		// 42-3-1
	public static final String		COV_SYM_KEY_DES				= "Conver Symmetric Key Failed." ;
	public static final String		COV_PRV_KEY					= PARSER + "2" ;		// 42-3-2
	public static final String		COV_PRV_KEY_DES				= "Conver PrivateKey Failed." ;
	public static final String		COV_PUB_KEY					= PARSER + "3" ;		// 42-3-3
	public static final String		COV_PUB_KEY_DES				= "Convert PublicKey Failed." ;
	public static final String		KEY_SPKI					= PARSER + "4" ;		// 42-3-4
	public static final String		KEY_SPKI_DES				= "Conver PublicKey to Subject PublicKey Inform Failed." ;	
	public static final String 		SPKI_KEY					= PARSER + "5" ;		// 42-3-5
	public static final String 		SPKI_KEY_DES				= "Conver Subject PublicKey Inform to PublicKey  Failed" ;	
	public static final String 		DEROBJ_BYTES				= PARSER + "6" ;		// 42-3-6
	public static final String 		DEROBJ_BYTES_DES			= "Get DerObject ByteArray Failed." ;
	public static final String 		BYTES_DEROBJ				= PARSER + "7" ;		// 42-3-7
	public static final String 		BYTES_DEROBJ_DES			= "Structure DerObject from ByteArray Failed." ;
	/**
	 * Description-only constant whose text matches KEY_TYPE_DES.
	 */
	public static final String 		ERR_KEY_TYPE_DES			= "Key Type Invalid." ;	
	public static final String 		COV_HARD_SOFT_KEY			= PARSER + "8" ;		// 42-3-8
	public static final String 		COV_HARD_SOFT_KEY_DES		= "Conver Key in HSM to Key Soft Failed." ;	
	public static final String 		COV_SOFT_HARD_KEY			= PARSER + "9" ;		// 42-3-9
	public static final String 		COV_SOFT_HARD_KEY_DES		= "Conver Key Soft to Key in HSM  Failed." ;	
	
	// GetVersion
	public static final String		VERSION						= PKI_MODULE + "4" ;	// 42-4
	public static final String		VERSION_1					= VERSION + "0" ;		// 42-4-0
	public static final String		VERSION_1_DES				= "Get Version Failed." ;
	
	// ImportRootKey,ImportTransKey,ImportTKKey
	public static final String		IMPORT						= PKI_MODULE + "5" ;	// 42-5
	public static final String 		IMPORT_ROOT_KEY				= IMPORT + "0" ;		// 42-5-0
	public static final String		IMPORT_ROOTKEY_DES			= "Import RootKey Failed." ;
	public static final String 		IMPORT_TRANS_KEY			= IMPORT + "1" ;		// 42-5-1
	public static final String		IMPORT_TRANSKEY_DES			= "Import TransKey Failed" ;
	public static final String 		IMPORT_TK_KEY				= IMPORT + "2" ;		// 42-5-2
	public static final String		IMPORT_TK_DES				= "Import Key under TransKey Failed." ;
	public static final String 		IMPORT_MK_KEY				= IMPORT + "3" ;		// 42-5-3
	public static final String		IMPORT_MK_DES				= "Import WorkKey Failed." ;
	
	
	// ExportTKKey
	public static final String		EXPORT						= PKI_MODULE + "6" ;	// 42-6
	public static final String		EXPORT_TK_KEY				= EXPORT + "0" ;		// 42-6-0
	public static final String		EXPORT_TK_DES				= "Export key by TransKey Failed." ;
	
	// GenerateWorkkeyCV
	public static final String		GENWORKKEY					= PKI_MODULE + "7" ;	// 42-7
	public static final String		GENWORKKEY_WK_KEY			= GENWORKKEY + "0" ;	// 42-7-0
	public static final String		GENWORKKEY_WK_DES			= "Generate CV of WorkKey Failed." ;
	
	// TransferCiphertext
	public static final String		ENCRYPT_RSA					= PKI_MODULE + "7" ;	// 42-7
	public static final String		ENCRYPT_RSA_KEY				= ENCRYPT_RSA + "1" ;	// 42-7-1
	public static final String		ENCRYPT_RSA_DES				= "Transfer Cipher by RSA Key Failed." ;
	
	// Socket Read Error
	public static final String 		SOCKET_READ					= PKI_MODULE + "8" ;	// 42-8
	public static final String 		SOCKET_READ_NULL			= SOCKET_READ + "0" ;	// 42-8-0
	public static final String 		SOCKET_READ_DES				= "Read Message from Socket Failed." ;
	
	//no able device can use.
	public static final String  SOCKET_CIPHERS_UNUSEFUL = PKI_MODULE + "9" ;
	public static final String  SOCKET_CIPHERS_UNUSEFUL_ = "No Device can use." ;
	

	// Parameters of Exception
	/**
	 * Constructor with only description parameter.
	 *
	 * @param _errDesc Error description.
	 */
	public PKIException(String _errDesc) {
		// Description only; any error code is whatever IDAException's one-argument constructor
		// sets.
		super(_errDesc);
	}

	/**
	 * Constructor with error code and error old exception parameters.
	 *
	 * @param _errCode Error code.
	 * @param _history Exception old exception history.
	 */
	public PKIException(String _errCode, Exception _history) {
		// A call passing a string and a literal null matches both this overload and the (String,
		// String) one, so Java rejects it as ambiguous unless the null is cast.
		super(_errCode, _history);
	}

	/**
	 * Constructor with error code and error description parameters.
	 *
	 * @param _errCode Error code.
	 * @param _errDesc Error description.
	 */
	public PKIException(String _errCode, String _errDesc) {
		// Intended to take a code and its paired description from the constants above, for example
		// DECRYPT with DECRYPT_DES.
		super(_errCode, _errDesc);
	}

	/**
	 * Constructor with all three parameters.
	 *
	 * @param _errCode Error code.
	 * @param _errDesc Error description.
	 * @param _history Exception old exception history.
	 */
	public PKIException(String _errCode, String _errDesc, Exception _history) {
		// Carries the code, the description and the underlying exception together, so the original
		// failure is kept alongside the catalogued code.
		super(_errCode, _errDesc, _history);
	}

}
