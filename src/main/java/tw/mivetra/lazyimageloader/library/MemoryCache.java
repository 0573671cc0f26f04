/*
 * Keeps decoded bitmaps by URL in an access-ordered map and tracks their total byte size, evicting
 * the least recently used entries once the total passes a limit. The map is static, so every
 * instance shares it, while the byte total and the limit belong to each instance. put and
 * checkSize lock on the map for their whole update.
 */
package tw.mivetra.lazyimageloader.library;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
    /**
     * With access order true, each get moves the entry to the end, so iteration starts at the
     * least recently used entry.
     */
    private static final Map<String, Bitmap> mCache = Collections
            .synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));

    private long mCurrentAllocSize = 0;

    private long mLimit            = 1000000;

    public MemoryCache(){
        // A quarter of the maximum heap; with a 256 MB heap the limit is 64 MB.
        setLimit(Runtime.getRuntime().maxMemory()/4);
    }

    public void setLimit(long new_limit){
        mLimit = new_limit;
    }

    public Bitmap get(String id){
        Bitmap bitmap  = null;
        try{
            if(mCache != null && mCache.containsKey(id)) {
                bitmap = mCache.get(id);
            }
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
        return bitmap;
    }

    public Bitmap remove(String id)
    {
        return mCache == null ? null : mCache.remove(id);
    }

    public void put(String id, Bitmap bitmap){
        if(mCache != null && bitmap != null) {
            // Locked on the map, as its own methods are, so loader threads update the total and
            // walk the entries one at a time.
            synchronized (mCache) {
                try{
                    if(mCache.containsKey(id)){
                        // Subtracts the replaced bitmap first, so re-putting a URL does not count
                        // it twice.
                        mCurrentAllocSize -= getSizeInBytes(mCache.get(id));
                    }
                    mCache.put(id, bitmap);
                    mCurrentAllocSize += getSizeInBytes(bitmap);
                    checkSize();
                }catch(Throwable th){
                    th.printStackTrace();
                }
            }
        }
    }

    /**
     * Recycles every cached bitmap, then empties the map and resets the total to zero; ImageLoader
     * calls this after an OutOfMemoryError.
     */
    public void clear(){
        try{
            if(mCache!=null){
                Iterator<Map.Entry<String, Bitmap>> iter = mCache.entrySet().iterator();
                while (iter.hasNext()){
                    Map.Entry<String, Bitmap> entry = iter.next();
                    Bitmap bitmap = entry.getValue();
                    bitmap.recycle();
                    System.gc();
                }
                mCache.clear();
            }
            mCurrentAllocSize = 0;
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
    }

    private long getSizeInBytes(Bitmap bitmap) {
        // Row bytes times height; a 48x48 bitmap at 4 bytes per pixel has 192-byte rows and counts
        // 9216 bytes.
        return (bitmap == null) ? 0 : bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Evicts from the least recently used end until the total is at or below the limit. Evicted
     * bitmaps are not recycled, since a view may still draw them; the garbage collector frees them.
     */
    private void checkSize() {
        if(mCurrentAllocSize > mLimit){
            // Entries are gathered first and removed after the walk, so removing them cannot
            // invalidate the live iterator.
            ArrayList<Map.Entry<String, Bitmap>> rmlist = new ArrayList<Map.Entry<String, Bitmap>>();
            Iterator<Map.Entry<String, Bitmap>> iter = mCache.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry<String, Bitmap> entry = iter.next();
                Bitmap bitmap = entry.getValue();
                mCurrentAllocSize -= getSizeInBytes(bitmap);
                rmlist.add(entry);
                if(mCurrentAllocSize <= mLimit)break;
            }

            for(Map.Entry<String, Bitmap> entry : rmlist)
            {
                mCache.remove(entry.getKey());
            }

            System.gc();
        }
    }
}
