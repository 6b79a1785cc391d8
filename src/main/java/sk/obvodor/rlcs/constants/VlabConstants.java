/*
 * Workspace size in millimetres; the double division makes ASPECT_RATIO 1.25 rather than 1.
 */
package sk.obvodor.rlcs.constants;

public class VlabConstants
{
	public static final int WIDTH_MM = 1500;
	public static final int HEIGHT_MM = 1200;
	public static final double ASPECT_RATIO = (double)WIDTH_MM / (double)HEIGHT_MM;
}
