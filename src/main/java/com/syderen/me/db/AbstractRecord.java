/*
 * Record base class that turns a subclass's fields into a byte array for an RMS record and back.
 * serialize runs doWrite over an in-memory DataOutputStream. unserialize runs doRead over a
 * DataInputStream on the given bytes. The record id is kept beside the data and is never part of
 * the bytes.
 */
package com.syderen.me.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Abstract class as base class for saving/loading
 * RMS data storage.
 */
public abstract class AbstractRecord implements Recordable {

    private int recordId;

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public int getRecordId() {
        return recordId;
    }

    public byte[] serialize() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // An IOException from doWrite is swallowed, so serialize still returns whatever bytes
            // were written before the failure.
            doWrite(dataOutputStream);
            dataOutputStream.close();
        } catch (IOException e) {
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
            }
        }

        // Calling toByteArray after close is fine, because closing a ByteArrayOutputStream has no
        // effect on its buffer.
        return byteArrayOutputStream.toByteArray();
    }

    public void unserialize(byte[] data) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            try {
                // An EOFException is ignored, so short data leaves the fields that were not
                // reached at their earlier values; other IOExceptions are only printed.
                doRead(dataInputStream);
                dataInputStream.close();
            } finally {
                byteArrayInputStream.close();
            }
        } catch (EOFException e1) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public abstract void doRead(DataInputStream in) throws IOException;

    public abstract void doWrite(DataOutputStream out) throws IOException;
}
