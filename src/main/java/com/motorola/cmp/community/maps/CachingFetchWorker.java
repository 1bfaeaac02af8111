package com.motorola.cmp.community.maps;

import com.google.android.maps.MapView;
import com.pelvazo.common.Log;
import com.pelvazo.common.exception.CommunicationException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple implementation of a caching fetch worker.  initial stage is to
 * determine what chunks are in the local cache. at the moment nothing is ever
 * evicted.  chunks are checked for ENTIRE MAPVIEW!  once this is done, the
 * information about cached chunks is combined with the information about
 * uncached chunks.  first the uncached chunks are pull down from the server via
 * a call to getBlips(). then the cached chunks are looked up.  the results are
 * combined into a single Blip[] and returned.
 * 
 * TODO create a fetchWorker that pulls down chunks in the background
 * and dispatches events once data has been pulled down.
 */
public class CachingFetchWorker extends FetchWorker{
	private static final int CACHE_TIME_MILLIS = 300 * 1000;
	private static final int CACHED = 0;
	private static final int NOT_CACHED = 1;

	private final HashMap<Long,ArrayList<Blip>> cachedBlips = new HashMap<Long,ArrayList<Blip>>();
	private final HashMap<Long,Long> chunkTTL = new HashMap<Long, Long>();
	ArrayList<Long>[] splitChunks;
	
	public CachingFetchWorker(MapView m) {
		super(m);
	}

	@Override
	public Blip[] call(){
		long started = System.currentTimeMillis();
		Blip[] rvs;
		mLastError = null;
		if(mv.getZoomLevel() > MusicMapActivity.RADIUS_FALLBACK_ZOOMLEVEL){
			divideChunks(GeoMath.mapViewToChunks(mv));
			
			Blip[] serverBlips = new Blip[0];
			Blip[] cachedBlips = new Blip[0];

			if(splitChunks[NOT_CACHED].size() != 0){
				serverBlips = fetchFromServer();
			}

			if(splitChunks[CACHED].size() != 0){
				cachedBlips = fetchFromCache();
			}
			
			rvs = concatBlipArrays(serverBlips, cachedBlips);
			
			long finished = System.currentTimeMillis();
			long tdiff = finished-started;
			Log.i("CachingFetchWorker", "fetched " + (splitChunks[CACHED].size() + splitChunks[NOT_CACHED].size()) + " chunks in " + (tdiff / 1000.0) + " seconds.");

		}
		else{
			rvs = super.call();
			long finished = System.currentTimeMillis();
			long tdiff = finished-started;
			Log.i("CachingFetchWorker", "fetched from server in " + (tdiff / 1000.0) + " seconds.");
		}
		return rvs;
	}

	private void divideChunks(long[] allChunks) {
		//split the chunks into cached and non-cached.
		ArrayList<Long> cached = new ArrayList<Long>();
		ArrayList<Long> nonCached = new ArrayList<Long>();
		
		for(long c : allChunks){
			if(chunkTTL.containsKey(c) && chunkTTL.get(c) > System.currentTimeMillis()){
				cached.add(c);
			}
			else{
				nonCached.add(c);
			}
		}
		
		splitChunks = new ArrayList[]{cached,nonCached};
	}

	private Blip[] fetchFromCache(){
		Log.d("CachingFetchWorker", "fetching from cache");
		ArrayList<Blip> rvs = new ArrayList<Blip>();
		for(long cachedChunk  : splitChunks[CACHED]){
			rvs.addAll(cachedBlips.get(cachedChunk));
		}
		return rvs.toArray(new Blip[0]);
	}
	
	private Blip[] fetchFromServer(){
		Log.d("CachingFetchWorker", "fetching from server");
		Blip[] blips = null;
		try {

			blips = fetcher.getBlips(toLongArray(splitChunks[NOT_CACHED]));
			cacheBlips(blips);
		} catch (CommunicationException e) {
			Log.e("CachingFetchWorker", "Error fetching blips",e);
			mLastError = e;
		} catch (FetchInProgressException fipe){
			Log.e("CachingFetchWorker", "fetch already in progress");
		}
		return blips;
	}
	
	private void cacheBlips(Blip[] blipsToCache){
		//put these in the cache
		for(long chunk : splitChunks[NOT_CACHED]){
			cachedBlips.put(chunk, new ArrayList<Blip>());
			long expirationTTL = System.currentTimeMillis() + CACHE_TIME_MILLIS;
			chunkTTL.put(chunk,expirationTTL);
		}
		//now cache the blips!
		for(Blip b : blipsToCache){
			int chunk = GeoMath.computeChunk(b.point);
			ArrayList<Blip> chunkBlips = cachedBlips.get((long)chunk);
			if(chunkBlips != null){
				chunkBlips.add(b);
			}
		}
	}
	
	private long[] toLongArray(ArrayList<Long> data){
		long[] rvs = new long[data.size()];
		for(int i=0; i<data.size(); i++){
			rvs[i] = data.get(i);
		}
		return rvs;
	}
	
	private Blip[] concatBlipArrays(Blip[] a1, Blip[] a2){
		//kinda ghetto.
		int arr1null = 1 << 0;
		int arr2null = 1 << 1;
		int xor = 0;
		if(a1 == null){
			xor |= arr1null;
		}
		if(a2 == null){
			xor |= arr2null;
		}
		Blip[] rvs;
		switch (xor){
			case 0x0:
				rvs = new Blip[a1.length + a2.length];
				System.arraycopy(a1, 0, rvs, 0, a1.length);
				System.arraycopy(a2, 0, rvs, a1.length, a2.length);
				break;
			case 0x1:
				rvs = new Blip[a2.length];
				System.arraycopy(a2, 0, rvs, 0, a2.length);
				break;
			case 0x2:
				rvs = new Blip[a1.length];
				System.arraycopy(a1, 0, rvs, 0, a1.length);
				break;
			case 0x3:
			default:
				rvs = new Blip[]{};
		}
		return rvs;
	}
}
