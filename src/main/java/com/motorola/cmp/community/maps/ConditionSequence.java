package com.motorola.cmp.community.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A ConditionSequence is a set of Conditional objects.
 * 
 * A call to all() will return true iff ALL the contained conditional objects
 * return true as well. any() will return true if ANY of them do.
 */
public class ConditionSequence {
	public interface Conditional{
		boolean eval();
	}
	
	private ArrayList<Conditional> conditionals = new ArrayList<Conditional>();
	
	/**
	 * return true if ANY of the contained conditionals return true.
	 */
	public boolean any(){
		for(Conditional c : conditionals){
			if(c.eval()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * return true iff ALL the contained conditionals return true.
	 */
	public boolean all(){
		for(Conditional c : conditionals){
			if(!c.eval()){
				return false;
			}
		}
		return true;
	}

	public void addConditional(Conditional c){
		conditionals.add(c);
	}

	protected Collection<Conditional> getConditionals(){
		return Collections.unmodifiableCollection(conditionals);
	}
}
