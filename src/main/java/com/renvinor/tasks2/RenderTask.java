package com.renvinor.tasks2;

/**
 * Interface for scene rendering tasks
 *
 */
public interface RenderTask extends Runnable {
}
