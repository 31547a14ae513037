package com.fendanex.plugins;

/**
 * Enum constants identifying the calling dialog
 */
public enum CallingDialog {
	/**
	 * Declaration order fixes each constant's ordinal, so add new constants at the end to keep
	 * existing ordinals.
	 */
	StPower,	// power and sample size dialog	
	StCIWidth	// ciwidth Confidence Interval dialog
}
