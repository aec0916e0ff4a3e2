/*
 * Callbacks through which the dialog reports connection changes as ErrorType ordinals.
 */
package com.jalritec.blepiano;

interface ConnectorListener {
	void onJConnected();
	
	void onJDisconnected(int type);
}
