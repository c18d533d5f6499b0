/*
 * Turns a numeric status code into a Chinese description for display or logging. Each TAR_ int
 * constant is paired with a TARDES_ string constant holding its text, and getErrorDescribe links
 * the two through a switch. Codes fall into two bands: small values from 0x00 to 0x63, and a
 * second band built on TAR_LibBase at 0x6000 with small offsets. The class holds no state and
 * needs no setup, so the lookup can be called from anywhere in any order, and every code not
 * listed gets one fixed fallback text.
 */
package cn.com.torbenia.Tools;

//错误码翻译
public class errorCode {
	/**
	 * Zero has its own entry rather than falling to the fallback, so a caller that describes every
	 * result, including success, still gets a meaningful string.
	 */
	public static final int TAR_ok = 0x00000000;  //0没有错误
	public static final String TARDES_ok = "没有错误";
	/**
	 * Adding a new code takes three edits: the TAR_ value, its TARDES_ text and a matching case in
	 * getErrorDescribe. If the case is left out, the new value silently returns the fallback text.
	 */
	public static final int TAR_check = 0x00000001;   //1验证错误或密钥奇校验错
	public static final String TARDES_check = "验证错误或密钥奇校验错";
	/**
	 * The values are not contiguous: 3 has no constant, so getErrorDescribe(3) takes the default
	 * branch and returns the fallback text.
	 */
	public static final int TAR_algKeyLength = 0x00000002;  //2算法的密钥长度不符合
	public static final String TARDES_algKeyLength = "算法的密钥长度不符合";
	public static final int TAR_keyTypeCode = 0x00000004;  //4无效的密钥类型代码
	public static final String TARDES_keyTypeCode = "无效的密钥类型代码";
	public static final int TAR_keyLengthFlag = 0x00000005;  //5无效的密钥长度标识
	public static final String TARDES_keyLengthFlag = "无效的密钥长度标识";
	public static final int TAR_keyComponent = 0x00000006;  //6无效的密钥成份个数
	public static final String TARDES_keyComponent = "无效的密钥成份个数";
	/**
	 * Values 7, 8 and 9 are skipped before this one, and 11 is skipped after it; all four give the
	 * fallback text.
	 */
	public static final int TAR_srckeyOddCheck = 0x0000000A;    //10源密钥奇校验错
	public static final String TARDES_srckeyOddCheck = "源密钥奇校验错";
	public static final int TAR_keyArea = 0x0000000C;   //12用户存储区内容无效。复位、重启或覆盖
	public static final String TARDES_keyArea = "用户存储区内容无效。复位、重启或覆盖";
	public static final int TAR_lmk = 0x0000000D;    //13LMK 错误
	public static final String TARDES_lmk = "LMK 错误";
	public static final int TAR_pin_lmk = 0x0000000E;   //14LMK组003-005 下加密的PIN无效
	public static final String TARDES_pin_lmk = "LMK组003-005 下加密的PIN无效";
	/**
	 * The switch compares only the hex literal; the decimal number in each trailing comment is a
	 * reading aid. Here 0x0F equals 15, and the two should be kept in step if either is edited.
	 */
	public static final int TAR_dataInvalid = 0x0000000F;   //15无效的输入数据 (无效的格式，无效的字符，或输入的数据长度不够)
	public static final String TARDES_dataInvalid = "无效的输入数据 (无效的格式，无效的字符，或输入的数据长度不够)";
	public static final int TAR_outputDevice = 0x00000010;  //16控制台或打印机没有准备好/没有连接
	public static final String TARDES_outputDevice = "控制台或打印机没有准备好/没有连接";
	public static final int TAR_unauthorised = 0x00000011;  //17加密机没有在授权状态，或不允许输出明文PIN
	public static final String TARDES_unauthorised = "加密机没有在授权状态，或不允许输出明文PIN";
	public static final int TAR_formatNotInit = 0x00000012; //18文档格式定义没有加载
	public static final String TARDES_formatNotInit = "文档格式定义没有加载";
	public static final int TAR_dieboldInvalid = 0x00000013; //19指定的 Diebold 表无效
	public static final String TARDES_dieboldInvalid = "指定的 Diebold 表无效";
	public static final int TAR_pinInvalid = 0x00000014;    //20PIN数据块没有包含有效的值
	public static final String TARDES_pinInvalid = "PIN数据块没有包含有效的值";
	public static final int TAR_indexInvalid = 0x00000015;  //21无效的索引值，或索引/数据长度数溢出
	public static final String TARDES_indexInvalid = "无效的索引值，或索引/数据长度数溢出";
	public static final int TAR_panInvalid = 0x00000016;    //22无效的帐号
	public static final String TARDES_panInvalid = "无效的帐号";
	public static final int TAR_pinFormat = 0x00000017; //23无效的PIN数据块格式代码
	public static final String TARDES_pinFormat = "无效的PIN数据块格式代码";
	/**
	 * The text states the accepted PIN length as 4 to 12 digits. This class only reports that
	 * range and does no length check itself.
	 */
	public static final int TAR_pinLength = 0x00000018; //24PIN 的长度不到4位或超过12位
	public static final String TARDES_pinLength = "PIN 的长度不到4位或超过12位";
	public static final int TAR_transTable = 0x00000019; //25十进制转换表不正确
	public static final String TARDES_transTable = "十进制转换表不正确";
	public static final int TAR_keyFlag = 0x0000001A;   //26密钥标识错
	public static final String TARDES_keyFlag = "密钥标识错";
	public static final int TAR_keyLength = 0x0000001B; //27密钥长度错
	public static final String TARDES_keyLength = "密钥长度错";
	public static final int TAR_keyType = 0x0000001C;   //28无效的密钥类型
	public static final String TARDES_keyType = "无效的密钥类型";
	public static final int TAR_functionInvalid = 0x0000001D;   //29密码功能不允许
	public static final String TARDES_functionInvalid = "密码功能不允许";
	public static final int TAR_RefNo = 0x0000001E; //30无效的用户参考号
	public static final String TARDES_RefNo = "无效的用户参考号";
	/**
	 * 0x1F is 31, the last value before the run continues at 0x20 (32) without a gap.
	 */
	public static final int TAR_outofPinSpace = 0x0000001F;  //31PIN申请函批处理空间不足
	public static final String TARDES_outofPinSpace = "PIN申请函批处理空间不足";
	public static final int TAR_typeInput = 0x00000020; //32输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等
	public static final String TARDES_typeInput = "输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等";
	public static final int TAR_lmkSpaceError = 0x00000021; //33LMK密钥交换存储区有故障
	public static final String TARDES_lmkSpaceError = "LMK密钥交换存储区有故障";
	public static final int TAR_macMode = 0x00000022;   //34mac算法模式无效
	public static final String TARDES_macMode = "mac算法模式无效";
	public static final int TAR_macValueMode =0x00000023;    //35mac取值方式无效
	public static final String TARDES_macValueMode = "mac取值方式无效";
	public static final int TAR_dspLevel = 0x00000024;  //36密钥分散级数无效
	public static final String TARDES_dspLevel = "密钥分散级数无效";
	public static final int TAR_factorType = 0x00000025;    //37会话密钥类型无效
	public static final String TARDES_factorType = "会话密钥类型无效";
	public static final int TAR_factorMode = 0x00000026;    //38会话密钥算法类型错误
	public static final String TARDES_factorMode = "会话密钥算法类型错误";
	public static final int TAR_padingMode = 0x00000027;    //39非法的数据padding类型
	public static final String TARDES_padingMode = "非法的数据padding类型";
	public static final int TAR_deviceCheckValue = 0x00000028;  //40无效的固件校验值
	public static final String TARDES_deviceCheckValue = "无效的固件校验值";
	public static final int TAR_deviceError = 0x00000029;   //41内在的硬件/软件错误。RAM损坏，无效的错误代码等
	public static final String TARDES_deviceError = "内在的硬件/软件错误。RAM损坏，无效的错误代码等";
	public static final int TAR_operationError = 0x0000002A;    //42密码运算失败
	public static final String TARDES_operationError = "密码运算失败";
	public static final int TAR_deDERError = 0x0000002B;    //43DER解码失败
	public static final String TARDES_deDERError = "DER解码失败";
	/**
	 * 0x2D is 45; value 44 (0x2C) is skipped just before it, and 46 to 48 are skipped just after.
	 */
	public static final int TAR_keyNotExit = 0x0000002D;    //45密钥不存在
	public static final String TARDES_keyNotExit = "密钥不存在";
	/**
	 * 0x31 is 49, and 50 (0x32) has no constant, so it yields the fallback text.
	 */
	public static final int TAR_keyError = 0x00000031;  //49密钥错误
	public static final String TARDES_keyError = "密钥错误";
	public static final int TAR_msgHeadInvalid = 0x00000033;    //51无效的消息头
	public static final String TARDES_msgHeadInvalid = "无效的消息头";
	public static final int TAR_asymKeyInvalid = 0x00000034;    //52非对称密钥密钥用法（签名、加密）错误
	public static final String TARDES_asymKeyInvalid = "非对称密钥密钥用法（签名、加密）错误";
	public static final int TAR_asymKeyLength = 0x00000035; //53非对称密钥长度非法（RSA 512-2048. ECC 256）
	public static final String TARDES_asymKeyLength = "非对称密钥长度非法（RSA 512-2048. ECC 256）";
	public static final int TAR_DERTypeInvalid = 0x00000036;    //54DER编码类型非法
	public static final String TARDES_DERTypeInvalid = "DER编码类型非法";
	public static final int TAR_outofKeyIndex = 0x00000037; //55密钥索引超限
	public static final String TARDES_outofKeyIndex = "密钥索引超限";
	public static final int TAR_rsaKeyExponent = 0x00000038;    //56RSA密钥指数非法
	public static final String TARDES_rsaKeyExponent = "RSA密钥指数非法";
	/**
	 * 0x41 is 65; the values 57 through 64 between this code and TAR_rsaKeyExponent are
	 * unassigned. 66 (0x42) is also skipped before TAR_unauthorisedCMD.
	 */
	public static final int TAR_TransIDsNULL = 0x00000041;    //65交易密钥标识设置为NULL
	public static final String TARDES_TransIDsNULL = "交易密钥标识设置为NULL";
	public static final int TAR_unauthorisedCMD = 0x00000043;   //67命令码没有授权
	public static final String TARDES_unauthorisedCMD = "命令码没有授权";
	public static final int TAR_disableCMD = 0x00000044;    //68命令码禁用
	public static final String TARDES_disableCMD = "命令码禁用";
	public static final int TAR_disablePINBLOCK = 0x00000045;   //69PINBLOCK禁用
	public static final String TARDES_disablePINBLOCK = "PINBLOCK禁用";
	/**
	 * 0x4A is 74; 70 to 73 are unassigned before it.
	 */
	public static final int TAR_hashMode = 0x0000004A;    //74摘要hash模式不支持
	public static final String TARDES_hashMode = "摘要hash模式不支持";
	public static final int TAR_singgleKeyWrongUse = 0x0000004B;    //75单长度的密钥用作双长度或三长度
	public static final String TARDES_singgleKeyWrongUse = "单长度的密钥用作双长度或三长度";
	public static final int TAR_publicKeyLength = 0x0000004C;   //76公钥长度错误
	public static final String TARDES_publicKeyLength = "公钥长度错误";
	public static final int TAR_plaintextError = 0x0000004D;    //77明文数据块错误
	public static final String TARDES_plaintextError = "明文数据块错误";
	public static final int TAR_keyCipherLength = 0x0000004E;   //78密文密钥长度错误
	public static final String TARDES_keyCipherLength = "密文密钥长度错误";
	public static final int TAR_hashIDsError = 0x0000004F;   //79哈希算法对象标识符错误
	public static final String TARDES_hashIDsError = "哈希算法对象标识符错误";
	public static final int TAR_bufferLengthError = 0x00000050; //80报文数据长度错误
	public static final String TARDES_bufferLengthError = "报文数据长度错误";
	public static final int TAR_authHeadInvalid = 0x00000051;   //81无效的证书头
	public static final String TARDES_authHeadInvalid = "无效的证书头";
	public static final int TAR_KCVLength = 0x00000052; //82无效的校验值长度
	public static final String TARDES_KCVLength = "无效的校验值长度";
	public static final int TAR_keyFormat = 0x00000053; //83密钥格式错误
	public static final String TARDES_keyFormat = "密钥格式错误";
	public static final int TAR_KCVError = 0x00000054;  //84校验值错误
	public static final String TARDES_KCVError = "校验值错误";
	public static final int TAR_OAEPAlgInvalid = 0x00000055;    //85无效的OAEP掩码产生算法
	public static final String TARDES_OAEPAlgInvalid = "无效的OAEP掩码产生算法";
	public static final int TAR_OAEPHashAlgInvalid = 0x00000056;    //86无效的OAEP掩码产生算法的摘要算法
	public static final String TARDES_OAEPHashAlgInvalid = "无效的OAEP掩码产生算法的摘要算法";
	public static final int TAR_OAEPParamError = 0x00000057;    //87OAEP参数错
	public static final String TARDES_OAEPParamError = "OAEP参数错";
	/**
	 * 0x5A is 90; 88 and 89 are unassigned between the OAEP codes and this one.
	 */
	public static final int TAR_dataCheckError = 0x0000005A;    //90密码机接受的请求数据校验错误
	public static final String TARDES_dataCheckError = "密码机接受的请求数据校验错误";
	public static final int TAR_LRCError = 0x0000005B;  //91纵向冗余校验(LRC) 字符和通过输入数据计算的值不匹配
	public static final String TARDES_LRCError = "纵向冗余校验(LRC) 字符和通过输入数据计算的值不匹配";
	public static final int TAR_operationValueError = 0x0000005C;   //92命令/数据域中的计数值不正确或不在规定的范围内
	public static final String TARDES_operationValueError = "命令/数据域中的计数值不正确或不在规定的范围内";
	/**
	 * 0x60 is 96, and 93 to 95 are unassigned. The first band ends at 0x63 (99) with
	 * TAR_operationInsideError.
	 */
	public static final int TAR_keyFlagLength = 0x00000060; //96密钥标签长度错
	public static final String TARDES_keyFlagLength = "密钥标签长度错";
	public static final int TAR_paramInsideError = 0x00000061;  //97内部参数错
	public static final String TARDES_paramInsideError = "内部参数错";
	public static final int TAR_bufferPackageError = 0x00000062;    //98报文封装错
	public static final String TARDES_bufferPackageError = "报文封装错";
	public static final int TAR_operationInsideError = 0x00000063;  //99内部运算错误
	public static final String TARDES_operationInsideError = "内部运算错误";
	/**
	 * 0x6000 is 24576. It is the base of the second band and has no TARDES_ text of its own. The
	 * codes below it are this base plus 1 to 6 and plus 10, for example 0x6001 = 24576 + 1 =
	 * 24577.
	 */
	public static final int TAR_LibBase = 0x00006000;
	public static final int TAR_socketError = 0x00006001;   //24577通讯错误
	public static final String TARDES_socketError = "通讯错误";
	public static final int TAR_algParamError = 0x00006002; //24578算法参数错误
	public static final String TARDES_algParamError = "算法参数错误";
	public static final int TAR_vendorIndexError = 0x00006003;  //24579厂商索引错误
	public static final String TARDES_vendorIndexError = "厂商索引错误";
	public static final int TAR_publisherIndexError = 0x00006004;   //24580发行商索引错误
	public static final String TARDES_publisherIndexError = "发行商索引错误";
	public static final int TAR_vendorKeyError = 0x00006005;    //24581厂商密钥非法
	/**
	 * The string name here ends in Erro while its code constant ends in Error. getErrorDescribe
	 * uses exactly this spelling, so renaming one means updating the case that returns it.
	 */
	public static final String TARDES_vendorKeyErro = "厂商密钥非法";
	public static final int TAR_publisherKeyError = 0x00006006; //24582发行商密钥非法
	public static final String TARDES_publisherKeyError = "发行商密钥非法";
	/**
	 * 0x600A is the base plus 10 (24586); offsets 7, 8 and 9 (0x6007 to 0x6009) are unassigned and
	 * give the fallback text.
	 */
	public static final int TAR_synchronismError = 0x0000600A;  //24586同步性错误
	public static final String TARDES_synchronismError = "同步性错误";

