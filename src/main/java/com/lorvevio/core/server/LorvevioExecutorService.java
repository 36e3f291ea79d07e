/*
 * Holds one lazily created fixed pool of five threads, shared by every caller of getInstance.
 */
package com.lorvevio.core.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LorvevioExecutorService {
	
	private static byte POOL_SIZE = 5;
    private static ExecutorService executorService;
    
    private LorvevioExecutorService() {}

    /**
     * Synchronized so concurrent first calls cannot create two pools.
     */
    public static synchronized ExecutorService getInstance() {
        if (executorService == null) {
        	executorService = Executors.newFixedThreadPool(POOL_SIZE);
        }
        return executorService;
    }
}
