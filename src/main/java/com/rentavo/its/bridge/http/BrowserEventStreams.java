/*
 * Serves long-lived server-sent-event streams to browser sessions and pushes state updates to
 * them. open registers one Subscription per accepted stream. A single scheduler thread scans all
 * subscriptions and hands those needing work to a fixed encoder pool, where publishOneSubscription
 * snapshots the session, encodes a delta or heartbeat and writes it to the Netty channel. The
 * encoding flag allows one queued or running task per subscription, and writePending covers the
 * network write until Netty completes it. Channel close releases each subscription and its session
 * slot exactly once.
 */
package com.rentavo.its.bridge.http;

import com.rentavo.its.bridge.config.BridgeConfiguration;
import com.rentavo.its.bridge.service.BrowserSession;
import com.rentavo.its.bridge.service.SessionRegistry;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.DefaultHttpContent;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Bounds a small number of persistent browser SSE streams with a fixed encoder pool.
 */
final class BrowserEventStreams implements AutoCloseable
{
	private final SessionRegistry sessions;
	private final Function<BrowserSession, Map<String, Object>> snapshots;
	private final Set<Subscription> subscriptions = ConcurrentHashMap.newKeySet();
	private final ScheduledExecutorService pump = Executors.newSingleThreadScheduledExecutor();
	private final ThreadPoolExecutor encoders;
	private final AtomicLong bytesWritten = new AtomicLong();
	private final AtomicLong slowClientDisconnects = new AtomicLong();
	private final AtomicLong framesWritten = new AtomicLong();
	private final AtomicLong longestPumpMillis = new AtomicLong();

