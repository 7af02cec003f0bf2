/*
 * Feeds emitted key/value pairs into a caller-supplied BlockingQueue as Tuple2 records, so a
 * thread draining that queue receives them in emit order.
 */
package com.qualara.ae.spark;

import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.task.Emitter;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import scala.Tuple2;

public class BlockingEmitter implements Emitter<Binary, Binary>{

	private static Logger log = Logger.getLogger(BlockingEmitter.class);
	
	BlockingQueue<Tuple2<Binary, Binary>> queue = null;
	
	public BlockingEmitter(BlockingQueue<Tuple2<Binary, Binary>> queue){		
		this.queue = queue;
	}

	public void inProgress(){		
	}

	@Override
	public void emit(Binary key, Binary value) {
		try {
			queue.put(new Tuple2<Binary, Binary>(key, value));
		}
		catch (InterruptedException ex) {
			if (log.isEnabledFor(Level.WARN)){
				log.warn("Record insert interrupted.", ex);
			}
			// put blocks while the queue is full; an interrupt becomes an unchecked exception
			// because this emit declares no checked exceptions.
			throw new RuntimeException(ex);
		}
	}
}
