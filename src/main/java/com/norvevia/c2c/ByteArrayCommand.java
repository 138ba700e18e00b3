/*
 * Wraps a byte array, its length and a data type as a C2CCommand, with a command type that is -1
 * unless set through the package-private constructor.
 */
package com.norvevia.c2c;

public class ByteArrayCommand implements C2CCommand {
	private static final long serialVersionUID = -3317046346808174168L;
	
	private int commandType = -1;
	private int dataType;
	private byte[] data;
	private int length;
	

	/**
	 * Package-private, so only same-package code can give a command type other than -1.
	 */
	ByteArrayCommand(int commandType, int dataType, byte[] data, int length) {
		this.commandType = commandType;
		this.dataType = dataType;
		this.data = data;
		this.length = length;
	}
	

	public ByteArrayCommand(int dataType, byte[] data, int length) {
		this(-1, dataType, data, length);
	}

	
	public int getCommandType() {
		return commandType;
	}

	
	public int getDataType() {
		return dataType;
	}
	
	
	public byte[] getData() {
		return data;
	}
	
	
	public int getLength() {
		return length;
	}

	
	public int getCommandStructure() {
		return 2;
	}
}
