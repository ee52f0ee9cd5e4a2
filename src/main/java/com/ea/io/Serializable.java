package com.ea.io;

import java.io.IOException;

/**
 * An object that writes itself to an ObjectOutputStream (ObjectOutputStream.writeObject).
 */
public interface Serializable {
	public void doWrite(ObjectOutputStream out) throws IOException;
}
