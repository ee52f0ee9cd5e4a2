/*
 * Stores a fixed-capacity table of named text rows in a MIDP record store, where each record is a
 * UTF name followed by whatever RmsTableRow.save writes. Every public operation opens the store,
 * creating it if missing, does its work, reloads the in-memory arrays through loadRecords, and
 * closes the store. recordIds and rowNames are parallel arrays valid for positions 0 to count-1,
 * and a position means the place in the latest enumeration, so it can shift after any reload. In
 * on-demand mode getRow rereads and parses the record; otherwise cachedRows holds rows parsed at
 * load time.
 */
package com.ea.io.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RmsTable {

	private String storeName;
	/**
	 * Shared by all instances and read only by the one-argument constructor.
	 */
	private static int defaultCapacity = 8;

	private boolean loadOnDemand;

	private int[] recordIds;
	private int count;

	private String[] rowNames;	// keep in memory
	
	/**
	 * Null when loadOnDemand is true, so every access is guarded by that flag.
	 */
	private RmsTableRow[] cachedRows; // only used when rows are not loaded on demand

	public RmsTable(String name) {
		this(name, defaultCapacity, true);
	}
	
	public RmsTable(String name, int maxCapacity) {
		this(name, maxCapacity, true);
	}
	
	/**
	 * capacity fixes every array size for good; nothing resizes them, so insert refuses and
	 * loadRecords stops once count reaches it.
	 */
	public RmsTable(String name, int capacity, boolean onDemand) {
		storeName = name;
		recordIds = new int[capacity];
		rowNames = new String[capacity];
		count = 0;
		loadOnDemand = onDemand;
		if (!onDemand) {
			cachedRows = new RmsTableRow[capacity];
		}
		
		// list is final, so a subclass cannot change what runs here before construction finishes.
		list();
	}
	
	public int size() {
		return count;
	}
	
	public boolean contains(String name) {
		
		// Scans from the last position down and returns on the first exact equals match.
		for (int i = count; --i >= 0;) {
			if (rowNames[i].equals(name)) return true;
		}
		
		return false;
	}
	
	public boolean delete(int index) {
		
		// index refers to the position from the most recent reload.
		if (index < 0 || index >= count) return false;
		
		RecordStore rs = null;
		
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			rs.deleteRecord(recordIds[index]);

			// Reloading renumbers positions, so indexes held by callers may no longer point at the
			// same rows.
			loadRecords(rs);
		} catch (Exception e) {
			e.printStackTrace();
			
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}

	/** Open and close the record store upon each operation! */
	public boolean insert(RmsTableRow row) {

		// A full table returns false before any store I/O.
		if (count >= recordIds.length) return false;

		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(storeName, true);

			int available = rs.getSizeAvailable();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Layout: writeUTF emits a 2-byte length and the modified UTF-8 name, so "abc" takes 5
			// bytes before the row data.
			dos.writeUTF(row.name);
			row.save(dos);
			dos.close();
			
			byte[] bs = baos.toByteArray();
			
			// Strict comparison that ignores per-record overhead: with 100 bytes free, a 100-byte
			// record is refused.
			if (available > bs.length) {
				rs.addRecord(bs, 0, bs.length);

				loadRecords(rs);

				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			return false;
		} finally {
			if (rs != null) {
				try {
					// Close failures are dropped silently here, whereas delete and list print
					// them.
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
					
				}
			}
		}
	}
	
	public boolean update(int index, RmsTableRow row) {
		
		if (index < 0 || index >= count) return false;

		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(storeName, true);

			int available = rs.getSizeAvailable();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(row.name);
			row.save(dos);
			dos.close();
			
			byte[] bs = baos.toByteArray();
			
			if (available > bs.length) {
				// setRecord keeps the same record id and replaces only its bytes.
				rs.setRecord(recordIds[index], bs, 0, bs.length);
				
				loadRecords(rs);

				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
					
				}
			}
		}
	}
	
	public String getRowName(int index) {
		// Served from memory without opening the store.
		if (index >= 0 && index < count) return rowNames[index];
		return null;
	}
	
	/** Open and close the record store upon each operation! */
	public RmsTableRow getRow(int index) {
		
		if (index < 0 || index >= count) return null;

		// Returns the same cached object each time; changes to it reach the store only through
		// update.
		if (!loadOnDemand) return cachedRows[index];

		RmsTableRow row = null;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(storeName, true);

			byte[] bs = rs.getRecord(recordIds[index]);
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bs));
			// skip the stored row name, the cached one is used
			dis.readUTF();
			
			// Any failure leaves row null, so callers get null both for a bad index and for a read
			// error.
			row = new RmsTableRow(rowNames[index], dis);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
		
		return row;
	}
	
	/** Open and close the record store upon each operation! */
	public final void list() {

		RecordStore rs = null;
		
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			
			loadRecords(rs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Reloads record ids and row names (and rows, if cached) from an open store. */
	private final void loadRecords(RecordStore rs) throws Exception {
		
		// Reset first, so if enumeration throws partway, count covers only the rows read before
		// the failure.
		count = 0;
		
		RecordEnumeration re = rs.enumerateRecords(null, null, false);

		// Records beyond capacity stay in the store but get no position.
		while (re.hasNextElement() && count < recordIds.length) {
			recordIds[count] = re.nextRecordId();

			byte[] bs = rs.getRecord(recordIds[count]);

			// A null or empty record still takes a slot, but its name and cached row entries are
			// not rewritten.
			if (bs != null && bs.length > 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bs));
				rowNames[count] = dis.readUTF();

				if (!loadOnDemand) {
					cachedRows[count] = new RmsTableRow(rowNames[count], dis);
				}
				
				dis.close();
			}
			
			++count;
		}
	}
	
	/** Delete the all records in the table */
	public boolean deleteAll() {

		try {
			// Removes the whole store; list then recreates it empty and sets count to 0, while a
			// failure here leaves the arrays untouched and returns false.
			RecordStore.deleteRecordStore(storeName);
			list();
		} catch (Exception e) {

			e.printStackTrace();
			
			return false;
		}

		return true;
	}
}
