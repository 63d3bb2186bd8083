/*
 * Checks BasicFipaDateTime against its text form and against java.util.Date: the field values and
 * the Calendar-numbered month read from text, printing back the same text with or without a type
 * designator, fields taken in the default time zone, and refusal of malformed strings with
 * FipaMTSException.
 */
package jamr.fipa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class BasicFipaDateTimeTest {

  @Test
  public void textReadsBackToTheSameValueWithCalendarMonth() throws Exception {
    BasicFipaDateTime dt = new BasicFipaDateTime("20000508T042651481");
    assertEquals(2000, dt.getYear());
    // Text month 05 is read as Calendar.MAY, which is 4.
    assertEquals(Calendar.MAY, dt.getMonth());
    assertEquals(8, dt.getDay());
    assertEquals(4, dt.getHour());
    assertEquals(26, dt.getMinutes());
    assertEquals(51, dt.getSeconds());
    assertEquals(481, dt.getMilliseconds());
    assertEquals("20000508T042651481", dt.toString());
    assertEquals("20001231T235959000Z", new BasicFipaDateTime("20001231T235959000Z").toString());
    assertEquals('Z', new BasicFipaDateTime("20001231T235959000Z").getTypeDesignator());
  }

  @Test
  public void dateFieldsAreTakenInTheDefaultTimeZone() throws Exception {
    // The calendar is built in the default zone, the same zone the Date constructor reads, so the
    // expected text does not depend on where the test runs.
    GregorianCalendar cal = new GregorianCalendar(2026, Calendar.JANUARY, 2, 3, 4, 5);
    cal.set(Calendar.MILLISECOND, 6);
    BasicFipaDateTime dt = new BasicFipaDateTime(cal.getTime());
    assertEquals("20260102T030405006", dt.toString());
    assertEquals(Calendar.JANUARY, dt.getMonth());
  }

  @Test
  public void malformedTextIsRefused() {
    // The cases are null, empty, a space in place of T, 17 characters, 19 characters ending in a
    // digit, a Z at index 17 where a digit is required, a hyphen among the digits, and a
    // non-letter designator.
    String[] bad = { null, "", "20000508 042651481", "20000508T04265148", "20000508T0426514811",
                     "20000508T04265148Z", "2000-508T042651481", "20000508T042651481+" };
    for (String text : bad) {
      try {
        new BasicFipaDateTime(text);
        fail("accepted " + text);
      } catch (FipaMTSException expected) {
      }
    }
  }
}
