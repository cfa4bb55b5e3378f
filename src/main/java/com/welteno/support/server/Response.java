package com.welteno.support.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * A complete (not chunked) text answer of the served NanoHTTPD.
 */
public class Response extends fi.iki.elonen.NanoHTTPD.Response {

  public Response(IStatus status, String mimeType, String text) {
    this(status, mimeType, text.getBytes(StandardCharsets.UTF_8));
  }

  private Response(IStatus status, String mimeType, byte[] bytes) {
    super(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
  }
}