	/**
	 * Returns the text paired with errNo by matching it against the constants above. It never
	 * returns null: every listed code returns its string, and all other ints, including negatives,
	 * return the same fallback text. For example, getErrorDescribe(0x19) matches TAR_transTable
	 * and returns TARDES_transTable, while getErrorDescribe(100) returns the fallback.
	 */
	public static String getErrorDescribe(int errNo) {
		// Case labels must be compile-time constants, which holds because every TAR_ field is
		// static final and set from a literal. Two constants with the same value would be a
		// compile error as duplicate labels, so the switch also enforces that each code is unique.
		switch (errNo) {

			// Success is checked first only for readability; the order of the cases does not
			// change which one matches.
			case TAR_ok:
				return TARDES_ok;
			case TAR_check:
				return TARDES_check;
			case TAR_algKeyLength:
				return TARDES_algKeyLength;
			case TAR_keyTypeCode:
				return TARDES_keyTypeCode;
			case TAR_keyLengthFlag:
				return TARDES_keyLengthFlag;
			case TAR_keyComponent:
				return TARDES_keyComponent;
			case TAR_srckeyOddCheck:
				return TARDES_srckeyOddCheck;
			case TAR_keyArea:
				return TARDES_keyArea;
			case TAR_lmk:
				return TARDES_lmk;
			case TAR_pin_lmk:
				return TARDES_pin_lmk;
			case TAR_dataInvalid:
				return TARDES_dataInvalid;
			case TAR_outputDevice:
				return TARDES_outputDevice;
			case TAR_unauthorised:
				return TARDES_unauthorised;
			case TAR_formatNotInit:
				return TARDES_formatNotInit;
			case TAR_dieboldInvalid:
				return TARDES_dieboldInvalid;
			case TAR_pinInvalid:
				return TARDES_pinInvalid;
			// 0x15 (21) covers both a bad index and an index or length overflow, so the caller
			// gets one text for either condition.
			case TAR_indexInvalid:
				return TARDES_indexInvalid;
			case TAR_panInvalid:
				return TARDES_panInvalid;
			case TAR_pinFormat:
				return TARDES_pinFormat;
			case TAR_pinLength:
				return TARDES_pinLength;
			case TAR_transTable:
				return TARDES_transTable;
			case TAR_keyFlag:
				return TARDES_keyFlag;
			case TAR_keyLength:
				return TARDES_keyLength;
			case TAR_keyType:
				return TARDES_keyType;
			case TAR_functionInvalid:
				return TARDES_functionInvalid;
			case TAR_RefNo:
				return TARDES_RefNo;
			case TAR_outofPinSpace:
				return TARDES_outofPinSpace;
			case TAR_typeInput:
				return TARDES_typeInput;
			case TAR_lmkSpaceError:
				return TARDES_lmkSpaceError;
			case TAR_macMode:
				return TARDES_macMode;
			case TAR_macValueMode:
				return TARDES_macValueMode;
			case TAR_dspLevel:
				return TARDES_dspLevel;
			case TAR_factorType:
				return TARDES_factorType;
			case TAR_factorMode:
				return TARDES_factorMode;
			case TAR_padingMode:
				return TARDES_padingMode;
			case TAR_deviceCheckValue:
				return TARDES_deviceCheckValue;
			case TAR_deviceError:
				return TARDES_deviceError;
			case TAR_operationError:
				return TARDES_operationError;
			case TAR_deDERError:
				return TARDES_deDERError;
			case TAR_keyNotExit:
				return TARDES_keyNotExit;
			// 0x31 (49) is a general key error, separate from the more specific key codes listed
			// above it, such as TAR_keyNotExit at 45.
			case TAR_keyError:
				return TARDES_keyError;
			case TAR_msgHeadInvalid:
				return TARDES_msgHeadInvalid;
			case TAR_asymKeyInvalid:
				return TARDES_asymKeyInvalid;
			case TAR_asymKeyLength:
				return TARDES_asymKeyLength;
			case TAR_DERTypeInvalid:
				return TARDES_DERTypeInvalid;
			case TAR_outofKeyIndex:
				return TARDES_outofKeyIndex;
			case TAR_rsaKeyExponent:
				return TARDES_rsaKeyExponent;
			// 0x41 (65) begins a short run of command-permission codes: this one, then 67, 68 and
			// 69.
			case TAR_TransIDsNULL:
				return TARDES_TransIDsNULL;
			case TAR_unauthorisedCMD:
				return TARDES_unauthorisedCMD;
			case TAR_disableCMD:
				return TARDES_disableCMD;
			case TAR_disablePINBLOCK:
				return TARDES_disablePINBLOCK;
			case TAR_hashMode:
				return TARDES_hashMode;
			case TAR_singgleKeyWrongUse:
				return TARDES_singgleKeyWrongUse;
			case TAR_publicKeyLength:
				return TARDES_publicKeyLength;
			case TAR_plaintextError:
				return TARDES_plaintextError;
			case TAR_keyCipherLength:
				return TARDES_keyCipherLength;
			case TAR_hashIDsError:
				return TARDES_hashIDsError;
			case TAR_bufferLengthError:
				return TARDES_bufferLengthError;
			case TAR_authHeadInvalid:
				return TARDES_authHeadInvalid;
			case TAR_KCVLength:
				return TARDES_KCVLength;
			case TAR_keyFormat:
				return TARDES_keyFormat;
			case TAR_KCVError:
				return TARDES_KCVError;
			case TAR_OAEPAlgInvalid:
				return TARDES_OAEPAlgInvalid;
			case TAR_OAEPHashAlgInvalid:
				return TARDES_OAEPHashAlgInvalid;
			case TAR_OAEPParamError:
				return TARDES_OAEPParamError;
			case TAR_dataCheckError:
				return TARDES_dataCheckError;
			case TAR_LRCError:
				return TARDES_LRCError;
			case TAR_operationValueError:
				return TARDES_operationValueError;
			case TAR_keyFlagLength:
				return TARDES_keyFlagLength;
			case TAR_paramInsideError:
				return TARDES_paramInsideError;
			case TAR_bufferPackageError:
				return TARDES_bufferPackageError;
			case TAR_operationInsideError:
				return TARDES_operationInsideError;
			// The base value breaks out of the switch instead of returning, so control reaches the
			// final return and 0x6000 gets the same fallback text as an unknown code. Removing
			// this case would give the same result through default.
			case TAR_LibBase:
				break;
			// Cases in the 0x6000 band follow. They match only the exact sum of the base and an
			// offset, not a range.
			case TAR_socketError:
				return TARDES_socketError;
			case TAR_algParamError:
				return TARDES_algParamError;
			case TAR_vendorIndexError:
				return TARDES_vendorIndexError;
			case TAR_publisherIndexError:
				return TARDES_publisherIndexError;
			case TAR_vendorKeyError:
				return TARDES_vendorKeyErro;
			case TAR_publisherKeyError:
				return TARDES_publisherKeyError;
			case TAR_synchronismError:
				return TARDES_synchronismError;
			// Handles every gap noted above and any value outside both bands, such as -1, 0x64 or
			// 0x6007.
			default:
				return "未定义的错误";
		}
		// Only the TAR_LibBase case reaches this line, because every other branch returns inside
		// the switch. Java still needs a return here, since a switch containing a break can
		// complete normally.
		return "未定义的错误";
	}
}
