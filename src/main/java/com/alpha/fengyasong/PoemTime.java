/*
 * Holds two static tables of pipe-delimited poem records, one per collection.
 */
package com.alpha.fengyasong;

public class PoemTime
{
	public static String [] shijingTime = {
		"301|温恭朝夕，执事有恪|朝|夕"
	};

	public static String [] sanbaiTime = {
		"320|花开堪折直须折。莫待无花空折枝。|白天"
	};
}
