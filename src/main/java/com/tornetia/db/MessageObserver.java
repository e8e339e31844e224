/*
 * Single-method callback interface: onNewMessage takes no arguments and returns nothing.
 */
package com.tornetia.db;

public interface MessageObserver {

	abstract public void onNewMessage();
	
}
