package com.syderen.me.db;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * This class is implementation of RMS records store.
 * This class need to be extended for implement class
 * of certain Recordable class type.
 */
public class Database {
    private final String storeName;
    private RecordStore store;
    private Class recordClass;
    private RecordComparator comparator;

    /**
     * Constructor
     *
     * @param storeName              The storeName of RMS database
     * @param recordableInstanceType The class of Recordable of database. This class should be
     *                               have empty standard constructor.
     */
    public Database(String storeName, Class recordableInstanceType) throws IllegalArgumentException {
        this.storeName = storeName;
        this.recordClass = recordableInstanceType;
    }

    /**
     * This method have not been implemented yet.
     *
     * @param filter
     */
    public void setFilter(RecordFilter filter) {

    }

    /**
     * This method for settop RecordComparator used when doing qeury to this database.
     *
     * @param comparator
     */
    public void setComparator(RecordComparator comparator) {
        this.comparator = comparator;
    }

    /**
     * Open an RMS record store. If the data base is not yet exists,
     * this method will create new RMS rms and return the new rms.
     *
     * @param name The rms store name
     * @return {@link javax.microedition.rms.RecordStore}, or null if it could not be opened
     */
    public static RecordStore load(String name) {
        RecordStore recordStore = null;
        try {
            // Passing true creates the store when it does not exist. Any RMS failure gives null.
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
        }
        return recordStore;
    }

    /**
     * Delete storeName of this data base and open it again empty.
     */
    public void cleanUp() {

        // RMS will not delete a store that is still open, so it is closed first.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }
        }

        // If deletion fails, store still refers to the closed store and is not reopened here.
        if (delete(storeName)) {
            store = load(storeName);
        }
    }

    /**
     * Delete DB with this storeName string
     *
     * @param name the storeName of DB
     * @return true if delete operation went ok, otherwise returns false
     */
    public static boolean delete(String name) {

        try {
            RecordStore.deleteRecordStore(name);
            return true;
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException recordstoreexception) {
        }
        return false;
    }

    public void updateRecord(Recordable r) throws Exception {

        byte[] buffer = r.serialize();
        try {
            if (store == null) {
                store = load(storeName);
            }
            store.setRecord(r.getRecordId(), buffer, 0, buffer.length);
            return;
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // Every RMS failure is printed and then reported as this single Exception.
        throw new Exception("gagal");
    }

    /**
     * Add new record to this db. Given Recordable should
     * have try implements {@link com.syderen.me.db.Recordable#doWrite(java.io.DataOutputStream)}
     * methode otherwise the record added to db will be dummy.
     * This method will set {@param r} record id with newly added records id.
     * If there is problem while add record this will method will return -1
     *
     * @param r The Recordable to added
     * @return The newly added record id
     */
    public int addRecord(Recordable r) {
        int id = -1;
        byte[] buffer;

        // The record is serialized before the store is opened. On an RMS failure r keeps its old
        // id and -1 is returned.
        buffer = r.serialize();
        try {
            if (store == null) {
                store = load(storeName);
            }

            id = store.addRecord(buffer, 0, buffer.length);
            r.setRecordId(id);

            return id;

        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Delete record with same record id as {@param r}
     *
     * @param r The record to deleted
     * @return {@code true} if delete record operation went ok,
     *         otherwise this method return {@code false}
     */
    public boolean deleteRecord(Recordable r) {

        try {
            if (store == null) {
                store = load(storeName);
            }
            store.deleteRecord(r.getRecordId());
            return true;
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Close current openned record store. Must call this method after do operation with this DB.
     * This method will set the record store to null; it is opened again on next use.
     */
    public void close() {
        if (store == null) {
            return;
        }
        try {
            // store is cleared only when closing succeeds, so the next add, get, count or listing
            // reopens it.
            store.closeRecordStore();
            store = null;
        } catch (RecordStoreNotOpenException recordstorenotopenexception) {
        } catch (RecordStoreException recordstoreexception) {
        }
    }

    /**
     * Return All Records stored in this database. If there are no records in this DB the
     * this method return empty {@link java.util.Vector}
     *
     * @return All records in this database
     */
    public Vector getAllRecords() {
        return getAllRecords(null);
    }

    /**
     * Open a record with given record id
     *
     * @param recordId
     * @return Recordable with given record id
     * @throws javax.microedition.rms.RecordStoreNotOpenException
     * @throws javax.microedition.rms.InvalidRecordIDException
     * @throws javax.microedition.rms.RecordStoreException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @see Recordable
     */
    public Recordable getRecord(int recordId) throws RecordStoreNotOpenException,
            InvalidRecordIDException,
            RecordStoreException, InstantiationException, IllegalAccessException {
        if (store == null)
            store = load(storeName);
        // recordClass needs an accessible no-argument constructor for newInstance to succeed.
        Recordable recordable = (Recordable) recordClass.newInstance();
        byte[] bytes = store.getRecord(recordId);

        recordable.unserialize(bytes);
        // The id is not part of the serialized bytes, so it is set after unserialize.
        recordable.setRecordId(recordId);

        return recordable;
    }

    protected Vector getAllRecords(RecordFilter recordfilter) {

        try {
            if (store == null) {
                store = load(storeName);
            }
            // With keepUpdated true the enumeration follows changes to the store. The order comes
            // from comparator when one is set, otherwise from RMS.
            RecordEnumeration enumeration = store.enumerateRecords(recordfilter, comparator, true);
            Vector v = new Vector();
            while (enumeration.hasNextElement()) {
                Recordable r = null;
                try {
                    int id = enumeration.nextRecordId();
                    // Each id is read again through getRecord. Records whose class cannot be
                    // instantiated are left out of the result.
                    r = getRecord(id);
                    v.addElement(r);
                } catch (InstantiationException instantiationexception) {
                    instantiationexception.printStackTrace();
                } catch (IllegalAccessException illegalaccessexception) {
                    illegalaccessexception.printStackTrace();
                }
            }
            enumeration.destroy();

            return v;
        } catch (RecordStoreNotOpenException recordstorenotopenexception) {
            recordstorenotopenexception.printStackTrace();
        } catch (InvalidRecordIDException invalidrecordidexception) {
            invalidrecordidexception.printStackTrace();
        } catch (RecordStoreException recordstoreexception) {
            recordstoreexception.printStackTrace();
        }
        // Null, not an empty Vector, signals an RMS error. A store with no records yields an empty
        // Vector.
        return null;
    }

    /**
     * Get record store count of this database
     *
     * @return the records in this database , -1 if there is problem
     */
    public int count() {
        try {
            if (store == null)
                store = load(storeName);
            return store.getNumRecords();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        }
        // -1 means the store was not open.
        return -1;
    }

}
