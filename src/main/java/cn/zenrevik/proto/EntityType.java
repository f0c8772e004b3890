/*
 * Kinds of payload an Action can carry, from none up to a file.
 */
package cn.zenrevik.proto;

public enum EntityType {
	kNone,
	kText,
	kBinary,
	kFile,
}
