/*
 * A list reply whose items are SnsToken objects, adding nothing.
 */
package com.pelbevo.moshui.model;

public class SnsTokens extends ArrayResponse<SnsToken> {
		
}
