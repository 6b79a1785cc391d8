/*
 * Fixed robot dimensions and step and speed figures in millimetres, steps, milliseconds and
 * radians. RADIUS_MM is 105 by integer division.
 */
package sk.obvodor.rlcs.constants;

public class TurtleConstants
{
	public static final int DIAMETER_MM = 210;
	public static final int RADIUS_MM = DIAMETER_MM/2;
	public static final int WHEELDST_MM = 180;
	public static final int TURN360_STEPS = 360 * 8;
	public static final double STEPSIZE_MM = 0.19634954084936207;
	public static final double STEPS_PER_MM = 5.092958178940651;
	public static final double STEPS_PER_SEC = 386.71875;
	public static final double SPEED_MM_PER_MS = 0.07593204900033923; 
	public static final double SPEED_RAD_PER_MS = 0.0008436894333371026; 
	
	
}
