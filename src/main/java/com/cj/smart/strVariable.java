/*
 * Declares, for a tag with an id attribute, a new String scripting variable of that name available
 * after the end tag; without id, none.
 */
package com.cj.smart;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariable extends TagExtraInfo 
{
	 public VariableInfo[] getVariableInfo( TagData tagData ) 
	 {
		 String var_name = tagData.getAttributeString("id");

		 if ( var_name == null ) return null;

		 VariableInfo info[] =
		 {
			 new VariableInfo( var_name, "java.lang.String", true, VariableInfo.AT_END )
		 };
	  
		 return info;
	 }
}
