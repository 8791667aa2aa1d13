/*
 * Checks UsageStat.toHumanForm's byte formatting in binary units.
 */
package com.zalvevio.api.base.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UsageStatTest {

	@Test
	void bytesInHumanForm() {
		assertEquals("512 B", UsageStat.toHumanForm(512));
		// 1536 / 1024 = 1.5 keeps one decimal, while whole values such as 2 Mib print without one.
		assertEquals("1.5 Kib", UsageStat.toHumanForm(1536));
		assertEquals("2 Mib", UsageStat.toHumanForm(2L * UsageStat.MEGA));
		assertEquals("10 Gib", UsageStat.toHumanForm(10L * UsageStat.GIGA));
		assertEquals("-", UsageStat.toHumanForm(Long.MAX_VALUE));
	}
}
