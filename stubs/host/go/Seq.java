// Stand-in for the gomobile runtime (go.Seq): the native proxy core is a Robolectric shadow here,
// so there is no Go heap to keep references for. Only the members the bindings call.
package go;

public final class Seq {
	private Seq() {}

	public static void touch() {}

	public static void incGoRef(int refnum, Object obj) {}

	public static void trackGoRef(int refnum, Object obj) {}

	public interface Proxy {
		int incRefnum();
	}
}
