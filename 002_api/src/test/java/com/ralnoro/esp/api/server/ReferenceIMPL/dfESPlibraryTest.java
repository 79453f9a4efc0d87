/*
 * Tests the library's date formatting and parsing with and without a library-wide format, message
 * formatting, and file lookup under the etc directory of DFESP_HOME.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.esp.api.dfESPException;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class dfESPlibraryTest {

	@Test
	void formatsAndParsesDatesWithAndWithoutFormat() throws Exception {
		// 1,500,045 ms after the epoch.
		Date d = new Date(1500L * 1000 + 45);
		// Without a format, dates print as whole seconds ("1500") and stamps as microseconds
		// (1500045 × 1000).
		assertEquals("1500", dfESPlibrary.formatDtDateFormat(d));
		assertEquals("1500045000", dfESPlibrary.formatTsDateFormat(d));
		assertEquals(d, dfESPlibrary.parseTsDateFormat("1500045000", 0, "f"));
		// Parsing the date drops the 45 ms, giving 1,500,000 ms.
		assertEquals(new Date(1500000L), dfESPlibrary.parseDtDateFormat("1500", 0, "f"));
		try {
			dfESPlibrary.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
			// 1500 s is 00:25:00 after the epoch; this holds only in UTC. Stamps add a six-digit
			// microsecond fraction.
			assertEquals("1970-01-01 00:25:00", dfESPlibrary.formatDtDateFormat(d));
			assertEquals("1970-01-01 00:25:00.045000", dfESPlibrary.formatTsDateFormat(d));
			assertEquals(d, dfESPlibrary.parseTsDateFormat("1970-01-01 00:25:00.045000", 0, "f"));
			assertEquals(new Date(1500000L), dfESPlibrary.parseDtDateFormat("1970-01-01 00:25:00", 0, "f"));
			// Text the format can't parse raises dfESPException.
			assertThrows(dfESPException.class, () -> dfESPlibrary.parseDtDateFormat("soon", 3, "f"));
			dfESPlibrary.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ"));
			// With a zone pattern, the fraction goes before the zone offset, and the result still
			// parses back to d.
			assertEquals("1970-01-01 00:25:00.045000+0000", dfESPlibrary.formatTsDateFormat(d));
			assertEquals(d, dfESPlibrary.parseTsDateFormat(dfESPlibrary.formatTsDateFormat(d), 0, "f"));
		} finally {
			// the format is library-wide: put the unformatted default back for the other tests
			for (String name : new String[] { "_tsDateFormat", "_dtDateFormat" }) {
				// The two private static fields hold the format, so reflection nulls them to
				// restore the unformatted path.
				Field f = dfESPlibrary.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		}
	}

	@Test
	void logsMessagesAndFindsFilesUnderDfespHome() throws Exception {
		// The message template is filled with the function name and the port.
		assertEquals("x(): Bad port 80", dfESPlibrary.logMessage(dfESPmessages.PubSub_0001, "x()", 80));
		// Needs the DFESP_HOME environment variable; the first config dir is its etc path with a
		// trailing separator.
		File etc = new File(System.getenv("DFESP_HOME"), "etc");
		assertEquals(etc.getPath() + File.separator, dfESPlibrary.getFirstConfigDir());
		etc.mkdirs();
		File file = new File(etc, "found.txt");
		Files.write(file.toPath(), new byte[0]);
		assertEquals(file.getPath(), dfESPlibrary.fileFind("found.txt"));
		// A missing name and ".", a directory, both give null.
		assertNull(dfESPlibrary.fileFind("missing.txt"));
		assertNull(dfESPlibrary.fileFind("."));
	}
}
