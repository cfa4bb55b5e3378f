package com.welteno.support.server;

/**
 * The served NanoHTTPD, started on a thread of its own so that a caller can poll
 * checkIfStartSuccess instead of waiting for the socket to bind.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

  /** Positive once listening, negative when the start failed, zero while pending. */
  private volatile int startStatus = 0;

  public NanoHTTPD(int port) {
    super(port);
  }

  public void start(String name, final int timeout, final boolean daemon) {
    startStatus = 0;
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          NanoHTTPD.this.start(timeout, daemon);
          startStatus = 1;
        } catch (Exception e) {
          startStatus = -1;
        }
      }
    }, name);
    thread.setDaemon(true);
    thread.start();
  }

  public int checkIfStartSuccess() {
    return startStatus;
  }
}
