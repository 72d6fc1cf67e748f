/*
 * Holds the selection cap that MediaAdapter.multiSelect enforces.
 */
package library.multiselector.common;

public class Const {
	
	/** 一度に選択できる最大の写真数 */
	 public static final int MAX_SELECT_SIZE = 10;
}
