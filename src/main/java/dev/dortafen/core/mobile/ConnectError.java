/*
 * Proxies a native error object across the go.Seq bridge, where it is known only by an integer
 * refnum. Code, Message and Cause are stored on the native side and reached through native
 * accessors, and equals, hashCode and toString are all built from reading those three values.
 */
package dev.dortafen.core.mobile;

public final class ConnectError implements go.Seq.Proxy {
	static { Mobile.touch(); }

	private final int refnum;

	@Override public final int incRefnum() {
		go.Seq.incGoRef(refnum, this);
		return refnum;
	}

	/**
	 * Adopts a native object that already exists, and trackGoRef links this proxy to its refnum.
	 */
	ConnectError(int refnum) {
		this.refnum = refnum;
		go.Seq.trackGoRef(refnum, this);
	}

	/**
	 * Creates a new native object through __New and then tracks it the same way.
	 */
	public ConnectError() {
		this.refnum = __New();
		go.Seq.trackGoRef(refnum, this);
	}
	
	private static native int __New();
	
	public final native String getCode();
	public final native void setCode(String v);

	public final native String getMessage();
	public final native void setMessage(String v);

	public final native Exception getCause();
	public final native void setCause(Exception v);

	public native String error();

	public native String connectCode();

	public native void unwrap() throws Exception;

	@Override 
	public boolean equals(Object o) {
		// Code, Message and Cause are compared in turn: two nulls match, a single null does not,
		// and otherwise the values' own equals decides.
		if (o == null || !(o instanceof ConnectError)) {
			return false;
		}
		ConnectError that = (ConnectError) o;
		String thisValue = this.getCode();
		String thatValue = that.getCode();
		if (thisValue == null) {
			if (thatValue!= null)
				return false;
		}else if(!thisValue.equals(thatValue))
			return false;
		thisValue = this.getMessage();
		thatValue = that.getMessage();
		if (thisValue == null) {
			if (thatValue!= null)
				return false;
		}else if(!thisValue.equals(thatValue))
			return false;
		Exception thisCause = this.getCause();
		Exception thatCause = that.getCause();
		if (thisCause == null) {
			if (thatCause!= null)
				return false;
		}else if(!thisCause.equals(thatCause))
			return false;

		return true;
	}

	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {getCode(), getMessage(), getCause() });
	}

	/**
	 * For code "x" with a null message and cause, this builds
	 * ConnectError{Code:x,Message:null,Cause:null,}, trailing comma included.
	 */
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("ConnectError").append("{");
		b.append("Code:").append(getCode()).append(",");
		b.append("Message:").append(getMessage()).append(",");
		b.append("Cause:").append(getCause()).append(",");
		return b.append("}").toString();
	}
}
