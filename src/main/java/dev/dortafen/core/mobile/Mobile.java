/*
 * Exposes static native entry points for building a config from profile JSON bytes and a SOCKS
 * port, for starting, stopping and querying the core, for registering a SocketProtector and for
 * fetching subscription bytes. It also lets callers read or replace three error values. Loading
 * the class runs go.Seq.touch and then _init, and touch() exists only to trigger that load.
 */
package dev.dortafen.core.mobile;

import go.Seq;

public abstract class Mobile {
	static {
		// The bridge has to be loaded before _init makes its native call.
		go.Seq.touch();
		_init();
	}
	
	private Mobile() {} 

	private static native void _init();
	
	public static void touch() {}
	
	public static native String generateConfig(byte[] profileJSON, long socksPort) throws Exception;
	
	public static native void startCore(String configJSON) throws Exception;
	
	public static native void stopCore() throws Exception;
	
	public static native boolean isCoreRunning();
	
	public static native void setSocketProtector(SocketProtector p0) throws Exception;
	
	public static native byte[] fetchSubscription(String url, String userAgent, String protocolVersion) throws Exception;
	
	public static native byte[] fetchSubscriptionWithVersion(String url, String userAgent, String clientVersion, String protocolVersion) throws Exception;

	public static native Exception getErrEmptyProfilePayload();

	public static native void setErrEmptyProfilePayload(Exception v);

	public static native Exception getErrInvalidProfileJSON();

	public static native void setErrInvalidProfileJSON(Exception v);

	public static native Exception getErrInvalidSocksPort();

	public static native void setErrInvalidSocksPort(Exception v);


	/**
	 * Presents a native-side protector, held by its refnum, as a Java SocketProtector, and
	 * forwards protect to native code.
	 */
	private static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
		private final int refnum;

		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}

		
		proxySocketProtector(int refnum) {
			this.refnum = refnum;
			Seq.trackGoRef(refnum, this);
		}

		@Override public native boolean protect(long p0);
		
	}
}
