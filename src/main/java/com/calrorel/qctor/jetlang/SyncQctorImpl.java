/*
 * Runs a single-threaded qctor on a Jetlang Fiber. send, completed and end all publish onto one
 * in-memory channel, and the fiber handles the messages one at a time in publish order. Plain
 * messages go to the QctorType. A ResultMessage, or an exception from the handler, goes onto a
 * one-slot reply queue, and await takes from that queue, which turns the asynchronous work into a
 * blocking result. An EndMessage disposes the fiber.
 */
package com.calrorel.qctor.jetlang;

import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.qctor.QctorResult;
import com.calrorel.qctor.SyncQctor;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetlang.channels.Channel;
import org.jetlang.channels.MemoryChannel;
import org.jetlang.core.Callback;
import org.jetlang.fibers.Fiber;

public class SyncQctorImpl implements SyncQctor {

	private static final Logger logger = NanoLog.getLogger();

	private QctorType qctorType;
	private Fiber fiber;
	private Channel<Message> channel;
	private BlockingQueue<Message> replyQueue;

	public SyncQctorImpl(QctorType qctorType, Fiber fiber) {
		this.qctorType=qctorType;
		this.fiber=fiber;
		this.channel = new MemoryChannel<>();
		// Capacity one: a second outcome blocks the fiber in put until await takes the first.
		this.replyQueue = new ArrayBlockingQueue<>(1);
		// Subscribing before start binds handling to this fiber, so onMessage never runs
		// concurrently with itself.
		this.channel.subscribe(fiber, new QCallback());
		this.fiber.start();
	}
	
	@Override
	public void send(Object value) {
		this.channel.publish(new Message(value));
	}

	@Override
	public void completed() {
		// await then returns a non-failed result holding the string "Complete".
		completed("Complete");
	}

	@Override
	public void completed(Object result) {
		channel.publish(new ResultMessage(result));
	}

	@Override
	public void end() {
		// Sent through the channel rather than disposing directly, so messages already published
		// are handled first.
		channel.publish(new EndMessage("The_End"));
	}

	@Override
	public QctorResult await() throws Exception  {
		Message message = replyQueue.take(); // Blocks until a result or an error has been reported
		return new QctorResultImpl(message.getMessage());
	}

	private void notifyError(Exception e){
		ResultMessage message = new ResultMessage(e);
		try {
			replyQueue.put(message);
		} catch (Exception e1) {
			// On interruption, the thread's interrupt flag is restored and the error is not
			// queued.
			Thread.currentThread().interrupt();
		}
	}

	private final class QCallback implements Callback<Message> {

		@Override
		public void onMessage(Message message) {
			
			if(message instanceof EndMessage){
				fiber.dispose();
			}else if(message instanceof ResultMessage){
				try {
					// The whole message is queued; await unwraps its payload.
					replyQueue.put(message);
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					notifyError(e);
				} 
			}else{
                try {
                    qctorType.onReceive(message.getMessage());
                } catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage(), e);
					// The failure becomes the awaited outcome: await returns a result whose
					// isFailed is true.
					notifyError(e);
                }
			}
		}
	}

	/**
	 * Base envelope for a payload; its subclasses only tag the kind of message, which onMessage
	 * tests with instanceof.
	 */
	private class Message {

		private Object message;

		public Message(Object message) {
			this.message=message;
		}

		public Object getMessage() {
			return message;
		}
	}

	private final class EndMessage extends Message {

		public EndMessage(Object message) {
			super(message);
		}
	}
	
	private final class ResultMessage extends Message {

		public ResultMessage(Object message) {
		    super(message);
		}
	}
}
