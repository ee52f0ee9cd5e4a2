/*
 * Exception carrying a byte error code from a fixed set, whose message is looked up in a parallel
 * table by that code; record store and I/O failures get their own codes, with the wrapped
 * exception's text appended to the message.
 */
package org.brisatec;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

public class FileSystemException extends Exception
{
	/**
	 * Each code is also the index of its text in messages, so the two lists must stay in the same
	 * order.
	 */
	public static final byte
		Unknown 					= 0,
		FileSystemNotFound 			= 1,
		FileSystemNotMounted		= 2,
		FileSystemAlreadyExists 	= 3,
		FileSystemFull		 		= 4,
		FileSystemCorrupted			= 5,
		BadFileSystemName			= 6,
		BadPath						= 7,
		BadFileName					= 8, 
		PathNotFound				= 9,
		FileNotFound				= 10,
		AlreadyExists				= 11,
		PathNotEmpty				= 12,
		CantDeleteRoot				= 13,
		RecordStoreRelated			= 14,
		InputOutputRelated			= 15;

	private static final String messages[] = {
	/* 0*/ "File system error.",
	/* 1*/ "File system not found.",
	/* 2*/ "File system not mounted.",
	/* 3*/ "File system already exists.",
	/* 4*/ "File system is full.",
	/* 5*/ "File system is corrupted.",
	/* 6*/ "Bad file system name.",
	/* 7*/ "Bad path.",
	/* 8*/ "Bad file / directory name.",
	/* 9*/ "Path not found.",
	/*10*/ "File not found.",
	/*11*/ "File / directory already exists.",
	/*12*/ "Path is not empty.",
	/*13*/ "Can't delete root directory.",
	/*14*/ "RecordStore related error:",
	/*15*/ "InputOutput related error:"
	};		
	public final byte errorCode;	

	public FileSystemException(int ec) 
	{
		// An out-of-range code gets the generic message, but errorCode still keeps its byte cast:
		// 20 yields File system error. with code 20, and 300 gives code 44.
		super(((ec < 0) || (ec > 15))? messages[Unknown]:messages[ec]);
			
		errorCode = (byte)ec;			
	}

	public FileSystemException(RecordStoreException rse)
	{
		super(messages[RecordStoreRelated]+rse.toString());
		errorCode = RecordStoreRelated;
		// Both wrapping constructors also print the wrapped exception's stack trace as a side
		// effect.
		rse.printStackTrace();
	}

	public FileSystemException(IOException ioe)
	{
		super(messages[InputOutputRelated]+ioe.toString());
		errorCode = InputOutputRelated;
		ioe.printStackTrace();
	}
}
