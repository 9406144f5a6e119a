/*
 * Stand-in for the native tun2socks library's OutlineHandler (a Go mobile binding that no
 * registry serves). It only lets TunSocksEngine compile and run; it has no callbacks.
 */
package tun2socks;

public interface OutlineHandler {
}
