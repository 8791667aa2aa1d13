package com.valnorex.sky.metrics.reporting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the application's metrics. A timer measurement reports how long it ran when it is
 * closed.
 */
public class ApplicationMetricService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationMetricService.class);

	public TimerMeasurement recordTime(String name) {
		return new TimerMeasurement(name);
	}

	public static final class TimerMeasurement implements AutoCloseable {
		private final String name;
		private final long start = System.nanoTime();

		private TimerMeasurement(String name) {
			this.name = name;
		}

		@Override
		public void close() {
			LOGGER.info("Metric {}: {} ms", name, (System.nanoTime() - start) / 1_000_000);
		}
	}
}
