package com.garvotra.common;

import org.apache.log4j.Logger;

public class MemoryTracker extends Thread {
    public static Logger log = Logger.getLogger(MemoryTracker.class);
    
    float[] memorySamples = new float[10];
    
    private static MemoryTracker memoryTracker = null;
    
    
    /**
     * Take a memory sample every 3 seconds.
     */
    @Override
    public void run() {
        memorySamples = new float[10]; // keep last 10 samples
        for (int i =0; i < memorySamples.length; i++) {
            memorySamples[i] = 0f;
        }
        
        while (true) {
            recordSample();

            try {
                Thread.currentThread().sleep(3000);
            } catch (InterruptedException ie) {
                return;
            }
        }
    }
    
    
    /**
     * Store the sample in the first empty slot; once all slots are full,
     * shift the existing samples back one index, throwing away sample 0,
     * then insert the sample into memorySamples[9].
     */
    private synchronized void recordSample() {
        Runtime rt = Runtime.getRuntime();
        
        // This is the percentage of the maximum heap the JVM has reserved, for example 256 MB of
        // 1024 MB gives 25.0.
        float sample = (float) rt.totalMemory() / (float) rt.maxMemory() * 100f;
        for (int i = 0; i < memorySamples.length; i++) {
            // A zero marks an empty slot, so the first ten samples fill the slots in order.
            if (memorySamples[i] == 0f) {
                memorySamples[i] = sample;
                return;
            }
        }
        
        float[] tmpArray = new float[10];
        System.arraycopy(memorySamples, 0, tmpArray, 0, 10);
        // Slots [a..j] become [b..j] and then take the new sample at 9, so the array always holds
        // the ten most recent samples.
        System.arraycopy(tmpArray, 1, memorySamples, 0, 9);
        
        memorySamples[9] = sample;
    }
    
    
    /**
     * Return the average of the recorded memory samples.
     */
    public synchronized float getAverageMemoryUsage() {
        float totalSamples = 0f;
        int numEntries = 0;
        for (int i = 0; i < memorySamples.length; i++) {
            // Empty (zero) slots are skipped, so the average covers only the samples recorded so
            // far.
            if (memorySamples[i] != 0f) {
                totalSamples += memorySamples[i];
                numEntries++;
            }
        }
        
        if (numEntries == 0) {
            return 0f;
        }
        return totalSamples/numEntries;
    }
    
    public void dumpSamples() {
        for (int i = 0; i < memorySamples.length; i++) {
            if (log.isDebugEnabled()) {
                log.debug(i + ": " + memorySamples[i]);
            }
        }
    }
    
    
    public static MemoryTracker getInstance() { 
        // This only constructs the tracker. Samples are recorded only once the thread has been
        // started.
        if (memoryTracker == null) {
            memoryTracker = new MemoryTracker();
        }
    
        return memoryTracker;
    }
}
