package com.ea.io.net;

/**
 * Receives replies and pushes. ABConnect hands a reply first to the listener set on the request
 * with the same tid, then to ProtocolHandle.defaultHandle, which asks its listeners in turn.
 */
public interface ProtocolListener {

	/**
	 * A reply of type 0 or -10 arrived. Returns true when the protocol was consumed, so nobody
	 * after this listener sees it.
	 */
	public boolean procSucc(Protocol pt);

	/**
	 * A reply with an error type arrived. Returns true when the protocol was consumed.
	 */
	public boolean procError(Protocol pt);
}
