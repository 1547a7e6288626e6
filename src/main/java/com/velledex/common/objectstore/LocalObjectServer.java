/*
 * Contract for a named local server that can be started and stopped.
 */
package com.velledex.common.objectstore;

public interface LocalObjectServer {

   public String getMyName();
   
   public void start();
   
   public void stop();
}
