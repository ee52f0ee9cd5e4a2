/*
 * Holds one row: RmsTable stores the name ahead of the row bytes, and save and the stream
 * constructor handle only text, through writeUTF and readUTF.
 */
package com.ea.io.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RmsTableRow {

	public String name;
	public String text;

	public RmsTableRow() {
	}

	public RmsTableRow(String rowName, DataInputStream dis) throws IOException {

		name = rowName;
		
		text = dis.readUTF();
	}

	public void save(DataOutputStream dos) throws IOException {
		
		dos.writeUTF(text);
	}
	
}
