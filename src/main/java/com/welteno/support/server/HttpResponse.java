/*
 * Builds a plain-text 404 "Not Found" answer through the UTF-8 Response wrapper.
 */
package com.welteno.support.server;

import fi.iki.elonen.NanoHTTPD;

/**
 * Ready-made answers for WebServer.
 */
public class HttpResponse {

  public static Response notFound() {
    return new Response(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
  }
}
