/*
 * Keeps a pool of RMSurface objects behind soft references, so the garbage collector may reclaim
 * them when memory runs low. Each reference is registered with one ReferenceQueue. A daemon
 * Remover thread, started by the constructor, blocks on that queue and deletes each cleared
 * reference from the shared Vector. Every access locks the Vector itself, including the remover's.
 * get takes an entry out of the pool and put hands one back.
 */
package au.com.solretro.dlreader;

import com.peldevo.dlreader.jni.RMSurface;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Vector;

public class SurfaceCache{
	Vector<SoftReference<RMSurface>> cache = null;
	ReferenceQueue<RMSurface> clearedRefs;
	Thread remover;

	public SurfaceCache() {
		cache = new Vector<SoftReference<RMSurface>>();
		clearedRefs = new ReferenceQueue<RMSurface>();
		// The remover gets this same Vector instance, so its synchronized block shares the lock
		// used by the methods here.
		remover = new Remover(clearedRefs, cache);
		remover.start();
	}

	public void put(RMSurface surface) {
		synchronized (cache) {
			cache.addElement(new SoftReference<RMSurface>(surface, clearedRefs));
		} //synchronized
	}

	public RMSurface get() {
		RMSurface surface = null;

		synchronized (cache) {
			int szCache = cache.size();
			if( szCache > 0 ) {
				// Takes the oldest entry and drops it even when its referent was already cleared,
				// so this can return null on a non-empty cache.
				SoftReference<RMSurface> sr = cache.elementAt(0);
				cache.remove(0);
				surface = sr.get();
			}
		} //synchronized

		return surface;
	}
	
	public RMSurface get(String tagID) {

		synchronized (cache) {
			int szCache = cache.size();
			if( szCache > 0 ) {
				for(int index = 0; index < szCache; index++){
					SoftReference<RMSurface> sr = cache.elementAt(index);
					// A cleared entry waits for the remover thread; it matches no tag.
					RMSurface surface = sr.get();
					if(surface != null && surface.m_pageTagID.equals(tagID)){
						// Only the first entry with a matching tag is taken; the return right
						// after removal means the shifted indexes are never read.
						cache.remove(index);
						return surface;
					}
				}
			
			}
		} //synchronized

		return null;
	}	
	
	public void remove(String tagID){
		synchronized (cache) {
			int szCache = cache.size();
			if( szCache > 0) {
				for(int index = 0; index < szCache; index++){
					SoftReference<RMSurface> sr = cache.elementAt(index);
					RMSurface surface = sr.get();
					if(surface != null && surface.m_pageTagID.equals(tagID)){
						cache.remove(index);
						return;
					}
				}			
			}
		} //synchronized
	}

	public void empty(){
		synchronized (cache) {
			// Drops every reference without recycling any bitmap.
			cache.removeAllElements();
		} //synchronized
	}

	private class Remover extends Thread {
		ReferenceQueue<RMSurface> clearedRefs;
		Vector<SoftReference<RMSurface>> cache;

		public Remover(ReferenceQueue<RMSurface> queue, Vector<SoftReference<RMSurface>> cache) {
			this.clearedRefs = queue;
			this.cache = cache;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				while (true) {
					Reference<RMSurface> surfRef = (Reference<RMSurface>) clearedRefs.remove();

					synchronized (cache) {
						try{
							surfRef.get().getBitmap().recycle();
						}
						catch(NullPointerException npe){
							//Ignore... - referent already cleared
						}
						cache.removeElement(surfRef);
					} //synchronized
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	} // class

} //SurfaceCache
