/*
 * Prints two strings to standard output, separated by one space.
 */
package net.galsatia;

public class L {

	public static void d(String text1, String text2){
		System.out.println(text1+" "+text2);
	}
}
