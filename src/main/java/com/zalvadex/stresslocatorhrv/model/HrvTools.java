package com.zalvadex.stresslocatorhrv.model;

public class HrvTools {
	public static int[] hrRef = {49,82};
	public static int[] sdnnRef = {21, 91};
	public static int[] lfPowerRef = {193, 1009};
	public static int[] hfPowerRef = {82, 3630};
	public static double[] lfhfRef = {1.3, 4.8};//limits
	
	/**
	 * Check order matters. "VLF" contains "LF" and "LF/HF" contains both "LF" and "HF", so those
	 * are tested first. The LF and HF power labels match only with a trailing space.
	 */
	public static String getStringReference(String str){
		if(str.contains("HR"))
				return refFormat(hrRef);
		if(str.contains("SDNN"))
				return refFormat(sdnnRef);
		if(str.contains("VLF"))
				return "";
		if(str.contains("LF/HF"))
				return refFormat(lfhfRef);
		if(str.contains("LF ")&&!str.contains("/"))//distinguish LF and LF/HF
			return refFormat(lfPowerRef);
		if(str.contains("HF ")&&!str.contains("/"))//distinguish HF and LF/HF
			return refFormat(hfPowerRef);
		if(str.contains("Depression")||str.contains("Anxiety")||str.contains("Stress"))
			return "  ";
		return "";
	}
	private static final int COLOR_OUT = 0xFFFF0000;
	private static final int COLOR_IN = 0xFF00FF00;
	private static final int COLOR_LFHFHIGH = 0xFF800000;
	private static final int COLOR_LFHFLOW = 0xFF67C8FF;
	/**
	 * Returns ARGB colours with full alpha. The same label matching as getStringReference applies,
	 * except the LF and HF checks need no trailing space.
	 */
	public static int colorOfReference(String str, double val,int sex){
		
		if(str.contains("HR"))
				return colorHROutOfReference((int)val,sex);
		if(str.contains("SDNN"))
				return colorSDNNOutOfReference((int)val,sex);
		if(str.contains("VLF"))
			return 0xFF000000;
		if(str.contains("LF/HF"))
			return colorlfHfOutOfReference(val);
		if(str.contains("LF")&&!str.contains("/"))//distinguish LF and LF/HF
			return  colorLfPowerOutOfReference(val);
		if(str.contains("HF")&&!str.contains("/"))//distinguish HF and LF/HF
			return  colorHfPowerOutOfReference(val);
		if(str.contains("Depression")||str.contains("Anxiety")||str.contains("Stress"))
			return  colorOfDassReference(str, val);
		return 0xFF000000;
	}
	
	/*
	 * DASS21 -- Depression Anxiety Stress Scale
	 * 
	 * The values of the 3 scales are compared to the intervals of normal,
	 * mild, moderate, severe and very severe. dassNameOfRange holds the
	 * scale names and dassRange[k] the upper bounds of the normal, mild,
	 * moderate and severe intervals of scale k; a value above the last
	 * bound is very severe.
	 */
	public static String[] dassSeverity =							{"Mild",
																"Normal",
																"Moderate",
																"Severe",
																"Very severe"};
	
	public static String[] dassNameOfRange =						{"Depression",
																"Anxiety",
																"Stress"};
	public static final int DASS_DEPRESSION = 0;
	public static final int DASS_ANXIETY = 1;
	public static final int DASS_STRESS = 2;
	/**
	 * Rows are indexed by the DASS_* constants, in dassNameOfRange order. Bounds are inclusive
	 * upper limits, so Stress 25 is moderate and Stress 26 is severe.
	 */
	public static int[][] dassRange = {{9,13,20,27},{7, 9,14,19} ,{14,18,25,33}};
	private static final int COLOR_NORMAL = 0xFF00FF3C;
	private static final int COLOR_MILD = 0xFFC3E002;
	private static final int COLOR_MODERATE = 0xFFFFC000;
	private static final int COLOR_SEVERE = 0xFFFF2A0B;
	private static final int COLOR_VERY_SEVERE = 0xFFD4001F;

	private static final String STR_NORMAL = 					"Normal";
	private static final String STR_MILD = 						"Mild";
	private static final String STR_MODERATE = 					"Moderate";
	private static final String STR_SEVERE = 					"Severe";
	private static final String STR_VERY_SEVERE = 				"Very severe";
	
	/**
	 * Returns the first scale whose name appears anywhere in the label, or -1 when none does.
	 */
	private static int getDassIndex(String name){
		int idx = -1;
		for(int k = 0; k<dassNameOfRange.length; k++){
			if(name.contains(dassNameOfRange[k]))
				{idx = k;break;}
		}
		return idx;
	}
	
	/**
	 * Uses the same inclusive bounds as textOfDassReference. An unknown label gives black.
	 */
	private static int colorOfDassReference(String name, double num){
		int index = getDassIndex(name);
		if(index<0) return 0xFF000000;//black by default
		
		if (num<=dassRange[index][0])//within normal range
			return COLOR_NORMAL;
		if (num<=dassRange[index][1])//within mild range
			return COLOR_MILD;
		if (num<=dassRange[index][2])//within moderate range
			return COLOR_MODERATE;
		if (num<=dassRange[index][3])//within severe range
			return COLOR_SEVERE;
		//very severe
		return COLOR_VERY_SEVERE;
	}

	/**
	 * Returns null when the label names no DASS scale.
	 */
	public static String textOfDassReference(String name, double val){
		int index = getDassIndex(name);
		if(index<0) return null;
		
		if (val<=dassRange[index][0])//within normal range
			return STR_NORMAL;
		if (val<=dassRange[index][1])//within mild range
			return STR_MILD;
		if (val<=dassRange[index][2])//within moderate range
			return STR_MODERATE;
		if (val<=dassRange[index][3])//within severe range
			return STR_SEVERE;
		//very severe
		return STR_VERY_SEVERE;
	}
	
	/**
	 * Renders as "(1.3-4.8)". The decimal mark follows the default locale.
	 */
	private static String refFormat(double[] ref){
		return "("+String.format("%1.1f",ref[0])+"-"+String.format("%1.1f",ref[1])+")";
	}
	
	private static String refFormat(int[] ref){
		return "("+ref[0]+"-"+ref[1]+")";
	}
	
	/**
	 * Both limits count as in range, so 49 and 82 are green.
	 */
	public static int colorHROutOfReference(int source, int sex){
		if(source < hrRef[0] || source > hrRef[1])
			return COLOR_OUT;
		return COLOR_IN;
	}
	
	public static int colorSDNNOutOfReference(int source, int sex){
		if(source < sdnnRef[0] || source > sdnnRef[1])
			return COLOR_OUT;
		return COLOR_IN;
	}
	
	
	public static int colorLfPowerOutOfReference(double source){
		
		if(source < lfPowerRef[0] || source > lfPowerRef[1])
			return COLOR_OUT;
		return COLOR_IN;
	}
	
	public static int colorHfPowerOutOfReference(double source){
		
		if(source < hfPowerRef[0] || source > hfPowerRef[1])
			return COLOR_OUT;
		return COLOR_IN;
	}
	
	/**
	 * Out-of-range values are split by direction: below 1.3 is light blue and above 4.8 is dark
	 * red.
	 */
	public static int colorlfHfOutOfReference(double source){
		
		if(source < lfhfRef[0] || source > lfhfRef[1]){
			if(source < lfhfRef[0])//lower
				return COLOR_LFHFLOW;
			else//higher
			return COLOR_LFHFHIGH;
		}
		return COLOR_IN;
	}
	
	
}
