/*
 * Holds two byte arrays, a message and a feedback. Only same-package code can create or replace
 * them, since the constructor and setters are package-private.
 */
package com.norvevia.c2c;

import java.io.Serializable;

@Deprecated
public class C2CExtraInfo implements Serializable {
	private static final long serialVersionUID = 2989132200997979179L;
	
	private byte[] message;
	private byte[] feedback;

	
	C2CExtraInfo(byte[] message, byte[] feedback) {
		this.message = message;
		this.feedback = feedback;
	}


	public byte[] getMessage() {
		return message;
	}

	
	void setMessage(byte[] message) {
		this.message = message;
	}

	
	public byte[] getFeedback() {
		return feedback;
	}

	
	void setFeedback(byte[] feedback) {
		this.feedback = feedback;
	}

	
	public String toString() {
		String str = ">> C2CExtraInfo <<";
		
		if(message == null) {
			str += ">> Message array is null\n";
		}
		else {
			// Decodes the bytes with the platform default charset and adds the array length; a
			// null array is reported instead of decoded.
			str += ">> Message = " + new String(message) + ", size = " + message.length + "\n";
		}
		
		if(feedback == null) {
			str += ">> Feedback array is null\n";
		}
		else {
			str += ">> Feedback = " + new String(feedback) + ", size = " + feedback.length + "\n";
		}
		
		return str;
	}
}
