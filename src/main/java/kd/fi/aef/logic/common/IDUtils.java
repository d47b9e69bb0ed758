/*
 * Copies ID sets between Set<Object> and Set<Long>, each time into a new HashSet. A null input
 * yields an empty set rather than null.
 */
package kd.fi.aef.logic.common;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class IDUtils {
	
	/**
	 * Only elements that are Long are kept, so an Integer 5 or a String "5" in the input is
	 * dropped silently.
	 */
	public static Set<Long> convertIDMap(Set<Object> set){
		Set<Long> returnSet = new HashSet<>(16);
		if(set!=null) {
			Iterator<Object> iterator = set.iterator();
			while(iterator.hasNext()) {
				Object obj = iterator.next();
				if(obj instanceof Long) {
					returnSet.add((Long)obj);
				}
			}
		}
		return returnSet;
	}
	
	/**
	 * Every element is copied as is, including a null element if the source set holds one.
	 */
	public static Set<Object> convertIDFromLong(Set<Long> set){
		Set<Object> returnSet = new HashSet<>(16);
		if(set!=null) {
			Iterator<Long> iterator = set.iterator();
			while(iterator.hasNext()) {
				returnSet.add(iterator.next());
			}
		}
		return returnSet;
	}

}
