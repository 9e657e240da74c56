/*
 * Runnable with no added methods, implemented by the query tasks in this package.
 */
package com.renvinor.render;

public interface RenderTask extends Runnable {
}
