/*
 * Presents one fully received Netty HTTP request through the HttpExchange API. The constructor
 * copies the method, URI, headers and body up front. Handler output collects in a byte buffer,
 * sendResponseHeaders records the status, and close turns both into a single full response with
 * Content-Length. beginEventStream instead sends chunked response headers at once and returns the
 * channel for streaming, after which close does nothing.
 */
package com.rentavo.its.bridge.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapts a complete Netty request to the small HttpExchange subset used by the bridge.
 */
final class BufferedHttpExchange extends HttpExchange
{
	private final ChannelHandlerContext context;
	private final Headers requestHeaders = new Headers();
	private final Headers responseHeaders = new Headers();
	private final Map<String, Object> attributes = new HashMap<>();
	private final ByteArrayInputStream requestBody;
	private final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
	private final URI requestUri;
	private final String method;
	private final boolean keepAlive;
	private final Runnable requestFinished;
	private int status = 200;
	private boolean eventStreamStarted;
	private boolean responseWritten;

	BufferedHttpExchange(ChannelHandlerContext context, FullHttpRequest request,
			Runnable requestFinished)
	{
		this.context = context;
		this.requestFinished = requestFinished;
		this.method = request.method().name();
		// URI.create throws IllegalArgumentException for a request target that is not a valid URI.
		this.requestUri = URI.create(request.uri());
		this.keepAlive = HttpUtil.isKeepAlive(request);
		byte[] body = new byte[request.content().readableBytes()];
		// getBytes with an explicit index copies the content without moving the buffer's reader
		// index.
		request.content().getBytes(request.content().readerIndex(), body);
		requestBody = new ByteArrayInputStream(body);
		// Each header name keeps all of its values, so repeated headers survive as multi-element
		// lists.
		for (String name : request.headers().names())
			requestHeaders.put(name, new ArrayList<>(request.headers().getAll(name)));
	}

	Channel beginEventStream()
	{
		eventStreamStarted = true;
		// Event streams are long-lived; drop the request read timeout so it cannot close them.
		if (context.pipeline().get(ReadTimeoutHandler.class) != null)
			context.pipeline().remove(ReadTimeoutHandler.class);
		DefaultHttpResponse response = new DefaultHttpResponse(
				HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		// Only headers set before this call are sent; anything added to the response headers later
		// never reaches the client.
		copyResponseHeaders(response.headers());
		HttpUtil.setTransferEncodingChunked(response, true);
		context.writeAndFlush(response);
		return context.channel();
	}

	@Override
	public synchronized void close()
	{
		// A second close, or any close after streaming began, sends nothing, so the response is
		// written at most once.
		if (eventStreamStarted || responseWritten)
			return;
		responseWritten = true;
		byte[] body = responseBody.toByteArray();
		DefaultFullHttpResponse response = new DefaultFullHttpResponse(
				HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status),
				Unpooled.wrappedBuffer(body));
		copyResponseHeaders(response.headers());
		// Content-Length comes from the bytes actually buffered; the length passed to
		// sendResponseHeaders is ignored.
		HttpUtil.setContentLength(response, body.length);
		HttpUtil.setKeepAlive(response, keepAlive);
		// On the channel executor, return the request slot and then write the response.
		context.executor().execute(() ->
		{
			// The request-finished callback runs on the channel's event loop before the write,
			// whether or not the write later succeeds.
			requestFinished.run();
			context.writeAndFlush(response).addListener(future ->
			{
				// A non-keep-alive request or a failed write closes the connection; otherwise the
				// connection stays open for the next request.
				if (!keepAlive || !future.isSuccess())
					context.close();
			});
		});
	}

	private void copyResponseHeaders(HttpHeaders target)
	{
		responseHeaders.forEach((name, values) ->
		{
			for (String value : values)
				target.add(name, value);
		});
	}

	@Override public Headers getRequestHeaders() { return requestHeaders; }
	@Override public Headers getResponseHeaders() { return responseHeaders; }
	@Override public URI getRequestURI() { return requestUri; }
	@Override public String getRequestMethod() { return method; }
	/**
	 * No HttpContext or principal stands behind this exchange; both getters return null.
	 */
	@Override public HttpContext getHttpContext() { return null; }
	@Override public InputStream getRequestBody() { return requestBody; }
	@Override public OutputStream getResponseBody() { return responseBody; }

	/**
	 * Only the status is recorded, and it takes effect when close builds the response; the default
	 * is 200.
	 */
	@Override public void sendResponseHeaders(int status, long responseLength)
	{ this.status = status; }

	@Override public InetSocketAddress getRemoteAddress()
	{ return (InetSocketAddress) context.channel().remoteAddress(); }

	@Override public InetSocketAddress getLocalAddress()
	{ return (InetSocketAddress) context.channel().localAddress(); }

	@Override public String getProtocol() { return "HTTP/1.1"; }
	@Override public Object getAttribute(String name) { return attributes.get(name); }
	@Override public void setAttribute(String name, Object value) { attributes.put(name, value); }

	@Override public void setStreams(InputStream input, OutputStream output)
	{ throw new UnsupportedOperationException(); }

	@Override public HttpPrincipal getPrincipal() { return null; }
	@Override public int getResponseCode() { return status; }
}
