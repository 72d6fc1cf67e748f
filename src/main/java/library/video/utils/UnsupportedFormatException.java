/*
 * Extends Throwable rather than Exception, so catch (Exception) blocks never catch it.
 */
package library.video.utils;

public class UnsupportedFormatException extends Throwable {

}
