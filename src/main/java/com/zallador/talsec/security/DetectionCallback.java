/*
 * Contract for a detector: query its triggered state, signal a detection, reset.
 */
package com.zallador.talsec.security;

public interface DetectionCallback {
	boolean isTriggered();

	void onDetected();

	void reset();
}
