package com.rentavo.its.bridge.http;

import com.rentavo.its.bridge.config.BridgeConfiguration;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

final class NonblockingHttpListener implements AutoCloseable {
 /**
  * One thread accepts connections; four threads do socket I/O for all accepted channels.
  */
 private final BridgeConfiguration configuration; private final RequestRouter router; private final EventLoopGroup acceptor=new MultiThreadIoEventLoopGroup(1,NioIoHandler.newFactory()); private final EventLoopGroup socketEvents=new MultiThreadIoEventLoopGroup(4,NioIoHandler.newFactory());
 /**
  * The command queue holds 2048 tasks; once it is full, execute throws RejectedExecutionException,
  * which becomes a 503. The handshake pool runs TLS delegated tasks away from the I/O threads. The
  * channel group holds open child channels, which leave it automatically when closed.
  */
 private final ThreadPoolExecutor commands=new ThreadPoolExecutor(8,8,0,TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(2_048)); private final ExecutorService handshakes=new ThreadPoolExecutor(2,2,0,TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(1_024)); private final ChannelGroup channels=new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
 /**
  * listener stays null until startListening binds, which close checks for.
  */
 private final AtomicLong rejectedRequests=new AtomicLong(); private final SSLContext tlsContext; private Channel listener;
 /**
  * The TLS context is built once, here, only when TLS is enabled; a failure makes the constructor
  * throw.
  */
 NonblockingHttpListener(BridgeConfiguration configuration,RequestRouter router) throws IOException{this.configuration=configuration; this.router=router; tlsContext=configuration.tlsEnabled?BridgeTlsContext.createServerTlsContext(configuration):null;}
 void startListening() throws IOException{
  ServerBootstrap bootstrap=new ServerBootstrap();
  // With the write watermarks, a channel reports itself unwritable above 256 KiB of pending output
  // and writable again below 32 KiB.
  bootstrap.group(acceptor,socketEvents).channel(NioServerSocketChannel.class).option(ChannelOption.SO_BACKLOG,1_024).childOption(ChannelOption.TCP_NODELAY,true).childOption(ChannelOption.SO_SNDBUF,65_536).childOption(ChannelOption.ALLOCATOR,UnpooledByteBufAllocator.DEFAULT).childOption(ChannelOption.WRITE_BUFFER_WATER_MARK,new WriteBufferWaterMark(32_768,262_144)).childHandler(new ChannelInitializer<SocketChannel>(){
   // Connections beyond maxSessions*10+64 (264 when maxSessions is 20) are closed at once with no
   // response. Handler order matters: TLS first so the codec sees plaintext, then a 90-second read
   // timeout, a codec capping the request line at 4096 and headers at 8192 bytes, and an
   // aggregator refusing bodies over 16384 bytes.
   @Override protected void initChannel(SocketChannel channel) throws Exception{ if(channels.size()>=configuration.maxSessions*10+64){channel.close();return;} channels.add(channel); if(tlsContext!=null){SSLEngine engine=tlsContext.createSSLEngine(); engine.setUseClientMode(false); engine.setSSLParameters(BridgeTlsContext.createSecureServerParameters(tlsContext)); SslHandler tls=new SslHandler(engine,handshakes); tls.setHandshakeTimeoutMillis(10_000); channel.pipeline().addLast(tls);} channel.pipeline().addLast(new ReadTimeoutHandler(90)); channel.pipeline().addLast(new HttpServerCodec(4_096,8_192,8_192)); channel.pipeline().addLast(new HttpObjectAggregator(16_384)); channel.pipeline().addLast(new RequestHandler());}
  });
  // sync() blocks until the bind finishes and rethrows a bind failure; on interrupt the flag is
  // restored before wrapping.
  try{listener=bootstrap.bind(new InetSocketAddress("127.0.0.1",configuration.port)).sync().channel();}catch(InterruptedException exception){Thread.currentThread().interrupt();throw new IOException("Interrupted while opening the bridge listener",exception);}
 }
 /**
  * A new handler is created per channel, so requestInFlight is per connection.
  */
 private final class RequestHandler extends SimpleChannelInboundHandler<FullHttpRequest>{
  /**
   * Set on dispatch and cleared by the callback given to BufferedHttpExchange, so one connection
   * has at most one request being routed.
   */
  private boolean requestInFlight;
  /**
   * A second request while one is in flight, a decode failure, or a missing or repeated Host
   * header gives 400 and closes the connection.
   */
  @Override protected void channelRead0(ChannelHandlerContext context,FullHttpRequest request){ if(requestInFlight||!request.decoderResult().isSuccess()||request.headers().getAll(HttpHeaderNames.HOST).size()!=1){rejectRequest(context,400); return;} requestInFlight=true; BufferedHttpExchange exchange;
   // If the exchange cannot be built, requestInFlight stays true, but the 400 closes the
   // connection anyway.
   try{exchange=new BufferedHttpExchange(context,request,()->requestInFlight=false);}catch(IllegalArgumentException exception){rejectRequest(context,400);return;}
   // The router runs on a worker thread; an IOException from it closes the connection without a
   // response.
   try{commands.execute(()->{try{router.handle(exchange);}catch(IOException exception){context.close();}});}catch(RejectedExecutionException exception){rejectRequest(context,503);}
  }
  /**
   * Any pipeline failure, including a read timeout or a failed TLS handshake, closes the
   * connection.
   */
  @Override public void exceptionCaught(ChannelHandlerContext context,Throwable cause){context.close();}
 }
 /**
  * Implementations answer through the exchange and may throw IOException to drop the connection.
  */
 interface RequestRouter{void handle(BufferedHttpExchange exchange)throws IOException;}
 /**
  * Each rejection is counted; the body is {"error": message} with an explicit Content-Length, and
  * the channel closes once the write finishes.
  */
 private void rejectRequest(ChannelHandlerContext context,int status){rejectedRequests.incrementAndGet(); String message=status==503?"The HTTP worker pool is full. Try again shortly.":"Request rejected before routing."; byte[] body=Json.serialize(Json.createObject("error",message)).getBytes(StandardCharsets.UTF_8); FullHttpResponse response=new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,HttpResponseStatus.valueOf(status),Unpooled.wrappedBuffer(body)); response.headers().set(HttpHeaderNames.CONTENT_TYPE,"application/json; charset=utf-8"); response.headers().set(HttpHeaderNames.CACHE_CONTROL,"no-store"); HttpUtil.setContentLength(response,body.length); context.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);}
 /**
  * The queued count covers tasks waiting for a worker, not those already running.
  */
 int getConnectionCount(){return channels.size();} int getQueuedRequestCount(){return commands.getQueue().size();} long getRejectedRequestCount(){return rejectedRequests.get();}
 /**
  * Closing the listener first stops new channels joining the group before it is closed.
  * shutdownNow interrupts running routers and drops queued ones; the event loops get no quiet
  * period and at most two seconds each.
  */
 @Override public void close(){if(listener!=null)listener.close().awaitUninterruptibly(); channels.close().awaitUninterruptibly(); commands.shutdownNow(); handshakes.shutdownNow(); socketEvents.shutdownGracefully(0,2,TimeUnit.SECONDS).awaitUninterruptibly(); acceptor.shutdownGracefully(0,2,TimeUnit.SECONDS).awaitUninterruptibly();}
}
