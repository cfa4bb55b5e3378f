/*
 * Wraps the NanoHTTPD server so the pluggable handler answers each request first. When there is no
 * handler or it returns null, a URI containing ".js", ".wav" or ".ico" gets a not-found reply, and
 * anything else goes to the base serve. After destroy drops the handler, only that fallback path
 * runs.
 */
package com.welteno.support.server;

public class WebServer extends NanoHTTPD {

  private WebServerHandler handler;
  private AsyncRunner runner;

  public interface WebServerHandler {
    Response handle(IHTTPSession session);
  }

  public WebServer(WebServerHandler handler, int port, AsyncRunner runner) {
    super(port);
    this.handler = handler;

    if (runner != null) {
      this.runner = runner;
      setAsyncRunner(runner);
    }
  }

  public void destroy() {
    this.handler = null;
  }

  public static boolean notEmpty(String str) {
    if (str == null) {
      return false;
    }
    if (str.equals("") || str.length() == 0) {
      return false;
    }
    return true;
  }

  @Override
  public Response serve(IHTTPSession session) {
    if (handler != null) {
      Response response = handler.handle(session);
      if (response != null) {
        return response;
      }
    }

    String url = session.getUri();
    if (notEmpty(url)) {
      // These are substring checks, so "/a.json" also matches ".js" and gets not-found.
      if (url.contains(".js")) {
        return HttpResponse.notFound();
      }
      if (url.contains(".wav")) {
        return HttpResponse.notFound();
      }
      if (url.contains(".ico")) {
        return HttpResponse.notFound();
      }
    }

    return super.serve(session);
  }
}
