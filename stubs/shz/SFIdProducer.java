package shz;

/**
 * Stand-in for the maker's core library: snowflake ids, unique and increasing within the process.
 * Bits from the top: 41 of milliseconds, 5 of the datacenter id, 5 of the worker id, 12 of sequence.
 */
public final class SFIdProducer implements IdProducer<Object, Long> {
	public record IdInfo(long workerId, long datacenterId) {
	}

	private static final long EPOCH = 1577836800000L;
	private final IdInfo info;
	private long last;
	private long sequence;

	public SFIdProducer(IdInfo info) {
		this.info = info;
	}

	@Override
	public synchronized Long next(Object t) {
		long now = Math.max(System.currentTimeMillis(), last);
		if (now > last)
			sequence = 0;
		else if ((sequence = sequence + 1 & 4095) == 0)
			while ((now = System.currentTimeMillis()) <= last)
				Thread.onSpinWait();
		last = now;
		return now - EPOCH << 22 | (info.datacenterId() & 31) << 17 | (info.workerId() & 31) << 12 | sequence;
	}
}
