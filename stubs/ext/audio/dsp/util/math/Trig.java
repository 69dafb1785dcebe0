/*
 * Stand-in for the outside math helper FilterPlayer calls for its Hann window (not served by any
 * registry): the plain cosine.
 */
package ext.audio.dsp.util.math;

public class Trig {

	public static double cos(double radians) {
		return Math.cos(radians);
	}
}
