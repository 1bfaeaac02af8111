/*
 * Decides when blips may be fetched again. canFetch passes if any conditional added to the
 * inherited sequence passes, and is false when none were added. Callers update the public scroll
 * fields, and each conditional reads them when it is evaluated.
 */
package com.motorola.cmp.community.maps;

import com.google.android.maps.GeoPoint;

public class BlipFetchStrategy extends ConditionSequence {
	
	//stateful stuffs.
	public boolean hasScrolledSinceUpdate = false;
	public boolean centering = false;
	public long lastScrolledTime = 0L;
	public GeoPoint centerPoint = new GeoPoint(0,0);
	public int lastZoomLevel = 0;
	
	//immutable stuffs
	public final long minTimeSinceLastScroll; 
	
	public BlipFetchStrategy(long requeryCheckFreq){
		this.minTimeSinceLastScroll = requeryCheckFreq;
	}
	
	public boolean canFetch(){
		return this.any();	
	}
	
	/**
	 * @return a conditional that represents the minTimeSinceLastScroll parameter.
	 */
	public ConditionSequence.Conditional timeElaspedConditional(){
		return new Conditional() {
			@Override
			public boolean eval() {
				if(hasScrolledSinceUpdate){
					long curtime = System.currentTimeMillis();
					long diff = curtime - lastScrolledTime;
					// The check is strictly greater: with a limit of 500 and a scroll at 1000, it
					// fails at 1500 and passes at 1501.
					if(diff > minTimeSinceLastScroll){
						return true;
					}
				}
				return false;
			}
		};
	}
}
