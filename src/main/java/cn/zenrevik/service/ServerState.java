/*
 * Server lifecycle stages; isReady compares ordinals, so declaration order matters.
 */
package cn.zenrevik.service;

public enum ServerState {

	kNone,
	kInitialized,
	kReady,
	kSynchronizing,
}
