/*
 * Holds a FIPA date and time as separate short fields, filled either from a java.util.Date through
 * a GregorianCalendar or by parsing the text form, and turned back into text by toString. Parsing
 * subtracts one from the month and printing adds it back, so any text that passes the checks
 * prints back exactly as it was read. The setters store values without checking them, and toString
 * prints whatever the fields hold.
 */
package jamr.fipa;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * FIPA date and time. The text form is YYYYMMDDTHHMMSSsss with an optional trailing type
 * designator letter, e.g. 20000508T042651481 or 20000508T042651481Z. The month is held as
 * java.util.Calendar numbers it (0 = January), while the text carries 01 to 12.
 */
public class BasicFipaDateTime implements FipaDateTime {

  short year;
  short month;
  short day;
  short hour;
  short minutes;
  short seconds;
  short millis;
  /**
   * 0 while no type designator is set.
   */
  char type_des;

  /**
   * Takes the fields of date in the default time zone, with no type designator.
   */
  public BasicFipaDateTime(Date date) {
    // GregorianCalendar uses the default time zone, so the same Date gives different fields under
    // different zones; type_des stays 0.
    Calendar cal = new GregorianCalendar();
    cal.setTime(date);
    year = (short) cal.get(Calendar.YEAR);
    month = (short) cal.get(Calendar.MONTH);
    day = (short) cal.get(Calendar.DAY_OF_MONTH);
    hour = (short) cal.get(Calendar.HOUR_OF_DAY);
    minutes = (short) cal.get(Calendar.MINUTE);
    seconds = (short) cal.get(Calendar.SECOND);
    millis = (short) cal.get(Calendar.MILLISECOND);
  }

  public BasicFipaDateTime(String dt) throws FipaMTSException {
    fromString(dt);
  }

  public short getYear() throws FipaMTSException {
    return year;
  }

  public void setYear(short yr) throws FipaMTSException {
    year = yr;
  }

  public short getMonth() throws FipaMTSException {
    return month;
  }

  public void setMonth(short month) throws FipaMTSException {
    this.month = month;
  }

  public short getDay() throws FipaMTSException {
    return day;
  }

  public void setDay(short day) throws FipaMTSException {
    this.day = day;
  }

  public short getHour() throws FipaMTSException {
    return hour;
  }

  public void setHour(short hour) throws FipaMTSException {
    this.hour = hour;
  }

  public short getMinutes() throws FipaMTSException {
    return minutes;
  }

  public void setMinutes(short minutes) throws FipaMTSException {
    this.minutes = minutes;
  }

  public short getSeconds() throws FipaMTSException {
    return seconds;
  }

  public void setSeconds(short seconds) throws FipaMTSException {
    this.seconds = seconds;
  }

  public short getMilliseconds() throws FipaMTSException {
    return millis;
  }

  public void setMilliseconds(short millis) throws FipaMTSException {
    this.millis = millis;
  }

  public char getTypeDesignator() throws FipaMTSException {
    return type_des;
  }

  public void setTypeDesignator(char type_des) throws FipaMTSException {
    this.type_des = type_des;
  }

  /**
   * Every check runs before any field is assigned, so a refused string leaves the fields as they
   * were.
   */
  public void fromString(String dt) throws FipaMTSException {
    // 18 characters, or 19 with a type designator letter; T at index 8 and digits elsewhere.
    if (dt == null || dt.length() < 18 || dt.length() > 19 || dt.charAt(8) != 'T'
        || (dt.length() == 19 && !Character.isLetter(dt.charAt(18))))
      throw new FipaMTSException("Malformed FIPA date and time " + dt);
    // The digit check also keeps signs such as '+' or '-' away from Short.parseShort, which would
    // otherwise accept them.
    for (int i = 0; i < 18; i++) {
      if (i != 8 && (dt.charAt(i) < '0' || dt.charAt(i) > '9'))
        throw new FipaMTSException("Malformed FIPA date and time " + dt);
    }
    year = Short.parseShort(dt.substring(0, 4));
    // Text month "05" is stored as 4, which is Calendar.MAY.
    month = (short) (Short.parseShort(dt.substring(4, 6)) - 1);
    day = Short.parseShort(dt.substring(6, 8));
    hour = Short.parseShort(dt.substring(9, 11));
    minutes = Short.parseShort(dt.substring(11, 13));
    seconds = Short.parseShort(dt.substring(13, 15));
    millis = Short.parseShort(dt.substring(15, 18));
    // An 18-character string resets the designator to 0, dropping any designator set earlier.
    type_des = dt.length() == 19 ? dt.charAt(18) : 0;
  }

  public String toString() {
    // The month is shifted back for the text, and zero padding keeps the fixed width: year 2000,
    // month 4 and millis 6 print as 200005…006.
    String res = String.format("%04d%02d%02dT%02d%02d%02d%03d",
                               year, month + 1, day, hour, minutes, seconds, millis);
    // A type_des of 0 appends nothing; any other character is appended as the designator.
    return type_des == 0 ? res : res + type_des;
  }

}
