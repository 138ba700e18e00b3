/*
 * Gathers startup settings: a line count, server address, account, password and an A/V buffer
 * setup. The public constructor and setters keep maxLine at least MIN_LINE and replace a null
 * buffer setup with an all-zero one. The getter also falls back to defaults when the field is
 * null.
 */
package com.norvevia.c2c;

import java.io.Serializable;

public class C2CInitInfo implements Serializable {
	private static final long serialVersionUID = 1016067302901942063L;
	
	public static final int MIN_LINE = 1;
	
	int maxLine;
	String serverAddr = "";
	String regAccount = "";
	String regPassword = "";
	C2CAVBufferSetup avBufferSetup;

	@SuppressWarnings("unused")
	private C2CInitInfo() {		
	}
	

	public C2CInitInfo(int maxLine, C2CAVBufferSetup avBufferSetup) {
		setMaxLine(maxLine);
		setAVBufferSetup(avBufferSetup);
	}

	
	public int getMaxLine() {
		return maxLine;
	}

	
	public void setMaxLine(int maxLine) {
		// Clamps low values up, so 0 or -3 becomes 1; there is no upper bound.
		if(maxLine < MIN_LINE) {
			this.maxLine = MIN_LINE;
		}
		else {
			this.maxLine = maxLine;
		}
	}
	
	
	public String getServerAddr() {
		return serverAddr;
	}
	
	
	public void setServerAddr(String serverAddr) {
		this.serverAddr = serverAddr;
	}

	
	public String getRegAccount() {
		return regAccount;
	}

	
	public void setRegAccount(String regAccount) {
		this.regAccount = regAccount;
	}
	
	
	public String getRegPassword() {	
		return regPassword;
	}
	
	
	public void setRegPassword(String regPassword) {	
		this.regPassword = regPassword;
	}
	
	
	public C2CAVBufferSetup getAVBufferSetup() {
		// Falls back to a fresh all-zero setup when the field is null, without storing it.
		return (avBufferSetup == null)? new C2CAVBufferSetup():avBufferSetup;
	}
	
	
	public void setAVBufferSetup(C2CAVBufferSetup avBufferSetup) {
		if(avBufferSetup == null) {
			this.avBufferSetup = new C2CAVBufferSetup();
		}
		else {
			this.avBufferSetup = avBufferSetup;
		}
	}
	
	
	public String toString() {
		String str = ">> C2CInitInfo <<";
		str += ">> Max Line = " + maxLine + "\n";
		str += ">> Server Address = " + serverAddr + "\n";
		str += ">> Account = " + regAccount + "\n";
		// Masks the password with a fixed string instead of printing it.
		str += ">> Password = " + "********" + "\n";		
		str += avBufferSetup.toString();
		
		return str;
	}
}
