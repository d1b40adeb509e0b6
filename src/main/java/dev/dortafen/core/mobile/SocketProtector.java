/*
 * Interface handed to Mobile.setSocketProtector, with one method that takes a long and returns a
 * boolean.
 */
package dev.dortafen.core.mobile;

public interface SocketProtector {
	public boolean protect(long p0);
}
