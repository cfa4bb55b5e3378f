package com.welteno.support.service;

import android.util.Log;

import com.welteno.support.server.NanoHTTPD;
import com.welteno.support.server.Response;
import com.welteno.support.server.WebServer;

/**
 * Foreground service that runs a WebServer on HTTP_PORT. The notification is shown only after the
 * server reports that it started.
 */
public abstract class ServerService
    extends ForegroundService
    implements WebServer.WebServerHandler {

  protected final int HTTP_PORT;

  public ServerService(String channelID,
                       int notificationID,
                       int notificationSmallIcon,
                       String notificationTitle,
                       String notificationContentText,
                       int httpPort,
                       int notificationActionCloseIcon,
                       Class<?> explicitCloseClass) {
    super(channelID,
        notificationID,
        notificationSmallIcon,
        notificationTitle,
        notificationContentText,
        notificationActionCloseIcon,
        explicitCloseClass);
    this.HTTP_PORT = httpPort;
  }

  protected WebServer server;

  @Override
  protected void startThisService() {
    // do not call 'super'; there is server first
    startThisServiceServer();
  }

  protected boolean startThisServiceServer() {
    // A set server, or one whose start is still being checked, means one is already running, so a
    // second start reports failure.
    if (server != null || runnableCheckIfServerStarted != null) {
      broadcastLocal(BROADCAST_START_FAIL, EXTRA_CLASS_NAME, failedClassName());
      return false;
    }
    try {
      WebServer webServer = new WebServer(this, HTTP_PORT, null);
      // Whether the start succeeded is decided by polling checkIfStartSuccess below, not by start
      // returning.
      webServer.start(title, 5000, true);
      checkIfServerStarted(webServer);
      return true;

    } catch (Exception ex) {
      Log.e(TAG, "startThisServiceServer: ", ex);
      broadcastLocal(BROADCAST_START_FAIL, EXTRA_CLASS_NAME, failedClassName());
      return false;
    }
  }

  protected Runnable runnableCheckIfServerStarted;

  protected void checkIfServerStarted(WebServer webServer) {
    delay(runnableCheckIfServerStarted = new Runnable() {
      @Override
      public void run() {
        // A stop while pending clears the field: this server is stopped instead of kept.
        if (this != runnableCheckIfServerStarted) {
          webServer.stop();
          return;
        }
        // Positive means started, negative means failed, and zero means pending. Pending re-posts
        // this same runnable every 300 ms, so the identity check keeps passing until the field is
        // cleared or replaced.
        int statusCode = webServer.checkIfStartSuccess();
        if (statusCode > 0) {
          // done wait and checking
          runnableCheckIfServerStarted = null;
          // set reference to web server
          server = webServer;
          // server start has succeeded
          onServerStarted();

        } else if (statusCode < 0) {
          // done wait and checking
          runnableCheckIfServerStarted = null;
          // fail
          broadcastLocal(BROADCAST_START_FAIL, EXTRA_CLASS_NAME, failedClassName());

        } else {
          // please wait...
          delay(this, 300);
          return;
        }
      }
    }, 300);
  }

  /** The close class, or this service's own when none was given. */
  private String failedClassName() {
    return (explicitClass == null ? getClass() : explicitClass).getSimpleName();
  }

  protected void onServerStarted() {
    startThisServiceForeground();
    postStartThisService();
  }

  @Override
  protected void stopThisService() {
    // do not call 'super'; there is server first
    stopThisServiceServer();
  }

  protected void stopThisServiceServer() {

    // With no server set, the foreground teardown and the delayed stopSelf still run. A start still
    // being checked is called off, and its check stops that server.
    runnableCheckIfServerStarted = null;
    if (server != null) {
      server.stop();
      server = null;
    }

    onServerStopped();
  }

  protected void onServerStopped() {
    this.stopThisServiceForeground();
    this.postStopThisService();
  }

  @Override
  public abstract Response handle(NanoHTTPD.IHTTPSession session);
}
