/*
 * Converts date strings between UTC and the device's default time zone, reformats date strings
 * between patterns, and builds the current date as a Japanese-style label. Each method creates its
 * own SimpleDateFormat, so no formatter state is shared between calls or threads. Parsing methods
 * log a failure and return null, except convertStringFormatDate, which throws
 * IllegalArgumentException. The compound converters chain a parse in one zone with a format in
 * another, e.g. 09:00 UTC is shown as 18:00 when the default zone is UTC+9.
 */
package com.renvetro.ss.teamnote_chatt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    public static final String FORMAT_YYYYMMDD_HIFUN          = "yyyy-MM-dd";
    public static final String FORMAT_YYYYMMDDHHMMSS_HIFUN    = "yyyy-MM-dd HH:mm:ss";
    public static final String FORMAT_YYYYMMDDHHMMSS_SLASH    = "yyyy/MM/dd HH:mm:ss";
    public static final String FORMAT_YYYYMMDD_JN             = "yyyy年MM月dd日";
    /**
     * Same pattern as FORMAT_YYYYMMDD_JN; it contains no slash.
     */
    public static final String FORMAT_YYYYMMDD_JN_SLASH             = "yyyy年MM月dd日";
    public static final String FORMAT_YYYYMMDDHHMMSS_JN       = "yyyy年MM月dd日 HH時mm分ss秒";
    public static final String FORMAT_YYYYMMDDHHMMSS_SLASH_RETURN  = "yyyy/MM/dd\nHH:mm:ss";
    public static final String FORMAT_YYYYMMDD_SLASH             = "yyyy/MM/dd";

    /**
     * 文字列からDateオブジェクトに変換する。
     *
     * @param utcString
     *            UTCでの日付文字列
     * @param format
     *            utcStringの日付フォーマット
     * @return 戻り値のDateをローカルタイムとする、変換された日付。変換できない場合はnull。
     */
    public static Date getDateFromUtcString(String utcString, String format) {
        SimpleDateFormat sf;
        sf = new SimpleDateFormat(format);
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date result = null;
        try {
            result = sf.parse(utcString);
        } catch (ParseException e) {
            // 日付文字列をパース失敗した場合は、nullを返す。
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 文字列からDateオブジェクトに変換する。
     *
     * @param localString
     *            ローカルタイムでの日付文字列
     * @param format
     *            localStringのフォーマット
     * @return 変換された日付。変換できない場合はnull。
     *
     */
    public static Date getDateFrom(String localString, String format) {
        // No time zone is set, so the string is parsed in the device's default zone.
        SimpleDateFormat sf;
        sf = new SimpleDateFormat(format);
        Date result = null;
        try {
            result = sf.parse(localString);
        } catch (ParseException e) {
            // 日付文字列をパース失敗した場合は、nullを返す。
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 日付をローカルタイムのSimpleDateFormat形式文字列へ変換して返す。
     *
     * @param date
     *            変換元日付
     * @param format
     *            ローカルタイム用SimpleDateFormatで使えるFormat文字列
     * @return 変換された指定日付のローカルタイム文字列
     */
    public static String getLocalString(Date date, String format) {
        SimpleDateFormat sf;
        sf = new SimpleDateFormat(format);
        sf.setTimeZone(TimeZone.getDefault());
        return sf.format(date);
    }

    /**
     * 日付をUTCタイムのSimpleDateFomat形式文字列へ変換して返す。
     *
     * @param date
     *            変換元日付
     * @param format
     *            UTCタイム用SimpleDateFormatで使えるFormat文字列。
     * @return 変換された指定日付のUTC文字列。
     */
    public static String geUtcString(Date date, String format) {
        SimpleDateFormat sf;
        sf = new SimpleDateFormat(format);
        sf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sf.format(date);
    }

    /**
     * UTC時間文字列をローカルタイムの文字列として返す。
     *
     * @param utcString
     *            UTC時間の日付文字列
     * @param srcFormat
     *            utcStringのフォーマット
     * @param desFormat
     *            ローカルタイムとして返却する文字列のフォーマット
     * @return ローカルタイムとして解釈された日付文字列
     */
    public static String getLocalStringFromUtcString(String utcString, String srcFormat, String desFormat) {
        // The parsed instant is the same in both zones; only the rendering zone changes, from UTC
        // to the default zone.
        return getLocalString(getDateFromUtcString(utcString, srcFormat), desFormat);
    }

    /**
     * ローカルタイム文字列を、UTC時間文字列として返す。
     *
     * @param localeString
     *            ローカルタイムの日付文字列
     * @param srcFormat
     *            UTCタイムとして返却する文字列のフォーマット
     * @param desFormat
     *            localeStringのフォーマット
     * @return UTCタイムとして返却される文字列
     */
    public static String getUtcStringFromLocalString(String localeString, String srcFormat, String desFormat) {
        return geUtcString(getDateFrom(localeString, desFormat), srcFormat);
    }

    /**
     * ローカル時間で日付文字列のフォーマットを変換する
     *
     * @param srcDateString
     *            変換前の日付文字列
     * @param srcFormat
     *            変換前のフォーマット
     * @param desFormat
     *            変換後のフォーマット
     * @return 変換後のローカルタイムの日付文字列
     */
    public static String formatDate(String srcDateString, String srcFormat,
                                    String desFormat) {
        // Parsing and formatting both use the default zone, so only the layout changes, not the
        // time.
        return getLocalString(getDateFrom(srcDateString, srcFormat), desFormat);
    }
    /**
     * Calendar months are zero-based, hence the +1. Values are not zero-padded, so March gives
     * "3月" rather than "03月".
     */
    public static String getDateTimeCurrent(){
        Calendar cal = Calendar.getInstance();

        int date = cal.get(Calendar.DATE);

        int month = cal.get(Calendar.MONTH)+1;

        int year = cal.get(Calendar.YEAR);

        return year + "年" + month + "月" + date + "日";
    }

    /**
     * 日付の文字列をフォーマットを変換
     *
     * @param dateString
     *            変換前の日付文字列
     * @return 変換後の日付文字列
     */
    public static String convertStringFormatDate(String dateString, String toFormat) {
        // The input pattern uses kk, the 1–24 hour field. A parse failure is rethrown as
        // IllegalArgumentException carrying the input text.
        SimpleDateFormat fromUser = new SimpleDateFormat("yyyy/MM/dd kk:mm");
        SimpleDateFormat myFormat = new SimpleDateFormat(toFormat);
        Date convertedDate = null;
        try {
            convertedDate = fromUser.parse(dateString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date: " + dateString, e);
        }
        return myFormat.format(convertedDate);
    }

    public static String convertDateToString(Date date) {
        SimpleDateFormat fromUser = new SimpleDateFormat("yyyy/MM/dd");
        return fromUser.format(date);
    }


    /**
     * Expects "yyyy/MM/dd" and returns null when the text cannot be parsed.
     */
    public static Date convertStringToDayMonthYear(String dayOfBirth) {

        SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        Date dateTime = null;
        try {
            dateTime = myDateFormat.parse(dayOfBirth);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateTime;
    }

}
