package cn.com.torbenia.baseCmdPac;

import java.util.HashMap;
import java.util.Map;

public class CmdTest {
	
	public static void main(String[] args) throws Exception {
		
		CmdPac_1310 c = new CmdPac_1310();

		// Loads the HSM settings from this ini path before any command is built.
		c.initHSMByPath("./configFiles/hsm.ini");

		Map< String,String > params = new HashMap<String,String >();
		
	}

}
