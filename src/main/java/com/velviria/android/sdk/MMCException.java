/*
 * Checked exception that carries an integer error code, read back through ErrCode, alongside its
 * message.
 */
package com.velviria.android.sdk;

@SuppressWarnings("serial")
public class MMCException extends Exception {
	
	private int _errcode;
	
	public MMCException(int errcode, String detailMsg) {
        super(detailMsg);
        _errcode = errcode;
	}

	public int ErrCode() {
		return _errcode;
	}
}
