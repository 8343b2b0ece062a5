/*
 * Runs a QctorType on a jetlang fiber: send publishes messages on an in-memory channel, and the
 * fiber delivers them one at a time to the handler, which calls onReceive. The outcome goes to the
 * message's callback if one is given, otherwise failures are logged. end queues a marker that
 * disposes the fiber, and since delivery keeps order, messages sent earlier are handled first.
 */
package com.calrorel.qctor.jetlang;

import com.calrorel.commons.nanolog.NanoLog;
import com.calrorel.qctor.AsyncQctor;
import com.calrorel.qctor.Callback;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetlang.channels.Channel;
import org.jetlang.channels.MemoryChannel;
import org.jetlang.fibers.Fiber;

public class AsyncQctorImpl implements AsyncQctor {

	private static final Logger logger = NanoLog.getLogger();

	private QctorType qctorType;
	private Fiber fiber;
	private Channel<Message> channel;

	public AsyncQctorImpl(QctorType qctorType, Fiber fiber) {
		this.qctorType=qctorType;
		this.fiber=fiber;
		this.channel = new MemoryChannel<>();
		this.channel.subscribe(fiber, new QCallback());
		this.fiber.start();
	}
	
	@Override
	public void send(Object value) {
		this.channel.publish(new Message(value));
	}

	@Override
	public void send(Object content, Callback callback) {
		this.channel.publish(new Message(content, callback));
	}

	@Override
	public void end() {
		channel.publish(new EndMessage("The_End"));
	}

	private final class QCallback implements org.jetlang.core.Callback<Message> {

		@Override
		public void onMessage(Message message) {
			// Stays null on success, so a callback then receives a result wrapping null.
			Exception result = null;

			if (message instanceof EndMessage) {
				fiber.dispose();
			} else {
				try {
					qctorType.onReceive(message.getMessage());
				} catch (Exception e) {
					result = e;
				}
				Callback callback = message.getCallback();
				// With a callback the exception is reported only to it; without one, failures are
				// logged at SEVERE and successes produce no output.
				if(callback != null){
					try {
						callback.setResult(new QctorResultImpl(result));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (result != null) {
					logger.log(Level.SEVERE, result.getMessage(), result);
				}
			}
		}

	}

	/**
	 * The callback may be null when the message came from the one-argument send.
	 */
	private class Message {

		private Object message;
		private Callback callback;

		public Message(Object message) {
			this(message, null);
		}

		public Message(Object message, Callback callback) {
			this.message=message;
			this.callback=callback;
		}

		public Object getMessage() {
			return message;
		}

        public Callback getCallback() {
            return callback;
        }
	}

	private final class EndMessage extends Message {

		public EndMessage(Object message) {
			super(message);
		}
	}
}