	BrowserEventStreams(SessionRegistry sessions,
			Function<BrowserSession, Map<String, Object>> snapshots,
			BridgeConfiguration configuration)
	{
		this.sessions = sessions;
		this.snapshots = snapshots;
		// Core and maximum sizes are equal, so the pool stays at eventEncodingWorkers threads. At
		// most 1024 tasks can wait in the queue; beyond that, execute throws
		// RejectedExecutionException.
		encoders = new ThreadPoolExecutor(
				configuration.eventEncodingWorkers, configuration.eventEncodingWorkers,
				0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1024));
		// With a fixed delay, each scan starts 40 ms after the previous one ends, so scans on the
		// single pump thread never overlap; the first scan starts at once.
		pump.scheduleWithFixedDelay(this::publishPendingUpdates, 0, 40, TimeUnit.MILLISECONDS);
	}

	void open(BufferedHttpExchange exchange, BrowserSession session)
	{
		if (!session.tryAcquireEventStream())
		{
			// Over capacity: report it as an event on the stream, then close the connection.
			Channel channel = exchange.beginEventStream();
			channel.writeAndFlush(new DefaultHttpContent(Unpooled.copiedBuffer(
					"event: capacity\ndata: {\"maximumTabs\":" + BrowserSession.MAX_EVENT_STREAMS_PER_SESSION
							+ "}\n\n", StandardCharsets.UTF_8)))
					.addListener(future -> channel.close());
			return;
		}
		Channel channel = exchange.beginEventStream();
		// Only the exact query "transcript=2" enables transcript encoding.
		boolean transcript = "transcript=2".equals(exchange.getRequestURI().getRawQuery());
		Subscription subscription = new Subscription(session, channel, transcript);
		subscriptions.add(subscription);
		// Any close, including a client disconnect, removes the subscription and returns its
		// session stream slot.
		channel.closeFuture().addListener(future -> release(subscription));
	}

	/**
	 * Every browser stream has at most one asynchronous publish operation in flight. The pump
	 * marks that operation from before encode through completion.
	 */
	private void publishPendingUpdates()
	{
		long pumpStarted = System.nanoTime();
		for (Subscription subscription : subscriptions)
		{
			long now = System.currentTimeMillis();
			boolean pending = subscription.writePending.get();
			boolean stalled = pending && now - subscription.pendingSince > 5_000L;
			boolean changed = subscription.revision != subscription.browser.getStateRevision();
			// lastWrittenAt starts at 0, so a new subscription counts as heartbeat-due on its
			// first scan and always gets an initial frame.
			boolean heartbeatDue = now - subscription.lastWrittenAt >= 15_000L;
			// Inactive and stalled streams are handed on so they get released or evicted.
			if (subscription.channel.isActive() && !stalled
					&& (pending || !changed && !heartbeatDue)
					|| !subscription.encoding.compareAndSet(false, true))
				continue;
			// Reaching here means the compareAndSet won the encoding flag. Because && binds
			// tighter than ||, an active, unstalled stream is skipped while a write is pending, or
			// when nothing changed and no heartbeat is due. For example, a stream whose revision
			// moved from 7 to 8 is dispatched, and so is an inactive stream or one whose write has
			// been pending for 6 s.
			try
			{
				encoders.execute(() ->
				{
					long started = System.nanoTime();
					try
					{
						publishOneSubscription(subscription);
					}
					catch (Exception exception)
					{
						// An exception from snapshotting, encoding or writing ends the stream, and
						// the close listener then releases it.
						subscription.channel.close();
					}
					finally
					{
						long elapsed = TimeUnit.NANOSECONDS.toMillis(
								System.nanoTime() - started);
						longestPumpMillis.accumulateAndGet(elapsed, Math::max);
						// Clearing the flag only after the task ends is what limits each
						// subscription to one task at a time.
						subscription.encoding.set(false);
					}
				});
			}
			catch (RejectedExecutionException exception)
			{
				// A full queue or a shut-down pool drops this round; with the flag cleared, a
				// later scan retries the stream.
				subscription.encoding.set(false);
			}
		}
		long pumpElapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - pumpStarted);
		longestPumpMillis.accumulateAndGet(pumpElapsed, Math::max);
	}

	private void publishOneSubscription(Subscription subscription)
	{
		Channel channel = subscription.channel;
		if (!channel.isActive())
		{
			release(subscription);
			return;
		}
		// The pump's view may be stale by the time the task runs, so pending and stall state are
		// checked again. A write pending for under 5 s is left alone.
		if (subscription.writePending.get())
		{
			if (System.currentTimeMillis() - subscription.pendingSince > 5_000L)
				closeSlowSubscription(subscription);
			return;
		}
		// Netty reports the channel unwritable once its outbound buffer passes the high-water
		// mark; that counts here as a slow client.
		if (!channel.isWritable())
		{
			closeSlowSubscription(subscription);
			return;
		}
		BrowserSession browser = subscription.browser;
		if (!sessions.isSessionActive(browser))
		{
			channel.writeAndFlush(new DefaultHttpContent(Unpooled.copiedBuffer(
					"event: expired\ndata: {}\n\n", StandardCharsets.UTF_8)))
					.addListener(future -> channel.close());
			return;
		}
		long now = System.currentTimeMillis();
		// Keep actively streaming sessions alive independently of periodic request polling.
		browser.lastSeen = now;
		boolean heartbeatDue = now - subscription.lastWrittenAt >= 15_000L;
		// The revision is checked again because it may have changed between the pump's scan and
		// this task.
		if (subscription.revision == browser.getStateRevision() && !heartbeatDue)
			return;
		Map<String, Object> state = snapshots.apply(browser);
		long nextRevision = ((Number) state.get("revision")).longValue();
		// The snapshot's own revision decides the frame. If it equals the last one sent, for
		// example 7 and 7 when only the 15 s heartbeat fired, the frame is a bare SSE comment
		// line; otherwise the encoder builds the update.
		String payload = nextRevision == subscription.revision
				? ": heartbeat\n\n"
				: subscription.encoder.encode(state);
		// Ask the client to refresh its room directory at most every five seconds.
		if (browser.needsClientHttpRoomRefresh()
				&& now - subscription.lastCatalogHintAt >= 5_000L)
		{
			payload += "event: room-directory-refresh\ndata: {}\n\n";
			subscription.lastCatalogHintAt = now;
		}
		byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
		// 12 * 1024 * 1024 is 12,582,912 bytes. A larger frame closes the stream without advancing
		// the revision or the counters.
		if (bytes.length > 12 * 1024 * 1024)
		{
			channel.close();
			return;
		}
		// Bookkeeping happens before the write, and writePending is set before writeAndFlush so
		// the completion listener cannot clear it before it is set.
		subscription.revision = nextRevision;
		subscription.lastWrittenAt = now;
		bytesWritten.addAndGet(bytes.length);
		framesWritten.incrementAndGet();
		subscription.pendingSince = now;
		subscription.writePending.set(true);
		channel.writeAndFlush(new DefaultHttpContent(Unpooled.wrappedBuffer(bytes)))
				.addListener(writeFuture ->
				{
					subscription.writePending.set(false);
					if (!writeFuture.isSuccess())
						channel.close();
				});
	}

	private void closeSlowSubscription(Subscription subscription)
	{
		// Closes a stalled or unwritable stream once and counts the disconnect.
		if (subscription.closing.compareAndSet(false, true))
		{
			slowClientDisconnects.incrementAndGet();
			subscription.channel.close();
		}
	}

	private void release(Subscription subscription)
	{
		// Channel close and shutdown both call this method; remove/release exactly once.
		if (subscription.released.compareAndSet(false, true))
		{
			subscriptions.remove(subscription);
			subscription.browser.releaseEventStream();
		}
	}

	/** @return bounded SSE update-encoder pressure for diagnostics. */
	Map<String, Object> getEncodingMetrics()
	{
		Map<String, Object> metrics = new LinkedHashMap<>();
		metrics.put("active", encoders.getActiveCount());
		metrics.put("queued", encoders.getQueue().size());
		metrics.put("workers", encoders.getCorePoolSize());
		return metrics;
	}

	/** @return current open SSE stream count. */
	int getStreamCount() { return subscriptions.size(); }

	/** @return encoded SSE bytes written since startup. */
	long getBytesWritten() { return bytesWritten.get(); }
	/** @return slow stream disconnects since startup. */
	long getSlowClientDisconnects() { return slowClientDisconnects.get(); }
	/** @return frames written since startup. */
	long getFrameCount() { return framesWritten.get(); }
	/** @return longest publication scan or single-stream publish since startup. */
	long getLongestPumpMillis() { return longestPumpMillis.get(); }

	@Override
	public void close()
	{
		// The pump stops first so no new scans dispatch, and the encoders are shut down before the
		// remaining channels are closed and released. The released flag makes the later
		// close-listener calls do nothing.
		pump.shutdownNow();
		encoders.shutdownNow();
		for (Subscription subscription : subscriptions)
		{
			subscription.channel.close();
			release(subscription);
		}
	}

	private static final class Subscription
	{
		final BrowserSession browser;
		final Channel channel;
		final StateDeltaEncoder encoder;
		final AtomicBoolean released = new AtomicBoolean();
		final AtomicBoolean closing = new AtomicBoolean();
		final AtomicBoolean writePending = new AtomicBoolean();
		final AtomicBoolean encoding = new AtomicBoolean();
		volatile long pendingSince;
		/**
		 * -1 means nothing has been sent yet; the first frame replaces it with the snapshot's
		 * revision.
		 */
		volatile long revision = -1L;
		volatile long lastWrittenAt;
		/**
		 * Read and written only in publishOneSubscription, to send the room-directory hint at most
		 * once per 5000 ms.
		 */
		long lastCatalogHintAt;

		Subscription(BrowserSession browser, Channel channel, boolean transcript)
		{
			this.browser = browser;
			this.channel = channel;
			this.encoder = new StateDeltaEncoder(transcript);
		}
	}
}
