package com.teltavo.model.encryption;

/**
 * How a saved entity is encrypted.
 */
public enum EncryptionType {
	NONE
}
