package com.ea.io.net;

/**
 * Follows the traffic of one ABConnect: a protocol is added, then sent (alone or in a group);
 * each record of the reply is finished once processed, and the whole reply is ended. Errors carry
 * one of the ABConnect.ERROR_* codes and a message for the user.
 */
public interface ConnectListener {

	/** pt was queued by ABConnect.addProtocol. */
	public void onAdd(Protocol pt);

	/** pt (a single or a group protocol) is being written to the server. */
	public void onSend(Protocol pt);

	/** The reply record pt went through processProtocol, whatever its outcome. */
	public void onFinish(Protocol pt);

	/** The whole reply pt (a single or a group protocol) was read and processed. */
	public void onEnd(Protocol pt);

	/**
	 * Something failed. e may be null; code is an ABConnect.ERROR_* value, msg begins with the
	 * connection's name.
	 */
	public void onError(Exception e, String code, String msg);
}
