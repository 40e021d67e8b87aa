package app.diag;

import android.util.Log;

import java.util.ArrayList;

import app.core.ProjectManager;

public class MemoryManager {

    public interface MemoryReclaimer {

        /**
         * Free an amount of memory associated to this reclaimer.
         *
         * @param memoryNeeded Amount of memory needed to be freed, this is the maximum that must be
         *                     discarded in this method
         * @return how much memory was discarded, it should be less or equal to memoryNeeded
         */
        long releaseBytes(long memoryNeeded);

        /**
         * Discard all memory associated to this reclaimer objects, typically called by the
         * MemoryManager in a low memory situation.
         */
        void recycle();

    }

    private static MemoryManager instance;

    private ArrayList reclaimers = new ArrayList();

    /**
     * Keeps 8 MB of the maximum heap as headroom that reclaimers never count on.
     */
    private long heapLimit = Runtime.getRuntime().maxMemory() - 8 * 1024 * 1024;
    private long usedHeap = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    /**
     * Snapshot taken once at construction; computeBudget uses this value, not the current free
     * heap.
     */
    private long availableBytes = heapLimit - usedHeap;


    private byte[] reserve = null;

    public static MemoryManager getInstance() {
        return instance;
    }

    public static void init() {
        instance = new MemoryManager();
    }

    public void reserve(MemoryReclaimer object) {
        reclaimers.add(object);
    }

    /**
     * Free a minimum amount of memory trying to hit the reclaimers.
     *
     * @param memoryNeeded amount of memory needed, this is increased by 10% to be sure the goal is
     *                     achieved
     */
    public synchronized void reclaim(long memoryNeeded) {
        // Adds 10 percent, e.g. 1000 bytes requested becomes 1100.
        memoryNeeded = (100 + 10) * memoryNeeded / 100; //make sure we have enough memory
        if (freeHeap() < memoryNeeded) {
            for (Object reclaimer : reclaimers) {
                MemoryReclaimer mReclaimer = (MemoryReclaimer) reclaimer;
                // Each reclaimer is asked only for what is still missing after the previous ones
                // released memory.
                long released = mReclaimer.releaseBytes(memoryNeeded);
                memoryNeeded -= released;
                if (memoryNeeded <= 0) {
                    return;
                }
            }
            // Reached only when all reclaimers together freed too little.
            ProjectManager.getInstance().trimMemory(memoryNeeded);
        }
    }

    public synchronized long freeHeap() {
        // Equals heapLimit minus the heap currently in use.
        return heapLimit - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
    }

    public int computeBudget(float percent, int max) {
        // For example 40 MB available and percent 0.25 gives 10 MB, then capped at max.
        int budget = (int) (availableBytes * percent);
        return Math.min(budget, max);
    }

    public long getAvailableBytes() {
        return availableBytes;
    }

    /**
     * Purges all MemoryReclaimers discarding its memory
     */
    public synchronized void recycleAll() {
        Log.d("MemoryManager", "recycle Objects ");
        for (Object reclaimer : reclaimers) {
            MemoryReclaimer mReclaimer = (MemoryReclaimer) reclaimer;
            mReclaimer.recycle();
        }

        ProjectManager.getInstance().freeMemory();

        System.gc();
    }

    public void release(MemoryReclaimer object) {
        reclaimers.remove(object);
    }

}
