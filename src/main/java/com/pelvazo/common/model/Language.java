/*
 * Pairs a language code with a readable description, and equality and hashing use only the code,
 * so two instances with the same code but different descriptions are equal in sets and maps.
 */
package com.pelvazo.common.model;

public class Language
{
	public String languageCode; //Language code
	public String languageDescription; //Human-readable description of the language
	
	public Language(String description, String code) 
	{
		languageDescription = description;
		languageCode = code;
	}
	
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Language)) {
			return false;
		}
		
		Language l2 = (Language)o;
		// Two null codes count as equal, matching hashCode's 0 for null.
		boolean sameLangCode = languageCode == null ? l2.languageCode == null : languageCode.equals(l2.languageCode);
		
		return sameLangCode;
	}
	
	@Override
	public int hashCode() {
		return languageCode == null ? 0 : languageCode.hashCode();
	}
	
	@Override
	public String toString() {
		// e.g. description "English" and code "en" give "English(en)".
		return languageDescription + "(" +languageCode +")";
	}	
}
