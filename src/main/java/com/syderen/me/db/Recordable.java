package com.syderen.me.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This interface as base class for all any class that want to be stored in RMS database
 * As the result, this interface can be used as parameter of saving RMS database without know this class name.
 */

public interface Recordable {
    /**
     * The id is kept outside the serialized bytes; Database assigns it on add and on load.
     */
    int getRecordId();

    void setRecordId(int i);

    byte[] serialize();

    void unserialize(byte[] bytes);

    void doWrite(DataOutputStream dataoutputstream) throws IOException;

    void doRead(DataInputStream datainputstream) throws IOException;
}
